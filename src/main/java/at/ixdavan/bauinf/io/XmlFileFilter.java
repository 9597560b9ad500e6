/*
 * Accepts files whose name ends in ".xml" and whose XML root element name equals the configured
 * name, and supplies a description for file choosers. The inner SAX handler reads only the root
 * element. Its startElement records the name and throws a marker exception, which getRootNode
 * recognises by its message and turns into the result, so the rest of the document is never
 * parsed.
 */
package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlFileFilter implements NamedFileFilter {
	private static final Logger log = Logger.getLogger(XmlFileFilter.class);
	private RootNodeParser parser = new RootNodeParser();
	private String acceptedRootNodeName = "";
	private String fileDescription = "*.xml";

	public XmlFileFilter(String acceptedRootNodeName, String fileDescription) {
		this.acceptedRootNodeName = acceptedRootNodeName;
		this.fileDescription = fileDescription;
	}

	public boolean accept(File f) {
		boolean accept = f.getName().endsWith(".xml");
		// Short-circuit: the file is only opened and parsed when the extension matches, and the
		// check is case-sensitive, so "plan.XML" is rejected.
		return accept && acceptedRootNodeName.equals(parser.getRootNode(f));
	}

	public String getDescription() {
		return fileDescription;
	}

	/**
	 * Used to read the name of the root node of an XML file.
	 *
	 */
	private class RootNodeParser extends DefaultHandler {
		private static final String ABORT_EXCEPTION_MSG = "stop parsing document";
		private String lastRootFound = "";
		private SAXParser parser;

		public RootNodeParser() {
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// do not resolve external entities or DTDs
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				this.parser = factory.newSAXParser();
			} catch (Exception e) {
				// Creating the filter fails if the platform's parser does not support any of these
				// features.
				throw new RuntimeException(e);
			}
		}

		/**
		 *
		 * @param f
		 * @return XML root node of the Document or empty String
		 */
		public synchronized String getRootNode(File f) {
			// Synchronized because the single parser and lastRootFound are shared by every call on
			// this filter.
			String returnName = "";
			try (FileInputStream fileStream = new FileInputStream(f)) {
				InputSource inputSource = new InputSource(fileStream);
				parser.parse(inputSource, this);
			} catch (Exception e) {
				if (e instanceof SAXException && ABORT_EXCEPTION_MSG.equals(e.getMessage())) {
					returnName = lastRootFound;
				} else {
					log.error("error while reading first node from " + f.getAbsolutePath(), e);
				}
			} finally {
				// Reset so the same parser can be reused for the next file, even after the
				// deliberate abort.
				parser.reset();
			}
			return returnName;
		}

		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			lastRootFound = qName;
			// Thrown on the first element, which is the root, to stop parsing at once.
			throw new SAXException(ABORT_EXCEPTION_MSG);
		}
	}
}
