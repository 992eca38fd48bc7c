/*
 * Focus listener for the second entry of a NumberTripleField: gaining focus selects all its text,
 * and losing focus parses it and colours the background as either error or normal.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.NumberTripleField;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class NumberTripleFieldSecondFocusListener implements FocusListener {

	final NumberTripleField owner;
	
	NumberTripleFieldSecondFocusListener(NumberTripleField owner) {
		this.owner = owner;
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		owner.setting2.textField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		double v = StringUtil.parseDoubleEE(owner.setting2.textField.getText());

		// There are only two states: NaN or a value outside [min, max] is an error, and anything
		// else gets the normal background, with no changed-value colour.
		if (Double.isNaN(v) || v < owner.setting2.min || v > owner.setting2.max) {
			owner.setting2.textField.setBackground(Support.colorScheme.errorBackground);
		} else {
			owner.setting2.textField.setBackground(Support.colorScheme.textBackground);
		}
	}
}
