package at.ixdavan.bauinf.i14y;

import org.w3c.dom.Document;

/**
 * defines a minimal interface that external validators can support in order to validate IPS files
 * against a minimal schema
 * 
 * 
 */
public interface IPSValidator {

  /**
   * 
   * @param document the document to be checked
   * @return is document a valid IPS?
   * @throws Exception when something internally goes wrong..
   */
  boolean isValid(Document document) throws Exception;

}
