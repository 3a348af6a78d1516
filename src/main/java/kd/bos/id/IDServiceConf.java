/*
 * Holds the ZooKeeper address, root path and worker count for the ID service. The clock tolerance
 * of 5000 ms and the first int id, 100001, are fixed. setWorkers rejects counts outside 1 to 1024
 * with a localized message.
 */
package kd.bos.id;

import kd.bos.bundle.Resources;

/**
 * ZooKeeper 上的 ID 服务配置
 */
public final class IDServiceConf {

    /**
     * IDGenner has 10 worker bits.
     */
    public static final int MAX_WORKER_COUNT = 1024;

    private String zkUrl;
    /**
     * By default, children such as l/w/ sit directly under /.
     */
    private String rootPath = "/";
    private int workers = 1;
    /**
     * Milliseconds of clock lag an IDGenner waits out before it throws, when forward time is off.
     */
    private final long tolerantClockBackTimestamp = 5000;
    private final int intIdMinValue = 100001;

    public String getZkUrl() {
        return zkUrl;
    }

    public void setZkUrl(String zkUrl) {
        this.zkUrl = zkUrl;
    }

    /**
     * Ends with '/'.
     */
    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public int getWorkers() {
        return workers;
    }

    public void setWorkers(int workers) {
        // For example, 2000 is rejected and 1024 is accepted.
        if (workers < 1 || workers > MAX_WORKER_COUNT) {
            throw new IllegalArgumentException(Resources.get("bos-id", "IDServiceConf_0", "Workers %s，允许范围为：1-%s",
                    workers, MAX_WORKER_COUNT));
        }
        this.workers = workers;
    }

    public long getTolerantClockBackTimestamp() {
        return tolerantClockBackTimestamp;
    }

    public int getIntIdMinValue() {
        return intIdMinValue;
    }

    @Override
    public String toString() {
        return "zkUrl=" + zkUrl + ", rootPath=" + rootPath + ", workers=" + workers;
    }
}
