package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.event.BIMChangeEvent;
import at.ixdavan.bauinf.event.GuiModelChanged;
import at.ixdavan.bauinf.gui.GuiComponentController;
import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.TextLayer;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common part of the actions: keeps the controller and listener handed to restart, the layers
 * the action shows, and a hint for the user drawn in the upper left corner of the view.
 */
abstract class AbstractUIAction implements UIAction {

	private static final String HINT_LAYER_NAME = "User Interaction Hint";

	protected GuiComponentController guiCompCtrl;
	protected Map<LayerId, Layer> layers = new HashMap<LayerId, Layer>();
	private UIActionListener listener;
	private final GuiCtrl.InputMode inputMode;
	private boolean completed = false;

	protected AbstractUIAction(GuiCtrl.InputMode inputMode) {
		this.inputMode = inputMode;
	}

	@Override
	public void restart(GuiComponentController gcc, UIActionListener l) {
		this.guiCompCtrl = gcc;
		this.listener = l;
		this.completed = false;
		this.layers = new HashMap<LayerId, Layer>();
		start();
	}

	/**
	 * Builds the layers of the action; may complete it at once if there is nothing to choose.
	 */
	protected abstract void start();

	@Override
	public Map<LayerId, ? extends Layer> getLayers() {
		return layers;
	}

	@Override
	public BIMChangeEvent createChangeEvent() {
		List<String> names = new ArrayList<String>();
		for (LayerId id : layers.keySet()) {
			names.add(id.getName());
		}
		return new GuiModelChanged(names);
	}

	@Override
	public GuiCtrl.InputMode getInputMode() {
		return inputMode;
	}

	protected boolean isCompleted() {
		return completed;
	}

	/**
	 * Removes the layers of the action and tells the listener that it is done.
	 */
	protected void complete() {
		completed = true;
		layers = new HashMap<LayerId, Layer>();
		if (listener != null) {
			listener.actionCompleted(this);
		}
	}

	protected void showHint(String text) {
		TextLayer hint = new TextLayer(new LayerId(null, HINT_LAYER_NAME), true, true);
		hint.addText(text, 10, 25);
		hint.setColor(Color.BLACK);
		hint.setBgColor(new Color(255, 255, 190));
		layers.put(hint.getId(), hint);
	}

	/**
	 * @return the keys that choose among n numbered items, e.g. "1-3"
	 */
	protected static String choices(int n) {
		return n == 1 ? "1" : "1-" + n;
	}

	protected static TimestampedPosition currentPosition() {
		return CompCtrl.getPositionCtrl().getCurrentLocalPosition();
	}

	/**
	 * Height of the point on the floor shown: that of the room or transition there, else the
	 * level of the floor (0 if no floor plan is loaded).
	 */
	protected double heightOnSelectedFloor(double x, double y) {
		String floorId = guiCompCtrl.getGuiCtrl().getSelectedVirtualFloorId();
		if (floorId == null) {
			return 0.0;
		}
		XmlEntity entity = CompCtrl.getStaticDataCtrl().getEntity(x, y, floorId);
		Double level = entity != null ? entity.getHeightLevel(x, y)
				: CompCtrl.getFloorplanCtrl().getVirtualFloorIdToLevelMap().get(floorId);
		return level != null ? level : 0.0;
	}
}
