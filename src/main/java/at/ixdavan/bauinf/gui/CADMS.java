package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.io.InitManager;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Application entry point. Static init must run before startGui, because configuration, geometry
 * factories and back-end are set up there.
 */
public class CADMS {
    private static final Logger log = Logger.getLogger(CADMS.class);

    private MainFrame rootFrm;

    public static void main(String[] args) {
        init(args);

        // start
        CADMS gui = new CADMS();
        gui.startGui();
    }

    public static void init(String[] args) {
        InitManager init = new InitManager(args);
        // Configuration is loaded first, before Prefs values are read later.
        init.initConfig();

        // 2D Features needs a Line2D and a Polygon implementation
        Line2DFactory.setPrototype(new Line2DAWT());
        // Prototypes are set before the back-end starts so that geometry created during its init
        // uses these implementations.
        PolygonFactory.setPrototype(new Path2DPoly());

        // Start CADMS back-end
        Backend back = new Backend();
        back.init();
    }

    /**
     * Everything inside runs later on the Swing event thread, not in main.
     */
    private void startGui() {
        // Build GUI on Swing thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                log.debug("start building GUI");
                rootFrm = new MainFrame("CADMS Test GUI (device #" + IdUtil.DEVICE_ID + ")");

                // when user presses close button the frame is disposed
                rootFrm.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                // configured JFrame size
                int width = Prefs.getInt("main_window_widths", 800);
                int height = Prefs.getInt("main_window_height", 600);
                Dimension dim = new Dimension(width, height);

                // compute and set window position
                Point winPos = computeCenterLocation(dim);
                // Location is computed from the configured size, not the packed size.
                rootFrm.setLocation(winPos);

                // we have to call pack before setting size, otherwise size is not set properly
                rootFrm.pack();
                rootFrm.setVisible(true);
                // after all GUI elements are set, on some components (JLayeredPane) getSize returns 0x0
                rootFrm.setSize(dim);

                // open initial file
                if (Prefs.getBoolean("load_file_on_startup", false)) {
                    File f = Prefs.getFile("load_on_startup_file_path", null);
                    // The startup file is opened only if it exists and is a regular file.
                    // Otherwise it is skipped without a message.
                    if (f != null && f.exists() && f.isFile()) {
                        rootFrm.openModel(f);
                    }
                }

            }
        });
    }


    /**
     * Example: screen 1920x1080, frame 800x600 gives (560, 240). A frame larger than the screen
     * gives negative coordinates.
     */
    public static Point computeCenterLocation(Dimension jFrameSize) {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        int winPositionX = (screenDim.width - jFrameSize.width) / 2;
        int winPositionY = (screenDim.height - jFrameSize.height) / 2;

        return new Point(winPositionX, winPositionY);
    }
}
