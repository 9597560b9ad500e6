/*
 * Opens a window with four stacked line diagrams of measurement data: Z acceleration, then
 * acceleration, velocity and distance for the axis chosen by spalte. The constructor first stores
 * the three arrays and the window size, and only then packs and shows a JFrame around the panel.
 * pack reads getPreferredSize, so the size fields must be set before it. Each data array is
 * indexed as [channel][sample]. Every repaint draws the titles and builds a new Plot for each
 * diagram.
 */
package at.ixdavan.bauinf.sensor.test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Draw extends JPanel {
	
	//Die Daten als double
	private double[][] a_data;
	private double[][] v_data;
	private double[][] d_data;
	
	//In welcher Spalte befinden sich die darzustellenden Werte?
	private int spalte;
	
	//Die Breite und H"ohe des Fensters
	private int fensterbreite;
	private int fensterhoehe;

	/**
	 * Der Konstruktor, verlangt die Arrays mit den Daten, die Spalte (1, 2
	 * oder 3) der darzustellenden Werte und die Breite und H"ohe des Fensters
	 */
	
	public Draw(double[][] a_data, double[][] v_data, double[][] d_data, 
			int spalte, int fensterbreite, int fensterhoehe) {
		

		this.a_data = a_data;
		this.v_data = v_data;
		this.d_data = d_data;
		
		this.spalte = spalte;
		
		this.fensterbreite = fensterbreite;
		this.fensterhoehe = fensterhoehe;

		JFrame f = new JFrame();
		f.getContentPane().setLayout(new BorderLayout());
		f.getContentPane().add(this, BorderLayout.CENTER);
		f.pack();
		f.setVisible(true);
	}

	/**
	 * Any spalte other than 1 or 2 falls back to the Z titles, but Plot still gets spalte as its
	 * channel index.
	 */
	public void paintComponent(Graphics graphics) {
		super.paintComponent(graphics);
		Graphics2D g = (Graphics2D) graphics;
		String text_a = new String();
		String text_v = new String();
		String text_d = new String();
		
		//Titel
		if (spalte == 1) {
			text_a = "Beschleunigung-X";
			text_v = "Geschwindigkeit-X";
			text_d = "Distanz-X";
			}
		else if (spalte == 2) {
			text_a = "Beschleunigung-Y";
			text_v = "Geschwindigkeit-Y";
			text_d = "Distanz-Y";
			}
		else {
			text_a = "Beschleunigung-Z";
			text_v = "Geschwindigkeit-Z";
			text_d = "Distanz-Z";
			}
		
		

		g.setFont(new java.awt.Font("SansSerif", Font.BOLD, 25));
		
		//Titeletc.
		g.drawString("Messdatenauswertung / Beschleunigungssensor", 50, 50);
		g.setFont(new java.awt.Font("ektSansSerif", Font.BOLD, 20));
		g.drawString("Diagramme: "+ text_a + ", " + text_d, 50, 75);
		g.drawString("Berechnung: Numerische Integration mit Delta t.", 50, 100);
		
		
		//Die Diagramme
		Plot az_plot = new Plot(a_data, 200, 100, 50, a_data[0].length+50, 0, 3,
				"Beschleunigung-Z", "t [s]", "a [m/s\ufffd]");
		az_plot.plot(g);
		// Every diagram uses channel 0 as x and spans pixels 50 to 50 plus the sample count, one
		// pixel per sample, with height 100. The baselines are 200, 400, 550 and 700. The first
		// diagram always plots channel 3.
		Plot a_plot = new Plot(a_data, 400, 100, 50, a_data[0].length+50, 0,
				spalte, text_a, "t [s]", "a [m/s\ufffd]");
		a_plot.plot(g);
		Plot v_plot = new Plot(v_data, 550, 100, 50, v_data[0].length+50, 0,
				spalte, text_v, "t [s]", "v [m/s]");
		v_plot.plot(g);
		Plot d_plot = new Plot(d_data, 700, 100, 50, d_data[0].length+50, 0,
				spalte, text_d, "t [s]", "d [m]");
		d_plot.plot(g);
	}

	
	/**
	 * Read by pack in the constructor, so it fixes the frame size.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(fensterbreite, fensterhoehe);
	}
}
