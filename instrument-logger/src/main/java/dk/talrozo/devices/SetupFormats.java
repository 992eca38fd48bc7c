/*
 * Builds and runs the fields of a device setup dialog. The static setup method picks a subclass
 * from a format name, then splits the definition text into known ":tag:" lines, kept in a tag map,
 * and plain lines, which are handed to parseParamsList. getClone and copyValues bind a copy to a
 * DeviceInterface and build its read and write SCPI commands from the tags. After a write,
 * requestSync re-reads this field and the fields named in :update:, either at once or after a
 * Swing timer delay, and enableItems then evaluates the :enable: and :visible: expressions of
 * every field in one script. Subclasses override the empty hooks (syncValue, setEnable,
 * setVisible, setStateVar) to drive their Swing controls.
 */
package dk.talrozo.devices;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.main.Indicator;
import dk.talrozo.main.PopupParamAdjuster;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Definition of a field in the 
 * SetupDialog.
 */
public abstract class SetupFormats {

	/**
	 * Text field where the written value is enclosed in quotes
	 */
	public static class TextQField extends SetupFormats.TextField implements ActionListener {
		static final String typeName = "textQ";

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			TextQField tf = new TextQField();
			tf.copyValues(this, di);
			return tf;
		}

		@Override
		public String collectWrite() {
			write.clearCollect();
			lastValue = inputTextField.getText().trim();
			currentValue = lastValue;
			write.write("\"" + lastValue + "\"");
			return write.getCollected();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Nothing is written unless the text validates; the trimmed text is then wrapped in
			// double quotes, so an input of `  abc ` sends "abc" with its quotes.
			if (validateTextField(inputTextField)) {
				// The trimmed text becomes both the last written and the current value before the
				// write goes out.
				lastValue = inputTextField.getText().trim();
				currentValue = lastValue;
				write.write("\"" + lastValue + "\"");
				// Without a delay tag this re-reads at once with the cache cleared, so the reply
				// reflects the value just written.
				requestSync();
				// Validation runs again after the sync so its result matches the text as it stands
				// after the re-read.
				validateTextField(inputTextField);
			}
		}
	}

	/**
	 * Defines the color and background color used on a page
	 */
	public static class ColorField extends SetupFormats {
		static final String typeName = "color";
		/**
		 * Text color from the first plain parameter line; it stays null until parseParamsList has
		 * run.
		 */
		public Color color = null;

		@Override
		public SetupFormats getClone(DeviceInterface di) {
			// The color is copied before copyValues, which then binds the clone to the new
			// interface and shares the tag map.
			SetupFormats.ColorField nf = new SetupFormats.ColorField();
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
			// A color field takes no grid columns; it only carries page colors.
			return 0;
		}

		@Override
		public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
			// No component is added and no rows are used; only the form is kept.
			this.form = form;
			return 0;
		}

		@Override
		protected void parseParamsList(List<String> paramsList) {
			// Only the first plain line is read, so the definition needs at least one non-tag
			// line; any later lines are ignored.
			color = ColorUtil.nameToColor(paramsList.get(0).trim());
		}

		public Color getColor() {
			return color;
		}

		public Color getBGColor() {
			// Returns null when the field has no :bgcolor: tag; setBGColor of other fields on the
			// same page falls back to this value.
			return getTagColor(itemBGColor, null);
		}
	}

	// SCPI tags for reading and writing values
	
	/**
	 *   This defines the read function for a SetupFormatsValue or layout
	 *   :read: command
	 *   
	 *   e.g. :read: :FREQ?
	 */
	public static final String itemRead = ":read:";
	/**
	 *   This defines the write function for a SetupFormatsValue or layout
	 *   :write: command
	 *   
	 *   e.g. :write: :FREQ
	 */
	public static final String itemWrite = ":write:";
	/**
	 *   This defines the format used on the read value
	 *   :readformat: format
	 *   
	 *   e.g. :readformat: F4
	 */
	public static final String itemReadFormat = ":readformat:";

	/**
	 *   This can set a mathematical expression that is evaluated on the reply
	 *   :readmath: {expression}
	 *   
	 *   e.g. :readmath: ($$/1000.0)
	 */
	public static final String itemReadMath = ":readmath:";
	/**
	 *   Expression used to select the displayed value from a reply
	 *   that holds a list of values
	 *   
	 *   e.g. :decodemath: $$[1]
	 */
	public static final String itemDecodeMath = ":decodemath:";
	/**
	 * This defines the "tip" text (on hover) for a value line
	 */
	private static final String itemTip = ":tip:";

	/**
	 * This defines the items to update after a change
	 * :update: names
	 * 
	 * The names are a comma, semicolon or space separated list,
	 * a page prefix before a '.' is ignored
	 */
	private static final String itemUpdate = ":update:";

	/**
	 * List of string values for an index, i.e a combo box
	 */
	public static final String itemStringResult = ":string:";

	/**
	 * This defines that an update, via updateTimer, is posted after a delay
	 * :updatedelayed: seconds
	 */
	private static final String itemUpdateDelayed = ":updatedelayed:";

	/**
	 * This defines a color of the text, used
	 *  in controls where it is possible
	 * :color: name
	 */
	private static final String itemColor = ":color:";

	/**
	 * This defines a background color, used
	 *  in controls where it is possible
	 * :bgcolor: name
	 */
	private static final String itemBGColor = ":bgcolor:";

	/**
	 * This defines an enable expression
	 *   :enable: expression
	 */
	private static final String itemEnable = ":enable:";
	/**
	 * This defines a visible expression
	 *   :visible: expression
	 */
	private static final String itemVisible = ":visible:";
	/**
	 * :buttontext: button text
	 * 
	 * If a button has a place for setting its text.
	 */
	private static final String itemButtonText = ":buttontext:";
	/**
	 * Fields with this tag are synced by syncAllOff
	 */
	private static final String itemUpdateAllOff = ":updatealloff:";
	/**
	 * Used to define the items that must be updated when a layout or modeswitch is changed
	 */
	private static final String itemUpdateModeChange = ":updatemodechange:";

	/**
	 * Used to set a variable
	 *   When the button is pressed the value in this field is set in the script
	 */
	public static final String itemSetVar = ":setvar:";

	/**
	 * Value used when the field is empty
	 */
	private static final String itemEmptyValue = ":emptyvalue:";
	/**
	 * Value written when the field is empty
	 */
	private static final String itemEmptyWrite = ":emptywrite:";
	
	/**
	 * Defines the layout of a field
	 */
	private static final String itemLayout = ":layout:";
	/**
	 *  Delimiter used between values when written
	 */
	private static final String itemTxDelimiter = ":txdelimiter:";

	/**
	 * Formatter(s) used for the displayed values, space separated
	 *   :format: F2
	 */
	private static final String itemFormat = ":format:";
	/**
	 * Width of the text field
	 *    :textwidth: 55 
	 */
	private static final String itemTextWidth = ":textwidth:";
	
	/**
	 * Examples
	 *    :labelformat: Red Bold Italic +
	 *      //colors any, bold, italic, plain, font size + to ++++++
	 */
	private static final String itemLabelFormat = ":labelformat:";
	
	/**
	 * Defines the style of a separator
	 */
	enum SeparatorLineStyle {
		Solid, Dual, DashedShort,DashedLong, Sunken, Raised,Empty
	}
	
	//list of available tags
	private static final String[] validTags = {
			itemRead, itemWrite, itemReadFormat, 
			itemReadMath, itemTip, itemUpdate, itemUpdateDelayed,
			itemColor, itemEnable, itemVisible, itemButtonText, itemUpdateAllOff, itemStringResult,itemBGColor,
			itemUpdateModeChange, itemSetVar, itemEmptyValue,itemEmptyWrite,
			itemLayout, itemTxDelimiter, itemFormat, itemTextWidth, itemLabelFormat
		
	};
	/**
	 * Set only by copyValues; syncAll and enableItems do nothing for a list whose first field has
	 * no interface or a null dt.
	 */
	protected DeviceInterface deviceInterface;
	/**
	 * name and page together form the qualified name "page.name" that pname and setScriptValue
	 * build.
	 */
	protected String name = "";
	protected String page ="";
	/**
	 * Built in copyValues from the :read:, :readmath: and :readformat: tags; write is built from
	 * :write: alone.
	 */
	protected SCPICommand read = null;
	protected SCPICommand write = null;
	/**
	 * Holds the pending one-shot timer of a delayed sync and is set back to null when it fires.
	 */
	protected Timer updateTimer= null;
	protected PopupSetupSelection form = null;
	protected Script script=null;
	protected Object currentValue=null;   // Can hold read of buffer list
	protected Object currentValue2=null;
	protected Object currentValue3=null;
	
	/**
	 * Keys are the canonical spellings from validTags; values are the trimmed rest of the line and
	 * may be empty. copyValues makes a clone share this same map object with its model.
	 */
	private Map<String, String> tags= new HashMap<String,String>();

	abstract public SetupFormats getClone(DeviceInterface deviceInterface);
	
	private static final String controlInfoName = "info";
	private static final String controlNumberName = "number";
	private static final String controlNumberIntName = "numberint";
	private static final String controlCheckboxName = "checkbox";
	private static final String controlComboboxName = "combobox";
	
	/**
	 * Matching ignores case but returns the canonical spelling, so ":READ:" is stored as ":read:";
	 * an unknown tag gives null.
	 */
	private static String validTag(String s) {
		for (String tag: validTags)
			if (tag.equalsIgnoreCase(s))
				return tag;
		return null;
	}
	
	/**
	 * Copy the content of a control.
	 * 
	 * @param model The mode to clone
	 * @param newDeviceInterface The interface of the mode
	 */
	protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
		// getTag gives "" for an absent tag, so getCommand always receives non-null strings.
		deviceInterface =newDeviceInterface; 
		name = model.name;
		page = model.page; 
		read = newDeviceInterface.getCommand(model.getTag(itemRead),model.getTag(itemReadMath),model.getTag(itemReadFormat));
		write = newDeviceInterface.getCommand(model.getTag(itemWrite));
		write.setSaveInCommandList(true);
		// The map is assigned, not copied, so a tag change through either object is seen by both.
		tags = model.tags;
	}
	
	/**
	 * Set new value on page, internal call
	 * Default does nothing
	 * 
	 * @param value
	 */
	public void setSetupFieldValue(String value) {
		
	}
	
	/**
	 * A tag written with nothing after it, e.g. ":enable:", counts as present for isTagPresent and
	 * hasTag but not as a parameter here.
	 */
	public boolean isTagParam(String tag) {
		String res = tags.get(tag);
		if (res != null && res.length() > 0)
			return true;
		return false;
	}
	public boolean isTagPresent(String tag) {
		String res = tags.get(tag);
		if (res != null)
			return true;
		return false;
	}
	public String getTag(String tag) {
		String res = tags.get(tag);
		if (res == null)
			return "";
		return res;
	}
	public String getTag(String tag,String defValue) {
		String res = tags.get(tag);
		if (res == null)
			return defValue;
		return res;
	}
	
	/**
	 * An absent tag gives the default; a non-numeric parameter throws NumberFormatException.
	 */
	public int getTagInt(String tag,int defValue) {
		String res = tags.get(tag);
		if (res == null)
			return defValue;
		return Integer.parseInt(res);
	}
	
	/**
	 * The parameter is split on commas, semicolons and spaces, and an index past the end falls
	 * back to the first part; with ":textwidth: 55,80" index 1 gives 80 and index 3 gives 55.
	 */
	public int getTagInt(String tag,int defValue,int index) {
		String res = tags.get(tag);
		if (res == null)
			return defValue;
		String[] parts = res.split("[,; ]+");
		return Integer.parseInt(index<parts.length?parts[index]:parts[0]);
	}
	
	public Double getTagFloat(String tag,Double defValue) {
		String res = tags.get(tag);
		if (res == null)
			return defValue;
		return StringUtil.parseDoubleEE(res);
	}
	/**
	 * ColorUtil.nameToColor decides what a name that it cannot resolve gives.
	 */
	public Color getTagColor(String tag,Color defValue) {
		String res = tags.get(tag);
		if (res == null)
			return defValue;
		return ColorUtil.nameToColor(res.trim());
	}
	
	/**
	 * Set the background color of a component if defined
	 * 
	 * @param comp
	 */
	public void setBGColor(Component comp)  {
		// A field's own :bgcolor: tag wins; otherwise the first ColorField on the same page in
		// form.modes supplies its :bgcolor:. With neither, the background is left unchanged. form
		// must have been set, which addGridBag does for a ColorField.
		Color color = getTagColor(itemBGColor,null);
		if (color == null) {
			// Find a colorfield on the page and use that bg color
			for (SetupFormats mode: form.modes) {
				if (mode instanceof ColorField)
					if (mode.getPage().equals(page)) {
						color = ((ColorField)mode).getBGColor();
						break;
					}
			}
		}
		if (color != null)
			comp.setBackground(color);
	}


	/**
	 * Apply the :labelformat: tag to a label
	 * @param label
	 */
	protected void adjustLabelFormat(JLabel label)  {
		// Words are split on spaces. bold and italic are ORed together, each run of pluses adds
		// its count to a size step, and any other word is tried as a color name, with a failure
		// ignored.
		String format = tags.get(itemLabelFormat);
		if (format == null)
			return;
		Integer style=null;
		Color c = null;
		int size = 0;
		for (String s :  format.split("[ ]+")) {
			if (s.equalsIgnoreCase("bold")) {
				if (style == null)style = Font.BOLD; else style |= Font.BOLD;
			} else
				if (s.equalsIgnoreCase("italic"))  {
				if (style == null)style = Font.ITALIC; else style |= Font.ITALIC;
			} else
				if (s.equalsIgnoreCase("plain"))  {
				// Font.PLAIN is zero, so "plain" only has an effect on its own, where it sets
				// style zero and clears bold or italic from the label's font.
				if (style == null)style = Font.PLAIN; else style |= Font.PLAIN;
			} else
				if (s.equalsIgnoreCase("+")) {
				size++;
			} else
				if (s.equalsIgnoreCase("++")) {
				size+=2;
			} else
				if (s.equalsIgnoreCase("+++")) {
				size+=3;
			} else
				if (s.equalsIgnoreCase("++++")) {
				size+=4;
			} else
				if (s.equalsIgnoreCase("+++++")) {
				size+=5;
			} else
				if (s.equalsIgnoreCase("++++++")) {
				size+=6;
			} else
					try {
				c = ColorUtil.nameToColor(s);
			} catch (Exception e) {				
			} 
		}
		if (c!=null) 
			label.setForeground(c);
		Font font=label.getFont();
		// Each size step adds two points; "Red Bold +++" gives red text, bold, and the font grown
		// by 6 points.
		Float fsize = font.getSize2D()+size*2;
		// Given a style, the font is derived with both style and size; without one, it is derived
		// only when the size grew, so an absent or color-only format keeps the font object.
		if (style!= null)
			label.setFont(font.deriveFont(style,fsize));
		else
			if (size>0)
				label.setFont(font.deriveFont(fsize));
	}

	/**
	 * Add the field to the panel
	 * @param dui
	 * @param panel
	 * @param row
	 * @param colums
	 * @return
	 */
	public abstract int addGridBag(PopupSetupSelection dui,JPanel panel, int row, int colums);

	/**
	 * Internal use
	 */
	private static class LabelValue {
		String label;
		String value;
		/**
		 * toString joins the parts with spaces, e.g. ("Range","10") gives "Range 10".
		 */
		protected LabelValue(String label, String value) {
			this.label=label; this.value = value;
		}
		@Override
		public String toString() {
			return label+" "+value;
		}
	}
	/**
	 * Internal use
	 */
	public static class LabelDualValue {
		String label;
		String value1;
		String value2;
		protected LabelDualValue(String label, String value1,String value2) {
			// toString joins label and both values with spaces, e.g. "Out 5 1".
			this.label=label; this.value1 = value1; this.value2=value2;
		}
		@Override
		public String toString() {
			return label+" "+value1+" "+value2;
		}
		
	}
	/**
	 * Internal use
	 */
	private static class LabelTripleValue {
		String label;
		String value1;
		String value2;
		String value3;
		protected LabelTripleValue(String label, String value1,String value2,String value3) {
			this.label=label; this.value1 = value1; this.value2=value2;this.value3=value3;
		}
		@Override
		public String toString() {
			return label+" "+value1+" "+value2;
		}
	}

	/**
	 * Update the value of a field
	 * Override in controls that hold a value
	 */
	public void syncValue() {
		// Does nothing
	}
	
	/**
	 * Hook called by enableItems for every field before any expression runs, so a field can
	 * publish its state as script variables.
	 */
	protected void setStateVar(Script script) {
		
	}
	protected String pname() {
		// With page "Main" and name "freq" this gives "Main.freq"; with an empty page it gives
		// just "freq".
		if (page.length()>0)
			return  page+"."+name;
		return name;
	}
	
	/**
	 * Set the Scripts value
	 * 
	 * @param script
	 * @param name
	 * @param value
	 */
	protected void setScriptValue(Script script,String name, Object value) {
		// The page prefix is applied before the null check, and a null value is stored as 0, so
		// the script variable always exists with a number or the value.
		if (page.length()>0)
			name = page+"."+name;
		if (script==null)
			return;
		script.getLocalVars().getCreate(name).set(value==null?0:value);
	}
	
	/**
	 * Sync all values in a list
	 * 
	 * @param list
	 */
	static public void syncAll(List<SetupFormats> list) {
		// Only the first field is checked, so the whole list is treated as belonging to one
		// connected device.
		if (list.size() > 0) { // Not empty page
			if (list.get(0).deviceInterface != null && list.get(0).deviceInterface.dt != null) {
				for (SetupFormats sf : list)
					sf.syncValue();
			}
		}
	}
	
	/**
	 * sets the enable of all elements in list
	 * 
	 * @param list List of all actie elements
	 */	
	static public void enableItems(List<SetupFormats> list) {
		if (list.size() > 0) { // Not empty page
		if (list.get(0).deviceInterface != null && list.get(0).deviceInterface.dt != null) {
			// Scanning first means a script is built only when at least one field has an :enable:
			// or :visible: tag.
			boolean enablePresent=false;
			boolean visiblePresent=false;
			for (SetupFormats sf :list) {
				enablePresent |=sf.hasTag(itemEnable);
				visiblePresent |=sf.hasTag(itemVisible);
				}
			Script script = null;
			if (enablePresent || visiblePresent) {												
				// The script gets a "handle" variable with the device handle name, and every field
				// sets its state variables before any expression is evaluated. All enable states
				// are computed before any visible state.
				script = new Script();
				script.addLocalVar("handle", Var.createValue(list.get(0).deviceInterface.getHandleName()));
				for (SetupFormats sf :list) {
					sf.setStateVar(script);
				}
			}
			if (enablePresent)							
				for (SetupFormats sf :list) {
					sf.calcEnable(script);
				}
			if (visiblePresent)							
				for (SetupFormats sf :list) {
					sf.calcVisible(script);
				}
			}
		}
	}

	/**
	 * Used for Calc the enable state on the control.
	 * Internal use
	 * 
	 * @param script
	 */
	protected void calcEnable(Script script) {
		// Runs only for a non-empty :enable: parameter, and then a script always exists because
		// enableItems built one. Any failure while evaluating prints the trace and leaves the
		// control enabled.
		if (isTagParam(itemEnable)) 
			try {
				setEnable(script.expression(getTag(itemEnable)).asBoolean());
			} catch (Exception e) {
				e.printStackTrace(System.out);
				setEnable(true);
			}
	}
	/**
	 * Used for Calc the visible state on the control.
	 * Internal use
	 * 
	 * @param script
	 */
	protected void calcVisible(Script script) {
		// Same pattern as calcEnable: a failing :visible: expression prints the trace and leaves
		// the control visible.
		if (isTagParam(itemVisible)) {
			try {			
					setVisible(script.expression(getTag(itemVisible)).asBoolean());
				} catch (Exception e) {
					e.printStackTrace(System.out);
					setVisible(true);
				}
		}
	}
	
	/**
	 * Internal use
	 * Enable the control
	 * 
	 * @param enable if true then enable else disable
	 */
	protected void setEnable(boolean enable) {
		
	}
	
	/**
	 * Internal use
	 * Set the visible state of the field
	 * 
	 * @param visible If true then visible
	 */
	protected void setVisible(boolean visible) {
		
	}

	/**
	 * Return true if the tag is present 
	 * 
	 * @param tag
	 * @return
	 */
	protected boolean hasTag(String tag) {
		// True even when the tag has an empty parameter, unlike isTagParam.
		return tags.containsKey(tag);
	}

	/** 
	 * if name is same as control, then sync it
	 * 
	 * @param name
	 */
	public void syncValue(String name) {
		// Compares the bare name without the page, so fields with the same name on different pages
		// all sync.
		if (name.equals(this.name))
			syncValue();
		
	}
	
	/**
	 * Format double value using the first :format: formatter
	 * or EE if no format is defined
	 * 
	 * @param value
	 * @return
	 */
	public String formatDouble(double value) {
		// Uses only the text before the first space; ":format: F2 F4" formats with F2. Without the
		// tag the value is shown in EE notation.
		String format = tags.get(itemFormat);
		if (format==null)
			return StringUtil.formatDoubleEE(value, false).trim();
		int b = format.indexOf(' ');
		if (b>0)
			format=format.substring(0,b);
		return ValueFormat.getFormatter(format).formatDisplay(value).trim();
	}

	/**
	 * Format one of the double values using the n'th :format: formatter
	 * or EE if no format is defined
	 * 
	 * @param n index of format value
	 * @param value
	 * @return
	 */
	public String formatDouble(int n,double value) {
		String format = tags.get(itemFormat);
		if (format==null)
			return StringUtil.formatDoubleEE(value, false).trim();
		// With ":format: F2 F4", n=1 uses F4, and n=5 falls back to F2.
		String[] parts = format.split("[ ]+");
		if (n >= parts.length)
			n = 0;
		return ValueFormat.getFormatter(parts[n]).formatDisplay(value).trim();
	}

	/**
	 * Sync all fields with the :updatealloff: tag
	 */
	public final void syncAllOff() {
		// Looks at every field of the form, not just this page; form must be set.
		for (SetupFormats mode : form.modes) {
			if (mode.hasTag(itemUpdateAllOff))
				mode.syncValue();
		}
	}
	
	/**
	 * Sync all fields with the :updatemodechange: tag
	 */
	public final void syncModeChange() {
		for (SetupFormats mode : form.modes) {
			if (mode.hasTag(itemUpdateModeChange))
				mode.syncValue();
		}
	}

	/**
	 * Sync all in list of update, and this command
	 * then calc new item enable
	 */
	private void syncher(boolean clear) {
		// The cache is cleared first, so the syncs below read from the device and not from stored
		// replies.
		if (clear)
			this.deviceInterface.cacheClear();
		
		// Syncs this field and every other field with the same bare name.
		for (SetupFormats mode : form.modes) {
			mode.syncValue(name);
		}

		// Do update items in order given
		for (String s : getTag(itemUpdate).split("[;, ]+")) {
			s=s.trim();
			int in = s.indexOf('.');
			if (in >= 0)
				s = s.substring(in+1);
			if (s.length()>0 && !s.equals(name))
				for (SetupFormats mode : form.modes) {
					mode.syncValue(s);
				}
		}
		// Do enable processing

		enableItems(form.modes);
	}

	public void requestSync() {
		requestSync(true);
	}
	public void requestSync(boolean forceReread) {
		// :updatedelayed: is in seconds, so 0.5 gives a 500 ms delay; no tag gives 0 and an
		// immediate sync.
		int dly = (int)(getTagFloat(itemUpdateDelayed,0.0)*1000);
		if (dly > 0) { // Set a timer
			// enter the delay in the command list
			Support.commandList.delayTime(dly);
			// A one-shot Swing timer fires on the event thread; when it fires the cache is always
			// cleared, whatever forceReread was.
			updateTimer = new Timer(dly,new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					syncher(true);  // Cache cleared by delay
					updateTimer = null;
				}
			});
			updateTimer.setRepeats(false);
			updateTimer.start();
		} else
			// force no cache, value just written and need to be read back
			syncher(forceReread);
	}
	
	public String getName() {
		return name;
	}

	public String toString() {
		// Shows the name and both commands, e.g. "freq r:<read> w:<write>".
		return name+" r:"+read+" w:"+write;
	}

	public abstract int getColumns();
	
	public String getPage() {
		return page;
	}

	/**
	 * Used to generate the value(s) written
	 * from a gui control
	 * 
	 * @return
	 */
	public String collectWrite() {
		// Default returns an empty string; fields that build a write value from their controls
		// override it.
		return "";
	}
	
	/**
	 * Default returns false
	 * 
	 * @return
	 */
	public boolean collectEnable() {
		// Default returns false; fields that take part in collected writes override it.
		return false;
	}

	/**
	 * returns true if this field is enabled
	 * 
	 * @return
	 */
	protected boolean isEnabled() {
		return true;
	}
	/**
	 * Returns true if this field is valid
	 * 
	 * @return
	 */
	protected boolean isValid() {
		return true;
	}
	/**
	 * returns true if this field is visible
	 * 
	 * @return
	 */
	protected boolean isVisible() {
		return true;
	}
	
	/**
	 * Get all enabled and visible fields with a given name
	 * 
	 * @param name
	 * @return list of fields with valid properties
	 */
	protected List<SetupFormats> getControls(String name) {
		// Only enabled and visible fields count. A SelectorField adds what its own getControls
		// returns, and the rest match on the page-qualified name, unlike syncValue(String), which
		// matches the bare name.
		List<SetupFormats> valid = new ArrayList<SetupFormats>();
		for (SetupFormats mode : form.modes) {
			if (mode.isEnabled() && mode.isVisible()) {
				if (mode instanceof SelectorField) {
					// Selectors supply their own controls
					valid.addAll(mode.getControls(name));
					continue;
				}
				if (mode.pname().equals(name))
					valid.add(mode);
			}
		}
		return valid;
	}

	/**
	 * Used to create SetupField values from 
	 * the device configuration file
	 * 
	 * @param format
	 * @param name
	 * @param page
	 * @param definition
	 * @return
	 */
	static public SetupFormats setup(String format,String name,String page, String definition) {
		SetupFormats newFormat=null;
		// A null definition gives null before any field is created.
		if (definition == null)
			return null;
		// Format names are trimmed and lower-cased, so "NumberDual" selects NumberDualField.
		format = format.trim().toLowerCase();
		if (format.equals("number")) 			newFormat = new NumberField();
		else
		if (format.equals("text"))           	newFormat = new TextField();
		else
		if (format.equals("textq"))          	newFormat = new TextQField();
		else
		if (format.equals("numberdual"))     	newFormat = new NumberDualField();
		else
		if (format.equals("numbertriple"))   	newFormat = new NumberTripleField();
		else
		if (format.equals("numberquad"))   		newFormat = new NumberQuadField();
		else
		if (format.equals("numberint"))   		newFormat = new NumberIntField();
		else
		if (format.equals("button"))         	newFormat = new ButtonField();		
		else
		if (format.equals("buttons"))        	newFormat = new ButtonsField();
		else
		if (format.equals("buttonson"))      	newFormat = new ButtonsOnField();
		else
		if (format.equals("radio"))          	newFormat = new RadioField();
		else
		if (format.equals("checkbox"))       	newFormat = new CheckboxField();
		else
		if (format.equals("combobox"))       	newFormat = new ComboboxField();
		else
		if (format.equals("comboboxhot"))    	newFormat = new ComboboxHotField();
		else
		if (format.equals("comboboxfill"))   	newFormat = new ComboboxFillField();
		else
		if (format.equals("comboboxfillhot"))   newFormat = new ComboboxFillHotField();
		else
		if (format.equals("comboboxfillhot"))   newFormat = new ComboboxFillHotField();
		else
		if (format.equals("info"))           	newFormat = new InfoField();
		else
		if (format.equals("infoask"))        	newFormat = new InfoAskField();
		else
		if (format.equals("slider"))         	newFormat = new SliderField();
		else
		if (format.equals("indicator"))      	newFormat = new IndicatorField();
		else
		if (format.equals("indicatornum"))   	newFormat = new IndicatorNumericField();
		else
		if (format.equals("updater"))        	newFormat = new UpdaterField();
		else
		if (format.equals("color"))        		newFormat = new ColorField();
		else
		if (format.equals("selector"))       	newFormat = new SelectorField();
		else
		if (format.equals("multi"))       		newFormat = new MultiField();
		else
		if (format.equals("separator"))			newFormat = new SeparatorField();
		else
		if (format.equals("set"))     			newFormat = new SetField();
		
		else {
			// An unknown format prints a message and gives null, so callers must check the result.
			System.out.println("Could not find "+format);
			return null;
		}
		newFormat.name = name;
		// A null page becomes "", so pname and getPage never see null.
		newFormat.page = page==null?"":page;
		if (newFormat.read != null)
			System.out.println("Already initialized");
	
		List<String> paramsList = new ArrayList<String>();
		
		// Parse the device configuration file into parts
		for (String paramName :  definition.split("[\n]")) {
			paramName=paramName.trim();  // Remove LF and space
			String s = paramName;
			boolean found = false;
			if (s.length()>0 && s.charAt(0) == ':' && s.matches(":[a-zA-Z0-9]+:.*")) {   // Valid tag
				int pos = s.indexOf(':', 1);
				int lPos = s.indexOf(' ');			
				if (pos > 0 && (lPos > pos || lPos < 0)) { // Found valid tag
					found = true;
					String tag = s.substring(0,pos+1);
					String param = s.substring(pos+1).trim();
					tag = validTag(tag);
					// A repeated tag replaces the earlier value, so the last occurrence wins.
					if (tag != null)
						newFormat.tags.put(tag,param);
					else {
						// An unknown tag only prints a warning, and its line is dropped instead of
						// going to the parameter list.
						System.out.println("Device: "+name);
						System.out.println("WARNING unknown tag on line: "+s);
					}
				}
			}
			// Non-tag lines, blank ones included, keep their order for parseParamsList.
			if (!found)
				paramsList.add(paramName); 
		}
		// Now all tags has been collected in tags table
		newFormat.parseParamsList(paramsList);
		return newFormat;
	}

	private static List<CheckboxField> allCheckboxWithName(List<SetupFormats> list,String name, String page) {
		// Gives the checkbox fields whose name and page both match exactly, in list order, or an
		// empty list.
		List<CheckboxField> all = new ArrayList<CheckboxField>();
		for (SetupFormats  ob : list) {
			if (ob instanceof SetupFormats.CheckboxField) {
				if (ob.getName().equals(name))
					if (ob.getPage().equals(page))
						all.add((CheckboxField)ob);
			}
		}
	return all;
	}
	
	private static List<InfoField> allInfoWithName(List<SetupFormats> list,String name, String page) {
		// Same exact name and page match as allCheckboxWithName, but for info fields.
		List<InfoField> all = new ArrayList<InfoField>();
		for (SetupFormats  ob : list) {
			if (ob instanceof SetupFormats.InfoField) {
				if (ob.getName().equals(name))
					if (ob.getPage().equals(page))
						all.add((InfoField)ob);
			}
		}
	return all;
	}
	
	private static List<IndicatorField> allIndicatorWithName(List<SetupFormats> list,String name, String page) {
		// Same exact name and page match, for indicator fields.
		List<IndicatorField> all = new ArrayList<IndicatorField>();
		for (SetupFormats  ob : list) {
			if (ob instanceof SetupFormats.IndicatorField) {
				if (ob.getName().equals(name))
					if (ob.getPage().equals(page))
						all.add((IndicatorField)ob);
			}
		}
	return all;
	}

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
					form.setHelpText(name, read, write);
				}
				@Override
				public void focusLost(FocusEvent e) {
					// Recolor the field once editing leaves it
					validateTextField(setting.textField);
				}
			});
			setting.textField.addFocusListener(new NumberFieldFocusListener(this));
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

/*
 * Defines setup items that tie SCPI read and write commands to Swing widgets on a device setup
 * form, with base state shared by every item. An item is set up from its parameter list through
 * parseParamsList, then copied for a device with getClone and copyValues. addGridBag builds its
 * widgets, and it must run before syncValue, isValid, the collect methods or the button handler,
 * because those use the widgets. syncValue reads the device into the fields and currentValue. The
 * Set button checks the fields, writes them through write, then calls requestSync to read them
 * back. setStateVar puts the current values into script variables, and collectEnable with
 * collectWrite gathers the write text instead of the button sending it.
 */

    /**
     * Holds one numeric input: the text before it, its unit, an inclusive min and max range, and
     * the text field that addGridBag creates later.
     */
    static class NumberSetting {
        String label; // Label
        String unit;  // Unit
        double min;   // Min value
        double max;   // Max value
        JTextField textField;
        
        /**
         * Two-value form: the entry's label becomes the unit and its two values become min and
         * max, so label stays unset here.
         */
        protected void parse(LabelDualValue ld) {
            unit = ld.label;
            min = StringUtil.parseDoubleEE(ld.value1);
            max = StringUtil.parseDoubleEE(ld.value2);
        }
        /**
         * Three-value form: same as the dual overload, with value3 also giving the text shown
         * before the field.
         */
        protected void parse(LabelTripleValue ld) {
            unit = ld.label;
            min = StringUtil.parseDoubleEE(ld.value1);
            max = StringUtil.parseDoubleEE(ld.value2);
            label = ld.value3;
        }
    };
    
    /**
     * Dual numeric input
     */
    public static class NumberDualField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numberdual";
        /**
         * Two independent inputs, filled from the first two labelValues entries by
         * parseParamsList.
         */
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        /**
         * Stays null until addGridBag runs, which is how collectEnable tells that the widgets
         * exist.
         */
        JButton setButton = null;
        /**
         * Hold the last numbers read by syncValue or sent by localWrite.
         */
        double last1 = 0;
        double last2 = 0;
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Builds a new instance and takes this item's configuration, so every device gets its
            // own widget set from one parsed model.
            NumberDualField nf = new NumberDualField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            // The base copy runs first so the shared fields are in place before the subclass
            // fields are taken.
            super.copyValues(model, newDeviceInterface);
            // The NumberSetting objects are assigned by reference, so the model and its clones
            // share the same instances, and a textField created by one clone's addGridBag is seen
            // by all of them.
            setting1 = ((NumberDualField)model).setting1;
            setting2 = ((NumberDualField)model).setting2;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
            // super must run first because it fills labelValues, which is read here; at least two
            // entries are needed, and the first two set the two inputs.
            super.parseParamsList(paramsList);
            setting1.parse(labelValues.get(0));
            setting2.parse(labelValues.get(1));
        }

        @Override
        public int getColumns() {
            // Eight grid columns: name, label 1, field 1, unit 1, label 2, field 2, unit 2 and the
            // button.
            return 8;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            // Running column index; each component on the row takes n and then moves it on by one,
            // so the six items after the name land in columns 1 to 6.
            int n = 0;
            this.form = form;
            JLabel label = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            /* Label 1 */
            label = new FontAdjust.FontLabel(setting1.label.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            // The third argument differs per field (0 here, 1 for the second field), so each field
            // can get its own :textwidth: value, with 6 as the fallback.
            setting1.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 0));
            setting1.textField.setToolTipText(getTag(":tip:"));
            // Focusing either field shows this item's help text, its name and its read and write
            // commands, on the parent form.
            setting1.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            setting1.textField.addFocusListener(new NumberDualFieldFirstFocusListener(this));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting1.textField, c);
            
            label = new FontAdjust.FontLabel(setting1.unit.replace('_',' '));
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            panel.add(label, c);

            /* Label 2 */
            label = new FontAdjust.FontLabel(setting2.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            setting2.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 1));
            setting2.textField.setToolTipText(getTag(":tip:"));
            setting2.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            setting2.textField.addFocusListener(new NumberDualFieldSecondFocusListener(this));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting2.textField, c);
            
            label = new FontAdjust.FontLabel(setting2.unit.replace('_',' '));
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            panel.add(label, c);
            
            // The button caption comes from the :buttontext: tag, defaulting to Set, and a :color:
            // tag can replace the background it would otherwise keep.
            setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button goes in the last column of the form rather than column n, so it lines up
            // with other rows; with maxColumns 8 it is column 7.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            // All components use row inRow, so the item takes up exactly one grid row.
            return 1;
        }

        @Override
        protected void setStateVar(Script script) {
            // Publishes the two values as separate script variables by appending 1 and 2 to the
            // name, for example Volt gives Volt1 and Volt2.
            setScriptValue(script, name+"1", currentValue);
            setScriptValue(script, name+"2", currentValue2);
        }
        
        @Override
        public void syncValue() {
            // Nothing happens when no read command is set up, and the fields keep what they show.
            if(read.isValid()) {
                List<Double> v = read.readNumbers();
                // The reply is used only when it holds exactly two numbers and neither is NaN; a
                // short, long or unparsable reply leaves the fields, currentValue and last values
                // as they were.
                if(v.size()==2 && !Double.isNaN(v.get(0)) && !Double.isNaN(v.get(1))) {
                    currentValue = v.get(0);
                    currentValue2 = v.get(1);
                    last1 = v.get(0);
                    last2 = v.get(1);
                    // The first argument of formatDouble is the field index, 0 or 1, so each field
                    // is formatted with its own setting.
                    setting1.textField.setText(formatDouble(0, v.get(0)));
                    setting2.textField.setText(formatDouble(1, v.get(1)));
                }
            }
       }
        
        @Override 
        public boolean collectEnable() {
            // Before addGridBag has run there is no button, so collect mode is refused with false.
            if(setButton!=null) {
                // Turns on collecting for the write command, then greys out the button and shows
                // an X icon in place of its text so the user sees it will not send on its own.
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
            // The collected buffer is cleared first so that the returned text holds only what
            // localWrite adds in this call.
            write.clearCollect();
            localWrite();
            return write.getCollected();
        }
        
        @Override
        public boolean isValid() {
            // Both fields are always checked, with no early return, so every bad field is marked
            // at once and the result is their logical AND.
            boolean valid = true;
            double v1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            // The range is inclusive: with min 0 and max 30, 30 passes and 30.5 fails; text that
            // does not parse gives NaN, and NaN also fails.
            if(Double.isNaN(v1) || v1 < setting1.min || v1 > setting1.max) {
                setting1.textField.setBackground(Support.colorScheme.errorBackground);
                valid = false;
            } else {
                setting1.textField.setBackground(Support.colorScheme.textBackground);
            }
            double v2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            if(Double.isNaN(v2) || v2 < setting2.min || v2 > setting2.max) {
                valid = false;
                setting2.textField.setBackground(Support.colorScheme.errorBackground);
            } else {
                setting2.textField.setBackground(Support.colorScheme.textBackground);
            }
            return valid;
        }
        
        private void localWrite() {
            // Reparses the field text instead of using currentValue, so what is sent is what the
            // user typed, not the last value read.
            last1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            last2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            List<String> list = new ArrayList<>();
            // Double.toString always writes a decimal form, so typing 5 sends 5.0.
            list.add(Double.toString(last1));
            list.add(Double.toString(last2));
            // The values are joined with the :txdelimiter: tag, a single space by default, so 5
            // and 0.1 become the two items 5.0 and 0.1 with a space between them.
            write.write(list, getTag(":txdelimiter:", " "));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // A write happens only when both fields are in range; after writing, requestSync asks
            // for a read-back so the fields show the device's actual values.
            if(isValid()) {
                localWrite();
                requestSync();
            }
        }
    }

    /**
     * Tripple numeric input
     */
    public static class NumberTripleField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numbertriple";
        /**
         * Three inputs, set from the first three labelValues entries.
         */
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        NumberSetting setting3 = new NumberSetting();

        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Same cloning pattern as the dual field, giving a fresh instance that shares the
            // parsed NumberSetting objects with the model.
            NumberTripleField nf = new NumberTripleField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            setting1 = ((NumberTripleField)model).setting1;
            setting2 = ((NumberTripleField)model).setting2;
            setting3 = ((NumberTripleField)model).setting3;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
            super.parseParamsList(paramsList);
            // Three labelValues entries are needed here, one for each input.
            setting1.parse(labelValues.get(0));
            setting2.parse(labelValues.get(1));
            setting3.parse(labelValues.get(2));
        }

        @Override
        public int getColumns() {
            // Eight columns: name, then label and field for each of the three inputs, which is
            // seven, then the button in the last column; there are no unit labels here.
            return 8;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            // Column counter as in the dual field; the three label and field pairs fill columns 1
            // to 6.
            int n = 0;
            this.form = form;
            JLabel label = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            label.setToolTipText(getTag(":tip:"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            /* Label 1 */
            label = new FontAdjust.FontLabel(setting1.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);

            setting1.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 0));
            setting1.textField.setToolTipText(getTag(":tip:"));
            setting1.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            setting1.textField.addFocusListener(new NumberTripleFieldFirstFocusListener(this));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting1.textField, c);
            
            label = new FontAdjust.FontLabel(setting2.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            setting2.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 1));
            setting2.textField.setToolTipText(getTag(":tip:"));
            setting2.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            setting2.textField.addFocusListener(new NumberTripleFieldSecondFocusListener(this));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting2.textField, c);
            
            label = new FontAdjust.FontLabel(setting3.label.replace('_',' ') + ":");
            adjustLabelFormat(label);
            label.setToolTipText(getTag(":tip:"));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(label, c);
            
            // Index 2 lets the third field have its own :textwidth: value.
            setting3.textField = new Support.MyTextField(getTagInt(":textwidth:", 6, 2));
            setting3.textField.setToolTipText(getTag(":tip:"));
            setting3.textField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            setting3.textField.addFocusListener(new NumberTripleFieldThirdFocusListener(this));
            c = new GridBagConstraints();
            c.gridx = n++; c.gridy = inRow; c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setting3.textField, c);

            // The button is kept only in this local variable, with no field for it, unlike the
            // dual version.
            JButton setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button is placed in the form's last column whatever n has reached.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            return 1;
        }
        
        @Override
        protected void setStateVar(Script script) {
            // Exposes the three values as name1, name2 and name3.
            setScriptValue(script, name+"1", currentValue);
            setScriptValue(script, name+"2", currentValue2);
            setScriptValue(script, name+"3", currentValue3);
        }
        
        @Override
        public void syncValue() {
            if(read.isValid()) {
                List<Double> v = read.readNumbers();
                // All three numbers must be there and not NaN, or the reply is ignored and the
                // fields are left alone.
                if(v.size()==3 && !Double.isNaN(v.get(0)) && !Double.isNaN(v.get(1)) && !Double.isNaN(v.get(2))) {
                    currentValue = v.get(0);
                    currentValue2 = v.get(1);
                    currentValue3 = v.get(2);
                    // Uses StringUtil.formatDoubleEE directly, with no per-field index, and the
                    // dual field's last1 and last2 have no matching values here.
                    setting1.textField.setText(StringUtil.formatDoubleEE(v.get(0)));
                    setting2.textField.setText(StringUtil.formatDoubleEE(v.get(1)));
                    setting3.textField.setText(StringUtil.formatDoubleEE(v.get(2)));
                }
            }
       }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Each field is checked on its own so every bad one turns red, and update records
            // whether all of them passed.
            boolean update = true;
            double v1 = StringUtil.parseDoubleEE(setting1.textField.getText());
            // Same inclusive range test as the dual field: NaN or a value outside min and max
            // fails.
            if(Double.isNaN(v1) || v1 < setting1.min || v1 > setting1.max) {
                setting1.textField.setBackground(Support.colorScheme.errorBackground);
                update = false;
            }
            double v2 = StringUtil.parseDoubleEE(setting2.textField.getText());
            if(Double.isNaN(v2) || v2 < setting2.min || v2 > setting2.max) {
                update = false;
                setting2.textField.setBackground(Support.colorScheme.errorBackground);
            }
            double v3 = StringUtil.parseDoubleEE(setting3.textField.getText());
            if(Double.isNaN(v3) || v3 < setting3.min || v3 > setting3.max) {
                update = false;
                setting3.textField.setBackground(Support.colorScheme.errorBackground);
            }
            // The normal backgrounds come back only when all three pass in the same press, so a
            // field marked red stays red until then.
            if(update) {
                setting1.textField.setBackground(Support.colorScheme.textBackground);
                setting2.textField.setBackground(Support.colorScheme.textBackground);
                setting3.textField.setBackground(Support.colorScheme.textBackground);
                List<String> list = new ArrayList<>();
                // The already parsed values are sent through Double.toString, so 12 is sent as
                // 12.0.
                list.add(Double.toString(v1));
                list.add(Double.toString(v2));
                list.add(Double.toString(v3));
                write.write(list, getTag(":txdelimiter:", " "));
                // Reads the values back after writing so the fields show what the device accepted.
                requestSync();
            }
        }
    }
    
    /**
     * Quad numeric input
     */
    public static class NumberQuadField extends FieldWithLabelTriplelValue implements ActionListener {
        final static String typeName = "numberquad";
        NumberSetting setting1 = new NumberSetting();
        NumberSetting setting2 = new NumberSetting();
        NumberSetting setting3 = new NumberSetting();
        NumberSetting setting4 = new NumberSetting();
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            NumberQuadField nf = new NumberQuadField();
            nf.copyValues(this, di);
            return nf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            // Shares the model's four NumberSetting objects by reference, like the other numeric
            // fields.
            setting1 = ((NumberQuadField)model).setting1;
            setting2 = ((NumberQuadField)model).setting2;
            setting3 = ((NumberQuadField)model).setting3;
            setting4 = ((NumberQuadField)model).setting4;
        }

        @Override
        protected void parseParamsList(List<String> paramsList) {
        }

        @Override
        public int getColumns() {
            return 5;
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            this.form = form;
            return 1;
        }

        @Override
        public void syncValue() {}

        @Override
        public void actionPerformed(ActionEvent e) {}
    }

    /**
     * Plain text box
     */
    public static class TextField extends SetupFormats implements ActionListener {
        final static String typeName = "text";
        /**
         * Set in addGridBag; setEnable and setVisible use these components without a null check.
         */
        protected JButton setButton;
        protected JLabel nameLabel;
        protected JTextField inputTextField = null;
        /**
         * Trimmed text last read from or written to the device, used to tell whether the field has
         * been edited.
         */
        protected String lastValue = "";
        /**
         * Length limit for the trimmed text, 1000 unless the first parameter gives another value.
         */
        protected int maxTextLength = 1000;
        
        @Override
        public SetupFormats getClone(DeviceInterface di) {
            // Makes a new instance that takes this item's base configuration and length limit.
            TextField tf = new TextField();
            tf.copyValues(this, di);
            return tf;
        }

        @Override
        protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
            super.copyValues(model, newDeviceInterface);
            // Only the length limit is carried over; lastValue and the widgets start fresh in each
            // clone.
            maxTextLength = ((TextField)model).maxTextLength;
        }
        
        @Override
        protected void parseParamsList(List<String> paramsList) {
            // An empty parameter list keeps the default limit of 1000.
            if(paramsList.size()>0) {
                maxTextLength = StringUtil.parseInt(paramsList.get(0));
            }
        }
        
        @Override
        public int getColumns() {
            // At least three columns: name label, text field and button.
            return 3;
        }
        
        protected boolean validateTextField(JTextField t) {
            // Checks the item's own input field with its text trimmed, so spaces at the ends count
            // neither toward the limit nor as an edit.
            String s = inputTextField.getText().trim();
            // Text longer than maxTextLength is marked red and rejected; with a limit of 10, an
            // 11-character entry fails.
            if(s!=null && s.length()>maxTextLength) {
                inputTextField.setBackground(Support.colorScheme.errorBackground);
                return false;
            }
            // Accepted text is shown with the changed background when it differs from lastValue:
            // with lastValue abc, typing abcd shows changed, while abc with a trailing space shows
            // normal.
            inputTextField.setBackground(s.equals(lastValue) ? Support.colorScheme.textBackground : Support.colorScheme.changedBackground);
            return true;
        }
        
        @Override
        protected boolean isEnabled() {
            // Reports false before addGridBag has made the field.
            return inputTextField == null ? false : inputTextField.isEnabled();
        }
        
        @Override
        protected boolean isVisible() {
            return inputTextField == null ? false : inputTextField.isVisible();
        }
        
        @Override
        protected void setEnable(boolean yes) {
            // Needs addGridBag to have run first; the button is switched along with the field so a
            // disabled item cannot be sent.
            inputTextField.setEnabled(yes);
            setButton.setEnabled(yes);
        }
        
        @Override
        protected void setVisible(boolean yes) {
            // Hides or shows the whole row: label, field and button.
            inputTextField.setVisible(yes);
            setButton.setVisible(yes);
            nameLabel.setVisible(yes);
        }
        
        @Override
        public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
            this.form = form;
            // Underscores in the name show as spaces, so Set_Point reads Set Point.
            nameLabel = new FontAdjust.FontLabel(name.replace('_',' ') + ":");
            nameLabel.setToolTipText(getTag(":tip:"));
            setBGColor(nameLabel);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0; c.gridy = inRow; c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            c.weighty = 1;
            panel.add(nameLabel, c);
            
            // Width comes from the :textwidth: tag, 6 columns by default.
            inputTextField = new Support.MyTextField(getTagInt(":textwidth:", 6));
            inputTextField.setToolTipText(getTag(":tip:"));
            setBGColor(inputTextField);
            inputTextField.addFocusListener(new FocusAdapter() {
                public void	focusGained(FocusEvent e) {
                    form.setHelpText(name, read, write);
                }
            });
            inputTextField.addFocusListener(new TextFieldFocusListener(this));
            c = new GridBagConstraints();
            // The field starts in column 1 and spans maxColumns minus 2 columns, ending just
            // before the button; with maxColumns 8 it covers columns 1 to 6.
            c.gridx = 1; c.gridy = inRow; c.gridwidth = maxColumns-2; c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(inputTextField, c);

            setButton = new FontAdjust.FontButton(getTag(":buttontext:", "Set")); 
            setButton.setToolTipText(getTag(":tip:"));
            setButton.addActionListener(this);
            setButton.setBackground(getTagColor(":color:", setButton.getBackground()));
            c = new GridBagConstraints();
            // The button takes the last column, 7 when maxColumns is 8.
            c.gridx = maxColumns -1;
            c.gridy = inRow;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(2, 2, 2, 2);
            panel.add(setButton, c);
            
            return 1;
        }
        
        @Override
        public void syncValue() {
            // Without a valid read command the field keeps its current text.
            if(read.isValid()) {
                // A null reply leaves the field and lastValue unchanged.
                String s = read.writeRead();
                if(s!=null) {
                    inputTextField.setText(StringUtil.unQuote(s));
                    // lastValue is taken from the field after unquoting, so the later validation
                    // matches it and shows the normal background.
                    lastValue = inputTextField.getText();
                    validateTextField(inputTextField);
                }
            }
        }
        
        @Override 
        public boolean collectEnable() {
            // Collect mode is possible only once the button exists; the button is then disabled
            // and shows an X icon in place of its text.
            if(setButton!=null) {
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
            // Clears the buffer so that only this item's write is returned.
            write.clearCollect();
            localWrite();
            return write.getCollected();
        }
        
        @Override
        protected void setStateVar(Script script) {
            // A single variable named exactly after the item, holding the text last sent.
            setScriptValue(script, name, currentValue);
        }
        
        private void localWrite() {
            // Trims the text before sending and stores the same string as lastValue and
            // currentValue, so the field counts as unchanged and scripts see what was written.
            lastValue = inputTextField.getText().trim();
            currentValue = lastValue;
            // The text is sent as it is, with no quotes added; TextQField overrides the button
            // and collect paths to add them.
            write.write(lastValue);
        }
        
        @Override
        public boolean isValid() {
            return validateTextField(inputTextField);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Text over the length limit blocks the write; otherwise the text is sent and then
            // read back.
            if(isValid()) {
                localWrite();
                requestSync();
                // Validates again so the colour reflects the new lastValue; text that was just
                // sent compares equal and shows the normal background.
                validateTextField(inputTextField);
            }
        }
    }

/*
 * Defines the field types of a device setup page, each of which builds its Swing controls into one
 * GridBagLayout row and links them to a read and a write SCPICommand. addGridBag places the
 * controls and stores the form. A user action sends the value bound to that control through write
 * and then calls requestSync. syncValue reads the device through read and updates the control and
 * currentValue, which setStateVar passes to a script. getClone creates a new instance of the same
 * type and fills it through copyValues. Most fields compare readings as numbers unless the
 * ":string:" tag is present.
 */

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
				slider.removeChangeListener(this);
				slider.setValue(v);
				slider.addChangeListener(this);
			}
		}
		
		@Override
		public void stateChanged(ChangeEvent e) {
			if (slider.getValueIsAdjusting()) return;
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
			checkBox.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					form.setHelpText(name, read, write);
				}
			});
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
			this.unit = ((InfoField)model).unit.replace('_',' ');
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
			this.unit = ((InfoAskField)model).unit.replace('_',' ');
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
			if (timer != null) timer.stop();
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
			combobox.addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
					form.setHelpText(name, read, write);
				}
			});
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
			control.setText((prefix.length() > 0 ? prefix + " " : "") + this.value + (postfix.length() > 0 ? " " + postfix : ""));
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
			textField = new FontAdjust.FontTextField(sf.getTagInt(":textwidth:", 6, index)); // :textwidth: gives the width of this control's text field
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
					if (getTagInt(":textwidth:", 6, n - 2) > 6) {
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

/*
 * Builds setup-dialog widgets that talk to a device through SCPI read and write commands.
 * ComboboxFillHotField fills a combo box from a device query, writes the chosen item and reselects
 * whatever the device reports. SetField is a button that gathers the write strings of the named
 * controls into one write, then asks each of them to resync. SeparatorField only draws a line in
 * one of several styles. Each type is built from a model by getClone and copyValues, which carry
 * over the values that parseParamsList produced, and it is placed in a GridBag panel by
 * addGridBag.
 */

  /** Field that updates its combo box with values read from device. */
  public static class ComboboxFillHotField extends FieldWithLabelValue implements ActionListener {
    static final String typeName = "comboboxfillhot";
    
    private JComboBox<String> combobox = null;
    private JLabel label = null;
    private String askCommand = "";
    
    /**
     * Starts true so that combo box events are ignored until addGridBag has finished building the
     * widget; it is set true again while syncValue refills and reselects.
     */
    private boolean updating = true;
    
    public ComboboxFillHotField() { }

    @Override
    public SetupFormats getClone(DeviceInterface di) { ComboboxFillHotField nf=new ComboboxFillHotField(); nf.copyValues(this, di); return nf; }

    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // Process "askCommand" lines
      StringBuilder sb = new StringBuilder();
      for(String s: paramsList) {
        if(sb.length()>0) sb.append(";");
        sb.append(s);
      }
      askCommand = sb.toString();
    }
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      askCommand = ((ComboboxFillHotField)model).askCommand;
    }
    @Override
    public int getColumns() { return 2; }

    /**
     * Clears the list and refills it from the device's reply to askCommand. Callers set updating
     * first, so the events fired by clearing and adding are ignored by actionPerformed.
     */
    protected void updateContents() {
      combobox.removeAllItems();      
      String line = write.writeReadDirect(askCommand);
      List<String> items=new ArrayList<String>();
      // A reply without quotes is split on any run of commas, semicolons or spaces, so "1,2; 3"
      // gives 1, 2, 3. A reply with quotes gives one item per quoted span, and anything between
      // the spans is dropped.
      if(!line.contains("\"")) {
        // Search for delimeters        
        for(String s:line.split("[,; ]+")) items.add(s);        
      } else {
        // Search for quotes
        int j=0;
        // Traced on the reply "A","B": i=0 and j=2 give A, the next search starts at 3, then i=4
        // and j=6 give B. The loop stops when no opening quote is found or its closing quote is
        // missing.
        for(int i=0;(i=line.indexOf("\"", i))>=0 && (j=line.indexOf("\"", i+1))>0; i=j+1) {
          items.add(line.substring(i+1,j));
        }
      }
      for(String s:items) combobox.addItem(s);
    }
    protected JComboBox<String> getComboBox() {
      // The listener is added only after the first fill, so the items added here cannot trigger a
      // write.
      combobox = new FontAdjust.FontComboBox<String>();
      combobox.setMaximumRowCount(20); 
      updateContents();
      combobox.setToolTipText(getTag(":tip:")); 
      combobox.addActionListener(this);
      return combobox;
    }

    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
      updating = true;
      try {
        this.form = form;
        label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
        label.setToolTipText(getTag(":tip:"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = inRow;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(2, 2, 2, 2);
        c.weighty = 1.0;
        panel.add(label, c);

        combobox = getComboBox();
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = inRow;
        // The combo box takes every column after the label; for example, maxColumns 4 gives a
        // width of 3. With two or fewer columns it takes one cell.
        c.gridwidth = maxColumns>2 ? maxColumns - 1 : 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 2, 2, 2);
        panel.add(combobox, c);
      } finally {
        updating = false;
      } 
      return 1;
    }
    @Override
    protected void setEnable(boolean yes) { combobox.setEnabled(yes); }
    
    @Override
    protected void setVisible(boolean yes) { combobox.setVisible(yes); label.setVisible(yes); }
    
    

    @Override
    public void actionPerformed(ActionEvent e) {
      if(updating) return;
      // The selected text itself is passed to the write command and kept as currentValue. A resync
      // is then requested so that related widgets pick up the change.
      String cmd = (String)combobox.getSelectedItem();
      if(cmd.length()>0 && !updating) {
        currentValue = cmd;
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
      if(!read.isValid()) return;
      updating = true;
      updateContents();
      try {
        // Set combo box item to be the item which matches read string. If none matches, choose first item
        String v = read.writeRead();
        boolean found = false;
        for(int i=0;i<combobox.getItemCount();i++) {
          if(v.equals(combobox.getItemAt(i))) {
            currentValue = v;
            combobox.setSelectedItem(v);
            found = true;
          }
        }
        if(!found) { 
          combobox.setSelectedIndex(0);
          currentValue = combobox.getSelectedItem();
        }
      } finally {
        updating = false;
      }
    }
    @Override
    public void syncValue(String name) { 
      if(name.equals(this.name)) syncValue();
    }
  }
    
  /** Set command button. Writes several SetupFormats to device with one button click */
  public static class SetField extends SetupFormats implements ActionListener  {
    static final String typeName = "set";
    protected JButton setButton;
    protected JLabel nameLabel;
    protected List<String> controls = new ArrayList<String>();
    protected String delimeter = "";
    
    @Override
    public SetupFormats getClone(DeviceInterface di) { SetField sf=new SetField(); sf.copyValues(this, di); return sf; }
    
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      controls.addAll(((SetField)model).controls);          
      delimeter = ((SetField)model).delimeter;
    }
    
    
    /**
     * The first parameter is a list of control names separated by commas, semicolons or spaces.
     * The optional second parameter is trimmed, has its escapes decoded by
     * StringUtil.decodeEscape, and is placed after every collected command.
     */
    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // Process controls names
      if(paramsList.size() > 0) {
        // Scan controls to be read
        for(String s : paramsList.get(0).split("[,; ]+")) {
          controls.add(s);
        }
      }
      // Process delimeter
      if(paramsList.size() > 1) {
        String s = paramsList.get(1).trim();
        delimeter = StringUtil.decodeEscape(s);
      }
    }
    
    @Override
    public int getColumns() { return 3; }    
    protected boolean validateTextField(JTextField f) {      
      return true;
    }      
    @Override
    protected void setEnable(boolean yes) { setButton.setEnabled(yes); }
    @Override
    protected void setVisible(boolean yes) { setButton.setVisible(yes); nameLabel.setVisible(yes);}

    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
      this.form = form;
      
      nameLabel = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
      nameLabel.setToolTipText(getTag(":tip:"));
      setBGColor(nameLabel);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = inRow;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(2, 2, 2, 2);
      c.weighty = 1.0;
      panel.add(nameLabel, c);      
      
      setButton = new FontAdjust.FontButton(getTag(":buttontext:","Set"));      
      setButton.setToolTipText(getTag(":tip:"));
      setButton.addActionListener(this);
      setButton.setBackground(getTagColor(":color:", setButton.getBackground()));

      c = new GridBagConstraints();
      // The button is placed in the last column. A column left empty between the label and the
      // button keeps it lined up with the other fields.
      c.gridx = maxColumns-1;
      c.gridy = inRow;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);
      panel.add(setButton, c);

      return 1; 
    } 
   
    /**
     * Calls collectEnable on every listed control that is currently visible and enabled.
     */
    public void initControls() {
       for(SetupFormats m : getSetupFormats()) {
         m.collectEnable(); 
       }
    }

    /**
     * Keeps the order of the names in controls, then the order returned by getControls. Hidden or
     * disabled controls are left out, so they are neither written nor resynced.
     */
    private List<SetupFormats> getSetupFormats() {
      List<SetupFormats> setupFormats = new ArrayList<SetupFormats>();
      for(String n : controls) {
        for(SetupFormats m : getControls(n)) {
          if(m.isVisible() && m.isEnabled())
            setupFormats.add(m);
        }
      }
      return setupFormats;
    }

    public void syncValuexxx() 
    {
      if(!read.isValid()) return;
      read.writeRead();
    }
    
    /**
     * If any selected control fails isValid, nothing is written. Otherwise every command string is
     * followed by the delimiter, including the last, so "VOLT 1" and "CURR 2" with ";" give "VOLT
     * 1;CURR 2;". This is sent as one write, and only when it is non-empty.
     */
    public void localWrite() {
      // Collect all items and send write(s) 
      List<SetupFormats> setupFormats = getSetupFormats();
      // Check values
      for(SetupFormats m : setupFormats)  if(!m.isValid()) return;
      
      StringBuilder sb = new StringBuilder();        
      for(SetupFormats m : setupFormats) {
        sb.append(m.collectWrite());
        sb.append(delimeter); // Add delimeter between different set commands
      }        
      if(sb.length() > 0) write.write(sb.toString());
      // Request syncronization of all corresponding widgets 
      boolean clearCache = true;
      // Only the first sync request passes clearCache true, so the cache is cleared once for the
      // whole group rather than once per control.
      for(SetupFormats m : setupFormats) {
        m.requestSync(clearCache); clearCache = false;
      }
    }
    
    @Override
    protected void setStateVar(Script script) {
      // Fields are handled in the sub field objects
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      localWrite();
    }
  }


//-------------------------- Separator line --------------------------------


  public static class SeparatorField extends SetupFormats {
    static final String typeName = "separator";
    private SeparatorPanel spanel = null;
    private int percent = 100; 
    private int weight = 2;
    private SeparatorLineStyle style;
    
    {
      style = SeparatorLineStyle.Solid;
    }
    @SuppressWarnings("serial")
    private class SeparatorPanel extends JPanel {
      /**
       * Set by addGridBag from the ":color:" tag, with the system window-text colour as the
       * default.
       */
      Color color;
      SeparatorPanel() {}
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);        
        int w = this.getWidth();
        int h = this.getHeight();
        switch(style) {
        case Solid: {
          // dw is the total margin left out by percent and is split equally on both sides. For
          // example, w=200 and percent=80 give dw=40, so the bar is drawn from x=20 with width
          // 160.
          int dw = w*(100-percent)/100; 
          g.setColor(color);
          g.fillRect(dw/2,h/2,w-dw,weight);
        } break;
        case Dual: {
          int dw = w*(100-percent)/100; 
          // For Dual, parseParamsList has multiplied weight by 4, so ww is the thickness of each
          // line again. The two bars sit one ww apart and are centred on h/2.
          int ww = weight/4; 
          g.setColor(color);
          g.fillRect(dw/2,(h-ww-ww-ww)/2,w-dw,ww);          
          g.fillRect(dw/2,(h+ww)/2,w-dw,ww);          
        } break;
        case DashedShort: {
          // Here dw is the margin on each side. For example, w=200 and percent=80 give dw=20 and
          // dx=8, so 8-pixel dashes start every 16 pixels from x=20 while x0 is below 179.
          int dw = w*(100-percent)/200; 
          int x0 = dw;
          int dx = (w-dw*2)/20; // 20 dashes in window
          // Keeps dashes at least 5 pixels long on narrow panels.
          if(dx<5) dx=5; 
          g.setColor(color);
          while(x0 < (w - dw - 1)) { 
            g.fillRect(x0,h/2,dx,weight); 
            x0 += dx*2;
          };
        } break;
        case DashedLong: {
          int dw = w*(100-percent)/200; 
          int x0 = dw;
          int dx = (w-dw*2)/5; // 5 dashes in window
          if(dx<5) dx=5; 
          g.setColor(color);
          while(x0 < (w - dw - 1)) { 
            g.fillRect(x0,2,dx,weight); 
            x0 += dx*2;
          };
        } break;
        case Sunken: {
          int dw = w*(100-percent)/200; 
          // A darker line above a brighter one gives the engraved look; Raised uses the same two
          // lines in the reverse order.
          g.setColor(this.getBackground().darker());
          g.drawLine(dw,h/2,w-dw,h/2);          
          g.setColor(this.getBackground().brighter());
          g.drawLine(dw,h/2+1,w-dw,h/2+1);
        } break;
        case Raised: {
          int dw = w*(100-percent)/200; 
          g.setColor(this.getBackground().brighter());
          g.drawLine(dw,h/2,w-dw,h/2);          
          g.setColor(this.getBackground().darker());
          g.drawLine(dw,h/2+1,w-dw,h/2+1);
        } break;
        default:
          break;
        } // switch(style)
      }
    };


    @Override
    public SetupFormats getClone(DeviceInterface di) { SeparatorField sf=new SeparatorField(); sf.copyValues(this, di); return sf; }
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      weight = ((SeparatorField)model).weight;
      percent = ((SeparatorField)model).percent;
      style = ((SeparatorField)model).style;
    }


    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = inRow;
      // A gridwidth this large makes the separator span every column of the row.
      c.gridwidth = 999; // span the whole row
      c.anchor = GridBagConstraints.CENTER; 
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);
      c.weighty = 1.0;

      spanel = new SeparatorPanel();
      spanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));     
      spanel.color = getTagColor(":color:", SystemColor.windowText);
      // The preferred height leaves 4 pixels above the line weight. With Dual it uses the weight
      // after it was multiplied by 4.
      spanel.setPreferredSize(new Dimension(30,weight+4));  
      panel.add(spanel, c);
      return 1;
    }

    @Override
    public int getColumns() { return 1; }

    /**
     * Matches the style name without regard to case; an unknown name falls back to Solid.
     */
    private SeparatorLineStyle getStyle(String s) { 
      for(SeparatorLineStyle sls:SeparatorLineStyle.values()) {
        if(sls.name().equalsIgnoreCase(s)) return sls;        
      }
      return SeparatorLineStyle.Solid;
    }

    /** Parameters: weight, percent, style */
    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // The first parameter must hold at least a weight and a percent separated by spaces, or the
      // defaults (2, 100, Solid) stay. Weight is clamped to 1..10 and percent to 5..100. Sunken
      // and Raised then force weight 2, and Dual multiplies it by 4, so "3 80 dual" gives weight
      // 12.
      if(paramsList.size()==0) return;
      String[] ss = paramsList.get(0).trim().split("[ ]+");
      if(ss.length < 2) return;
      
      weight = (int)StringUtil.parseDoubleEE(ss[0]);
      if(weight<1) weight=1;
      if(weight>10) weight=10;
      percent = (int)StringUtil.parseDoubleEE(ss[1]);
      if(percent<5) percent=5;
      if(percent>100) percent=100;
      if(ss.length>=3) style = getStyle(ss[2]);
      if(style==SeparatorLineStyle.Sunken || style==SeparatorLineStyle.Raised) weight=2;
      if(style==SeparatorLineStyle.Dual) weight*=4;
    }

  }
}
