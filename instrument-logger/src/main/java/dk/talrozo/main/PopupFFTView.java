/*
 * Shows the frequency spectrum of one database column in an FFTChart inside a single popup window,
 * with controls for the column, frequency range, amplitude scale, frequency scale and window
 * function. Control events pass through actionPerformed or focusLost to FFTChart setters, then to
 * setupFormat and refresh. refresh pulls the column and the elapsed time from Support.dataBase and
 * hands them to the chart. The static popupFFTView field holds the one open window: getPopup
 * creates or focuses it, closeAll and the window-closed handler clear it, and the static helpers
 * act only when it is non-null. A 500 ms Swing timer refreshes the chart while logging is running.
 */
package dk.talrozo.main;

import dk.talrozo.database.Header;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * Listens to its own combo boxes, text fields, menu items and timer, dispatching on the action
 * command string, and to focus loss on the two frequency fields.
 */
public class PopupFFTView extends PopupBaseFrame implements ActionListener, FocusListener { 

	/**
	 * The one open window, or null when none is shown.
	 */
	private static PopupFFTView popupFFTView = null;
	
	private JComboBox<String> channelComboBox = null;
	private JComboBox<String> yAxisComboBox = null;
	private JComboBox<String> xAxisComboBox = null;
	private JComboBox<String> windowFunctionComboBox = null;
	private JTextField minFreqTextField = null;
	private JTextField maxFreqTextField = null;
	private JButton saveButton = null;
	
	private FFTChart fftChart = null;
	private Timer timer = null;
	
	/**
	 * currentChannel is the column fed to the chart; lastChannel keeps the last non-empty choice
	 * so fillChannelComboBox can reselect it after the column list is rebuilt.
	 */
	private String currentChannel = null;
	private String lastChannel = null;
	
	/**
	 * Create new FFT view popup
	 */
	public PopupFFTView () {
		super();
		// Hides any earlier window, destroys its chart and clears the static field before this
		// window is built.
		closeAll();
    	addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
            	// The timer is stopped before the chart is destroyed so a later tick cannot call
            	// refresh on a destroyed chart.
            	if (timer != null) {
            		timer.stop();
            		timer = null;
            	}
            	fftChart.destroy();
             	// Clearing the static field makes the next getPopup build a fresh window.
             	popupFFTView = null;
            }
        });
    	setPreferredSize(new Dimension(800, 500));
    	setSize(new Dimension(800, 500));
    	
    	setTitle("FFT View");
    	
    	setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	    definePopupName("FFTView", true);
    	setLayout(new GridBagLayout());
    	GridBagConstraints c = null;
    	
	    // The chart panel takes the top row, spans two columns and receives all extra space.
	    fftChart = new FFTChart();
	    c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridwidth = 2;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.BOTH; 
	    c.anchor = GridBagConstraints.NORTH;
	    add(fftChart.getPanel(), c);

	    // Control row below the chart; inside it, n counts grid columns, so the order of the add
	    // calls sets the left-to-right order.
	    c = new GridBagConstraints();
    	c.gridx = 0;
    	c.gridy = 1;
    	c.gridwidth = 1;
    	c.weightx = 1.0;
    	c.fill = GridBagConstraints.HORIZONTAL; 
    	JPanel panel = new JPanel();
    	panel.setLayout(new GridBagLayout());
    	add(panel, c);
    	
	    channelComboBox = new FontAdjust.FontComboBox<String>();
	    channelComboBox.setMaximumRowCount(20);
	    int n = 0;
	    // The "column" command routes selection changes to setChannel; fillChannelComboBox blanks
	    // it while rebuilding the list.
	    channelComboBox.setActionCommand("column");
	    channelComboBox.addActionListener(this);
	    channelComboBox.setToolTipText("Channel to analyze");
	    
	    c = new GridBagConstraints();
   	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 5, 5, 5);
	    panel.add(channelComboBox, c);
	    
	    c = new GridBagConstraints();
   	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = new Insets(5, 5, 5, 2);
		panel.add(new FontAdjust.FontLabel("Min freq:"), c);
	
		minFreqTextField = new FontAdjust.FontTextField(6);
		// Both frequency fields share the "Freq" command and the focus listener, so Enter or
		// leaving either field re-parses both.
		minFreqTextField.setActionCommand("Freq");
		minFreqTextField.addActionListener(this);
		minFreqTextField.setToolTipText("Starting frequency");
		minFreqTextField.addFocusListener(this);
		minFreqTextField.setMinimumSize(new Dimension(50, 20));
   	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 2, 5, 5);
	    panel.add(minFreqTextField, c);

	    c = new GridBagConstraints();
   	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = new Insets(5, 5, 5, 2);
		panel.add(new FontAdjust.FontLabel("Max freq:"), c);
	
		maxFreqTextField = new FontAdjust.FontTextField(6);
		maxFreqTextField.setActionCommand("Freq");
		maxFreqTextField.addActionListener(this);
		maxFreqTextField.setToolTipText("Ending frequency");
		maxFreqTextField.addFocusListener(this);
		maxFreqTextField.setMinimumSize(new Dimension(50, 20));
   	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 2, 5, 5);
	    panel.add(maxFreqTextField, c);

	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
  	    c.insets = new Insets(5, 5, 5, 2);
	    panel.add(new FontAdjust.FontLabel("Y:"), c);
	    
		yAxisComboBox = new FontAdjust.FontComboBox<String>();
	    // setControls selects items by the chart's format names, so these items must be those same
	    // strings.
	    for (String s : FFTChart.getAmpFormats())
	    	yAxisComboBox.addItem(s);
		yAxisComboBox.setActionCommand("yAxis");
		yAxisComboBox.addActionListener(this);
		yAxisComboBox.setToolTipText("Amplitude scale: lin/log/rms/peak/dB");
   	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 2, 5, 5);
	    panel.add(yAxisComboBox, c);

	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
  	    c.insets = new Insets(5, 5, 5, 2);
	    panel.add(new FontAdjust.FontLabel("X:"), c);
	    
		xAxisComboBox = new FontAdjust.FontComboBox<String>();
	    for (String s : FFTChart.getFreqFormats())
	    	xAxisComboBox.addItem(s);
		xAxisComboBox.setActionCommand("xAxis");
		xAxisComboBox.addActionListener(this);
		xAxisComboBox.setToolTipText("Frequency scale: lin/log/Hz/minute/hour/day");
   	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 2, 5, 5);
	    panel.add(xAxisComboBox, c);
	    
	    windowFunctionComboBox = new FontAdjust.FontComboBox<String>();
	    for (String s : FFTChart.getWindowFunctions())
	    	windowFunctionComboBox.addItem(s);
	    windowFunctionComboBox.setActionCommand("WF");
	    windowFunctionComboBox.addActionListener(this);
	    windowFunctionComboBox.setToolTipText("Windowing function");
	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = new Insets(5, 2, 5, 5);
	    panel.add(windowFunctionComboBox, c);
	    
	    saveButton = new FontAdjust.FontButton("Save");
	    saveButton.setActionCommand("Save");
	    saveButton.addActionListener(this);
	    saveButton.setToolTipText("Save the FFT chart to disk");
	    c = new GridBagConstraints();
	    c.gridx = n++;
	    c.gridy = 0;
	    c.gridwidth = 1;
	    c.weightx = 1.0;
	    c.anchor = GridBagConstraints.EAST;
	    c.insets = new Insets(5, 5, 5, 5);
	    panel.add(saveButton, c);

	    //Pop-up menu
	    JPopupMenu menu = new JPopupMenu();
	    // Menu items reach actionPerformed through short command strings; "Snap to peak" is a
	    // checkbox whose state is read from the event source.
	    JMenuItem mi = new FontAdjust.FontMenuItem("Zoom in");
    	mi.setActionCommand("zi");
    	mi.addActionListener(this);
	    menu.add(mi);
	    mi = new FontAdjust.FontMenuItem("Zoom out");
    	mi.setActionCommand("zo");
    	mi.addActionListener(this);
	    menu.add(mi);
	    mi = new FontAdjust.FontMenuItem("Zoom all");
    	mi.setActionCommand("za");
    	mi.addActionListener(this);
	    menu.add(mi);
	    mi = new FontAdjust.FontMenuItem("Copy");
    	mi.setActionCommand("copy");
    	mi.addActionListener(this);
	    menu.add(mi);
	    mi = new FontAdjust.FontMenuItem("Harmonics");
    	mi.setActionCommand("list");
    	mi.addActionListener(this);
	    menu.add(mi);
	    mi = new FontAdjust.FontCheckBoxMenuItem("Snap to peak");
		mi.setActionCommand("snap");
		mi.addActionListener(this);
		menu.add(mi);
	    fftChart.getPanel().setPopupMenu(menu);
	    	 
	    // Order matters: filling the combo box sets currentChannel, which then seeds lastChannel
	    // and the chart; setControls copies the chart's defaults into the controls before the
	    // first refresh.
	    fillChannelComboBox();
	    lastChannel = currentChannel;
	    fftChart.setChannel(currentChannel);
	    setControls();
	    refresh();
	    
		// The timer uses this class as its listener, told apart by the "Timer" command.
		timer = new Timer(500, this);
		timer.setActionCommand("Timer");
		timer.start();
	}
	
	/**
	 * Set the field to show
	 * @param channel Name of field
	 */
	public void setChannel(String channel) {
		// Null and "-" leave the channel unchanged; an empty string is accepted but not stored in
		// lastChannel, and refresh then returns early.
		if ((channel == null) || channel.equals("-"))
			return;
		currentChannel = channel;
		if ((currentChannel != null) && !currentChannel.isEmpty())
			lastChannel = currentChannel;
		fftChart.setChannel(currentChannel);
		refresh();
		// setupFormat runs after refresh here, while the other control paths call it before
		// refresh.
		fftChart.setupFormat();
	}
	
	/**
	 * Set frequency boundaries
	 * @param f1 Starting frequency
	 * @param f2 Ending frequency
	 */
	public void setFreq(double f1, double f2) {
		// Values go to the chart unchecked, and the text fields are not updated; setControls does
		// that.
		fftChart.setMinFreq(f1);
		fftChart.setMaxFreq(f2);
		fftChart.setupFormat();
		refresh();
	}
	
	/**
	 * Set an option on the chart
	 * @param option The string uniquely defining the option
	 */
	public void setOption(String option) {
		fftChart.setOption(option);
	}
	
	
	/**
	 * Copy data from database to the fftChart and refresh fftChart
	 */
	public void refresh () {
		// Does nothing without a channel or with fewer than 4 database rows.
		if ((currentChannel == null) || currentChannel.isEmpty() || (Support.dataBase.rows() < 4))
			return;
		
		double[] data = Support.dataBase.getColumn(currentChannel);
		double periodeTime = 0;
		// periodeTime is the last row's time minus the first row's time, e.g. 10.0 and 70.0 give
		// 60.0; with no time column (index below 0) the chart gets 0.
		int timeColumn = Support.dataBase.header().getTimeColumn();
		if (timeColumn >= 0)
			periodeTime = Support.dataBase.getValue(data.length-1, timeColumn) - Support.dataBase.getValue(0, timeColumn);
		fftChart.refresh(periodeTime, data);
	}	

	/**
	 * Close popup window if open
	 */
	public synchronized static void closeAll() {
		if (popupFFTView != null) {
			if (popupFFTView.timer != null) {
				popupFFTView.timer.stop();
				popupFFTView.timer = null;
			}
			popupFFTView.setVisible(false);
			popupFFTView.fftChart.destroy();
			popupFFTView = null;
		}
	}
	
	/**
	 * Start a new PopupFFTView, if none exist. Otherwise requestFocus
	 * @return the popup
	 */
	public static PopupFFTView getPopup () {
		// An open window is focused and returned without being moved.
		if (popupFFTView != null) {
			popupFFTView.requestFocus();
			return popupFFTView;
		}
		else {
			popupFFTView = new PopupFFTView();
		}
		// A new window goes 750 px left of and 500 px above the popups button, clamped to the
		// screen origin, e.g. a button at (600, 400) gives (-150, -100), clamped to (0, 0).
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		p.translate(-750, -500);
		if (p.y < 0)
			p.y = 0;
		if (p.x < 0)
			p.x = 0;
		popupFFTView.setLocation(p);
		popupFFTView.setVisible(true);
		return popupFFTView;
	}
	
	/**
	 * Turns every control on or off together; fillChannelComboBox disables them all when no column
	 * is available.
	 */
	private void enableControls(boolean enable) {
		channelComboBox.setEnabled(enable);
		yAxisComboBox.setEnabled(enable);
		xAxisComboBox.setEnabled(enable);;
		windowFunctionComboBox.setEnabled(enable);
		minFreqTextField.setEnabled(enable);
		maxFreqTextField.setEnabled(enable);
		saveButton.setEnabled(enable);
	}
	

	/**
	 * Fill combobox with names from Database and turn on or off controls
	 */
	public void fillChannelComboBox() {
		// Blanking the action command keeps the item events raised by removeAllItems and addItem
		// from calling setChannel; it is restored afterwards.
		fftChart.cursorOff();
		channelComboBox.setActionCommand("");
		channelComboBox.removeAllItems();
		int n = -1;
		for (String s : Support.dataBase.header().getColumnsList()) {
			// Columns that Header marks as excluded are never offered.
			if (!Header.isExcludeColumn(s)) {
				channelComboBox.addItem(s);
				if (s.equals(lastChannel))
					n = channelComboBox.getItemCount() - 1;
			}
		}
		// If lastChannel is no longer present, the box's default selection becomes current: the
		// first item, or null when the list is empty.
		if (n >= 0)
			channelComboBox.setSelectedIndex(n);
		currentChannel = (String) channelComboBox.getSelectedItem();
		fftChart.setChannel(currentChannel);
		channelComboBox.setActionCommand("column");
		enableControls(channelComboBox.getItemCount() > 0);
	}
	
	/**
	 * Reads both fields into the chart and then redraws. A blank minimum means 0; a negative, NaN
	 * or unparsable entry marks the field with the error background and also falls back to 0.
	 */
	private void parseFreq() {
		minFreqTextField.setBackground(Support.colorScheme.textBackground);
		double v = 0;
		try {
			String s = minFreqTextField.getText().trim();
			if ((s != null) && !s.isEmpty()) {
				v = StringUtil.parseDoubleEE(s);
				if (Double.isNaN(v) || (v < 0)) {
				    minFreqTextField.setBackground(Support.colorScheme.errorBackground);
				    v = 0;
				}
			}
		} catch (Exception e) {
			minFreqTextField.setBackground(Support.colorScheme.errorBackground);
		}
		fftChart.setMinFreq(v);
		
		maxFreqTextField.setBackground(Support.colorScheme.textBackground);
		// 1.0e101 is the "no upper limit" value; setControls and generateScript treat anything
		// above 1.0e100 as unbounded. A blank field, a bad entry, a negative entry or NaN all fall
		// back to it.
		v = 1.0e101;
		try {
			String s = maxFreqTextField.getText().trim();
			if ((s != null) && !s.isEmpty()) {
				v = StringUtil.parseDoubleEE(s);
				if (Double.isNaN(v) || (v < 0)) {
				    maxFreqTextField.setBackground(Support.colorScheme.errorBackground);
				    v = 1.0e101;
				}
			}
		} catch (Exception e) {
			maxFreqTextField.setBackground(Support.colorScheme.errorBackground);
		}
		fftChart.setMaxFreq(v);
		fftChart.setupFormat();
		refresh();
	}

	@Override
	public void focusGained(FocusEvent arg0) {}

	@Override
	public void focusLost(FocusEvent arg0) {
		// Losing focus applies a typed range even if Enter was never pressed.
		parseFreq();
	}
	
	/**
	 * Copies the chart's state into the controls; min 0 and max above 1.0e100 show as empty text,
	 * so they parse back to the same values in parseFreq.
	 */
	public void setControls() {
		channelComboBox.setSelectedItem(currentChannel);
		yAxisComboBox.setSelectedItem(fftChart.getAmpFormat().name());
		xAxisComboBox.setSelectedItem(fftChart.getFreqFormat().name());
		windowFunctionComboBox.setSelectedItem(fftChart.getWindowFunction().name());
		double f = fftChart.getMinFreq();
		minFreqTextField.setText((f == 0) ? "" : StringUtil.formatDoubleEE(f));
		f = fftChart.getMaxFreq();
		maxFreqTextField.setText((f > 1.0e100) ? "" : StringUtil.formatDoubleEE(f));
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// Dispatches on the action command; an empty command, as set during fillChannelComboBox,
		// matches no branch.
		if (arg0.getActionCommand().equals("column"))
			setChannel((String)channelComboBox.getSelectedItem());
		else if (arg0.getActionCommand().equals("yAxis")) {
			String s = (String) yAxisComboBox.getSelectedItem();
			fftChart.setAmpFormat(s);
			fftChart.setupFormat();
			refresh();
		}
		else if (arg0.getActionCommand().equals("xAxis")) {
			String s = (String) xAxisComboBox.getSelectedItem();
			fftChart.setFreqFormat(s);
			fftChart.setupFormat();
			// setControls re-reads the chart so the fields show what the chart holds after the
			// format change.
			setControls();
			refresh();
		}
		else if (arg0.getActionCommand().equals("WF")) {
			String s = (String) windowFunctionComboBox.getSelectedItem();
			fftChart.setWindowFunction(s);
			fftChart.setupFormat();
			setControls();
			refresh();
		}
		else if (arg0.getActionCommand().equals("Timer")) {
			// Timer ticks refresh only while logging is active, so a static database is not
			// recomputed every 500 ms.
			if (InterfaceThreads.isLogging()) //Only refresh if logging
				refresh();
		}
		else if (arg0.getActionCommand().equals("Freq"))
			parseFreq();
		else if (arg0.getActionCommand().equals("Save"))
			fftChart.saveChart();
		else if (arg0.getActionCommand().equals("zi")) {
			// Zooming writes the new bounds into the fields, and parseFreq applies them, so fields
			// and chart stay in step.
			minFreqTextField.setText(StringUtil.formatDoubleEE(fftChart.zoomInMin()));
			maxFreqTextField.setText(StringUtil.formatDoubleEE(fftChart.zoomInMax()));;
			parseFreq();
		}
		else if (arg0.getActionCommand().equals("zo")) {
			minFreqTextField.setText(StringUtil.formatDoubleEE(fftChart.zoomOutMin()));
			maxFreqTextField.setText(StringUtil.formatDoubleEE(fftChart.zoomOutMax()));;
			parseFreq();
		}
		else if (arg0.getActionCommand().equals("za")) {
			// Blank fields make parseFreq restore 0 and 1.0e101, which shows the full range.
			minFreqTextField.setText("");
			maxFreqTextField.setText("");
			parseFreq();
		}
		else if (arg0.getActionCommand().equals("copy")) {
			// Copies at the first configured image resolution.
			fftChart.copyChart(Support.systemSettings.imageResolution[0].width, Support.systemSettings.imageResolution[0].height);
		}
		else if (arg0.getActionCommand().equals("list")) {
			// Shows the peak list returned by the chart in a notes popup placed over this window.
			List<String> list = fftChart.listPeaks();
			PopupNotes notes = new PopupNotes("Harmonics", list);
			notes.setLocationRelativeTo(this);
			notes.setVisible(true);
		}
		else if (arg0.getActionCommand().equals("snap")) {
			// The cast holds because only the checkbox menu item uses the "snap" command.
			boolean snap = ((JCheckBoxMenuItem) arg0.getSource()).getState();
			fftChart.setSnap(snap);
		}
			
	}

	/**
	 * Returns an empty list when no window is open; otherwise it returns a window-placement line
	 * and a settings line. Example: channel Volt, min 0 and unbounded max give "#FFTView Volt - -
	 * " followed by the amplitude, frequency and window names; "-" marks the default bounds.
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		if (popupFFTView != null) {
			list.add("#ShowPopupSystem FFTView " + popupFFTView.generateLocationParams());

			StringBuilder sb = new StringBuilder();
			sb.append("#FFTView ");
			sb.append(popupFFTView.currentChannel);
			sb.append(' ');
			double v = popupFFTView.fftChart.getMinFreq();
			if (v == 0)
				sb.append('-');
			else
				sb.append(StringUtil.formatDoubleEE(v));
			sb.append(' ');
			v = popupFFTView.fftChart.getMaxFreq();
			if (v > 1.0e100)
				sb.append('-');
			else
				sb.append(StringUtil.formatDoubleEE(v));
			sb.append(' ');
			sb.append(popupFFTView.fftChart.getAmpFormat().name());
			sb.append(' ');
			sb.append(popupFFTView.fftChart.getFreqFormat().name());
			sb.append(' ');
			sb.append(popupFFTView.fftChart.getWindowFunction().name());
			list.add(sb.toString());
		}
		return list;
	}

	/**
	 * Rebuilds the column list first so refresh reads the column now selected.
	 */
	public static void databaseModified() {
		if (popupFFTView != null) {
			popupFFTView.fillChannelComboBox();
			popupFFTView.refresh();
		}
	}

	/**
	 * Passes the grid alignment to the open window, if there is one.
	 */
	public static void alignGridAll(int pixels) {
		if (popupFFTView != null) {
			popupFFTView.alignGrid(pixels);
		}
	}
	
}
