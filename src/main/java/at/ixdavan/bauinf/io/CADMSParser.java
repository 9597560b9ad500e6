package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.XmlArea;
import at.ixdavan.bauinf.gui.XmlRoom;
import at.ixdavan.bauinf.gui.XmlTransition;
import at.ixdavan.bauinf.i14y.jre.SchemaBasedValidator;
import at.ixdavan.bauinf.model.ips.LocalToWorldMapping;
import at.ixdavan.bauinf.model.ips.Region;
import at.ixdavan.bauinf.utils.CompCtrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The CADMSParser returns ParserResults, which are derived from XML documents
 * describing CADMS records
 */
public class CADMSParser
{
    private static final Logger log = Logger.getLogger(CADMSParser.class);
    private ParserResult allFloorsMergedSemantics;
    private TreeMap<Double, String> levelToVirtualFloorIdMap;
    private ArrayList<ParserResult> parsedFiles;

    public ArrayList<ParserResult> getParsedFiles()
    {
        return parsedFiles;
    }

    public ParserResult getAllFloorsMergedSemantics()
    {
        return allFloorsMergedSemantics;
    }

    public TreeMap<Double, String> getLevelToVirtualFloorIdMap()
    {
        return levelToVirtualFloorIdMap;
    }

    public void load(File fileToParse) throws Exception
    {
        long startTime = System.currentTimeMillis();

        log.info("start loading file...");

        // interpretFile also sets the global coordinate mapping in CompCtrl as a side effect.
        parsedFiles = interpretFile(fileToParse);

        // create a DiscardedLayerMap from the given file
        ParserResult.DiscardedLayerMap discardMap = new ParserResult.DiscardedLayerMap(fileToParse);

        for (ParserResult result : parsedFiles)
        {
            result.discardLayers(discardMap);
            result.transformElements();
        }

        // possibly merge CMS records
        mergeEqualFloorLevels(parsedFiles);

        allFloorsMergedSemantics = new ParserResult();
        levelToVirtualFloorIdMap = new TreeMap<Double, String>();

        // add each floor
        for (ParserResult tmpFloor : parsedFiles)
        {
            // use the floor level of the first floor, but let floors that
            // have transitions to free space override it
            if (allFloorsMergedSemantics.getFloorLevel() == null
                    || tmpFloor.hasTransitionsToFreespace())
            {
                // Each floor with transitions to free space overrides the level, so the last such
                // floor in list order wins.
                allFloorsMergedSemantics.setFloorLevel(tmpFloor.getFloorLevel());
            }

            // fill up ids for connecting KnowledgeBase entries.
            tmpFloor.setVirtualFloorIds();
            // add each floor to the level- to virtual-id-map.
            levelToVirtualFloorIdMap.put(tmpFloor.getFloorLevel(), tmpFloor.getVirtualFloorId());
            // Every floor is merged before transitionsToRooms runs, so transitions can reach areas
            // on other floors.
            allFloorsMergedSemantics.addSemantic(tmpFloor);
        }

        // fill up adjacent room lists for rooms
        transitionsToRooms(allFloorsMergedSemantics);

        // The guard avoids building the debug strings when debug logging is off.
        if (log.isDebugEnabled())
        {
            logDebugInfo(allFloorsMergedSemantics);
        }

        log.info("... loading finished (" + (System.currentTimeMillis() - startTime) + "ms)");
    }

    /**
     * parses fileToParse whether it is a single file or a multi floor file. It
     * returns an ArrayList of the parsed floors associated with the input file
     * 
     * @param fileToParse
     *            the input file to be parsed
     * @return an ArrayList of the parsed floors associated with the input file
     * @throws Exception
     */
    private static ArrayList<ParserResult> interpretFile(File fileToParse) throws Exception
    {
        ArrayList<ParserResult> parsedFiles = new ArrayList<ParserResult>();
        // parse a *.txt file, multiple CMS records possible
        if (fileToParse.getName().endsWith(".txt"))
        {
            FileReader fr = new FileReader(fileToParse);
            BufferedReader br = new BufferedReader(fr);
            try
            {

            // reads the first line of the input file
            String line = br.readLine();

            // A .txt file without the header line yields an empty list with an error logged, not
            // an exception.
            if (line != null && line.startsWith(CADMSFileFilter.MULTI_FLOOR_FILE_FIRST_LINE))
            {
                while ((line = br.readLine()) != null)
                {
                    // Each following line is a file name resolved against the description file's
                    // directory. Blank lines are taken as names too.
                    File tmpFile = new File(fileToParse.getParent(), line);
                    ParserResult tmpData = XmlParser.loadSingleFile(tmpFile);
                    parsedFiles.add(tmpData);
                }
                // do not rotate the plan if it has more than one floor
                CompCtrl.getInstance().setMapping(LocalToWorldMapping.IDENTITY);
            }
            else
            {
                log.error(fileToParse.getName() + " is not a correct multi floor description file");
            }

            }
            finally
            {
                br.close();
            }
        }
        else
        {
            // parse an ips file or an xml file
            IPSFileFilter fileFilter = new IPSFileFilter();

            // An IPS file may yield several floors. The coordinate mapping then comes from the
            // region instead of IDENTITY.
            if (fileFilter.accept(fileToParse))
            {
                Region ipsRegion = IPSParser.parseFile(fileToParse, new SchemaBasedValidator());
                CompCtrl.getInstance().setMapping(ipsRegion.getCoordMapping());

                IpsToSpeedikonConverter converter = new IpsToSpeedikonConverter(ipsRegion);
                parsedFiles = converter.convert();
            }
            else
            {
                parsedFiles.add(XmlParser.loadSingleFile(fileToParse));
                CompCtrl.getInstance().setMapping(LocalToWorldMapping.IDENTITY);
            }
        }
        return parsedFiles;
    }

    /**
     * merges all floors with the same floor level into one floor
     * 
     * @param parsedFiles
     *            the list of parsed files, whose floors will be merged
     */
    private static void mergeEqualFloorLevels(ArrayList<ParserResult> parsedFiles)
    {
        // For each reference floor, later-found duplicates are folded into it and removed.
        // Example: levels [0.0, 3.0, 0.0] become [0.0 (merged), 3.0].
        for (int i = 0; i < parsedFiles.size(); i++)
        {
            ParserResult tmpReference = parsedFiles.get(i);

            // j runs from the end downwards, so removing index j does not shift the indices still
            // to be visited in this pass.
            for (int j = parsedFiles.size() - 1; j >= 0; j--)
            {
                ParserResult tmpCompare = parsedFiles.get(j);

                // Double.equals needs an exact match; 0.0 and -0.0 count as different levels.
                if (i != j && tmpCompare.getFloorLevel().equals(tmpReference.getFloorLevel()))
                {
                    tmpReference.addAll(tmpCompare);
                    parsedFiles.remove(j);
                }
            }
        }
    }

    /**
     * Fills in-and-outgoing transitions for each room on the floor together
     * with the adjacent room through this transition
     * 
     * @param parsedData
     */
    private static void transitionsToRooms(ParserResult parsedData)
    {
        TreeMap<Integer, XmlRoom> rooms = parsedData.getRooms();
        TreeMap<Integer, XmlArea> areas = parsedData.getAreas();
        TreeMap<Integer, XmlTransition> transitions = parsedData.getTransitions();

        for (XmlTransition transition : transitions.values())
        {
            log.debug("Übergang: " + transition.getLabel());
            // A self-connecting transition is only warned about; it is still linked below.
            if (transition.getArea1OID() == transition.getArea2OID())
            {
                String msg = "transition id=" + transition.getId() + " connects an area with itself!";
                msg += "area OID=" + transition.getArea1OID() + " ID="
                        + (areas.get(transition.getArea1OID()) != null ? areas.get(transition.getArea1OID()).getId() : "?");
                log.warn(msg);
            }
            // connect the transition with the rooms of its areas

            XmlArea area1 = areas.get(transition.getArea1OID());
            // If area1 is not loaded, room1 is left unset and the room lookup below ends in the
            // NullPointerException handler.
            if (area1 != null)
            {
                transition.setRoom1(area1.getParent());
                area1.addAdjacentTransition(transition.getId());
            }
            else
            {
                // the area is not part of the loaded plan(s)
                log.debug("file(s) loaded contain references to not yet loaded files");
            }

            if (!transition.getToFreeSpace())
            {
                XmlArea area2 = areas.get(transition.getArea2OID());

                if (area2 != null)
                {
                    transition.setRoom2(area2.getParent());
                    area2.addAdjacentTransition(transition.getId());
                }
                else
                {
                    log.debug("file(s) loaded contain references to not yet loaded files");
                    // a NullPointerException in the following map.get
                    // statement is handled below
                }
            }
            else
            {
                // transitions to free space have no second room
                transition.setRoom2(-1);
            }

            try
            {
                // Room1 gets room2 even when room2 is -1, so free-space links appear in room1's
                // adjacency list.
                rooms.get(transition.getRoom1()).addAdjacentRoom(transition.getRoom2(), transition.getId());

                // transition.getRoom2() might be '-1' when linking to
                // free space, or the room might not be loaded
                if (rooms.get(transition.getRoom2()) != null)
                {
                    rooms.get(transition.getRoom2()).addAdjacentRoom(transition.getRoom1(), transition.getId());
                }
            }
            catch (NullPointerException e)
            {
                String msg = "transition id=" + transition.getId() + " cannot be connected to its rooms (";
                msg += transition.getRoom1() + ", " + transition.getRoom2() + "). ";
                msg += "Not within loaded plan(s)?";
                log.warn(msg);
            }
        }
    }

    /**
     * dumps information about the parsed floors to the debugging log
     * 
     * @param parserResult
     *            the ParserResult to be logged
     */
    static void logDebugInfo(ParserResult parserResult)
    {
        // Debug output only; each map is logged in key order.
        TreeMap<Integer, XmlArea> areas = parserResult.getAreas();

        log.debug("Map-Size von areas: " + areas.size());
        log.debug("floor level: " + parserResult.getFloorLevel());
        Set<Integer> area_keys = areas.keySet();
        Iterator<Integer> it = area_keys.iterator();
        while (it.hasNext())
        {
            int key = it.next();
            XmlArea testArea = areas.get(key);
            log.debug(testArea.toString() + "\t" + testArea.printAdjacentTransitions());
        }

        TreeMap<Integer, XmlTransition> transitions = parserResult.getTransitions();
        log.debug("Map-Size von transitions: " + transitions.size());
        it = transitions.keySet().iterator();
        while (it.hasNext())
        {
            int key = it.next();
            XmlTransition transition = transitions.get(key);
            log.debug(transition.toString());
        }

        TreeMap<Integer, XmlRoom> rooms = parserResult.getRooms();
        log.debug("Map-Size von rooms: " + rooms.size());
        Set<Integer> keys = rooms.keySet();
        it = keys.iterator();
        while (it.hasNext())
        {
            Integer key = it.next();
            XmlRoom room = rooms.get(key);
            log.debug(room.toString());
        }
    }
}
