/*
 * Exposes a viewport to scripts as a window object. Property reads, property writes and method
 * calls arrive by name through getDynamicValue, setDynamicValue and execDynamicMethod. Each of
 * these first offers the name to the viewport's pilot; otherwise toDynamicId maps it to a positive
 * field id or a negative method id, which private switch methods handle. Those handlers use the
 * StormBase for navigation, new viewports, dialogs and event-thread scheduling, and the
 * ScripterCallback for alert, confirm, prompt, print and close permission. Timers live in timerMap
 * by id, and the opener and dialog arguments reach a new window through viewport properties that
 * the constructor reads back.
 */
package ice.scripters;

import ice.storm.CallbackAdapter;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.util.alg.HashArray;
import ice.util.security.SecurityKit;

import java.util.StringTokenizer;

/**
 * Final script-facing window bound to one Viewport, whose child history, location and frames
 * objects share its lifetime and are unlinked together with it.
 */
final public class WindowObj extends DynamicObject
{

    /**
     * Fixed at class load: it is true only when extra debugging is compiled in and the system
     * property is set. When true, open and script_showDialog throw away any parsed features and
     * create viewports with default GUI parameters.
     */
    private static final boolean ignore_window_decoration
        =
        ice.debug.Debug.extra
        &&
        ice.util.Defs.booleanProperty("ice.debug.ignore_window_decoration");

    /**
     * Bare Object instances used as property and session keys, so no string key used elsewhere can
     * collide with them. The opener and dialog-argument keys are written by open and
     * script_showDialog onto the new viewport and read back by the constructor.
     */
    private static final Object WINDOW_OPENER_PROPERTY = new Object();
    private static final Object DIALOG_ARGS_PROPERTY = new Object();
    /**
     * Session keys under which getNavigator and getScreen keep one shared, lazily created
     * navigator and screen object per session.
     */
    private static final Object STORM_NAVIGATOR_KEY = new Object();
    private static final Object STORM_SCREEN_KEY = new Object();

    /**
     * Takes its opener and dialog arguments from properties already stored on the viewport. A
     * viewport that never received them, such as one not created through open or
     * script_showDialog, yields null for both.
     */
    public WindowObj(StormBase storm, Viewport theView)
    {
        this.storm = storm;
        this.theView = theView;
        this.theOpener =
            (WindowObj)theView.getProperty(WINDOW_OPENER_PROPERTY);
        this.dialogArgs = theView.getProperty(DIALOG_ARGS_PROPERTY);
    }

    /**
     * Tears the window down when its page goes away. The dialog return value is handed to the
     * opener first, then timers are dropped, then the superclass and the three child objects are
     * unlinked.
     */
    public void unlinkAllSlots()
    {
        if (theOpener != null) {
            // This hand-off is how a value assigned to returnValue inside a dialog reaches
            // childDialogReturnValue in the window that opened it, where script_showDialog reads
            // it for modal dialogs.
            theOpener.childDialogReturnValue = dialogReturnValue;
        }
        // Replacing the tag gives whatever page follows a new identity object distinct from the
        // one used before.
        pageTag = new Object();
        // Clearing the map also disarms timers already queued on the event thread, because
        // ScriptTimer.run does nothing unless it is still the map's entry for its id.
        timerMap.clear();
        super.unlinkAllSlots();
        theHistory.unlinkAllSlots();
        theLocation.unlinkAllSlots();
        theFrames.unlinkAllSlots();
    }

    /**
     * The viewport holds its window object; the cast requires that object to be a WindowObj.
     */
    public static WindowObj getWindow(Viewport view)
    {
        return (WindowObj)view.getWindowObj();
    }

    /**
     * Reports closed when the window has no viewport or when the viewport is no longer attached to
     * any top-level container.
     */
    private boolean script_getClosed() {
        boolean closed = false;
        if (theView == null) {
            closed = true;
        } else if (theView.getTopLevelContainer() == null) {
            closed = true;
        }
        return closed;
    }


    public DynamicObject getDocument()
    {
        return this.theView.getDocumentObject();
    }

    /**
     * Names the viewport generated for itself are hidden from scripts as the empty string; only
     * explicitly given names are reported.
     */
    public String getName()
    {
        if (this.theView.isSyntheticName()) {
            return "";
        }
        return this.theView.getName();
    }

    public Viewport getViewport()
    {
        return this.theView;
    }

    /**
     * Returns null for a top-level viewport; script_getParent turns that null into this window, so
     * window.parent of a top window is the window itself.
     */
    public WindowObj getParent()
    {
        Viewport p = this.theView.getParent();
        if (p != null) {
            return getWindow(p);
        }
        return null;
    }

    public WindowObj script_getParent()
    {
        WindowObj pWin = getParent();
        if (pWin == null) {
            pWin = this;
        }
        return pWin;
    }

    public FramesList getFrames()
    {
        return theFrames;
    }

    /**
     * Follows getParent links until a viewport with no parent is reached. Starting from a frame
     * nested two deep, it climbs twice and returns the root's window; a top-level window returns
     * itself.
     */
    public WindowObj getTop()
    {
        Viewport view = this.theView;
        for (;;) {
            Viewport parent = view.getParent();
            if (parent == null) {
                break;
            }
            view = parent;
        }
        return getWindow(view);
    }

    public LocationObj getLocation()
    {
        return theLocation;
    }

    /**
     * Measured from the pilot's AWT component and 0 when there is no pilot component. The outer
     * size fields reuse these same inner values.
     */
    private int getInnerHeight() {
        java.awt.Component comp = this.theView.getPilotComponent();
        return comp != null ? comp.getSize().height : 0;
    }

    private int getInnerWidth() {
        java.awt.Component comp = this.theView.getPilotComponent();
        return comp != null ? comp.getSize().width : 0;
    }

    /**
     * Null when the viewport has no pilot or the pilot has no doc pane; the scroll helpers treat
     * null as nothing to scroll.
     */
    private ice.storm.DocPane getDocPane()
    {
        ice.storm.Pilot pilot = getPilot();
        if (pilot != null) {
            return pilot.getDocPane();
        }
        return null;
    }

    /**
     * Current horizontal scroll of the doc pane, 0 when no doc pane exists.
     */
    private int getPageXOffset()
    {
        ice.storm.DocPane dp = getDocPane();
        if (dp != null)
            return dp.getScrollX();
        return 0;
    }

    private int getPageYOffset()
    {
        ice.storm.DocPane dp = getDocPane();
        if (dp != null)
            return dp.getScrollY();
        return 0;
    }

    /**
     * The navigator is per session, not per window. getEntry is tried first, and the value handed
     * back by initEntry is the one used, so every window of the session returns that same object.
     */
    private NavigatorObj getNavigator()
    {
        ice.util.alg.Session session = this.storm.getSession();
        NavigatorObj navigator
            = (NavigatorObj)session.getEntry(STORM_NAVIGATOR_KEY);
        if (navigator == null) {
            navigator = (NavigatorObj)session.initEntry(STORM_NAVIGATOR_KEY,
                                                        new NavigatorObj(this.storm));
        }
        return navigator;
    }

    /**
     * Null-safe pilot lookup: either a missing viewport or a missing pilot yields null, which
     * callers take as "no pilot to consult".
     */
    private ice.storm.Pilot getPilot()
    {
        Viewport view = this.theView;
        if (view != null) {
            ice.storm.Pilot pilot = view.getPilot();
            if (pilot != null) {
                return pilot;
            }
        }
        return null;
    }

    /**
     * Same lazy per-session creation as getNavigator, for the screen object.
     */
    private ScreenObj getScreen()
    {
        ice.util.alg.Session session = this.storm.getSession();
        ScreenObj screen = (ScreenObj)session.getEntry(STORM_SCREEN_KEY);
        if (screen == null) {
            screen = (ScreenObj)session.initEntry(STORM_SCREEN_KEY, new ScreenObj());
        }
        return screen;
    }

    /**
     * Resolves a script-supplied URL against a chosen base. The base comes from the viewport the
     * script is running in when that differs from this one; otherwise from this viewport; and if
     * that has none, from the opener's viewport. So a script in frame A that sets frame B's
     * location resolves "next.html" against A's base. A null URL returns null without touching the
     * URL master.
     */
    private String resolveScriptUrl(String scriptUrl)
    {
        if (scriptUrl != null) {
            String baseUrl = null;
            // Prefer the base URL of the viewport the script runs in.
            Viewport ctxView = theView.getContextViewport();
            if (ctxView != null && ctxView != theView) {
                baseUrl = ctxView.getBaseUrl();
            }
            if (baseUrl == null) {
                baseUrl = theView.getBaseUrl();
                if (baseUrl == null && theOpener != null) {
                    baseUrl = theOpener.theView.getBaseUrl();
                }
            }
            return this.storm.getUrlMaster().resolve(baseUrl, scriptUrl);
        }
        return null;
    }

    /**
     * When some scripter takes the location string as code, that code is evaluated in this
     * viewport and no navigation happens; any other string is resolved as a URL and loaded.
     */
    void setLocation(String location)
    {
        Scripter scripter = storm.getScripterForCodeLocation(location);
        if (scripter != null) {
            scripter.evalCodeLocation(this.theView, location);
        } else {
            String resolved = resolveScriptUrl(location);
            changeLocation(resolved);
        }
    }

    /**
     * Deferred with zero delay so that the calling script finishes before the page is replaced.
     * The view is re-checked when the runnable executes, because the window may be closed by then.
     */
    private void changeLocation(final String uri)
    {
        this.storm.runOnEventThreadLater(new Runnable() {
            public void run() {
                // theView is null when the window is closed.
                if (theView != null) {
                    storm.renderContent(uri, null, theView.getId());
                }
            }
        }, 0);
    }

    /**
     * Fires the statusLine property change only when the text actually differs, so assigning the
     * same status again notifies nobody.
     */
    private void script_setStatus(String msg)
    {
        if (!_currentStatus.equals(msg)) {
            this._currentStatus = msg;
            this.theView.getPilot().firePropertyChange("statusLine",
                                                       null, this._currentStatus);
        }
    }

    /**
     * A null message is shown as empty text. Without a scripter callback the alert is dropped
     * silently; with one, the callback runs inside a privileged block.
     */
    private void script_alert(String str) {
        if (str == null) {
            str = "";
        }
        ScripterCallback scripterCb = this.storm.getScripterCallback();
        if (scripterCb != null) {
            SecurityKit.doPrivileged(
                CallbackAdapter.box_scriptAlert(scripterCb, this.theView, str));
        }
    }

    /**
     * Accepted but does nothing; calling it from script yields void.
     */
    private void script_blur() {
    }

    /**
     * Event capture is not supported here; the call is accepted and ignored.
     */
    private void script_captureEvents(Object event) {
    }

    /**
     * Intervals and timeouts share one id sequence and one map, so clearInterval given a timeout
     * id also cancels that timeout.
     */
    private void script_clearInterval(int timerId) {
        this.clearTimerEvents(timerId);
    }

    /**
     * With no arguments nothing happens. toPossibleInt produces a negative value for anything that
     * does not convert to a non-negative id, and setTimer never issues negative ids, so skipping
     * those cases cannot miss a live timer.
     */
    private void script_clearTimeout(Object[] args, DynEnv jsEnv) {
        if (args.length != 0) {
            long timer_id = jsEnv.toPossibleInt(args[0]);
            if (timer_id >= 0) {
                this.clearTimerEvents((int)timer_id);
            }
        }
    }

    /**
     * Removing the entry is the whole cancellation. The already queued runnable still fires, but
     * it finds it is no longer the map's entry and returns.
     */
    private void clearTimerEvents(int id)
    {
        this.timerMap.remove(id);
    }

    /**
     * Only a top-level viewport may close; a frame's close request is ignored. With a callback
     * installed, the callback decides, and it is told whether a script opened this window. Without
     * one, only windows that have an opener close.
     */
    private void script_close(Object[] args, final DynEnv jsEnv) {
        boolean tryClose = (theView.getParent() == null);
        if (tryClose) {
            boolean opened = (theOpener != null);
            ScripterCallback scripterCb = storm.getScripterCallback();
            if (scripterCb != null) {
                // Only the exact Boolean.TRUE instance counts as permission; any other result,
                // including null, refuses the close.
                tryClose = (SecurityKit.doPrivileged(
                    CallbackAdapter.box_allowScriptClose(scripterCb, theView, opened))
                    == Boolean.TRUE);
            } else {
                tryClose = opened;
            }
        }
        if (ice.debug.Debug.trace) {
            ice.debug.Debug.trace("allowed=" + tryClose + " view=" + theView);
        }
        if (tryClose) {
            // Closing has to happen on the event thread. From any other thread the close is posted
            // there and this call waits for it to finish.
            if (!storm.isEventThread()) {
                storm.runOnEventThreadAndWait(
                    new WindowCloser(storm, theView.getId()), 0);
            } else {
                storm.closeViewport(theView.getId());
            }
        }
    }

    /**
     * Returns false when no callback is installed. Otherwise the answer is true only when the
     * callback returns Boolean.TRUE.
     */
    private boolean script_confirm(String str)
    {
        if (str == null) {
            str = "";
        }
        ScripterCallback scripterCb = storm.getScripterCallback();
        if (scripterCb != null) {
            return (SecurityKit.doPrivileged(
                CallbackAdapter.box_scriptConfirm(scripterCb, theView, str))
                == Boolean.TRUE);
        }
        return false;
    }

    /**
     * Static, and active only when tracing is enabled: all arguments are fused into a single
     * string and written to the debug trace.
     */
    static void script_debug(Object[] args, DynEnv jsEnv) {
        if (ice.debug.Debug.trace) {
            ice.debug.Debug.trace(jsEnv.fuseArgsToString(args));
        }
    }

    private void script_disableExternalCapture() {
    }

    private void script_enableExternalCapture() {
    }

    private Object script_execScript(Object[] args, DynEnv jsEnv)
    {
        String str = jsEnv.toStr(args, 0);
        Scripter scr = jsEnv.getScripter();
        return scr.eval(theView,
                        str, "<source fed to window.execScript()>", 0);
    }

    /**
     * Text search is not implemented; it always reports false.
     */
    private boolean script_find(Object[] args, DynEnv jsEnv) {
        return false;
    }

    /**
     * A viewport without a pilot is detached, so there is nothing to focus. Otherwise focus is
     * requested on the doc pane when one exists.
     */
    private void script_focus() {
        ice.storm.Pilot page = theView.getPilot();
        if (page == null) {
            // No pilot: the window is detached.
            return;
        }
        ice.storm.DocPane docPane = page.getDocPane();
        if (docPane != null) {
            docPane.reqFocus();
        }
    }

    private void script_handleEvent(Object event) {
    }

    private void script_home() {
    }

    private void script_moveBy(int deltaX, int deltaY) {
    }

    private void script_moveTo(int x, int y) {
    }

    /**
     * With three or more arguments this behaves exactly like open. With fewer, only the URL and
     * window name are read, each left null when missing or null, and no features are passed, so a
     * newly created viewport gets no GUI params. Unlike script_open, an empty URL string is not
     * turned into null here.
     */
    private void script_openDocument(Object[] args, DynEnv jsEnv) {
        if (args.length >= 3) {
            this.script_open(args, jsEnv);
        } else {
            String url = null;
            String windowName = null;
            if (args.length != 0) {
                Object o = args[0];
                if (o != null) {
                    url = jsEnv.toStr(o);
                }
                if (args.length != 1) {
                    Object o2 = args[1];
                    if (o2 != null) {
                        windowName = jsEnv.toStr(o2);
                    }
                }
            }
            openDocument(url, windowName);
        }
    }

    private void openDocument(String url, String windowName) {
        open(url, windowName, null);
    }

    /**
     * Reads the url, the target name and the feature string. An empty URL becomes null, which
     * opens or selects the window without loading anything. Arguments beyond the third are
     * appended to the features with commas, so open(u, n, "width=100", "height=50") yields
     * "width=100,height=50".
     */
    private Object script_open(Object[] args, DynEnv jsEnv) {
        String url = null;
        String frameName = null;
        String params = null;
        int nArgs = args.length;
        if (nArgs >= 1) {
            url = jsEnv.toStr(args, 0);
            if (url != null && url.length() == 0) {
                url = null;
            }
            if (nArgs >= 2) {
                // window.open(url, name) -- no explicit specs, we use defaults.
                frameName = (args[1] != null) ? jsEnv.toStr(args, 1) : null;
                if (nArgs >= 3) {
                    params = jsEnv.toStr(args, 2);
                    if (nArgs >= 4) {
                        StringBuffer acc = new StringBuffer();
                        acc.append(params);
                        for (int j = 3; j != nArgs; ++j) {
                            acc.append(',');
                            acc.append(jsEnv.toStr(args[j]));
                        }
                        params = acc.toString();
                    }
                }
            }
        }
        return open(url, frameName, params);
    }

    /**
     * A name that matches a viewport in this view's tree is swapped for that viewport's id. open
     * then passes the result both to findViewportByName and to the Viewport constructor. Null and
     * unmatched names pass through unchanged.
     */
    private String convert_window_name_for_open(String name) {
        if (name != null) {
            Viewport vp = theView.findViewportInTreeByName(name);
            if (vp != null) {
                name = vp.getId();
            }
        }
        return name;
    }

    /**
     * Reuses an existing viewport with the target name; otherwise it creates one. A new viewport
     * gets parsed features, the opener link and a blank HTML document, and is dropped with a null
     * result if configureViewport refuses it. A non-null URL is then loaded into the chosen
     * viewport, and its window object is returned.
     */
    private Object open(String url, String name, String features)
    {
        final String uri = resolveScriptUrl(url);
        final String windowName = convert_window_name_for_open(name);
        Viewport resultView = null;
        if (windowName != null) {
            resultView = storm.findViewportByName(windowName);
        }
        if (ice.debug.Debug.trace) {
            ice.debug.Debug.trace("windowName=" + windowName + " uri=" + uri);
        }
        if (resultView == null) {
            ViewportGuiParams params = null;
            // A null feature string leaves params null, so the new viewport keeps its default GUI
            // settings; any non-null string, even one that produces no tokens, builds params.
            if (features != null) {
                params = new ViewportGuiParams();
                this.convertWindowParamsIntoProperties(params, features);
            }
            if (ignore_window_decoration) {
                params = null;
            }
            resultView = new Viewport(this.storm, windowName);
            if (params != null) {
                // The scrollbars feature is additionally mirrored as the viewport's "scrolling"
                // property.
                if (params.scrollbars) {
                    resultView.setProperty("scrolling", "true");
                }
                resultView.setGuiParams(params);
            }
            // The constructor of the viewport's window object reads this back as theOpener, which
            // gives window.opener and the base-URL fallback in resolveScriptUrl.
            resultView.setProperty(WINDOW_OPENER_PROPERTY, this);
            if (!this.storm.configureViewport(resultView)) {
                // The new viewport was not accepted.
                return null;
            }
            // Gives the new window an empty HTML document immediately, so scripts can reach its
            // document even when no URL is loaded.
            this.storm.clearContent("text/html", resultView.getId());
        }
        if (uri != null) {
            ContentLoader cl = this.storm.getUrlMaster().createLoader(uri);
            this.storm.renderContent(cl, resultView.getId());
        }
        return getWindow(resultView);
    }

    /**
     * Arguments are url, dialogArguments and a feature string. Features are parsed with dialog
     * defaults, and modal is forced on for showModalDialog. The new viewport carries both the
     * opener and the arguments. A modeless dialog returns its window object; a modal one returns
     * whatever childDialogReturnValue holds once configuration and loading have been requested.
     */
    private Object script_showDialog(Object[] args
                                     , boolean isModal, DynEnv jsEnv)
    {
        String url = null;
        String features = null;
        Object dialogArguments = null;
        if (args.length > 0) {
            url = jsEnv.toStr(args, 0);
        }
        if (args.length > 1) {
            if (args[1] != null) {
                dialogArguments = args[1];
            }
        }
        if (args.length > 2) {
            if (args[2] != null) {
                features = jsEnv.toStr(args, 2);
            }
        }
        if (url != null) {
            url = resolveScriptUrl(url);
        }
        // Params are always built here, unlike in open, so a dialog carries dialog settings even
        // without a feature string, unless the debug switch discards them.
        ViewportGuiParams params = new ViewportGuiParams();
        if (features != null) {
            this.convertDialogFeaturesIntoProperties(params, features);
        }
        if (isModal) {
            params.modal = true;
        }
        if (ignore_window_decoration) {
            params = null;
        }
        Viewport resultView = new Viewport(this.storm);
        if (params != null) {
            resultView.setGuiParams(params);
        }
        resultView.setProperty(WINDOW_OPENER_PROPERTY, this);
        // Stored even when null; the dialog's window reads it back in its constructor and exposes
        // it as dialogArguments.
        resultView.setProperty(DIALOG_ARGS_PROPERTY, dialogArguments);
        if (!this.storm.configureViewport(resultView)) {
            // The dialog viewport was not accepted.
            return null;
        }
        if (url != null) {
            this.storm.renderContent(url, null, resultView.getId());
        } else {
            this.storm.clearContent("text/html", resultView.getId());
        }
        Object ret;
        if (isModal) {
            ret = childDialogReturnValue;
        } else {
            ret = getWindow(resultView);
        }
        return ret;
    }

    /**
     * Parses semicolon-separated "name:value" dialog features. The first token switches the params
     * to dialog defaults before any feature is applied. Tokens without a colon, with a leading
     * colon, or with an empty name or value are skipped, and names keep their case. "dialogWidth:
     * 300px; center: no" sets dialogWidth to "300px" and then center to "no".
     */
    private void convertDialogFeaturesIntoProperties(ViewportGuiParams params
                                                     , String paramsStr)
    {
        StringTokenizer st = new StringTokenizer(paramsStr, ";");
        if (st.hasMoreTokens()) {
            params.center = true;
            params.dialogHide = false;
            params.edge = 0;
            params.help = true;
            params.scroll = true;
            params.status = true;
            params.unadorned = false;
            params.location = false;
            params.toolbar = false;
            params.menubar = false;
            params.dialog = true;
        }
        while (st.hasMoreTokens()) {
            String prop = st.nextToken();
            String name = null;
            String value = null;
            int colon = prop.indexOf(':');
            if (colon > 0) {
                name = prop.substring(0, colon).trim();
                value = prop.substring(colon + 1).trim();
            }
            if (name != null && name.length() > 0
            &&  value != null && value.length() > 0) {
                params.setValue(name, value);
            }
        }
    }

    /**
     * Parses comma-separated window features. Any token at all first turns off the location,
     * menubar, status and toolbar settings. Names are lowercased, and a bare name means "yes".
     * "Width=200,resizable" applies width=200 and resizable=yes. A token such as "=5", whose '='
     * sits at index 0, becomes the name "=5" with the value "yes".
     */
    private void convertWindowParamsIntoProperties(ViewportGuiParams params
                                                   , String paramsStr)
    {
        StringTokenizer st = new StringTokenizer(paramsStr, ",");
        if (st.hasMoreTokens()) {
            params.location = false;
            params.menubar = false;
            params.status = false;
            params.toolbar = false;
        }
        while (st.hasMoreTokens()) {
            String prop = st.nextToken();
            // A feature without a value defaults to "yes".
            String name = null;
            String value = null;
            int equals = prop.indexOf('=');
            if (equals > 0) {
                name = prop.substring(0, equals).trim();
                value = prop.substring(equals + 1).trim();
            } else {
                name = prop.trim();
                value = "yes";
            }
            if (name != null && name.length() > 0
            &&  value != null && value.length() > 0) {
                params.setValue(name.toLowerCase(), value);
            }
        }
    }

    /**
     * Arguments passed by the opener's showModalDialog or showModelessDialog; null for any other
     * window.
     */
    private Object script_getDialogArguments()
    {
        return dialogArgs;
    }

    /**
     * The value this window will hand to its opener when unlinkAllSlots runs.
     */
    private Object script_getReturnValue()
    {
        return dialogReturnValue;
    }

    private void script_setReturnValue(Object val) {
        dialogReturnValue = val;
    }

    private void script_print() {
        ScripterCallback scripterCb = storm.getScripterCallback();
        if (scripterCb != null) {
            SecurityKit.doPrivileged(
                CallbackAdapter.box_scriptPrint(scripterCb, theView));
        }
    }

    /**
     * A null message is shown as empty text. Without a callback the default value is returned;
     * otherwise the callback's result is cast to String, so the callback must return a String or
     * null.
     */
    private String script_prompt(String message, String defaultValue) {
        if (message == null) {
            message = "";
        }
        ScripterCallback scripterCb = storm.getScripterCallback();
        if (scripterCb != null) {
            return (String)SecurityKit.doPrivileged(
                CallbackAdapter.box_scriptPrompt(scripterCb, theView, message, defaultValue));
        }
        return defaultValue;
    }

    private void script_releaseEvents(Object event) {
    }

    private void script_resizeBy(int delta_x, int delta_y) {
    }

    private void script_resizeTo(int x, int y) {
    }

    private void script_routeEvent(Object event) {
    }

    /**
     * Relative scroll: the deltas are added to the current position, so scrollBy(0, 20) from y=100
     * moves to y=120. Nothing happens without a doc pane.
     */
    private void script_scrollBy(int x, int y) {
        ice.storm.DocPane dp = getDocPane();
        if (dp != null) {
            dp.setScrollPosition(dp.getScrollX() + x, dp.getScrollY() + y);
        }
    }

    private void script_scrollTo(int x, int y) {
        ice.storm.DocPane dp = getDocPane();
        if (dp != null) {
            dp.setScrollPosition(x, y);
        }
    }

    /**
     * Same as setTimeout except the timer reschedules itself after each successful run.
     */
    private int script_setInterval(Object[] args, DynEnv jsEnv) {
        return this.setTimer(args, jsEnv, true);
    }

    private int script_setTimeout(Object[] args, DynEnv jsEnv) {
        return this.setTimer(args, jsEnv, false);
    }

    /**
     * Schedules a script function on the event thread. The delay is raised to at least
     * minimalTimeout, so with the default of 5, setTimeout(f, 0) waits 5 ms. Arguments after the
     * second are passed to the function, so setTimeout(f, 10, a, b) calls f(a, b). Returns the id
     * that clearTimeout and clearInterval accept.
     */
    private int setTimer(Object[] args, DynEnv jsEnv
                         , final boolean shouldRepeat)
    {
        Object function = jsEnv.getRawObject(args, 0);
        int time = jsEnv.toInt(args, 1);
        if (time < minimalTimeout) {
            time = minimalTimeout;
        }
        Object[] args2 = null;
        int n2 = args.length - 2;
        if (n2 <= 0) {
            args2 = ice.util.Defs.EMPTY_OBJECT_ARRAY;
        } else {
            args2 = new Object[n2];
            System.arraycopy(args, 2, args2, 0, n2);
        }
        int timerId = nextTimerID;
        final ScriptTimer timer = new ScriptTimer(this);
        timer.timer_id = timerId;
        // The timer is registered before it is scheduled, so its run always finds itself in the
        // map unless something cancels it in between.
        this.timerMap.put(timerId, timer);
        ++nextTimerID;
        // After Integer.MAX_VALUE the increment wraps to a negative value; resetting to 0 keeps
        // every issued id non-negative, which script_clearTimeout relies on.
        if (nextTimerID < 0) {
            nextTimerID = 0;
        }
        timer.shouldRepeat = shouldRepeat;
        timer.function = function;
        timer.delay = time;
        timer.args = args2;
        timer.env = jsEnv;
        storm.runOnEventThreadLater(timer, time);
        return timer.timer_id;
    }

    /**
     * One scheduled script callback. Its map entry is what keeps it alive: cancelling means
     * removing the entry, and run checks for it.
     */
    private final static class ScriptTimer implements Runnable
    {
        final WindowObj window;
        int timer_id;
        boolean shouldRepeat;
        Object function;
        long delay;
        Object[] args;
        DynEnv env;

        ScriptTimer(WindowObj window)
        {
            this.window = window;
        }

        /**
         * Does nothing unless this instance is still the map's entry for its id, which is how
         * clear and unlinkAllSlots cancel timers already queued. When the window has no view, the
         * timer returns without being removed. A repeating timer is queued again with the same
         * delay only when the callback reports success; a failed callback ends an interval and
         * drops it from the map.
         */
        public void run()
        {
            HashArray timerMap = window.timerMap;
            if (this == timerMap.get(timer_id)) {
                Viewport theView = window.theView;
                if (theView == null) {
                    return;
                }
                boolean ok = env.getScripter().evalCallback(theView, function, args);
                if (ok && shouldRepeat) {
                    window.storm.runOnEventThreadLater(this, delay);
                } else {
                    timerMap.remove(timer_id);
                }
            }
        }
    }

    /**
     * Closes a viewport by id on the event thread. It holds only the StormBase and the id string,
     * not the viewport itself.
     */
    private final static class WindowCloser implements Runnable
    {
        private StormBase _storm;
        private String _viewId;

        WindowCloser(StormBase base, String viewId) {
            _storm = base;
            _viewId = viewId;
        }

        public void run() {
            _storm.closeViewport(_viewId);
        }
    }

    /**
     * Stops any loading in progress for this window's viewport.
     */
    private void script_stop() {
        this.storm.stopLoading(this.theView.getId());
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("[Window ");
        buf.append(getName());
        buf.append(']');
        return buf.toString();
    }

    /**
     * The pilot may supply or override any window property; NOT_FOUND means it declined. Otherwise
     * a method name yields a wrapped callable, a field name is read through the id switch, and an
     * unknown name goes to the superclass. "pilot" maps to a positive id with no case in the
     * switch, so it reads as null.
     */
    public Object getDynamicValue(String name, DynEnv jsEnv) {
        // Delegate to the pilot first, if there is one.
        ice.storm.Pilot page = getPilot();
        if (page != null) {
            Object pilotValue = page.getDynamicValueOnWindow(this, name, jsEnv);
            if (pilotValue != NOT_FOUND) {
                return pilotValue;
            }
        }
        int id = toDynamicId(name);
        if (id < 0) {
            return jsEnv.wrapMethod(this, name);
        } else if (id > 0) {
            return getDynamicValue(id, jsEnv);
        } else {
            return super.getDynamicValue(name, jsEnv);
        }
    }

    /**
     * Return codes: 1 means handled, 2 means refused, as for assignments to method names and to
     * fields without a setter case. A non-zero answer from the pilot wins.
     */
    public int setDynamicValue(String name, Object value, DynEnv jsEnv) {
        // Delegate to the pilot first, if there is one.
        ice.storm.Pilot page = getPilot();
        if (page != null) {
            int pilotAnswer = page.setDynamicValueOnWindow(this, name, value, jsEnv);
            if (pilotAnswer != 0) {
                return pilotAnswer;
            }
        }
        int id = toDynamicId(name);
        if (id < 0) { // Methods cannot be assigned.
            return 2;
        } else if (id > 0) {
            return setDynamicValue(id, value, jsEnv);
        } else {
            return super.setDynamicValue(name, value, jsEnv);
        }
    }

    /**
     * Only negative ids are dispatched locally. Unknown names and field names both fall through to
     * the superclass.
     */
    public Object execDynamicMethod(String name, Object[] args
                                    , final DynEnv jsEnv)
    {
        ice.storm.Pilot page = getPilot();
        if (page != null) {
            Object pilotResult = page.execDynamicMethodOnWindow(this, name, args, jsEnv);
            if (pilotResult != NOT_FOUND) {
                return pilotResult;
            }
        }
        int id = toDynamicId(name);
        if (id < 0) {
            return this.execDynamicMethod(id, args, jsEnv);
        } else {
            return super.execDynamicMethod(name, args, jsEnv);
        }
    }

    /**
     * Maps field ids to values. Outer dimensions report the inner size. Menubar, personalbar,
     * scrollbars, statusbar and toolbar go to the environment's not-implemented hook, while
     * locationbar reads as null.
     */
    private Object getDynamicValue(int id, DynEnv jsEnv) {
        switch (id) {
        case Field_closed:
            return jsEnv.wrapBoolean(this.script_getClosed());
        case Field_defaultStatus:
            return _defaultStatus;
        case Field_dialogArguments:
            return this.script_getDialogArguments();
        case Field_document:
            return this.getDocument();
        case Field_frames:
            return this.getFrames();
        case Field_history:
            return this.theHistory;
        case Field_id:
            return this.theView.getId();
        case Field_innerHeight:
        case Field_outerHeight:
            return jsEnv.wrapInt(this.getInnerHeight());
        case Field_innerWidth:
        case Field_outerWidth:
            return jsEnv.wrapInt(this.getInnerWidth());
        case Field_length:
            return jsEnv.wrapInt(this.getFrames().getLength());
        case Field_location:
            return this.getLocation();
        case Field_locationbar:
            return null;
        case Field_menubar:
            return jsEnv.onNotImplemented();
        case Field_name:
            return this.getName();
        case Field_navigator:
            return this.getNavigator();
        case Field_opener:
            return this.theOpener;
        case Field_pageXOffset:
            return jsEnv.wrapInt(this.getPageXOffset());
        case Field_pageYOffset:
            return jsEnv.wrapInt(this.getPageYOffset());
        case Field_parent:
            return this.script_getParent();
        case Field_personalbar:
            return jsEnv.onNotImplemented();
        case Field_returnValue:
            return this.script_getReturnValue();
        case Field_scrollbars:
            return jsEnv.onNotImplemented();
        case Field_self:
            return this;
        case Field_screen:
            return this.getScreen();
        case Field_status:
            return this._currentStatus;
        case Field_statusbar:
            return jsEnv.onNotImplemented();
        case Field_toolbar:
            return jsEnv.onNotImplemented();
        case Field_top:
            return this.getTop();
        case Field_window:
            return this;
        default:
            return null;
        }
    }

    /**
     * document, parent, top, window and self accept an assignment and ignore it, reporting it as
     * handled. Assignments to location navigate, and status changes fire a status-line event. Any
     * other field id is refused with 2.
     */
    private int setDynamicValue(int id, Object value, DynEnv jsEnv)
    {
        switch (id) {
        // These accept an assignment and ignore it.
        case Field_document:
        case Field_parent:
        case Field_top:
        case Field_window:
            return 1;
        case Field_defaultStatus:
            this._defaultStatus = jsEnv.toStr(value);
            return 1;
        case Field_location:
            this.setLocation(jsEnv.toStr(value));
            return 1;
        case Field_name:
            this.theView.setName(jsEnv.toStr(value));
            return 1;
        case Field_returnValue:
            this.script_setReturnValue(value);
            return 1;
        case Field_self:
            return 1;
        case Field_status:
            {
                String str = jsEnv.toStr(value);
                this.script_setStatus(str);
            }
            return 1;
        default:
            return 2;
        }
    }

    /**
     * Converts script arguments to the native types each handler expects. Handlers that produce a
     * value return it directly; the rest break out and return void. back and forward are forwarded
     * to the history object by method name.
     */
    private Object execDynamicMethod(int id, Object[] args, DynEnv jsEnv)
    {
        switch (id) {
        case Method_alert:
            this.script_alert(jsEnv.toStr(args, 0));
            break;
        case Method_back:
            return this.theHistory.execDynamicMethod("back", args, jsEnv);
        case Method_blur:
            this.script_blur();
            break;
        case Method_captureEvents:
            this.script_captureEvents(jsEnv.toNative(args, 0));
            break;
        case Method_clearInterval:
            this.script_clearInterval(jsEnv.toInt(args, 0));
            break;
        case Method_clearTimeout:
            this.script_clearTimeout(args, jsEnv);
            break;
        case Method_close:
            this.script_close(args, jsEnv);
            break;
        case Method_confirm:
            return jsEnv.wrapBoolean(this.script_confirm(jsEnv.toStr(args, 0)));
        case Method_debug:
            script_debug(args, jsEnv);
            break;
        case Method_disableExternalCapture:
            this.script_disableExternalCapture();
            break;
        case Method_enableExternalCapture:
            this.script_enableExternalCapture();
            break;
        case Method_execScript:
            return this.script_execScript(args, jsEnv);
        case Method_find:
            return jsEnv.wrapBoolean(this.script_find(args, jsEnv));
        case Method_focus:
            this.script_focus();
            break;
        case Method_forward:
            return this.theHistory.execDynamicMethod("forward", args, jsEnv);
        case Method_handleEvent:
            this.script_handleEvent(jsEnv.toNative(args, 0));
            break;
        case Method_home:
            this.script_home();
            break;
        case Method_moveBy:
            this.script_moveBy(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_moveTo:
            this.script_moveTo(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_navigate:
            {
                String url = jsEnv.toStr(args, 0);
                this.setLocation(url);
            }
            break;
        case Method_open:
            return this.script_open(args, jsEnv);
        case Method_openDocument:
            this.script_openDocument(args, jsEnv);
            break;
        case Method_print:
            this.script_print();
            break;
        case Method_prompt:
            {
                String msg = jsEnv.toStr(args, 0);
                String val = jsEnv.toStr(args, 1);
                return this.script_prompt(msg, val);
            }
        case Method_releaseEvents:
            this.script_releaseEvents(jsEnv.toNative(args, 0));
            break;
        case Method_resizeBy:
            this.script_resizeBy(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_resizeTo:
            this.script_resizeTo(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_routeEvent:
            this.script_routeEvent(jsEnv.toNative(args, 0));
            break;
        case Method_scrollBy:
            this.script_scrollBy(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_scrollTo:
            this.script_scrollTo(jsEnv.toInt(args, 0), jsEnv.toInt(args, 1));
            break;
        case Method_setInterval:
            return jsEnv.wrapInt(this.script_setInterval(args, jsEnv));
        case Method_setTimeout:
            return jsEnv.wrapInt(this.script_setTimeout(args, jsEnv));
        case Method_showModalDialog:
            return this.script_showDialog(args, true, jsEnv);
        case Method_showModelessDialog:
            return this.script_showDialog(args, false, jsEnv);
        case Method_stop:
            this.script_stop();
            break;
        default:
        }
        return jsEnv.wrapVoid();
    }

    /**
     * Positive ids are fields and negative ids are methods; 0 from toDynamicId means the name is
     * unknown. The public entry points dispatch on this sign, so a new field must be positive and
     * a new method negative.
     */
    private final static int Field_closed = 0x01;
    private final static int Field_defaultStatus = 0x02;
    private final static int Field_dialogArguments = 0x03;
    private final static int Field_document = 0x04;
    private final static int Field_frames = 0x05;
    private final static int Field_history = 0x06;
    private final static int Field_id = 0x07;
    private final static int Field_innerHeight = 0x08;
    private final static int Field_innerWidth = 0x09;
    private final static int Field_length = 0x0a;
    private final static int Field_location = 0x0b;
    private final static int Field_locationbar = 0x0c;
    private final static int Field_menubar = 0x0d;
    private final static int Field_name = 0x0e;
    private final static int Field_navigator = 0x0f;
    private final static int Field_opener = 0x10;
    private final static int Field_outerHeight = 0x11;
    private final static int Field_outerWidth = 0x12;
    private final static int Field_pageXOffset = 0x13;
    private final static int Field_pageYOffset = 0x14;
    private final static int Field_parent = 0x15;
    private final static int Field_personalbar = 0x16;
    private final static int Field_pilot = 0x17;
    private final static int Field_returnValue = 0x18;
    private final static int Field_scrollbars = 0x19;
    private final static int Field_self = 0x1a;
    private final static int Field_screen = 0x1b;
    private final static int Field_status = 0x1c;
    private final static int Field_statusbar = 0x1d;
    private final static int Field_toolbar = 0x1e;
    private final static int Field_top = 0x1f;
    private final static int Field_window = 0x20;
    private final static int Method_alert = -1;
    private final static int Method_back = -2;
    private final static int Method_blur = -3;
    private final static int Method_captureEvents = -4;
    private final static int Method_clearInterval = -5;
    private final static int Method_clearTimeout = -6;
    private final static int Method_close = -7;
    private final static int Method_confirm = -8;
    private final static int Method_debug = -9;
    private final static int Method_disableExternalCapture = -10;
    private final static int Method_enableExternalCapture = -11;
    private final static int Method_execScript = -12;
    private final static int Method_find = -13;
    private final static int Method_focus = -14;
    private final static int Method_forward = -15;
    private final static int Method_handleEvent = -16;
    private final static int Method_home = -17;
    private final static int Method_moveBy = -18;
    private final static int Method_moveTo = -19;
    private final static int Method_navigate = -20;
    private final static int Method_open = -21;
    private final static int Method_openDocument = -22;
    private final static int Method_print = -23;
    private final static int Method_prompt = -24;
    private final static int Method_releaseEvents = -25;
    private final static int Method_resizeBy = -26;
    private final static int Method_resizeTo = -27;
    private final static int Method_routeEvent = -28;
    private final static int Method_scrollBy = -29;
    private final static int Method_scrollTo = -30;
    private final static int Method_setInterval = -31;
    private final static int Method_setTimeout = -32;
    private final static int Method_showModalDialog = -33;
    private final static int Method_showModelessDialog = -34;
    private final static int Method_stop = -35;

    /**
     * Picks one candidate per name by its length and, where needed, one distinguishing character,
     * then confirms the whole name. For example, "stop" has length 4 and charAt(1) 't', so the
     * candidate is "stop"; "stat" reaches the same candidate, fails the comparison and gets 0.
     * Every indexed character lies inside the length being matched. Unmatched lengths and
     * characters leave entry null and r at 0.
     */
    private static int toDynamicId(String name)
    {
        String entry = null;
        int r = 0;
        switch (name.length()) {
        case 2:
            entry = "id";
            r = Field_id;
            break;
        case 3:
            entry = "top";
            r = Field_top;
            break;
        case 4:
            switch (name.charAt(1)) {
            case 'a':
                {
                    char chFirst = name.charAt(0);
                    if (chFirst == 'b') {
                        entry = "back";
                        r = Method_back;
                    } else if (chFirst == 'n') {
                        entry = "name";
                        r = Field_name;
                    }
                }
                break;
            case 'e':
                entry = "self";
                r = Field_self;
                break;
            case 'i':
                entry = "find";
                r = Method_find;
                break;
            case 'l':
                entry = "blur";
                r = Method_blur;
                break;
            case 'o':
                entry = "home";
                r = Method_home;
                break;
            case 'p':
                entry = "open";
                r = Method_open;
                break;
            case 't':
                entry = "stop";
                r = Method_stop;
                break;
            }
            break;
        case 5:
            switch (name.charAt(2)) {
            case 'b':
                entry = "debug";
                r = Method_debug;
                break;
            case 'c':
                entry = "focus";
                r = Method_focus;
                break;
            case 'e':
                entry = "alert";
                r = Method_alert;
                break;
            case 'i':
                entry = "print";
                r = Method_print;
                break;
            case 'l':
                entry = "pilot";
                r = Field_pilot;
                break;
            case 'o':
                entry = "close";
                r = Method_close;
                break;
            }
            break;
        case 6:
            switch (name.charAt(5)) {
            case 'd':
                entry = "closed";
                r = Field_closed;
                break;
            case 'h':
                entry = "length";
                r = Field_length;
                break;
            case 'l':
                entry = "scroll";
                r = Method_scroll;
                break;
            case 'n':
                entry = "screen";
                r = Field_screen;
                break;
            case 'o':
                entry = "moveTo";
                r = Method_moveTo;
                break;
            case 'r':
                entry = "opener";
                r = Field_opener;
                break;
            case 's':
                {
                    char chZeroth = name.charAt(0);
                    if (chZeroth == 'f') {
                        entry = "frames";
                        r = Field_frames;
                    } else if (chZeroth == 's') {
                        entry = "status";
                        r = Field_status;
                    }
                }
                break;
            case 't':
                {
                    char chPlus1 = name.charAt(1);
                    if (chPlus1 == 'a') {
                        entry = "parent";
                        r = Field_parent;
                    } else if (chPlus1 == 'r') {
                        entry = "prompt";
                        r = Method_prompt;
                    }
                }
                break;
            case 'w':
                entry = "window";
                r = Field_window;
                break;
            case 'y':
                entry = "moveBy";
                r = Method_moveBy;
                break;
            }
            break;
        case 7:
            switch (name.charAt(0)) {
            case 'c':
                entry = "confirm";
                r = Method_confirm;
                break;
            case 'f':
                entry = "forward";
                r = Method_forward;
                break;
            case 'h':
                entry = "history";
                r = Field_history;
                break;
            case 'm':
                entry = "menubar";
                r = Field_menubar;
                break;
            case 't':
                entry = "toolbar";
                r = Field_toolbar;
                break;
            }
            break;
        case 8:
            switch (name.charAt(0)) {
            case 'd':
                entry = "document";
                r = Field_document;
                break;
            case 'l':
                entry = "location";
                r = Field_location;
                break;
            case 'n':
                entry = "navigate";
                r = Method_navigate;
                break;
            case 'r':
                {
                    char chTail = name.charAt(7);
                    if (chTail == 'o') {
                        entry = "resizeTo";
                        r = Method_resizeTo;
                    } else if (chTail == 'y') {
                        entry = "resizeBy";
                        r = Method_resizeBy;
                    }
                }
                break;
            case 's':
                {
                    char chTail = name.charAt(7);
                    if (chTail == 'o') {
                        entry = "scrollTo";
                        r = Method_scrollTo;
                    } else if (chTail == 'y') {
                        entry = "scrollBy";
                        r = Method_scrollBy;
                    }
                }
                break;
            }
            break;
        case 9:
            {
                char chFirst = name.charAt(0);
                if (chFirst == 'n') {
                    entry = "navigator";
                    r = Field_navigator;
                } else if (chFirst == 's') {
                    entry = "statusbar";
                    r = Field_statusbar;
                }
            }
            break;
        case 10:
            switch (name.charAt(1)) {
            case 'c':
                entry = "scrollbars";
                r = Field_scrollbars;
                break;
            case 'e':
                entry = "setTimeout";
                r = Method_setTimeout;
                break;
            case 'n':
                entry = "innerWidth";
                r = Field_innerWidth;
                break;
            case 'o':
                entry = "routeEvent";
                r = Method_routeEvent;
                break;
            case 'u':
                entry = "outerWidth";
                r = Field_outerWidth;
                break;
            case 'x':
                entry = "execScript";
                r = Method_execScript;
                break;
            }
            break;
        case 11:
            switch (name.charAt(0)) {
            case 'h':
                entry = "handleEvent";
                r = Method_handleEvent;
                break;
            case 'i':
                entry = "innerHeight";
                r = Field_innerHeight;
                break;
            case 'l':
                entry = "locationbar";
                r = Field_locationbar;
                break;
            case 'o':
                entry = "outerHeight";
                r = Field_outerHeight;
                break;
            case 'p':
                {
                    char chCenter = name.charAt(4);
                    if (chCenter == 'X') {
                        entry = "pageXOffset";
                        r = Field_pageXOffset;
                    } else if (chCenter == 'Y') {
                        entry = "pageYOffset";
                        r = Field_pageYOffset;
                    } else if (chCenter == 'o') {
                        entry = "personalbar";
                        r = Field_personalbar;
                    }
                }
                break;
            case 'r':
                entry = "returnValue";
                r = Field_returnValue;
                break;
            case 's':
                entry = "setInterval";
                r = Method_setInterval;
                break;
            }
            break;
        case 12:
            {
                char chFirst = name.charAt(0);
                if (chFirst == 'c') {
                    entry = "clearTimeout";
                    r = Method_clearTimeout;
                } else if (chFirst == 'o') {
                    entry = "openDocument";
                    r = Method_openDocument;
                }
            }
            break;
        case 13:
            switch (name.charAt(2)) {
            case 'e':
                entry = "clearInterval";
                r = Method_clearInterval;
                break;
            case 'f':
                entry = "defaultStatus";
                r = Field_defaultStatus;
                break;
            case 'l':
                entry = "releaseEvents";
                r = Method_releaseEvents;
                break;
            case 'p':
                entry = "captureEvents";
                r = Method_captureEvents;
                break;
            }
            break;
        case 15:
            {
                char chZeroth = name.charAt(0);
                if (chZeroth == 'd') {
                    entry = "dialogArguments";
                    r = Field_dialogArguments;
                } else if (chZeroth == 's') {
                    entry = "showModalDialog";
                    r = Method_showModalDialog;
                }
            }
            break;
        case 17:
            entry = "clientInformation";
            r = Field_clientInformation;
            break;
        case 18:
            entry = "showModelessDialog";
            r = Method_showModelessDialog;
            break;
        case 21:
            entry = "enableExternalCapture";
            r = Method_enableExternalCapture;
            break;
        case 22:
            entry = "disableExternalCapture";
            r = Method_disableExternalCapture;
            break;
        }
        // The identity test is a shortcut for interned names. When no candidate was chosen, r is
        // still 0, so returning it reports an unknown name.
        if (entry == null || entry == name || entry.equals(name)) {
            return r;
        }
        return 0;
    }

    /**
     * Static factory that does the same as calling the constructor.
     */
    public static WindowObj create(StormBase storm, Viewport theView) {
        return new WindowObj(storm, theView);
    }

    /**
     * Next id to issue; it starts at 0 and wraps back to 0, so ids stay non-negative.
     */
    private int nextTimerID = 0;
    /**
     * Aliases: clientInformation reads the same navigator object, and scroll behaves exactly like
     * scrollTo.
     */
    private final static int Field_clientInformation = Field_navigator;
    private final static int Method_scroll = Method_scrollTo;
    /**
     * Read once at class initialisation from the ice.scripters.minTimeout system property.
     */
    private final static int minimalTimeout = getMinimalTimeout();

    /**
     * Identity object for the current page, replaced on each unlinkAllSlots.
     */
    Object pageTag = new Object();
    /**
     * Maps timer ids to ScriptTimer instances. It is shared with ScriptTimer.run, which treats
     * presence in this map as permission to run.
     */
    final HashArray timerMap = new HashArray();
    StormBase storm;
    /**
     * Null-checked by script_getClosed, changeLocation and ScriptTimer.run, which treat a missing
     * view as a closed window.
     */
    Viewport theView;
    WindowObj theOpener;
    /**
     * Plain stored strings: defaultStatus is only saved and read back, while status is compared
     * before its change event is fired.
     */
    String _defaultStatus = "";
    String _currentStatus = "";
    /**
     * Child objects hold this window; unlinkAllSlots unlinks all three together with it.
     */
    final HistoryObj theHistory = new HistoryObj(this);
    final LocationObj theLocation = new LocationObj(this);
    final FramesList theFrames = new FramesList(this);

    /**
     * Dialog state: the arguments received from the opener, the value this window returns, and the
     * value last handed back by a child dialog.
     */
    private Object dialogArgs = null;
    private Object dialogReturnValue = null;
    private Object childDialogReturnValue = null;

    /**
     * Defaults to 5 when the property is absent, giving setTimer a 5 ms floor on every delay.
     */
    private static int getMinimalTimeout()
    {
        return ice.util.Defs.sysPropertyInt(
            "ice.scripters.minTimeout", 5);
    }
}
