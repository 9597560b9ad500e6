/*
 * Validates DOM documents against the XML schema read from the ips.xsd resource next to this
 * class. getSchema builds the compiled Schema on first use and shares it across all instances.
 * Each isValid call creates its own Validator from that schema, logs a schema violation as a
 * warning, and returns false for it.
 */
package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.i14y.IPSValidator;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * {@link IPSValidator} that validates against the IPS XML schema (ips.xsd, shipped next to this
 * class) using the JRE's javax.xml.validation.
 */
public class SchemaBasedValidator implements IPSValidator {

	private static final Logger log = Logger.getLogger(SchemaBasedValidator.class);
	private static final String SCHEMA_RESOURCE = "ips.xsd";

	private static Schema schema;

	/**
	 * The method is synchronized, so concurrent first calls compile the schema only once. If
	 * loading throws, the field stays null and the next call tries again.
	 */
	private static synchronized Schema getSchema() throws SAXException {
		if (schema == null) {
			URL schemaUrl = SchemaBasedValidator.class.getResource(SCHEMA_RESOURCE);
			if (schemaUrl == null) {
				// A missing resource is a setup error, not an invalid document, so it is thrown
				// instead of returning false.
				throw new IllegalStateException("IPS schema " + SCHEMA_RESOURCE + " not found on classpath");
			}
			SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			schema = factory.newSchema(schemaUrl);
		}
		return schema;
	}

	@Override
	public boolean isValid(Document document) throws Exception {
		Validator validator = getSchema().newValidator();
		boolean valid = true;
		try {
			validator.validate(new DOMSource(document));
		} catch (SAXException e) {
			// The default error handler stops at the first error
			log.warn("IPS schema violation: " + e.getMessage());
			// Only a SAXException counts as invalid; other failures, such as an IOException,
			// propagate to the caller.
			valid = false;
		}
		return valid;
	}
}
