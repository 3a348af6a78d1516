/*
 * Builds the configuration from system properties: the ZooKeeper address, a per-cluster root path
 * when clusterName is set, and a worker count.
 */
package kd.bos.id;

import kd.bos.dlock.CrossCluster;

/**
 * An IDServiceConf from the settings zk.url, clusterName and IDService.worker.
 */
final class IDServiceConf2ZK {

    private IDServiceConf2ZK() {
    }

    static IDServiceConf conf() {
        IDServiceConf conf = new IDServiceConf();
        conf.setZkUrl(System.getProperty("zk.url"));
        if (CrossCluster.getClusterNameForPath() != null) {
            conf.setRootPath("/" + CrossCluster.getClusterNameForPath() + "/runtime/ids/");
        }
        String worker = System.getProperty("IDService.worker", "0");
        // A non-numeric value, zero or the default 0 leaves one worker; a number above 1024 makes
        // setWorkers throw.
        if (worker.matches("\\d+") && Integer.parseInt(worker) > 0) {
            conf.setWorkers(Integer.parseInt(worker));
        }
        return conf;
    }
}
