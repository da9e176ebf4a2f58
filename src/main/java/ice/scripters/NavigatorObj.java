/*
 * Presents browser identity to scripts. Name, version, platform and user agent come from Emulation
 * inside privileged blocks, and language comes from the default Locale. plugins and mimeTypes are
 * built lazily from the pilot factory's PilotInfo entries. toDynamicId resolves names to positive
 * field ids, negative method ids or zero, and zero falls through to the superclass; when
 * hideIceProperties is on, the three ice-specific names are also turned into zero.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.PilotInfo;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.HashArray;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/*
navigator:object {
userAgent:short;
javaEnabled() -1; 
taintEnabled() -1;
appCodeName, appName,
appVersion, language:short;
plugins, mimeTypes:object;
}
*/

final
class NavigatorObj extends DynamicObject {

  private StormBase storm;
  /**
   * Both lists are volatile and null until the first read of plugins or mimeTypes. buildPluginInfo
   * assigns them together under this object's lock.
   */
  private volatile PluginList pluginList;
  private volatile MimeTypeList mimeList;
  /**
   * Read once at construction, so a later change to the system property does not affect an
   * existing object.
   */
  private boolean hideIceProperties = false;
	
  NavigatorObj(StormBase storm) {
    this.storm = storm;
    // Calling equalsIgnoreCase on the constant means an unset property (the null default) simply
    // leaves the flag false.
    if ("true".equalsIgnoreCase(sysProperty("ice.scripters.hideIceProperties", null))) {
      hideIceProperties = true;
    }
  }
	
  /**
   * Wraps every PilotInfo in a PluginObj, then gathers each plugin's MIME types into one map keyed
   * by type string. The types array is filled from the map's values, so the list and its name
   * lookup share one set of MimeTypeObj instances.
   */
  private void buildPluginInfo() {
    Vector pluginData = new Vector();
    Enumeration e = storm.getPilotFactory().getAllPilotInfos();
    for(;e.hasMoreElements();){
      PilotInfo pi = (PilotInfo) e.nextElement();
      pluginData.addElement(new PluginObj(pi));
    }
    PluginObj[] plugins = new PluginObj[pluginData.size()];
    pluginData.copyInto(plugins);
    
    HashArray mimes = new HashArray(Defs.NO_SYNCHRONIZATION);
    for(int i=0; i!=plugins.length; i++) {
      PluginObj plugin = plugins[i];      
      for(int j=0; j!=plugin.types.length; j++) {
        MimeTypeObj mt = plugin.types[j];
        mimes.put(mt.type, mt);
      }
    }
    MimeTypeObj[] types = new MimeTypeObj[mimes.size()];
    mimes.getValues(types, 0);
    
    // Publish both lists together so callers never see only one of them.
    PluginList pl = new PluginList(this, plugins);
    MimeTypeList ml = new MimeTypeList(this, types, mimes);
    
    // Several threads may build at once. Only the first to find pluginList null under the lock
    // publishes its lists, and later builds are dropped, so both fields hold lists from one build.
    synchronized(this) {
      if (pluginList == null) {
        pluginList = pl;
        mimeList = ml;
      }
    }
  }

  /** 
   * Get a system property in a doPrivileged() block.
   */
  private String sysProperty(final String name, final String default_value) {
    // SecurityKit.doPrivileged runs the property read with this code's privileges rather than
    // those of the calling script.
    return (String) SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Defs.sysProperty(name, default_value);
        }
    });
  }

  private String getAppCodeName() {
    return (String)SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Emulation.getEmulatedAppCodeName();
        }
      });
  }
	
  private String getAppName() {
    return (String)SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Emulation.getEmulatedAppName();
        }
      });
  }

  private String getAppVersion() {
    return (String)SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Emulation.getEmulatedAppVersion();
        }
      });
      
  }

  private boolean getCookieEnabled() {
    return true;
  }
	
  private String getLanguage() {
    // Locale.toString() gives forms such as "en_US", with an underscore.
    return Locale.getDefault().toString();
  }

  private String getPlatform() {
    return (String)SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Emulation.getEmulatedPlatform();
        }
      });
  }
	
  public String getUserAgent() {
    return (String)SecurityKit.doPrivileged(new BoxedCode() {
        public Object run() {
          return Emulation.getEmulatedUserAgent();
        }
      });
  }

  private String getAppMinorVersion() {
    return "0";
  }

  private String getBrowserLanguage() {
    return getLanguage();
  }

  private Object getPlugins() {
    // Runs the lazy build. Once it returns, the field has been set either by this call or by a
    // concurrent one.
    if (pluginList == null) buildPluginInfo();
    return pluginList; 
  }

  private MimeTypeList getMimeTypes() {
    if (mimeList == null) buildPluginInfo();
    return mimeList;
  }

  private Object getTestObject() {
    return null;
  }

  private String getIceVersion() {
    return "v6_0_2";
  }

  /** 
   * Get a dynamic value associated with a given name. 
   */
  public Object getDynamicValue(String name, DynEnv env) {
    // hideIceProperties applies to reads, writes and calls alike, so a hidden name is handed to
    // the superclass in all three.
    int id = toDynamicId(name, hideIceProperties);
    if (id < 0) 
      return env.wrapMethod(this, name);
    return (id > 0) ? getDynamicValue(id, env) : 
                      super.getDynamicValue(name, env);
  }

  /** 
   * Set a dynamic value associated with a given name.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = toDynamicId(name, hideIceProperties);
    if (id < 0) 
      return 1;
    return (id > 0) ? setDynamicValue(id, value, env) : 
                      super.setDynamicValue(name, value, env);
  }

  /** 
   * Exec the dynamic method given its name and arguments.
   */
  public Object execDynamicMethod(String name, Object[] a, DynEnv env) {
    int id = toDynamicId(name, hideIceProperties);
    return (id < 0) ? execDynamicMethod(id, a, env) :
                      super.execDynamicMethod(name, a, env);
  }

  private static final int Field_appCodeName = 1;
  private static final int Field_appName = 2;
  private static final int Field_appVersion = 3;
  private static final int Field_appMinorVersion = 4;
  private static final int Field_browserLanguage = 5;
  private static final int Field_cookieEnabled = 6;
  private static final int Field_language = 7;
  private static final int Field_mimeTypes = 8;
  private static final int Field_platform = 9;
  private static final int Field_plugins = 10;
  private static final int Field_userAgent = 11;
  private static final int Field_userLanguage = 12;
  private static final int Field___ice_test = 13;
  private static final int Field___ice_version = 14;     
  private static final int Method_javaEnabled = -1;
  private static final int Method_preference = -2;
  private static final int Method_taintEnabled = -3;
  private static final int Method___ice_debug = -4;

  private Object getDynamicValue(int id, DynEnv env) {
    switch (id) {
      case Field_appCodeName:
        return getAppCodeName();
      case Field_appName:
        return getAppName();
      case Field_appVersion:
        return getAppVersion();
      case Field_appMinorVersion:
        return getAppMinorVersion();
      case Field_browserLanguage:
        return getBrowserLanguage();
      case Field_cookieEnabled:
        // Only cookieEnabled is wrapped here; string and list values are returned as they are.
        return env.wrapBoolean(getCookieEnabled());
      case Field_language:
        return getLanguage();
      case Field_mimeTypes:
        return getMimeTypes();
      case Field_platform:
        return getPlatform();
      case Field_plugins:
        return getPlugins();
      case Field_userAgent:
        return getUserAgent();
      case Field_userLanguage:
        return getLanguage();
      case Field___ice_test:
        return getTestObject();
      case Field___ice_version:
        return getIceVersion();
      }
    return null;
    }

  private int setDynamicValue(int id, Object value, DynEnv env) {
    return 1;
  }

  /**
   * javaEnabled answers true and taintEnabled answers false. preference goes to
   * env.onNotImplemented, and __ice_debug passes its arguments to WindowObj.script_debug and then
   * returns void.
   */
  private Object execDynamicMethod(int id, Object[] a, DynEnv env) {
    switch (id) {
      case Method___ice_debug:
        WindowObj.script_debug(a, env);
        break;
      case Method_javaEnabled:
        return env.wrapBoolean(true);
      case Method_preference:
        return env.onNotImplemented();
      case Method_taintEnabled:
        return env.wrapBoolean(false);
    }
    return env.wrapVoid();
  }

  /**
   * When hide is set, turns the three ice-specific ids into 0, so a name such as "__ice_version"
   * then reaches the superclass as an unknown name.
   */
  private static int toDynamicId(String name, boolean hide) {
    int id = toDynamicId(name);
    if (id != 0 && hide && (id == Field___ice_test || id == Field___ice_version || id == Method___ice_debug)) {
      id = 0; // this property is hidden...
    }
    return id;
  }
  /**
   * Splits by length and first character. At length 10, '_', 'a' and 'p' select __ice_test,
   * appVersion and preference. "appVersion" passes the final check, while "apiVersion" fails it
   * and yields 0.
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String match = null;
    switch (name.length()) {
      case 7:
        switch (name.charAt(0)) {
          case 'a':
            match = "appName";
            id = Field_appName;
            break;
          case 'p':
            match = "plugins";
            id = Field_plugins;
            break;
        }
        break;
      case 8:
        switch (name.charAt(0)) {
          case 'l':
            match = "language";
            id = Field_language;
            break;
          case 'p':
            match = "platform";
            id = Field_platform;
            break;
        }
        break;
      case 9:
        switch (name.charAt(0)) {
          case 'm':
            match = "mimeTypes";
            id = Field_mimeTypes;
            break;
          case 'u':
            match = "userAgent";
            id = Field_userAgent;
            break;
        }
        break;
      case 10:
        switch (name.charAt(0)) {
          case '_':
            match = "__ice_test";
            id = Field___ice_test;
            break;
          case 'a':
            match = "appVersion";
            id = Field_appVersion;
            break;
          case 'p':
            match = "preference";
            id = Method_preference;
            break;
        }
        break;
      case 11:
        switch (name.charAt(0)) {
          case '_':
            match = "__ice_debug";
            id = Method___ice_debug;
            break;
          case 'a':
            match = "appCodeName";
            id = Field_appCodeName;
            break;
          case 'j':
            match = "javaEnabled";
            id = Method_javaEnabled;
            break;
        }
        break;
      case 12:
        switch (name.charAt(0)) {
          case 't':
            match = "taintEnabled";
            id = Method_taintEnabled;
            break;
          case 'u':
            match = "userLanguage";
            id = Field_userLanguage;
            break;
        }
        break;
      case 13:
        switch (name.charAt(0)) {
          case '_':
            match = "__ice_version";
            id = Field___ice_version;
            break;
          case 'c':
            match = "cookieEnabled";
            id = Field_cookieEnabled;
            break;
        }
        break;
      case 15:
        switch (name.charAt(0)) {
          case 'a':
            match = "appMinorVersion";
            id = Field_appMinorVersion;
            break;
          case 'b':
            match = "browserLanguage";
            id = Field_browserLanguage;
            break;
        }
        break;
    }
    return (match == null || (match != name && !match.equals(name))) ? 0 : id;
  }
}
