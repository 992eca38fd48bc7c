/*
 * Shows always-on-top slider windows. Each one drives one adjustable parameter chosen from a
 * filtered combo box, with fields for min, max and an optional command. Every open window is kept
 * in the static popupList, and its order gives the 1-based numbers used by getPopup, setParams,
 * closePopup and generateScript. On the Swing thread, field edits run setupSelected, setupRange
 * and setTicks, which rebuild sliderEntries, the value behind each slider position; the inSetup
 * counter stops those rebuilds from being taken as user input. Slider moves put the chosen value
 * on a small queue, and a daemon thread per window drains it, calling setParam and reading the
 * result back for the title.
 */
package dk.talrozo.main;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.util.CharacterEscapes;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Popup for adjusting a parameter by moving a slider from settable min and max
 * Parameter is chosen from combobox.
 */

public class PopupParamAdjuster extends PopupBase implements ActionListener, ChangeListener {
  /**
   * Shared by all windows: a window adds itself in init and is removed when closed or hidden, and
   * its index in this list is its 1-based number minus one.
   */
  private static List<PopupParamAdjuster> popupList=new ArrayList<PopupParamAdjuster>();	///< Currently list of open popupParamAdjusters
  private JSlider slider=null;                                  ///< Slider used for adjusting the parameter
  private JComboBox<SetupFormatsAdjuster.AdjustParam> paramComboBox = null;     ///< Selector for adjustable parameter
  private JTextField minTextField=null;                        ///< Field to set or get the lowest/smallest value on the slider
  private JTextField maxTextField=null;                        ///< Field to set or get the highest/largest value on the slider
  private JTextField cmdTextField=null;                        ///< Command to use when changing values on slider
  private JLabel cmdLabel=null;                                 ///< Label for command field
  private SetupFormatsAdjuster.AdjustParam adjustParam=null;         ///< Which parameter to adjust
  /**
   * Indexed by slider position: the slider runs from 0 to length-1, so its value is used directly
   * as an index here.
   */
  private double[] sliderEntries=null;                              ///< Double values per tick mark
  /**
   * min and max are only replaced by values that pass the checks in setupRange; lastValue also
   * takes each value the update thread applies, set on the Swing thread.
   */
  private double min=0,max=0,lastValue;                                  ///< Smallest and largest value, last value may be temporary from slider
  private boolean initDone=false;                             ///< Only true when setup is completed
	private boolean popupOpen =false;							///< true while popup is open
  private boolean highres=false;                              ///< true uses more steps on the slider
  /**
   * A counter rather than a flag because setup methods call each other (setupSelected calls
   * setupRange, which calls setTicks); each one increments it and decrements it in a finally, so
   * it is back at zero when the outermost call ends.
   */
  private int inSetup=0;                                      ///< Nonzero while setting up, slider changes are then ignored
  private boolean log=false;                                  ///< If true, we use logarithmic sliderscale
  /**
   * Holds at most one slider value at a time because stateChanged drops the pending one before
   * adding; the closing handlers also put 0.0 here to wake the update thread.
   */
  private BlockingQueue<Double> queue=new ArrayBlockingQueue<Double>(5);          ///< User input is sent in a queue of temporary values

  /** Find all open popups for this page - and update them with change
   * @param page Page name
   * @param name Control name
   * @param newValue New value to display 
   */

  public static void valueChanged(String page,String name,double newValue) 
  {
    for(PopupParamAdjuster pa:popupList)
    {
      if(pa.adjustParam!=null&&pa.adjustParam.getPageName().equals(page)&&
          pa.adjustParam.getControlName().equals(name)!=false)
      {
        // Raising inSetup makes stateChanged ignore the change event fired by setValue, so a value
        // reported from outside is not sent back to the parameter.
        pa.inSetup++;
        try
        {
          pa.showTitle(newValue);
          pa.lastValue=newValue;
          // Moves to the first entry at or above the new value, e.g. entries 0, 0.5, 1.0 and value
          // 0.7 give position 2; a value above the top entry leaves the slider where it is.
          for(int i=0;i<pa.sliderEntries.length;i++)
          {
            if(pa.sliderEntries[i]>=newValue)
            {
              pa.slider.setValue(i);
              break;
            }
          }
        } finally
        {
          pa.inSetup--;
        }
      }
    }
  }

  /** Close a popup tool
   * @param no Number of tool to close, 1 is the first, negative means all
   */

  public static void closePopup(int no)
  {
    // Runs later on the Swing thread because it changes windows.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // A negative number hides every open window; n then stays negative, so no single window is
        // hidden below.
        if(no<0) {
          for(int i=popupList.size()-1;i>=0;i--)
            popupList.get(i).setVisible(false);
        }
        // Numbers are 1-based, so 2 hides list entry 1, and 0 is treated like 1; hiding fires
        // componentHidden, which removes the window from popupList.
        int n=no;
        if(n>0) n--;
        if(n>=0&&n<popupList.size())
          popupList.get(n).setVisible(false);
        }
       });
  }

  // ---------------------------------------------------------------------
  /** Select a specific device - not case sentitive
   * @param handle Device handle to search for 
   */

  public void selectDevice(String handle)
  {
    // Matches the handle case-insensitively against each listed parameter and selects the first
    // hit; if none matches, the selection and adjustParam stay as they were.
    for(int i=0;i<paramComboBox.getItemCount();i++)
    {
      String s=paramComboBox.getItemAt(i).getHandle();
      if(handle.equalsIgnoreCase(s))
      {
        paramComboBox.setSelectedIndex(i);
        adjustParam=(SetupFormatsAdjuster.AdjustParam)paramComboBox.getSelectedItem();
        setupSelected();
        return;
      }
    }
  }

 /** Open a new popup with the parameters matching a device handle
  * @param handle Device handle used to filter the parameters
  */
 
  public static PopupParamAdjuster getPopup(String handle)
  {
    // Places the window 750 pixels left of and 400 above the popups button, plus 100 pixels higher
    // for each window already open, clamped to the top of the screen; e.g. with two windows open
    // it goes 600 above the button.
    Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
    p.translate(-750, -400 + popupList.size() * -100);
    if(p.y<0) p.y=0;
    PopupParamAdjuster pa=new PopupParamAdjuster(handle);
    pa.setLocation(p);
    pa.setVisible(true);
    return pa;
  }

  /** Get popup - open a new one if there are not enough in the list 
  */

  public static PopupParamAdjuster getPopup()
  {
    // Asks for one more than are open, which always creates a new window.
    return getPopup(popupList.size()+1);
  }

  /** Get popup, but open a new one if there are not enough already
   * @param no Number of popup required, 1 is the first
   */

  public static PopupParamAdjuster getPopup(int no)
  {
    // Turns the 1-based number into an index, with 0 treated as 1; an existing window at that
    // index is returned as is.
    if(no>0) no--;
    if(no<popupList.size()) return popupList.get(no);
    // Only one new window is created even when no is several past the end of the list, and it is
    // placed the same way as in the handle-based getPopup.
    Point p = Support.paneCommand.popupsButton.getLocationOnScreen();
    p.translate(-750, -400 + popupList.size() * -100);
    if(p.y<0) p.y=0;
    PopupParamAdjuster pa=new PopupParamAdjuster();
    pa.setLocation(p);
    pa.setVisible(true);
    return pa;
  }

	/** Set just a popup's parameters 
	* @param no 1 is first open tool
	* @param name Name of adjustable parameter
	* @param min If not null, the minimum value for the slider
	* @param max If not null, the maximum value for the slider
	* @param cmd If not "", a custom command to use (# marks the value in the command)
	 */

  public static void setParams(int no,final String name,final Double min,final Double max,final String cmd)
  {
    // Deferred to the Swing thread, so the changes happen after this method returns.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // Creates a new window when number no is not open yet.
        PopupParamAdjuster pa=PopupParamAdjuster.getPopup(no);
        // Case-insensitive match on the parameter name; the first match is selected.
        for(int i=0;i<pa.paramComboBox.getItemCount();i++)
        {
          if(pa.paramComboBox.getItemAt(i).getName().equalsIgnoreCase(name))
          {
            pa.paramComboBox.setSelectedIndex(i);
            break;
          }
        }
        pa.paramComboBox.setSelectedItem(name);
        // Reads back whatever the combo box now has selected and rebuilds the fields and slider
        // for it before any range is applied.
        pa.adjustParam=(SetupFormatsAdjuster.AdjustParam)pa.paramComboBox.getSelectedItem();
        pa.setupSelected();
        // Min and max only take effect together; they are written as text and go through
        // setupRange's checks, so a value outside the parameter's bounds turns its field red
        // instead of being used.
        if(min!=null&&max!=null)
        {
          pa.minTextField.setText(StringUtil.formatDoubleEE(min));
          pa.maxTextField.setText(StringUtil.formatDoubleEE(max));
          pa.setupRange();
        }
        // A null or empty cmd leaves the current command text unchanged.
        if(cmd!=null&&cmd.length()>0)
        {
          pa.cmdTextField.setText(cmd);
          pa.setupCmd();
        }
      }
    });
  }

  // ---------------------------------------------------------------------
  /** Constructor, list all with no default */

  private PopupParamAdjuster()
  {
    // init runs first because filterParams needs the combo box that init builds.
    init();
    filterParams("*");
  }

  // ---------------------------------------------------------------------
  /** Constructor, with a default selected that matches the most - we remove params only matching a prefix
   * @param defaultHandle Default selected, defaults to all
   */

  private PopupParamAdjuster(String defaultHandle)
  {
    init();
    // The filter string is passed through CharacterEscapes.forSimpleSearch in filterParams before
    // it is matched against parameter names.
    filterParams("!("+defaultHandle+" .*)|(SCPI.*"+defaultHandle+")|("+defaultHandle+")");
  }

  // ---------------------------------------------------------------------
  /** Setup */

  private void init()
  {
    popupList.add(this);
    // Only the first open window keeps saving its location; later ones call disableSaveLocation.
    if(popupList.size()>1) disableSaveLocation();
    this.addWindowListener(new WindowAdapter()
    {
      public void windowClosed(WindowEvent e)
      {
        // Removing the window, clearing popupOpen and putting 0.0 on the queue lets the update
        // thread's blocked take return and its loop end; that 0.0 is skipped because popupOpen is
        // already false.
        popupList.remove(PopupParamAdjuster.this);
        popupOpen=false;
        try
          { queue.put(0.0); } catch(InterruptedException e2) {}
      }
      
      public void windowActivated(WindowEvent event)
      {
        if(slider!=null)
        {
          // Gives the slider keyboard focus whenever the window is activated.
          slider.requestFocusInWindow();
          slider.requestFocus();
        }
      }
    });
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentHidden(ComponentEvent e)
      {
        // Hiding, as closePopup and closeAll do, ends the window the same way closing does.
        popupList.remove(PopupParamAdjuster.this);
        popupOpen=false;
        try
          { queue.put(0.0); } catch(InterruptedException e2) {}
      }
    });
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentResized(ComponentEvent event)
      {
        // The number of slider steps depends on the window width, so the table is rebuilt on every
        // resize.
        setTicks();
      }
    });
    this.setAlwaysOnTop(true);
    showTitle(null);
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    definePopupName("ParamAdjuster",true);
    setMinimumSize(new Dimension(500,120));
    setPreferredSize(new Dimension(700,120));
    this.add(generatePanel());
    this.pack();
    // popupOpen must be true before the thread starts, or its loop exits at once; initDone must be
    // true before the action below, since the setup methods return early until then.
    popupOpen=true;
    initDone=true;
    new UpdateThread();
    // Loads whatever the combo box holds; it is still empty here, so the constructor's
    // filterParams call fills it and runs the setup again.
    actionPerformed(new ActionEvent(paramComboBox,0,"param"));
  }

  /**
   * Synchronized on the class; each window is taken off the list and marked closed before it is
   * hidden, so the later componentHidden removal finds nothing to remove.
   */
  public static synchronized void closeAll()
  {
    while(popupList.size()>0)
    {
      PopupParamAdjuster pa=popupList.get(0);
      popupList.remove(0);
      pa.popupOpen=false;
      if(pa.isVisible()) pa.setVisible(false);
    }
  }

  // ---------------------------------------------------------------------
  /** Setup based on adjusterparams */

  private void setupSelected()
  {
    try
    {
      // inSetup is raised inside the try so the finally undoes it even on the early returns below.
      inSetup++;
      if(initDone==false) return;
      if(adjustParam==null)
      {
        // With no parameter selected, every input except the combo box is disabled.
        minTextField.setEnabled(false);
        maxTextField.setEnabled(false);
        cmdLabel.setEnabled(false);
        cmdTextField.setEnabled(false);
        slider.setEnabled(false);
        return;
      }
      minTextField.setEnabled(true);
      maxTextField.setEnabled(true);
      // Bounds below -1e10 or above 1e10 are shown as 0 and 10, which gives a usable default span
      // for parameters without practical limits.
      minTextField.setText(StringUtil.formatDoubleEE(adjustParam.getMin()<-1e10?0:adjustParam.getMin(),false));
      maxTextField.setText(StringUtil.formatDoubleEE(adjustParam.getMax()>1e10?10:adjustParam.getMax(),false));
      // lastValue is reset so the slider starts at the new min, unless setTicks finds a current
      // value reported by the parameter.
      lastValue=0;
      setupRange();
      setTicks();
      setupCmd();
    }
    finally
    {
      inSetup--;
    }
  }

  /** Setup range after changes */

  private void setupRange()
  {
    // Checks min first, then checks max against the min just accepted; a rejected field turns red
    // and the old value stays in use.
    if(initDone==false) return;
    try
    {
      inSetup++;
      try
      {
        double v=StringUtil.parseDoubleEE(minTextField.getText());
        // Integer parameters are rounded to the nearest whole number, e.g. 2.6 becomes 3.
        if(adjustParam.isInt()) v=Math.rint(v);
        if(Double.isNaN(v)||Double.isInfinite(v)||v<adjustParam.getMin()||v>adjustParam.getMax())
          minTextField.setBackground(Support.colorScheme.errorBackground);
        else
        {
          minTextField.setBackground(Support.colorScheme.textBackground);
          min=v;
        }
      } catch(Exception e)
      {
        minTextField.setBackground(Support.colorScheme.errorBackground);
      }

      try
      {
        double v=StringUtil.parseDoubleEE(maxTextField.getText());
        if(adjustParam.isInt()) v=Math.rint(v);
        // Max must be strictly above min, so with parameter bounds 0..30, a min of 5 and a max of
        // 5 leave max at its previous value.
        if(Double.isNaN(v)||Double.isInfinite(v)||v<=min||v>adjustParam.getMax())
          maxTextField.setBackground(Support.colorScheme.errorBackground);
        else
        {
          maxTextField.setBackground(Support.colorScheme.textBackground);
          max=v;
        }
      } catch(Exception e)
      {
        maxTextField.setBackground(Support.colorScheme.errorBackground);
      }
      
      // Ticks are rebuilt whether or not either field was accepted.
      setTicks();
    }
    finally
    {
      inSetup--;
    }
  }

  /** Setup range from menu
   * Range can be in absolute numbers or relative to the slider value added to it
   * If in percent we multiply the last value with the percent. Range 30 +/- 30%, min=21, max=39  
   * @param range Absolute - w, x or w,x (or separated with ;), we always set lowest to be negative - we always set smallest to lowest number, to keep value in range
   * Value followed by a % will me in percent of last value
   */
  
  private void setupRange(String range)
  {
    boolean usePct=false;
    double rLow,rHigh; // Range as high and low, we allow reversed range but fix it again
    // "full" uses the parameter's own bounds, falling back to 0..10 when either bound lies beyond
    // ±1e10.
    if(range.trim().equalsIgnoreCase("full"))
    {
      min=adjustParam.getMin();
      max=adjustParam.getMax();
      if(min<-1e10||max>1e10)
      {
        min=0;
        max=10;
      }
    } else
    {
      if(range.contains("%"))
      {
        usePct=true;
        range=range.replace("%","");
      }
      // Splits on commas, semicolons or spaces: one number gives a symmetric range, two give
      // separate lower and upper offsets with their signs ignored, and any other count returns
      // without change.
      String[] r=range.trim().split("[,; ]+");
      switch(r.length)
      {
        case 1: rLow=-Math.abs(StringUtil.parseDoubleEE(r[0])); rHigh=Math.abs(rLow); break;
        case 2: rLow=-Math.abs(StringUtil.parseDoubleEE(r[0])); rHigh=Math.abs(StringUtil.parseDoubleEE(r[1])); break;
        default: return;
      }
      // Example: lastValue 20 and "2,5%" give rLow -2 and rHigh 5, so min 19.6 and max 21; without
      // the % the same numbers give 18 and 25.
      if(usePct)
      {
        min=lastValue*(1+rLow/100.0);
        max=lastValue*(1+rHigh/100.0);
      } else
      {
        min=lastValue+rLow;
        max=lastValue+rHigh;
      }
      if(min>max) { double t=min; min=max; max=t; }
      // Keep min and max within the limits of the parameter
      if(min<adjustParam.getMin()) min=adjustParam.getMin();
      if(max>adjustParam.getMax()) max=adjustParam.getMax();
    }
    // The computed values are written back as text and passed through setupRange, so the usual
    // checks and the tick rebuild apply.
    minTextField.setText(StringUtil.formatDoubleEE(min,false,5));
    maxTextField.setText(StringUtil.formatDoubleEE(max,false,5));
    setupRange();
  }

  private void setupCmd()
  {
    if(initDone==false) return;
    try
    {
      inSetup++;
      // Only parameters that use a custom command enable the command field; its trimmed text is
      // stored on the parameter, and the slider stays disabled until there is a command.
      if(adjustParam.useCustomCommand())
      {
        adjustParam.setCmd(cmdTextField.getText().trim());
        slider.setEnabled(adjustParam.useCustomCommand()&&adjustParam.getCmd().length()==0?false:true);
        cmdLabel.setEnabled(true);
        cmdTextField.setEnabled(true);
      } else
      {
        cmdLabel.setEnabled(false);
        cmdTextField.setEnabled(false);
        slider.setEnabled(true);
      }
    }
    finally
    {
      inSetup--;
    }
  }

  /** Define tickmarks on slider based on current parameter max and min values.
   * If min>0 and max/min>999 we define a logarithmic scale. The number of steps depends on the window width, high resolution uses more steps.
   */
  
  private void setTicks()
  {
    if(initDone==false) return;
    try
    {
      inSetup++;
      // lastValue is raised to min so that pos below points inside the new range.
      if(lastValue<min) lastValue=min;
      // Example: an inner width of 684 gives 684/100*25+1 = 151 entries (slider 0..150), and high
      // resolution gives 684/25*25+1 = 676; the integer division keeps the step count a multiple
      // of 25.
      int w=this.getSize().width-this.getInsets().left-this.getInsets().right;
      int range=w/100*25+1;
      if(highres==true) range=w/25*25+1;
      slider.setMinimum(0);
      slider.setMaximum(range-1);
      int pos=0;
      sliderEntries=new double[range];
      // With 151 entries the default major spacing is 30 and the minor spacing 6.
      int majorSpacing=(range-1)/5; // Default when numbers are not suitable for division
      int minorSpacing=majorSpacing/5;
      log=min>0&&max/min>999;
      if(log) // Logarithmic scale
      {
        // Example: min 1 and max 10000 give decades = log10(9999), about 4.0, a near whole number
        // from 3 to 5, so major ticks fall every 150/4 = 37 positions with no minor ticks.
        double decades=Math.log10((max-min)/min);
        if(Math.abs(decades-Math.rint(decades))<0.01&&(Math.rint(decades)>=3&&Math.rint(decades)<=5)) // Full ticks ?
        {
          majorSpacing=(range-1)/(int)Math.rint(decades);
          minorSpacing=0;
        }
        for(int i=0;i<range;i++)
        {
          // Each step multiplies by the same factor, so entry 0 is min and the last entry is max,
          // up to rounding.
          sliderEntries[i]=min*Math.pow(Math.pow(max/min,1.0/(range-1)),i);
          if(sliderEntries[i]<=lastValue) pos=i;
        }
      } else
      {
        for(int i=0;i<range;i++)
        {
          // Evenly spaced from min at position 0 to max at the last position; pos ends as the last
          // position not above lastValue.
          sliderEntries[i]=(max-min)*i/(range-1)+min;
          if(sliderEntries[i]<=lastValue) pos=i;
        }
      }

      slider.setMajorTickSpacing(majorSpacing);
      slider.setMinorTickSpacing(minorSpacing);
      Hashtable<Integer, JLabel> labelTable=new Hashtable<Integer, JLabel>();
      // Labels go on every major tick short of the last span, and the last position always gets
      // its own; e.g. with 151 entries and spacing 30 they sit at 0, 30, 60, 90, 120 and 150. Log
      // scales show 3 digits, linear ones 5.
      for(int i=0;i<range-majorSpacing;i+=majorSpacing) labelTable.put(new Integer (i), new JLabel(StringUtil.formatDoubleEE(sliderEntries[i],false,log?3:5)));
      labelTable.put(new Integer (range-1),new JLabel(StringUtil.formatDoubleEE(sliderEntries[range-1],false,log?3:5)));
      slider.setLabelTable(labelTable);
      // A value reported by the parameter takes precedence over lastValue, and the slider moves to
      // the first entry at or above it; if that value is above max, the slider and title are left
      // unchanged.
      Double vv=adjustParam==null?null:adjustParam.getParam();
      if(vv!=null) // Set incomming value
      {
        for(int i=0;i<sliderEntries.length;i++)
        {
          if(sliderEntries[i]>=vv)
          {
            slider.setValue(i);
            showTitle(vv);
            lastValue=vv;
            break;
          }
        }
      } else
      {
        slider.setValue(pos);
        showTitle(null);
      }
    }
    finally
    {
      inSetup--;
    }
  }

  private void showTitle(Double value)
  {
    // The unit is appended to both forms of the title, so it is looked up even when it is empty.
    String u=adjustParam!=null?adjustParam.getUnit():""; // We need the unit even when empty
    if(value==null)
      setTitle("Param adjuster         ----- "+u);
    else
    {
      // Log scales show 4 digits and linear ones 6; the trimmed text is also stored as the
      // parameter's setup field.
      String s=StringUtil.formatDoubleEE(value,true,log?4:6);
      setTitle("Param adjuster         "+s+u);
      adjustParam.setSetupField(s.trim());
    }
  }

  /** Generate panel with all component in it
   * @return Completed panel */

  private JPanel generatePanel()
  {
    // Row 0 holds the slider spanning all columns; row 1 holds the parameter combo and the Min,
    // Max and Cmd labels and fields, with spare width going to the combo and the command field by
    // weightx.
    JPanel panel=new FontAdjust.FontPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c=new GridBagConstraints(); // Collector
    c.gridx=0;
    c.gridy=0;
    c.gridwidth=100;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.CENTER;
    c.weightx=5;
    c.insets=new Insets(2,5,2,5);
    slider=new FontAdjust.FontSlider(JSlider.HORIZONTAL);
    slider.setMinimum(0);
    slider.setMaximum(100);
    slider.setPaintTicks(true);
    slider.setPaintLabels(true);
    slider.setMinimumSize(new Dimension(200,50));
    slider.addChangeListener(this);
    slider.setToolTipText("Slide to adjust parameter, if min>0 && max/min>999 the scale will be logarithmic");
    panel.add(slider,c);

    // Parameter select

    c=new GridBagConstraints();
    c.gridx=0;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.WEST;
    c.insets=new Insets(2,5,2,5);
    c.weightx=5;
    paramComboBox=new FontAdjust.FontComboBox<SetupFormatsAdjuster.AdjustParam>();
    paramComboBox.setMinimumSize(new Dimension(150,20));
    paramComboBox.addActionListener(this);
    paramComboBox.setActionCommand("param");
    paramComboBox.setMaximumRowCount(30);
    paramComboBox.setToolTipText("Select parameter to adjust (Not all listed may be valid at the current time)");
    panel.add(paramComboBox,c);

    c=new GridBagConstraints();
    c.gridx=1;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.EAST;
    c.insets=new Insets(2,5,2,5);
    panel.add(new FontAdjust.FontLabel("Min:"),c);

    c=new GridBagConstraints();
    c.gridx=2;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.WEST;
    c.insets=new Insets(2,5,2,5);
    minTextField=new FontAdjust.FontTextField(6);
    minTextField.setMinimumSize(new Dimension(50,20));
    minTextField.addActionListener(this);
    minTextField.setActionCommand("min");
    minTextField.setToolTipText("Minimum value on slider");
    // Leaving the field applies it as Enter does, by sending the same action command; the max and
    // command fields below work the same way.
    minTextField.addFocusListener(new FocusListener()
    {
      @Override
      public void focusGained(FocusEvent event)
      {
        minTextField.selectAll();
      }

      @Override
      public void focusLost(FocusEvent event)
      {
        actionPerformed(new ActionEvent(minTextField,0,"min"));
      }
    });
    panel.add(minTextField,c);
    
    c=new GridBagConstraints();
    c.gridx=3;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.EAST;
    c.insets=new Insets(2,5,2,5);
    panel.add(new FontAdjust.FontLabel("Max:"),c);

    c=new GridBagConstraints();
    c.gridx=4;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.WEST;
    c.insets=new Insets(2,5,2,5);
    maxTextField=new FontAdjust.FontTextField(6);
    maxTextField.setMinimumSize(new Dimension(50,20));
    maxTextField.addActionListener(this);
    maxTextField.setActionCommand("max");
    maxTextField.setToolTipText("Maximum value on slider");
    maxTextField.addFocusListener(new FocusListener()
    {
      @Override
      public void focusGained(FocusEvent event)
      {
        maxTextField.selectAll();
      }

      @Override
      public void focusLost(FocusEvent event)
      {
        actionPerformed(new ActionEvent(maxTextField,0,"max"));
      }
    });
    panel.add(maxTextField,c);

    c=new GridBagConstraints();
    c.gridx=5;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.EAST;
    c.insets=new Insets(2,5,2,5);
    cmdLabel=new FontAdjust.FontLabel("Cmd:");
    panel.add(cmdLabel,c);

    c=new GridBagConstraints();
    c.gridx=6;
    c.gridy=1;
    c.fill=GridBagConstraints.HORIZONTAL;
    c.anchor=GridBagConstraints.WEST;
    c.insets=new Insets(2,5,2,5);
    c.weightx=2;
    cmdTextField=new FontAdjust.FontTextField(20);
    cmdTextField.setMinimumSize(new Dimension(100,20));
    cmdTextField.addActionListener(this);
    cmdTextField.setActionCommand("cmd");
    cmdTextField.setToolTipText("SCPI command to set value, a # will be replaced with selected value on the slider");
    cmdTextField.addFocusListener(new FocusListener()
    {
      @Override
      public void focusGained(FocusEvent event)
      {
        cmdTextField.selectAll();
      }

      @Override
      public void focusLost(FocusEvent event)
      {
        actionPerformed(new ActionEvent(cmdTextField,0,"cmd"));
      }
    });
    panel.add(cmdTextField,c);

    // Each item's action command is "Menu: " followed by the range text, which actionPerformed
    // passes on to setupRange(String).
    JPopupMenu popupMenu=new JPopupMenu();
    JMenuItem mi=new FontAdjust.FontMenuItem("-1% .. +1%");
    mi.setActionCommand("Menu: 1%");
    mi.addActionListener(this);
    popupMenu.add(mi);
    mi=new FontAdjust.FontMenuItem("-2% .. +2%");
    mi.setActionCommand("Menu: 2%");
    mi.addActionListener(this);
    popupMenu.add(mi);
    mi=new FontAdjust.FontMenuItem("-5% .. +5%");
    mi.setActionCommand("Menu: 5%");
    mi.addActionListener(this);
    popupMenu.add(mi);
    mi=new FontAdjust.FontMenuItem("-10% .. +10%");
    mi.setActionCommand("Menu: 10%");
    mi.addActionListener(this);
    popupMenu.add(mi);
    mi=new FontAdjust.FontMenuItem("-20% .. +20%");
    mi.setActionCommand("Menu: 20%");
    mi.addActionListener(this);
    popupMenu.add(mi);
    mi=new FontAdjust.FontMenuItem("Full range");
    mi.setActionCommand("Menu: full");
    mi.addActionListener(this);
    popupMenu.add(mi);
    // The High res. check box keeps its own selected state, which actionPerformed reads back.
    mi=new FontAdjust.FontCheckBoxMenuItem("High res.");
    mi.setActionCommand("HighRes");
    mi.addActionListener(this);
    popupMenu.add(mi);
    
    panel.setComponentPopupMenu(popupMenu);
    // Child components inherit the panel's popup menu, so a right-click anywhere in the window
    // opens it.
    slider.setInheritsPopupMenu(true);
    paramComboBox.setInheritsPopupMenu(true);
    minTextField.setInheritsPopupMenu(true);
    maxTextField.setInheritsPopupMenu(true);
    cmdTextField.setInheritsPopupMenu(true);
    
    return panel;
  }

  /** Filter parameters based on a name
   * @param filter Filter for the parameter names
   */

  private void filterParams(String filter)
  {
    // Rebuilds the list from every adjustable parameter name that matches the converted filter;
    // the combo box is enabled only when there is more than one choice.
    paramComboBox.removeAllItems();
    filter=CharacterEscapes.forSimpleSearch(filter);
    for(String p:SetupFormatsAdjuster.listAdjustableParamsNames(true))
      if(p.matches(filter))
        paramComboBox.addItem(SetupFormatsAdjuster.getAdjustParam(p));
    paramComboBox.setEnabled(paramComboBox.getItemCount()>1);
    paramComboBox.setSelectedItem(0);
    // adjustParam becomes whatever the combo box reports as selected, which is null when nothing
    // matched, and then the inputs are disabled.
    adjustParam=(SetupFormatsAdjuster.AdjustParam)paramComboBox.getSelectedItem();
    setupSelected();
  }

  // ---------------------------------------------------------------------
  /** User clicked some action
   * @param event Action */

  public void actionPerformed(ActionEvent event)
  {
    if(event.getActionCommand().equalsIgnoreCase("cmd"))
    {
      setupCmd();
    } else if(event.getActionCommand().equalsIgnoreCase("min"))
    {
      // Min and max share one handler because setupRange validates both fields together.
      setupRange();
    } else if(event.getActionCommand().equalsIgnoreCase("max"))
    {
      setupRange();
    } else if(event.getActionCommand().equalsIgnoreCase("param"))
    {
      adjustParam=(SetupFormatsAdjuster.AdjustParam)paramComboBox.getSelectedItem();
      setupSelected();
    } else if(event.getActionCommand().equalsIgnoreCase("HighRes"))
    {
      // The source is the check box menu item built in generatePanel.
      highres=((JCheckBoxMenuItem)event.getSource()).isSelected();
      setTicks();
    } else if(event.getActionCommand().startsWith("Menu:"))
    {
      // substring(6) drops the "Menu: " prefix, e.g. "Menu: 5%" becomes "5%".
      setupRange(event.getActionCommand().substring(6));
    }
  }

  // ---------------------------------------------------------------------

  /** User interaction with slider - queue the slider position for adjustment to the parameter. If we are in setup, we ignore changes.
   * @param event Description of change. */

  public void stateChanged(ChangeEvent event)
  {
    // Changes made by setup code or by valueChanged are ignored, so only user moves reach the
    // parameter.
    if(inSetup!=0) return;
    int i=slider.getValue();  // This is a value that can be used as direct index into the array
    if(sliderEntries==null) return; // Slider not set up yet
    // Any value the update thread has not yet taken is dropped, so a fast drag sends only the
    // newest position.
    if(queue.size()>0) queue.poll();
    queue.add(sliderEntries[i]);
  }

  // ---------------------------------------------------------------------
  /** Thread that uses queue to make changes to the parameter. */

  private class UpdateThread extends Thread
  {
    /** Constructor */

    UpdateThread()
    {
      // A daemon, so it never keeps the program running; each window starts its own from init.
      setName("ParamAdjusterUpdater");
      setDaemon(true);
      start();
    }

    /** Run and process entries on queue */

    public void run()
    {
      while(popupOpen!=false)
      {
        // Any exception is swallowed, so one failed setParam does not end the thread.
        try
        {
          // Blocks until a slider value or the closing 0.0 arrives; the loop condition is checked
          // again after each value.
          Double v=queue.take();
          if(adjustParam==null||Double.isNaN(v)||Double.isInfinite(v)||popupOpen==false) continue;  // Trivial
          adjustParam.setParam(v);  // Might take some times
          Double vv=null;
          // The parameter is read back only when no newer value is waiting, so once a drag settles
          // the title shows the parameter's own value, and until then the requested value; the
          // title is set on the Swing thread.
          if(queue.size()==0) vv=adjustParam.getParam(); // If empty of queue we read value
          final Double shown=vv!=null?vv:v;
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              lastValue=shown;
              showTitle(shown);
            }
          });
        } catch(Exception e) {}
      }
    }
  }

   /** Generate script based on all active popups, so they can be restored
    * @return List of commands required to restore popup state */

   public static List<String> generateScript()
   {
     // For each open window, emits a show command with its location and, when a parameter is
     // selected, a #SetParamAdjuster line
     // with its 1-based number, quoted name, min, max and, only when set, the quoted command, in
     // the same order as setParams takes its arguments.
     List<String> list=new ArrayList<String>();
     int n=1;
     for(PopupParamAdjuster pa:popupList)
     {
       list.add("#ShowPopupSystem ParamAdjuster "+pa.generateLocationParams());
       if(pa.adjustParam!=null)
         list.add("#SetParamAdjuster "+n+" \""+pa.adjustParam.getName()+"\" "+StringUtil.formatDoubleEE(pa.min,false)+" "+StringUtil.formatDoubleEE(pa.max,false)+
             (pa.adjustParam.getCmd().length()>0?" \""+pa.adjustParam.getCmd()+"\"":""));
       n++;
     }
    return list;
   }

   /** Align all param adjustmers on the grid
    * @param pixels Grid to align to
    */

   public static void alignGridAll(int pixels)
   {
     // Snaps every open window to a grid of the given pixel size.
     for(PopupParamAdjuster pa:popupList)
       pa.alignGrid(pixels);
   }
}
