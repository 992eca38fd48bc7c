/*
 * Stores the y coordinate parsed from its text field into a sized annotation when the field loses
 * focus, so unconfirmed edits still reach the annotation and call valueChanged.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoSizeBackgroundYFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField yTextField;

    AnnoSizeBackgroundYFocusListener(ChartAnnotations.AnnoSizeBackground background, JTextField yTextField) {
        this.background = background;
        this.yTextField = yTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoSizeBackgroundYAction; changing one call without the other makes Enter and
        // focus loss store different values.
        background.y = Support.parseTextFieldDouble(yTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
