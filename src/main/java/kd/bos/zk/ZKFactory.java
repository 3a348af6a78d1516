package kd.bos.zk;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.nodes.PersistentNode;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;

import kd.bos.instance.Instance;
import kd.bos.lock.DLockUtil;

/**
 * The ZooKeeper client of this instance, for the setting zk.url (host:port).
 */
public final class ZKFactory {

    public static final String INSTANCES_PATH = "/instances/";

    private static CuratorFramework client;

    private ZKFactory() {
    }

    /**
     * Created and started on first use, then shared. On creation this instance registers itself as
     * an ephemeral node that lasts as long as the session, so others can tell it is alive.
     */
    public static synchronized CuratorFramework getZKClient() {
        if (client == null) {
            client = CuratorFrameworkFactory.newClient(System.getProperty("zk.url"), new ExponentialBackoffRetry(1000, 3));
            client.start();
            PersistentNode node = new PersistentNode(client, CreateMode.EPHEMERAL, false,
                    INSTANCES_PATH + Instance.getInstanceId(), new byte[0]);
            node.start();
            try {
                node.waitForInitialCreate(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw DLockUtil.asRuntimeException(e);
            }
        }
        return client;
    }
}
