/*
 * Runs one scenario per scripting job through TheScripter, built on ScripterFixture, which
 * supplies the engine, the main viewport, the recording callback cb and helpers such as eval, str,
 * settle, load, file and frame. Each test drives scripts with eval or str, calls settle so that
 * queued timers and navigations run, then checks script values, the viewport's location or GUI
 * parameters, and the entries cb recorded in cb.seen. Some tests change shared state, such as
 * System.err, Debug.trace, a system property or the scripter callback; the first three are put
 * back in finally blocks.
 */
package ice.scripters.js;

import static org.junit.Assert.*;

import console.ConsoleBrowser;
import ice.debug.Debug;
import ice.storm.PilotInfo;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;

/** One test for each job in the list of jobs, through TheScripter on the stand-in engine. */
public class JobsTest extends ScripterFixture {

    @Test
    public void pageScript() throws Exception {
        // Top-level var and function declarations become window properties, which the next line
        // reads back as window.a and window.g().
        assertEquals(3, ((Number)eval("var a = 1; function g() { return a + 2; } g()")).intValue());
        assertEquals("1 3", str("window.a + ' ' + window.g()"));
        assertEquals("|0|0|true|2", str("var i = new Image(); i.src + '|' + i.width + '|' + i.height"
            + " + '|' + i.complete + '|' + Math.max(1, 2)"));
        assertEquals("5", str("window.eval('a + 4')"));
        assertEquals("7", str("window.execScript('b = 7'); b"));
        // A string timer runs later in the same global scope, so after settle it can call g and
        // store 3.
        eval("setTimeout('seenByTimer = g()', 0)");
        settle();
        assertEquals("3", str("seenByTimer"));

        // eval hands back a thrown exception instead of raising it: a script throw gives a
        // JavaScriptException carrying the thrown value, and a call to an undefined function gives
        // an EcmaError.
        Object thrown = eval("throw 'oops'");
        assertEquals("oops", ((JavaScriptException)thrown).getValue());
        assertTrue(eval("\nnoSuchFunction()") instanceof EcmaError);
        assertTrue(cb.seen.get(0), cb.seen.get(0).startsWith("error test:2 "));
        // A syntax error is reported through the callback too, which makes the second entry.
        eval("var = ;");
        assertEquals(2, cb.seen.size());

        // The trace lines go to System.err, so it is captured while Debug.trace is on; finally
        // restores both so that later tests are not affected.
        PrintStream err = System.err;
        ByteArrayOutputStream traced = new ByteArrayOutputStream();
        System.setErr(new PrintStream(traced, true));
        Debug.trace = true;
        try {
            eval("debug('one', 1); navigator.__ice_debug('two', 2)");
        } finally {
            Debug.trace = false;
            System.setErr(err);
        }
        // Each call writes its arguments joined by a space, one line per call.
        assertEquals(Arrays.asList("one 1", "two 2"), Arrays.asList(traced.toString().trim().split("\\s*\\n")));
    }

    @Test
    public void eventHandlers() {
        Thing button = new Thing("button");
        Thing click = new Thing("click");
        // Inside a handler, bare names resolve on the target first, so kind gives button; this is
        // the target and event is the event object. Returning false makes evalEventHandler return
        // false.
        assertFalse(scripter.evalEventHandler(main, button, "seen = kind + this.kind + event.kind; return false", click));
        assertEquals("buttonbuttonclick", str("seen"));
        // A return value of 1 gives true.
        assertTrue(scripter.evalEventHandler(main, button, "return 1", click));

        // A handler wrapped ahead of time keeps the scope object it was wrapped with, so kind
        // gives a, while this is still the target passed at call time.
        Object f = scripter.env.wrapEventHandler(new Thing("a"), "seen = kind + this.kind; return false");
        assertTrue(f instanceof Function);
        assertFalse(scripter.evalEventHandler(main, button, f, click));
        assertEquals("abutton", str("seen"));

        // A handler that fails to compile gives true and reports one error through the callback.
        assertTrue(scripter.evalEventHandler(main, button, "return (", click));
        assertEquals(1, cb.seen.size());
    }

    @Test
    public void timers() throws Exception {
        // A string naming a function is called with the extra arguments, so rec gets 1 and 2 and
        // logs 3; a function gets them too, the cleared timer never runs, and the interval clears
        // itself on its third run.
        eval("var log = []; function rec(a, b) { log.push(a + b); }"
            + "var t1 = setTimeout('rec', 0, 1, 2);"
            + "var t2 = setTimeout(function (x) { log.push('f' + x); }, 1, 'y');"
            + "clearTimeout(setTimeout('log.push(\"never\")', 1));"
            + "var n = 0; var iv = setInterval(function () { if (++n == 3) clearInterval(iv); }, 1);");
        settle();
        // t1 >= 0 and t2 > t1 check that ids are non-negative and grow.
        assertEquals("3,fy 3 true", str("log + ' ' + n + ' ' + (t1 >= 0 && t2 > t1)"));

        // Timers of a page that is replaced, or of a window that is closed, don't run: neither
        // alert appears, and only the close request is recorded.
        eval("setTimeout('alert(1)', 30)");
        load(main, "http://example.test/other.html");
        eval("var pop = open('', 'pop'); pop.setTimeout('alert(2)', 30); pop.close()");
        settle();
        assertEquals(Arrays.asList("close true"), cb.seen);
    }

    @Test
    public void alertsAndQuestions() {
        // cb's answers are what confirm and prompt return; alert(null) records an empty message,
        // hence 'alert ' with a trailing space.
        cb.confirmAnswer = true;
        cb.promptAnswer = "Bob";
        assertEquals("true Bob", str("alert(null); print(); confirm('ok?') + ' ' + prompt('who?', 'x')"));
        assertEquals(Arrays.asList("alert ", "print", "confirm ok?", "prompt who? x"), cb.seen);

        // With no callback, alert and print do nothing, confirm gives false, prompt gives its
        // default, and nothing more is recorded.
        storm.setScripterCallback(null);
        assertEquals("false x", str("alert('a'); print(); confirm('ok?') + ' ' + prompt('who?', 'x')"));
        assertEquals(4, cb.seen.size());
    }

    @Test
    public void statusLine() {
        final List<Object> fired = new ArrayList<Object>();
        main.getPilot().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                fired.add(e.getPropertyName() + "=" + e.getNewValue());
            }
        });
        // Setting the same status twice fires statusLine once, and setting defaultStatus fires no
        // property change at all.
        assertEquals("busy ready", str("status = 'busy'; status = 'busy'; defaultStatus = 'ready';"
            + " status + ' ' + defaultStatus"));
        assertEquals(Arrays.asList((Object)"statusLine=busy"), fired);
    }

    @Test
    public void locationAndNavigation() {
        // A URL with port, query and fragment shows how location splits it into its parts, each
        // with its separator kept.
        load(main, "http://example.test:8080/dir/page.html?q=1#top");
        assertEquals("http://example.test:8080/dir/page.html?q=1#top http: example.test:8080"
            + " example.test 8080 /dir/page.html ?q=1 #top", str("'' + location + ' ' + location.protocol"
            + " + ' ' + location.host + ' ' + location.hostname + ' ' + location.port + ' ' +"
            + " location.pathname + ' ' + location.search + ' ' + location.hash"));

        // Relative targets resolve against the page's directory and /d.html against the host root;
        // settle lets each queued navigation finish before the location is checked.
        String[] moves = {"window.location = 'a.html'", "location.href = 'b.html'",
            "location.pathname = 'c.html'", "location.replace('/d.html')", "navigate('e.html')"};
        String[] seen = {"/dir/a.html", "/dir/b.html", "/dir/c.html", "/d.html", "/e.html"};
        for (int i = 0; i != moves.length; i++) {
            eval(moves[i]);
            settle();
            assertEquals("http://example.test:8080" + seen[i], main.getLocation());
        }
        // reload keeps the location, and history.length reads 7 after the earlier loads and moves.
        eval("location.reload()");
        settle();
        assertEquals("7 http://example.test:8080/e.html", str("history.length + ' ' + location.href"));

        // A javascript: URL runs in the current page instead of navigating, so ran is set with no
        // settle and reads the current path.
        eval("location.href = 'javascript:ran = location.pathname'");
        assertEquals("/e.html", str("ran"));

        // stop() run on the event thread right after renderContent cancels that load, so the
        // location stays at e.html.
        storm.runOnEventThreadAndWait(new Runnable() {
            public void run() {
                storm.renderContent("http://example.test/stopped.html", null, main.getId());
                eval("stop()");
            }
        }, 0);
        settle();
        assertEquals("http://example.test:8080/e.html", main.getLocation());
    }

    @Test
    public void history() {
        // After three pages, history holds only the two earlier ones, and there is no third entry.
        load(main, "http://example.test/b.html");
        load(main, "http://example.test/c.html");
        assertEquals("2 http://example.test/dir/page.html http://example.test/b.html true",
            str("history.length + ' ' + history[0] + ' ' + history[1] + ' ' + (history[2] == null)"));
        // back, forward and go(-2) move through the three entries, and window.forward and
        // window.back do the same.
        String[] moves = {"history.back()", "history.forward()", "history.go(-2)", "window.forward()",
            "window.back()"};
        String[] seen = {"b", "c", "dir/page", "b", "dir/page"};
        for (int i = 0; i != moves.length; i++) {
            eval(moves[i]);
            settle();
            assertEquals("http://example.test/" + seen[i] + ".html", main.getLocation());
        }
    }

    @Test
    public void navigator() {
        // All three language names follow the default Locale, and the assignment to appName has no
        // effect.
        String lang = Locale.getDefault().toString();
        assertEquals("Mozilla|Netscape|" + System.getProperty("os.name") + "|Mozilla/5.0 ("
            + System.getProperty("os.name") + ")|" + lang + lang + lang + "|0 true true false v6_0_2 null",
            str("var n = navigator; n.appName = 'x'; n.appCodeName + '|' + n.appName + '|' + n.platform + '|' +"
            + " n.userAgent + '|' + n.language + n.userLanguage + n.browserLanguage + '|' + n.appMinorVersion"
            + " + ' ' + n.cookieEnabled + ' ' + n.javaEnabled() + ' ' + n.taintEnabled() + ' ' +"
            + " n.__ice_version + ' ' + n.__ice_test"));
        // clientInformation is the same object as navigator, so a property set on one is seen on
        // the other.
        assertEquals("5.0 (" + System.getProperty("os.name") + ") true",
            str("navigator.mark = 1; navigator.appVersion + ' ' + (clientInformation.mark == 1)"));

        // setUpEngine rebuilds the engine after the property is set, and the upper-case TRUE is
        // enough to leave the __ice_ members undefined; finally clears the property for the other
        // tests.
        System.setProperty("ice.scripters.hideIceProperties", "TRUE");
        try {
            setUpEngine();
            assertEquals("undefined undefined undefined", str("typeof navigator.__ice_version + ' ' +"
                + " typeof navigator.__ice_test + ' ' + typeof navigator.__ice_debug"));
        } finally {
            System.clearProperty("ice.scripters.hideIceProperties");
        }
    }

    @Test
    public void pluginsAndMimeTypes() {
        // The added pilot info becomes the third plugin, but only image/png of its two types
        // appears, in the plugin and in mimeTypes, and that type has no enabledPlugin.
        storm.getPilotFactory().addPilotInfo(new PilotInfo("Images", "Shows images", "img.Pilot",
            new String[] {"image/*", "image/png"}, false));
        assertEquals("3 Script page A page that is only a script ice.storm.Pilot 2 application/x-javascript"
            + " Shows images 1 image/png",
            str("var p = navigator.plugins; p.length + ' ' + p[0].name + ' ' + p[0].description + ' ' +"
            + " p[0].filename + ' ' + p[0].length + ' ' + p[0][1].type + ' ' + p['Images'].description"
            + " + ' ' + p[2].length + ' ' + p[2][0].type"));
        assertEquals("4 text/javascript text/html text/html  Empty page true",
            str("var m = navigator.mimeTypes; m.length + ' ' + m[0].type + ' ' + m['text/html'].type"
            + " + ' ' + m['text/html'].description + ' ' + m['text/html'].suffixes + ' ' +"
            + " m['text/html'].enabledPlugin.name + ' ' + (m['image/png'].enabledPlugin == null)"));
    }

    @Test
    public void screen() {
        // Screen values come from the AWT toolkit: the assignment to width and the new property
        // mark are ignored, and all windows share one screen object.
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        int depth = Toolkit.getDefaultToolkit().getColorModel().getPixelSize();
        assertEquals(size.width + " " + size.height + " " + size.width + " " + size.height + " " + depth
            + " " + depth + " undefined", str("screen.width = 1; screen.mark = 2; var s = screen;"
            + " s.width + ' ' + s.height + ' ' + s.availWidth + ' ' + s.availHeight + ' ' +"
            + " s.colorDepth + ' ' + s.pixelDepth + ' ' + s.mark"));
        assertTrue((Boolean)eval("screen == open('', 'other').screen"));
    }

    @Test
    public void openingWindows() throws Exception {
        // file returns the URL of the content it is given, which the popup's location must match
        // once it has loaded.
        load(main, file("page.html", ""));
        String popup = file("popup.js", "loaded = opener.name;");
        // open returns the window at once, with name and opener set, but its script runs only
        // after settle; width=300 and a bare toolbar set those parameters, and menubar stays off.
        eval("w = open('popup.js', 'pop', 'width=300,toolbar')");
        assertEquals("pop true", str("w.name + ' ' + (w.opener == window)"));
        settle();
        assertEquals("main " + popup + " 300", str("w.loaded + ' ' + w.location.href + ' ' + w.innerWidth"));
        ViewportGuiParams params = storm.findViewportByName("pop").getGuiParams();
        assertTrue(params.toolbar && params.width == 300 && !params.menubar);

        // Opening a name that already exists returns the same window and keeps what its script
        // set.
        assertEquals("true true", str("var again = open('', 'pop'); (again == w) + ' ' + (again.loaded == 'main')"));
        eval("openDocument('popup.js', 'doc')");
        settle();
        assertEquals("main", str(storm.findViewportByName("doc"), "loaded"));
        // A height feature sets innerHeight at once, before anything is loaded.
        assertEquals("three 9", str("var t = open('popup.js', 'three', 'height=9'); t.name + ' ' + t.innerHeight"));
    }

    @Test
    public void dialogWindows() throws Exception {
        // The modal call returns the returnValue the dialog script sets before closing, 21 doubled
        // to 42; the modeless call returns a window at once, with its arguments, its height and an
        // empty name.
        file("dialog.js", "returnValue = dialogArguments.x * 2; close();");
        load(main, file("page.html", ""));
        assertEquals("42", str("showModalDialog('dialog.js', {x: 21}, 'dialogWidth:200px; center:no')"));
        eval("var d = showModelessDialog('nothing.html', 5, 'dialogHeight:100px')");
        assertEquals("5 100 ", str("d.dialogArguments + ' ' + d.innerHeight + ' ' + d.name"));
    }

    @Test
    public void closingWindows() throws Exception {
        // close() in a frame doesn't reach the callback, and a refused close leaves main open;
        // closing an opened window drops its pending timer, so no alert is recorded.
        Viewport child = frame(main, "child", true);
        eval(child, "close()");
        cb.closeAnswer = false;
        eval("close()");
        assertEquals("false", str("closed"));
        cb.closeAnswer = true;
        eval("var w = open('', 'pop'); w.returnValue = 'rv'; w.setTimeout('alert(1)', 20); w.close()");
        assertEquals("true", str("w.closed"));
        assertEquals(Arrays.asList("close false", "close true"), cb.seen);

        // With no callback, a window a script opened still closes but main does not; close() run
        // on the event thread leaves the container in place right after the call, and settle adds
        // no entries.
        storm.setScripterCallback(null);
        eval("var w2 = open('', 'pop2'); w2.close(); close()");
        assertEquals("true false", str("w2.closed + ' ' + closed"));
        evalOnEventThread("close()");
        assertNotNull(main.getTopLevelContainer());
        settle();
        assertEquals(2, cb.seen.size());
    }

    @Test
    public void framesAndTheWindowTree() {
        // Only frames made with true are counted and indexed: left and right give length 2, while
        // other is skipped, so index 1 is right.
        Viewport left = frame(main, "left", true);
        frame(main, "other", false);
        Viewport right = frame(main, "right", true);
        assertEquals("2 2 right right left left",
            str("frames.length + ' ' + window.length + ' ' + frames[1].name + ' ' + window[1].name + ' ' +"
            + " frames['left'].name + ' ' + window.left.name"));
        // A frame shares main's global variables, parent.onDoc reads a property set on main's
        // document, and id is the frame viewport's id.
        eval("var shared = 3; document.onDoc = 4");
        assertEquals("3 4 main main true true " + right.getId(), str(right, "shared + ' ' + parent.onDoc + ' ' +"
            + " parent.name + ' ' + top.name + ' ' + (self == window) + ' ' + (window.parent == top) + ' ' + id"));
        // Renaming a frame from its script changes its name, and open('') gives a window with an
        // empty name.
        assertEquals("renamed ", str(left, "name = 'renamed'; name + ' ' + open('').name"));
    }

    @Test
    public void scrollingSizeAndFocus() {
        // scrollBy adds to the offsets that scrollTo set, scroll sets them outright, and the inner
        // and outer sizes both read 800 by 600.
        assertEquals("10 20 15 25 1 2 800 600 800 600", str("var r = []; scrollTo(10, 20); r.push(pageXOffset, pageYOffset);"
            + " scrollBy(5, 5); r.push(pageXOffset, pageYOffset); scroll(1, 2); r.push(pageXOffset, pageYOffset);"
            + " focus(); r.push(innerWidth, innerHeight, outerWidth, outerHeight); r.join(' ')"));
    }

    @Test
    public void engineObjects() throws Exception {
        // The Thing from holder.get() behaves as a script object: it takes new properties and
        // indexes, for-in lists only those added names, its method twice can be called and read
        // (name and length), make works as a constructor, it prints as [Thing box], and calling it
        // with 'kind' gives box.
        scripter.addPersistentJavaObject(new Holder(), Holder.class, "holder", 0);
        assertEquals("box twice 1 8 made [Thing box] box extra,3",
            str("var t = holder.get(); t.extra = 1; t[3] = 2; var ids = [];"
            + " for (var k in t) ids.push(k); t.kind + ' ' + t.twice.name + ' ' + t.twice.length + ' ' +"
            + " t.twice(4) + ' ' + new t.make('made').kind + ' ' + t + ' ' + t('kind') + ' ' + ids"));
        // twice(1e20) throws into the script, where try catches it, yet one error is still
        // reported through the callback.
        assertEquals("caught", str("try { holder.get().twice(1e20); 'no' } catch (e) { 'caught' }"));
        assertTrue(cb.seen.toString(), cb.seen.size() == 1 && cb.seen.get(0).startsWith("error "));
        // javaReflectionTarget hands reflected calls to the string 4ab: length() is 3 and
        // charAt(0) gives the char code 52, while kind still comes from the Thing.
        assertEquals("3 rich 52", str("var r = holder.reflected(); r.length() + ' ' + r.kind + ' ' + r.charAt(0)"));
        // _unwrap gives back the Java object behind a script value, and main's viewport wrapper
        // unwraps to its window object.
        assertEquals("[Thing box]", scripter._unwrap(eval("holder.get()")).toString());
        assertSame(main.getWindowObj(), scripter._unwrap(scripter.getViewportWrapper(main)));
        // The persistent Java object is visible in a window opened later, too.
        Viewport pop = storm.findViewportByName(str("open('', 'p').id"));
        assertEquals("3", str(pop, "holder.get().twice(1.5) + 1"));
    }

    /** A Java object that scripts see, handing over script objects. */
    public static class Holder {
        /**
         * Each call returns a new Thing with kind box.
         */
        public Thing get() {
            return new Thing("box");
        }

        /**
         * The Thing returned here names a String as its reflection target, for calls that go
         * through Java reflection.
         */
        public Thing reflected() {
            return new Thing("rich") {
                public Object javaReflectionTarget() {
                    return "4ab";
                }
            };
        }
    }

    @Test
    public void longRunningScriptsAndSuspension() {
        // With a 100 ms limit, the endless loop is stopped at the first question, so the call
        // returns null after one callback report of at least 100 ms.
        cb.maxTime = 100;
        assertNull(evalOnEventThread("while (true) {}"));
        assertTrue(cb.interruptTimes.size() == 1 && cb.interruptTimes.get(0) >= 100);

        cb.interruptTimes.clear();
        // The first answer, false, lets the loop run on until the next check; the second, true,
        // stops it, so two reports are recorded.
        cb.interruptAnswers = new boolean[] {false, true};
        assertNull(evalOnEventThread("while (true) {}"));
        assertTrue(cb.interruptTimes.size() == 2 && cb.interruptTimes.get(1) >= 100);

        // A limit of 0 turns the checks off: a 250 ms loop finishes and no new reports appear.
        cb.maxTime = 0;
        assertEquals("done", org.mozilla.javascript.Context.toString(evalOnEventThread("var s = new Date().getTime();"
            + " while (new Date().getTime() - s < 250) {} 'done'")));
        assertEquals(2, cb.interruptTimes.size());

        // With the calling thread's interrupt flag set, an endless loop ends and eval returns
        // null.
        Thread.currentThread().interrupt();
        assertNull(eval("while (true) {}"));

        // Both suspend and dispose are tried: meanwhile eval gives null, handlers give true and
        // callbacks false, and resume brings evaluation back in both cases.
        for (int i = 0; i != 2; i++) {
            if (i == 0) scripter.suspend(); else scripter.dispose();
            assertNull(eval("1"));
            assertTrue(scripter.evalEventHandler(main, new Thing("t"), "return false", new Thing("e")));
            assertFalse(scripter.evalCallback(main, "alert(1)", new Object[0]));
            scripter.resume();
        }
        assertEquals("1", str("1"));
        assertTrue(cb.seen.isEmpty());
    }

    @Test
    public void theStart() throws Exception {
        // The page prompts, alerts, sets the status, asks to go on, calls an undefined function
        // and schedules a timer that alerts the path and closes the window, so that timer's output
        // must come before run returns.
        String page = file("page.js", "var name = prompt('Your name?', 'world'); alert('Hello, ' + name);"
            + " status = 'counting'; if (confirm('go on?')) setTimeout('alert(location.pathname); close()', 10);"
            + " nothing();");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String path = new URI(page).getPath();
        // The two input lines answer the prompt and the confirm; questions are printed with a
        // trailing space and no line break, so the next output follows on the same line.
        ConsoleBrowser.run(path, new ByteArrayInputStream("Bob\ny\n".getBytes()), new PrintStream(out, true));
        assertEquals("[prompt] Your name? [world] [alert] Hello, Bob\n[status] counting\n[confirm] go on? (y/n) "
            + "[error] " + page + ":1: \"nothing\" is not defined.\n[alert] " + path + "\n",
            out.toString());
    }
}
