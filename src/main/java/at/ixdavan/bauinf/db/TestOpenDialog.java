/*
 * Initializes configuration from the command-line arguments through InitManager. It then opens a
 * 500 by 400 window titled "Open Files" that holds a DialogOpenFile panel built on a new CadmsDB.
 */
package at.ixdavan.bauinf.db;

import at.ixdavan.bauinf.io.InitManager;

import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JFrame;

/** TestClass CADMS
 *
 *
 */
public class TestOpenDialog {

		public static void main(String[] args) {
    		InitManager initMgr = new InitManager(args);
    		initMgr.initConfig();
			
			// Any failure is printed and no window becomes visible. Here the frame is built on the
			// main thread rather than through invokeLater.
			try {
		        CadmsDB db = new CadmsDB ();
					JFrame frame = new JFrame("ComboBoxSearch");
					frame.setSize(500, 400);
					
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					
					System.out.println(  frame.getContentPane().getClass().getName());
					JComponent newContentPane = new DialogOpenFile (db);
			        newContentPane.setOpaque(false);
			        frame.getContentPane().add(newContentPane);
			        frame.setTitle("Open Files");
			        frame.setVisible(true);
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
	}
}
