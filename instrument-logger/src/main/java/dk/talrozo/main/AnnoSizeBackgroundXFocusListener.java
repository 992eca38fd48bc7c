/*
 * Stores the x coordinate parsed from its text field into a sized annotation when the field loses
 * focus, so unconfirmed edits still reach the annotation and call valueChanged.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoSizeBackgroundXFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField xTextField;

    AnnoSizeBackgroundXFocusListener(ChartAnnotations.AnnoSizeBackground background, JTextField xTextField) {
        this.background = background;
        this.xTextField = xTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoSizeBackgroundXAction; changing one call without the other makes Enter and
        // focus loss store different values.
        background.x = Support.parseTextFieldDouble(xTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
