/*
 * Stand-in for part of the browser engine that loads the scripter: per viewport id, the URLs
 * loaded there and the current place among them.
 */
package ice.storm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryManager {

    private final StormBase storm;
    private final Map histories = new HashMap();

    private static class History {
        final List entries = new ArrayList();
        int current = -1;
    }

    HistoryManager(StormBase storm) {
        this.storm = storm;
    }

    private synchronized History history(String id) {
        History h = (History)histories.get(id);
        if (h == null) {
            h = new History();
            histories.put(id, h);
        }
        return h;
    }

    /** A new page drops the entries after the current one. */
    synchronized void record(String id, String url) {
        History h = history(id);
        h.entries.subList(h.current + 1, h.entries.size()).clear();
        h.entries.add(new HistoryEntry(url));
        h.current = h.entries.size() - 1;
    }

    /** The entries before the current one, oldest first; null when none. */
    public synchronized HistoryEntry[] getBackEntries(String id) {
        History h = history(id);
        if (h.current <= 0) {
            return null;
        }
        HistoryEntry[] back = new HistoryEntry[h.current];
        h.entries.subList(0, h.current).toArray(back);
        return back;
    }

    public void goBack(String id, int n) {
        go(id, -n);
    }

    public void goForward(String id, int n) {
        go(id, n);
    }

    private void go(String id, int delta) {
        String url;
        synchronized (this) {
            History h = history(id);
            int target = h.current + delta;
            if (target < 0 || target >= h.entries.size()) {
                return;
            }
            h.current = target;
            url = ((HistoryEntry)h.entries.get(target)).getURL();
        }
        storm.queueLoad(url, id, false);
    }
}
