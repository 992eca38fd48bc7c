/*
 * Copies the axis picked in a combo box into an annotation whenever the selection changes, then
 * calls ChartAnnotations.valueChanged so the change is picked up.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class AnnoAxisAction implements ActionListener {

    final ChartAnnotations.Anno anno;
    private final JComboBox axisComboBox;

    AnnoAxisAction(ChartAnnotations.Anno anno, JComboBox axisComboBox) {
        this.anno = anno;
        this.axisComboBox = axisComboBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        {
            String s = (String) axisComboBox.getSelectedItem();
            // An empty entry means no axis, so it is stored as null rather than as an empty
            // string.
            if (s.isEmpty()) {
                anno.axis = null;
            } else {
                anno.axis = s;
            }
            ChartAnnotations.valueChanged();
        }
    }
}
