/*
 * Turns the anchor entry chosen in a combo box into a text annotation's anchor and notifies
 * ChartAnnotations.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class AnnoTextAnchorAction implements ActionListener {

    final ChartAnnotations.AnnoText text;
    private final JComboBox attachComboBox;

    AnnoTextAnchorAction(ChartAnnotations.AnnoText text, JComboBox attachComboBox) {
        this.text = text;
        this.attachComboBox = attachComboBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        {
            String s = (String) attachComboBox.getSelectedItem();
            // Only entries longer than two characters update the anchor, and only their first two
            // characters go to getAnchor, so "abcd" is passed as "ab"; shorter entries leave the
            // anchor as it was, yet valueChanged still runs.
            if (s.length() > 2) {
                s = s.substring(0, 2);
                text.anchor = ChartAnnotations.getAnchor(s);
            }
            ChartAnnotations.valueChanged();
        }
    }
}
