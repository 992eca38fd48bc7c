/*
 * Stores the x1 coordinate parsed from its text field into a line annotation when the field loses
 * focus, so unconfirmed edits still reach it.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundX1FocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField xTextField;

    AnnoXYWidthStyleBackgroundX1FocusListener(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField xTextField) {
        this.background = background;
        this.xTextField = xTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoXYWidthStyleBackgroundX1Action; changing one call alone makes the two commit
        // paths disagree.
        background.x1 = Support.parseTextFieldDouble(xTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
