/*
 * Focus listener for a NumberField's text field: gaining focus selects all its text, and losing
 * focus passes the field to the owner's validateTextField for checking.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.NumberField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class NumberFieldFocusListener implements FocusListener {

	final NumberField owner;

	NumberFieldFocusListener(NumberField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.setting.textField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.validateTextField(owner.setting.textField);
	}
}
