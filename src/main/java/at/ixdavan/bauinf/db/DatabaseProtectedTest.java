/*
 * Smoke test for the database layer, run by hand through main. It sets up the local identifier and
 * configuration, opens a CadmsDB, stores one picture with two GeoInformation entries and one map,
 * and reads each back by the id the database returned. Each store-and-read block has its own try,
 * so a failure in the picture block still lets the map block run. Any exception marks the run as
 * failed, and the choice between commit and rollback is made once at the end for both blocks.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseProtectedTest {

    public static void main(String[] args) {
        boolean allOK = true;
        
        Date sysDate = new Date();
        // The same format prints the start and stop times, so the length of a run can be read from
        // the output.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Creating LocalIdentifier reads the identifier file, or creates it with a new UUID,
        // before the database is touched.
        LocalIdentifier lid = new LocalIdentifier();
        System.out.println("Start test at: "+dateFormat.format(sysDate));
        System.out.println("LocalIdentifier: "+lid.getIdentifier());
        
        InitManager initMgr = new InitManager(args);
        initMgr.initConfig();
        CadmsDB db = null;
        try {
            db = new CadmsDB();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Any of the three construction failures leaves db null; the test then ends without
        // printing its stop time.
        if (db == null) {
            return;
        }

        String teststringpic1 = "Test von dana in pic1";
        // The picture and map contents are just the bytes of a short text, which is enough to
        // exercise file storage.
        PictureFile pictureFile1 = new PictureFile (teststringpic1.getBytes());
        Picture pictureVersion1 = new Picture(pictureFile1,"label1","description1");
        GeoInformation geoInfo1 = new GeoInformation();
        GeoInformation geoInfo2 = new GeoInformation();
        pictureVersion1.addGeoInformation(geoInfo1);
        pictureVersion1.addGeoInformation(geoInfo2);
        PictureInfo picture1 = new PictureInfo ("label1","description1");
        picture1.addPictureVersion(pictureVersion1);

        try {
            Integer newPicId1 = db.setNewPicture(picture1);
            System.out.println("newPicId1: "+newPicId1);
            PictureInfo picture11 = db.getPictureInfo(newPicId1);
            // Prints how many GeoInformation entries the current version of the read-back picture
            // holds; two were attached before saving.
            System.out.println("getPictureVersionCurrent.id: "+picture11.getPictureVersionCurrent().getGeoInformationAll().size());
        } catch (Exception e) {
            e.printStackTrace();
            allOK = false;
        } 

        String teststringmap1 = "Test von dana in mapfile1";
        MapFile mapFile1 = new MapFile (teststringmap1.getBytes());
        Map mapVersion1 = new Map(mapFile1,"testlabel","testdescr");
        MapInfo map1 = new MapInfo ("label1","description1");
        map1.addMapVersion(mapVersion1);
        try {
            System.out.println("MapId: "+map1.getId());
            Integer newMapId1 = db.setNewMap(map1);
            map1 = db.getMapInfo(newMapId1);
            System.out.println("MapId_: "+map1.getId());
            System.out.println("FileId: "+map1.getMapVersionCurrent().getFileId());
            // The guard keeps the lookup id at 1 or above; for example, map id 7 reads map 6. The
            // result is discarded, so only a thrown exception affects the run.
            if (map1.getId() > 1) {
            	db.getMapInfo(map1.getId()-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            allOK = false;
        } 
        // commit is called only when neither block threw; otherwise rollback runs, and the
        // connection is closed in both cases.
        if (allOK) {
        	db.commit();
        } else {
        	db.rollback();
        }
        db.closeConnection();
        Date sysDate1 = new Date();
        System.out.println("Stop test at: "+dateFormat.format(sysDate1));
    }
}
