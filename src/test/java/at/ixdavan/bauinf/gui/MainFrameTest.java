/*
 * Opens two example plans with MainFrame.openModel and checks that the layer submenu of the fifth
 * menu lists the layers of the plan opened last. It also checks that clicking the Moebel item
 * removes that layer from the visible ones. No MainFrame constructor runs, so the test wires by
 * hand what openModel uses: a GuiComponentController in the private guiCompCtrl field, a view, a
 * GuiCtrl and a MenuBar. The geometry prototypes, the navigation window preference and
 * Backend.init are set up before that.
 */
package at.ixdavan.bauinf.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.controller.GuiCtrl;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.model.Backend;
import at.ixdavan.bauinf.utils.CompCtrl;
import at.ixdavan.bauinf.utils.Prefs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JViewport;

import org.junit.Test;

/**
 * File > Open as the main frame runs it, with its menu bar. Headless tests can build no window,
 * so the frame is an instance whose JFrame constructor has not run.
 */
public class MainFrameTest {

	@Test
	public void layerMenuListsAndHidesTheLayersOfThePlanOpenedLast() throws Exception {
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
		Prefs.put("show_navigation_window", false);
		new Backend().init();
		// sun.misc.Unsafe.allocateInstance, reached by reflection, makes a MainFrame with every
		// field at its default and no constructor run.
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		MainFrame frame = (MainFrame) unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), MainFrame.class);
		GuiComponentController gcc = new GuiComponentController();
		// The field is set by reflection because without a constructor run it would stay null.
		Field gccField = MainFrame.class.getDeclaredField("guiCompCtrl");
		gccField.setAccessible(true);
		gccField.set(frame, gcc);
		// The frame and the controller refer to each other.
		gcc.setMainFrame(frame);
		LayeredView view = new LayeredView(null, false);
		view.init(new JViewport());
		gcc.setView(view);
		// GuiCtrl takes the controller, the view and the track repository, and the MenuBar built
		// next takes the controller as well.
		gcc.setGuiCtrl(new GuiCtrl(gcc, view, CompCtrl.getTrackRepository()));
		gcc.setMenubar(new MenuBar(gcc));

		frame.openModel(new File("examples/plans/ips-example.xml"));
		// The plan opened second is the one whose layers the menu must show.
		frame.openModel(new File("examples/plans/cadms-example.xml"));
		// Menu index 4, item 0, is the layer submenu.
		JMenu layers = (JMenu) gcc.getMenubar().getMenu(4).getItem(0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < layers.getItemCount(); i++) {
			names.add(layers.getItem(i).getText());
		}
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Grundriss", "Moebel")));
		JCheckBoxMenuItem moebel = (JCheckBoxMenuItem) layers.getItem(names.indexOf("Moebel"));
		// The layer's id combines the selected virtual floor with the layer name.
		LayerId id = new LayerId(gcc.getGuiCtrl().getSelectedVirtualFloorId(), "Moebel");
		assertTrue(view.getLayerManager().getVisibleLayers().containsKey(id));
		// doClick toggles the check box as a user click would, and the visibility change is seen
		// right after it returns.
		moebel.doClick();
		assertFalse(view.getLayerManager().getVisibleLayers().containsKey(id));
	}
}
