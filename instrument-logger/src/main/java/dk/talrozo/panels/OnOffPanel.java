/*
 * Switches one device channel on or off with two buttons, by sending "setOn" with 1.0 or 0.0 and
 * then syncing that device's popup. The target is kept as a device handle plus a channel number.
 * Both are parsed from "name:channel" text given by the channel parameter or chosen in the popup
 * menu, and written back in the same form by generateScriptCmd.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class OnOffPanel extends BasicDualButtonPanel implements ActionListener {

    public static String panelName = "OnOff";

    /**
     * Device handle without the channel suffix; null until a device is configured.
     */
    protected String device = null;
    protected int deviceChannel = 1;

    // //////////////////////////////////////////
    // init - part
    // //////////////////////////////////////////

    public OnOffPanel() {
        firstButton.setText("On");
        secondButton.setText("Off");
    }

    public String getPanelName() {
        return panelName;
    }

    public void actionPerformed(ActionEvent arg0) {
        // select "device channel" in popup menu

        if (arg0.getActionCommand().startsWith("D:")) {
            // save setting in device & channel
            splitDevice(arg0.getActionCommand().substring(2));
            nameLabel.setText(deviceName());
            displayLayout(includeName);
        }
        else if (arg0.getActionCommand().equals("firstButton")) {
            // Nothing is sent when no interface is loaded for the handle.
            DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
            if (di != null) {
                di.executeIFace("setOn", deviceChannel, 1.0);
                di.syncPopup();
            }
        }
        else if (arg0.getActionCommand().equals("secondButton")) {
            DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
            if (di != null) {
                di.executeIFace("setOn", deviceChannel, 0.0);
                di.syncPopup();
            }
        }
    }

    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        ps.addParams(new String[] { "on", "off" });
        ps.nChannels = 1;
        return ps;
    }

    /**
     * Example: "psu:2" sets the device to "psu" and the channel to 2, while "psu" keeps channel 1.
     * The text after the colon must be an integer.
     */
    private void splitDevice(String device) { // sets device & deviceChannel
        deviceChannel = 1;
        this.device = device;
        if (device == null)
            return;
        int i = device.indexOf(':');
        if (i < 0)
            return;
        deviceChannel = Integer.parseInt(device.substring(i + 1));
        this.device = device.substring(0, i);
    }

    private String deviceName() {
        // Channel 1 is implied, so deviceName() returns "psu" for channel 1 and "psu:2" for
        // channel 2. This matches the form splitDevice parses.
        if (deviceChannel <= 1)
            return device;
        return device + ":" + deviceChannel;
    }

    public void setParams(ParamsSet paramsSet) {
        splitDevice(paramsSet.channels.get(0));
        firstButton.setToolTipText(device);
        secondButton.setToolTipText(device);
        // With no device the label shows "--empty--" rather than the text "null".
        nameLabel.setText(device == null ? "--empty--" : deviceName());

        String s = paramsSet.getString("on");
        if (s != null)
            firstButton.setText(s);
        s = paramsSet.getString("off");
        if (s != null)
            secondButton.setText(s);

        super.setParams(paramsSet);
    }

    // does nothing
    public void reset() {
    }

    protected void popupMenuAdjust() {
        // Lists only devices that offer a "setOn" interface; the current deviceName() is marked as
        // selected.
        selectMenu("Device", "D:", deviceName(), InterfaceThreads.getDevicesHandlesWithInterface("*", "setOn", true), ' ', this);
        super.popupMenuAdjust();

        this.addBasicPopupMenu();
    }

    public String generateScriptCmd() {
        StringBuilder sb = new StringBuilder();

        sb.append(panelName);
        sb.append(" ");
        // Writes the same "name" or "name:channel" form that setParams passes to splitDevice.
        // With no device a quoted empty "" keeps the device slot, so reloading gives an empty one.
        sb.append(device == null || device.isEmpty() ? "\"\"" : deviceName());
        sb.append(" ");
        sb.append(generateParams());
        sb.append(generateParamsColor());
        return sb.toString();
    }
}
