/*
 * Runs the ID service with the assigner type db and two workers, against an in-process ZooKeeper
 * test server and the database in IDService.assigner.db.url. It expects a stale worker row to be
 * taken over and int ids to come from shared counters per tenant and table whatever the case. It
 * also expects cleaning to remove only stale rows.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.id.worker.impl.BosDBStore;
import kd.bos.id.worker.impl.DBStoreWorkerAssigner;
import kd.bos.id.worker.service.CleanExpireWorkerIdService.CleanRedisWorkerIdThread;
import kd.bos.instance.Instance;

class DBIDServiceTest {

    private static Connection db;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("zk.url", new TestingServer().getConnectString());
        System.setProperty("IDService.assigner.type", "db");
        System.setProperty("IDService.worker", "2");
        db = DriverManager.getConnection(System.getProperty("IDService.assigner.db.url"));
        // Starts from empty tables so worker ids and counters begin fresh.
        db.createStatement().execute("DROP TABLE IF EXISTS t_id_worker, t_id_value");
        new BosDBStore().initTable();
    }

    private static List<String> workers() throws Exception {
        List<String> workers = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery("SELECT fworkerid, finstance FROM t_id_worker ORDER BY fworkerid");
        while (rs.next()) {
            // Cuts the instance text at the first '#', leaving just the instance id to compare.
            workers.add(rs.getInt(1) + "=" + rs.getString(2).split("#")[0]);
        }
        return workers;
    }

    @Test
    void servicesClaimWorkersAndShareCounters() throws Exception {
        // a stale worker id is taken over
        db.createStatement().execute("INSERT INTO t_id_worker VALUES (0, 'dead@vm#127.0.0.2', 1)");
        IDService ids = IDServiceClient.createIDService();
        String me = Instance.getInstanceId();
        // Workers 0 and 1 must both belong to this instance, 0 having been taken over from the row
        // stamped 1.
        assertTrue(workers().containsAll(Arrays.asList("0=" + me, "1=" + me)));
        assertTrue(ids.genLongId() != ids.genLongId());
        // The first id of a fresh counter is the configured minimum.
        assertEquals(100001, ids.genIntId("t1", "tab"));
        // the two workers take turns, each drawing its own block of 100
        assertArrayEquals(new int[]{100101, 100102}, ids.genIntIds("T1", "TAB", 2));
        // Mixed case reaches the same counter, and the value follows 100001 from the first block.
        assertEquals(100002, ids.genIntId("t1", "Tab"));
        IDService second = IDServiceClient.createIDService();
        // A new service draws the next block, after the two already drawn, so it starts at 100201.
        assertEquals(100201, second.genIntId("t1", "Tab"));
        IDServiceClient.close(second);
        IDServiceClient.close(ids);
    }

    @Test
    void cleanRemovesStaleWorkers() throws Exception {
        long now = System.currentTimeMillis();
        // Row 500 is stamped 1, long past the window; row 501 is stamped now.
        db.createStatement().execute("INSERT INTO t_id_worker VALUES (500, 'a', 1), (501, 'b', " + now + ")");
        DBStoreWorkerAssigner.clean(IDServiceAssignerConfig.createAssignerConfig(), CleanRedisWorkerIdThread.invalidTimeout);
        assertTrue(workers().contains("501=b") && !workers().contains("500=a"));
    }
}
