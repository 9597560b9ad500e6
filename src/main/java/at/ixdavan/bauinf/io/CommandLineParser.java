package at.ixdavan.bauinf.io;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Parses parameter-related command line strings of file paths, regarding any
 * filenames of files containing default parameter settings
 */
public class CommandLineParser
{

    private static final Logger log = Logger.getLogger(CommandLineParser.class);
    /**
     * Strips whitespace around '=': "a = b" becomes "a=b".
     */
    private final String PARAM_REGEX = "\\s*=\\s*";
    private final String WHITESPACES = "\\s+";
    private final String SPLITTER = "=";
    private final String PARAM_FILE_PATH = "param_file";
    /**
     * list that will contain the commandline params each of them regexed
     */
    private ArrayList<String> params;

    /**
     * parses the given command line string array and places the parameters in the
     * list params
     * 
     * @param arguments
     *            the given command line string array
     * 
     */
    public CommandLineParser(String[] arguments)
    {
        this.params = new ArrayList<String>();
        parseInputParams(arguments);
    }

    /**
     * No arguments on command line are default here, so we just prepare empty
     * list for params.
     * 
     */
    public CommandLineParser()
    {
        this(new String[0]);
    }

    /**
     * In this method the command line arguments will be retrieved, extended
     * with the arguments from a param file and ordered in the list
     * params regarding their occurrence
     */
    private void parseInputParams(String[] args)
    {
        // The param file is only looked up when arguments exist. With none, params stays empty.
        if (args.length > 0)// if there are any command line arguments
        {
            String arguments = "";

            // Arguments are joined with single spaces so values split by the shell can be
            // rejoined. For example, ["path=My", "Docs"] becomes "path=My Docs".
            for (int count = 0; count < args.length; count++)
            {
                if (arguments.equals(""))
                {
                    arguments += args[count];
                }
                else
                {
                    arguments += " " + args[count];
                }
            }
            // remove multiple consecutive white spaces and white spaces around '='
            arguments = formatString(arguments);

            addParamsToList(arguments);

            // At the end it is checked if there is a param file given
            String paramFilePath = getConfigPath(PARAM_FILE_PATH);

            if (paramFilePath != null)
            {
                // the params in the param file are appended after the
                // settings given by command line
                readParamsFromFile(paramFilePath);
            }
        }
    }

    /**
     * Splits the arguments into parameters of the form key=value. Fragments
     * without '=' are appended to the previous parameter, a '#' skips the
     * following fragment.
     * 
     * @param arguments
     *            which has to be added to the list params
     **/
    private void addParamsToList(String arguments)
    {
        // Splitting on a single space works because formatString has already collapsed all
        // whitespace.
        String[] argumentArray = arguments.split(" ");
        boolean skip = false;

        for (String param : argumentArray)
        {
            if (skip)
            {
                skip = false;
            }
            else
            {
                if (!param.contains("="))
                {
                    // A standalone "#" drops the next fragment: "a=1 # b=2 c=3" gives [a=1, c=3].
                    if (param.equals("#"))
                    {
                        skip = true;
                    }
                    else if (params.isEmpty())
                    {
                        log.warn("Ignoring fragment without a preceding parameter: " + param);
                    }
                    else
                    {
                        // A fragment without '=' continues the previous parameter's value:
                        // "title=My Plan" stays one entry.
                        String fragment = params.get(params.size() - 1);
                        params.remove(params.size() - 1);
                        fragment += " " + param;
                        params.add(fragment);

                    }
                }
                else
                {
                    params.add(param);
                }
            }
        }
    }

    /**
     * Reads in parameters stored in a file (typically a param file) and
     * appends them to the "params" list
     * 
     * @param paramFilePath
     *            whole path (inclusive filename) of the file from which the
     *            parameters will be read
     */
    private void readParamsFromFile(String paramFilePath)
    {
        String fileParams = "";

        try
        {
            BufferedReader buf = new BufferedReader(new FileReader(paramFilePath));

            String newline;
            while ((newline = buf.readLine()) != null)
            {
                // Each line is prefixed with a space, so line breaks act as separators and a value
                // may continue on the next line.
                fileParams += " " + newline;
            }

            buf.close();
        }
        catch (FileNotFoundException fnfe)
        {
            log.error("Could not read file containing parameters to be " + "overwritten", fnfe);
        }
        catch (IOException ioe)
        {
            log.error("Error occured while reading from parameters to be " + "overwritten file", ioe);
        }

        // removes multiple consecutive white spaces and white spaces around '='
        fileParams = formatString(fileParams).trim();
        if (!fileParams.isEmpty())
        {
            // put all params from the file into the list params
            addParamsToList(fileParams);
        }
        else
        {
            log.warn("File with params to be overwritten is empty");
        }
    }

    /**
     * @return an ArrayList, which contains params from the command line
     *         and from the param file
     */
    public ArrayList<String> getCmdLineParameter()
    {
        return params;
    }

    /**
     * A private method that allows formatting String stringTobeFormatted
     * regarding this class specific needs. E.g. removes multiple consecutive
     * whitespaces and white spaces around '='
     * 
     * @param stringTobeFormatted
     *            the given String to be formatted
     * @return the String's format regarding this classes specific needs
     */
    private String formatString(String stringTobeFormatted)
    {
        // Replaces white space(s)/tab(s) around = with 0 white space(s)
        stringTobeFormatted = stringTobeFormatted.replaceAll(PARAM_REGEX, SPLITTER);
        // Replaces white space(s)/tab(s) with 1 white space
        return stringTobeFormatted.replaceAll(WHITESPACES, " ");
    }

    /**
     * @param configType
     *            the name of the parameter, e.g. param_file
     * @return the value of the last commandline parameter associated
     *         with configType
     */
    public String getConfigPath(String configType)
    {
        String path = null;

        for (String param : params)
        {
            // Only the key before the first '=' is compared. The last match
            // wins, so for later callers a value from the param file beats the command line.
            int eq = param.indexOf(SPLITTER);
            if (eq >= 0 && param.substring(0, eq).equals(configType))
            {
                // Takes the text after the first '=': "a=b=c" yields "b=c".
                path = param.substring(eq + 1);
            }
        }
        return (path == null) ? null : path;
    }
}
