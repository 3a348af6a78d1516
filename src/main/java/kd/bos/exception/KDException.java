package kd.bos.exception;

/**
 * An error with its code. The first argument is the message; a Throwable as the last argument is
 * the cause.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(BosErrorCode errorCode, Object... args) {
        super(errorCode + ": " + (args.length > 0 ? args[0] : ""),
                args.length > 1 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null);
    }
}
