/*
 * Swing panel for finding a picture or map in the database by typing. Each key released in the
 * editable combo box runs a throttled search through DBQuery and CadmsDB.searchInDatabase. The
 * picture and map hits then replace the combo box's list with sorted ResultItem entries, each
 * drawn with a type icon. Picking an entry fires actionPerformed, which loads the full Picture or
 * Map by its id and shows the label and description in two read-only fields through reformat. The
 * db passed in serves both paths, and searchDatOld is the only state kept between key events.
 */
package at.ixdavan.bauinf.db;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DialogOpenFile extends JPanel implements ActionListener
{   
    private static final long serialVersionUID = 1L;
    private JPanel panel, panel2;
    private JTextField resultLabel    = new JTextField("");
    private JTextField resultDescription    = new JTextField("");
    private JComboBox patternList = new JComboBox();
    /**
     * Starts at construction time and moves only when a search runs; a new search needs more than
     * 100 ms to have passed since this time.
     */
    Date searchDatOld = new Date();
    private CadmsDB db = null;

    
    public DialogOpenFile(CadmsDB dbin)
    {
        db = dbin;

        this.setLayout(new BorderLayout());
        this.add(new Label(""), BorderLayout.NORTH);
        this.setSize(500,400);

        JPanel topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        topPanel.setSize(500,400);


        // panel stays null until this call creates it, so the call has to come before panel is
        // added to topPanel.
        createPageSearch();

        topPanel.add(panel,  BorderLayout.CENTER);
        this.add(topPanel);
        this.add(new Label(""), BorderLayout.SOUTH);
     }


    public void createPageSearch()
    {
        panel = new JPanel();

        // BoxLayout stacks the children top to bottom in the order they are added, so the
        // BorderLayout constraints passed to panel.add below do not affect where anything goes.
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

        patternList.setLayout(new BorderLayout(100,200));
        patternList.setEditable(true);
        panel.add(new Label("Search:"), BorderLayout.LINE_START);
        panel.add(patternList,  BorderLayout.LINE_END);
        panel.add(new Label(""), BorderLayout.PAGE_END);

        patternList.addActionListener (this);
        patternList.getEditor().getEditorComponent().addKeyListener(new KeyListener(){
            // searches the database while typing, at most every 100 ms,
            // ignoring navigation and modifier keys
            @Override
            public void keyReleased(KeyEvent e) {
                System.out.println("keyTyped: "+e.paramString());
                Date sysDate = new Date();
                // A fresh DBQuery for each key event keeps earlier results out of the new list.
                DBQuery query = new DBQuery();

                // Icons are keyed by the displayed label text, which is what IconListRenderer
                // receives for each row.
                HashMap<Object, Icon> icons = new HashMap<Object, Icon>();

                Integer keyCode = e.getKeyCode();
                // searchDatOld is set only when a search runs, so steady typing still searches at
                // most once every 100 ms.
                if ((sysDate.getTime() > searchDatOld.getTime() + 100)
                    && (keyCode != KeyEvent.VK_ENTER)
                    && (keyCode != KeyEvent.VK_ALT)
                    && (keyCode != KeyEvent.VK_CONTROL)
                    && (keyCode != KeyEvent.VK_DELETE)
                    && (keyCode != KeyEvent.VK_ESCAPE)
                    && (keyCode != KeyEvent.VK_LEFT)
                    && (keyCode != KeyEvent.VK_RIGHT)
                    && (keyCode != KeyEvent.VK_UP)
                    && (keyCode != KeyEvent.VK_DOWN)
                        ) {
                    // The search text is what is currently in the editor, not the selected item;
                    // setTerm splits it on whitespace into separate terms.
                    String newSelection = patternList.getEditor().getItem().toString();
                    query.setTerm(newSelection);
                    query = db.searchInDatabase(query);
                    
                    ImageIcon iconPic = createImageIcon("img/vid.png");
                    Set<java.util.Map.Entry<Integer, String>> resultPic = query.getPictureResult().entrySet();
                    Iterator<java.util.Map.Entry<Integer, String>> itrPic = resultPic.iterator();

                    ImageIcon iconMap = createImageIcon("img/map.png");
                    Set<java.util.Map.Entry<Integer, String>> resultMap = query.getMapResult().entrySet();
                    Iterator<java.util.Map.Entry<Integer, String>> itrMap = resultMap.iterator();

                    // Sized for all hits: pictures are filled in first, then maps. For example, 3
                    // pictures and 2 maps occupy indexes 0-2 and 3-4 before sorting.
                    ResultItem []model = new ResultItem[resultMap.size()+resultPic.size()];

                    int countArray=0;
                    while (itrPic.hasNext())
                    {
                        java.util.Map.Entry<Integer, String> entryPic = itrPic.next();
                        model[countArray]=new ResultItem(entryPic.getKey().intValue(), entryPic.getValue(), "picture");
                        // Because icons are keyed by label, a map that shares a picture's label
                        // replaces that label's icon with the map icon. createImageIcon returns
                        // null for a missing resource, and that null is stored as the icon.
                        icons.put(entryPic.getValue(), iconPic);
                        countArray++;
                    }
                    while (itrMap.hasNext())
                    {
                        java.util.Map.Entry<Integer, String> entryMap = itrMap.next();
                        model[countArray]=new ResultItem(entryMap.getKey().intValue(), entryMap.getValue(), "map");
                        icons.put(entryMap.getValue(), iconMap);
                        countArray++;
                    }
                    
                    // Sorting uses ResultItem's natural ordering; with no hits the array is empty
                    // and the list is cleared.
                    Arrays.sort(model);
                    JComboBox resultBox = new JComboBox(model);
                    // The throwaway combo box only provides a model built from the array. Swapping
                    // the model in can change the editor text, so the typed text is put back
                    // straight after.
                    patternList.setModel(resultBox.getModel());
                    patternList.getEditor().setItem(newSelection);
                    patternList.setRenderer(new IconListRenderer(icons));
                    patternList.showPopup();

                    System.out.println("Action: "+newSelection+"## "+keyCode);
                    searchDatOld = sysDate;
                }
                // Up and Down only move through the popup without searching; here they just log
                // the editor content.
                if ((keyCode == KeyEvent.VK_UP)
                    || (keyCode == KeyEvent.VK_DOWN)
                        ) {
                    System.out.println("--ID: "+patternList.getEditor ().getItem());
                }
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyTyped(KeyEvent e) {
            }

        });


        // These fields show a result and are filled only through reformat.
        resultLabel.setEditable(false);
        resultDescription.setEditable(false);
        resultDescription.setBackground(Color.gray);
        panel.add(new Label(""), BorderLayout.PAGE_END);

        Label resultLabelLabel = new Label("Label:");
        resultLabel.setBackground(resultLabelLabel.getBackground());
        panel.add(resultLabelLabel, BorderLayout.PAGE_END);
        panel.add(resultLabel);

        Label resultDescriptionLabel = new Label("Label:");
        panel.add(new Label(""), BorderLayout.PAGE_END);
        panel.add(new Label("Description:"), BorderLayout.PAGE_END);
        resultDescription.setBackground(resultDescriptionLabel.getBackground());
        panel.add(resultDescription);
        panel.add(new Label(""), BorderLayout.PAGE_END);

        panel.add(new JButton("Open"), BorderLayout.SOUTH);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The cast holds because patternList is the only component this listener is registered on.
        JComboBox cb = (JComboBox)e.getSource();
        Object selected = cb.getSelectedItem();
        // Text typed straight into the editor arrives as a plain String and is ignored; only
        // ResultItem entries produced by a search are opened.
        if (!(selected instanceof ResultItem)) {
            return;
        }
        ResultItem item = (ResultItem)selected;
        System.out.println("Action performed");
        if (item.getId() != null) {
            System.out.println("ID: "+item.getId());
            // The type strings match the ones given when the key listener built the ResultItem
            // entries; any other type does nothing.
            if (item.getType().equals("picture")) {
                Picture picture = db.getPicture(item.getId());
                reformat(picture.getLabel(), picture.getDescription());
            } else if (item.getType().equals("map")) {
                Map map = db.getMap(item.getId());
                reformat(map.getLabel(), map.getDescription());
            }
        }
    }

    public void reformat(String labelText, String descriptionText)
    {
         // If setting the text or font throws IllegalArgumentException, the message is shown in
         // red in the label field instead.
         try 
         {
            resultLabel.setForeground(Color.black);
            resultLabel.setText(labelText);
            resultLabel.setFont(getFont());
            resultDescription.setForeground(Color.black);
            resultDescription.setText(descriptionText);
         }
         catch (IllegalArgumentException iae) 
         {
            resultLabel.setForeground(Color.red);
            resultLabel.setText("Error: " + iae.getMessage());
         }
    }


    // ############# PAGE 2 ####################
    
    public void createPage2()
    {
        // Builds panel2 with one button in each of the five BorderLayout regions.
        panel2 = new JPanel();
        panel2.setLayout(new BorderLayout());
        panel2.add(new JButton("North"),  BorderLayout.NORTH);
    	panel2.add(new JButton("South"),  BorderLayout.SOUTH);
        panel2.add(new JButton("East"),   BorderLayout.EAST);
        panel2.add(new JButton("West"),   BorderLayout.WEST);
        panel2.add(new JButton("Center"), BorderLayout.CENTER);
    }
    
   /** Returns an ImageIcon, or null if the path was invalid. */
    protected static ImageIcon createImageIcon(String path) {
        // The path has no leading slash, so getResource resolves it relative to this class's
        // package on the classpath.
        URL imgURL = DialogOpenFile.class.getResource(path);
        ImageIcon icon;
        if (imgURL != null) {
            icon =  new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            icon = null;
        }
        return icon;
    }

}
