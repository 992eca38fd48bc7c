/*
 * Watches one signal, either a live channel or a column of loaded table data, and splits it into
 * off, on and idle phases. Samples inside a tolerance band around the threshold, and samples that
 * are NaN, count as idle. A 200 ms Swing timer calls timerUpdate, which feeds each sample to
 * addEntry. Each finished off-then-on cycle becomes an Entry row in dataTableModel, and
 * footerTableModel shows one running-total Entry under the table. Only one window exists at a
 * time, held in a static field: getPopup creates it, set configures it from a script,
 * generateScript writes it back, and hiding or closing the window clears it. Any change of channel
 * or source goes through reset, because the sums always belong to one channel and time base.
 */
package dk.talrozo.main;

import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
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
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class PopupTimerCounter extends PopupBase implements ActionListener, FocusListener
{
	/**
	 * The single open instance, or null when no window is open. The hide and close listeners and
	 * closeAll set it back to null.
	 */
	private static PopupTimerCounter popupTimerCounter = null;
	
	/**
	 * Holds the channel name without the "Table: " prefix. Only the combo box items carry that
	 * prefix.
	 */
	private String selectedChannelName = "";
	
	/**
	 * Formatter and unit for every shown or copied value. setChannel replaces it with the format
	 * of the chosen channel or table column.
	 */
	protected ValueFormat fmt = new ValueFormat("??", "", ValueFormat.formatD2);
	
	private JComboBox<String> channelComboBox;
	private JTextField thresholdTextField;
	private JTextField toleranceTextField;
	private JCheckBox onIsLowCheckbox;
	private JCheckBox tableCheckbox;
	private JLabel currentValueLabel;
	private JLabel currentTimeLabel;
	private Indicator onIndicator;
	private JTable table;
	private JTable footerTable;
	private JPopupMenu popupMenu;
	
	/**
	 * Fires every 200 ms with the action command "timer". It is stopped and set to null when the
	 * window hides or closes.
	 */
	private Timer timer;
	
	/**
	 * The tolerance is the full width of a dead band centred on the threshold. With threshold 1.0
	 * and tolerance 0.2, values >= 1.1 and values <= 0.9 get a state, and values between them are
	 * idle.
	 */
	private double threshold = 1.0;
	private double tolerance = 0.0;
	private boolean onIsLow = false;
	private boolean useTableData = false;
	
	/**
	 * State of the phase being summed. It starts false, so after a reset the first phase is always
	 * an off phase.
	 */
	private boolean currentState = false;
	/**
	 * sumValue, sumTime and count gather the samples of the current phase until the next state
	 * change. checkTime is the millisecond time of the previous sample, and startTime is the
	 * origin for Entry timestamps.
	 */
	private double sumValue = 0.0;
	private long sumTime = 0;
	private long checkTime = 0;
	private long startTime = 0;
	private int count = 0;
	/**
	 * Number of table rows already passed to addEntry in table mode. A value of 0 means the table
	 * will be read from its first row.
	 */
	private int tableEntry = 0;
	/**
	 * Totals behind the footer. onsum and offsum add up the per-cycle average values, onsumTime
	 * and offsumTime add up value × milliseconds, and sumCount counts the cycles that went into
	 * the totals.
	 */
	private double onsum, offsum, onsumTime, offsumTime, sumCount;
	
	/**
	 * One measured cycle. Times are in milliseconds, timestamp is measured from startTime, and the
	 * two values stay NaN until their phase ends.
	 */
	private class Entry
	{
		long	timestamp	= 0;
		long	offTime		= 0;
		long	onTime		= 0;
		long	idleTime	= 0;
		double	offValue	= Double.NaN;
		double	onValue		= Double.NaN;
		
		/**
		 * On time as a percentage of the whole cycle, idle time included. For example, on 300, off
		 * 600 and idle 100 give 300 × 100 / 1000 = 30.0. It returns 0 when all three are zero, so
		 * it never divides by zero.
		 */
		double dutyCycle()
		{
			long t = onTime + offTime + idleTime;
			return t == 0 ? 0 : onTime * 100.0 / t;
		}
	};
	
	/**
	 * currentEntry is the cycle being built. footerEntry is the same object that footerTableModel
	 * shows, so every replacement of it must also be put back into that model's list.
	 */
	private Entry	currentEntry	= new Entry();
	private Entry	footerEntry		= new Entry();
	
	/**
	 * nf1 always uses a dot and is used for the on-screen text. nf1local follows the user's locale
	 * and is used for clipboard text. The constructor sets both to exactly one decimal with no
	 * grouping, so 1234.56 becomes "1234.6".
	 */
	private NumberFormat nf1 = NumberFormat.getNumberInstance(Locale.US);		// US version
	private NumberFormat nf1local = NumberFormat.getNumberInstance();		// local version
	
	/**
	 * Script entry point. It opens the window if needed. A null argument, a NaN argument or an
	 * empty channel name keeps the current setting. It always ends with reset, so every call
	 * restarts the measurement.
	 */
	public static void set(String channel,
			double threshold,
			double tol,
			Boolean onIsLowCheckbox,
			Boolean useTable)
	{
		getPopup();
		// The channel list is refilled for the new source before setChannel runs, because
		// setChannel looks up the format according to useTableData.
		if (useTable != null && useTable.booleanValue() != popupTimerCounter.useTableData)
		{
			popupTimerCounter.useTableData = useTable.booleanValue();
			popupTimerCounter.fillChannels();
		}
		if (channel != null && channel.length() > 0)
		{
			popupTimerCounter.setChannel(channel);
		}
		if (!Double.isNaN(threshold))
		{
			popupTimerCounter.threshold = threshold;
		}
		if (!Double.isNaN(tol))
		{
			popupTimerCounter.tolerance = tol;
		}
		if (onIsLowCheckbox != null)
		{
			popupTimerCounter.onIsLow = onIsLowCheckbox.booleanValue();
		}
		
		// Copies the values into the widgets so that a later parseTextFields reads back the same
		// values.
		popupTimerCounter.fillTextFields();
		popupTimerCounter.reset();
		
	}
	
	/**
	 * Builds a space-separated list in the same order as the arguments of set: channel (passed
	 * through conditionalQuote), threshold, tolerance, then onIsLow and useTableData written as 1
	 * or 0.
	 */
	private String generateParams()
	{
		StringBuilder	sb	= new StringBuilder();
		sb.append(Support.conditionalQuote(selectedChannelName));
		sb.append(' ');
		sb.append(StringUtil.formatDoubleEE(threshold, false));
		sb.append(' ');
		sb.append(StringUtil.formatDoubleEE(tolerance, false));
		sb.append(' ');
		sb.append(onIsLow ? 1 : 0);
		sb.append(' ');
		sb.append(useTableData ? 1 : 0);
		return sb.toString();
	}
	
	/**
	 * This is a singleton
	 */
	private PopupTimerCounter()
	{
		// Builds the window, its layout and its tables, then starts the timer. Timing starts here,
		// so the first live phase is measured from the moment the window opens.
		super();
		
		setPreferredSize(new Dimension(600, 300));
		
		// Assigned before the listeners are built. Both listeners act only while the static field
		// still points to this instance, so a window that closes late cannot clear a newer one.
		popupTimerCounter = this;
		// Hiding and closing run the same cleanup. Whichever event comes first does the work, and
		// the second one finds the static field already changed and does nothing.
		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(ComponentEvent e)
			{
				if (popupTimerCounter == PopupTimerCounter.this)
				{
					if (timer != null)
					{
						timer.stop();
						timer = null;
					}
					Support.math.removeDomain("TimerCounter");
					popupTimerCounter = null;
				}
			}
		});
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				if (popupTimerCounter == PopupTimerCounter.this)
				{
					if (timer != null)
					{
						timer.stop();
						timer = null;
					}
					Support.math.removeDomain("TimerCounter");
					popupTimerCounter = null;
				}
			}
		});
		
		
		// Exactly one decimal, so 12.345 shows as "12.3" and 2 shows as "2.0". Grouping is off, so
		// large times have no thousands separators.
		nf1.setMaximumFractionDigits(1);
		nf1.setMinimumFractionDigits(1);
		nf1.setGroupingUsed(false);
		nf1local.setMaximumFractionDigits(1);
		nf1local.setMinimumFractionDigits(1);
		nf1local.setGroupingUsed(false);
		
		
		popupMenu = new JPopupMenu();
		// The menu is rebuilt every time it is about to show. Its items send action commands that
		// actionPerformed handles.
		popupMenu.addPopupMenuListener(new PopupMenuListener()
		{
			
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event)
			{
				makePopupMenu();
			}
			
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
			{
				;
			}
			
			@Override
			public void popupMenuCanceled(PopupMenuEvent event)
			{
				;
			}
		});
		
		
		setTitle("Timer Counter");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		definePopupName("TimerCounter", true);
		
		// Registered on the layered pane so that a right-click on empty window space opens the
		// same menu as the tables do.
		getLayeredPane().setComponentPopupMenu(popupMenu);
		
		GridBagConstraints	c		= null;
		setLayout(new GridBagLayout());
		
		// row 0
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 5;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 5);
		// Shows the latest valid sample with its unit. It is updated only by addEntry.
		currentValueLabel = new FontAdjust.FontLabel();
		((FontAdjust.FontLabel)currentValueLabel).setLargeFont(true);
		currentValueLabel.setHorizontalAlignment(SwingConstants.CENTER);
		currentValueLabel.setInheritsPopupMenu(true);
		currentValueLabel.setFocusable(true);
		currentValueLabel.requestFocusInWindow();
		currentValueLabel.requestFocus();
		add(currentValueLabel, c);
		
		c = new GridBagConstraints();
		c.gridx = 5;
		c.gridy = 0;
		c.gridwidth = 6;
		c.anchor = GridBagConstraints.NORTH;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 5, 2, 5);
		// Shows how long the current phase has lasted, or the idle time of the current cycle while
		// the value is inside the band.
		currentTimeLabel = new FontAdjust.FontLabel();
		((FontAdjust.FontLabel)currentTimeLabel).setLargeFont(true);
		currentTimeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		currentTimeLabel.setInheritsPopupMenu(true);
		currentTimeLabel.setFocusable(true);
		currentTimeLabel.requestFocusInWindow();
		currentTimeLabel.requestFocus();
		add(currentTimeLabel, c);
		
		c = new GridBagConstraints();
		c.gridx = 6;
		c.gridy = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 5, 2, 5);
		// addEntry sets the colour: red lit means on, red unlit means off, and blue lit means idle
		// or no data.
		onIndicator = new Indicator();
		onIndicator.setToolTipText("On when state is on");
		add(onIndicator, c);
		
		// row 1
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 7;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.insets = new Insets(2, 5, 2, 5);
		// Selecting an item sends "channel", which runs setChannel and therefore reset. The list
		// is filled before the first item is selected.
		channelComboBox = new FontAdjust.FontComboBox<String>();
		channelComboBox.addActionListener(this);
		channelComboBox.setActionCommand("channel");
		channelComboBox.setMaximumRowCount(20);
		fillChannels();
		if (channelComboBox.getItemCount() > 0)
		{
			channelComboBox.setSelectedIndex(0);
		}
		add(channelComboBox, c);
		channelComboBox.setInheritsPopupMenu(true);
		
		
		// Minimum size for the two number fields so they keep a usable width when GridBagLayout
		// squeezes them.
		Dimension dim = new Dimension(50, 20);
		
		// row 2
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Threshold: "), c);
		
		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		// No action command is set, so Enter reaches the last else branch of actionPerformed and
		// re-reads all settings. Losing focus does the same through focusLost.
		thresholdTextField = new FontAdjust.FontTextField(6);
		thresholdTextField.setMinimumSize(dim);
		thresholdTextField.setToolTipText("Level to change between on/off");
		thresholdTextField.addActionListener(this);
		thresholdTextField.addFocusListener(this);
		thresholdTextField.setInheritsPopupMenu(true);
		add(thresholdTextField, c);
		
		c = new GridBagConstraints();
		c.gridx = 2;
		c.gridy = 2;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 1.0;
		c.insets = new Insets(2, 5, 2, 5);
		add(new FontAdjust.FontLabel("Tol: "), c);
		
		c = new GridBagConstraints();
		c.gridx = 3;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		// Handled like the threshold field: Enter or loss of focus calls parseTextFields.
		toleranceTextField = new FontAdjust.FontTextField(6);
		toleranceTextField.setMinimumSize(dim);
		toleranceTextField.setToolTipText("Tolerance on threshold in value");
		toleranceTextField.addActionListener(this);
		toleranceTextField.addFocusListener(this);
		toleranceTextField.setInheritsPopupMenu(true);
		add(toleranceTextField, c);
		
		c = new GridBagConstraints();
		c.gridx = 4;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		// No action command is set, so a click falls through to parseTextFields. The change
		// applies from the next sample on, without a reset.
		onIsLowCheckbox = new FontAdjust.FontCheckBox("On is low");
		onIsLowCheckbox.setToolTipText("When checked values below threshold is assumed to be on");
		onIsLowCheckbox.addActionListener(this);
		onIsLowCheckbox.setInheritsPopupMenu(true);
		add(onIsLowCheckbox, c);
		
		c = new GridBagConstraints();
		c.gridx = 5;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 5, 2, 5);
		// Sends "table", which switches useTableData and refills the channel list from the other
		// source.
		tableCheckbox = new FontAdjust.FontCheckBox("Use table");
		tableCheckbox.setToolTipText("Use table for data, this makes it possible to load data into the table and analyze them");
		tableCheckbox.setActionCommand("table");
		tableCheckbox.addActionListener(this);
		tableCheckbox.setInheritsPopupMenu(true);
		add(tableCheckbox, c);
		
		c = new GridBagConstraints();
		c.gridx = 6;
		c.gridwidth = 1;
		c.gridy = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(2, 5, 2, 5);
		// Sends "reset", which clears both tables and every sum.
		JButton resetButton = new FontAdjust.FontButton("Reset");
		resetButton.setActionCommand("reset");
		resetButton.addActionListener(this);
		add(resetButton, c);
		
		// row 3
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 7;
		c.weightx = 10.0;
		c.weighty = 10.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 5, 2, 5);
		
		// Every fourth row, counted from the bottom, gets the alternate background. With 10 rows,
		// rows 2 and 6 are shaded, because 10 − 2 = 8 and 10 − 6 = 4. A cell whose background
		// already equals the selection colour keeps it, so selected rows stay visible.
		table = new FontAdjust.FontTable()
		{
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
			{
				JComponent comp = (JComponent) super.prepareRenderer(renderer, row, col);
				boolean sel = comp.getBackground().equals(Support.colorScheme.selectedCellbackground);
				if (!sel)
				{
					comp.setBackground((getRowCount() - row) % 4 == 0 ?
							Support.colorScheme.tableGridAlternateBackground :
							Support.colorScheme.textBackground);
				}
				if (comp instanceof JLabel)
				{
					((JLabel) comp).setHorizontalAlignment(SwingConstants.CENTER);
				}
				return comp;
			}
		};
		table.setModel(dataTableModel);
		table.setComponentPopupMenu(popupMenu);
		table.getTableHeader().setComponentPopupMenu(popupMenu);
		table.getTableHeader().setReorderingAllowed(false);
		JScrollPane sp = new JScrollPane(table);
		sp.setInheritsPopupMenu(true);
		add(sp, c);
		
		footerTable = new FontAdjust.FontTable()
		{
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col)
			{
				
				JComponent comp = (JComponent) super.prepareRenderer(renderer, row, col);
				if (comp instanceof JLabel)
				{
					((JLabel) comp).setHorizontalAlignment(SwingConstants.CENTER);
				}
				return comp;
			}
		};
		footerTable.setRowSelectionAllowed(false);
		footerTable.setColumnSelectionAllowed(false);
		// Shares the column model with the main table, so column widths stay aligned. Reordering
		// is disabled on the main table, which keeps the two tables' columns in step.
		footerTable.setColumnModel(table.getColumnModel());
		// The footer model always holds exactly one row, footerEntry.
		if (footerTableModel.entries.isEmpty())
		{
			footerTableModel.entries.add(footerEntry);
		}
		footerTable.setModel(footerTableModel);
		footerTable.setComponentPopupMenu(popupMenu);
		footerTable.getTableHeader().setComponentPopupMenu(popupMenu);
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 7;
		c.weightx = 10.0;
		c.weighty = 0.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(2, 5, 2, 5);
		// Added without a scroll pane, so it shows no header of its own. weighty 0 keeps it at its
		// own height under the main table.
		add(footerTable, c);
		
		fillTextFields();
		// checkTime equals startTime, so the first live sample gets a dt measured from window
		// creation.
		startTime = System.currentTimeMillis();
		checkTime = startTime;
		
		timer = new Timer(200, this);
		timer.setActionCommand("timer");
		timer.start();
		
		// Space typed in any component sends an insert notification to the data table without
		// adding an entry.
		MySwingUtil.addKeyListenerAll(this, new KeyListener()
				{
			
			@Override
			public void keyTyped(KeyEvent event)
			{
				if (event.getKeyChar() == ' ')
				{
					dataTableModel.fireInsert();
				}
			}
			
			@Override
			public void keyReleased(KeyEvent event)
			{
				;
			}
			
			@Override
			public void keyPressed(KeyEvent event)
			{
				;
				
			}
		});
		
		pack();
	}
	
	private void makePopupMenu()
	{
		// Removes the old items first, because this method runs every time the menu opens.
		popupMenu.removeAll();
		
		JMenu m = new FontAdjust.FontMenu("Minimum");
		popupMenu.add(m);
		JMenuItem mi = new FontAdjust.FontMenuItem("Off time");
		mi.setActionCommand("minOffTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("On time");
		mi.setActionCommand("minOnTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Idle time");
		mi.setActionCommand("minIdleTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Off value");
		mi.setActionCommand("minOffValue");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("On value");
		mi.setActionCommand("minOnValue");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Duty cycle");
		mi.setActionCommand("minDutyCycle");
		mi.addActionListener(this);
		m.add(mi);
		
		m = new FontAdjust.FontMenu("Maximum");
		popupMenu.add(m);
		mi = new FontAdjust.FontMenuItem("Off time");
		mi.setActionCommand("maxOffTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("On time");
		mi.setActionCommand("maxOnTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Idle time");
		mi.setActionCommand("maxIdleTime");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Off value");
		mi.setActionCommand("maxOffValue");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("On value");
		mi.setActionCommand("maxOnValue");
		mi.addActionListener(this);
		m.add(mi);
		mi = new FontAdjust.FontMenuItem("Duty cycle");
		mi.setActionCommand("maxDutyCycle");
		mi.addActionListener(this);
		m.add(mi);
		
		mi = new FontAdjust.FontMenuItem("Table to clipboard");
		mi.setActionCommand("numclip");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		mi = new FontAdjust.FontMenuItem("Summary to clipboard");
		mi.setActionCommand("sumclip");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
	}
	
	
	
	/**
	 * A field that does not parse (the parse returns NaN) keeps the previous value. Nothing is
	 * reset here, so a new threshold applies to later samples while the current sums carry on.
	 */
	private void parseTextFields()
	{
		double value = StringUtil.parseDoubleEE(toleranceTextField.getText());
		if (!Double.isNaN(value))
		{
			tolerance = value;
		}
		value = StringUtil.parseDoubleEE(thresholdTextField.getText());
		if (!Double.isNaN(value))
		{
			threshold = value;
		}
		onIsLow = onIsLowCheckbox.isSelected();
	}
	
	private void fillTextFields()
	{
		// In table mode the combo box items carry the "Table: " prefix, so the prefix is added
		// back for the selection to match an item.
		if (selectedChannelName != null)
		{
			channelComboBox.setSelectedItem(useTableData ?
					StaticTable + selectedChannelName :
						selectedChannelName);
		}
		toleranceTextField.setText(StringUtil.formatDoubleEE(tolerance, false));
		thresholdTextField.setText(StringUtil.formatDoubleEE(threshold, false));
		onIsLowCheckbox.setSelected(onIsLow);
		tableCheckbox.setSelected(useTableData);
	}
	
	protected void toClipboard(String data)
	{
		Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
		StringSelection stringSelection = new StringSelection(data);
		clpbrd.setContents(stringSelection, null);
	}
	
	/**
	 * Clears every sum and both tables and restarts the time origin. Because tableEntry goes back
	 * to 0, the next table-mode tick re-reads the table from its first row and sets the times to
	 * zero again.
	 */
	private void reset()
	{
		startTime = System.currentTimeMillis();
		checkTime = startTime;
		currentState = false;
		sumValue = 0.0;
		sumTime = 0;
		count = 0;
		// footerEntry is replaced, so the footer list must be cleared and the new object added.
		// Otherwise the footer would keep showing the old totals.
		currentEntry = new Entry();
		footerEntry = new Entry();
		footerTableModel.entries.clear();
		footerTableModel.entries.add(footerEntry);
		tableEntry = 0;
		onsum = offsum = onsumTime = offsumTime = sumCount = 0.0;
		
		
		Support.math.resetCalc("TimerCounter");
		// The list is cleared before the delete event is sent, so listeners already see an empty
		// model.
		dataTableModel.entries.clear();
		dataTableModel.fireDelete();
		footerTableModel.fireUpdate();
	}
	
	private void setChannel(String channel)
	{
		// A null channel only clears the name and does not reset. A name with the "Table: " prefix
		// is stored without it.
		selectedChannelName = channel;
		if (channel == null)
		{
			return;
		}
		if (channel.startsWith(StaticTable))
		{
			selectedChannelName = selectedChannelName.substring(StaticTable.length());
		}
		if (useTableData)
		{
			// In table mode the format comes from the table column whose header matches the name.
			// In live mode it comes from the channel's own format.
			fmt = Support.dataBase.format().get(Support.dataBase.header().getIndex(selectedChannelName));
		}
		else
		{
			fmt = InterfaceThreads.findValueFormat(selectedChannelName);
		}
		reset();	// reset when channel is changed
	}
	
	/**
	 * Copies all data rows as tab-separated text with a header line. Times are in seconds with one
	 * decimal in the user's locale, so an offTime of 2500 ms becomes "2.5", or "2,5" in a comma
	 * locale. The index counts from 0, like the table's Index column.
	 */
	private void numClip()
	{
		StringBuilder sb = new StringBuilder();
		int i = 0;
		
		sb.append("Index");
		sb.append("\t");
		sb.append("Time");
		sb.append("\t");
		sb.append("Off time");
		sb.append("\t");
		sb.append("On time");
		sb.append("\t");
		sb.append("Idle time");
		sb.append("\t");
		sb.append("Off value");
		sb.append("\t");
		sb.append("On Value");
		sb.append("\t");
		sb.append("Duty cycle");
		sb.append("\n");
		
		for (Entry e : dataTableModel.entries)
		{
			
			sb.append(i++);
			sb.append("\t");
			sb.append(nf1local.format(e.timestamp / 1000.0));
			sb.append("\t");
			sb.append(nf1local.format(e.offTime / 1000.0));
			sb.append("\t");
			sb.append(nf1local.format(e.onTime / 1000.0));
			sb.append("\t");
			sb.append(nf1local.format(e.idleTime / 1000.0));
			sb.append("\t");
			sb.append(fmt.format.formatDisplayLocal(e.offValue));
			sb.append("\t");
			sb.append(fmt.format.formatDisplayLocal(e.onValue));
			sb.append("\t");
			sb.append(nf1local.format(e.dutyCycle()));
			sb.append("\n");
		}
		toClipboard(sb.toString());
		
	}
	
	private void summaryClip()
	{
		StringBuilder sb = new StringBuilder();
		
		// n leaves out the first row. This matches the footer, which leaves the first cycle out of
		// its totals, and the footer's own Index value.
		int n = Math.max(dataTableModel.getRowCount() - 1, 0);
		Entry e = footerTableModel.entries.get(0);
		String unit = fmt.unit;
		// Builds the unit for value × time. An 'h' goes before a '/', or at the end otherwise, so
		// "A" becomes "Ah" and "W" becomes "Wh". An empty unit stays empty.
		int i = unit.indexOf('/');
		if (i >= 0)
		{
			unit = unit.substring(0, i) + "h" + unit.substring(i);
		}
		else
		{
			if(!unit.isEmpty())
			{
			unit = unit + 'h';
			}
		}
		
		sb.append("Entries:\t").append(n).append("\n");
		sb.append("Total time:\t").append(nf1local.format(e.timestamp / 1000.0)).append("s\n");
		sb.append("Total off time:\t").append(nf1local.format(e.offTime / 1000.0)).append("s\n");
		sb.append("Total on time:\t").append(nf1local.format(e.onTime / 1000.0)).append("s\n");
		sb.append("Total idle time:\t").append(nf1local.format(e.idleTime / 1000.0)).append("s\n");
		sb.append("Avg. off time:\t").append(nf1local.format(e.offTime / 1000.0 / Math.max(n, 1))).append("s\n");
		sb.append("Avg. on time:\t").append(nf1local.format(e.onTime / 1000.0 / Math.max(n, 1))).append("s\n");
		sb.append("Avg. idle time:\t").append(nf1local.format(e.idleTime / 1000.0 / Math.max(n, 1))).append("s\n");
		sb.append("Avg. cycle time:\t").append(nf1local.format((e.onTime + e.offTime + e.idleTime) / 1000.0 / Math.max(n, 1))).append("s\n");
		// 3,600,000 ms per hour. For example, n = 10 cycles over 600,000 ms gives 3,600,000 × 10 /
		// 600,000 = 60.0 per hour.
		sb.append("Cycles over time:\t").append(nf1local.format(n == 0 ? 0.0 : 3600000.0 * n / (e.onTime + e.offTime + e.idleTime))).append("/h\n");
		sb.append("Avg. off value:\t").append(fmt.format.formatDisplayLocal(e.offValue)).append(fmt.unit).append("\n");
		sb.append("Avg. on value:\t").append(fmt.format.formatDisplayLocal(e.onValue)).append(fmt.unit).append("\n");
		// The sum holds value × ms, so dividing by 3,600,000 gives value-hours. A steady 2.0 A
		// over 1,800,000 ms adds 3,600,000, which gives 1.0 Ah.
		sb.append("Time sum off value:\t").append(fmt.format.formatDisplayLocal(offsumTime / 3600000.0)).append(unit).append("\n");
		sb.append("Time sum on value:\t").append(fmt.format.formatDisplayLocal(onsumTime / 3600000.0)).append(unit).append("\n");
		sb.append("Duty cycle:\t").append(nf1local.format(e.dutyCycle())).append("%\n");
		toClipboard(sb.toString());
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Dispatches on the action command. Commands that match no branch, such as Enter in a
		// number field or the "On is low" box, fall through to parseTextFields.
		if (event.getActionCommand().equals("channel"))
		{
			setChannel((String) channelComboBox.getSelectedItem());
		}
		else if (event.getActionCommand().equals("timer"))
		{
			timerUpdate();
		}
		else if (event.getActionCommand().equals("reset"))
		{
			reset();
		}
		else if (event.getActionCommand().equals("numclip"))
		{
			numClip();
		}
		else if (event.getActionCommand().equals("sumclip"))
		{
			summaryClip();
		}
		else if (event.getActionCommand().equals("minOffTime"))
		{
			// Scans the rows from index 1 and selects and scrolls to the row with the smallest off
			// time. Row 0 is never chosen, just as the footer leaves the first cycle out. With the
			// strict comparison, the earliest row wins a tie.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).offTime < v)
				{
					v = dataTableModel.entries.get(i).offTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("minOnTime"))
		{
			// The same search as for off time, using on time.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).onTime < v)
				{
					v = dataTableModel.entries.get(i).onTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("minIdleTime"))
		{
			// The same search, using idle time.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).idleTime < v)
				{
					v = dataTableModel.entries.get(i).idleTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("minOffValue"))
		{
			// The same search on the average off value. A NaN value fails every comparison, so a
			// row without a value is never picked.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).offValue < v)
				{
					v = dataTableModel.entries.get(i).offValue;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("minOnValue"))
		{
			// The same search on the average on value. NaN rows are skipped for the same reason.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).onValue < v)
				{
					v = dataTableModel.entries.get(i).onValue;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("minDutyCycle"))
		{
			// The same search on duty cycle. A cycle with no time at all reports 0 and can
			// therefore be the minimum.
			double v = Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).dutyCycle() < v)
				{
					v = dataTableModel.entries.get(i).dutyCycle();
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxOffTime"))
		{
			// Maximum searches start at −Double.MAX_VALUE and compare with >, otherwise they work
			// like the minimum searches.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).offTime > v)
				{
					v = dataTableModel.entries.get(i).offTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxOnTime"))
		{
			// Maximum search on on time.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).onTime > v)
				{
					v = dataTableModel.entries.get(i).onTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxIdleTime"))
		{
			// Maximum search on idle time.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).idleTime > v)
				{
					v = dataTableModel.entries.get(i).idleTime;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxOffValue"))
		{
			// Maximum search on the average off value. NaN rows are never chosen.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).offValue > v)
				{
					v = dataTableModel.entries.get(i).offValue;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxOnValue"))
		{
			// Maximum search on the average on value.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).onValue > v)
				{
					v = dataTableModel.entries.get(i).onValue;
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("maxDutyCycle"))
		{
			// Maximum search on duty cycle.
			double v = -Double.MAX_VALUE;
			int index = -1;
			for (int i = 1; i < dataTableModel.entries.size(); i++)
			{
				if (dataTableModel.entries.get(i).dutyCycle() > v)
				{
					v = dataTableModel.entries.get(i).dutyCycle();
					index = i;
				}
				if (index > 0)
				{
					table.getSelectionModel().setSelectionInterval(index, index);
					table.scrollRectToVisible(new Rectangle(table.getCellRect(index, 0, true)));
				}
			}
		}
		else if (event.getActionCommand().equals("table"))
		{
			// Switches the source and rebuilds the channel list with or without the "Table: "
			// prefix.
			useTableData = tableCheckbox.isSelected();
			fillChannels();
		}
		else
		{
			parseTextFields();
		}
	}
	
	/**
	 * Turns one sample, taken at time t in ms, into state changes. When a phase ends, it stores
	 * that phase's length and mean value in currentEntry. When an on phase ends, it appends the
	 * finished cycle to the table and starts a new one.
	 */
	private void addEntry(double v, long t)
	{
		// dt is the time since the previous sample. It goes to the current phase or to idle time,
		// so the total time is never lost.
		long dt = t - checkTime;		// time elapsed since last update
		checkTime = t;
		
		if (!Double.isNaN(v))
		{
			currentValueLabel.setText(fmt.format.formatDisplay(v) + fmt.unit);
			Boolean state = null;
			// Both tests run in this order. With tolerance 0 and a value exactly at the threshold,
			// the second test overrides the first, so with onIsLow false the value counts as off.
			// With threshold 1.0 and tolerance 0.2, a value of 1.0 matches neither test and stays
			// null, which means idle.
			if (v >= threshold + tolerance / 2)
			{
				state = !onIsLow;
			}
			if (v <= threshold - tolerance / 2)
			{
				state = onIsLow;
			}
			currentTimeLabel.setText(nf1.format((state == null ? currentEntry.idleTime : sumTime) / 1000.0) + "s");
			if (state != null && state.booleanValue() != currentState)
			{ // values above/below threshold
				onIndicator.setColor(Color.red);
				onIndicator.setOn(state);
				// Entering on closes the off phase. Its mean is sumValue / count, and 0.0 / 0
				// gives NaN when the phase had no summed samples, such as a reset followed at once
				// by an on sample.
				if (state)
				{ // on state
					currentEntry.offTime = sumTime;
					currentEntry.offValue = sumValue / count;
					sumValue = 0.0;
					sumTime = 0;
					count = 0;
					currentState = state;
				}
				else
				{ // off state
					currentEntry.onTime = sumTime;
					currentEntry.onValue = sumValue / count;
					sumValue = 0.0;
					sumTime = 0;
					count = 0;
					currentState = state;
					// The first cycle after a reset goes into the table but is left out of every
					// total, which is why counts elsewhere use the row count minus one.
					if (dataTableModel.getRowCount() > 0)
					{
						onsum += currentEntry.onValue;
						offsum += currentEntry.offValue;
						onsumTime += currentEntry.onValue * currentEntry.onTime;
						offsumTime += currentEntry.offValue * currentEntry.offTime;
						sumCount += 1.0;
						
						// The footer timestamp adds up whole cycle lengths. The footer values are
						// plain means of the per-cycle means, not weighted by time, so cycles with
						// on values 2 and 4 give 3.
						footerEntry.timestamp += currentEntry.onTime + currentEntry.offTime + currentEntry.idleTime;
						footerEntry.onTime += currentEntry.onTime;
						footerEntry.offTime += currentEntry.offTime;
						footerEntry.idleTime += currentEntry.idleTime;
						footerEntry.onValue = onsum / sumCount;
						footerEntry.offValue = offsum / sumCount;
						
						footerTableModel.fireUpdate();
					}
					// The finished cycle is appended before the new one is created. The new
					// cycle's timestamp is this sample's time from startTime.
					dataTableModel.entries.add(currentEntry);
					currentEntry = new Entry();
					currentEntry.timestamp = t - startTime;
					dataTableModel.fireInsert();
				}
			}
			// Runs after any state switch, so the sample that caused the change, with its dt,
			// counts toward the new phase.
			if (state != null && state.booleanValue() == currentState)
			{
				sumValue += v;
				sumTime += dt;
				count++;
			}
			// In the band only idle time grows. The phase sums are left alone, so the phase
			// carries on once the value leaves the band on the same side.
			if (state == null)
			{
				onIndicator.setColor(Color.blue);
				onIndicator.setOn(true);
				currentEntry.idleTime += dt;
			}
		}
		else
		{ // values err
			// A NaN sample, meaning no reading, is treated exactly like an idle sample.
			onIndicator.setColor(Color.blue);
			onIndicator.setOn(true);
			currentEntry.idleTime += dt;
		}
	}
	
	private void timerUpdate()
	{
		// The table checkbox can be used only while the data table has columns.
		boolean tt = (Support.dataBase.columns() > 0);
		tableCheckbox.setEnabled(tt);
		if (!tt)
		{
			tableCheckbox.setSelected(false);
			if (useTableData)
			{
				useTableData = false;
				fillChannels();
			}
		}
		
		if (useTableData)
		{ // read data from table
			// Only rows added since the last tick are processed, all in one tick. On a fresh
			// start, both times are set to 0 so the table's time column, in seconds, maps straight
			// to milliseconds: 1.25 s becomes 1250.
			if (tableEntry > Support.dataBase.rows())	// table now holds fewer rows
			{
				reset();
			}
			if (tableEntry < Support.dataBase.rows())	// new rows to process
			{
				if (tableEntry == 0)
				{
					startTime = 0L;
					checkTime = 0L;
				}
				double time[] = Support.dataBase.getColumn("time");
				double[] data = Support.dataBase.getColumn(selectedChannelName);
				for (int i = tableEntry; i < data.length; i++)
				{
					addEntry(data[i], (long) (time[i] * 1000.0));
				}

				// The next tick starts after the last row read here.
				tableEntry = data.length;
			}
		}
		else
		{ // read from live data
			InterfaceThreads.setupVars();
			// One live sample per tick, timed with the wall clock. The "TimerCounter" name is the
			// same one used by resetCalc and removeDomain.
			double v = Support.math.getChannelValue(selectedChannelName, "TimerCounter");
			long t = System.currentTimeMillis();
			addEntry(v, t);
		}
	}
	
	private void fillChannels()
	{
		// Keeps the old selection so it can be restored if the new list still contains it.
		// Otherwise the first item is chosen, which happens after switching source because the
		// prefixed and plain names differ.
		Object sel = channelComboBox.getSelectedItem();
		channelComboBox.removeAllItems();
		if (useTableData)
		{
			for (String s : Support.dataBase.header().getDataColumnsList())
			{
				channelComboBox.addItem(StaticTable + s);
			}
		}
		else
		{
			for (String s : InterfaceThreads.listChannels(true))
			{
				channelComboBox.addItem(s);
			}
			
		}
		channelComboBox.setSelectedItem(sel);
		if (channelComboBox.getSelectedIndex() < 0 && channelComboBox.getItemCount() > 0)
		{
			channelComboBox.setSelectedIndex(0);
		}
	}
	
	/*
	 * Invoked when a component gains the keyboard focus.
	 */
	@Override
	public void focusGained(FocusEvent event)
	{
		// Selects the whole text so typing replaces the old number.
		if (event.getSource() instanceof JTextField)
		{
			((JTextField) event.getSource()).selectAll();
		}
	}
	
	/*
	 * Invoked when a component loses the keyboard focus.
	 */
	@Override
	public void focusLost(FocusEvent event)
	{
		// Any number field that loses focus applies the settings from all fields.
		parseTextFields();
	}
	
	public static synchronized void closeAll()
	{
		// Hides the window and drops the static reference, so the next getPopup builds a new
		// instance.
		if (popupTimerCounter != null)
		{
			popupTimerCounter.setVisible(false);
			if (popupTimerCounter.timer != null)
			{
				popupTimerCounter.timer.stop();
				popupTimerCounter.timer = null;
			}
			Support.math.removeDomain("TimerCounter");
			popupTimerCounter = null;
		}
	}
	
	/**
	 * Prefix for table columns in the channel list. setChannel strips it and fillTextFields adds
	 * it back.
	 */
	private static String StaticTable = "Table: ";
	
	/**
	 * A minimal read-only TableModel that keeps its own listener list. The data instance holds one
	 * Entry per cycle, and the footer instance holds only footerEntry, shown as averages.
	 */
	private class MyTableModel implements TableModel
	{
		private List<Entry>	entries	= new ArrayList<Entry>();
		private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
		private boolean footer = false;
		
		public MyTableModel(boolean footer)
		{
			this.footer = footer;
		}

		@Override
		public void addTableModelListener(TableModelListener listener)
		{
			listeners.add(listener);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			// Column 0 is reported as Integer and every other column as String, which decides the
			// renderer each column gets.
			return column == 0 ? Integer.class : String.class;
		}

		@Override
		public int getColumnCount()
		{
			return 8;
		}

		@Override
		public String getColumnName(int column)
		{
			switch (column)
			{
			case 0:
				return "Index";
			case 1:
				return "Time";
			case 2:
				return "Off time";
			case 3:
				return "On time";
			case 4:
				return "Idle time";
			case 5:
				return "Off value";
			case 6:
				return "On value";
			case 7:
				return "Duty cycle";
			default:
				return "";
			}
		}

		@Override
		public int getRowCount()
		{
			return entries.size();
		}

		@Override
		public Object getValueAt(int row, int column)
		{
			Entry e = entries.get(row);
			// In the footer, the Index column shows the number of counted cycles (data rows minus
			// one), and the time columns are divided by it to give averages. Math.max(n, 1) avoids
			// dividing by 0 or −1 when there are 0 or 1 rows. For example, 5 rows with 40,000 ms
			// of total off time show "10.0s". The Time column shows the total.
			int n = footer ? 	dataTableModel.getRowCount() - 1 : row;
			switch (column)
			{
			case 0:
				return n;
			case 1:
				return nf1.format(e.timestamp / 1000.0) + "s";
			case 2:
				return nf1.format(e.offTime / 1000.0 / (footer ? Math.max(n, 1) : 1)) + "s";
			case 3:
				return nf1.format(e.onTime / 1000.0 / (footer ? Math.max(n, 1) : 1)) + "s";
			case 4:
				return nf1.format(e.idleTime / 1000.0 / (footer ? Math.max(n, 1) : 1)) + "s";
			case 5:
				return fmt.format.formatDisplay(e.offValue) + fmt.unit;
			case 6:
				return fmt.format.formatDisplay(e.onValue) + fmt.unit;
			case 7:
				return nf1.format(e.dutyCycle()) + "%";
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		@Override
		public void removeTableModelListener(TableModelListener listener)
		{
			listeners.remove(listener);
		}

		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex)
		{
		}
		
		public void fireInsert()
		{
			for (TableModelListener listener : listeners)
			{
				// Called right after an entry is appended, so the table adds the row without
				// rebuilding the rest.
				listener.tableChanged(new TableModelEvent(this, getRowCount(), getRowCount(), -1, TableModelEvent.INSERT));
			}
		}
		
		public void fireUpdate()
		{
			for (TableModelListener listener : listeners)
			{
				// Marks rows 0 to the row count as changed, so every row repaints, including the
				// single footer row.
				listener.tableChanged(new TableModelEvent(this, 0, getRowCount()));
			}
		}
		
		public void fireDelete()
		{
			for (TableModelListener listener : listeners)
			{
				// Sent after the list has been cleared, so the table drops all its rows.
				listener.tableChanged(new TableModelEvent(this, 0, getRowCount(), -1, TableModelEvent.DELETE));
			}
		}
		
		
	}
	/**
	 * Field initialisers run before the constructor body, so both models exist by the time the
	 * constructor uses them, even though they are declared here.
	 */
	private MyTableModel	dataTableModel	= new MyTableModel(false);
	private MyTableModel	footerTableModel	= new MyTableModel(true);
	
	// ----------
	// Singleton access
	// ----------
	
	public static PopupTimerCounter getPopup()
	{
		// An open window only gets focus and is returned. Otherwise a new one is built and placed.
		if (popupTimerCounter != null)
		{
			popupTimerCounter.requestFocus();
			return popupTimerCounter;
		}
		popupTimerCounter = new PopupTimerCounter();
		
		// pick location
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		// The window is placed 750 px left of and 500 px above the popups button, then clamped to
		// the screen origin. A button at (900, 400) gives (150, −100), which is clamped to (150,
		// 0).
		p.translate(-750, -500);
		if (p.y < 0)
		{
			p.y = 0;
		}
		if (p.x < 0)
		{
			p.x = 0;
		}
		popupTimerCounter.setLocation(p);
		popupTimerCounter.setVisible(true);
		return popupTimerCounter;
	}
	
	
	// ----------
	// script handling
	// ----------
	
	public static List<String> generateScript()
	{
		// Returns an empty list when no window is open. Otherwise it returns two lines: one
		// reopens the window at its position, and the next carries the settings in the order
		// generateParams writes them.
		List<String> list = new ArrayList<String>();
		if (popupTimerCounter != null)
		{
			list.add("#ShowPopupSystem TimerCounter " + popupTimerCounter.generateLocationParams());
			list.add("#TimerCounter " + popupTimerCounter.generateParams());
		}
		
		return list;
	}

	public static void alignGridAll(int pixels)
	{
		// Does nothing when the window is closed.
		if (popupTimerCounter != null)
		{
			popupTimerCounter.alignGrid(pixels);
		}
		
	}
	
}
