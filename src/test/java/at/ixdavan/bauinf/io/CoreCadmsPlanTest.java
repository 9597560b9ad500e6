package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.gui.XmlLine;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A CADMS/Speedikon plan (fmxml floor description + line XML base graphic) read by CADMSParser.
 */
public class CoreCadmsPlanTest {

	@Test
	public void loadsFloorDescriptionAndBaseGraphic() throws Exception {
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
		File plan = new File(getClass().getResource("cadms-floor.xml").toURI());
		assertTrue(new CADMSFileFilter().accept(plan));
		assertFalse(new IPSFileFilter().accept(plan));

		CADMSParser parser = new CADMSParser();
		parser.load(plan);

		ParserResult floor = parser.getAllFloorsMergedSemantics();
		assertEquals(Double.valueOf(3.0), floor.getFloorLevel());
		// lines grouped by layer, mm converted to m
		ParserResult single = parser.getParsedFiles().get(0);
		List<XmlLine> walls = single.getLayers().get("Grundriss");
		assertEquals(2, walls.size());
		assertEquals(10.0, walls.get(0).getX2(), 1e-9);
		assertEquals(1, single.getLayers().get("Waende").size());

		// the door joins the areas (by OID) and so the rooms
		XmlTransition door = floor.getTransitions().get(100);
		assertEquals(1, door.getRoom1());
		assertEquals(2, door.getRoom2());
		XmlRoom office = floor.getRooms().get(2);
		assertTrue(office.getAdjacentRooms().containsKey(1));
		assertEquals(Arrays.asList(11), Arrays.asList(office.getContainedAreas().keySet().toArray()));
		// the room without its own height takes the floor level
		assertEquals(Double.valueOf(3.0), floor.getRooms().get(1).getHeightLevel());
	}
}
