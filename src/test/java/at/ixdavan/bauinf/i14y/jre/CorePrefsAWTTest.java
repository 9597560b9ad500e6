/*
 * Checks how PrefsAWT turns string settings stored through Prefs into AWT colours and images,
 * falling back to the given default or to null when a value cannot be used.
 */
package at.ixdavan.bauinf.i14y.jre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import at.ixdavan.bauinf.utils.Prefs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Colour and image settings as the renderers and the touch pad read them.
 */
public class CorePrefsAWTTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void colorFormsAndFallbacks() {
		Prefs.put("test_alpha_color", "#80FF0000");
		Prefs.put("test_plain_color", "0x0000FF");
		Prefs.put("test_bad_color", "blue");

		// With eight hex digits the leading pair is the alpha: 0x80 gives 128 over full red.
		assertEquals(new Color(255, 0, 0, 128), PrefsAWT.getColor("test_alpha_color", Color.BLACK));
		// Six digits after 0x carry no alpha, and the colour comes back opaque.
		assertEquals(new Color(0, 0, 255, 255), PrefsAWT.getColor("test_plain_color", Color.BLACK));
		// A value that is not a number and a key never set both yield the caller's default.
		assertEquals(Color.GREEN, PrefsAWT.getColor("test_bad_color", Color.GREEN));
		assertEquals(Color.GREEN, PrefsAWT.getColor("test_missing_color", Color.GREEN));
	}

	@Test
	public void imageReadFromTheFileTheSettingNames() throws Exception {
		File file = tmp.newFile("button.png");
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", file);
		Prefs.put("test_image", file.getPath());
		BufferedImage image = PrefsAWT.getImage("test_image");
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());

		Prefs.put("test_image", new File(tmp.getRoot(), "missing.png").getPath());
		assertNull(PrefsAWT.getImage("test_image"));
	}
}
