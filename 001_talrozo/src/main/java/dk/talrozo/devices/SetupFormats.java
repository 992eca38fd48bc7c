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
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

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
}
