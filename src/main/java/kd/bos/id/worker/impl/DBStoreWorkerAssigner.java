/*
 * Assigns worker ids by handing every storage step to a DBStore extension that is loaded once per
 * JVM. Static setup first loads the extension and then asks it to create its table; a thrown
 * failure in either step ends the process. Each store-facing method, including the static clean,
 * calls checkInitiatedTable first, so the store is reached only if initTable returned true.
 */
package kd.bos.id.worker.impl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.extension.ExtensionFactory;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.worker.AbstractWorkerAssigner;
import kd.bos.id.worker.DBStore;
import kd.bos.id.worker.service.CleanExpireWorkerIdService.CleanRedisWorkerIdThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库协调的WorkerId分配器
 */
public final class DBStoreWorkerAssigner extends AbstractWorkerAssigner {

    private static final Logger logger = LoggerFactory.getLogger(DBStoreWorkerAssigner.class);

    private static volatile boolean initiatedTable = false;

    /**
     * This must stay declared before dbStore, because static fields initialise in order and
     * getExtension reads this factory.
     */
    private static ExtensionFactory<DBStore> extensionFactory = ExtensionFactory.getExtensionFacotry(DBStore.class);

    private static DBStore dbStore = getExtension();

    static {
        if (!initiatedTable) {
            try {
                // The result of initTable becomes the flag. A false return does not exit the
                // process; instead, every later store call throws from checkInitiatedTable.
                initiatedTable = dbStore.initTable();
            } catch (Exception e) {
                logger.error("DBStoreWorkerAssigner init table failed: " + e.getMessage(), e);
                e.printStackTrace();
                System.exit(-1);
            }
        }
    }

    private static DBStore getExtension() {
        try {
            // Errors are caught as well as exceptions, so a missing class or a linkage failure
            // while loading the extension also ends the process.
            return extensionFactory.getExtension(System.getProperty("IDService.assigner.dbstore", "bos"));
        } catch (Exception | Error e) {
            logger.error("DBStoreWorkerAssigner init extension implement fail: " + e.getMessage() +
                    ",Execute System.exit(-1) starting to exit the service：", e);
            e.printStackTrace();
            // The process waits 30 seconds after logging before it exits; an interrupt only cuts
            // this wait short.
            try {
                Thread.sleep(30000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            System.exit(-1);
            return null;
        }
    }

    public DBStoreWorkerAssigner(IDServiceAssignerConfig idServiceAssignerConfig) {
        super(idServiceAssignerConfig);
    }

    @Override
    protected String getWorkerIdAssignedTime() {
        checkInitiatedTable();
        return dbStore.getWorkerIdAssignedTime(getWorkerId());
    }

    @Override
    protected void setWorkerIdAssignTime(String lastCheckTimestamp) {
        checkInitiatedTable();
        dbStore.setWorkerIdAssignTime(getWorkerId(), lastCheckTimestamp);
    }

    @Override
    public int registerWorkerId() {
        checkInitiatedTable();
        // Registration passes the cleaner's 1,800,000 ms (30 minute) invalid timeout to the store
        // along with the config and instance info.
        return dbStore.insertWorkerIdAndGet(idServiceAssignerConfig, instanceInfo, CleanRedisWorkerIdThread.invalidTimeout);
    }

    @Override
    protected boolean ifNeedRetryRegisterAndReportWorker() {
        checkInitiatedTable();
        // The database store never reports a need to register again, whatever it holds.
        return false;
    }

    @Override
    protected int getThenIncrement(String lockPath, String valuePath, int count) {
        checkInitiatedTable();
        return dbStore.getThenIncrement(idServiceAssignerConfig, lockPath, valuePath, count);
    }

    private static void checkInitiatedTable(){
        if(!initiatedTable){
            throw new KDException(BosErrorCode.bosId, "do not init id worker table store");
        }
    }

    /**
     * The cleaner thread calls this every round when the DB assigner type is configured.
     */
    public static void clean(IDServiceAssignerConfig idServiceAssignerConfig, long invalidTimeout) {
        checkInitiatedTable();
        dbStore.cleanInvalidWorker(idServiceAssignerConfig, invalidTimeout);
    }


    @Override
    public String toString() {
        return "ID-DBStoreWorkerAssigner-" + getWorkerId();
    }
}
