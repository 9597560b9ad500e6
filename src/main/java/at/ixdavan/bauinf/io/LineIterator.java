/*
 * Iterates over the lines of a text file, either reading every line into memory when it is built
 * (caching) or reading one line ahead on demand (direct). The public methods hand off to the
 * implementation chosen in the constructor, and the wrapper counts the lines handed out. The
 * direct variant closes its reader when readLine returns null, and close releases it earlier for
 * callers that stop partway.
 */
package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator, which iterates on String lines of an given read file.
 *
 */
public class LineIterator implements Iterator<String> {

	/**
	 * I/O errors while opening the file, or while reading it all in caching mode, surface from
	 * here as RuntimeException.
	 */
	public LineIterator(File f, boolean caching) {
		if (caching)
			this.iterator = new CashingIterator(f);
		else
			this.iterator = new DirectIterator(f);
		this.information = "LineIterator: " + f;
	}

	/**
	 * creates iterator with default caching.
	 *
	 * @param f file to read
	 */
	public LineIterator(File f) {
		this(f, true);
	}

	private int lineCount = 0;
	private LineIteratorImpl iterator;

	@Override
	public boolean hasNext() {
		return iterator.hasNextLine();
	}

	@Override
	public String next() {
		lineCount++;
		return iterator.nextLine();
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	private final String information;

	@Override
	public String toString() {
		return information;
	}

	/**
	 * Number of next calls so far, not the number of lines in the file.
	 */
	public int readLines() {
		return lineCount;
	}

	/**
	 * Closes the file of a lazy iterator read only partly; a caching iterator has closed it already.
	 */
	public void close() {
		if (iterator instanceof DirectIterator)
			((DirectIterator) iterator).closeAndSetNullReader();
	}

	private static interface LineIteratorImpl {

		boolean hasNextLine();

		String nextLine();
	}

	private static class DirectIterator implements LineIteratorImpl {

		private String nextLine;
		private BufferedReader bf;

		public DirectIterator(File f) {
			try {
				this.bf = new BufferedReader(new FileReader(f));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public boolean hasNextLine() {
			// At most one line is read ahead and held in nextLine, so repeated hasNextLine calls
			// do not skip lines.
			prepareNextLine();
			return nextLine != null;
		}

		@Override
		public String nextLine() {
			prepareNextLine();
			String returnLine = nextLine;
			if (returnLine == null) {
				throw new NoSuchElementException();
			}
			// Clearing the buffered line makes the next call read a new one.
			nextLine = null;
			return returnLine;
		}

		private void prepareNextLine() {
			// Once the reader is null nothing more is read and nextLine stays null, so hasNextLine
			// returns false.
			if (bf != null && nextLine == null) {
				try {
					nextLine = bf.readLine();
					if (nextLine == null) {
						closeAndSetNullReader();
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		private void closeAndSetNullReader() {
			if (bf != null) {
				try {
					bf.close();
				} catch (IOException e) {
					throw new RuntimeException(e);
				} finally {
					// Nulling the reader in finally stops further reads and repeat closes even if
					// close throws.
					bf = null;
				}
			}
		}

		@Override
		public void finalize() {
			closeAndSetNullReader();
		}
	}

	/**
	 * Caching iterator implementation, which stored the read all lines into an
	 * Collection for faster iteration.
	 *
	 */
	private static class CashingIterator implements LineIteratorImpl {

		private Iterator<String> lineIterator;

		/**
		 * Reads the whole file eagerly, so memory use grows with file size and the file is already
		 * closed before the first line is returned.
		 */
		public CashingIterator(File f) {
			List<String> lines = new ArrayList<String>();
			try {
				BufferedReader bf = new BufferedReader(new FileReader(f));
				String line;
				while ((line = bf.readLine()) != null) {
					lines.add(line);
				}
				bf.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			lineIterator = lines.iterator();
		}

		@Override
		public boolean hasNextLine() {
			return lineIterator.hasNext();
		}

		@Override
		public String nextLine() {
			return lineIterator.next();
		}
	}
}
