/*
 * Starts the networking stack after the user picks a broadcast-capable interface, and offers
 * stopping and restarting of neighbor discovery. startNetwork creates a SyncManager and a
 * NetworkManager and wires each to the other. It also registers a RemotePositionTracks listener on
 * the position model, then either uses a master node or starts discovery, depending on a
 * preference. The discovery methods do nothing until a NetworkManager has been created.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.comm.NeighborDiscovery;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.sync.RemotePositionTracks;
import at.ixdavan.bauinf.sync.SyncManager;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * Network related actions.
 */
public class NetworkActionGroup {
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(NetworkActionGroup.class);

    /**
     * Kept so that restartNeighborDiscovery uses the interface chosen at startup.
     */
    private String             ifaceName;

    private NetworkManager     netManager;
    private SyncManager        syncManager;

    private GuiComponentController guiCtrl;



    public NetworkActionGroup(GuiComponentController guiCtrl) {
        this.guiCtrl = guiCtrl;
    }



    public NetworkManager getNetworkManager() {
        return netManager;
    }

    public void stopNeighborDiscovery() {
        if (netManager != null) {
            netManager.stopNeighborDiscovery();
        }
    }

    public void restartNeighborDiscovery() {
        if (netManager != null) {
            netManager.startDiscovery(ifaceName);
        }
    }

    /**
     * Acts only while no manager exists. If no interface is chosen, the manager stays null and a
     * later call asks again. If creation succeeded but starting discovery or the master node
     * threw, the manager stays set and later calls do nothing.
     */
    public void startNetwork() {
        if (netManager == null) {
            ifaceName = getInterface();
            if (ifaceName == null) {
                log.info("no interface name selected -> no network manager created");
            } else {
                log.debug("create new network manager");
                try {
                    if (netManager == null) {
                        syncManager = new SyncManager();
                        netManager  = new NetworkManager(syncManager);
                        // Lets the sync manager send its updates through the network manager.
                        syncManager.setUpdateDistributor(netManager);
                        CompCtrl.getPositionModel().addListener(
                                new RemotePositionTracks(CompCtrl.getTrackRepository()));
                    }
                    // The preference defaults to false, so discovery on the chosen interface is
                    // the usual path.
                    if (Prefs.getBoolean("network_use_master", false)) {
                        netManager.useMasterNode();
                    } else {
                        netManager.startDiscovery(ifaceName);
                    }
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(
                            guiCtrl.getMainFrame(), ex.getLocalizedMessage() + "\n"
                                    + "Maybe another instance of this application is already running.\n"
                                    + "Note: Networking will not be available.",
                                    "Error Occured", JOptionPane.ERROR_MESSAGE
                    );
                    log.error(ex);
                }
            }
        }
    }

    /**
     * Returns the raw interface name behind the option the user chose, or null when no interface
     * exists or the selection dialog is cancelled.
     */
    private String getInterface() {
        String[] ifaceNames = NeighborDiscovery.getSelectableInterfaceNames();

        String[] options = new String[ifaceNames.length];
        for (int i=0; i < ifaceNames.length; i++) {
            options[i] = NeighborDiscovery.createIfaceString(ifaceNames[i]);
        }

        String selectedOption = null;

        switch (options.length) {
        case 0: // no interface with broadcast capabilities is present
            JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
                    "There is no network interface with broadcast capabilities present.\n"
                            + "Networking cannot be started.", "Network Not Available",
                    JOptionPane.ERROR_MESSAGE
            );
            break;
        case 1:
            // if only one interface is available it will be more or less automatically installed
            // so no popup window with selection is needed
            selectedOption = options[0];
            JOptionPane.showMessageDialog(guiCtrl.getMainFrame(),
                    "Only one interface present:\n" + selectedOption + "\n"
                            + "Use it for networking",
                    "Starting Network",
                    JOptionPane.INFORMATION_MESSAGE
            );
            break;
        default:
            // interface selector
            selectedOption = (String) JOptionPane.showInputDialog(
                    guiCtrl.getMainFrame(),
                    "Select the network interface \n"
                            + "which should be used:\n", "Network Interface Selection",
                    JOptionPane.QUESTION_MESSAGE,
                    null, options, null
            );
            break;
        }

        // Find maching iface name from selected option
        String selectedInterface = null;
        // Options and names share indices, so the chosen display string is mapped back by
        // position; if two options were equal, the last one wins.
        for (int i=0; i < options.length; i++) {
            if (options[i].equals(selectedOption)) {
                selectedInterface = ifaceNames[i];
            }
        }
        return selectedInterface;
    }
}
