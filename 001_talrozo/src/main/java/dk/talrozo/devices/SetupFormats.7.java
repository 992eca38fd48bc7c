/*
 * Builds the formatted setup rows of an SCPI instrument popup and moves their values to and from
 * the device. MultiField keeps its raw control spec lines from parseParamsList and, on each
 * addGridBag, turns them into ControlInfo sub-controls laid out in one GridBag row between a name
 * label and a Set button. syncValue reads the device reply, either split as text or as numbers,
 * and hands the values to the sub-controls by position; the Set button validates every sub-control
 * and writes their values joined by a delimiter. ComboboxFillField fills a combo box from a query
 * reply and writes the selected item text as the command. addGridBag must run before syncValue,
 * setValue or setEnable, because those use components that are only created during layout.
 */
package dk.talrozo.devices;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * SetupFormats for SCPI device controls.
 * 
 * <p style="margin-top: 0;">
 * <strong style="color:green">multi</strong>
 * <p style="margin-left: 20;">
 * Single write and/or read of multiple values.<br>
 * Valid control entries are:
 * <ul>
 * <li>info prefix postfix
 * <li>number Name Units min max
 * <li>numberint Name Units min max
 * <li>checkbox Name off_value on_value
 * <li>combobox name1 value1 name2 value2 ...
 * </ul>
 * <dl>
 * <dt>:string:</dt>
 * <dd>
 * Read values as strings rather than interpreting as numbers.
 * </dd>
 * <dt>:txdelimiter:</dt>
 * <dd>
 * Transmit delimiter. Default " ".<br>
 * Separator placed between the values when they are written.
 * </dd>
 * </dl>
 */
public abstract class SetupFormats {
	/**
	 * Name of formatted control.
	 */
	protected String name = "";
	/**
	 * Command line for reading current setup of formatted control. Note that the format may ask to read multiple values or a single composed string.
	 */
	protected SCPICommand read = null;
	/**
	 * Command line for writing current setup of formatted control. Note that the format may write multiple values or a single composed string.
	 */
	protected SCPICommand write = null;
	/**
	 * The form holding this control
	 */
	protected PopupSetupSelection form = null;
	/**
	 * The state-var script for the instrument holding this control.
	 */
	protected Script script = null;
	/**
	 * The current value of the control for variables.
	 */
	protected Object currentValue = null;

	/**
	 * Interface of control info wrapper
	 */
	abstract static class ControlInfo implements ActionListener {
		protected String lastValue;
		protected SetupFormats sf;
		/**
		 * Position of this sub-control within its MultiField, counting from 0; it is passed to
		 * formatDouble and getTagInt so per-control tag values can be looked up.
		 */
		protected int index = 0;

		/**
		 * Create and return a control object appropriate for the info parameter.
		 * @param info Control type followed by its parameters (each item cannot contain spaces - use _ instead)
		 * @return Control object, or null for an unknown control type.
		 */
		public static ControlInfo getControl(SetupFormats sf, int index, String info) {
			// The first space splits the type word from its parameters; with no space the whole
			// text is the type and the parameters are empty. For example "checkbox Out 0 1" gives
			// type "checkbox" and parameters "Out 0 1".
			int i = info.indexOf(' ');
			if (i < 0) i = info.length();
			String name = info.substring(0, i);
			info = info.substring(i).trim();

			if (name.equalsIgnoreCase("info")) {
				return new ControlInfoInfo(sf, index, info);
			} else if (name.equalsIgnoreCase("number")) {
				return new ControlInfoNumber(sf, index, info);
			} else if (name.equalsIgnoreCase("numberint")) {
				return new ControlInfoNumberInt(sf, index, info);
			} else if (name.equalsIgnoreCase("checkbox")) {
				return new ControlInfoCheckBox(sf, index, info);
			} else if (name.equalsIgnoreCase("combobox")) {
				return new ControlInfoComboBox(sf, index, info);
			}
			// The type word is matched ignoring case; anything not listed above yields null.
			return null;
		}

		/**
		 * Return control to be added to panel.
		 * @param tip Description
		 * @return Control component.
		 */
		public abstract Component getComponent(String tip);

		/**
		 * Return control value as string.
		 * @return Control value.
		 */
		public abstract String getValue();

		/**
		 * Set control value.
		 * @param value New value.
		 */
		public abstract void setValue(double value);
		/**
		 * The String overload is used when the reply is read as text (:string: tag) and the double
		 * overload when it is read as numbers.
		 */
		public abstract void setValue(String value);

		/**
		 * Validate content of sub-control and set indication of validity (e.g. color)
		 * Updates stored current value of sub-control.
		 * @return valid
		 */
		public abstract boolean validate();

		/**
		 * Both act on Swing components, so getComponent must have been called first.
		 */
		public abstract void setEnable(boolean yes);
		public abstract void setVisible(boolean yes);

		@Override
		public void actionPerformed (ActionEvent e) {
			// Enter in a text field or a click on a checkbox or combobox re-runs validate, so the
			// background color follows the edit at once.
			validate();
		}
	}

	/**
	 * Information only (no editable value).
	 */
	static class ControlInfoInfo extends ControlInfo {
		private JLabel control;
		private String prefix = "";
		private String postfix = "";
		private String value = ""; // Value as text

		/**
		 * 
		 * @param p Parameter list (each item cannot contain spaces - use _ instead)
		 */
		ControlInfoInfo(SetupFormats sf, int index, String p) {
			this.sf = sf;
			this.index = index;
			// Items are separated by single spaces and underscores become spaces, so "Out_A V"
			// gives prefix "Out A" and postfix "V"; missing items stay empty.
			String[] s = p.split(" ");

			if (s.length >= 1) this.prefix = s[0].replace("_", " ").trim();
			if (s.length >= 2) this.postfix = s[1].replace("_", " ").trim();
		}

		@Override
		public Component getComponent(String tip) {
			// The label exists only after this call; both setValue overloads write to it.
			control = new FontAdjust.FontLabel("");
			sf.adjustLabelFormat(control);
			control.setToolTipText(tip);
			return control;
		}

		@Override
		public String getValue() {
			String s = value;
			// A trailing ".0" is dropped so a whole number is handed on as, for example, "5"
			// rather than "5.0".
			if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
			return s;
		}

		@Override
		public void setValue(double value) {
			// The text formatted for this control's index is what getValue later returns.
			this.value = sf.formatDouble(index, value);
			control.setText((prefix.length() > 0 ? prefix + " " : "") + value + (postfix.length() > 0 ? " " + postfix : ""));
		}

		@Override
		public void setValue(String value) {
			this.value = value;
			control.setText((prefix.length() > 0 ? prefix + " " : "") + value + (postfix.length() > 0 ? " " + postfix : ""));
		}

		@Override
		public boolean validate() {
			// There is nothing editable, so the value is always accepted.
			return true;
		}

		protected boolean isEnabled() {
			// Returns false until getComponent has created the label.
			return control == null ? false : control.isEnabled();
		}

		protected boolean isVisible() {
			return control == null ? false : control.isVisible();
		}

		@Override
		public void setEnable(boolean yes) {
			control.setEnabled(yes);
		}

		@Override
		public void setVisible(boolean yes) {
			control.setVisible(yes);
		}
	}

	/**
	 * Number control
	 */
	static class ControlInfoNumber extends ControlInfo implements FocusListener {
		protected String name = "?";
		protected String unit = "";
		/**
		 * min and max default to 0, so when a spec omits them only the value 0 passes validate.
		 */
		protected double min = 0;
		protected double max = 0;
		protected double value;

		/**
		 * Text last loaded from or sent to the device; validate compares the field text with it to
		 * choose the unchanged or the changed background.
		 */
		protected String lastValue;
		protected JPanel control;
		protected JLabel label;
		protected JTextField textField;

		/**
		 * 
		 * @param p Parameter list (each item cannot contain spaces - use _ instead)
		 */
		ControlInfoNumber(SetupFormats sf, int index, String p) {
			this.sf = sf;
			this.index = index;
			String[] s = p.split(" ");

			if (s.length >= 1) this.name = s[0].replace("_", " ").trim();
			if (s.length >= 2) this.unit = s[1].replace("_", " ").trim();
			if (s.length >= 3) this.min = StringUtil.parseDoubleEE(s[2]);
			// Limits are parsed with parseDoubleEE, the same parser validate uses for the field
			// text.
			if (s.length >= 4) this.max = StringUtil.parseDoubleEE(s[3]);
		}

		@Override
		public Component getComponent(String tip) {
			control = new JPanel();
			control.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
			control.setToolTipText(tip);

			label = new FontAdjust.FontLabel(name + ":");
			label.setToolTipText(tip);
			control.add(label);
			control.add(Box.createHorizontalStrut(2));
			// The text field width in columns comes from the :textwidth: tag, default 6.
			textField = new FontAdjust.FontTextField(sf.getTagInt(":textwidth:", 6, index - 1)); // :textwidth: gives the width of this control's text field
			// The tooltip shows the unit, if any, followed by both limits rendered by formatDouble
			// with a dash between them.
			textField.setToolTipText((unit.length() > 0 ? unit + " " : "") + sf.formatDouble(index, min) + " - " + sf.formatDouble(index, max));
			textField.setMinimumSize(new Dimension(20, 20));

			// Enter and focus loss both lead to validate, so the background updates without
			// pressing Set.
			textField.addActionListener(this);
			textField.addFocusListener(this);
			control.add(textField);
			return control;
		}

		@Override
		public String getValue() {
			// Validation runs first so value holds the latest in-range text; invalid text leaves
			// the previous value to be sent.
			validate();
			String s = Double.toString(value);
			// Double.toString gives "5.0" for 5, which becomes "5", and "2.5" stays; a large value
			// such as 1e7 yields "1.0E7", which does not end in ".0" and is kept.
			if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
			// Recording the sent text means a field still showing "5" paints the normal background
			// on the next validate.
			lastValue = s;
			return s;
		}

		@Override
		public void setValue(double value) {
			this.value = value;
			textField.setText(sf.formatDouble(index, value));
			// lastValue is set to the displayed text, so the validate that follows shows the
			// normal, unchanged background.
			lastValue = textField.getText();
			validate();
		}

		@Override
		public void setValue(String value) {
			this.value = StringUtil.parseDoubleEE(value);
			textField.setText(sf.formatDouble(index, this.value));
			lastValue = textField.getText();
			validate();
		}

		@Override
		public boolean validate() {
			// A comma is accepted as the decimal point, so "1,5" is read as 1.5.
			String s = textField.getText().trim().replace(",", ".");
			double v = 0;
			try {
				v = StringUtil.parseDoubleEE(s);
				// The range is inclusive at both ends; an in-range value is stored, while
				// out-of-range or unparsable text only sets the error background and leaves value
				// as it was.
				if (v >= min && v <= max) {
					textField.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
					value = v;
					return true;
				} else {
					textField.setBackground(Support.colorScheme.errorBackground);
				}
			} catch (Exception e) {
				textField.setBackground(Support.colorScheme.errorBackground);
			}
			return false;
		}

		@Override
		public void focusGained(FocusEvent event) {
			// Selecting all text on focus lets typing replace the old value.
			textField.selectAll();
		}
		@Override
		public void focusLost(FocusEvent event) {
			validate();
		}

		@Override
		public void setEnable(boolean yes) {
			control.setEnabled(yes);
			textField.setEnabled(yes);
			label.setEnabled(yes);
		}

		@Override
		public void setVisible(boolean yes) {
			control.setVisible(yes);
			textField.setVisible(yes);
			label.setVisible(yes);
		}
	}

	/**
	 * Number int control.
	 * 
	 * As inherited from ControlInfoNumber.
	 */
	static class ControlInfoNumberInt extends ControlInfoNumber {
		/**
		 * 
		 * @param p Parameter list (each item cannot contain spaces - use _ instead)
		 */
		ControlInfoNumberInt(SetupFormats sf, int index, String p) {
			super(sf, index, p);
		}

		@Override
		public void setValue(double value) {
			this.value = value;
			// The cast truncates toward zero, so 2.7 is shown as "2" and -2.7 as "-2".
			textField.setText(Long.toString((long) value));
			lastValue = textField.getText();
			validate();
		}

		@Override
		public void setValue(String value) {
			this.value = StringUtil.parseDoubleEE(value);
			textField.setText(Long.toString((long) this.value));
			lastValue = textField.getText();
			validate();
		}

		@Override
		public boolean validate() {
			String s = textField.getText().trim().replace(",", ".");
			double v = 0;
			try {
				// Text is parsed as a long, and the check below also refuses any text containing a
				// point, so "3,0" (turned into "3.0") is marked as an error.
				v = StringUtil.parseLong(s);
				if (v >= min && v <= max && !s.contains(".")) {
					textField.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
					value = v;
					return true;
				} else {
					textField.setBackground(Support.colorScheme.errorBackground);
				}
			} catch (Exception e) {
				textField.setBackground(Support.colorScheme.errorBackground);
			}
			return false;
		}
	}

	/**
	 * Checkbox control
	 */
	static class ControlInfoCheckBox extends ControlInfo {
		private String name;
		private String offValue = "0";
		private String onValue = "1";
		/**
		 * Selection state when last loaded or written, compared in validate to mark a change.
		 */
		private boolean lastValue = false;

		private JCheckBox control;

		/**
		 * 
		 * @param p Parameter list (each item cannot contain spaces - use _ instead)
		 */
		ControlInfoCheckBox(SetupFormats sf, int index, String p) {
			this.sf = sf;
			this.index = index;
			String[] s = p.split(" ");

			if (s.length >= 1) this.name = s[0].replace("_", " ").trim();
			// Off and on values are kept verbatim, without underscore replacement, and are sent as
			// given.
			if (s.length >= 2) this.offValue = s[1];
			if (s.length >= 3) this.onValue = s[2];
		}

		@Override
		public Component getComponent(String tip) {
			control = new FontAdjust.FontCheckBox(name);
			control.setToolTipText(tip);
			control.addActionListener(this);
			return control;
		}

		@Override
		public String getValue() {
			String s = offValue;
			if (control.isSelected()) s = onValue;
			// A value such as "1.0" is sent as "1".
			if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
			lastValue = control.isSelected();
			return s;
		}

		@Override
		public void setValue(double value) {
			// Any numeric value that differs from the parsed off value checks the box, so with off
			// value "0" a reading of 2 shows as checked.
			control.setSelected(value != StringUtil.parseDoubleEE(offValue));
			lastValue = control.isSelected();
			validate();
		}

		@Override
		public void setValue(String value) {
			// An exact, case-sensitive text comparison: with off value "OFF" a reply of "off"
			// shows as checked.
			control.setSelected(!value.equals(offValue));
			lastValue = control.isSelected();
			validate();
		}

		@Override
		public boolean validate() {
			// SystemColor.control marks an unchanged state; a state that differs from lastValue
			// gets the changed background.
			control.setBackground(lastValue == control.isSelected() ? SystemColor.control : Support.colorScheme.changedBackground);
			return true;
		}

		@Override
		public void setEnable(boolean yes) {
			control.setEnabled(yes);
		}

		@Override
		public void setVisible(boolean yes) {
			control.setVisible(yes);
		}
	}

	/**
	 * Combobox control
	 */
	static class ControlInfoComboBox extends ControlInfo {
		private List<String> values; // "name\nvalue"
		private JComboBox<String> control;

		/**
		 * 
		 * @param p Parameter list (each item cannot contain spaces - use _ instead).
		 */
		ControlInfoComboBox(SetupFormats sf, int index, String p) {
			this.sf = sf;
			this.index = index;
			// Items are taken in name/value pairs; a trailing unpaired item is dropped, so "A 1 B
			// 2 C" gives two entries. Names keep their underscores.
			String[] s = p.split(" "); // always "name value" pairs.

			values = new ArrayList<String>();
			for (int i = 0; i < s.length / 2; i++) {
				values.add(s[i * 2 + 0] + "\n" + s[i * 2 + 1]);
			}
		}

		@Override
		public Component getComponent(String tip) {
			control = new FontAdjust.FontComboBox<String>();
			for (String val : values) {
				String[] s = val.split("\n");
				// Only the names are shown, added in list order so the selected index maps
				// straight back to the values list.
				control.addItem(s[0]);
			}
			control.setToolTipText(tip);
			control.addActionListener(this);
			return control;
		}

		@Override
		public String getValue() {
			String val = values.get(control.getSelectedIndex());
			String[] s = val.split("\n");
			// An empty value, which two adjacent spaces in the spec produce, is split away and
			// sent as "0".
			return s.length == 1 ? "0" : s[1];
		}

		@Override
		public void setValue(double value) {
			for (String val : values) {
				String[] s = val.split("\n");
				double v = s.length == 1 ? 0 : StringUtil.parseDoubleEE(s[1]);
				// Values are matched within 1e-12; if several entries match, the last one stays
				// selected, and with no match the selection is unchanged.
				if (Math.abs(value - v) < 1e-12) {
					control.setSelectedItem(s[0]);
				}
			}
			validate();
		}

		@Override
		public void setValue(String value) {
			for (String val : values) {
				String[] s = val.split("\n");
				String v = s.length == 1 ? "0" : s[1];
				// Exact text match against the stored value; an unmatched reply leaves the
				// selection as it was.
				if (v.equals(value)) {
					control.setSelectedItem(s[0]);
				}
			}
			validate();
		}

		@Override
		public boolean validate() {
			// validate always true.
			return true;
		}

		@Override
		public void setEnable(boolean yes) {
			control.setEnabled(yes);
		}

		@Override
		public void setVisible(boolean yes) {
			control.setVisible(yes);
		}
	}

	/**
	 * Multiple fields as composed by complex info line.
	 */
	public static class MultiField extends SetupFormats implements ActionListener {
		static final String typeName = "multi";
		/**
		 * Raw spec lines, kept across layouts; controls is rebuilt from them on every addGridBag.
		 */
		protected List<String> controlList = new ArrayList<>();
		protected List<ControlInfo> controls = new ArrayList<>();
		protected JButton setButton = null;

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			// The clone takes the model's list object itself, so both share the same spec lines.
			this.controlList = ((MultiField) model).controlList;
		}

		@Override
		protected void parseParamsList(List<String> p) {
			for (String s : p) {
				s = s.trim();
				String sl = s.toLowerCase();
				// A line is kept when its lowercased start is a known type word; other non-empty
				// lines are reported on standard output and dropped, and empty lines are skipped
				// silently.
				if (sl.startsWith("info")) {
					controlList.add(s);
				} else if (sl.startsWith("number")) {
					controlList.add(s);
				} else if (sl.startsWith("numberint")) {
					controlList.add(s);
				} else if (sl.startsWith("checkbox")) {
					controlList.add(s);
				} else if (sl.startsWith("combobox")) {
					controlList.add(s);
				} else {
					if (s.length() > 0) System.out.println(this.getClass().getName() + " - " + name + " - Do not contain a valid control name: " + s);
				}
			}
		}

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			MultiField mf = new MultiField();
			mf.copyValues(this, di);
			return mf;
		}

		@Override
		protected void setEnable(boolean yes) {
			for (ControlInfo ci : controls) {
				ci.setEnable(yes);
			}
			setButton.setEnabled(yes);
		}

		@Override
		protected void setVisible(boolean yes) {
			setButton.setVisible(yes);
			for (ControlInfo ci : controls) {
				ci.setVisible(yes);
			}
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;

			/* Name */
			int n = 0;
			JLabel label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = n++;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1.0;
			panel.add(label, c);

			/* Controls */
			int extraColumns = maxColumns - controlList.size() - 2;
			int extra = 0;
			// Clearing first keeps a repeated layout from piling up stale sub-controls.
			controls.clear();
			for (String params : controlList) {
				ControlInfo ci = ControlInfo.getControl(this, n - 1, params);
				controls.add(ci);
				c = new GridBagConstraints();
				c.gridx = extra + n++;
				c.gridy = inRow;
				// While spare columns remain, a number control whose :textwidth: tag exceeds 6
				// gets two columns, and extra shifts every later control one column right.
				if (extraColumns > 0 && (ci instanceof ControlInfoNumber || ci instanceof ControlInfoNumberInt)) {
					if (getTagInt(":textwidth:", 6, n - 1) > 6) {
						c.gridwidth = 2;
						extra++;
						extraColumns--;
					}
				}
				c.insets = new Insets(2, 2, 2, 2);
				c.weighty = 1.0;
				panel.add(ci.getComponent(getTag(":tip:")), c);
			}

			/* Button */
			setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set"));
			setButton.setToolTipText(getTag(":tip:"));
			setButton.addActionListener(this);
			setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
			c = new GridBagConstraints();
			// The button always sits in the last column, so rows with fewer controls keep their
			// buttons aligned.
			c.gridx = maxColumns - 1;
			c.gridy = inRow;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(setButton, c);
			return 1;
		}

		@Override
		public int getColumns() {
			// Label plus one column per control plus the button, for example 5 for three controls.
			return 1 + controlList.size() + 1;
		}

		@Override
		public void syncValue() {
			if (read.isValid()) {
				if (isTagPresent(":string:")) {
					String ss = read.writeRead();
					int i = 0;
					// In string mode the reply is split on runs of commas, semicolons, tabs and
					// spaces; "1,ON 5" gives "1", "ON" and "5" to controls 0, 1 and 2. Surplus
					// values are ignored and controls without a value keep their old one.
					for (String s : ss.split("[,;\t ]+")) {
						if (i < controls.size()) controls.get(i).setValue(s);
						i++;
					}
				} else {
					List<Double> v = read.readNumbers();
					// Numbers are paired with controls by position up to the shorter of the two
					// lists.
					for (int i = 0; i < Math.min(v.size(), controls.size()); i++) {
						controls.get(i).setValue(v.get(i).doubleValue());
					}
				}
			}
		}

		@Override
		public boolean collectEnable() {
			// In collect mode writes go to a collection instead of the device, and the button is
			// blanked and disabled with an X icon; before any layout there is no button and false
			// is returned.
			if (setButton != null) {
				write.enableCollect(true);
				setButton.setText("");
				setButton.setEnabled(false);
				setButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.X));
				return true;
			}
			return false;
		}

		@Override
		public String collectWrite() {
			// The collection is cleared, filled by one localWrite, then returned as text.
			write.clearCollect();
			localWrite();
			return write.getCollected();
		}

		@Override
		protected void setStateVar(Script script) {
			// No values involved.
		}

		private void localWrite() {
			List<String> list = new ArrayList<>();
			for (ControlInfo ci : controls) {
				list.add(ci.getValue());
				// getValue records the sent value as lastValue, so this validate repaints each
				// control against what was just written.
				ci.validate();
			}
			// The tag :txdelimiter: joins the values, default a single space, so values "5" and
			// "1" are handed to write with " " as separator.
			write.write(list, getTag(":txdelimiter:", " "));
		}

		@Override
		public boolean isValid() {
			for (ControlInfo ci : controls) {
				if (!ci.validate()) return false;
			}
			return true;
		}

		/**
		 * Set button: writes all control values when they are valid.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// One invalid sub-control blocks the whole write; after writing, requestSync asks for
			// the values to be read back.
			if (isValid()) {
				localWrite();
				requestSync();
			}
		}
	}

	/**
	 * Combobox field with content composed by query.
	 */
	public static class ComboboxFillField extends SetupFormats implements ActionListener {
		static final String typeName = "comboboxfill";
		private JComboBox<String> combobox = null;
		private JButton setButton = null;
		private JLabel label = null;
		private String askCommand = "";
		private boolean updating = true;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ComboboxFillField nf = new ComboboxFillField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void parseParamsList(List<String> p) {
			StringBuilder sb = new StringBuilder();
			for (String s : p) {
				// The parameter items are joined with ";", so items "A?" and "B?" become the query
				// "A?;B?".
				if (sb.length() > 0) sb.append(";");
				sb.append(s);
			}
			askCommand = sb.toString();
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			askCommand = ((ComboboxFillField) model).askCommand;
		}

		@Override
		public int getColumns() {
			// Label, combobox and button.
			return 3;
		}

		protected void updateContents() {
			// Old items are removed first so a refresh does not duplicate them.
			combobox.removeAllItems();
			String line = write.writeReadDirect(askCommand);
			List<String> items = new ArrayList<String>();
			// Without quotes the reply is split on commas, semicolons and spaces. With quotes only
			// the text between each pair of quotes is kept, so "A B","C" gives "A B" and "C"; text
			// outside quotes and an unmatched final quote are ignored.
			if (!line.contains("\"")) {
				for (String s : line.split("[,; ]+")) {
					items.add(s);
				}
			} else {
				int j = 0;
				for (int i = 0; (i = line.indexOf("\"", i)) >= 0 && (j = line.indexOf("\"", i + 1)) > 0; i = j + 1) {
					items.add(line.substring(i + 1, j));
				}
			}
			for (String s : items) {
				combobox.addItem(s);
			}
		}

		protected JComboBox<String> getComboBox() {
			combobox = new FontAdjust.FontComboBox<String>();
			combobox.setMaximumRowCount(20);
			updateContents();
			combobox.setToolTipText(getTag(":tip:"));
			return combobox;
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			updating = true;
			this.form = form;

			/* Name */
			label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1.0;
			panel.add(label, c);

			/* Controls */
			combobox = getComboBox();
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = inRow;
			// The combobox spans all middle columns, for example width 3 (columns 1 to 3) when
			// maxColumns is 5, leaving the last column for the button.
			c.gridwidth = maxColumns > 3 ? maxColumns - 2 : 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(combobox, c);

			/* Button */
			setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set"));
			setButton.setToolTipText(getTag(":tip:"));
			setButton.addActionListener(this);
			setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
			c = new GridBagConstraints();
			c.gridx = maxColumns - 1;
			c.gridy = inRow;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(setButton, c);
			updating = false;
			return 1;
		}

		@Override
		protected void setEnable(boolean yes) {
			combobox.setEnabled(yes);
			setButton.setEnabled(yes);
		}

		@Override
		protected void setVisible(boolean yes) {
			combobox.setVisible(yes);
			setButton.setVisible(yes);
			label.setVisible(yes);
		}

		/**
		 * Set button: writes the selected item.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// The selected item text itself is written as the command; empty text writes nothing,
			// and the value is kept in currentValue for the script variable.
			String cmd = (String) combobox.getSelectedItem();
			if (cmd.length() > 0) {
				currentValue = cmd;
				write.write(cmd);
				requestSync();
			}
		}

		@Override
		protected void setStateVar(Script script) {
			// The last selected or read value is exposed to the script under this field's name.
			setScriptValue(script, name, currentValue);
		}

		@Override
		public void syncValue() {
			if (read.isValid()) {
				updating = true;
				String v = read.writeRead();
				boolean found = false;
				for (int i = 0; i < combobox.getItemCount(); i++) {
					// The reply must equal an item exactly; when none matches, the first item is
					// selected and becomes currentValue.
					if (v.equals(combobox.getItemAt(i))) {
						currentValue = v;
						combobox.setSelectedItem(v);
						found = true;
					}
				}
				if (!found) {
					combobox.setSelectedIndex(0);
					currentValue = combobox.getSelectedItem();
				}
				updating = false;
			}
		}

		@Override
		public void syncValue(String name) {
			// Only a request naming this field triggers a read.
			if (name.equals(this.name)) syncValue();
		}
	}
}
