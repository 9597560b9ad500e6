package at.ixdavan.bauinf.gui.geo;

import at.ixdavan.bauinf.utils.Coordinate;

import java.awt.image.BufferedImage;

/**
 * An image placed axis-aligned between two geographic (latitude/longitude) corners.
 */
public class GeoImage
{
    private final BufferedImage image;
    private final Coordinate minCoordinate;
    private final Coordinate maxCoordinate;

    /**
     * @param image the image
     * @param minCoordinate corner with the smallest latitude and longitude
     * @param maxCoordinate corner with the largest latitude and longitude
     */
    public GeoImage(BufferedImage image, Coordinate minCoordinate, Coordinate maxCoordinate)
    {
        this.image = image;
        this.minCoordinate = minCoordinate;
        this.maxCoordinate = maxCoordinate;
    }

    public BufferedImage getImage()
    {
        return image;
    }

    public Coordinate getMinCoordinate()
    {
        return minCoordinate;
    }

    public Coordinate getMaxCoordinate()
    {
        return maxCoordinate;
    }
}
