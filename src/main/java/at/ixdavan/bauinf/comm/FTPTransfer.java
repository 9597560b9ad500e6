package at.ixdavan.bauinf.comm;

import java.io.File;
import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * Transfers files to a server using the console FTP client.
 */
public class FTPTransfer {

	private static final Logger log = Logger.getLogger(FTPTransfer.class);

	private String host;
	private String user;
	private String password;

	public FTPTransfer(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;

		// Fails fast: both bash and ftp must run and exit with status 0, or the constructor
		// throws.
		boolean testBashAndFtp = executeScript("/bin/bash", "#!/bin/sh\nexit 0\n", null);
		// "quit" on standard input makes ftp exit without connecting.
		testBashAndFtp = testBashAndFtp && executeScript("ftp", "quit\n", null);

		if (!testBashAndFtp) {
			throw new RuntimeException("bash script or console ftp functionality not available");
		}
	}

	/**
	 * uploads a file to the transfer server given initially
	 * 
	 * @param file
	 *            to upload
	 * @return true if upload ended successfully
	 */
	public boolean transferFile(File file) {
		boolean ok;
		// Runs in the file's directory so the script can put it by bare name; a file without a
		// parent uses the process's current directory.
		ok = this.executeScript("/bin/bash", createScript(file), file.getParentFile());
		if (!ok) {
			log.error("could not transfer file: " + file);
		}
		return ok;
	}

	/**
	 * Runs the given script
	 * 
	 * @param command
	 *            or interpreter like /bin/bash
	 * @param script
	 *            passed to the command's standard input
	 * @param workingDirectory
	 *            execution directory for the script
	 * @return false if anything failed
	 */
	private boolean executeScript(String command, String script, File workingDirectory) {
		boolean ok = false;
		try {
			// The script goes to the command's standard input, not its arguments.
			Process process = Runtime.getRuntime().exec(command, null, workingDirectory);
			PrintStream outCommand = new PrintStream(process.getOutputStream());
			outCommand.print(script);
			outCommand.flush();
			process.waitFor();
			int returnCode = process.exitValue();

			outCommand.close();

			if (returnCode == 0) {
				ok = true;
			} else {
				ok = false;
			}
		} catch (Exception e) {
			log.error("could not execute script with: " + command, e);
		}
		return ok;
	}

	/**
	 * Creates an FTP transfer script
	 * 
	 * @param file
	 * @return the script uploading the file
	 */
	private String createScript(File file) {
		// Values sit inside single quotes; quote turns o'k into o'\''k, which the shell reads back
		// as o'k. ftp -n skips auto-login so USER and PASS are sent via quote commands.
		String script = "#!/bin/bash\n" + //
				"HOST='" + quote(this.host) + "'\n" + "USER='" + quote(this.user) + "'\n" + //
				"PASSWD='" + quote(this.password) + "'\n" + "FILE='" + quote(file.getName()) + "'\n" + "" + "ftp -n $HOST <<END_SCRIPT\n" + //
				"quote USER $USER\n" + "quote PASS $PASSWD\n" + "put $FILE\n" + //
				"quit\n" + //
				"END_SCRIPT\n" + //
				"exit $?\n";
		return script;
	}

	// escapes single quotes for use inside a single-quoted shell string
	private static String quote(String value) {
		// null passes through, and concatenation then writes the text "null".
		return value == null ? null : value.replace("'", "'\\''");
	}

}
