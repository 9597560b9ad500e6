package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlEntity;
import at.ixdavan.bauinf.gui.XmlLine;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlShape;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.utils.Matrix3x3;
import at.ixdavan.bauinf.utils.Vector2D;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Container class that contains information that is needed
 * for a basic floor plan or building drawing.
 */
public class ParserResult {

    /**
     * logger
     */
    private static final Logger log = Logger.getLogger(ParserResult.class);

    /**
     * the shape elements (multiple layers)
     */
    private Map<String, List<XmlLine>> layers;

    private TreeMap<Integer, XmlRoom> rooms;
    private TreeMap<Integer, XmlArea> areas;
    private TreeMap<Integer, XmlTransition> transitions;

    /**
     * File used as the basicGraphic of this parserResult
     */
    private File basicGraphicFile;


    /**
     * floor level, where the graphic was calibrated or {@code null} if it has not been set.
     */
    private Double floorLevel = null;

    /**
     * north direction.
     */
    private double northDirection = 0;

    /**
     * translation of the plan origin into building coordinates
     */
    private Vector2D xyCorrection = new Vector2D(0, 0);
    
    /**
     * conversion factor: meters per drawing unit
     */
    private double correctionFactor = 1;


    public ParserResult() {
        layers = new TreeMap<String, List<XmlLine>>();
        rooms = new TreeMap<Integer, XmlRoom>();
        areas = new TreeMap<Integer, XmlArea>();
        transitions = new TreeMap<Integer, XmlTransition>();
    }

    /**
     * Scales, translates and rotates all layers, rooms and transitions.
     */
    public void transformElements() {
        // All four values at their defaults mean no transformation, so the matrix is built and
        // applied only when at least one differs.
        if (xyCorrection.x != 0 || xyCorrection.y != 0 || northDirection != 0 || correctionFactor != 1) {
            // transform graphics (to match real building coordinates)
            Matrix3x3 combinedTransform = new Matrix3x3();
            
            if (correctionFactor != 1) {
                // The offset is scaled into meters in place, so the translation matches the scaled
                // geometry; e.g. factor 0.01 turns an offset of (500, 200) drawing units into (5,
                // 2).
                xyCorrection.scale(correctionFactor);
                Matrix3x3 tmp = Matrix3x3.get2DScalingInstance(correctionFactor, correctionFactor);
                // The matrix is combined in the order scale, translate, rotate.
                combinedTransform.preMultiply(tmp);
            }

            if (xyCorrection != null) {
                Matrix3x3 tmp = Matrix3x3.get2DTranslationInstance(xyCorrection.x, xyCorrection.y);
                combinedTransform.preMultiply(tmp);
            }

            if (northDirection != 0) {
                // Rotates by the negative north direction about the origin (0, 0).
                Matrix3x3 tmp = Matrix3x3.get2DRotateInstance(-northDirection, 0, 0);
                combinedTransform.preMultiply(tmp);
            }

            // Every line in every layer is transformed, as are rooms and transitions.
            for (List<XmlLine> singleLayer : layers.values()) {
                transformElements(singleLayer, combinedTransform);
            }
            transformElements(rooms.values(), combinedTransform);
            transformElements(transitions.values(), combinedTransform);
        }
    }
    
    /**
     * Sets the virtual floor id of all semantic elements.
     */
    public void setVirtualFloorIds() {
        // The floor level must be set first, because the id is formatted from it.
        String id = getVirtualFloorId();
        setVirtualFloorIds(rooms.values(), id);
        setVirtualFloorIds(areas.values(), id);
        setVirtualFloorIds(transitions.values(), id);
    }

    /**
     * Sets the virtual floor id of all elements to the specified id.
     * @param elements the elements to set the id to
     * @param id the new id of the elements
     */
    private <E extends XmlEntity> void setVirtualFloorIds(Collection<E> elements, String id) {
        for (E e : elements) {
            e.setVirtualFloorId(id);
        }
    }

    /**
     * Remove all layers that shall not be imported because of {@code discardMap} from
     * the shape file.
     * @param discardMap contains the layer configuration file information
     */
    public void discardLayers(DiscardedLayerMap discardMap) {
        // The keys are copied so that layers can be removed while looping without modifying the
        // key set being iterated.
        List<String> names = new ArrayList<String>(layers.keySet());

        String info = "";
        for (String layerName : names) {
            // Layers not listed in the map are kept.
            if (discardMap.discardLayer(layerName)) {
                layers.remove(layerName);
                info += layerName + ", ";
            }
        }

        if (!info.isEmpty()) {
            // The logged list ends with a trailing ", ".
            log.info("layers to be discarded: " + info);
        }
    }

    /**
     * Adds all elements from {@code toAdd} to this {@code ParserResult}. Does not copy the values
     * in {@code floorLevel} and {@code northDirection}.
     * @param toAdd the list of elements to add
     */
    public void addAll(ParserResult toAdd) {
        Map<String, List<XmlLine>> layersToAdd = toAdd.getLayers();
        Iterator<String> keyIt = layersToAdd.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = keyIt.next();
            List<XmlLine> toAddLayer = layersToAdd.get(key);
            List<XmlLine> referenceLayer = getOrCreateLayer(key);
            referenceLayer.addAll(toAddLayer);
        }
        addSemantic(toAdd);
    }

    /**
     * Adds all semantic elements from {@code toAdd} to this {@code ParserResult}
     * @param toAdd the list of elements to add
     */
    public void addSemantic(ParserResult toAdd) {
        // Ids are map keys, so an element from toAdd replaces any existing element with the same
        // id. Elements are not merged.
        rooms.putAll(toAdd.getRooms());
        areas.putAll(toAdd.getAreas());
        transitions.putAll(toAdd.getTransitions());
    }

    /**
     * @return true, if any transition is set to lead to "free space"
     */
    public boolean hasTransitionsToFreespace() {
        for (XmlTransition t : transitions.values()) {
            if (t.getToFreeSpace()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the transformation matrix to all shapes.
     * @param shapes the shapes to transform
     * @param matrix the transformation matrix
     */
    private static void transformElements(Collection<? extends XmlShape> shapes, Matrix3x3 matrix) {
        for (XmlShape s : shapes) {
            s.applyTransform(matrix);
        }
    }


    public Map<String, List<XmlLine>> getLayers() {
        return layers;
    }

    /**
     * The map replaces the current one and is written to by addToLayer, so it must be modifiable.
     */
    public void setLayers(Map<String, List<XmlLine>> layers) {
        this.layers = layers;
    }

    public void addToLayer(XmlLine s, String layerName) {
        List<XmlLine> layer = getOrCreateLayer(layerName);
        layer.add(s);
    }

    /**
     * Returns the layer's list, creating and storing an empty one on first use of the name.
     */
    private List<XmlLine> getOrCreateLayer(String name) {
        List<XmlLine> layer = layers.get(name);
        if (layer == null) {
            layer = new ArrayList<XmlLine>();
            layers.put(name, layer);
        }
        return layer;
    }

    public TreeMap<Integer, XmlRoom> getRooms() {
        return rooms;
    }

    public void setRooms(TreeMap<Integer, XmlRoom> rooms) {
        this.rooms = rooms;
    }

    public void putRoom(Integer id, XmlRoom r) {
        this.rooms.put(id, r);
    }

    public TreeMap<Integer, XmlArea> getAreas() {
        return areas;
    }

    public void setAreas(TreeMap<Integer, XmlArea> areas) {
        this.areas = areas;
    }

    public void putArea(Integer id, XmlArea a) {
        this.areas.put(id, a);
    }

    public TreeMap<Integer, XmlTransition> getTransitions() {
        return transitions;
    }

    public void setTransitions(TreeMap<Integer, XmlTransition> transitions) {
        this.transitions = transitions;
    }

    public void putTransition(Integer id, XmlTransition t) {
        this.transitions.put(id, t);
    }

    public Double getFloorLevel() {
        return floorLevel;
    }

    public void setFloorLevel(Double floorLevel) {
        this.floorLevel = floorLevel;
    }

    public double getNorthDirection() {
        return northDirection;
    }

    public void setNorthDirection(double northDirection) {
        this.northDirection = northDirection;
    }

    public Vector2D getXYCorrection() {
        return xyCorrection;
    }

    public void setXYCorrection(Vector2D xyCorrection) {
        this.xyCorrection = xyCorrection;
    }

    /**
     * Changes the current correction vector in place, including one passed to setXYCorrection.
     */
    public void setXCorrection(double xCorrection) {
        this.xyCorrection.x = xCorrection;
    }

    public void setYCorrection(double yCorrection) {
        this.xyCorrection.y = yCorrection;
    }

    /**
     * conversion factor: meters per drawing unit
     * @param correctionFactor
     */
    public void setCorrectionFactor(double correctionFactor) {
        this.correctionFactor = correctionFactor;
    }
    
    public File getBasicGraphicFile() {
        return basicGraphicFile;
    }

    public void setBasicGraphicFile(File basicGraphicFile) {
        this.basicGraphicFile = basicGraphicFile;
    }


    /**
     * Returns the id of the floor plan that shall be shown.
     * @return the virtual id of the floor plan, derived from the floor level
     */
    public String getVirtualFloorId() {
        // Always two decimals with the default locale's separators; e.g. 3.5 gives "Floor plan at
        // 3.50m" in an English locale and "3,50" in a German one. The id therefore depends on the
        // locale.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return "Floor plan at " + format.format(getFloorLevel()) + "m";
    }



    /**
     * helper class to read a property file with layers that should
     * be rendered / discarded on import.
     */
    public static class DiscardedLayerMap extends HashMap<String, Boolean> {

        private static final Logger log = Logger.getLogger(DiscardedLayerMap.class);

        /**
         * Reads "discarded_layers.properties" from the directory of the base graphics file. If the
         * file is missing, the map stays empty and every layer is imported.
         */
        public DiscardedLayerMap(File baseGraphicsFile) {
            // A bare file name has no parent; the properties file is then looked up relative to
            // the working directory.
            File parent = baseGraphicsFile.getParentFile();
            File discardedProperties =
                new File(parent, "discarded_layers.properties");
            if (discardedProperties.exists()) {
                try (FileReader reader = new FileReader(discardedProperties)) {
                    Properties props = new Properties();
                    props.load(reader);

                    // shortcut: store the properties into this "Map"

                    Enumeration<Object> it = props.keys();
                    while (it.hasMoreElements()) {
                        String key = (String)it.nextElement();
                        String value = props.getProperty(key);
                        if (value != null) {
                            // Only "true", in any letter case, discards a layer. Any other value
                            // keeps it.
                            Boolean discard = Boolean.parseBoolean(value);
                            super.put(key, discard);
                        }
                    }

                } catch (IOException e) {
                    // Entries read before the error stay in the map.
                    log.error("could not load file: " + discardedProperties, e);
                }
            } else {
                log.info("all layers will be displayed. " + discardedProperties + " does not exist.");
            }
        }

        public boolean discardLayer(String layerName) {
            Boolean result = super.get(layerName);

            // Layers without an entry are kept.
            return (result == null) ? false : result;
        }
    }

}
