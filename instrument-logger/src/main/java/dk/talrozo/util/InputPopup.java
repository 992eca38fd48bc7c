/*
 * Builds Swing input dialogs whose fields are prefilled from Var variables and, when the dialog is
 * confirmed, written back to them, plus static helpers for message, question and progress popups.
 * Callers queue Item subclasses with the add methods and then call show, which lays out each item
 * on its own GridBagLayout row and blocks until the modal dialog is hidden. Every item keeps an ok
 * flag that its parse step updates, and setEnable enables the confirming buttons only while all
 * flags are true. Pressing a confirming button runs setVar on every item. The static popups share
 * static fields for the progress bar and the last question answer.
 */
package dk.talrozo.util;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * InputPopup is a class that creates a popup dialog box with elements
 * for thorough user input. For details on the different inputs see the
 * individual addNnnn methods.
 * 
 * It supports the following features:
 * 
 * 	- Message/description
 * 	- Variable (Var) to read or write value from. Variable name set in the "varName" property
 * 	- Default value read from the Var
 * 	- Background color will be light red if value is not valid
 *  - Minimum and maximum settings (are set, shown i normal background)
 *  - Tool tip
 *  - Color chooser
 *  - File load/save
 *  - Buttons
 */
public class InputPopup {

	/**
	 * Shared by every instance. labelFont is applied to labels, buttons, radio buttons and the
	 * colour text field; textFont is applied to text fields, combo boxes, lists and the file
	 * chooser. While a font is null, Swing's default font is left in place.
	 */
	private static Font textFont=null;
	private static Font labelFont=null;
	/**
	 * When set, replaces the icons that showPopup copies from the owner window.
	 */
	private static Image windowIcon=null;
	
	/**
	 * Holds the most recently created input dialog; showPopup sets it before laying out the items.
	 */
	JDialog dialog=null;
	/**
	 * Static, so only one progress popup is tracked at a time: showProgressPopupAsync hides and
	 * replaces the previous one, and showProgressSetPosition always acts on the latest.
	 */
	static JDialog progressDialog=null;
	static JProgressBar progressBar=null;
	static Timer progressTimer=null;
	
	private String title="";
	/**
	 * Items in the order they were added, which is also their GridBagLayout row order.
	 */
	private List<Item> items=null;
	/**
	 * Hand-off between show on a non-EDT thread and the event dispatch thread: show blocks on take
	 * until a "closed" token is put here. The capacity of three bounds how many tokens can pile
	 * up.
	 */
	private BlockingQueue<String> done=null;
	/**
	 * Only read in getVar; while true, double variables are formatted with
	 * StringUtil.formatDoubleEE instead of asString.
	 */
	private boolean useSI=true;
	/**
	 * Background for text fields whose content fails validation; normalBackground is restored once
	 * the content parses.
	 */
	private Color errorBackground = ColorUtil.blend(Color.white,Color.red,0.5);
	private Color normalBackground = Color.white;
	/**
	 * Variable scope that items read defaults from and write results into; the constructor
	 * replaces null with Var.gl.
	 */
	private Var varBase=null;
	
	/**
	 * Set global font for everything that is not already set (text item, label, button)
	 * @param labelFont
	 * @param textFont
	 */
	public static void setFont(Font labelFont, Font textFont) {
		// Only fonts set before show is called take effect, because each item reads these fields
		// while it is laid out.
		InputPopup.labelFont=labelFont;
		InputPopup.textFont=textFont;
	}

	/**
	 * Set global icon to show im window
	 * @param icon
	 */
	public static void setIcon(Image icon) {
		InputPopup.windowIcon=icon;
	}
	
	/**
	 * Base class for the items to be layed out in the popup.
	 */
	private abstract class Item {
		protected String message="";
		protected String varName="";
		protected String tip="";
		/**
		 * True while the item holds an acceptable value; setEnable combines the flags of all items
		 * to decide whether the confirming buttons are enabled.
		 */
		protected boolean ok=false; 
		
		public Item(String message, String varName, String tip) {
			this.message=message;
			this.varName=varName;
			this.tip=tip;
		}
		
		/**
		 * Adds the item's components to row line of the GridBagLayout panel; column 0 normally
		 * holds the label and column 1 the input.
		 */
		public abstract void layout(JPanel panel, int line);
		/**
		 * Reads the component state into the item's value and recomputes ok; several
		 * implementations also call setEnable.
		 */
		public abstract void parse();
		/**
		 * Writes the item's value to varName in varBase; runs for every item when a confirming
		 * button is pressed.
		 */
		public abstract void setVar();

		/**
		 * Get the current value of the named variable or empty string if not there.
		 * @return variable value as a string
		 */
		public String getVar() {
			// A null or empty varName yields an empty string, so the field starts blank.
			if (varName!=null&&varName.length()!=0) {
				// The local scope is searched first. When it is not the global scope, the global
				// one is tried as a fallback, so a global value can prefill a dialog bound to a
				// local scope.
				Var v=varBase.find(varName);
				if (v==null && varBase!=Var.gl) {
					v=Var.gl.find(varName);
				}
				// Doubles go through formatDoubleEE while useSI is set; every other value, arrays
				// included, goes through asString.
				if (v!=null && useSI && v.isDouble())
					return StringUtil.formatDoubleEE(v.asDouble(),false);
				else
					return v==null ? "" : v.asString();
			} else {
				return "";
			}
		}
	}

	/* **********************************************************************************************************
	 * Number item
	 */
	private class NumberItem extends BaseTextItem {
		/**
		 * Inclusive bounds checked by parse; value is replaced only when the entered number falls
		 * inside them.
		 */
		protected double min=0.0;
		protected double max=0.0;
		protected double value=0.0;
		
		public NumberItem(String message, String varName, double min, double max, String tip) {
			super(message,varName,tip);
			this.min=min;
			this.max=max;
		}
		
		@Override
		protected int textLength() {
			return 8;
		}
		
		@Override
		public void parse() {
			// Cleared first, so a parse exception or an out-of-range number leaves the item
			// invalid while value keeps the last accepted number.
			ok=false;
			try {
				double v=StringUtil.parseDoubleEE(field.getText());
				// Both ends are inclusive: with min 0 and max 10, an entry of 10 is accepted and
				// 10.5 is not.
				if (v>=min && v<=max) {
					ok=true;
					value=v;
				}
			}
			catch (Exception e) {
				ok=false;
			}
			setEnable();
		}
		
		@Override
		public void setVar() {
			// Reparses the current text, so content typed without a following Enter, Tab or focus
			// loss is validated before it is stored.
			valueChanged();
			if (ok) {
				if (varName!=null && varName.length()>0) {
					// getCreate creates the variable in varBase when it is missing, so the result
					// lands in the dialog's scope even when the default came from the global
					// fallback in getVar.
					varBase.getCreate(varName).set(value);
				}
			}
		}
		
		/**
		 * Recolours the field as well as recomputing ok, which plain parse does not do.
		 */
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}

	/* **********************************************************************************************************
	 * Number list item
	 */
	private class NumberListItem extends BaseTextItem {
		protected double min=0.0;
		protected double max=0.0;
		/**
		 * Holds every parsed number, out-of-range ones included; ok tells whether the whole list
		 * is usable.
		 */
		protected List<Double> values=null;
		
		public NumberListItem(String message, String varName, double min, double max, String tip) {
			super(message,varName,tip);
			this.min=min;
			this.max=max;
		}
		
		@Override
		protected int textLength() {
			return 20;
		}
		
		@Override
		public String getVar() {
			// Unlike Item.getVar, this searches only varBase, with no global fallback.
			Var v = (varName!=null&&varName.length()>0) ? varBase.find(varName) : null;
			// Array elements are joined with single spaces so parse can read the text back: an
			// array of 1, 2 and 3 shows as "1 2 3".
			if (v!=null && v.isArray()) {
				StringBuilder sb=new StringBuilder();
				for (int i=0; i<v.getSize(); i++) {
					Var vv = v.get(i);
					if (sb.length()>0)
						sb.append(" ");
					sb.append(useSI&&vv.isDouble() ? StringUtil.formatDoubleEE(vv.asDouble(), false) : vv.asString());
				}
				return sb.toString();
			} else if (v!=null && useSI && v.isDouble())
				return StringUtil.formatDoubleEE(v.asDouble(),false);
			else
				return v==null ? "" : v.asString();
		}
		
		@Override 
		public void parse() {
			// Starts valid and is cleared by any bad element, so one failing token invalidates the
			// whole list.
			ok=true;
			values=new ArrayList<>();
			try {
				// Runs of spaces and semicolons separate entries, so "1; 2  3" splits into "1",
				// "2" and "3". Trimming first keeps leading spaces from producing an empty first
				// token. An empty field still produces one empty token, which goes to the parser.
				for (String s : field.getText().trim().split("[ ;]+")) {
					double v=StringUtil.parseDoubleEE(s);
					// The NaN test is needed because NaN compares false with both min and max and
					// would otherwise pass the range check.
					if (v<min || v>max || Double.isNaN(v))
						ok=false;
					values.add(v);
				}
			}
			catch (Exception e) {
				ok=false;
			}
			setEnable();
		}
		
		@Override
		public void setVar() {
			if (ok) {
				if (varName!=null && varName.length()>0) {
					// The parsed values are copied into a new array Var, which replaces the
					// variable's content.
					Var v = Var.createArray();
					for (Double d : values) {
						v.addVar(Var.createValue(d.doubleValue()));
					}
					varBase.getCreate(varName).set(v);
				}
			}
		}

		
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}

	/* **********************************************************************************************************
	 * Number Int item
	 */
	private class NumberIntItem extends BaseTextItem {
		/**
		 * Inclusive long bounds; a parseLong result outside them leaves ok false.
		 */
		protected long min=0;
		protected long max=0;
		protected long value=0;
		
		public NumberIntItem(String message, String varName, long min, long max, String tip) {
			super(message,varName,tip);
			this.min=min;
			this.max=max;
		}
		
		@Override
		protected int textLength() {
			return 6;
		}
		
		@Override
		public void parse() {
			ok=false;
			try {
				// The whole field text goes to StringUtil.parseLong, and any exception it throws
				// counts as invalid input.
				long v=StringUtil.parseLong(field.getText());
				if (v>=min && v<=max) {
					ok=true;
					value=v;
				}
			}
			catch (Exception e) {
				ok=false;
			}
			setEnable();
		}
		
		@Override
		public void setVar() {
			// Same reparse as in the floating-point item, so the latest text is what gets stored.
			valueChanged();
			if (ok) {
				if (varName!=null && varName.length()>0) {
					varBase.getCreate(varName).set(value);
				}
			}
		}
		
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}

	/* **********************************************************************************************************
	 * Number Int list item
	 */
	private class NumberIntListItem extends BaseTextItem {
		protected long min=0;
		protected long max=0;
		protected List<Long> values=null;
		
		public NumberIntListItem(String message, String varName, long min, long max, String tip) {
			super(message,varName,tip);
			this.min=min;
			this.max=max;
		}
		
		@Override
		protected int textLength() {
			return 20;
		}
		
		@Override
		public String getVar() {
			// Searches varBase only. Array elements are rendered with asLong and joined by spaces,
			// so the result can be read back by parse.
			Var v = (varName!=null&&varName.length()>0) ? varBase.find(varName) : null;
			if (v!=null) {
				if (v.isArray() ) {
					StringBuilder sb=new StringBuilder();
					for (int i=0; i<v.getSize(); i++) {
						if (sb.length()>0)
							sb.append(" ");
						sb.append(v.get(i).asLong());
					}
					return sb.toString();
				} else {
					return v==null ? "" : Long.toString(v.asLong());
				}
			}
			else
				return "";
		}
		
		@Override 
		public void parse() {
			ok=true;
			values=new ArrayList<>();
			try {
				// Same separators as the double list: spaces and semicolons, in any mix or run.
				for (String s : field.getText().trim().split("[ ;]+")) {
					long v=StringUtil.parseLong(s);
					if (v<min || v>max)
						ok=false;
					values.add(v);
				}
			}
			catch (Exception e) {
				ok=false;
			}
			setEnable();
		}
		
		@Override
		public void setVar() {
			// Reparses first, so the values list matches the field at the moment of storing.
			valueChanged();
			if (ok) {
				if (varName!=null && varName.length()>0) {
					Var v = Var.createArray();
					for (Long l : values) {
						v.addVar(Var.createValue((long)l));
					}
					varBase.getCreate(varName).set(v);
				}
			}
		}
		
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}

	/* **********************************************************************************************************
	 * Base Text item - used by text, filename and number
	 */
	private abstract class BaseTextItem extends Item {
		/**
		 * Created in layout and read by parse and valueChanged, so those must not run before
		 * layout.
		 */
		protected JTextField field=null;
		
		public BaseTextItem(String message, String varName, String tip) {
			super(message,varName,tip);
		}

		/**
		 * Visible width of the text field in columns; subclasses override it for each kind of
		 * input.
		 */
		protected int textLength() {
			return 6;
		}
		
		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			c=new GridBagConstraints();
			// textLength sets the field's width in columns but does not limit how many characters
			// can be typed.
			field=new JTextField(textLength());
			if (textFont!=null)
				field.setFont(textFont);
			field.setText(getVar());
			// Only non-empty defaults are parsed, so an empty field keeps ok at its initial false
			// and shows the normal background until the user edits it.
			if (field.getText().length()>0)
				parse();
			// Selecting the prefilled text lets typing replace the default at once.
			field.selectAll();
			field.setToolTipText(tip);
			// Enter, focus loss and Tab each revalidate, so the colour and button state follow the
			// user from field to field.
			field.addActionListener(e->valueChanged());
			field.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}
				@Override
				public void focusLost(FocusEvent e) {
					valueChanged();
				}
			});
			field.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent evt) {
					if (evt.getKeyCode()==KeyEvent.VK_TAB) {
						valueChanged();
					}
				}
			});
			// The field spans columns 1 and 2 to line up with the wider rows of other item types.
			c.gridx=1;
			c.gridy=line;
			c.insets=new Insets(2,5,2,5);
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.gridwidth=2;
			panel.add(field,c);	
		}
		
		/**
		 * Default handler; subclasses that need the buttons updated also call setEnable.
		 */
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
		}
	}

	/* **********************************************************************************************************
	 * Button item
	 */
	private class ButtonItem extends Item {
		/**
		 * Null for a single button. When set, a second button with this text is added; it stores 0
		 * and closes without writing other items.
		 */
		protected String cancelText=null;
		/**
		 * Created in the constructor rather than in layout, so setEnable can enable or disable it
		 * before the row is laid out.
		 */
		protected JButton okButton=null;
		protected JButton cancelButton=null;
		/**
		 * Becomes 1 when the first button is pressed and 0 for the cancel button; setVar writes it
		 * to varName.
		 */
		protected int value=0;
		
		public ButtonItem(String message, String varName, String tip) {
			super(message,varName,tip);
			ok = true;
			okButton=new JButton(message);
		}

		public ButtonItem(String message, String varName, String cancelText, String tip) {
			super(message,varName,tip);
			this.cancelText=cancelText;
			ok = true;
			okButton=new JButton(message);
			// Stores the initial 0 at once, so the variable reads 0 if the dialog is dismissed
			// without either button being pressed.
			setVar();
		}
		
		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			// Both buttons go into a nested FlowLayout panel placed in column 1 of the row.
			JPanel gPanel=new JPanel();
			c.gridx=1;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(gPanel,c);	

			if (labelFont!=null)
				okButton.setFont(labelFont);
			okButton.setToolTipText(tip);
			okButton.addActionListener(e -> pressed(1));
			okButton.setFocusable(true);
			gPanel.add(okButton);
			if (cancelText!=null) {
				c=new GridBagConstraints();
				cancelButton=new JButton(cancelText);
				if (labelFont!=null)
					cancelButton.setFont(labelFont);
				cancelButton.setToolTipText(tip);
				cancelButton.addActionListener(e -> pressed(0));
				gPanel.add(cancelButton);
			}
		}
		
		/**
		 * Only the first button is affected, so the cancel button stays usable while inputs are
		 * invalid.
		 */
		void setEnabled(boolean b) {
			okButton.setEnabled(b);
		}
		
		/**
		 * The first button stores every item through setAllVar, including this item's value 1; the
		 * cancel button writes only this item's 0. Either way the window is then hidden, which
		 * lets the modal setVisible call in showPopup return.
		 */
		private void pressed(int i) {
			value=i;
			if (i!=0) {
				setAllVar();
			} else {
				setVar();
			}
			Window w = SwingUtilities.windowForComponent(okButton);
			w.setVisible(false);
		}
		
		@Override
		public void parse() {
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(value);
			}
		}
	}

	/* **********************************************************************************************************
	 * Label item
	 */
	private class LabelItem extends Item {
		public LabelItem(String message, String varName, String tip) {
			super(message,varName,tip);
			// A label holds no input, so it is valid from the start and never blocks the buttons.
			ok=true;
		}
		
		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message);
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.CENTER;
			c.weightx=1.0;
			c.weighty=1.0;
			// Spans both columns and is centred, so it reads as a heading between input rows.
			c.gridwidth=2;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
		}
		
		@Override
		public void parse() {
		}
		
		@Override
		public void setVar() {
		}
	}

	/* **********************************************************************************************************
	 * Color item
	 */
	private class ColorItem extends Item implements ActionListener, FocusListener {
		/**
		 * Colour parsed from the text field by ColorUtil.nameToColor; null while the text cannot
		 * be resolved.
		 */
		protected Color value=null;
		protected JTextField colorTextField=null;
		
		public ColorItem(String message, String varName, String tip) {
			super(message,varName,tip);
			// Starts invalid; the parse at the end of layout sets ok from the prefilled text.
			ok = false;
		}

		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			JPanel gPanel=new JPanel();
			c=new GridBagConstraints();
			c.gridx=1;
			c.gridy=line;
			c.anchor = GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(gPanel,c);	

			colorTextField=new JTextField(8);
			colorTextField.setText(getVar());
			colorTextField.setToolTipText(tip);
			colorTextField.addActionListener(this);
			colorTextField.addFocusListener(this);
			// The minimum size keeps the field visible when the GridBagLayout is squeezed.
			Dimension dim = new Dimension(60,20);
			colorTextField.setMinimumSize(dim);
			if (labelFont!=null)
				colorTextField.setFont(labelFont);
			colorTextField.setToolTipText(tip);
			gPanel.add(colorTextField);

			// The button shows one of the embedded images decoded by makeIcon.
			JButton button=new JButton(makeIcon(IconType.ColorWheel));
			button.setBorder(null);
			button.setToolTipText(tip);
			button.addActionListener(e -> buttonPressed());
			gPanel.add(button);
			
			// Parsing once the components exist validates the default and colours the field
			// straight away.
			parse();
		}

		private void buttonPressed() {
			Window ww = SwingUtilities.windowForComponent(colorTextField);
			// The chooser opens on the current colour; a null value lets it start from its own
			// default.
			Color c = JColorChooser.showDialog(ww,message,value);
			// A null result means the chooser was cancelled, so the text and value stay unchanged.
			if (c!=null) {
				value=c;
				// The picked colour is written back as text with ColorUtil.colorToName, so the
				// field and value agree.
				colorTextField.setText(ColorUtil.colorToName(value));
				colorTextField.setBackground(normalBackground);
				ok=true;
				setEnable();
			}
		}

		@Override
		public void parse() {
			try {
				// An exception from nameToColor counts the same as a null result: the item becomes
				// invalid and the field takes the error background.
				value=ColorUtil.nameToColor(colorTextField.getText().trim());
			} catch (Exception e) {
				value=null;
			}
			colorTextField.setBackground( value!=null ? normalBackground : errorBackground );
			ok=value!=null;
			setEnable();
		}
		
		@Override
		public void setVar() {
			if (ok) {
				if (varName!=null && varName.length()>0) {
					varBase.getCreate(varName).set(value);
				}
			}
		}

		@Override
		public void focusGained(FocusEvent arg0) {
		}

		/**
		 * Focus loss and Enter both reparse, so edits are validated when the user leaves or
		 * confirms the field.
		 */
		@Override
		public void focusLost(FocusEvent arg0) {
			parse();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			parse();
		}
	}
	
	/* **********************************************************************************************************
	 * File item
	 */
	private class FileItem extends Item {
		/**
		 * Directory the chooser opens in when no file is shown yet.
		 */
		protected String path=null;
		/**
		 * Single extension for the chooser filter; dots are removed before use.
		 */
		protected String ext=null;
		/**
		 * Canonical path of the chosen file; stays empty until a file is picked in this dialog.
		 */
		protected String value="";
		/**
		 * True selects a load dialog, which accepts only existing files; false selects a save
		 * dialog, which asks before overwriting.
		 */
		protected boolean load=false;
		/**
		 * Shows the current path and also supplies the chooser's starting file.
		 */
		protected JLabel pathLabel=null;
		 
		public FileItem(String message, String varName, String path, String ext, boolean load, String tip) {
			super(message,varName,tip);
			this.path =path;
			this.ext = ext;
			this.load = load;
			ok = false;
		}

		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			JPanel gPanel=new JPanel();
			c=new GridBagConstraints();
			c.gridx=1;
			c.gridy=line;
			c.anchor = GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(gPanel,c);	

			JButton button=new JButton(makeIcon(load ? IconType.FileLoad : IconType.FileSave));
			button.setBorder(null);
			button.setToolTipText(tip);
			button.addActionListener(e -> buttonPressed());
			gPanel.add(button);

			// The label shows the variable's current value, but only buttonPressed sets value, so
			// ok stays false until a file is chosen here.
			pathLabel=new JLabel(getVar());
			pathLabel.setToolTipText(tip);
			if (labelFont!=null)
				pathLabel.setFont(labelFont);
			gPanel.add(pathLabel);
			
			ok = value!=null && value.length()>0;
		}

		private void buttonPressed() {
			try {
				JFileChooser fc = new JFileChooser();
				if (textFont!=null)
					fc.setFont(textFont);
				
				// A path already in the label preselects that file; otherwise the chooser starts
				// in path when one was given.
				String fname = pathLabel.getText();
				if (fname!=null && fname.length()>0)
					fc.setSelectedFile(new File(fname));
				else if (path!=null && path.length()>0)
					fc.setCurrentDirectory(new File(path));
				if (ext!=null && ext.length()>0) {
					// ".csv" becomes "csv", used both as the filter's description and as its
					// accepted extension; the stripped text is stored back in ext.
					ext=ext.replace(".", "");
					fc.setFileFilter(new FileNameExtensionFilter(ext, ext)); 
				}
				
				// Reset so that only an approved choice in the dialogs below can change value.
				fname=null;
				Window ww = SwingUtilities.windowForComponent(pathLabel);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY); 
				if (load) {
					fc.setFileSelectionMode(JFileChooser.FILES_ONLY); 
					if (fc.showDialog(ww, "Load file")==JFileChooser.APPROVE_OPTION) {
						// On load, a name typed for a file that does not exist is ignored and the
						// previous value is kept.
						if (fc.getSelectedFile().exists())
							fname = fc.getSelectedFile().getCanonicalPath();
					}
				} else {
					// The save chooser repeats until a result is settled. Approving a new file, or
					// confirming an overwrite with Yes, accepts it. No on the overwrite question
					// reopens the chooser. Cancel on either dialog leaves value unchanged.
					boolean done=false;
					do {
						if (fc.showDialog(ww, "Save file")==JFileChooser.APPROVE_OPTION) {
							if (fc.getSelectedFile().exists()) {
								int opt = JOptionPane.showConfirmDialog(ww,"File exists, overwrite?","File exists",JOptionPane.YES_NO_CANCEL_OPTION);
								if (opt==JOptionPane.YES_OPTION) {
									fname = fc.getSelectedFile().getCanonicalPath();
									done = true;
								} else if (opt==JOptionPane.CANCEL_OPTION) {
									done = true;
								}
							} else {
								fname = fc.getSelectedFile().getCanonicalPath();
								done = true;
							}
						} else {
							done = true;
						}
					} while (!done);
				}
				
				// Repacking lets the dialog grow to fit a longer path in the label.
				if (fname!=null) {
					value =fname;
					pathLabel.setText(value);
					ww.pack();
				}
				ok=value!=null && value.length()>0;
				setEnable();
			} catch (IOException e) {
				ok=false;
				e.printStackTrace(System.out);
			}
		}
		
		@Override
		public void parse() {
		}
		
		@Override
		public void setVar() {
			if (ok) {
				if (varName!=null && varName.length()>0) {
					varBase.getCreate(varName).set(value);
				}
			}
		}
	}
	
	/* **********************************************************************************************************
	 * Combobox item
	 */
	private class ComboboxItem extends Item {
		/**
		 * Entries in display order; the first one stays selected when the variable's value is not
		 * among them.
		 */
		protected List<String> selections=null;
		protected JComboBox<String> combobox=null;
		protected String value="";

		public ComboboxItem(String message, String varName, List<String> selections, String tip) {
			super(message,varName,tip);
			this.selections=selections;
			// A combo box with entries always has a selection, so the item starts valid.
			ok = true;
		}

		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			c=new GridBagConstraints();
			combobox=new JComboBox<String>();
			if (textFont!=null)
				combobox.setFont(textFont);
			for (String s : selections)
				combobox.addItem(s);
			combobox.setMaximumRowCount(30);
			// In a non-editable combo box, a value that is not in the list leaves the current
			// selection unchanged, so an unknown default falls back to the first entry.
			combobox.setSelectedItem(getVar());
			combobox.setToolTipText(tip);
			// The listener is attached after the default is selected, so prefilling does not
			// trigger valueChanged.
			combobox.addActionListener(e -> valueChanged());
			c.gridx=1;
			c.gridy=line;
			c.insets=new Insets(2,5,2,5);
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.gridwidth=2;
			panel.add(combobox,c);	

			parse();
		}
		
		private void valueChanged() {
			parse();
			setEnable();
		}
		
		@Override
		public void parse() {
			// The selected entry's text is what setVar stores.
			value=(String)combobox.getSelectedItem();
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(value);
			}
		}
	}
	
	/* **********************************************************************************************************
	 * List item
	 */
	private class ListItem extends Item {
		protected List<String> selections=null;
		protected JList<String> list=null;
		protected String value="";
		/**
		 * Number of rows the scroll pane is sized to show.
		 */
		protected int lines; 

		public ListItem(String message, String varName, List<String> selections, int lines, String tip) {
			super(message,varName,tip);
			this.selections=selections;
			this.lines=lines;
			ok = true;
		}

		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			c=new GridBagConstraints();
			list=new JList<String>(selections.toArray(new String[0]));
			// Single selection, so value is one entry's text, or null when nothing is selected.
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if (textFont!=null)
				list.setFont(textFont);
			// Selects the variable's current value and scrolls to it when it is in the list.
			list.setSelectedValue(getVar(),true);
			list.setToolTipText(tip);
			list.addListSelectionListener(e -> valueChanged());
			c.gridx=1;
			c.gridy=line;
			c.insets=new Insets(2,5,2,5);
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1.0;
			// A zero vertical weight keeps the fixed-size scroll pane from taking extra height.
			c.weighty=0.0;
			c.gridwidth=2;
			// The longest entry, padded with 'W' to at least eight characters, is measured to set
			// the width: "abc" is measured as "abcWWWWW".
			String ss="";
			for (String s : selections) {
				if (s.length()>ss.length())
					ss=s;
			}
			while (ss.length()<8)
				ss=ss+"W";

			Rectangle2D r=panel.getFontMetrics(list.getFont()).getStringBounds(ss, panel.getGraphics());
			JScrollPane scrollPane = new JScrollPane(list);
			Dimension dim = new Dimension((int)(r.getWidth()*1.2)+10,(int)(r.getHeight()*1.2*lines+5));
			// Minimum, maximum and preferred sizes are all fixed, so the layout keeps the list at
			// the computed size.
			scrollPane.setMinimumSize(dim);
			scrollPane.setSize(dim);
			scrollPane.setMaximumSize(dim);
			scrollPane.setPreferredSize(dim);
			panel.add(scrollPane,c);	

			parse();
		}
		
		private void valueChanged() {
			parse();
			setEnable();
		}
		
		@Override
		public void parse() {
			value=list.getSelectedValue();
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(value);
			}
		}
	}
	
	/* **********************************************************************************************************
	 * Checkbox item
	 */
	private class CheckboxItem extends Item {
		protected JCheckBox checkbox=null;
		/**
		 * The checkbox state, which setVar writes to varName.
		 */
		protected Boolean value=false;
		
		public CheckboxItem(String message, String varName, String tip) {
			super(message,varName,tip);
			ok=true;
		}
		
		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			checkbox=new JCheckBox();
			// The variable's text is parsed as an integer and any positive result checks the box;
			// text that fails to parse leaves it unchecked.
			int i=0;
			try {
				i=StringUtil.parseInt(getVar());
			} catch (Exception e) {
				i=0;
			}
			value=i>0;
			checkbox.setSelected(value);
			checkbox.addActionListener(e -> valueChanged());
			checkbox.setToolTipText(tip);
			c=new GridBagConstraints();
			c.gridx=1;
			c.gridy=line;
			c.insets=new Insets(2,5,2,5);
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.gridwidth=2;
			panel.add(checkbox,c);	
		}
		
		private void valueChanged() {
			parse();
			// Every checkbox state is acceptable, so the item is always valid after a change.
			ok=true;
			setEnable();
		}
		
		@Override
		public void parse() {
			value=checkbox.isSelected();
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(value);
			}
		}
	}
	
	/* **********************************************************************************************************
	 * Radiobutton item
	 */
	private class RadioItem extends Item implements ActionListener {
		/**
		 * One radio button per entry, laid out left to right; each button's action command is its
		 * own text.
		 */
		protected List<String> selections=null;
		protected String value="";

		public RadioItem(String message, String varName, List<String> selections, String tip) {
			super(message,varName,tip);
			this.selections=selections;
			// Stays invalid until the default matches an entry or the user clicks a button, so the
			// confirming buttons stay disabled until a choice exists.
			ok = false;
		}

		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			JLabel label=new JLabel(message+":");
			if (labelFont!=null)
				label.setFont(labelFont);
			label.setToolTipText(tip);
			c.gridx=0;
			c.gridy=line;
			c.anchor = GridBagConstraints.EAST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			panel.add(label,c);	
			
			c=new GridBagConstraints();
			JPanel rPanel=new JPanel();
			String sel=getVar();
			// The group keeps at most one button selected.
			ButtonGroup bg=new ButtonGroup();
			for (String s : selections) {
				JRadioButton rb=new JRadioButton(s);
				if (labelFont!=null)
					rb.setFont(labelFont);
				bg.add(rb);
				rb.setActionCommand(s);
				rb.setToolTipText(tip);
				rb.addActionListener(this);
				rPanel.add(rb);
				// Matching against the variable's text is exact and case-sensitive.
				if (s.equals(sel)) {
					ok=true;
					value=s;
					rb.setSelected(true);
				}
			}
			c.gridx=1;
			c.gridy=line;
			c.insets=new Insets(2,5,2,5);
			c.anchor=GridBagConstraints.WEST;
			c.weightx=1.0;
			c.weighty=1.0;
			c.gridwidth=2;
			panel.add(rPanel,c);	

			parse();
		}
		
		@Override
		public void parse() {
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(value);
			}
		}

		/**
		 * Clicking any button makes its text the value and makes the item valid.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			value=e.getActionCommand();
			ok=true;
			setEnable();
		}
	}
	
	/* **********************************************************************************************************
	 * Text item
	 */
	private class TextItem extends BaseTextItem {
		protected String value="";
		/**
		 * Longest accepted text; textLength also uses it, capped at 30 columns, as the visible
		 * width.
		 */
		protected int maxLength=0;
		
		public TextItem(String message, String varName, int maxLength, String tip) {
			super(message,varName,tip);
			this.maxLength=maxLength;
		}
		
		@Override
		protected int textLength() {
			// For maxLength 10 the field is 10 columns wide; for 100 it is 30.
			return maxLength<30 ? maxLength : 30;
		}

		@Override
		public void parse() {
			String v=field.getText();
			// Text longer than maxLength marks the item invalid and keeps the last accepted value:
			// with maxLength 5, "hello" is accepted and "hello!" is not.
			ok=v.length()<=maxLength;
			if (ok)
				value=v;
			setEnable();
		}
		
		@Override
		public void setVar() {
			valueChanged();
			if (ok) {
				if (varName!=null && varName.length()>0) {
					varBase.getCreate(varName).set(value);
				}
			}
		}
		
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}
	
	/* **********************************************************************************************************
	 * Filename item
	 */
	private class FilenameItem extends BaseTextItem {
		/**
		 * Trimmed text of the field, replaced only when FileUtil.isFilenameValid accepts it.
		 */
		protected String value="";
		
		public FilenameItem(String message, String varName, String tip) {
			super(message,varName,tip);
		}
		
		@Override
		protected int textLength() {
				return 30;
		}

		@Override
		public void parse() {
			String v=field.getText().trim();
			// The trimmed text is what gets checked, so surrounding spaces neither invalidate the
			// entry nor end up in the stored name.
			ok= FileUtil.isFilenameValid(v);
			if (ok) 
				value = v;
			
			setEnable();
		}
		
		@Override
		public void setVar() {
			valueChanged();
			if (ok) {
				if (varName!=null && varName.length()>0) {
					varBase.getCreate(varName).set(value);
				}
			}
		}
		
		@Override
		public void valueChanged() {
			parse();
			field.setBackground( ok ? normalBackground : errorBackground );
			setEnable();
		}
	}
	
	/* **********************************************************************************************************
	 * Image item
	 */
	public interface ImageViewerCallback {
		/**
		 * Called with the image list when the item's button is pressed; the implementation decides
		 * how the images are shown.
		 */
		void show(List<String>imageList);
	}
	
	/**
	 * Offers a button that hands a list of images to a callback and records whether it was used.
	 */
	private class ImageItem extends Item {
		/**
		 * Set once the callback has run; written to varName so callers can see whether the images
		 * were viewed.
		 */
		private boolean imagesViewed=false;
		private List<String> imageList=null;
		private ImageViewerCallback ivc=null;
		private JButton viewButton=null;
		
		public ImageItem(String message, String varName, List<String> imageList, String tip,ImageViewerCallback ivc) {
			super(message,varName,tip);
			this.imageList=imageList;
			this.ivc=ivc;
			// Viewing is optional, so the item never blocks the confirming buttons.
			ok=true;
		}
		
		@Override
		public void layout(JPanel panel, int line) {
			GridBagConstraints c=new GridBagConstraints();
			c.gridx=1;
			c.gridy=line;
			// Fills its cell in column 1, so the button stretches with the dialog.
			c.fill=GridBagConstraints.BOTH;
			c.weightx=1.0;
			c.weighty=1.0;
			c.insets=new Insets(2,5,2,5);
			viewButton=new JButton(message);
			if (labelFont!=null)
				viewButton.setFont(labelFont);
			viewButton.setToolTipText(tip);
			viewButton.addActionListener(e -> pressed(1));
			viewButton.setFocusable(true);
			panel.add(viewButton,c);
		}
		
		/**
		 * Without a callback the button does nothing and imagesViewed stays false.
		 */
		private void pressed(int n) {
			if (ivc!=null) {
				ivc.show(imageList);
				imagesViewed=true;
			}
		}
		
		@Override
		public void parse() {
		}
		
		@Override
		public void setVar() {
			if (varName!=null && varName.length()>0) {
				varBase.getCreate(varName).set(imagesViewed);
			}
		}
	}
	
	
	/* **********************************************************************************************************
	 * InputPopup constructor
	 */
	
	public InputPopup(Var varBase, String title) {
		this.title=title;
		// A null scope falls back to the global variables, so getVar and setVar never see a null
		// varBase.
		if (varBase==null)
			varBase=Var.gl;
		this.varBase=varBase;
		items=new ArrayList<>();
		// Created once per popup; show clears it before each display.
		done=new ArrayBlockingQueue<String>(3);
	}
	
	/* **********************************************************************************************************
	 * The rest of the API
	 */
	
	/**
	 *	Add a numeric input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param min minimum
	 * 	@param max maximum 
	 * 	@param tip tooltip text
	 */
	public void addNumberInput(String message, String varName, double min, double max, String tip) {
		items.add(new NumberItem(message,varName,min,max,tip));
	}

	/**
	 *	Add a text input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param maxLength max length of the text string 
	 * 	@param tip tooltip text
	 */
	public void addTextInput(String message, String varName, int maxLength, String tip) {
		items.add(new TextItem(message,varName,maxLength,tip));
	}
	
	/**
	 *	Add a filename input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param tip tooltip text
	 */
	public void addFilenameInput(String message, String varName, String tip) {
		items.add(new FilenameItem(message,varName,tip));
	}

	/**
	 *	Add a numeric input (int) item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param min minimum
	 * 	@param max maximum
	 * 	@param tip tooltip text
	 */
	public void addNumberIntInput(String message, String varName, long min, long max, String tip) {
		items.add(new NumberIntItem(message,varName,min,max,tip));
	}

	/**
	 *	Add a number list item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param min minimum
	 * 	@param max maximum
	 * 	@param tip tooltip text
	 */
	public void addNumberListInput(String message, String varName, double min, double max, String tip) {
		items.add(new NumberListItem(message,varName,min,max,tip));
	}

	/**
	 *	Add a integer number list item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param min minimum
	 * 	@param max maximum 
	 * 	@param tip tooltip text
	 */
	public void addNumberIntListInput(String message, String varName, long min, long max, String tip) {
		items.add(new NumberIntListItem(message,varName,min,max,tip));
	}

	/**
	 *	Add a combobox input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param selections list of possible values
	 * 	@param tip tooltip text
	 */
	public void addComboboxInput(String message, String varName, List<String> selections, String tip) {
		items.add(new ComboboxItem(message,varName,selections,tip));
	}
	
	/**
	 *	Add a list input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param selections list of possible values
	 * 	@param lines height (number of lines to show)
	 * 	@param tip tooltip text
	 */
	public void addListInput(String message, String varName, List<String> selections, int lines, String tip) {
		items.add(new ListItem(message,varName,selections,lines,tip));
	}
	
	/**
	 *	Add a radio button input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param selections list of possible values
	 * 	@param tip tooltip text
	 */
	public void addRadioInput(String message, String varName, List<String> selections, String tip) {
		items.add(new RadioItem(message,varName,selections,tip));
	}
	
	/**
	 *	Add a checkbox input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param tip tooltip text
	 */
	public void addCheckboxInput(String message, String varName, String tip) {
		items.add(new CheckboxItem(message,varName,tip));
	}
	
	/**
	 *	Add a text label
	 *	@param message label text
	 * 	@param varName var name - not used
	 * 	@param tip tooltip text
	 */
	public void addLabelInput(String message, String varName, String tip) {
		// The label item ignores varName and only shows text.
		items.add(new LabelItem(message,varName,tip));
	}

	/**
	 *	Add a file input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param path initial path 
	 * 	@param ext default extension
	 * 	@param load if true it is file load dialog else a save dialog
	 * 	@param tip tooltip text
	 */
	public void addFileInput(String message, String varName, String path, String ext, boolean load, String tip) {
		items.add(new FileItem(message,varName,path,ext,load,tip));
	}
	
	/**
	 *	Add a color input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param tip tooltip text
	 */
	public void addColorInput(String message, String varName, String tip) {
		items.add(new ColorItem(message,varName,tip));
	}

	/**
	 *	Add a button input item
	 *	@param message label text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param tip tooltip text
	 */
	public void addButton(String message, String varName, String tip) {
		items.add(new ButtonItem(message,varName,tip));
	}

	/**
	 *	Add two buttons
	 *	@param message ok button text
	 * 	@param varName var name, used for both reading default values and setting out var
	 * 	@param cancelMessage cancel button text
	 * 	@param tip tooltip text
	 */
	public void addButton(String message, String varName, String cancelMessage, String tip) {
		// The first button confirms and stores every item; the second stores 0 in varName and
		// closes.
		items.add(new ButtonItem(message,varName,cancelMessage,tip));
	}
	
	/**
	 *	Add an image that can be shown before parameter setting
	 *	@param message label text
	 * 	@param varName var name, set to whether the images were viewed
	 * 	@param imageList list of image files passed to the viewer
	 * 	@param tip tooltip text
	 * @param ivc presentation function
	 */
	public void addImage(String message, String varName, List<String> imageList, String tip,ImageViewerCallback ivc) {
		items.add(new ImageItem(message,varName,imageList,tip,ivc));
	}
	
	/**
	 *	Check if all items have valid values and if so enable all buttons
	 */
	protected void setEnable() {
		// While any item's ok is false, every button item's first button is disabled; cancel
		// buttons are not touched.
		boolean ok=true;
		for (Item item : items)
			if (!item.ok)
				ok = false;
		for (Item item : items)
			if (item instanceof ButtonItem)
				((ButtonItem)item).setEnabled(ok);
	}

	/**
	 * Asks every item to store its value; items whose setVar checks ok skip the write while
	 * invalid and leave the variable unchanged.
	 */
	protected void setAllVar() {
		for (Item item : items)
			item.setVar();
	}


	/**
	 * Create the dialog, set it visible and wait for user input
	 */
	private void showPopup(Window w, int x, int y) {
		// The dialog is owned by w, which may be null.
		JDialog dialog=new JDialog(w, title);
		this.dialog = dialog;
		// The owner's icons are copied first and then replaced by windowIcon when one is set.
		if (w!=null)
			dialog.setIconImages(w.getIconImages());
		if (windowIcon!=null)
			dialog.setIconImage(windowIcon);
		if (labelFont!=null)
			dialog.setFont(labelFont);
		JPanel panel=new JPanel();
		panel.setLayout(new GridBagLayout());
		
		try {
			dialog.add(panel);
			int line=0;
			boolean buttons=false;
			// Each item gets its own row, numbered from 0 in the order the items were added.
			for (Item item : items) {
				item.layout(panel, line);
				if (item instanceof ButtonItem)
					buttons = true;
				line++;
			}
			// A dialog with no button item gets an "Ok" button, with no variable, on the next row
			// so it can still be confirmed. The button is appended to items so setEnable reaches
			// it.
			if (!buttons) { 
				Item item=new ButtonItem("Ok",null,null);
				item.layout(panel, line);
				items.add(item);
			}
			
			// A "closed" token is posted when the dialog is disposed, by the window system or
			// below once it is hidden.
			dialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					done.add("closed");
				}
			});
			// Document-modal, so setVisible(true) below blocks until the dialog is hidden,
			// normally by a button's pressed handler, while other documents stay usable.
			dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
			dialog.pack();
			// x and y are screen coordinates when there is no owner and offsets from the owner's
			// top-left corner otherwise.
			if (w==null)
				dialog.setLocation(x, y);
			else
				dialog.setLocation(w.getX()+x,w.getY()+y);
			setEnable();
			dialog.setVisible(true);
			dialog.dispose();
		} catch (Exception e) {
			// If layout fails, a token is posted so that a caller waiting in show is not left
			// blocked.
			done.add("closed");
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Create the dialog, set it visible and wait for user input
	 * @param w window to be related to or null for screen coordinates
	 * @param x offset from upper left corner of w
	 * @param y offset from upper left corner of w
	 */
	public void show(Window w, int x, int y) {
		// Tokens left from an earlier display would otherwise release the wait below at once.
		done.clear();
		// On the event dispatch thread, showPopup is called directly and the modal dialog blocks
		// until it is hidden.
		if (SwingUtilities.isEventDispatchThread()) {
			showPopup(w,x,y);
		} else {
			// From any other thread, the dialog is built on the event dispatch thread and its
			// "closed" token is posted once showPopup has disposed it; the take below keeps the
			// calling thread waiting until then.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			    	showPopup(w,x,y); 
			    }
			});
			// An interrupt ends the wait early without being reported, and show then returns to
			// the caller.
			try {
				done.take();
			} catch (InterruptedException e) {
			}
		}
	}
	
	
	/* **********************************************************************************************************
	 * Static (global) functions
	 */
	/**
	 * Icon type
	 *  - 0 : no icon
	 *  - 1 : info
	 *  - 2 : question
	 *  - 3 : warning
	 *  - 4 : error
	 */
	private static void showInfoPopup(Window w,String message, int icon) {
		// Icons 0 to 4 map to the JOptionPane message types; any other value keeps -1, which is
		// the value of JOptionPane.PLAIN_MESSAGE.
		int messageType=-1;
		switch (icon) {
			case 0: messageType = JOptionPane.PLAIN_MESSAGE;break;
			case 1: messageType = JOptionPane.INFORMATION_MESSAGE;break;
			case 2: messageType = JOptionPane.QUESTION_MESSAGE;break;
			case 3: messageType = JOptionPane.WARNING_MESSAGE;break;
			case 4: messageType = JOptionPane.ERROR_MESSAGE;break;
		}
		// showMessageDialog is modal, so this returns only after the user closes the message.
		JOptionPane.showMessageDialog(w,message,"Info",messageType);
	}

	/**
	 * Icon type
	 *  - 0 : no icon
	 *  - 1 : info
	 *  - 2 : question
	 *  - 3 : warning
	 *  - 4 : error
	 */
	private static void showInfoPopupAsync(Window w,String message, int icon, int timeout) {
		// Icon 0 or an unknown value leaves ic null, and the label then shows text only.
		Icon ic=null;
		switch (icon) {
			case 1: ic=UIManager.getIcon("OptionPane.informationIcon");break;
			case 2: ic=UIManager.getIcon("OptionPane.questionIcon");break;
			case 3: ic=UIManager.getIcon("OptionPane.warningIcon");break;
			case 4: ic=UIManager.getIcon("OptionPane.errorIcon");break;
		}
		JDialog dialog = new JDialog(w,"Info");
		dialog.setMinimumSize(new Dimension(260,120));
		// No modality is set, so the dialog is non-modal and the caller goes on at once;
		// NO_EXCLUDE leaves it subject to blocking by other modal dialogs.
		dialog.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
		dialog.setAlwaysOnTop(true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.setLayout(new BoxLayout(dialog.getContentPane(),BoxLayout.Y_AXIS));
		
		Timer timer=null;
		JProgressBar pb=null;
		AsyncActionCloser aac=null;
		// A positive timeout adds a progress bar that counts to 100. The timer ticks every
		// timeout/100 milliseconds (integer division), and the closer disposes the dialog after 101
		// ticks; for timeout 3000 that is a 30 ms tick and about 3 seconds in all.
		if (timeout>0) {
			pb=new JProgressBar();
			pb.setMaximum(100);
			
			dialog.add(pb);
			aac=new AsyncActionCloser(timer,dialog,pb);
			// The closer is created before the timer exists, so the timer is attached to it on the
			// next line.
			timer=new Timer(timeout/100,aac);
			// The closer must know the timer to stop it
			aac.timer=timer;
			timer.start();
		} 

		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		dialog.add(panel);
		JLabel label=new JLabel(message,ic,SwingUtilities.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
		panel.add(label);
		
		panel=new JPanel();
		JButton button=new JButton("OK");
		// Without a timeout, the closer has no timer and no bar, and only the OK button can close
		// the dialog. With a timeout, the same closer serves both, so pressing OK also stops the
		// timer.
		if (aac==null)
			aac=new AsyncActionCloser(timer,dialog,null);
		button.addActionListener(aac);
		panel.add(button);
		dialog.add(panel);
		
		dialog.pack();
		// After packing, the bar is pinned to the dialog's width and a height of 5 pixels so
		// BoxLayout does not stretch it.
		if (pb!=null) {
			Dimension d=new Dimension(dialog.getWidth(),5);
			pb.setMaximumSize(d);
			pb.setPreferredSize(d);
			pb.setSize(d);
		}
		// Centred horizontally over w, 50 pixels below its top edge; with no owner the dialog is
		// centred on the screen.
		if (w!=null)
			dialog.setLocation(w.getX()+(w.getWidth()-dialog.getWidth())/2,w.getY()+50);
		else
			dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * Show a progress popup without buttons
	 * @param w window for location
	 * @param message message to show
	 * @param maxCount maximum count, -1 if count is not known 
	 * @param timeout number of milliseconds without a position update before the popup closes, 0 or less for 5000
	 */
	private static void showProgressPopupAsync(Window w,String message, int maxCount, int timeout) {
		// An earlier progress popup whose timer is still running is stopped and disposed before the
		// new one replaces the shared static fields.
		if (progressTimer!=null) {
			progressTimer.stop();
			progressDialog.dispose();
			progressTimer=null;
		}
		
		progressDialog = new JDialog(w,"Progress");
		progressDialog.setMinimumSize(new Dimension(260,120));
		progressDialog.setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);
		progressDialog.setAlwaysOnTop(true);
		progressDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		progressDialog.setLayout(new BoxLayout(progressDialog.getContentPane(),BoxLayout.Y_AXIS));
		
		progressBar=new JProgressBar();
		// For a negative maxCount, this maximum is replaced below by the timeout.
		progressBar.setMaximum(maxCount);
		
		progressDialog.add(progressBar);
		// For asyncronous calling
		if (timeout<=0)
			timeout=5000;
		// With an unknown count the bar acts as a countdown. Its maximum becomes the timeout, and
		// a 100 ms timer adds 100 per tick, closing the popup when the maximum is reached; with
		// the default 5000 that is 50 ticks, about 5 seconds.
		if (maxCount<0) {
			progressBar.setMinimum(0);
			progressBar.setMaximum(timeout);
			progressTimer = new Timer(100,new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					progressBar.setValue(progressBar.getValue()+100);
					if (progressBar.getValue()>=progressBar.getMaximum()) {
						progressDialog.dispose();
						progressTimer.stop();
						progressTimer=null;
				    }
				}
			});
		} else
			progressTimer = new Timer(timeout,new ActionListener() {
				// With a known count, one timer of timeout milliseconds closes the popup.
				// showProgressSetPosition restarts it on every update, so the popup closes only
				// after timeout milliseconds pass without an update.
				public void actionPerformed(ActionEvent e) {
					progressDialog.dispose();
					progressTimer.stop();
					progressTimer=null;
			    }
			});
		// Started before the rest of the dialog is built. Timer actions run on the event dispatch
		// thread, the same thread as this method, so no tick can run before the method finishes.
		progressTimer.start();

		JPanel panel=new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		progressDialog.add(panel);
		JLabel label=new JLabel(message,JLabel.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(5,10,5,10));
		panel.add(label);
		
		// An empty panel adds space below the message.
		panel=new JPanel();
		progressDialog.add(panel);
		
		progressDialog.pack();
		// The bar takes the packed dialog's width and a height of 40 pixels.
		Dimension d=new Dimension(progressDialog.getWidth(),40);
		progressBar.setMaximumSize(d);
		progressBar.setPreferredSize(d);
		progressBar.setSize(d);
		// With an owner, the popup is centred horizontally over it, 50 pixels below its top;
		// without one, the default location is kept.
		if (w!=null)
			progressDialog.setLocation(w.getX()+(w.getWidth()-progressDialog.getWidth())/2,w.getY()+50);
		progressDialog.setVisible(true);
	}
	
	/**
	 * Set the position of the progress bar, a value above the maximum closes the popup
	 * @param n new position
	 */
	public static void showProgressSetPosition(int n) {
		// Queued with invokeLater, so an update sent from a worker thread runs after a
		// showProgressAsync call made earlier from the same thread. It acts on the static
		// progressBar, progressDialog and progressTimer set by that call.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	// With maxCount 100, a position of 101 closes the popup, while 100 only fills the
		    	// bar.
		    	if (n>progressBar.getMaximum())
		    		progressDialog.dispose();
		    	else {
					progressBar.setValue(n);
					// Restarting the timer postpones the automatic close by a full timeout.
					if (progressTimer!=null)
						progressTimer.restart();
		    	}
		    }
		});
	}

	/**
	 * Show an info popup with OK button. This call returns when the Ok button is pressed.
	 * @param message mex to show
	 * @param icon 
	 *  - 0 : no icon
	 *  - 1 : info
	 *  - 2 : question
	 *  - 3 : warning
	 *  - 4 : error
	 */
   	public static void showInfo(Window w,String message, int icon) {
		// On the event dispatch thread the modal dialog is shown directly; elsewhere,
		// invokeAndWait blocks the caller until it is dismissed. Exceptions from the wait are
		// ignored.
		if (SwingUtilities.isEventDispatchThread()) {
			showInfoPopup(w,message,icon);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						showInfoPopup(w,message,icon);
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
			}
		}
	}

	/**
	 * Show an info popup with OK button. This call returns without waiting for the popup.
	 * @param message mex to show
	 * @param icon 
	 *  - 0 : no icon
	 *  - 1 : info
	 *  - 2 : question
	 *  - 3 : warning
	 *  - 4 : error
	 * @param timeout number of milliseconds before the popup closes, 0 or less to leave it open
	 */
	public static void showInfoAsync(Window w,String message, int icon, int timeout) {
		// Never waits: from another thread the popup is queued with invokeLater and this returns
		// immediately.
		if (SwingUtilities.isEventDispatchThread()) {
			showInfoPopupAsync(w,message,icon,timeout);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showInfoPopupAsync(w,message,icon,timeout);
				}
			});
		}
	}

	/**
	 * Show a progress popup. This call returns without waiting for the popup.
	 * @param w window to be related to
	 * @param maxCount maximum count, -1 if count is not known 
	 * @param timeout number of milliseconds without a position update before the popup closes, 0 or less for 5000
	 */
	public static void showProgressAsync(Window w,String message, int maxCount, int timeout) {
		// Like showInfoAsync, this returns at once and the popup is built on the event dispatch
		// thread.
		if (SwingUtilities.isEventDispatchThread()) {
			showProgressPopupAsync(w,message,maxCount,timeout);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					showProgressPopupAsync(w,message,maxCount,timeout);
				}
			});
		}
	}
	
	/**
	 * Answer of the most recent question popup; showQuestion reads it after invokeAndWait because
	 * the Runnable cannot return a value.
	 */
	static int showQuestionAnswer=0;

	/**
	 * Show a question popup with two or three buttons and store the answer in showQuestionAnswer.
	 * @param w window to be related to
	 * @param varBase Var base for var name, if null global is used
	 * @param message Message to set in the popup
	 * @param varName var name to set
	 * @param button1 Name of left button, should be "true" value in dialog
	 * @param button2 Name of middle button, should be "false" value in dialog
	 * @param button3 Name of right button, can be null or empty for no button (e.g. "")
	 */
	private static void showQuestionPopup(Window w,Var varBase,String message, String varName, String button1, String button2, String button3) {
		// 0 is also the result when the dialog is closed without a button, since that index
		// matches no case.
		int n=0;
		// Null or empty names fall back to "Yes" and "No".
		if (button1==null || button1.length()==0)
			button1="Yes";
		if (button2==null || button2.length()==0)
			button2="No";
		// A third button is shown only when button3 has text.
		if (button3!=null && button3.length()>0) {
			Object[] options = {button1,button2,button3};
			int i = JOptionPane.showOptionDialog(w,message,"Question",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
			// Option indexes are remapped so the first button gives 1, the second 0 and the third
			// 2.
			switch (i) {
				case 0 : n=1;break;
				case 1 : n=0;break;
				case 2 : n=2;break;
			}
		} else {
			Object[] options = {button1,button2};
			int i = JOptionPane.showOptionDialog(w,message,"Question",JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE,null,options,options[0]);
			switch (i) {
				case 0 : n=1;break;
				case 1 : n=0;break;
			}
		}
		showQuestionAnswer = n;
		// The answer goes into showQuestionAnswer and, when varName is set, is also stored as a
		// number in varBase or in the global scope.
		if (varBase==null)
			varBase=Var.gl;
		if (varName!=null && varName.length()>0)
			varBase.getCreate(varName).set(n);
		return;
	}

	/**
	 * Show an question popup with three buttons. This call returns when one of them button is pressed.
	 * @param w window to be related to
	 * @param varBase Var base for var name, if null global is used
	 * @param message Message to set in the popup
	 * @param varName var name to set
	 * @param button1 Name of left button, should be "true" value in dialog
	 * @param button2 Name of middle button, should be "false" value in dialog
	 * @param button3 Name of right button, can be null or empty for no button (e.g. "")
	 * @return 0=Button 2, 1=Button 1, 2=Button 3
	 */
	public static int showQuestion(Window w,Var varBase,String message, String varName, String button1, String button2, String button3) {
		if (SwingUtilities.isEventDispatchThread()) {
			showQuestionPopup(w,varBase,message,varName,button1,button2,button3);
		} else {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					public void run() {
						showQuestionPopup(w,varBase,message,varName,button1,button2,button3);
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
			}
		}
		// Read after the popup has finished, on either path.
		return showQuestionAnswer;
	}
	
	// Helper class to close a popup at timeout
	private static class AsyncActionCloser implements ActionListener {
		/**
		 * Attached after construction; the closer stops and drops the timer when it disposes the
		 * dialog.
		 */
		private JDialog dialog;
		private Timer timer;
		private JProgressBar pb=null;
		/**
		 * Counts timer ticks; the dialog is disposed once the count exceeds 100.
		 */
		int cnt=0;
		
		AsyncActionCloser(Timer timer, JDialog dialog, JProgressBar pb) {
			this.timer = timer;
			this.dialog = dialog;
			this.pb = pb;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			cnt++;
			// A button press adds 100 on top of the normal increment, so cnt passes 100 at once
			// and the dialog closes immediately.
			if (e.getSource() instanceof JButton)
				cnt+=100;
			// When there is a bar, each tick advances it by one step out of 100, and the button's
			// jump fills it before the dialog is hidden.
			if (pb!=null)
				pb.setValue(cnt);
			if (cnt > 100) {
				dialog.dispose();
				if (timer!=null) {
					timer.stop();
					timer = null;
				}
			}
		}
	};
	
	private static class ProgressActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			progressBar.setValue(progressBar.getValue()+100);
			if (progressBar.getValue()>=progressBar.getMaximum()) {
				progressDialog.setVisible(false);
				progressTimer.stop();
				progressTimer=null;
		    }
		}
	}
	

	/**
	 * Image aka icons
	 */
	
	private enum IconType {
		/**
		 * Selects which embedded image makeImage decodes.
		 */
		FileLoad,
		FileSave,
		ColorWheel
	}
	
	private static String getData(IconType iconType) {
		// Each type maps to a Base64 string holding the encoded image bytes that makeImage reads.
		switch(iconType) {
			case FileLoad : return "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAFKSURBVDhPhZK/SsNQFMZPagIFg+hQCFQhSJWMjhk6ODi4CA4uDkIfoQXBR3BwyAM4OOogOLg4uDnoG1SnOggpdCmkomDh+J1wWhObm3zkd+/5c++Xm0ssZiajLMvH2AFNYEsJkpqoDqYkBkaIdgAiI4OqE6xi7IIh+AZyijPQAqIxbArebILoUt8c61ywyATRuW5KQFtjPNuYK+g2IgTphh+wr4YjqdX0W4w6Sm4pGvU0oxPYPGg8kaHUYO/zka7j4zTuNSI5w02a5FRwZCHceObEcpEQX6ydprX5fQhEIdgtNAj8PsdLHhLiq5XOvJ4zUBYMvM2YB7YvLb5bPmR7C/emvezGGTkDt5Vw3wmkzE/1dppn+9mNM3KXGH690Pr0g16dgA6a9zSpudoxy0rdMxKTd8enoe1p5U/8hvX/tGBQpiKDyh+pXES/IUVdcw4fQnEAAAAASUVORK5CYII=";
			case FileSave : return "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAADTSURBVDhP7ZAxCsJAEEV/dIUtPEAKwbWRFB7AIoUewgN4Mg/gJYR4Awtjk6QQSW8TUFhnlg1Jlo3B3g9vyczO/xkWWuvfAaZEQjz9AwywJjaEdPq1mSpcmwsXILdDqtXrmImwMbi4AR4z97umNu2AHjMDLOn0kAv6MRlW84tOZGy+XTMzooivOj52iKsz0knE5ZZcpbmwGgyIXinKcYh9eOBSIgiURXIjMCt7lGcLqHdhK694m1PvBncxQyFUBxIn1lTc6N3AJ32jeUeDbzCkfwDwAWMnA4chTpZCAAAAAElFTkSuQmCC";
			case ColorWheel : return "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsIAAA7CARUoSoAAAAL8SURBVDhPNVNZSJRhFD33+2ccW2ZMR5E2yzStJgNpoSLKrJ7qIaq31ocKeupJqYceeu21hxYoIcgHW2ghkKAioj1osc3ENEyszHGZZvFfvtv5gwbO3P+/9zvnnrn3G1HVBIA4MaYaNLx4nn9645xg7L5BclCwkIX62cC8JosZhw1ia2IQgxUC+cBSDBSYaa09lcm67oGjE16syNVasbpdAj0Bq+3EK+IHc7mIp7l9OfUnXGtVW8mNhwJbxgtuuvlkVmVdoCZpNUnyZhKOs3qF5PfEKBEQVjzNN6XVy7ik6jbDr6vHHnulD2wxUCPQ+YpMTDBKfy7hENOIKYQggGgORQ/H4bX0U05vm66sn7joRoEFAtQpkBL4c4BfJBRgQVkOSMAT/PyBYghG+xG98Bb+u2GYSwWFW80+iwBdxjPLKbIaGC6zdGEwnbrTxLL9OGX6iI8U+Qjjf4K2PYI0Zif1jR+hXwNkeW7EQrsZbwFrrgHnfWCxpiHymh1IlgHGEcYMvFQJpML19XeEZGUrq5CALgrEgEXlKR9d7Z9RajvYuYvJnzz3h+o5Pnvw4lxp0s/piONwOLRJc2EByBPDqPTb8LnzLKZ3uDC9VE6zSVgKp+sp/GJOJ+UP6wfHZYdJ0rOMaVZ7GR9gNZd4WV3M+8bUE6KHDYYYwxVlqJGoh1mneU51kBvvpYHQ5jPiHqfeiWq2SvPXBVVMbSR5Ax1wwNLI9wYD3boeZj+3bLSPmS/s2k0Xb4iXKMcIyjn9LN/yDsnlJC5iXMqjS9irjpe5eS/MKqf0yM4gyoWFPnv+iUTxHTM5k6nM5MnhcmCjvGSlfJhLcjVdrdyByOy1ewwd3j/tbMZSP6AInegAL04BSbot4mYm/89NqFTEl4TAzkrBSZ2GEfPViEi8wsQPdppWNHlzEcE4ylSRIDlKP+Fuwq265AdCF8WbIGV3YSLlLUyPhn/n8JaGbmtc686/6V+/dkfOwDGvUGsKqKNIjRajCivp7BCiZtduWgknPQmg5C/LHG4EDPvJLQAAAABJRU5ErkJggg==";
		}
		// Reached only for a type without a case; decoding null then throws inside makeImage's try
		// block.
		return null;
	}

	/**
	 * Decodes the Base64 text and lets ImageIO read the image from the bytes; any failure is
	 * printed and null is returned.
	 */
	public static BufferedImage makeImage(IconType iconType) {
	    BufferedImage image=null;
		try {
		    byte[] imageByte = Base64.getDecoder().decode(getData(iconType));

		    //Read Byte Array
		    ByteArrayInputStream bis = new ByteArrayInputStream(imageByte);
		    image = ImageIO.read(bis);
		    bis.close();

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return image;
	}
	
	/**
	 * Wraps makeImage's result in an ImageIcon for use as a button icon, as the colour and file
	 * items do.
	 */
	public static ImageIcon makeIcon(IconType iconType) {
		return new ImageIcon(makeImage(iconType));
	}
}
