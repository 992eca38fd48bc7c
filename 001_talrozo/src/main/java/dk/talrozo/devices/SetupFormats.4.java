/*
 * Defines the field types of a device setup page, each of which builds its Swing controls into one
 * GridBagLayout row and links them to a read and a write SCPICommand. addGridBag places the
 * controls and stores the form. A user action sends the value bound to that control through write
 * and then calls requestSync. syncValue reads the device through read and updates the control and
 * currentValue, which setStateVar passes to a script. getClone creates a new instance of the same
 * type and fills it through copyValues. Most fields compare readings as numbers unless the
 * ":string:" tag is present.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.Indicator;
import dk.talrozo.main.PopupParamAdjuster;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class SetupFormats {
	protected String name = "";
	protected String page = "";
	protected SCPICommand read = null;
	protected SCPICommand write = null;
	protected PopupSetupSelection form = null;
	protected Script script = null;
	/**
	 * Holds the last known state; its type depends on the field and the path that set it (Integer,
	 * Boolean or String).
	 */
	protected Object currentValue = null;

	/**
	 * Holds a label with two string values; the fields use these as unit/min/max or as checkbox
	 * text with its off and on commands.
	 */
	public static class LabelDualValue{
		String label,value1,value2;
		protected LabelDualValue(String label, String value1, String value2) {
			super();
			this.label = label;
			this.value1 = value1;
			this.value2 = value2;
		}
		
		@Override
		public String toString(){
			return label+" "+value1+" "+value2;
		}
	}
	
	private static class LabelValue{
		String label,value;
		protected LabelValue(String label, String value) {
			super();
			this.label = label;
			this.value = value;
		}
		
		@Override
		public String toString(){
			return label+" "+value;
		}
	}

	/**
	 * Holds a numeric range; both parse variants take the unit from the label and min and max from
	 * the first two values, and the triple variant also takes the display label from the third
	 * value.
	 */
	static class NumberSetting {
		String label;
		String unit;
		double min, max;
		JTextField textField;

		protected void parse(LabelDualValue ld ) {
			unit = ld.label;
			min = StringUtil.parseDoubleEE(ld.value1);
			max = StringUtil.parseDoubleEE(ld.value2);
		}

		protected void parse(LabelTripleValue ld ) {
			unit = ld.label;
			min = StringUtil.parseDoubleEE(ld.value1);
			max = StringUtil.parseDoubleEE(ld.value2);
			label = ld.value3;
		}
	}
	
	/***** Definitions for the fields on the various setup pages ****/
	public static class SliderField extends FieldWithLabelDualValue implements ChangeListener {
		static final String typeName = "slider";

		NumberSetting setting = new NumberSetting();
		private JSlider slider = null;
		private JLabel label = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			SliderField nf = new SliderField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			// Copies the reference, so a clone and its model share one NumberSetting, and the
			// rounding in addGridBag changes both.
			setting = ((SliderField) model).setting;
		}

		@Override
		protected void parseParamsList(List<String> paramsList) {
			super.parseParamsList(paramsList);
			// Only the first label/value entry is read; it gives the unit, min and max.
			setting.parse(labelValues.get(0));
		}

		@Override
		public int getColumns() {
			return 2;
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow,
				int maxColumns) {
			this.form = form;
			
			LabelDualValue value = labelValues.get(0);

			label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1;
			panel.add(label, c);

			// JSlider takes int bounds, so the range is rounded first; for example 0.6..10.4
			// becomes 1..10.
			setting.min = Math.round(setting.min);
			setting.max = Math.round(setting.max);
			slider = new JSlider((int) setting.min, (int) setting.max);
			slider.addChangeListener(this);
			slider.setToolTipText(getTag(":tip:"));

			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = inRow;
			c.gridwidth = maxColumns - 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(slider, c);

			// The label field is reassigned here, so from now on it holds the unit label;
			// setVisible toggles this label and the slider.
			label = new FontAdjust.FontLabel(setting.unit.replace('_', ' '));
			adjustLabelFormat(label);
			label.setToolTipText(getTag(":tip:"));

			c = new GridBagConstraints();
			// The unit goes in column 2, or in column 3 when the row has more than five columns.
			c.gridx = 2+(maxColumns > 5 ? 1 : 0);
			c.gridy = inRow;
			panel.add(label, c);
			return 1;
		}
		
		@Override
		protected void setEnable(boolean yes){
			slider.setEnabled(yes);
		}
		@Override
		protected void setVisible(boolean yes){
			slider.setVisible(yes);
			label.setVisible(yes);
		}
		
		@Override
		public void syncValue(){
			if (read.isValid()) {
				// The cast truncates toward zero, so a reading of 3.7 sets the slider to 3.
				int v = (int) read.readNumber();
				currentValue = v;
				slider.setValue(v);
			}
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			// Sends the slider's integer position as the command text and then asks for a resync.
			write.write(Integer.toString(slider.getValue()));
			requestSync();
		}

	}

	public static class ButtonField extends SetupFormats implements ActionListener {

		static final String typeName = "button";

		private String cmdValue = "";
		private JButton button = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ButtonField nf = new ButtonField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			cmdValue = ((ButtonField) model).cmdValue;
		}

		@Override
		public int getColumns() {
			return 2;
		}

		@Override
		protected void setEnable(boolean yes){
			if (button != null) button.setEnabled(yes);
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow,
				int maxColumns) {
			this.form = form;

			button = new FontAdjust.FontButton(name.replace('_', ' '));

			button.setActionCommand(cmdValue);
			button.addActionListener(this);
			button.setToolTipText(getTag(":tip:"));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.gridwidth = maxColumns;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(button, c);
			return 1;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			write.write(e.getActionCommand());
			requestSync();
		}

		/**
		 * Takes only the first parameter as the command to send; with an empty list the command
		 * stays "".
		 */
		@Override
		protected void parseParamsList(List<String> paramsList) {
			if (paramsList.size() > 0)
				cmdValue = paramsList.get(0);
		}

	}

	public static class ButtonsField extends FieldWithLabelValue implements
			ActionListener {
		
		static final String typeName = "buttons";
		protected boolean wide = false;

		private List<JButton> list = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ButtonsField nf = new ButtonsField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		@Override
		public int getColumns() {
			return labelValues.size() + 1;
		}
		@Override
		protected void setEnable(boolean yes){
			if (list != null) {
				for (JButton b : list) b.setEnabled(yes);
			}
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// Buttons are two columns wide when they fit twice over in the columns after the
			// label; for example, with maxColumns 7, (7-1)/2 = 3, so up to three buttons take
			// columns 1, 3 and 5.
			wide = labelValues.size() <= (maxColumns - 1) / 2;

			JLabel label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1;
			panel.add(label, c);

			list = new ArrayList<JButton>(labelValues.size());

			for (int i = 0; i < labelValues.size(); i++) {
				LabelValue lv = labelValues.get(i);
				JButton button = new FontAdjust.FontButton(lv.label.replace('_', ' '));
				list.add(button);
				// Each button's action command is the value paired with its label, and
				// actionPerformed sends it unchanged.
				button.setActionCommand(lv.value);
				button.addActionListener(this);
				button.setToolTipText(getTag(":tip:"));
				c = new GridBagConstraints();
				c.gridx = 1 + i;
				c.gridy = inRow;
				// A single button spans every column after the label; this test comes before the
				// wide layout.
				if (labelValues.size() == 1) {
					c.gridwidth = maxColumns - 1;
				} else if (wide) {
					c.gridwidth = 2;
					c.gridx = 1 + i * 2;
				} else {
					c.gridwidth = 1;
				}
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(2, 2, 2, 2);
				panel.add(button, c);
			}

			return 1;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			write.write(e.getActionCommand());
			requestSync();
		}
	}

	public static class ButtonsOnField extends ButtonsField {
		static final String typeName = "buttonson";
		protected Indicator indicator = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ButtonsOnField nf = new ButtonsOnField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			// The buttons are laid out with one column fewer, which keeps the last column free for
			// the indicator.
			super.addGridBag(form, panel, inRow, maxColumns - 1);
			// The indicator is added only when the device can be read and the label plus the
			// buttons leave a column free; otherwise indicator stays null and both sync methods do
			// nothing.
			if (read.isValid() && labelValues.size() + 1 < maxColumns) {
				indicator = new Indicator();
				indicator.setColor(getTagColor(":color:", Color.red));
				setBGColor(indicator);
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = maxColumns - 1;
				c.gridy = inRow;
				panel.add(indicator, c);
			}
			return 1;
		}

		@Override
		public int getColumns() {
			// One column for the label, one per button and one for the indicator.
			return labelValues.size() + 2;
		}

		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name, currentValue);
		}

		private void syncValueNumber() {
			if (indicator != null && read.isValid()) {
				double v = read.readNumber();

				// A reading that is not a number leaves the indicator unchanged
				if (!Double.isNaN(v)) {
					// The value of the second button is the "on" reference, so this needs at least
					// two entries; with a reference of 1, a reading of 1.005 is within 1% and
					// turns the indicator on.
					LabelValue lv = labelValues.get(1);
					double vv = StringUtil.parseDoubleEE(lv.value);
					boolean state = Math.abs(v - vv) < vv * 0.01;
					currentValue = state;
					indicator.setOn(state);
				}
			}
		}

		private void syncValueString() {
			if (indicator != null && read.isValid()) {
				boolean state;
				String v = read.writeRead();
				LabelValue lv = labelValues.get(1);
				StringUtil.parseDoubleEE(lv.value);

				// In string mode the indicator is on only when the reply equals the second
				// button's value exactly.
				state = lv.value.equals(v);

				currentValue = state;
				indicator.setOn(state);
			}
		}

		@Override
		public void syncValue() {
			if (isTagPresent(":string:"))
				syncValueString();
			else
				syncValueNumber();
		}
	}

	public static class RadioField extends FieldWithLabelValue implements ActionListener {
		
		static final String typeName = "radio";
		private List<JRadioButton> buttonList = new ArrayList<JRadioButton>();
		private ButtonGroup grp;
		private JLabel nameLabel;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			RadioField nf = new RadioField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		@Override
		public int getColumns() {
			return labelValues.size() + 1;
		}
		@Override
		protected void setEnable(boolean yes){
			for (JRadioButton rb : buttonList) rb.setEnabled(yes);
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// Cleared so that a repeated layout does not keep the buttons from an earlier build.
			buttonList.clear();
			nameLabel = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			nameLabel.setToolTipText(getTag(":tip:"));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1;
			panel.add(nameLabel, c);

			grp = new ButtonGroup();
			for (int i = 0; i < labelValues.size(); i++) {
				LabelValue lv = labelValues.get(i);

				JRadioButton button = new FontAdjust.FontRadioButton(lv.label.replace('_', ' '));
				button.setActionCommand(lv.value);
				button.addActionListener(this);
				button.setToolTipText(getTag(":tip:"));
				setBGColor(button);
				grp.add(button);

				c = new GridBagConstraints();
				c.gridx = 1 + i;
				c.gridy = inRow;
				c.gridwidth = 1;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.insets = new Insets(2, 2, 2, 2);
				buttonList.add(button);
				panel.add(button, c);
			}
			return 1;
		}
		
		@Override
		protected void setVisible(boolean yes){
			for (JRadioButton rb : buttonList) rb.setVisible(yes);
			nameLabel.setVisible(yes);
		}

		/**
		 * Selects the button that matches a numeric value without sending anything to the device;
		 * text that does not parse, or parses to NaN or infinity, is ignored.
		 */
		@Override
		public void setSetupFieldValue(String value) {
			try {
				double v = StringUtil.parseDoubleEE(value);
				if (!Double.isNaN(v) && !Double.isInfinite(v)) {
					setValue(v);
				}
			} catch (Exception e) {
			}
		}
		
		private void setValue(double v) {
			if (!Double.isNaN(v)) {
				for (int i = 0; i < labelValues.size(); i++) {
					LabelValue lv = labelValues.get(i);
					double vv = StringUtil.parseDoubleEE(lv.value);
					// The tolerance is 1% of the button value, or 1e-12 when that value is 0; for
					// example, 5.03 selects a button with value 5, because 0.03 < 0.05.
					if (Math.abs(vv - v) < (vv == 0 ? 1.0e-12 : Math.abs(vv) * .01)) {
						// Stores the index of the first matching button and stops, so later
						// buttons with close values are never chosen.
						currentValue = Integer.valueOf(i);
						grp.setSelected(buttonList.get(i).getModel(), true);
						return;
					}
				}
			}
			// With no match, or with a NaN reading, currentValue becomes index 0 and no button is
			// shown as selected.
			currentValue = Integer.valueOf(0);
			grp.clearSelection();
		}
		
		/**
		 * A read that is not valid passes NaN on, which clears the selection through setValue.
		 */
		private void syncValueNumber(){
			double v = Double.NaN;
			if (read.isValid()) {
				v = read.readNumber();
			}
			setValue(v);
		}

		private void syncValueString(){
			boolean match = false;
			if (read.isValid()) {
				String v = read.writeRead();
				for (int i = 0; i < labelValues.size(); i++) {
					LabelValue lv = labelValues.get(i);
					// The loop does not stop at a match, so when several buttons share the reply
					// text the last one ends up selected; here currentValue holds the string and
					// not an index.
					if (lv.value.equals(v)) {
						currentValue = lv.value;
						grp.setSelected(buttonList.get(i).getModel(), true);
						match = true;
					}
				}
			}
			if (!match) {
				currentValue = "";
				grp.clearSelection();
			}
		}
		@Override
		public void syncValue(){
			if (isTagPresent(":string:"))
				syncValueString();
			else
				syncValueNumber();
		}
		
		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name, currentValue);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String s = e.getActionCommand();
			write.write(s);
			// Only numeric commands are reported to PopupParamAdjuster; parse errors are caught so
			// that the command is still sent and the resync still happens.
			try {
				double v = StringUtil.parseDoubleEE(s);
				if (!Double.isNaN(v) && !Double.isInfinite(v)) {
					PopupParamAdjuster.valueChanged(page, name, v);
				}
			} catch (Exception e1) {
			}
			requestSync();
		}
	}

	public static class CheckboxField extends FieldWithLabelDualValue implements ActionListener {
		static final String typeName = "checkbox";

		private JCheckBox checkBox = null;
		private JLabel label = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			CheckboxField nf = new CheckboxField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}
		
		@Override
		public int getColumns() {
			return 2;
		}

		/**
		 * Builds the checkbox from the first entry, whose label is its text, and sets currentValue
		 * to that entry's first value.
		 */
		protected JCheckBox getCheckBox() {
			checkBox = new FontAdjust.FontCheckBox(labelValues.get(0).label.replace('_', ' '));
			checkBox.addActionListener(this);
			checkBox.setToolTipText(getTag(":tip:"));
			currentValue = labelValues.get(0).value1;
			return checkBox;
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {

			this.form = form;
			
			label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2, 2, 2, 2);
			c.weighty = 1;
			panel.add(label, c);
			checkBox = getCheckBox();
			setBGColor(checkBox);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = inRow;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2, 2, 2, 2);
			panel.add(checkBox, c);
			
			return 1;
		}

		@Override
		protected void setStateVar(Script script) {
			// The script variable is named after the field and the checkbox label, joined by a
			// dot.
			setScriptValue(script, name + "." + labelValues.get(0).label,
					currentValue);
		}
		
		@Override
		protected void setEnable(boolean yes){
			checkBox.setEnabled(yes);
		}
		@Override
		protected void setVisible(boolean yes){
			checkBox.setVisible(yes);
			if (label != null) label.setVisible(yes);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd;
			if (checkBox.isSelected()) {
				// The second value is the command for checked and the first is the command for
				// unchecked.
				cmd = labelValues.get(0).value2;
			} else {
				cmd = labelValues.get(0).value1;
			}
			// An empty command is skipped, so nothing is sent, no resync is requested and
			// currentValue stays as it was.
			if (cmd.length() > 0) {
				currentValue = cmd;
				write.write(cmd);
				requestSync();
			}
		}
		
		private void syncValueNumber(){
			if (read.isValid()) {
				double v = read.readNumber();
				double on = StringUtil.parseDoubleEE(labelValues.get(0).value2);
				// The box is checked when the reading is within 1% of the on value; for example,
				// with on = 1, a reading of 1.004 gives true, while NaN always gives false.
				boolean state = !Double.isNaN(v) && Math.abs(v-on)< on*.01;
				currentValue = state;
				// setSelected is called only when the state differs, so a resync that finds no
				// change leaves the control alone.
				if (checkBox.isSelected() != state){
					checkBox.setSelected(state);
				}
			}
		}

		private void syncValueString(){
			if (read.isValid()) {
				String v = read.writeRead();
				boolean state = v.equals(labelValues.get(0).value2) ;
				currentValue = state;
				if (checkBox.isSelected() != state){
					checkBox.setSelected(state);
				}
			}
		}

		@Override
		public void syncValue(){
			if (isTagPresent(":string:"))
				syncValueString();
			else
				syncValueNumber();
		}
		
		@Override
		public void syncValue(String name){
			// Responds to either the field name or the checkbox label, which matches how
			// setStateVar names this field's script variable.
			if (name.equals(this.name) || name.equals(labelValues.get(0).label)) syncValue();
		}
		
	}

}
