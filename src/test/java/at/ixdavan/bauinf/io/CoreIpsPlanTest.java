package at.ixdavan.bauinf.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.Line2DFactory;
import at.ixdavan.bauinf.i14y.PolygonFactory;
import at.ixdavan.bauinf.i14y.jre.Line2DAWT;
import at.ixdavan.bauinf.i14y.jre.Path2DPoly;
import at.ixdavan.bauinf.i14y.jre.SchemaBasedValidator;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * IPS floor plans: loading through CADMSParser (IPSFileFilter, IPSParser with the schema, the
 * conversion to one ParserResult per floor) and the schema check.
 */
public class CoreIpsPlanTest {

	private static final File EXAMPLE = new File("examples/plans/ips-example.xml");

	@BeforeClass
	public static void installPrototypes() {
		// as gui.CADMS does at start
		Line2DFactory.setPrototype(new Line2DAWT());
		PolygonFactory.setPrototype(new Path2DPoly());
	}

	@Test
	public void loadsIpsPlanAsFloorsWithRoomsAndTransitions() throws Exception {
		assertTrue(new IPSFileFilter().accept(EXAMPLE));
		CADMSParser parser = new CADMSParser();
		parser.load(EXAMPLE);

		// floor labels "Floor plan at <n>m" give the levels
		assertEquals(2, parser.getParsedFiles().size());
		assertEquals(new ArrayList<Double>(Arrays.asList(0.0, 3.0)),
				new ArrayList<Double>(parser.getLevelToVirtualFloorIdMap().keySet()));

		ParserResult all = parser.getAllFloorsMergedSemantics();
		// integer roomLabels become the room ids
		assertEquals(Arrays.asList(1, 2, 3, 4), new ArrayList<Integer>(all.getRooms().keySet()));
		// door to the office and glued ramp on floor 0
		XmlRoom hall = all.getRooms().get(1);
		assertTrue(hall.getAdjacentRooms().containsKey(2));
		assertTrue(hall.getAdjacentRooms().containsKey(4));

		// the building's connection joins the top of the ramp to the upper floor and is stored on
		// both floors, at the height of the flat side
		assertEquals(1, parser.getParsedFiles().get(1).getTransitions().size());
		XmlTransition rampTop = parser.getParsedFiles().get(1).getTransitions().values().iterator().next();
		assertTrue(parser.getParsedFiles().get(0).getTransitions().containsValue(rampTop));
		assertEquals(Double.valueOf(3.0), rampTop.getHeightLevel());
		assertTrue(all.getRooms().get(4).getAdjacentRooms().containsKey(3));
	}

	@Test
	public void brokenPlanIsRejectedBySchemaButOnlyWarnedAbout() throws Exception {
		SchemaBasedValidator validator = new SchemaBasedValidator();
		byte[] example = Files.readAllBytes(EXAMPLE.toPath());
		assertTrue(validator.isValid(parse(example)));

		// a line with a third point breaks the schema
		byte[] broken = new String(example, StandardCharsets.UTF_8)
				.replaceFirst("(<point id=\"2\" [^>]*/>)", "$1<point id=\"3\" x=\"1.0\" y=\"1.0\"/>")
				.getBytes(StandardCharsets.UTF_8);
		assertFalse(validator.isValid(parse(broken)));

		final List<String> warnings = new ArrayList<String>();
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(IPSParser.class).addAppender(appender);
		try {
			// IPSParser warns and reads the plan anyway (the extra point is ignored)
			Region region = IPSParser.parseFile(new ByteArrayInputStream(broken), validator);
			assertEquals(2, region.getChildren().get(0).getChildren().size());
		} finally {
			Logger.getLogger(IPSParser.class).removeAppender(appender);
		}
		assertEquals(Arrays.asList("Input does not represent a valid IPS file."), warnings);
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	@Test
	public void aCopiedLineLeavesTheSourcesPointsWithTheSource() {
		Line line = new Line(1);
		line.setPoints(new Point(1, 0, 0), new Point(2, 3, 4));
		Line copy = new Line(line);
		assertSame(line, line.getP1().getParent());
		assertSame(line, line.getP2().getParent());
		assertSame(copy, copy.getP2().getParent());
		assertEquals(5, copy.length(), 1e-9);
	}
}
