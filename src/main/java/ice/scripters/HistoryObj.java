/*
 * Gives scripts a history object for one window. Length and indexed items read the back entries
 * that the history manager keeps for the view's id, while back, forward and go move through that
 * history. toDynamicId maps these three method names to negative ids and every other name to zero.
 * Reads of a method name return a wrapped method, calls run it, and zero falls through to the
 * superclass.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.HistoryEntry;
import ice.storm.HistoryManager;

/*
  history {
    length:int;
    back() -1;
    forward() -1;
    go(it:objnum) -1;
  }
  
*/

class HistoryObj extends DynamicList {
  private final WindowObj window;

  HistoryObj(WindowObj window) {
    this.window = window;
  }

  /**
   * Counts back entries only, so forward entries are not part of the length. When no back entries
   * are known for this view id, the length is 0.
   */
  public int getLength() {
    HistoryManager hm = window.storm.getHistoryManager();
    String id = window.theView.getId();
    HistoryEntry[] back = hm.getBackEntries(id);

    return (back == null) ? 0 : back.length;
  }

  /**
   * Returns the URL string of the back entry at index. It returns null when the index is out of
   * range or the view has no back entries.
   */
  protected Object script_item(int index, DynEnv env) {

    String burl = null;
    HistoryManager hm = window.storm.getHistoryManager();
    String id = window.theView.getId();
    HistoryEntry[] back = hm.getBackEntries(id);
    if (back != null) {
      if (0 <= index && index < back.length) {
        burl = back[index].getURL();
      }
    }

    return burl;
  }

  protected Object script_namedItem(String name, DynEnv env) {
    return null;
  }

  /**
   * The sign picks the direction and the size picks the step count, so go(-2) asks the manager to
   * go back 2 and go(3) to go forward 3. Zero does nothing.
   */
  private void historyGo(int where) {
    HistoryManager hm = window.storm.getHistoryManager();
    String id = window.theView.getId();
    if (where > 0) {
      hm.goForward(id, where);
    } else if (where < 0) {
      hm.goBack(id, -where);
    }
  }

  private void script_back(Object[] a, DynEnv env) {
    historyGo(-1);
  }

  private void script_forward(Object[] a, DynEnv env) {
    historyGo(+1);
  }

  private void script_go(Object[] a, DynEnv env) {
    historyGo(env.toInt(a, 0));
  }

  public Object getDynamicValue(String name, DynEnv env) {
    int id = toDynamicId(name);
    if (id < 0)
      return env.wrapMethod(this, name);
    return (id > 0) ? getDynamicValue(id) :
                      super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = toDynamicId(name);
    // Method names cannot be assigned; 2 is returned without storing anything.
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

  private static final int Method_back = -1;
  private static final int Method_forward = -2;
  private static final int Method_go = -3;

  private Object getDynamicValue(int id) {
    return null;
  }

  private int setDynamicValue(int id, Object value, DynEnv env) {
    return 2;
  }

  /**
   * Whichever method runs, the script receives the wrapped void value.
   */
  private Object execDynamicMethod(int id, Object[] a, DynEnv env) {
    switch (id) {
      case Method_back   :
        script_back(a, env);
        break;
      case Method_forward:
        script_forward(a, env);
        break;
      case Method_go     :
        script_go(a, env);
        break;
    }
    return env.wrapVoid();
  }

  /**
   * Length selects a single candidate, and the full name then confirms it; the identity test skips
   * equals when the same String instance is passed. For example "gone" has length 4 but fails
   * against "back", so it returns 0.
   */
  private static int toDynamicId(String name) {
    int id = 0;
    String match = null;
    switch (name.length()) {
      case 2:
        match = "go";
        id = Method_go;
        break;
      case 4:
        match = "back";
        id = Method_back;
        break;
      case 7:
        match = "forward";
        id = Method_forward;
        break;
    }
    return (match == null || (match != name && !match.equals(name))) ? 0 : id;
  }
}
