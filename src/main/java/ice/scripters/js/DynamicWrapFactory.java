package ice.scripters.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wraps Java values for scripts. Values the scripter wraps itself, such as DynamicObjects, get the
 * scripter's wrapper whether they are reached through a field or returned by a Java method.
 */
final class DynamicWrapFactory extends WrapFactory
{
    private final TheScripter scripter;

    DynamicWrapFactory(TheScripter scripter)
    {
        this.scripter = scripter;
    }

    /**
     * Wraps as Rhino's own factory does, for values the scripter leaves alone.
     */
    Object defaultWrap(Scriptable scope, Object obj)
    {
        return super.wrap(Context.getCurrentContext(), scope, obj, null);
    }

    public Object wrap(Context cx, Scriptable scope, Object obj, Class staticType)
    {
        Object ret = scripter.applyCustomWrap(obj);
        if(ret != null)
            return ret;
        return super.wrap(cx, scope, obj, staticType);
    }
}
