/*
 * Stand-in for part of the browser engine that loads the scripter: URL resolution and loaders.
 */
package ice.storm;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlMaster {

    /** url resolved against base; url itself when base is null or either does not parse. */
    public String resolve(String base, String url) {
        if (base != null) {
            try {
                return new URL(new URL(base), url).toString();
            } catch (MalformedURLException e) {
                // left as it is
            }
        }
        return url;
    }

    public ContentLoader createLoader(String url) {
        return new ContentLoader(url);
    }
}
