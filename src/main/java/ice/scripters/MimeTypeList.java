/*
 * Lists the MIME types known from the plugins. Lookup by position uses the array and lookup by
 * type name uses the map, both supplied by NavigatorObj. A miss in either lookup returns
 * Defs.NOT_FOUND rather than null.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

final 
class MimeTypeList extends DynamicList {
  NavigatorObj navigator;
  private MimeTypeObj[] array;
  private HashArray map;

  MimeTypeList(NavigatorObj navigator, MimeTypeObj[] array, HashArray map) {
      this.navigator = navigator;
      this.array = array;
      this.map = map;
  }

  protected int getLength() {
      return array.length;
  }

  protected Object script_item(int index, DynEnv env) {
      if (0 <= index && index < array.length) {
          return array[index];
      }
    return Defs.NOT_FOUND;
  }

  protected Object script_namedItem(String name, DynEnv env) {
      Object o = map.get(name);
      return (o != null) ? o : Defs.NOT_FOUND;
  }  
}
