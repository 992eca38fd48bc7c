/*
 * Copies the text field's content into a sized annotation's message when the field loses focus, so
 * text typed without pressing Enter is still stored and reported.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class AnnoSizeBackgroundMessageFocusListener extends FocusAdapter {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField textField;

    AnnoSizeBackgroundMessageFocusListener(ChartAnnotations.AnnoSizeBackground background, JTextField textField) {
        this.background = background;
        this.textField = textField;
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Same assignment as AnnoSizeBackgroundMessageAction, so both commit paths store identical
        // text.
        background.message = textField.getText();
        ChartAnnotations.valueChanged();
    }
}
