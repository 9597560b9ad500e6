package at.ixdavan.bauinf.gui.log;

import at.ixdavan.bauinf.gui.ConfigWriterWindowsAdapter;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;
import at.ixdavan.bauinf.utils.WritableConfiguration;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Options menu action: shows the known loggers (the logger list file and the loggers created so
 * far) with their levels and sets the chosen levels. Once used, the levels are written back to
 * the logger list file when the main window closes.
 */
public class LoggerConfigAction extends AbstractAction implements WritableConfiguration {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(LoggerConfigAction.class);

    /** Level names offered in the dialog; INHERITED removes the logger's own level. */
    static final String INHERITED = "INHERITED";
    private static final String[] LEVELS = { INHERITED, "TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF" };

    private final JFrame frame;
    private boolean writerRegistered = false;
    /** Loggers set back to INHERITED in the dialog; their entries are dropped from the file. */
    private final Set<String> resetLoggers = new HashSet<String>();

    public LoggerConfigAction(JFrame frame) {
        super("Logger Configuration ...");
        this.frame = frame;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        final TreeMap<String, String> levels = getLoggerLevels();
        JPanel grid = new JPanel(new GridLayout(0, 2, 5, 2));
        for (final String name : levels.keySet()) {
            final JComboBox<String> box = new JComboBox<String>(LEVELS);
            box.setSelectedItem(levels.get(name));
            box.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
                    String chosen = (String) box.getSelectedItem();
                    setLevel(name, chosen);
                    if (INHERITED.equals(chosen)) {
                        resetLoggers.add(name);
                    } else {
                        resetLoggers.remove(name);
                    }
                }
            });
            grid.add(new JLabel(name));
            grid.add(box);
        }
        JPanel panel = new JPanel(new BorderLayout());
        JScrollPane scroll = new JScrollPane(grid);
        scroll.setPreferredSize(new Dimension(560, 400));
        panel.add(new JLabel("Root logger level: " + Logger.getRootLogger().getLevel()), BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        if (!writerRegistered && frame != null) {
            frame.addWindowListener(new ConfigWriterWindowsAdapter(this, Prefs.getLoggerListFile()));
            writerRegistered = true;
        }
        JOptionPane.showMessageDialog(frame, panel, "Logger Configuration", JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * @return level name per logger: those of the logger list file, and the loggers created so far
     */
    static TreeMap<String, String> getLoggerLevels() {
        TreeMap<String, String> levels = new TreeMap<String, String>();
        Properties known = ConfigReader.getProperties(Prefs.getLoggerListFile());
        for (String name : known.stringPropertyNames()) {
            levels.put(name, INHERITED);
        }
        for (Object o : Collections.list(LogManager.getCurrentLoggers())) {
            levels.put(((Logger) o).getName(), INHERITED);
        }
        for (String name : levels.keySet()) {
            Level l = Logger.getLogger(name).getLevel();
            if (l != null) {
                levels.put(name, l.toString());
            }
        }
        return levels;
    }

    static void setLevel(String loggerName, String levelName) {
        Level level = INHERITED.equals(levelName) ? null : Level.toLevel(levelName);
        Logger.getLogger(loggerName).setLevel(level);
        log.info("logger " + loggerName + " set to " + levelName);
    }

    /**
     * @return the logger list file's entries, updated with the loggers that have an own level
     */
    @Override
    public Properties getWritableProperties() {
        Properties p = ConfigReader.getProperties(Prefs.getLoggerListFile());
        for (Map.Entry<String, String> e : getLoggerLevels().entrySet()) {
            if (!INHERITED.equals(e.getValue())) {
                p.setProperty(e.getKey(), e.getValue());
            } else if (resetLoggers.contains(e.getKey())) {
                p.remove(e.getKey());
            }
        }
        return p;
    }

    @Override
    public String getComment() {
        return "log levels per logger, used when detailed_logging=true";
    }
}
