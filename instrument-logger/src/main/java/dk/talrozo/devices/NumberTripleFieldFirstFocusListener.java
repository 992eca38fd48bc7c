/*
 * Focus listener for the first entry of a NumberTripleField: gaining focus selects all its text,
 * and losing focus parses it and colours the background as either error or normal.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.NumberTripleField;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class NumberTripleFieldFirstFocusListener implements FocusListener {

	final NumberTripleField owner;

	NumberTripleFieldFirstFocusListener(NumberTripleField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.setting1.textField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		double v = StringUtil.parseDoubleEE(owner.setting1.textField.getText());

		// There are only two states: NaN or a value outside [min, max] is an error, and anything
		// else gets the normal background, with no changed-value colour.
		if (Double.isNaN(v) || v < owner.setting1.min || v > owner.setting1.max) {
			owner.setting1.textField.setBackground(Support.colorScheme.errorBackground);
		} else {
			owner.setting1.textField.setBackground(Support.colorScheme.textBackground);
		}	
	}
}
