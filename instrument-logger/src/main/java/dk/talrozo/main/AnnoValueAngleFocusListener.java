/*
 * Stores the value annotation's angle parsed from its text field when the field loses focus, so
 * edits made without pressing Enter still reach it and call valueChanged.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoValueAngleFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoValue value;
    private final JTextField aTextField;

    AnnoValueAngleFocusListener(ChartAnnotations.AnnoValue value, JTextField aTextField) {
        this.value = value;
        this.aTextField = aTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoValueAngleAction exactly, so the Enter path and the focus path stay the
        // same.
        value.angle = Support.parseTextFieldDouble(aTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
