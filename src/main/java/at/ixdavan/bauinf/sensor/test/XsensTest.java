/*
 * Manual hardware check that configures log4j from the configured properties file and logs the
 * number and names of the serial ports. It then opens /dev/ttyUSB0 and polls the Xsens device
 * 10000 times with one data command, printing each converted sample as a space-separated line.
 * Finally it closes the port and exits.
 */
package at.ixdavan.bauinf.sensor.test;

import at.ixdavan.bauinf.sensor.SerialSensorIO;
import at.ixdavan.bauinf.sensor.xsens.DataConfig;
import at.ixdavan.bauinf.sensor.xsens.XsensIO;
import at.ixdavan.bauinf.sensor.xsens.cmd.MTData;
import at.ixdavan.bauinf.utils.ConfigReader;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class XsensTest
{
	private static final Logger log = Logger.getLogger(XsensTest.class);
	
	public static void main(String[] args) throws IOException
	{
		PropertyConfigurator.configure(ConfigReader.getProperties(Prefs.getLoggingConfigFile()));
		
		List<String> portList = SerialSensorIO.getSerialPorts();
	    
		log.info("serial ports available: " + portList.size());
		Iterator<String> it = portList.iterator();
		while (it.hasNext())
		{
			log.info(it.next());
		}
		
		XsensIO sIO = new XsensIO();
		sIO.openPort("/dev/ttyUSB0");
		
		// The same command object is reused for every request; each execute is followed by
		// converting that command's current data.
		MTData cmd = new MTData(DataConfig.getDefaultInstance());
		
		// The number format follows the default locale for grouping and decimal separator and
		// rounds to at most four fraction digits; for example, 9.812345 prints as 9.8123 in an
		// English locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		
		for (int i=0; i<10000; i++)
		{
			sIO.execute(cmd);
			double[] data = MTData.commandToFileFormat(cmd);
			for (double tmp : data)
			{
				System.out.print(format.format(tmp) + " ");
			}
			System.out.println();
		}
		
		sIO.close();
		System.exit(0);
	}
}
