/*
 * Exposes a WindowObj to Rhino scripts as the global object of its window. A named read searches,
 * in order, the window's slots, the shared top scope of standard objects, the window's fields, its
 * frame list (fields of the list, then frames by name) and finally the wrapped document; an
 * indexed read tries window slots, then frame slots. The prototype is the wrapper of the parent
 * window, so unresolved names continue up the window hierarchy. setPrototype and setParentScope
 * are ignored, and the parent scope is always null.
 */
package ice.scripters.js;

import ice.scripters.FramesList;
import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.util.Defs;

import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class JS_Window implements Scriptable, Wrapper {

	private WindowObj _window;
	private TheScripter _scripter;
	/**
	 * Undefined.instance marks the prototype as not yet resolved, because null is a valid resolved
	 * value meaning there is no parent window.
	 */
	private Scriptable _parentWindowWrap = Undefined.instance;

	public JS_Window(WindowObj win, TheScripter scripter) {
		_window = win;
		_scripter = scripter;
	}

	/**
	 * Gives null when the document field is missing or is not a DynamicObject.
	 */
	private DynamicObject getDocument() {
		DynamicObject doc = null;
		Object o = _window.getDynamicValue("document", _scripter.env);
		if (o instanceof DynamicObject) {
			doc = (DynamicObject)o;
		}
		return doc;
	}

	private Scriptable getDocumentWrap() {
		Scriptable doc = null;
		DynamicObject dynDoc = getDocument();
		if (dynDoc != null) {
			doc = _scripter.wrapDynamicObject(dynDoc);
		}
		return doc;
	}

	/**
	 * Fields of the frame list take precedence over frame names; a name with no matching frame
	 * gives Scriptable.NOT_FOUND.
	 */
	private Object getOnFrameList(String id) {
		FramesList fl = _window.getFrames();
		Object f = _scripter.queryField(this, fl, id);
		if (f== Scriptable.NOT_FOUND) {
			DynamicObject frameObj = fl.getFrameByName(id);
			if (frameObj == null) {
				f= Scriptable.NOT_FOUND;
			} else {
				f= _scripter.wrapDynamicResult(this, frameObj);
			}
		}
		return f;
	}

	private Object getOnDocument(String id) {
		Object r = Scriptable.NOT_FOUND;
		// Document properties are read through a new wrapper that is passed as its own start
		// object.
		Scriptable doc = getDocumentWrap();
		if (doc != null) {
			r= doc.get(id, doc);
		}
		return r;
	}

	/**
	 * Unlike get, this checks only slots, fields and the top scope, so names reachable only
	 * through frames or the document are reported absent.
	 */
	private boolean hasInWindow(String id) {
		if (!_window.hasSlot(id, _scripter.env)) {
			if (Defs.NOT_FOUND == _window.getDynamicValue(id, _scripter.env)) {
			    Scriptable top = _scripter.getTop();
				return top.has(id, top);
			}
		}
		return true;

	}

	public boolean has(String id, Scriptable start) {
		return hasInWindow(id);
	}

	public boolean has(int index, Scriptable start) {
		return _window.hasSlot(index, _scripter.env);
	}

	public Object get(String id, Scriptable start) {
		Object r;
		// The name Function is skipped only at the slot step; it can still resolve from the top
		// scope.
		if (JS_Dynamic.shouldAbsent(id)) {
			r= Scriptable.NOT_FOUND;
		} else {
			r= _scripter.querySlot(this, _window, id);
		}
		if (r == Scriptable.NOT_FOUND) {
			Scriptable top = _scripter.getTop();
			r= top.get(id, top);
			if (r == Scriptable.NOT_FOUND) {
				r= _scripter.queryField(this, _window, id);
				if (r== Scriptable.NOT_FOUND) {
					r= getOnFrameList(id);
					if (r == Scriptable.NOT_FOUND) {
						return getOnDocument(id);
					}
				}
			}
		}
		return r;
	}

	public Object get(int index, Scriptable start) {
		Object r = _scripter.querySlot(this, _window, index);
		if (r == Scriptable.NOT_FOUND) {
			r = _scripter.querySlot(this, _window.getFrames(), index);
		}
		return r;
	}

	public void put(String id, Scriptable start, Object value) {
		boolean tryDown = false;
		if (this != start) {
			// A write that began on another window, or on any other object when the name is
			// unknown here, is sent back to that start object; for example, an assignment searched
			// from a child window lands on the child, not on this parent.
			if ((start instanceof JS_Window) || !hasInWindow(id))
			{
				tryDown = true;
				start.put(id, start, value);
			}
		}
		if (!tryDown) {
			// Any return other than 1 from setDynamicValue stores the value in a slot instead.
			if (_window.setDynamicValue(id, value, _scripter.env) != 1) {
				_window.setSlot(id, value, _scripter.env);
			}
		}
	}

	public void put(int index, Scriptable start, Object value) {
		boolean tryDown = false;
		if (this != start) {
			if ((start instanceof JS_Window) ||
				!_window.hasSlot(index, _scripter.env))
			{
				tryDown = true;
				start.put(index, start, value);
			}
		}
		if (!tryDown) {
			_window.setSlot(index, value, _scripter.env);
		}
	}

	public boolean hasInstance(Scriptable instance) {
		return false;
	}

	public void delete(String id) {
		_window.setDynamicValue(id, null, _scripter.env);
		_window.deleteSlot(id);
	}

	public void delete(int index) {
		_window.deleteSlot(index);
	}

	public Scriptable getPrototype() {
		if (_parentWindowWrap == Undefined.instance) {
			WindowObj parent = _window.getParent();
			if (parent == null) {
				_parentWindowWrap = null;
			} else {
				// getWindowWrap builds a new JS_Window each time, so the result is cached here
				// rather than rebuilt on every lookup.
				_parentWindowWrap = _scripter.getWindowWrap(parent);
			}
		}
		return _parentWindowWrap;
	}

	public void setPrototype(Scriptable prototype) {
	}

	public Scriptable getParentScope() {
		return null;
	}

	public void setParentScope(Scriptable parent) {
	}

	/**
	 * No ids are reported, so enumerating a window from script yields nothing.
	 */
	public Object[] getIds() {
		return Defs.EMPTY_OBJECT_ARRAY;
	}

	/**
	 * A Number or other hint gives the empty string; a Boolean hint always gives true.
	 */
	public Object getDefaultValue(Class hint) {
	    if (hint == null || hint == ScriptRuntime.StringClass) {
			return _window.toString();
		}
	    if (hint == ScriptRuntime.BooleanClass ) {
	        return Boolean.TRUE;
	    }
	    return "";
	}


	public String getClassName() {
		return "Window";
	}

	public Object unwrap() {
	   return _window;
	}

	public String toString() {
		return _window.toString();
	}
}
