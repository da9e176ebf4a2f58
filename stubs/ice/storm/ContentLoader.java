/*
 * Stand-in for part of the browser engine that loads the scripter: what the engine loads a page
 * from.
 */
package ice.storm;

public class ContentLoader {

    private final String url;

    ContentLoader(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }
}
