/*
 * Resets an annotation's color to null, undoing the chooser action, then rebuilds the button icon
 * from that null and reports the change.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AnnoClearColorAction implements ActionListener {

    final ChartAnnotations.Anno anno;
    private final JButton colorButton;

    AnnoClearColorAction(ChartAnnotations.Anno anno, JButton colorButton) {
        this.anno = anno;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        anno.color = null;
        // generateColorIcon receives null here, so the button shows the cleared state.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(anno.color));
        ChartAnnotations.valueChanged();
    }
}
