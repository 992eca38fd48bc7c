/*
 * Builds the configuration tab as a grid of titled sub-panels. Their radio buttons, text fields,
 * font slider and checkbox write straight into the shared systemSettings object. Most controls
 * send a command string to actionPerformed. The text fields also resend their command when focus
 * is lost, so a typed value is applied without pressing Enter. The image size fields differ: while
 * editing they are only validated and colored, and their values are stored when the tab is
 * deselected, just before the settings are saved. getPanel must run before actionPerformed or
 * deselect, because the fields those methods read are created during it.
 */
package dk.talrozo.main;

import static dk.talrozo.main.Main.main;
import static dk.talrozo.main.Support.colorScheme;
import static dk.talrozo.main.Support.systemSettings;

import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Configuration pane that acts as the single ActionListener for nearly every control it builds,
 * dispatching on the action command string. The image size fields and the font slider use their
 * own listeners instead.
 */
public class PaneConfig implements Main.PaneInterface, ActionListener {
    private JPanel mainPanel = new JPanel();

    /**
     * Kept as fields because actionPerformed reads their text when their command arrives, whether
     * from Enter or from the focus-lost handler.
     */
    private JTextField
            delayOverflowTextField = null,
            delayTimeoutTextField = null,
            lowLogTextField = null;

    /**
     * Filled in by setLocationText from the stored startup geometry.
     */
    private JLabel startupLabel = null;
    /**
     * Its caption shows what a click will do, either clear the stored geometry or capture the
     * current one.
     */
    private JButton startupButton = null;
    private JCheckBox restorePopupLocations = null;
    /**
     * Parallel to systemSettings.imageResolution: entries 0 to 3 are labelled 1 to 4 and entry 4
     * is labelled Custom.
     */
    private JTextField[] imageWidth = new JTextField[5];
    private JTextField[] imageHeight = new JTextField[5];

    @Override
    public String getTitle() {
        return "Configuration";
    }

    /**
     * The radio group is preselected from systemSettings.overflowHandling; if the stored value
     * matches none of the three, no button starts selected.
     */
    private JPanel makeOverloadPanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(130);
        ((FontAdjust.FontPanel)panel).setScaleWidth(230);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Overload handling"));
        panel.setToolTipText("This overflow handling is for the table");

        ButtonGroup gp = new ButtonGroup();

        JRadioButton rb = new FontAdjust.FontRadioButton("Return: 0");
        rb.setActionCommand("OV0");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // setSelected does not fire an ActionEvent, so building the panel never writes back into
        // the settings.
        if (systemSettings.overflowHandling == Support.OverflowHandling.zero) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("Return: 1E99");
        rb.setActionCommand("OVhigh");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.overflowHandling == Support.OverflowHandling.highValue) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("Return: Infinite");
        rb.setToolTipText("This may cause problems importing into other software");
        rb.setActionCommand("OVunl");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.overflowHandling == Support.OverflowHandling.infinite) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        JPanel p1 = new JPanel();
        p1.add(new FontAdjust.FontLabel("Delay overflow by:"));
        delayOverflowTextField = new FontAdjust.FontTextField(4);
        delayOverflowTextField.setMinimumSize(new Dimension(50,20));
        // Starts with the stored sample count; the value is only written back after it parses as
        // an integer.
        delayOverflowTextField.setText(Integer.toString(systemSettings.delayOverflow));
        delayOverflowTextField.setActionCommand("Delay");
        delayOverflowTextField.setToolTipText("Some meters will return OV when autoranging, using this delay prevents strange jumps in the data");
        delayOverflowTextField.addActionListener(this);
        // Leaving the field resends the Delay command, so a typed value counts even without Enter.
        // Pressing Enter and then leaving parses it twice, with the same result.
        delayOverflowTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                actionPerformed(new ActionEvent(delayOverflowTextField, ActionEvent.ACTION_PERFORMED, "Delay"));
            }
        });
        p1.setAlignmentX(Component.LEFT_ALIGNMENT);
        p1.add(delayOverflowTextField);
        p1.add(new FontAdjust.FontLabel("samples"));
        panel.add(p1);

        return panel;
    }

    /**
     * Mirrors the overload panel, with two choices for the value a timed-out sample gets, plus a
     * delay count.
     */
    private JPanel makeTimeoutPanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(110);
        ((FontAdjust.FontPanel)panel).setScaleWidth(230);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Timeout handling"));
        panel.setToolTipText("This timeout handling is for the table");

        ButtonGroup gp = new ButtonGroup();

        JRadioButton rb = new FontAdjust.FontRadioButton("Return: 0");
        rb.setActionCommand("T0");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // An exact comparison with 0; any other stored value leaves this button unselected.
        if (systemSettings.timeoutValue == 0) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("Return: Not a number (NaN)");
        rb.setToolTipText("This may cause problems importing into other software");
        rb.setActionCommand("Tnan");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        // NaN needs Double.isNaN because NaN is never equal to anything, itself included.
        if (Double.isNaN(systemSettings.timeoutValue)) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        JPanel p1 = new JPanel();
        p1.add(new FontAdjust.FontLabel("Delay timeout by:"));
        delayTimeoutTextField = new FontAdjust.FontTextField(4);
        delayTimeoutTextField.setMinimumSize(new Dimension(50,20));
        delayTimeoutTextField.setText(Integer.toString(systemSettings.delayTimeout));
        delayTimeoutTextField.setActionCommand("Timeout");
        delayTimeoutTextField.setToolTipText("This setting will prevent short dropouts in the log");
        delayTimeoutTextField.addActionListener(this);
        delayTimeoutTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // Same focus-lost path as the overflow delay field, sending the Timeout command.
                actionPerformed(new ActionEvent(delayTimeoutTextField, ActionEvent.ACTION_PERFORMED, "Timeout"));
            }
        });
        p1.setAlignmentX(Component.LEFT_ALIGNMENT);
        p1.add(delayTimeoutTextField);
        p1.add(new FontAdjust.FontLabel("samples"));
        panel.add(p1);

        return panel;
    }

    /**
     * Three mutually exclusive ways to shade rows in the device tables, each mapped to one
     * DeviceTableBackground value in actionPerformed.
     */
    private JPanel makeDeviceMarkingPanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(110);
        ((FontAdjust.FontPanel)panel).setScaleWidth(230);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Device marking"));
        panel.setToolTipText("How to mark devices in \"Current Values\" and \"Range\" pages");

        ButtonGroup gp = new ButtonGroup();

        JRadioButton rb = new FontAdjust.FontRadioButton("One in four");
        rb.setToolTipText("Every fourth line is marked");
        rb.setActionCommand("Dev-14");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.deviceTableBackground == Support.DeviceTableBackground.OneInFour) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("First line");
        rb.setToolTipText("First line of each device is marked, most useful when only devices with multiple lines are loaded");
        rb.setActionCommand("Dev-1");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.deviceTableBackground == Support.DeviceTableBackground.First) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("Alternate");
        rb.setToolTipText("Alternate devices is marked");
        rb.setActionCommand("Dev-Alt");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.deviceTableBackground == Support.DeviceTableBackground.Alternate) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        return panel;
    }

    /**
     * Chart handling of infinite and NaN samples, plus the lower limit used by logarithmic charts.
     */
    private JPanel makeOverloadChartPanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(110);
        ((FontAdjust.FontPanel)panel).setScaleWidth(230);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createTitledBorder("Infinite/NaN Chart handling"));
        panel.setToolTipText("This is how the chart handles infinite/overload and NaN values");

        ButtonGroup gp = new ButtonGroup();

        JRadioButton rb = new FontAdjust.FontRadioButton("Return fixed value");
        rb.setToolTipText("This will be 0 for linear scales and defined below for logarithmic scales");
        rb.setActionCommand("OVCFixed");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.overflowChartHandling == Support.OverflowChartHandling.fixedValue) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        rb = new FontAdjust.FontRadioButton("Filter");
        rb.setToolTipText("Invalid samples will be removed, but there will not be a gab in the curve");
        rb.setActionCommand("OVCFilter");
        rb.addActionListener(this);
        rb.setAlignmentX(Component.LEFT_ALIGNMENT);
        if (systemSettings.overflowChartHandling == Support.OverflowChartHandling.filter) rb.setSelected(true);
        gp.add(rb);
        panel.add(rb);

        JPanel p1 = new JPanel();
        p1.setLayout(new FlowLayout(FlowLayout.LEFT));
        JLabel l = new FontAdjust.FontLabel("Low log limit:");
        p1.add(l);
        lowLogTextField = new FontAdjust.FontTextField(6);
        // Shows the stored limit in Double.toString form; on commit the text is read back through
        // StringUtil.parseDoubleEE.
        lowLogTextField.setText(Double.toString(systemSettings.chartLowLog));
        lowLogTextField.setActionCommand("LowLog");
        lowLogTextField.setMinimumSize(new Dimension(50,20));
        lowLogTextField.setToolTipText("Minimum value to show in a logarithmic chart");
        lowLogTextField.addActionListener(this);
        lowLogTextField.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent event) {
                // Committing on focus loss means an out-of-range value is only flagged red and the
                // previous limit stays in effect.
                actionPerformed(new ActionEvent(lowLogTextField, ActionEvent.ACTION_PERFORMED, "LowLog"));
            }
        });
        p1.setAlignmentX(Component.LEFT_ALIGNMENT);
        p1.add(lowLogTextField);
        panel.add(p1);

        return panel;
    }

    /**
     * The slider works in steps of five percent: a value of 20 is fontSize 100, and the 15 to 40
     * range covers 75 to 200.
     */
    private JPanel makeFontSizePanel() {
        //Create the slider.
        JPanel panel = new FontAdjust.FontPanel();
        panel.setBorder(BorderFactory.createTitledBorder("Font size"));
        panel.setLayout(new BorderLayout());

        ((FontAdjust.FontPanel)panel).setScaleHeight(70);
        ((FontAdjust.FontPanel)panel).setScaleWidth(230);


        JSlider slider = new FontAdjust.FontSlider(15, 40);
        // Integer division, so a stored fontSize of 103 starts the slider at 20 and becomes 100
        // once the slider moves.
        slider.setValue(systemSettings.fontSize/5);
        //Turn on labels at major tick marks.
        slider.setMajorTickSpacing(25);
        // The custom label table below replaces the numeric labels, so only 100%, 150% and 200%
        // are drawn.
        slider.setMinorTickSpacing(5);
        slider.setPaintLabels(true);
        slider.setPaintTicks(true);
        slider.setMinimumSize(new Dimension(120,30));
        slider.setToolTipText("Large font sizes will require that the form is large or some elements will be hidden");

        //Create the label table to show 100%, 150% and 200%
        Hashtable<Integer,JLabel> labels = new Hashtable<Integer,JLabel>();
        labels.put(20, new FontAdjust.FontLabel("100%"));
        labels.put(30, new FontAdjust.FontLabel("150%"));
        labels.put(40, new FontAdjust.FontLabel("200%"));

        slider.setLabelTable(labels);
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // Fires while dragging too, so the scale follows the thumb. For example, value 30
                // gives fontSize 150 and a scale of 1.5.
                systemSettings.fontSize = slider.getValue()*5;
                FontAdjust.setFontScale(systemSettings.fontSize/100.0);
                // Marks the panel for re-layout so the new scaled sizes take effect.
                panel.invalidate();
            }
        });

        panel.add(slider);
        return panel;
      }

    /**
     * A stored width above 900 counts as a saved startup geometry; anything else, including the 0
     * x 0 that the Location command stores, shows as Default.
     */
    private void setLocationText() {
        String labelText = "";
        String buttonText = "";
        // Example: a stored width of 1200 at (50, 40) with height 800 gives the label "X:50  Y:40
        // W:1200  H:800" and the button "Default".
        if (systemSettings.screenSize.width > Main.ManualThresholdWidth) {
            labelText = "X:"+systemSettings.screenUpperLeft.x + "  Y:"+systemSettings.screenUpperLeft.y+"  W:"+systemSettings.screenSize.width+"  H:"+systemSettings.screenSize.height;
            buttonText = "Default";
        } else {
            labelText = "Default";
            buttonText = "Use current";
        }
        startupLabel.setText(labelText);
        startupButton.setText(buttonText);
    }

    /**
     * The label sits in the center and the button and checkbox stack beneath it; the fields must
     * be created before setLocationText runs.
     */
    private JPanel makeLocationAndSizePanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(100);
        ((FontAdjust.FontPanel)panel).setScaleWidth(200);

        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Startup position & size"));

        startupLabel = new FontAdjust.FontLabel();
        startupLabel.setHorizontalAlignment(SwingConstants.CENTER);
        panel.add(startupLabel);

        startupButton = new FontAdjust.FontButton();
        startupButton.setActionCommand("Location");
        startupButton.addActionListener(this);

        JPanel optPanel = new JPanel();
        optPanel.setLayout(new GridLayout(2, 1));
        panel.add(optPanel, BorderLayout.SOUTH);

        optPanel.add(startupButton);
        // Must follow the creation of both startupLabel and startupButton, because it sets text on
        // both.
        setLocationText();

        restorePopupLocations = new JCheckBox("Restore popup locations");
        restorePopupLocations.setSelected(systemSettings.restorePopupLocations);
        restorePopupLocations.setActionCommand("RestorePopupLocations");
        restorePopupLocations.addActionListener(this);
        optPanel.add(restorePopupLocations);

        return panel;
    }

    //Check the image size fields and optionally save the values
    private boolean parseImagePanel(boolean save) {
        // ok is shared across all five rows, so rows after the first bad field are still colored
        // but not saved, while earlier rows were already stored. For example, a width of 300 in
        // row 2 with save true stores rows 0 and 1 and leaves rows 2 to 4 unchanged.
        boolean ok = true;
        for(int i = 0; i < 5; i++) {
            int w = 0;
            int h = 0;
            try {
                w = Integer.parseInt(imageWidth[i].getText());
                // Both ends are inclusive, so 400 and 15000 are accepted and 399 is flagged.
                if (w >= Support.MIN_IMAGE_WIDTH && w <= Support.MAX_IMAGE_WIDTH) {
                    imageWidth[i].setBackground(colorScheme.textBackground);
                } else {
                    imageWidth[i].setBackground(colorScheme.errorBackground);
                    ok = false;
                }
            } catch(Exception e) {
                imageWidth[i].setBackground(colorScheme.errorBackground);
                ok = false;
            }
            try {
                h = Integer.parseInt(imageHeight[i].getText());
                // Height limits are 250 to 10000 inclusive, checked on their own so both fields of
                // a row get colored.
                if (h >= Support.MIN_IMAGE_HEIGHT && h <= Support.MAX_IMAGE_HEIGHT) {
                    imageHeight[i].setBackground(colorScheme.textBackground);
                } else {
                    imageHeight[i].setBackground(colorScheme.errorBackground);
                    ok = false;
                }
            } catch(Exception e) {
                imageHeight[i].setBackground(colorScheme.errorBackground);
                ok = false;
            }
            // w and h stay 0 when parsing fails, so the positive test also blocks saving a row
            // whose text never parsed.
            if (ok && save && w > 0 & h > 0) systemSettings.imageResolution[i] = new  Dimension(w, h);
        }
        return ok;
    }


    /**
     * Lays out one GridBag row per resolution: a label, the width field, an "x" and the height
     * field, in columns 0 to 3.
     */
    private JPanel makeImagePanel() {
        JPanel panel = new FontAdjust.FontPanel();
        ((FontAdjust.FontPanel)panel).setScaleHeight(140);
        ((FontAdjust.FontPanel)panel).setScaleWidth(200);

        panel.setLayout(new GridBagLayout());
        panel.setBorder(BorderFactory.createTitledBorder("Save image sizes"));

        Dimension minDim = new Dimension(60, 20);

        for(int i = 0; i < 5; i++) {
            GridBagConstraints c = new GridBagConstraints();
            // The same constraints object is reused for every cell in the row, so weightx and
            // weighty stay 1 for all columns.
            c.gridx = 0; c.gridy = i; c.weightx = 1; c.weighty = 1;
            panel.add(new FontAdjust.FontLabel( (i == 4 ? "Custom:" : (i + 1) + ":")), c);
            
            imageWidth[i] = new FontAdjust.FontTextField(5);
            // Assumes systemSettings.imageResolution has at least five non-null entries, one per
            // row.
            imageWidth[i].setText(Integer.toString(systemSettings.imageResolution[i].width));
            imageWidth[i].setMinimumSize(minDim);
            imageWidth[i].setToolTipText("Image width, range is 400 to 15000");
            imageWidth[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Enter only revalidates and recolors; nothing is stored until the pane is
                    // deselected.
                    parseImagePanel(false);
                }
            });
            imageWidth[i].addFocusListener(new FocusListener() {
                // Selects the whole entry on focus, so typing replaces the old number instead of
                // appending to it.
                @Override
                public void focusGained(FocusEvent event) {
                    ((JTextField)event.getComponent()).selectAll();
                }
                @Override
                public void focusLost(FocusEvent event) {
                    // Tabbing away validates all ten fields at once, not only the one that lost
                    // focus.
                    parseImagePanel(false);
                }
            });
            c.gridx = 1; c.gridy = i; 
            panel.add(imageWidth[i], c);

            c.gridx = 2; c.gridy = i; c.weightx = 1;   
            panel.add(new FontAdjust.FontLabel("x"), c);

            imageHeight[i] = new FontAdjust.FontTextField(5);
            imageHeight[i].setText(Integer.toString(systemSettings.imageResolution[i].height));
            imageHeight[i].setMinimumSize(minDim);
            imageHeight[i].setToolTipText("Image height, range is 250 to 10000");
            // Same validate-only handling as the width field.
            imageHeight[i].addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    parseImagePanel(false);
                }
            });
            imageHeight[i].addFocusListener(new FocusListener() {
                @Override
                public void focusGained(FocusEvent event) {
                    ((JTextField)event.getComponent()).selectAll();
                }
                @Override
                public void focusLost(FocusEvent event) {
                    parseImagePanel(false);
                }
            });
            c.gridx = 3; c.gridy = i;  
            panel.add(imageHeight[i], c);
        }
        return panel;
    }


    /**
     * Creates a fresh mainPanel and fresh child controls on every call, replacing the fields that
     * actionPerformed and parseImagePanel read.
     */
    public JPanel getPanel() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());    

        GridBagConstraints c = new GridBagConstraints();
        // Column 0 holds overload, chart handling and font size; column 1 holds timeout and device
        // marking; column 2 holds image sizes and startup position.
        c.gridx = 0; c.gridy = 0; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeOverloadPanel(), c);

        // Reuses the previous constraints, so only gridy changes in effect.
        c.gridx = 0; c.gridy = 1; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeOverloadChartPanel(), c);

        c = new GridBagConstraints();
        c.gridx = 0; c.gridy = 2; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeFontSizePanel(), c);

        c = new GridBagConstraints();
        c.gridx = 1; c.gridy = 0; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeTimeoutPanel(), c);

        c = new GridBagConstraints();
        c.gridx = 1; c.gridy = 1; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeDeviceMarkingPanel(), c);


        c = new GridBagConstraints();
        c.gridx = 2; c.gridy = 0; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
            mainPanel.add(makeImagePanel(), c);
    
        c = new GridBagConstraints();
        c.gridx = 2; c.gridy = 1; c.insets = new Insets(5, 5, 5, 5); c.weightx = 1; c.weighty = 1;
        mainPanel.add(makeLocationAndSizePanel(), c);

        JButton aboutButton = new FontAdjust.FontButton("About");
        aboutButton.addActionListener(this);
        aboutButton.setActionCommand("About");
        c = new GridBagConstraints();
        // Cell (5, 5) is beyond every other component. GridBag gives empty rows and columns no
        // size, so the button ends up just past the last panels, anchored to the lower right
        // corner.
        c.gridx = 5; c.gridy = 5; c.insets = new Insets(5, 5, 5, 5); c.anchor = GridBagConstraints.SOUTHEAST;
        mainPanel.add(aboutButton, c);

        return mainPanel;
    }

    @Override
    public int getHotKey() {
        return KeyEvent.VK_O;
    }

    @Override
    public void changeDevicesOrTable(Support.UpdateType dt) {
        // No update type changes this pane: StartInit returns early and every other type falls
        // through to the end.
        if (dt.equals(Support.UpdateType.StartInit)) return;
    }

    @Override
    public void select() {
    }

    @Override
    public void deselect() {
        // Image sizes are stored before saveDefault so valid edits reach the saved settings;
        // invalid rows keep their earlier values.
        parseImagePanel(true);
        systemSettings.saveDefault();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String cmd = e.getActionCommand();

        if (cmd.equals("About")) {
            // The About popup is positioned relative to mainPanel.
            PopupAbout pop = new PopupAbout();
            pop.setLocationRelativeTo(mainPanel);
            pop.setVisible(true);
        } else if (cmd.equals("OV0")) {
            systemSettings.overflowHandling = Support.OverflowHandling.zero;
        } else if (cmd.equals("OVhigh")) {
            systemSettings.overflowHandling = Support.OverflowHandling.highValue;
        } else if (cmd.equals("OVunl")) {
            systemSettings.overflowHandling = Support.OverflowHandling.infinite;
        } else if (cmd.equals("OVCFixed")) {
            systemSettings.overflowChartHandling = Support.OverflowChartHandling.fixedValue;
        } else if (cmd.equals("OVCFilter")) {
            systemSettings.overflowChartHandling = Support.OverflowChartHandling.filter;
        } else if (cmd.equals("Delay")) {
            try {
                // Any integer is accepted here, including zero and negative counts; only
                // unparseable text is rejected.
                systemSettings.delayOverflow = Integer.parseInt(delayOverflowTextField.getText());
                delayOverflowTextField.setBackground(colorScheme.textBackground);
            } catch (Exception e1) {
                delayOverflowTextField.setBackground(colorScheme.errorBackground);
            }

        } else if (cmd.equals("T0")) {
            systemSettings.timeoutValue = 0;
        } else if (cmd.equals("Tnan")) {
            // Choosing NaN also forces chart handling to filter. Only the setting changes here, so
            // the chart panel's radio buttons keep their current selection.
            systemSettings.timeoutValue = Double.NaN;
            systemSettings.overflowChartHandling  = Support.OverflowChartHandling.filter;
        } else if (cmd.equals("Timeout")) {
            try {
                systemSettings.delayTimeout = Integer.parseInt(delayTimeoutTextField.getText());
                delayTimeoutTextField.setBackground(colorScheme.textBackground);
            } catch (Exception e1) {
                delayTimeoutTextField.setBackground(colorScheme.errorBackground);
            }

        } else if (cmd.equals("LowLog")) {
            try {
                double v = StringUtil.parseDoubleEE(lowLogTextField.getText());
                // Accepts 1e-99 up to but not including 1e99; zero, negatives, infinities and NaN
                // are rejected and the old limit is kept.
                if (Double.isFinite(v) && v >= 1e-99 && v < 1e99) {
                    systemSettings.chartLowLog = v;
                    lowLogTextField.setBackground(colorScheme.textBackground);
                } else {
                    lowLogTextField.setBackground(colorScheme.errorBackground);
                }
            } catch (Exception e1) {
                lowLogTextField.setBackground(colorScheme.errorBackground);
            }

        } else if (cmd.equals("Dev-14")) {
            systemSettings.deviceTableBackground = Support.DeviceTableBackground.OneInFour;
        } else if (cmd.equals("Dev-1")) {
            systemSettings.deviceTableBackground = Support.DeviceTableBackground.First;
        } else if (cmd.equals("Dev-Alt")) {
            systemSettings.deviceTableBackground = Support.DeviceTableBackground.Alternate;

        } else if (cmd.equals("Location")) {
            // Toggles the stored geometry: a saved one is cleared to 0 x 0 so the startup default
            // applies, otherwise the main frame's current size and position are stored as copies.
            if (systemSettings.screenSize.width > Main.ManualThresholdWidth) {
                systemSettings.screenSize = new Dimension(0, 0);
            } else {
                // A frame 900 pixels wide or narrower is stored, but setLocationText still shows
                // Default, and the next click stores again instead of clearing.
                systemSettings.screenSize = new Dimension(main.frame.getSize());
                systemSettings.screenUpperLeft = new Point(main.frame.getLocation());
            }
            // Refreshes both label and button so the button caption reflects the new state.
            setLocationText();

        } else if (cmd.equals("RestorePopupLocations")) {
            // Reads the checkbox after the click, so the setting matches what the user now sees.
            systemSettings.restorePopupLocations = restorePopupLocations.isSelected();
        }
        }
}
