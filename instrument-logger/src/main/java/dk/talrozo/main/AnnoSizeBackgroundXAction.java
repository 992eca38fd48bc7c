/*
 * Commits the x text field of a sized annotation into its x coordinate when Enter is pressed and
 * calls valueChanged; a matching focus listener does the same when focus leaves.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class AnnoSizeBackgroundXAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JTextField xTextField;

    AnnoSizeBackgroundXAction(ChartAnnotations.AnnoSizeBackground background, JTextField xTextField) {
        this.background = background;
        this.xTextField = xTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // This uses the same parse arguments as the focus listener, so both paths store the same
        // value.
        background.x = Support.parseTextFieldDouble(xTextField, 0.0, false);
        ChartAnnotations.valueChanged();
    }
}
