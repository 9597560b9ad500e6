/*
 * Turns a command into one tab-separated line of the values from commandToFileFormat, whose first
 * value is treated as the timestamp.
 */
package at.ixdavan.bauinf.sensor;

import at.ixdavan.bauinf.utils.Prefs;

public abstract class SampleLogStrategy implements ImmediateProcessingStrategy {
	private final boolean LOG_WITH_SYSTEM_TIME = Prefs.getBoolean("log_with_system_time", false);
	private double firstLoggedTime = -1d;
	
	@Override
	public String createSampleFileString(Command cmd) {
		double[] outData = commandToFileFormat(cmd);
		
		if(!LOG_WITH_SYSTEM_TIME) {
			if (firstLoggedTime < 0d) {
				// Subtracts the first logged command's getTime from element 0: a first time of
				// 1000.5 turns a later 1002.0 into 1.5.
				firstLoggedTime = cmd.getTime();
			}
			
			double[] tmpData = new double[outData.length];
			System.arraycopy(outData, 0, tmpData, 0, outData.length);
			outData = tmpData;
			
			//normalize timestamps
			outData[0] -= firstLoggedTime;	
		}
				
		StringBuilder buf = new StringBuilder(outData.length*4);
		for (int i = 0; i < outData.length; i++) {
			buf.append(outData[i]);
			buf.append('\t');
		}
		// Drops the trailing tab, so at least one value is required.
		buf.deleteCharAt(buf.length()-1);
		
		return buf.toString();
	}
	
	protected abstract double[] commandToFileFormat(Command cmd);
}
