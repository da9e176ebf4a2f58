/*
 * Exposes a window's child frames to scripts as a list that can be read by position or by name.
 * Each query walks the child viewports of window.theView from first to last and counts only those
 * flagged as frame-array members, so results follow the current children and nothing is cached.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.DynamicObject;
import ice.storm.Viewport;

public final
class FramesList extends DynamicList {
  private WindowObj window;

  FramesList(WindowObj window) {
    this.window = window;
  }

  protected int getLength() {
    int nchld = 0;
    for (Viewport c = window.theView.getFirstChild();
      c != null; c = c.getNextSibling()) {
      if (c.isFrameArrayMember()) nchld++;
    }
    return nchld;
  }

  /**
   * Skips non-member children and counts i down on each member. With children A (member), B (not),
   * C (member), index 1 passes A, skips B and stops at C. A negative index, or one not below
   * getLength(), runs off the end and yields null.
   */
  private DynamicObject getFrameByIndex(int i) {

    Viewport c = window.theView.getFirstChild();
    while (c != null) {
      if (c.isFrameArrayMember()) {
        if (i == 0) break;
        i -= 1;
      }
      c = c.getNextSibling();
    }
    return (c == null) ? null : c.getWindowObj();
  }

  public DynamicObject getFrameByName(String name) {
    Viewport c = window.theView.getFirstChild();
    while (c != null) {
      if (c.isFrameArrayMember() && c.getName().equals(name))
        break;
      c = c.getNextSibling();
    }
    return (c == null) ? null : c.getWindowObj();
  }

  protected Object script_item(int index, DynEnv env) {
    return getFrameByIndex(index);
  }

  protected Object script_namedItem(String name, DynEnv env) {
    DynamicObject o = getFrameByName(name);
    // The frame list may be stale; refresh it and look again
    if (o == null) {
      window.theView.getPilot().updateFrameList();
      o = getFrameByName(name);
    }
    return o;
  }

  public String toString() {
    return "[FramesList: " + getLength() + "]";
  }
}
