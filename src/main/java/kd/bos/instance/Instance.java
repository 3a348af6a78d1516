package kd.bos.instance;

import java.lang.management.ManagementFactory;

/**
 * This JVM as an instance of the service.
 */
public final class Instance {

    /**
     * The runtime name, pid@host; it never contains '#'.
     */
    private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

    private Instance() {
    }

    public static String getInstanceId() {
        return instanceId;
    }
}
