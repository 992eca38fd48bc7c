/*
 * Defines the setup rows that show device state: info texts, an info text with a button that
 * fetches a new reading, coloured indicators chosen by expression or by closeness to a number, and
 * groups that put several info fields or checkboxes on one row. A row is made from a model with
 * getClone, which calls copyValues. getColumns then reports how many grid columns the row wants,
 * and addGridBag builds the Swing components at a given row and keeps the form. Later, syncValue
 * reads the device through the read command and updates the labels, and setStateVar writes the
 * last value into a script. Group rows hold a list of member fields and pass each of these calls
 * on to every member.
 */
package dk.talrozo.devices;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.Indicator;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Holds the state every row shares: the device interface it talks to, its shown name and page, the
 * command it reads with, the form it was placed on, a lazily built script and the last value read.
 */
public abstract class SetupFormats {

	/** The device interface. */
	protected DeviceInterface deviceInterface;

	/** The name. */
	protected String name = "";

	/** The page. */
	protected String page = "";

	/** The read command. */
	protected SCPICommand read = null;

	/** The form. */
	protected PopupSetupSelection form = null;

	/** The script. */
	protected Script script = null;

	/** The current value. */
	protected Object currentValue = null;

	/**
	 * The Class FieldWithLabel.
	 */
	public static abstract class FieldWithLabel extends SetupFormats{

		/** The labels. */
		protected List<String> labels = new ArrayList<String>();

		/**
		 * Takes the base values from the model and then points at the model's own labels list, so
		 * a clone and its model share one list object rather than holding separate lists.
		 */
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			labels = (((FieldWithLabel)model).labels);
		}

		/**
		 * Appends each parameter, trimmed, in order; nothing clears the list first. Subclasses
		 * read entry 0 as the unit, and InfoField reads entry 1 as a prefix.
		 */
		@Override
		protected void parseParamsList(List<String> paramsList) {
			for( String s : paramsList )
				labels.add(s.trim());
		}

		/**
		 * Each label follows the base text with " |" before it; labels [V, Out] give the base text
		 * followed by "  |V |Out".
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append(super.toString());
			sb.append(" ");
			for( String s : labels ) {
				sb.append(" |");
				sb.append(s);
			}
			return sb.toString();
		}
	}

	/**
	 * The Class InfoField.
	 */
	public static class InfoField extends FieldWithLabel {

		/** The Constant typeName. */
		final static String typeName = "info";

		/** The name label. */
		private JLabel nameLabel = null;

		/** The prefix label. */
		private JLabel prefixLabel = null;

		/** The data label. */
		protected JLabel dataLabel = null;

		/** The unit. */
		protected String unit = "";

		/**
		 * Makes a fresh InfoField for the given device interface and fills it from this one
		 * through copyValues.
		 */
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			InfoField nf = new InfoField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			// The model's unit is copied with underscores shown as spaces; getColumns later sets
			// unit again from labels.
			super.copyValues(model, newDeviceInterface);
			((InfoField)this).unit = ((InfoField)model).unit.replace('_',' ');
		}

		@Override
		public int getColumns() {
			// Side effect: unit comes from the first label, or is empty when there are no labels.
			// syncValue shows whatever unit holds, so the label unit appears only after this has
			// run.
			unit = labels.size() == 0 ? "" : labels.get(0);
			// Columns are the name, an optional prefix and the value: labels [V] give 2, labels
			// [V, Set] give 3.
			return labels.size() > 1 ? 3 : 2;
		}

		/**
		 * Gets the label prefix.
		 *
		 * @return the label prefix
		 */
		protected JLabel getLabelPrefix() {
			// Only a second label gives a prefix; with zero or one label this returns null, and
			// callers test for null to skip the column.
			if(labels.size() <= 1) return null;
			prefixLabel = new FontAdjust.FontLabel(labels.get(1).replace('_',' '));
			adjustLabelFormat(prefixLabel);
			prefixLabel.setToolTipText(getTag(":tip:"));
			return prefixLabel;
		}

		/**
		 * Gets the label value.
		 *
		 * @return the label value
		 */
		protected JLabel getLabelValue() {
			// Each call makes a new empty label and keeps it in dataLabel, which syncValue,
			// setVisible and setEnable use without a null check, so this must have run before
			// them.
			dataLabel = new FontAdjust.FontLabel("");
			adjustLabelFormat(dataLabel);
			dataLabel.setToolTipText(getTag(":tip:"));
			return dataLabel;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#addGridBag(dk.talrozo.main.PopupSetupSelection, javax.swing.JPanel, int, int)
		 */
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			// The form is kept so that syncValue can repack it when the :layout: tag is set.
			this.form = form;
			nameLabel = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			nameLabel.setToolTipText(getTag(":tip:"));
			int column = 0;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1.0;
			panel.add(nameLabel,c);

			// When present, the prefix takes column 1 and moves the value to column 2.
			prefixLabel = getLabelPrefix();
			if(prefixLabel != null) {
				c = new GridBagConstraints();
				c.gridx = column++;
				c.gridy = inRow;
				c.insets = new Insets(2,2,2,2);
				c.weighty = 1.0;
				panel.add(prefixLabel,c);
			}

			// The return value is not needed because getLabelValue stores the new label in
			// dataLabel.
			getLabelValue();
			c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			// column has already moved past the value cell, so the +1 stretches the value to the
			// last grid column. With a prefix and maxColumns 5, gridx is 2 and gridwidth is 5-3+1
			// = 3, covering columns 2 to 4.
			c.gridwidth = maxColumns-column+1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(dataLabel,c);

			return 1;
		}

		@Override
		protected void setStateVar(Script script) {
			// The variable name joins the field name and the shown prefix text: name Volt with
			// prefix Set gives VoltSet, and with no prefix it is just the name.
			setScriptValue(script,name + (prefixLabel != null ? prefixLabel.getText() : ""), currentValue);
		}

		@Override
		protected void setVisible(boolean yes) {
			// Name labels exist only when this field laid itself out. Inside an InfosField row
			// only the prefix and value labels are built, so nulls are skipped here.
			if(nameLabel != null)
				nameLabel.setVisible(yes);
			if(prefixLabel != null)
				prefixLabel.setVisible(yes);
			dataLabel.setVisible(yes);
		}

		@Override
		protected void setEnable(boolean yes) {
			if(nameLabel != null)
				nameLabel.setEnabled(yes);
			if(prefixLabel != null)
				prefixLabel.setEnabled(yes);
			dataLabel.setEnabled(yes);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue()
		 */
		@Override
		public void syncValue() {
			// The reply has its quotes stripped, and the raw text becomes currentValue even when a
			// formatted number is shown.
			String v =  StringUtil.unQuote(read.writeRead());
			currentValue = v;
			// With a non-empty :format: tag the reply is parsed as a number and passed through
			// formatDouble; otherwise the text is shown as received. Either way a space and the
			// unit follow.
			if(!getTag(":format:").isEmpty()) {
				dataLabel.setText(formatDouble(StringUtil.parseDoubleEE(v)) + " " + unit.replace('_',' ') );
			} else {
				dataLabel.setText(v + " " + unit.replace('_',' ') );
			}
			// The dialog is repacked only when a form is known and the :layout: tag is present.
			if(form != null && hasTag(":layout:")) form.pack();
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue(java.lang.String)
		 */
		@Override
		public void syncValue(String name) {
			// && binds tighter than ||, so labels.get(1) is reached only when there are at least
			// two labels. A name matches if it equals the field name or the raw second label.
			if(name.equals(this.name) || labels.size() > 1 && name.equals(labels.get(1)) ) {
				syncValue();
			}

		}

	}

	/**
	 * The Class InfoIntField.
	 */
	public static class InfoIntField extends InfoField {

		/** The Constant typeName. */
		final static String typeName = "infoint";

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats.InfoField#syncValue()
		 */
		@Override
		public void syncValue() {
			// Nothing is updated while the read command is not valid. Unlike InfoField, the unit
			// follows the number with no space, and no repack is done.
			if(read.isValid()) {
				double v = read.readNumber();
				currentValue = v;
				dataLabel.setText(formatDouble(v) + unit.replace('_',' ') );
			}
		}

	}

	/**
	 * The Class InfosField.
	 */
	public static class InfosField extends SetupFormats {

		/** The info list. */
		private List<InfoField> infoList = new ArrayList<InfoField>();

		/** The name label. */
		private JLabel nameLabel;

		/**
		 * The clone receives the same member list object, so it and this group refer to the same
		 * InfoField instances.
		 */
		@Override
		public SetupFormats getClone(DeviceInterface di) {
			InfosField nf = new InfosField(infoList);
			nf.copyValues(this, di);
			return nf;
		}

		/**
		 * Adds nothing to the parent's copy, so the member list passed to the constructor is the
		 * only group state a clone holds.
		 */
		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		/**
		 * Instantiates a new infos field.
		 *
		 * @param infoList the info list
		 */
		InfosField(List<InfoField> infoList) {
			// Name and page come from the first member; an empty list makes get(0) throw.
			name = infoList.get(0).getName();
			page = infoList.get(0).getPage();
			this.infoList  = infoList;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#getColumns()
		 */
		@Override
		public int getColumns() {
			// Each member counts its own name column, which the group shares, so one is subtracted
			// per member: members needing 3 and 2 columns give 1+2+1 = 4. Calling each member's
			// getColumns also sets that member's unit.
			int n = 1;
			for( InfoField infoField : infoList )
				n += infoField.getColumns()-1;
			return n;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#addGridBag(dk.talrozo.main.PopupSetupSelection, javax.swing.JPanel, int, int)
		 */
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			nameLabel = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			nameLabel.setToolTipText(getTag(":tip:"));
			// One constraints object is reused for every cell, so the LINE_START anchor and
			// weighty set for the name label also apply to every member label.
			GridBagConstraints c = new GridBagConstraints();
			int column = 0;
			c.gridx = column++;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1.0;
			panel.add(nameLabel,c);

			// Members add only their prefix and value labels, placed left to right after the
			// single group name label; their own name labels are never created.
			for( int i = 0 ; i < infoList.size() ; i++ ) {
				InfoField infoField = infoList.get(i);
				// Each member needs the form for its own :layout: repack in syncValue.
				infoField.form = form;
				JLabel label = infoField.getLabelPrefix();
				if(label != null) {
					c.gridx = column++;
					c.gridy = inRow;
					c.insets = new Insets(2,2,2,2);
					panel.add(label,c);
				}

				label = infoField.getLabelValue();
				c.gridx = column++;
				c.gridy = inRow;
				c.insets = new Insets(2,2,2,2);
				panel.add(label,c);
			}
			return 1;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#setVisible(boolean)
		 */
		@Override
		protected void setVisible(boolean yes) {
			// nameLabel must already have been built by addGridBag; members handle their own null
			// name labels.
			nameLabel.setVisible(yes);
			for( InfoField infoField : infoList )
				infoField.setVisible(yes);
		}

		@Override
		protected void setStateVar(Script script) {
			// Each member writes its own variable, so a group gives one variable per member.
			for( InfoField infoField : infoList )
				infoField.setStateVar(script);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#parseParamsList(java.util.List)
		 */
		@Override
		protected void parseParamsList(List<String> paramsList) {
			// Do nothing
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue()
		 */
		@Override
		public void syncValue() {
			for( InfoField infoField : infoList )
				infoField.syncValue();
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue(java.lang.String)
		 */
		@Override
		public void syncValue(String name) {
			// Each member checks the name itself, so only members whose name or second label
			// matches read again.
			for( InfoField infoField : infoList )
				infoField.syncValue(name);
		}

		@Override
		protected boolean hasTag(String tag) {
			// True when any member has the tag, so a :layout: tag on one member counts for the
			// whole row.
			for( InfoField infoField : infoList) {
				if(infoField.hasTag(tag)) return true;
			}
			return false;
		}

	}

	/**
	 * The Class InfoAskField.
	 */
	public static class InfoAskField extends FieldWithLabel implements ActionListener {

		/** The Constant typeName. */
		final static String typeName = "infoask";

		/** The name label. */
		private JLabel nameLabel = null;

		/** The data label. */
		protected JLabel dataLabel = null;

		/** The unit. */
		protected String unit = "";

		/** The get button. */
		protected JButton getButton = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			InfoAskField nf = new InfoAskField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
			((InfoAskField)this).unit = ((InfoAskField)model).unit.replace('_',' ');
		}

		/**
		 * Sets unit from the first label as a side effect and always asks for three columns: name,
		 * value and button.
		 */
		@Override
		public int getColumns() {
			unit = labels.size() == 0 ? "" : labels.get(0);
			return 3;
		}

		/**
		 * Gets the label value.
		 *
		 * @return the label value
		 */
		protected JLabel getLabelValue() {
			dataLabel = new FontAdjust.FontLabel("");
			adjustLabelFormat(dataLabel);
			dataLabel.setToolTipText(getTag(":tip:"));
			return dataLabel;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#addGridBag(dk.talrozo.main.PopupSetupSelection, javax.swing.JPanel, int, int)
		 */
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			nameLabel = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			nameLabel.setToolTipText(getTag(":tip:"));
			int column = 0;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1.0;
			panel.add(nameLabel,c);

			getLabelValue();
			c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			// After column++ the value starts at column 1 and spans maxColumns-2 cells, one short
			// of the last column, which the button takes. With maxColumns 4 the value covers
			// columns 1 and 2 and the button sits at 3.
			c.gridwidth  = maxColumns-column;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(dataLabel,c);

			// The button text comes from the :buttontext: tag, falling back to Get. Its colour
			// comes from :color:, falling back to the button's existing background.
			getButton = new FontAdjust.FontButton(getTag(":buttontext:","Get"));
			getButton.setToolTipText(getTag(":tip:"));
			// This field is the listener, so a click runs actionPerformed and then localSyncValue.
			getButton.addActionListener(this);
			getButton.setBackground(getTagColor(":color:", getButton.getBackground()));
			c = new GridBagConstraints();
			c.gridx = maxColumns-1;
			c.gridy = inRow;
			c.gridwidth  = 1;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(2,2,2,2);
			panel.add(getButton,c);

			return 1;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#setVisible(boolean)
		 */
		@Override
		protected void setVisible(boolean yes) {
			if(nameLabel != null)
				nameLabel.setVisible(yes);
			if(getButton != null)
				getButton.setVisible(yes);
			dataLabel.setVisible(yes);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#setEnable(boolean)
		 */
		@Override
		protected void setEnable(boolean yes) {
			if(nameLabel != null)
				nameLabel.setEnabled(yes);
			if(getButton != null)
				getButton.setEnabled(yes);
			dataLabel.setEnabled(yes);
		}

		/**
		 * Reads the value from the device, bypassing the cache, and shows it.
		 */
		public void localSyncValue() {
			// Clears the device interface cache before reading. The rest matches
			// InfoField.syncValue: quotes are stripped, :format: formats the number, the unit is
			// added and :layout: triggers a repack.
			deviceInterface.cacheClear();
			String v =  StringUtil.unQuote(read.writeRead());
			currentValue = v;
			if(!getTag(":format:").isEmpty()) {
				dataLabel.setText(formatDouble(StringUtil.parseDoubleEE(v)) + " " + unit.replace('_',' ') );
			} else {
				dataLabel.setText(v + " " + unit.replace('_',' ') );
			}
			if(form != null && hasTag(":layout:")) form.pack();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			localSyncValue();
		}

	}

	/**
	 * The Class IndicatorField.
	 */
	public static class IndicatorField extends FieldWithLabelDualValue {

		/** The Constant typeName. */
		final static String typeName = "indicator";

		/** The indicator. */
		protected Indicator indicator = null;

		/** The wide. */
		protected boolean wide = false;

		/** The label. */
		protected JLabel label = null;

		/** The current name. */
		protected String currentName = null;

		/** The current. */
		protected LabelDualValue current = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			IndicatorField nf = new IndicatorField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		/**
		 * Instantiates a new indicator field.
		 */
		IndicatorField() {
			// wide starts false and is decided only in addGridBag, from the number of columns
			// available.
			wide = false;
		}

		/**
		 * Gets the label.
		 *
		 * @return the label
		 */
		protected JLabel getLabel() {
			// The label shows the first labelValues entry until a sync picks another; an empty
			// list makes get(0) throw.
			label = new FontAdjust.FontLabel(labelValues.get(0).label.replace('_',' ')+":");
			adjustLabelFormat(label);
			label.setToolTipText(getTag(":tip:"));
			return label;
		}

		/**
		 * Gets the indicator.
		 *
		 * @return the indicator
		 */
		protected Indicator getIndicator() {
			indicator = new Indicator();
			// A wide indicator is 100 by 20, otherwise 40 by 20, so wide must be set before this
			// is called.
			indicator.setIndicatorSize(wide ? 100 : 40, 20);
			indicator.setToolTipText(getTag(":tip:"));
			return indicator;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#getColumns()
		 */
		@Override
		public int getColumns() {
			// Always three columns (name, state label and indicator), though a wide indicator
			// spans two cells in addGridBag.
			return 3;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#addGridBag(dk.talrozo.main.PopupSetupSelection, javax.swing.JPanel, int, int)
		 */
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// More than four columns makes the indicator wide: maxColumns 5 gives a 100-wide
			// indicator spanning two cells.
			wide = maxColumns > 4;
			// This local label hides the field and holds only the name; getLabel below sets the
			// field label.
			JLabel label = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			label.setToolTipText(getTag(":tip:"));
			int column = 0;
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			panel.add(label,c);

			label = getLabel();
			c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			c.insets = new Insets(2,2,2,2);
			c.anchor = GridBagConstraints.EAST;
			panel.add(label,c);

			// getIndicator also stores the indicator in the field, which setStatus and setStateVar
			// use.
			Indicator indicator = getIndicator();
			setBGColor(indicator);
			c = new GridBagConstraints();
			c.gridx = column++;
			c.gridy = inRow;
			c.gridwidth = wide ? 2 : 1;
			c.insets = new Insets(2,2,2,2);
			panel.add(indicator,c);

			return 1;
		}

		/**
		 * Sets the status.
		 *
		 * @param on the on
		 * @param vv the vv
		 */
		protected void setStatus(boolean on, LabelDualValue vv) {
			// Updates everything shown from one entry: the on/off state, the colour named in
			// value2, the label text, and currentValue and currentName for setStateVar.
			indicator.setOn( on );
			indicator.setColor( ColorUtil.nameToColor(vv.value2)  );
			label.setText( vv.label.replace('_',' ') +":");
			currentValue = vv.value1;
			currentName = vv.label;
		}

		@Override
		protected void setStateVar(Script script) {
			// Writes four variables under the field name; name Out gives Out.on, Out.color,
			// Out.name and Out.value.
			setScriptValue(script,name + ".on", indicator.isOn());
			setScriptValue(script,name + ".color", indicator.getColor());
			setScriptValue(script,name + ".name", currentName);
			setScriptValue(script,name + ".value", currentValue);
		}

		/**
		 * Sets the state var N.
		 *
		 * @param script the script
		 * @param n the n
		 */
		protected void setStateVarN(Script script,int n) {
			// The variable name is the field name followed by n, for example Out2.
			setScriptValue(script,name + n, currentValue);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue()
		 */
		@Override
		public void syncValue() {
			if(read.isValid()) {
				String v = read.writeRead();
				// The script is built once and then reused; its handle variable holds this
				// device's handle name.
				if(script == null) {
					script = new Script();
					script.addLocalVar("handle",Var.createValue(deviceInterface.getHandleName()));
				}
				// The reply is stored as value, with null turned into an empty string, before any
				// entry's expression is evaluated.
				script.addLocalVar(Var.createValue("value",v == null ? "" : v));
				boolean match = false;
				// Each entry's value1 is an expression. Every entry that evaluates true calls
				// setStatus, so when several match, the last one decides what is shown.
				for( LabelDualValue vv : labelValues ) {
					if( script.expression(vv.value1).asBoolean() ) {
						setStatus(true, vv);
						match = true;
						// current remembers the matched entry, and requestSync runs only when the
						// match changes and the :update: tag is present.
						if(current != vv) {
							current = vv;
							if(isTagPresent(":update:")) requestSync();
						}
					}
				}
				// With no match the indicator is switched off but still shows the first entry's
				// label and colour. Leaving a match also requests a sync under :update:.
				if( ! match ) {
					setStatus(false, labelValues.get(0));
					if(current != null) {
						current = null;
						if(isTagPresent(":update:")) requestSync();
					}

				}
			}
		}

	}


	/**
	 * The Class IndicatorNumericField.
	 */
	public static class IndicatorNumericField extends IndicatorField {

		/** The Constant typeName. */
		final static String typeName = "indicatornum";

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			IndicatorNumericField nf = new IndicatorNumericField();
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}


		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue()
		 */
		@Override
		public void syncValue() {
			// Reads a number instead of text and compares it with each entry's value1 parsed as a
			// number.
			if(read.isValid()) {
				double v =  read.readNumber();
				boolean match = false;
				for( LabelDualValue lv : labelValues ) {
					double vv = StringUtil.parseDoubleEE(lv.value1);
					// The tolerance is 1% of the entry value, so value1 5 accepts readings from
					// 4.95 to 5.05. With value1 0 only an exact 0 matches, and a negative value1
					// gives a negative tolerance that no reading meets.
					if( Math.abs(vv - v) <= vv * 0.01 ) {  // Accept 1% difference
						match = true;
						setStatus(true, lv);
						if(current != lv) {
							current = lv;
							if(isTagPresent(":update:"))  requestSync();
						}
					}
				}
				// Same fallback as IndicatorField: off, showing the first entry's label and
				// colour.
				if( ! match ) {
					setStatus(false, labelValues.get(0));
					if(current != null) {
						current = null;
						if(isTagPresent(":update:")) requestSync() ;
					}
				}
			}
		}

	}


	/**
	 * The Class LabelDualValue.
	 */
	public static class LabelDualValue {

		/** The label. */
		String label;

		/** The value1. */
		String value1;

		/** The value2. */
		String value2;

		/**
		 * Instantiates a new label dual value.
		 *
		 * @param label the label
		 * @param value1 the value1
		 * @param value2 the value2
		 */
		protected LabelDualValue(String label, String value1, String value2) {
			// label is the shown name. value1 is the match condition (an expression or a number,
			// depending on the indicator type) and is also stored as currentValue. value2 is a
			// colour name.
			this.label = label;
			this.value1 = value1;
			this.value2 = value2;
		}

		@Override
		public String toString() {
			// Space-separated, for example "On 1 green".
			return label + " " + value1 + " " + value2;
		}

	}

	/**
	 * The Class CheckboxsField.
	 */
	public static class CheckboxsField extends SetupFormats {

		/** The check box list. */
		private List<CheckboxField> checkBoxList = new ArrayList<CheckboxField>();

		/** The label. */
		private JLabel label = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			// The clone gets the same checkbox list object, so it shares the member CheckboxField
			// instances.
			CheckboxsField nf = new CheckboxsField(checkBoxList);
			nf.copyValues(this, di);
			return nf;
		}

		@Override
		protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
			super.copyValues(model, newDeviceInterface);
		}

		/**
		 * Instantiates a new checkboxs field.
		 *
		 * @param cbList the cb list
		 */
		CheckboxsField(List<CheckboxField> cbList) {
			// Name and page come from the first checkbox; an empty list makes get(0) throw.
			name = cbList.get(0).getName();
			page  = cbList.get(0).getPage();
			this.checkBoxList  = cbList;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#getColumns()
		 */
		@Override
		public int getColumns() {
			// One name column plus one column per checkbox.
			return 1+checkBoxList.size();
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#addGridBag(dk.talrozo.main.PopupSetupSelection, javax.swing.JPanel, int, int)
		 */
		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			this.form = form;
			// Wide spacing needs room for a gap after each checkbox. With 3 checkboxes more than 7
			// columns are needed, which places them at 1, 3 and 5 instead of 1, 2 and 3.
			boolean wide = maxColumns > checkBoxList.size()*2 + 1;
			label = new FontAdjust.FontLabel(name.replace('_',' ')+":");
			label.setToolTipText(getTag(":tip:"));
			// The same constraints object is reused in the loop, so the LINE_START anchor and
			// weighty also apply to every checkbox.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = inRow;
			c.anchor = GridBagConstraints.LINE_START;
			c.insets = new Insets(2,2,2,2);
			c.weighty = 1.0;
			panel.add(label,c);

			for( int i = 0; i < checkBoxList.size() ; i++ ) {
				CheckboxField f = checkBoxList.get(i);
				// Each checkbox gets the form before its component is built.
				f.form = form;
				JCheckBox cb = f.getCheckBox();
				// The group calls setBGColor for every member checkbox.
				setBGColor(cb);
				c.gridx = 1 + (wide ? 2 : 1) * i;
				c.gridy = inRow;
				c.insets = new Insets(2,2,2,2);
				panel.add(cb,c);
			}
			return 1;
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#calcEnable(dk.talrozo.script.Script)
		 */
		@Override
		protected void calcEnable(Script script) {
			// Enable rules are evaluated for each checkbox, not for the group as a whole.
			for( int i = 0; i < checkBoxList.size() ; i++ )
				checkBoxList.get(i).calcEnable(script);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#calcVisible(dk.talrozo.script.Script)
		 */
		@Override
		protected void calcVisible(Script script) {
			// Visibility rules are likewise evaluated for each checkbox.
			for( int i = 0; i < checkBoxList.size() ; i++ )
				checkBoxList.get(i).calcVisible(script);
		}

		@Override
		protected void setStateVar(Script script) {
			// Each checkbox writes its own script variable.
			for( int i = 0; i < checkBoxList.size() ; i++ )
				checkBoxList.get(i).setStateVar(script);
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#setEnable(boolean)
		 */
		@Override
		protected void setEnable(boolean yes) {
			// The group name label is left as it is; only the checkboxes change.
			for( int i = 0; i < checkBoxList.size() ; i++ )
				checkBoxList.get(i).setEnable(yes);
		}

		@Override
		protected void setVisible(boolean yes) {
			for( int i = 0; i < checkBoxList.size() ; i++ )
				checkBoxList.get(i).setVisible(yes);
			// The label exists only after addGridBag, hence the null check.
			if(label != null) label.setVisible(yes);
		}

		@Override
		protected void parseParamsList(List<String> paramsList) {
			// Do nothing
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue()
		 */
		@Override
		public void syncValue() {
			for( CheckboxField cb : checkBoxList ) {
				cb.syncValue();
			}
		}

		/* (non-Javadoc)
		 * @see dk.talrozo.devices.SetupFormats#syncValue(java.lang.String)
		 */
		@Override
		public void syncValue(String name) {
			// Each checkbox decides for itself whether the name concerns it.
			for( CheckboxField cb : checkBoxList ) {
				cb.syncValue(name);
			}
		}

		@Override
		protected boolean hasTag(String tag) {
			// True when any member checkbox has the tag.
			for( CheckboxField cb : checkBoxList) {
				if(cb.hasTag(tag)) return true;
			}
			return false;
		}

	}


}
