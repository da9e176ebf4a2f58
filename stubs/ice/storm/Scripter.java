/*
 * Stand-in for part of the browser engine that loads the scripter: what the engine asks of a
 * scripting language, and the execution frames that tell which viewport a running script
 * belongs to.
 */
package ice.storm;

public abstract class Scripter {

    /** The viewport of the script running on each thread. */
    private static final ThreadLocal contextView = new ThreadLocal();

    public abstract String scripterName();

    public abstract void init(StormBase storm);

    public abstract void dispose();

    public abstract void addViewport(Viewport vp);

    public abstract Object eval(Viewport vp, String script, String url, int line);

    public abstract boolean evalEventHandler(Viewport vp, DynamicObject source, Object handler,
                                             DynamicObject event);

    public abstract boolean evalCallback(Viewport vp, Object callback, Object[] args);

    public abstract Object _unwrap(Object o);

    public abstract void addPersistentJavaObject(Object v, Class clazz, String name,
                                                 int attributes);

    public abstract void suspend();

    public abstract void resume();

    /** Makes vp the running script's viewport; the token puts back the one before. */
    protected Object enterExecutionFrame(Viewport vp) {
        Object before = contextView.get();
        contextView.set(vp);
        return before;
    }

    protected void exitExecutionFrame(Object token) {
        contextView.set(token);
    }

    protected Viewport contextViewport() {
        return currentViewport();
    }

    static Viewport currentViewport() {
        return (Viewport)contextView.get();
    }

    /** Runs the code of a "javascript:" location, the text after the scheme, in vp. */
    public void evalCodeLocation(Viewport vp, String location) {
        eval(vp, location.substring(location.indexOf(':') + 1), location, 1);
    }
}
