/*
 * Stores the arrow angle parsed from its text field when the field loses focus, so edits made
 * without pressing Enter still reach the annotation and call valueChanged.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoArrowAngleFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoArrow arrow;
    private final JTextField aTextField;

    AnnoArrowAngleFocusListener(ChartAnnotations.AnnoArrow arrow, JTextField aTextField) {
        this.arrow = arrow;
        this.aTextField = aTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoArrowAngleAction exactly, so the Enter path and the focus path stay the
        // same.
        arrow.angle = Support.parseTextFieldDouble(aTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
