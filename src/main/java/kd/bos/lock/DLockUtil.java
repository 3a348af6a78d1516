/*
 * Turns throwables into unchecked exceptions so callers need not declare checked ones.
 */
package kd.bos.lock;

public final class DLockUtil {

    private DLockUtil() {
    }

    /**
     * A RuntimeException as it is, anything else wrapped.
     */
    public static RuntimeException asRuntimeException(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static RuntimeException asRuntimeException(String message, Throwable e) {
        // Always wraps, even a RuntimeException, so that the message is attached.
        return new RuntimeException(message, e);
    }
}
