/*
 * Runs the ID service with the assigner type redis, against an in-process ZooKeeper test server
 * and the Redis server in IDService.assigner.redis. One shared service, created after the store is
 * flushed and seeded, serves most tests; the others build and close their own service or worker
 * assigner. Worker entries in the hash /l/w are strings instanceId#ip#millis, and /l/t is a hash
 * keyed by worker id. Several tests poll for up to 30 seconds while background threads act.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.CreateMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.id.worker.impl.RedisWorkerAssigner;
import kd.bos.id.worker.service.CleanExpireWorkerIdService.CleanRedisWorkerIdThread;
import kd.bos.instance.Instance;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

class RedisIDServiceTest {

    /**
     * The root path defaults to "/", so without clusterName the worker list is /l/w.
     */
    private static final String WORKERS = "/l/w";
    /**
     * Part of every worker entry value, as matched in workerIsRegisteredAndNamedInStatus.
     */
    private static final String IP = NetAddressUtils.getLocalIpAddress();
    private static IDService ids;

    private static JedisClient redis() {
        // Opens a new connection on each call; callers close it with try-with-resources.
        return RedisFactory.getJedisClient(System.getProperty("IDService.assigner.redis"));
    }

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("zk.url", new TestingServer().getConnectString());
        System.setProperty("IDService.assigner.type", "redis");
        try (JedisClient redis = redis()) {
            // Clears entries left by earlier runs.
            redis.flushDB();
            // a store that is not empty skips the wait for clocks set back
            redis.hset(WORKERS, "seed", "not an entry");
        }
        ids = IDServiceClient.createIDService();
    }

    @Test
    void longIdsAreUniqueAndFallInTheirDay() {
        // 5000 is more than one millisecond's 4096 sequence values in IDGenner's layout, yet every
        // id must still differ.
        long[] longIds = ids.genLongIds(5000);
        assertEquals(5000, Arrays.stream(longIds).distinct().count());
        assertTrue(ids.genLongId() > longIds[4999]);
        // The timestamp bits must decode to within 5 seconds of now.
        assertTrue(Math.abs(ids.getCreateTime(longIds[0]).getTime() - System.currentTimeMillis()) < 5000);
        IDRange range = ids.getIDRangeOfDay(new Date());
        assertTrue(range.getFirst() <= longIds[0] && longIds[4999] <= range.getLast());
    }

    @Test
    void intIdsCountPerTenantAndTableIgnoringCase() {
        // A new counter starts at 100001, upper case reaches the same counter, and another table
        // counts on its own.
        assertEquals(100001, ids.genIntId("t1", "tab"));
        assertArrayEquals(new int[]{100002, 100003}, ids.genIntIds("T1", "TAB", 2));
        assertEquals(100001, ids.genIntId("t1", "other"));
    }

    @Test
    void workerIsRegisteredAndNamedInStatus() {
        try (JedisClient redis = redis()) {
            // An entry must hold this instance's id, this host's IP and a number, and the status
            // must name its key as a worker id followed by a line break.
            assertTrue(redis.hgetAll(WORKERS).entrySet().stream()
                    .anyMatch(e -> e.getValue().matches(Instance.getInstanceId() + "#" + IP + "#\\d+")
                            && ids.getStatus().contains("workerId=" + e.getKey() + "\r\n")));
        }
    }

    @Test
    void settingsRuleTheConfig() {
        // 2000 is above the limit of 1024, so creation is expected to throw
        // IllegalArgumentException.
        System.setProperty("IDService.worker", "2000");
        assertThrows(IllegalArgumentException.class, IDServiceClient::createIDService);
        // Each setting is cleared so later tests see the defaults.
        System.clearProperty("IDService.worker");
        System.setProperty("clusterName", "c1");
        // With a cluster name, the root moves under /<cluster>/runtime/ids/.
        assertEquals("/c1/runtime/ids/l/w", IDServiceAssignerConfig.createAssignerConfig().getLongWorkerListPath());
        System.clearProperty("clusterName");
    }

    @Test
    void closedServiceStopsGenerating() {
        IDService closed = IDServiceClient.createIDService();
        IDServiceClient.close(closed);
        // After close, long ids fail with IllegalStateException and the status shows the client as
        // inactive.
        assertThrows(IllegalStateException.class, closed::genLongId);
        assertTrue(closed.getStatus().contains("active=false"));
    }

    @Test
    void cleanRemovesOnlyOldEntriesOfDeadInstances() {
        // A minute older than the invalid timeout allows.
        long old = System.currentTimeMillis() - CleanRedisWorkerIdThread.invalidTimeout - 60000;
        try (JedisClient redis = redis()) {
            // Old stamp, and the instance has no node under /instances: expected to be removed.
            redis.hset(WORKERS, "900", "dead@vm#" + IP + "#" + old);
            // Fresh stamp: expected to stay even though the instance is not registered.
            redis.hset(WORKERS, "901", "dead@vm#" + IP + "#" + System.currentTimeMillis());
            // Old stamp, but with this instance's id: expected to stay, as is the seed entry.
            redis.hset(WORKERS, "902", Instance.getInstanceId() + "#" + IP + "#" + old);
            CleanRedisWorkerIdThread.clean(IDServiceAssignerConfig.createAssignerConfig());
            Map<String, String> left = redis.hgetAll(WORKERS);
            assertTrue(!left.containsKey("900") && left.containsKey("901") && left.containsKey("902") && left.containsKey("seed"));
        }
    }

    @Test
    void workerRegistersAgainWhenALiveInstanceHoldsItsId() throws Exception {
        RedisWorkerAssigner worker = new RedisWorkerAssigner(IDServiceAssignerConfig.createAssignerConfig());
        int first = worker.getWorkerId();
        // Registers other@vm as alive, so its claim on this worker id is not stale.
        ZKFactory.getZKClient().create().withMode(CreateMode.EPHEMERAL).forPath(ZKFactory.INSTANCES_PATH + "other@vm");
        try (JedisClient redis = redis()) {
            // Overwrites this worker's entry with a fresh claim by the other instance.
            redis.hset(WORKERS, String.valueOf(first), "other@vm#" + IP + "#" + System.currentTimeMillis());
        }
        // Polls for up to 30 seconds for the assigner to switch to another worker id.
        for (int i = 0; i < 30 && worker.getWorkerId() == first; i++) {
            Thread.sleep(1000);
        }
        assertTrue(worker.getWorkerId() != first);
        // Gives the checker thread of the old id time to end.
        Thread.sleep(1000);
        // the loop that asked for the new registration has ended
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ID-Worker-Clock-Checker-And-Report-" + first)));
        worker.close();
    }

    private static String lastCheck(RedisWorkerAssigner worker) {
        // Extracts the lastCheckTimestamp value up to the next carriage return; (?s) lets .* span
        // lines.
        return worker.getStatus().replaceAll("(?s).*lastCheckTimestamp=([^\r]*).*", "$1");
    }

    private static void assertGoesOnReporting(RedisWorkerAssigner worker) throws InterruptedException {
        String checked = lastCheck(worker);
        // Waits up to 30 seconds for the value to change, which shows that another check round
        // ran.
        for (int i = 0; i < 30 && lastCheck(worker).equals(checked); i++) {
            Thread.sleep(1000);
        }
        assertNotEquals(checked, lastCheck(worker));
    }

    @Test
    void workerRegistersAgainWhenItsClockWentBackAndGoesOnReporting() throws Exception {
        RedisWorkerAssigner worker = new RedisWorkerAssigner(IDServiceAssignerConfig.createAssignerConfig());
        try (JedisClient redis = redis()) {
            // A recorded time a minute ahead makes this worker's clock look set back.
            redis.hset("/l/t", String.valueOf(worker.getWorkerId()), String.valueOf(System.currentTimeMillis() + 60000));
        }
        // Waits until the status reports one re-registration.
        for (int i = 0; i < 30 && !worker.getStatus().contains("restartTimes=1"); i++) {
            Thread.sleep(1000);
        }
        assertGoesOnReporting(worker);
        worker.close();
    }

    @Test
    void workerGoesOnReportingAfterAStoreError() throws Exception {
        RedisWorkerAssigner worker = new RedisWorkerAssigner(IDServiceAssignerConfig.createAssignerConfig());
        try (JedisClient redis = redis()) {
            Map<String, String> times = redis.hgetAll("/l/t");
            // A plain string under /l/t makes hash commands on that key fail with a wrong-type
            // error.
            redis.set("/l/t", "not a hash");
            // a round runs on the broken store
            assertGoesOnReporting(worker);
            Thread.sleep(500);
            redis.del("/l/t");
            // Restores the saved times, and only when there were any.
            if (!times.isEmpty()) {
                redis.hset("/l/t", times);
            }
        }
        assertGoesOnReporting(worker);
        worker.close();
    }

    @Test
    void workerIdsRunOut() {
        List<String> filled = new ArrayList<>();
        try (JedisClient redis = redis()) {
            for (int w = 0; w < 1024; w++) {
                // Takes each free id from 0 to 1023 and records only those this test added, so it
                // can remove just those.
                if (redis.hsetnx(WORKERS, String.valueOf(w), "other@vm#" + IP + "#" + System.currentTimeMillis()) == 1L) {
                    filled.add(String.valueOf(w));
                }
            }
            try {
                // With no id free, the assigner must throw and must leave no entry under -1.
                assertThrows(KDException.class, () -> new RedisWorkerAssigner(IDServiceAssignerConfig.createAssignerConfig()));
                assertFalse(redis.hexists(WORKERS, "-1"));
            } finally {
                redis.hdel(WORKERS, filled.toArray(new String[0]));
            }
        }
    }

    @Test
    void electedInstanceRunsTheCleaner() throws Exception {
        // Polls up to 100 times, 100 ms apart, for the cleaner thread started on the elected
        // instance.
        for (int i = 0; i < 100 && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ID-Clean-Expire-Worker")); i++) {
            Thread.sleep(100);
        }
        assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("ID-Clean-Expire-Worker")));
    }
}
