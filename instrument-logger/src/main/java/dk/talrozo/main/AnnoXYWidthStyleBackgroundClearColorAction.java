/*
 * Clears a line annotation's background color to null, undoing the color action, and rebuilds the
 * button icon from that null before reporting the change.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AnnoXYWidthStyleBackgroundClearColorAction implements ActionListener {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JButton colorButton;

    AnnoXYWidthStyleBackgroundClearColorAction(ChartAnnotations.AnnoXYWidthStyleBackground background, JButton colorButton) {
        this.background = background;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        background.background = null;
        // The icon comes from the field after it is cleared, so the button shows the cleared
        // state.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(background.background));

        ChartAnnotations.valueChanged();
    }
}
