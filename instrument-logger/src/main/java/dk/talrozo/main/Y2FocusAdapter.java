/*
 * Does the same y2 update as Y2ActionListener but on focus loss, so leaving the field without
 * pressing Enter still updates the owner.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class Y2FocusAdapter extends FocusAdapter {
	private final JTextField textField;
	final ChartAnnotations.AnnoXYXYWidthStyleBackground owner;

	Y2FocusAdapter(final ChartAnnotations.AnnoXYXYWidthStyleBackground o, final JTextField tf) {
		owner = o;
		textField = tf;
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		owner.y2 = Support.parseTextFieldDouble(textField, 0.0, false);
		ChartAnnotations.valueChanged();
	}

}
