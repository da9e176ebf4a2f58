/*
 * Stand-in for part of the browser engine that loads the scripter: a map keyed by object or by
 * int that keeps the order in which keys were first put.
 */
package ice.util.alg;

import ice.util.Defs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class HashArray {

    private final Map map;

    public HashArray() {
        this(0);
    }

    /** Thread-safe unless the flags hold Defs.NO_SYNCHRONIZATION. */
    public HashArray(int flags) {
        Map m = new LinkedHashMap();
        map = ((flags & Defs.NO_SYNCHRONIZATION) != 0) ? m : Collections.synchronizedMap(m);
    }

    public void put(Object key, Object value) {
        map.put(key, value);
    }

    public void put(int key, Object value) {
        map.put(Integer.valueOf(key), value);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Object get(int key) {
        return map.get(Integer.valueOf(key));
    }

    public void remove(int key) {
        map.remove(Integer.valueOf(key));
    }

    public void clear() {
        map.clear();
    }

    public int size() {
        return map.size();
    }

    /** Copies the values, in order, into dest from offset on. */
    public void getValues(Object[] dest, int offset) {
        synchronized (map) {
            Object[] values = map.values().toArray();
            System.arraycopy(values, 0, dest, offset, values.length);
        }
    }
}
