/*
 * Builds the controls of a device setup form and keeps them in step with the device. Each field is
 * a SetupFormats subclass: getClone and copyValues make a per-device copy, addGridBag places its
 * widgets into a GridBag panel from a given row and returns how many rows it used, and syncValue
 * reads the device through the read command and updates the widgets. User actions send a value
 * through the write command and then call requestSync. Fields share the owning form, a Script for
 * state variables and enable expressions, and currentValue, which is the last value written or
 * read back. SelectorField swaps whole groups of child fields in and out of the same rows,
 * depending on a device reply or a script expression.
 */
package dk.talrozo.devices;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.Indicator;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public abstract class SetupFormats {
	
	protected DeviceInterface deviceInterface;
	protected String name = "";
	protected String page = "";
	protected SCPICommand read = null;
	protected SCPICommand write = null;
	protected PopupSetupSelection form = null;
	protected Script script = null;
	protected Object currentValue = null;
	
	
	// A LabelValue holds a name and a value, used for the display and the SCPI command.
	private static class LabelValue {
		/**
		 * The text shown to the user; underscores in it are displayed as spaces.
		 */
		String label;
		/**
		 * The string sent with the write command when this entry is chosen; an empty value means
		 * nothing is written.
		 */
		String value;
		
		protected LabelValue(String label, String value) {
			this.label = label;
			this.value = value;
		}
		
		@Override
		public String toString() {
			return label + " " + value;
		}
	}
	
	
	// Groups consecutive IndicatorFields on one row, each rendered on 2 columns (label and indicator)
	public static class IndicatorsField extends FieldWithLabelDualValue {
		/**
		 * The single-indicator fields drawn on this row, in order; the constructor reads the first
		 * entry, so the list must not be empty.
		 */
		private List<IndicatorField> indicatorList = new ArrayList<IndicatorField>();
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			// The clone is built on the same indicator list, so both fields use the same
			// IndicatorField objects.
			IndicatorsField nf = new IndicatorsField(indicatorList);
			nf.copyValues(this, di);
			return nf;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}
		
		IndicatorsField(List<IndicatorField> indicatorList) {
			this.name = indicatorList.get(0).getName();
			this.page = indicatorList.get(0).getPage();
			this.indicatorList = indicatorList;
		}
		
		@Override
		public int getColumns() {
			// One column for the row label, plus a label and an indicator for each entry; for
			// example, three indicators need 1 + 3 * 2 = 7 columns.
			return 1 + indicatorList.size() * 2;
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			JLabel label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			int column = 0;
			c.gridx = column++; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1;
			panel.add(label, c);
			// Each indicator gets its form set here so that its own later calls can reach the
			// dialog; the column counter moves on by two for each entry.
			for (int i = 0; i < indicatorList.size(); i++) {
				IndicatorField indicatorField = indicatorList.get(i);
				indicatorField.form = form;
				label = indicatorField.getLabel();
				c.gridx = column++; c.gridy = inRow;
				c.insets = new Insets(2,2,2,2);
				c.anchor = GridBagConstraints.EAST;
				panel.add(label, c);
				Indicator indicator = indicatorField.getIndicator();
				setBGColor(indicator);
				c.gridx = column++; c.gridy = inRow;
				c.anchor = GridBagConstraints.WEST;
				c.insets = new Insets(2,2,2,2);
				panel.add(indicator, c);			
			}
			// All indicators share a single row.
			return 1;
		}
		
		@Override
		protected void parseParamsList(List<String> paramsList) {
		}
		
		@Override
		public void syncValue() {
			for (IndicatorField indicatorField : indicatorList) {
				indicatorField.syncValue();
			}
		}
		
		@Override
		public void syncValue(String name) {
			for (IndicatorField indicatorField : indicatorList) {
				indicatorField.syncValue(name);
			}
		}
		
		@Override
		protected boolean hasTag(String tag) {
			for (IndicatorField indicatorField : indicatorList) {
				if (indicatorField.hasTag(tag)) return true;
			}
			return false;
		}
		
		@Override
		protected void setStateVar(Script script) {
			// Indicators are numbered from 1 in list order, so each gets its own numbered state
			// variable rather than all sharing the field name.
			int n = 1;
			for (IndicatorField indicatorField : indicatorList) {
				indicatorField.setStateVarN(script, n++);
			}
		}
	}
	
	public static class UpdaterField extends SetupFormats implements ActionListener {
		static final String typeName = "updater";
		/**
		 * Created anew by each addGridBag and dropped once the form is hidden.
		 */
		private Timer timer = null;
		/**
		 * Timer period in milliseconds.
		 */
		private int time = 0;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			UpdaterField nf = new UpdaterField();
			nf.copyValues(this, di);
			return nf;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			this.time =  ((UpdaterField) model).time;
		}
		
		@Override
		public int getColumns() {
			// An updater draws nothing, so it needs no columns and uses no rows.
			return 0;
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			timer = new Timer(time, this);
			timer.start();
			return 0;
		}
		
		@Override
		protected void parseParamsList(List<String> paramsList) {
			// The first parameter is a time in seconds, which is turned into milliseconds; for
			// example, "0.5" gives 500 and "2" gives 2000.
			time = (int) (StringUtil.parseDoubleEE(paramsList.get(0)) * 1000);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// The timer keeps asking for a sync only while the form is shown; on the first tick
			// after the form is closed it stops itself and lets go of the timer.
			if (form != null && form.isVisible()) {
				requestSync();
			} else {
				timer.stop();
				timer = null;
			}
		}
	}
	
	
	public static class ColorField extends SetupFormats {
		static final String typeName = "color";
		/**
		 * Parsed from the first parameter by colour name; it stays null until parseParamsList
		 * runs.
		 */
		public Color color = null;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ColorField nf = new ColorField();
			nf.color = color;
			nf.copyValues(this, di);
			return nf;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}
		
		@Override
		public int getColumns() {
			// A colour entry only carries data for other code to read, so it adds no widgets and
			// takes no grid space.
			return 0;
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			return 0;
		}
		
		@Override
		protected void parseParamsList(List<String> paramsList) {
			color = ColorUtil.nameToColor(paramsList.get(0).trim());
		}
		
		public Color getColor() {
			return color;
		}
		
		public Color getBGColor() {
			// The background colour comes from the :bgcolor: tag, with null as the fallback.
			return getTagColor(":bgcolor:", null);
		}
	}
	
	/**
	 * Wraps a LabelValue so that the combo box shows only the label, with spaces in place of
	 * underscores, while the value stays at hand for writing.
	 */
	private static class ComboBoxDisplayer {
		LabelValue v;
		
		ComboBoxDisplayer(LabelValue v) {
			this.v = v;
		}
		
		@Override
		public String toString() {
			return v.label.replace('_', ' ');
		}
	}
	
	public static class ComboboxField extends FieldWithLabelValue implements ActionListener {
		static final String typeName = "combobox";
		private JComboBox<ComboBoxDisplayer> combobox = null;
		private JButton setButton = null;
		private JLabel label = null;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ComboboxField nf = new ComboboxField();
			nf.copyValues(this, di);
			return nf;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}
		
		@Override
		public int getColumns() {
			// The columns are the label, the combo box and the Set button.
			return 3;
		}
		
		//create a combo box, load it with alternative, set Tooltip 
		protected JComboBox<ComboBoxDisplayer> getComboBox() {
			combobox = new FontAdjust.FontComboBox<ComboBoxDisplayer>();
			// Up to 20 entries are shown before the list scrolls.
			combobox.setMaximumRowCount(20);
			for (LabelValue v : labelValues) {
				combobox.addItem(new ComboBoxDisplayer(v));
			}
			combobox.setToolTipText(getTag(":tip:"));
			return combobox;
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// Add the label
			label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1;
			panel.add(label, c);
			
			combobox = getComboBox();
			c = new GridBagConstraints();
			c.gridx = 1; c.gridy = inRow;
			// On wider forms the combo box spans two columns, and the button always goes in the
			// last column; with maxColumns 5 the box covers columns 1 and 2 and the button sits in
			// column 4, while with 3 the button goes in column 2.
			c.gridwidth = maxColumns > 3 ? 2 : 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(combobox, c);
			
			setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set"));
			setButton.setToolTipText(getTag(":tip:"));
			setButton.addActionListener(this);
			setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
			c = new GridBagConstraints();
			c.gridx = maxColumns - 1; c.gridy = inRow;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(setButton, c);

			return 1;
		}
		
		@Override
		protected boolean isEnabled() {
			// Before addGridBag has run there is no widget, so the field counts as neither enabled
			// nor visible and is skipped by getControls.
			return combobox == null ? false : combobox.isEnabled();
		}

		@Override
		protected boolean isVisible() {
			return combobox == null ? false : combobox.isVisible();
		}

		@Override
		public boolean collectEnable() {
			// Collect mode puts the write command into collecting and swaps the Set button for a
			// disabled X icon; it reports false if the widgets have not been built yet.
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
			// The collected text is cleared first, so the returned string holds only this field's
			// current selection.
			write.clearCollect();
			localWrite();
			return write.getCollected();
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

		
		private void localWrite() {
			// Only a non-empty value is written and stored as currentValue; selecting an entry
			// whose value is empty changes nothing on the device.
			String cmd = ((ComboBoxDisplayer) combobox.getSelectedItem()).v.value;
			if (cmd.length() > 0) {
				currentValue = cmd;
				write.write(cmd);
			}
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			localWrite();
			// The device is read back right after the write, so the widget shows what the device
			// actually accepted.
			requestSync();
		}
		
		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name, currentValue);
		}

		@Override
		public void syncValue() {
			// The reply is matched against each entry's value without regard to case and with
			// underscores treated as spaces; for example, a reply of "VOLT_DC" selects the entry
			// whose value is "volt dc". The loop does not stop at a match, so the last matching
			// entry wins.
			if (read.isValid()) {
				String v = read.writeRead();
				boolean found = false;
				for (int i = 0; i < combobox.getItemCount(); i++) {
					ComboBoxDisplayer vv = combobox.getItemAt(i);
					if (vv.v.value.replace('_', ' ').equalsIgnoreCase(v.replace('_', ' '))) { 
						currentValue = vv.v.value;
						combobox.setSelectedItem(vv);
						found = true;
					}
				}
				if (!found) {
					// When the reply matches no entry, the first entry is shown and taken as the
					// current value, so labelValues must not be empty.
					currentValue = labelValues.get(0).value;
					combobox.setSelectedIndex(0);
				}
			}
		}

		@Override
		public void syncValue(String name) {
			// The field also answers to the label of its first entry, as well as to its own name.
			if (name.equals(this.name) || name.equals(labelValues.get(0).label)) {
				syncValue();
			}
		}
		
	}
	
	public static class ComboboxHotField extends FieldWithLabelValue implements ActionListener {
		static final String typeName = "comboboxhot";
		private JComboBox<ComboBoxDisplayer> combobox = null;
		private JLabel label = null;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			ComboboxHotField nf = new ComboboxHotField();
			nf.copyValues(this, di);
			return nf;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}
		
		@Override
		public int getColumns() {
			// The columns are the label and the combo box; there is no Set button because a change
			// of selection writes at once.
			return 2;
		}
		
		//create a combo box, load it with alternative, set Tooltip 
		protected JComboBox<ComboBoxDisplayer> getComboBox() {
			combobox = new FontAdjust.FontComboBox<ComboBoxDisplayer>();
			combobox.setMaximumRowCount(20);
			for (LabelValue v : labelValues) {
				combobox.addItem(new ComboBoxDisplayer(v));
			}
			// The listener makes every selection change act like pressing Set on a ComboboxField.
			combobox.addActionListener(this);
			combobox.setToolTipText(getTag(":tip:"));
			return combobox;
		}
		
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// Add the label
			label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
			label.setToolTipText(getTag(":tip:"));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1;
			panel.add(label, c);
			
			combobox = getComboBox();
			c = new GridBagConstraints();
			c.gridx = 1; c.gridy = inRow;
			// The combo box stretches across every column after the label.
			c.gridwidth = maxColumns - 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(combobox, c);
			
			return 1;
		}
		
		@Override
		protected void setEnable(boolean yes) {
			combobox.setEnabled(yes);
		}

		@Override
		protected void setVisible(boolean yes) {
			combobox.setVisible(yes);
			label.setVisible(yes);
		}

		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Unlike ComboboxField, this path leaves currentValue alone; it is set only when the
			// device is read back.
			String cmd = ((ComboBoxDisplayer) combobox.getSelectedItem()).v.value;
			if (cmd.length() > 0) {
				write.write(cmd);
				requestSync();
			}
		}
		
		@Override
		protected void setStateVar(Script script) {
			setScriptValue(script, name, currentValue);
		}

		@Override
		public void syncValue() {
			if (read.isValid()) {
				String v = read.writeRead();
				boolean found = false;
				for (int i = 0; i < combobox.getItemCount(); i++) {
					ComboBoxDisplayer vv = combobox.getItemAt(i);
					if (vv.v.value.replace('_', ' ').equalsIgnoreCase(v.replace('_', ' '))) { 
						currentValue = vv.v.value;
						// The listener is taken off while the selection is set in code, because
						// JComboBox fires an action event on setSelectedItem, and that would write
						// the value just read straight back to the device and start another sync.
						combobox.removeActionListener(this);
						combobox.setSelectedItem(vv);
						combobox.addActionListener(this);
						found = true;
					}
				}
				if (!found) {
					currentValue = labelValues.get(0).value;
					combobox.removeActionListener(this);
					combobox.setSelectedIndex(0);
					combobox.addActionListener(this);
				}
			}
		}
		
		@Override
		public void syncValue(String name) {
			if (name.equals(this.name) || name.equals(labelValues.get(0).label)) {
				syncValue();
			}
		}
		
	}
	
	public static class SelectorField extends FieldWithLabelValue {
		static final String typeName = "selector";
		/**
		 * Maps each selection key to the text after the first space in its parameter, or to an
		 * empty string.
		 */
		private Map<String, String> controlNames = new HashMap<String, String>();
		/**
		 * The first key parsed; it is used when the device reply or the expression gives an empty
		 * string.
		 */
		private String emptySelection = null;
		private String expression = null;
		/**
		 * A marker value that no real selection should equal, so that the next doSelect always
		 * rebuilds the rows.
		 */
		private String selected = "???????????????????????????????";
		/**
		 * The child fields for each selection key; it must be set before getColumns or addGridBag
		 * runs.
		 */
		protected Map<String, List<SetupFormats>> controls = null;
		private JLabel emptyLabel;
		private int firstRow = 0;
		private JPanel panel = null;
		private int maxColumns = 0;
		private int maxRows = 0;
		/**
		 * Stops calcSelectEnable from running again inside itself, because syncValue(Script) leads
		 * back into calcEnable.
		 */
		private boolean busy = false;
		
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			SelectorField sel = new SelectorField();
			sel.copyValues(this, di);
			return sel;
		}
		
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			this.controlNames = ((SelectorField) model).controlNames;
			this.emptySelection = ((SelectorField) model).emptySelection;
			this.expression = ((SelectorField) model).expression;
		}
		
		@Override
		protected void parseParamsList(List<String> paramsList) {
			// With a :read: tag every parameter is a selection entry; without one, the first
			// non-blank parameter becomes the script expression and the rest are entries. For
			// example, the entry "dc Voltage DC" maps the key "dc" to "Voltage DC".
			boolean read = isTagPresent(":read:");
			for (String s : paramsList) {
				s = s.trim();
				if (s.length() > 0) {
					if (read || expression != null) {
						int i = s.indexOf(' ');
						if (i < 0) {
							controlNames.put(s, "");
							if (emptySelection == null) emptySelection = s;
						} else {
							controlNames.put(s.substring(0, i), s.substring(i + 1).trim());
							if (emptySelection == null) emptySelection = s.substring(0, i);
						}
					} else {
						expression = s;
					}
				}
			}
		}
		
		@Override
		public int getColumns() {
			// The width is that of the widest child in any selection, and at least 1, so the form
			// reserves enough columns for every choice.
			int n = 1;
			for (String sel : controls.keySet()) {
				for (SetupFormats sf : controls.get(sel)) {
					n = Math.max(n, sf.getColumns());
				}
			}
			return n;
		}
		
		private void addEmptyLable() {
			emptyLabel = new JLabel(name.replace("_", " "));
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = firstRow;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(emptyLabel, c);
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			firstRow = inRow;
			this.panel = panel;
			this.maxColumns = maxColumns;
			maxRows = 1;
			// The rows reserved are the size of the largest group; a nested selector counts for
			// the rows it returns minus the one row its own entry already takes.
			for (String sel : controls.keySet()) {
				List<SetupFormats> list = controls.get(sel);
				int n = list.size();
				for (SetupFormats sf : list) {
					if (sf instanceof SelectorField) {
						n+= sf.addGridBag(form, panel, inRow, maxColumns) - 1;
					}
				}
				maxRows = Math.max(maxRows, n);
			}
			doSelect(emptySelection);
			// The marker is put back after the first layout, so the next sync lays out its chosen
			// group even if it matches the empty selection.
			selected = "???????????????????????????????";
			return maxRows;
		}
		
		private void calcSelectedSync() {
			// Selectors driven by an expression are chosen in calcSelectEnable instead, not by
			// reading the device.
			if (expression != null) return;
			String s = "";
			if (read.isValid()) {
				s = read.writeRead().trim();
			}
			// An invalid read command or an empty reply falls back to the first key.
			if (s.length() == 0) s = emptySelection;
			doSelect(s);
		}
		
		private void calcSelectEnable(Script script) {
			if (expression != null && !busy) {
				try {
					busy = true;
					String s = "";
					try {
						// An expression that fails is treated as an empty result, which falls back
						// to the first key.
						s = script.expression(expression).asString();
					} catch (Exception e) {
					}
					if (s.length() == 0) s = emptySelection;
					doSelect(s);
					syncValue(script);
				} finally {
					busy = false;
				}
			}
		}
		
		private void doSelect(String sel) {
			// A repeat of the current selection does nothing, which avoids tearing down and
			// re-adding widgets on every sync.
			if (sel.equals(selected)) return;
			selected = sel;
			Support.PosCtlGridBagLayout gb = (Support.PosCtlGridBagLayout)panel.getLayout();
			// Every cell of the reserved rectangle, maxRows by maxColumns starting at firstRow, is
			// cleared, whichever group filled it before.
			for (int row = 0; row < maxRows; row++) {
				for (int column = 0; column < maxColumns; column++) {
					Component comp = gb.getComponent(column, row + firstRow);
					if (comp != null) panel.remove(comp);
				}
			}
			List<SetupFormats> list = controls.get(selected);
			if (list != null) {
				int row = firstRow;
				for (SetupFormats sf : list) {
					// The chosen group's fields are laid out one row each from firstRow; a key
					// with no group shows only the selector's name.
					sf.addGridBag(form, panel, row, maxColumns);
					row ++;
				}
			} else {
				addEmptyLable();
			}
			// The dialog is packed again because the new group may differ in size.
			form.pack();	
			form.repaint();
		}
		
		@Override
		protected void calcEnable(Script script) {
			calcSelectEnable(script);
			// An :enable: tag on the selector sets every child in the current group; without one,
			// each child works out its own state.
			if (isTagParam(":enable:")) {
				setEnable(script.expression(getTag(":enable:")).asBoolean());
			} else {
				List<SetupFormats> list = controls.get(selected);
				if (list == null) return;
				for (SetupFormats sf : list) { 
					sf.calcEnable(script);
				}
			}
		}
		
		@Override
		protected List<SetupFormats> getControls(String name) {
			List<SetupFormats> valid = new ArrayList<>();
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return valid;
			for (SetupFormats mode : list) {
				// Only children of the shown group that are both enabled and visible and that have
				// the requested name are returned.
				if (mode.isEnabled() && mode.isVisible() && mode.pname().equals(name)) {
					valid.add(mode);
				}
			}
			return valid;
		}
		
		@Override
		protected boolean isEnabled() {
			// The selector itself always passes the enabled and visible filters in an enclosing
			// selector's getControls.
			return true;
		}
		
		@Override
		protected boolean isVisible() {
			return true;
		}
		
		@Override
		protected void setEnable(boolean yes) {
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return;
			for (SetupFormats sf : list) {
				sf.setEnable(yes);
			}
		}

		@Override
		protected void setStateVar(Script script) {
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return;
			for (SetupFormats sf : list) {
				sf.setStateVar(script);
			}
		}
		
		@Override
		protected boolean hasTag(String tag) {
			// The :enable: tag is always reported as present, whatever tags the selector actually
			// has.
			if (tag.equals(":enable:")) return true;
			return super.hasTag(tag);
		}
		
		@Override
		protected void setVisible(boolean yes) {
			setVisible(selected, yes);
		}
		
		private void setVisible(String sel, boolean yes) {
			List<SetupFormats> list = controls.get(sel);
			if (list == null) return;
			for (SetupFormats sf : list) sf.setVisible(yes);
		}

		@Override
		public void syncValue() {
			calcSelectedSync();
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return;
			for (SetupFormats sf : list) {
				sf.syncValue();
			}
			// The script is made on the first sync and then reused; it carries the device handle
			// and port type as local variables for the expressions to use.
			if (script == null) {
				script = new Script();
				script.addLocalVar("handle", Var.createValue(deviceInterface.getHandleName()));
				script.addLocalVar("portType", Var.createValue(deviceInterface.dt.cPort.getPortType().name()));
			}
			setStateVar(script);
			calcEnable(script);
		}
		
		/**
		 * This is the same as syncValue(), but it uses the caller's script, so state variables
		 * land where the caller evaluates expressions.
		 */
		public void syncValue(Script script) {
			calcSelectedSync();
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return;
			for (SetupFormats sf : list) {
				sf.syncValue();
			}
			setStateVar(script);
			calcEnable(script);
		}
		
		@Override
		public void syncValue(String name) {
			// A matching name syncs the whole selector, and the name is still passed to every
			// child of the current group, so nested fields can respond as well.
			if (name.equals(this.name)) {
				syncValue();
			}
			List<SetupFormats> list = controls.get(selected);
			if (list == null) return;
			for (SetupFormats sf : list) {
				sf.syncValue(name);
			}
		}
		
	}

}
