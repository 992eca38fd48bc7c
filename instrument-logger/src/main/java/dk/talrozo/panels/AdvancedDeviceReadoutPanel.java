/*
 * Shows the first value of a chosen device in large type, with its running minimum, maximum,
 * average, standard deviation, peak-to-peak and sample count in three rows of small labels.
 * setParams or the "D:" popup command picks the device handle and looks up its DeviceInterface
 * through InterfaceThreads. Each visible update builds the channel name from the device and its
 * first value name, reads it and folds it into the statistics. reset clears the statistics and
 * runs whenever the device or that derived channel changes.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

public class AdvancedDeviceReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {

  public static String panelName = "AdvancedDeviceReadout";
  protected String device = null;
  protected DeviceInterface di = null;

  /* statistics */
  protected double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, stdm = 0.0, stds = 0.0, sum = 0.0;
  protected int cnt = 0;
  protected double currentValue = Double.NaN;
  /**
   * Starts empty, and a built channel name always contains a dot, so the first update with a
   * device always resets.
   */
  protected String lastChannel = "";

  public AdvancedDeviceReadoutPanel() {
    super(3 /*nSmall*/);
    small1LeftLabel.setToolTipText("Minimum");
    small1RightLabel.setToolTipText("Maximum");
    small2LeftLabel.setToolTipText("Average");
    small2RightLabel.setToolTipText("Standard deviation");
    small3LeftLabel.setToolTipText("Peak to Peak i.e. max-min");
    small3RightLabel.setToolTipText("Sample count");
    displayLayout(includeName);
  }

  public String getPanelName() {
    return panelName;
  }

  public ParamsSet getParamsSet() {
    ParamsSet ps = super.getParamsSet();
    ps.nChannels = 1;
    return ps;
  }

  public void setParams(ParamsSet paramsSet) {

    super.setParams(paramsSet);

    // Only the first channel entry is used, and as a device handle, not a channel name.
    device = paramsSet.channels.get(0);
    di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);

    largeLabel.setToolTipText(device);

  }

  public void update() {

    if (!isVisible())
      return;

    // With no device or interface the panel falls back to the base update and keeps no statistics.
    if ((di == null) || (device == null)) {
      super.update();
      return;
    }

    // For example, device "DMM" whose first value is named "Voltage" gives "DMM.Voltage".
    String c1 = device + "." + di.getValueName(0);
    // On a change of channel the statistics are reset and this call returns without reading, so
    // the first sample is taken on the next update.
    if (!c1.equals(lastChannel)) {
      lastChannel = c1;
      reset();
      return;
    }

    ValueFormat fmt = InterfaceThreads.findValueFormat(c1);
    largeLabel.setToolTipText(device);

    double v = readValue(c1);
    if (!Double.isNaN(v)) {
      currentValue = v;
      if (currentValue > max)
        max = currentValue;
      if (currentValue < min)
        min = currentValue;
      /* update standard deviation */
      sum += currentValue;
      cnt++;
      // Running mean and variance in one pass: samples 2 then 4 give stdm 2, stds 0, then stdm 3,
      // stds 0+(4-2)*(4-3)=2, so SD shows sqrt(2/2)=1, Avg 3, PP 2, Cnt 2.
      double nextm = stdm + (currentValue - stdm) / cnt;
      stds += (currentValue - stdm) * (currentValue - nextm);
      stdm = nextm;
      // update on screen
      update(c1,
             fmt.format.formatDisplay(currentValue) + fmt.unit,
             "Min:" + fmt.format.formatDisplay(min),
             "Max:" + fmt.format.formatDisplay(max),
             "Avg:" + fmt.format.formatDisplay(sum / (double) cnt),
             "SD:" + fmt.format.formatDisplay(Math.sqrt(stds / (double) cnt)),
             "PP:" + fmt.format.formatDisplay(max-min),
             "Cnt:" + Integer.toString(cnt));
    } else
      update(c1, "---", "---", "---", "---", "---");
  }

  public void reset() {
    // currentValue and lastChannel are kept, so only the statistics restart.
    min = Double.MAX_VALUE;
    max = -Double.MAX_VALUE;
    sum = 0;
    cnt = 0;
    stdm = 0.0;
    stds = 0.0;
  }

  protected boolean supportReset() {
    return true;
  }

  protected void popupMenuAdjust() {
    List<String> list = InterfaceThreads.listDeviceHandles();
    // Device items carry the "D:" prefix that actionPerformed strips.
    selectMenu("Select device", "D:", device, list, '.', this);
    super.popupMenuAdjust();
    addBasicPopupMenu();
  }

  public void actionPerformed(ActionEvent arg0) {
    if (arg0.getActionCommand().startsWith("D:")) {
      device = arg0.getActionCommand().substring(2);
      di = InterfaceThreads.getLoadedDeviceInterfaceHandle(device);
      largeLabel.setToolTipText(device);
      // A different device makes old statistics meaningless, so they are cleared.
      reset();
    }
  }

  public boolean needData() {
    // Always asks for data, so update keeps receiving readings.
    return true;
  }

  public String generateScriptCmd() {
    StringBuilder sb = new StringBuilder();
    sb.append(panelName);
    sb.append(" ");
    // The device handle is written without quotes.
    sb.append(device);
    sb.append(" ");
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }
}
