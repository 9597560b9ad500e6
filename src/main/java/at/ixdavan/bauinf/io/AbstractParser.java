package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Eine Superklasse für parser sie bietet eine einheitliche Schnittstelle für die statische Methode zum
 * Laden der vorhandenen Daten
 * 
 */
public class AbstractParser
{
    /**
     * Liest f ein und ruft für jede Zeile parser.parseLine() auf. Wird consumer nicht null gesetzt, so wird eine
     * Referenz auf den Consumer gesetzt.
     * 
     * @param f
     *            Das zu parsende File
     * @param consumer
     *            Der Consumer, der Referenz auf die geparsten Zeilen erhalten soll
     * @param parser
     *            Der Parser, der verwendet werden soll
     * @return Eine Liste aller geparsten Daten
     */
    public static List<TimedData> load(File f, TimedDataConsumer consumer, TimedDataParser parser)
    {
        // parseLine returns null for lines that carry no data, such as comment lines. Those lines
        // are dropped, so the list can be shorter than the file.
        LineIterator lines = new LineIterator(f);
        List<TimedData> parsedLines = new ArrayList<TimedData>();
        while(lines.hasNext())
        {
            String line = lines.next();
            TimedData dataline = parser.parseLine(line);
            if(dataline != null)
            {
                // Only a given consumer is set. With null, whatever consumer the parser attached
                // is kept.
                if(consumer != null)
                {
                    dataline.setConsumer(consumer);
                }
                parsedLines.add(dataline);
            }
        }

        return parsedLines;
    }

    /**
     * Wrapper zu
     * {@link AbstractParser#load(File, TimedDataConsumer, TimedDataParser)}
     */
    public static List<TimedData> load(File f, TimedDataParser parser)
    {
        return load(f, null, parser);
    }
}
