package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.RawPosition;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class provides a parser and loader for position files.
 * The expected format is:
 * <pre>
 * timestamp_in_s x y z
 * </pre>
 * Fields are separated by tabs.
 */
public class PositionFile implements TimedDataParser {

    public static final String COLUMN_DELIMETER = "\t";

    private static final Logger log = Logger.getLogger(PositionFile.class);


    /**
     * Loads a position file.
     * @param f file to load
     * @param consumer consumer of the loaded data
     * @return a list of TimedData
     */
    public static List<TimedData> load(File f, TimedDataConsumer consumer) {
        // Line parsing is done by this class, one call to parseLine per line.
        return AbstractParser.load(f, consumer, new PositionFile());
    }
    
    @Override
	public TimedData parseLine(String line) {
		TimedData lineElement = null;
		
        // This older format is rejected with an exception instead of skipping the line.
        if (line.startsWith("relative:")) {
        	throw new RuntimeException("'relative:' option in position files is no longer supported");
        }
        // String.split drops trailing empty fields, so a line ending in a tab still yields four
        // elements. An empty inner field fails number parsing below.
        String[] elems = line.split(COLUMN_DELIMETER);

        if (elems.length != 4) {
            log.warn("line '" + line + "' does not contain 4 elements separated by tabs: Line skipped");
        } else {
            try {
                RawPosition rawPos = new RawPosition();
                rawPos.timestamp = Double.parseDouble(elems[0]);
                rawPos.x = Double.parseDouble(elems[1]);
                rawPos.y = Double.parseDouble(elems[2]);
                rawPos.z = Double.parseDouble(elems[3]);

                // Seconds are converted to milliseconds and truncated toward zero; e.g. 1.2345 s
                // becomes 1234 ms.
                long time = BigDecimal.valueOf(rawPos.timestamp).movePointRight(3).longValue(); // in ms

                lineElement = new TimedData(time, rawPos, null);
                log.trace("parsed position " + rawPos.toString());
            } catch (NumberFormatException e) {
                log.warn("error while converting line '" + line + "' to numbers: Line skipped", e);
            }
        }
        // Returns null for skipped lines.
        return lineElement;
	}
    

}
