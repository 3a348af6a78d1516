/*
 * Runs a periodic cleaner that frees worker ids left behind by departed instances, and only the
 * elected master runs it. start registers a listener on the ID.clean_expire_elect elector once per
 * JVM. Gaining mastership starts a daemon thread, and losing it interrupts that thread. The thread
 * wakes every 10 minutes and, depending on the assigner type, either scans the Redis worker hash
 * itself or calls DBStoreWorkerAssigner.clean. RedisWorkerAssigner also calls the static clean
 * directly when ids run out.
 */
package kd.bos.id.worker.service;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dlock.DLockUtil;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.worker.AssignerType;
import kd.bos.id.worker.impl.DBStoreWorkerAssigner;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 清理过期或者失效的workerId
 */
public final class CleanExpireWorkerIdService {

    private static final Logger logger = LoggerFactory.getLogger(CleanExpireWorkerIdService.class);

    private static final CleanExpireWorkerIdService instance = new CleanExpireWorkerIdService();

    /**
     * This guards start so that repeated calls register only one listener; it is never reset.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * This holds the latest cleaner thread: it is replaced on each mastership gain and read on
     * loss.
     */
    private CleanRedisWorkerIdThread thread;

    private CleanExpireWorkerIdService() {
    }

    public void start(final IDServiceAssignerConfig idServiceAssignerConfig) {
        //只让一个服务去清理
        if (started.compareAndSet(false, true)) {
            Elector elector = ElectFactory.getElector("ID.clean_expire_elect");
            elector.registerListener(new ElectorListener() {
                @Override
                public void notifyMaster() {
                    logger.info("ID.clean_expire_elect notifyMaster start.");
                    CleanExpireWorkerIdService.this.thread = new CleanRedisWorkerIdThread(idServiceAssignerConfig);
                    CleanExpireWorkerIdService.this.thread.setName("ID-Clean-Expire-Worker");
                    CleanExpireWorkerIdService.this.thread.setDaemon(true);
                    CleanExpireWorkerIdService.this.thread.start();
                    logger.info("ID.clean_expire_elect notifyMaster end.");
                }

                @Override
                public void notifyLostMaster() {
                    logger.info("ID.clean_expire_elect notifyLostMaster start.");
                    if (CleanExpireWorkerIdService.this.thread != null) {
                        // The interrupt makes snoopRound return false, or the loop sees the flag,
                        // so run ends after any clean already in progress.
                        CleanExpireWorkerIdService.this.thread.interrupt();
                    }
                    logger.info("ID.clean_expire_elect notifyLostMaster end.");
                }
            });
            elector.start();
        }
    }

    public static final class CleanRedisWorkerIdThread extends Thread {

        /**
         * 1,800,000 ms is 30 minutes. This is how long the entry of an instance that is no longer
         * alive survives after its registered timestamp. The same value is passed to DB
         * registration and DB cleaning.
         */
        public static final long invalidTimeout = 1800000L;

        /**
         * 600,000 ms is 10 minutes between rounds, so the first clean happens only after the first
         * sleep.
         */
        private static final long cleanInterval = 600000L;

        private IDServiceAssignerConfig idServiceAssignerConfig;

        private CleanRedisWorkerIdThread(IDServiceAssignerConfig idServiceAssignerConfig) {
            this.idServiceAssignerConfig = idServiceAssignerConfig;
        }

        @Override
        public void run() {
            // Any other assigner type makes run return at once, and the thread ends.
            AssignerType assignerType = AssignerType.from(idServiceAssignerConfig.getWorkerIdAssignerType());
            if(assignerType == AssignerType.REDIS_ASSIGNER) {
                while (!Thread.interrupted() && snoopRound(cleanInterval)) {
                    clean(idServiceAssignerConfig);
                }
            }else if(assignerType == AssignerType.DB_ASSIGNER){
                while (!Thread.interrupted() && snoopRound(cleanInterval)) {
                    DBStoreWorkerAssigner.clean(idServiceAssignerConfig, invalidTimeout);
                }
            }
        }

        /**
         * Each value is split on "#" and must give exactly three parts, read as instance id, IP
         * and registered millisecond time. Empty values and values in any other form are kept.
         */
        public static void clean(IDServiceAssignerConfig idServiceAssignerConfig){
            try (JedisClient jedisClient = RedisFactory.getJedisClient(idServiceAssignerConfig.getServer())) {
                String workerIdStorePath = idServiceAssignerConfig.getLongWorkerListPath();
                Map<String, String> existWorkerInfos = jedisClient.hgetAll(workerIdStorePath);
                for (Map.Entry<String, String> existWorkerInfo : existWorkerInfos.entrySet()) {
                    String workerId = existWorkerInfo.getKey();
                    String value = existWorkerInfo.getValue();
                    if (StringUtils.isEmpty(value)) {
                        //不处理
                    } else {
                        String[] split = value.split("#");
                        if (split.length != 3) {
                            //不处理
                        } else {
                            String ip = split[1];
                            //检测IP本身，若检测不通，则认为IP不可用
                            if (!InetAddress.getByName(ip).isReachable(3000)) {
                                // An unreachable IP removes the entry at once, whatever its age.
                                // Each reachability check may take up to 3 seconds.
                                jedisClient.hdel(workerIdStorePath, workerId);
                                continue;
                            }
                            //如果ip可用，但ID服务已退出，则workerId失效
                            if (!DLockUtil.isInstanceAlive(split[0])) {
                                //登记时间 + invalidTimeout 检测
                                long ts = Long.parseLong(split[2]) + invalidTimeout - System.currentTimeMillis();
                                // Example: registered at 1,000,000 and now 2,900,000 gives
                                // 1,000,000 + 1,800,000 − 2,900,000 = −100,000, so the entry is
                                // removed. The entry of a live instance on a reachable IP is never
                                // removed by age.
                                if (ts < 0) {
                                    jedisClient.hdel(workerIdStorePath, workerId);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, such as an unresolvable host or a non-numeric timestamp, stops
                // the whole pass, and the remaining entries wait for the next round.
                logger.warn(e.getMessage(), e);
            }
        }

        /**
         * This returns false when interrupted during the sleep. Sleep clears the interrupt status
         * when it throws, so this false return is what ends the loop.
         */
        private boolean snoopRound(long ts) {
            try {
                Thread.sleep(ts);
                return true;
            } catch (InterruptedException e) {
                logger.warn(e.getMessage(), e);
                return false;
            }
        }

    }

    /**
     * This is the single shared service, and calling start on it is what begins cleaning.
     */
    public static CleanExpireWorkerIdService getInstance() {
        return instance;
    }
}
