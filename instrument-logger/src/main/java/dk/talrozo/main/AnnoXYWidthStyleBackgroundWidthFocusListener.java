/*
 * Commits the width field into a line annotation's thickness and rebuilds its stroke when the
 * field loses focus, so widths typed without pressing Enter still take effect.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoXYWidthStyleBackgroundWidthFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JTextField wTextField;

    AnnoXYWidthStyleBackgroundWidthFocusListener(ChartAnnotations.AnnoXYWidthStyleBackground background, JTextField wTextField) {
        this.background = background;
        this.wTextField = wTextField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // This matches AnnoXYWidthStyleBackgroundWidthAction exactly, including the 1.0 and 50.0
        // arguments, so both commit paths agree.
        background.thickness = Support.parseTextFieldDouble(wTextField, 0.0, false, 1.0, 50.0);
        // The stroke is rebuilt after thickness changes, and its width is floored at 1.0, so a
        // stored thickness of 0.0 still draws with a 1.0 stroke.
        background.stroke = ChartAnnotations.getStroke(background.style, (background.thickness < 1.0 ? 1.0 : background.thickness));
        ChartAnnotations.valueChanged();
    }
}
