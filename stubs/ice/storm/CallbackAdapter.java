/*
 * Stand-in for part of the browser engine that loads the scripter: boxes each ScripterCallback
 * question so that it can run privileged. Boolean answers come back as Boolean.valueOf(answer).
 */
package ice.storm;

import ice.util.security.BoxedCode;

public final class CallbackAdapter {

    private CallbackAdapter() {
    }

    public static BoxedCode box_scriptAlert(final ScripterCallback cb, final Viewport vp,
                                            final String message) {
        return new BoxedCode() {
            public Object run() {
                cb.scriptAlert(vp, message);
                return null;
            }
        };
    }

    public static BoxedCode box_scriptConfirm(final ScripterCallback cb, final Viewport vp,
                                              final String message) {
        return new BoxedCode() {
            public Object run() {
                return Boolean.valueOf(cb.scriptConfirm(vp, message));
            }
        };
    }

    public static BoxedCode box_scriptPrompt(final ScripterCallback cb, final Viewport vp,
                                             final String message, final String defaultValue) {
        return new BoxedCode() {
            public Object run() {
                return cb.scriptPrompt(vp, message, defaultValue);
            }
        };
    }

    public static BoxedCode box_scriptPrint(final ScripterCallback cb, final Viewport vp) {
        return new BoxedCode() {
            public Object run() {
                cb.scriptPrint(vp);
                return null;
            }
        };
    }

    public static BoxedCode box_allowScriptClose(final ScripterCallback cb, final Viewport vp,
                                                 final boolean openedByScript) {
        return new BoxedCode() {
            public Object run() {
                return Boolean.valueOf(cb.allowScriptClose(vp, openedByScript));
            }
        };
    }

    public static BoxedCode box_interruptLongRunningScript(final ScripterCallback cb,
                                                           final Viewport vp,
                                                           final long runningMillis) {
        return new BoxedCode() {
            public Object run() {
                return Boolean.valueOf(cb.interruptLongRunningScript(vp, runningMillis));
            }
        };
    }
}
