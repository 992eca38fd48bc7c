/*
 * Shows one channel on an analog scale held in adp. update passes each non-NaN reading to adp,
 * then resizes and repaints only when requestDisplayUpdate is set. The popup offers the channel, a
 * horizontal or vertical scale, a limits dialog and an alarm toggle; actionPerformed applies each
 * choice to adp and calls update so it takes effect. generateScriptCmd writes the panel name, the
 * channel and the base parameters and colours.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AnalogReadoutPanel extends BasicAnalogReadoutPanel implements ActionListener {

  public static String panelName = "AnalogReadout";
  private String channel = null;

  public AnalogReadoutPanel() {
    // Placeholder shown until a channel is set.
    nameLabel.setText("--empty--");
    displayLayout(includeName);
  }

  public ParamsSet getParamsSet() {
    ParamsSet ps = super.getParamsSet();
    ps.nChannels = 1;
    return ps;
  }

  public void setParams(ParamsSet paramsSet) {
    super.setParams(paramsSet);
    // The first channel entry becomes the channel, its tooltip and its label.
    this.channel = paramsSet.channels.get(0);
    setToolTipText(channel);
    nameLabel.setText(channel);
  }

  public String getPanelName(){
    return panelName;
  }

  public void update() {

    if (!isVisible())
      return;

    // Without a channel nothing is read, but a pending resize is still handled.
    if (channel != null) {
      double v = readValue(channel);
      if (!Double.isNaN(v)) {
        adp.updateValue(v);
      }
    }
    // The flag is cleared after resizing, so resize and repaint happen once per request.
    if (requestDisplayUpdate) {
      sizeAnalogPanel();
      requestDisplayUpdate = false;
      repaint();
    }

  }

  protected void popupMenuAdjust() {
    JMenu menu = null;
    JMenuItem mi = null;

    selectMenu("Select channel",
               "C:", channel,
               InterfaceThreads.listChannels(true, "*"),
               '.', this);
    
    menu = new FontAdjust.FontMenu("Scale");
    popupMenu.add(menu);
    mi = new FontAdjust.FontRadioButtonMenuItem("Horizontal");
    // Each radio item is pre-selected when it matches the scale type adp currently uses.
    if (adp.getScaleType() ==  ScaleType.Horizontal)
      mi.setSelected(true);
    mi.setActionCommand("horizontal");
    mi.addActionListener(this);
    menu.add(mi);
    mi = new FontAdjust.FontRadioButtonMenuItem("Vertical");
    if (adp.getScaleType() ==  ScaleType.Vertical)
      mi.setSelected(true);
    mi.setActionCommand("vertical");
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontMenuItem("Limits");
    mi.setActionCommand("limits");
    mi.addActionListener(this);
    popupMenu.add(mi);

    mi = new FontAdjust.FontCheckBoxMenuItem("Alarm");
    // The check box only shows the current state; the action toggles adp rather than reading the
    // box.
    mi.setSelected(adp.getAlarm());
    mi.setActionCommand("alarm");
    mi.addActionListener(this);
    popupMenu.add(mi);

    addBasicPopupMenu();
  }

  public void actionPerformed(ActionEvent arg0) {
    if (arg0.getActionCommand().startsWith("C:")) {
      channel = arg0.getActionCommand().substring(2);
      ValueFormat fmt = InterfaceThreads.findValueFormat(channel);
      // A missing format gives an empty unit.
      adp.setUnit(fmt!=null ? fmt.unit : "");
      setToolTipText(channel);
      nameLabel.setText((channel == null) ? "--empty--" : channel);
      reset();
    } else if (arg0.getActionCommand().equals("limits")) {
      PopupAskDualValue pav = new PopupAskDualValue(this, "Limits", "Lower", "Upper",
          adp.getLower(), adp.getUpper(), true);
      // If either returned value is NaN, both limits stay as they were.
      if (!Double.isNaN(pav.getValue1()) && !Double.isNaN(pav.getValue2())) {
        adp.setLower(pav.getValue1());
        adp.setUpper(pav.getValue2());
        update();
      }
    } else if (arg0.getActionCommand().equals("alarm")) {
      // Flips the alarm state held by adp.
      adp.setAlarm(!adp.getAlarm());
      update();
    } else if (arg0.getActionCommand().equals("vertical")) {
      adp.setScaleType(ScaleType.Vertical);
      update();
    } else if (arg0.getActionCommand().equals("horizontal")) {
      adp.setScaleType(ScaleType.Horizontal);
      update();
    }
  }

  public String generateScriptCmd() {
    StringBuilder sb = new StringBuilder();
    sb.append(panelName);
    sb.append(" ");
    // The channel name is written without quotes.
    sb.append(channel);
    sb.append(" ");
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }

}
