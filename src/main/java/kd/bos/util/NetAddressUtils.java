/*
 * Returns the address that the local host name resolves to, throwing unchecked when the name
 * cannot be resolved.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

import kd.bos.lock.DLockUtil;

public final class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            throw DLockUtil.asRuntimeException(e);
        }
    }
}
