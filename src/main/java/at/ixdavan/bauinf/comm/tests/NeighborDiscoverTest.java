package at.ixdavan.bauinf.comm.tests;

import at.ixdavan.bauinf.comm.NeighborDiscovery;
import at.ixdavan.bauinf.comm.NetworkManager;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;

import org.apache.log4j.PropertyConfigurator;

/**
 * Demo class for starting the Neighbor Discovery
 * 
 *
 */
public class NeighborDiscoverTest {

    /**
     * 
     * @param args
     *            no arguments
     * @throws IOException
     *             thrown if the setup of logging or the neighbor discovery fails.
     */
    public static void main(final String[] args) throws IOException {

        // Logging is set up before the thread starts so that discovery output uses this
        // configuration.
        PropertyConfigurator
                .configure(ConfigReader.getProperties(Prefs.getLoggingConfigFile()));

        // The thread is not a daemon, so the JVM keeps running after main returns.
        new Thread(new NeighborDiscovery(new NetworkManager(null),
                "eth0")).start();

    }

}
