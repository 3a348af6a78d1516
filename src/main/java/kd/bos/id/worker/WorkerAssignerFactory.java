/*
 * Builds a new WorkerAssigner for a configuration, choosing the Redis or database implementation
 * from the configured type name; one shared factory is reached through getInstance.
 */
package kd.bos.id.worker;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.worker.impl.DBStoreWorkerAssigner;
import kd.bos.id.worker.impl.RedisWorkerAssigner;

/**
 * 类描述 WorkerIdAssigner 工厂类
 */
public final class WorkerAssignerFactory {

    private WorkerAssignerFactory(){

    }

    /**
     * 根据配置的类型获取WorkerAssigner实现，未配置类型时返回null
     *
     * @param idServiceAssignerConfig
     */
    public WorkerAssigner getWorkerIdAssigner(IDServiceAssignerConfig idServiceAssignerConfig) {
        String workerIdAssignerType = idServiceAssignerConfig.getWorkerIdAssignerType();
        // With no type configured there is no assigner; an unknown name throws in
        // AssignerType.from.
        if (workerIdAssignerType != null) {
            AssignerType assignerType = AssignerType.from(workerIdAssignerType);
            switch (assignerType) {
                case REDIS_ASSIGNER:
                    return new RedisWorkerAssigner(idServiceAssignerConfig);
                case DB_ASSIGNER:
                    return new DBStoreWorkerAssigner(idServiceAssignerConfig);
                default:
                    // Reached only if AssignerType gains a constant without a case here.
                    throw new KDException(BosErrorCode.bosId, String.format("unsupported assigner type name=%s", assignerType.getTypeName()));
            }
        }
        return null;
    }

    /**
     * The holder class is loaded on the first call, so the factory is made lazily and once, with
     * JVM class initialization publishing it to all threads.
     */
    public static WorkerAssignerFactory getInstance() {
        return WorkerIdAssignerFactoryHolder.workerAssignerFactory;
    }

    private static class WorkerIdAssignerFactoryHolder {
        private static WorkerAssignerFactory workerAssignerFactory = new WorkerAssignerFactory();
    }
}
