/*
 * Runs an in-process ZooKeeper test server and checks ID services built from system settings and
 * from an IDServiceConf. Services built from the same settings take successive worker ids and
 * share one int counter, and close removes the service's worker node.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.zk.ZKFactory;

class ZKIDServiceTest {

    private static CuratorFramework zk;

    @BeforeAll
    static void start() throws Exception {
        // The connect string is set before ZKFactory builds its client, so every client in this
        // class uses the test server.
        System.setProperty("zk.url", new TestingServer().getConnectString());
        zk = ZKFactory.getZKClient();
    }

    @Test
    void servicesFromSettingsShareTheStore() throws Exception {
        IDService ids = IDServiceClient.createIDService();
        assertTrue(ids instanceof IDServiceImpl);
        long[] longIds = ids.genLongIds(5000);
        assertEquals(5000, Arrays.stream(longIds).distinct().count());
        // The creation time decoded from an id must lie within 5000 ms of now.
        assertTrue(Math.abs(ids.getCreateTime(longIds[0]).getTime() - System.currentTimeMillis()) < 5000);
        IDRange range = ids.getIDRangeOfDay(new Date());
        assertTrue(range.getFirst() <= longIds[0] && longIds[4999] <= range.getLast());
        assertEquals(100001, ids.genIntId("t1", "tab"));
        // Keys given in a different case continue the same counter, giving 100002 and 100003.
        assertArrayEquals(new int[]{100002, 100003}, ids.genIntIds("T1", "TAB", 2));
        assertTrue(ids.getStatus().contains("workerId=0,"));

        IDService second = IDServiceClient.createIDService();
        // The second service gets the next worker id and continues the shared counter at 100004.
        assertTrue(second.getStatus().contains("workerId=1,"));
        assertEquals(100004, second.genIntId("t1", "Tab"));
        // Under the default root, worker 1 is registered at /l/w/1, and closing the service
        // deletes that node.
        assertNotNull(zk.checkExists().forPath("/l/w/1"));
        IDServiceClient.close(second);
        assertNull(zk.checkExists().forPath("/l/w/1"));
        IDServiceClient.close(ids);
    }

    @Test
    void serviceFromAGivenConf() throws Exception {
        IDServiceConf conf = new IDServiceConf();
        conf.setZkUrl(System.getProperty("zk.url"));
        conf.setRootPath("/given/");
        conf.setWorkers(2);
        IDService ids = IDServiceClient.createIDService(conf);
        assertTrue(ids.genLongId() != ids.genLongId());
        assertEquals(100001, ids.genIntId("t1", "tab"));
        // With workers set to 2 and root "/given/", the worker nodes 0 and 1 appear under
        // /given/l/w.
        assertEquals(Arrays.asList("0", "1"), zk.getChildren().forPath("/given/l/w"));
        IDServiceClient.close(ids);
    }
}
