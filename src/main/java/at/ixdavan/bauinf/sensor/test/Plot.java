package at.ixdavan.bauinf.sensor.test;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;

/**
 * Draws column spalte_y of data[column][row] as a red line inside a box from p_min_x to p_max_x,
 * centred vertically on p_pos_y with height p_hight_y.
 */
public class Plot {

	// Die Daten
	private double[][] data;

	// Die Grundlinie auf der y-Achse
	private int p_pos_y;

	// Die H"ohe der einzelnen Diagramme
	private int p_hight_y;

	// Die Anfangsspalte
	private int p_min_x;

	// Die Endspalte
	private int p_max_x;

	// Die Spalte mit den x-Daten
	private int spalte_x;

	// Die Spalte mit den y-Daten
	private int spalte_y;

	// Der Titel
	private String title;

	// Der Name der x-Achse
	private String name_x;

	// Der Name der y-Achse
	private String name_y;

	// Die x-Koordinaten der Punkte, die in der Linie liegen -> zum Zeichnen
	private int point_x[];

	// Die y-Koordinaten der Punkte, die in der Linie liegen -> zum Zeichnen
	private int point_y[];

	// Die y-Koordinaten im Rohzustand
	private int point_y_old[];

	// Anzahl der Zeilen
	private int zeilen_num;

	// Der maximale der y-Achse
	private double max_y;

	// Der minimale der y-Achse
	private double min_y;

	// Der maximale der x-Achse
	private double max_x;

	// Der minimale der x-Achse
	private double min_x;

	// das maximale gesucht wird_______________________________________

	/**
	 * Diese Methode berechnet das Maximum
	 * 
	 * @param Die
	 *            Daten
	 * @param Die
	 *            Spalte, die verglichen werden sollen
	 * @return den maximalen Wert
	 */
	private static double calc_max(double[][] data, int spalte) {

		// The loop runs to data[0].length, so every column read must be at least as long as column
		// 0. An empty column 0 fails on the first read.
		double max = data[spalte][0];

		for (int a = 1; a < data[0].length; a++) {
			if (max < data[spalte][a]) {

				max = data[spalte][a];
			}
		}
		return max;
	}

	// das Minimum gesucht wird___________________________________________

	/**
	 * Diese Methode berechnet das Minimum
	 * 
	 * @param Die
	 *            Daten
	 * @param Die
	 *            Spalte, die verglichen werden sollen
	 * @return den minimalen Wert
	 */
	private static double calc_min(double[][] data, int spalte) {

		double min = data[spalte][0];

		for (int a = 1; a < data[0].length; a++) {
			if (min > data[spalte][a]) {

				min = data[spalte][a];
			}
		}
		return min;
	}

	// der Konstruktor_____________________________________________________

	/**
	 * Berechnet die anderen Wert
	 * 
	 * @param Die
	 *            Daten
	 * @param Die
	 *            Grundlinie
	 * @param Die
	 *            H"ohe der einzelnen Diagramme
	 * @param Die
	 *            Anfangsspalte
	 * @param Die
	 *            Endspalte
	 * @param Die
	 *            x-Achse
	 * @param Die
	 *            y-Achse
	 * @param Der
	 *            Titel
	 * @param Der
	 *            Name x-Achse
	 * @param Der
	 *            Name der y-Achse
	 */
	public Plot(double[][] data, int p_pos_y, int p_hight_y, int p_min_x,
			int p_max_x, int spalte_x, int spalte_y, String title,
			String name_x, String name_y) {

		this.data = data;
		this.p_pos_y = p_pos_y;
		this.p_hight_y = p_hight_y;
		this.p_min_x = p_min_x;
		this.p_max_x = p_max_x;
		this.spalte_x = spalte_x;
		this.spalte_y = spalte_y;
		this.title = title;
		this.name_x = name_x;
		this.name_y = name_y;

		// One slot per pixel column, so p_max_x must exceed p_min_x. Draw passes 50 and n+50,
		// giving n slots for n samples.
		point_x = new int[p_max_x - p_min_x];
		point_y = new int[p_max_x - p_min_x];
		point_y_old = new int[p_max_x - p_min_x];

		/** Anzahl der Zeilen */
		zeilen_num = data[0].length;

		/** Das Maximum */
		max_y = calc_max(data, spalte_y);

		/** Das Miimum */
		min_y = calc_min(data, spalte_y);

		/** Das Maximum der x-Achse */
		max_x = calc_max(data, spalte_x);

		/** Das Minimum der x-Achse */
		min_x = calc_min(data, spalte_x);

		// The last two rows are left out of the curve, so 1000 rows give 998 plotted values. The
		// minimum and maximum above were still taken over all rows.
		zeilen_num = zeilen_num - 2;
	}

	// die Linien gezeichnet werden_____________________________________

	/**
	 * Diese Methode berechnet die Linien der einzelnen Funktion
	 * 
	 * @param g
	 *            Grahpics2d
	 */
	public void plot(Graphics2D g) {

		Stroke strokeLinie1 = new BasicStroke(1);
		Stroke strokeLinie2 = new BasicStroke(2);

		g.setStroke(strokeLinie1);

		/** Der Rahmen wird gezeichnet */
		g.setColor(Color.BLACK);
		// der damit die Dicke gleich bleibt
		g.setStroke(strokeLinie2);

		g.drawLine(p_min_x, p_pos_y - p_hight_y / 2, p_min_x, p_pos_y + p_hight_y / 2);
		g.drawLine(p_max_x, p_pos_y - p_hight_y / 2, p_max_x, p_pos_y + p_hight_y / 2);
		g.drawLine(p_min_x, p_pos_y - p_hight_y / 2, p_max_x, p_pos_y - p_hight_y / 2);
		g.drawLine(p_min_x, p_pos_y + p_hight_y / 2, p_max_x, p_pos_y + p_hight_y / 2);

		/** Der Titel wird gedruckt */
		g.setFont(new java.awt.Font("ektSansSerif", Font.BOLD, 12));
		g.drawString(title, (p_max_x + p_min_x) / 2 - 50, p_pos_y - p_hight_y / 2 - 10);
		g.drawString(name_y, p_min_x - 45, p_pos_y - p_hight_y / 2 - 10);
		g.drawString(name_x, (p_max_x + p_min_x) / 2, p_pos_y + p_hight_y / 2 + 20);

		/** Die Maximal und Minimawerte werden gedruckt */
		g.setFont(new java.awt.Font("ektSansSerif", Font.PLAIN, 9));

		// Double.toString uses exponent form below 0.001, and such values are shown as 0. The fields
		// are overwritten, so the scaling below uses the snapped values too.
		if (Math.abs(min_y) < 0.001) {
			min_y = 0;
		}
		if (Math.abs(max_y) < 0.001) {
			max_y = 0;
		}
		if (Math.abs(min_x) < 0.001) {
			min_x = 0;
		}
		if (Math.abs(max_x) < 0.001) {
			max_x = 0;
		}

		// Screen y grows downward and larger values map to larger y, so the minimum label sits at
		// the top edge and the maximum at the bottom.
		g.drawString(getFormattedDouble(min_y), p_min_x - 45, p_pos_y
				- p_hight_y / 2);
		g.drawString(getFormattedDouble(max_y), p_min_x - 45, p_pos_y
				+ p_hight_y / 2);
		g.drawString(getFormattedDouble(min_x), p_min_x, p_pos_y + p_hight_y
				/ 2 + 10);
		g.drawString(getFormattedDouble(max_x), p_max_x, p_pos_y + p_hight_y
				/ 2 + 10);

		/** Die Funktion wird gedruckt */

		/** Die Daten werden holt. */
		int a;
		double k = max_y == min_y ? 0 : (p_hight_y) / (max_y - min_y);

		for (a = 0; a < zeilen_num; a++) {

			// Each row fills width / zeilen_num consecutive slots by integer division, so width
			// 1000 with 998 rows gives 1 slot per row.
			for (int b = 0; b < (p_max_x - p_min_x) / zeilen_num; b++) {

				// The scale is k = p_hight_y / (max_y - min_y), or 0 for a constant column, so the midrange lands on p_pos_y
				// and min and max land on the box edges. Example: height 100 and range -2 to 2
				// give k 25, so 2 maps to p_pos_y + 50.
				point_y[((p_max_x - p_min_x) / zeilen_num) * a + b] = (int) (k * data[spalte_y][a])
						+ p_pos_y
						- (int) (((min_y + max_y) / 2) * k);
			}
		}
		for (a = 0; a < zeilen_num; a++) {
			point_y_old[a] = point_y[a];
		}
		// Stretches the first zeilen_num slots across the whole width. Slot a takes entry round(a
		// * zeilen_num / width), so with 998 over 1000, slot 500 takes entry 499.
		for (a = 0; a < p_max_x - p_min_x; a++) {

			float b = (float)zeilen_num / (p_max_x - p_min_x);
			point_y[a] = point_y_old[Math.round(a * b)];
		}
		
		// The last point is pinned to the vertical centre of the box.
		point_y[p_max_x - p_min_x - 1] = p_pos_y;

		for (a = 0; a < p_max_x - p_min_x; a++) {
			point_x[a] = p_min_x + a;
		}
		
		
		// die Grundlinie wird gezeichnet
		g.setStroke(strokeLinie1);
		// This line sits at the height of the first sample, so it marks the value 0 only when the
		// first sample is 0.
		g.drawLine(p_min_x, point_y[0], p_max_x, point_y[0]);

		// Die Funktion wird geplottet
		g.setColor(Color.RED);
		g.drawPolyline(point_x, point_y, p_max_x - p_min_x);

	}

	// cuts the string form of a floating point value to at most 8 characters
	private static String getFormattedDouble(double d) {
		String s = Double.toString(d);
		int e = s.indexOf('E');
		if (e >= 0) {
			return s.substring(0, Math.min(e, 8 - (s.length() - e))) + s.substring(e);
		}
		// Example: -12.3456789 becomes "-12.3456".
		int end = Math.min(s.length(), 8);
		return s.substring(0, end);
	}
}
