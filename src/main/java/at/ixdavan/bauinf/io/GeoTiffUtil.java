package at.ixdavan.bauinf.io;

import at.ixdavan.bauinf.gui.geo.GeoImage;
import at.ixdavan.bauinf.utils.Coordinate;

import gov.nasa.worldwind.avlist.AVList;
import gov.nasa.worldwind.avlist.AVListImpl;
import gov.nasa.worldwind.data.BufferedImageRaster;
import gov.nasa.worldwind.formats.tiff.GeotiffReader;
import gov.nasa.worldwind.formats.tiff.GeotiffWriter;
import gov.nasa.worldwind.geom.Angle;
import gov.nasa.worldwind.geom.Sector;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Class to read and write georeferenced images to GeoTIFF format
 */
public class GeoTiffUtil
{

    /**
     * Writes an image to a file in
     * <a href="http://www.remotesensing.org/geotiff/geotiff.html">GeoTIFF
     * format</a> according to the given geographic information
     * 
     * @param geoImage
     *            the {@link GeoImage} to write
     * @param file
     *            the file to write it to
     * @throws IOException
     *             if an error occurs
     * @see GeoImage
     */
    public static void write(GeoImage geoImage, File file) throws IOException
    {
        Coordinate minCoord = geoImage.getMinCoordinate();
        Coordinate maxCoord = geoImage.getMaxCoordinate();

        Angle minLat = Angle.fromDegrees(minCoord.getLatitude());
        Angle minLon = Angle.fromDegrees(minCoord.getLongitude());
        Angle maxLat = Angle.fromDegrees(maxCoord.getLatitude());
        Angle maxLon = Angle.fromDegrees(maxCoord.getLongitude());
        // Sector takes (minLat, maxLat, minLon, maxLon), not latitude/longitude pairs.
        Sector sector = new Sector(minLat, maxLat, minLon, maxLon);

        BufferedImage image = geoImage.getImage();

        AVList params = new AVListImpl();
        // "avKey" with a capital K differs from the other keys. read() looks up the same literal,
        // so both must stay identical.
        params.setValue("gov.nasa.worldwind.avKey.Sector", sector);
        params.setValue("gov.nasa.worldwind.avkey.CoordinateSystem",
                "gov.nasa.worldwind.avkey.CoordinateSystem.Geographic");
        params.setValue("gov.nasa.worldwind.avkey.PixelFormat", "gov.nasa.worldwind.avkey.Image");
        params.setValue("gov.nasa.worldwind.avkey.ByteOrder", "gov.nasa.worldwind.avkey.BigEndian");
        GeotiffWriter writer = new GeotiffWriter(file);
        try
        {
            // Only the bounding box is stored, so the image is placed axis-aligned in geographic
            // coordinates.
            writer.write(BufferedImageRaster.wrapAsGeoreferencedRaster(image, params));
        }
        finally
        {
            writer.close();
        }
    }

    /**
     * Reads an image from a file in
     * <a href="http://www.remotesensing.org/geotiff/geotiff.html">GeoTIFF
     * format</a> and extracts geographic information
     * 
     * @param file
     *            the file to read the image from
     * @return the {@link GeoImage}
     * @throws IOException
     *             if an error occurs
     */
    public static GeoImage read(File file) throws IOException
    {
        GeotiffReader reader = new GeotiffReader(file);
        BufferedImage image;
        Sector sector;
        try
        {
            // The assert is only checked with -ea. Without it, a file with several images is not
            // rejected here.
            assert (reader.getNumImages() == 1);
            image = reader.read();

            // This key must equal the one used in write(), or the lookup yields null.
            sector = (Sector) reader.copyMetadataTo(new AVListImpl()).getValue("gov.nasa.worldwind.avKey.Sector");
        }
        finally
        {
            reader.close();
        }

        Angle minLat = sector.getMinLatitude(); 
        Angle minLon = sector.getMinLongitude(); 
        Angle maxLat = sector.getMaxLatitude(); 
        Angle maxLon = sector.getMaxLongitude();

        // Coordinate is built as (latitude, longitude), matching getLatitude/getLongitude in
        // write().
        Coordinate minCoord = new Coordinate(minLat.getDegrees(), minLon.getDegrees());
        Coordinate maxCoord = new Coordinate(maxLat.getDegrees(), maxLon.getDegrees());

        return new GeoImage(image, minCoord, maxCoord);
    }
}
