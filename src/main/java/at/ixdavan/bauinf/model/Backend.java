/*
 * Builds the application's components, registers each one in the static CompCtrl registry, and
 * loads a building file into the floorplan and static-data controllers. init must run before load,
 * because load reads both controllers back from CompCtrl. getRooms and getTransitions take the
 * current maps from the static-data controller and copy their values into new lists for the GUI.
 */
package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.controller.FloorplanCtrl;
import at.ixdavan.bauinf.controller.PositionCtrl;
import at.ixdavan.bauinf.controller.StaticDataCtrl;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.io.CADMSParser;
import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.plausibility.PlausibilityManager;
import at.ixdavan.bauinf.position.PositionProducerManager;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.SensorManager;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates and wires the components and loads the building data.
 */
public class Backend {
	
	public void init() {
		CompCtrl.setBackend(this);
		CompCtrl.setSensorManager(new SensorManager());
		TrackRepository trackRepository = new TrackRepository();
		CompCtrl.setTrackRepository(trackRepository);
		PositionProducerManager posProducerManager = new PositionProducerManager();
		CompCtrl.setPosProducerManager(posProducerManager);
		CompCtrl.setFloorplanCtrl(new FloorplanCtrl());
		
		PositionModel posModel = new PositionModel();
		CompCtrl.setPositionModel(posModel);
		PositionCtrl posCtrl = new PositionCtrl(posModel);
		CompCtrl.setPositionCtrl(posCtrl);
		// The same PositionCtrl instance is registered twice: as the position controller and as
		// the consumer of corrected positions.
		CompCtrl.setCorPosConsumer(posCtrl);
		
		StaticDataModel staticDataModel = new StaticDataModel();
		CompCtrl.setStaticDataModel(staticDataModel);
		CompCtrl.setStaticDataCtrl(new StaticDataCtrl(staticDataModel));
		
		// One plausibility manager fills three roles: raw position consumer, user interface and
		// position producer. Its track also goes into the repository, so it must be created after
		// posProducerManager and trackRepository exist.
		PlausibilityManager plausibilityMan = new PlausibilityManager();
		CompCtrl.setRawPosConsumer(plausibilityMan);
		CompCtrl.setUserBimIface(plausibilityMan);
		posProducerManager.addProducer(plausibilityMan);
		trackRepository.addTrack(plausibilityMan.getTrack());
	}
	
	public void load(File fileToParse) throws Exception {
		CompCtrl.getFloorplanCtrl().reset();
		
		CADMSParser parser = new CADMSParser();
		parser.load(fileToParse);
		
		// The level map is set before any floorplan is added; then each parsed file adds one
		// floorplan with its own layers, virtual floor ID and north direction.
		CompCtrl.getFloorplanCtrl().setLevelToVirtualFloorIdMap(parser.getLevelToVirtualFloorIdMap());
		
		Iterator<ParserResult> it = parser.getParsedFiles().iterator();
		while (it.hasNext()) {
			ParserResult tmpFloor = it.next();
			CompCtrl.getFloorplanCtrl().addFloorplan(tmpFloor.getLayers(),
					tmpFloor.getVirtualFloorId(), tmpFloor.getNorthDirection());
		}
		
		// Rooms and transitions are taken from the semantics merged over all floors, not from each
		// floor separately.
		ParserResult completeSemantics = parser.getAllFloorsMergedSemantics();
		CompCtrl.getStaticDataCtrl().resetModelData(completeSemantics);
	}
	
	/**
	 * @return rooms for the GUI. 
	 */
	public List<XmlRoom> getRooms() {
		Map<Integer, XmlRoom> rooms = CompCtrl.getStaticDataCtrl().getRooms();
		return new ArrayList<XmlRoom>(rooms.values());
	}
	
	/**
	 * @return transitions for the GUI.
	 */
	public List<XmlTransition> getTransitions() {
		Map<Integer, XmlTransition> transitions = CompCtrl.getStaticDataCtrl().getTransitions();
		return new ArrayList<XmlTransition>(transitions.values());
	}
}
