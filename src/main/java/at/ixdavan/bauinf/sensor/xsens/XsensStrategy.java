/*
 * Marks bad samples invalid and rewrites each MTData sample's TIME column from a 16-bit timer tick
 * count into absolute seconds before logging. The first DISCARDED_SAMPLES samples are invalidated.
 * The first kept sample anchors cycleStartTime to the wall clock, and each later sample adds its
 * tick time to that anchor. The anchor moves forward by one counter cycle whenever the count
 * wraps.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.Command;
import at.ixdavan.bauinf.sensor.SampleLogStrategy;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.cmd.XsensCommand;

import org.apache.log4j.Logger;

public class XsensStrategy extends SampleLogStrategy
{
    /**
     * number of samples at the beginning that are discarded
     */
    public static final int DISCARDED_SAMPLES = 5;

    private static final Logger log = Logger.getLogger(XsensStrategy.class);
    
    /**
     * Wall-clock seconds at which the tick count would have read zero; negative until the first
     * kept sample.
     */
    private double cycleStartTime = -1;
    
    private int lastSampleCount = -1;
    
    private int sampleIndex = 0;

    public XsensStrategy()
    {
    }

    @Override
    protected double[] commandToFileFormat(Command cmd)
    {
        return MTData.commandToFileFormat((MTData) cmd);
    }

    @Override
    public Command firstProcessing(Command cmd)
    {
        if(sampleIndex++ < DISCARDED_SAMPLES)
        {
            cmd.setValid(false);
            log.debug("invalidated sample #" + (sampleIndex-1));
        }
        else
        {
            MTData mtCmd = (MTData) cmd;
            DataConfig dataConfig = mtCmd.getDataConfig();
            // Ticks are 0.01 s, so a count of 250 gives 2.5 s of sensor-local time.
            int sampleCount = (int) Math.round(mtCmd.data[dataConfig.TIME]);
            double sensorLocalTime = sampleCount / 100.0;
            
            if(cycleStartTime < 0)
            {
                double currentTime = System.currentTimeMillis() / 1000.;
                cycleStartTime = currentTime - sensorLocalTime;
                mtCmd.data[dataConfig.TIME] = currentTime;
            }
            else
            {
                // Counts must follow each other modulo 65536, so after 65535 only 0 is accepted;
                // any other jump invalidates the sample, but its time is still computed.
                if(lastSampleCount >= 0
                        && sampleCount != ((lastSampleCount + 1) & 0xffff))
                {
                    cmd.setValid(false);
                    log.error("missing time tick!"
                            + " last=" + lastSampleCount
                            + ","
                            + " current=" + sampleCount);
                }
                
                // A count not above the previous one means the counter wrapped, e.g. 65535 then 0,
                // so the anchor moves forward by 655.36 s.
                if(lastSampleCount >= sampleCount)
                {
                    cycleStartTime += XsensCommand.CYCLE_TIME;
                }
                
                double time = cycleStartTime + sensorLocalTime;
                mtCmd.data[dataConfig.TIME] = time;
            }
            
            lastSampleCount = sampleCount;
        }
        
        return cmd;
    }

}
