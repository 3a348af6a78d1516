package kd.bos.dlock;

public final class CrossCluster {

    private CrossCluster() {
    }

    /**
     * The setting clusterName, null when unset.
     */
    public static String getClusterNameForPath() {
        return System.getProperty("clusterName");
    }
}
