/*
 * Focus listener for a TextField's input field: gaining focus selects all its text, and losing
 * focus passes the field to the owner's validateTextField.
 */
package dk.talrozo.devices;

import dk.talrozo.devices.SetupFormats.TextField;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class TextFieldFocusListener implements FocusListener {

	final TextField owner;

	TextFieldFocusListener(TextField owner) {
		this.owner = owner;
	}

	@Override
	public void focusGained(FocusEvent e) {
		owner.inputTextField.selectAll();
	}

	@Override
	public void focusLost(FocusEvent e) {
		owner.validateTextField(owner.inputTextField);
	}
}
