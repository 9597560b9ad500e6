/*
 * Microphone stand-in (a device), not a real microphone: a Java Sound mixer provider whose only
 * capture line (TargetDataLine) plays a sound file instead of recording, at the pace a real
 * microphone delivers, followed by silence. sphinx4's Microphone opens it like any capture line.
 * Chosen by the CADMS setting microphone_stand_in_file (a WAV file; empty: no stand-in, the real
 * microphone is used). When set, the stand-in makes itself Java Sound's default capture line.
 * Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider.
 */
package standin.microphone;

import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.sound.sampled.spi.MixerProvider;

public class FileMicrophoneProvider extends MixerProvider {
	public static final String SETTING = "microphone_stand_in_file";
	static final Mixer.Info INFO = new Mixer.Info("CADMS microphone stand-in", "CADMS", "plays a sound file",
			"1") {
	};

	private final File file;

	public FileMicrophoneProvider() {
		String path = Prefs.isKeyAvailable(SETTING) ? Prefs.get(SETTING, "").trim() : "";
		file = path.isEmpty() ? null : Prefs.getFile(SETTING, path);
		if (file != null && System.getProperty(TargetDataLine.class.getName()) == null) {
			System.setProperty(TargetDataLine.class.getName(), "#" + INFO.getName());
		}
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		return file == null ? new Mixer.Info[0] : new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (file == null || !INFO.equals(info)) {
			throw new IllegalArgumentException("no such mixer: " + info);
		}
		return new FileMixer(file);
	}

	/** the mixer that holds the one capture line */
	static class FileMixer extends BasicLine implements Mixer {
		private final File file;
		private final DataLine.Info lineInfo;

		FileMixer(File file) {
			super(new Line.Info(Mixer.class));
			this.file = file;
			AudioFormat f = fileFormat(file);
			AudioFormat twin = new AudioFormat(f.getEncoding(), f.getSampleRate(), f.getSampleSizeInBits(),
					f.getChannels(), f.getFrameSize(), f.getFrameRate(), !f.isBigEndian());
			lineInfo = new DataLine.Info(TargetDataLine.class, new AudioFormat[] { f, twin }, 0,
					AudioSystem.NOT_SPECIFIED);
		}

		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[] { lineInfo };
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return isLineSupported(info) ? getTargetLineInfo() : new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass().isAssignableFrom(TargetDataLine.class);
		}

		public Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("only a capture line: " + info);
			}
			return new FileCaptureLine(file, lineInfo);
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		/**
		 * Stays empty even while a line from getLine is open, whereas a Java Sound mixer lists its
		 * open target lines here.
		 */
		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** capture line that delivers the file, then silence, in real time */
	static class FileCaptureLine extends BasicLine implements TargetDataLine {
		private final File file;
		private AudioFormat format;
		private InputStream audio;
		private int bufferSize;
		private volatile boolean running;
		private long startedAt;
		private long bytesRead;

		FileCaptureLine(File file, DataLine.Info info) {
			super(info);
			this.file = file;
			this.format = fileFormat(file);
		}

		public void open(AudioFormat wanted, int size) throws LineUnavailableException {
			if (isOpen()) {
				return;
			}
			try {
				AudioInputStream in = AudioSystem.getAudioInputStream(file);
				if (!in.getFormat().matches(wanted)) {
					in = AudioSystem.getAudioInputStream(wanted, in);
				}
				audio = in;
				format = in.getFormat();
			} catch (IOException | UnsupportedAudioFileException | IllegalArgumentException e) {
				LineUnavailableException ex = new LineUnavailableException(file + ": " + e.getMessage());
				ex.initCause(e);
				throw ex;
			}
			bufferSize = size > 0 ? size : (int) format.getFrameRate() * format.getFrameSize() / 2;
			bytesRead = 0;
			setOpen(true);
		}

		public void open(AudioFormat wanted) throws LineUnavailableException {
			open(wanted, AudioSystem.NOT_SPECIFIED);
		}

		@Override
		public void open() throws LineUnavailableException {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		@Override
		public void close() {
			stop();
			if (audio != null) {
				try {
					audio.close();
				} catch (IOException e) {
					// nothing left to read anyway
				}
				audio = null;
			}
			super.close();
		}

		/** Blocks until len bytes (whole frames) are due, as a microphone does. */
		public int read(byte[] b, int off, int len) {
			int frame = format.getFrameSize();
			len -= len % frame;
			int done = 0;
			while (done < len && running) {
				long due = (System.nanoTime() - startedAt) / 1000000L * (long) (format.getFrameRate() * frame)
						/ 1000L;
				int n = (int) Math.min(len - done, due - bytesRead);
				n -= n % frame;
				if (n <= 0) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						break;
					}
					continue;
				}
				int got = fill(b, off + done, n);
				done += got;
				bytesRead += got;
			}
			return done;
		}

		/** file bytes while there are any, then zeros */
		private int fill(byte[] b, int off, int n) {
			int got = 0;
			if (audio != null) {
				try {
					got = Math.max(0, audio.read(b, off, n));
				} catch (IOException e) {
					got = 0;
				}
				got -= got % format.getFrameSize();
			}
			if (got < n) {
				java.util.Arrays.fill(b, off + got, off + n, (byte) 0);
			}
			return n;
		}

		public void start() {
			if (isOpen() && !running) {
				startedAt = System.nanoTime() - bytesRead * 1000000000L
						/ (long) (format.getFrameRate() * format.getFrameSize());
				running = true;
				notifyListeners(LineEvent.Type.START);
			}
		}

		public void stop() {
			if (running) {
				running = false;
				notifyListeners(LineEvent.Type.STOP);
			}
		}

		public void drain() {
		}

		/**
		 * Discards nothing, unlike TargetDataLine.flush: bytes the clock has already made due are
		 * still delivered by the next read.
		 */
		public void flush() {
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always 0, though read would return the bytes already due without blocking; a real
		 * TargetDataLine reports that count here.
		 */
		public int available() {
			return 0;
		}

		public int getFramePosition() {
			return (int) getLongFramePosition();
		}

		public long getLongFramePosition() {
			return bytesRead / format.getFrameSize();
		}

		public long getMicrosecondPosition() {
			return (long) (getLongFramePosition() * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}
	}

	static AudioFormat fileFormat(File file) {
		try {
			return AudioSystem.getAudioFileFormat(file).getFormat();
		} catch (IOException | UnsupportedAudioFileException e) {
			throw new IllegalStateException("microphone stand-in cannot read " + file, e);
		}
	}

	/** open state, listeners and (no) controls shared by the mixer and the line */
	abstract static class BasicLine implements Line {
		private final Line.Info info;
		private final List<LineListener> listeners = new ArrayList<LineListener>();
		private boolean open;

		BasicLine(Line.Info info) {
			this.info = info;
		}

		public Line.Info getLineInfo() {
			return info;
		}

		public void open() throws LineUnavailableException {
			setOpen(true);
		}

		public void close() {
			setOpen(false);
		}

		void setOpen(boolean open) {
			if (this.open != open) {
				this.open = open;
				notifyListeners(open ? LineEvent.Type.OPEN : LineEvent.Type.CLOSE);
			}
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException("no controls");
		}

		public synchronized void addLineListener(LineListener listener) {
			listeners.add(listener);
		}

		public synchronized void removeLineListener(LineListener listener) {
			listeners.remove(listener);
		}

		void notifyListeners(LineEvent.Type type) {
			List<LineListener> copy;
			synchronized (this) {
				copy = new ArrayList<LineListener>(listeners);
			}
			for (LineListener l : copy) {
				l.update(new LineEvent(this, type, AudioSystem.NOT_SPECIFIED));
			}
		}
	}
}
