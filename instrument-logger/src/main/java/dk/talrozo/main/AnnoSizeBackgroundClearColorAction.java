/*
 * Clears a sized annotation's background color to null, undoing what the color action sets, and
 * rebuilds the button icon before notifying ChartAnnotations.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AnnoSizeBackgroundClearColorAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JButton colorButton;

    AnnoSizeBackgroundClearColorAction(ChartAnnotations.AnnoSizeBackground background, JButton colorButton) {
        this.background = background;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        background.background = null;
        // The icon is built from the field after it is cleared, so it shows the cleared state.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(background.background));

        ChartAnnotations.valueChanged();
    }
}
