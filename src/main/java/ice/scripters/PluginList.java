/*
 * Backs the plugin list that a navigator object shows to scripts: length, index and name lookups
 * all read one fixed array of PluginObj, and names are matched against each entry's pilot info.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;

final 
class PluginList extends DynamicList {
  NavigatorObj navigator;
  private PluginObj[] array;

  PluginList(NavigatorObj navigator, PluginObj[] array) {
      this.navigator = navigator;
      this.array = array;
  }

  protected int getLength() {
      return array.length;
  }

  /**
   * Out-of-range indexes and unknown names give Defs.NOT_FOUND, never null.
   */
  protected Object script_item(int index, DynEnv env) {
      if (0 <= index && index < array.length) {
          return array[index];
      }
    return Defs.NOT_FOUND;
  }

  protected Object script_namedItem(String name, DynEnv env) {
      // Plugins are found by their pilot's name.
      for (int i = 0; i != array.length; i++) {
          // The scan returns the first exact match, so if two plugins share a pilot name the later
          // one can't be reached by name.
          if (array[i].pilotInfo.getName().equals(name)) {
              return array[i];
          }
      }
      return Defs.NOT_FOUND;
  }
}
