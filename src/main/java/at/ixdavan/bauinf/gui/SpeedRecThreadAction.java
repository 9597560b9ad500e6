package at.ixdavan.bauinf.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * The AWT-Action that is activated when the speech recognition is used.
 */
public class SpeedRecThreadAction extends AbstractAction {
    /**
     * Default unattached checkbox until getAction or setCheckBox replaces it; its selection is the
     * state.
     */
    private JCheckBoxMenuItem item = new JCheckBoxMenuItem();

    /**
     * Attach the checkbox that defines the state and get this action.
     *
     * @param checkItem
     *            the checkbox, that defines the state
     * @return this action
     */
    public Action getAction(final JCheckBoxMenuItem checkItem) {
        setCheckBox(checkItem);
        return this;
    }

    public void setCheckBox(final JCheckBoxMenuItem checkItem) {
        this.item = checkItem;
    }

    public boolean getCentering() {
        return item.isSelected();
    }

    public void setCentering(final boolean center) {
        item.setSelected(center);
    }

    /**
     * Nothing to do; the checkbox itself holds the state.
     */
    public void actionPerformed(final ActionEvent e) {
    }
}
