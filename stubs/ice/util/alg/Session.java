/*
 * Stand-in for part of the browser engine that loads the scripter: objects shared by all the
 * windows of one browser session.
 */
package ice.util.alg;

import java.util.HashMap;
import java.util.Map;

public class Session {

    private final Map entries = new HashMap();

    public synchronized Object getEntry(Object key) {
        return entries.get(key);
    }

    /** Stores value when key has none yet, and gives whichever value is stored. */
    public synchronized Object initEntry(Object key, Object value) {
        Object stored = entries.get(key);
        if (stored == null) {
            entries.put(key, value);
            stored = value;
        }
        return stored;
    }
}
