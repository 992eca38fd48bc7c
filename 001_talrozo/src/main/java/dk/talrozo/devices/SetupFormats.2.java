/*
 * Describes device setup-form fields, parses their parameter lines and builds their Swing rows. A
 * definition's parameter lines go through parseParamsList into label or label/value lists, and
 * addGridBag uses those lists to lay out one row in a GridBag panel. optimizeFormList then
 * reshapes a parsed list: it merges same-name checkbox, info and indicator fields into group
 * fields, and hands the fields named by each selector to that selector, taking them off the top
 * level. The numeric fields check typed text against a min/max range and color the text field to
 * match. They send values through the write command and load device values back through the read
 * command in syncValue.
 */
package dk.talrozo.devices;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.PopupParamAdjuster;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class SetupFormats {
	protected DeviceInterface deviceInterface;
	protected String name = "";
	protected String page = "";
	/**
	 * read supplies the value shown by syncValue; write sends the typed value when Set is pressed
	 * or a collected write is requested.
	 */
	protected SCPICommand read = null;	
	protected SCPICommand write = null;
	protected PopupSetupSelection form = null;
	protected Script script = null;
	/**
	 * Last value read from or written to the device; setStateVar passes it to the script.
	 */
	protected Object currentValue = null;

	/**
	 * One parameter line split into exactly two tokens by FieldWithLabelValue.
	 */
	private static class LabelValue{
		String label;
		String value;
		protected LabelValue(String label, String value) {
			this.label = label;
			this.value = value;
		}
		@Override
		public String toString() {
			return label+" "+value;
		}
	}

	/**
	 * One parameter line split into three tokens; NumberSetting reads it as unit, min and max.
	 */
	public static class LabelDualValue{
		String label;
		String value1;
		String value2;
		protected LabelDualValue(String label,String value1, String value2) {
			this.label = label;
			this.value1 = value1;
			this.value2 = value2;
		}
		@Override
		public String toString() {
			return label+" "+value1+" "+value2;
		}
	}

	/**
	 * One parameter line split into four tokens; NumberSetting's second parse overload takes the
	 * fourth token as its label.
	 */
	private static class LabelTripleValue{
		String label;
		String value1;
		String value2;
		String value3;
		protected LabelTripleValue(String label, String value1, String value2, String value3) {
			this.label = label;
			this.value1 = value1;
			this.value2 = value2;
			this.value3 = value3;
		}
		@Override
		public String toString() {
			return label+" "+value1+" "+value2;
		}
	}

	
	public static void optimizeFormList(List<SetupFormats> list) { // This function scans the list and optimize it by grouping similar commands
		// The new group field is inserted at index i, in front of the field found there, and then
		// every collected member is removed by equality. The group takes the deviceInterface of
		// the first member that has one.
		for(int i =0; i<list.size();i++) {
			if(list.get(i) instanceof CheckboxField) {
				List<CheckboxField> sameNameC = allCheckboxWithName(list,list.get(i).getName(),list.get(i).getPage());
				if(sameNameC.size() > 1) {
					CheckboxsField ff = new CheckboxsField(sameNameC);
					list.add(i, ff);
					for(SetupFormats r: sameNameC) {
						if(ff.deviceInterface == null) ff.deviceInterface = r.deviceInterface;
						list.remove(r);
					}
				}
			}
		}
		for(int i =0; i<list.size();i++) {
			if(list.get(i) instanceof InfoField) {
				List<InfoField> sameNameI = allInfoWithName(list,list.get(i).getName(),list.get(i).getPage());
				if(sameNameI.size() > 1) {
					InfosField ff = new InfosField(sameNameI);
					list.add(i, ff);
					for(SetupFormats r: sameNameI) {
						if(ff.deviceInterface == null) ff.deviceInterface = r.deviceInterface;
						list.remove(r);
					}
				}
			}
		}
		for(int i =0; i<list.size();i++) {
			if(list.get(i) instanceof IndicatorField) {
				List<IndicatorField> sameNameIn = allIndicatorWithName(list,list.get(i).getName(),list.get(i).getPage());
				if(sameNameIn.size() > 1) {
					IndicatorsField ff = new IndicatorsField(sameNameIn);
					list.add(i, ff);
					for(SetupFormats r: sameNameIn) {
						if(ff.deviceInterface == null) ff.deviceInterface = r.deviceInterface;
						list.remove(r);
					}
				}
			}
		}
		// Find all selectors and associate the different values with names of items in the lists
		Set<SetupFormats> removeList = new HashSet<>();
		boolean selectorFound;
		// Each pass handles one selector whose controls map is still null and then restarts the
		// scan. Setting controls to a non-null map marks that selector as done, so the loop ends
		// once every selector has been handled. The list is not changed inside the for-each,
		// because removing there would throw ConcurrentModificationException.
		do {
			selectorFound = false;
			for(SetupFormats sf: list) {
				if(sf instanceof SelectorField && ((SelectorField)sf).controls == null) {
					SelectorField sl = (SelectorField)sf;
					sl.controls = new HashMap<>();
					for(String sel: sl.controlNames.keySet()) {
						Set<String> names = new HashSet<>();
						// A controlNames value is split on runs of semicolons, commas or spaces,
						// so "a;b, c" gives {a, b, c}. An entry ending in "." such as "Out."
						// matches every field whose page is "Out".
						names.addAll(Arrays.asList(sl.controlNames.get(sel).split("[;, ]+")));
						List<SetupFormats> controls = new ArrayList<>();
						// The scan runs backwards and inserts at index 0, so controls keeps the
						// fields in list order. The selector itself is skipped.
						for(int i = list.size()-1; i>= 0; i--) {
							if((names.contains(list.get(i).pname()) || names.contains(list.get(i).page+".")) && !list.get(i).equals(sl)) {
								controls.add(0, list.get(i));
								removeList.add(list.get(i));
								if(sl.deviceInterface == null) sl.deviceInterface = list.get(i).deviceInterface;
							}
						}
						// A selection value that matched nothing gets no entry in the map.
						if(controls.size() > 0) sl.controls.put(sel, controls);
					}
					selectorFound = true;
					break;
				}
			}
		} while(selectorFound);
		// Removal waits until every selector is done, so a field named by several selectors is
		// still in the list for each of them.
		for(SetupFormats sf: removeList) { list.remove(sf); }
	}

	/**
	 * Receives the definition's parameter lines, one string per line, and fills the subclass's
	 * parsed lists.
	 */
	protected abstract void parseParamsList(List<String> paramsList);


	/**
	 * Each parameter line, trimmed, becomes one label. Clones share the model's label list object
	 * rather than a copy.
	 */
	public abstract static class FieldWithLabel extends SetupFormats {
		protected List<String> labels = new ArrayList<>();
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			labels = ((FieldWithLabel)model).labels;
		}
		@Override
		protected void parseParamsList(List<String> paramsList) {
			for(String s:paramsList) {
				this.labels.add(s.trim());
			}
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(" ");
			for(String s:labels) {
				sb.append(" |");
				sb.append(s);
			}
			return sb.toString();
		}
	}

	public abstract static class FieldWithLabelValue extends SetupFormats {
		protected List<LabelValue> labelValues = new ArrayList<>();
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			labelValues = ((FieldWithLabelValue)model).labelValues;
		}
		@Override
		protected void parseParamsList(List<String> paramsList) {
			for(String s:paramsList) {
				// Splitting on runs of spaces keeps a leading empty token, so " a b" gives three
				// tokens and is rejected, while "a b" gives label a and value b.
				String ss[] = s.split("[ ]+");
				if(ss.length == 2) {
					labelValues.add(new LabelValue(ss[0],ss[1]));
				} else {
					// Lines with the wrong token count are dropped; a non-empty one is also
					// reported on standard output.
					if(s.length() > 0) System.out.println(getClass().getName()+" - "+name+" - Line do not contain 2 parameters: "+s);
				}
			}
		}
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(" ");
			for(LabelValue lv: labelValues) {
				sb.append(" |");
				sb.append(lv.label);
				sb.append(" ");
				sb.append(lv.value);
			}
			return sb.toString();
		}
	}

	public abstract static class FieldWithLabelDualValue extends SetupFormats {
		protected List<LabelDualValue> labelValues = new ArrayList<>();
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			labelValues = ((FieldWithLabelDualValue)model).labelValues;
		}
		@Override
		protected void parseParamsList(List<String> paramsList) {
			for(String s:paramsList) {
				// For example, "V 0 30" becomes label V, value1 0 and value2 30.
				String ss[] = s.split("[ ]+");
				if(ss.length == 3) {
					labelValues.add(new LabelDualValue(ss[0],ss[1],ss[2]));
				} else {
					if(s.length() > 0) System.out.println(getClass().getName()+" - "+name+" - Line do not contain 3 parameters: "+s);
				}
			}
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(" ");
			for(LabelDualValue lv: labelValues) {
				sb.append(" |");
				sb.append(lv.label);
				sb.append(" ");
				sb.append(lv.value1);
				sb.append(" ");
				sb.append(lv.value2);
			}
			return sb.toString();
		}
	}

	public abstract static class FieldWithLabelTriplelValue extends SetupFormats {
		protected List<LabelTripleValue> labelValues = new ArrayList<>();
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			labelValues = ((FieldWithLabelTriplelValue)model).labelValues;
		}
		@Override
		protected void parseParamsList(List<String> paramsList) {
			for(String s:paramsList) {
				String ss[] = s.split("[ ]+");
				// Lines that do not have exactly four tokens are dropped without any report.
				if(ss.length == 4) {
					labelValues.add(new LabelTripleValue(ss[0],ss[1],ss[2],ss[3]));
				}
			}
		}
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(" ");
			for(LabelTripleValue lv: labelValues) {
				sb.append(" |");
				sb.append(lv.label);
				sb.append(" ");
				sb.append(lv.value1);
				sb.append(" ");
				sb.append(lv.value2);
				sb.append(" ");
				sb.append(lv.value3);
			}
			return sb.toString();
		}
	}

	/**
	 * Unit and numeric range of a number field. textField is filled by addGridBag, so it stays
	 * null until the row is built.
	 */
	static class NumberSetting{
		String label;
		String unit;
		double min;
		double max;
		JTextField textField;
		protected void parse(LabelDualValue ld) {
			unit = ld.label;
			min = StringUtil.parseDoubleEE(ld.value1);
			max = StringUtil.parseDoubleEE(ld.value2);
		}
		protected void parse(LabelTripleValue ld) {
			unit = ld.label;
			min = StringUtil.parseDoubleEE(ld.value1);
			max = StringUtil.parseDoubleEE(ld.value2);
			label = ld.value3;
		}		
	}

	/**
	 * Builds a row with a name label, a text field, unit and range labels, and a Set button. Only
	 * the first three-token parameter line is used: its tokens become unit, min and max.
	 */
	public static class NumberField extends SetupFormats.FieldWithLabelDualValue  implements ActionListener {
		static final String typeName = "number";
		protected NumberSetting setting = new NumberSetting();
		protected JButton setButton;
		protected JLabel nameLabel;
		protected JLabel unitLabel;
		protected JLabel rangeLabel;
		/**
		 * Text last loaded from or sent to the device. validateTextField compares against it to
		 * tell changed input from unchanged.
		 */
		protected String lastValue="";
		/**
		 * Taken from the :emptyvalue: tag. When set, blank or "-" text is accepted and stands for
		 * this number.
		 */
		protected Double emptyValue = null;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			NumberField nf = new NumberField();
			nf.copyValues(this,di);
			return nf;
		}
		@Override
		protected void copyValues(SetupFormats model,DeviceInterface newDeviceInterface) {
			super.copyValues(model,newDeviceInterface);
			// The clone uses the same NumberSetting object as the model, including its textField
			// slot.
			setting = ((NumberField)model).setting;
			emptyValue = ((NumberField)model).emptyValue;
		}
		@Override
		protected void parseParamsList(List<String> paramsList) {
			super.parseParamsList(paramsList);
			// Needs at least one valid three-token line; with none, get(0) throws
			// IndexOutOfBoundsException.
			setting.parse(labelValues.get(0));
			emptyValue = getTagFloat(":emptyvalue:",null);
			
		}
		public int getColumns() {
			return 5;
		}
		/**
		 * Returns whether the text may be written, and colors the field as error, changed or
		 * unchanged. With min 0 and max 30, "31" is colored as an error and returns false. "12.5"
		 * with lastValue "10" is colored as changed and returns true. The bounds are inclusive.
		 */
		protected boolean validateTextField(JTextField f) {
			String s = f.getText().trim();
			if(emptyValue != null) {
				// The empty case is checked before parsing, so a blank allowed by emptyValue is
				// never parsed and never flagged as an error.
				if(s.length() == 0 || s.equals("-")) {
					f.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
					return true;
				}
			}
			double v = StringUtil.parseDoubleEE(s);
			if(Double.isNaN(v) || v < setting.min || v > setting.max) {
				f.setBackground(Support.colorScheme.errorBackground);
				return false;
			} else {
				if(!s.equals(lastValue)) {
					f.setBackground(Support.colorScheme.changedBackground);
				} else {
					f.setBackground(Support.colorScheme.textBackground);
				}
				return true;
			}
		}
		@Override
		protected boolean isEnabled() {
			// Reports false before addGridBag has created the text field.
			return setting.textField == null ? false: setting.textField.isEnabled();
		}
		@Override
		protected boolean isVisible() {
			return setting.textField == null ? false: setting.textField.isVisible();
		}
		@Override
		protected void setEnable(boolean yes) {
			setting.textField.setEnabled(yes);
			setButton.setEnabled(yes);
		}
		@Override
		protected void setVisible(boolean yes) {
			setting.textField.setVisible(yes);
			setButton.setVisible(yes);
			nameLabel.setVisible(yes);
			rangeLabel.setVisible(yes);
			unitLabel.setVisible(yes);
		}
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow,int maxColumns) {
			this.form = form;
			LabelDualValue value = labelValues.get(0);
			nameLabel = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			nameLabel.setToolTipText(this.getTag(":tip:"));
			setBGColor(nameLabel);
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1.0;
			panel.add(nameLabel,c);
			setting.textField = new Support.MyTextField(getTagInt(":textwidth:",6));
			setting.textField.setToolTipText(this.getTag(":tip:"));
			setBGColor(setting.textField);
			setting.textField.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}
				@Override
				public void focusLost(FocusEvent e) {
					// Recolor the field once editing leaves it
					validateTextField(setting.textField);
				}
			});
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = inRow;
			c.gridwidth = maxColumns > 5 ? (maxColumns > 6 ? maxColumns-5 : maxColumns-4) : 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			panel.add(setting.textField,c);
			unitLabel = new FontAdjust.FontLabel(setting.unit.replace('_', ' '));
			adjustLabelFormat(unitLabel);
			unitLabel.setToolTipText(this.getTag(":tip:"));
			c = new GridBagConstraints();
			c.gridx = maxColumns > 6 ? maxColumns - 4 : maxColumns - 3;
			c.gridy = inRow;
			c.insets = new Insets(2,2,2,2);
			panel.add(unitLabel,c);
			String s = formatDouble(setting.min)+" - "+formatDouble(setting.max);
			// A leading "-, " in the range text shows that an empty entry is also accepted.
			if(this.emptyValue != null) s = "-, "+s;
			rangeLabel = new FontAdjust.FontLabel(s);
			adjustLabelFormat(rangeLabel);
			rangeLabel.setToolTipText(this.getTag(":tip:"));
			c = new GridBagConstraints();
			c.gridwidth = maxColumns > 6 ? 2 : 1;
			c.gridx = maxColumns-1-c.gridwidth;
			c.gridy = inRow;
			c.insets = new Insets(2,2,2,2);
			panel.add(rangeLabel,c);
			setButton = new FontAdjust.FontButton(this.getTag(":buttontext:","Set"));
			setButton.setToolTipText(this.getTag(":tip:"));
			setButton.addActionListener(this);
			setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
			c = new GridBagConstraints();
			c.gridx = maxColumns - 1;
			c.gridy = inRow;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(setButton,c);
			return 1;
		}
		@Override
		public void setSetupFieldValue(String value) {
			setting.textField.setText(value);
			// lastValue is set before validating, so text placed here shows with the unchanged
			// background.
			lastValue = value;
			validateTextField(setting.textField);
		}
		@Override
		public void syncValue() {
			// Nothing changes unless the read command is valid and returns a number; a NaN reading
			// leaves the field as it was.
			if(read.isValid()) {
				double v = read.readNumber();
				if(!Double.isNaN(v)) {
					currentValue = v;
					// A reading equal to emptyValue shows as an empty field.
					if(emptyValue != null && v == emptyValue) {
						setting.textField.setText("");
					} else {
						setting.textField.setText(formatDouble(v));
					}
					// lastValue is taken from the field text, so it matches exactly what
					// validateTextField will compare.
					lastValue = setting.textField.getText();
					validateTextField(setting.textField);
				}
			}
		}
		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name,currentValue);
		}
		@Override
		public boolean collectEnable() {
			// Puts the write command into collecting mode and turns the button into a disabled X
			// icon. Returns false when no row has been built yet.
			if(setButton != null) { 
				write.enableCollect(true);
				setButton.setText("");
				setButton.setEnabled(false);
				setButton.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.X));
				return true;
			}
			return false;
		}
		private void localWrite() {
			lastValue = setting.textField.getText().trim();
			// Here currentValue holds the trimmed text, whereas syncValue stores a Double.
			currentValue = lastValue;
			if(lastValue.length() == 0 || lastValue.equals("-")) {
				// For an empty entry, the :emptywrite: tag text is sent directly when the tag is
				// present; otherwise emptyValue is written as a double string.
				String s = getTag(":emptywrite:", null);
				if(s == null) {
					write.write(Double.toString(emptyValue));
				} else {
					write.writeReadDirect(s);
				}
			} else {
				double v = StringUtil.parseDoubleEE(lastValue);
				write.write(Double.toString(v));
				// Only a numeric write notifies PopupParamAdjuster; empty writes do not.
				PopupParamAdjuster.valueChanged(page,name,v);
			}
		}
		@Override
		public String collectWrite() {
			// The collect buffer is cleared first, so the returned text holds only this field's
			// write.
			write.clearCollect();
			localWrite();
			return write.getCollected();
		}
		@Override
		protected boolean isValid() {
			return validateTextField(setting.textField);
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			if(isValid()) {
				localWrite();
				// After writing, a sync is requested to read back the device value. Validating
				// again then recolors the field against the new lastValue.
				requestSync();
				validateTextField(setting.textField);
			}
		}
	}


	/**
	 * Accepts only whole numbers. The device value is truncated to long on sync and written as a
	 * long.
	 */
	public static class NumberIntField extends NumberField implements ActionListener {
		static final String typeName = "numberint";
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			NumberIntField nf = new NumberIntField();
			nf.copyValues(this,di);
			return nf;
		}
		@Override
		protected void copyValues(SetupFormats model,DeviceInterface newDeviceInterface) {
			super.copyValues(model,newDeviceInterface);
		}
		@Override
		protected boolean validateTextField(JTextField f) {
			String s = f.getText().trim();
			if(emptyValue != null) {
				if(s.length() == 0 || s.equals("-")) {
					f.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
					return true;
				}
			}
			double v = StringUtil.parseDoubleEE(s);
			if(!Double.isNaN(v)) {
				// Text containing '.' or ',' is rejected even when the value is in range, so "3.0"
				// fails. The range check uses the value truncated to long.
				if(s.indexOf('.') >= 0 || s.indexOf(',') >= 0 || (long)v < setting.min || (long)v > setting.max) {
					setting.textField.setBackground(Support.colorScheme.errorBackground);
					return false;
				} else {
					if(!s.equals(lastValue)) {
						setting.textField.setBackground(Support.colorScheme.changedBackground);
					} else {
						setting.textField.setBackground(Support.colorScheme.textBackground);
					}
					return true;
				}
			} else {
				setting.textField.setBackground(Support.colorScheme.errorBackground);
				return false;
			}
		}
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow,int maxColumns) {
			// Rounds the bounds before building the row, so the range label and the checks use
			// whole numbers. setting is shared with the model and any clones, so they see the
			// rounding too.
			setting.min = Math.round(setting.min);
			setting.max = Math.round(setting.max);
			return super.addGridBag(form, panel, inRow,maxColumns);
		}
		@Override
		public void syncValue() {
			if(read.isValid()) {
				double v = read.readNumber();
				if(!Double.isNaN(v)) {
					// currentValue becomes a Long, so setStateVar passes an integer value to the
					// script.
					currentValue = (long)v;
					if(emptyValue != null && v == emptyValue) {
						setting.textField.setText("");
					} else {
						setting.textField.setText(Long.toString((long)v));
					}
					lastValue = setting.textField.getText();
					validateTextField(setting.textField);
				}
			}
		}
		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name, currentValue);
		}
		@Override
		public String collectWrite() {
			write.clearCollect();
			localWrite();
			return write.getCollected();
		}

		public boolean isValid() {
			return validateTextField(setting.textField);
		}
		private void localWrite() {
			// Unlike NumberField, the text is not trimmed, currentValue is not changed and
			// PopupParamAdjuster is not notified. lastValue is updated only after the write.
			String s = setting.textField.getText();
			if(s.length() == 0 || s.equals("-")) {
				String ss = getTag(":emptywrite:", null);
				if(ss == null) {
					// With no :emptywrite: tag, emptyValue is sent as its long value.
					write.write(Long.toString(emptyValue.longValue()));
				} else {
					write.writeReadDirect(ss);
				}
			} else {
				long v = (long)StringUtil.parseDoubleEE(s);
				write.write(Long.toString(v));
			}
			lastValue = s;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(isValid()) {
				localWrite();
				requestSync();
				validateTextField(setting.textField);
			} 
		}
	}


}
