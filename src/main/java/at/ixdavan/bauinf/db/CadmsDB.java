/*
 * Stores pictures and maps, each with numbered versions and file contents, plus geo-information
 * rows for picture versions, in an embedded H2 database under ./CadmsDB. The constructor opens the
 * database; on first run it also creates it from a DDL script and writes an identity row. It then
 * turns auto-commit off, so every later write stays pending until commit() or rollback(). Each
 * save runs through a *Transaction method that writes info, file, version and geo rows in that
 * order, takes each new key from a named sequence, and reads the saved object back through the
 * getPicture/getMap readers. Public and protected methods are synchronized on this instance and
 * share one connection, one date format and one creator UUID; private helpers rely on the caller
 * already holding that lock.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.utils.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.log4j.Logger;

public class CadmsDB {
    private static final Logger log = Logger.getLogger(CadmsDB.class);

    /**
     * The one connection every query uses. It is opened in the constructor and released only by
     * closeConnection(). Auto-commit is switched off at the end of the constructor, so the
     * connection always holds one open transaction, which the save methods or their callers end.
     */
    private Connection connection = null;
    /**
     * Creator UUID obtained from LocalIdentifier. It is written as CREATED_FROM or MODIFIED_FROM
     * into every row this class writes. The readers parse those columns back with UUID.fromString,
     * so they must hold UUID text.
     */
    private UUID myIdentifiere = null;

    /**
     * Base name of the H2 database. The constructor turns it into the JDBC URL
     * jdbc:h2:./CadmsDB/hsdb and checks for the file ./CadmsDB/hsdb.h2.db.
     */
    private String databaseName = "hsdb";

    /**
     * Fixed when the instance is built. setGeoInformation uses this field for its CREATED and
     * MODIFIED values, while the other insert and update methods shadow it with a fresh local Date
     * on each call.
     */
    Date sysDate = new Date();
    /**
     * Renders timestamps as text literals inside the SQL strings. SimpleDateFormat is not
     * thread-safe; this shared instance is used from the constructor and otherwise only from
     * helpers reached under the object lock.
     */
    DateFormat dateFormat = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String dateString = sysDate.toString();


    /**
     * Order matters here. The database file's existence is checked before getConnection, because
     * H2 creates an empty database on connect, and a later check would always find the file. Only
     * when the file was absent does the DDL script run and the identity row get written, both
     * while the connection is still in its default auto-commit mode. The DDL file is opened on
     * every start, so a missing file throws IOException even when the database already exists.
     */
    public CadmsDB() throws SQLException, ClassNotFoundException, IOException {
        LocalIdentifier localidentifier = new LocalIdentifier();
        myIdentifiere = localidentifier.getIdentifier();

        boolean dbExists = false;
        // The DDL path comes from Prefs under the key ddl_file, with ddl_create_database.sql as
        // the default passed in. The reader opened here is closed in both branches further down.
        File ddlFile = Prefs.getFile("ddl_file", "ddl_create_database.sql");
        BufferedReader br = new BufferedReader(new FileReader(ddlFile));
        String ddlStmt = "";

        // Get the directory of the DB
        File sdDir = null;
        // sdDir is always null at this point, so the directory resolves against the working
        // directory: "." + "/CadmsDB" gives ./CadmsDB.
        String dirName = (sdDir == null ? "." : sdDir.getPath()) + "/CadmsDB";
        File newDir = new File (dirName);
        File newDB = new File(dirName + "/" + databaseName + ".h2.db");

        // 1. Check if the Directory exists
        if (!newDir.exists()){
            // mkdirs also creates missing parent folders. Its boolean result is not checked, so a
            // failure shows up only when getConnection cannot open the database.
            newDir.mkdirs();
        }

        // 2. Check if the Database exists
        if (newDB.exists()){
            dbExists = true;
        }

        // Create/read H2 DB
        Class.forName("org.h2.Driver");
        // Connects as user cadms with an empty password. The URL carries no file suffix because H2
        // adds its own when it names the database file.
        connection = DriverManager.getConnection("jdbc:h2:" + dirName + "/" + databaseName , "cadms", "");

        // create the database table if it doesn't exist
        if (!dbExists) {
            String line = null;
            // Lines are joined with a leading space and no newline, so the whole script reaches
            // executeUpdate as one string. Because no newline survives, a -- line comment in the
            // script would run on to the end of the joined text.
            while ((line = br.readLine()) != null){
                ddlStmt += " " + line;
            }
            br.close();
            connection.createStatement().executeUpdate(ddlStmt);

            // A failed identity insert is only logged. The tables already exist at this point, so
            // construction still completes, just without an identity row.
            try {
                // set an identifier to this database
                setMyNewIdentity(myIdentifiere);
            } catch(Exception e) {
                log.error("statement failed in CadmsDB()", e);

            }
        } else {
            br.close();
        }
        // From here on every statement joins an open transaction. savePicture and saveMap commit
        // it; the NoAutoCommit variants leave that to the caller through commit() or rollback().
        connection.setAutoCommit(false);
    }

    /**
     * Errors on close are logged and swallowed. Nothing here commits pending work before the
     * connection is closed.
     */
    public synchronized void closeConnection(){
        try {
            connection.close();
        } catch (SQLException e) {
            log.error("SQL statement failed in closeConnection", e);
        }
    }

    /**
     * Ends the open transaction that exists because auto-commit is off. SQL errors are logged and
     * swallowed, so a caller of the NoAutoCommit save methods learns of a failed commit only from
     * the log.
     */
    protected synchronized void commit() {
        try {
            connection.commit();
        } catch(SQLException e) {
            log.error("SQL statement failed in commit", e);
        }
    }

    /**
     * Undoes every statement since the last commit, including rows written by nested helper calls.
     * Like commit, it never throws.
     */
    protected synchronized void rollback() {
        try {
            connection.rollback();
        } catch(SQLException e) {
            log.error("SQL statement failed in rollback", e);
        }
    }

    /**
     * Writes the single identity row for this database, stamped with the current time. The value
     * inserted is the field myIdentifiere; the constructor passes that same field in as identity,
     * so the two agree.
     */
    private void setMyNewIdentity(UUID identity) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        try {
            String stmt = "INSERT INTO identity (" +
                    "  ID," +
                    "CREATED) " +
                    "VALUES ('" +
                    myIdentifiere + "','" +
                    dateFormat.format(sysDate) + "')";

            ps = connection.prepareStatement(stmt);
            ps.executeUpdate();
        } finally {
            // Close errors are ignored so they cannot replace an exception thrown by
            // executeUpdate.
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
    }

    /**
     * Changes the label and description of one picture_info row. Both values are bound as
     * parameters, so any characters are stored as given. MODIFIED is stamped with the current time
     * and MODIFIED_FROM with this instance's UUID. An id that matches no row updates nothing and
     * raises no error.
     */
    private void updatePictureInfo(Integer id, String label, String description) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        try {
            String stmt = "UPDATE picture_info SET " +
                    " label = ?, " +
                    "description = ?, " +
                    "MODIFIED = '" + dateFormat.format(sysDate) + "', " +
                    "MODIFIED_FROM = '" + myIdentifiere + "' WHERE id = " +
                    id + " ";

            ps = connection.prepareStatement(stmt);
            ps.setString(1, label);
            ps.setString(2, description);
            ps.executeUpdate();
        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
    }

    /**
     * Same as updatePictureInfo, but for the map_info table.
     */
    private void updateMapInfo(Integer id, String label, String description) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        try {
            String stmt = "UPDATE map_info SET " +
                    " label = ?, " +
                    "description = ?, " +
                    "MODIFIED = '" + dateFormat.format(sysDate) + "', " +
                    "MODIFIED_FROM = '" + myIdentifiere + "' WHERE id = " +
                    id + " ";

            ps = connection.prepareStatement(stmt);
            ps.setString(1, label);
            ps.setString(2, description);
            ps.executeUpdate();
        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
    }

    /**
     * Runs the save without commit or rollback, so the caller can group several saves and end them
     * together through commit() or rollback().
     */
    protected synchronized Picture savePictureNoAutoCommit(Picture picture) throws Exception{
        return savePictureTransaction(picture);
    }
    /**
     * Commits only after the whole transaction succeeded. On any exception, rollback undoes every
     * row written in this transaction, along with any earlier uncommitted work on the shared
     * connection, and the exception is then rethrown.
     */
    public synchronized Picture savePicture(Picture picture) throws Exception {
        Picture pictureReturn;
        try {
            pictureReturn = savePictureTransaction(picture);
        }  catch(Exception e) {
            rollback();
            log.error("statement failed in savePicture", e);
            throw e;
        }
        // The commit sits outside the try, so a commit failure is only logged inside commit() and
        // the re-read picture is still returned.
        commit();
        return pictureReturn;
    }

    /**
     * getPicturesId() decides between insert and update: null means the picture was never stored.
     * For a stored picture, label and description are updated in place. A new file or changed
     * geo-information produces a new version row rather than overwriting the old one. The result
     * is re-read from the database, so it reflects the newest stored version, not the object
     * passed in.
     */
    private Picture savePictureTransaction(Picture picture) throws Exception {
        Integer existingPictureInfoId = picture.getPicturesId();
        Integer pictureInfoId = null;
        boolean newVersion = false;

        // a new object in database?
        if(existingPictureInfoId == null) {
            PictureInfo pictureInfoToSave = new PictureInfo(picture.getLabel(),picture.getDescription());
            pictureInfoToSave.addPictureVersion(picture);

            pictureInfoId = setNewPicture(pictureInfoToSave);
        } else {
            // The id must exist in picture_info. Otherwise getPictureInfo returns null and the
            // comparison below throws a NullPointerException.
            PictureInfo pictureInfoExisting = getPictureInfo(picture.getPicturesId().intValue());

            // update label and/or description?
            if(!pictureInfoExisting.getLabel().equals(picture.getLabel())
                    || (pictureInfoExisting.getDescription() == null ? picture.getDescription() != null : !pictureInfoExisting.getDescription().equals(picture.getDescription()))) {
                updatePictureInfo(picture.getPicturesId(), picture.getLabel(), picture.getDescription());
            }

            // new file (byte array)?
            PictureFile file = picture.getFile();
            if(file != null) {
                // The file row is written first so that its new id is on the picture before
                // setPictureVersion reads getFileId().
                picture.setFileId(setPictureFile(file.getPicture()));
                newVersion = true;
            }

            // new geo information?
            if (pictureInfoExisting.getPictureVersionCurrent().getGeoInformationAll().hashCode() != picture.getGeoInformationAll().hashCode()){
                newVersion = true;
            }

            // new version for files or geo information?
            if(newVersion) {
                // When only the geo-information changed, the picture keeps its previous file id,
                // so the new version row points at the same file row as before.
                Integer pictureVersionId = setPictureVersion(picture);

                for (GeoInformation geoinfo : picture.getGeoInformationAll()) {
                    geoinfo.setPictureVersionId(pictureVersionId);
                    // The id is cleared so the object no longer carries the id of the row it was
                    // read from. The new version's row takes its id from the sequence in
                    // setGeoInformation.
                    geoinfo.setId(null);
                    setGeoInformation(geoinfo);
                }
            }
        }
        // For a new picture the id comes from setNewPicture; otherwise the id passed in is reused.
        if(pictureInfoId == null)
            pictureInfoId = existingPictureInfoId;

        // Re-reads the newest version together with its geo rows. This read sees the
        // still-uncommitted rows because it runs on the same connection.
        return getPicture(pictureInfoId.intValue());
    }

    /**
     * Inserts a complete new picture. The info row goes first, and its sequence id becomes
     * picturesId on every version. Then, for each version, come its file row, its version row and
     * its geo rows. Every version must carry a file, because getFile() is dereferenced without a
     * null check.
     */
    protected synchronized Integer setNewPicture(PictureInfo picture) throws Exception {
        Integer pictureId = setPictureInfo(picture);
        Collection<Picture> pictureVersions = picture.getPictureVersionsAll();
        Iterator<Picture>it = pictureVersions.iterator();
        while(it.hasNext()){
            Picture version = it.next();
            version.setPicturesId(pictureId);
            // The file is written before the version so the version row can reference the file's
            // id.
            Integer pictureFileId = setPictureFile(version.getFile().getPicture());
            version.setFileId(pictureFileId);
            Integer pictureVersionId = setPictureVersion(version);
            Collection<GeoInformation> geoInformations = version.getGeoInformationAll();
            Iterator<GeoInformation> itrgeo = geoInformations.iterator();
            while(itrgeo.hasNext()){
                GeoInformation geoinfo = itrgeo.next();
                geoinfo.setPictureVersionId(pictureVersionId);
                setGeoInformation(geoinfo);
            }
        }
        return pictureId;
    }

    /**
     * Map counterpart of setNewPicture: the info row first, then for each version its file row and
     * its version row. Maps have no geo-information, so there is no third step.
     */
    protected synchronized Integer setNewMap(MapInfo map) throws Exception {
        Integer mapInfoId = setMapInfo(map);
        Collection<Map> mapVersions = map.getMapVersionsAll();
        Iterator<Map>itr = mapVersions.iterator();
        while(itr.hasNext()){
            Map version = itr.next();
            version.setMapsId(mapInfoId);
            Integer mapFileId = setMapFile(version.getFile().getMap());
            version.setFileId(mapFileId);
            setMapVersion(version);
        }
        return mapInfoId;
    }

    /**
     * Returns the highest-numbered version of the picture. It returns null when the id is unknown,
     * the picture has no versions, or a query fails. It also prints a trace line to standard
     * output.
     */
    public synchronized Picture getPicture(int id) {
        System.out.println("public synchronized Picture getPicture(int id)");
        return getPicture(id, null);
    }

    /**
     * Resolves the next higher version number first and only then loads that version. Null means
     * there is no higher version, or the picture itself has no version number.
     */
    public synchronized Picture getNextPictureVersion(Picture picture) {
        Integer nextVersionNr = getNextPictureVersionNr(picture);
        return nextVersionNr != null ? getPicture(picture.getPicturesId().intValue(), nextVersionNr) : null;
    }

    /**
     * Scans all higher version numbers and keeps the smallest. Example: current version 2, and
     * rows 5, 3, 4 arrive in that order. The first row sets 5, then 3 replaces it, and 4 does not,
     * so the result is 3. The first-row case avoids comparing against the minimum while it is
     * still null.
     */
    private Integer getNextPictureVersionNr(Picture picture) {
        Integer currentVersionNr = picture.getVersionNumber();
        Integer minVersionNr = null;
        Integer currentVersionId = picture.getPicturesId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        if(currentVersionNr != null) {
            try {
                ps = connection.prepareStatement("SELECT version_nr from picture_version where pictures_id = '" + currentVersionId + "' and version_nr > '" + currentVersionNr + "'");
                rs = ps.executeQuery();
                int count = 0;
                while(rs.next()) {
                    count++;
                    Integer versionNr = rs.getInt("version_nr");
                    if(count == 1
                            || (versionNr.intValue() > currentVersionNr.intValue() && versionNr.intValue() < minVersionNr.intValue())) {
                        minVersionNr = versionNr;
                    }
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in getNextPictureVersionNr", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) {} }
                if(ps != null) { try { ps.close(); } catch(Exception e) {} }
            }
        }
        return minVersionNr;
    }



    /**
     * Mirror of getNextPictureVersion: goes to the nearest lower version number.
     */
    public synchronized Picture getPreviousPictureVersion(Picture picture) {
        Integer previousVersionNr = getPreviousPictureVersionNr(picture);
        return previousVersionNr != null ? getPicture(picture.getPicturesId().intValue(), previousVersionNr) : null;
    }
    /**
     * Uses SQL max over the lower version numbers. An aggregate always returns one row. When no
     * lower version exists, max is NULL and getInt gives 0, so 0 rather than null is returned. The
     * caller then runs getPicture(id, 0), which finds no version row and yields null.
     */
    private Integer getPreviousPictureVersionNr(Picture picture) {
        Integer currentVersionNr = picture.getVersionNumber();
        Integer maxVersionNr = null;
        Integer currentVersionId = picture.getPicturesId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        if(currentVersionNr != null) {
            try {
                ps = connection.prepareStatement("SELECT max(version_nr) version_nr " +
                        "\t\t\t\t\t\t\t\tfrom picture_version " +
                        "\t\t\t\t\t\t\t\twhere pictures_id = '" + currentVersionId + "' " +
                        "\t\t\t\t\t\t\t\tand version_nr < '" + currentVersionNr + "'");
                rs = ps.executeQuery();
                if(rs.next()) {
                    maxVersionNr = rs.getInt("version_nr");
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in getPreviousPictureVersionNr", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) {} }
                if(ps != null) { try { ps.close();} catch(Exception e) {} }
            }
        }
        return maxVersionNr;
    }

    /**
     * Loads the picture_info row, then either the requested version or the one with the highest
     * version_nr, and builds a Picture from the last version row read. The Picture carries the
     * created stamps of the info row, not those of the version. A SQLException is logged and the
     * method returns whatever was built so far, usually null. A created_from value that is not
     * UUID text throws out of the method instead.
     */
    private Picture getPicture(int id, Integer specificVersion) {
        System.out.println("private Picture getPicture(int id, Integer specificVersion)");
        Picture picture = null;

        PreparedStatement psPicture = null;
        ResultSet resultSetPicture = null;
        PreparedStatement psVersions = null;
        ResultSet resultSetVersions = null;
        try {
            psPicture =	connection.prepareStatement(
                    "SELECT p.label, p.description, p.created, p.created_from  " +
                            "from picture_info p " +
                            " where p.id = '" + id + "' ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            resultSetPicture = psPicture.executeQuery();
            // At most one info row is expected. When none matches, picture stays null.
            while(resultSetPicture.next()) {
                String label = resultSetPicture.getString("label");
                String description = resultSetPicture.getString("description");
                Date created = resultSetPicture.getDate("created");
                java.util.UUID createdFrom = java.util.UUID.fromString(resultSetPicture.getString("created_from"));
                System.out.println("SELECT from Picture_info: " + description);
                String query = null;

                // "SELECT from picture_version"
                if(specificVersion != null) {
                    query = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from  " +
                            "from picture_version " +
                            " where pictures_id = '" + id + "' " +
                            " and version_nr =  '" + specificVersion + "' ";

                } else {
                    // The subquery picks the highest version_nr of this picture, so only the
                    // newest version matches. The alias from_nr is never read.
                    query = "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from  " +
                            "from picture_version " +
                            " where pictures_id = '" + id + "' " +
                            " and version_nr = (SELECT max(version_nr) from_nr " +
                            "               from picture_version " +
                            "\t\t\t\t where pictures_id = '" + id + "') ";

                }

                // A scroll-insensitive result set is needed so that beforeFirst() can rewind it
                // after the counting pass.
                psVersions = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                resultSetVersions = psVersions.executeQuery();

                // The counting pass only decides whether any version exists. The rows are then
                // read again from the start.
                int numberOfVersions = 0;
                while(resultSetVersions.next()) {
                    numberOfVersions++;
                }
                resultSetVersions.beforeFirst();
                if(numberOfVersions > 0) {
                    while(resultSetVersions.next()) {

                        int versionNr = resultSetVersions.getInt("version_nr");
                        int versionId = resultSetVersions.getInt("id");
                        int fileId = resultSetVersions.getInt("picture_file_id");

                        Picture pictureVersion = new Picture(Integer.valueOf(fileId),Integer.valueOf(versionNr),Integer.valueOf(versionId),Integer.valueOf(id),label,description,created,createdFrom);
                        System.out.println("SELECT from Picture_version: " + id);

                        // Geo rows come back with their labels looked up; null means this version
                        // has none. A SQLException from that query is caught by this method's
                        // handler.
                        GeoInformation[] geoInformationAll = getGeoInformationOfPicture(versionId);

                        if(geoInformationAll != null) {
                            pictureVersion.addGeoInformation(geoInformationAll);
                        }
                        // If more than one row matched, the last one read is the one returned.
                        picture = pictureVersion;
                    }
                }
            }
        } catch(SQLException e) {
            log.error("SQL statement failed in getPicture", e);
        } finally {
            if(resultSetPicture != null) { try { resultSetPicture.close(); } catch(Exception e) {} }
            if(psPicture != null) { try { psPicture.close(); } catch(Exception e) {} }
            if(resultSetVersions != null) { try { resultSetVersions.close(); } catch(Exception e) {} }
            if(psVersions != null) { try { psVersions.close(); } catch(Exception e) {} }
        }
        return picture;
    }

    /**
     * Returns the PictureInfo with every stored version attached.
     */
    protected synchronized PictureInfo getPictureInfoAllVersions(int id) {
        return getPictureInfo(id, true);
    }

    /**
     * Returns the PictureInfo with only its newest version attached.
     */
    protected synchronized PictureInfo getPictureInfo(int id) {
        return getPictureInfo(id, false);
    }

    /**
     * Returns every geo row of one picture version, with the two position ids replaced by their
     * labels through inner joins, so a geo row whose lookup id has no match is left out. The
     * result is null, not an empty array, when no row matches. The array is sized by a first
     * counting pass and filled on a second pass after beforeFirst(). SQL errors propagate to the
     * caller.
     */
    private GeoInformation[] getGeoInformationOfPicture(int versionId) throws  SQLException {
        GeoInformation[] geoInformationAll = null;

        String query = "SELECT  geo.ID, geo.PICTURE_VERSION_ID, geo.PIXEL_SIZE_X ,geo.ROTATION_Y ,geo.ROTATION_X ,geo.PIXEL_SIZE_Y ,geo.REAL_COORDINATE_X ," +
                "geo.REAL_COORDINATE_Y ,geo.REAL_ALTITUDE ,geo.PIXEL_COORDINATE_X ,geo.PIXEL_COORDINATE_Y ,copos.LABEL COORDINATE_POSITIONS_IN_PIXEL ," +
                "pixpos.LABEL PIXEL_POSITION_IN_PICTURE ,geo.CAMERA_ALTITUDE ,geo.CAMERA_HEADING_Y ,geo.CAMERA_TILT_X ,geo.CAMERA_ROLL_Z ," +
                "geo.TIMESTAMP ,geo.CREATED ,geo.CREATED_FROM ," +
                "geo.MODIFIED ,geo.MODIFIED_FROM FROM GEOINFORMATION  geo, coordinate_positions_in_pixel copos, pixel_position_in_picture pixpos " +
                "WHERE copos.ID = geo.COORDINATE_POSITIONS_IN_PIXEL AND pixpos.ID = geo.PIXEL_POSITION_IN_PICTURE_ID AND " +
                "geo.PICTURE_VERSION_ID = '" + versionId + "' ";
        // The statement is prepared before the try, so a failure here throws with nothing yet open
        // to close.
        PreparedStatement psGeoInformation = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ResultSet resultSetGeoInformation = null;
        try {
        resultSetGeoInformation = psGeoInformation.executeQuery();

        int numberOfGeoInfos = 0;
        while(resultSetGeoInformation.next()) {
            numberOfGeoInfos++;
        }
        int iGeoInfo = 0;
        resultSetGeoInformation.beforeFirst();
        if(numberOfGeoInfos > 0) {
            geoInformationAll = new GeoInformation[numberOfGeoInfos];
            while(resultSetGeoInformation.next()) {
                GeoInformation geoInformation = new GeoInformation();

                geoInformation.setId(resultSetGeoInformation.getInt("ID"));
                geoInformation.setPictureVersionId(resultSetGeoInformation.getInt("PICTURE_VERSION_ID"));
                geoInformation.setPixelSizeX(resultSetGeoInformation.getFloat("PIXEL_SIZE_X"));
                geoInformation.setRotationY(resultSetGeoInformation.getFloat("ROTATION_Y"));
                geoInformation.setRotationX(resultSetGeoInformation.getFloat("ROTATION_X"));
                geoInformation.setPixelSizeY(resultSetGeoInformation.getFloat("PIXEL_SIZE_Y"));
                geoInformation.setRealCoordinateX(resultSetGeoInformation.getFloat("REAL_COORDINATE_X"));
                geoInformation.setRealCoordinateY(resultSetGeoInformation.getFloat("REAL_COORDINATE_Y"));
                geoInformation.setRealAltitude(resultSetGeoInformation.getFloat("REAL_ALTITUDE"));
                geoInformation.setPixelCoordinateX(resultSetGeoInformation.getInt("PIXEL_COORDINATE_X"));
                geoInformation.setPixelCoordinateY(resultSetGeoInformation.getInt("PIXEL_COORDINATE_Y"));
                geoInformation.setCoordinatePositionsInPixel(resultSetGeoInformation.getString("COORDINATE_POSITIONS_IN_PIXEL"));
                geoInformation.setPixelPositionInPicture(resultSetGeoInformation.getString("PIXEL_POSITION_IN_PICTURE"));
                geoInformation.setCameraAltitude(resultSetGeoInformation.getFloat("CAMERA_ALTITUDE"));
                geoInformation.setCameraHeadingY(resultSetGeoInformation.getFloat("CAMERA_HEADING_Y"));
                geoInformation.setCameraTiltX(resultSetGeoInformation.getFloat("CAMERA_TILT_X"));
                geoInformation.setCameraRollZ(resultSetGeoInformation.getFloat("CAMERA_ROLL_Z"));
                // getDate returns a java.sql.Date, which represents only the date part of the
                // stored value.
                geoInformation.setTimestamp(resultSetGeoInformation.getDate("TIMESTAMP"));

                geoInformationAll[iGeoInfo] = geoInformation;
                iGeoInfo++;
            }}
        } finally {
            if(resultSetGeoInformation != null) { try { resultSetGeoInformation.close(); } catch(Exception e) {} }
            if(psGeoInformation != null) { try { psGeoInformation.close(); } catch(Exception e) {} }
        }
        return geoInformationAll;
    }


    /**
     * Builds a PictureInfo for one id, with either every version (allVersions true) or only the
     * newest. Unlike getPicture, each version Picture carries its own created and created_from
     * values from picture_version. It returns null when the id does not exist or a SQLException
     * occurs. For an id with no version rows, the PictureInfo comes back without versions.
     */
    private PictureInfo getPictureInfo(int id, boolean allVersions) {
        PictureInfo picture = null;

        PreparedStatement psPicture = null;
        ResultSet resultSetPicture = null;
        PreparedStatement psVersions = null;
        ResultSet resultSetVersions = null;
        try {
            psPicture =	connection.prepareStatement(
                    "SELECT p.label, p.description, p.created, p.created_from  " +
                            "from picture_info p " +
                            " where p.id = '" + id + "' ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            resultSetPicture = psPicture.executeQuery();
            while(resultSetPicture.next()) {
                String label = resultSetPicture.getString("label");
                String description = resultSetPicture.getString("description");
                java.util.Date created = resultSetPicture.getDate("created");
                java.util.UUID createdFrom = java.util.UUID.fromString(resultSetPicture.getString("created_from"));

                picture = new PictureInfo(Integer.valueOf(id),label,description,created,createdFrom);

                if(allVersions) {
                    psVersions = connection.prepareStatement(
                            "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from  " +
                                    "from picture_version " +
                                    " where pictures_id = '" + id + "'",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                } else {
                    psVersions = connection.prepareStatement(
                            "SELECT id, version_nr, pictures_id, picture_file_id, created, created_from  " +
                                    "from picture_version " +
                                    " where pictures_id = '" + id + "' " +
                                    " and version_nr = (SELECT max(version_nr) from_nr " +
                                    "               from picture_version " +
                                    "\t\t\t\t where pictures_id = '" + id + "') ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                }
                resultSetVersions = psVersions.executeQuery();

                int numberOfVersions = 0;
                while(resultSetVersions.next()) {
                    numberOfVersions++;
                }
                int versionIndex = 0;
                resultSetVersions.beforeFirst();
                if(numberOfVersions > 0) {
                    // Sized by the counting pass above. Versions are added in the order the
                    // database returns them, which this query does not fix with ORDER BY.
                    Picture[] pictureVersionAll = new Picture[numberOfVersions];
                    while(resultSetVersions.next()) {

                        Date createdVersion = resultSetVersions.getDate("created");
                        java.util.UUID createdFromVersion = java.util.UUID.fromString(resultSetVersions.getString("created_from"));
                        int versionNr = resultSetVersions.getInt("version_nr");
                        int versionId = resultSetVersions.getInt("id");
                        int fileId = resultSetVersions.getInt("picture_file_id");

                        Picture pictureVersion = new Picture(Integer.valueOf(fileId),Integer.valueOf(versionNr),Integer.valueOf(versionId),Integer.valueOf(id),label,description,createdVersion,createdFromVersion);

                        GeoInformation[] geoInformationAll = getGeoInformationOfPicture(versionId);

                        if(geoInformationAll != null) {
                            pictureVersion.addGeoInformation(geoInformationAll);
                        }
                        pictureVersionAll[versionIndex] = pictureVersion;
                        versionIndex++;
                    }
                    picture.addPictureVersion(pictureVersionAll);
                }
            }
        } catch(SQLException e) {
            log.error("SQL statement failed in getPictureInfo", e);
        } finally {
            if(resultSetPicture != null) { try { resultSetPicture.close(); } catch(Exception e) {} }
            if(psPicture != null) { try { psPicture.close(); } catch(Exception e) {} }
            if(resultSetVersions != null) { try { resultSetVersions.close(); } catch(Exception e) {} }
            if(psVersions != null) { try { psVersions.close(); } catch(Exception e) {} }
        }
        return picture;
    }

    /**
     * Reads the file of the current version. The PictureInfo must have a current version with a
     * file id, since both are dereferenced.
     */
    protected synchronized byte[] getPictureFile(PictureInfo picture) {
        return getPictureFile(picture.getPictureVersionCurrent().getFileId().intValue());
    }

    protected synchronized byte[] getPictureFile(int id) {
        return getFile(id, "picture");
    }

    /**
     * getFileId() is unboxed to int, so a picture without a file id throws a NullPointerException.
     */
    public synchronized byte[] getPictureFile(Picture picture) {
        return getFile(picture.getFileId(), "picture");
    }

    protected synchronized byte[] getMapFile(int id) {
        return getFile(id, "map");
    }

    public synchronized byte[] getMapFile(Map map) {
        return getFile(map.getFileId(), "map");
    }

    /**
     * picOrMap picks the table: "map" reads map_files, "picture" reads picture_files, and any
     * other value returns null before a query runs; the finally block still runs with nothing to
     * close. The whole blob is copied into memory, and Blob positions start at 1. When no row
     * matches the result is null, and SQL errors are logged and also give null.
     */
    private byte[] getFile(int id, String picOrMap) {
        PreparedStatement ps = null;
        ResultSet resultSet = null;
        byte[] blobToByteArray = null;
        try {
            if(picOrMap.equals("map")) {
                ps = connection.prepareStatement("SELECT file from map_files where id = '" + id + "' ");
            } else if (picOrMap.equals("picture")) {
                ps = connection.prepareStatement("SELECT file from picture_files where id = '" + id + "' ");
            } else {
                return null;
            }
            resultSet = ps.executeQuery();
            while(resultSet.next()) {
                Blob blob = resultSet.getBlob("file");
                blobToByteArray = blob.getBytes(1, (int) blob.length());
            }
        } catch(SQLException e) {
            log.error("SQL statement failed in getFile", e);
        } finally {
            if(resultSet != null) { try { resultSet.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return blobToByteArray;
    }

    /**
     * Map counterpart of getNextPictureVersion: loads the nearest higher map version, or returns
     * null.
     */
    public synchronized Map getNextMapVersion(Map map) {
        Integer nextVersionNr = getNextMapVersionNr(map);
        return nextVersionNr != null ? getMap(map.getMapsId().intValue(), nextVersionNr) : null;
    }

    /**
     * Same smallest-higher scan as getNextPictureVersionNr, run on map_versions and maps_id.
     */
    private Integer getNextMapVersionNr(Map map) {
        Integer currentVersionNr = map.getVersionNumber();
        Integer minVersionNr = null;
        Integer currentVersionId = map.getMapsId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        if(currentVersionNr != null) {
            try {
                ps = connection.prepareStatement("SELECT version_nr from map_versions where maps_id = '" + currentVersionId + "' and version_nr > '" + currentVersionNr + "'");
                rs = ps.executeQuery();
                int count = 0;
                while(rs.next()) {
                    count++;
                    Integer versionNr = rs.getInt("version_nr");
                    if(count == 1
                            || (versionNr.intValue() > currentVersionNr.intValue() && versionNr.intValue() < minVersionNr.intValue())) {
                        minVersionNr = versionNr;
                    }
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in getNextMapVersionNr", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) {} }
                if(ps != null) { try { ps.close(); } catch(Exception e) {} }
            }
        }
        return minVersionNr;
    }

    /**
     * Map counterpart of getPreviousPictureVersion: loads the nearest lower map version, or
     * returns null.
     */
    public synchronized Map getPreviousMapVersion(Map map) {
        Integer previousVersionNr = getPreviousMapVersionNr(map);
        return previousVersionNr != null ? getMap(map.getMapsId().intValue(), previousVersionNr) : null;
    }

    /**
     * Unlike the picture counterpart, this scans the rows instead of using SQL max, so it returns
     * null when there is no lower version. Example: current version 4, and rows 1, 3, 2 arrive in
     * that order. The first sets 1, 3 replaces it, and 2 does not, so the result is 3.
     */
    private Integer getPreviousMapVersionNr(Map map) {
        Integer currentVersionNr = map.getVersionNumber();
        Integer maxVersionNr = null;
        Integer currentVersionId = map.getMapsId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        if(currentVersionNr != null) {
            try {
                ps = connection.prepareStatement("SELECT version_nr from map_versions where maps_id = '" + currentVersionId + "' and version_nr < '" + currentVersionNr + "'");
                rs = ps.executeQuery();
                int count = 0;
                while(rs.next()) {
                    count++;
                    Integer versionNr = rs.getInt("version_nr");
                    if(count == 1
                            || (versionNr.intValue() < currentVersionNr.intValue() && versionNr.intValue() > maxVersionNr.intValue())) {
                        maxVersionNr = versionNr;
                    }
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in getPreviousMapVersionNr", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) {} }
                if(ps != null) { try { ps.close(); } catch(Exception e) {} }
            }
        }
        return maxVersionNr;
    }

    /**
     * Returns the newest version of a map, or null when the map or its versions are missing.
     */
    public synchronized Map getMap(int id) {
        return getMap(id, null);
    }

    /**
     * Same flow as getPicture(int, Integer), run on map_info and map_versions and without
     * geo-information. The Map carries the info row's created stamps, and the last version row
     * read wins.
     */
    private Map getMap(int id, Integer specificVersion) {
        Map map = null;

        PreparedStatement psMap = null;
        ResultSet resultSetMap = null;
        PreparedStatement psVersions = null;
        ResultSet resultSetVersions = null;
        try {
            psMap =	connection.prepareStatement(
                    "SELECT p.label, p.description, p.created, p.created_from  " +
                            "from map_info p " +
                            " where p.id = '" + id + "' ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            resultSetMap = psMap.executeQuery();
            while(resultSetMap.next()) {
                String label = resultSetMap.getString("label");
                String description = resultSetMap.getString("description");
                Date created = resultSetMap.getDate("created");
                java.util.UUID createdFrom = java.util.UUID.fromString(resultSetMap.getString("created_from"));
                String query = null;
                if(specificVersion != null) {
                    query = "SELECT id, version_nr, maps_id, map_file_id, created, created_from  " +
                            "from map_versions " +
                            " where maps_id = '" + id + "' " +
                            " and version_nr =  '" + specificVersion + "' ";
                } else {
                    query = "SELECT id, version_nr, maps_id, map_file_id, created, created_from  " +
                            "from map_versions " +
                            " where maps_id = '" + id + "' " +
                            " and version_nr = (SELECT max(version_nr) from_nr " +
                            "               from map_versions " +
                            "\t\t\t\t where maps_id = '" + id + "') ";
                }
                psVersions = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                resultSetVersions = psVersions.executeQuery();

                int numberOfVersions = 0;
                while(resultSetVersions.next()) {
                    numberOfVersions++;
                }
                resultSetVersions.beforeFirst();
                if(numberOfVersions > 0) {
                    while(resultSetVersions.next()) {

                        int versionNr = resultSetVersions.getInt("version_nr");
                        int versionId = resultSetVersions.getInt("id");
                        int fileId = resultSetVersions.getInt("map_file_id");

                        Map mapVersion = new Map(Integer.valueOf(fileId),versionNr,versionId,id,label,description,created,createdFrom);
                        map = mapVersion;
                    }
                }
            }
        } catch(SQLException e) {
            log.error("SQL statement failed in getMap", e);
        } finally {
            if(resultSetMap != null) { try { resultSetMap.close(); } catch(Exception e) {} }
            if(psMap != null) { try { psMap.close(); } catch(Exception e) {} }
            if(resultSetVersions != null) { try { resultSetVersions.close(); } catch(Exception e) {} }
            if(psVersions != null) { try { psVersions.close(); } catch(Exception e) {} }
        }
        return map;
    }

    /**
     * Returns the MapInfo with only its newest version attached.
     */
    protected synchronized MapInfo getMapInfo(int id) {
        return getMapInfo(id, false);
    }

    /**
     * Returns the MapInfo with every stored version attached.
     */
    protected synchronized MapInfo getMapInfoAllVersions(int id) {
        return getMapInfo(id, true);
    }

    /**
     * Map counterpart of getPictureInfo(int, boolean). Each Map version gets its own created
     * stamps, and there is no geo step.
     */
    private MapInfo getMapInfo(int id, boolean allVersions) {
        MapInfo map = null;

        PreparedStatement psMap = null;
        ResultSet resultSetMap = null;
        PreparedStatement psVersions = null;
        ResultSet resultSetVersions = null;
        try {
            psMap =	connection.prepareStatement(
                    "SELECT m.label, m.description, m.created, m.created_from   " +
                            "from map_info m " +
                            " where m.id = '" + id + "' ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            resultSetMap = psMap.executeQuery();
            while(resultSetMap.next()) {
                String label = resultSetMap.getString("label");
                String description = resultSetMap.getString("description");
                Date created = resultSetMap.getDate("created");
                UUID createdFrom = UUID.fromString(resultSetMap.getString("created_from"));
                map = new MapInfo(Integer.valueOf(id),label,description,created,createdFrom);

                if(allVersions) {
                    psVersions = connection.prepareStatement(
                            "SELECT id, version_nr, map_file_id, created, created_from   " +
                                    "from map_versions " +
                                    " where maps_id = '" + id + "'",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                } else {
                    psVersions = connection.prepareStatement(
                            "SELECT id, version_nr, map_file_id, created, created_from   " +
                                    "from map_versions " +
                                    " where maps_id = '" + id + "' " +
                                    "   and version_nr = (SELECT max(version_nr) from_nr " +
                                    " from map_versions " +
                                    "\t\t\t\t where maps_id = '" + id + "') ",ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                }
                resultSetVersions = psVersions.executeQuery();

                int numberOfVersions = 0;
                while(resultSetVersions.next()) {
                    numberOfVersions++;
                }
                int versionIndex = 0;
                resultSetVersions.beforeFirst();
                if(numberOfVersions > 0) {
                    Map[] mapVersionAll = new Map[numberOfVersions];
                    while(resultSetVersions.next()) {

                        Date createdVersion = resultSetVersions.getDate("created");
                        UUID createdFromVersion = UUID.fromString(resultSetVersions.getString("created_from"));
                        int versionNr = resultSetVersions.getInt("version_nr");
                        int versionId = resultSetVersions.getInt("id");
                        int fileId = resultSetVersions.getInt("map_file_id");

                        Map mapVersion = new Map(Integer.valueOf(fileId),versionNr,versionId,id,label,description,createdVersion,createdFromVersion);
                        mapVersionAll[versionIndex] = mapVersion;
                        versionIndex++;
                    }
                    map.addMapVersion(mapVersionAll);
                }
            }
        } catch(SQLException e) {
            log.error("SQL statement failed in getMapInfo", e);
        } finally {
            if(resultSetMap != null) { try { resultSetMap.close(); } catch(Exception e) {} }
            if(psMap != null) { try { psMap.close(); } catch(Exception e) {} }
            if(resultSetVersions != null) { try { resultSetVersions.close(); } catch(Exception e) {} }
            if(psVersions != null) { try { psVersions.close(); } catch(Exception e) {} }
        }
        return map;
    }

    /**
     * Writes one geo row and returns the sequence value drawn at the start, which is the new row's
     * id on the insert path. A value is drawn on both paths. existsInDatabase() on the object
     * decides which path runs.
     */
    private Integer setGeoInformation(GeoInformation geoInformation) throws Exception {
        PreparedStatement ps = null;
        String stmt;
        Integer sequence = getNewSequenceValue("GEOINFORMATION_ID_SEQ");
        try {
            if(geoInformation.existsInDatabase()) {
                // The update path sets every column from the object and quotes each value as text.
                // MODIFIED uses the toString() form of the field sysDate, not dateFormat.
                stmt = "UPDATE geoinformation SET " +
                        "   PICTURE_VERSION_ID = '" +
                        geoInformation.getPictureVersionId() + "', PIXEL_SIZE_X = '" +
                        geoInformation.getPixelSizeX() + "', ROTATION_Y = '" +
                        geoInformation.getRotationY() + "', ROTATION_X = '" +
                        geoInformation.getRotationX() + "', PIXEL_SIZE_Y = '" +
                        geoInformation.getPixelSizeY() + "', REAL_COORDINATE_X = '" +
                        geoInformation.getRealCoordinateX() + "', REAL_COORDINATE_Y = '" +
                        geoInformation.getRealCoordinateY() + "', REAL_ALTITUDE = '" +
                        geoInformation.getRealAltitude() + "', PIXEL_COORDINATE_X = '" +
                        geoInformation.getPixelCoordinateX() + "', PIXEL_COORDINATE_Y = '" +
                        geoInformation.getPixelCoordinateY() + "', COORDINATE_POSITIONS_IN_PIXEL = '" +
                        getCoordinatePositionInPixelId(geoInformation.getCoordinatePositionsInPixel()) + "', PIXEL_POSITION_IN_PICTURE = '" +
                        getPixelPositionInPictureId(geoInformation.getPixelPositionInPicture()) + "', CAMERA_ALTITUDE = '" +
                        geoInformation.getCameraAltitude() + "', CAMERA_HEADING_Y = '" +
                        geoInformation.getCameraHeadingY() + "', CAMERA_TILT_X = '" +
                        geoInformation.getCameraTiltX() + "', CAMERA_ROLL_Z = '" +
                        geoInformation.getCameraRollZ() + "', TIMESTAMP = '" +
                        geoInformation.getTimestamp() + "', " +
                        "MODIFIED = '" + sysDate + "', " +
                        "MODIFIED_FROM = '" + myIdentifiere + "', " +
                        "WHERE id = '" +
                        geoInformation.getId() + "'";
            } else {
                // Only the id is bound as a parameter. The numbers are written as Java's text form
                // of them, and the two position labels are first turned into lookup ids. A null
                // timestamp becomes the SQL literal null. CREATED uses the instance field sysDate,
                // that is, the time this CadmsDB was built.
                stmt = "INSERT INTO geoinformation ( " +
                        "ID," +
                        "PICTURE_VERSION_ID, " +
                        "PIXEL_SIZE_X," +
                        "ROTATION_Y," +
                        "ROTATION_X," +
                        "PIXEL_SIZE_Y," +
                        "REAL_COORDINATE_X," +
                        "REAL_COORDINATE_Y," +
                        "REAL_ALTITUDE," +
                        "PIXEL_COORDINATE_X," +
                        "PIXEL_COORDINATE_Y," +
                        "COORDINATE_POSITIONS_IN_PIXEL," +
                        "PIXEL_POSITION_IN_PICTURE_ID," +
                        "CAMERA_ALTITUDE," +
                        "CAMERA_HEADING_Y," +
                        "CAMERA_TILT_X," +
                        "CAMERA_ROLL_Z," +
                        "TIMESTAMP,"  +
                        "CREATED," +
                        "CREATED_FROM) " +
                        " VALUES (" +
                        "?," +
                        geoInformation.getPictureVersionId() + "," +
                        geoInformation.getPixelSizeX() + "," +
                        geoInformation.getRotationY() + "," +
                        geoInformation.getRotationX() + "," +
                        geoInformation.getPixelSizeY() + "," +
                        geoInformation.getRealCoordinateX() + "," +
                        geoInformation.getRealCoordinateY() + "," +
                        geoInformation.getRealAltitude() + "," +
                        geoInformation.getPixelCoordinateX() + "," +
                        geoInformation.getPixelCoordinateY() + "," +
                        getCoordinatePositionInPixelId(geoInformation.getCoordinatePositionsInPixel()) + "," +
                        getPixelPositionInPictureId(geoInformation.getPixelPositionInPicture()) + "," +
                        geoInformation.getCameraAltitude() + "," +
                        geoInformation.getCameraHeadingY() + "," +
                        geoInformation.getCameraTiltX() + "," +
                        geoInformation.getCameraRollZ() + "," +
                        (geoInformation.getTimestamp() == null ? "null" : "'" + dateFormat.format(geoInformation.getTimestamp()) + "'") + "," +
                        "'" + dateFormat.format(sysDate) + "'," +
                        "'" + myIdentifiere + "'," +
                        ")";
            }
            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);

            ps.executeUpdate();
        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Turns a label into the id of its lookup row. The label is bound as a parameter, so it needs
     * no escaping. With several matches the last one wins. With none, null is returned, which the
     * geo insert writes as the SQL literal null.
     */
    private Integer getCoordinatePositionInPixelId(String label) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer id = null;
        try {
            ps = connection.prepareStatement("SELECT id from COORDINATE_POSITIONS_IN_PIXEL where label = ?");
            ps.setString(1, label);
            rs = ps.executeQuery();
            while(rs.next()) {
                id = rs.getInt("id");
            }
        } finally {
            if(rs != null) { try { rs.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return id;
    }

    /**
     * Same lookup, run against PIXEL_POSITION_IN_PICTURE.
     */
    private Integer getPixelPositionInPictureId(String label) throws SQLException {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer id = null;
        try {
            ps = connection.prepareStatement("SELECT id from PIXEL_POSITION_IN_PICTURE where label = ?");
            ps.setString(1, label);
            rs = ps.executeQuery();
            while(rs.next()) {
                id = rs.getInt("id");
            }
        } finally {
            if(rs != null) { try { rs.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return id;
    }

    /**
     * Draws the next value of a named H2 sequence with NEXTVAL from DUAL. The name is placed
     * directly into the SQL text, and every caller in this class passes a constant.
     */
    private Integer getNewSequenceValue(String sequenceName) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer sequence = null;
        try {
            String stmt = "select " + sequenceName + ".nextval seq from dual";
            ps = connection.prepareStatement(stmt);
            rs = ps.executeQuery();
            while(rs.next()) {
                sequence = rs.getInt("seq");
            }
        } finally {
            if(rs != null) { try { rs.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Next free version number for a map, computed as max + 1. With versions 1 and 2 stored it
     * returns 3. For a map without versions, max is NULL, NULL + 1 is NULL and getInt gives 0,
     * which the check below turns into 1. Callers in one transaction see each other's rows because
     * they share the connection.
     */
    private Integer getNewMapVersionNr(Integer mapsId) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer nr = null;
        try {
            String stmt = "select max(version_nr) + 1 nr from map_versions where maps_id = '" + mapsId + "' ";
            ps = connection.prepareStatement(stmt);
            rs = ps.executeQuery();
            while(rs.next()) {
                nr = rs.getInt("nr");
            }
        } finally {
            if(rs != null) { try { rs.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        // Maps the 0 that getInt returns for SQL NULL to the first version number, 1.
        if(nr.equals(null) || nr.equals("") || nr <= 0) {
            nr = 1;
        }
        return nr;
    }

    /**
     * Picture counterpart of getNewMapVersionNr, reading picture_version. Example: stored versions
     * 1 to 3 give 4, and no stored version gives 1.
     */
    private Integer getNewPictureVersionNr(Integer pictureId) throws Exception {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer nr = null;
        try {
            String stmt = "select max(version_nr) + 1 nr from picture_version where pictures_id = '" + pictureId + "' ";
            ps = connection.prepareStatement(stmt);
            rs = ps.executeQuery();
            while(rs.next()) {
                nr = rs.getInt("nr");
            }
        } finally {
            if(rs != null) { try { rs.close(); } catch(Exception e) {} }
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        if(nr.equals(null) || nr.equals("") || nr <= 0) {
            nr = 1;
        }
        return nr;
    }

    /**
     * Stores file bytes under a new id from PICTURE_FILES_ID_SEQ and returns that id, which
     * callers put on the version through setFileId. The bytes are bound as a parameter rather than
     * placed in the SQL text.
     */
    private Integer setPictureFile(byte[] file) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("PICTURE_FILES_ID_SEQ");

        try {
            String stmt = "INSERT INTO picture_files (" +
                    "  ID," +
                    "FILE, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?," +
                    "?,'" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "'," +
                    ")";
            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.setObject(2, file);

            ps.executeUpdate();

        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Same as setPictureFile, for map_files with MAP_FILES_ID_SEQ.
     */
    private Integer setMapFile(byte[] file) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("MAP_FILES_ID_SEQ");

        try {
            String stmt = "INSERT INTO map_files (" +
                    "  ID," +
                    "FILE, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?," +
                    "?,'" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "'," +
                    ")";

            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.setObject(2, file);

            ps.executeUpdate();

        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Inserts one map version row. A version number already on the object is kept; only a null one
     * is replaced by the next free number. The maps id and the file id must already be set, as
     * setNewMap and saveMapTransaction do before calling.
     */
    private Integer setMapVersion(Map mapVersion) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("MAP_VERSIONS_ID_SEQ");
        Integer versionNr = mapVersion.getVersionNumber();
        if(versionNr == null) {
            versionNr = (getNewMapVersionNr(mapVersion.getMapsId()));
        }
        try {
            String stmt = "INSERT INTO map_versions ("+
                    "  ID," +
                    "MAPS_ID, " +
                    "VERSION_NR, " +
                    "map_file_id, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?,'" +
                    mapVersion.getMapsId() + "','" +
                    versionNr + "','" +
                    mapVersion.getFileId() + "','" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "'," +
                    ")";
            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.executeUpdate();
        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Inserts one picture_version row that points at the picture's file id, and returns the new
     * row id, which the geo rows of this version then need. Example: a version read back from the
     * database, with its id set and version number 3, receives max 3 + 1 = 4.
     */
    private Integer setPictureVersion(Picture pictureVersion) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("PICTURE_VERSION_ID_SEQ");
        Integer versionNr = pictureVersion.getVersionNumber();
        // A version number set on an object not yet stored is kept; otherwise the next one is looked up.
        if(versionNr == null || pictureVersion.getId() != null) {
            versionNr = (getNewPictureVersionNr(pictureVersion.getPicturesId()));
        }
        try {

            String stmt = "INSERT INTO picture_version (" +
                    "  ID," +
                    "PICTURES_ID, " +
                    "VERSION_NR, " +
                    "picture_file_id, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?," +
                    "'" + pictureVersion.getPicturesId() + "','" +
                    versionNr + "','" +
                    pictureVersion.getFileId() + "','" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "'," +
                    ")";
            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.executeUpdate();
        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Inserts the picture_info row under a new sequence id and returns that id, which becomes
     * picturesId on every version. Label and description are bound as parameters. The label must
     * not be null, because toString() is called on it.
     */
    private Integer setPictureInfo(PictureInfo picture) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("PICTURE_INFO_ID_SEQ");
        try {
            String stmt = "INSERT INTO picture_info (" +
                    "  ID," +
                    "LABEL, " +
                    "DESCRIPTION, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?," +
                    "?," +
                    "?,'" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "'," +
                    ")";

            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.setString(2, picture.getLabel().toString());
            ps.setString(3, picture.getDescription());

            ps.executeUpdate();

        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * Map counterpart of savePictureNoAutoCommit: the caller ends the transaction.
     */
    protected synchronized Map saveMapNoAutoCommit(Map map) throws Exception {
        return saveMapTransaction(map);
    }

    /**
     * Same commit and rollback wrapping as savePicture, except that here the error is logged
     * before the rollback.
     */
    public synchronized Map saveMap(Map map) throws Exception {
        Map mapReturn;
        try {
            mapReturn = saveMapTransaction(map);
        } catch(Exception e) {
            log.error("statement failed in saveMap", e);
            rollback();
            throw e;
        }
        commit();
        return mapReturn;
    }

    /**
     * Map counterpart of savePictureTransaction. Maps have no geo-information, so a new version
     * row is written only when a new file is supplied. A label or description change alone updates
     * map_info in place.
     */
    private Map saveMapTransaction(Map map) throws Exception {
        Integer existingMapInfoId = map.getMapsId();
        Integer mapInfoId = null;
        boolean newVersion = false;

        // a new object in database?
        if(existingMapInfoId == null) {
            MapInfo mapInfoToSave = new MapInfo(map.getLabel(),map.getDescription());
            mapInfoToSave.addMapVersion(map);

            mapInfoId = this.setNewMap(mapInfoToSave);
        } else {
            // The id must exist in map_info. Otherwise getMapInfo returns null and the label
            // comparison below throws.
            MapInfo mapInfoExisting = getMapInfo(map.getMapsId().intValue());

            // update label and/or description?
            if(!mapInfoExisting.getLabel().equals(map.getLabel())
                    || (mapInfoExisting.getDescription() == null ? map.getDescription() != null : !mapInfoExisting.getDescription().equals(map.getDescription()))) {
                updateMapInfo(map.getMapsId(), map.getLabel(), map.getDescription());
            }

            // new file (byte array)?
            MapFile file = map.getFile();
            if(file != null) {
                map.setFileId(setMapFile(file.getMap()));
                newVersion = true;
            }

            // new version for files?
            if(newVersion) {
                setMapVersion(map);
            }
        }
        if(mapInfoId == null) {
            mapInfoId = existingMapInfoId;
        }
        return getMap(mapInfoId.intValue());
    }

    /**
     * Same as setPictureInfo but for map_info, except that the single row is sent through addBatch
     * and executeBatch instead of executeUpdate.
     */
    private Integer setMapInfo(MapInfo map) throws Exception {
        PreparedStatement ps = null;
        Date sysDate = new Date();
        Integer sequence = getNewSequenceValue("MAP_INFO_ID_SEQ");
        try {
            String stmt = "INSERT INTO map_info (" +
                    "  ID," +
                    "LABEL, " +
                    "DESCRIPTION, " +
                    "CREATED," +
                    "CREATED_FROM)" +
                    "  VALUES(" +
                    "?," +
                    "?," +
                    "?,'" +
                    dateFormat.format(sysDate) + "','" +
                    myIdentifiere + "',);";

            ps = connection.prepareStatement(stmt);
            ps.setInt(1, sequence);
            ps.setString(2, map.getLabel());
            ps.setString(3, map.getDescription());
            ps.addBatch();
            ps.executeBatch();

        } finally {
            if(ps != null) { try { ps.close(); } catch(Exception e) {} }
        }
        return sequence;
    }

    /**
     * True when a map_info row has this id. A null id returns false without running a query, and a
     * SQL error is logged and also gives false.
     */
    protected synchronized boolean existsMapInDb(Integer id) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer idCount = 0;
        if (id != null) {
            try {
                ps = connection.prepareStatement("SELECT count(id) idcount from map_info where id = '" + id + "'");
                rs = ps.executeQuery();
                while(rs.next()) {
                    idCount = rs.getInt("idcount");
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in existsMapInDb", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) { } }
                if(ps != null) { try { ps.close(); } catch(Exception e) { } }
            }
        }
        return idCount > 0;
    }

    /**
     * Same check on picture_info, taking the id from the PictureInfo.
     */
    protected synchronized boolean existsPictureInfoInDb(PictureInfo pictureInfo) {
        Integer id = pictureInfo.getId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer idCount = 0;
        if (id != null) {
            try {
                ps = connection.prepareStatement("SELECT count(id) idcount from picture_info where id = '" + id + "'");
                rs = ps.executeQuery();
                while(rs.next()) {
                    idCount = rs.getInt("idcount");
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in existsPictureInfoInDb", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) { } }
                if(ps != null) { try { ps.close(); } catch(Exception e) { } }
            }
        }
        return idCount > 0;
    }

    /**
     * Same check on picture_version, using the version row's own id (getId), not the picture id.
     */
    protected synchronized boolean existsPictureVersionInDb(Picture picture) {
        Integer id = picture.getId();
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer idCount = 0;
        if (id != null) {
            try {
                ps = connection.prepareStatement("SELECT count(id) idcount from picture_version where id = '" + id + "'");
                rs = ps.executeQuery();
                while(rs.next()) {
                    idCount = rs.getInt("idcount");
                }
            } catch(SQLException e) {
                log.error("SQL statement failed in existsPictureVersionInDb", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception e) { } }
                if(ps != null) { try { ps.close(); } catch(Exception e) { } }
            }
        }
        return idCount > 0;
    }

    /**
     * Always returns null; no location is read.
     */
    protected synchronized Location getLocation(int id) {
        return null;
    }

    /**
     * Always returns null and stores nothing.
     */
    protected synchronized Location saveLocation(Location location) {
        return null;
    }

    /**
     * Finds pictures and maps whose text matches the query terms, adds each hit to the DBQuery and
     * returns it. Each term is matched as a case-insensitive substring. The inner filter keeps
     * rows where any term appears in the label or in the description. The outer filter then
     * requires every term to appear in the combined text of label and description. Example: label
     * "bridge" with description "steel" matches the terms "bridge" and "steel", because the
     * combined text contains both.
     */
    public synchronized DBQuery searchInDatabase (DBQuery query) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        ResultSet rs2 = null;
        PreparedStatement ps2 = null;

        String labels = "";
        String labelAnd;
        String labelsOuter = "";
        String descriptions = "";
        String descriptionsAnd;
        String queryString = query.getTerms().toString();
        System.out.println("queryString: " + queryString);
        for (String term : query.getTerms()) {
            System.out.println("term: " + term);
            // quotes are doubled so the term stays inside the SQL string literal
            String escapedTerm = term == null ? null : term.replace("'", "''");
            // == compares with the interned empty literal the variables start with, so it is true
            // only before the first term is appended; after that the joiner is " or ".
            labelAnd = labels == "" ? "" : " or ";
            descriptionsAnd = descriptions == "" ? "" : " or ";
            // Terms go into the SQL text inside quotes, which is why they are escaped above. A %
            // or _ in a term still acts as a LIKE wildcard.
            labels += labelAnd + "upper(label) like upper('%" + escapedTerm + "%')";
            descriptions += descriptionsAnd + "upper(description) like upper('%" + escapedTerm + "%')";

            // The outer condition joins terms with " and ", so each term must appear in the
            // combined text.
            labelAnd = labelsOuter == "" ? "" : " and ";
            labelsOuter += labelAnd + "upper(label) like upper('%" + escapedTerm + "%')";
        }
        System.out.println("labels: " + labels);
        if (query != null) {
            try {
                // The returned label column is the label, five spaces and then the description in
                // brackets, and the outer where tests that combined text. With no terms the where
                // clauses are empty and the statement does not run; the SQLException is logged and
                // the query comes back without results.
                ps = connection.prepareStatement(
                        "SELECT * from " +
                                "(SELECT id, (label ||'     ('|| description ||')') label from picture_info where " +
                                labels + " or " + descriptions + ") where " + labelsOuter + " ");
                rs = ps.executeQuery();
                while(rs.next()) {
                    query.addPictureResult(rs.getInt("id"), rs.getString("label"));
                }

                // Same statement run on map_info. Picture hits are added before map hits.
                ps2 = connection.prepareStatement(
                        "SELECT * from " +
                                "(SELECT id, (label ||'     ('|| description ||')') label from map_info where " +
                                labels + " or " + descriptions + ") where " + labelsOuter + " ");
                rs2 = ps2.executeQuery();
                while(rs2.next()) {
                    query.addMapResult(rs2.getInt("id"), rs2.getString("label"));
                }

            } catch(SQLException e) {
                // A SQL error is logged, and the query is returned with whatever results were
                // added before it.
                log.error("SQL stmt failed", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception ex) { log.error("Close ResultSet failed", ex); } }
                if(ps != null) { try { ps.close(); } catch(Exception ex) { log.error("Close PreparedStatement failed", ex); } }
                if(rs2 != null) { try { rs2.close(); } catch(Exception ex) { log.error("Close ResultSet failed", ex); } }
                if(ps2 != null) { try { ps2.close(); } catch(Exception ex) { log.error("Close PreparedStatement failed", ex); } }
            }
        }
        return query;
    }

    /**
     * Counts map_info rows with this id exactly as existsMapInDb does, but logs close errors
     * instead of ignoring them.
     */
    protected synchronized boolean template(Integer id) {
        ResultSet rs = null;
        PreparedStatement ps = null;
        Integer idCount = 0;
        if (id != null) {
            try {
                ps = connection.prepareStatement("SELECT count(id) idcount from map_info where id = '" + id + "'");
                rs = ps.executeQuery();
                while(rs.next()) {
                    idCount = rs.getInt("idcount");
                }
            } catch(SQLException e) {
                log.error("SQL stmt failed", e);
            } finally {
                if(rs != null) { try { rs.close(); } catch(Exception ex) { log.error("Close ResultSet failed", ex); } }
                if(ps != null) { try { ps.close(); } catch(Exception ex) { log.error("Close PreparedStatement failed", ex); } }
            }
        }
        return idCount > 0;
    }
}
