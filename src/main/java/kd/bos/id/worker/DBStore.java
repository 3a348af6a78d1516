/*
 * Database operations for worker assignment: table setup, taking a worker id with a validity
 * period, reading and writing a worker's last time, reserving counter steps and removing workers
 * past their validity.
 */
package kd.bos.id.worker;

import kd.bos.id.IDServiceAssignerConfig;

public interface DBStore {

    /**
     * 初始化表及数据，成功返回true，否则返回false
     */
    boolean initTable();

    /**
     * 插入并获取workerId
     */
    int insertWorkerIdAndGet(IDServiceAssignerConfig idServiceAssignerConfig, String instanceInfo, long validMillis);

    String getWorkerIdAssignedTime(int workerId);

    void setWorkerIdAssignTime(int workerId, String lastSign);

    int getThenIncrement(IDServiceAssignerConfig idServiceAssignerConfig, String lockPath, String valuePath, int step);

    void cleanInvalidWorker(IDServiceAssignerConfig idServiceAssignerConfig, long validMillis);
}
