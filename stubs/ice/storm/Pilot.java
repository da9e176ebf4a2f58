/*
 * Stand-in for part of the browser engine that loads the scripter: the part that shows a
 * viewport's page. The stand-in's pages add nothing to their windows, and its frame tree is
 * always current.
 */
package ice.storm;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Pilot {

    private final DocPane docPane;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    Pilot(Viewport viewport) {
        docPane = new DocPane(viewport);
    }

    public DocPane getDocPane() {
        return docPane;
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        listeners.addPropertyChangeListener(l);
    }

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        listeners.firePropertyChange(name, oldValue, newValue);
    }

    public void updateFrameList() {
    }

    public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env) {
        return DynamicObject.NOT_FOUND;
    }

    public int setDynamicValueOnWindow(DynamicObject window, String name, Object value,
                                       DynEnv env) {
        return 0;
    }

    public Object execDynamicMethodOnWindow(DynamicObject window, String name, Object[] args,
                                            DynEnv env) {
        return DynamicObject.NOT_FOUND;
    }
}
