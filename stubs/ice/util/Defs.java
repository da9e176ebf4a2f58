/*
 * Stand-in for part of the browser engine that loads the scripter: the engine's shared
 * constants and system property helpers.
 */
package ice.util;

public final class Defs {

    /** The one "no such value" marker shared by the engine and its scripters. */
    public static final Object NOT_FOUND = new Object() {
        public String toString() {
            return "NOT_FOUND";
        }
    };

    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /** HashArray flag: the map is used by one thread only. */
    public static final int NO_SYNCHRONIZATION = 1;

    private Defs() {
    }

    public static boolean booleanProperty(String name) {
        return "true".equalsIgnoreCase(System.getProperty(name));
    }

    public static String sysProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static int sysPropertyInt(String name, int defaultValue) {
        String value = System.getProperty(name);
        if (value != null) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                // not a number: the default
            }
        }
        return defaultValue;
    }
}
