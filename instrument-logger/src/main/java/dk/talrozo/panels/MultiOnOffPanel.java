/*
 * Turns a group of devices on or off together through two buttons: the first sends "setOn" with
 * 1.0 and the second with 0.0 to every listed device that has a loaded interface. Each entry is a
 * device handle with an optional ":channel" suffix; it is split into name and channel just before
 * each call. After any action, every device's popup is synchronised. The device list comes from
 * the single channel parameter, split on separators, or from a multi-select popup menu;
 * generateScriptCmd writes the list back as one quoted, space-separated argument.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MultiOnOffPanel extends BasicDualButtonPanel implements ActionListener {

    public static String panelName = "MultiOnOff";

    /**
     * Entries have the form "name" or "name:channel", as chosen in the popup or given in the
     * channel parameter.
     */
    protected Support.StringListIC devices = new Support.StringListIC();

    // //////////////////////////////////////////
    // init - part
    // //////////////////////////////////////////

    public MultiOnOffPanel() {
        firstButton.setText("On");
        secondButton.setText("Off");
    }

    public String getPanelName() {
        return panelName;
    }

    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        ps.addParams(new String[] { "on", "off" });
        ps.nChannels = 1;
        return ps;
    }

    private String getDeviceName(String device) {
        // Only a colon after the first character counts as a separator; a string without one is
        // the whole name.
        int i = device.indexOf(':');
        if (i > 0)
            return device.substring(0, i);
        else
            return device;
    }

    private int getDeviceChannel(String device) {
        int i = device.indexOf(':');
        // The text after the colon must parse as an integer; without a colon the device uses
        // channel 1.
        if (i > 0)
            return Integer.parseInt(device.substring(i + 1));
        else
            return 1;
    }

    public void setParams(ParamsSet paramsSet) {
        // Splits on any run of semicolons, commas or spaces and appends each token to the existing
        // list.
        for (String s : paramsSet.channels.get(0).split("[;, ]+")) {
            devices.add(s);
        }

        firstButton.setToolTipText(paramsSet.channels.get(0));
        secondButton.setToolTipText(paramsSet.channels.get(0));

        String s = paramsSet.getString("on");
        if (s != null)
            firstButton.setText(s);

        s = paramsSet.getString("off");
        if (s != null)
            secondButton.setText(s);

        updateNameLabel();
        super.setParams(paramsSet);
    }

    private void updateNameLabel() {
        // simple annotation
        StringBuilder sb = new StringBuilder();
        // With fewer than 3 devices the label lists their names; otherwise it shows a count such
        // as "4 devices". The tooltips set below always carry the full list.
        if (devices.size() < 3) {
            for (String s : devices) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(s);
            }
        }
        else
            sb.append(devices.size() + " devices");

        nameLabel.setText(sb.length() == 0 ? "--empty--" : sb.toString());
        requestDisplayUpdate = true;

        sb.setLength(0);
        for (String s : devices) {
            if (sb.length() > 0)
                sb.append(" ");
            sb.append(s);
        }
        nameLabel.setToolTipText(sb.toString());
        firstButton.setToolTipText(sb.toString());
        secondButton.setToolTipText(sb.toString());
    }

    public void actionPerformed(ActionEvent arg0) {
        // select "device channel" in popup menu

        if (arg0.getActionCommand().startsWith("D:")) {
            // flip the selected device
            devices.flip(arg0.getActionCommand().substring(2));
            updateNameLabel();
            displayLayout(includeName);
        }
        else if (arg0.getActionCommand().equals("firstButton")) {
            for (String s : devices) {
                // Entries without a loaded interface are skipped silently, so one missing device
                // does not stop the others from switching.
                DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceName(s));
                if (di != null)
                    di.executeIFace("setOn", getDeviceChannel(s), 1.0);
            }
        }
        else if (arg0.getActionCommand().equals("secondButton")) {
            for (String s : devices) {
                DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceName(s));
                if (di != null)
                    di.executeIFace("setOn", getDeviceChannel(s), 0.0);
            }
        }

        // when return from action -> sync device popups
        for (String s : devices) {
            DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(getDeviceName(s));
            if (di != null)
                di.syncPopup();
        }
    }

    // does nothing
    public void reset() {
    }

    protected void popupMenuAdjust() {
        // Offers only devices that provide a "setOn" interface; selections come back as "D:"
        // commands.
        multiSelectMenu("Devices", "D:", devices, InterfaceThreads.getDevicesHandlesWithInterface("*", "setOn", true), '.', this);
        super.popupMenuAdjust();

        this.addBasicPopupMenu();
    }

    public String generateScriptCmd() {
        StringBuilder sb = new StringBuilder();

        sb.append(panelName);
        // The list is quoted as one argument, so setParams receives it as the single channel and
        // splits it again on spaces.
        sb.append(" \"");
        for (int i = 0; i < devices.size(); ++i) {
            sb.append(devices.get(i));
            if (i != devices.size() - 1)
                sb.append(" ");
        }
        sb.append("\" ");
        sb.append(generateParams());

        sb.append(generateParamsColor());
        return sb.toString();
    }
}
