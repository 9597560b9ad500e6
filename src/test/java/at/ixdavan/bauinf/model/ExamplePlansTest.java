/*
 * Loads three example plans one after another through the Backend reached via CompCtrl and checks
 * floor levels, layer names and room and transition counts after each. The geometry prototypes are
 * set and the backend initialised once before the test, and the loads share that state, so each
 * check sees what the loads before it left.
 */
package at.ixdavan.bauinf.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * File > Open Floor Plan: each shipped example plan, loaded through the back-end, fills the
 * floors, their line layers and the rooms.
 */
public class ExamplePlansTest {

    @BeforeClass
    public static void backend() {
        // The factories get their prototypes before the backend is created and any plan is loaded.
        Line2DFactory.setPrototype(new Line2DAWT());
        PolygonFactory.setPrototype(new Path2DPoly());
        new Backend().init();
    }

    private static Set<String> layerNames(String floorId) {
        // A LayerId with the floor id and a null name is the only selection; the names of the
        // layers returned for it are collected in sorted order.
        List<LayerId> selected = new ArrayList<LayerId>();
        selected.add(new LayerId(floorId, null));
        Set<String> names = new TreeSet<String>();
        for (LayerId id : CompCtrl.getFloorplanCtrl().getLayers(selected).keySet()) {
            names.add(id.getName());
        }
        return names;
    }

    private static void load(String name) throws Exception {
        CompCtrl.getBackend().load(new File("examples/plans", name));
    }

    @Test
    public void examplePlansFillFloorsAndRooms() throws Exception {
        load("cadms-example.xml");
        assertEquals(Arrays.asList(0.0), CompCtrl.getFloorplanCtrl().getSortedLevels());
        // getFloorLevel maps the level 0.0 to the id string of its floor.
        String ground = CompCtrl.getFloorplanCtrl().getFloorLevel(0.0);
        assertEquals(new TreeSet<String>(Arrays.asList("Grundriss", "Moebel")), layerNames(ground));
        assertEquals(3, CompCtrl.getBackend().getRooms().size());
        assertEquals(5, CompCtrl.getBackend().getTransitions().size());

        load("cadms-example-multifloor.txt");
        assertEquals(Arrays.asList(0.0, 3.0), CompCtrl.getFloorplanCtrl().getSortedLevels());
        assertTrue(layerNames(CompCtrl.getFloorplanCtrl().getFloorLevel(3.0)).contains("Grundriss"));
        assertEquals(5, CompCtrl.getBackend().getRooms().size());

        load("ips-example.xml");
        assertEquals(Arrays.asList(0.0, 3.0), CompCtrl.getFloorplanCtrl().getSortedLevels());
        // For the IPS plan only a lower bound on the room count is checked.
        assertTrue(CompCtrl.getBackend().getRooms().size() >= 3);
    }
}
