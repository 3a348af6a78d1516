package kd.bos.redis;

public final class RedisFactory {

    private RedisFactory() {
    }

    /**
     * Opens a client to the server host:port.
     */
    public static JedisClient getJedisClient(String server) {
        int colon = server.lastIndexOf(':');
        return new JedisClient(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
    }
}
