/*
 * Models a window's location for scripts by parsing the view's current location string into a
 * java.net.URL on every read. Hash, host, path, port, protocol and search are all derived from
 * that URL. Assigning href or pathname, calling replace() and calling reload() all pass the new
 * address to window.setLocation. toDynamicId maps names to positive field ids, negative method ids
 * or zero, and zero falls through to the superclass.
 */
package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.Defs;

import java.net.MalformedURLException;
import java.net.URL;

/*
    location {
        hash, host, href, hostname, pathname, 
        port, protocol, search:short;
        reload(), replace() -1;
        toString();
    }*/
public final 
class LocationObj extends DynamicObject {
  final WindowObj window;

  /**
   * The location comes from the view's base URL instead of its location string only when debug
   * extras are on and the named boolean property is set.
   */
  private static final boolean use_base_as_location =
    (Debug.extra  && Defs.booleanProperty("ice.debug.use_base_as_location"));

  LocationObj(WindowObj window) {
    this.window = window;
  }

  /**
   * Returns null when there is no location or it cannot be parsed, and the getters below check for
   * that. The URL is rebuilt on each call, so it never lags behind the view.
   */
  private URL get_url() {
    if (use_base_as_location) {
      return window.theView.getBaseURL();
    } else {
      String hr = window.theView.getLocation();
      if (hr != null) {        
        try {
          return new URL(hr);
        } catch (MalformedURLException e) {
          // ignore
        }
      }
      return null;
    }
  }

  private String getHash() {  
    URL url = get_url();
    if (url == null) return null;
    String ref = url.getRef();
    // Gives "" when the URL has no fragment and prepends "#" otherwise, so a URL ending in #top
    // gives "#top".
    return (ref == null) ? "" : "#" + ref;
  }

  private int getPort() {  
    URL url = get_url();
    // URL.getPort() is -1 when no port is written in the URL; a scheme's default port is not
    // filled in.
    return (url == null) ? -1 : url.getPort();
  }

  private String getHostname() {
    URL url = get_url();
    return (url == null) ? null : url.getHost();
  }

  private String getHost() {
    URL url = get_url();
    if (url == null) return null;

    // include port number in host refs
    String host = url.getHost();
    int port = url.getPort();
    // A host example with port 8080 yields "example:8080". An absent port (-1) leaves just the
    // host.
    return (port > 0) ? host + ":" + port : host;
  }

  private String getHref() {
    URL url = get_url();
    // Unlike the other getters, a missing URL gives "" rather than null, so toString() and
    // reload() always get a string.
    return (url == null) ? "" : url.toString();
  }

  private String getPathname() {
    String pathname = null;
    URL url = get_url();
    if (url != null) {
      // getFile() holds the path plus any query. Cutting at the first '?' keeps only the path, so
      // "/a/b?x=1" gives "/a/b".
      String file = url.getFile();
      // remove query part if any ...
      int pos = file.indexOf('?');
      if (pos >= 0) {
        pathname = file.substring(0, pos);
      }
      else pathname = file;
    }

    return pathname;
  }

  private String getProtocol() {
    String protocol = null;
    URL url = get_url();
    if (url != null) {
      String p = url.getProtocol();
      // The colon is appended, so "http" becomes "http:".
      protocol = p + ':';
    }
    return protocol;
  }

  private String getSearch() {
    String search = null;
    URL url = get_url();
    if (url != null) {
      String file = url.getFile();
      // get query part if any ...
      int pos = file.indexOf('?');
      if (pos >= 0) {
        // The substring keeps the leading '?', so "/a?x=1" gives "?x=1". With no query the result
        // is "" rather than null.
        search = file.substring(pos);
      }
      else search = "";
    }
    return search;
  }

  private void setLocation(String url) {
    window.setLocation(url);
  }

  public void replace(String url) {
    setLocation(url);
  }

  public void reload() {
    // Loads the current href again by the same route as an assignment. When there is no URL, it
    // passes "".
    setLocation(getHref());
  }

  /** 
   * Return the complete string representation of the full
   * URL.
   */
  public String toString() {
    return getHref();
  }

  public Object getDynamicValue(String name, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0)
      return env.wrapMethod(this, name);
    return (id > 0) ? getDynamicValue(id, env) :
                      super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0)
      return 2;
    return (id > 0) ? setDynamicValue(id, value, env) :
                      super.setDynamicValue(name, value, env);
  }

  public Object execDynamicMethod(String name, Object[] a, DynEnv env) {
    int id = toDynamicId(name);
    return (id < 0) ? execDynamicMethod(id, a, env) :
                      super.execDynamicMethod(name, a, env);
  }

  private static final int Field_hash = 1;
  private static final int Field_host = 2;
  private static final int Field_href = 3;
  private static final int Field_hostname = 4;
  private static final int Field_pathname = 5;
  private static final int Field_port = 6;
  private static final int Field_protocol = 7;
  private static final int Field_search = 8;
  private static final int Method_replace = -1;
  private static final int Method_reload = -2;

  private Object getDynamicValue(int id, DynEnv env) {
    switch (id) {
      case Field_hash:
        return env.wrapStr(getHash());
      case Field_host:
        return env.wrapStr(getHost());
      case Field_href:
        return env.wrapStr(getHref());
      case Field_hostname:
        return env.wrapStr(getHostname());
      case Field_pathname:
        return env.wrapStr(getPathname());
      case Field_port:
        { int port = getPort();
          // A positive port comes back as a wrapped int. Otherwise a plain, unwrapped empty string
          // is returned.
          return (port > 0) ? env.wrapInt(port) : "";
        }
      case Field_protocol:
        return env.wrapStr(getProtocol());
      case Field_search:
        return env.wrapStr(getSearch());
    }
    return null;
  }

  /**
   * Only href and pathname can be set, and both hand the whole string to window.setLocation.
   * Assigning pathname "/x" therefore passes "/x" as it is, not joined onto the current host.
   * Returns 1 after passing it on and 2 for every other field.
   */
  private int setDynamicValue(int id, Object value, DynEnv env) {
    switch (id) {
      case Field_href:
      case Field_pathname:
        setLocation(env.toStr(value));
        return 1;
    }
    return 2;
  }

  private Object execDynamicMethod(int id, Object[] a, DynEnv env) {
    switch (id) {
      case Method_reload:
        reload();
        break;
      case Method_replace:
        replace(env.toStr(a[0]));
        break;
    }
    return env.wrapVoid();
  }

  /**
   * Length, then one character, selects a single candidate, and a full comparison confirms it. For
   * example "port" has length 4 and 'o' at index 1, and then 'p' at index 0 selects Field_port. A
   * name with no candidate, such as "origin", returns 0.
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String match = null;
    switch (name.length()) {
      case 4:
        switch (name.charAt(1)) {
          case 'a':
            match = "hash";
            id = Field_hash;
            break;
          case 'o':
            switch (name.charAt(0)) {
              case 'h':
                match = "host";
                id = Field_host;
                break;
              case 'p':
                match = "port";
                id = Field_port;
                break;
            }
            break;
          case 'r':
            match = "href";
            id = Field_href;
            break;
        }
        break;
      case 6:
        switch (name.charAt(0)) {
          case 'r':
            match = "reload";
            id = Method_reload;
            break;
          case 's':
            match = "search";
            id = Field_search;
            break;
        }
        break;
      case 7:
        match = "replace";
        id = Method_replace;
        break;
      case 8:
        switch (name.charAt(1)) {
          case 'a':
            match = "pathname";
            id = Field_pathname;
            break;
          case 'o':
            match = "hostname";
            id = Field_hostname;
            break;
          case 'r':
            match = "protocol";
            id = Field_protocol;
            break;
        }
        break;
    }
    return (match == null || (match != name && !match.equals(name))) ? 0 : id;
  }
}
