/*
 * Maps the size combo box selection onto a sized annotation's sz value and reports the change.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class AnnoSizeBackgroundSizeAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JComboBox sizeComboBox;

    AnnoSizeBackgroundSizeAction(ChartAnnotations.AnnoSizeBackground background, JComboBox sizeComboBox) {
        this.background = background;
        this.sizeComboBox = sizeComboBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The index is shifted by one, so the first entry gives sz 1 and the third gives 3; with
        // no selection, getSelectedIndex returns -1 and sz becomes 0.
        background.sz = sizeComboBox.getSelectedIndex() + 1;
        ChartAnnotations.valueChanged();
    }
}
