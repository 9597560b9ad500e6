package at.ixdavan.bauinf.model;

import at.ixdavan.bauinf.gui.Layer;
import at.ixdavan.bauinf.gui.LayerId;
import at.ixdavan.bauinf.gui.LayerOfShapes;
import at.ixdavan.bauinf.gui.XmlLine;

import java.awt.Shape;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Model holding floorplan data.
 */
public class FloorplanModel extends AbstractModel {

	/**
	 * TreeMap containing all Layer[Of Shapes] instances. 
	 * Key is the name of the layer.
	 */
	private Map<String, LayerOfShapes> layersWithShapes = new TreeMap<String, LayerOfShapes>();
	
	/** North direction. */
	private final double northDirection;
	
	/**
	 * Constructor.
	 * @param layers the CADMS layers.
	 * 	key: layer name.
	 * 	values: list of all lines contained in the layer.
	 * @param virtualFloorId the ID of the floor.
	 * @param north the north direction as an angle.
	 */
	public FloorplanModel(final Map<String, List<XmlLine>> layers,
									final String virtualFloorId, final double north) {
		
		// Each key must map to a non-null list, and an empty list gives an empty layer. Each
		// layer's ID combines the floor ID and the layer name.
		for (Iterator<String> it = layers.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			
			List<Shape> shapes = new ArrayList<Shape>();
			for (XmlLine line : layers.get(key)) {
				shapes.add(new Line2D.Double(line.getX1(), line.getY1(), line.getX2(), line.getY2()));
			}
			
			LayerOfShapes layer = new LayerOfShapes(shapes, new LayerId(virtualFloorId, key));
			
			layersWithShapes.put(key, layer);
		}
		this.northDirection = north;
	}

	@Override
	public Map<LayerId, ? extends Layer> getLayers(List<LayerId> dummy) {
		// The parameter is ignored and every layer is returned. The result is a new map keyed by
		// LayerId on each call.
		Map<LayerId, Layer> layers = new TreeMap<LayerId, Layer>();
		
		for (Iterator<LayerOfShapes> it = layersWithShapes.values().iterator(); it.hasNext();) {
			LayerOfShapes tmpLayer = it.next();
			
			layers.put(tmpLayer.getId(), tmpLayer);
		}
		
		return layers;
	}
	
	/**
	 * @return the north direction.
	 */
	public double getNorthDirection() {
		return this.northDirection;
	}

}
