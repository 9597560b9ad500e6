package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.player.TimedData;
import at.ixdavan.bauinf.player.TimedDataConsumer;
import at.ixdavan.bauinf.player.TimedDataParser;
import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.JitterUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;

import org.apache.log4j.Logger;

public class GenericSampleParser implements TimedDataParser
{
    /**
     * Identifiziert Zeilen als Kommentarzeilen und wird stark in
     * {@link GenericSampleParser} eingesetzt.
     */
    public static final String COMMENT_START = "#";

    private static final Logger log = Logger.getLogger(GenericSampleParser.class);

    private JitterUtil jitterTest = new JitterUtil();

    private TimedDataConsumer consumer;
    
    private Method fileToCommandMethod;

    /**
     * Erstellt einen neuen GenericSampleParser. Die geparsten Daten werden
     * mit dem Consumer als Callback versehen.
     * 
     * @param c
     *            Klasse, in der die statische Methode fileToCommandFormat zum
     *            Parsen aufgerufen wird
     * @param consumer
     *            Consumer der als Callback geschickt wird.
     */
    public GenericSampleParser(Class<?> c, TimedDataConsumer consumer)
    {
        this.consumer = consumer;
        
        try
        {
            // The class must offer a public static fileToCommandFormat(double[]). If it is
            // missing, construction fails with an IllegalArgumentException.
            this.fileToCommandMethod = c.getMethod("fileToCommandFormat", new Class[] { double[].class });
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalArgumentException("could not find method needed", e);
        }
    }

    public TimedData parseLine(String line)
    {
        // Mitschrieb-Informationen werden ignoriert
        if(line.startsWith(COMMENT_START))
        {
            return null;
        }

        // Daten spalten
        String[] splitZeile = line.replace(',', '.').split("\t");
        double[] sample = new double[splitZeile.length];
        for(int i = 0; i < sample.length; i++)
        {
            sample[i] = Double.parseDouble(splitZeile[i]);
        }

        // Command bilden
        Command cmd = null;
        
        try
        {
            // The receiver is null because the method is static. The array is wrapped in Object[]
            // so it arrives as one argument.
            cmd = (Command) fileToCommandMethod.invoke(null, new Object[] { sample });
        }
        catch (Exception e)
        {
            log.error("serious error", e);
        }
        
        if(cmd != null)
        {
            /*
             * Die Zeit ist in Sekunden angegeben. Diese Angabe muss
             * in Millisekunden umgerechnet werden
             */
            long time = BigDecimal.valueOf(cmd.getTime()).movePointRight(3).longValue();
            TimedData timed = new TimedData(time, cmd, consumer);
            // The result is not used; the sample is returned either way.
            jitterTest.jitterOk(time);
            return timed;
        }
        else
        {
            return null;
        }
    }

    private void jitterCheck()
    {
        int jitterProblems = this.jitterTest.getJitterProblems();
        if(jitterProblems > 0)
        {
            // An allowed factor of 1.25 is reported as 25%.
            int percentJitter = (int) Math.round((jitterTest.getAllowedJitterFactor() - 1) * 100);
            log.warn(jitterProblems + " samples have too much jitter (> " + percentJitter + "%)");
        }
    }

}
