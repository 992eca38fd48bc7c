/*
 * Runs numbered alarm windows that poll on a Swing timer and fire audible and on-screen alarms
 * when a condition holds. Each window checks one of three conditions: a channel against min/max
 * limits, a script expression, or the end of a param sweeper, log event or background script.
 * Every 300 ms the timer calls isAlarm and compares the result with the latched alarmLast flag, so
 * sound, flashing pane, optional outputs-off and log entry fire only on a rising edge. Static
 * helpers let script commands create, configure, tune and close windows by 1-based number through
 * the shared popupList. generateScript writes the current setup back out as lines in the same
 * command style.
 */
package dk.talrozo.main;

import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontCheckBox;
import dk.talrozo.main.FontAdjust.FontComboBox;
import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontRadioButton;
import dk.talrozo.main.FontAdjust.FontSlider;
import dk.talrozo.main.FontAdjust.FontTextField;
import dk.talrozo.main.IconGenerator.IconType;
import dk.talrozo.main.Support.PopupTextField;
import dk.talrozo.script.Script;
import dk.talrozo.util.AudibleAlarm;
import dk.talrozo.util.StringUtil;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PopupAlarm extends PopupBase implements ActionListener, FocusListener {
	/**
	 * Every open alarm window in creation order; a window's position here is its number in the
	 * static helpers and in generateScript, with 1 and 0 both meaning the first.
	 */
	private static List<PopupAlarm> popupList = new ArrayList<PopupAlarm>();

	private Timer timer;
	private JPanel cardPanel;
	private JTextField minTextField;
	private JTextField maxTextField;
	private JTextField expressionTextField;
	private JButton audioTestButton;
	private JButton visualTestButton;
	private JButton inputFormatButton;
	private Indicator soundIndicator;
	private Indicator alarmIndicator;
	private JSlider alarmLevelSlider;
	private JButton settingsButton;
	private JCheckBox allOffCheckBox;
	private JCheckBox retrigCheckBox;
	private JCheckBox activeCheckBox;
	private JComboBox<String> channelComboBox;
	private JButton resetButton;

	/**
	 * Built together once by setupSoundTypes and shared by all windows; radio button lists in each
	 * window are filled in the same order, so an index into one list matches the button at that
	 * index.
	 */
	private static List<SoundType> soundTypes = null;
	private static List<SoundPattern> soundPatters = null;
	private static List<VisualPattern> visualPatters = null;
	private String selectedSoundType;
	private String selectedSoundPattern;
	private String selectedVisualPattern;
	private List<JRadioButton> soundTypeRadioButtons = new ArrayList<JRadioButton>();
	private List<JRadioButton> soundPatternRadioButtons = new ArrayList<JRadioButton>();
	private List<JRadioButton> visualPatternRadioButtons = new ArrayList<JRadioButton>();
	private String expression = "";
	private AudibleAlarm audibleAlarm = null;
	private int alarmAudioLevel = 100;
	private JPanel audibleAlarmPanel;
	private JPanel visualAlarmPanel;
	private boolean active = false;
	private boolean allOff = false;
	private boolean alarm = false;
	/**
	 * Latch for edge detection: set on the first tick that finds an alarm and, unless retrig is
	 * on, held until reset so the alarm does not refire every tick.
	 */
	private boolean alarmLast = false;
	private boolean retrig = false;
	/**
	 * True only while the selected sound pattern's name contains "continuous"; then the latch is
	 * cleared as soon as the condition goes away.
	 */
	private boolean autoreset = false;
	private Script script = new Script();
	private DateFormat sdf = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
	private AlarmPane alarmPane = null;
	private AlarmMode alarmMode = AlarmMode.minmax;
	/**
	 * The extreme doubles act as "no limit"; a NaN limit also never trips, because every
	 * comparison with NaN is false.
	 */
	private double min = -Double.MAX_VALUE, max = Double.MAX_VALUE;
	private String channel = "";
	protected String alarmFrom = "";
	private boolean settingsVisible = true;
	/**
	 * Lowest number not held by another open window at creation; it names this window's math
	 * domain "Alarm" + number, used for channel reads, expression evaluation and resets.
	 */
	private int number;
	/**
	 * Set each tick to whether a background script is running, so the next tick can tell that a
	 * script that was running has finished.
	 */
	private boolean scriptArm = false;


	/**
	 * Returns the existing window for a 1-based number, or creates one new window when the number
	 * is past the end of the list.
	 */
	public static PopupAlarm getAlarm(int no) {
		// Numbers 1 and 0 both select index 0; any other number is shifted down by one.
		if(no > 0) no--;
		if(no < popupList.size()) return popupList.get(no);
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		// New windows go 750 px left and 450 px above the popups button, plus another 100 px up
		// for each window already open; for example, with two open the offset is (-750, -650). A
		// negative y is clamped to 0 so the window stays on screen.
		p.translate(-750, -450 + popupList.size() * -100);
		if(p.y < 0) p.y = 0;
		PopupAlarm pa = new PopupAlarm();
		pa.setLocation(p);
		pa.setVisible(true);
		return pa;
	}

	/**
	 * Configures a window for expression mode, hiding the sound and visual settings; both the
	 * check boxes and the fields the timer reads are set, so the UI and the state agree.
	 */
	public static void setAlarm(int no, boolean on, boolean outputOff, boolean retrig, String expression) {
		PopupAlarm pa = getAlarm(no);
		pa.showSettings(false);
		pa.audibleAlarmPanel.setVisible(false);
		pa.visualAlarmPanel.setVisible(false);
		pa.allOffCheckBox.setSelected(outputOff); pa.allOff = outputOff;
		pa.retrigCheckBox.setSelected(retrig); pa.retrig = retrig;
		pa.activeCheckBox.setSelected(on); pa.active = on;
		pa.expressionTextField.setText(expression); pa.expression = expression;
		pa.setAlarmMode(AlarmMode.expression);
		pa.pack();
	}

	/**
	 * Configures min/max mode on the event thread; every value is captured as final for the
	 * Runnable.
	 */
	public static void setAlarm(final int no,final  boolean on,final boolean outputOff,final boolean retrig,final String channel,final double min,final double max) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PopupAlarm pa = getAlarm(no);
				pa.showSettings(false);
				pa.audibleAlarmPanel.setVisible(false);
				pa.visualAlarmPanel.setVisible(false);
				pa.allOffCheckBox.setSelected(outputOff); pa.allOff = outputOff;
				pa.retrigCheckBox.setSelected(retrig); pa.retrig = retrig;
				pa.activeCheckBox.setSelected(on); pa.active = on;
				pa.channelComboBox.setSelectedItem(channel); pa.channel = channel;
				// A non-finite limit, such as NaN or an infinity, shows as an empty field but is
				// stored as is; a NaN then never trips the comparison in isAlarm.
				if(!Double.isFinite(min))
					pa.minTextField.setText("");
				else
					pa.minTextField.setText(StringUtil.formatDoubleEE(min));
				pa.min = min;
				if(!Double.isFinite(max))
					pa.maxTextField.setText("");
				else
					pa.maxTextField.setText(StringUtil.formatDoubleEE(max));
				pa.max = max;
				pa.setAlarmMode(AlarmMode.minmax);
				pa.pack();
			}
		});
	}

	/**
	 * Configures the mode that fires when the param sweeper, log event or a background script
	 * finishes; no condition value is needed.
	 */
	public static void setAlarm(int no, boolean on, boolean outputOff, boolean retrig) {
		PopupAlarm pa = getAlarm(no);
		pa.showSettings(false);
		pa.audibleAlarmPanel.setVisible(false);
		pa.visualAlarmPanel.setVisible(false);
		pa.allOffCheckBox.setSelected(outputOff); pa.allOff = outputOff;
		pa.retrigCheckBox.setSelected(retrig); pa.retrig = retrig;
		pa.activeCheckBox.setSelected(on); pa.active = on;
		pa.setAlarmMode(AlarmMode.sweeperEventScript);
		pa.pack();
	}

	/**
	 * Applies either a volume or a named sound type, sound pattern or visual pattern to a window,
	 * on the event thread.
	 */
	public static void adjustAlarm(final int no,final  String param) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				setupSoundTypes();
				PopupAlarm pa = getAlarm(no);
				// A text param is lowercased, unquoted and matched as a prefix against each of the
				// three lists separately, taking the first hit in each; so "none" selects both the
				// "None" sound type and the "None" visual pattern.
				if(!StringUtil.isInt(param)) {
					String s = StringUtil.unQuote(param.toLowerCase());
					for(int i = 0 ; i < soundTypes.size() ; i++) {
						SoundType st = soundTypes.get(i);
						if(st.name.toLowerCase().startsWith(s)) {
							pa.soundTypeRadioButtons.get(i).setSelected(true);
							pa.selectedSoundType = st.name;
							break;
						}
					}
					for(int i = 0 ; i < soundPatters.size() ; i++) {
						SoundPattern sp = soundPatters.get(i);
						if(sp.name.toLowerCase().startsWith(s)) {
							pa.soundPatternRadioButtons.get(i).setSelected(true);
							pa.selectedSoundPattern = sp.name;
							break;
						}
					}
					for(int i = 0 ; i < visualPatters.size() ; i++) {
						VisualPattern vp = visualPatters.get(i);
						if(vp.name.toLowerCase().startsWith(s)) {
							pa.visualPatternRadioButtons.get(i).setSelected(true);
							pa.selectedVisualPattern = vp.name;
							break;
						}
					}
				} else {
					int n = StringUtil.parseInt(param);
					// A numeric param is a volume clamped to 0..100; for example, 150 becomes 100
					// and -5 becomes 0.
					if(n < 0) n = 0;
					if(n > 100) n = 100;
					pa.alarmLevelSlider.setValue(n);
					pa.alarmAudioLevel = n;
				}
			}
		});
	}

	
	/**
	 * Exact, case-insensitive match on any preset name, unlike the prefix match adjustAlarm uses.
	 */
	public static boolean isAdjustKeyword(String s) {
		setupSoundTypes();
		for(int i = 0 ; i < soundTypes.size() ; i++) 
			if(soundTypes.get(i).name.equalsIgnoreCase(s)) return true;
		for(int i = 0 ; i < soundPatters.size() ; i++) 
			if(soundPatters.get(i).name.equalsIgnoreCase(s)) return true;
		for(int i = 0 ; i < visualPatters.size() ; i++) 
			if(visualPatters.get(i).name.equalsIgnoreCase(s)) return true;
		return false;
		
	}
	
	
	public static void closeAlarm(final int no) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// A negative number disposes every window (stopping its timer and sound), walking
				// from the end of the list; otherwise 0 and 1 both close the first window and a
				// number past the end does nothing.
				if(no < 0) {
					for(int i = popupList.size() - 1; i >= 0 ; i--) popupList.get(i).dispose();
					return;
				}
				int n = no;
				if(n > 0) n--;
				if(n < popupList.size()) popupList.get(n).dispose();
			}
		});
	}


	private static int freeNumber() {
		int n = 0;
		while(true) {
			boolean used = false;
			for(PopupAlarm pa: popupList) if(pa.number == n) used = true;
			if(!used) return n;
			n++;
		}
	}

	/**
	 * Registers the window before building the UI so number is known; the math domain, timer and
	 * sound are released in windowClosed.
	 */
	public PopupAlarm() {
		number = freeNumber();
		popupList.add(this);
		setupSoundTypes();
		// Only the first window keeps location saving; later ones call disableSaveLocation.
		if(popupList.size() > 1) disableSaveLocation();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Stopping the timer matters because it would otherwise keep polling and
				// evaluating in this window's domain after disposal.
				if(timer != null) {
					timer.stop();
					timer = null;
				}
				if(audibleAlarm != null) {
					audibleAlarm.stopSound();
				}
				stopVisualAlarm();
				Support.math.removeDomain("Alarm" + number);
				popupList.remove(PopupAlarm.this);
			}
		});			
		setAlwaysOnTop(true);
		setTitle("Alarm");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		definePopupName("Alarm", false);
		setupSoundTypes();
		setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		// CardLayout holds three cards in a fixed order (min/max, expression, done-event);
		// nextAlarmMode relies on this order to map the visible card to alarmMode.
		cardPanel = new JPanel();
		cardPanel.setLayout(new CardLayout(0, 0));
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		inputFormatButton = new FontButton(null);
		inputFormatButton.setBorder(BorderFactory.createEmptyBorder());
		inputFormatButton.setIcon(IconGenerator.makeIcon(IconType.FieldChange));
		inputFormatButton.setActionCommand("InputMethod");
		inputFormatButton.addActionListener(this);
		inputFormatButton.setToolTipText("Change between min/max and expression format");
		panel.add(inputFormatButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(cardPanel);
		add(panel, c);

		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		channelComboBox = new FontComboBox<String>();
		channelComboBox.setActionCommand("Channel");
		channelComboBox.addActionListener(this);
		channelComboBox.setPreferredSize(new Dimension(150, 20));
		channelComboBox.setToolTipText("Select channel to test agains min/max");
		channelComboBox.setMaximumRowCount(20);
		fillChannels();
		// Selects the first channel so channel matches a real item; the combo box's action
		// listener copies the selection into channel.
		if(channelComboBox.getItemCount() > 0) channelComboBox.setSelectedIndex(0);
		panel.add(channelComboBox);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(new FontLabel("Min.:"));
		panel.add(Box.createHorizontalStrut(5));
		minTextField = new FontTextField(4);
		minTextField.setActionCommand("Min");
		minTextField.addActionListener(this);
		// The focus listener selects all text on entry and posts an action on exit, so leaving a
		// field commits it just like pressing Enter.
		minTextField.addFocusListener(this);
		minTextField.setToolTipText("Start an alarm if value is below this, leave empty when not needed");
		panel.add(minTextField);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(new FontLabel("Max.:"));
		panel.add(Box.createHorizontalStrut(5));
		maxTextField = new FontTextField(4);
		maxTextField.setActionCommand("Max");
		maxTextField.addActionListener(this);
		maxTextField.addFocusListener(this);
		maxTextField.setToolTipText("Start an alarm if value is above this, leave empty when not needed");
		panel.add(maxTextField);
		cardPanel.add(panel);

		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		panel.add(new FontLabel("Expression:"));
		panel.add(Box.createHorizontalStrut(5));
		expressionTextField = new PopupTextField(25);
		expressionTextField.setActionCommand("Exp");
		expressionTextField.addActionListener(this);
		expressionTextField.addFocusListener(this);
		expressionTextField.setToolTipText("Expression that must return true on alarm condition, use INS to gte a list of variables");
		panel.add(expressionTextField);
		cardPanel.add(panel);

		panel = new JPanel();
		JLabel label = new FontLabel("When param sweeper, log event or script is done");
		panel.add(label);
		cardPanel.add(panel);


		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		settingsButton = new FontButton("");
		settingsButton.setBorder(BorderFactory.createEmptyBorder());
		settingsButton.setToolTipText("Show or hide the audible/visual settings");
		settingsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
		settingsButton.setSelected(true);
		settingsButton.addActionListener(this);
		settingsButton.setActionCommand("Settings");
		panel.add(settingsButton);
		panel.add(Box.createHorizontalStrut(10));
		allOffCheckBox = new FontCheckBox("Outputs off");
		allOffCheckBox.setToolTipText("Do a \"Outputs off\" command when there is an alarm condition");
		allOffCheckBox.addActionListener(this);
		allOffCheckBox.setActionCommand("AllOff");
		panel.add(allOffCheckBox);
		panel.add(Box.createHorizontalStrut(10));
		retrigCheckBox = new FontCheckBox("Retrig");
		retrigCheckBox.setToolTipText("When checked alarm will be triggered each time a alarm condition occur, not only first time");
		retrigCheckBox.addActionListener(this);
		retrigCheckBox.setActionCommand("Retrig");
		panel.add(retrigCheckBox);
		panel.add(Box.createHorizontalStrut(10));
		activeCheckBox = new FontCheckBox("On");
		activeCheckBox.setToolTipText("Turn the alarm checking on, the indicator will be green. Removing this checkmark includes a reset");
		activeCheckBox.addActionListener(this);
		activeCheckBox.setActionCommand("Active");
		panel.add(activeCheckBox);
		panel.add(Box.createHorizontalStrut(10));
		resetButton = new FontButton("Reset");
		resetButton.addActionListener(this);
		resetButton.setActionCommand("Reset");
		resetButton.setToolTipText("Turn sound/visual off and reset the alarm flag, but not disable alarm testing");
		panel.add(resetButton);
		// The indicator is off when not testing; while testing it is green, red during an alarm
		// and orange once an alarm has latched.
		alarmIndicator = new Indicator();
		alarmIndicator.setToolTipText("Indicate alarm state: not testing/testing/active/alarmHasTriggered");
		alarmIndicator.setOn(false);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(alarmIndicator);
		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		add(panel, c);

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		audibleAlarmPanel = GenerateSoundPanel();
		add(audibleAlarmPanel, c);

		c = new GridBagConstraints();
		c.gridx = 1; c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		visualAlarmPanel = GenerateVisualPanel();
		add(visualAlarmPanel, c);

		// Settings start visible for interactively opened windows; the static setAlarm helpers
		// hide them again.
		showSettings(true);
		// The 300 ms polling timer sends the "Timer" command to actionPerformed; it is stopped in
		// windowClosed.
		timer = new Timer(300, this);
		timer.setActionCommand("Timer");
		timer.start();
		pack();
	}

	/**
	 * Builds one radio button per visual pattern with action commands "VP:" + name, selecting the
	 * first one, "None", by default.
	 */
	private JPanel GenerateVisualPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Visual alarm"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(5,5,5,5);
		JPanel visualPatternPanel = new JPanel();
		visualPatternPanel.setLayout(new GridLayout(visualPatters.size(), 1));
		panel.add(visualPatternPanel, c);

		ButtonGroup bg = new ButtonGroup();
		boolean selected = false;
		for(VisualPattern vp: visualPatters) {
			JRadioButton rb = new FontRadioButton(vp.name);
			visualPatternRadioButtons.add(rb);
			rb.setActionCommand("VP:" + vp.name);
			rb.addActionListener(this);
			bg.add(rb);
			if(!selected) {
				rb.setSelected(true); selectedVisualPattern = vp.name; selected = true;
			}
			visualPatternPanel.add(rb);
		}

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 1;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		visualTestButton = new FontButton("Test");
		visualTestButton.setActionCommand("TestVisual");
		visualTestButton.addActionListener(this);
		panel.add(visualTestButton, c);

		return panel;
	}

	/**
	 * Builds the sound type and sound pattern radio groups, a 0..100 volume slider and a test
	 * button; commands are "ST:" + name and "SP:" + name.
	 */
	private JPanel GenerateSoundPanel() {
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createTitledBorder("Audible alarm"));
		panel.setLayout(new GridBagLayout());
		GridBagConstraints c = null;

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(5,5,5,5);
		JPanel soundTypePanel = new JPanel();
		soundTypePanel.setLayout(new GridLayout(soundTypes.size(), 1));
		panel.add(soundTypePanel, c);

		ButtonGroup bg = new ButtonGroup();
		boolean selected = false;
		for(SoundType st: soundTypes) {
			JRadioButton rb = new FontRadioButton(st.name);
			soundTypeRadioButtons.add(rb);
			rb.setActionCommand("ST:" + st.name);
			rb.addActionListener(this);
			bg.add(rb);
			// The default sound type is the first one not named "None", so a new window makes a
			// sound unless told otherwise.
			if(!selected && !st.name.equalsIgnoreCase("None")) {
				rb.setSelected(true); selectedSoundType = st.name; selected = true;
			}
			soundTypePanel.add(rb);
		}

		c = new GridBagConstraints();
		c.gridx = 1; c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(5,5,5,5);
		JPanel soundPatternPanel = new JPanel();
		soundPatternPanel.setLayout(new GridLayout(soundPatters.size(), 1));
		panel.add(soundPatternPanel, c);

		bg = new ButtonGroup();
		selected = false;
		for(SoundPattern sp: soundPatters) {
			JRadioButton rb = new FontRadioButton(sp.name);
			soundPatternRadioButtons.add(rb);
			rb.setActionCommand("SP:" + sp.name);
			rb.addActionListener(this);
			bg.add(rb);
			if(!selected) {
				rb.setSelected(true); selectedSoundPattern = sp.name; selected = true;
			}
			soundPatternPanel.add(rb);
		}

		c = new GridBagConstraints();
		c.gridx = 2; c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.VERTICAL;
		c.insets = new Insets(5,5,5,5);
		alarmLevelSlider = new FontSlider(SwingConstants.VERTICAL);
		alarmLevelSlider.setMinimum(0);
		alarmLevelSlider.setMaximum(100);
		alarmLevelSlider.setValue(100);
		alarmLevelSlider.setMajorTickSpacing(20);
		alarmLevelSlider.setMinorTickSpacing(5);
		alarmLevelSlider.setPaintTicks(true);
		alarmLevelSlider.setPaintLabels(true);
		alarmLevelSlider.setToolTipText("Relative volume of this alarm in TestController, the computer have other volume controls that affect the final volumen");
		// Volume changes reach a sound that is already playing, not just the next one.
		alarmLevelSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				alarmAudioLevel = alarmLevelSlider.getValue();
				if(audibleAlarm != null) audibleAlarm.setVolume(alarmAudioLevel);
			}
		});
		panel.add(alarmLevelSlider, c);

		c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 1;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5,5,5,5);
		audioTestButton = new FontButton("Test");
		audioTestButton.setActionCommand("Test");
		audioTestButton.addActionListener(this);
		panel.add(audioTestButton, c);

		c = new GridBagConstraints();
		c.gridx = 1; c.gridy = 1;
		c.weighty = 1.0;
		c.insets = new Insets(5,5,5,5);
		soundIndicator = new Indicator();
		soundIndicator.setOn(false);
		soundIndicator.setToolTipText("Is red when the sound alarm is active also during the silent intervals");
		panel.add(soundIndicator, c);

		return panel;
	}



	/**
	 * Synchronized lazy setup; soundTypes alone is checked because all three lists are built in
	 * the same call.
	 */
	public static synchronized void setupSoundTypes() {
		if(soundTypes  != null) return;
		//Presets sound types
		soundTypes = new ArrayList<SoundType>();
		soundTypes.add(new SoundType("None", ' ', 0, 0, 0, 0));
		// Each sound type passes its generator character, two frequencies and two durations
		// straight to AudibleAlarm.AlarmSound.
		soundTypes.add(new SoundType("Sliding up fast", 's', 300, 800, 333, 0));
		soundTypes.add(new SoundType("Sliding up slow", 's', 300, 800, 1000, 0));
		soundTypes.add(new SoundType("Sliding down", 's', 700, 250, 666, 0));
		soundTypes.add(new SoundType("Dual high & fast", 'd', 600, 800, 100, 100));
		soundTypes.add(new SoundType("Dual low & slow", 'd', 300, 450, 500, 500));
		soundTypes.add(new SoundType("Up/down fast", 'u', 500, 800, 333, 333));

		//Presets sound patterns
		soundPatters = new ArrayList<SoundPattern>();
		soundPatters.add(new SoundPattern("Single", 0, 1));
		soundPatters.add(new SoundPattern("3 times slow", 10000, 3));
		soundPatters.add(new SoundPattern("3 times fast", 2000, 3));
		soundPatters.add(new SoundPattern("10 times slow", 10000, 10));
		// Integer.MAX_VALUE as the count is used by the patterns whose names say they repeat until
		// reset.
		soundPatters.add(new SoundPattern("Slow until reset", 10000, Integer.MAX_VALUE));
		soundPatters.add(new SoundPattern("Fast until reset", 2000, Integer.MAX_VALUE));
		soundPatters.add(new SoundPattern("Continuous", 0, Integer.MAX_VALUE));

		//Presets visual patterns
		visualPatters = new ArrayList<VisualPattern>();
		// An interval of 0 makes startVisualAlarm return without showing a pane, so "None" means
		// no visual alarm; other intervals are the flash period in milliseconds.
		visualPatters.add(new VisualPattern("None", 0, Color.BLUE, Color.BLUE));
		visualPatters.add(new VisualPattern("White/Gray fast", 300, Color.WHITE, Color.DARK_GRAY));
		visualPatters.add(new VisualPattern("Red/Gray fast", 300, Color.RED, Color.DARK_GRAY));
		visualPatters.add(new VisualPattern("Blue/Gray fast", 300, Color.BLUE, Color.DARK_GRAY));
		visualPatters.add(new VisualPattern("Red/Green fast", 300, Color.RED, Color.GREEN));
		visualPatters.add(new VisualPattern("Red/White fast", 300, Color.RED, Color.WHITE));
		visualPatters.add(new VisualPattern("White/Gray slow", 1000, Color.WHITE, Color.DARK_GRAY));
		visualPatters.add(new VisualPattern("Red/Gray slow", 1000, Color.RED, Color.DARK_GRAY));
	}

	/**
	 * Preset used when playing a sound; interval and count are handed to AudibleAlarm.play.
	 */
	public static class SoundPattern {
		String name; int interval; int count;
		public SoundPattern(String name, int interval, int count) {
			this.name = name; this.interval = interval; this.count = count;
		}
	}
	
	public static class VisualPattern {
		String name; int interval; Color color1; Color color2;
		public VisualPattern(String name, int interval, Color color1, Color color2) {
			this.name = name; this.interval = interval; this.color1 = color1; this.color2 = color2;
		}
	}



	/**
	 * Pairs a display name with a prebuilt AudibleAlarm.AlarmSound; toString returns the name for
	 * display.
	 */
	private static class SoundType {
		String name; AudibleAlarm.AlarmSound as; 
		public SoundType(String name, char generator, int f1, int f2, int ms1, int ms2) {
			this.name = name; as = new AudibleAlarm.AlarmSound(generator, f1, f2, ms1, ms2);
		}
		public String toString() {
			return name;
		}
	}

	/**
	 * Empties popupList by taking from the front until none remain, disposing each window, which
	 * stops its timer and sound.
	 */
	public static synchronized void closeAll() {
		while(popupList.size() > 0) {
			PopupAlarm pa = popupList.get(0);
			popupList.remove(0);
			pa.dispose();
		}
	}



	/**
	 * Evaluates this window's condition once and records in alarmFrom what caused a true result,
	 * for the log line and the pane title.
	 */
	private boolean isAlarm() {
		boolean alarm = false;
		InterfaceThreads.setupVars(); //Make sure all channel expressions are evaluated
		switch(alarmMode) {
		case expression:
			try {
				Support.math.calcAllColumns(script, "Alarm" + number);
				alarm = script.expression(expression).asBoolean();
				if(alarm) alarmFrom = expression;
				expressionTextField.setBackground(Support.colorScheme.textBackground);
			} catch(Exception e) {
				e.printStackTrace(System.out);
				expressionTextField.setBackground(Support.colorScheme.errorBackground);
				alarm = true;
				alarmFrom = "Failed to evaluate expression: " + expression;
			}
			break;

		case sweeperEventScript:
			// Checked in a fixed order; the first source that reports done wins and sets the
			// message.
			if(PopupParamSweeper.isPopupAlarm()) { alarm = true; alarmFrom = "ParamSweeper is done sweeping"; break; }
			if(PopupLogEvent.isPopupAlarm()) { alarm = true; alarmFrom = "LogEvent is done running"; break; }
			// Fires when a script was running on the previous tick (scriptArm) and no background
			// script runs now.
			if(scriptArm && !CommandProcessor.isBackground()) { alarm = true; alarmFrom = "Script is done running"; break; }
			break;

		case minmax:
			try {
				double v = Support.math.getChannelValue(channel, "Alarm" + number);
				// Both limits are tested, so when v is above max the max message replaces the min
				// one; for example, with min 1 and max 5, v = 7 gives the "> 5" message.
				if(v < min) {
					alarm = true; alarmFrom = channel + " "+ StringUtil.formatDoubleEE(v) + " < " + minTextField.getText();
				}
				if(v > max) {
					alarm = true; alarmFrom = channel + " "+ StringUtil.formatDoubleEE(v) + " > " + maxTextField.getText();
				}
				// NaN passes both comparisons unnoticed, so invalid values get their own check and
				// message, which overrides the limit messages.
				if(Double.isInfinite(v) || Double.isNaN(v)) {
					alarm = true; alarmFrom = channel + " invalid value";
				}
			} catch(Exception e) {
				alarm = true;
				alarmFrom = channel + " failed to read channel";
			}
		}
		return alarm;
	}
	
	/**
	 * Shows the next card, wrapping after the third, and derives the mode from which card's panel
	 * is now visible, falling back to the done-event mode.
	 */
	private AlarmMode nextAlarmMode() {
		CardLayout cl = (CardLayout)(cardPanel.getLayout());
		cl.next(cardPanel);
		alarmMode = AlarmMode.sweeperEventScript;
		if(expressionTextField.getParent().isVisible()) alarmMode = AlarmMode.expression;
		else if(channelComboBox.getParent().isVisible()) alarmMode = AlarmMode.minmax;
		return alarmMode;
	}
	
	/**
	 * Steps through the cards until the requested mode is shown; with three cards this takes at
	 * most two steps.
	 */
	private void setAlarmMode(AlarmMode am) {
		while(am != alarmMode) nextAlarmMode();
	}
	
	private enum AlarmMode {
		minmax,
		expression,
		sweeperEventScript
	}

	/**
	 * Hides or shows both settings panels, flips the fold icon and repacks so the window resizes.
	 */
	private void showSettings(boolean show) {
		settingsVisible = show;
		audibleAlarmPanel.setVisible(show);
		visualAlarmPanel.setVisible(show);
		settingsButton.setIcon(IconGenerator.makeIcon(settingsVisible ? IconType.FoldUp : IconType.FoldDown));
		pack();
	}
	
	

	@Override
	public void actionPerformed(ActionEvent action) {
		String cmd = action.getActionCommand();

		if(cmd.equalsIgnoreCase("Timer")) {
			soundIndicator.setOn(audibleAlarm != null && audibleAlarm.isPlaying());
			if(active) {
				alarm = isAlarm();
				// Rising edge only: actions fire once when the condition first holds; the latch is
				// set before outputs-off, sound, visual and log.
				if(alarm && !alarmLast) {
					alarmLast = alarm;
					if(allOff) {
						CommandProcessor.stopBackground();
						CommandProcessor.sysCmdOutputOff();
					}
					startSound();
					startVisualAlarm();
					InterfaceThreads.log(";; Alarm " + sdf.format(new Date()) + "  from: " + alarmFrom);
				}
				// With a continuous sound, a condition that clears while latched resets
				// everything, including stopping the sound.
				if(!alarm && alarmLast && autoreset) reset();
				// With retrig the latch follows the live state each tick, so the next
				// false-to-true change fires again; without it the latch holds until reset.
				if(retrig) alarmLast = alarm;
				alarmIndicator.setOn(true);
				alarmIndicator.setColor(alarm ? Color.RED : (alarmLast ? new Color(255, 120, 0) : Color.GREEN));
				// Taken after isAlarm so the next tick sees this tick's script state.
				scriptArm = CommandProcessor.isBackground();
			} else {
				alarmIndicator.setOn(false);
			}

		} else if(cmd.equalsIgnoreCase("Test")) {
			alarmFrom = "Test"; startSound();

		} else if(cmd.equalsIgnoreCase("TestVisual")) {
			alarmFrom = "Test"; startVisualAlarm();

		} else if(cmd.startsWith("Exp")) {
			expression = expressionTextField.getText();
			
		} else if(cmd.startsWith("Settings")) {
			showSettings(!settingsVisible);
			
		} else if(cmd.startsWith("AllOff")) {
			allOff = allOffCheckBox.isSelected();
			
		} else if(cmd.startsWith("Channel")) {
			channel = (String) channelComboBox.getSelectedItem();
			
		} else if(cmd.startsWith("Min")) {
			// An empty field removes the limit; a value that parses to NaN keeps NaN (which never
			// trips) and shows the error color, and a parse failure removes the limit and shows
			// the error color.
			if(minTextField.getText().trim().length() == 0) {
				min = -Double.MAX_VALUE;
				minTextField.setBackground(Support.colorScheme.textBackground);
				return;
			}
			try {
				min = StringUtil.parseDoubleEE(minTextField.getText());
				minTextField.setBackground(Double.isNaN(min) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
			} catch(Exception e) {
				min = -Double.MAX_VALUE;
				minTextField.setBackground(Support.colorScheme.errorBackground);
			}
			
		} else if(cmd.startsWith("Max")) {
			if(maxTextField.getText().trim().length() == 0) {
				max = Double.MAX_VALUE;
				maxTextField.setBackground(Support.colorScheme.textBackground);
				return;
			}
			try {
				max = StringUtil.parseDoubleEE(maxTextField.getText());
				maxTextField.setBackground(Double.isNaN(max) ? Support.colorScheme.errorBackground : Support.colorScheme.textBackground);
			} catch(Exception e) {
				max = Double.MAX_VALUE;
				maxTextField.setBackground(Support.colorScheme.errorBackground);
			}
			
		} else if(cmd.startsWith("Retrig")) {
			retrig = retrigCheckBox.isSelected();
			
		} else if(cmd.equalsIgnoreCase("Reset")) {
			reset();
			
		} else if(cmd.startsWith("Active")) {
			// Any change of the On box resets this window's calc domain; turning it off also
			// clears the latch, sound and visual alarm.
			active = activeCheckBox.isSelected();
			Support.math.resetCalc("Alarm" + number);
			if(!active) reset();
			
		} else if(cmd.startsWith("InputMethod")) {
			nextAlarmMode();

		} else if(cmd.startsWith("ST:")) {
			// The selected name is the command text after the three-character prefix.
			selectedSoundType = cmd.substring(3);
			
		} else if(cmd.startsWith("SP:")) {
			selectedSoundPattern = cmd.substring(3);
			
		} else if(cmd.startsWith("VP:")) {
			selectedVisualPattern = cmd.substring(3);
			
		}
	}

	/**
	 * Clears the alarm and latch and stops sound and flashing; the indicator turns back on at the
	 * next tick if checking is still active.
	 */
	private void reset() {
		alarm = false; alarmLast = false;
		alarmIndicator.setOn(false);
		if(audibleAlarm != null) {
			audibleAlarm.stopSound();
		}
		stopVisualAlarm();
		Support.math.resetCalc("Alarm" + number);
	}

	/**
	 * Stops any current sound first so only one plays per window; unknown selections fall back
	 * through getSoundPattern and getSoundType.
	 */
	private void startSound() {
		if(audibleAlarm!= null) {
			audibleAlarm.stopSound();
		}
		SoundPattern sp = getSoundPattern(selectedSoundPattern);
		autoreset = sp.name.toLowerCase().contains("continuous");
		audibleAlarm = AudibleAlarm.play(alarmAudioLevel, 2000, sp.interval, sp.count, getSoundType(selectedSoundType).as);
		soundIndicator.setOn(audibleAlarm.isPlaying());
	}

	/**
	 * Name lookup, case-insensitive; an unknown name falls back to index 1, the first type that is
	 * not "None".
	 */
	private SoundType getSoundType(String name) {
		for(SoundType st: soundTypes) {
			if(st.name.equalsIgnoreCase(name)) return st;
		}
		return soundTypes.get(1);
	}

	/**
	 * Falls back to the first pattern, "Single".
	 */
	private SoundPattern getSoundPattern(String name) {
		for(SoundPattern sp: soundPatters) {
			if(sp.name.equalsIgnoreCase(name)) return sp;
		}
		return soundPatters.get(0);
	}

	/**
	 * Falls back to the first pattern, "None", whose zero interval shows no pane.
	 */
	private VisualPattern getVisualPattern(String name) {
		for(VisualPattern sp: visualPatters) {
			if(sp.name.equalsIgnoreCase(name)) return sp;
		}
		return visualPatters.get(0);
	}

	/**
	 * Moves the pointer one pixel right and back, ending where it started; Robot can throw
	 * AWTException, which is only printed.
	 */
	private void cancelScreenSaver() {
		try {
			Point point = MouseInfo.getPointerInfo().getLocation();
			Robot robot = new Robot();
			robot.mouseMove(point.x + 1, point.y);
			robot.mouseMove(point.x, point.y);
		} catch (AWTException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces any existing pane; the pane is created after alarmFrom is set, so its title shows
	 * the cause.
	 */
	private void startVisualAlarm() {
		stopVisualAlarm();
		VisualPattern vp = getVisualPattern(selectedVisualPattern);
		if(vp.interval == 0) return;
		alarmPane = new AlarmPane(vp.interval, vp.color1, vp.color2);
		cancelScreenSaver();
		alarmPane.setVisible(true);
	}
	
	
	private void stopVisualAlarm() {
		if(alarmPane != null) {
			alarmPane.timer1.stop();
			alarmPane.timer2.stop();
			alarmPane.setVisible(false);
			alarmPane.dispose();
			alarmPane = null;
		}
	}
	
	/**
	 * Flashing dialog covering 70% of the screen, centered; a key press starts a countdown of
	 * about one second before it hides.
	 */
	private class AlarmPane extends JDialog implements ActionListener, KeyListener {
		private Color c1, c2;
		private Timer timer1, timer2;
		int cancelCount = 0;
		AlarmPane(int interval, Color c1, Color c2) {
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
			this.c1 = c1; this.c2 = c2;
			setAlwaysOnTop(true);
			setTitle("Test Controller Alarm from: " + alarmFrom);
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			setSize((int)(screenSize.width * 0.7), (int)(screenSize.height * 0.7));
			getContentPane().setBackground(c1);
			setLocation((screenSize.width - getWidth()) / 2, (screenSize.height - getHeight()) / 2);
			// timer2 ticks every 100 ms for the key countdown, while timer1 flips colors at the
			// pattern interval.
			timer2 = new Timer(100, this);
			timer2.setActionCommand("Timer");
			timer2.start();
			timer1 = new Timer(interval, this);
			timer1.setActionCommand("Flash");
			timer1.start();
			addKeyListener(this);
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getActionCommand().equalsIgnoreCase("Flash")) {
				// Whenever the background is not c1 it becomes c1, so the colors alternate each
				// interval.
				Color c = getContentPane().getBackground().equals(c1) ? c2 : c1;
				getContentPane().setBackground(c);
				PopupAlarm.this.cancelScreenSaver();
			} else if(e.getActionCommand().equalsIgnoreCase("Timer")) {
				// Counts down only after a key press; 10 ticks of 100 ms hide the pane about one
				// second after the last key.
				if(cancelCount > 0) {
					cancelCount--;
					if(cancelCount == 0) { timer1.stop(); timer2.stop(); setVisible(false); dispose(); }
				}
			}
		}

		public void keyTyped(KeyEvent event) {}

		public void keyPressed(KeyEvent event) {
			// Each press restarts the countdown, so holding or repeating keys keeps the pane up.
			cancelCount = 10;
		}

		public void keyReleased(KeyEvent event) {}
	}

		/**
		 * Reloads the channel list while keeping the previous selection where setSelectedItem can
		 * restore it.
		 */
		private void fillChannels() {
		Object sel = channelComboBox.getSelectedItem();
		channelComboBox.removeAllItems();
		for(String s: InterfaceThreads.listChannels(true))
			channelComboBox.addItem(s);
		channelComboBox.setSelectedItem(sel);
	}


	@Override
	public void focusGained(FocusEvent event) { 
		JTextField f = (JTextField)event.getSource();
		f.selectAll();
	}

	/**
	 * Posting the action makes a field's new text take effect when focus leaves, without pressing
	 * Enter.
	 */
	@Override
	public void focusLost(FocusEvent event) {
		JTextField f = (JTextField)event.getSource();
		f.postActionEvent();
	}


	/**
	 * Emits three lines per window, numbered from 1 in list order to match getAlarm: its popup
	 * placement, its adjust settings and its condition.
	 */
	public static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		int n = 1;
		for(PopupAlarm pa: popupList) {
			list.add("#ShowPopupSystem Alarm " + pa.generateLocationParams());
			String visual = "";
			// The visual pattern is written only when it is not "None".
			if(!pa.selectedVisualPattern.equalsIgnoreCase("None")) visual = " \"" + pa.selectedVisualPattern + "\"";
			list.add("#AdjustAlarm " + n + " " + pa.alarmAudioLevel + " \"" + pa.selectedSoundType + "\" \"" + pa.selectedSoundPattern + "\"" + visual);
			String param = "";
			switch(pa.alarmMode) {
			case minmax:
				param = (String)pa.channelComboBox.getSelectedItem();
				// Empty limits are written as NaN; for example, channel V with an empty min and
				// max 5 gives "V NaN 5".
				if(pa.minTextField.getText().trim().length() == 0)
					param += " NaN";
				else
					param += " " + pa.minTextField.getText().trim();
				if(pa.maxTextField.getText().trim().length() == 0)
					param += " NaN";
				else
					param += " " + pa.maxTextField.getText().trim();
				break;

			case expression:
				// Quoted, so an expression with spaces stays one argument of #SetAlarm.
				param = "\"" + pa.expressionTextField.getText() + "\"";
				break;
				
			case sweeperEventScript:
				break;
			}
			// Flags are written as 1/0 from the check boxes; the "off " token appears in min/max
			// and expression modes but not in done-event mode, e.g. "#SetAlarm 1 off 1 0 V NaN 5".
			list.add("#SetAlarm " + n  + " " + ((pa.alarmMode != AlarmMode.sweeperEventScript) ? "off ": "") + (pa.allOffCheckBox.isSelected() ? 1 : 0) + " " + (pa.retrigCheckBox.isSelected() ? 1 : 0) + " " + param);
			n++;
		}
		return list;
	}

	/**
	 * Passes the grid size to each open window's alignGrid.
	 */
	public static void alignGridAll(int pixels) {
		for(PopupAlarm pa: popupList) 
			pa.alignGrid(pixels);
	}
}
