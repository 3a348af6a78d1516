package kd.bos.dlock;

import kd.bos.zk.ZKFactory;

public final class DLockUtil {

    private DLockUtil() {
    }

    /**
     * An instance is alive while its ZooKeeper session holds /instances/&lt;instanceId&gt;.
     */
    public static boolean isInstanceAlive(String instanceId) {
        try {
            return ZKFactory.getZKClient().checkExists().forPath(ZKFactory.INSTANCES_PATH + instanceId) != null;
        } catch (Exception e) {
            throw kd.bos.lock.DLockUtil.asRuntimeException(e);
        }
    }
}
