/*
 * Sets up, before each test, an engine with a Recorder as its callback and a TheScripter
 * registered with it, then a top-level window "main" with a page loaded, and gives tests helpers
 * to load pages, run script and wait. Loads are queued, so load calls settle, which blocks until
 * the event thread has nothing left or main's window is closed. The eval helpers run script on the
 * calling thread, while evalOnEventThread posts it and waits. Thing is a sample script object, and
 * Recorder logs each browser question to seen and answers from fields a test sets beforehand.
 */
package ice.scripters.js;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.ScripterCallback;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.mozilla.javascript.Context;

/**
 * The stand-in engine joined to TheScripter as the example joins them, with a window "main" on
 * the page http://example.test/dir/page.html and a callback that records what it is asked.
 */
public abstract class ScripterFixture {

    protected StormBase storm;
    protected TheScripter scripter;
    protected Viewport main;
    /**
     * Handed to the engine in setUpEngine; tests set its answers before running script and read
     * its log afterwards.
     */
    protected final Recorder cb = new Recorder();

    @Before
    public void setUpEngine() {
        storm = new StormBase();
        storm.setScripterCallback(cb);
        scripter = new TheScripter();
        // The scripter is initialised with the engine before the engine is told to use it.
        scripter.init(storm);
        storm.setScripter(scripter);
        main = new Viewport(storm, "main");
        // Registers main as a top-level window so that renderContent can find it by its id.
        storm.configureViewport(main);
        load(main, "http://example.test/dir/page.html");
    }

    /** Loads url into vp and waits for the load. */
    protected void load(Viewport vp, String url) {
        // No MIME type is given; the load is only queued, which is why settle follows.
        storm.renderContent(url, null, vp.getId());
        settle();
    }

    /** Waits until nothing is left to run on the event thread. */
    protected void settle() {
        try {
            // Always waits on main, even when another viewport was loaded, and stops waiting once
            // main's window has closed.
            storm.waitUntilClosedOrIdle(main);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of being passed on as a checked exception.
            throw new AssertionError(e);
        }
    }

    protected Object eval(String script) {
        return eval(main, script);
    }

    protected Object eval(Viewport vp, String script) {
        return scripter.eval(vp, script, "test", 1);
    }

    protected String str(String script) {
        // Uses the JavaScript string conversion, so an undefined result gives "undefined" and the
        // number 3.0 gives "3".
        return Context.toString(eval(script));
    }

    protected String str(Viewport vp, String script) {
        return Context.toString(eval(vp, script));
    }

    protected Object evalOnEventThread(final String script) {
        // A one-element array lets the anonymous Runnable hand back its result, since it can only
        // capture final locals.
        final Object[] result = new Object[1];
        storm.runOnEventThreadAndWait(new Runnable() {
            public void run() {
                result[0] = eval(script);
            }
        }, 0);
        return result[0];
    }

    private File folder;

    /** A file in this test's temporary folder, as a URL. */
    protected String file(String name, String text) throws IOException {
        // Created once per fixture instance and then reused, so every file of one test lies in the
        // same folder and relative URLs between them resolve.
        if (folder == null) {
            folder = Files.createTempDirectory("pages").toFile();
        }
        File f = new File(folder, name);
        FileOutputStream out = new FileOutputStream(f);
        // A second call with the same name overwrites the file.
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        // A file: URI, usable wherever the engine takes a URL.
        return f.toURI().toString();
    }

    /** A frame of parent, in the frame array or not. */
    protected Viewport frame(Viewport parent, String name, boolean member) {
        Viewport f = new Viewport(storm, name);
        // The member flag goes to appendChild unchanged.
        parent.appendChild(f, member);
        return f;
    }

    /** A script object with a field "kind" and a method "twice". */
    public static class Thing extends DynamicObject {
        final String kind;

        public Thing(String kind) {
            this.kind = kind;
        }

        public Object getDynamicValue(String name, DynEnv env) {
            if (name.equals("kind")) {
                return kind;
            }
            // Both names give a wrapped method; calling it from script comes back through
            // execDynamicMethod.
            if (name.equals("twice") || name.equals("make")) {
                return env.wrapMethod(this, name);
            }
            // Any other name falls back to the superclass.
            return super.getDynamicValue(name, env);
        }

        public Object execDynamicMethod(String name, Object[] a, DynEnv env) {
            if (name.equals("twice")) {
                // The first argument is converted to an int and doubled, so twice(21) gives 42.
                return env.wrapInt(2 * env.toInt(a, 0));
            }
            if (name.equals("make")) {
                // make("x") gives a new Thing whose kind is "x" and whose toString is "[Thing x]".
                return new Thing(env.toStr(a, 0));
            }
            return super.execDynamicMethod(name, a, env);
        }

        public String toString() {
            return "[Thing " + kind + "]";
        }
    }

    /** Records what scripts ask of the browser, and answers as set. */
    public static class Recorder implements ScripterCallback {
        /**
         * Synchronized because the engine may report from its event thread while the test thread
         * reads.
         */
        public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        public volatile boolean confirmAnswer;
        public volatile String promptAnswer;
        /**
         * Script closes are allowed unless a test sets this to false.
         */
        public volatile boolean closeAnswer = true;
        /**
         * One answer per call in order; the last answer repeats for every later call, so {false,
         * true} answers false first and true after that.
         */
        public volatile boolean[] interruptAnswers = {true};
        /**
         * 0 until a test sets it.
         */
        public volatile long maxTime;
        public final List<Long> interruptTimes = Collections.synchronizedList(new ArrayList<Long>());

        public void reportScriptError(Viewport vp, boolean warning, String message,
                                      String sourceName, int line, String lineSource,
                                      int lineOffset) {
            // Only the source name, line and message are kept, so a warning and an error log
            // alike.
            seen.add("error " + sourceName + ":" + line + " " + message);
        }

        public long getMaxScriptRunningTime() {
            return maxTime;
        }

        public void scriptAlert(Viewport vp, String message) {
            seen.add("alert " + message);
        }

        public boolean scriptConfirm(Viewport vp, String message) {
            seen.add("confirm " + message);
            return confirmAnswer;
        }

        public String scriptPrompt(Viewport vp, String message, String defaultValue) {
            // A missing default value is logged as "null".
            seen.add("prompt " + message + " " + defaultValue);
            return promptAnswer;
        }

        public void scriptPrint(Viewport vp) {
            seen.add("print");
        }

        public boolean allowScriptClose(Viewport vp, boolean openedByScript) {
            seen.add("close " + openedByScript);
            return closeAnswer;
        }

        public boolean interruptLongRunningScript(Viewport vp, long runningMillis) {
            // Counted before the add, so the first call reads answer 0.
            int n = interruptTimes.size();
            interruptTimes.add(runningMillis);
            return interruptAnswers[Math.min(n, interruptAnswers.length - 1)];
        }
    }
}
