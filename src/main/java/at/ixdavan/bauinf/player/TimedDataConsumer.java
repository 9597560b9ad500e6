/*
 * Receives the payload of a TimedData when it is due; DUMMY ignores every payload.
 */
package at.ixdavan.bauinf.player;

public interface TimedDataConsumer {

	public static final TimedDataConsumer DUMMY = new TimedDataConsumer() {
		

		@Override
		public void consume(Object c) {
			// do nothing, dummy
		}
	};
	
	
	public void consume(Object c);
	
}
