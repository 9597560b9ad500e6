package at.ixdavan.bauinf.sync;

import at.ixdavan.bauinf.position.PositionConsumer;
import at.ixdavan.bauinf.position.PositionConsumerManager;
import at.ixdavan.bauinf.position.PositionProvider;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sync.update.PositionUpdate;
import at.ixdavan.bauinf.utils.IdUtil;
import at.ixdavan.bauinf.utils.Observer;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the positions of other instances to the track repository: the first position of a remote
 * device in the PositionModel adds a track for that device, and every position of the device is
 * passed to its track. The GUI shows each track of the repository as a layer.
 */
public class RemotePositionTracks implements Observer<PositionUpdate> {

	private final TrackRepository repository;

	private final Map<Integer, RemoteDevice> devices = new HashMap<Integer, RemoteDevice>();

	public RemotePositionTracks(TrackRepository repository) {
		this.repository = repository;
	}

	public void notify(PositionUpdate pUp) {
		if (pUp.isLocalPosition()) {
			return;
		}
		int devId = IdUtil.extractDeviceId(pUp.getId());
		RemoteDevice device;
		synchronized (devices) {
			device = devices.get(devId);
			if (device == null) {
				device = new RemoteDevice(devId);
				devices.put(devId, device);
				repository.addTrack(new PositionTrack(device, devId));
			}
		}
		device.consumers.updateAll(device, pUp.getTimedPosition());
	}

	/**
	 * The source of one remote device's positions.
	 */
	private static class RemoteDevice implements PositionProvider {
		private final PositionConsumerManager consumers = new PositionConsumerManager();
		private final int devId;

		RemoteDevice(int devId) {
			this.devId = devId;
		}

		public void addPositionConsumer(PositionConsumer c) {
			consumers.add(c);
		}

		public void removePositionConsumer(PositionConsumer c) {
			consumers.remove(c);
		}

		public String getDescription() {
			return "positions received from device " + devId;
		}

		public String getName() {
			return "remote device " + devId;
		}
	}
}
