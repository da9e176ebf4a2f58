/*
 * Stand-in for part of the browser engine that loads the scripter: its debug switches, read from
 * the system properties ice.debug.extra, ice.debug.trace and ice.debug.ex.
 */
package ice.debug;

import ice.util.Defs;

public final class Debug {

    public static boolean extra = Defs.booleanProperty("ice.debug.extra");
    public static boolean trace = Defs.booleanProperty("ice.debug.trace");
    public static boolean ex = Defs.booleanProperty("ice.debug.ex");

    private Debug() {
    }

    public static void trace(String line) {
        System.err.println(line);
    }

    public static void ex(Throwable t) {
        t.printStackTrace();
    }

    public static void bug() {
        new Throwable("BUG").printStackTrace();
    }
}
