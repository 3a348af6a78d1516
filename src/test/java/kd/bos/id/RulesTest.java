/*
 * Checks that createIDService rejects an unknown assigner type with KDException, and that an
 * IDGenner built with false throws when the clock moves back, while one built with true keeps
 * issuing larger ids.
 */
package kd.bos.id;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;

class RulesTest {

    @Test
    void unknownAssignerTypeIsRefused() {
        System.setProperty("IDService.assigner.type", "memcached");
        assertThrows(KDException.class, IDServiceClient::createIDService);
    }

    @Test
    void clockGoingBack() {
        // A one-element array lets both anonymous subclasses read a clock the test can move.
        long[] clock = {System.currentTimeMillis()};
        IDGenner strict = new IDGenner(1, 5000, "--first startup", false) {
            @Override
            long currentTimeMillis() {
                return clock[0];
            }
        };
        IDGenner forward = new IDGenner(2, 5000, "--first startup", true) {
            @Override
            long currentTimeMillis() {
                return clock[0];
            }
        };
        long strictFirst = strict.nextId();
        long forwardFirst = forward.nextId();
        clock[0] -= 10000;
        assertThrows(KDException.class, strict::nextId);
        assertTrue(forward.nextId() > forwardFirst);
        // The clock is now 1000 ms behind the first call, yet the strict generator must still
        // return a larger id.
        clock[0] += 9000;
        assertTrue(strict.nextId() > strictFirst);
    }
}
