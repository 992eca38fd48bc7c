/*
 * Builds a Swing window that reads numeric displays from a webcam. The user picks a camera,
 * resolution and rotation and sets up one to four digit decoders, each with a value name, digit
 * format and digit spacing. The outer class owns the open Webcam and rebuilds it whenever camera,
 * resolution or rotation changes. Each Decoder passes that webcam and its own CameraDigits to a
 * PopupCameraSelect window when shown. Decoder settings share one dirty flag and are written to
 * settingsCamera.txt in the config folder on changes and when the window closes, then read back
 * when the window is built.
 */
package dk.talrozo.main;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamImageTransformer;
import com.github.sarxos.webcam.util.jh.JHFlipFilter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PopupCameraInput extends PopupBaseFrame implements ActionListener,
		FocusListener {

	/**
	 * Points at the instance currently open, so closeAll and getPopup keep at most one live
	 * window.
	 */
	private static PopupCameraInput popupCameraInput = null;

	private javax.swing.JTextField deviceNameTextField = null;
	private javax.swing.JTextField deviceHandleTextField = null;
	private javax.swing.JComboBox<String> webcamComboBox = null;
	private javax.swing.JComboBox<String> resolutionComboBox = null;
	private javax.swing.JComboBox<String> rotateComboBox = null;

	/**
	 * The shared webcam, replaced by initCamera and released by closing; every decoder reads it
	 * through the enclosing instance.
	 */
	private Webcam webcam = null;
	/**
	 * All four decoders always exist; numDecoders only controls how many are enabled.
	 */
	private Decoder[] decoder = new Decoder[4];
	/**
	 * Dirty flag shared by the outer class and every Decoder; saveDefaultSettings writes the file
	 * only while it is true and then clears it.
	 */
	private boolean changed = false;
	private int numDecoders = 1; // start out with 1 decoder

	/**
	 * Order matters: decoders must exist before makeLayout asks them for panels, and their widgets
	 * must exist before setNumDecoders and loadDefaultSettings touch them. initCamera comes last
	 * because it reads the combo boxes.
	 */
	private PopupCameraInput() {
		// Hides any earlier instance before this one takes its place in the static field.
		closeAll();
		setTitle("Camera input");
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		// Hiding and closing both call closing(); the null check on webcam there makes a second
		// call harmless for the camera.
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentHidden(java.awt.event.ComponentEvent e) {
				closing();
			}
		});
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosed(java.awt.event.WindowEvent e) {
				closing();
			}
		});
		popupCameraInput = this;
		this.setPreferredSize(new java.awt.Dimension(520, 280));
		this.setSize(new java.awt.Dimension(520, 280));
		definePopupName("PopupCameraInput", true);

		for (int i = 0; i < 4; i++) {
			decoder[i] = new Decoder(i);
		}
		makeLayout();
		setNumDecoders(1);
		loadDefaultSettings();
		initCamera();
	}

	/**
	 * Releases the camera, drops the static reference only if it still names this window, and
	 * saves settings when any decoder's digit position was moved.
	 */
	private void closing() {
		if (webcam != null) {
			webcam.close();
			webcam.resetDriver();
			webcam = null;
		}
		if (popupCameraInput == this)
			popupCameraInput = null;

		for (Decoder dc : decoder) {
			if (dc.cameraDigits.isMoved())
				changed = true;
		}
		saveDefaultSettings();
	}

	private void makeLayout() {
		setLayout(new GridLayout(6, 1, 0, 0));
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		add(panel);

		panel.add(new FontAdjust.FontLabel("Device:"));
		deviceNameTextField = new FontAdjust.FontTextField(6);
		deviceNameTextField.setText("Camera");
		panel.add(deviceNameTextField);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(new FontAdjust.FontLabel("Handle:"));
		deviceHandleTextField = new FontAdjust.FontTextField(6);
		deviceHandleTextField.setText("CAM");
		panel.add(deviceHandleTextField);
		panel.add(Box.createHorizontalStrut(10));

		javax.swing.ButtonGroup bg = new javax.swing.ButtonGroup();
		// Radio buttons send "#1" to "#4", which actionPerformed maps to the number of active
		// decoders.
		for (int i = 0; i < 4; i++) {
			JRadioButton rb = new FontAdjust.FontRadioButton(Integer
					.toString(i + 1));
			if (i == 0)
				rb.setSelected(true);
			rb.setActionCommand("#" + (i + 1));
			rb.addActionListener(this);
			bg.add(rb);
			panel.add(rb);
		}

		panel = new JPanel();
		panel.setLayout(new FlowLayout(FlowLayout.LEFT));
		add(panel);

		panel.add(new FontAdjust.FontLabel("Camera:"));
		webcamComboBox = new FontAdjust.FontComboBox<String>();
		for (Webcam cam : Webcam.getWebcams()) {
			webcamComboBox.addItem(cam.getName());
		}
		webcamComboBox.setActionCommand("Camera");
		webcamComboBox.addActionListener(this);
		// Selecting fires the "Camera" action at once, but initCamera returns early because
		// resolutionComboBox is still null here.
		if (webcamComboBox.getItemCount() > 0)
			webcamComboBox.setSelectedIndex(0);
		panel.add(webcamComboBox);
		panel.add(Box.createHorizontalStrut(10));

		panel.add(new FontAdjust.FontLabel("Resolution:"));
		resolutionComboBox = new FontAdjust.FontComboBox<String>();
		resolutionComboBox.addItem("320 x 240");
		resolutionComboBox.addItem("640 x 480");
		resolutionComboBox.addItem("800 x 600");
		resolutionComboBox.addItem("1024 x 768");
		resolutionComboBox.addItem("1280 x 800");
		resolutionComboBox.addItem("1680 x 1050");
		resolutionComboBox.addItem("1920 x 1200");
		// Set before the listener is added, so no event fires; the same applies to rotateComboBox
		// below.
		resolutionComboBox.setSelectedItem("1024 x 768");
		resolutionComboBox.setActionCommand("Resolution");
		resolutionComboBox.addActionListener(this);
		panel.add(resolutionComboBox);
		panel.add(Box.createHorizontalStrut(10));

		panel.add(new FontAdjust.FontLabel("Rotate:"));
		rotateComboBox = new FontAdjust.FontComboBox<String>();
		rotateComboBox.addItem("none");
		rotateComboBox.addItem("CW");
		rotateComboBox.addItem("180°");
		rotateComboBox.addItem("CCW");
		rotateComboBox.setSelectedIndex(0);
		rotateComboBox.setActionCommand("Rotate");
		rotateComboBox.addActionListener(this);
		panel.add(rotateComboBox);

		for (Decoder dc : decoder)
			add(dc.makePanel());
	}

	/**
	 * One value readout: its widgets, the format and spacing sent to CameraDigits, and the
	 * selection popup it opens.
	 */
	private class Decoder implements ActionListener, FocusListener {
		private boolean enabled = true;
		private int index = 0;
		private JLabel numFormatLabel = null;
		private JComboBox<String> numFormatComboBox = null;
		private JButton showButton = null;
		private JSlider spacingSlider = null;
		private JLabel valueNameLabel = null;
		private JTextField valueNameTextField = null;
		private int digitSpacing = 13;
		private String valueName = "";
		/**
		 * Pattern string for the digit layout; "-8888" is one of the entries the format combo
		 * generates.
		 */
		private String selectedCameraDigits = "-8888";
		private CameraDigits cameraDigits = null;
		private PopupCameraSelect popupCameraSelect = null;

		Decoder(int index) {
			this.index = index;
			valueName = "Value" + (index + 1);
			cameraDigits = new CameraDigits();
			cameraDigits.setFormat(selectedCameraDigits);
			cameraDigits.setDigitSpacing(digitSpacing);
		}

		public JPanel makePanel() {
			JPanel panel = new JPanel();
			panel.setLayout(new FlowLayout(FlowLayout.LEFT));

			valueNameLabel = new FontAdjust.FontLabel("Name:");
			panel.add(valueNameLabel);
			valueNameTextField = new FontAdjust.FontTextField(6);
			valueNameTextField.setText(valueName);
			valueNameTextField.setActionCommand("ValueName");
			valueNameTextField.addActionListener(this);
			valueNameTextField.addFocusListener(this);
			panel.add(valueNameTextField);
			panel.add(Box.createHorizontalStrut(10));

			numFormatLabel = new FontAdjust.FontLabel("Format:");
			panel.add(numFormatLabel);
			String ddd = "8888888888";
			numFormatComboBox = new FontAdjust.FontComboBox<String>();
			// Builds 24 patterns, from two to seven eights, each plain and with a leading "-", "1"
			// or "-1", e.g. for i = 2: "88", "-88", "188", "-188".
			for (int i = 2; i < 8; i++) {
				numFormatComboBox.addItem(ddd.substring(0, i));
				numFormatComboBox.addItem("-" + ddd.substring(0, i));
				numFormatComboBox.addItem("1" + ddd.substring(0, i));
				numFormatComboBox.addItem("-1" + ddd.substring(0, i));
			}
			numFormatComboBox.setActionCommand("Format");
			numFormatComboBox.addActionListener(this);
			numFormatComboBox.setSelectedItem(selectedCameraDigits);
			panel.add(numFormatComboBox);

			// Spacing ranges from 10 to 25 and starts at 13; slider moves go straight to
			// CameraDigits and set the dirty flag when the spacing differs.
			spacingSlider = new JSlider(10, 25, digitSpacing);
			spacingSlider.setPaintLabels(false);
			spacingSlider.setPaintTicks(false);
			spacingSlider.setPreferredSize(new Dimension(40, 20));
			spacingSlider.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (spacingSlider.getValue() != digitSpacing)
						changed = true;
					digitSpacing = spacingSlider.getValue();
					cameraDigits.setDigitSpacing(digitSpacing);
				}
			});
			panel.add(spacingSlider);

			showButton = new JButton("Show");
			showButton.setActionCommand("Show");
			showButton.addActionListener(this);
			panel.add(showButton);

			return panel;
		}

		/**
		 * Writes one line such as
		 * "Index:0|ValueName:Value1|Format:-8888|DigitSpacing:13|Location:..." which parseList
		 * reads back.
		 */
		public void saveToList(List<String> list) {
			StringBuilder sb = new StringBuilder();
			sb.append("Index:");
			sb.append(index);
			sb.append("|");
			sb.append("ValueName:");
			sb.append(valueName);
			sb.append("|");
			sb.append("Format:");
			sb.append(selectedCameraDigits);
			sb.append("|");
			sb.append("DigitSpacing:");
			sb.append(digitSpacing);
			sb.append("|");
			sb.append("Location:");
			sb.append(cameraDigits.location());
			list.add(sb.toString());
			// Calling isMoved clears the moved state, so a saved position does not count as
			// changed again in closing().
			cameraDigits.isMoved(); // reset
		}

		/**
		 * Every decoder sees every line; a line whose Index differs stops parsing at once, so a
		 * decoder takes only fields that follow its own Index entry.
		 */
		public void parseList(String line) {
			for (Support.ConfigLineElement element : new Support.ConfigLineSplitter(line)) {
				if (element.name.equals("Index")) {
					if (!element.value.equals(index + "")) {
						break;
					}
					continue;
				}
				if (element.name.equals("ValueName")) {
					valueName = element.value;
					valueNameTextField.setText(valueName);
					continue;
				}
				if (element.name.equals("Format")) {
					selectedCameraDigits = element.value;
					setFormat(selectedCameraDigits);
					continue;
				}
				if (element.name.equals("DigitSpacing")) {
					digitSpacing = Integer.parseInt(element.value);
					spacingSlider.setValue(digitSpacing);
					continue;
				}
				if (element.name.equals("Location")) {
					cameraDigits.setLocation(element.value);
					continue;
				}
			}
		}

		/**
		 * Disabling also closes this decoder's selection popup, and updateCamera does nothing
		 * while disabled.
		 */
		public void setEnabled(boolean enable) {
			enabled = enable;
			numFormatLabel.setEnabled(enable);
			numFormatComboBox.setEnabled(enable);
			showButton.setEnabled(enable);
			valueNameLabel.setEnabled(enable);
			valueNameTextField.setEnabled(enable);
			spacingSlider.setEnabled(enable);
			if (!enable)
				closeCamera();
		}

		private void setFormat(String format) {
			selectedCameraDigits = format;
			numFormatComboBox.setSelectedItem(format);
			cameraDigits.setFormat(selectedCameraDigits);
			updateCamera();
		}

		/**
		 * Sets the dirty flag only when the pick differs from the stored format, so re-selecting
		 * the same item causes no save.
		 */
		private void formatSelected() {
			String s = (String) numFormatComboBox.getSelectedItem();
			if (!s.equals(selectedCameraDigits))
				changed = true;
			selectedCameraDigits = s;
			cameraDigits.setFormat(selectedCameraDigits);
			updateCamera();
		}

		/**
		 * Works only while a selection popup is open; it sends the current webcam, which
		 * initCamera may have replaced.
		 */
		public void updateCamera() {
			if (enabled && popupCameraSelect != null) {
				popupCameraSelect.setCamera(webcam);
				popupCameraSelect.setDigits(cameraDigits);
			}
		}

		private void closeCamera() {
			if (popupCameraSelect != null) {
				popupCameraSelect.setVisible(false);
				popupCameraSelect = null;
			}
		}

		/**
		 * Closes every decoder's popup first so only one selection window is tied to the camera.
		 */
		private void showCamera() {
			for (Decoder dc : decoder)
				dc.closeCamera();
			popupCameraSelect = PopupCameraSelect.getPopup(webcam);
			updateCamera();
		}

		@Override
		public void actionPerformed(ActionEvent arg0) {
			if (arg0.getActionCommand().equals("Show")) {
				showCamera();
			} else if (arg0.getActionCommand().equals("Format")) {
				formatSelected();
			} else if (arg0.getActionCommand().equals("ValueName")) {
				// Example: " 12ab cd" trims to "12ab cd", becomes "12ab_cd", then loses its
				// leading digits to give "ab_cd"; an all-digit name ends up empty.
				String s = valueNameTextField.getText().trim()
						.replace(" ", "_");
				// strip leading digits
				while (!s.isEmpty() && Character.isDigit(s.charAt(0))) {
					s = s.substring(1);
				}
				if (!s.equals(valueName)) {
					valueNameTextField.setText(s);
					valueName = s;
					changed = true;
				}
			}
			saveDefaultSettings();
		}

		@Override
		public void focusGained(FocusEvent arg0) {
			// nothing
		}

		/**
		 * Leaving the name field commits it the same way Enter does, by reissuing a "ValueName"
		 * action.
		 */
		@Override
		public void focusLost(FocusEvent arg0) {
			String cmd = "";
			if (arg0.getSource() == valueNameTextField)
				cmd = "ValueName";
			if (!cmd.isEmpty())
				actionPerformed(new ActionEvent(arg0.getSource(), arg0.getID(),
						cmd));
		}
	}

	/**
	 * Closes the old webcam before opening the selected one, so only one device is held at a time.
	 */
	private void initCamera() {
		if (resolutionComboBox == null || rotateComboBox == null)
			return;

		String cam = (String) webcamComboBox.getSelectedItem();
		if (webcam != null && webcam.isOpen())
			webcam.close();
		webcam = Webcam.getWebcamByName(cam);
		if (webcam == null)
			return;
		String size = (String) resolutionComboBox.getSelectedItem();
		if (size == null)
			return;
		// "1024 x 768" splits on runs of 'x' and spaces into "1024" and "768", giving a 1024 by
		// 768 view size.
		String[] s = size.split("[x ]+");
		Dimension d = new Dimension(Integer.parseInt(s[0]),
				Integer.parseInt(s[1]));
		// Registers the size as custom so setViewSize accepts sizes the device does not list.
		webcam.setCustomViewSizes(d);
		webcam.setViewSize(d);
		webcam.setImageTransformer(new Transformer(
				(String) rotateComboBox.getSelectedItem()));

		webcam.open();
		// Any open selection popup is handed the new webcam object.
		for (Decoder dc : decoder) {
			dc.updateCamera();
		}
	}

	/**
	 * Applied to every captured frame; any option other than CW, 180 or CCW leaves filter null and
	 * frames pass through.
	 */
	private class Transformer implements WebcamImageTransformer {
		JHFlipFilter filter = null;

		Transformer(String op) {
			if (op.startsWith("CW"))
				filter = new JHFlipFilter(4); // rotate 90 cw
			if (op.contains("180"))
				filter = new JHFlipFilter(6); // rotate 180
			if (op.startsWith("CCW"))
				filter = new JHFlipFilter(5); // rotate 90 ccw
		}

		@Override
		public BufferedImage transform(BufferedImage image) {
			if (filter == null)
				return image; // no rotation
			// A null destination lets the filter create the output image.
			return filter.filter(image, null);
		}
	}

	public static void closeAll() {
		if (popupCameraInput != null) {
			popupCameraInput.setVisible(false);
			popupCameraInput = null;
		}
	}

	/**
	 * Always builds a fresh window; the constructor hides any previous one.
	 */
	public static synchronized PopupCameraInput getPopup() {
		PopupCameraInput pop = new PopupCameraInput();
		Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
		// Places the window up and left of the popups button and clamps it on screen; a button at
		// (150, 400) gives (-50, -150), clamped to (0, 0).
		p.translate(-200, -550);
		if (p.y < 0)
			p.y = 0;
		if (p.x < 0)
			p.x = 0;
		pop.setLocation(p);
		pop.setVisible(true);
		popupCameraInput = pop;
		return pop;
	}

	private void placeDigits() {
	}

	private void setNumDecoders(int n) {
		numDecoders = n;
		for (int i = 0; i < 4; i++) {
			decoder[i].setEnabled(i < numDecoders);
		}
	}

	@Override
	public void focusGained(FocusEvent arg0) {
	}

	@Override
	public void focusLost(FocusEvent arg0) {
	}

	/**
	 * Write errors are ignored, so a failed save leaves no trace and changed is still cleared by
	 * the caller.
	 */
	public void saveToFileSettings(File file) {
		List<String> list = new ArrayList<String>();
		for (Decoder dc : decoder)
			dc.saveToList(list);

		try {
			dk.talrozo.util.FileUtil.writeFile(file, list);
		} catch (IOException e) {
			/* ignore */
		}
	}

	/**
	 * Blank lines, lines starting with ";" and lines without "|" are skipped; a missing or
	 * unreadable file leaves the defaults untouched.
	 */
	public void loadFromFileSettings(File file) {
		try {
			List<String> list = dk.talrozo.util.FileUtil.readFileAsList(file);
			for (String line : list) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith(";")) {
					if (line.contains("|")) {
						for (Decoder dc : decoder)
							dc.parseList(line);
					}
				}
				for (Decoder dc : decoder)
					dc.updateCamera();
			}

		} catch (IOException e) {
			/* ignore */
		}
	}

	public void saveDefaultSettings() {
		if (changed) {
			saveToFileSettings(new File(Support.getConfigPath()
					+ "/settingsCamera.txt"));
			changed = false;
		}
	}

	public void loadDefaultSettings() {
		loadFromFileSettings(new File(Support.getConfigPath()
				+ "/settingsCamera.txt"));
	}

	/**
	 * Camera, resolution and rotation changes all reopen the webcam with the current selections.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equalsIgnoreCase("Camera")) {
			initCamera();
		} else if (e.getActionCommand().equalsIgnoreCase("Resolution")) {
			initCamera();
		} else if (e.getActionCommand().equalsIgnoreCase("Rotate")) {
			initCamera();
		} else if (e.getActionCommand().equalsIgnoreCase("#1")) {
			setNumDecoders(1);
		} else if (e.getActionCommand().equalsIgnoreCase("#2")) {
			setNumDecoders(2);
		} else if (e.getActionCommand().equalsIgnoreCase("#3")) {
			setNumDecoders(3);
		} else if (e.getActionCommand().equalsIgnoreCase("#4")) {
			setNumDecoders(4);
		}
		// Runs after every action but writes only if a decoder set the dirty flag.
		saveDefaultSettings();
	}
}
