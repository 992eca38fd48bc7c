/*
 * Stores the y1 coordinate parsed from its text field into a line annotation when the field loses
 * focus, so unconfirmed edits still reach it.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundY1FocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField yTextField;

    AnnoXYWidthStyleBackgroundY1FocusListener(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField yTextField) {
        this.background = background;
        this.yTextField = yTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Mirrors AnnoXYWidthStyleBackgroundY1Action; changing one call alone makes the two commit
        // paths disagree.
        background.y1 = Support.parseTextFieldDouble(yTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
