/*
 * Builds an undecorated 480×640 touch window that answers number requests through one of four
 * button panels, chosen by the request's input mode. The constructor creates all panels once and
 * stores them in panelList at their InputRequest positions. getInput stores the handler and
 * request and swaps the matching panel in. Button presses then reach actionPerformed, which parses
 * the button text as a number and passes accepted values to the handler once. Typing 'q' in the
 * window exits the program.
 */
package at.ixdavan.bauinf.gui.touch;

import at.ixdavan.bauinf.gui.UserInputDevice;
import at.ixdavan.bauinf.gui.UserInputHandler;
import at.ixdavan.bauinf.i14y.jre.PrefsAWT;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;
import org.jdesktop.swinghelper.transformer.JXTransformer;

/**
 * Touchscreen input device for simple gui consisting of large buttons.
 */
public class ButtonPad extends JFrame implements ActionListener, UserInputDevice {
	private static final Logger log = Logger.getLogger(ButtonPad.class); 
	/**
	 * Quadrant button labels; a press sends the label as its command, so, for example, the red
	 * button yields the number 1.
	 */
	private static final int GREEN = 2;
	private static final int BLUE = 3;
	private static final int YELLOW = 4;
	private static final int RED = 1;
	
	/**
	 * Pending handler and request, set by getInput; both are cleared once a number is accepted, so
	 * each request is answered at most once.
	 */
	UserInputHandler uih;
	InputRequest request;


	JTabbedPane tabsPane;
	/**
	 * -1 means no panel has been added to the content pane yet, so switchVisiblePanel has nothing
	 * to remove.
	 */
	private int visiblePanel = -1;
	/**
	 * Indexed by the InputRequest panel position constants, which are also the input modes of a
	 * request.
	 */
	Vector<JPanel> panelList = new Vector<JPanel>();
	/**
	 * Collects every transformer that createTransformer makes, so getLayoutedPanel can rotate them
	 * together.
	 */
	private List<JXTransformer> transformers = new ArrayList<JXTransformer>();
	
	public ButtonPad() {
		super("CADMS ButtonPad");
		setUndecorated(true);
		Action a = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				System.exit(0);
			}

		};
		JComponent c = getRootPane();
		InputMap im = c.getInputMap();
		KeyStroke ks = KeyStroke.getKeyStroke('q');
		im.put(ks, "close");
		c.getActionMap().put("close", a);
		setLocation(0, 0);
		setSize(480, 640);
		setResizable(false);
		final Font bigger = new Font("Dialog", Font.PLAIN, 72);
		
		// Icon i belongs to the button labelled i+1.
		BufferedImage[] navigationIcons = new BufferedImage[9];
		
		navigationIcons[0] = PrefsAWT.getImage("button_plus");
		navigationIcons[1] = PrefsAWT.getImage("button_links");
		navigationIcons[2] = PrefsAWT.getImage("button_abbruch");
		navigationIcons[3] = PrefsAWT.getImage("button_unten");
		navigationIcons[4] = PrefsAWT.getImage("button_blank");
		navigationIcons[5] = PrefsAWT.getImage("button_oben");
		navigationIcons[6] = PrefsAWT.getImage("button_minus");
		navigationIcons[7] = PrefsAWT.getImage("button_rechts");
		navigationIcons[8] = PrefsAWT.getImage("button_ok");
		
		JButton[] buttons = new JButton[9];
		
		for ( int i = 1; i <= 9; i++ ) {
			JButton b = new JButton(Integer.toString(i),new ImageIcon(navigationIcons[i-1]));
			b.setBackground(Color.LIGHT_GRAY);
			// Painting the text in the background colour hides the digit; the label is still the
			// action command that actionPerformed parses.
			b.setForeground(b.getBackground());
			b.setFocusable(false);
			b.setPreferredSize(new Dimension(160,214));
			b.addActionListener(this);
			buttons[i-1] = b;
		}
		
		// The centre button (label 5, blank icon) is disabled and emptied, so it can never produce
		// input.
		buttons[4].setEnabled(false);
		buttons[4].setText("");
		
		JPanel mapPanel = getLayoutedPanel(buttons,3,3,0,0,false);
				
		// The array is refilled with new buttons; the earlier ones already sit in mapPanel.
		for ( int i = 1; i <= 9; i++ ) {
			JButton b = new JButton(Integer.toString(i));
			b.setFont(bigger);
			b.setBackground(Color.LIGHT_GRAY);
			b.setFocusable(false);
			// Width and height are swapped compared with the map buttons, because these buttons
			// are shown rotated.
			b.setPreferredSize(new Dimension(214,160));
			b.addActionListener(this);
			buttons[i-1] = b;
		}		
		
		JPanel numbersPanel = getLayoutedPanel(buttons,3,3,10,10,true);
		
		JPanel quadrantPanel = new JPanel();
		quadrantPanel.setLayout(new GridLayout(2,2));
		
		JButton green = new JButton(Integer.toString(GREEN));
		green.setForeground(Color.GREEN);
		green.setBackground(Color.GREEN);
		green.setFocusable(false);
		green.addActionListener(this);

		JButton yellow = new JButton(Integer.toString(YELLOW));
		yellow.setForeground(Color.YELLOW);
		yellow.setBackground(Color.YELLOW);
		yellow.setFocusable(false);
		yellow.addActionListener(this);
		
		JButton red = new JButton(Integer.toString(RED));
		red.setForeground(Color.RED);
		red.setBackground(Color.RED);
		red.setFocusable(false);
		red.addActionListener(this);
		
		JButton blue = new JButton(Integer.toString(BLUE));
		blue.setForeground(Color.BLUE);
		blue.setBackground(Color.BLUE);
		blue.setFocusable(false);
		blue.addActionListener(this);
		
		quadrantPanel.add(green);
		quadrantPanel.add(yellow);
		quadrantPanel.add(red);
		quadrantPanel.add(blue);
		
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayout(1,3));
		
		// The commands "-", "OK" and "+" are not integers, so actionPerformed drops them at the
		// parse step.
		JButton minus = new JButton("-");
		minus.setFont(bigger);
		minus.setBackground(Color.LIGHT_GRAY);
		minus.setFocusable(false);
		minus.addActionListener(this);
		mainPanel.add(minus);
		
		JButton enter = new JButton("OK");
		enter.setFont(bigger);
		enter.setBackground(Color.LIGHT_GRAY);
		enter.setFocusable(false);
		enter.addActionListener(this);
		mainPanel.add(enter);
		
		JButton plus = new JButton("+");
		plus.setFont(bigger);
		plus.setBackground(Color.LIGHT_GRAY);
		plus.setFocusable(false);
		plus.addActionListener(this);
		mainPanel.add(plus);
		
		// Vector.add(index, element) only accepts an index up to the current size, so the panels
		// must be added in ascending position order (0 to 3).
		panelList.add(InputRequest.NUMBERS_PANEL_POSITION,numbersPanel);
		panelList.add(InputRequest.QUADRANTS_PANEL_POSITION,quadrantPanel);
		panelList.add(InputRequest.MAP_PANEL_POSITION,mapPanel);
		panelList.add(InputRequest.MAIN_PANEL_POSITION,mainPanel);
		
		switchVisiblePanel(InputRequest.MAP_PANEL_POSITION); //set initial panel visible

		setVisible(true);
	}	
	
	/**
	 * Handles only exactly nine buttons; any other count gives an empty panel. The grid is filled
	 * with labels 3,6,9 / 2,5,8 / 1,4,7. Turned a quarter turn clockwise, this reads 1,2,3 / 4,5,6
	 * / 7,8,9. With rotate set, each button is wrapped and rotated -90°, so its label is upright
	 * in that turned view.
	 */
	private JPanel getLayoutedPanel(JButton[] buttons, int rows, int cols, int hgap, int vgap, boolean rotate) {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(rows,cols,hgap,vgap));
		if ( buttons.length == 9 ) {
			if ( rotate == true ) {
				panel.add(createTransformer(buttons[2]));
				panel.add(createTransformer(buttons[5]));
				panel.add(createTransformer(buttons[8]));
				panel.add(createTransformer(buttons[1]));
				panel.add(createTransformer(buttons[4]));
				panel.add(createTransformer(buttons[7]));
				panel.add(createTransformer(buttons[0]));
				panel.add(createTransformer(buttons[3]));
				panel.add(createTransformer(buttons[6]));
				// Rotates every transformer created so far, not only the nine made by this call.
				for(JXTransformer t : transformers) { 
					t.rotate(Math.toRadians(-90));
				}				
			}
			else {
				panel.add(buttons[2]);
				panel.add(buttons[5]);
				panel.add(buttons[8]);
				panel.add(buttons[1]);
				panel.add(buttons[4]);
				panel.add(buttons[7]);
				panel.add(buttons[0]);
				panel.add(buttons[3]);
				panel.add(buttons[6]);
			}
		}
		return panel;
	}	

	/**
	 * panelPosition must be 0 to 3, or panelList.get throws. The old panel is removed first so
	 * that only one panel occupies CENTER. validate and repaint are needed for the swap to appear.
	 */
	private void switchVisiblePanel(int panelPosition) {
		if (visiblePanel >= 0) {
			getContentPane().remove(panelList.get(visiblePanel));
		}
		getContentPane().add(panelList.get(panelPosition),BorderLayout.CENTER);
		visiblePanel = panelPosition;
		validate();
		repaint();
	}

	/**
	 * process numbers typed on the button panels
	 */
	public void actionPerformed(ActionEvent e) {
		// Any non-numeric command is logged and ignored, and the request stays pending. A number
		// that inputOk rejects also leaves the request pending.
		final String cmd = e.getActionCommand();
		if (cmd != null) {
			if ("q".equals(cmd)) {
				System.exit(0);
			} else if ((uih != null) && (request != null)) {
				int result;
				try {
					result = Integer.parseInt(cmd);
				} catch (NumberFormatException nfe) {
					log.debug("input is not a number: " + cmd);
					return;
				}
				if(((NumberRequest)request).inputOk(result)) {
					// The fields are cleared before the handler is called, so a new getInput made
					// from inside processNumber is not wiped afterwards.
					final UserInputHandler handlerToUse = uih;
					uih = null;
					request = null;			
					handlerToUse.processNumber(result);
					log.trace("Your input has been send to UserInputHandler.");
				}
			} else {
				log.debug("no handler available but input: " + cmd);
			}
		} else {
			log.info("null is neither a number nor 'q'!");
		}
	}

	/** Device method, gets the input from the handler and waits for the input of a number. */
	public void getInput(UserInputHandler h, InputRequest r) {
		this.uih = h;
		this.request = r;
		// The request's input mode is used directly as the panel index. Other request types are
		// only logged, and the shown panel stays as it is.
		if (request instanceof NumberRequest){
			int mode = ((NumberRequest) request).getInputMode();
			switchVisiblePanel(mode);
		}
		else {
			log.error("unknown request: " + request.getClass().getName());
		}
	}

	/**
	 * Registers the wrapper so that getLayoutedPanel's rotation loop reaches it.
	 */
	private JXTransformer createTransformer(JButton c) {
		JXTransformer t = new JXTransformer(c);
		transformers.add(t);
		return t;
	}
}
