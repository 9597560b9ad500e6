/*
 * Opens a serial connection to the sensor on the given interface and, if that works, starts a
 * continuous reading thread for it. It also supplies the header lines that describe the logged
 * columns. The constructor combines an XsensIO port, an MTData template on the default DataConfig
 * and an XsensStrategy into a ContinuousAgent, then hands it to SensorManager. If this fails,
 * agent stays null, initializationSuccessful reports false and getAdditionalLines returns an empty
 * list.
 */
package at.ixdavan.bauinf.sensor.xsens;

import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.sensor.ContinuousAgent;
import at.ixdavan.bauinf.sensor.SensorId;
import at.ixdavan.bauinf.sensor.SensorInitializer;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.sensor.SensorType;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.sensor.xsens.data.DataElement;
import at.ixdavan.bauinf.utils.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class XsensInitializer implements SensorInitializer
{
    private static final Logger log = Logger.getLogger(XsensInitializer.class);
    
    private AbstractSensorAgent agent = null;

    private MTData cmd = null;
    
    public XsensInitializer(String iface)
    {
        XsensIO io = null;
        try
        {
            io = new XsensIO();
            io.openPort(iface);
            cmd = new MTData(DataConfig.getDefaultInstance());
            XsensStrategy strategy = new XsensStrategy();
            SensorId sensorId = new SensorId(SensorType.XSENS, iface);
            agent = new ContinuousAgent(io, sensorId, cmd, strategy, SensorManager.IMU_CHUNK_SIZE);
            
            SensorManager.startSensorThread(agent);
        }
        catch(IOException e)
        {
            // An IOException leaves no agent, so callers see initializationSuccessful() as false;
            // the port is closed if it was created.
            agent = null;
            if(io != null)
            {
                io.close();
            }
            log.error("error during opening serial port to sensor", e);
        }
    }

    @Override
    public AbstractSensorAgent getAgent()
    {
        return agent;
    }

    @Override
    public List<String> getAdditionalLines()
    {
        List<String> lines = new ArrayList<String>();
        
        if(initializationSuccessful())
        {
            DataConfig config = cmd.getDataConfig();
            lines.add("# Xsens " + config.toString());
            lines.add("# CONFIGURATION_ID=" + config.CONFIGURATION_ID);

            // Descriptions are joined by tabs in DATA_FILE_ORDER, the same order MTData uses for
            // its data array, so the headings line up with the sample columns; when assertions are
            // enabled, each description is checked to have doubleValues() - 1 separators.
            StringBuilder buf = new StringBuilder("# ");
            for(DataElement element : config.DATA_FILE_ORDER)
            {
                String description = element.getValueDescription();
                assert StringUtil.countOccurences(description, "\\t") == element.doubleValues() - 1;
                buf.append(description).append('\t');
            }
            // Drops the trailing tab; with an empty DATA_FILE_ORDER it drops the space instead,
            // leaving just "#".
            buf.setLength(buf.length() - 1);
            lines.add(buf.toString());
        }
        
        return lines;
    }

    @Override
    public boolean initializationSuccessful()
    {
        return agent != null;
    }

}
