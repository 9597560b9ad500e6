package at.ixdavan.bauinf.gui;

import java.awt.Color;

/**
 * {@link Color} whose decode method also handles alpha values.
 */
public class RGBAColor extends Color {
	
	public RGBAColor(int r, int g, int b) {
		super(r, g, b);
	}

	public RGBAColor(int r, int g, int b, int a) {
		super(r, g, b, a);
	}

	public RGBAColor(int rgb) {
		super(rgb);
	}

	public RGBAColor(int rgba, boolean hasAlpha) {
		super(rgba, hasAlpha);
	}

	public RGBAColor(float r, float g, float b) {
		super(r, g, b);
	}

	public RGBAColor(float r, float g, float b, float a) {
		super(r, g, b, a);
	}

	/**
	 * Converts the string declaration of a color to
	 * the {@link RGBAColor} it represents.
	 * This method also handles hex encoded colors with 
	 * alpha values. 
	 * @param nm encoded color value
	 * @return {@link RGBAColor} decoded from nm
	 */
	public static RGBAColor decode(String nm) throws NumberFormatException {
		boolean isHexEncoded = (nm.contains("0x") || nm.contains("#") || nm.contains("0X"));
		RGBAColor color;
		if (isHexEncoded) {
			color = decodeColorWithAlpha(nm);
		}	
		else {
			Color c = Color.decode(nm);
			color = new RGBAColor(c.getRed(), c.getGreen(), c.getBlue(),
					c.getAlpha());
		}
		return color; 
	}
	
	private static RGBAColor decodeColorWithAlpha(String nm) {
		// Long.decode accepts the 0x, 0X and # prefixes. Reading into a long lets eight hex digits
		// above 0x7FFFFFFF pass before the 32 bit check.
		long value = Long.decode(nm);
		if ((0xFFFFFFFFL & value) != value) {
			throw new NumberFormatException("Color values must be hexadecimal encoded 32bit numbers.");
		}
		// Example: #80FF0000 has a non-zero top byte, so it gives red with alpha 128.
		boolean hasAlpha = (0xFF000000L & value) > 0;
		if (!hasAlpha) {
			// a zero alpha component can only be detected
			// by the number of hex digits
			int digitStart = nm.startsWith("#") ? 1 : 2;
            // Example: #00FF0000 has eight digits and so means fully transparent red, while
            // #FF0000 has six digits and means opaque red.
            hasAlpha = nm.substring(digitStart).length() > 6;
		}
		
		return new RGBAColor((int)value, hasAlpha);
	}
	
}
