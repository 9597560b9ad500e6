/*
 * Lets the user pick a colour for each position track in a modal dialog. The result goes to the
 * GUI controller only when OK is pressed. actionPerformed copies the controller's colour map and
 * shows one label and one colour button per track. Each button's ColorButtonListener writes the
 * chosen colour into that copy, so cancelling the outer dialog discards every change.
 */
package at.ixdavan.bauinf.gui;

import at.ixdavan.bauinf.position.PositionTrack;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class TrackColorConfigAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	/**
	 * A fresh working copy is made on each actionPerformed. The inner listeners reach it through
	 * the enclosing instance.
	 */
	private Map<PositionTrack, Color> colorMap;
	private GuiComponentController guiCompCtrl;

	public class ColorButtonListener implements ActionListener {
		private JButton button;
		private PositionTrack track;
		
		public ColorButtonListener(JButton b, PositionTrack t) {
			this.button = b;
			this.track = t;
		}
		
		public void setColor(Color c) {
			colorMap.put(track, c);
			button.setBackground(c);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Color c = colorMap.get(this.track);
			// The chooser starts at the track's colour in the working copy, which includes colours
			// already picked while this dialog is open.
			final JColorChooser chooser = new JColorChooser(c);
			
			// remove the chooser preview panel
			chooser.setPreviewPanel(new JLabel());

			// This runs only on the chooser's OK. The cancel listener passed below is null, so
			// cancelling leaves both the colour and the button unchanged.
			ActionListener okAction = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					setColor(chooser.getSelectionModel().getSelectedColor());

				}
			};

			// show the dialog and 'wait' for the user to choose something
			JDialog chDialog = JColorChooser.createDialog(guiCompCtrl.getMainFrame(), "Choose Color", true, chooser, okAction, null);
			chDialog.pack();
			// The dialog is modal, so setVisible blocks until the dialog closes.
			chDialog.setVisible(true);			
		}
	}
			
			
	public TrackColorConfigAction(GuiComponentController gcc) {
		super("Configure Position Colors ...");
		this.guiCompCtrl = gcc;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The controller's map stays untouched until the user confirms.
		this.colorMap = new HashMap<PositionTrack, Color>(guiCompCtrl.getGuiCtrl().getColorMap());

		if (this.colorMap.isEmpty()) {
			JOptionPane.showMessageDialog(guiCompCtrl.getMainFrame(),
					"At the moment there are no position track available\nto be configured.", "No Position Tracks Available",
					JOptionPane.INFORMATION_MESSAGE);
		} else {
			GridLayout layout = new GridLayout(this.colorMap.size(), 2);
			layout.setHgap(5);
			layout.setVgap(5);
			
			// create a panel and fill it with usable content
			JPanel pnl = new JPanel(layout);
			pnl.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			for (PositionTrack track : this.colorMap.keySet()) {
				JLabel label = new JLabel(track.getName());
				pnl.add(label);
				
				JButton btn = new JButton();
				btn.setBackground(this.colorMap.get(track));
				btn.addActionListener(new ColorButtonListener(btn, track));
				pnl.add(btn);
			}

			// open a modal dialog panel with the panel from above as its
			// content
			int result = JOptionPane.showConfirmDialog(guiCompCtrl.getMainFrame(), pnl, "Configure Position Colors",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

			// Cancel or closing the dialog drops the edited copy.
			if (result == JOptionPane.OK_OPTION) {
				guiCompCtrl.getGuiCtrl().changeColorMap(colorMap);
			}
		}

	}
}
