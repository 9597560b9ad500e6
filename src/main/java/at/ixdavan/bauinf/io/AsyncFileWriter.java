package at.ixdavan.bauinf.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A special implementation of {@link Writer} that writes contents to a file asynchronously.
 * All written data is copied into a collecting buffer. As soon as the buffer reaches a threshold, it is handed over
 * to a separate daemon thread which writes it to the file.<br>
 * <br>
 * Calling {@link #flush()} waits until the writing thread has taken the handed-over data and then writes the rest of
 * the collecting buffer directly. {@link #close()} stops the writing thread, waits for it and closes the file.
 */
public class AsyncFileWriter extends Writer implements Runnable
{
	/**
	 * The buffer size of the underlying {@link BufferedWriter}.
	 */
	private static final int BUFFERED_WRITER_SIZE = 8192 * 8;

	/**
	 * A default buffer size.
	 */
	public final static int DEFAULT_BUFFER_THRESHOLD = 50;

	/**
	 * The default name for the writing thread so far no other thread name is defined.
	 */
	public final static String DEFAULT_THREAD_NAME = "File Writer";

	/**
	 * The wait cycles in millisecond used in flush method.
	 */
	private final static long FLUSH_WAIT_CYCLE = 10;

	/**
	 * A logger for exceptions that might raise from threading problemt.
	 */
	private final static Logger log = Logger.getLogger(AsyncFileWriter.class);

	/**
	 * The system dependent line separator.
	 * It is determined by reading system property "line.separator".
	 * In the rare case, some security policies prevent reading the system property, the line separator is
	 * automatically set to be "\n".
	 */
	public final static String LINE_SEPARATOR;
	
	// Determine the line separator from properties
	static
	{
		String lineSeparator;
		try
		{
			// Reading a system property can throw a SecurityException under a security manager.
			// The catch below then falls back to "\n".
			lineSeparator = System.getProperty("line.separator");
		}
		catch(Exception e)
		{
			lineSeparator = "\n";
			log.fatal("Could not get system property 'line.separator'", e);
		}
		LINE_SEPARATOR = lineSeparator;
	}

	/**
	 * This boolean specifies if the file writer (and its buffer thread) is ready for receiving and porccessing data.
	 * If this boolean is false, the file writer is ready to shut down.
	 */
	private boolean continueRunning = true;

	/**
	 * The thread writing the data, so that closing can wait for it.
	 * It is set when the thread is created.
	 */
	private Thread enclosingThread = null;
	
	/**
	 * Data handed over from the collecting buffer that is waiting to be written by the writing thread.
	 * Only the references are copied between those lists, so the collecting buffer is not blocked during the
	 * writing process.
	 * The minimal amount of collected data is defined by {@link #bufferThreshold}.
	 * <b>Note:</b> The initial value is <code>null</code>.
	 */
	private ArrayList<char[]> readyToWriteData = null;

	/**
	 * The collected data that is going to be written asynchronously in a future process.
	 */
	private ArrayList<char[]> collectingBuffer = new ArrayList<char[]>(DEFAULT_BUFFER_THRESHOLD);
	
	/**
	 * Writer for writing data that was asynchronously collected in {@link #collectingBuffer}
	 */
	private final BufferedWriter writer;
	
	/**
	 * When this amount of data chunks is collected, the collected data is handed over to the writing thread.
	 */
	private final int bufferThreshold;

	/**
	 * Creates a new AsyncFileWriter that writes content to <code>file</code>.
	 * The instance can be customized by directly passing the buffer threshold and initial name for the thread
	 * writing content to the file.
	 * @param file A file to write to
	 * @param bufferThreshold A positive but reasonable threshold to let AsyncFileWriter immediately pass content
	 * 	into meta buffer for writing.
	 * @param threadName The initial name for the thread writing content.
	 * @throws IOException If the file cannot be created or anything else fails.
	 */
	public AsyncFileWriter(File file, int bufferThreshold, String threadName) throws IOException
	{
		// The BufferedWriter holds 8192 * 8 = 65536 chars before it writes through to the file.
		writer = new BufferedWriter(new FileWriter(file), BUFFERED_WRITER_SIZE);
		this.bufferThreshold = bufferThreshold;
		// We do not want to get caught into this thread if nobody closes this file writer.
		Thread runner = new Thread(this, threadName);
		// A daemon thread does not keep the JVM alive. If close() is never called, chunks not yet
		// written are lost on exit.
		runner.setDaemon(true);
		this.enclosingThread = runner;
		runner.start();
	}

	/**
	 * Creates a new AsyncFileWriter that writes content to <code>file</code>.
	 * The buffer threshold is set to {@link #DEFAULT_BUFFER_THRESHOLD} and the thread name of the writing data thread
	 * is set to {@link #DEFAULT_THREAD_NAME}.
	 * @param file A file to write to
	 * @throws IOException If the file cannot be created or anything else fails.
	 */
	public AsyncFileWriter(File file) throws IOException
	{
		this(file, DEFAULT_BUFFER_THRESHOLD, DEFAULT_THREAD_NAME);
	}
	
	@Override
	public void run()
	{
		this.enclosingThread = Thread.currentThread();
		// The loop keeps going after close() until the handed-over list is written, so data handed
		// over before close still reaches the file.
		while(continueRunning || readyToWriteData != null)
		{
			if(readyToWriteData != null)
			{
				// The slot is cleared before writing, so addCopyAndNotify can hand over the next
				// batch while this one is being written.
				synchronized(writer)
				{
					List<char[]> tmpList = readyToWriteData;
					readyToWriteData = null;
					writeReadyData(tmpList, writer);
				}
			}
			else
			{
				try
				{
					synchronized(this)
					{
						// Sleeps until addCopyAndNotify or close() notifies. Any wakeup simply
						// re-checks the loop condition.
						if(continueRunning && readyToWriteData == null)
						{
							wait();
						}
					}
				}
				catch(InterruptedException e)
				{
					log.error("This thread should not be interrupted", e);
				}
			}
		}
		// On shutdown, chunks still below the threshold are written here.
		writeReadyData(collectingBuffer, writer);
		log.debug("finish thread");
	}
	
	/* (non-Javadoc)
	 * @see java.io.Writer#write(java.lang.String)
	 */
	public void write(String str)
	{
		write(str, 0, str.length());
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#write(java.lang.String, int, int)
	 */
	public void write(String str, int off, int len)
	{
		// Once close() has started, this write refuses new data with an unchecked exception.
		if(!this.continueRunning)
		{
			throw new RuntimeException("Thread writing data is not running.");
		}
		char[] copy = new char[len];
		str.getChars(off, off + len, copy, 0);
		addCopyAndNotify(copy);
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#write(int)
	 */
	public void write(int c) throws IOException
	{
		char[] copy = new char[] { (char) c };
		addCopyAndNotify(copy);
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#close()
	 */
	public void close() throws IOException
	{
		// The flag is cleared before notifying, so the woken thread sees it and leaves the loop
		// after draining.
		this.continueRunning = false;
		synchronized(this)
		{
			this.notify();
		}
		// wait for finishing the thread is the safest way to flush data when closing the file writer.
		try
		{
			// join() returns only after run() has written all remaining data. Closing the writer
			// before that would make those writes fail.
			this.enclosingThread.join();
		}
		catch(InterruptedException e)
		{
			log.error("Flushing data not successful.", e);
		}
		this.writer.close();
	}

	/* (non-Javadoc)
	 * @see java.io.Writer#flush()
	 */
	public void flush()
	{
		// wait until the writing thread has taken the handed-over data
		while(readyToWriteData != null)
		{
			try
			{
				// Polls every 10 ms until the writing thread has taken the handed-over list.
				Thread.sleep(FLUSH_WAIT_CYCLE);
			}
			catch(InterruptedException e)
			{
				log.error("Interruption of busy waiting...", e);
			}
		}
		// The leftover chunks are written on the calling thread. Clearing the buffer keeps run()
		// from writing them a second time at shutdown.
		if(!collectingBuffer.isEmpty())
		{
			synchronized(this.writer)
			{
				writeReadyData(collectingBuffer, this.writer);
			}
			collectingBuffer.clear();
		}
	}

	/**
	 * The main using method so far this instance can asynchronously write data to the file.
	 * The data chunk is copied immediately, thus the calling thread might change the data *after* returning from
	 * this method.
	 * If {@link #bufferThreshold} data chunks are collected and the writing thread is idle, the collected data is
	 * handed over to the writing thread.
	 */
	@Override
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		char[] copy = new char[len];
		System.arraycopy(cbuf, off, copy, 0, len);
		addCopyAndNotify(copy);
	}
	
	/**
	 * Adds a copied data region to the collecting buffer and hands the collected data over to the writing thread
	 * if the threshold is reached and no other data is waiting to be written.
	 * @param copiedBuf the copied data region
	 */
	private void addCopyAndNotify(char[] copiedBuf)
	{
		// With the threshold at 50, the 50th chunk triggers the hand-over. If the previous batch
		// is still pending, collecting simply continues past 50.
		this.collectingBuffer.add(copiedBuf);
		// Otherwise, this method returns instantly.
		if(this.collectingBuffer.size() >= bufferThreshold && this.readyToWriteData == null)
		{
			this.readyToWriteData = this.collectingBuffer;
			// A new list is created, because the handed-over list is still used by the writing thread.
			this.collectingBuffer = new ArrayList<char[]>(bufferThreshold * 2);
			// notify() needs the monitor held, otherwise it throws IllegalMonitorStateException.
			synchronized(this)
			{
				this.notify();
			}
		}
	}
	
	/**
	 * Writes the contents of the <code>data</code> using the buffered <code>writer</code> and flushes the writer
	 * afterwards.
	 * @param data the data chunks to write
	 * @param writer the writer to write to
	 */
	private final static void writeReadyData(List<char[]> data, BufferedWriter writer)
	{
		// A failing chunk is logged and skipped, so the rest are still written. Callers never see
		// these IOExceptions.
		for(char[] chunk : data)
		{
			try
			{
				writer.write(chunk, 0, chunk.length);
			}
			catch(IOException e)
			{
				log.error("Could not write sample line to file: " + new String(chunk), e);
			}
		}
		try 
		{
			writer.flush();
		} 
		catch (IOException e) 
		{
			log.error("Could not write data to file.", e);
		}
	}
}
