/*
 * Checks GuiAppender and LoggerConfigAction against log4j. The first test logs one line before a
 * text area is registered and two after it, one of them below the logger's level. The text must
 * start with the early line, include the stack trace of the error and leave out the debug line.
 * The second test sets a logger level by name, checks it both in log4j and in the properties
 * LoggerConfigAction would write, and then clears both with INHERITED.
 */
package at.ixdavan.bauinf.gui.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.After;
import org.junit.Test;

/**
 * The log pane's appender: keeps lines logged before the pane exists, then appends to it; and the
 * logger configuration sets levels that are written back to the logger list file.
 */
public class GuiAppenderTest {

    private final Logger log = Logger.getLogger("test.gui.appender");
    private final GuiAppender appender = new GuiAppender();

    @After
    public void detach() {
        log.removeAppender(appender);
        GuiAppender.setTextArea(null);
    }

    @Test
    public void collectsLogLinesInTextArea() throws Exception {
        appender.setLayout(new PatternLayout("%p %m%n"));
        log.addAppender(appender);
        // With additivity off, these lines do not also go to the root logger's appenders.
        log.setAdditivity(false);
        log.setLevel(Level.INFO);

        log.info("before the window");
        JTextArea area = new JTextArea();
        GuiAppender.setTextArea(area);
        log.debug("filtered out");
        log.error("plan not loaded", new IllegalStateException("broken plan"));
        // The empty task returns only after the event-thread tasks queued before it have run, so
        // any appends posted there are in the text when it is read.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });

        String text = area.getText();
        // The ERROR line must directly follow the early INFO line, and the DEBUG line logged
        // between them is dropped by the INFO level.
        assertTrue(text, text.startsWith("INFO before the window\nERROR plan not loaded\n"));
        assertTrue(text, text.contains("java.lang.IllegalStateException: broken plan"));
        assertEquals(-1, text.indexOf("filtered out"));
    }

    @Test
    public void loggerConfigurationSetsAndSavesLevels() {
        LoggerConfigAction.setLevel("test.gui.config", "DEBUG");
        assertEquals(Level.DEBUG, Logger.getLogger("test.gui.config").getLevel());
        // saved together with the entries of config/knownLoggers.properties
        assertEquals("DEBUG", new LoggerConfigAction(null).getWritableProperties().getProperty("test.gui.config"));
        // A logger listed in the known loggers file is written with its INFO level alongside the
        // new one.
        assertEquals("INFO", new LoggerConfigAction(null).getWritableProperties().getProperty("at.ixdavan.bauinf"));

        LoggerConfigAction.setLevel("test.gui.config", LoggerConfigAction.INHERITED);
        // INHERITED removes the logger's own level, so log4j reports null.
        assertEquals(null, Logger.getLogger("test.gui.config").getLevel());
        assertEquals(null, new LoggerConfigAction(null).getWritableProperties().getProperty("test.gui.config"));
    }
}
