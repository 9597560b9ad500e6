package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.IPSNodeType;

/**
 * a FileFilter for IPS floor plan files (.xml files with the root element "region")
 */
public class IPSFileFilter extends XmlFileFilter {

	public IPSFileFilter() {
		super(IPSNodeType.REGION.toString(), "IPS Files (*.xml)");
	}
}
