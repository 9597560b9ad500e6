package at.fhj.ways4all.navcom.routing;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Keeps a route reply in a private file of the app (Context.openFileOutput/openFileInput) and
 * gives its XML as a DOM document.
 */
public class RoutingFileHandler {

	private static final String TAG = "RoutingFileHandler";

	private Context context;
	private String fileName;
	private String fileData = "";

	public RoutingFileHandler(Context context) {
		this.context = context;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	public String getFileData() {
		return fileData;
	}

	/**
	 * Replaces the file with the data, UTF-8 encoded. A failure is only logged.
	 */
	public void saveFile() {
		try {
			OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(fileData == null ? new byte[0] : fileData.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot save " + fileName, e);
		}
	}

	/**
	 * Reads the whole file into the data; a missing or unreadable file leaves it empty.
	 */
	public void loadFile() {
		fileData = "";
		try {
			InputStream in = context.openFileInput(fileName);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			try {
				while ((n = in.read(buffer)) > 0) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			fileData = bytes.toString("UTF-8");
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + fileName + ": " + e);
		}
	}

	/**
	 * True when the data is an XML document; an error text saved in place of a reply is not.
	 */
	public boolean isFileOK() {
		return getXml() != null;
	}

	/**
	 * The data parsed as XML, or null when it is none.
	 */
	public Document getXml() {
		if (fileData == null || fileData.length() == 0) {
			return null;
		}
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Not XML is an answer here, not an error to print.
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new ByteArrayInputStream(fileData.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}
}
