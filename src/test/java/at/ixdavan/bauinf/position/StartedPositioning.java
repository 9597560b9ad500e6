package at.ixdavan.bauinf.position;

import at.ixdavan.bauinf.sensor.AbstractDataTransformation;
import at.ixdavan.bauinf.sensor.AbstractSensorAgent;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.ObserverManager2;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Asks the program's own objects whether positioning has fully started for a consumer, so that a
 * test sends its sensor data only once none of it can be lost.
 */
public final class StartedPositioning {

	private StartedPositioning() {
	}

	/**
	 * Whether the newest producer hands its positions to the consumer and its thread already takes
	 * the data of its sensor.
	 */
	public static boolean reaches(PositionConsumer consumer) {
		List<PositionProducer> producers = CompCtrl.getPosProducerManager().getProducers();
		if (producers.isEmpty() || !(producers.get(producers.size() - 1) instanceof AbstractDataTransformation)) return false;
		AbstractDataTransformation newest = (AbstractDataTransformation) producers.get(producers.size() - 1);
		List<?> consumers = field(ObserverManager2.class, "observers", newest.getConsumerManager());
		List<?> channels = field(AbstractSensorAgent.class, "consumerChannels",
				field(AbstractDataTransformation.class, "dataProvider", newest));
		synchronized (channels) {
			return consumers.contains(consumer) && !channels.isEmpty();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Class<?> owner, String name, Object of) {
		try {
			Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
