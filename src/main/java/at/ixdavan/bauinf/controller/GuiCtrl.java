/*
 * Connects the floor-plan view to the model controllers and to user input, and keeps the displayed
 * layers in sync with the selected floor, the current room and the active interactive action. It
 * listens to the floorplan, position and static-data controllers; each event rebuilds the layer
 * set through updateLayers and is passed on to this controller's own listeners. Mouse clicks in
 * the view are mapped to plan coordinates and handled by mouseMode. Keyboard or remote input is
 * routed through the current UIAction, which is swapped by the setPosition methods and by
 * actionCompleted. Each swap goes through actionChanged, which restarts the action, refreshes the
 * layers, fires an event and asks the input device for the next input.
 */
package at.ixdavan.bauinf.controller;

import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.LayerDisplayedChanged;
import at.ixdavan.bauinf.event.PositionEvent;
import at.ixdavan.bauinf.gui.AbsolutePriorityLayerOrdering;
import at.ixdavan.bauinf.gui.GuiComponentController;
import at.ixdavan.bauinf.gui.KeyboardDevice;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.LayerManager;
import at.ixdavan.bauinf.gui.LayeredView;
import at.ixdavan.bauinf.gui.PositionViewCtrl;
import at.ixdavan.bauinf.gui.PriorityLayerOrdering;
import at.ixdavan.bauinf.gui.SmoothCenteringThread;
import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.gui.UserInteractionCtrl;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.gui.actions.MenuLogic;
import at.ixdavan.bauinf.gui.actions.SetPositionToAdjacentRoomBarycenter;
import at.ixdavan.bauinf.gui.actions.SetPositionToCurrentRoomCenter;
import at.ixdavan.bauinf.gui.actions.SetPositionToDoorFrame;
import at.ixdavan.bauinf.gui.actions.SetPositionToLastRoom;
import at.ixdavan.bauinf.gui.actions.SetPositionToUsedDoor;
import at.ixdavan.bauinf.gui.actions.SetPositionWithGrid;
import at.ixdavan.bauinf.gui.actions.SetPositionWithQuadrants;
import at.ixdavan.bauinf.gui.actions.UIAction;
import at.ixdavan.bauinf.gui.actions.UIActionListener;
import at.ixdavan.bauinf.gui.touch.InputDeviceProxyUDP;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.position.PositionTrack;
import at.ixdavan.bauinf.position.TrackRepository;
import at.ixdavan.bauinf.sensor.RawPosition;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class GuiCtrl extends ModelCtrl implements UserInteractionCtrl, UserInputHandler, UIActionListener {
    // after a room change, doors of the previous room within this radius are considered
    private final static double SEARCH_RADIUS_FOR_ROOM_CHANGE_BY_DOOR = 1.5;
    private static final Logger log = Logger.getLogger(GuiCtrl.class);

    /**
     * Cursor shown before a one-shot click mode switched the view to a crosshair; it is put back,
     * and then cleared, when that mode ends.
     */
    private Cursor savedCursor;
    /**
     * Virtual floor whose layers are shown; null until updateLayers finds floor data, after which
     * it falls back to a main floor or the lowest level.
     */
    private String selectedVirtualFloorId;
    // interaction
    private MouseInputMode mouseMode = MouseInputMode.IGNORE;
    /**
     * Chosen once in the constructor from the "use_remote_device" preference: a UDP proxy or the
     * local keyboard bound to the view.
     */
    private UserInputDevice inputDevice = null;
    /**
     * When true, each new main position switches the shown floor to the floor at that position's
     * height.
     */
    private boolean changeFloorplanToPosition = Prefs.getBoolean("change_floorplan_to_current_position", true);
    /**
     * When true, roomChanged may start a door-selection action if the used door can't be told
     * apart.
     */
    private boolean initateUserInteraction = Prefs.getBoolean("initiate_user_interaction", false);
    /**
     * Passed to goBackOnCoveredRoute when the user asks to reposition along the route already
     * walked.
     */
    private final int ROUTE_LENGTH = 2;

    /**
     * Active interactive step (menu or one of the positioning actions); its layers are drawn on
     * top and it receives typed numbers.
     */
    private UIAction currentAction = null;
    private GuiComponentController guiCompCtrl;
    private final LayeredView view;
    private final PriorityLayerOrdering layerComparator;
    private final PositionViewCtrl posViewCtrl;

    /**
     * The steps run in a fixed order: posViewCtrl and inputDevice must exist before showMenu,
     * because showMenu restarts the action, rebuilds layers through getLayers (which reads
     * posViewCtrl) and sends the first input request to inputDevice.
     */
    public GuiCtrl(GuiComponentController gcc, LayeredView layeredView, TrackRepository tRepository) {
        this.guiCompCtrl = gcc;
        this.view = layeredView;
        view.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                log.trace("mouse clicked");
                GuiCtrl.this.mouseClicked(e);
            }
        });

        // Layer drawing order comes from a priority file named in preferences; the layer named
        // "Grundriss" is used for the navigation frame.
        String layerConfig = Prefs.get("layer_priority_file", "");
        this.layerComparator = new AbsolutePriorityLayerOrdering(layerConfig);
        LayerManager layerManager = layeredView.getLayerManager();
        layerManager.setLayerOrdering(layerComparator.asLayerComparator());
        layerManager.setNavigationFrameLayerName("Grundriss");
        this.posViewCtrl = new PositionViewCtrl(gcc, layeredView.getLayerManager(), tRepository);
        CompCtrl.getFloorplanCtrl().addListener(this);
        CompCtrl.getPositionCtrl().addListener(this);
        CompCtrl.getStaticDataCtrl().addListener(this);

        this.guiCompCtrl.setCenteringThread(new SmoothCenteringThread(gcc));

        // User interaction related properties
        if (Prefs.getBoolean("use_remote_device", false)) {
            this.inputDevice = new InputDeviceProxyUDP();
            log.info("use remote device");
        } else {
            this.inputDevice = new KeyboardDevice();
            ((KeyboardDevice) inputDevice).viewerChanged(layeredView);
            log.info("use local keyboard");
        }
        showMenu();
        updateLayers();
        updateLayerMenu();
    }

    /**
     * Merges layers for the selected floor in a fixed order, so for a duplicate LayerId the later
     * source replaces the earlier one. Floor plan layers come first, then static data, then
     * position layers, then the current action's layers.
     */
    public Map<LayerId, ? extends Layer> getLayers(List<LayerId> dummy) {  // the argument is ignored
        Map<LayerId, Layer> allLayers = new HashMap<LayerId, Layer>();
        List<LayerId> selected = new ArrayList<LayerId>();
        selected.add(new LayerId(selectedVirtualFloorId, null));
        allLayers.putAll(CompCtrl.getFloorplanCtrl().getLayers(selected));
        allLayers.putAll(CompCtrl.getStaticDataCtrl().getLayers(selected));
        allLayers.putAll(posViewCtrl.getLayers());
        if (currentAction != null) {
            allLayers.putAll(currentAction.getLayers());
        }
        return allLayers;
    }

    /**
     * Every event rebuilds the layers and is re-fired to this controller's listeners; events other
     * than PositionEvent are only logged before that.
     */
    public void notify(BIMChangeEvent e) {
        if (!(e instanceof PositionEvent)) {
            log.debug("forwarded unknown event: " + e.getClass());
        }
        updateLayers();
        log.trace("layers created");
        fireChangeEvent(e);
    }

    /**
     * If the view is not yet initialised, a repeat run is queued on the Swing event thread.
     */
    private void updateLayers() {
        if (view != null && !view.isInitCompleted()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateLayers();
                }
            });
        }
        TreeMap<String, Double> floorMap = CompCtrl.getFloorplanCtrl().getVirtualFloorIdToLevelMap();
        // Picks a floor when none is selected or the selected id has no level. A floor named at
        // 0.00m (dot or comma) wins; otherwise the lowest level's id is taken from the level-keyed
        // map. With no floor data the method returns and no layers are set.
        if ((selectedVirtualFloorId == null) || (floorMap.get(selectedVirtualFloorId) == null)) {
            selectedVirtualFloorId = null;
            // no level information available or level unknown => use the appelated main floor or the first floor
            if (floorMap == null || floorMap.isEmpty()) {
                return;   // nothing left to do
            } else {
                TreeMap<Double, String> reverseFloorMap = CompCtrl.getFloorplanCtrl().getLevelToVirtualFloorIdMap();
                String tmpSelectedVirtualFloorId;
                if (floorMap.get("Floor plan at 0.00m") != null) {  // a defined "main floor"
                    tmpSelectedVirtualFloorId = "Floor plan at 0.00m";
                } else if (floorMap.get("Floor plan at 0,00m") != null) {
                    tmpSelectedVirtualFloorId = "Floor plan at 0,00m";
                } else {
                    tmpSelectedVirtualFloorId = reverseFloorMap.firstEntry().getValue();
                }
                // setSelectedVirtualFloorId fires LayerDisplayedChanged through notify, which
                // calls updateLayers again, now with a valid floor.
                setSelectedVirtualFloorId(tmpSelectedVirtualFloorId);
            }
        }
        TreeMap<LayerId, Layer> allLayers = new TreeMap<LayerId, Layer>(getLayers(null));
        LayerManager layerManager = view.getLayerManager();
        // Checked before adding, so it is true only when some new id is missing from the
        // visibility map. For example, visible ids {A,B} and new ids {A,B,C} give true, while new
        // ids {A} give false.
        boolean layerSetChanged = !layerManager.getVisibilityMap().keySet().containsAll(allLayers.keySet());
        layerManager.addOrReplaceLayers(allLayers, false);
        if (layerSetChanged) {
            fireChangeEvent(new LayerDisplayedChanged(null));
        }
        log.trace("updateLayers() completed");
    }


    /**
     * Runs three steps in order: it keeps an active centering animation aimed at the new position,
     * may switch the shown floor, and rebuilds the layers only when the current room object
     * actually changes.
     */
    public void localMainPositionChanged(TimestampedPosition newPos) {
        if (guiCompCtrl.getCenteringThread().isCentering()) {
            Point2D pSrc = new Point2D.Double(newPos.x, newPos.y);
            Point2D pDst = new Point2D.Double();
            view.transformPlanToView(pSrc, pDst);
            guiCompCtrl.getCenteringThread().centerTo(pDst);
        }
        // floor level stuff

        if (changeFloorplanToPosition) {
            FloorplanCtrl floorCtrl = CompCtrl.getFloorplanCtrl();
            String levelForPos = floorCtrl.getFloorLevel(newPos.z);
            // levelForPos is compared with equals and is therefore read as non-null.
            if (!levelForPos.equals(selectedVirtualFloorId)) {
                setSelectedVirtualFloorId(levelForPos);
            }
        }

        // check room change
        XmlRoom oldCurrentRoom = CompCtrl.getStaticDataCtrl().getCurrentRoom();
        CompCtrl.getStaticDataCtrl().setCurrentRoomByPosition(newPos);
        XmlRoom newCurrentRoom = CompCtrl.getStaticDataCtrl().getCurrentRoom();
        // Compared by reference, because the rooms are the objects held by the static data
        // controller.
        if (oldCurrentRoom != newCurrentRoom) {
            updateLayers();
        }
    }

    public Map<PositionTrack, Color> getColorMap() {
        return posViewCtrl.getTrackColors();
    }

    public void changeColorMap(Map<PositionTrack, Color> cMap) {
        posViewCtrl.changeTrackColors(cMap);
    }

    /**
     * While an animation runs, it is stopped and then either the view jumps to (x, y) or the
     * animation is restarted toward (x, y). Without an animation the view jumps at once.
     */
    public void setViewportCenter(int x, int y, boolean suspendAnimation) {
        SmoothCenteringThread thread = guiCompCtrl.getCenteringThread();
        if (thread.isCentering()) {
            thread.stopAnimation();
            if (suspendAnimation) {
                guiCompCtrl.getView().setViewportCenter(x, y);
            } else {
                // change target destination
                Point2D p = new Point2D.Double(x, y);
                thread.centerTo(p);
            }
        } else {
            guiCompCtrl.getView().setViewportCenter(x, y);
        }
    }

    public void mouseClicked(MouseEvent e) {
        log.trace("mouse clicked (" + e.getX() + "," + e.getY() + "), mode: " + mouseMode);
        Point2D pSrc = new Point2D.Double(e.getX(), e.getY());
        Point2D pDst = new Point2D.Double();

        // The click is converted to plan coordinates before the mode check, so the trace log shows
        // both points even in IGNORE mode.
        view.transformViewToPlan(pSrc, pDst);
        log.trace(pSrc + " " + pDst);

        if (mouseMode == MouseInputMode.IGNORE) {
            return;
        }

        // determine the height level: basically this is the selection of the floor
        // but if there is also a room at the point the height level might be taken from the room
        double floorLevel = getHeightForSelectedFloor(pDst.getX(), pDst.getY());

        // SET_ORIGIN and RESET_CURRENT_POSITION act once and then return to IGNORE with the old
        // cursor. USE_AS_CHECKPOINT stays active, so every later click adds another raw position.
        switch (mouseMode) {
            case SET_ORIGIN:
                CompCtrl.getUserBimIface().setOriginTo(pDst.getX(), pDst.getY(), floorLevel);
                restoreDefaultModeAndCursor();
                break;
            case RESET_CURRENT_POSITION:
                CompCtrl.getUserBimIface().setCurrentPosition(pDst.getX(), pDst.getY(), floorLevel);
                restoreDefaultModeAndCursor();
                break;

            case USE_AS_CHECKPOINT: {
                // Time is in seconds with a fraction; for example, 1500 ms gives 1.5.
                double time = System.currentTimeMillis() / 1000.0;
                RawPosition rP = new RawPosition(time, pDst.getX(), pDst.getY(), floorLevel);
                if (CompCtrl.getRawPosConsumer() != null) {
                    CompCtrl.getRawPosConsumer().addPosition(rP);
                } else {
                    log.warn("No raw position consumer available for consuming mouse clicks");
                }
                break;
            }
            default:
                // do nothing;
        }
    }

    /**
     * Uses the height of the space entity under (x, y) on the selected floor when there is one,
     * because rooms can have their own levels. Otherwise it uses the selected floor's level from
     * the floor map.
     */
    private double getHeightForSelectedFloor(double x, double y) {
        XmlEntity spaceEntity = CompCtrl.getStaticDataCtrl().getEntity(x, y, selectedVirtualFloorId);
        double floorLevel;
        if (spaceEntity != null) {
            floorLevel = spaceEntity.getHeightLevel(x, y);
        } else {
            floorLevel = CompCtrl.getFloorplanCtrl().getVirtualFloorIdToLevelMap().get(selectedVirtualFloorId);
        }
        return floorLevel;
    }

    public void setOrigin() {
        mouseMode = MouseInputMode.SET_ORIGIN;
        saveCursorAndSetCrosshair();
    }

    /**
     * The modal dialog blocks until it is closed; only then does the next click on the view set
     * the position.
     */
    public void resetCurrentPosition(TimestampedPosition inaccuratePos) {
        JOptionPane.showMessageDialog(guiCompCtrl.getMainFrame(), "Click to define the current position.", "Set Current Position", JOptionPane.INFORMATION_MESSAGE);
        mouseMode = MouseInputMode.RESET_CURRENT_POSITION;
        saveCursorAndSetCrosshair();
    }

    public void updateInaccuratePosition(TimestampedPosition inaccuratePos) {
    }

    private void showMenu() {
        currentAction = new MenuLogic();
        actionChanged();
    }

    public void setPositionWithGrid() {
        currentAction = new SetPositionWithGrid();
        actionChanged();
    }

    public void setPositionWithQuadrants() {
        currentAction = new SetPositionWithQuadrants();
        actionChanged();
    }

    /**
     * Turning clicks off also ends any pending origin or position-reset mode, because the mode is
     * simply overwritten.
     */
    public void useMouseClicksAsPositions(boolean useClicks) {
        mouseMode = useClicks ? MouseInputMode.USE_AS_CHECKPOINT : MouseInputMode.IGNORE;
    }

    public MouseInputMode getMouseInputMode() {
        return mouseMode;
    }

    /**
     * Used after a one-shot click mode; it puts back the cursor saved by
     * saveCursorAndSetCrosshair.
     */
    private void restoreDefaultModeAndCursor() {
        view.setCursor(savedCursor);
        mouseMode = MouseInputMode.IGNORE;
        savedCursor = null;
    }

    private void saveCursorAndSetCrosshair() {
        savedCursor = view.getCursor();
        view.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public enum MouseInputMode {IGNORE, USE_AS_CHECKPOINT, SET_ORIGIN, RESET_CURRENT_POSITION}


    // interactions with the user
    public enum InputMode {IGNORE, SET_POSITION_WITH_QUADRANTS, SET_POSITION_WITH_GRID, SET_POSITION_TO_DOOR_FRAME,
        SET_POSITION_TO_ADJACENT_ROOM_BARYCENTER, MENU, SET_POSITION_TO_CURRENT_ROOM_BARYCENTER,
        SET_POSITION_TO_LAST_ROOM, SET_POSITION_TO_USED_DOOR}


    /**
     * Numbers the doors from 1; for example, doors A and B give "1: A       2: B       ", with
     * seven spaces after each label.
     */
    private String printDoors(List<XmlTransition> doors) {
        String output = "";
        int doorNumber = 1;
        for (XmlTransition tmpDoor : doors) {
            output += doorNumber + ": " + tmpDoor.getLabel() + "       ";
            doorNumber++;
        }
        return output;
    }

    public void setPositionToDoorFrame() {
        currentAction = new SetPositionToDoorFrame();
        actionChanged();
    }

    public void setPositionToLastRoom() {
        currentAction = new SetPositionToLastRoom();
        actionChanged();
    }

    public void setPositionToAdjacentRoomCenter() {
        currentAction = new SetPositionToAdjacentRoomBarycenter();
        actionChanged();
    }

    public void setPositionToCurrentRoomCenter() {
        currentAction = new SetPositionToCurrentRoomCenter();
        actionChanged();
    }

    public void repositionUsingCoveredRoute() {
        CompCtrl.getUserBimIface().goBackOnCoveredRoute(ROUTE_LENGTH);
    }

    public void setPositionToUsedDoor() {
        currentAction = new SetPositionToUsedDoor();
        actionChanged();
    }

    /**
     * Logs the doors at any distance from the current position, combining the lists from two
     * getSurroundingDoors calls that differ only in the third argument (0 and 1); it does nothing
     * without a current position.
     */
    public void getEscapeDoors() {
        TimestampedPosition acPos = CompCtrl.getPositionCtrl().getCurrentLocalPosition();
        if (acPos != null) {
            List<XmlTransition> possibleDoors = CompCtrl.getStaticDataCtrl().getSurroundingDoors(acPos, Integer.MAX_VALUE, 0, false);
            List<XmlTransition> withoutDoor = CompCtrl.getStaticDataCtrl().getSurroundingDoors(acPos, Integer.MAX_VALUE, 1, false);
            possibleDoors.addAll(withoutDoor);
            String output = "doors connecting to the outside world: " + printDoors(possibleDoors);
            log.info(output);
        }
    }


    public void setShowAllPositions(boolean showAllPositions) {
        posViewCtrl.setShowAllPositions(showAllPositions);
    }

    public boolean showAllPositions() {
        return posViewCtrl.showAllPositions();
    }


    public String getSelectedVirtualFloorId() {
        return selectedVirtualFloorId;
    }

    /**
     * The argument must be non-null, since equals is called on it. Re-selecting the same floor
     * does nothing; a new floor updates the position view, the layers, the navigation frame and
     * the layer menu.
     */
    public void setSelectedVirtualFloorId(String selectedVirtualFloorId) {
        if (!selectedVirtualFloorId.equals(this.selectedVirtualFloorId)) {
            this.selectedVirtualFloorId = selectedVirtualFloorId;
            posViewCtrl.selectedFloorChanged(selectedVirtualFloorId);
            LayerDisplayedChanged event = new LayerDisplayedChanged(null);
            notify(event);
            guiCompCtrl.getView().updateNavigationFrame();
            updateLayerMenu();
        }
    }

    /**
     * Lists the layer ids available on the selected floor for the menu; it does nothing until a
     * floor is selected.
     */
    public void updateLayerMenu() {
        if (selectedVirtualFloorId != null) {
            List<LayerId> selected = new ArrayList<LayerId>();
            selected.add(new LayerId(selectedVirtualFloorId, null));
            List<LayerId> allIds = new ArrayList<LayerId>();
            allIds.addAll(CompCtrl.getStaticDataCtrl().getLayers(selected).keySet());
            allIds.addAll(CompCtrl.getFloorplanCtrl().getLayers(selected).keySet());
            allIds.addAll(posViewCtrl.getLayerIds());

            if (guiCompCtrl.getMenubar() != null) {  // the menu bar may be absent
                guiCompCtrl.getMenubar().renewDisplayedLayersMnu(allIds);
            }
        }
    }

    public Map<LayerId, Boolean> getVisibilityMap() {
        return view.getLayerManager().getVisibilityMap();
    }

    /**
     * Listeners get LayerDisplayedChanged so that they can redraw after the change.
     */
    public void setVisibility(LayerId layerId, boolean isVisible) {
        view.getLayerManager().setVisibility(layerId, isVisible);
        LayerDisplayedChanged event = new LayerDisplayedChanged(null);
        fireChangeEvent(event);
    }

    /**
     * Asks for input only when there is a device, an action, and that action currently has a
     * request. This object is passed as the handler, so the answer arrives at processNumber.
     */
    public void requestInput() {
        if (inputDevice != null && currentAction != null) {
            InputRequest request = currentAction.getInputRequest();
            if (request != null) {
                inputDevice.getInput(this, request);
            }
        }
    }

    /**
     * The order matters: the action must be restarted before its layers and change event are read,
     * and the next input is requested last.
     */
    private void actionChanged() {
        currentAction.restart(guiCompCtrl, this);
        updateLayers();
        fireChangeEvent(currentAction.createChangeEvent());
        requestInput();
    }

    /**
     * A finished quadrant selection continues with the grid action; any other action returns to
     * the menu. Both paths already rebuild the layers through actionChanged.
     */
    public void actionCompleted(UIAction action) {
        switch (action.getInputMode()) {
            case SET_POSITION_WITH_QUADRANTS:
                setPositionWithGrid();
                break;
            default:
                showMenu();
        }
        updateLayers();
    }


    /**
     * Feeds a typed number to the current action, redraws its layers, notifies listeners and then
     * requests the action's next input; without an action only the layers and the input request
     * run.
     */
    public void processNumber(int typedNumber) {
        if (currentAction != null) {
            currentAction.keyType(typedNumber);
        }
        updateLayers();
        if (currentAction != null) {
            fireChangeEvent(currentAction.createChangeEvent());
        }
        requestInput();
    }

    /**
     * Acts only when both rooms are known and user interaction is enabled. It keeps the doors
     * within 1.5 of the current position that belong to the previous room; for example, with two
     * matching doors the user is asked which one was used, while with one or none nothing happens.
     */
    public void roomChanged(XmlRoom previous, XmlRoom current) {
        if (previous != null && current != null && initateUserInteraction) {
            StaticDataCtrl dataCtrl = CompCtrl.getStaticDataCtrl();
            Set<Integer> previousDoors = previous.getTransitions();
            TimestampedPosition position = CompCtrl.getPositionCtrl().getCurrentLocalPosition();
            List<XmlTransition> surroundingDoors = new ArrayList<XmlTransition>();
            for (XmlTransition tmpDoor : dataCtrl.getSurroundingDoors(position, SEARCH_RADIUS_FOR_ROOM_CHANGE_BY_DOOR, 0, false)) {
                if (previousDoors.contains(tmpDoor.getId())) {
                    surroundingDoors.add(tmpDoor);
                }
            }
            if (surroundingDoors.size() > 1) {
                // there is more than one door and the system is not able to determine which door was used
                currentAction = new SetPositionToUsedDoor(surroundingDoors);
                actionChanged();
            }
        }
    }

}
