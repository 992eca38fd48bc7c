/*
 * Runs a maximum-power-point tracker in a small Swing window that repeatedly reads a load's
 * voltage and current and nudges its current setting toward the highest power. A 100 ms Swing
 * timer drives updateLoad, which refreshes the readouts every 500 ms and, while active, runs one
 * perturb-and-observe step every updateSpeed seconds. The chosen device, its channel, the variable
 * names it reports and the tracking state are set by configForLoad and setActive and then read and
 * changed by each control step. Static methods keep a shared registry of open popups for creation,
 * stopping, closing and script export.
 */
package dk.talrozo.main;

import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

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

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PopupMPPT extends PopupBaseFrame implements ActionListener, FocusListener {
    /**
     * Registry of open popups; entries are added by getPopup, removed when a window closes and
     * emptied by closeAll, and stopAll and generateScript walk it in insertion order.
     */
    private static List<PopupMPPT> popupMPPT = new ArrayList<PopupMPPT>();
    /**
     * Counter for auto-numbered popups, used when getPopup receives a number below 1; reset to 0
     * whenever the registry is empty.
     */
    private static int popupNextNo = 0;
    
    /**
     * Identity that getPopup matches on; it also chooses the default load index and the horizontal
     * screen offset.
     */
    private int popupNo;
    
    /**
     * Fires the "Timer" action every 100 ms so that updateLoad runs on the Swing event thread; the
     * close handler stops it.
     */
    private javax.swing.Timer timer = null;
    
    private JComboBox<String> loadComboBox = null;
    private JTextField stepCurrentTextField = null;
    private JTextField maxCurrentTextField = null;
    private JTextField minVoltageTextField = null;
    private JTextField updateSpeedTextField = null;
    private JCheckBox activeCheckBox = null;
    private JLabel loadCurrentLabel = null;
    private JLabel loadVoltageLabel = null;
    private JLabel loadPowerLabel = null;
    
    /**
     * The defaults for these four settings match the default arguments passed to
     * parseTextFieldDouble in actionPerformed.
     */
    private double stepCurrent = 0.01;
    private double maxCurrent = 10.0;
    private double minVoltage = 1.0;
    private double updateSpeed = 0.5;
    private boolean active = false;
    
    /**
     * Device handle from the combo box or a script; an optional ":n" suffix selects channel n in
     * configForLoad.
     */
    private String selectedLoadHandle = "";
    private int deviceChannel = 1;
    private DeviceInterface di = null;
    /**
     * Power from the previous control step, compared against the new reading to choose the next
     * move.
     */
    private double lastPower = 0.0;
    private double lastSetCurrent = 0.0;
    /**
     * Direction used by adj; it is flipped each time the power drops.
     */
    private boolean dir = false; // true = increase current
    private ValueFormat fmtVoltage = null;
    private ValueFormat fmtCurrent = null;
    private ValueFormat fmtPower = null;
    private double loadCurrent = 0.0;
    private double loadVoltage = 0.0;
    private double loadPower = 0.0;
    private String voltageName = "";
    private String currentName = "";
    /**
     * Step multiplier for adj: halved on each power drop, down to 1, and raised to 5 after a long
     * run of increases.
     */
    private int nn = 1;
    /**
     * Counts consecutive steps in the same direction; it is reset to 0 when the power drops.
     */
    private int incCount = 0;
    
    /**
     * Counts control steps that saw exactly the same power; above 5 the code stops treating the
     * readings as flat and steps again.
     */
    private int sameReading = 0;
    
    /**
     * Absolute deadlines in epoch milliseconds for the next display refresh and the next control
     * step.
     */
    private long displayTimer = 0;
    private long controlTimer = 0;
    
    private PopupMPPT(int no) {
        // Disposing the window (DISPOSE_ON_CLOSE) triggers windowClosed, which stops the timer and
        // drops this popup from the registry.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (timer != null) {
                    timer.stop();
                    timer = null;
                }
                popupMPPT.remove(PopupMPPT.this);
            }
        });
        popupNo = no;
        setPreferredSize(new Dimension(250, 220));
        setSize(new Dimension(250, 220));
        setTitle("MPPT");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Popup 1 is named "MPPT", popup 2 "MPPT1", popup 3 "MPPT2", and so on.
        definePopupName("MPPT" + (no > 1 ? no - 1 : ""), true);
        layoutForm();
        
        // The timer starts only after layoutForm, so every field and label already exists when
        // updateLoad first runs.
        timer = new javax.swing.Timer(100, this);
        timer.setActionCommand("Timer");
        timer.start();
    }
    
    private void layoutForm() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = null;
        Dimension dd = new Dimension(50, 20);
        
        int n = 0;
        
        // Row 0 is a readout strip five columns wide; every row below it is a label in column 0
        // and an input in column 1.
        JPanel readoutPanel = new JPanel();
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = n++;
        c.gridwidth = 5;
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 5, 2, 5);
        add(readoutPanel, c);
        
        loadVoltageLabel = new FontAdjust.FontLabel("0V");
        readoutPanel.add(loadVoltageLabel);
        readoutPanel.add(Box.createHorizontalStrut(10));
        
        loadCurrentLabel = new FontAdjust.FontLabel("0A");
        readoutPanel.add(loadCurrentLabel);
        readoutPanel.add(Box.createHorizontalStrut(10));
        
        loadPowerLabel = new FontAdjust.FontLabel("0W");
        readoutPanel.add(loadPowerLabel);
        
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Load:"), c);
        
        loadComboBox = new FontAdjust.FontComboBox<String>();
        // Only devices that offer setCurrent, readVoltage and readCurrent are listed, because the
        // control loop uses all three.
        for (String s : InterfaceThreads.getDevicesHandlesWithInterface("Load", "setCurrent readVoltage readCurrent", true)) {
            loadComboBox.addItem(s);
        }
        // The listener is attached after the items are added, so filling the list does not
        // configure a device; the later setSelectedIndex call does that through the "Load" action.
        loadComboBox.addActionListener(this);
        loadComboBox.setActionCommand("Load");
        loadComboBox.setToolTipText("Load to adjust for MPPT");
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(loadComboBox, c);
        
        // The constraints object is reused for the label; GridBagLayout keeps its own copy on add,
        // so changing it afterwards does not affect the field placed before.
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Step current:"), c);
        
        stepCurrentTextField = new FontAdjust.FontTextField(6);
        stepCurrentTextField.addActionListener(this);
        stepCurrentTextField.setActionCommand("StepCurrent");
        stepCurrentTextField.addFocusListener(this);
        stepCurrentTextField.setToolTipText("Step size for adjusting current");
        stepCurrentTextField.setMinimumSize(dd);
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(stepCurrentTextField, c);
        
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Max current:"), c);
        
        maxCurrentTextField = new FontAdjust.FontTextField(6);
        maxCurrentTextField.addActionListener(this);
        maxCurrentTextField.setActionCommand("MaxCurrent");
        maxCurrentTextField.addFocusListener(this);
        maxCurrentTextField.setToolTipText("Do not adjust current above this value");
        maxCurrentTextField.setMinimumSize(dd);
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(maxCurrentTextField, c);
        
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Min voltage:"), c);
        
        minVoltageTextField = new FontAdjust.FontTextField(6);
        minVoltageTextField.addActionListener(this);
        minVoltageTextField.setActionCommand("MinVoltage");
        minVoltageTextField.addFocusListener(this);
        minVoltageTextField.setToolTipText("Reduce current if voltage gets below this value");
        minVoltageTextField.setMinimumSize(dd);
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(minVoltageTextField, c);
        
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Update speed:"), c);
        
        updateSpeedTextField = new FontAdjust.FontTextField(6);
        updateSpeedTextField.addActionListener(this);
        updateSpeedTextField.setActionCommand("UpdateSpeed");
        updateSpeedTextField.addFocusListener(this);
        updateSpeedTextField.setToolTipText("Time in seconds between updates");
        updateSpeedTextField.setMinimumSize(dd);
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(updateSpeedTextField, c);
        
        c.gridx = 0;
        c.gridy = n;
        c.insets = new Insets(2, 5, 2, 5);
        add(new FontAdjust.FontLabel("Adjust active:"), c);
        
        activeCheckBox = new FontAdjust.FontCheckBox("");
        activeCheckBox.addActionListener(this);
        activeCheckBox.setActionCommand("Active");
        activeCheckBox.setToolTipText("Checkmark to start adjusting load");
        
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = n++;
        c.insets = new Insets(2, 5, 2, 5);
        add(activeCheckBox, c);
        
        fillValues();
        
        // Each popup prefers a different load: popup 1 with three loads selects index 1, but with
        // a single load it falls back to index 0; with no loads the inputs are disabled.
        if (loadComboBox.getItemCount() > 0) {
            if (popupNo < loadComboBox.getItemCount()) {
                loadComboBox.setSelectedIndex(popupNo);
            } else {
                loadComboBox.setSelectedIndex(0);
            }
        } else {
            enableControls(false);
        }
    }
    
    public double getStepCurrent() {
        return stepCurrent;
    }

    public double getMaxCurrent() {
        return maxCurrent;
    }

    public double getMinVoltage() {
        return minVoltage;
    }

    public double getUpdateSpeed() {
        return updateSpeed;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    private void fillValues() {
        stepCurrentTextField.setText(StringUtil.formatDoubleEE(stepCurrent, false));
        maxCurrentTextField.setText(StringUtil.formatDoubleEE(maxCurrent, false));
        minVoltageTextField.setText(StringUtil.formatDoubleEE(minVoltage, false));
        updateSpeedTextField.setText(StringUtil.formatDoubleEE(updateSpeed, false));
    }
    
    private void enableControls(boolean enable) {
        stepCurrentTextField.setEnabled(enable);
        maxCurrentTextField.setEnabled(enable);
        minVoltageTextField.setEnabled(enable);
        updateSpeedTextField.setEnabled(enable);
        activeCheckBox.setEnabled(enable);
        // Disabling the controls also clears the active state, so tracking never runs without a
        // usable device.
        if (enable == false) {
            activeCheckBox.setSelected(false);
            active = false;
        }
    }
    
    /**
     * Moves the set current by n steps in the current direction and clamps it to the range
     * stepCurrent to maxCurrent. Example: step 0.01, n 5, dir true, current 1.00 becomes 1.05, or
     * 1.02 if maxCurrent is 1.02.
     */
    private void adj(int n) {
        lastSetCurrent += (dir ? stepCurrent : -stepCurrent) * n;
        if (lastSetCurrent > maxCurrent) {
            lastSetCurrent = maxCurrent;
        }
        if (lastSetCurrent < stepCurrent) {
            lastSetCurrent = stepCurrent;
        }
    }
    
    private void updateLoad() {
        long t = System.currentTimeMillis();
        boolean updateDisplay = false;
        boolean updateControl = false;
        // The display deadline is always 500 ms. The control deadline advances only while active,
        // so a control step is due as soon as tracking is switched on.
        if (t > displayTimer) {
            updateDisplay = true;
            displayTimer = t + 500;
        }
        if (t > controlTimer) {
            if (active) {
                updateControl = true;
                controlTimer = t + (long) (updateSpeed * 1000.0);
            }
        }
        try {
            if (updateDisplay || updateControl) {
                // Readings come from global variables named by the device, refreshed by setupVars.
                // Power is always calculated as voltage times current, even for devices that can
                // read power.
                InterfaceThreads.setupVars();
                loadVoltage = Var.gl.find(voltageName).asDouble();
                loadCurrent = Var.gl.find(currentName).asDouble();
                loadPower = loadVoltage * loadCurrent;
            }
            if (updateDisplay) {
                loadCurrentLabel.setText(fmtCurrent.format.formatDisplay(loadCurrent) + " A");
                loadVoltageLabel.setText(fmtVoltage.format.formatDisplay(loadVoltage) + " V");
                loadPowerLabel.setText(fmtPower.format.formatDisplay(loadPower) + " W");
            }
            
            if (active) {
                if (updateControl) {
                    // Below minVoltage the code backs off at once: one step, or five steps when
                    // the voltage is below a fifth of the limit (limit 10 V, reading 1.5 V gives
                    // five steps). It then points the direction downward.
                    if (loadVoltage < minVoltage) {
                        lastSetCurrent -= stepCurrent * (loadVoltage < minVoltage / 5.0 ? 5 : 1);
                        if (lastSetCurrent < stepCurrent) {
                            lastSetCurrent = stepCurrent;
                        }
                        dir = false;
                        di.executeIFace("setCurrent", deviceChannel, lastSetCurrent);
                    } else if (!(lastPower < loadPower) && sameReading <= 5) {
                        if (lastPower > loadPower) {
                            // Power dropped: reverse direction with a smaller step
                            dir = !dir;
                            incCount = 0;
                            if (nn > 1) {
                                nn /=2;
                            }
                            adj(nn);
                            di.executeIFace("setCurrent", deviceChannel, lastSetCurrent);
                            sameReading = 0;
                        } else {
                            // Equal power counts as a flat reading and nudges the current up one
                            // step; the 1E8 check skips that nudge for very large power values.
                            sameReading++;
                            if (loadPower < 1E8) {
                                lastSetCurrent += stepCurrent;
                                if (lastSetCurrent > maxCurrent) {
                                    lastSetCurrent = maxCurrent;
                                }
                                di.executeIFace("setCurrent", deviceChannel, lastSetCurrent);
                            }
                        }
                    } else {
                        // adj uses the old nn before it can be raised. nn becomes 5 on the seventh
                        // consecutive increase, so the larger steps start with the eighth.
                        adj(nn);
                        if (incCount > 5) {
                            nn = 5;
                        }
                        incCount++;
                        di.executeIFace("setCurrent", deviceChannel, lastSetCurrent);
                        sameReading = 0;
                    }
                    // Recorded only on control steps, so the 500 ms display reads do not alter the
                    // comparison.
                    lastPower = loadPower;
                }
            }
        } catch (Exception e) {
            // Any failure in a tick, such as a missing variable or a format not yet set up, is
            // printed and the timer keeps running, so the next tick retries.
            e.printStackTrace(System.out);
        }
    }
    
    /**
     * Disposes every popup, which stops its timer, and empties the registry; the numbering starts
     * again at 1 for the next auto-numbered popup.
     */
    public static synchronized void closeAll() {
        popupNextNo = 0;
        for (PopupMPPT p : popupMPPT) {
            p.dispose();
        }
        popupMPPT.clear();
    }
    
    /**
     * An existing popup with the same number is focused and returned; no number below 1 requests
     * the next auto number.
     */
    public static synchronized PopupMPPT getPopup(int no) {
        if (popupMPPT.size() == 0) {
            popupNextNo = 0;
        }
        for (PopupMPPT pop : popupMPPT) {
            if (pop.popupNo == no) {
                pop.requestFocus();
                return pop;
            }
        }
        no = (no < 1 ? ++popupNextNo : no);
        PopupMPPT pop = new PopupMPPT(no);
        // The window is placed 850 px left of and 550 px above the popups button, held on screen
        // at 0, and then shifted 230 px per number; popup 3 lands 460 px right of popup 1.
        Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
        p.translate(-850, -550);
        if (p.y < 0) {
            p.y = 0;
        }
        if (p.x < 0) {
            p.x = 0;
        }
        p.x += (no - 1) * 230;
        
        pop.setLocation(p);
        pop.setVisible(true);
        popupMPPT.add(pop);
        return pop;
    }
    
    /**
     * Only clears the flag and the checkbox; no new current is sent to the device.
     */
    public static synchronized void stopAll() {
        for (PopupMPPT pop : popupMPPT) {
            pop.active = false;
            pop.activeCheckBox.setSelected(false);
        }
    }
    
    public static void alignGridAll(int pixels) {
        for (PopupMPPT pop : popupMPPT) {
            pop.alignGrid(pixels);
        }
    }
    
    /**
     * Looks up the device for the handle and enables the inputs only if it was found; nothing
     * further is configured when it is missing.
     */
    private void configForLoad() {
        di = InterfaceThreads.getLoadedDeviceInterfaceHandle(selectedLoadHandle);
        enableControls(di != null);
        if (di == null) {
            return;
        }
        deviceChannel = 1;
        int i = selectedLoadHandle.indexOf(':');
        // With a ":n" suffix, deviceChannel is changed to n and current 0 is sent to that channel.
        if (i > 1) {
            deviceChannel = Integer.parseInt(selectedLoadHandle.substring(i + 1));
            di.executeIFace("setCurrent", deviceChannel, 0.0);
        }
        // The device supplies the variable names for its readings, and updateLoad reads those
        // names from the global variables.
        voltageName = di.executeIFace("nameVoltage", deviceChannel, "").asString();
        currentName = di.executeIFace("nameCurrent", deviceChannel, "").asString();
        fmtVoltage = InterfaceThreads.findValueFormat(voltageName);
        fmtCurrent = InterfaceThreads.findValueFormat(currentName);
        // Devices with readPower use the format of their own power variable; the others get a
        // plain SI watt format.
        if (di.getIFaces().containsKey("readPower")) {
            String powerName = di.executeIFace("namePower", deviceChannel, "").asString();
            fmtPower = InterfaceThreads.findValueFormat(powerName);
        } else {
            fmtPower = new ValueFormat("??","W",ValueFormat.formatSI3);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
        // Losing focus replays the field's action command, so a value typed without pressing Enter
        // is still applied.
        JTextField tf = (JTextField) e.getSource();
        String ac = "";
        if (tf == stepCurrentTextField) {
            ac = "StepCurrent";
        } else if (tf == maxCurrentTextField) {
            ac = "MaxCurrent";
        } else if (tf == minVoltageTextField) {
            ac = "MinVoltage";
        } else if (tf == updateSpeedTextField) {
            ac = "UpdateSpeed";
        }
        if (ac.isEmpty() == false) {
            actionPerformed(new ActionEvent(tf, 0, ac));
        }
    }
    
    /**
     * Activation restarts the search from five steps with lastPower at -1. Any real reading then
     * counts as a rise, so the first control step goes upward. The new current is sent on that
     * first step, not here.
     */
    private void setActive(boolean active) {
        this.active = active;
        if (active) {
            lastSetCurrent = stepCurrent * 5.0;
            lastPower = -1;
            dir = true;
            nn = 1;
            incCount = 0;
            // Devices with an output switch get their current set to zero before the output is
            // turned on.
            if (di.getIFaces().containsKey("setOn")) {
                di.executeIFace("setCurrent", deviceChannel, 0.0);
                di.executeIFace("setOn", deviceChannel, 1.0);
            }
        }
    }
    
    /**
     * The order matters: the fields are filled, then configForLoad finds the device and channel,
     * and only then can setActive use di. The combo box selection is not changed to match the
     * channel.
     */
    public void setParams(String channel, double stepCurrent, double maxCurrent, double minVoltage,
            double updateSpeed, boolean active) {
        selectedLoadHandle = channel;
        this.stepCurrent = stepCurrent;
        this.maxCurrent = maxCurrent;
        this.minVoltage = minVoltage;
        this.updateSpeed = updateSpeed;
        fillValues();
        configForLoad();
        if (di == null) {
            return;
        }
        setActive(active);
        // setSelected does not fire an ActionEvent, so setActive is not called a second time.
        activeCheckBox.setSelected(active);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String s = e.getActionCommand();
        if (s.equals("Load")) {
            selectedLoadHandle = (String) loadComboBox.getSelectedItem();
            configForLoad();
        } else if (s.equals("StepCurrent")) {
            // Each parameter is read back from its own field's text whenever that field fires or
            // loses focus.
            stepCurrent = Support.parseTextFieldDouble(stepCurrentTextField, 0.01, false, 1e-6, 1.0);
        } else if (s.equals("MaxCurrent")) {
            maxCurrent = Support.parseTextFieldDouble(maxCurrentTextField, 10.0, false, 1e-3, 1e6);
        } else if (s.equals("MinVoltage")) {
            minVoltage = Support.parseTextFieldDouble(minVoltageTextField, 1.0, false, 1e-3, 1e6);
        } else if (s.equals("UpdateSpeed")) {
            updateSpeed = Support.parseTextFieldDouble(updateSpeedTextField, 0.5, false, 0.01, 10.0);
        } else if (s.equals("Active")) {
            setActive(activeCheckBox.isSelected());
        } else if (s.equals("Timer")) {
            updateLoad();
        }
    }
    
    /**
     * Produces a pair of script lines for each popup, its window placement and then a "#SetMPPT"
     * line. The lines are numbered by registry order, not by popupNo, and active is written as 1
     * or 0.
     */
    public static List<String> generateScript() {
        List<String> list = new ArrayList<String>();
        int n = 1;
        for (PopupMPPT pop : popupMPPT) {
            list.add("#ShowPopupSystem MPPT " + pop.generateLocationParams());
            list.add("#SetMPPT " + n + " " + pop.selectedLoadHandle + " " + StringUtil.formatDoubleEE(pop.stepCurrent, false) + " " +
                StringUtil.formatDoubleEE(pop.maxCurrent, false) + " " + StringUtil.formatDoubleEE(pop.minVoltage, false) + " " +
                StringUtil.formatDoubleEE(pop.updateSpeed, false) + " " + Integer.toString(pop.active ? 1 : 0));
            n++;
        }
        return list;
    }
}
