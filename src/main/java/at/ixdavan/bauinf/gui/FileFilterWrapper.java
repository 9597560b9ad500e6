package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.io.NamedFileFilter;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * JFileChooser needs a FileFilter instance which is not compatible to Java's build in FileFilter.
 * FileFilterWrapper does the "translation".
 */
public class FileFilterWrapper extends FileFilter {

    private java.io.FileFilter filter;
    private String description = "...";

    /**
     * Constructor to accept app specific filters.
     *
     * @param filter file filter to wrap
     * @param description description of the filter
     */
    public FileFilterWrapper(java.io.FileFilter filter, String description){
        this.filter = filter;
        this.description = description;
    }

    /**
     * Constructor to accept NamedFileFilter implementations.
     * Desciption is taken from filter.
     *
     * @param namedFilter filter to wrap
     */
    public FileFilterWrapper(NamedFileFilter namedFilter){
        // The description is read once, when the wrapper is built.
        this(namedFilter, namedFilter.getDescription());

    }

    /**
     * Directories are always accepted so the chooser can still navigate into them.
     */
    @Override
    public boolean accept(File f) {
        return f.isDirectory() || filter.accept(f);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
