/*
 * Stand-in for the browser engine that loads the scripter. It keeps the engine's windows, runs
 * one event thread, and loads pages: a page whose path ends in ".js" is only a script, which the
 * registered scripter runs; other content is not rendered. A modal dialog loads at once, on the
 * caller's thread, which is the stand-in's modal loop.
 */
package ice.storm;

import ice.util.alg.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

public class StormBase {

    private final Session session = new Session();
    private final HistoryManager historyManager = new HistoryManager(this);
    private final PilotFactory pilotFactory = new PilotFactory();
    private final UrlMaster urlMaster = new UrlMaster();
    private volatile ScripterCallback callback;
    private volatile Scripter scripter;

    /** The open top-level viewports. */
    private final List windows = new ArrayList();

    /** Tasks for the event thread, by due time, then in the order posted. */
    private final PriorityQueue queue = new PriorityQueue();
    private long posted;
    private boolean dispatching;

    private final Thread eventThread = new Thread("event thread") {
        public void run() {
            dispatch();
        }
    };

    private static final class Task implements Comparable {
        final long due;
        final long order;
        final Runnable code;

        Task(long due, long order, Runnable code) {
            this.due = due;
            this.order = order;
            this.code = code;
        }

        public int compareTo(Object o) {
            Task t = (Task)o;
            if (due != t.due) {
                return (due < t.due) ? -1 : 1;
            }
            return (order < t.order) ? -1 : (order > t.order) ? 1 : 0;
        }
    }

    public StormBase() {
        pilotFactory.addPilotInfo(new PilotInfo("Script page", "A page that is only a script",
            "ice.storm.Pilot", new String[] {"text/javascript", "application/x-javascript"}, true));
        pilotFactory.addPilotInfo(new PilotInfo("Empty page", "An empty HTML page",
            "ice.storm.Pilot", new String[] {"text/html"}, true));
        eventThread.setDaemon(true);
        eventThread.start();
    }

    public Session getSession() {
        return session;
    }

    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    public UrlMaster getUrlMaster() {
        return urlMaster;
    }

    public ScripterCallback getScripterCallback() {
        return callback;
    }

    public void setScripterCallback(ScripterCallback callback) {
        this.callback = callback;
    }

    public void setScripter(Scripter scripter) {
        this.scripter = scripter;
    }

    /** The registered scripter for a "javascript:" location, in any case; null for others. */
    public Scripter getScripterForCodeLocation(String location) {
        if (location != null && location.regionMatches(true, 0, "javascript:", 0, 11)) {
            return scripter;
        }
        return null;
    }

    // the event thread

    private void dispatch() {
        for (;;) {
            Task task;
            synchronized (queue) {
                dispatching = false;
                queue.notifyAll();
                for (;;) {
                    task = (Task)queue.peek();
                    long wait = (task == null) ? 0 : task.due - System.currentTimeMillis();
                    if (task != null && wait <= 0) {
                        break;
                    }
                    try {
                        queue.wait(wait);
                    } catch (InterruptedException e) {
                        // the queue is looked at again
                    }
                }
                queue.poll();
                dispatching = true;
            }
            try {
                task.code.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public boolean isEventThread() {
        return Thread.currentThread() == eventThread;
    }

    public void runOnEventThreadLater(Runnable code, long delayMillis) {
        synchronized (queue) {
            queue.add(new Task(System.currentTimeMillis() + delayMillis, posted++, code));
            queue.notifyAll();
        }
    }

    /** Returns once code has run on the event thread. */
    public void runOnEventThreadAndWait(final Runnable code, long delayMillis) {
        if (isEventThread()) {
            code.run();
            return;
        }
        final boolean[] done = new boolean[1];
        runOnEventThreadLater(new Runnable() {
            public void run() {
                try {
                    code.run();
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        }, delayMillis);
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Waits until vp's window has closed, or nothing is left to run on the event thread. */
    public void waitUntilClosedOrIdle(Viewport vp) throws InterruptedException {
        synchronized (queue) {
            while (vp.getTopLevelContainer() != null && (dispatching || !queue.isEmpty())) {
                queue.wait();
            }
        }
    }

    // windows

    /** Registers a new top-level window. */
    public boolean configureViewport(Viewport vp) {
        synchronized (windows) {
            windows.add(vp);
        }
        return true;
    }

    private Viewport findViewport(String s, boolean byIdOnly) {
        synchronized (windows) {
            for (int i = 0; i != windows.size(); i++) {
                Viewport found = ((Viewport)windows.get(i)).find(s, byIdOnly);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** An open viewport whose name or id is s. */
    public Viewport findViewportByName(String s) {
        return findViewport(s, false);
    }

    /** Closes the viewport and its frames; their queued loads are dropped. */
    public void closeViewport(String id) {
        Viewport vp = findViewport(id, true);
        if (vp == null) {
            return;
        }
        synchronized (windows) {
            windows.remove(vp);
        }
        vp.close();
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    // loading

    public void renderContent(String url, String mimeType, String viewportId) {
        queueLoad(url, viewportId, true);
    }

    public void renderContent(ContentLoader loader, String viewportId) {
        queueLoad(loader.getURL(), viewportId, true);
    }

    /** An empty page at about:blank, at once and with no history entry. */
    public void clearContent(String mimeType, String viewportId) {
        Viewport vp = findViewport(viewportId, true);
        if (vp != null) {
            showPage(vp, "about:blank");
        }
    }

    /** Drops the loads still queued for that viewport. */
    public void stopLoading(String viewportId) {
        Viewport vp = findViewport(viewportId, true);
        if (vp != null) {
            vp.dropLoads();
        }
    }

    void queueLoad(final String url, String viewportId, final boolean record) {
        final Viewport vp = findViewport(viewportId, true);
        if (vp == null || url == null) {
            return;
        }
        ViewportGuiParams params = vp.getGuiParams();
        if (params != null && params.modal) {
            load(vp, url, record);
            return;
        }
        final int generation = vp.loadGeneration();
        runOnEventThreadLater(new Runnable() {
            public void run() {
                if (vp.loadGeneration() == generation) {
                    load(vp, url, record);
                }
            }
        }, 0);
    }

    private void showPage(Viewport vp, String url) {
        vp.getWindowObj().unlinkAllSlots();
        vp.newPage(url);
    }

    private void load(Viewport vp, String url, boolean record) {
        showPage(vp, url);
        if (record) {
            historyManager.record(vp.getId(), url);
        }
        URL u = vp.getBaseURL();
        Scripter s = scripter;
        if (u != null && u.getPath().endsWith(".js") && s != null) {
            try {
                s.eval(vp, read(u), url, 1);
            } catch (IOException e) {
                System.err.println("cannot load " + url + ": " + e);
            }
        }
    }

    private static String read(URL u) throws IOException {
        InputStream in = u.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
