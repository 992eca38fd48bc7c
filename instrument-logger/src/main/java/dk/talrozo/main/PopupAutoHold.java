/*
 * Polls one measurement channel every 200 ms, shows its value in a large label and hands each
 * value to an AutoHold, whose kept samples appear in a two-column table for which this dialog is
 * itself the TableModel. Settings travel from the three text fields into ah through
 * parseTextFields (on Enter or focus loss) and back through fillTextFields; the static set applies
 * the same settings from a script. The static popupAutoHold field holds the single open dialog:
 * getPopup creates or reuses it, and hiding or closing clears it together with the timer and the
 * "AutoHold" math domain. A right-click menu, rebuilt on every opening, copies samples to the
 * clipboard and picks the type option, and the space key adds a sample directly.
 */
package dk.talrozo.main;

import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Passes time and the measured value from a channel to the auto hold  
 * Displays the values in a table. 
 *
 */
public class PopupAutoHold extends PopupBase implements ActionListener, FocusListener,  TableModel {
	/**
	 * The single live dialog, or null when none is open; the constructor assigns it, and the hide
	 * and close listeners and closeAll clear it.
	 */
	private static PopupAutoHold popupAutoHold = null;

	/**
	 * Channel read by timerUpdate; it stays empty until setChannel runs, and fillTextFields
	 * selects it in the combo box.
	 */
	private String selectedChannelName = "";
	/**
	 * Format and unit used by the value label, the table and the text clipboard copy; setChannel
	 * replaces it with the channel's own format.
	 */
	protected ValueFormat fmt = new ValueFormat("??" ,"", ValueFormat.formatD2);
	/**
	 * Holds the settings and the sample list that every TableModel method reads.
	 */
	protected AutoHold ah = new AutoHold(this); 

	private JComboBox<String> channelComboBox;
	private JTextField toleranceTextField; 
	private JTextField lockTimeTextField; 
	private JTextField minValueTextField; 
	private JLabel currentValueLabel; 
	private JTable table;


	private Timer timer;

	/**
	 * Filled when the JTable is given this model; fireInsert and fireDelete notify these.
	 */
	private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
	private JPopupMenu popupMenu;
	
	/**
	 * Set the parameters for the popup. This is the same, that is used in the script
	 */
	public static void set(String channel, double tol, double lockTime, double min) {
		// Creates and shows the dialog if none is open, so popupAutoHold is non-null below. A null
		// or empty channel and NaN numbers leave that setting unchanged. tol goes to ah unscaled,
		// while the text-field path divides the percent by 100, so a tol of 0.01 then shows as 1
		// in the field.
		getPopup(); 
		if ((channel != null) && (channel.length() > 0)) popupAutoHold.setChannel(channel); 
		if (! Double.isNaN(tol)) popupAutoHold.ah.setTolerance(tol);
		if (! Double.isNaN(lockTime)) popupAutoHold.ah.setLockTime(lockTime);
		if (! Double.isNaN(min)) popupAutoHold.ah.setMinValue(min);
		
		popupAutoHold.fillTextFields();
	}
	
	private PopupAutoHold() {
		int n;

		setPreferredSize(new Dimension(250,300));
		// Set before any listener or widget exists, so getPopup's later assignment stores the same
		// object.
		popupAutoHold = this;

		addComponentListener(new ComponentAdapter() {			
			public void componentHidden(ComponentEvent e) {
				// An older dialog whose event arrives after a newer one was created must not clear
				// the static reference or the math domain that the newer one uses.
				if (popupAutoHold != PopupAutoHold.this) return;
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				// Hiding and closing do the same cleanup: the timer stops and the "AutoHold"
				// domain used by getChannelValue and resetCalc is dropped.
				Support.math.removeDomain("AutoHold");
				popupAutoHold = null;
			}			
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (popupAutoHold != PopupAutoHold.this) return; 
				if (timer != null) {
					timer.stop();
					timer = null;
				}
				Support.math.removeDomain("AutoHold");
				popupAutoHold = null;
			}
		});
		

		
		setAlwaysOnTop(true);
		setTitle("Auto hold");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		definePopupName("AutoHold", true);

		// popup menu on frame (like a layered pane)  
		popupMenu = new JPopupMenu(); 
		// Set on the layered pane so right-clicks anywhere in the window reach the menu; child
		// widgets also set it or inherit it.
		getLayeredPane().setComponentPopupMenu(popupMenu);
		
		popupMenu.addPopupMenuListener(new PopupMenuListener() {				
			@Override
			public void popupMenuCanceled(PopupMenuEvent event) {
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
			}
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// Rebuilt on every opening so the radio items match ah's current type option.
				makePopupMenu(); 			
			}
		});		
		
		
		// n counts grid rows: 0 value label, 1 channel box, 2 tolerance and time, 3 min and reset,
		// 4 table.
		n = 0;
		setLayout(new GridBagLayout());
		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0; 
		c.gridy = n ++;
		c.gridwidth = 4;
		c.anchor = GridBagConstraints.NORTH; 
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		currentValueLabel = new FontAdjust.FontLabel();
		((FontAdjust.FontLabel)currentValueLabel).setLargeFont(true); 
		currentValueLabel.setHorizontalAlignment(JLabel.CENTER);
		currentValueLabel.setInheritsPopupMenu(true);
		currentValueLabel.setComponentPopupMenu(popupMenu);
		currentValueLabel.setFocusable(true); 
		currentValueLabel.requestFocusInWindow();
		currentValueLabel.requestFocus();
		add(currentValueLabel, c);

		c = new GridBagConstraints();
		c.gridx = 0; 
		c.gridy = n ++;
		c.gridwidth = 4;
		c.anchor = GridBagConstraints.WEST; 
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		channelComboBox = new FontAdjust.FontComboBox<String>(); 
		channelComboBox.addActionListener(this);
		channelComboBox.setComponentPopupMenu(popupMenu);
		channelComboBox.setActionCommand("channel"); 
		channelComboBox.setMaximumRowCount(20); 
		fillChannels(); 
		// fillChannels tries to restore the old selection, which is null here, so index 0 is
		// chosen explicitly; this fires the "channel" action through the listener added above and
		// runs setChannel.
		if (channelComboBox.getItemCount() > 0) {
			channelComboBox.setSelectedIndex(0);
		}
		add(channelComboBox, c);
		channelComboBox.setInheritsPopupMenu(true);

		// GridBagLayout falls back to minimum sizes when space is short, so this keeps the
		// six-column fields from collapsing.
		Dimension dim = new Dimension(50, 20); 
		
		c = new GridBagConstraints();
		c.gridx = 0; 
		c.gridy = n; 
		c.anchor = GridBagConstraints.EAST; 
		c.weightx = 1.0;
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		add(new FontAdjust.FontLabel("Tol (%): "), c);

		c = new GridBagConstraints();
		c.gridx = 1; 
		c.gridy = n; 
		c.anchor = GridBagConstraints.WEST; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		// Shows percent: parseTextFields divides by 100 and fillTextFields multiplies by 100.
		toleranceTextField = new FontAdjust.FontTextField(6); 
		toleranceTextField.setMinimumSize(dim);
		toleranceTextField.setToolTipText("Tolerance in percent");
		toleranceTextField.addActionListener(this);		
		toleranceTextField.addFocusListener(this);		
		toleranceTextField.setComponentPopupMenu(popupMenu);
		toleranceTextField.setInheritsPopupMenu(true);
		add(toleranceTextField, c);		
		
		c = new GridBagConstraints();
		c.gridx = 2; 
		c.gridy = n;  
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		add(new FontAdjust.FontLabel("Time: "), c);

		c = new GridBagConstraints();
		c.gridx = 3; 
		c.gridy = n ++;  
		c.anchor = GridBagConstraints.WEST; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		lockTimeTextField = new FontAdjust.FontTextField(6); 
		lockTimeTextField.setMinimumSize(dim);
		lockTimeTextField.addActionListener(this);		
		lockTimeTextField.addFocusListener(this);		
		lockTimeTextField.setComponentPopupMenu(popupMenu);
		lockTimeTextField.setInheritsPopupMenu(true);
		add(lockTimeTextField, c);		
		
		c = new GridBagConstraints();
		c.gridx = 0; 
		c.gridy = n;  
		c.anchor = GridBagConstraints.EAST; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		add(new FontAdjust.FontLabel("Min: "), c);


		c = new GridBagConstraints();
		c.gridx = 1; 
		c.gridy = n; 
		c.anchor = GridBagConstraints.WEST; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		minValueTextField = new FontAdjust.FontTextField(6); 
		minValueTextField.setMinimumSize(dim);
		minValueTextField.addActionListener(this);		
		minValueTextField.addFocusListener(this);		
		minValueTextField.setComponentPopupMenu(popupMenu);
		minValueTextField.setInheritsPopupMenu(true);
		add(minValueTextField, c);		
		
		c = new GridBagConstraints();
		c.gridx = 2; 
		c.gridwidth = 2;     
		c.gridy = n ++;  
		c.anchor = GridBagConstraints.CENTER; 
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		JButton resetButton = new FontAdjust.FontButton("Reset"); 
		resetButton.setActionCommand("reset");
		resetButton.setComponentPopupMenu(popupMenu);
		resetButton.addActionListener(this);
		add(resetButton, c);
				

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = n++;  
		c.gridwidth = 4;
		// The large weights give the table all extra space when the dialog is resized.
		c.weightx = 10.0;
		c.weighty = 10.0;     
		c.anchor = GridBagConstraints.NORTHWEST; 
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 5, 2, 5); // top, left, bottom, right 
		table = new FontAdjust.FontTable() {
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				JComponent comp = (JComponent)super.prepareRenderer(renderer, row, col);
				// Selection is recognised by comparing the background with the scheme's selected
				// colour. Unselected rows get the alternate colour when (rowCount - row) % 4 == 0;
				// row r shows index rowCount - r, so the samples with index 4, 8, 12 stay banded
				// as new rows appear at the top.
				boolean sel = comp.getBackground().equals(Support.colorScheme.selectedCellbackground);
				if (!sel) comp.setBackground(((getRowCount() - row) % 4 == 0)? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);	
					if (comp instanceof JLabel) ((JLabel)comp).setHorizontalAlignment(JLabel.CENTER);
				return comp;
			};		
		}; 		  
		// The dialog is the model, and the JTable registers itself in listeners here.
		table.setModel(this);
		table.setComponentPopupMenu(popupMenu);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setComponentPopupMenu(popupMenu);
		table.getTableHeader().setInheritsPopupMenu(true);
		table.setInheritsPopupMenu(true);

		JScrollPane sp = new JScrollPane(table);
		sp.setInheritsPopupMenu(true);
		add(sp, c);
		
		fillTextFields(); 
		
		// Polls every 200 ms; the "timer" command routes to timerUpdate, and the hide and close
		// listeners stop it.
		timer = new Timer(200, this);	
		timer.setActionCommand("timer");
		timer.start();
		
		MySwingUtil.addKeyListenerAll(this, new KeyListener() {
			@Override
			public void keyPressed(KeyEvent event) {}
			@Override
			public void keyReleased(KeyEvent event) {}
			@Override
			public void keyTyped(KeyEvent event) {
				// Space records a sample through addSampleDirect without going through newValue,
				// then announces the new row.
				if (event.getKeyChar() == ' ') {
					ah.addSampleDirect();
					fireInsert();
				}
			}
		});
		
		
		pack(); 
	}
	
	/**
	 * The radio items share no ButtonGroup; their checked state comes only from ah's type option
	 * at the moment the menu is built.
	 */
	private void makePopupMenu() {
		popupMenu.removeAll(); 
		
		// clipboard 
		JMenuItem mi = new FontAdjust.FontMenuItem("Number to clipboard");
		mi.setActionCommand("numclip"); 
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontMenuItem("Text to clipboard");
		mi.setActionCommand("textclip"); 
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		JMenu menu = new FontAdjust.FontMenu("Type measurement"); 
		menu.setToolTipText("For this to work the cursor must be in another program that can accept the typed measurement"); 
		popupMenu.add(menu);
		
		mi = new FontAdjust.FontRadioButtonMenuItem("No");
		if (ah.getTypeOption() == AutoHold.TypeOption.None) mi.setSelected(true); 
		mi.setActionCommand("type:no"); 
		mi.addActionListener(this);
		menu.add(mi);
		popupMenu.add(menu); 
		
		mi = new FontAdjust.FontRadioButtonMenuItem("With Enter");
		if (ah.getTypeOption() == AutoHold.TypeOption.WithEnter) mi.setSelected(true); 
		mi.setActionCommand("type:enter"); 
		mi.addActionListener(this);
		menu.add(mi);
		popupMenu.add(menu); 
		
		mi = new FontAdjust.FontRadioButtonMenuItem("With down arrow");
		if (ah.getTypeOption() == AutoHold.TypeOption.WithDown) mi.setSelected(true); 
		mi.setActionCommand("type:down"); 
		mi.addActionListener(this);
		menu.add(mi);
		popupMenu.add(menu); 
		
		mi = new FontAdjust.FontRadioButtonMenuItem("With right arrow");
		if (ah.getTypeOption() == AutoHold.TypeOption.WithRight) mi.setSelected(true); 
		mi.setActionCommand("type:right"); 
		mi.addActionListener(this);
		menu.add(mi);
		
		mi = new FontAdjust.FontRadioButtonMenuItem("With tab");
		if (ah.getTypeOption() == AutoHold.TypeOption.WithTab) mi.setSelected(true); 
		mi.setActionCommand("type:tab"); 
		mi.addActionListener(this);
		menu.add(mi);
	}

	private void parseTextFields() {
		// copies valid values from the text fields to the auto hold
		double value = StringUtil.parseDoubleEE(toleranceTextField.getText());
		// A field that parses to NaN leaves its setting unchanged, and its text is not rewritten,
		// so the rejected entry stays visible.
		if (! Double.isNaN(value)) ah.setTolerance(value / 100.0);

		value = StringUtil.parseDoubleEE(lockTimeTextField.getText());
		if (! Double.isNaN(value)) ah.setLockTime(value);

		value = StringUtil.parseDoubleEE(minValueTextField.getText());
		if (! Double.isNaN(value)) ah.setMinValue(value); 
	}

	private void fillTextFields() {
		// shows the current channel and auto hold settings
		if ((selectedChannelName != null) && !selectedChannelName.equals(channelComboBox.getSelectedItem())) channelComboBox.setSelectedItem(selectedChannelName);
		// ah stores the tolerance as a fraction, so 0.005 shows as 0.5.
		toleranceTextField.setText(StringUtil.formatDoubleEE(ah.getTolerance() * 100, false));
		lockTimeTextField.setText(StringUtil.formatDoubleEE(ah.getLockTime(), false));
		minValueTextField.setText(StringUtil.formatDoubleEE(ah.getMinValue(), false));
	}
	
	/**
	 * Copies a string to the clip board
	 */
	protected void toClipboard(String data) {
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stringSelection = new StringSelection(data);
		clpbrd.setContents(stringSelection, null);
	}
	
	private void reset() {
		// Clears the samples and the "AutoHold" calculation state in Support.math. After ah.reset
		// the listeners are told that every row has changed.
		ah.reset(); 
		Support.math.resetCalc("AutoHold"); 
		for (TableModelListener tml: listeners) {
			tml.tableChanged(new TableModelEvent(this));
		}
	}
	
	private void setChannel(String channel) {
		// Samples taken on the old channel are discarded through reset when the channel changes.
		selectedChannelName  = channel;
		fmt = InterfaceThreads.findValueFormat(selectedChannelName);	
		reset(); 
	}

	@Override
	public void actionPerformed(ActionEvent cmd) {
		// Known commands come from the combo box, the timer, the reset button and menu items;
		// anything else is a text field, whose action command is its text by default, so it falls
		// to parseTextFields.
		if (cmd.getActionCommand().equals("channel")) {
			setChannel((String)channelComboBox.getSelectedItem()); 

		} else if (cmd.getActionCommand().equals("timer")) {
			timerUpdate();

		} else if (cmd.getActionCommand().equals("reset")) {
			reset();

		} else if (cmd.getActionCommand().equals("numclip")) {
			StringBuilder sb = new StringBuilder(); 
			for (double value: ah.getSampleList()) {
				// Double.toString always writes '.', which is swapped for the locale's separator,
				// so 1.5 becomes "1,5" where a comma is used. Values go one per line in
				// sample-list order, the reverse of the table.
				sb.append(Double.toString(value).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator())); 
				sb.append("\n"); 
			}
			toClipboard(sb.toString()); 

		} else if (cmd.getActionCommand().equals("textclip")) {
			StringBuilder sb = new StringBuilder(); 
			// Header line with the channel name, then a 1-based index, a tab and the formatted
			// value with unit on each line.
			sb.append(selectedChannelName); 
			sb.append("\n"); 
			for (int i = 0; i < ah.getSampleList().size(); i ++) {
				sb.append(i + 1); 
				sb.append('\t'); 
				sb.append(fmt.format.formatDisplay(ah.getSampleList().get(i)) + fmt.unit);
				sb.append("\n");
			}
			toClipboard(sb.toString()); 
			
		} else if (cmd.getActionCommand().equals("type:no")) {
			ah.setTypeOption(AutoHold.TypeOption.None);
		} else if (cmd.getActionCommand().equals("type:enter")) {
			ah.setTypeOption(AutoHold.TypeOption.WithEnter);
		} else if (cmd.getActionCommand().equals("type:down")) {
			ah.setTypeOption(AutoHold.TypeOption.WithDown);
		} else if (cmd.getActionCommand().equals("type:right")) {
			ah.setTypeOption(AutoHold.TypeOption.WithRight);
		} else if (cmd.getActionCommand().equals("type:tab")) {
			ah.setTypeOption(AutoHold.TypeOption.WithTab);
		} else {
			parseTextFields();
		}
	}
	
	private void timerUpdate() {
		// Runs before the channel is read on every tick.
		InterfaceThreads.setupVars();
		
		double v = Support.math.getChannelValue(selectedChannelName, "AutoHold");

		// NaN means no usable reading, so the label and ah keep their previous state; a row is
		// announced only when ah.newValue returns true.
		if (!Double.isNaN(v)) {
			currentValueLabel.setText(fmt.format.formatDisplay(v) + fmt.unit);
			if (ah.newValue(v)) {
				fireInsert(); 
			}
		}
	}
	
	private void fillChannels() {
		// Keeps the current selection when the list is rebuilt, if that item is still present.
		Object sel = channelComboBox.getSelectedItem();
		channelComboBox.removeAllItems();
		for (String s: InterfaceThreads.listChannels(true)) {
			channelComboBox.addItem(s);
		}
		channelComboBox.setSelectedItem(sel); 
	}

	//-------------------------------------------------------------------------------------
	// text field selection 

	@Override
	public void focusGained(FocusEvent event) {
		if (event.getSource() instanceof JTextField) {
			((JTextField)event.getSource()).selectAll();
		}
	}

	@Override
	public void focusLost(FocusEvent event) {
		// Leaving a field applies its value just as Enter does.
		parseTextFields(); 
	}

	/**
	 * Hides the dialog and forgets it, so the next getPopup builds a new one.
	 */
	public static synchronized void closeAll() {
		if (popupAutoHold != null) {
			popupAutoHold.setVisible(false); 
			if (popupAutoHold.timer != null) {
				popupAutoHold.timer.stop();
				popupAutoHold.timer = null;
			}
			Support.math.removeDomain("AutoHold");
			popupAutoHold = null;
		}
	}
	
	@Override
	public void addTableModelListener(TableModelListener listener) {
		listeners.add(listener); 		
	}

	@Override
	public Class<?> getColumnClass(int column) {
		// The index column is numeric; the sample column is already formatted text.
		return (column == 0)? Integer.class : String.class;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public String getColumnName(int column) {
		return (column == 0)? "Index" : "Samples"; 
	}

	@Override
	public int getRowCount() {
		return ah.getSampleList().size();
	}

	@Override
	public Object getValueAt(int row, int column) {
		switch(column) {
		// Row 0 is the newest sample: with 5 samples it shows index 5 and list element 4, and the
		// last row shows index 1 and element 0.
		case 0: return ah.getSampleList().size() - row; // list in reverse order
		case 1: return fmt.format.formatDisplay(ah.getSampleList().get(ah.getSampleList().size() - row - 1)) + fmt.unit;
		default: return null; 
		}
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public void removeTableModelListener(TableModelListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
	}

	public void fireInsert() {
		for (TableModelListener tml: listeners) {
			// Called after the sample is added; the newest sample is shown in row 0, and -1 means
			// all columns.
			tml.tableChanged( new TableModelEvent(this, 0, 0, -1, TableModelEvent.INSERT));
		}
	}

	public void fireDelete() {
		for (TableModelListener tml: listeners) {
			// Row range from 0 to the current count, covering every column.
			tml.tableChanged( new TableModelEvent(this, 0, getRowCount(), -1, TableModelEvent.DELETE));
		}
	}
	
	public static PopupAutoHold getPopup() {
		// An open dialog is reused and given focus instead of building a second one.
		if (popupAutoHold != null) {
			popupAutoHold.requestFocus(); 
			return popupAutoHold; 
		}
		
		popupAutoHold = new PopupAutoHold();
		
		// Placed 750 px left of and 500 px above the popups button, clamped to 0, so a button at
		// (900, 300) gives (150, 0).
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		p.translate(-750, -500);
		if (p.y < 0) p.y = 0;
		if (p.x < 0) p.x = 0;
		popupAutoHold.setLocation(p);
		popupAutoHold.setVisible(true);
		
		return popupAutoHold; 
	}
	
	public static List<String> generateScript() {
		// Returns two script lines while the dialog is open, one to show it at its location and
		// one with the channel and ah's parameters, and an empty list otherwise.
		List<String> list = new ArrayList<String>();
		if (popupAutoHold != null) {
			list.add("#ShowPopupSystem AutoHold " + popupAutoHold.generateLocationParams()); 
			list.add("#AutoHold " + popupAutoHold.selectedChannelName + " " + popupAutoHold.ah.generateParams()); 
		}
		return list; 
	}

	public static void alignGridAll(int pixels) {
		// Does nothing while no dialog is open.
		if (popupAutoHold != null) {
			popupAutoHold.alignGrid(pixels); 
		}		
	}
}
