package at.ixdavan.bauinf.i14y.jre;

import at.ixdavan.bauinf.gui.RGBAColor;
import at.ixdavan.bauinf.utils.Prefs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * AWT typed access to the settings of {@link Prefs}.
 */
public class PrefsAWT {

	private static final Logger log = Logger.getLogger(PrefsAWT.class);

	/**
	 * @param key key of a color value, e.g. "0xFF0000", "#80FF0000" (with alpha) or "255"
	 * @param defaultValue returned if the key is missing or its value is not a color
	 * @return the color of the setting
	 * @see RGBAColor#decode(String)
	 */
	public static Color getColor(String key, Color defaultValue) {
		Color result = defaultValue;
		if (Prefs.isKeyAvailable(key)) {
			String value = Prefs.get(key, null);
			try {
				result = RGBAColor.decode(value);
			} catch (NumberFormatException e) {
				log.error("configuration entry " + key + " = " + value + " is not a color");
			}
		}
		return result;
	}

	/**
	 * @param key key of an image file path (may use &lt;user.dir&gt; or &lt;user.home&gt;)
	 * @return the image read from that file, or null if the key is missing or the file can't be
	 *         read as an image
	 */
	public static BufferedImage getImage(String key) {
		BufferedImage image = null;
		if (!Prefs.isKeyAvailable(key)) {
			log.error("missing configuration entry for " + key);
		} else {
			File file = Prefs.getFile(key, null);
			try {
				image = ImageIO.read(file);
				if (image == null) {
					log.error("no readable image in " + file + " (" + key + ")");
				}
			} catch (IOException e) {
				log.error("could not read image " + file + " (" + key + ")", e);
			}
		}
		return image;
	}
}
