package at.ixdavan.bauinf.io;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class that combines multiple {@link FileFilter} instances and makes one big
 * FileFilter out of it. A file is accepted if at least one of the filters
 * accepts it. You can add FileFilters also later.
 */
public class CombinedFileFilter implements FileFilter, NamedFileFilter
{
    /**
     * List of filters to be used
     */
    private List<FileFilter> filters;
    private final String description;

    /**
     * Creates a combined FileFilter instance
     * 
     * @param filters
     *            filters to be added at creation time
     * @param description
     *            description of the filter
     */
    public CombinedFileFilter(List<FileFilter> filters, String description)
    {
        // The given list is used by reference. Later changes to it, including addFilter, are
        // visible through both.
        this.filters = filters;
        this.description = description;
    }

    /**
     * Creates a combined FileFilter instance
     * 
     * @param description
     *            description of the filter
     */
    public CombinedFileFilter(String description)
    {
        filters = new ArrayList<FileFilter>();
        this.description = description;
    }

    /**
     * Adds another filter to the pile
     * 
     * @param filter
     *            filter to be added
     */
    public void addFilter(FileFilter filter)
    {
        filters.add(filter);
    }

    /*
     * (non-Javadoc)
     * @see
     * java.io.FileFilter#accept(java.io.File)
     */
    @Override
    public boolean accept(File pathname)
    {
        // With no filters, accept throws an unchecked exception rather than rejecting the file.
        if (filters == null || filters.isEmpty())
        {
            throw new RuntimeException("No filters available to use for checking");
        }

        // Only the first one has to accept it...
        for (FileFilter filter : filters)
        {
            if (filter.accept(pathname))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

}
