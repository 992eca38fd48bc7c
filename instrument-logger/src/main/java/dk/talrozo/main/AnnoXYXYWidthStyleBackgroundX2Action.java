/*
 * Commits the x2 text field into the second x coordinate of a two-point annotation when Enter is
 * pressed, then calls valueChanged so the change is picked up.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoXYXYWidthStyleBackgroundX2Action implements ActionListener  {

    final ChartAnnotations.AnnoXYXYWidthStyleBackground background;
    private final JTextField xTextField;

    AnnoXYXYWidthStyleBackgroundX2Action(ChartAnnotations.AnnoXYXYWidthStyleBackground background, JTextField xTextField) {
        this.background = background;
        this.xTextField = xTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This is the same parse call and arguments used for x1, so both points of the annotation
        // are read the same way.
        background.x2 = Support.parseTextFieldDouble(xTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
