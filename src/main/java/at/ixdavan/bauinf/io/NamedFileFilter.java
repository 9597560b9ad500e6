package at.ixdavan.bauinf.io;

import java.io.FileFilter;

/**
 * A file filter with a description shown to the user (e.g. in a file chooser).
 */
public interface NamedFileFilter extends FileFilter {

	/**
	 * @return the description of the accepted files, e.g. "*.xml"
	 */
	String getDescription();
}
