/*
 * Copies the text field's content unchanged into a sized annotation's message when Enter is
 * pressed and reports the change; the matching focus listener does the same on focus loss.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoSizeBackgroundMessageAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField textField;

    AnnoSizeBackgroundMessageAction(ChartAnnotations.AnnoSizeBackground background, JTextField textField) {
        this.background = background;
        this.textField = textField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // There is no parsing or trimming here, so an empty field stores an empty string.
        background.message = textField.getText();
        ChartAnnotations.valueChanged();
    }
}
