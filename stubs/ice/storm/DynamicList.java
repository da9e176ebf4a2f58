/*
 * Stand-in for part of the browser engine that loads the scripter: a script object that is a
 * list, with length, item(i), namedItem(name), list[i] and list["name"].
 */
package ice.storm;

public abstract class DynamicList extends DynamicObject {

    protected abstract int getLength();

    protected abstract Object script_item(int index, DynEnv env);

    protected abstract Object script_namedItem(String name, DynEnv env);

    private static boolean isItem(Object o) {
        return o != null && o != NOT_FOUND;
    }

    public Object getDynamicValue(String name, DynEnv env) {
        int id = toDynamicId(name);
        if (id < 0)
            return env.wrapMethod(this, name);
        return (id > 0) ? env.wrapInt(getLength()) :
                          super.getDynamicValue(name, env);
    }

    /** item and namedItem give null for an entry that is not there. */
    public Object execDynamicMethod(String name, Object[] a, DynEnv env) {
        Object item;
        switch (toDynamicId(name)) {
            case Method_item:
                item = script_item(env.toInt(a, 0), env);
                break;
            case Method_namedItem:
                item = script_namedItem(env.toStr(a, 0), env);
                break;
            default:
                return super.execDynamicMethod(name, a, env);
        }
        return isItem(item) ? item : env.wrapVoid();
    }

    public boolean hasSlot(int index, DynEnv env) {
        return isItem(script_item(index, env)) || super.hasSlot(index, env);
    }

    public boolean hasSlot(String name, DynEnv env) {
        return isItem(script_namedItem(name, env)) || super.hasSlot(name, env);
    }

    public Object getSlot(int index, DynEnv env) {
        Object item = script_item(index, env);
        return isItem(item) ? item : super.getSlot(index, env);
    }

    public Object getSlot(String name, DynEnv env) {
        Object item = script_namedItem(name, env);
        return isItem(item) ? item : super.getSlot(name, env);
    }

    private static final int Field_length = 1;
    private static final int Method_item = -1;
    private static final int Method_namedItem = -2;

    private static int toDynamicId(String name) {
        int id = 0;
        String match = null;
        switch (name.length()) {
            case 4:
                match = "item";
                id = Method_item;
                break;
            case 6:
                match = "length";
                id = Field_length;
                break;
            case 9:
                match = "namedItem";
                id = Method_namedItem;
                break;
        }
        return (match == null || !match.equals(name)) ? 0 : id;
    }
}
