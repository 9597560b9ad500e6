package at.ixdavan.bauinf.gui.log;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender writing into the log pane of the main window. log4j creates it from the logging
 * configuration before the window exists, so the text area is static; lines logged before it is
 * set are kept and shown once it is set.
 */
public class GuiAppender extends AppenderSkeleton {

    private static JTextArea textArea;
    private static final StringBuilder pending = new StringBuilder();

    /**
     * @param ta the text area that shows the log
     */
    public static void setTextArea(final JTextArea ta) {
        final String early;
        synchronized (pending) {
            textArea = ta;
            early = pending.toString();
            pending.setLength(0);
        }
        if (ta != null && early.length() > 0) {
            appendToArea(ta, early);
        }
    }

    public static JTextArea getTextArea() {
        return textArea;
    }

    @Override
    protected void append(LoggingEvent event) {
        StringBuilder sb = new StringBuilder(layout.format(event));
        if (layout.ignoresThrowable()) {
            String[] trace = event.getThrowableStrRep();
            if (trace != null) {
                for (String line : trace) {
                    sb.append(line).append('\n');
                }
            }
        }
        JTextArea ta;
        synchronized (pending) {
            ta = textArea;
            if (ta == null) {
                pending.append(sb);
                return;
            }
        }
        appendToArea(ta, sb.toString());
    }

    private static void appendToArea(final JTextArea ta, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ta.append(text);
                ta.setCaretPosition(ta.getDocument().getLength());
            }
        });
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }
}
