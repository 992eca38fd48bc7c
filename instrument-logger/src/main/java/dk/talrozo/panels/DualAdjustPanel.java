/*
 * Shows two adjustable device parameters side by side, each held in one of the two channelData
 * slots set up by the base constructor. Names come either from the two script channels or from the
 * "P1:" and "P2:" menu choices, and every change refreshes the combined name label. The popup menu
 * adds min/max and precision entries for each slot. generateScriptCmd writes both names quoted, in
 * the order setParams reads them.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DualAdjustPanel extends BasicAdjustPanel implements ActionListener
{
  public static String panelName = "DualAdjust";

  protected String param = null;

  public DualAdjustPanel()
  {
    super(2);
  }

  @Override
  public ParamsSet getParamsSet()
  {
    ParamsSet ps = super.getParamsSet();
    // The two channels carry the two parameter names.
    ps.nChannels = 2;
    return ps;
  }
  
  @Override
  public void setParams(ParamsSet paramsSet)
  {
    // Names are set first so the label is correct before the base class applies the remaining
    // parameters.
    channelData[0].setParamName(paramsSet.channels.get(0));
    channelData[1].setParamName(paramsSet.channels.get(1));
    setNameLabel();
    super.setParams(paramsSet);
    forceFontResize();
  }
  
  private void setNameLabel()
  {
    nameLabel.setText(combineNames(channelData[0].getParamName(),  channelData[1].getParamName(), ' '));
  }
  
  @Override
  protected void popupMenuAdjust()
  {
    // Choices come back as "P1:" or "P2:" followed by the name, and actionPerformed strips those
    // three characters.
    selectMenu("Select param 1", "P1:", channelData[0].getParamName(), SetupFormatsAdjuster.listAdjustableParamsNames(false), ' ', this);
    selectMenu("Select param 2", "P2:", channelData[1].getParamName(), SetupFormatsAdjuster.listAdjustableParamsNames(false), ' ', this);

    JMenuItem mi = new FontAdjust.FontMenuItem("Min/max 1");
    mi.setActionCommand("mm1");
    mi.addActionListener(this);
    popupMenu.add(mi);

    mi = new FontAdjust.FontMenuItem("Min/max 2");
    mi.setActionCommand("mm2");
    mi.addActionListener(this);
    popupMenu.add(mi);

    // Each slot fills its own precision submenu.
    JMenu menu = new FontAdjust.FontMenu("Precision 1");
    popupMenu.add(menu);
    channelData[0].precisionMenu(menu);
    menu = new FontAdjust.FontMenu("Precision 2");
    popupMenu.add(menu);
    channelData[1].precisionMenu(menu);
    addBasicPopupMenu();
  }
  
  @Override
  public String getPanelName()
  {
    return panelName;
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (e.getActionCommand().startsWith("P1:"))
    {
      channelData[0].setParamName(e.getActionCommand().substring(3));
      setNameLabel();
      // The label text changed, so the font is recalculated to fit.
      forceFontResize();
    }
    else if (e.getActionCommand().startsWith("P2:"))
    {
      channelData[1].setParamName(e.getActionCommand().substring(3));
      setNameLabel();
      forceFontResize();
    }
    else if (e.getActionCommand().equals("mm1"))
    { 
      channelData[0].adjustMinMax();
    }
    else if (e.getActionCommand().equals("mm2"))
    { 
      channelData[1].adjustMinMax();
    }
  }
  
  @Override
  public String generateScriptCmd()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(panelName);
    {
      // Each name is quoted because adjustable param names contain a space, for example DualAdjust
      // "PSU Voltage" "PSU Current".
      sb.append(" \"");
      sb.append(channelData[0].getParamName());
      sb.append("\" \"");
      sb.append(channelData[1].getParamName());
      sb.append("\" ");
    }
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }

}
