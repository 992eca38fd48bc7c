/*
 * Parses the angle field into an arrow annotation when Enter is pressed, then notifies
 * ChartAnnotations; the matching focus listener does the same on focus loss.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoArrowAngleAction implements ActionListener {

    final ChartAnnotations.AnnoArrow arrow;
    private final JTextField aTextField;

    AnnoArrowAngleAction(ChartAnnotations.AnnoArrow arrow, JTextField aTextField) {
        this.arrow = arrow;
        this.aTextField = aTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse call and arguments as the focus listener, so both ways of
        // committing store the same angle.
        arrow.angle = Support.parseTextFieldDouble(aTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
