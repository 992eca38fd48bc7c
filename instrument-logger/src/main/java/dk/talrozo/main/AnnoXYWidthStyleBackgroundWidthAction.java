/*
 * Parses the width field into a line annotation's thickness when Enter is pressed, rebuilds the
 * stroke with the existing style and reports the change; the focus listener does the same on focus
 * loss.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundWidthAction implements ActionListener {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField wTextField;

    AnnoXYWidthStyleBackgroundWidthAction(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField wTextField) {
        this.background = background;
        this.wTextField = wTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Thickness must be stored before the next line derives the stroke from it.
        background.thickness = Support.parseTextFieldDouble(wTextField, 0.0, false, 1.0, 50.0);
        // Whatever the parse returned, the stroke width is floored at 1.0, so a thickness of 0.0
        // still gives a 1.0 stroke while the field keeps 0.0.
        background.stroke = ChartAnnotations.getStroke(background.style, (background.thickness < 1.0 ? 1.0 : background.thickness));
        ChartAnnotations.valueChanged();
    }
}
