package at.ixdavan.bauinf.gui.actions;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.gui.PositioningGridHex;
import at.ixdavan.bauinf.gui.touch.InputRequest;
import at.ixdavan.bauinf.gui.touch.NumberRequest;
import at.ixdavan.bauinf.sensor.TimestampedPosition;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Vector2D;

import org.apache.log4j.Logger;

/**
 * Shows a hexagonal grid around the current position: cell 1 is the marked position, cells 2-7
 * surround it. A number 2-7 moves the mark to that cell, 1 sets the current position to it.
 */
public class SetPositionWithGrid extends AbstractUIAction {

	private static final Logger log = Logger.getLogger(SetPositionWithGrid.class);

	/**
	 * distance between neighbouring cells in map units (m)
	 */
	private static final double GRID_SIZE = 1.0;

	private PositioningGridHex grid;

	public SetPositionWithGrid() {
		super(GuiCtrl.InputMode.SET_POSITION_WITH_GRID);
	}

	@Override
	protected void start() {
		TimestampedPosition pos = currentPosition();
		if (pos == null) {
			log.warn("no current position to correct with the grid: set one first (with mouse click or quadrants)");
			complete();
		} else {
			showGrid(new Vector2D(pos.x, pos.y));
		}
	}

	private void showGrid(Vector2D center) {
		grid = new PositioningGridHex(center, new Vector2D(GRID_SIZE, 0.0), new Vector2D(0.0, GRID_SIZE));
		layers.put(grid.getGridLayer().getId(), grid.getGridLayer());
		layers.put(grid.getGridNumberLayer().getId(), grid.getGridNumberLayer());
		showHint("Grid: 2-7 move the mark, 1 sets the position to it");
	}

	@Override
	public InputRequest getInputRequest() {
		return isCompleted() ? null : new NumberRequest(1, 7, InputRequest.NUMBERS_PANEL_POSITION);
	}

	@Override
	public void keyType(int number) {
		Vector2D cell = grid.getCorrectedPosition(number);
		if (cell == null) {
			return;
		}
		if (number == 1) {
			CompCtrl.getUserBimIface().setCurrentPosition2D(cell.x, cell.y);
			log.info("position set with grid to " + cell);
			complete();
		} else {
			showGrid(cell);
		}
	}
}
