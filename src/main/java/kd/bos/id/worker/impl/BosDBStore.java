/*
 * Keeps worker ids and int counters in two tables, opening a new connection for each call. A
 * worker row holds the claiming instance and a stamp; once the stamp is older than a validity
 * window, the row can be claimed again or deleted. Counter rows are keyed by path and advanced by
 * an update that returns the new value. The SQL relies on ON CONFLICT and RETURNING.
 */
package kd.bos.id.worker.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.IDServiceAssignerConfig;
import kd.bos.id.worker.DBStore;
import kd.bos.lock.DLockUtil;

/**
 * The DBStore "bos": plain JDBC to the URL in the setting IDService.assigner.db.url, which carries
 * user and password. Clock stamps are milliseconds.
 */
public final class BosDBStore implements DBStore {

    /**
     * Each caller closes this connection through try-with-resources.
     */
    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(System.getProperty("IDService.assigner.db.url"));
    }

    /**
     * Binds args to the placeholders in order, starting at 1, and returns the affected row count.
     */
    private static int update(Connection c, String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    @Override
    public boolean initTable() {
        try (Connection c = connect()) {
            // fworkerid is the primary key, so only one insert of a given worker id can succeed.
            update(c, "CREATE TABLE IF NOT EXISTS t_id_worker (fworkerid INT PRIMARY KEY, finstance VARCHAR(255), fstamp BIGINT)");
            update(c, "CREATE TABLE IF NOT EXISTS t_id_value (fpath VARCHAR(255) PRIMARY KEY, fvalue INT)");
            return true;
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    /**
     * The lowest worker id with no row or with a stamp older than validMillis. The
     * insert and the conditional update each succeed for one instance only.
     */
    @Override
    public int insertWorkerIdAndGet(IDServiceAssignerConfig idServiceAssignerConfig, String instanceInfo, long validMillis) {
        try (Connection c = connect()) {
            for (int w = 0; w < idServiceAssignerConfig.getMaxWorkerCount(); w++) {
                // Taken per id so the stale threshold now - validMillis stays current during the
                // scan.
                long now = System.currentTimeMillis();
                // The update runs only when the insert found an existing row. With validMillis
                // 60000, a row stamped 1 is taken over and a row stamped ten seconds ago is not.
                if (update(c, "INSERT INTO t_id_worker (fworkerid, finstance, fstamp) VALUES (?, ?, ?) ON CONFLICT DO NOTHING", w, instanceInfo, now) == 1
                        || update(c, "UPDATE t_id_worker SET finstance = ?, fstamp = ? WHERE fworkerid = ? AND fstamp < ?", instanceInfo, now, w, now - validMillis) == 1) {
                    return w;
                }
            }
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
        // Reached when every id below getMaxWorkerCount is held with a fresh stamp.
        throw new KDException(BosErrorCode.bosId,
                Resources.get("bos-id", "IDServiceImplWorker_6", "WorkerId已用完(%1$s)", idServiceAssignerConfig.getMaxWorkerCount()));
    }

    @Override
    public String getWorkerIdAssignedTime(int workerId) {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("SELECT fstamp FROM t_id_worker WHERE fworkerid = ?")) {
            ps.setInt(1, workerId);
            try (ResultSet rs = ps.executeQuery()) {
                // Returns the millisecond stamp as text, or null when the worker has no row.
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    @Override
    public void setWorkerIdAssignTime(int workerId, String lastSign) {
        try (Connection c = connect()) {
            // lastSign must be a decimal millisecond count; otherwise NumberFormatException
            // escapes, since the catch covers only SQLException.
            update(c, "UPDATE t_id_worker SET fstamp = ? WHERE fworkerid = ?", Long.parseLong(lastSign), workerId);
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    /**
     * Adds step under the row lock of the update and returns the value before the add.
     */
    @Override
    public int getThenIncrement(IDServiceAssignerConfig idServiceAssignerConfig, String lockPath, String valuePath, int step) {
        try (Connection c = connect()) {
            // Keeps the seed insert and the increment in one transaction.
            c.setAutoCommit(false);
            // Seeds the row with the first int id only when the path is new.
            update(c, "INSERT INTO t_id_value (fpath, fvalue) VALUES (?, ?) ON CONFLICT DO NOTHING", valuePath, idServiceAssignerConfig.getIntIdMinValue());
            // RETURNING gives the value after the add, and subtracting step gives the start of the
            // caller's block: stored 100001 with step 100 returns 100001 and leaves 100101.
            try (PreparedStatement ps = c.prepareStatement("UPDATE t_id_value SET fvalue = fvalue + ? WHERE fpath = ? RETURNING fvalue")) {
                ps.setInt(1, step);
                ps.setString(2, valuePath);
                try (ResultSet rs = ps.executeQuery()) {
                    // The seed insert guarantees that a row exists to read.
                    rs.next();
                    int value = rs.getInt(1) - step;
                    c.commit();
                    return value;
                }
            }
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    @Override
    public void cleanInvalidWorker(IDServiceAssignerConfig idServiceAssignerConfig, long validMillis) {
        try (Connection c = connect()) {
            // Deletes every row stamped before the window, whichever instance holds it.
            update(c, "DELETE FROM t_id_worker WHERE fstamp < ?", System.currentTimeMillis() - validMillis);
        } catch (SQLException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }
}
