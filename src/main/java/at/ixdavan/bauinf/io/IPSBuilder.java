/*
 * Turns an in-memory region tree into an XML document and writes it to a file. saveToFile can run
 * the model check first, then makes a one-use builder whose buildDOM walks the tree recursively:
 * region, buildings, floors, areas, lines and points. Each connecting node's connections are added
 * after its children. The current Document is held in a field that every element factory call
 * needs, so buildDOM must create it before any element is made. Elements are wrapped in the nested
 * IPSElement so numbers, flags, enums and ids can be written as attributes through one overloaded
 * setter.
 */
package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.model.ips.Area;
import at.ixdavan.bauinf.model.ips.ConnectingNode;
import at.ixdavan.bauinf.model.ips.Connection;
import at.ixdavan.bauinf.model.ips.IPSNode;
import at.ixdavan.bauinf.model.ips.IPSNodeType;
import at.ixdavan.bauinf.model.ips.Line;
import at.ixdavan.bauinf.model.ips.LinkedGeometry;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.NodeId;
import at.ixdavan.bauinf.model.ips.Point;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.Coordinate;
import at.ixdavan.bauinf.utils.Vector3D;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class which takes a Region with children as argument and builds
 * a DOM tree from this. The tree then can be saved as an XML file.
 */
public class IPSBuilder {

	/** namespace declarations. */
	private static final String DEFAULT_NAMESPACE_KEY = "xmlns";
	/**
	 * Written as a plain attribute on the root after the tree is built, so the unprefixed elements
	 * of the output fall in this default namespace.
	 */
	private static final String DEFAULT_NAMESPACE_VALUE = "http://bauinformatik.ixdavan.at/ips-bim-editable";
	/**
	 * Declared only on the coordinateMapping element, which is where the xsi:type attribute of
	 * each coordinate child is written.
	 */
	private static final String SCHEMA_INSTANCE_NAMESPACE_KEY = "xmlns:xsi" ;
	private static final String SCHEMA_INSTANCE_NAMESPACE_VALUE = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * Replaced by each buildDOM call and null before the first one, so createElement cannot be
	 * used until buildDOM has run.
	 */
	private Document doc;
	/**
	 * Read only by addLinks; when false, points get no link children.
	 */
	private final boolean SAVE_LINKS;
	
	/**
	 * Instantiates the builder. By setting the argument to true the
	 * links of the points are written as well.
	 * @param saveLinks
	 */
	private IPSBuilder(boolean saveLinks) {
		this.SAVE_LINKS = saveLinks;
	}
	
	/**
	 * Builds the DOM tree and writes it into the specified file.
	 * @param f
	 * @param region
	 * @param saveLinks
	 * @param doModelCheck
	 * @throws Exception
	 */
	public static void saveToFile(File f, Region region, boolean saveLinks, boolean doModelCheck) throws Exception {
		// With the check enabled, a failed verification throws before any output is produced, so
		// the target file is left untouched.
		if (doModelCheck && !IPSVerifier.isModelCorrect(region, true) ) {
			throw new RuntimeException("model verification failed");
		}
		
		// A fresh builder for each save, so the document field is never shared between calls.
		IPSBuilder builder = new IPSBuilder(saveLinks);
		
		Element regionDOMNode = builder.buildDOM(region);
		
		// Set on the finished root, because the children were created without any namespace
		// information.
		regionDOMNode.setAttribute(DEFAULT_NAMESPACE_KEY, DEFAULT_NAMESPACE_VALUE);
		
        Source source = new DOMSource(regionDOMNode);
        StreamResult result = new StreamResult(f);

        // An identity transform copies the DOM as it is into the file, here with indentation
        // switched on.
        Transformer xformer = TransformerFactory.newInstance().newTransformer();
        xformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // Implementation-specific output property that asks for four spaces per nesting level.
        xformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        xformer.transform(source, result);
	}
	
	
	private Element buildDOM(Region region) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		this.doc = builder.newDocument();
        
		// The region is handled like any other connecting node, so its buildings and connections
		// are written the same way as those of a building or floor.
		IPSElement regionElem = createConnectingNodeSubtree(region);
		
		// The mapping is written only when it describes a non-identity transform; otherwise no
		// coordinateMapping element appears and the parser never calls setCoordMapping.
		if (region.getCoordMapping().isNonIdentityTransformReady()) {
			IPSElement mappingElem = createCoordinateMappingNode(region.getCoordMapping());
			regionElem.appendChild(mappingElem);
		}

		// The mapping ends up after the buildings and connections, which is harmless because the
		// parser finds each part by tag name rather than by position.
		doc.appendChild(regionElem.getElement());
		
		return doc.getDocumentElement();
	}
	
	private IPSElement createCoordinateMappingNode(LocalToWorldMapping mapping) {
		IPSElement mappingElem = createElement("coordinateMapping");
		
		mappingElem.setAttrib(SCHEMA_INSTANCE_NAMESPACE_KEY, SCHEMA_INSTANCE_NAMESPACE_VALUE);
		
		/*
		 <coordinateMapping xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance">
		 <pointMapping manuallyMeasured="false"> 
		 	<localPoint x="10500.0" y="1250.0" z="0.0" />
		        <globalPoint elevation="95.0">
		        	<coordinate xsi:type="UTMcoordinate" easting="123886.85165249345" northing="4838018.609312293" zoneNumber="32" zoneLetter="T" />
		        </globalPoint>
		 </pointMapping>
		 */
		for (LocalToWorldMapping.PointMapping pointPair : mapping.getPointMappings()) {
			IPSElement pointPairElem = createElement("pointMapping");
			// Written as "true" or "false" and read back by the parser's getBooleanAttrib.
			pointPairElem.setAttrib("manuallyMeasured", pointPair.isManuallyCreated());
			
			IPSElement localPointElem = createLocalPointNode(pointPair.getLocal());
			pointPairElem.appendChild(localPointElem);
			
			IPSElement globalPointElem = createGlobalPointNode(pointPair.getGlobal());
			pointPairElem.appendChild(globalPointElem);
			
			mappingElem.appendChild(pointPairElem);
		}
		
		return mappingElem;
	}
	
	/**
	 * All three local coordinates are written through Double.toString, so for example x = 10500
	 * becomes "10500.0".
	 */
	private IPSElement createLocalPointNode(Vector3D localPoint) {
		IPSElement localPointElem = createElement("localPoint");
		localPointElem.setAttrib("x", localPoint.x);
		localPointElem.setAttrib("y", localPoint.y);
		localPointElem.setAttrib("z", localPoint.z);
		return localPointElem;
	}
	
	private IPSElement createGlobalPointNode(Coordinate coord) {
		IPSElement globalPointElem = createElement("globalPoint");
		// Altitude goes on globalPoint rather than on the coordinate, which is also where
		// parseGlobalPoint reads it from.
		globalPointElem.setAttrib("elevation", coord.getAltitude());
		
		IPSElement utmCoordinate = createElement("coordinate");
		
		// Only UTM coordinates are written, and the parser throws IllegalArgumentException for any
		// other xsi:type.
		utmCoordinate.setAttrib("xsi:type", "UTMcoordinate");
		utmCoordinate.setAttrib("easting", coord.getEasting());
		utmCoordinate.setAttrib("northing", coord.getNorthing());
		utmCoordinate.setAttrib("zoneNumber", coord.getZoneNumber());
		utmCoordinate.setAttrib("zoneLetter", coord.getZoneLetter());
	
		globalPointElem.appendChild(utmCoordinate);
		return globalPointElem;
	}

	/**
	 * Creates a DOM subtree from a given ConnectingNode and returns the root element.
	 * @param connectingNode a ConnectingNode instance
	 * @return an element which represents the given node
	 */
	private IPSElement createConnectingNodeSubtree(ConnectingNode<?, ?> connectingNode) {
		// The element name is the type's toString value, and the parser looks for building, floor
		// and area tags, so these strings have to match for a file to read back.
		IPSElement nodeElement = createElement(connectingNode.getType());
		setCommonAttribs(connectingNode, nodeElement);
		
		for(IPSNode<?,?> tmpNode : connectingNode.getChildren()) {
			IPSElement child;
			// Areas are leaves holding a border; any other child is cast to a connecting node and
			// recursed into, so a child of another kind would fail the cast.
			if(tmpNode instanceof Area) {
				child = createAreaNode((Area) tmpNode);
			} else {
				child = createConnectingNodeSubtree((ConnectingNode<?, ?>) tmpNode);
			}
			
			if(child == null)
				throw new RuntimeException("subtree element == null!");
			
			nodeElement.appendChild(child);
		}
		// Connections are appended after the children, so connection elements follow the child
		// elements in the output.
		addConnections(connectingNode, nodeElement);
		
		return nodeElement;
	}
	
	private IPSElement createAreaNode(Area area) {
		IPSElement areaElement = createElement(area.getType());
		setCommonAttribs(area, areaElement);
		Area.AreaType areaType = area.getAreaType();
		// A default type is left out, and parseArea only calls setAreaType when the attribute
		// exists, so reading back relies on a new Area starting with the default type.
		if(areaType.isDefault() == false) {
			areaElement.setAttrib("type", area.getAreaType()); 
		}
		
		// Height is written under the same condition parseArea uses to require it; a NaN height
		// here trips the assert when assertions are enabled.
		if(areaType.hasConstantHeight()) {
			assert (!Double.isNaN(area.getHeight()));
			areaElement.setAttrib("height", area.getHeight());
		}
		
		// An empty room label is omitted, and parseArea sets roomLabel only when the attribute is
		// present.
		if (area.getRoomLabel().length() > 0) {
			areaElement.setAttrib("roomLabel", area.getRoomLabel());
		}
		
		// Lines are written in border order, and parseArea rebuilds the border list in document
		// order.
		for(Line line: area.getBorder()) {
			IPSElement lineElement = createLineNode(line);

			areaElement.appendChild(lineElement);
		}
		
		return areaElement;
	}
	
	private IPSElement createLineNode(Line line) {
		IPSElement lineElement = createElement("line"); 

		lineElement.setAttrib("id", line.getId().intValue());
		// NaN marks a line without its own height; the attribute is then omitted, and parseLine
		// calls setHeight only when it is present.
		if(!Double.isNaN(line.getHeight())) {
			lineElement.setAttrib("height", line.getHeight());
		}
		
		// P1 is written first and P2 second, because parseLine takes the first point child as P1
		// and the second as P2.
		lineElement.appendChild(createPointNode(line.getP1()));
		lineElement.appendChild(createPointNode(line.getP2()));
		return lineElement;
	}
	
	private IPSElement createPointNode(Point p) {
		IPSElement pointElement = createElement("point");
		pointElement.setAttrib("x", p.getX());
		pointElement.setAttrib("y", p.getY());
		pointElement.setAttrib("id", p.getId().intValue());

		// Only x, y and id are written for a point; its links follow as child elements when they
		// are enabled.
		addLinks(p, pointElement);
		
		return pointElement;
	}
	
	private void addLinks(LinkedGeometry node, IPSElement nodeElement) {
		// With links disabled, the parser still calls addLinks on each point, but with an empty
		// list.
		if(SAVE_LINKS) {
			for(NodeId nodeId : node.getLinks()) {
				IPSElement linkElement = createElement("link");
				linkElement.setAttrib("ref", nodeId);
				nodeElement.appendChild(linkElement);
			}
		}
	}

	private void addConnections(ConnectingNode<?, ?> connectingNode, IPSElement connectingNodeElement) {
		for(Connection con : connectingNode.getConnections()) {
			IPSElement conElement = createElement("connection");
			// A Connection is iterated over its line pairs, and each pair becomes one pair
			// element.
			for(Connection.LinePair pair : con) {
				IPSElement pairElement = createElement("pair");
				pairElement.setAttrib("first", pair.line1);
				pairElement.setAttrib("second", pair.line2);
				// parseConnection reads this back with PairType.fromString and falls back to the
				// default type when the attribute is absent.
				pairElement.setAttrib("type", pair.type);
				conElement.appendChild(pairElement);
			}
			connectingNodeElement.appendChild(conElement);
		}
	}
	
	private void setCommonAttribs(IPSNode<?, ?> ipsNode, IPSElement domElement) {
		// Ids are written as plain integers, which getIntAttrib reads back with Integer.parseInt.
		domElement.setAttrib("id", ipsNode.getId().intValue());
		
		// label is optional
		if (ipsNode.getLabel().length() > 0) {
			domElement.setAttrib("label", ipsNode.getLabel());
		}
	}

	/**
	 * Creates the element through the current document, so it is only valid after buildDOM has set
	 * doc.
	 */
	private IPSElement createElement(String name) {
		return new IPSElement(doc.createElement(name));
	}
	
	private IPSElement createElement(IPSNodeType type) {
		return createElement(type.toString());
	}
	
	/**
	 * A thin wrapper whose overloads pick the string conversion for each attribute value type.
	 */
	private static class IPSElement {
		private final Element e;
		
		public IPSElement(Element e) {
			this.e = e;
		}
		
		/**
		 * Uses Double.toString, so 95 is written as "95.0" and NaN as "NaN"; Double.parseDouble in
		 * the parser accepts both.
		 */
		public void setAttrib(String attribute, double value) {
			e.setAttribute(attribute, Double.toString(value));
		}
		
		public void setAttrib(String attribute, int value) {
			e.setAttribute(attribute, Integer.toString(value));
		}
		
		public void setAttrib(String attribute, boolean value) {
			e.setAttribute(attribute, Boolean.toString(value));
		}
		
		public void setAttrib(String attribute, String value) {
			e.setAttribute(attribute, value);
		}
		
		/**
		 * Uses toString rather than name(), so an enum that overrides toString is written in that
		 * form.
		 */
		public void setAttrib(String attribute, Enum<?> value) {
			e.setAttribute(attribute, value.toString());
		}
		
		/**
		 * Uses the id's string form, which the parser turns back into an id with new
		 * NodeId(String).
		 */
		public void setAttrib(String attribute, NodeId value) {
			e.setAttribute(attribute, value.toString());
		}
		
		public void appendChild(IPSElement child) {
			e.appendChild(child.e);
		}

		public Element getElement() {
			return e;
		}
	}
}
