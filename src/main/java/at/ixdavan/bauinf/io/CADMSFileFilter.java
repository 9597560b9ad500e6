package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * a FileFilter for CADMS files (typically ending in .xml) and multi floor CADMS
 * description files (.txt files staring with a particular first line, the
 * filenames of the single floor description files appear in successive lines)
 */
public class CADMSFileFilter extends XmlFileFilter
{

    public static final String MULTI_FLOOR_FILE_FIRST_LINE = "multiple floorplan description file";
    private static final Logger log = Logger.getLogger(CADMSFileFilter.class);

    /**
     * Constructor
     */
    public CADMSFileFilter()
    {
        super("fmxml", "CADMS Files (*.xml, *.txt)");
    }

    @Override
    public boolean accept(File f)
    {
        // XML files are accepted by the superclass. Only otherwise is a .txt file opened to check
        // its first line.
        boolean accept = super.accept(f);

        if (!accept)
        {
            // The suffix check is case-sensitive, so ".TXT" is not matched.
            if (f.getName().endsWith(".txt"))
            {
                try
                {
                    FileReader fr = new FileReader(f);
                    BufferedReader br = new BufferedReader(fr);

                    String line = br.readLine();

                    // An empty file leaves accept false.
                    if (line != null)
                    {
                        if (line.startsWith(MULTI_FLOOR_FILE_FIRST_LINE))
                        {
                            accept = true;
                        }
                        else
                        {
                            accept = false;
                        }
                    }
                    br.close();
                }
                catch (IOException e)
                {
                    // An unreadable file is rejected; only the error is logged.
                    log.error("could not read file", e);
                }
            }
        }
        return accept;
    }
}
