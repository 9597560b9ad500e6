/*
 * Appends the current time in seconds to an output file each time Enter is pressed in the window
 * holding a given component. The constructor makes the frame's closing event call shutdown. start
 * opens the file and installs the key binding, so start must run before anything is written.
 * shutdown closes the file and removes the binding.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.sensor.SensorManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;

/**
 * Writes a timestamp to a file each time the enter key is pressed.
 */
public class TimeLogAction extends AbstractAction {

	private static final Logger log = Logger.getLogger(TimeLogAction.class);
	private JComponent actionOrigin;
	private BufferedWriter writer;
	private final KeyStroke KS_ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

	/**
	 * Only registers a window listener.
	 * 
	 * @param frame
	 */
	public TimeLogAction(final JFrame frame) {
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent e) {
				TimeLogAction.this.shutdown();
			}
		});

	}

	/**
	 * Must be called after the object was registered as an window listener!
	 * 
	 * @param actionOrigin
	 */
	public void start(final JComponent actionOrigin) {
		this.actionOrigin = actionOrigin;

		File file = SensorManager.createOutputFile("timestamp");
		try {
			// If opening fails, writer stays null, and every later Enter press only logs an error.
			this.writer = new BufferedWriter(new FileWriter(file));
			log.info("write timestamps to file: " + file);
		} catch (IOException e) {
			log.error("could not open file for writing timestamps: " + file, e);
		}

		// WHEN_IN_FOCUSED_WINDOW fires whenever the component's window has focus. The toString()
		// key must match the one shutdown removes.
		actionOrigin.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KS_ENTER, toString());
		actionOrigin.getActionMap().put(toString(), this);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (this.writer != null) {
			try {
				// Dividing by 1000.0 keeps the milliseconds as a fraction, so 1500 ms becomes 1.5.
				double time = System.currentTimeMillis() / 1000.0;
				this.writer.write(Double.toString(time));
				this.writer.newLine();
				// Flushing each line puts it in the file at once, before close is ever reached.
				this.writer.flush();
			} catch (IOException ex) {
				log.error("could not write timestamp to file", ex);
			}
		} else {
			log.error("cannot write timestamp to file: Writer not available");
		}

	}

	public void shutdown() {
		// flush and close the file/stream and remove the key binding
		try {
			if (this.writer != null) {
				this.writer.close();
			}
		} catch (IOException e) {
			log.error("could close timestamp file", e);
		}

		// actionOrigin is null if start never ran, and then there is no binding to remove.
		if (this.actionOrigin != null) {
			this.actionOrigin.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KS_ENTER, null);
			this.actionOrigin.getActionMap().put(this.toString(), null);
		}
	}

}
