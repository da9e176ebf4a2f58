/*
 * Stand-in for part of the browser engine that loads the scripter: the scrolling pane of a
 * page. It keeps the scroll position, never below 0.
 */
package ice.storm;

public class DocPane {

    private final Viewport viewport;
    private int scrollX;
    private int scrollY;

    DocPane(Viewport viewport) {
        this.viewport = viewport;
    }

    public int getScrollX() {
        return scrollX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public void setScrollPosition(int x, int y) {
        scrollX = Math.max(0, x);
        scrollY = Math.max(0, y);
    }

    public void reqFocus() {
        viewport.getPilotComponent().requestFocus();
    }
}
