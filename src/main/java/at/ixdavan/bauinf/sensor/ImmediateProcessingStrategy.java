/*
 * Hooks applied to each executed command: firstProcessing may transform it, and
 * createSampleFileString gives its line for a sample file.
 */
package at.ixdavan.bauinf.sensor;

public interface ImmediateProcessingStrategy {
	public Command firstProcessing(Command cmd);
	public String createSampleFileString(Command cmd);
	
	public static final ImmediateProcessingStrategy DO_NOTHING = new ImmediateProcessingStrategy() {
		@Override
		public Command firstProcessing(Command cmd) {
			return cmd;
		}
		
		@Override
		public String createSampleFileString(Command cmd) {
			return cmd.toString();
		}
	};	
}
