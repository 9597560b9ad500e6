/*
 * Serves as a global registry through which the application's controllers, models, managers and
 * position consumers reach one another. One instance is created when the class loads, and each
 * component is a field on it. The fields are read and written through static accessors, except the
 * local-to-world mapping, which is reached through getInstance(). Fields start as null and no
 * accessor checks for that, so a component must be set before any code asks for it, and a later
 * set replaces it for every caller.
 */
package at.ixdavan.bauinf.utils;

import at.ixdavan.bauinf.controller.FloorplanCtrl;
import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.controller.StaticDataCtrl;
import at.ixdavan.bauinf.gui.UserInteractionCtrl;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.model.PositionModel;
import at.ixdavan.bauinf.model.StaticDataModel;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.plausibility.CorrectedPositionConsumer;
import at.ixdavan.bauinf.plausibility.UserBIMInterface;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.BIMSensorInterface;
import at.ixdavan.bauinf.sensor.RawPositionConsumer;
import at.ixdavan.bauinf.sensor.SensorManager;

public class CompCtrl {
	
	/**
	 * Kept as a double so that dividing a millisecond count by it yields fractional seconds: 1500
	 * / MILLIS_IN_SECOND gives 1.5 rather than 1.
	 */
	public static final double MILLIS_IN_SECOND = 1000;
	
	/**
	 * Created in the static initializer and assigned nowhere else, so getInstance never returns
	 * null.
	 */
	private static CompCtrl singleton = new CompCtrl();
	
	private FloorplanCtrl floorplanCtrl;
	private PositionCtrl positionCtrl;
	private PositionModel positionModel;
	private StaticDataCtrl staticDataCtrl;
	private StaticDataModel staticDataModel;
	private UserInteractionCtrl uiCtrl;
	private UserBIMInterface userBimIface;
	private BIMSensorInterface bimSensorIface;
	private Backend backend;
	private TrackRepository trackRepository;
	
	private CorrectedPositionConsumer corPosConsumer;
	private RawPositionConsumer rawPosConsumer;
	
	private PositionProducerManager posProducerManager;
	private SensorManager sensorManager;
	private LocalToWorldMapping mapping;

	/**
	 * Private so that the instance above is the only one.
	 */
	private CompCtrl() {
	}

	/**
	 * Needed only for the mapping accessors, since every other accessor is static.
	 */
	public static CompCtrl getInstance() {
		return singleton;
	}

	public static CorrectedPositionConsumer getCorPosConsumer() {
		return singleton.corPosConsumer;
	}

	public static void setCorPosConsumer(CorrectedPositionConsumer corPosConsumer) {
		singleton.corPosConsumer = corPosConsumer;
	}

	public static RawPositionConsumer getRawPosConsumer() {
		return singleton.rawPosConsumer;
	}

	public static void setRawPosConsumer(RawPositionConsumer rawPosConsumer) {
		singleton.rawPosConsumer = rawPosConsumer;
	}

	public static FloorplanCtrl getFloorplanCtrl() {
		return singleton.floorplanCtrl;
	}

	public static void setFloorplanCtrl(FloorplanCtrl floorplanCtrl) {
		singleton.floorplanCtrl = floorplanCtrl;
	}

	public static PositionCtrl getPositionCtrl() {
		return singleton.positionCtrl;
	}

	public static void setPositionCtrl(PositionCtrl positionCtrl) {
		singleton.positionCtrl = positionCtrl;
	}

	public static PositionModel getPositionModel() {
		return singleton.positionModel;
	}

	public static void setPositionModel(PositionModel positionModel) {
		singleton.positionModel = positionModel;
	}

	public static StaticDataCtrl getStaticDataCtrl() {
		return singleton.staticDataCtrl;
	}

	public static void setStaticDataCtrl(StaticDataCtrl staticDataCtrl) {
		singleton.staticDataCtrl = staticDataCtrl;
	}

	public static StaticDataModel getStaticDataModel() {
		return singleton.staticDataModel;
	}

	public static void setStaticDataModel(StaticDataModel staticDataModel) {
		singleton.staticDataModel = staticDataModel;
	}

	public static UserInteractionCtrl getUiCtrl() {
		return singleton.uiCtrl;
	}

	public static void setUiCtrl(UserInteractionCtrl uiCtrl) {
		singleton.uiCtrl = uiCtrl;
	}

	public static UserBIMInterface getUserBimIface() {
		return singleton.userBimIface;
	}

	/**
	 * The parameter name differs from the field, but the value is stored as the user BIM
	 * interface.
	 */
	public static void setUserBimIface(UserBIMInterface uiChangeConsumer) {
		singleton.userBimIface = uiChangeConsumer;
	}

	public static BIMSensorInterface getBimSensorIface() {
		return singleton.bimSensorIface;
	}

	public static void setBimSensorIface(BIMSensorInterface iface) {
		singleton.bimSensorIface = iface;
	}

	public static Backend getBackend() {
		return singleton.backend;
	}

	public static void setBackend(Backend backend) {
		singleton.backend = backend;
	}
	
	public static TrackRepository getTrackRepository() {
		return singleton.trackRepository;
	}

	public static void setTrackRepository(TrackRepository trackRepository) {
		singleton.trackRepository = trackRepository;
	}

	public static void setPosProducerManager(PositionProducerManager posProducerManager) {
		singleton.posProducerManager = posProducerManager;
	}

	public static PositionProducerManager getPosProducerManager() {
		return singleton.posProducerManager;
	}

	public static SensorManager getSensorManager() {
		return singleton.sensorManager;
	}

	public static void setSensorManager(SensorManager sensorManager) {
		singleton.sensorManager = sensorManager;
	}
	
	/**
	 * Unlike the others, these are instance methods, yet they read and write the singleton's
	 * field, so every caller sees the same mapping.
	 */
	public LocalToWorldMapping getMapping() {
		return singleton.mapping;
	}

	public void setMapping(LocalToWorldMapping mapping) {
		singleton.mapping = mapping;
	}
	
}
