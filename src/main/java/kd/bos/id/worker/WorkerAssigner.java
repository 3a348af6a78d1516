package kd.bos.id.worker;

import kd.bos.id.IDService;

/**
 * Extends IDService with worker registration. AbstractWorkerAssigner calls registerWorkerId on
 * startup and on each restart.
 */
public interface WorkerAssigner extends IDService {

    /**
     * 生成并注册workerId, 各workerIdAssigner实现指定
     * @return workerId
     */
    int registerWorkerId();

    /**
     * 获取workerId
     * @return workerId
     */
    int getWorkerId();
}
