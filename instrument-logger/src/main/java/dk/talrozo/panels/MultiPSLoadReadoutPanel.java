/*
 * Shows combined readouts for several power supply or load devices. Device handling is built on
 * the inherited loadDevices list and labels. Devices come from the single channel parameter, split
 * on separators, or from a multi-select popup menu. Every change to the selection resets the
 * readings, refreshes the name and recomputes the device type. The device type chooses whether the
 * small labels describe totals or differences between supplied and consumed values.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;

public class MultiPSLoadReadoutPanel extends BasicPSLoadReadoutPanel {

    public static String panelName = "MultiPSLoadReadout";

    public MultiPSLoadReadoutPanel() {
        displayLayout(includeName); // do at last
    }

    public String getPanelName() {
        return panelName;
    }

    protected void setDeviceType() {
        super.setDeviceType();
        // When the selected devices are of different types, the small readouts are described as
        // differences between supplied and consumed values; otherwise they are described as
        // totals.
        if (deviceType == DeviceType.Different_Types) {
            small1LeftLabel.setToolTipText("Average Voltage");
            small1RightLabel.setToolTipText("Different between supplied and consumed power");
            small2LeftLabel.setToolTipText("Different between supplied and consumed capacity");
            small2RightLabel.setToolTipText("Different between supplied and consumed energy");
        }
        else {
            small1LeftLabel.setToolTipText("Average Voltage");
            small1RightLabel.setToolTipText("Total Power");
            small2LeftLabel.setToolTipText("Total Capacity");
            small2RightLabel.setToolTipText("Total Energy");
        }
    }

    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        ps.nChannels = 1;
        return ps;
    }

    @Override
    public void setParams(ParamsSet paramsSet) {
        // The base class is configured first; the devices are then added from the first channel
        // string.
        super.setParams(paramsSet);
        setDevices(paramsSet.channels.get(0));
    }

    private void setDevices(String names) {
        // Names that are already present are skipped, so repeated names never create a second
        // LoadDevice; existing entries are kept.
        for (String s : names.split("[;, ]+")) {
            LoadDevice ld = findLoadDevice(s);
            if (ld == null)
                loadDevices.add(new LoadDevice(s)); // add a new device name to the list
        }
        nameLabel.setText(getNameString());

        StringBuilder sb = new StringBuilder();
        for (LoadDevice ldd : loadDevices) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(ldd.getHandle());
        }
        largeLabel.setToolTipText(sb.toString());
    }

    /**
     * Uses the first selected device as the panel's handle, and returns null when none is
     * selected.
     */
    protected String getHandle() {
        if (loadDevices.size() == 0)
            return null;
        return loadDevices.get(0).getHandle();
    }

    @Override
    protected void popupMenuAdjust() {
        List<String> list = new ArrayList<String>();
        for (LoadDevice ld : loadDevices) {
            list.add(ld.getHandle());
        }
        // Candidate devices must match the given handle pattern and provide both "readVoltage" and
        // "readCurrent".
        multiSelectMenu("Devices", "D:", list, InterfaceThreads.getDevicesHandlesWithInterface("!(?i)(ps|load)(:[0-9]+)?", "readVoltage readCurrent", true), '.', this);
        super.popupMenuAdjust();

        this.addBasicPopupMenu();
    }

    @Override
    public void actionPerformed(ActionEvent arg0) {
        // select "device channel" in popup menu
        if (arg0.getActionCommand().startsWith("D:")) {
            // The checkbox state decides the action: checked adds the handle, and unchecked
            // removes the matching entry.
            if (((JCheckBoxMenuItem) arg0.getSource()).isSelected())
                setDevices(arg0.getActionCommand().substring(2));
            else
                loadDevices.remove(this.findLoadDevice(arg0.getActionCommand().substring(2)));

            // Resetting before recomputing the device type keeps values from the old device set
            // out of the new readouts.
            reset();
            nameLabel.setText(getNameString());
            setDeviceType();
            displayLayout(includeName);
        }
    }

    public String generateScriptCmd() {
        StringBuilder sb = new StringBuilder();

        sb.append(panelName);
        sb.append(" ");
        // Each handle is followed by a space inside the quotes; with no devices a "?" stands in
        // the device position.
        if (loadDevices.size() > 0) {
            sb.append("\"");
            for (LoadDevice ld : loadDevices) {
                sb.append(ld.getHandle());
                sb.append(" ");
            }
            sb.append("\"");
        }
        else
            sb.append("?");
        sb.append(" ");
        sb.append(generateParams());
        sb.append(generateParamsColor());
        return sb.toString();
    }
}
