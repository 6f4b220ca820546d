/* Stand-in for the Kingdee Cosmic OLAP ("Shrek") server: the server-side state of one OlapConnection: its cube
   (Initial Catalog), its persistent sandbox and its temporary sandbox (cells written and members created while it is
   open; all dropped when it closes). */
package kd.bos.olap.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OlapSession {

    private final String cubeName;
    private final String persistentSandbox;
    private TempSandbox tempSandbox;

    /** Cells and members of a temporary sandbox. */
    static final class TempSandbox {
        final Map<String, LinkedHashMap<String, CubeStore.Cell>> overlay = new HashMap<>();
        final List<String[]> createdMembers = new ArrayList<>();
    }

    public OlapSession(String cubeName, String persistentSandbox) {
        this.cubeName = cubeName;
        this.persistentSandbox = persistentSandbox == null || persistentSandbox.isEmpty() ? null : persistentSandbox;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getPersistentSandbox() {
        return persistentSandbox;
    }

    TempSandbox getTempSandbox() {
        return tempSandbox;
    }

    public synchronized void openTemporarySandbox() {
        if (tempSandbox == null) {
            tempSandbox = new TempSandbox();
        }
    }

    public synchronized void closeTemporarySandbox() {
        TempSandbox temp = tempSandbox;
        tempSandbox = null;
        if (temp != null && cubeName != null) {
            CubeStore cube = OlapServer.getInstance().getCube(cubeName, false);
            if (cube != null) {
                cube.removeMembers(temp.createdMembers);
            }
        }
    }
}
