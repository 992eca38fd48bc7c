/*
 * Lets the user pick a line annotation's background color through a chooser parented on the
 * button, then shows the pick on the button and notifies ChartAnnotations.
 */
package dk.talrozo.main;

import dk.talrozo.util.MySwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class AnnoXYWidthStyleBackgroundColorAction implements ActionListener {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JButton colorButton;

    AnnoXYWidthStyleBackgroundColorAction(ChartAnnotations.AnnoXYWidthStyleBackground background, JButton colorButton) {
        this.background = background;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current background is the chooser's starting value, and whatever the chooser returns
        // replaces the field.
        background.background = MySwingUtil.colorChooser(colorButton, "Color", background.background);
        // Rebuilding the icon after storing the color keeps the button in step with the field.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(background.background));

        ChartAnnotations.valueChanged();
    }
}
