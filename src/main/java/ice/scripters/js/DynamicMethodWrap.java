/*
 * Presents one named method of a DynamicObject to Rhino as a function object. Reads of "name",
 * "arity" and "length" are answered locally. Any other property name is resolved on the
 * DynamicObject that master.getMethodPropertySource returns for this method, through
 * scripter.queryField. Writes go to that same source unless they are redirected to a different
 * start object. Calling or constructing runs master.execDynamicMethod with the arguments.
 * RuntimeExceptions are turned into script exceptions, and the result is wrapped through the
 * scripter. The function has no indexed properties, ids or parent scope, and deletions and
 * prototype changes are ignored.
 */
package ice.scripters.js;

import ice.debug.Debug;
import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

class DynamicMethodWrap implements Scriptable, Function
{
    private final TheScripter scripter;
    private final DynamicObject master;
    private final String methodName;

    // reported as length and arity of the function
    private final int argCount = 1;

    private static final
        int Id_arity = 1, Id_length = 2, Id_name = 3, Id_prototype = 4;

    /**
     * Length picks the only candidate and equals confirms it; any mismatch, including "prototype",
     * gives -1. For example, "names" has length 5, is compared with "arity", and maps to -1.
     */
    private static int mapNameToId(String s)
    {
        String name = null;
        int ret = -1;
        switch(s.length())
        {
            case 4:
                name = "name";
                ret = Id_name;
                break;
            case 5:
                name = "arity";
                ret = Id_arity;
                break;
            case 6:
                name = "length";
                ret = Id_length;
                break;
        }
        if(name == null || !name.equals(s))
            ret = -1;
        return ret;
    }

    DynamicMethodWrap(DynamicObject master, String methodName,
        TheScripter scripter)
    {
        this.master = master;
        this.methodName = methodName;
        this.scripter = scripter;
    }

    // rules here are lenient. Just bind the name.
    public String getClassName()
    {
        return "Function";
    }

    public boolean has(String name, Scriptable start)
    {
        // Presence is defined by get, so this runs the same lookup as a read, including the
        // property-source query.
        return get(name, start) != NOT_FOUND;
    }

    public boolean has(int index, Scriptable start)
    {
        // no indexed properties
        return false;
    }

    public Object get(String name, Scriptable start)
    {
        Object ret;
        final int id = mapNameToId(name);
        if(0 <= id)
        {
            ret = get(id);
        }
        else
        {
            DynamicObject pobj;
            // A null source means this method exposes no extra properties, so the name reads as
            // NOT_FOUND.
            pobj = master.getMethodPropertySource(methodName, this.scripter.env);
            if(pobj == null)
                ret = NOT_FOUND;
            else
                ret = this.scripter.queryField(this, pobj, name);
        }
        return ret;
    }

    public Object get(int index, Scriptable start)
    {
        return NOT_FOUND;
    }

    public void put(String name, Scriptable start, Object value)
    {
        // When the write arrives through another object whose chain reaches this one and the name
        // is unknown here, the value is stored on that object and this wrap stays unchanged.
        if(start != this)
        {
            if(!has(name, start))
            {
                start.put(name, start, value);
                return;
            }
        }

        // Writes to name, arity or length are silently dropped; other names go to the property
        // source if there is one.
        int id = mapNameToId(name);
        if(id < 0)
        {
            DynamicObject pobj = master.getMethodPropertySource(methodName, this.scripter.env);
            if(pobj != null)
                pobj.setDynamicValue(name, value, this.scripter.env);
        }
    }

    public void put(int index, Scriptable start, Object value)
    {
        // has(index) is always false, so an indexed write through another object always lands on
        // that object; a direct write is dropped.
        if(start != this)
        {
            if(!has(index, start))
                start.put(index, start, value);
        }
    }

    public void delete(String name)
    {
    }

    public void delete(int index)
    {
    }

    public Object[] getIds()
    {
        return Defs.EMPTY_OBJECT_ARRAY;
    }

    public Scriptable getPrototype()
    {
        return scripter.functionPrototype;
    }

    public void setPrototype(Scriptable prototype)
    {
    }

    public Scriptable getParentScope()
    {
        return null;
    }

    public void setParentScope(Scriptable parent)
    {
    }

    public boolean hasInstance(Scriptable instance)
    {
        return false;
    }

    // default escape here must be an object
    public Object getDefaultValue(Class hint)
    {
        // if asked for Scriptable
        if(hint == Scriptable.class
            || hint == Function.class)
            return this;

        return this.toString();
    }

    private Object do_call(Context cx, Scriptable scope, Scriptable thisObj,
        Object[] args, boolean construct)
        throws JavaScriptException
    {
        Object ret;
        try
        {
            ret = master.execDynamicMethod(this.methodName, args, this.scripter.env);
        }
        catch(RuntimeException rtex)
        {
            if(Debug.ex)
                Debug.ex(rtex);
            // rethrow the wrapped throwable if there is one
            Throwable targetTex = rtex;
            // Exceptions that are Rhino Wrappers are unwrapped when they hold a Throwable, so the
            // script sees the underlying error rather than the wrapper.
            if(targetTex instanceof Wrapper)
            {
                Object unwrapped = ((Wrapper)targetTex).unwrap();
                if(unwrapped instanceof Throwable)
                    targetTex = (Throwable)unwrapped;
            }
            throw this.scripter.wrapException(scope, targetTex);
        }
        // NOT_FOUND from the master means it does not implement this method, which is reported as
        // a not-a-function error.
        if(ret == DynamicObject.NOT_FOUND)
            throw TheScripter.notAFunction(this);

        return this.scripter.wrapDynamicResult(scope, ret);
    }

    public Object call(Context cx, Scriptable scope, Scriptable thisObj,
        Object[] args)
        throws JavaScriptException
    {
        return do_call(cx, scope, thisObj, args, false);
    }

    public Scriptable construct(Context cx, Scriptable scope, Object[] args)
        throws JavaScriptException
    {
        Object ret = do_call(cx, scope, scope, args, true);
        // A constructor call must produce a Scriptable; a primitive or null result is reported as
        // not a function.
        if(!(ret instanceof Scriptable))
            throw TheScripter.notAFunction(this);
        return (Scriptable)ret;
    }

    /**
     * length and arity both report argCount (1) as a wrapped int; an unrecognised id gives null.
     */
    private Object get(int id)
    {
        switch(id)
        {
            default:
                return null;
            case Id_length:
            case Id_arity:
                return scripter.env.wrapInt(argCount);
            case Id_name:
                return this.methodName;
        }
    }

    /**
     * For methodName "open" this builds "function open() { [native code] }".
     */
    public String toString()
    {
        final StringBuffer sb = new StringBuffer();
        sb.append("function ").append(this.methodName).append("() { ");
        sb.append("[native code]");
        sb.append(" }");
        return sb.toString();
    }

}
