/*
 * Exposes a DynamicObject to Rhino scripts as an object that can also be called, sending property
 * reads, writes and deletes to the object's named fields (getDynamicValue/setDynamicValue) and to
 * its slots. Reads try the field first and fall back to the slot. Writes try the field and use a
 * slot only when the field setter returns 0. Results are wrapped through TheScripter, which also
 * supplies the env passed to every DynamicObject call and resolves the parent scope.
 */
package ice.scripters.js;

import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
	Class JS_Dynamic is a Wrapper class for DynamicObjects for use in
	Rhino ECMAScript environment.
	<P>
	It uses DynamicObject methods for getting field value and slots instead
	of traditional use of Object properties.
 */
class JS_Dynamic
	implements Scriptable, Wrapper, Function
{

	/**
	 * The wrapped object; unwrap hands it back as is.
	 */
	private DynamicObject dynamic;

	private TheScripter scripter;

	private Scriptable prototype;

	/**
	 * Left null until the first getParentScope call, which fills it from the scripter.
	 */
	private Scriptable parent;

	JS_Dynamic(DynamicObject d, TheScripter s) {
		dynamic = d;
		scripter = s;
	}

	// the name "Function" is hidden from property lookups
	static boolean shouldAbsent(String name) {
		// The length test is a cheap check done before the string comparison.
		return name.length() == 8 && "Function".equals(name);

	}

	/**
	 * A field counts as present whenever getDynamicValue returns anything other than
	 * Defs.NOT_FOUND, null included; otherwise the slot table decides.
	 */
	private static boolean hasFieldOrSlot(DynamicObject dyn, String id, TheScripter scripter) {
		if (Defs.NOT_FOUND != dyn.getDynamicValue(id, scripter.env)) {
			return true;
		}
		return dyn.hasSlot(id, scripter.env);
	}

	public boolean has(String id, Scriptable start) {
		if (shouldAbsent(id)) {
			return false;
		}
		return hasFieldOrSlot(dynamic, id, scripter);
	}

	public boolean has(int index, Scriptable start) {
		return dynamic.hasSlot(index, scripter.env);
	}

	public Object get(String id, Scriptable start) {
		if (shouldAbsent(id)) {
			return Scriptable.NOT_FOUND;
		}
		Object r = scripter.queryField(this, dynamic, id);
		if (r == Scriptable.NOT_FOUND) {
			return scripter.querySlot(this, dynamic, id);
		}
		return r;
	}

	public Object get(int index, Scriptable start) {
		return scripter.querySlot(this, dynamic, index);
	}

	public void put(String id, Scriptable start, Object value) {
		// A return of 0 sends the value down the slot path; any other return means the field took
		// it.
		if (dynamic.setDynamicValue(id, value, scripter.env) == 0) {
			boolean tryDown = false;
			// When the lookup began on another object whose prototype chain reached here and this
			// object has no such slot, the write goes to that starting object instead, so
			// assigning through it does not create a slot on this object.
			if (this != start) {
				if (!dynamic.hasSlot(id, scripter.env)) {
					tryDown = true;
					start.put(id, start, value);
				}
			}
			if (!tryDown) {
				dynamic.setSlot(id, value, scripter.env);
			}
		}
	}

	public void put(int index, Scriptable start, Object value) {
		boolean tryDown = false;
		if (this != start) {
			if (!has(index, this)) {
				tryDown = true;
				start.put(index, start, value);
			}
		}
		if (!tryDown) {
			dynamic.setSlot(index, value, scripter.env);
		}
	}

	public boolean hasInstance(Scriptable instance) {
		return false;
	}

	public void delete(String id) {
		DynamicObject d = dynamic;
		if (d != null) {
			d.setDynamicValue(id, null, scripter.env);
			d.deleteSlot(id);
		}
	}

	public void delete(int index) {
		DynamicObject d = dynamic;
		if (d != null) {
			d.deleteSlot(index);
		}
	}

	public Scriptable getPrototype() {
		return prototype;
	}

	public void setPrototype(Scriptable prototype) {
		this.prototype = prototype;
	}

	public Scriptable getParentScope() {
		if (parent == null) {
			// findScopeObject returns null for a WindowObj, so for windows this lookup runs again
			// on every call.
			parent = scripter.findScopeObject(dynamic);
		}
		return parent;
	}

	public void setParentScope(Scriptable parent) {
		this.parent = parent;
	}

	public Object[] getIds() {
		DynamicObject d = dynamic;
		if (d == null) {
			return Defs.EMPTY_OBJECT_ARRAY;
		}
		return d.getEnumeratableIds(scripter.env, 0);
	}

	/**
	 * A one-argument call acts as element access, so obj(x) gives the same as obj[x]; any other
	 * argument count raises a not-a-function error.
	 */
	public Object call(Context cx, Scriptable scope, Scriptable thisObj,
		Object[] args) throws JavaScriptException {
	    if (args.length == 1) {
	        return ScriptRuntime.getElem(this, args[0], scope);
	    }
		throw TheScripter.notAFunction(this);
	}

	public Scriptable construct(Context cx, Scriptable scope, Object[] args)
		throws JavaScriptException {
		throw TheScripter.notAFunction(this);
	}

	public Object unwrap() {
		return dynamic;
	}

	public String getClassName() {
		return "JavaObject";
	}

	/**
	 * A Number or other hint falls through to the empty string; a Boolean hint gives true whenever
	 * an object is wrapped.
	 */
	public Object getDefaultValue(Class hint) {
	    if (hint == null || hint == ScriptRuntime.StringClass) {
			return toString();
		}
	    if (hint == ScriptRuntime.BooleanClass && dynamic != null ) {
	        return Boolean.TRUE;
	    }
	    return ""; 
	}

	public String toString() {
		return dynamic.script_toString(scripter.env);
	}

}
