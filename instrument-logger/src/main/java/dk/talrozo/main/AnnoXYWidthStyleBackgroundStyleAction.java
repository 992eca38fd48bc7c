/*
 * Applies the chosen line style to a line annotation and rebuilds its stroke from that style and
 * the current thickness before reporting the change.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

class AnnoXYWidthStyleBackgroundStyleAction implements ActionListener  {

    final ChartAnnotations.AnnoXYWidthStyleBackground background;
    private final JComboBox styleComboBox;

    AnnoXYWidthStyleBackgroundStyleAction(ChartAnnotations.AnnoXYWidthStyleBackground background, JComboBox styleComboBox) {
        this.background = background;
        this.styleComboBox = styleComboBox;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        background.style = (String) styleComboBox.getSelectedItem();
        // The stroke is derived from both style and thickness, so without this line it keeps the
        // old style; a thickness below 1.0 is raised to 1.0 for the stroke only, so 0.5 builds a
        // 1.0 stroke while thickness stays 0.5.
        background.stroke = ChartAnnotations.getStroke(background.style, (background.thickness < 1.0 ? 1.0 : background.thickness));
        ChartAnnotations.valueChanged();
    }
}
