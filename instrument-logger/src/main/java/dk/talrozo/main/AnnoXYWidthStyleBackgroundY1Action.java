/*
 * Commits the y1 text field of a line annotation into its y1 coordinate when Enter is pressed and
 * calls valueChanged; a matching focus listener does the same when focus leaves.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundY1Action implements ActionListener {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField yTextField;

    AnnoXYWidthStyleBackgroundY1Action(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField yTextField) {
        this.background = background;
        this.yTextField = yTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse arguments as the focus listener, so both paths store the same
        // value.
        background.y1 = Support.parseTextFieldDouble(yTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
