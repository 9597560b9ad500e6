/*
 * Exercises CadmsDB against its database on disk. A picture with two geo records and a map are
 * stored, committed and read back through a newly opened CadmsDB. A term search is checked to
 * require every term, and saving a changed file is checked to add version 2 that points back to
 * version 1. A CadmsDB is opened before each test and its connection closed after it; rows are not
 * removed between runs.
 */
package at.ixdavan.bauinf.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The picture and map database (embedded H2 in ./CadmsDB, schema from ddl_file): what
 * db.DatabaseProtectedTest stores is read back, also after reopening, and the search of
 * db.OpenFileDialog / db.TestOpenDialog finds entries by all typed terms.
 */
public class CadmsDBTest {

    private CadmsDB db;

    @Before
    public void open() throws Exception {
        db = new CadmsDB();
    }

    @After
    public void close() {
        db.closeConnection();
    }

    @Test
    public void storesPictureAndMapAndReadsThemBackAfterReopening() throws Exception {
        byte[] picBytes = "picture bytes".getBytes("UTF-8");
        Picture version = new Picture(new PictureFile(picBytes), "label1", "description1");
        version.addGeoInformation(new GeoInformation());
        version.addGeoInformation(new GeoInformation());
        PictureInfo picture = new PictureInfo("label1", "description1");
        picture.addPictureVersion(version);
        // The returned id is what the reopened database is later queried with. The test commits
        // before closing, so the reopened connection reads committed rows.
        Integer picId = db.setNewPicture(picture);

        byte[] mapBytes = "map bytes".getBytes("UTF-8");
        MapInfo map = new MapInfo("map label", "map description");
        map.addMapVersion(new Map(new MapFile(mapBytes), "map label", "map description"));
        Integer mapId = db.setNewMap(map);
        db.commit();
        db.closeConnection();

        // the database file exists now, so the schema script is not run a second time
        db = new CadmsDB();
        PictureInfo readPicture = db.getPictureInfo(picId);
        assertEquals("label1", readPicture.getLabel());
        assertEquals("description1", readPicture.getDescription());
        Picture current = readPicture.getPictureVersionCurrent();
        // Both GeoInformation records added to the version come back with the current version.
        assertEquals(2, current.getGeoInformationAll().size());
        // The file bytes are not part of the version object and are read by a separate call.
        assertArrayEquals(picBytes, db.getPictureFile(current));

        MapInfo readMap = db.getMapInfo(mapId);
        assertEquals("map label", readMap.getLabel());
        assertArrayEquals(mapBytes, db.getMapFile(readMap.getMapVersionCurrent()));
    }

    @Test
    public void searchFindsEntriesHoldingEveryTermInLabelOrDescription() throws Exception {
        // Earlier runs leave their rows behind, so a random tag added to every label limits the
        // search to the rows made here.
        String tag = "t" + UUID.randomUUID().toString().replace("-", "");
        Integer steelBridge = db.setNewPicture(picture("Steel bridge " + tag, "photo"));
        Integer bridgeSteelFrame = db.setNewPicture(picture("Bridge " + tag, "steel frame"));
        // This picture has Bridge and the tag but not steel, so leaving it out of the results
        // shows that every term must match.
        db.setNewPicture(picture("Bridge " + tag, "wooden"));
        // The tag is in the map's label while steel and bridge are only in its description, so
        // terms may be found in either field.
        Integer hallMap = db.setNewMap(map("Hall " + tag, "ground floor with steel bridge"));
        db.commit();

        DBQuery query = new DBQuery();
        // BRIDGE must match Bridge and bridge, so matching ignores case. The double space still
        // yields results, so it adds no term that excludes entries.
        query.setTerm("BRIDGE  steel " + tag);
        db.searchInDatabase(query);

        Set<Integer> pictures = new HashSet<Integer>(query.getPictureResult().keySet());
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(steelBridge, bridgeSteelFrame)), pictures);
        assertEquals(1, query.getMapResult().size());
        // A map result is the label, five spaces and the description in parentheses.
        assertEquals("Hall " + tag + "     (ground floor with steel bridge)", query.getMapResult().get(hallMap));
    }

    @Test
    public void savingANewFileAddsTheNextVersionFoundAsPreviousOfTheNew() throws Exception {
        GeoInformation geo = new GeoInformation();
        geo.setTimestamp(new java.util.Date());
        Picture first = new Picture(new PictureFile("v1".getBytes()), "versioned", "picture");
        first.addGeoInformation(geo);
        Picture saved = db.savePicture(first);
        // savePicture returns the stored version together with its one geo record.
        assertEquals(1, saved.getGeoInformationAll().size());

        // The saved version is reused with a new file, and saving it gives version 2 rather than
        // changing version 1.
        saved.setFile(new PictureFile("v2".getBytes()));
        Picture second = db.savePicture(saved);
        assertEquals(Integer.valueOf(2), second.getVersionNumber());
        assertEquals(Integer.valueOf(1), db.getPreviousPictureVersion(second).getVersionNumber());

        Map firstMap = db.saveMap(new Map(new MapFile("m1".getBytes()), "versioned", "map"));
        Map newFile = new Map(new MapFile("m2".getBytes()), "versioned", "map");
        // Copying the maps id of the first version is what ties this new Map to the same entry, so
        // it becomes version 2.
        newFile.setMapsId(firstMap.getMapsId());
        Map secondMap = db.saveMap(newFile);
        assertEquals(Integer.valueOf(2), secondMap.getVersionNumber());
        assertEquals(Integer.valueOf(1), db.getPreviousMapVersion(secondMap).getVersionNumber());
    }

    /**
     * Builds a PictureInfo with one version whose file bytes are the label's bytes. Label and
     * description are the same on the info and on the version.
     */
    private static PictureInfo picture(String label, String description) {
        Picture version = new Picture(new PictureFile(label.getBytes()), label, description);
        PictureInfo info = new PictureInfo(label, description);
        info.addPictureVersion(version);
        return info;
    }

    private static MapInfo map(String label, String description) {
        MapInfo info = new MapInfo(label, description);
        info.addMapVersion(new Map(new MapFile(label.getBytes()), label, description));
        return info;
    }
}
