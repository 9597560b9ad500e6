/*
 * Provides a search panel with an editable combo box. Each key release, throttled to one search
 * per 200 ms, queries the database with the typed text, sorts the hits by their text and loads
 * them as the box's entries. Choosing an entry fires actionPerformed, which loads that picture by
 * id and shows its label and description in two read-only fields. main builds the database object
 * and the window on the Swing event thread.
 */
package at.ixdavan.bauinf.db;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class OpenFileDialog extends JPanel implements ActionListener {
    static JFrame frame;
    /**
     * Time of the previous search. The 200 ms search throttle compares against it.
     */
    Date searchDatOld = new Date();
    private Date searchDatNew = new Date();
    /**
     * Set once by the constructor; actionPerformed uses it to load the chosen picture.
     */
    CadmsDB dbClass = null;
    
    private String currentPattern;
    private JTextField resultLabel;
    private JTextField resultDescription;
    private JButton openButton;

    public OpenFileDialog(CadmsDB dbin) throws SQLException, ClassNotFoundException, IOException {
    	// Kept in a final local so the anonymous key listener below can capture it.
    	final CadmsDB db = dbin;
    	dbClass = dbin;
    	setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
    	
    	// A single empty entry, so the box and currentPattern both start blank.
    	String[] patternExamples = { "" };
        currentPattern = patternExamples[0];
        
        add(Box.createRigidArea(new Dimension(0, 20)));
        
        JLabel patternLabel1 = new JLabel("Enter the pattern string:");

        final JComboBox patternList =
            new JComboBox(patternExamples);
        patternList.setLayout(new BorderLayout(20,20));
        patternList.setEditable(true);
        // Selections and Enter in the box are routed to this panel's actionPerformed.
        patternList.addActionListener(this);
        // The listener goes on the editor's text component, because key events reach that
        // component while the user types in the editable box.
        patternList.getEditor().getEditorComponent().addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent e) {
				
			}

			// Acting on release rather than press means the editor already holds the character
			// just typed.
			@Override
			public void keyReleased(KeyEvent e) {
				System.out.println("keyTyped: "+e.paramString());
				
				// The previous-search time is replaced only when a search runs, so steady typing
				// still searches at most once every 200 ms.
				Date sysDate = new Date();
				// A fresh query is built on every release but only sent when the throttle and key
				// checks pass.
				DBQuery q = new DBQuery ();
				Integer keyCode = e.getKeyCode();
				
				// search only if more than 200 ms passed since the last search and no control key was released
				if (sysDate.getTime() > searchDatOld.getTime() + 200
					&& !(keyCode  == java.awt.event.KeyEvent.VK_ENTER
					|| keyCode   == java.awt.event.KeyEvent.VK_ALT
					|| keyCode   == java.awt.event.KeyEvent.VK_CONTROL
					|| keyCode   == java.awt.event.KeyEvent.VK_DELETE
					|| keyCode   == java.awt.event.KeyEvent.VK_ESCAPE
					|| keyCode   == java.awt.event.KeyEvent.VK_LEFT
					|| keyCode   == java.awt.event.KeyEvent.VK_RIGHT
					|| keyCode   == java.awt.event.KeyEvent.VK_UP
					|| keyCode   == java.awt.event.KeyEvent.VK_DOWN) ) {
					// Reads the raw text in the editor, not a selected entry, so partial input is
					// searched.
					String newSelection = patternList.getEditor().getItem ().toString();
					q.setTerm (newSelection);
					// The returned query carries the hits as a map from picture id to display
					// text.
					q = db.searchInDatabase(q);
					Vector<ResultItem> model = new Vector<ResultItem>();
					
				   Set<java.util.Map.Entry<Integer, String>> result = q.getPictureResult ().entrySet();
				   Iterator<java.util.Map.Entry<Integer, String>> itr = result.iterator();
				   int i=0;
				   // Sized to the hit count, so each slot gets filled by the loop.
				   ResultItem[] array = new ResultItem[result.size()];
				   while(itr.hasNext()) 
				   {
				       java.util.Map.Entry<Integer, String> entry = itr.next();
				       model.addElement( new ResultItem (entry.getKey(), entry.getValue(), "" ));
				       array[i] = new ResultItem (entry.getKey(), entry.getValue(), "" );
					   i++;
				   }
				    //sort the results
				    Arrays.sort(array);
				    // Arrays.sort relies on ResultItem.compareTo, which orders by display text.
				    // For example, "b" and "a" become "a", "b". The temporary JComboBox only
				    // serves to wrap the sorted array in a model.
				    JComboBox sortedBox = new JComboBox(array);
				    //  synchronize JComboBox and ListModel
				    patternList.setModel(sortedBox.getModel());
				    // Putting the typed text back after the model swap keeps the user's input in
				    // the editor instead of the model's selection.
				    patternList.getEditor().setItem(newSelection);
				    if (keyCode != java.awt.event.KeyEvent.VK_ENTER) {
				    	patternList.showPopup();
				    	System.out.println("ENTER");
				    }
				    currentPattern = currentPattern;
				    System.out.println("Action: " + newSelection +"## "+ keyCode);
				    // Updated only when a search actually ran, which is what limits searches to
				    // one per 200 ms.
				    searchDatOld = sysDate;
				} 
				System.out.println("TIME: " + sysDate.getTime());
			}

			@Override
			public void keyTyped(KeyEvent e) {
				
			}
        	
        });

        JLabel resultLabelLabel = new JLabel("Label:");
        JLabel resultDescriptionLabel = new JLabel("Description:");
        
        resultLabel = new JTextField("Lab.");
        resultDescription = new JTextField("Desc.");
        resultLabel.setEditable(false);
        resultDescription.setEditable(false);
        
        // fix the background color
        resultLabel.setBackground(resultLabelLabel.getBackground());
        resultDescription.setBackground(resultDescriptionLabel.getBackground());
        
        openButton = new JButton("Open");
        
    	
    	// left align labels
        resultLabelLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultDescriptionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        
        // put the pattern combo box into a panel
        JPanel patternPanel = new JPanel();
        patternPanel.setLayout(new BoxLayout(patternPanel, BoxLayout.PAGE_AXIS));
        patternPanel.add(patternLabel1);
        patternList.setAlignmentX(Component.LEFT_ALIGNMENT);
        patternPanel.add(patternList);
        
        JPanel resultPanelLabel = new JPanel();
        resultPanelLabel.setLayout(new BoxLayout(resultPanelLabel, BoxLayout.PAGE_AXIS));
        resultPanelLabel.add(resultLabelLabel);
        resultPanelLabel.add(resultLabel);

        JPanel resultPanelDescription = new JPanel();
        resultPanelDescription.setLayout(new BoxLayout(resultPanelDescription, BoxLayout.PAGE_AXIS));
        resultPanelDescription.add(resultDescriptionLabel);
        resultPanelDescription.add(resultDescription);
        
        JPanel resultPanelButtons = new JPanel();
        resultPanelButtons.setLayout(new BoxLayout(resultPanelButtons, BoxLayout.PAGE_AXIS));
        resultPanelButtons.add(openButton);

        // left align the panels
        patternPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultPanelLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultPanelDescription.setAlignmentX(Component.LEFT_ALIGNMENT);
        resultPanelDescription.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        
        //add components
        add(patternPanel);
        add(resultPanelLabel);
        add(resultPanelDescription);
        add(resultPanelButtons);
        
        // Empty margins of 10 pixels top, left and bottom, and 20 on the right.
        setBorder(BorderFactory.createEmptyBorder(10,10,10,20));
        // Replaces the "Lab." and "Desc." texts set above with the placeholders "l" and "d".
        reformat("l", "d");
    }

    // listens to the combo box
    public void actionPerformed(ActionEvent e) {
        // The selected item can be the plain typed String rather than a ResultItem, for example
        // after Enter. The instanceof check turns that case into null, so nothing is loaded.
        JComboBox cb = (JComboBox)e.getSource();
        ResultItem item = cb.getSelectedItem() instanceof ResultItem ? (ResultItem)cb.getSelectedItem() : null;
        System.out.println("Action Performed: "+ e.getActionCommand().toString());
        System.out.println("Action cb.getSelectedIndex: "+ cb.getSelectedIndex());
        System.out.println("Action cb.getSelectedItem: "+ cb.getSelectedItem());
        System.out.println("Action cb.getSelectedObject: "+ cb.toString());
        if (item != null && item.getId () != null) {
        	System.out.println("ID: "+ item.getId ());
        	// Fetches the picture for the chosen hit and shows its label and description.
        	Picture picture = dbClass.getPicture (item.getId ());
        	reformat(picture.getLabel(), picture.getDescription ());
        }
    }
    
    public void reformat(String labelText, String descriptionText) {
        try {
            resultLabel.setForeground(Color.black);
            resultLabel.setText(labelText);
            // The label field takes the panel's own font.
            resultLabel.setFont(getFont());

            resultDescription.setForeground(Color.black);
            resultDescription.setText(descriptionText);            
            
        } catch (IllegalArgumentException iae) {
            // let user know there's an error
            resultLabel.setForeground(Color.red);
            resultLabel.setText("Error: " + iae.getMessage());
        }
    }
    
    
    /**
     * Builds a 500 by 300 window that exits the program on close. If the panel constructor throws,
     * the error is printed and the window is never shown.
     */
    private static void createAndShowGUI (CadmsDB db) {
        //Create and set up the window.

        JFrame frame = new JFrame("ComboBoxSearch");
        frame.setSize(500, 300);

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        //Display the window.
        try {
			System.out.println(  frame.getContentPane().getClass().getName());
			JComponent newContentPane = new OpenFileDialog (db);
	        newContentPane.setOpaque(false);
	        frame.getContentPane().add(newContentPane);
	        // Replaces the "ComboBoxSearch" title given at construction.
	        frame.setTitle("Tabbed Pane Application");
	        frame.setVisible(true);
		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
    }
    
    /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path) {
        // The path resolves relative to this class through Class.getResource. A missing resource
        // prints a message to standard error and gives null.
        URL imgURL = OpenFileDialog.class.getResource(path);
        ImageIcon icon;
        if (imgURL != null) {
            icon =  new ImageIcon(imgURL);            
        } else {                        
            System.err.println("Couldn't find file: " + path);
            icon = null;
        }
        
        return icon;
        
    }    
    
    public static void main(String[] args) {
        // The database and the window are both created inside invokeLater, so all Swing work runs
        // on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
        		try {
        	        CadmsDB db = new CadmsDB ();
					OpenFileDialog.createAndShowGUI (db);
				} catch (SQLException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }
        });
    }
    

    
}
