/*
 * Stand-in for part of the browser engine that loads the scripter: the pilots the engine has.
 */
package ice.storm;

import java.util.Enumeration;
import java.util.Vector;

public class PilotFactory {

    private final Vector infos = new Vector();

    public void addPilotInfo(PilotInfo info) {
        infos.addElement(info);
    }

    public Enumeration getAllPilotInfos() {
        return ((Vector)infos.clone()).elements();
    }
}
