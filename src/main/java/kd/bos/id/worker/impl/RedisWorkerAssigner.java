/*
 * Assigns worker ids through a Redis hash at the long-worker-list path, where each field is a
 * worker id and each value is the instance info, a delimiter and a millisecond timestamp.
 * Registration claims a free field with HSETNX, and the periodic re-check either refreshes the
 * claim or asks for a new id. Assigned times live in a second hash, and integer id ranges come
 * from an INCRBY counter. Each method gets a client from getStoreClient and closes it through
 * try-with-resources.
 */
package kd.bos.id.worker.impl;

import java.security.SecureRandom;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bundle.Resources;
import kd.bos.dlock.DLockUtil;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.IDServiceLog;
import kd.bos.id.worker.AbstractWorkerAssigner;
import kd.bos.id.worker.service.CleanExpireWorkerIdService;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

/**
 * redis WorkerId分配器
 */

public final class RedisWorkerAssigner extends AbstractWorkerAssigner {

    /**
     * SecureRandom spreads the first attempts, so instances starting together seldom contend for
     * the same field.
     */
    private static final Random random = new SecureRandom();

    public RedisWorkerAssigner(IDServiceAssignerConfig config) {
        super(config);
    }

    @Override
    public int registerWorkerId() {
        try (JedisClient storeClient = getStoreClient()){
            String workerStorePath = idServiceAssignerConfig.getLongWorkerListPath();
            if (!storeClient.exists(workerStorePath)) {
                //sleep 6倍的最大时钟回拨时间，防止时钟从之前的时间回拨到很旧的时间后，多个实例存在workid冲突问题（有时钟回拨检测，但不一定全部服务能实时更新）
                waitMilliSeconds(6L * idServiceAssignerConfig.getTolerantClockBackTimestamp());
            }
            int w = random.nextInt(idServiceAssignerConfig.getMaxWorkerCount());
            AtomicInteger times = new AtomicInteger(0);
            AtomicBoolean hasMaxCount = new AtomicBoolean(false);
            String prefix = instanceInfo + SPLIT_DELIMIT;
            // Each attempt writes a fresh timestamp into info. hsetnx returns 1 only when the
            // field was free, which ends the loop with w as the claimed id.
            for (String info = prefix + System.currentTimeMillis();
                 storeClient.hsetnx(idServiceAssignerConfig.getLongWorkerListPath(), String.valueOf(w), info) != 1L;
                 info = prefix + System.currentTimeMillis()) {
                // The first time failures exceed the maximum, expired ids are cleaned and counting
                // restarts; the second time, the ids are reported as used up. Example with a
                // maximum of 4: the fifth failure cleans and sets times to 0, so the next attempts
                // try ids 0, 1, 2, 3 and 0, and a fifth further failure throws.
                if (times.incrementAndGet() > idServiceAssignerConfig.getMaxWorkerCount()) {
                    if (!hasMaxCount.compareAndSet(false, true)) {
                        throw new KDException(BosErrorCode.bosId,
                                Resources.get("bos-id", "IDServiceImplWorker_6", "WorkerId已用完(%1$s)", idServiceAssignerConfig.getMaxWorkerCount()));
                    }
                    // If cleaning throws, times is not reset, so the next failure already exceeds
                    // the maximum and throws.
                    try {
                        CleanExpireWorkerIdService.CleanRedisWorkerIdThread.clean(idServiceAssignerConfig);
                        IDServiceLog.debug("reach id max worker count, clean expire worker id");
                        times.set(0);
                    } catch (Exception e) {
                        //资源尽力释放原则，不抛出异常
                        DisCardUtil.discard();
                    }
                }
                // Once the limit has been reached, w follows times, kept below the maximum, instead
                // of a random number.
                if (hasMaxCount.get()) {
                    //如果达到过最大数量，则之后使用随机数会导致性能严重下降，则换成顺序填坑
                    w = times.get() % idServiceAssignerConfig.getMaxWorkerCount();
                } else {
                    w = random.nextInt(idServiceAssignerConfig.getMaxWorkerCount());
                }
            }
            // w is the field this call wrote, always in the range 0 to max minus 1.
            return w;
        }
    }

    /**
     * An interrupt only shortens the wait and is swallowed, so registration carries on.
     */
    private void waitMilliSeconds(long milliSeconds) {
        try {
            TimeUnit.MILLISECONDS.sleep(milliSeconds);
        } catch (InterruptedException e) {
            DisCardUtil.discard();
        }
    }

    @Override
    protected boolean ifNeedRetryRegisterAndReportWorker() {
        // Before startup the method returns false without touching Redis. It returns true only
        // when another instance that is still alive holds this id.
        if (startUpped.get()) {
            try (JedisClient storeClient = getStoreClient()) {
                String workerIdStorePath = idServiceAssignerConfig.getLongWorkerListPath();
                String keepInfo = instanceInfo + SPLIT_DELIMIT + System.currentTimeMillis();
                String workerId = String.valueOf(getWorkerId());
                // If the field was free, this call has just re-claimed it with a fresh timestamp,
                // and nothing more is needed.
                if (storeClient.hsetnx(workerIdStorePath, workerId, keepInfo) != 1L) {
                    //workerId存在，要检查里面的实例是否为本机的实例,放过ip人为改变的情况
                    String existInfo = storeClient.hget(workerIdStorePath, workerId);
                    if (StringUtils.isEmpty(existInfo)) {
                        //不处理
                    } else {
                        // An empty value, or one with no delimiter, falls through to the overwrite
                        // below.
                        int firstIndexDelimit = existInfo.indexOf(SPLIT_DELIMIT);
                        if (firstIndexDelimit == -1) {
                            //不处理
                        } else {
                            String currentInstance = Instance.getInstanceId();
                            // The owner is the text before the first delimiter.
                            String instance = existInfo.substring(0, firstIndexDelimit);
                            // A different owner that DLockUtil reports as not alive does not block
                            // this instance; its entry falls through and is overwritten.
                            if (!instance.equals(currentInstance) && DLockUtil.isInstanceAlive(instance)) {
                                //实例不一致，则抢占到的workerId分配过了, 重新分配一个
                                IDServiceLog.debug(String.format("current instance info{%s} was different to register info {%s}, worker path was {%s}, register again",
                                        currentInstance, instance, workerIdStorePath));
                                return true;
                            }
                        }
                    }
                    //已有的信息是本机，则强制覆盖
                    storeClient.hset(workerIdStorePath, workerId, keepInfo);
                }
            }
        }
        return false;
    }

    @Override
    protected String getWorkerIdAssignedTime() {
        try (JedisClient storeClient = getStoreClient()) {
            // Times are kept in a separate hash, keyed by the same worker id string as the list
            // hash.
            return storeClient.hget(idServiceAssignerConfig.getLongWorkerTimePath(), String.valueOf(getWorkerId()));
        }
    }

    @Override
    protected void setWorkerIdAssignTime(String lastCheckTimestamp) {
        try (JedisClient storeClient = getStoreClient()) {
            storeClient.hset(idServiceAssignerConfig.getLongWorkerTimePath(), String.valueOf(getWorkerId()), lastCheckTimestamp);
        }
    }

    @Override
    protected int getThenIncrement(String lockPath, String valuePath, int count) {
        try (JedisClient storeClient = getStoreClient()) {
            // SETNX leaves an existing counter untouched, and INCRBY is atomic, so concurrent
            // callers get disjoint ranges. Example with minimum 1 and count 100: a new key is set
            // to "1", INCRBY makes it 101, and the call returns 1. The next call returns 101.
            int intIdMinValue = idServiceAssignerConfig.getIntIdMinValue();
            //如果redis中原来没有key, 赋值
            storeClient.setnx(valuePath, String.valueOf(intIdMinValue));
            //获取当前自增值value, 同时自增length
            int value = storeClient.incrBy(valuePath, count).intValue();
            //当前自增值 - length
            return value - count;
        }
    }

    /**
     * Every call gets a client for the configured server, and callers must close it.
     */
    public JedisClient getStoreClient() {
        return RedisFactory.getJedisClient(idServiceAssignerConfig.getServer());
    }

    @Override
    public String toString() {
        return "ID-RedisWorkerAssigner-" + getWorkerId();
    }
}
