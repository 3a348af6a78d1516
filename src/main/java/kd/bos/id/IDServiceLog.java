/*
 * Forwards debug messages to an SLF4J logger named after this class.
 */
package kd.bos.id;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IDServiceLog {

    private static final Logger logger = LoggerFactory.getLogger(IDServiceLog.class);

    private IDServiceLog() {
    }

    public static void debug(String msg) {
        logger.debug(msg);
    }
}
