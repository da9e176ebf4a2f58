package ice.scripters.js;

import ice.debug.Debug;
import ice.scripters.WindowObj;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
	Class TheScripter is a Viewport-based ECMAScript Scripter built on Rhino.
	<P>
	The main function is evalEventHandler.
 */
public class TheScripter
	extends Scripter
	implements ErrorReporter
{

	/**
	 * The same object is passed as the security domain to every evaluateString and compileFunction
	 * call.
	 */
	private final String secureObj = "SOMETHING";
	StormBase storm;


	/**
		Class Interruptor is internal for operation cancelling.
	 */
	static class Interruptor extends Error {}

	/**
	 * While set, eval returns null, event handlers return true (no cancel) and callbacks return
	 * false. resume clears it.
	 */
	boolean suspended;



	/**
		Returns the scripter's name, which is "ECMAScript".
		@return Always returns the String "ECMAScript".
	 */
	public String scripterName() {
		return "ECMAScript";
	}

	/**
		Returns the viewport of the current execution context.
		@return The context viewport.
	 */
	protected Viewport contextViewport() {
		return super.contextViewport();
	}


	/**
		Looks up the specified field of d and wraps the result for use
		in the given scope.
		@param scope The scope used for wrapping.
		@param d The object to query.
		@param id The field name.
		@return The wrapped value, or Scriptable.NOT_FOUND.
	 */
	Object queryField(Scriptable scope, DynamicObject d, String id) {
		return wrapDynamicResult(scope, d.getDynamicValue(id, env));
	}

	Object querySlot(Scriptable scope, DynamicObject d, String id) {
		return wrapDynamicResult(scope, d.getSlot(id, env));
	}

	Object querySlot(Scriptable scope, DynamicObject d, int index) {
		return wrapDynamicResult(scope, d.getSlot(index, env));
	}

	DynamicMethodWrap wrapDynamicMethod(DynamicObject d, String id) {
		return new DynamicMethodWrap(d, id, this);
	}

	/**
	 * Null stays null, and Defs.NOT_FOUND becomes Rhino's NOT_FOUND so callers can chain
	 * fallbacks. Everything else goes through custom wrapping first, then the wrap factory.
	 */
	Object wrapDynamicResult(Scriptable scope, Object r) {
		if (r == null) {
			return null;
		} else if (r == Defs.NOT_FOUND) {
			return Scriptable.NOT_FOUND;
		}
		Object ret = applyCustomWrap(r);
		if (ret == null) {
			ret = wrapFactory.defaultWrap(scope, r);
		}
		return ret;
	}

	/**
	 * Returns null when no rule applies, including for null input, which sends the caller to the
	 * default factory. A Character becomes its char code, e.g. 'A' gives 65.
	 */
	Object applyCustomWrap(Object result) {
		if (result != null) {
			if ((result instanceof String) || (result instanceof Number) ||
				(result instanceof Boolean) || (result instanceof Scriptable))
			{
				return result;
			} else if (result instanceof DynamicObject) {
				return wrapDynamicObject((DynamicObject)result);
			} else if (result instanceof URL) {
				return result.toString();
			} else if (result instanceof Character) {
				return env.wrapInt(((Character)result).charValue());
			}
		}
		return null;
	}



	/**
		Returns the scope object wrapping the dynamic scope parent of d.
		@param d The object whose scope is looked up.
		@return The scope object, or null for windows.
	 */
	Scriptable findScopeObject(DynamicObject d) {
		// Windows have no parent scope. An object whose dynamic parent is neither an object nor a
		// viewport gets the top scope.
		if (d instanceof WindowObj) {
			return null;
		}
		Object dynamicParent = d.getDynamicScopeParent();
		if (dynamicParent instanceof DynamicObject) {
			return wrapDynamicObject((DynamicObject)dynamicParent);
		} else if (dynamicParent instanceof Viewport){
			return getViewportWrapper((Viewport)dynamicParent);
		}
		return top;
	}

	Scriptable wrapDynamicObject(DynamicObject d) {
		if (d instanceof WindowObj) {
			return getWindowWrap((WindowObj)d);
		}
		// No reflection target gives a plain dynamic wrapper. Defs.NOT_FOUND makes the object
		// undefined. Any other target gets a reflective wrapper.
		Object javaO = d.javaReflectionTarget();
		if (javaO == null) {
			return new JS_Dynamic(d, this);
		} else if (javaO == Defs.NOT_FOUND) {
			return Undefined.instance;
		} else {
			return new DynamicWithReflection(top, javaO, d, this);
		}
	}


	JavaScriptException wrapException(Scriptable scope, Throwable t) {
		return new JavaScriptException(
					new NativeJavaObject(scope, t, null));
	}

	JS_Window getWindowWrap(WindowObj w) {
		// A new wrapper is made on every call, so two wrappers of one window are distinct objects.
		return new JS_Window(w, this);
	}

	public Scriptable getViewportWrapper(Viewport vp) {
		return getWindowWrap(WindowObj.getWindow(vp));
	}


	Object wrapEventHandler(DynamicObject d, Object o) {
		// Compiled handlers pass through unchanged. If compiling fails, the original source is
		// returned so evalEventHandler can compile it again.
		if (o instanceof Function) {
			return o;
		}
		Viewport vp = contextViewport();
		Scriptable scope = wrapDynamicObject(d);
		CustomContext cx = enterContext();
		Function f= null;
		try{
			f = compileEventHandler(vp, cx, scope, o);
		} finally {
			Context.exit();
		}
		return (f != null) ? f : o;
	}

	/**
		Initialization of the instance of class Scripter.
		@param storm The owning StormBase instance.
	 */
	public void init(StormBase storm) {
		this.storm = storm;
		CustomContext cx = enterContext();
		try {
			top = new NativeObject();
			cx.initStandardObjects(top);
			// Read after initStandardObjects so the Function prototype exists. If anything throws,
			// init returns early with top partly set up.
			functionPrototype = ScriptableObject.getClassPrototype(top, "Function");

			// minimal Image constructor for scripts
			cx.evaluateString(top, "function Image() {this.src=\"\"; this.width=0; this.height=0; this.complete=true;}", null, 0, secureObj);

		} catch(Exception e) {
			if (Debug.ex) Debug.ex(e);
			return;
		} finally {
			Context.exit();
		}
	}
	Scriptable functionPrototype;
	/**
		Destructor of the instance of class Scripter.
		The scripter will do nothing after this call.
	 */
	public void dispose() {
		suspended = true;
	}


	public void addViewport(Viewport vp) {
	}


	// Disguises the first "window.eval" in a script as a plain "eval"
	private static String evilString = "window.eval";
	private static String niceString = "/*FCK*/eval";
	private final String cleanScript(String script)
	{
	  int evilIndex;
	  if((evilIndex = script.indexOf(evilString)) == -1)
		return script;
	  StringBuffer sb = new StringBuffer(script);
	  int i;
	  // Both strings are 11 characters long, so the overwrite keeps every offset and line number
	  // the same. Only the first occurrence is changed.
	  for(i=0; i<evilString.length(); i++)
	  {
		sb.setCharAt(i+evilIndex, niceString.charAt(i));
	  }
	  return sb.toString();
	}

	// Runs the code untrusted and returns any caught error as the result
	// instead of throwing it; EcmaErrors are reported to the callback.
	private Object runChecked(final Viewport vp, BoxedCode code) {
		Object result;
		try {
			result = SecurityKit.doUntrusted(code);
		} catch(final EcmaError ee) {
			result= ee;
			final ScripterCallback cb = storm.getScripterCallback();
			if (cb != null) {
				// The error callback runs privileged rather than with the untrusted permissions
				// used for the script.
				SecurityKit.doPrivileged(new BoxedCode() {
					public Object run() {
						cb.reportScriptError(vp, false, ee.getMessage(),
											ee.getSourceName(), ee.getLineNumber(),
											ee.getLineSource(), ee.getColumnNumber());
						return null;
					}
				});
			}
		} catch (RuntimeException re) {
			if (Debug.ex) {
				Debug.ex(re);
			}
			result= re;
		} catch (Interruptor t) {
			// Interruptor is an Error, not a RuntimeException, so only this branch catches it. An
			// interrupted run yields null.
			if (Debug.trace) {
				Debug.trace("Interrupted");
			}
			result= null;
		}
		return result;
	}


	/**
		Evaluates the specified script in the supplied viewport.
		@param vp The viewport.
		@param script The script.
		@param url The URL.
		@param line The script's starting line number.
		@return The evaluation result.
	 */
	public Object eval(Viewport vp, final String script, final String url, final int line) {
		if(suspended) {
			return null;
		}
		// The execution frame is entered before the Rhino context and released after it. The
		// nested finally blocks release both even when the script throws.
		Object workId= enterExecutionFrame(vp);
		try {
			WindowObj w= WindowObj.getWindow(vp);
			CustomContext cx = enterContext();
			try{
				return callEvaluateString(vp, cx, getWindowWrap(w), cleanScript(script), url, line);
			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(workId);
		}
	}

	private Object callEvaluateString(Viewport vp,
								final Context cx,
								final Scriptable scope,
								final String script,
								final String url,
								final int line)
	{
		return runChecked(vp, new BoxedCode() {
			public Object run() {
				try {
					return cx.evaluateString(scope, script, url, line, secureObj);
				} catch (JavaScriptException jex) {
					if (Debug.ex) {
						Debug.ex(jex);
					}
					// A value thrown by the script is returned as the result instead of
					// propagating.
					return jex;
				}
			}
		});

	}


	/**
		Calls the event handler with the specified parameters.
		@param vp The viewport.
		@param d The event source object.
		@param o The event handler.
		@param ev The event object.
		@return <CODE>false</CODE> if default action should be cancelled and <CODE>true</CODE> if not.
	 */
	public boolean evalEventHandler(final Viewport vp, DynamicObject d, Object o, DynamicObject ev) {
	 	if (suspended) {
			return true;
	 	}
		Object result = null;
		WindowObj w= WindowObj.getWindow(vp);
		Object workId= enterExecutionFrame(w);
		try {
			final CustomContext cx = enterContext();
			try{
				JS_Window windowWrap= getWindowWrap(w);
				// The source object's wrapper is both the scope and "this"; the window is used
				// when there is no source. The event wrapper is the single argument bound to the
				// "event" parameter.
				final Scriptable scope=
						(d == null) ? windowWrap :
						wrapDynamicObject(d);


				Scriptable eventWrap= wrapDynamicObject(ev);
				final Object[] args= {eventWrap};

				//check If handler is already compiled or compile new
				Function f;
				Scriptable callScope;
				// Precompiled handlers run in their own parent scope. Freshly compiled ones run in
				// the source's scope.
				if (o instanceof Function) {
					f = (Function)o;
					callScope= f.getParentScope();
				} else {
					callScope= scope;
					f = compileEventHandler(vp, cx, scope, o);
				}
				if (f != null) {
					result = callFunction(vp, f, cx, callScope, scope, args);
				}

			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(workId);
		}
		// Only an explicit Boolean false cancels the default action. Null, undefined and returned
		// errors all keep it.
		boolean retValue= true;
		if (result instanceof Boolean) {
			retValue = ((Boolean)result).booleanValue();
		}
		return retValue;
	}

	private Function compileEventHandler(Viewport vp,
										Context cx,
										Scriptable scope,
										Object o)
	{
		// For example, "return false" becomes "function(event) {\nreturn false;\n}". A compile
		// error comes back as a non-Function result, giving null.
		String source = "function(event) {\n" +
						ScriptRuntime.toString(o) +
						";\n}";

		Object fobj = callCompileFunction(vp, cx, scope, source, "inline function", 0);
		if (fobj instanceof Function) {
			return (Function)fobj;
		}
		return null;

	}

	private Object callCompileFunction(Viewport vp,
									final Context cx,
									final Scriptable scope,
									final String source,
									final String name,
									final int line )
	{
		return runChecked(vp, new BoxedCode() {
			public Object run() {
				return cx.compileFunction(scope, source, name, line, secureObj);
			}
		});
	}

	private Object callFunction(Viewport vp, final Function f,
								final Context cx,
								final Scriptable scope,
								final Scriptable thisObj,
								final Object[] args)
	{
		return runChecked(vp, new BoxedCode() {
			public Object run() {
				try {
					return f.call(cx, scope, thisObj, args);
				} catch (JavaScriptException jex) {
					if (Debug.ex) {
						Debug.ex(jex);
					}
					return jex;
				}
			}
		});
	}

	private Object evalFunction(Viewport vp, Function f, Object[] args) {
		WindowObj w= WindowObj.getWindow(vp);
		Object workId= enterExecutionFrame(w);
		Object result;
		try {
			CustomContext cx = enterContext();
			try {
				JS_Window windowWrap= getWindowWrap(w);
				// The function runs in its own parent scope with the window wrapper as "this".
				result= callFunction(vp, f, cx, f.getParentScope(), windowWrap, args);
			} finally {
				Context.exit();
			}
		} finally {
			exitExecutionFrame(workId);
		}
		return result;
	}


	/**
		Calls the callback with the specified arguments.
		@param vp The viewport.
		@param o The callback function or script.
		@param callbackArgs The callback arguments.
		@return <CODE>false</CODE> if the scripter is suspended, otherwise <CODE>true</CODE>.
	 */
	public boolean evalCallback(Viewport vp, Object o, Object[] callbackArgs) {
		if (suspended) {
			return false;
		}
		if (o instanceof Function) {
			evalFunction(vp, (Function)o, callbackArgs);
		} else {
			String script= ScriptRuntime.toString(o);
			// String callbacks are rewritten as calls: text from the first '(' onward is dropped,
			// and each argument's env.toStr text is appended, comma-separated, in new parentheses.
			// "tick" and "tick(x)" with two arguments both become "tick(a,b)". No quoting is
			// added.
			if (callbackArgs.length > 0) {
				int n= script.indexOf('(');
				if (n < 0) {
					n= script.length();
				}
				StringBuffer b= new StringBuffer();
				b.append(script);
				b.setLength(n);
				b.append('(');
				for (int i= 0; i != callbackArgs.length; i++) {
					if (i != 0) {
						b.append(',');
					}
					b.append(env.toStr(callbackArgs[i]));
				}
				b.append(')');
				script= b.toString();
			}
			eval(vp, script, "<timer>", 0);
		}
		// Returns true even when the script failed.
		return true;
	}

	/**
		Unwraps the specified object.
		@param o The object to unwrap.
		@return The unwrapped object.
	 */
	public Object _unwrap(Object o) {
		return env.toNative(o);
	}

	/**
		Register "well-known" functions.
		@param v The object to register.
		@param clazz The object's class type.
		@param name The logical name.
		@param attributes The attributes.
	 */
	public void addPersistentJavaObject(Object v, Class clazz, String name, int attributes) {
		NativeJavaObject jo= new NativeJavaObject(top, v, clazz);
		// Defined on the top scope, which every window lookup falls back to.
		top.defineProperty(name, jo, attributes);
	}

	/**
		Suspend the scripter.
	 */
	public void suspend() {
		suspended = true;
	}

	/**
		Resume the scripter.
	 */
	public void resume() {
		suspended = false;
	}

	private NativeObject top;
	Scriptable getTop() {
		return top;
	}

	private Object enterExecutionFrame(WindowObj w) {
		Viewport vp = null;
		if (w != null) {
			vp = w.getViewport();
		}
		return enterExecutionFrame(vp);
	}

	/** =begin Rhino oriented */


	final EcmaEnv env= new EcmaEnv(this);
	final DynamicWrapFactory wrapFactory= new DynamicWrapFactory(this);

	/**
		Enters a new Rhino Context bound to this scripter and prepares it
		for execution. Each call must be paired with Context.exit().
	 */

	public CustomContext enterContext() {
		// Every call must be paired with Context.exit() in a finally block, as all callers here
		// do.
		CustomContext cx= (CustomContext)Context.enter(new CustomContext(this));
		cx.prepareForExec();
		return cx;
	}

	static RuntimeException ecmaError(String msg, Object oper) {
		return Context.reportRuntimeError(ScriptRuntime.getMessage(msg, new Object[] {oper}));
	}

	static RuntimeException ecmaError(String msg, Object oper1, Object oper2) {
		return Context.reportRuntimeError(ScriptRuntime.getMessage(msg, new Object[] {oper1, oper2}));
	}

	static RuntimeException notAFunction(Object o) {
        return ecmaError("msg.isnt.function", o);
    }

	public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
		ScripterCallback cb = storm.getScripterCallback();
		if (cb != null) {
			cb.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, lineOffset);
		}
		// The returned exception is for Rhino to throw. Only warning() reports with the warning
		// flag set to true.
		return new EvaluatorException(message);
	}

	public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
		ScripterCallback cb = storm.getScripterCallback();
		if (cb != null) {
			cb.reportScriptError(contextViewport(), false, message, sourceName, line, lineSource, lineOffset);
		}
	}

	public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
		ScripterCallback cb = storm.getScripterCallback();
		if (cb != null) {
			cb.reportScriptError(contextViewport(), true, message, sourceName, line, lineSource, lineOffset);
		}
	}

/** Rhino oriented end=  */

}
