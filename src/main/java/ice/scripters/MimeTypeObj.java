/*
 * Describes one MIME type and the plugin that handles it. Type, description, suffixes and
 * enabledPlugin are exposed as script properties that assignment does not change; toDynamicId maps
 * these names to positive ids and all other names to zero, which falls through to the superclass.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

final 
class MimeTypeObj extends DynamicObject {
  String type;
  PluginObj plugin;

  MimeTypeObj(String type, PluginObj plugin) {
    this.type = type;
    this.plugin = plugin;
  }

  public Object getDynamicValue(String name, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0)
      return env.wrapMethod(this, name);
    return (id > 0) ? getDynamicValue(id, env) :
                      super.getDynamicValue(name, env);
  }

  /**
   * Every recognised name ignores the value and returns 1. Other names go to the superclass.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0)
      return 1;
    return (id > 0) ? 1 :
                      super.setDynamicValue(name, value, env);
  }

  private static final int Field_description = 1;
  private static final int Field_enabledPlugin = 2;
  private static final int Field_suffixes = 3;
  private static final int Field_type = 4;

  /**
   * description repeats the type string and suffixes is always empty. enabledPlugin yields the
   * plugin only while its pilot info reports it enabled, and null otherwise.
   */
  private Object getDynamicValue(int id, DynEnv env) {
    switch (id) {
      case Field_description:
        return type;
      case Field_enabledPlugin:
        return (plugin.pilotInfo.isEnabled()) ? plugin : null;
      case Field_suffixes:
        return "";
      case Field_type:
        return type;
    }
    return null;
  }

  public String script_toString(DynEnv env) {
    return "[Object MimeType]";
  }

  /**
   * Each length has just one candidate. "types" (length 5) returns 0, and "typo" is rejected by
   * the final comparison with "type".
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String match = null;
    switch (name.length()) {
      case 4:
        match = "type";
        id = Field_type;
        break;
      case 8:
        match = "suffixes";
        id = Field_suffixes;
        break;
      case 11:
        match = "description";
        id = Field_description;
        break;
      case 13:
        match = "enabledPlugin";
        id = Field_enabledPlugin;
        break;
    }
    return (match == null || (match != name && !match.equals(name))) ? 0 : id;
  }
}
