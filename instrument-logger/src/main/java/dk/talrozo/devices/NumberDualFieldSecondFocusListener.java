/*
 * Focus listener for the second entry of a NumberDualField: gaining focus selects all its text so
 * typing replaces it, and losing focus parses the text and recolours the field by what it holds.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.NumberDualField;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class NumberDualFieldSecondFocusListener implements FocusListener {

	final NumberDualField owner;
	
	NumberDualFieldSecondFocusListener(NumberDualField owner) {
		this.owner = owner;
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		owner.setting2.textField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		double v = StringUtil.parseDoubleEE(owner.setting2.textField.getText());

		// A NaN result or a value outside [min, max] counts as an error, and this is checked
		// before the comparison with owner.last2, so an invalid edit never shows as merely
		// changed.
		if (Double.isNaN(v) || v < owner.setting2.min || v > owner.setting2.max) {
			owner.setting2.textField.setBackground(Support.colorScheme.errorBackground);
		} else if (v != owner.last2) {
			owner.setting2.textField.setBackground(Support.colorScheme.changedBackground);
		} else {
			owner.setting2.textField.setBackground(Support.colorScheme.textBackground);
		}
	}
}
