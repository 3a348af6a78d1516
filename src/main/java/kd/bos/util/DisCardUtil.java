package kd.bos.util;

/**
 * Marks an exception that is ignored on purpose.
 */
public final class DisCardUtil {

    private DisCardUtil() {
    }

    public static void discard() {
    }
}
