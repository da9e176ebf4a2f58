/*
 * Stand-in for part of the browser engine that loads the scripter: one window or frame, with its
 * page, its place in the frame tree and its window object. The stand-in renders nothing; its
 * pilot component is a plain lightweight component of the window's size.
 */
package ice.storm;

import ice.scripters.WindowObj;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Viewport {

    private static int lastId;

    private final StormBase storm;
    private final String id;
    private String name;
    private boolean syntheticName;
    private final Map properties = Collections.synchronizedMap(new HashMap());
    private ViewportGuiParams guiParams;
    private Viewport parent;
    private Viewport firstChild;
    private Viewport nextSibling;
    private boolean frameArrayMember;
    private DynamicObject windowObj;
    private final Pilot pilot = new Pilot(this);
    private Component pilotComponent;
    private volatile DynamicObject document;
    private volatile String location;
    private volatile URL baseURL;
    private volatile boolean closed;
    private int loadGeneration;

    public Viewport(StormBase storm) {
        this(storm, null);
    }

    /** A null name gives a generated, synthetic one. */
    public Viewport(StormBase storm, String name) {
        this.storm = storm;
        synchronized (Viewport.class) {
            id = "viewport" + (++lastId);
        }
        setName(name);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        syntheticName = (name == null);
        this.name = syntheticName ? "_" + id : name;
    }

    public boolean isSyntheticName() {
        return syntheticName;
    }

    public Object getProperty(Object key) {
        return properties.get(key);
    }

    public void setProperty(Object key, Object value) {
        properties.put(key, value);
    }

    public void setGuiParams(ViewportGuiParams params) {
        guiParams = params;
    }

    public ViewportGuiParams getGuiParams() {
        return guiParams;
    }

    /** Adds child as this viewport's last child frame. */
    public synchronized void appendChild(Viewport child, boolean frameArrayMember) {
        child.parent = this;
        child.frameArrayMember = frameArrayMember;
        if (firstChild == null) {
            firstChild = child;
        } else {
            Viewport last = firstChild;
            while (last.nextSibling != null) {
                last = last.nextSibling;
            }
            last.nextSibling = child;
        }
    }

    public Viewport getParent() {
        return parent;
    }

    public Viewport getFirstChild() {
        return firstChild;
    }

    public Viewport getNextSibling() {
        return nextSibling;
    }

    public boolean isFrameArrayMember() {
        return frameArrayMember;
    }

    private Viewport top() {
        Viewport top = this;
        while (top.parent != null) {
            top = top.parent;
        }
        return top;
    }

    /** Searches the tree from this viewport's top for a viewport with that name or id. */
    public Viewport findViewportInTreeByName(String name) {
        return top().find(name, false);
    }

    Viewport find(String s, boolean byIdOnly) {
        if (id.equals(s) || (!byIdOnly && name.equals(s))) {
            return this;
        }
        for (Viewport c = firstChild; c != null; c = c.nextSibling) {
            Viewport found = c.find(s, byIdOnly);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public synchronized DynamicObject getWindowObj() {
        if (windowObj == null) {
            windowObj = WindowObj.create(storm, this);
        }
        return windowObj;
    }

    public DynamicObject getDocumentObject() {
        return document;
    }

    public String getLocation() {
        return location;
    }

    /** Null when the page's URL is not one that java.net.URL knows, such as about:blank. */
    public String getBaseUrl() {
        URL base = baseURL;
        return (base == null) ? null : base.toString();
    }

    public URL getBaseURL() {
        return baseURL;
    }

    /** A new page: an empty document at url. */
    void newPage(String url) {
        URL base;
        try {
            base = new URL(url);
        } catch (MalformedURLException e) {
            base = null;
        }
        baseURL = base;
        location = url;
        document = new DynamicObject() {
            public String toString() {
                return "[object Document]";
            }
        };
    }

    public Pilot getPilot() {
        return pilot;
    }

    public synchronized Component getPilotComponent() {
        if (pilotComponent == null) {
            pilotComponent = new Component() {
            };
            ViewportGuiParams p = (guiParams != null) ? guiParams : new ViewportGuiParams();
            pilotComponent.setSize((p.width > 0) ? p.width : 800, (p.height > 0) ? p.height : 600);
        }
        return pilotComponent;
    }

    /** Not null while the window is open; a frame's is its top's. */
    public Object getTopLevelContainer() {
        Viewport top = top();
        return (closed || top.closed) ? null : top;
    }

    public Viewport getContextViewport() {
        return Scripter.currentViewport();
    }

    /** Closes this viewport and its frames: their window objects are unlinked. */
    void close() {
        closed = true;
        dropLoads();
        synchronized (this) {
            if (windowObj != null) {
                windowObj.unlinkAllSlots();
            }
        }
        for (Viewport c = firstChild; c != null; c = c.nextSibling) {
            c.close();
        }
    }

    synchronized void dropLoads() {
        loadGeneration++;
    }

    synchronized int loadGeneration() {
        return loadGeneration;
    }

    public String toString() {
        return "[Viewport " + id + " " + name + "]";
    }
}
