/*
 * Implements DynEnv for the Rhino engine and converts values between the DynamicObject layer and
 * script values. Ints become Integer, longs and doubles become Double, void becomes null and
 * exceptions are wrapped by Rhino. Methods, dynamic objects and event handlers are delegated to
 * TheScripter. Conversions to Java types use ScriptRuntime. The int and long conversions accept
 * only finite numbers that truncate toward zero into the target range, and raise an ECMA
 * conversion error otherwise. The argument-array accessors give a default when the index is past
 * the end. nativeIndexTest recognises canonical array-index strings.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.Wrapper;

final class EcmaEnv extends DynEnv
{
    private TheScripter scripter;

    EcmaEnv(TheScripter scripter)
    {
        this.scripter = scripter;
    }

    public Scripter getScripter()
    {
        return this.scripter;
    }

    /////////////////////////////////////////////////////////////////////
    ////                                                             ////
    ////                                                             ////
    ////                multiplexed wrap methods                     ////
    ////                                                             ////
    ////                                                             ////
    /////////////////////////////////////////////////////////////////////

    public RuntimeException wrapException(final Exception e)
    {
        return WrappedException.wrapException(e);
    }

    public Integer wrapInt(int value)
    {
        // Ints stay Integer, while long and double both become Double.
        return new Integer(value);
    }

    public Object wrapLong(long value)
    {
        // JavaScript numbers are doubles
        return new Double(value);
    }

    public Object wrapDouble(double value)
    {
        return new Double(value);
    }

    public Object wrapMethod(DynamicObject dobj, String methodName)
    {
        return scripter.wrapDynamicMethod(dobj, methodName);
    }

    public Object wrapDynamic(final DynamicObject dobj)
    {
        return scripter.wrapDynamicObject(dobj);
    }

    // no primitive Java types here they just do not exist.
    // all the stuff coming here is Javascript or DOM result.
    public Object wrapGeneralObject(final Object javaObject)
    {
        // Reports through Debug.bug, since DynamicObjects belong in wrapDynamic and strings are
        // converted at the DynEnv level; the value is still returned unchanged.
        if(javaObject instanceof DynamicObject)
            Debug.bug();
        if(javaObject instanceof String)
        {
            // if it were, it should be converted
            // directly at the DynEnv level
            Debug.bug();
        }
        return javaObject;
    }

    public Object wrapVoid()
    {
        // Void is represented as Java null.
        return null;
    }

    public Object wrapEventHandler(DynamicObject dobj, final Object handler)
    {
        return scripter.wrapEventHandler(dobj, handler);
    }

    /////////////////////////////////////////////////////////////////////
    ////                                                             ////
    ////                                                             ////
    ////                multiplexed toX methods                      ////
    ////                                                             ////
    ////                                                             ////
    /////////////////////////////////////////////////////////////////////

    public boolean toBoolean(Object obj)
    {
        return ScriptRuntime.toBoolean(obj);
    }

    public double toDouble(Object obj)
    {
        return ScriptRuntime.toNumber(obj);
    }

    public int toInt(Object obj)
    {
        // toPossibleInt signals failure with -1 and otherwise returns 0..2^32-1, so test >= 0
        // separates the two. For example, -2 becomes 4294967294, and the int cast restores -2.
        long tst = toPossibleInt(obj);
        if(tst >= 0)
            return (int)tst;
        // throw a conversion exception
        throw TheScripter.ecmaError(
            "msg.conversion.not.allowed",
            ScriptRuntime.toString(obj),
            "int");
    }

    public long toPossibleInt(final Object obj)
    {
        if(obj != null)
        {
            // null gives -1 directly, without conversion.
            final double dview = toDouble(obj);
            // test for nan
            if(dview == dview) // not NaN
            {
                if(!Double.isInfinite(dview))
                {
                    double dblTest;
                    // Truncation toward zero: 3.7 becomes 3 and -3.7 becomes -3.
                    if(dview > 0)
                        dblTest = Math.floor(dview);
                    else
                        dblTest = Math.ceil(dview);
                    int test = (int)dblTest;
                    // The int cast saturates, so values outside int range fail this test: 3e9
                    // casts to 2147483647, which is not 3e9, giving -1.
                    if(test == dblTest)
                        return (0x0ffffffffL) & (long)test;
                }
            }
        }
        return -1;
    }

    public int checkBound(final int val, final int minBound, final int maxBound)
    {
        // Both bounds are inclusive: val 5 with [0,4] throws, and the message names "int in
        // [0,4]".
        if(minBound <= val && val <= maxBound)
            return val;
        throw TheScripter.ecmaError(
            "msg.conversion.not.allowed",
            Integer.toString(val),
            "int in "
                + "["
                + minBound
                + ","
                + maxBound
                + "]");
    }

    public long toLong(Object obj)
    {
        double dview = toDouble(obj);
        // test for nan
        if(dview == dview) // not NaN
        {
            if(!Double.isInfinite(dview))
            {
                double dblTest;
                if(dview > 0)
                    dblTest = Math.floor(dview);
                else
                    dblTest = Math.ceil(dview);
                // The long cast saturates too, so 1e19 becomes Long.MAX_VALUE, fails the
                // comparison and throws.
                long test = (long)dblTest;
                if(test == dblTest)
                {
                    return test;
                }
            }
        }
        throw TheScripter.ecmaError(
            "msg.conversion.not.allowed",
            ScriptRuntime.toString(obj),
            "long");
    }

    public String toStr(Object obj)
    {
        String ret;
        // null and undefined both map to Java null instead of the strings "null" and "undefined".
        if(obj == null || obj == Undefined.instance)
            ret = null;
        else
            ret = ScriptRuntime.toString(obj);
        return ret;
    }

    public Object toNative(Object obj)
    {
        // Rhino wrappers give back the Java object they hold; anything else passes through
        // unchanged.
        if(obj instanceof Wrapper)
            obj = ((Wrapper)obj).unwrap();
        return obj;
    }

    /**
     * Argument array accessors.
     * An index beyond the given arguments yields a default value.
     */

    public boolean toBoolean(Object[] args, int idx)
    {
        return idx < args.length ? toBoolean(args[idx]) : false;
    }

    public double toDouble(Object[] args, int idx)
    {
        return idx < args.length ? toDouble(args[idx]) : Double.NaN;
    }

    public int toInt(Object[] args, int idx)
    {
        return idx < args.length ? toInt(args[idx]) : 0;
    }

    public long toLong(Object[] args, int idx)
    {
        return idx < args.length ? toLong(args[idx]) : 0L;
    }

    public String toStr(Object[] args, int idx)
    {
        return idx < args.length ? toStr(args[idx]) : null;
    }

    public Object toNative(Object[] args, int idx)
    {
        return idx < args.length ? toNative(args[idx]) : null;
    }

    public Object getRawObject(Object[] args, int idx)
    {
        // A missing argument yields Undefined rather than null, so callers can tell an omitted
        // argument from an explicit null.
        return idx < args.length ? args[idx] : Undefined.instance;
    }

    public int nativeIndexTest(final Object val)
    {
        // test whether the name is just an integer in the range
        // 0..0x7fffffff.
        // Otherwise consult the one who supports it.

        String tstn = ScriptRuntime.toString(val);
        // Accepts only when the uint32 value is at most 0x7fffffff, equals the number, and prints
        // back to the same string. "5" gives 5, "05" fails because it prints as "5", "1.5" fails
        // because it truncates to 1, and "-1" fails because it becomes 4294967295.
        final double dview = ScriptRuntime.toNumber(tstn);
        final long ldview = ScriptRuntime.toUint32(dview);
        if(ldview <= 0x7fffffffL)
        {
            // it's an integer positive less than 2^31
            if(ldview == dview)
            { // seems legit
                String intcheck = ScriptRuntime.numberToString(dview, 10);
                if(intcheck.equals(tstn))
                { // yes!
                    return (int)ldview;
                }
            }
        }

        return -1;
    }

}
