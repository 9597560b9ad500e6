/*
 * Turns one text line into a TimedData; the DUMMY parser returns null for every line.
 */
package at.ixdavan.bauinf.player;

public interface TimedDataParser {

	public static final TimedDataParser DUMMY = new TimedDataParser() {
		@Override
		public TimedData parseLine(String line) {
			return null;
		}
	};
	
	
	public TimedData parseLine(String line);
}
