/*
 * Table for an AnnoArray that shades unselected cells in bands and pads label cells on the left.
 */
package dk.talrozo.main;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

class AnnoArrayTable extends FontAdjust.FontTable {

    final ChartAnnotations.AnnoArray array;

    AnnoArrayTable(ChartAnnotations.AnnoArray array) {
        this.array = array;
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
        // The superclass call must come first, because it sets the selection background that the
        // check below tests; without that check, selected cells would lose their highlight.
        Component comp = super.prepareRenderer(renderer, row, col);
        if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
            // Every fourth row (0, 4, 8) takes the alternate grid color and the rest take the text
            // background, so row 4 is shaded while rows 5 to 7 are not.
            comp.setBackground((row % 4 == 0 ?
                    Support.colorScheme.tableGridAlternateBackground :
                    Support.colorScheme.textBackground));
        }
        if (comp instanceof JLabel) {
            JLabel label = (JLabel)comp;
            // Labels get 10 pixels of left padding and are aligned left.
            label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
            label.setHorizontalAlignment(SwingConstants.LEFT);
        }
        return comp;
    }
}
