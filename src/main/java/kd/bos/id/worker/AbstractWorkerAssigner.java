/*
 * Hands out IDs for one service instance. 64-bit IDs come from an IDGenner built around a worker
 * id that a subclass registers. Int IDs come from a per tenant-and-table counter reserved through
 * getThenIncrement and prefetched in batches into a local cache. Registration runs in the
 * constructor and again whenever the clock check or the subclass asks for it. While it runs,
 * startUpped is false and generating calls block in checkStartup until the new IDGenner is ready.
 * After each registration a daemon thread repeatedly sleeps, stores the current time for the
 * worker, and re-registers when the stored time is ahead of the local clock by more than the
 * tolerance.
 */
package kd.bos.id.worker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.bundle.Resources;
import kd.bos.exception.KDException;
import kd.bos.id.IDGenner;
import kd.bos.id.IDRange;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.IDServiceLog;
import kd.bos.instance.Instance;
import kd.bos.lock.DLockUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.util.NetAddressUtils;

public abstract class AbstractWorkerAssigner implements WorkerAssigner, AutoCloseable {

    /**
     * Used only to format timestamps in the clock-back message and in getStatus.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Joins instance id and local IP in instanceInfo, and tenant and table in cache keys.
     */
    protected static final char SPLIT_DELIMIT = '#';
    protected final IDServiceAssignerConfig idServiceAssignerConfig;
    private IDGenner idGenner;
    private int workerId;
    /**
     * Prefetched int IDs per tenant#table key; each list is guarded by synchronizing on the list
     * itself, and close empties the map.
     */
    private Map<String, LinkedList<Integer>> cachedIntIdMap = new ConcurrentHashMap<>();
    private final int batchSize;
    protected final String instanceInfo;
    /**
     * False while register runs; checkStartup blocks generation until it is true.
     */
    protected final AtomicBoolean startUpped = new AtomicBoolean(false);
    /**
     * Replaced on each registration and counted down when it finishes, so waiters in checkStartup
     * wake at once instead of after their one-second timeout.
     */
    private CountDownLatch startupCD;
    /**
     * Read from the IDService.useForwardTime setting, default true, and passed to every new
     * IDGenner.
     */
    private boolean useForwardTime = ConfigurationUtil.getBoolean("IDService.useForwardTime", true);
    /**
     * Last time read from the store; kept as it was when the stored value is missing or not all
     * digits.
     */
    private long lastTimestamp = -1L;
    private long lastCheckTimestamp = -1L;
    private String clockPath;
    /**
     * Starts at -1 so the first registration brings it to 0, which the startup description reports
     * as the first startup.
     */
    private int restartTimes = -1;
    /**
     * True while register runs, so a clock check from the reporter thread returns without touching
     * the store.
     */
    private volatile boolean restarting = false;
    /**
     * Counts calls passing checkStartup, one per generating call whatever the count.
     */
    private final AtomicLong genTimes = new AtomicLong();
    /**
     * Stop flag of the current reporter loop; each registration swaps in a new one.
     */
    private AtomicBoolean report = new AtomicBoolean(true);


    /**
     * 构造函数
     *
     * @param idServiceAssignerConfig
     */
    public AbstractWorkerAssigner(IDServiceAssignerConfig idServiceAssignerConfig) {
        this.idServiceAssignerConfig = idServiceAssignerConfig;
        this.batchSize = idServiceAssignerConfig.getBatchGenIntSize();
        this.instanceInfo = Instance.getInstanceId() + SPLIT_DELIMIT + NetAddressUtils.getLocalIpAddress();
        this.register();
    }

    private final void register() {
        startUpped.set(false);
        // Releases threads waiting on the previous latch; they loop in checkStartup, see
        // startUpped false and then wait on the new latch.
        if (startupCD != null) {
            startupCD.countDown();
        }
        startupCD = new CountDownLatch(1);
        try {
            restarting = true;
            this.workerId = this.registerWorkerId();
            this.clockPath = idServiceAssignerConfig.getLongWorkerTimePath(workerId);
            restartTimes++;
            String startupDesc = 0 == restartTimes ? "--first startup" : "--restartTimes=" + restartTimes;
            // Rebuilt on each registration with the newly assigned worker id, so long IDs after a
            // restart carry the new worker.
            this.idGenner = new IDGenner(workerId, idServiceAssignerConfig.getTolerantClockBackTimestamp(), startupDesc, useForwardTime);
            startUpped.set(true);
            // Started only after startUpped is true; the clock check itself still returns early
            // until restarting is reset in the finally block.
            reportWorkerIdServiceAndCheckClock();
        } finally {
            restarting = false;
        }
        // Skipped when registration throws; then startUpped stays false and checkStartup keeps
        // waiting in one-second rounds.
        startupCD.countDown();
    }

    /**
     * 周期性上报当前实例注册使用workId，并校验当前时间是否有被回拨
     */
    private void reportWorkerIdServiceAndCheckClock() {
        // The loop of an earlier registration ends, so one loop reports until close.
        report.set(false);
        // The lambda captures this local object, so only setting it to false, by close or by the
        // next registration, ends this loop.
        AtomicBoolean report = this.report = new AtomicBoolean(true);
        Thread thread = new Thread(() -> {
            while (report.get() && !Thread.currentThread().isInterrupted()) {
                try {
                    String assignerType = idServiceAssignerConfig.getWorkerIdAssignerType();
                    AssignerType.from(assignerType);
                    // Waits twice the tolerated clock-back time between rounds, e.g. 2000 ms for a
                    // tolerance of 1000 ms.
                    Thread.sleep(idServiceAssignerConfig.getTolerantClockBackTimestamp() << 1);
                    try {
                        updateAndCheckClock(true);
                        // A true answer re-registers here; register starts a new reporter and ends
                        // this loop through the flag swap.
                        boolean needRetryRegister = ifNeedRetryRegisterAndReportWorker();
                        if (needRetryRegister){
                            this.register();
                        }
                    } catch (RuntimeException e) {
                        // A store error ends this round only; the next round reports again.
                        IDServiceLog.debug(this + ": " + e);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the thread's interrupt status, so the loop
                    // goes on while the flag is true.
                    DisCardUtil.discard();
                }
            }
        });
        thread.setName("ID-Worker-Clock-Checker-And-Report-" + workerId);
        // Daemon, so the reporter thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 更新并校验时钟回拨
     *
     * @param tryCompensate
     * @throws KDException
     */
    private void updateAndCheckClock(boolean tryCompensate) throws KDException {
        // Skipped while register runs, since the worker id and clock path may be changing.
        if (restarting) {
            return;
        }
        lastCheckTimestamp = System.currentTimeMillis();
        String v = this.getWorkerIdAssignedTime();
        // Only an all-digit value replaces lastTimestamp; null or other text keeps the previous
        // reading.
        if (v != null && v.matches("\\d+")) {
            lastTimestamp = Long.parseLong(v);
        }
        // A stored time ahead of now means the clock moved back since the last write.
        if (lastTimestamp > lastCheckTimestamp) {
            long offset = lastTimestamp - lastCheckTimestamp;
            // E.g. tolerance 1000 ms: a 300 ms gap waits 600 ms and checks again with compensation
            // off, where any gap still left re-registers; a 1500 ms gap re-registers at once.
            if (!tryCompensate || offset > this.idServiceAssignerConfig.getTolerantClockBackTimestamp()) {
                String msg = this + Resources.get("bos-id", "IDServiceImplWorker_0", "时钟被回拨%1$sms(%2$s最后记录时间为%3$s)，请纠正服务节点时间，当前服务节点时间为 %4$s (%5$sms)。", offset, this.clockPath, this.sdf.format(new Date(lastTimestamp)), this.sdf.format(lastCheckTimestamp), lastCheckTimestamp);
                IDServiceLog.debug(msg);
                // close ends the current reporter loop and drops cached int IDs before a new
                // worker id is taken.
                this.close();
                this.register();
            } else {
                try {
                    synchronized (this) {
                        // Waits twice the gap so the local clock can pass the stored time; this
                        // class never calls notify on this object.
                        this.wait(offset << 1);
                    }
                } catch (InterruptedException e) {
                    // ignore
                }
                updateAndCheckClock(false);
            }
        } else {
            // Records the current time so the next check can detect a backward step.
            this.setWorkerIdAssignTime(String.valueOf(lastCheckTimestamp));
        }
    }

    @Override
    public void close() throws KDException {
        // Ends the reporter loop after its current round; the worker id and IDGenner stay, so
        // generation still works.
        report.set(false);
        if (null != cachedIntIdMap) {
            cachedIntIdMap.clear();
        }
    }

    /**
     * 获取worker时间值
     *
     * @return
     */
    protected abstract String getWorkerIdAssignedTime();

    /**
     * 注册当前节点时间
     */
    protected abstract void setWorkerIdAssignTime(String value);

    /**
     * 是否重试注册及上报节点
     *
     * @return
     */
    protected abstract boolean ifNeedRetryRegisterAndReportWorker();

    /**
     * Must reserve count consecutive values of the counter at valuePath and return the first;
     * batchGenIntIds builds the range from it.
     */
    protected abstract int getThenIncrement(String lockPath, String valuePath, int count);

    @Override
    public final int genIntId(String tenantId, String tableName) {
        return genIntIds(tenantId, tableName, 1)[0];
    }

    @Override
    public final int[] genIntIds(String tenantId, String tableName, int count) {
        checkStartup();
        // Lowercased so names differing only in case share one counter and one cache list.
        tenantId = tenantId == null ? null : tenantId.toLowerCase();
        tableName = tableName == null ? null : tableName.toLowerCase();
        // A batch size of 0 or 1 turns off caching and goes to the store on every call.
        if (this.batchSize <= 1) {
            return batchGenIntIds(tenantId, tableName, count);
        }
        // A null tenant or table appears as the text null in the key.
        String key = tenantId + SPLIT_DELIMIT + tableName;
        LinkedList<Integer> cachedIds = this.cachedIntIdMap.get(key);
        if (cachedIds == null) {
            // computeIfAbsent makes racing threads end up sharing one list per key.
            cachedIds = this.cachedIntIdMap.computeIfAbsent(key, k -> new LinkedList<>());
        }

        synchronized (cachedIds) {
            // When the cache holds too few, it is left untouched and a fresh block is fetched.
            // E.g. batch 100, count 1, empty cache: the store gives f..f+99, f is returned and
            // f+1..f+99 are queued; with count 150, 150 values are fetched and none queued.
            if (cachedIds.size() < count) {
                int fetchSize = Math.max(batchSize, count);
                int[] ids = batchGenIntIds(tenantId, tableName, fetchSize);
                for (int i = count; i < ids.length; i++){
                    cachedIds.add(ids[i]) ;
                }
                if (count == 1) {
                    return new int[]{ids[0]};
                } else {
                    int[] ret = new int[count];
                    System.arraycopy(ids, 0, ret, 0, count);
                    return ret;
                }
            } else {
                int[] ret = new int[count];
                for (int i = 0; i < count; i++) {
                    // Taken in the order they were queued.
                    ret[i] = cachedIds.removeFirst();
                }
                return ret;
            }
        }
    }

    /**
     * Turns the start value from getThenIncrement into count consecutive ints; any failure, lock
     * errors included, is rethrown as a runtime exception.
     */
    private int[] batchGenIntIds(String tenantId, String tableName, int count) {
        try {
            String lockPath = idServiceAssignerConfig.getIntLockPath(tenantId, tableName);
            String valuePath = idServiceAssignerConfig.getIntValuePath(tenantId, tableName);
            int from = getThenIncrement(lockPath, valuePath, count);

            if (count == 1) {
                return new int[]{from};
            }
            int[] ret = new int[count];
            for (int i = 0; i < count; i++) {
                ret[i] = from + i;
            }
            return ret;
        } catch (Exception e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    @Override
    public long genLongId() {
        checkStartup();
        // Long IDs are not cached; each call goes to the IDGenner.
        return idGenner.nextId();
    }

    @Override
    public long[] genLongIds(int count) {
        checkStartup();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = idGenner.nextId();
        }
        return ids;
    }

    @Override
    public Date getCreateTime(long id) {
        // Does not wait for startup, so it uses whichever IDGenner is current.
        return idGenner.getCreateTime(id);
    }

    @Override
    public IDRange getIDRangeOfDay(Date date) {
        return idGenner.getIDRangeOfDay(date);
    }

    @Override
    public String getStatus() {
        StringBuilder ss = new StringBuilder();
        ss.append("\r\n    instanceInfo=").append(this.instanceInfo);
        ss.append("\r\n    workerId=").append(this.workerId);
        ss.append("\r\n    clockPath=").append(this.clockPath);
        ss.append("\r\n    startupped=").append(this.startUpped.get());
        ss.append("\r\n    restartTimes=").append(this.restartTimes);
        ss.append("\r\n    genTimes=").append(this.genTimes.get());
        // -1 means no clock check has run yet.
        ss.append("\r\n    lastCheckTimestamp=").append(this.lastCheckTimestamp == -1L ? "-" : this.sdf.format(new Date(this.lastCheckTimestamp)));
        ss.append("\r\n    genner=").append(this.idGenner.getDescription());
        return ss.toString();
    }

    private void checkStartup() {
        // Re-reads startupCD each round, so a waiter moves to the newest latch after a
        // re-registration.
        while (!startUpped.get()) {
            try {
                startupCD.await(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and surfaces as a runtime exception built from the
                // message resource.
                throw DLockUtil.asRuntimeException(Resources.getString("bos-id", "IDServiceImplWorker_4") + "): " + e.getMessage(), e);
            }
        }
        this.genTimes.incrementAndGet();
    }

    @Override
    public final int getWorkerId() {
        return this.workerId;
    }
}
