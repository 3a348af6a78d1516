/*
 * Runs an ID service on its own Curator client. The constructor claims one ephemeral worker id per
 * configured worker and builds an IDGenner for each. Long ids come from those generators taken in
 * turn; int ids come from a distributed counter per lowercased tenant and table. After close,
 * calls that go through genner throw, and status reports the client as inactive.
 */
package kd.bos.id;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicInteger;
import org.apache.curator.framework.recipes.atomic.PromotedToLock;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLockUtil;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;

/**
 * ZooKeeper 协调的 ID 服务: each worker holds the ephemeral node &lt;root&gt;l/w/&lt;workerId&gt;
 * while the service's session lasts; int ids count in &lt;root&gt;i/&lt;tenant&gt;/&lt;table&gt;/v.
 */
public final class IDServiceImpl implements IDService, AutoCloseable {

    /**
     * Starts at 100 ms and retries up to 10 times; the client, the counters and their locks all
     * use it.
     */
    private final RetryPolicy retryPolicy = new ExponentialBackoffRetry(100, 10);
    private final IDServiceConf conf;
    private final CuratorFramework client;
    private final List<IDGenner> genners = new ArrayList<>();
    /**
     * Turn counter shared by all threads; genner keeps the index valid even after it wraps to
     * negative.
     */
    private final AtomicInteger round = new AtomicInteger();

    public IDServiceImpl(IDServiceConf conf) {
        this.conf = conf;
        this.client = CuratorFrameworkFactory.newClient(conf.getZkUrl(), retryPolicy);
        // The client must be started before claimWorkerId can create nodes.
        client.start();
        boolean useForwardTime = ConfigurationUtil.getBoolean("IDService.useForwardTime", true);
        for (int i = 0; i < conf.getWorkers(); i++) {
            // Each claim takes the lowest free id, so two workers on an empty root get 0 and 1.
            genners.add(new IDGenner(claimWorkerId(), conf.getTolerantClockBackTimestamp(), "--first startup", useForwardTime));
        }
        IDServiceLog.debug(getStatus());
    }

    /**
     * The lowest worker id whose node does not exist yet.
     */
    private int claimWorkerId() {
        for (int w = 0; w < IDServiceConf.MAX_WORKER_COUNT; w++) {
            try {
                // The node is ephemeral, so ending this client's session frees the id;
                // NodeExistsException moves on to the next id.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(conf.getRootPath() + "l/w/" + w);
                return w;
            } catch (KeeperException.NodeExistsException e) {
                DisCardUtil.discard();
            } catch (Exception e) {
                throw DLockUtil.asRuntimeException(e);
            }
        }
        throw new KDException(BosErrorCode.bosId,
                Resources.get("bos-id", "IDServiceImplWorker_6", "WorkerId已用完(%1$s)", IDServiceConf.MAX_WORKER_COUNT));
    }

    /**
     * Long ids go round-robin over the workers.
     */
    private IDGenner genner() {
        // After close the state is no longer STARTED, so long-id calls fail here.
        if (client.getState() != CuratorFrameworkState.STARTED) {
            throw new IllegalStateException(Resources.getString("bos-id", "IDServiceImpl_3") + conf + ")");
        }
        // With 2 generators, turns 0, 1, 2 pick 0, 1, 0; a wrapped turn such as -3 gives -3 % 2 =
        // -1, which abs turns into 1.
        return genners.get(Math.abs(round.getAndIncrement() % genners.size()));
    }

    @Override
    public int genIntId(String tenantId, String tablename) {
        return genIntIds(tenantId, tablename, 1)[0];
    }

    /**
     * Hands out the values before the add.
     */
    @Override
    public int[] genIntIds(String tenantId, String tablename, int count) {
        // Lowercasing makes T1/TAB and t1/tab share one counter; the trailing '/' prefixes the v
        // and k children.
        String path = conf.getRootPath() + "i/" + tenantId.toLowerCase() + "/" + tablename.toLowerCase() + "/";
        DistributedAtomicInteger counter = new DistributedAtomicInteger(client, path + "v", retryPolicy,
                PromotedToLock.builder().lockPath(path + "k").retryPolicy(retryPolicy).build());
        try {
            // Sets the start value only when v does not exist yet, so the first ids begin at
            // 100001.
            counter.initialize(conf.getIntIdMinValue());
            // For example, preValue 100001 with count 2 gives 100001 and 100002 and leaves 100003
            // stored.
            AtomicValue<Integer> value = counter.add(count);
            if (!value.succeeded()) {
                // KDException is unchecked, so the catch below rethrows it unchanged.
                throw new KDException(BosErrorCode.bosId, "int id counter busy: " + path);
            }
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = value.preValue() + i;
            }
            return ids;
        } catch (Exception e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }

    @Override
    public long genLongId() {
        return genner().nextId();
    }

    @Override
    public long[] genLongIds(int count) {
        // One generator serves the whole batch, so the batch is increasing and uses a single turn.
        IDGenner genner = genner();
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genner.nextId();
        }
        return ids;
    }

    @Override
    public Date getCreateTime(long id) {
        return genner().getCreateTime(id);
    }

    @Override
    public IDRange getIDRangeOfDay(Date date) {
        return genner().getIDRangeOfDay(date);
    }

    @Override
    public String getStatus() {
        StringBuilder ss = new StringBuilder();
        ss.append("\r\n[conf]\r\n    ").append(conf);
        ss.append("\r\n    active=").append(client.getState() == CuratorFrameworkState.STARTED);
        int i = 1;
        for (IDGenner genner : genners) {
            ss.append("\r\n[worker-").append(i++).append("]\r\n    ").append(genner.getDescription());
        }
        return ss.toString();
    }

    /**
     * Closing the session removes the worker nodes.
     */
    @Override
    public void close() {
        // Ends the session, which frees the worker nodes; the generators stay in the list.
        client.close();
    }
}
