/*
 * Shows and adjusts one adjustable parameter, whose name is held in channelData[0] and shown on
 * nameLabel. setParams and the "P:" popup command both set the name, copy it to the label and
 * force a font resize, so the label always fits the current name. The popup also offers a min/max
 * adjustment and a precision submenu for the same channel. generateScriptCmd writes the panel
 * name, the quoted parameter name, then the base parameters and colours.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AdjustPanel extends BasicAdjustPanel implements ActionListener {

  public static String panelName = "Adjust";
  protected String param = null;

  public AdjustPanel() {
    super(1 /*nChannels*/);
  }

  public ParamsSet getParamsSet() {
    ParamsSet ps = super.getParamsSet();
    ps.nChannels = 1;
    return ps;
  }

  public void setParams(ParamsSet paramsSet) {
    // The first channel entry of the set is the parameter name, and the label is filled before
    // super.setParams runs.
    channelData[0].setParamName(paramsSet.channels.get(0));
    nameLabel.setText(channelData[0].getParamName());
    super.setParams(paramsSet);
    forceFontResize();
  }

  protected void popupMenuAdjust() {
    // Each parameter item gets an action command prefixed "P:", which actionPerformed recognises
    // and strips.
    selectMenu("Select param",
               "P:", channelData[0].getParamName(),
               SetupFormatsAdjuster.listAdjustableParamsNames(false),
               ' ', this);
    JMenuItem mi;
    mi = new FontAdjust.FontMenuItem("Min/max");
    mi.setActionCommand("mm");
    mi.addActionListener(this);
    popupMenu.add(mi);
    JMenu menu = new FontAdjust.FontMenu("Precision");
    popupMenu.add(menu);
    channelData[0].precisionMenu(menu);
    addBasicPopupMenu();
  }

  public String getPanelName() {
    return panelName;
  }

  /* command processing */
  public void actionPerformed(ActionEvent arg0) {
    if (arg0.getActionCommand().startsWith("P:")) {
      // substring(2) drops the two-character prefix, so a command "P:Voltage" selects the
      // parameter "Voltage".
      channelData[0].setParamName(arg0.getActionCommand().substring(2));
      nameLabel.setText(channelData[0].getParamName());
      forceFontResize();
    } else if (arg0.getActionCommand().equals("mm")) {
      channelData[0].adjustMinMax();
    }
  }

  public String generateScriptCmd() {
    StringBuilder sb = new StringBuilder();
    sb.append(panelName);
    // Unlike the readout panels, the parameter name is written between double quotes, followed by
    // a space before the base parameters.
    sb.append(" \"");
    sb.append(channelData[0].getParamName());
    sb.append("\" ");
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }

}
