/*
 * Reads an XML file in the format written by IPSBuilder back into a region tree. parseFile parses
 * the stream into a DOM with external entity and DTD loading turned off, can validate the result,
 * then hands the root to parseRegion. Parsing then descends through buildings, floors, areas,
 * lines and points, looking only at direct child elements at each level. Connections are first
 * stored as id pairs on each connecting node. registerConnections runs once the whole tree exists,
 * so every id can be resolved to a Line and linked in both directions. A missing required
 * attribute or too few child elements makes the parse throw instead of returning a region.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.i14y.IPSValidator;
import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.Building;
import at.ixdavan.bauinf.model.ips.ConnectingNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.Floor;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.StringUtil;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses an IPS-BIM-File and creates a corresponding Region object.
 */
public class IPSParser {
	/* logger */
	private static final Logger log = Logger.getLogger(IPSParser.class);
	
	/**
	 * The stream is closed by try-with-resources even when parsing throws.
	 */
	public static Region parseFile(File f, IPSValidator validator) throws Exception {
		try (InputStream input = new FileInputStream(f)) {
			return parseFile(input, validator);
		}
	}
	
	/**
	 * Parses a region from an InputStream. You can provide an IPSValidator for validation or just set it
	 * to null for not validating at all.  
	 * 
	 * @param input the input xml stream representing the region
	 * @param validator an IPS XML Validator or null
	 * @return the parsed region
	 * @throws Exception
	 */
	public static Region parseFile(InputStream input, IPSValidator validator) throws Exception {
		// check file
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// These settings stop the parser from fetching external entities or DTDs, so only the
		// bytes of the given stream are read.
		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		docBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
		// Parser errors and warnings are reported through an ErrorAsLogHandler built on this
		// class's logger.
		parser.setErrorHandler(new ErrorAsLogHandler(log));
		
		Document doc = parser.parse(input);
		
		// A failed validation only logs a warning; parsing continues with the document as it is.
		if(validator != null && ! validator.isValid(doc)) {
			log.warn("Input does not represent a valid IPS file.");
		}
		
		// walk over file
		Element regionElem = doc.getDocumentElement();
		
		Region region = parseRegion(regionElem);
		
		// Has to run after parseRegion, because the ids stored in the line pairs can only be
		// resolved once every line of the tree exists.
		registerConnections(region);
		
		return region;
	}
	
	/**
	 * Goes down the model, search for connections to child elements and registers them
	 * at the lines.
	 * @param currentNode
	 */
	private static void registerConnections(ConnectingNode<?, ?> currentNode) {
		for(Connection con : currentNode.getConnections()) {
			for(Connection.LinePair pair : con) {
				// Both ids are resolved relative to the node that holds the connection.
				Line l1 = pair.line1.getLine(currentNode);
				Line l2 = pair.line2.getLine(currentNode);
				
				// Registered in both directions, so each line lists the other as connected.
				l1.addConnected(l2);
				l2.addConnected(l1);
			}
		}
		
		// Recursion stops at floors because their children are the areas added by parseFloor; the
		// cast below is only applied to children of regions and buildings.
		if(currentNode.isType(IPSNodeType.FLOOR)) {
			// no need to go further down
			return;
		}
		
		for(IPSNode<?,?> childObject : currentNode.getChildren()) {
			registerConnections((ConnectingNode<?, ?>)childObject);
		}
	}
	
	private static Region parseRegion(Element regionElem) {
		Region region = new Region(getIntAttrib(regionElem, "id")); 
		setOptionalLabel(region, regionElem);
		
		// Only the first coordinateMapping child is used and any further ones are ignored; without
		// one, setCoordMapping is never called.
		List<Element> mappings = getChildElementsByTagName(regionElem, "coordinateMapping");		
		if (mappings.size() > 0) {
			LocalToWorldMapping mapping = parseCoordinateMapping(mappings.get(0));
			// A mapping that cannot transform rejects the whole file instead of being stored.
			if (mapping.isReadyToTransform() == false) {
				throw new RuntimeException("Mapping not correctly setup!");
			}
			
			region.setCoordMapping(mapping);
		}
		
		// Connections are read before the children, but until registerConnections runs they are
		// only id pairs.
		region.addConnections(getConnections(regionElem));
		
		
		List<Element> buildingList = getChildElementsByTagName(regionElem, "building");
		for(Element buildingElem : buildingList) {
			Building building = parseBuilding(buildingElem);
			region.addChild(building);
		}
		
		return region;
	}

	private static Building parseBuilding(Element buildingElem) {
		Building building = new Building(getIntAttrib(buildingElem, "id"));		
		setOptionalLabel(building, buildingElem);
		
		building.addConnections(getConnections(buildingElem));
		
		List<Element> floorList = getChildElementsByTagName(buildingElem, "floor");
		for(Element floorElem : floorList) {
			Floor floor = parseFloor(floorElem);
			
			building.addChild(floor);
		}
		
		return building;
	}
	
	private static Floor parseFloor(Element floorElem) {
		Floor floor = new Floor(getIntAttrib(floorElem, "id"));
		setOptionalLabel(floor, floorElem);
		
		floor.addConnections(getConnections(floorElem));
		
		List<Element> floorList = getChildElementsByTagName(floorElem, "area");
		for(Element areaElem : floorList) {
			Area area = parseArea(areaElem);
			
			floor.addChild(area);
		}
		
		return floor;
	}
	
	private static Area parseArea(Element areaElem) {
		Area area = new Area(getIntAttrib(areaElem, "id"));
		setOptionalLabel(area, areaElem);
		
		// Without a type attribute, the area keeps the type it was constructed with.
		if (areaElem.hasAttribute("type")) {
			area.setAreaType(Area.AreaType.fromString(areaElem.getAttribute("type")));
		}
		
		// Height is required here: if it is missing, the empty attribute value makes
		// getDoubleAttrib throw NumberFormatException.
		if (area.getAreaType().hasConstantHeight()) {
			area.setHeight(getDoubleAttrib(areaElem, "height"));
		}
		
		if (areaElem.hasAttribute("roomLabel")) {
			area.setRoomLabel(areaElem.getAttribute("roomLabel"));
		}
		
		// The line elements, in document order, make up the area's border.
		List<Element> lineList = getChildElementsByTagName(areaElem, "line");
		List<Line> border = new ArrayList<Line>();
		for(Element lineElem : lineList) {
			Line line = parseLine(lineElem);
			
			border.add(line);
		}
		area.setBorder(border);
		
		return area;
	}
	
	private static Line parseLine(Element lineElem) {
		Line line = new Line(getIntAttrib(lineElem, "id"));
		// Without a height attribute, the line's height is left as constructed, matching the
		// builder leaving out NaN heights.
		if (lineElem.hasAttribute("height")) {
			line.setHeight(getDoubleAttrib(lineElem, "height"));
		}
		
		// line has only two points
		List<Element> pointList = getChildElementsByTagName(lineElem, "point");		
		// Exactly the first two point children are used: with fewer than two, get throws
		// IndexOutOfBoundsException, and any extra points are ignored.
		Point p1 = parsePoint(pointList.get(0));
		Point p2 = parsePoint(pointList.get(1));
		
		line.setPoints(p1, p2);
		
		return line;
	}
	
	/**
	 * Only x, y and id are read; a point has no z value in this format.
	 */
	private static Point parsePoint(Element pointElem) {
		Point point = new Point(getIntAttrib(pointElem, "id"));		
		point.setX(getDoubleAttrib(pointElem, "x"));
		point.setY(getDoubleAttrib(pointElem, "y"));
		
		// Links are read whenever link children exist, whatever setting the file was saved with.
		point.addLinks(getLinks(pointElem));
		
		return point;
	}

	private static List<NodeId> getLinks(Element linkedElem) {
		List<NodeId> links = new ArrayList<NodeId>();
		List<Element> linkList = getChildElementsByTagName(linkedElem, "link");
		for(int i=0; i<linkList.size(); ++i) {
			Element link = linkList.get(i);
				links.add(new NodeId(link.getAttribute("ref")));
		}
		
		return links;
	}
	
	/**
	 * Returns the direct children with the given tag, in document order.
	 */
	private static List<Element> getChildElementsByTagName(Element element, String name) {
		// getElementsByTagName searches all descendants, so matches are filtered by parent below;
		// otherwise, for example, a floor's connection elements would also be collected as
		// connections of its building.
		NodeList elementsByName = element.getElementsByTagName(name);
		List<Element> childElements = new ArrayList<Element>();
		for(int i=0; i<elementsByName.getLength(); ++i) {
			Element e = (Element)elementsByName.item(i);
			if(e.getParentNode() == element) {
				childElements.add(e);
			}
		}
		return childElements;
	}
	
	private static List<Connection> getConnections(Element e) {
		List<Connection> connections = new ArrayList<Connection>();
		
		List<Element> conList = getChildElementsByTagName(e, "connection");
		for(Element con : conList) {
			connections.add(parseConnection(con));
		}
		
		return connections;
	}
	
	private static Connection parseConnection(Element con) {
		Connection connection = new Connection();
		List<Element> pairList = getChildElementsByTagName(con, "pair");
		for(Element pair : pairList) {
			NodeId firstId = new NodeId(pair.getAttribute("first"));
			NodeId secondId = new NodeId(pair.getAttribute("second"));
			// The default pair type applies when the pair element has no type attribute.
			Connection.LinePair.PairType type = Connection.LinePair.PairType.getDefault();
			
			if (pair.hasAttribute("type")) {
				type = Connection.LinePair.PairType.fromString(pair.getAttribute("type"));
			}
			
			connection.addPair(firstId, secondId, type);
		}
	
		return connection;
	}
	
	/**
	 <coordinateMapping xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
		<pointMapping manuallyMeasured="false"> 
			<localPoint x="10500.0" y="1250.0" z="0.0" />
			<globalPoint elevation="95.0">
				<coordinate xsi:type="UTMcoordinate" easting="123886.851652" northing="4838018.609312" zoneNumber="32" zoneLetter="T" />
			</globalPoint>
		</pointMapping>
		<!-- another pointMapping-element -->
	 */
	private static LocalToWorldMapping parseCoordinateMapping(Element mappingElem) {
		LocalToWorldMapping mapping = new LocalToWorldMapping();
		
		List<Element> pointMappings = getChildElementsByTagName(mappingElem, "pointMapping");
		for (Element pointMapping : pointMappings) {
			// set point mapping
			boolean isManuallyMeasured = getBooleanAttrib(pointMapping, "manuallyMeasured");
			
			// Only the first localPoint is used, and a missing one makes get throw
			// IndexOutOfBoundsException.
			Element localPointElem = getChildElementsByTagName(pointMapping, "localPoint").get(0);
			double xLocal = getDoubleAttrib(localPointElem, "x");
			double yLocal = getDoubleAttrib(localPointElem, "y");
			double zLocal = getDoubleAttrib(localPointElem, "z");
			
			Element globalPointElem = getChildElementsByTagName(pointMapping, "globalPoint").get(0);
			Coordinate globalCoord = parseGlobalPoint(globalPointElem);
			
			// Each local point is paired with its global coordinate and the measurement flag.
			mapping.addPointMapping(new Vector3D(xLocal, yLocal, zLocal), globalCoord, isManuallyMeasured);
		}
		
		return mapping;
	}
	
	private static Coordinate parseGlobalPoint(Element globalPointElem) {
		Coordinate globalCoord = null;
		// set global point
		double elevation = getDoubleAttrib(globalPointElem, "elevation");
		
		Element coordinateElem = getChildElementsByTagName(globalPointElem, "coordinate").get(0);
		// The attribute is looked up by its qualified name, so the prefix has to be written
		// literally as xsi, and only the UTMcoordinate type is understood.
		if ( coordinateElem.getAttribute("xsi:type").equals("UTMcoordinate") ) {
			double easting = getDoubleAttrib(coordinateElem, "easting");
			double northing = getDoubleAttrib(coordinateElem, "northing");
			String zoneLetter = coordinateElem.getAttribute("zoneLetter");
			int zoneNumber = getIntAttrib(coordinateElem, "zoneNumber");
			globalCoord = new Coordinate(easting, northing, zoneLetter, zoneNumber, elevation);
		}

		// Any other coordinate type leaves globalCoord null, which ends the whole parse with an
		// IllegalArgumentException.
		if (globalCoord == null) {
			throw new IllegalArgumentException("Could not parse coordinate: " + globalPointElem);
		}
		
		return globalCoord;
	}
	
	/**
	 * A missing label attribute leaves the node's label as constructed.
	 */
	private static void setOptionalLabel(IPSNode<? extends IPSNode<?, ?>, ? extends IPSNode<?, ?>> node, Element e) {
		if(e.hasAttribute("label")) {
			node.setLabel(e.getAttribute("label"));
		}
	}
	
	/**
	 * A missing attribute comes back from getAttribute as an empty string, which Integer.parseInt
	 * rejects with NumberFormatException, so every attribute read this way is required.
	 */
	private static int getIntAttrib(Element e, String attribute) {
		String value = e.getAttribute(attribute);
		return Integer.parseInt(value);
	}
	
	/**
	 * Parses the builder's Double.toString output, for example "95.0" becomes 95.0; a missing
	 * attribute throws NumberFormatException.
	 */
	private static double getDoubleAttrib(Element e, String attribute) {
		String value = e.getAttribute(attribute);
		return Double.parseDouble(value);
	}
	
	/**
	 * Parsing is delegated to StringUtil.parseBoolean rather than Boolean.parseBoolean.
	 */
	private static boolean getBooleanAttrib(Element e, String attribute) {
		String value = e.getAttribute(attribute);
		return StringUtil.parseBoolean(value);
	}
}
