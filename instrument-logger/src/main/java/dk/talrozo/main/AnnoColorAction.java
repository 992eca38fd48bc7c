/*
 * Opens a color chooser for an annotation's color, stores the result, refreshes the button icon
 * and reports the change to ChartAnnotations.
 */
package dk.talrozo.main;

import dk.talrozo.util.MySwingUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

class AnnoColorAction implements ActionListener {

    final ChartAnnotations.Anno anno;
    private final JPanel panel;
    private final JButton colorButton;

    AnnoColorAction(ChartAnnotations.Anno anno, JPanel panel, JButton colorButton) {
        this.anno = anno;
        this.panel = panel;
        this.colorButton = colorButton;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The current color is the chooser's starting value and the panel parents the dialog;
        // whatever the chooser returns replaces anno.color.
        anno.color = MySwingUtil.colorChooser(panel, "Color", anno.color);
        // The icon is rebuilt from the stored value, so the button shows the annotation's current
        // color.
        colorButton.setIcon(ChartAnnotations.generateColorIcon(anno.color));
        ChartAnnotations.valueChanged();
    }
}
