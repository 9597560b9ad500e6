package at.ixdavan.bauinf.io;

import org.apache.log4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler that logs warnings and (recoverable) errors to a log4j logger instead of
 * printing them; fatal errors are logged and rethrown.
 */
public class ErrorAsLogHandler implements ErrorHandler {

	private final Logger log;

	public ErrorAsLogHandler(Logger log) {
		this.log = log;
	}

	public void warning(SAXParseException exception) throws SAXException {
		log.warn(describe(exception));
	}

	public void error(SAXParseException exception) throws SAXException {
		log.error(describe(exception));
	}

	public void fatalError(SAXParseException exception) throws SAXException {
		log.fatal(describe(exception));
		throw exception;
	}

	private static String describe(SAXParseException e) {
		return "line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": " + e.getMessage();
	}
}
