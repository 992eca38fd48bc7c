/*
 * Copies the number typed in the text field into the owner's x2 each time the field loses focus,
 * then tells ChartAnnotations a value changed.
 */
package dk.talrozo.main;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

class X2FocusAdapter extends FocusAdapter {
// INSTANCE ****************************************************************************
	private final JTextField textField;
	final ChartAnnotations.AnnoXYXYWidthStyleBackground owner;
	
	X2FocusAdapter(final ChartAnnotations.AnnoXYXYWidthStyleBackground o, final JTextField tf) {
		owner = o;
		textField = tf;
	}
	
	@Override
	public void focusLost(FocusEvent arg0) {
		owner.x2 = Support.parseTextFieldDouble(textField, 0.0, false);
		// Called after the store, so the change notice already sees the new x2.
		ChartAnnotations.valueChanged();
	}

}
