/*
 * Stand-in for part of the browser engine that loads the scripter: what the browser around the
 * engine answers for scripts. The host program implements it.
 */
package ice.storm;

public interface ScripterCallback {

    void reportScriptError(Viewport vp, boolean warning, String message, String sourceName,
                           int line, String lineSource, int lineOffset);

    long getMaxScriptRunningTime();

    void scriptAlert(Viewport vp, String message);

    boolean scriptConfirm(Viewport vp, String message);

    String scriptPrompt(Viewport vp, String message, String defaultValue);

    void scriptPrint(Viewport vp);

    boolean allowScriptClose(Viewport vp, boolean openedByScript);

    boolean interruptLongRunningScript(Viewport vp, long runningMillis);
}
