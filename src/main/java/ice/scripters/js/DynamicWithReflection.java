/*
 * Combines Rhino's reflective wrapper for a Java object with a DynamicObject that supplies script
 * properties. Named reads try the dynamic value first, then the reflected Java member, then a
 * dynamic slot; indexed reads try the slot before reflection. Named writes go to the reflected
 * member when one exists. Otherwise they may be forwarded to another start object, then to
 * setDynamicValue, and finally to a slot. Deletion clears both sides. Dynamic results are wrapped
 * through the scripter with this object as the scope.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;

class DynamicWithReflection
    extends NativeJavaObject
{
    DynamicObject dynamic;
    TheScripter scripter;

    DynamicWithReflection(Scriptable scope,
        Object javaObject,
        DynamicObject dobj,
        TheScripter ts)
    {
        super(scope, javaObject, null);
        this.dynamic = dobj;
        this.scripter = ts;
    }

    public boolean has(String name, Scriptable start)
    {
        // A name counts as present if the dynamic object answers it, holds a slot for it, or the
        // Java object has a reflected member with that name.
        return Defs.NOT_FOUND != dynamic.getDynamicValue(name, this.scripter.env)
            || dynamic.hasSlot(name, this.scripter.env)
            || super.has(name, start);
    }

    public boolean has(int index, Scriptable start)
    {
        return dynamic.hasSlot(index, this.scripter.env)
            || super.has(index, start);
    }

    public Object get(String name, Scriptable start)
    {
        // "Function" is always reported absent here, so it is never resolved from the wrapped
        // object.
        if(name.equals("Function"))
            return NOT_FOUND;

        Object ret;
        ret = dynamic.getDynamicValue(name, this.scripter.env);
        // Dynamic values take precedence over a reflected Java member of the same name; slots come
        // only after both.
        if(ret != DynamicObject.NOT_FOUND)
            return wrapDynamicResult(ret);

        ret = super.get(name, start);
        if(ret != NOT_FOUND)
            return ret;

        ret = dynamic.getSlot(name, this.scripter.env);
        if(ret != DynamicObject.NOT_FOUND)
            return wrapDynamicResult(ret);

        return NOT_FOUND;
    }

    public Object get(int index, Scriptable start)
    {
        Object ret = dynamic.getSlot(index, this.scripter.env);
        if(ret != DynamicObject.NOT_FOUND)
            return wrapDynamicResult(ret);
        return super.get(index, start);
    }

    public void put(String name, Scriptable start, Object value)
    {
        // super.has checks only the reflected members of the Java object, and such members take
        // every named write.
        if(super.has(name, this))
        {
            super.put(name, start, value);
        }
        else
        {
            if(this != start)
            {
                // eventually the user has set it somewhere above.
                if(Defs.NOT_FOUND == dynamic.getDynamicValue(name, this.scripter.env)
                    && ! dynamic.hasSlot(name, this.scripter.env))
                {
                    start.put(name, start, value);
                    return;
                }
            }

            int how = dynamic.setDynamicValue(name, value, this.scripter.env);
            // A non-zero result means the dynamic object handled or refused the write; only 0 lets
            // the value be stored as an ordinary slot.
            if(how != 0)
                return;

            dynamic.setSlot(name, value, this.scripter.env);
        }
    }

    public void put(int index, Scriptable start, Object value)
    {
        if(this != start)
        {
            // has checks the dynamic slot and then the reflected members; if neither knows the
            // index, the write goes to start.
            if(!has(index, this))
            {
                // maybe eventually our parent has something.
                // if so, it will set it.
                start.put(index, start, value);
                return;
            }
        }
        dynamic.setSlot(index, value, this.scripter.env);
    }

    public void delete(String name)
    {
        super.delete(name);
        // Clears a dynamic value by writing null and then drops any slot, after the reflective
        // delete.
        dynamic.setDynamicValue(name, null, this.scripter.env);
        dynamic.deleteSlot(name);
    }

    public void delete(int index)
    {
        super.delete(index);
        dynamic.deleteSlot(index);
    }

    private Object wrapDynamicResult(Object result)
    {
        return this.scripter.wrapDynamicResult(this, result);
    }

    // the object always converts to true in a boolean context
    public Object getDefaultValue(Class hint)
    {
        if(hint == ScriptRuntime.BooleanClass)
            return Boolean.TRUE;
        return super.getDefaultValue(hint);
    }

}
