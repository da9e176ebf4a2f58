/*
 * Stand-in for part of the browser engine that loads the scripter: the base of every object that
 * scripts see. Subclasses give their fields and methods by name; slots are a script's own
 * properties on the object, by name and by index.
 */
package ice.storm;

import ice.util.Defs;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DynamicObject {

    public static final Object NOT_FOUND = Defs.NOT_FOUND;

    /** Slot names (String) and indexes (Integer) to their values, in the order first set. */
    private final Map slots = Collections.synchronizedMap(new LinkedHashMap());

    public Object getDynamicValue(String name, DynEnv env) {
        return NOT_FOUND;
    }

    /** 0 when the name is not handled here. */
    public int setDynamicValue(String name, Object value, DynEnv env) {
        return 0;
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        return NOT_FOUND;
    }

    public boolean hasSlot(String name, DynEnv env) {
        return slots.containsKey(name);
    }

    public boolean hasSlot(int index, DynEnv env) {
        return slots.containsKey(Integer.valueOf(index));
    }

    public Object getSlot(String name, DynEnv env) {
        return slot(name);
    }

    public Object getSlot(int index, DynEnv env) {
        return slot(Integer.valueOf(index));
    }

    private Object slot(Object key) {
        synchronized (slots) {
            return slots.containsKey(key) ? slots.get(key) : NOT_FOUND;
        }
    }

    public void setSlot(String name, Object value, DynEnv env) {
        if (!readOnlySlots()) {
            slots.put(name, value);
        }
    }

    public void setSlot(int index, Object value, DynEnv env) {
        if (!readOnlySlots()) {
            slots.put(Integer.valueOf(index), value);
        }
    }

    public void deleteSlot(String name) {
        slots.remove(name);
    }

    public void deleteSlot(int index) {
        slots.remove(Integer.valueOf(index));
    }

    /** The slot names and indexes, for for-in. */
    public Object[] getEnumeratableIds(DynEnv env, int flags) {
        synchronized (slots) {
            return slots.keySet().toArray();
        }
    }

    public void unlinkAllSlots() {
        slots.clear();
    }

    public boolean readOnlySlots() {
        return false;
    }

    public String script_toString(DynEnv env) {
        return toString();
    }

    public DynamicObject getMethodPropertySource(String methodName, DynEnv env) {
        return null;
    }

    public Object getDynamicScopeParent() {
        return null;
    }

    public Object javaReflectionTarget() {
        return null;
    }
}
