/*
 * Shows one channel in large type with its running minimum, maximum, average, standard deviation,
 * peak-to-peak and sample count in three rows of small labels. The channel comes from setParams or
 * the "C:" popup command, and its value format is looked up at that moment and reused by every
 * update. Each visible update reads the channel and, for a non-NaN value, folds it into the
 * statistics and redraws all labels. reset clears the statistics and runs when the channel is
 * picked from the menu.
 */
package dk.talrozo.panels;

import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class AdvancedReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {

  public static String panelName = "AdvancedReadout";
  protected String channel = null;

  /* statistics */
  protected double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, stdm = 0.0, stds = 0.0, sum = 0.0;
  protected int cnt = 0;
  protected double currentValue = Double.NaN;
  /**
   * Default format used until a channel is chosen.
   */
  protected ValueFormat fmt = new ValueFormat("??", "", ValueFormat.formatD2);

  public AdvancedReadoutPanel() {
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

    channel = paramsSet.channels.get(0);
    // The format is looked up once here and in actionPerformed rather than on every update.
    fmt = InterfaceThreads.findValueFormat(channel);

    largeLabel.setToolTipText(channel);

  }

  public void update() {

    if (!isVisible())
      return;

    // With no channel chosen the base update runs and no statistics are kept.
    if (channel == null) {
      super.update();
      return;
    }

    double v = readValue(channel);
    // A NaN reading leaves the statistics and the labels as they were.
    if (!Double.isNaN(v)) {
      currentValue = v;
      if (currentValue > max)
        max = currentValue;
      if (currentValue < min)
        min = currentValue;
      /* update standard deviation */
      sum += currentValue;
      cnt++;
      // One-pass mean and variance: samples 1 then 3 give stdm 1, stds 0, then stdm 2, stds
      // 0+(3-1)*(3-2)=2, so SD shows sqrt(2/2)=1, Avg 2, PP 2, Cnt 2.
      double nextm = stdm + (currentValue - stdm) / cnt;
      stds += (currentValue - stdm) * (currentValue - nextm);
      stdm = nextm;
      // update on screen
      update(channel,
             fmt.format.formatDisplay(currentValue) + fmt.unit,
             "Min:" + fmt.format.formatDisplay(min),
             "Max:" + fmt.format.formatDisplay(max),
             "Avg:" + fmt.format.formatDisplay(sum / (double) cnt),
             "SD:" + fmt.format.formatDisplay(Math.sqrt(stds / (double) cnt)),
             "PP:" + fmt.format.formatDisplay(max-min),
             "Cnt:" + Integer.toString(cnt));
    }
  }

  /**
   * Restores the starting extremes so the next sample becomes both min and max; currentValue is
   * kept.
   */
  public void reset() {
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
    // Channel items carry the "C:" prefix that actionPerformed strips.
    selectMenu("Select channel",
               "C:", channel,
               InterfaceThreads.listChannels(true, "*"),
               '.', this);
    super.popupMenuAdjust();
    addBasicPopupMenu();
  }

  public void actionPerformed(ActionEvent arg0) {
    if (arg0.getActionCommand().startsWith("C:")) {
      channel = arg0.getActionCommand().substring(2);
      fmt = InterfaceThreads.findValueFormat(channel);
      largeLabel.setToolTipText(channel);
      // Statistics of the previous channel would mix with the new one, so they are cleared.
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
    sb.append(channel);
    sb.append(" ");
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }


}
