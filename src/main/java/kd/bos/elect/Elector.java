/*
 * Wraps a Curator leader latch on the shared ZooKeeper client. Callers register listeners and then
 * start the latch, and they learn of winning or losing only through those listeners.
 */
package kd.bos.elect;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

import kd.bos.instance.Instance;
import kd.bos.lock.DLockUtil;
import kd.bos.zk.ZKFactory;

/**
 * Elects one instance for a name through a leader latch at /elect/&lt;name&gt;.
 */
public final class Elector {

    private final LeaderLatch latch;

    Elector(String name) {
        // The instance id becomes the latch participant id, so the holder of the latch can be told
        // apart by instance.
        latch = new LeaderLatch(ZKFactory.getZKClient(), "/elect/" + name, Instance.getInstanceId());
    }

    public void registerListener(ElectorListener listener) {
        // Each call adds one more adapter, which forwards both latch callbacks to the given
        // listener.
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listener.notifyMaster();
            }

            @Override
            public void notLeader() {
                listener.notifyLostMaster();
            }
        });
    }

    public void start() {
        try {
            latch.start();
        } catch (Exception e) {
            // Checked exceptions from start come back unchecked.
            throw DLockUtil.asRuntimeException(e);
        }
    }
}
