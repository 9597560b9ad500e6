package at.ixdavan.bauinf.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A StringUtility class for some special task.
 * 
 * 
 */

public class StringUtil 
{
    /**
     * Converting the first character of every expression in s into large case
     * and only this one.
     * 
     * @param s String where every first character of an expression
     *     will be converted to large case
     * @param onlyFirstWord if true only the first word will be converted to
     *     big case
     * @return the converted String
     */
    public static String toLargeCase(String s, boolean onlyFirstWord)
    {
        // Works on a copy, so the String argument is unchanged; the StringBuilder overload changes
        // its argument in place.
        StringBuilder changed = new StringBuilder(s);
        return toLargeCase(changed, onlyFirstWord).toString();
    }
    
    /**
     * Converting the first character of every expression in s into large case
     * and only this one.
     * 
     * @param s StringBuilder where every first character of an expression
     *     will be converted to large case
     * @param onlyFirstWord if true only the first word will be converted to
     *     big case
     * @return StringBuilder The given StringBuilder s was only modified
     */
    public static StringBuilder toLargeCase(StringBuilder s, 
        boolean onlyFirstWord)
    {
        // Starts as true so the first non-whitespace character is converted. Only characters after
        // whitespace count as word starts: "hello world-wide" becomes "Hello World-wide".
        boolean convertNextChar = true;
        int changes = 0;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (Character.isWhitespace(c))
                convertNextChar = true; // signal to convert char at next pos
            else if (convertNextChar && (!onlyFirstWord || changes < 1))
            {
                s.setCharAt(i, Character.toUpperCase(c));
                changes++;
                convertNextChar = false;
            }
        }
        return s;
    }

    public static boolean parseBoolean(String s)
    {
        boolean result;
        // A null argument throws a NullPointerException, not an IllegalArgumentException.
        if (s.equalsIgnoreCase("true")) { 
            result = true;
        } else if (s.equalsIgnoreCase("false")) { 
            result = false;
        } else { 
            throw new IllegalArgumentException("'" + s + 
                "' does not represent a boolean value");
        }
        
        return result;
    }

    public static int countOccurences(String s, String regex)
    {
        // Matches are counted without overlap: "aa" occurs once in "aaa". An empty regex matches
        // at every position, so it counts 3 in "ab".
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        int count = 0;
        while (m.find())
            count++;
        
        return count;
    }
}
