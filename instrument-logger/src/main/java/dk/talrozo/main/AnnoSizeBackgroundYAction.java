/*
 * Commits the y text field of a sized annotation into its y coordinate when Enter is pressed and
 * calls valueChanged; a matching focus listener does the same when focus leaves.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoSizeBackgroundYAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField yTextField;

    AnnoSizeBackgroundYAction(ChartAnnotations.AnnoSizeBackground background, JTextField yTextField) {
        this.background = background;
        this.yTextField = yTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse arguments as the focus listener, so both paths store the same
        // value.
        background.y = Support.parseTextFieldDouble(yTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
