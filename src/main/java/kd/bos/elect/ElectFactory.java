/*
 * Hands out a new Elector for the given name on each call.
 */
package kd.bos.elect;

public final class ElectFactory {

    private ElectFactory() {
    }

    public static Elector getElector(String name) {
        return new Elector(name);
    }
}
