/*
 * Builds setup-dialog widgets that talk to a device through SCPI read and write commands.
 * ComboboxFillHotField fills a combo box from a device query, writes the chosen item and reselects
 * whatever the device reports. SetField is a button that gathers the write strings of the named
 * controls into one write, then asks each of them to resync. SeparatorField only draws a line in
 * one of several styles. Each type is built from a model by getClone and copyValues, which carry
 * over the values that parseParamsList produced, and it is placed in a GridBag panel by
 * addGridBag.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.PopupSetupSelection;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public abstract class SetupFormats {
  /** Name of setting */
  protected String name = ""; 
  
  /** Read command */
  protected SCPICommand read = null;
  
  /** Write (set) command */
  protected SCPICommand write = null;
  
  /** Parent Gui form */
  protected PopupSetupSelection form = null;
  
  /** Internal script */
  protected Script script = null;
  
  /** Value to read/set. Current working value */
  protected Object currentValue = null;
  
  
  /** Field that updates its combo box with values read from device. */
  public static class ComboboxFillHotField extends FieldWithLabelValue implements ActionListener {
    static final String typeName = "comboboxfillhot";
    
    private JComboBox<String> combobox = null;
    private JLabel label = null;
    private String askCommand = "";
    
    /**
     * Starts true so that combo box events are ignored until addGridBag has finished building the
     * widget; it is set true again while syncValue refills and reselects.
     */
    private boolean updating = true;
    
    public ComboboxFillHotField() { }

    @Override
    public SetupFormats getClone(DeviceInterface di) { ComboboxFillHotField nf=new ComboboxFillHotField(); nf.copyValues(this, di); return nf; }

    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // Process "askCommand" lines
      StringBuilder sb = new StringBuilder();
      for(String s: paramsList) {
        if(sb.length()>0) sb.append(";");
        sb.append(s);
      }
      askCommand = sb.toString();
    }
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      askCommand = ((ComboboxFillHotField)model).askCommand;
    }
    @Override
    public int getColumns() { return 2; }

    /**
     * Clears the list and refills it from the device's reply to askCommand. Callers set updating
     * first, so the events fired by clearing and adding are ignored by actionPerformed.
     */
    protected void updateContents() {
      combobox.removeAllItems();      
      String line = write.writeReadDirect(askCommand);
      List<String> items=new ArrayList<String>();
      // A reply without quotes is split on any run of commas, semicolons or spaces, so "1,2; 3"
      // gives 1, 2, 3. A reply with quotes gives one item per quoted span, and anything between
      // the spans is dropped.
      if(!line.contains("\"")) {
        // Search for delimeters        
        for(String s:line.split("[,; ]+")) items.add(s);        
      } else {
        // Search for quotes
        int j=0;
        // Traced on the reply "A","B": i=0 and j=2 give A, the next search starts at 3, then i=4
        // and j=6 give B. The loop stops when no opening quote is found or its closing quote is
        // missing.
        for(int i=0;(i=line.indexOf("\"", i))>=0 && (j=line.indexOf("\"", i+1))>0; i=j+1) {
          items.add(line.substring(i+1,j));
        }
      }
      for(String s:items) combobox.addItem(s);
    }
    protected JComboBox<String> getComboBox() {
      // The listener is added only after the first fill, so the items added here cannot trigger a
      // write.
      combobox = new FontAdjust.FontComboBox<String>();
      combobox.setMaximumRowCount(20); 
      updateContents();
      combobox.setToolTipText(getTag(":tip:")); 
      combobox.addActionListener(this);
      return combobox;
    }

    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
      updating = true;
      try {
        this.form = form;
        label = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
        label.setToolTipText(getTag(":tip:"));
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = inRow;
        c.anchor = GridBagConstraints.LINE_START;
        c.insets = new Insets(2, 2, 2, 2);
        c.weighty = 1.0;
        panel.add(label, c);

        combobox = getComboBox();
        c = new GridBagConstraints();
        c.gridx = 1;
        c.gridy = inRow;
        // The combo box takes every column after the label; for example, maxColumns 4 gives a
        // width of 3. With two or fewer columns it takes one cell.
        c.gridwidth = maxColumns>2 ? maxColumns - 1 : 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 2, 2, 2);
        panel.add(combobox, c);
      } finally {
        updating = false;
      } 
      return 1;
    }
    @Override
    protected void setEnable(boolean yes) { combobox.setEnabled(yes); }
    
    @Override
    protected void setVisible(boolean yes) { combobox.setVisible(yes); label.setVisible(yes); }
    
    

    @Override
    public void actionPerformed(ActionEvent e) {
      if(updating) return;
      // The selected text itself is passed to the write command and kept as currentValue. A resync
      // is then requested so that related widgets pick up the change.
      String cmd = (String)combobox.getSelectedItem();
      if(cmd.length()>0 && !updating) {
        currentValue = cmd;
        write.write(cmd);
        requestSync();
      }
    }
    
    @Override
    protected void setStateVar(Script script) {
      setScriptValue(script, name, currentValue);
    }
    
    @Override
    public void syncValue() {
      if(!read.isValid()) return;
      updating = true;
      updateContents();
      try {
        // Set combo box item to be the item which matches read string. If none matches, choose first item
        String v = read.writeRead();
        boolean found = false;
        for(int i=0;i<combobox.getItemCount();i++) {
          if(v.equals((String)combobox.getItemAt(i))) {
            currentValue = v;
            combobox.setSelectedItem(v);
            found = true;
          }
        }
        if(!found) { 
          combobox.setSelectedIndex(0);
          currentValue = combobox.getSelectedItem();
        }
      } finally {
        updating = false;
      }
    }
    @Override
    public void syncValue(String name) { 
      if(name.equals(this.name)) syncValue();
    }
  }
    
  /** Set command button. Writes several SetupFormats to device with one button click */
  public static class SetField extends SetupFormats implements ActionListener  {
    static final String typeName = "set";
    protected JButton setButton;
    protected JLabel nameLabel;
    protected List<String> controls = new ArrayList<String>();
    protected String delimeter = "";
    
    @Override
    public SetupFormats getClone(DeviceInterface di) { SetField sf=new SetField(); sf.copyValues(this, di); return sf; }
    
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      controls.addAll(((SetField)model).controls);          
      delimeter = ((SetField)model).delimeter;
    }
    
    
    /**
     * The first parameter is a list of control names separated by commas, semicolons or spaces.
     * The optional second parameter is trimmed, has its escapes decoded by
     * StringUtil.decodeEscape, and is placed after every collected command.
     */
    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // Process controls names
      if(paramsList.size() > 0) {
        // Scan controls to be read
        for(String s : paramsList.get(0).split("[,; ]+")) {
          controls.add(s);
        }
      }
      // Process delimeter
      if(paramsList.size() > 1) {
        String s = paramsList.get(1).trim();
        delimeter = StringUtil.decodeEscape(s);
      }
    }
    
    @Override
    public int getColumns() { return 3; }    
    protected boolean validateTextField(JTextField f) {      
      return true;
    }      
    @Override
    protected void setEnable(boolean yes) { setButton.setEnabled(yes); }
    @Override
    protected void setVisible(boolean yes) { setButton.setVisible(yes); nameLabel.setVisible(yes);}

    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {
      this.form = form;
      
      nameLabel = new FontAdjust.FontLabel(name.replace('_', ' ') + ":");
      nameLabel.setToolTipText(getTag(":tip:"));
      setBGColor(nameLabel);
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = inRow;
      c.anchor = GridBagConstraints.LINE_START;
      c.insets = new Insets(2, 2, 2, 2);
      c.weighty = 1.0;
      panel.add(nameLabel, c);      
      
      setButton = new FontAdjust.FontButton(getTag(":buttontext:","Set"));      
      setButton.setToolTipText(getTag(":tip:"));
      setButton.addActionListener(this);
      setButton.setBackground(getTagColor(":color:", setButton.getBackground()));

      c = new GridBagConstraints();
      // The button is placed in the last column. A column left empty between the label and the
      // button keeps it lined up with the other fields.
      c.gridx = maxColumns-1;
      c.gridy = inRow;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);
      panel.add(setButton, c);

      return 1; 
    } 
   
    /**
     * Calls collectEnable on every listed control that is currently visible and enabled.
     */
    public void initControls() {
       for(SetupFormats m : getSetupFormats()) {
         m.collectEnable(); 
       }
    }

    /**
     * Keeps the order of the names in controls, then the order returned by getControls. Hidden or
     * disabled controls are left out, so they are neither written nor resynced.
     */
    private List<SetupFormats> getSetupFormats() {
      List<SetupFormats> setupFormats = new ArrayList<SetupFormats>();
      for(String n : controls) {
        for(SetupFormats m : getControls(n)) {
          if(m.isVisible() && m.isEnabled())
            setupFormats.add(m);
        }
      }
      return setupFormats;
    }

    public void syncValuexxx() 
    {
      if(!read.isValid()) return;
      read.writeRead();
    }
    
    /**
     * If any selected control fails isValid, nothing is written. Otherwise every command string is
     * followed by the delimiter, including the last, so "VOLT 1" and "CURR 2" with ";" give "VOLT
     * 1;CURR 2;". This is sent as one write, and only when it is non-empty.
     */
    public void localWrite() {
      // Collect all items and send write(s) 
      List<SetupFormats> setupFormats = getSetupFormats();
      // Check values
      for(SetupFormats m : setupFormats)  if(!m.isValid()) return;
      
      StringBuilder sb = new StringBuilder();        
      for(SetupFormats m : setupFormats) {
        sb.append(m.collectWrite());
        sb.append(delimeter); // Add delimeter between different set commands
      }        
      if(sb.length() > 0) write.write(sb.toString());
      // Request syncronization of all corresponding widgets 
      boolean clearCache = true;
      // Only the first sync request passes clearCache true, so the cache is cleared once for the
      // whole group rather than once per control.
      for(SetupFormats m : setupFormats) {
        m.requestSync(clearCache); clearCache = false;
      }
    }
    
    @Override
    protected void setStateVar(Script script) {
      // Fields are handled in the sub field objects
    }
    @Override
    public void actionPerformed(ActionEvent e) {
      localWrite();
    }
  }


//-------------------------- Separator line --------------------------------
  enum SeparatorLineStyle { Solid, Dual, DashedShort, DashedLong, Sunken, Raised, Empty }


  public static class SeparatorField extends SetupFormats {
    static final String typeName = "separator";
    private SeparatorPanel spanel = null;
    private int percent = 100; 
    private int weight = 2;
    private SeparatorLineStyle style;
    
    {
      style = SeparatorLineStyle.Solid;
    }
    @SuppressWarnings("serial")
    private class SeparatorPanel extends JPanel {
      /**
       * Set by addGridBag from the ":color:" tag, with the system window-text colour as the
       * default.
       */
      Color color;
      SeparatorPanel() {}
      protected void paintComponent(Graphics g) {
        super.paintComponent(g);        
        int w = this.getWidth();
        int h = this.getHeight();
        switch(style) {
        case Solid: {
          // dw is the total margin left out by percent and is split equally on both sides. For
          // example, w=200 and percent=80 give dw=40, so the bar is drawn from x=20 with width
          // 160.
          int dw = w*(100-percent)/100; 
          g.setColor(color);
          g.fillRect(dw/2,h/2,w-dw,weight);
        } break;
        case Dual: {
          int dw = w*(100-percent)/100; 
          // For Dual, parseParamsList has multiplied weight by 4, so ww is the thickness of each
          // line again. The two bars sit one ww apart and are centred on h/2.
          int ww = weight/4; 
          g.setColor(color);
          g.fillRect(dw/2,(h-ww-ww-ww)/2,w-dw,ww);          
          g.fillRect(dw/2,(h+ww)/2,w-dw,ww);          
        } break;
        case DashedShort: {
          // Here dw is the margin on each side. For example, w=200 and percent=80 give dw=20 and
          // dx=8, so 8-pixel dashes start every 16 pixels from x=20 while x0 is below 179.
          int dw = w*(100-percent)/200; 
          int x0 = dw;
          int dx = (w-dw*2)/20; // 20 dashes in window
          // Keeps dashes at least 5 pixels long on narrow panels.
          if(dx<5) dx=5; 
          g.setColor(color);
          while(x0 < (w - dw - 1)) { 
            g.fillRect(x0,h/2,dx,weight); 
            x0 += dx*2;
          };
        } break;
        case DashedLong: {
          int dw = w*(100-percent)/200; 
          int x0 = dw;
          int dx = (w-dw*2)/5; // 5 dashes in window
          if(dx<5) dx=5; 
          g.setColor(color);
          while(x0 < (w - dw - 1)) { 
            g.fillRect(x0,2,dx,weight); 
            x0 += dx*2;
          };
        } break;
        case Sunken: {
          int dw = w*(100-percent)/200; 
          // A darker line above a brighter one gives the engraved look; Raised uses the same two
          // lines in the reverse order.
          g.setColor(this.getBackground().darker());
          g.drawLine(dw,h/2,w-dw,h/2);          
          g.setColor(this.getBackground().brighter());
          g.drawLine(dw,h/2+1,w-dw,h/2+1);
        } break;
        case Raised: {
          int dw = w*(100-percent)/200; 
          g.setColor(this.getBackground().brighter());
          g.drawLine(dw,h/2,w-dw,h/2);          
          g.setColor(this.getBackground().darker());
          g.drawLine(dw,h/2+1,w-dw,h/2+1);
        } break;
        default:
          break;
        } // switch(style)
      }
    };


    @Override
    public SetupFormats getClone(DeviceInterface di) { SeparatorField sf=new SeparatorField(); sf.copyValues(this, di); return sf; }
    @Override
    protected void copyValues(SetupFormats model, DeviceInterface newDeviceInterface) {
      super.copyValues(model, newDeviceInterface);      
      weight = ((SeparatorField)model).weight;
      percent = ((SeparatorField)model).percent;
      style = ((SeparatorField)model).style;
    }


    @Override
    public int addGridBag(PopupSetupSelection form, JPanel panel, int inRow, int maxColumns) {

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = inRow;
      // A gridwidth this large makes the separator span every column of the row.
      c.gridwidth = 999; // span the whole row
      c.anchor = GridBagConstraints.CENTER; 
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(2, 2, 2, 2);
      c.weighty = 1.0;

      spanel = new SeparatorPanel();
      spanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));     
      spanel.color = getTagColor(":color:", SystemColor.windowText);
      // The preferred height leaves 4 pixels above the line weight. With Dual it uses the weight
      // after it was multiplied by 4.
      spanel.setPreferredSize(new Dimension(30,weight+4));  
      panel.add(spanel, c);
      return 1;
    }

    @Override
    public int getColumns() { return 1; }

    /**
     * Matches the style name without regard to case; an unknown name falls back to Solid.
     */
    private SeparatorLineStyle getStyle(String s) { 
      for(SeparatorLineStyle sls:SeparatorLineStyle.values()) {
        if(sls.name().equalsIgnoreCase(s)) return sls;        
      }
      return SeparatorLineStyle.Solid;
    }

    /** Parameters: weight, percent, style */
    @Override
    protected void parseParamsList(List<String> paramsList) { 
      // The first parameter must hold at least a weight and a percent separated by spaces, or the
      // defaults (2, 100, Solid) stay. Weight is clamped to 1..10 and percent to 5..100. Sunken
      // and Raised then force weight 2, and Dual multiplies it by 4, so "3 80 dual" gives weight
      // 12.
      if(paramsList.size()==0) return;
      String[] ss = paramsList.get(0).trim().split("[ ]+");
      if(ss.length < 2) return;
      
      weight = (int)StringUtil.parseDoubleEE(ss[0]);
      if(weight<1) weight=1;
      if(weight>10) weight=10;
      percent = (int)StringUtil.parseDoubleEE(ss[1]);
      if(percent<5) percent=5;
      if(percent>100) percent=100;
      if(ss.length>=3) style = getStyle(ss[2]);
      if(style==SeparatorLineStyle.Sunken || style==SeparatorLineStyle.Raised) weight=2;
      if(style==SeparatorLineStyle.Dual) weight*=4;
    }

  }
  
  
}
