/*
 * Shows a small window of mode buttons and check boxes for one device, built from the modes the
 * device lists and its definition. The constructor reads an optional fixed grid layout, builds the
 * panel, and starts a half-second timer that enables or disables the controls while logging runs.
 * Buttons switch a mode on; check boxes switch a mode on or off, and each is enabled only when the
 * modes it requires are in the right state. At most one window per device name is kept in a shared
 * static map, and a newer window replaces an older one.
 */
package dk.talrozo.main;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.Timer;

public class PopupModeSelection extends PopupBase {
	private List<String> modes = null;
	private ManageDeviceDefinitions.DeviceDefinition def = null;
	private final int[] maxRows = { 6, 8, 9, 13, 20, 25 };
	private DeviceInterface di;
	/**
	 * Keyed by window name; both close listeners use the two-argument remove so a closing old
	 * window cannot drop the entry of the window that replaced it.
	 */
	private static Map<String, PopupModeSelection> openWindows = Collections.synchronizedMap(new HashMap<String, PopupModeSelection>());
	private List<JButton> buttonList = new ArrayList<>();
	private List<JCheckBox> checkBoxList = new ArrayList<>();
	private Timer timer;
	private String name = "";
	private int columns = 0; // Dynamic if 0
	private int rows = 0; // Dynamic if 0

	public PopupModeSelection(DeviceInterface d, JComponent pos, ManageDeviceDefinitions.DeviceDefinition def) {
		di = d;
		this.def = def;
		name = di.getHandleName();
		if (di == null || di.dt == null || di.dt.cPort == null) {
			name = name + " not active";
		}
		// Opening the popup again for the same name disposes the earlier window before this one is
		// registered.
		PopupModeSelection pop = openWindows.get(name);
		if (pop != null) {
			pop.dispose();
			openWindows.remove(name);
		}
		openWindows.put(name, this);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent evt) {
				openWindows.remove(name, PopupModeSelection.this);
				if (timer != null) {
					timer.stop();
				}
				timer = null;
			}
		});

		this.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent event) {
				openWindows.remove(name, PopupModeSelection.this);
				if (timer != null) {
					timer.stop();
				}
				timer = null;
			}
		});
		// The value holds two tokens separated by spaces, columns then rows, for example "3 4";
		// any other token count leaves both at zero, so the grid is sized from the mode count.
		String s = di.def.getItem("#cmdModeLayout");
		if (s != null && s.trim().split("[ ]+").length == 2) {
			columns = StringUtil.parseInt(s.trim().split("[ ]+")[0]);
			rows = StringUtil.parseInt(s.trim().split("[ ]+")[1]);
		}
		modes = new ArrayList<>();
		for (String i : di.getModesPopupList()) {
			// With a fixed layout, empty entries are kept as blank grid cells; otherwise they are
			// dropped and the rest sorted without regard to case.
			if (rows > 0 || i.length() > 0) {
				modes.add(i);
			}
		}
		if (rows == 0) {
			modes.sort(new Comparator<String>() {
				@Override
				public int compare(final String o1, final String o2) {
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			});
		}
		setTitle(name);
		definePopupName(name + "*Mode", false);
		setMinimumSize(new Dimension(200, 50));
		setResizable(false);
		timer = new Timer(500, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				timerUpdate();
			}

		});
		timer.start();
		setLocationRelativeTo(pos);
		makePanel();
		pack();
		setVisible(true);
		updateModesCheck();
	}

	public String getHelpURL() {
		String url = di.def.getItem("#helpurl");
		if (url != null && url.length() > 0) {
			try {
				new URI(url);
				return url;
			}
			catch (URISyntaxException e) {
				// Invalid URL, no help available
			}
		}
		return null;
	}

	private void makePanel() {
		if (rows == 0) {
			columns = 1;
			for (int i = 0; i < maxRows.length; i++) {
				if (modes.size() < maxRows[i] * (i + 1)) {
					columns = i + 1;
					break;
				}
			}
			// Rounds up so every mode fits; for example 10 modes in 2 columns give (10 + 1) / 2 =
			// 5 rows.
			rows = (modes.size() + columns - 1) / columns;
		}
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(rows, columns, 2, 2));
		for (String n : modes) {
			ManageDeviceDefinitions.FunctionMode fm = def.getFunctionMode(n);
			// An empty name takes up a cell with an empty panel, keeping the fixed grid positions.
			if (n.length() == 0) {
				panel.add(new JPanel());
			}
			else if (fm instanceof ManageDeviceDefinitions.FunctionModeCheck) {
				ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) fm;
				JCheckBox checkBox = new FontAdjust.FontCheckBox(n.replace("_", " "));
				checkBox.setActionCommand(n);
				checkBox.addActionListener(checkBoxActionListener);
				checkBox.setSelected(fmc.defaultOn);
				checkBoxList.add(checkBox);
				panel.add(checkBox);
			}
			else {
				JButton button = new FontAdjust.FontButton(n.replace("_", " "));
				button.setActionCommand(n);
				button.addActionListener(buttonPressActionListener);
				buttonList.add(button);
				panel.add(button);
			}
		}
		add(panel);
	}

	private void enableCheckModes() {
		boolean enable = !InterfaceThreads.isLogging();
		for (JCheckBox cb : checkBoxList) {
			if (enable) {
				boolean en = true;
				ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) def.getFunctionMode(cb.getActionCommand());
				if (fmc != null && !fmc.modesRequired.isEmpty()) {
					// Requirements are separated by spaces, commas or semicolons; a leading "!"
					// means the mode must be inactive, so "DC !AUTO" enables the box only while DC
					// is active and AUTO is not.
					for (String n : fmc.modesRequired.trim().split("[ ,;]+")) {
						boolean not = false;
						if (n.startsWith("!")) {
							not = true;
							n = n.substring(1);
						}
						// Any single unmet requirement disables the box.
						if (di.modeActive(n.trim()) == not) {
							en = false;
							break;
						}
					}
				}
				cb.setEnabled(en);
			}
			else {
				cb.setEnabled(false);
			}
		}
	}

	private void timerUpdate() {
		// The flag is true when no logging runs, so buttons are usable only then.
		boolean logging = !InterfaceThreads.isLogging();
		for (JButton b : buttonList) {
			b.setEnabled(logging);
		}
		enableCheckModes();
	}

	/**
	 * Pushes the state of each enabled check box to the device where it differs from the device's
	 * current mode; nothing is sent while logging.
	 */
	public void updateModesCheck() {
		if (InterfaceThreads.isLogging()) {
			return;
		}
		for (JCheckBox cb : checkBoxList) {
			ManageDeviceDefinitions.FunctionModeCheck fmc = (ManageDeviceDefinitions.FunctionModeCheck) def.getFunctionMode(cb.getActionCommand());
			if (fmc != null) {
				boolean active = di.modeActive(fmc.getName());
				if (cb.isEnabled() && active != cb.isSelected()) {
					di.setupMode(fmc.getName(), cb.isSelected());
				}
				else if (active && !cb.isEnabled()) {
					di.setupMode(fmc.getName(), false);
				}
			}
		}
	}

	private class ButtonPressActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			// Mode changes are sent only while the device has a port; after a button press the
			// check boxes are re-evaluated because their required modes may have changed.
			if (di.dt != null && di.dt.cPort != null) {
				di.setupMode(evt.getActionCommand(), true);
				enableCheckModes();
				updateModesCheck();
			}
		}
	}

	private class CheckBoxActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent evt) {
			if (di.dt != null && di.dt.cPort != null) {
				di.setupMode(evt.getActionCommand(), ((JCheckBox) evt.getSource()).isSelected());
			}
		}
	}

	ButtonPressActionListener buttonPressActionListener = new ButtonPressActionListener();
	CheckBoxActionListener checkBoxActionListener = new CheckBoxActionListener();

	/**
	 * Returns one script line that reopens this popup at its current place, or an empty list when
	 * the window is hidden.
	 */
	public List<String> generateScript() {
		List<String> sl = new ArrayList<>();
		if (isVisible()) {
			sl.add("#ShowPopupMode " + di.getHandleName() + " " + generateLocationParams() + (isOnTop() ? "  onTop" : ""));
		}
		return sl;
	}
}
