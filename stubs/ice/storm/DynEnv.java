/*
 * Stand-in for part of the browser engine that loads the scripter: how script objects convert
 * values to and from the scripting language. Each scripter gives its own.
 */
package ice.storm;

public abstract class DynEnv {

    public abstract Scripter getScripter();

    public abstract RuntimeException wrapException(Exception e);

    public abstract Integer wrapInt(int value);

    public abstract Object wrapLong(long value);

    public abstract Object wrapDouble(double value);

    public abstract Object wrapMethod(DynamicObject dobj, String methodName);

    public abstract Object wrapDynamic(DynamicObject dobj);

    public abstract Object wrapGeneralObject(Object javaObject);

    public abstract Object wrapVoid();

    public abstract Object wrapEventHandler(DynamicObject dobj, Object handler);

    public abstract boolean toBoolean(Object obj);

    public abstract double toDouble(Object obj);

    public abstract int toInt(Object obj);

    public abstract long toPossibleInt(Object obj);

    public abstract int checkBound(int val, int minBound, int maxBound);

    public abstract long toLong(Object obj);

    public abstract String toStr(Object obj);

    public abstract Object toNative(Object obj);

    public abstract boolean toBoolean(Object[] args, int idx);

    public abstract double toDouble(Object[] args, int idx);

    public abstract int toInt(Object[] args, int idx);

    public abstract long toLong(Object[] args, int idx);

    public abstract String toStr(Object[] args, int idx);

    public abstract Object toNative(Object[] args, int idx);

    public abstract Object getRawObject(Object[] args, int idx);

    public abstract int nativeIndexTest(Object val);

    public Object wrapStr(String value) {
        return value;
    }

    public Object wrapBoolean(boolean value) {
        return Boolean.valueOf(value);
    }

    public Object onNotImplemented() {
        return wrapVoid();
    }

    /** Each argument's toStr, joined with single spaces. */
    public String fuseArgsToString(Object[] args) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i != args.length; i++) {
            if (i != 0) {
                b.append(' ');
            }
            b.append(toStr(args[i]));
        }
        return b.toString();
    }
}
