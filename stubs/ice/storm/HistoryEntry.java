/*
 * Stand-in for part of the browser engine that loads the scripter: one page in a viewport's
 * history.
 */
package ice.storm;

public class HistoryEntry {

    private final String url;

    HistoryEntry(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
