/*
 * Shows one measured channel as a needle on a horizontal scale in an always-on-top window, with an
 * optional reference marker and tolerance band. Labels show the value, its difference from the
 * reference, and that difference in percent or ppm. A 100 ms Swing Timer drives timerUpdate, which
 * reads the channel from a device interface or a math entry, optionally averages it over a time
 * window, updates the labels and calls paintScale to redraw the off-screen image the panel shows.
 * Reference and tolerance text is parsed into reference, toleranceMin/Max and toleranceType.
 * calculateAbsTolerance turns these into absolute band limits, and adjustScale picks scale limits
 * and tick spacing from them. Every open instance sits in a static list used for placement,
 * scripting, grid alignment and closeAll.
 */
package dk.talrozo.main;

import dk.talrozo.util.ElectronicUtils;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;

/**
 * One actionPerformed serves the timer, the combo box, both text fields and all menu items, and
 * tells them apart by action command string.
 */
public class PopupAdjustScale extends PopupBase implements ActionListener, FocusListener, MouseListener {
	/**
	 * Milliseconds a "scale could shrink" condition must hold in adjustScale before the range is
	 * actually changed; forced rescales ignore it.
	 */
	private final int ZOOM_DELAY = 1500;
	/**
	 * Capacity of smoothBuffer in samples; at one sample per 100 ms tick this spans about 150
	 * seconds, which covers the longest (2 minute) smoothing option.
	 */
	private final int SMOOTH_BUFFER_SIZE = 1500;
	private final Color backgroundColor = new Color(246, 255, 158);
	private final Color needleColor = new Color(255, 28, 0);
	private final Color tickColor = new Color(200, 150, 0);
	private final Color refTickColor = new Color(0, 255, 0);
	private final Color minmaxTickColor = new Color(50, 50, 255);
	private final Color refMarkColor = new Color(0, 255, 0);
	private final Color textColor = new Color(0, 0, 0);
	/**
	 * Pixels left blank at each end of the scale; scalePixel maps scaleMin and scaleMax to these
	 * inner edges.
	 */
	private final int scaleMargin = 20;
	/**
	 * Height of the main ticks and of the tolerance strip; sub-ticks are shortened by
	 * smallTickSize from their lower end.
	 */
	private final int tickSize = 10;
	private final int smallTickSize = 4;
	
	/**
	 * All live instances in creation order; getPopup(int) indexes it and getPopup(String) uses its
	 * size to stagger new windows. Entries are removed when a window is hidden or closed.
	 */
	private static List<PopupAdjustScale> popupList = new ArrayList<PopupAdjustScale>();
	
	private JPanel imagePanel;
	/**
	 * Replaced by paintScale on every redraw with an image sized to the current window width.
	 */
	private BufferedImage image = new BufferedImage(700, 120, BufferedImage.TYPE_INT_RGB);
	private JComboBox<String> channelComboBox;
	private JTextField referenceTextField;
	private JTextField toleranceTextField;
	private JLabel valueLabel;
	private JLabel errorValLabel;
	private JLabel errorPctLabel;
	private Timer timer;
	private JPopupMenu popupMenu;

	/**
	 * pctFormat gives at most 2 decimals for the percent/ppm label; nf gives up to 10 decimals, no
	 * grouping and a dot separator (US locale) for values when SI format is off.
	 */
	private NumberFormat pctFormat, nf;
	
	// Channel
	private String selectedChannelName = "";
	
	// Reference value
	enum AdjustMode {
		/**
		 * In ref mode the reference stays where the user set it; in min or max mode timerUpdate
		 * moves it to the lowest or highest value seen.
		 */
		ref, min, max
	}
	private AdjustMode adjustMode = AdjustMode.ref;
	/**
	 * NaN means no reference: no marker, empty error labels, and the scale is not centred.
	 */
	private double reference = Double.NaN;
	
	// Tolerance values
	enum ToleranceType {
		/**
		 * absolute: toleranceMin/Max are the band limits themselves; relative: offsets added to
		 * reference; percent: fractions (already divided by 100 or 1e6) applied as reference * (1
		 * + t).
		 */
		absolute, relative, percent
	}
	private ToleranceType toleranceType = ToleranceType.percent;
	/**
	 * NaN in toleranceMin/Max means no tolerance band is drawn and the scale is not centred.
	 */
	private double toleranceMin = Double.NaN;
	private double toleranceMax = Double.NaN;
	/**
	 * Absolute band limits derived by calculateAbsTolerance; they must be recomputed whenever
	 * reference, toleranceMin/Max or toleranceType change.
	 */
	private double toleranceAbsMin = 0;
	private double toleranceAbsMax = 0;
	
	// Scale
	private double scaleMin = 0;
	/**
	 * Both limits start at 0, and scaleMin == scaleMax makes the first adjustScale call choose a
	 * real range.
	 */
	private double scaleMax = 0;
	/**
	 * Value distance between labelled ticks; paintScale splits each interval into fifths for the
	 * sub-ticks.
	 */
	private double tickStep = 1;

	// Measured value
	private double lastValue = 0;

	// Smoothed value
	private class Sample {
		/**
		 * value is the channel reading; time is the wall-clock time in milliseconds when the
		 * sample was taken.
		 */
		double value;
		long time;
		public Sample(Long time, double value) {
			this.time = time;
			this.value = value;
		}
	}
	
	/**
	 * null means smoothing is off. Otherwise the newest sample is at index 0 and older samples
	 * move up one slot per tick.
	 */
	private Sample[] smoothBuffer = null;
	/**
	 * Count of filled entries in smoothBuffer, capped at its length; reset to 0 on channel change
	 * so samples from the old channel are not averaged in.
	 */
	private int nsmooth = 0;
	/**
	 * Averaging window in milliseconds, taken from the numeric part of the "S..." menu command.
	 */
	private long smoothTime;
	
	/**
	 * Last time adjustScale found no reason to change the range; a zoom is only taken once
	 * ZOOM_DELAY has passed since then.
	 */
	private long zoomRequest = 0;
	
	private JMenuItem adjustModeRefMenuItem = null;
	private JMenuItem useSIMenuItem = null;
	/**
	 * Chooses StringUtil.formatDoubleEE (true) or the plain nf format (false) for tick labels and
	 * the reference text written back in min/max mode.
	 */
	private boolean useSI = true;
	
	/**
	 * Device handle that limits the listed channels to those named "handle.xxx"; null lists all
	 * channels.
	 */
	private String handle = null;
	
	/**
	 * The order here matters: the combo box gets its listener before it is filled so the first
	 * selection sets selectedChannelName. The absolute tolerance and first scale are computed
	 * before the timer starts calling timerUpdate, and pack runs last.
	 */
	private PopupAdjustScale(String handle) {
		this.handle = handle;
		pctFormat = NumberFormat.getInstance(Locale.US);
		pctFormat.setGroupingUsed(false);
		pctFormat.setMaximumFractionDigits(2);
		
		nf = NumberFormat.getInstance(Locale.US);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(10);
		
		setPreferredSize(new Dimension(700, 135));
		popupList.add(this);
		// Only the first instance in the list keeps location saving; any later one has it
		// disabled.
		if(popupList.size() > 1) disableSaveLocation();
		// Hiding and closing run the same cleanup: the timer stops so no further redraws happen,
		// the "AdjustScale" math domain is removed, and the window leaves popupList.
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				if(timer != null) {
					timer.stop();
					timer = null;
				}
				Support.math.removeDomain("AdjustScale");
				popupList.remove(PopupAdjustScale.this);
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if(timer != null) {
					timer.stop();
					timer = null;
				}
				Support.math.removeDomain("AdjustScale");
				popupList.remove(PopupAdjustScale.this);
			}
		});

		setAlwaysOnTop(true);
		setTitle("Adjust scale");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		definePopupName("AdjustScale", true);
		
		// Minimum sizes come from sample strings in the current fonts, so the fields and labels
		// keep room for typical values when the window is narrowed.
		FontMetrics fm = getFontMetrics(FontAdjust.fontSizes.textFont);
		Dimension minRefDim = new Dimension(fm.stringWidth("88.88888"), 25);
		Dimension minTolDim = new Dimension(fm.stringWidth("8.88888 8.88888xxx"), 25);
		fm = getFontMetrics(FontAdjust.fontSizes.uiFont);
		Dimension labelValDim = new Dimension(fm.stringWidth("888.8888888xxx"), 25);
		Dimension labelErrorValDim = new Dimension(fm.stringWidth("888.8888888xxxx"), 25);
		Dimension labelErrorPctDim = new Dimension(fm.stringWidth("+888.88ppm"), 25);

		// The seven smoothing items share one button group so only one is selected; each command
		// is "S" plus the window in milliseconds, and "S0" switches smoothing off.
		ButtonGroup bg = new ButtonGroup();

		popupMenu = new JPopupMenu();
		JMenuItem mi;
		mi = new FontAdjust.FontRadioButtonMenuItem("No smoothing");
		bg.add(mi);
		mi.setSelected(true);
		mi.setActionCommand("S0");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 1 second");
		bg.add(mi);
		mi.setActionCommand("S1000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 3 seconds");
		bg.add(mi);
		mi.setActionCommand("S3000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 10 seconds");
		bg.add(mi);
		mi.setActionCommand("S10000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 30 seconds");
		bg.add(mi);
		mi.setActionCommand("S30000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 1 minute");
		bg.add(mi);
		mi.setActionCommand("S60000");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Smooth 2 minutes");
		bg.add(mi);
		mi.setActionCommand("S120000");
		mi.addActionListener(this);
		popupMenu.add(mi);

		// A separate group for the adjust-mode items; the ref item is kept so typing a reference
		// can select it again.
		bg = new ButtonGroup();
		popupMenu.addSeparator();
		mi = new FontAdjust.FontRadioButtonMenuItem("Adjust for ref");
		bg.add(mi);
		mi.setActionCommand("ref");
		mi.addActionListener(this);
		adjustModeRefMenuItem = mi;
		mi.setSelected(true);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Adjust for min");
		bg.add(mi);
		mi.setActionCommand("min");
		mi.addActionListener(this);
		popupMenu.add(mi);
		mi = new FontAdjust.FontRadioButtonMenuItem("Adjust for max");
		bg.add(mi);
		mi.setActionCommand("max");
		mi.addActionListener(this);
		popupMenu.add(mi);
		add(popupMenu);
		addMouseListener(this);
		
		// Checkbox with command "SI"; actionPerformed reads its state back through useSIMenuItem.
		mi = new FontAdjust.FontCheckBoxMenuItem("Use SI format");
		mi.setSelected(true);
		mi.setActionCommand("SI");
		mi.addActionListener(this);
		useSIMenuItem = mi;
		popupMenu.add(mi);
		add(popupMenu);
		addMouseListener(this);

		// Row 0 holds the image panel across 20 columns and takes all spare space; row 1 holds the
		// controls, with n advancing one column per component.
		setLayout(new GridBagLayout());

		GridBagConstraints c = null;
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.gridwidth = 20;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		c.insets = new Insets(5, 5, 0, 5);
		// The panel only copies image at its origin; all drawing is done into image by paintScale.
		imagePanel = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				g.drawImage(image, 0, 0, null);
			}
		};
		add(imagePanel, c);
		imagePanel.add(popupMenu);
		
		int n = 0;
		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 5, 5, 5);
		channelComboBox = new FontAdjust.FontComboBox<String>();
		channelComboBox.addActionListener(this);
		channelComboBox.setActionCommand("channel");
		channelComboBox.setMaximumRowCount(30);
		// Selecting the first item fires the "channel" action (the listener is already attached),
		// which sets selectedChannelName.
		fillChannels(handle);
		if(channelComboBox.getItemCount() > 0) channelComboBox.setSelectedIndex(0);
		add(channelComboBox, c);

		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.insets = new Insets(0, 5, 5, 2);
		c.anchor = GridBagConstraints.EAST;
		add(new FontAdjust.FontLabel("Ref:"), c);
		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 2, 5, 5);
		// Enter fires "reference"; losing focus re-parses both fields through focusLost.
		referenceTextField = new FontAdjust.FontTextField(6);
		referenceTextField.addActionListener(this);
		referenceTextField.setActionCommand("reference");
		referenceTextField.setToolTipText("Specify target value, a marker will be shown on the scale");
		referenceTextField.setMinimumSize(minRefDim);
		referenceTextField.addFocusListener(this);
		add(referenceTextField, c);

		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.insets = new Insets(0, 5, 5, 2);
		c.anchor = GridBagConstraints.EAST;
		add(new FontAdjust.FontLabel("Tol:"), c);
		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 2, 5, 5);
		// Enter fires "tolerance"; the tooltip below lists the accepted formats that
		// parseTolerance handles.
		toleranceTextField = new FontAdjust.FontTextField(10);
		toleranceTextField.addActionListener(this);
		toleranceTextField.setActionCommand("tolerance");
		toleranceTextField.setMinimumSize(minTolDim);
		toleranceTextField.setToolTipText("<html>Specify tolerance, it will be marked on the scale and the scale will center around the reference value.<br>" +
				"Tolerance formats:<br>" +
				"value: A +/- relative tolerance<br>" +
				"value%: A +/- percent tolerance<br>" +
				"value ppm: A +/- ppm tolerance<br>" +
				"value value: A - and + tolerance, can be either relative or absolute depending on values and sign<br>" +
				"value% value%: A - and + percent tolerance (Sign is optional, only one % sign is needed)<br>" +
				"value ppm value ppm: A - and + ppm tolerance (Sign is optional, only one ppm is needed)");
		toleranceTextField.addFocusListener(this);
		add(toleranceTextField, c);

		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.insets = new Insets(0, 5, 5, 4);
		c.anchor = GridBagConstraints.WEST;
		valueLabel = new FontAdjust.FontLabel("");
		valueLabel.setMinimumSize(labelValDim);
		valueLabel.setToolTipText("Measured value");
		add(valueLabel, c);

		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.insets = new Insets(0, 4, 5, 4);
		c.anchor = GridBagConstraints.WEST;
		errorValLabel = new FontAdjust.FontLabel("");
		errorValLabel.setMinimumSize(labelErrorValDim);
		errorValLabel.setToolTipText("Difference between measured value and ref");
		add(errorValLabel, c);

		c = new GridBagConstraints();
		c.gridx = n++;
		c.gridy = 1;
		c.insets = new Insets(0, 4, 5, 2);
		c.anchor = GridBagConstraints.WEST;
		errorPctLabel = new FontAdjust.FontLabel("");
		errorPctLabel.setMinimumSize(labelErrorPctDim);
		errorPctLabel.setToolTipText("Difference between measured value and ref in percent or ppm");
		add(errorPctLabel, c);
		
		// With reference and tolerance still NaN this gives NaN band limits; paintScale then finds
		// scaleMin == scaleMax and picks a first range.
		calculateAbsTolerance();

		paintScale();
		
		// Fires every 100 ms on the Swing event thread with command "timer", so timerUpdate never
		// runs at the same time as the other handlers.
		timer = new Timer(100, this);
		timer.setActionCommand("timer");
		timer.start();
		
		pack();
	}

	// Event handling
	public void actionPerformed(ActionEvent cmd) {
		// Each branch handles one source's command string; unknown commands are ignored.
		if(cmd.getActionCommand().equals("timer"))timerUpdate();
		else if(cmd.getActionCommand().equals("channel")) {
			// A new channel resets the math calculation state and empties the smoothing buffer, so
			// the old channel's history is not mixed in.
			selectedChannelName = (String)channelComboBox.getSelectedItem();
			Support.math.resetCalc("AdjustScale");
			nsmooth = 0;
		} else if(cmd.getActionCommand().equals("reference")) {
			// Typing a reference always returns to fixed-reference mode and checks the matching
			// menu item before parsing.
			adjustMode = AdjustMode.ref;
			if(adjustModeRefMenuItem != null) adjustModeRefMenuItem.setSelected(true);
			parseReference();
		} else if(cmd.getActionCommand().equals("tolerance")) {
			parseTolerance();
		} else if(cmd.getActionCommand().equals("ref")) {
			adjustMode = AdjustMode.ref;
		} else if(cmd.getActionCommand().equals("min")) {
			// Min/max tracking starts from the current value; the cleared text is written again by
			// timerUpdate each time the extreme moves.
			referenceTextField.setText("");
			adjustMode = AdjustMode.min;
			reference = lastValue;
			calculateAbsTolerance();
		} else if(cmd.getActionCommand().equals("max")) {
			referenceTextField.setText("");
			adjustMode = AdjustMode.max;
			reference = lastValue;
			calculateAbsTolerance();
		} else if (cmd.getActionCommand().equals("SI")) {
			useSI = useSIMenuItem.isSelected();
		} else if(cmd.getActionCommand().matches("S[0-9]+")) {
			int n = Integer.parseInt(cmd.getActionCommand().substring(1));
			smoothTime = n;
			if(n <= 1) {
				nsmooth = 0;
				smoothBuffer = null;
			} else if(smoothBuffer == null){
				nsmooth = 0;
				smoothBuffer = new Sample[SMOOTH_BUFFER_SIZE];
			}
		}
	}
	
	/**
	 * Commas count as decimal points ("1,5" becomes 1.5). Empty text clears the reference.
	 * Unparseable or NaN input only turns the field to the error colour and keeps the previous
	 * reference. A valid value recomputes the band and forces a rescale.
	 */
	private void parseReference() {
		try {
			String line = referenceTextField.getText().replace(',', '.').trim();
			if(line.length() == 0) {
				reference = Double.NaN;
				referenceTextField.setBackground(Support.colorScheme.textBackground);
				calculateAbsTolerance();
				adjustScale(true);
				return;
			}
			double v = StringUtil.parseDoubleEE(line);
			if(Double.isNaN(v)) {
				referenceTextField.setBackground(Support.colorScheme.errorBackground);
			} else {
				referenceTextField.setBackground(Support.colorScheme.textBackground);
				reference = v;
				calculateAbsTolerance();
				adjustScale(true);
			}
		} catch (Exception e) {
			referenceTextField.setBackground(Support.colorScheme.errorBackground);
		}
	}
	
	/**
	 * Examples: "0.5%" gives -0.005..+0.005 percent; "10ppm" gives ±1e-5 percent; "5" gives
	 * relative ±5. With reference 5, "0.1 0.2" gives relative -0.1..+0.2, while "4.9 5.1" gives
	 * the absolute band 4.9..5.1. With a NaN reference every comparison with it is false, so two
	 * values are taken as absolute unless the first is negative and the second positive.
	 */
	private void parseTolerance() {
		try {
			String line = toleranceTextField.getText().trim();
			if(line.length() == 0) {
				toleranceMin = Double.NaN;
				toleranceMax = Double.NaN;
				toleranceTextField.setBackground(Support.colorScheme.textBackground);
				adjustScale(true);
				return;
			}
			// "%" is checked first, and only when it is absent is "ppm" looked for; either suffix
			// is removed before the numbers are parsed.
			boolean pct = line.contains("%");
			double pctDiv = 100;
			if(pct) {
				line = line.replace("%", "").trim();
			}
			if(!pct && line.contains("ppm")) {
				pct = true;
				pctDiv = 1E6;
				line = line.replace("ppm", "").trim();
			}
			// A space separates the lower and upper values; the parts are trimmed, so extra spaces
			// between them are tolerated.
			int i = line.indexOf(' ');
			if(i < 0) {//Single value, percent (abs), ppm (abs) or relative
				double a = Math.abs(StringUtil.parseDoubleEE(line));
				if(pct) {
					// The magnitude is capped at 100 before dividing, so "150%" becomes ±1.0.
					if(a > 100) a = 100;
					toleranceMin = -a / pctDiv;
					toleranceMax = a / pctDiv;
					toleranceType = ToleranceType.percent;
				} else {
					toleranceMin = -a;
					toleranceMax = a;
					toleranceType = ToleranceType.relative;
				}
			} else {
				String vmin = line.substring(0, i).trim();
				String vmax = line.substring(i + 1).trim();
				double a1 = StringUtil.parseDoubleEE(vmin);
				double a2 = StringUtil.parseDoubleEE(vmax);
				if(pct) {//Percent
					// Signs are dropped, so "-1% 2%" and "1 2%" both give -0.01..+0.02; one suffix
					// anywhere is enough.
					a1 = Math.abs(a1);
					a2 = Math.abs(a2);
					if(a1 > 100) a1 = 100;
					if(a2 > 100) a2 = 100;
					toleranceMin = -a1 / pctDiv;
					toleranceMax = a2 / pctDiv;
					toleranceType = ToleranceType.percent;
				} else if((a1 < 0 && a2 > 0) || a1 > reference || a2 < reference){//Contains 0 or is beyond the reference (relative)
					toleranceMin = -Math.abs(a1);
					toleranceMax = a2;
					toleranceType = ToleranceType.relative;
				} else {//Absolute
					toleranceMin = a1;
					toleranceMax = a2;
					toleranceType = ToleranceType.absolute;
				}
			}
		} catch (Exception e) {
			// Any parse failure removes the band; the NaN check below then marks the field.
			toleranceMin = Double.NaN;
			toleranceMax = Double.NaN;
		}
		// Also catches a NaN returned by parseDoubleEE without an exception, so a partly parsed
		// input never leaves half a band.
		if(Double.isNaN(toleranceMin) || Double.isNaN(toleranceMax)) {
			toleranceTextField.setBackground(Support.colorScheme.errorBackground);
			toleranceMin = Double.NaN;
			toleranceMax = Double.NaN;
		} else {
			toleranceTextField.setBackground(Support.colorScheme.textBackground);
		}
		calculateAbsTolerance();
		adjustScale(true);
	}

	/**
	 * Example with reference 10: percent -0.01/+0.02 gives 9.9..10.2, and relative ±0.5 gives
	 * 9.5..10.5. A NaN reference makes both relative and percent limits NaN.
	 */
	private void calculateAbsTolerance() {
		switch (toleranceType) {
		case absolute:
			toleranceAbsMin = toleranceMin;
			toleranceAbsMax = toleranceMax;
			break;
		case relative:
			toleranceAbsMin = reference + toleranceMin;
			toleranceAbsMax = reference + toleranceMax;
			break;
		case percent:
			toleranceAbsMin = reference * (1 + toleranceMin);
			toleranceAbsMax = reference * (1 + toleranceMax);
			break;
		}
	}	
	
	/**
	 * A device channel is read from the global variable store. A math channel ("x.name") is
	 * computed with time in seconds and first stored under the channel name, so both paths read
	 * the value the same way below. Any failure shows "----". The scale is always repainted at the
	 * end.
	 */
	private void timerUpdate() {
		try {
			boolean valueValid=false;
			InterfaceThreads.setupVars();
			DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(selectedChannelName);
			Mathematics.MathEntry me = null;
			ValueFormat fmt = null;
			if(di != null) {
				List<String>  vn= di.getValueNameList();
				// A device with a single value is always addressed as "handle.value"; the combo
				// list is refilled if the stored name differed.
				if(vn.size() == 1) {//Just use the device name without value
					selectedChannelName = di.getHandleName() + "." + vn.get(0);
					if(!selectedChannelName.equals(channelComboBox.getSelectedItem())) {
						fillChannels(handle);
						channelComboBox.setSelectedItem(selectedChannelName);
					}
					valueValid = true;
				} else {//Check if value name is correct
					// For multi-value devices the part after "handle." must be one of the device's
					// value names, otherwise no value is shown.
					String s = selectedChannelName.substring(di.getHandleName().length() + 1);
					valueValid = vn.contains(s);
				}
				fmt = di.getValueFormat(selectedChannelName);
			} else if (selectedChannelName != null) {//If item is null this happens!
				int i = selectedChannelName.indexOf('.');
				if(i > 0) {
					me = Support.math.getEntry(selectedChannelName.substring(i + 1));
				}
				valueValid = me != null && me.isEnabled();
				if(valueValid) {
					Var.gl.getCreate(selectedChannelName).set(me.calcDirect("AdjustScale", System.currentTimeMillis() / 1000.0));
					fmt = me.getValueFormat();
				}
			}
			if(valueValid) {
				Var v = Var.gl.get(selectedChannelName);
				// The buffer is time-ordered, so averaging walks from the newest sample and stops
				// at the first one older than smoothTime. With a 1000 ms window and 100 ms ticks,
				// about the last 10 samples are averaged.
				if(smoothBuffer != null) {
					//Shift buffer
					for(int i = smoothBuffer.length - 1;i > 0;i--) smoothBuffer[i] = smoothBuffer[i - 1];
					smoothBuffer[0] = new Sample(System.currentTimeMillis(), v.asDouble());
					if(nsmooth < smoothBuffer.length) nsmooth++;
					
					lastValue = 0;
					long cutoffTime = System.currentTimeMillis() - smoothTime;
					int j=0;
					for(int i = 0;i < nsmooth;i++) {
						if(smoothBuffer[i].time >= cutoffTime) {
							lastValue += smoothBuffer[i].value;
							j++;
						} else break;
					}
					
					if(j > 0) {
						lastValue /= j;
					} else {
						lastValue = v.asDouble();
					}
				} else {
					lastValue = v.asDouble();
				}
				// If min or max, see if we have a new min or max.
				if(adjustMode == AdjustMode.min && lastValue < reference) {
					reference = lastValue;
					if (useSI)
						referenceTextField.setText(StringUtil.formatDoubleEE(reference, false));
					else
						referenceTextField.setText(nf.format(reference));
					calculateAbsTolerance();
				} else if(adjustMode == AdjustMode.max && lastValue > reference) {
					reference = lastValue;
					if (useSI)
						referenceTextField.setText(StringUtil.formatDoubleEE(reference, false));
					else
						referenceTextField.setText(nf.format(reference));
					calculateAbsTolerance();
				}
				valueLabel.setText(fmt.format.formatDisplay(lastValue) + fmt.unit);
				if(!Double.isNaN(reference)) {
					// Example with reference 10: a value of 10.003 gives a relative error of
					// 0.0003 (< 0.001), shown as "+300ppm"; 10.5 gives 0.05, shown as "+5%". A
					// zero reference, or a relative error of +1 or more, leaves the label blank.
					// The "+" is added by hand because the formats only emit "-".
					double delta = lastValue - reference;
					errorValLabel.setText((delta > 0 ? "+" : "") + fmt.format.formatDisplay(delta) + fmt.unit);
					if(reference == 0) {
						errorPctLabel.setText("");
					} else {
						delta = delta / reference;
						if(Math.abs(delta) < 0.001) {
							errorPctLabel.setText((delta > 0 ? "+" : "") + pctFormat.format(delta * 1000000) + "ppm");
						} else if (delta < 1) {
							errorPctLabel.setText((delta > 0 ? "+" : "") + pctFormat.format(delta * 100) + "%");
						} else {
							errorPctLabel.setText("");
						}
					}
				} else {
					errorValLabel.setText("");
					errorPctLabel.setText("");
				}
			} else {
				valueLabel.setText("----");
				errorValLabel.setText("");
				errorPctLabel.setText("");
			}
		} catch (Exception e) {
			valueLabel.setText("----");
			errorValLabel.setText("");
			errorPctLabel.setText("");
			e.printStackTrace();
		}
		// Painting every tick also lets adjustScale check the range against the newest value.
		paintScale();
		repaint();
	}

	/**
	 * The range changes when the value leaves the scale or the scale is degenerate. It can also
	 * shrink when the value (and reference) use under a third of it, but only after that has held
	 * for ZOOM_DELAY since zoomRequest. Example: on a 0..10 scale a value of 2 stays below 3.33,
	 * and after 1.5 s the scale shrinks. force skips all of these checks.
	 */
	private void adjustScale(boolean force) {
		// Adjust scale and tick values (unless it's invalid)
		boolean changeRange = false;
		boolean center = !Double.isNaN(toleranceMin) && !Double.isNaN(reference);
		double value;
		if(center) value = lastValue - reference; else value = lastValue;
		changeRange = (scaleMin > lastValue || scaleMax < lastValue || scaleMin == scaleMax);
		if(!changeRange) {//Allow bigger scale
			if(center) {
				if(scaleMax - scaleMin > toleranceAbsMax - toleranceAbsMin) {
					changeRange |= (value < (scaleMax - reference) / 3 && value > (scaleMin - reference) / 3);
				}
			} else if(Double.isNaN(reference)) {
				changeRange |= (lastValue < scaleMax / 3 && lastValue > scaleMin / 3);
			} else {
				changeRange |= (lastValue < scaleMax / 3 && lastValue > scaleMin / 3 && reference < scaleMax / 3 && reference > scaleMin / 3);
			}
			if(!changeRange) zoomRequest = System.currentTimeMillis();
			if(changeRange && System.currentTimeMillis() - zoomRequest < ZOOM_DELAY) changeRange = false; 
		}
		if(changeRange || force) {
			// Find what to display
			double range = Math.abs(value);
			if(!center && !Double.isNaN(reference) && Math.abs(reference) > range) range = Math.abs(reference);
			range = range * 1.2;
			ElectronicUtils.SeriesIndex r = ElectronicUtils.findIndex(125, range);
			if(r.getValue() < range) r.next();
			range = r.getValue();
			boolean dd = true;
			// Centred scales are symmetric around the reference. When the tolerance band is wider
			// than the rounded range, the half-width becomes the farthest of value and band edges
			// from the reference, with no rounding. Example: reference 10, band 9.9..10.2, value
			// 10.05 gives half-width 0.2, scale 9.8..10.2 and ticks every 0.08.
			if(center) {
				scaleMin = reference;
				scaleMax = reference;
				if(range < toleranceAbsMax - toleranceAbsMin) {
					double v = Math.max(Math.abs(Math.min(lastValue, toleranceAbsMin) - reference), Math.abs(Math.max(lastValue, toleranceAbsMax) - reference));
					scaleMin = reference - v;
					scaleMax = reference + v;
					range = scaleMax - scaleMin;
					r = null;
				} else {
					scaleMin = -range + reference;
					scaleMax = range + reference;
				}
			} else {
				// Uncentred scales start at 0 and extend to whichever sides the value or reference
				// lie on. dd is true only when both sides are used: then each side gets 5 ticks,
				// while a one-sided scale gets 10.
				scaleMin = 0; scaleMax = 0;
				if(value < 0 || reference < 0) scaleMin = -range;
				if(value > 0 || reference > 0) scaleMax = range;
				dd = (scaleMin < 0 && scaleMax > 0);
			}
			// Value 0 with no reference would give a zero-width scale and a division by zero in
			// scalePixel, so a ±5e-13 span is forced.
			if(scaleMin == scaleMax) {
				scaleMin = scaleMin - 5e-13;
				scaleMax = scaleMax + 5e-13;
				r = null;
				range = scaleMax - scaleMin;
			}
			if(r == null) {
				tickStep = range / (dd ? 5 : 10);
			} else if(r.getSeriesEntry() == 1 || r.getSeriesEntry() == 10) {
				tickStep = range / (dd ? 5 : 10);
			} else if(r.getSeriesEntry() == 2) {
				tickStep = range / (dd ? 4 : 8);
			} else if(r.getSeriesEntry() == 5) {
				tickStep = range / (dd ? 5 : 10);
			} else {
				tickStep = range / (dd ? 5 : 10);
			}
		}
	}
	
	/**
	 * Linear map from value to x pixel. Example with w = 600: scaleMin maps to 20, scaleMax to
	 * 580, and the midpoint to 300. Values outside the scale map beyond the margins.
	 */
	private int scalePixel(int w, double value) {
		return (int)(Math.round((value - scaleMin) / (scaleMax - scaleMin) * (w - 2 * scaleMargin))) + scaleMargin;
	}
	
	/**
	 * Draws background, tolerance strip, reference marker, ticks and labels, then the needle last
	 * so it sits on top. tickStart is the text height, keeping tick marks above the labels along
	 * the bottom edge.
	 */
	private void paintScale() {
		int w = getWidth() - 30;
		// The image follows the window width less 30 px, never below 100 px, and the panel is
		// pinned to that size plus a margin.
		if(w < 100) w = 100; 
		int h = 55;
		
		image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Dimension dim = new Dimension(w + 30, h + 10);
		imagePanel.setPreferredSize(dim);
		imagePanel.setMinimumSize(dim);
		imagePanel.setMaximumSize(dim);
		
		Graphics g = image.getGraphics();
		g.setFont(FontAdjust.fontSizes.uiFont);
		FontMetrics fm = g.getFontMetrics();
		int tickStart = fm.getAscent() + fm.getDescent();
		g.setColor(backgroundColor);
		g.fillRect(0, 0, w, h);
		
		// Runs without force, so the zoom delay applies on ordinary timer repaints.
		adjustScale(false);

		// Tolerance
		if(!Double.isNaN(toleranceMin)) {
			g.setColor(refMarkColor);
			int m1 = scalePixel(w, toleranceAbsMin);
			int m2 = scalePixel(w, toleranceAbsMax);
			// A strip tickSize high, just above the labels, between the absolute band limits.
			g.fillRect(m1, h - tickStart - tickSize, m2 - m1, tickSize);
		}
		
		// Reference
		if(!Double.isNaN(reference)) {
			int m = scalePixel(w, reference);
			// The reference colour tells fixed mode from min/max tracking; the centre line rises
			// 20 px above the side lines.
			g.setColor(adjustMode == AdjustMode.ref ? refTickColor : minmaxTickColor);
			g.drawLine(m, h, m, h - tickStart - tickSize - 20);
			g.drawLine(m - 1, h, m - 1, h - tickStart - tickSize);
			g.drawLine(m + 1, h, m + 1, h - tickStart - tickSize);
		}
		
		String str;
		// Used to snap tick positions that have built up to within 1e-10 of the scale size back to
		// exactly 0, so the label reads 0.
		double max = Math.max(Math.abs(scaleMin), Math.abs(scaleMax));
		// Main ticks
		if(tickStep > 0) {
			for(double pos = scaleMin;pos <= scaleMax;pos+=tickStep) {
				if(Math.abs(pos) < max * 1e-10) pos = 0;//To remove imprecision
				int m = scalePixel(w, pos);
				g.setColor(tickColor);
				g.drawLine(m, h - tickStart, m, h - tickSize - tickStart);
				g.setColor(textColor);
				if (useSI)
					str = StringUtil.formatDoubleEE(pos);
				else
					str = nf.format(pos);
				g.drawString(str, m - fm.stringWidth(str) / 2 , h - fm.getDescent());
				// Sub ticks
				for(int i = 1;i < 5;i++) {
					double ppos = pos + tickStep * i / 5;
					m = scalePixel(w, ppos);
					g.setColor(tickColor);
					if(ppos < scaleMax) g.drawLine(m, h - tickStart - tickSize + smallTickSize, m, h - tickSize - tickStart);
				}
			}
		}
		
		// Measured
		if(!Double.isNaN(lastValue)) {
			// The centre line runs from the tick row to the top; the side lines stop 10 px short,
			// leaving a thinner tip near the scale.
			int m = scalePixel(w, lastValue);
			g.setColor(needleColor);
			g.drawLine(m, h - tickSize - tickStart, m, 0);
			g.drawLine(m - 1, h - tickSize - tickStart - 10, m - 1, 0);
			g.drawLine(m + 1, h - tickSize - tickStart - 10, m + 1, 0);
		}
	}

	/**
	 * Replaces the list with channels matching channelFilter and disables the box when it holds
	 * one item or none.
	 */
	public void filterChannels(String channelFilter) {
		channelComboBox.removeAllItems();
		for(String s : InterfaceThreads.listChannels(true, channelFilter)) {
			channelComboBox.addItem(s);
		}
		channelComboBox.setEnabled(channelComboBox.getItemCount() > 1);
		channelComboBox.setSelectedItem(0);
	}
	
	public void selectDevice(String handle) {
		// Picks the first item named "handle.xxx", or the first item when handle is null, and
		// resets the calculation and smoothing like a "channel" action. handle is used inside a
		// regular expression.
		for(int i = 0;i < channelComboBox.getItemCount();i++) {
			String s = channelComboBox.getItemAt(i);
			if(handle == null || s.matches(handle +"\\..*")) {
				channelComboBox.setSelectedIndex(i);
				selectedChannelName = (String)channelComboBox.getSelectedItem();
				Support.math.resetCalc("AdjustScale");
				nsmooth = 0;
				break;
			}
		}
	}

	private void fillChannels(String handle) {
		// The previous selection is passed back to setSelectedItem after refilling, so it is
		// re-selected if the new list still contains it; handle is used inside a regular
		// expression here as well.
		Object sel = channelComboBox.getSelectedItem();
		channelComboBox.removeAllItems();
		for(String s : InterfaceThreads.listChannels(true)) {
			if(handle == null || s.matches(handle +"\\..*")) channelComboBox.addItem(s);
		}
		Support.math.resetCalc("AdjustScale");
		channelComboBox.setSelectedItem(sel);
	}
	
	// Focus Listener
	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		// Reference is parsed first because parseTolerance compares the entered values with
		// reference to choose between relative and absolute.
		actionPerformed(new ActionEvent(referenceTextField, 0, "reference"));
		actionPerformed(new ActionEvent(toleranceTextField, 0, "tolerance"));
	}
	
	// Mouse Listener
	private void showPopup(MouseEvent e) {
		popupMenu.show((Component)e.getSource(), e.getX(), e.getY());
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// Both pressed and released are checked, since the popup trigger comes on different events
		// on different platforms.
		if (e.isPopupTrigger()) showPopup(e);
	}

	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) showPopup(e);
	}
	
	public static PopupAdjustScale getPopup(String handle) {
		// New windows open 750 px left of and 400 px above the popups button, another 100 px
		// higher for each open instance, and are kept on screen at the top.
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		p.translate(-750, -400 + popupList.size() * -100);
		if(p.y < 0) p.y = 0;
		PopupAdjustScale pa = new PopupAdjustScale(handle);
		pa.setLocation(p);
		pa.setVisible(true);
		return pa;
	}
	/**
	 * Get a popup adjust scale
	 * @return popup
	 */
	public static PopupAdjustScale getPopup() {
		// The number passed is always past the end of the list, so a new window with no handle
		// filter is always created.
		return getPopup(popupList.size() + 1);
	}

	/**
	 * Get a popup adjust scale
	 * @param no Popup number
	 * @return popup
	 */
	public static PopupAdjustScale getPopup(int no) {
		if(no > 0) no--;
		// A number inside the list returns that existing window; any other number opens a new one
		// with no handle filter.
		if(no < popupList.size()) {
			return popupList.get(no);
		}
		return getPopup(null);
	}

	public static synchronized void closeAll() {
		// Each window is hidden and removed here directly, so the list shrinks on every pass even
		// before the hide listener runs.
		while(popupList.size() > 0) {
			PopupAdjustScale pr = popupList.get(0);
			if(pr.isVisible()) pr.setVisible(false);
			popupList.remove(pr);
		}
	}
	
	/**
	 * Generate a script to reopen all adjust scales
	 * @return List of strings
	 */
	public static List<String> generateScript() {
		// One "#ShowPopupSystem AdjustScale" line per open window, carrying its location
		// parameters.
		List<String> list = new ArrayList<String>();
		for(PopupAdjustScale pas:popupList) {
			list.add("#ShowPopupSystem AdjustScale " + pas.generateLocationParams());
		}
		return list;
	}
	
	public static void alignGridAll(int pixels) {
		// Applies the grid alignment to every open window.
		for(PopupAdjustScale pas:popupList) pas.alignGrid(pixels);
	}
}
