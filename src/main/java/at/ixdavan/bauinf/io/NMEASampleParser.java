/*
 * Turns each line of a recorded NMEA log into a TimedData for the given consumer, stamped with the
 * UTC time of the latest GGA, RMC or GLL sentence seen. Lines starting with # yield null. Plain
 * lines are split on commas; lines with a slash hold a GSV sentence whose further packets follow
 * each slash. lastKnownUtcTime carries the time from line to line, so sentences without a time
 * reuse the last one and results depend on the order lines are passed in.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.gt750gps.GGAElement;
import at.ixdavan.bauinf.sensor.gt750gps.GLLElement;
import at.ixdavan.bauinf.sensor.gt750gps.GSVElement;
import at.ixdavan.bauinf.sensor.gt750gps.NMEACommand;
import at.ixdavan.bauinf.sensor.gt750gps.RMCElement;

import javax.activation.UnsupportedDataTypeException;

public class NMEASampleParser implements TimedDataParser {

    /**
     * Starts at 0, so lines before the first timed sentence are stamped with time 0.
     */
    private double lastKnownUtcTime = 0d;
    private final TimedDataConsumer consumer;


    public NMEASampleParser(TimedDataConsumer consumer) {
        super();
        this.consumer = consumer;
    }

    @Override
    public TimedData parseLine(String line) {
        TimedData result;
        // An empty line has no first character, so charAt throws here.
        if (line.charAt(0) == '#') {
            result = null;
        } else {
            NMEACommand parsedCommand = new NMEACommand();

            try {
                if (line.indexOf("/") == -1) {
                    String[] input = line.split(",");
                    for (int count = 0; count < input.length; count++) {
                        // Empty fields become NaN so that no field passed on to the parser is
                        // empty.
                        if (input[count].equals(""))
                            input[count] = "NaN";
                    }
                    parsedCommand.setData(NMEACommand.parseLine(input));
                } else {
                    String[] gsvElements = line.split("/");
                    String[] input = gsvElements[0].split(",");
                    for (int count = 0; count < input.length; count++) {
                        if (input[count].equals(""))
                            input[count] = "NaN";
                    }
                    // The first slash-separated part is the GSV header; each later part goes to
                    // addNewPacket as an extra packet.
                    GSVElement elem = (GSVElement) NMEACommand.parseLine(input);
                    for (int count = 1; count < gsvElements.length; count++) {
                        input = gsvElements[count].split(",");
                        for (int cmdCount = 0; cmdCount < input.length; cmdCount++) {
                            if (input[cmdCount].equals(""))
                                input[cmdCount] = "NaN";
                        }
                        elem.addNewPacket(input);
                    }
                    parsedCommand.setData(elem);
                }
            } catch (UnsupportedDataTypeException e) {
                // An unknown sentence leaves the command without data; it is still wrapped in
                // TimedData with the last known time.
                System.out.println("Unknown NMEA Command");
            }

            if (parsedCommand.getDataElement() instanceof GGAElement) {
                lastKnownUtcTime = ((GGAElement) parsedCommand.getDataElement()).UTC_TIME;
            } else if (parsedCommand.getDataElement() instanceof RMCElement) {
                lastKnownUtcTime = ((RMCElement) parsedCommand.getDataElement()).UTC_TIME;
            } else if (parsedCommand.getDataElement() instanceof GLLElement) {
                lastKnownUtcTime = ((GLLElement) parsedCommand.getDataElement()).UTC_TIME;
            }
            long utcInMillis = utcHoursToMilliseconds(lastKnownUtcTime);

            result = new TimedData(utcInMillis, parsedCommand, consumer);
        }
        return result;
    }

    /**
     * Converts from hhmmss.xx format to milliseconds
     *
     * @param utcTime
     * @return
     */
    private long utcHoursToMilliseconds(double utcTime) {
        // Example: 123456.5 gives 500 ms, 56 s, 34 min and 12 h, so 45296500 ms. A NaN time casts
        // to 0 in both integer casts and gives 0.
        int utcTimeRoundedDown = (int) Math.floor(utcTime);
        int milliSeconds = (int) ((utcTime - utcTimeRoundedDown) * 1000);
        int seconds = utcTimeRoundedDown % 100;
        int minutes = ((utcTimeRoundedDown - seconds) / 100) % 100;
        int hours = (((utcTimeRoundedDown - seconds) / 100 - minutes) / 100) % 100;
        return seconds * 1000 + milliSeconds + 60000 * minutes + 3600000 * hours;
    }
}
