/*
 * Builds a row of buttons that open popups for one chosen device: its mode menu, its setup popup,
 * scale adjust popups for selected channels and param adjusters for selected parameters. Settings
 * arrive from a script through setParams or from the panel's right-click menu through
 * actionPerformed. Both paths update the include fields and then call defineButtons, which
 * rebuilds the whole button list from those fields. Commands starting with "F:" are dispatched to
 * the matching popup. generateScriptCmd writes the state back using the same parameter names that
 * setParams reads.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.PopupAdjustScale;
import dk.talrozo.main.PopupParamAdjuster;
import dk.talrozo.main.Support;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class DevicePopupsPanel extends BasicButtonsPanel
{
  /**
   * Used as the script command word and returned by getPanelName.
   */
  public static String panelName = "DevicePopups";
  /**
   * Null when no device is chosen; the script writes that case as "?".
   */
  protected String deviceHandle = null;
  /**
   * While this is null, every button is created disabled, because the last Button argument is
   * di!=null.
   */
  protected DeviceInterface di = null;
  /**
   * Kept so setUseModeMenu can switch its popup inheritance after the list is rebuilt.
   */
  private BasicButtonsPanel.Button modeButton = null;
  protected boolean includeMode = true, includeSetup = true;
  /**
   * Holds channel names or the word "All"; menu choices toggle entries with flip.
   */
  protected Support.StringListIC includeAdjust = new Support.StringListIC();
  protected Support.StringListIC includeAdjuster = new Support.StringListIC();
  
  public DevicePopupsPanel()
  {
    super();
    defineButtons();
  }
  
  @Override
  public String getPanelName()
  {
    return panelName;
  }
  
  @Override
  public ParamsSet getParamsSet()
  {
    ParamsSet ps = super.getParamsSet();
    // The single channel carries the device handle, and the four names switch on the button
    // groups.
    ps.addParams(new String[] {"mode", "setup", "adjust", "adjuster"});
    ps.nChannels = 1;
    return ps;
  }
  
  @Override
  public void setParams(ParamsSet paramsSet)
  {
    deviceHandle = paramsSet.channels.get(0);
    di = null;
    // "?" marks that no device is chosen.
    if (deviceHandle.equals("?"))
      deviceHandle = null;
    else  
      di = InterfaceThreads.getLoadedDeviceInterfaceHandle(deviceHandle);
    // The fields start out true, but a script line that omits the word turns them off.
    includeMode = paramsSet.isPresent("mode");
    includeSetup = paramsSet.isPresent("setup");
    includeAdjust = new Support.StringListIC();
    includeAdjuster = new Support.StringListIC();
    String[] channels = paramsSet.getStrings("adjust");
    // Blank entries are skipped after trimming.
    if (channels!=null)
      for (String channel : channels)
      {
        channel = channel.trim();
        if (channel.length()>0)
          includeAdjust.add(channel);
      }
    String[] params = paramsSet.getStrings("adjuster");
    if (params!=null)
      for (String param : params)
      {
        param = param.trim();
        if (param.length()>0)
          includeAdjuster.add(param);
      }
    
    // Buttons are rebuilt from the new settings before the base class applies its own parameters.
    defineButtons();
    super.setParams(paramsSet);
  }
  
  @Override
  public void setSize(Dimension dim)
  {
    super.setSize(dim);
    // The buttons are laid out again for the new size.
    displayLayout(includeName);
  }
  
  /**
   * When the name label is hidden and Mode is the only button, the button inherits the panel's
   * popup menu, so the configuration menu can still be reached through it. In every other case it
   * does not inherit.
   */
  private void setUseModeMenu()
  {
    boolean use = includeName || buttons.size()>1;
    if (modeButton!=null)
      modeButton.getButton().setInheritsPopupMenu(!use);
  }
  
  private void defineButtons()
  {
    nameLabel.setText(deviceHandle);
    buttons.clear();
    modeButton = null;
    // With no device the capability can't be checked, so Mode and Setup are still shown, disabled,
    // if they are included.
    if (includeMode && (di==null || di.haveModesPopup()))
    {
      modeButton = new Button("Mode", "mode", "Open mode popup", di!=null);
      // Removes any component menu so that a right-click on this button goes only to the listener
      // below.
      modeButton.getButton().setComponentPopupMenu(null);
      modeButton.getButton().addMouseListener(new MouseAdapter()
          {
            private void showPopupMenu()
            {
              if (di!=null)
                di.showModesMenu(modeButton.getButton());
            }
            
            @Override
            public void mousePressed(MouseEvent e)
            {
              // Checked again on each press, because includeName can change after defineButtons
              // has run.
              setUseModeMenu();
              // The popup trigger is tested on both press and release, because platforms differ on
              // which of the two events is the trigger.
              if (e.isPopupTrigger())
                showPopupMenu();
            }
            
            @Override
            public void mouseReleased(MouseEvent e)
            {
              if (e.isPopupTrigger())
                showPopupMenu();
            }
          });
      buttons.add(modeButton);
    }
    if (includeSetup && (di==null || di.haveSetupPopup()))
      buttons.add(new Button("Setup", "setup", "Open setup popup", di!=null));
    // Adjust and adjuster buttons need the device handle to shorten their labels, so they appear
    // only once a device is known.
    if (di!=null)
    {
      for (String channel : includeAdjust)
        if (channel.equalsIgnoreCase("All"))
          buttons.add(new Button("Adjust", "A:All", "Adjust scale for all channels", di!=null));
        else
        {
          String s = channel;
          // Example: with handle "DMM" and channel "DMM.Volt", the length+1 cut also drops the
          // separator, giving label "As:Volt" and command "A:DMM.Volt".
          if (s.toUpperCase().startsWith(di.getHandleName()))
            s = s.substring(di.getHandleName().length()+1);
          buttons.add(new Button("As:"+s, "A:"+channel, "Adjust scale for "+s, di!=null));
        }
      for (String param : includeAdjuster)
        if (param.equalsIgnoreCase("All"))
          buttons.add(new Button("Adjuster", "PA:All", "Param adjuster with selection for all device params", di!=null));
        else
        {
          String s = param;
          if (s.toUpperCase().startsWith(di.getHandleName()))
            s = s.substring(di.getHandleName().length()+1);
          buttons.add(new Button("Pa:"+s, "PA:"+param, "Param adjuster for "+s, di!=null));
        }
    }
    // Sorted by the Button ordering, so the display order does not follow the order in which
    // buttons were added.
    buttons.sort(null);
    setUseModeMenu();
    displayLayout(includeName);
    forceFontResize();
  }

  @Override
  public void reset()
  {
    // nothing to do
  }

  @Override
  public boolean needData()
  {
    return false;
  }
  
  private void doFunction(String func)
  {
    // Guards against clicks that arrive before any device is chosen.
    if (di==null)
      return;
    if (func.equals("mode"))
      di.showModesPopup(this);
    else if (func.equals("setup"))
      di.showSetupPopup(this);
  }

  private void doAdjust(String channel)
  { // can be the channel itself or All to use all device channels
    // "All" becomes a pattern covering every channel of the device, for example "DMM.*".
    if (channel.equals("All"))
      channel = di.getHandleName()+".*";
    PopupAdjustScale pas = PopupAdjustScale.getPopup();
    pas.filterChannels(channel);
    pas.setLocation(getLocationOnScreen());
    pas.setVisible(true);
  }
  
  @Override
  protected void popupMenuAdjust()
  {
    JMenuItem mi = null;
    // Device choices carry the "D:" prefix, which actionPerformed strips off.
    selectMenu("Select device", "D:", deviceHandle, InterfaceThreads.getDevicesHandlesWithInterface("*", "", false), ' ', this);
    if (di==null || di.haveModesPopup())
    {
      mi = null;
      mi = new FontAdjust.FontCheckBoxMenuItem("Include mode");
      mi.setSelected(includeMode);
      mi.setActionCommand("mode");
      mi.addActionListener(this);
      popupMenu.add(mi);
    }
    if (di==null || di.haveSetupPopup())
    { 
      mi = new FontAdjust.FontCheckBoxMenuItem("Include setup");
      mi.setSelected(includeSetup);
      mi.setActionCommand("setup");
      mi.addActionListener(this);
      popupMenu.add(mi);
    }
    if (di!=null)
    {
      JMenu menu = new FontAdjust.FontMenu("Adjust");
      menu.addActionListener(this);
      popupMenu.add(menu);
      mi = new FontAdjust.FontCheckBoxMenuItem("All");
      mi.setSelected(includeAdjust.contains("All"));
      mi.setActionCommand("A:All");
      mi.addActionListener(this);
      menu.add(mi);
      // Lists only the channels whose names begin with this device's handle and a dot.
      for (String channel : InterfaceThreads.listChannels(true, di.getHandleName()+".*"))
      {
        mi = new FontAdjust.FontCheckBoxMenuItem(channel);
        mi.setSelected(includeAdjust.contains(channel));
        mi.setActionCommand("A:"+channel);
        mi.addActionListener(this);
        menu.add(mi);
      }      
      menu = new FontAdjust.FontMenu("Adjuster");
      menu.addActionListener(this);
      popupMenu.add(menu);
      mi = new FontAdjust.FontCheckBoxMenuItem("All");
      mi.setSelected(includeAdjuster.contains("All"));
      mi.setActionCommand("PA:All");
      mi.addActionListener(this);
      menu.add(mi);
      for (String param : SetupFormatsAdjuster.listAdjustableParamsNames(false))
        if (param.matches(di.getHandleName()+" .*"))
        {
          mi = new FontAdjust.FontCheckBoxMenuItem(param);
          mi.setSelected(includeAdjuster.contains(param));
          mi.setActionCommand("PA:"+param);
          mi.addActionListener(this);
          menu.add(mi);
         }      
    }
    addBasicPopupMenu();
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    // Order matters here: "F:A:" and "F:PA:" must be tested before the general "F:" branch, or
    // they would reach doFunction.
    if (e.getActionCommand().startsWith("mode"))
    {
      includeMode = !includeMode;
      defineButtons();
    }
    else if (e.getActionCommand().startsWith("setup"))
    {
      includeSetup = !includeSetup;
      defineButtons();
    }
    else if (e.getActionCommand().startsWith("A:"))
    {
      // flip adds the name if it is absent and removes it if it is present; defineButtons then
      // shows the change.
      includeAdjust.flip(e.getActionCommand().substring(2));
      defineButtons();
    }
    else if (e.getActionCommand().startsWith("PA:"))
    {
      includeAdjuster.flip(e.getActionCommand().substring(3));
      defineButtons();
    }
    else if (e.getActionCommand().startsWith("D:"))
    { // select device
      deviceHandle = e.getActionCommand().substring(2);
      di = InterfaceThreads.getLoadedDeviceInterfaceHandle(deviceHandle); 
      defineButtons();
    }
    else if (e.getActionCommand().startsWith("F:A:"))
    {
      doAdjust(e.getActionCommand().substring(4));
    }
    else if (e.getActionCommand().startsWith("F:PA:"))
    {
      PopupParamAdjuster.getPopup(e.getActionCommand().substring(5));
    }
    else if (e.getActionCommand().startsWith("F:"))
    {
      doFunction(e.getActionCommand().substring(2));
    }
      
  }
  
  @Override
  public String generateScriptCmd()
  {
    // Example output: DevicePopups DMM mode setup adjust:All "adjuster:DMM Volt". The adjuster
    // group is quoted because param names contain a space.
    StringBuilder sb = new StringBuilder();
    sb.append(panelName);
    {
      sb.append(" ");
      sb.append(deviceHandle==null?"?":deviceHandle);
      sb.append(" ");
      if (includeMode)
        sb.append("mode ");
      if (includeSetup)
        sb.append("setup ");
    }
    { // adjust
      if (includeAdjust.size()>0)
      {
        sb.append("adjust");
        for (String adjust : includeAdjust)
        {
          sb.append(":");
          sb.append(adjust);        
        }
        sb.append(" ");
      }
      if (includeAdjuster.size()>0)
      {
        sb.append("\"adjuster");
        for (String adjuster : includeAdjuster)
        {
          sb.append(":");
          sb.append(adjuster);        
        }
        sb.append("\" ");
      }
    }
    sb.append(generateParams());
    sb.append(generateParamsColor());
    return sb.toString();
  }

}
