/*
 * Parses the field into the owner's y2 when the field fires an action event, such as Enter in a
 * JTextField, then reports the change to ChartAnnotations.
 */
package dk.talrozo.main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

class Y2ActionListener implements ActionListener {
	private final JTextField textField;
	final ChartAnnotations.AnnoXYXYWidthStyleBackground owner;
	
	Y2ActionListener(final ChartAnnotations.AnnoXYXYWidthStyleBackground o, final JTextField tf) {
		owner = o;
		textField = tf;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		owner.y2 = Support.parseTextFieldDouble(textField, 0.0, false);
		ChartAnnotations.valueChanged();
	}
}
