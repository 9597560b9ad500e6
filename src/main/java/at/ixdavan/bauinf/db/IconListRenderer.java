package at.ixdavan.bauinf.db;

import java.awt.Component;
import java.util.HashMap;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;

/**
 * List cell renderer that shows each search hit with the icon of its kind (picture or map).
 */
public class IconListRenderer extends DefaultListCellRenderer {
	private static final long serialVersionUID = 1L;

	/** Icons keyed by the text a hit is shown with. */
	private final HashMap<Object, Icon> icons;

	public IconListRenderer(HashMap<Object, Icon> icons) {
		this.icons = icons;
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		label.setIcon(value == null ? null : icons.get(value.toString()));
		return label;
	}
}
