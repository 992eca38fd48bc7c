/*
 * Lets the user pick a background color for a sized annotation through a chooser parented on the
 * button, then shows the pick on the button and reports the change.
 */
package dk.talrozo.main;

import dk.talrozo.util.MySwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AnnoSizeBackgroundColorAction implements ActionListener {

    final ChartAnnotations.AnnoSizeBackground background;
    private final JButton colorButton;

    AnnoSizeBackgroundColorAction(ChartAnnotations.AnnoSizeBackground background, JButton colorButton) {
        this.background = background;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The existing background is the chooser's starting value, and what it returns overwrites
        // the field directly.
        background.background = MySwingUtil.colorChooser(colorButton, "Color", background.background);
        // Rebuilding the icon after storing the color keeps the button in step with the field.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(background.background));

        ChartAnnotations.valueChanged();
    }
}
