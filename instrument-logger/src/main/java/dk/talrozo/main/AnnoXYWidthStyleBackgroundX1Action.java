/*
 * Commits the x1 text field of a line annotation into its x1 coordinate when Enter is pressed and
 * calls valueChanged; a matching focus listener does the same when focus leaves.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundX1Action implements ActionListener {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField xTextField;

    AnnoXYWidthStyleBackgroundX1Action(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField xTextField) {
        this.background = background;
        this.xTextField = xTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse arguments as the focus listener, so both paths store the same
        // value.
        background.x1 = Support.parseTextFieldDouble(xTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
