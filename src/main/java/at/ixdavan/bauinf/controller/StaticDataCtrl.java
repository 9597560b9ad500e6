/*
 * Tracks which room holds the current position and turns the static building model into map layers
 * for rooms and transitions. A position lookup passes a room to setCurrentRoom, which updates the
 * position-relation marks on the old and new rooms, their neighbours and their transitions, then
 * fires an event for the highlighted-room layer. getLayers stores the selected layer ids, which
 * rebuildLayers and setCurrentRoom later read. It then builds four layers for one virtual floor:
 * all rooms, highlighted rooms, all transitions and highlighted transitions. currentRoom and
 * selectedLayers form the shared state, and resetModelData clears the current room before loading
 * new data.
 */
package at.ixdavan.bauinf.controller;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.RoomAttribEvent;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.LayerOfXmlShapes;
import at.ixdavan.bauinf.gui.RoomRenderer;
import at.ixdavan.bauinf.gui.StaticDataLayers;
import at.ixdavan.bauinf.gui.TransitionRenderer;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlEntity.PositionRelation;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlShape;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.io.ParserResult;
import at.ixdavan.bauinf.model.StaticDataModel;
import at.ixdavan.bauinf.sensor.TimestampedPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class StaticDataCtrl extends ModelCtrl implements at.ixdavan.bauinf.utils.Observer<Object> {

    private static final Logger log = Logger.getLogger(StaticDataCtrl.class);
    /**
     * Room holding the last looked-up position, or null; setCurrentRoom compares against it by
     * reference.
     */
    private XmlRoom currentRoom;
    /**
     * Layer ids from the last getLayers call; null until then. Read by setCurrentRoom and
     * rebuildLayers.
     */
    private List<LayerId> selectedLayers = null;
    private StaticDataModel model;

    public StaticDataCtrl(StaticDataModel model) {
        this.model = model;
        model.addListener(this);
    }

    @Override
    public Map<LayerId, ? extends Layer> getLayers(List<LayerId> selected) {

        /* first, verify that the layers belong to the same virtual floor */
        String virtualFloor = null;

        // Requires a non-null selection. Ids with a null virtual floor are ignored by the check,
        // and the first non-null floor becomes the floor for every built layer. Any other floor
        // aborts with a RuntimeException: ids on floors "A", null, "A" pass, while "A", "B" throw.
        for (LayerId givenId : selected) {
            if (virtualFloor != null && givenId.getVirtualFloorId() != null && !virtualFloor.equals(
                    givenId.getVirtualFloorId())) {
                throw new RuntimeException(
                        "At the moment only layers on the same virtual floor are allowed");
            }
            if (virtualFloor == null) {
                virtualFloor = givenId.getVirtualFloorId();
            }
        }

        // setCurrentRoom reads the first entry of this list once a non-empty selection has been
        // stored here.
        selectedLayers = selected;

        Map<LayerId, ? extends Layer> builtLayers;

        // The current room's neighbours and transitions are resolved from ids to objects and fill
        // the highlighted layers; without a current room those layers are built from empty lists.
        if (currentRoom != null) {
            List<XmlRoom> adjRooms = StaticDataModel.getAsObjectList(currentRoom.getAdjacentRooms().
                    keySet(), getRooms());
            List<XmlTransition> adjTrans = StaticDataModel.getAsObjectList(currentRoom.
                    getTransitions(), getTransitions());

            /* selection for current floor */
            builtLayers = rebuildLayers(adjRooms, adjTrans, virtualFloor);
        } else {
            builtLayers = rebuildLayers(new ArrayList<XmlRoom>(), new ArrayList<XmlTransition>(),
                    virtualFloor);
        }

        return builtLayers;
    }

    @Override
    public void notify(BIMChangeEvent e) {
        log.info("unknown event: " + e.getClass());
    }

    @Override
    public void notify(Object event) {
        /* inform listeners that all rooms may have changed */
        ArrayList<XmlRoom> affectedRooms = new ArrayList<XmlRoom>(model.getRooms().values());

        // Any model notification is treated as a change to every room on every static data layer.
        fireChangeEvent(new RoomAttribEvent(StaticDataLayers.getAll(), affectedRooms));

    }

    public void setCurrentRoomByPosition(TimestampedPosition currentPosition) {
        // A null result clears the current room and its marks.
        XmlRoom tmpRoom = model.getRoomByPosition(currentPosition, 1.0);
        setCurrentRoom(tmpRoom);
    }

    public XmlRoom getCurrentRoom() {
        return currentRoom;
    }

    public List<XmlTransition> getSurroundingDoors(TimestampedPosition pos, double radius, int type,
            boolean directConnected) {
        return model.getSurroundingDoors(pos, radius, type, directConnected);
    }

    public XmlEntity getEntity(double x, double y, String virtualFloorId) {
        return model.getEntity(x, y, virtualFloorId);
    }

    public Map<Integer, XmlTransition> getTransitions() {
        return model.getTransitions();
    }

    public Map<Integer, XmlRoom> getRooms() {
        return model.getRooms();
    }

    public double getFreespaceLevel() {
        return model.getFreespaceLevel();
    }

    public void resetModelData(ParserResult completeSemantics) {
        // Cleared first so the next setCurrentRoom does not try to reset marks for a room from the
        // replaced data.
        currentRoom = null;
        model.resetModelData(completeSemantics);
    }

    /**
     * updates and calls layer re-rendering if a new room is selected
     */
    private void setCurrentRoom(XmlRoom newCurrentRoom) {
        // Reference comparison: passing the same room again does nothing and fires no event.
        if (newCurrentRoom != currentRoom) {
            List<XmlRoom> affectedRooms = new ArrayList<>();
            ArrayList<XmlTransition> affectedTransitions = new ArrayList<>();

            ArrayList<XmlRoom> adjacentRooms = new ArrayList<>();
            ArrayList<XmlTransition> adjacentTransitions = new ArrayList<>();

            // Old marks are cleared before new ones are set, so a room or transition adjacent to
            // both rooms ends as ADJACENT_TO_ROOM; such an entry is collected once by each step.
            if (currentRoom != null) {
                currentRoom.setPosRelation(PositionRelation.NOT_RELATED);
                setRoomMarks(currentRoom.getAdjacentRooms().keySet(),
                        PositionRelation.NOT_RELATED, affectedRooms);
                setTransitionMarks(currentRoom, PositionRelation.NOT_RELATED, affectedTransitions);
            }

            if (newCurrentRoom != null) {
                // Only neighbours whose relation actually changes land in adjacentRooms, which are
                // then added to the event's room list.
                setRoomMarks(newCurrentRoom.getAdjacentRooms().keySet(),
                        PositionRelation.ADJACENT_TO_ROOM, adjacentRooms);
                affectedRooms.addAll(adjacentRooms);

                newCurrentRoom.setPosRelation(PositionRelation.CURRENT_ROOM);
                affectedRooms.add(newCurrentRoom);

                setTransitionMarks(newCurrentRoom, PositionRelation.ADJACENT_TO_ROOM,
                        adjacentTransitions);
                affectedTransitions.addAll(adjacentTransitions);
            }

            // Assigned before rebuildLayers, which reads currentRoom to add it to the highlighted
            // room layer.
            currentRoom = newCurrentRoom;

            // The new highlight uses the virtual floor of the first selected layer, if any.
            if (selectedLayers != null && !selectedLayers.isEmpty()) {
                // The guard also keeps rebuildLayers from calling contains on a null selection,
                // which it does whenever currentRoom is set.
                rebuildLayers(adjacentRooms, adjacentTransitions, selectedLayers.get(0).
                        getVirtualFloorId());
            }

            List<String> affectedLayers = new ArrayList<>();
            // The event names only the highlighted-rooms layer but lists every room whose relation
            // changed.
            affectedLayers.add(StaticDataLayers.HIGHLIGHTED_ROOMS_LAYER.toString());

            RoomAttribEvent rEvent = new RoomAttribEvent(affectedLayers, affectedRooms);
            fireChangeEvent(rEvent);
        }
    }

    /**
     * Sets the given position relation on the rooms and collects the changed ones
     */
    private void setRoomMarks(Set<Integer> roomIds, PositionRelation value,
            List<XmlRoom> changedRooms) {
        XmlRoom room;

        Map<Integer, XmlRoom> rooms = getRooms();

        for (Integer roomKey : roomIds) {
            // Entries with key -1 are skipped, and ids missing from the room map are ignored.
            if (roomKey != -1) {
                room = rooms.get(roomKey);

                // A room is collected only when its relation really changes, so repeating a call
                // with the same value adds nothing.
                if (room != null && room.getPosRelation() != value) {
                    room.setPosRelation(value);
                    changedRooms.add(room);
                }
            }
        }
    }

    private void setTransitionMarks(XmlRoom room, PositionRelation value,
            ArrayList<XmlTransition> changedTransitions) {

        Map<Integer, XmlTransition> transitions = getTransitions();
        // Every transition id listed by the room must be present in the transition map. As with
        // rooms, only transitions whose relation changes are collected.
        for (Iterator<Integer> transIt = room.getTransitions().iterator(); transIt.hasNext();) {
            XmlTransition transition = transitions.get(transIt.next());

            if (transition.getPosRelation() != value) {
                transition.setPosRelation(value);
                changedTransitions.add(transition);
            }
        }
    }

    /**
     * Creates layers for rooms and transitions
     */
    @SuppressWarnings("unchecked")
    private TreeMap<LayerId, LayerOfXmlShapes<? extends XmlShape>> rebuildLayers(
            List<XmlRoom> adjacentRooms, List<XmlTransition> adjacentTransitions,
            String virtualFloor) {

        // Keys are LayerId(virtualFloor, layer name), so each of the four layers built here gets
        // its own entry.
        TreeMap<LayerId, LayerOfXmlShapes<? extends XmlShape>> builtLayers = new TreeMap<>();

        /* select all the rooms for rendering */
        List<XmlRoom> tmpRoomList = StaticDataModel.getMatchingElements(getRooms().values(), virtualFloor);

        /* create and add room layer */
        String tmpName = StaticDataLayers.ALL_ROOMS_LAYER.toString();
        // Raw constructor, hence the unchecked suppression on this method.
        LayerOfXmlShapes<XmlRoom> tmpRoomLayer = new LayerOfXmlShapes(tmpRoomList,
                new LayerId(virtualFloor, tmpName));
        tmpRoomLayer.setRenderer(new RoomRenderer(StaticDataLayers.ALL_ROOMS_LAYER));
        builtLayers.put(tmpRoomLayer.getId(), tmpRoomLayer);

        tmpRoomList = StaticDataModel.getMatchingElements(adjacentRooms, virtualFloor);
        // The current room joins the highlighted list only if the selection contains an id with
        // the room's virtual floor and no name. It does not pass through the floor filter, and
        // selectedLayers must be non-null whenever currentRoom is set.
        if (currentRoom != null && selectedLayers.contains(new LayerId(currentRoom.
                getVirtualFloorId(), null))) {
            tmpRoomList.add(currentRoom);
        }

        tmpName = StaticDataLayers.HIGHLIGHTED_ROOMS_LAYER.toString();
        LayerOfXmlShapes<XmlRoom> tmpRoomLayer2 = new LayerOfXmlShapes(tmpRoomList, new LayerId(virtualFloor, tmpName));
        tmpRoomLayer2.setRenderer(new RoomRenderer(StaticDataLayers.HIGHLIGHTED_ROOMS_LAYER));
        builtLayers.put(tmpRoomLayer2.getId(), tmpRoomLayer2);

        /* now transitions */
        List<XmlTransition> tmpTransitionList = StaticDataModel.getMatchingElements(getTransitions().values(), virtualFloor);

        tmpName = StaticDataLayers.ALL_TRANSITIONS_LAYER.toString();
        LayerOfXmlShapes<XmlTransition> tmpTransitionLayer = new LayerOfXmlShapes(tmpTransitionList, new LayerId(virtualFloor, tmpName));
        // The full transition layer's renderer gets false and no layer, while the highlighted
        // transition layer's renderer gets true and that layer itself.
        tmpTransitionLayer.setRenderer(new TransitionRenderer(false, null));
        builtLayers.put(tmpTransitionLayer.getId(), tmpTransitionLayer);

        tmpTransitionList = StaticDataModel.getMatchingElements(adjacentTransitions, virtualFloor);
        tmpName = StaticDataLayers.HIGHLIGHTED_TRANSITIONS_LAYER.toString();
        LayerOfXmlShapes<XmlTransition> tmpTransitionLayer2 = new LayerOfXmlShapes(tmpTransitionList, new LayerId(virtualFloor, tmpName));
        tmpTransitionLayer2.setRenderer(new TransitionRenderer(true, tmpTransitionLayer2));
        builtLayers.put(tmpTransitionLayer2.getId(), tmpTransitionLayer2);

        return builtLayers;
    }
}
