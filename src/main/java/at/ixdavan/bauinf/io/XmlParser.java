/*
 * Reads a floor plan description from XML into a ParserResult in two passes. The first pass parses
 * the semantic file. It finds the floor object, records the referenced base graphic file and reads
 * the floor properties, then builds rooms with their contained areas, and transitions, each with
 * its properties and a polygon converted from millimetres to metres. The second pass parses the
 * base graphic file named in the first pass and collects every line element into layers. When an
 * entity gives no height, its height level falls back from area to room to floor.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlLine;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.utils.GeometricToolkit;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlParser {
	public static final int MILLI_METER_IN_METER = 1000;
	private static final Logger log = Logger.getLogger(XmlParser.class);

	/**
	 * Order matters: loadGeometry reads the base graphic file that loadSemantics stored in
	 * parsedData.
	 */
	static ParserResult loadSingleFile(final File fileToParse) throws Exception {
		ParserResult parsedData = new ParserResult();
		loadSemantics(fileToParse, parsedData);
		loadGeometry(parsedData);
		return parsedData;
	}

	/**
	 * Creates a document builder that does not resolve external entities or DTDs.
	 */
	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builderFactory.newDocumentBuilder();
	}

	private static void loadSemantics(final File f, final ParserResult parsedData) throws Exception {
		log.debug("file to parse: " + f);
		DocumentBuilder parser = newDocumentBuilder();
		final Document doc = parser.parse(f);
		final Element root = doc.getDocumentElement();
		log.debug("root node name: " + root.getNodeName());

		final XPathFactory factory = XPathFactory.newInstance();
		final XPath xPath = factory.newXPath();
		// get floor node
		final String expr = "hierarchy/object[@entitytype='Object.Floor.Floor']";
		// The XPath is relative to the root, so only the first floor object directly under a
		// hierarchy child of the root is used.
		final Element floorNode = (Element) xPath.evaluate(expr, root, XPathConstants.NODE);
		// get basic graphic file
		final String baseGraphic = ((Element) floorNode.getElementsByTagName("basegraphic").item(0))
				.getAttribute("ref");
		// The graphic reference is resolved against the semantic file's directory: ref "plan.xml"
		// next to "/data/floor1.xml" gives "/data/plan.xml".
		parsedData.setBasicGraphicFile(new File(f.getParent(), baseGraphic));
		// get floor attributes
		NodeList floorProperties = (NodeList) xPath.evaluate("properties/property", floorNode, XPathConstants.NODESET);
		// Floor properties are read before rooms so the floor level is already set when it serves
		// as the default room height.
		getFloorAttributes(parsedData, floorProperties);
		parseSemantics(xPath, parsedData, floorNode);
	}

	/**
	 * @param xPath
	 * @param parsedData
	 * @param e
	 * @throws Exception
	 */
	private static void parseSemantics(final XPath xPath, final ParserResult parsedData, final Node e)
			throws Exception {
		// parse all Rooms and their contained areas
		NodeList rooms = (NodeList) xPath.evaluate("object[@entitytype='Object.Space.Space']", e,
				XPathConstants.NODESET);
		// Rooms are parsed before transitions; both must be direct object children of the floor
		// node.
		for (int i = 0; i < rooms.getLength(); i++) {
			parseRoom(xPath, parsedData, rooms.item(i));
		}
		// parse all Transitions (i.e., Intersections)
		NodeList transitions = (NodeList) xPath.evaluate("object[@entitytype='Object.Area.Intersection']", e,
				XPathConstants.NODESET);
		for (int i = 0; i < transitions.getLength(); i++) {
			parseTransition(xPath, parsedData, transitions.item(i));
		}
	}

	private static void parseTransition(final XPath xPath, final ParserResult parsedData, final Node transitionNode) {
		XmlTransition transition = getXmlEntityAttributes(xPath, transitionNode, new XmlTransition(), parsedData,
				parsedData.getFloorLevel());
		// Transitions whose id is still -1 after reading their properties are not stored.
		if (transition.getId() != -1) {
			transition = getTransitionAttributes((Element) transitionNode, transition);
			parsedData.putTransition(transition.getId(), transition);
		}
	}

	private static void parseRoom(final XPath xPath, final ParserResult parsedData, final Node roomNode)
			{
		XmlRoom room = new XmlRoom();
		// A room without its own height property inherits the floor level.
		room = getXmlEntityAttributes(xPath, roomNode, room, parsedData, parsedData.getFloorLevel());
		Double roomLevel = room.getHeightLevel(); // used as default height level for contained areas (may be overwritten by the areas themselves)
		if (room.getId() != -1) { // only process room, if id is set
			parsedData.putRoom(room.getId(), room);
			// parse all areas contained in the room
			NodeList children = ((Element) roomNode).getElementsByTagName("object");
			// getElementsByTagName returns all descendant object elements, not only direct
			// children, so areas nested deeper inside the room are found too.
			for (int i = 0; i < children.getLength(); i++) {
				// only transform Area elements
				final Element child = (Element) children.item(i);
				if (child.hasAttribute("entitytype") ) {
					if ("Object.Area.Area".equals(child.getAttribute("entitytype"))) {
						XmlArea area = getXmlEntityAttributes(xPath, child, new XmlArea(), parsedData, roomLevel);
						if (area.getId() != -1) {
							area = parseAreaAttributes(child, area);
							// Areas are keyed by OID in the result, but by id inside the room.
							parsedData.putArea(area.getOID(), area);
							// Add step information for steep slope area
							if (area.getId() == 5206076 || area.getId() == 5206066) {
								area.setStepHeight(0.16);
								area.setStepLength(0.3);
							}
							room.addContainedArea(area.getId(), area);
						}
					}
				}
			}
		}
	}

	/**
	 * Retrieves the properties  within the Floor node and stores them into <code>parsedData</code>
	 * @param parsedData
	 * @param propertiesElements
	 */
	private static void getFloorAttributes(final ParserResult parsedData, final NodeList propertiesElements) {
		// parse the property node
		for ( int j= 0; j < propertiesElements.getLength(); j++) {
			log.trace(propertiesElements.item(j).getNodeName());
			NamedNodeMap propertyAttrs = propertiesElements.item(j).getAttributes();
			getFloorAttribute(parsedData, propertyAttrs);
		}
	}
	private static void getFloorAttribute( final ParserResult parsedData, final NamedNodeMap propertyAttrs) {
		Node name = propertyAttrs.getNamedItem("name");
		Node type = propertyAttrs.getNamedItem("type");
		Node value = propertyAttrs.getNamedItem("value");
		// Node name should be formatted: Object.Floor.PARAMETER_NAME
		String[] splitName = name.getNodeValue().split("\\.", 3);
		// Only properties of type "double" that carry a value attribute are read; any other
		// property is ignored silently.
		if (splitName.length == 3 && "Object".equals(splitName[0]) && "Floor".equals(splitName[1])
				&& "double".equals(type.getNodeValue()) && value != null) {
			String nMatch = splitName[2];
			try {
				Double tmpValue = Double.valueOf(value.getNodeValue());
				if ("StdDbl01".equals(nMatch)) {
					log.debug("parsed northDirection [degree]: " + tmpValue);
					parsedData.setNorthDirection(GeometricToolkit.degreeToRadian(tmpValue));
				} else if ("Level".equals(nMatch)) {
					// This level becomes the default height for rooms that give none.
					parsedData.setFloorLevel(tmpValue);
				} else if ("Correction.X".equals(nMatch)) {
					parsedData.setXCorrection(tmpValue);
				} else if ("Correction.Y".equals(nMatch)) {
					parsedData.setYCorrection(tmpValue);
				} else if ("Correction.Factor".equals(nMatch)) {
					parsedData.setCorrectionFactor(tmpValue);
				}
			} catch (NumberFormatException e) {
				// A non-numeric value is logged and that one property skipped; the remaining floor
				// properties are still read.
				String msg = "could not parse: name = '" + name;
				msg += "', type = '" + type + "', value = '" + value + "'";
				log.error(msg, e);
			}
		}
	}

	/**
	 * Retrieves the common xml attributes for a given Entity (rooms, areas, transitions)
	 * @param xPath
	 * @param e
	 * @param entity
	 * @param parsedData
	 * @param parentHeightLevel
	 * @return
	 */
	private static <E extends XmlEntity> E getXmlEntityAttributes(final XPath xPath, final Node e, final E entity,
			final ParserResult parsedData, final Double parentHeightLevel) {
		// get all property nodes, i.e. Object.Id and Object.Designation
		NodeList propertiesElements = ((Element) ((Element) e).getElementsByTagName("properties").item(0))
				.getElementsByTagName("property");
		// parse the property node
		for ( int j= 0; j < propertiesElements.getLength(); j++) {
			log.trace(propertiesElements.item(j).getNodeName());
			NamedNodeMap propertyAttrs = propertiesElements.item(j).getAttributes();
			// Only the first properties element of the entity is read, and property names not
			// matched below are ignored.
			String name = propertyAttrs.getNamedItem("name").getTextContent();
			if (name.equals("Object.Id")) {
				// A non-numeric Object.Id value throws NumberFormatException, which propagates out
				// of loadSingleFile.
				int objectID = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
				log.trace("Object-ID: "+objectID);
				entity.setId(objectID);

			} else if (name.equals("Object.Label")) {
				String objectLabel = propertyAttrs.getNamedItem("value").getTextContent();
				entity.setLabel(objectLabel);
			} else if (name.equals("Object.Designation")) {
				String objectDesignation = propertyAttrs.getNamedItem("value").getTextContent();
				entity.setDesignation(objectDesignation);
			} else if (name.equals(entity.getHeightPropertyName())) {
				// call getTextContent can return empty string
				String objectHeightString = propertyAttrs.getNamedItem("value").getTextContent();
				// An empty height value leaves the height unset, so the parent level is applied
				// below.
				if (!objectHeightString.isEmpty()) {
					double objectHeight = Double.parseDouble(objectHeightString);
					entity.setHeightLevel(objectHeight);
				}
			}
		}
		// Use parentHeightLevel for those entities for which no height level is provided
		if (entity.getHeightLevel() == null) {
			// Example: an area with an empty height in a room at level 2.5 gets 2.5, and a room
			// without height gets the floor level.
			entity.setHeightLevel(parentHeightLevel);
		}

		// Get the polygon points
		Node polyNode = ((Element) ((Element) e).getElementsByTagName("graphic").item(0)).getElementsByTagName(
				"polygon").item(0);
		// Only the first polygon in the first graphic element defines the entity's outline.
		ArrayList<Vector2D> points = getPolyPoints(xPath, (Element) polyNode);
		entity.setPoints(points);
		return entity;
	}

	private static ArrayList<Vector2D> getPolyPoints(final XPath xPath, final Element polyNode) {
		ArrayList<Vector2D> points = new ArrayList<Vector2D>();
		NodeList pointsElements = ((Element) polyNode.getElementsByTagName("points").item(0)).getElementsByTagName(
				"point");
		// extract points of the polygon
		int pointNum = 0;
		for (int l = 0; l < pointsElements.getLength(); l++) {
			NamedNodeMap pointAttrs = pointsElements.item(l).getAttributes();

			double x = Double.parseDouble(pointAttrs.getNamedItem("x").getTextContent());
			// Coordinates are given in millimetres: x="2500" becomes 2.5 m.
			x = x / MILLI_METER_IN_METER;
			double y = Double.parseDouble(pointAttrs.getNamedItem("y").getTextContent());
			y = y / MILLI_METER_IN_METER;
			// Points keep document order, so the polygon's vertex order follows the file.
			points.add(new Vector2D(x, y));
			pointNum++;
		}

		return points;
	}

	private static XmlArea parseAreaAttributes(final Element e, final XmlArea area ) {

		// get all property nodes, i.e. Object.OID, Object.IdParent and Object.Area.StdInt36
		NodeList propertiesElements = ((Element) e.getElementsByTagName("properties").item(0)).getElementsByTagName(
				"property");
		// parse the property node
		for ( int j= 0; j < propertiesElements.getLength(); j++) {
			log.trace(propertiesElements.item(j).getNodeName());
			NamedNodeMap propertyAttrs = propertiesElements.item(j).getAttributes();
			String name = propertyAttrs.getNamedItem("name").getTextContent();
			// Object.OID becomes the key under which the area is stored in parsedData.
			if (name.equals("Object.OID")) {
				int OID = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
				area.setOID(OID);
			} else if (name.equals("Object.IdParent")) {
				int parentID = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
				area.setParent(parentID);
			} else if (name.equals("Object.Area.StdInt36")) {
				// call getTextContent can return empty string
				String areaTypeString = propertyAttrs.getNamedItem("value").getTextContent();
				// An empty type value leaves the area type unset.
				if (!areaTypeString.isEmpty()) {
					int areaType = Integer.parseInt(areaTypeString);
					area.setTye(areaType);
				}
			}
		}
		return area;
	}

	private static XmlTransition getTransitionAttributes(final Element transitionNode, final XmlTransition transition) {
		log.trace("start parsing transition: " + transition.getLabel());
		NodeList propertiesElements = ((Element) transitionNode.getElementsByTagName("properties").item(0))
				.getElementsByTagName("property");
		for (int j = 0; j < propertiesElements.getLength(); j++) {
			NamedNodeMap propertyAttrs = propertiesElements.item(j).getAttributes();
			String name = propertyAttrs.getNamedItem("name").getTextContent();
			if (name.equals("Object.Area.StdInt36")) {
				String transitionTypeString = propertyAttrs.getNamedItem("value").getTextContent();
				if (!transitionTypeString.isEmpty()) {
					int transitionType = Integer.parseInt(transitionTypeString);
					transition.setType(transitionType);
				}
			} else if (name.equals("Object.Area.StdInt23")) {
				// check whether the transitions leads to free space
				int toFreeSpace = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
				// Only the values 0 and 1 set the flag; any other value leaves it unchanged.
				if (toFreeSpace == 0) {
					toFreeSpace = 0;
					transition.setToFreeSpace(toFreeSpace != 0);
				} else if (toFreeSpace == 1) {
					toFreeSpace = 1;
					transition.setToFreeSpace(toFreeSpace != 0);
				}
			} else if (name.equals("Object.Area.StdInt21")) {
				// check for the connecting area id
				int area1 = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
				transition.setArea1OID(area1);
			} else if (name.equals("Object.Area.StdInt22")) {
				// check for the connecting area id if it does not lead to free space
				if (!transition.getToFreeSpace()) {
					// Depends on Object.Area.StdInt23 appearing earlier in the property list;
					// otherwise the flag still holds whatever value it had before this loop.
					int area2 = Integer.parseInt(propertyAttrs.getNamedItem("value").getTextContent());
					transition.setArea2OID(area2);
				}
			}
		}
		log.trace("end parsing transition");
		return transition;
	}

	/**
	 * Loads the basic graphic and stores the lines in <code>parsedData</code>
	 * @param parsedData
	 * @throws Exception
	 */
	private static void loadGeometry(final ParserResult parsedData) throws Exception {
		DocumentBuilder parser = newDocumentBuilder();
		final Document doc = parser.parse(parsedData.getBasicGraphicFile());

		NodeList tmpList = doc.getDocumentElement().getElementsByTagName("document");
		// Only the first elements node inside the first document element is walked.
		loadGeometrySubtree(parsedData, ((Element) tmpList.item(0)).getElementsByTagName("elements").item(0));
	}

	private static void loadGeometrySubtree(final ParserResult parsedData, final Node e) throws Exception {
		XmlLine newLine = null;
		String nName = e.getNodeName();
		if ("line".equals(nName)) {
			// Line elements are not descended into; all other nodes are recursed through, and text
			// nodes simply have no children.
			newLine = newGetLineAttributes(e);
		} else {
			NodeList list = e.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				loadGeometrySubtree(parsedData, node);
			}
		}

		// Lines are grouped under the text of their layer.
		if (newLine != null) {
			// Get layer information of current line and store it in map
			parsedData.addToLayer(newLine, newLine.getLayer());
		}
	}

	private static XmlLine newGetLineAttributes(Node line) {
		// Get line start point attributes
		Element l = (Element) line;
		NamedNodeMap attrs = l.getElementsByTagName("start").item(0).getAttributes();
		double x1 = Double.parseDouble(attrs.getNamedItem("x").getTextContent());
		double y1 = Double.parseDouble(attrs.getNamedItem("y").getTextContent());
		// Millimeter to meter
		x1 = x1 / MILLI_METER_IN_METER;
		y1 = y1 / MILLI_METER_IN_METER;

		// Get line end point attributes
		NamedNodeMap attrs1 = l.getElementsByTagName("end").item(0).getAttributes();
		double x2 = Double.parseDouble(attrs1.getNamedItem("x").getTextContent());
		double y2 = Double.parseDouble(attrs1.getNamedItem("y").getTextContent());
		// Millimeter to meter
		x2 = x2 / MILLI_METER_IN_METER;
		y2 = y2 / MILLI_METER_IN_METER;
		XmlLine xmlLine = new XmlLine(x1, y1, x2, y2);
		// Get layer information of this line
		NodeList tmpList = l.getElementsByTagName("layer");
		// The layer name is the text of the first layer descendant of the line element.
		xmlLine.setLayer(tmpList.item(0).getTextContent());
		return xmlLine;
	}

	private static void analyzeDocument(final Node root) {
		// The TreeSet removes repeated names and sorts them, so each distinct node name, including
		// "#text", is logged once in alphabetical order.
		Set<String> elements = new TreeSet<String>();
		getElementNames(elements, root);
		Iterator<String> it = elements.iterator();
		while (it.hasNext()) {
			String name = it.next();
			log.trace(name);
		}
	}

	private static void getElementNames(final Set<String> elements, final Node e) {
		String elementName = e.getNodeName();
		// Adds this node's name and then, depth first, the names of all its descendants.
		elements.add(elementName);
		NodeList list = e.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			getElementNames(elements, node);
		}
	}
}
