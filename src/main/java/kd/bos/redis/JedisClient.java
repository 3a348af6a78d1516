package kd.bos.redis;

import redis.clients.jedis.Jedis;

/**
 * A Redis client; closing it closes its connection.
 */
public class JedisClient extends Jedis {

    public JedisClient(String host, int port) {
        super(host, port);
    }
}
