/*
 * Parses the angle field into a value annotation when Enter is pressed, then notifies
 * ChartAnnotations; the matching focus listener does the same on focus loss.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoValueAngleAction implements ActionListener {

    final ChartAnnotations.AnnoValue value;
    private final JTextField aTextField;

    AnnoValueAngleAction(ChartAnnotations.AnnoValue value, JTextField aTextField) {
        this.value = value;
        this.aTextField = aTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse call and arguments as the focus listener, so both ways of
        // committing store the same angle.
        value.angle = Support.parseTextFieldDouble(aTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
