/*
 * Plots the recent history of one selected channel as a scrolling time chart, with time shown as a
 * negative offset from now. update() is called repeatedly: it reads the channel, thins the stored
 * points so their count stays proportional to the panel width, trims points outside the chosen
 * time window, and rebuilds the dataset. The time window is set from script parameters
 * (setParams), from the popup menu (actionPerformed) or by reset, and all of these communicate
 * with update() through scaleTime, timeUnit and requestDisplayUpdate. generateScriptCmd writes the
 * current channel, time window and value range back out as a script command.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;

public class ChartingPanel extends BasicChartPanel implements ActionListener
{
   public static String panelName = "Charting";

   /**
    * Labels for the time-scale menu, parsed by setTimeScale(String); the first entry, "Auto", is
    * the default and is never written out by generateScriptCmd.
    */
   private static final String[] TimeScales = {"Auto", "1m", "5m", "15m", "1h", "3h", "10h"};
   
   /**
    * One stored reading, with time in seconds since the epoch as computed in update().
    */
   private class SeriesPoint
   {
      double time;
      double value;
      
      public SeriesPoint(double time, double value)
      {
         this.time = time;
         this.value = value;
      }
   }
   
   private DefaultXYDataset dataset = null;
   private String channel = null;
   
   private List<SeriesPoint> currentSeries = new ArrayList<SeriesPoint>();
   /**
    * Only every divFactor-th valid reading is stored; divCount counts the readings since the last
    * stored one, and divFactor doubles each time the series is thinned.
    */
   private int divFactor = 1;
   private int divCount = 0;

   private String selectedTimeScale = TimeScales[0];
   /**
    * Zero means auto: the time axis auto-ranges and no points are trimmed by age.
    */
   private int scaleTime = 0;  // in seconds
   /**
    * Suffix shown on the time-axis labels: blank for seconds, 'm' or 'h' otherwise, chosen in
    * update() together with the divisor applied to the x values.
    */
   private char timeUnit = ' ';
   
   public ChartingPanel()
   {
      super(ChartType.XY);
      
      dataset = new DefaultXYDataset();
      Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
      nf.setMaximumFractionDigits(1);
      ((NumberAxis)freeChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(nf);
      nf.setSIFormat(true);
      ((NumberAxis)freeChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(new MyTimeFormat());
      // Every point in the plot gets the channel name as its tooltip, or an empty string when no
      // channel is chosen.
      freeChart.getXYPlot().getRenderer().setDefaultToolTipGenerator(new XYToolTipGenerator()
      {
         @Override
         public String generateToolTip(XYDataset series, int item, int index)
         {
            return channel == null ? "" : channel;
         }
      });
      
      XYPlot plot = freeChart.getXYPlot();
      plot.setDataset(dataset);
      // Draws a yellow horizontal line at value 0 that spans any realistic time range.
      plot.addAnnotation(new XYLineAnnotation(-1e10, 0, 1e10, 0, new BasicStroke(1.0f), Color.yellow));
      ((NumberAxis)plot.getRangeAxis()).setAutoRangeIncludesZero(false);
      displayLayout(true);
   }

   public String getPanelName()
   {
      return panelName;
   }
   
   @Override
   public ParamsSet getParamsSet()
   {
      ParamsSet ps = super.getParamsSet();
      // "time" is the window length in seconds and "value" is a fixed value-axis range; exactly
      // one channel name is expected.
      ps.addParams(new String[]{"time", "value"});
      ps.nChannels = 1;
      return ps;
   }

   @Override
   public void setParams(ParamsSet paramsSet)
   {
      super.setParams(paramsSet);
      channel = paramsSet.channels.get(0);

      Double t;
      
      t = paramsSet.getTime("time");
      // A missing time parameter leaves the current time scale unchanged.
      if (t != null)
         setTimeScale((int)(double)t);
      setRange(freeChart.getXYPlot().getRangeAxis(), paramsSet.getString("value"));
      
      setToolTipText(channel);
      chartPanel.setToolTipText(channel);
      nameLabel.setText(channel == null ? "--empty--" : channel);
      displayLayout(includeName);
      
      freeChart.getXYPlot().getDomainAxis().setVisible(includeScales);
      freeChart.getXYPlot().getRangeAxis().setVisible(includeScales);
   }
   
   /**
    * Formats time-axis ticks with '.' as decimal separator and no grouping, and appends the
    * current timeUnit, so a tick at -5 in minute mode reads "-5m".
    */
   public class MyTimeFormat extends DecimalFormat
   {
      // Instead of customizing all of DecimalFormat just handstitch something together.
      DecimalFormat df = new DecimalFormat("##0.0;-##0.0");
      boolean siFormat = false;
      boolean eFormat = false;
      public MyTimeFormat()
      {
         df.setGroupingUsed(false);
         super.setGroupingUsed(false);
         
         DecimalFormatSymbols dfs = new DecimalFormatSymbols();
         dfs.setDecimalSeparator('.');
         df.setDecimalFormatSymbols(dfs);
         super.setDecimalFormatSymbols(dfs);
      }
      
      public StringBuffer format(double number, StringBuffer sbuf, FieldPosition pos) 
      {
         super.format(number, sbuf, pos);
         if (timeUnit != ' ')
            sbuf.append(timeUnit);
         return sbuf;
      }
   }

   @Override
   public void update()
   {
      // While the panel is hidden no readings are stored, so the chart has a gap for that period.
      if (!isVisible())
         return;
      
      double t = System.currentTimeMillis() / 1000.0;
      
      if (channel != null)
      {
         double v = readValue(channel);
         if (!Double.isNaN(v))
         {
            divCount++;
            if (divCount >= divFactor)
            {
               currentSeries.add(new SeriesPoint(t, v));
               divCount = 0;
               // With a panel 200 pixels wide the limit is 800 points. The 801st point triggers
               // thinning: indices 0, 2, …, 798 are kept (400 points), and from then on only every
               // second reading is stored.
               if (currentSeries.size() > getWidth() * 4)
               {   // There are way too many points to show (not that many screen pixels)
                  // So double the divider and get rid of half of the data points.
                  divFactor *= 2;
                  List<SeriesPoint> s = new ArrayList<SeriesPoint>();
                  for (int i = 0; i < currentSeries.size() / 2; i++)
                     s.add(currentSeries.get(i * 2));
                  currentSeries = s;
               }
               requestDisplayUpdate = true;
            }
         }
      }
      
      if (requestDisplayUpdate)
      {
         // Update data display
         sizeChartPanel();
         double[][] series;
         
         int tt = scaleTime;
         // In auto mode the span used to pick the unit is the age of the oldest stored point.
         if (scaleTime == 0 && currentSeries.size() > 0)
            tt = Math.max((int)(t - currentSeries.get(0).time), scaleTime);
         double f = 1;
         // Spans under 310 s are shown in seconds, under 7220 s in minutes (f=60), and longer
         // spans in hours (f=3600). For example, the "15m" scale (900 s) gives minutes with an
         // axis from -15 to 0.
         if (tt < 60 * 5 + 10)
         {
            timeUnit = ' ';  // s
         }
         else if (tt < 3600 * 2 + 20)
         {
            timeUnit = 'm';
            f = 60;
         }
         else
         {
            timeUnit = 'h';
            f = 3600;
         }
         
         // Drops points more than 10 s older than the window; with scaleTime 300, a point taken
         // 311 s ago is removed.
         while (scaleTime > 0 && currentSeries.size() > 0 && currentSeries.get(0).time - t < -scaleTime - 10)
            currentSeries.remove(0);
         
         series = new double[2][currentSeries.size()];
         for (int i = 0; i < currentSeries.size(); i++)
         {
            SeriesPoint sp = currentSeries.get(i);
            // x is the age of the point as a negative number, divided into the display unit, so
            // the newest point sits near 0.
            series[0][i] = (sp.time - t) / f;
            series[1][i] = sp.value;
         }
         if (scaleTime > 0)
            freeChart.getXYPlot().getDomainAxis().setRange(-scaleTime / f, 0);
         // DefaultXYDataset replaces an existing series that has the same key, so each refresh
         // overwrites the single "data" series.
         dataset.addSeries("data", series);
      }
      requestDisplayUpdate = false;
   }

   @Override
   protected void popupMenuAdjust()
   {
      JMenuItem mi = null;
      JMenu menu = null;
      
      selectMenu("Select channel", "C:", channel, InterfaceThreads.listChannels(true, "*"), '.', this);

      // The value-scale submenu is offered only when more than two points exist, and its bounds
      // are the min and max of the stored values.
      if (currentSeries.size() > 2)
      {   // Scaling of output
         menu = new FontAdjust.FontMenu("Value scale");
         popupMenu.add(menu);
         
         double min = Double.MAX_VALUE;
         double max = -Double.MAX_VALUE;
         for (SeriesPoint sp : currentSeries)
         {
            if (sp.value > max) 
               max = sp.value;
            if (sp.value < min) 
               min = sp.value;
         }
         addValueRangeMenu(menu, freeChart.getXYPlot().getRangeAxis(), min, max);
      }
      
      menu = new FontAdjust.FontMenu("Time scale");
      popupMenu.add(menu);
      for (String t : TimeScales)
      {
         mi = new FontAdjust.FontRadioButtonMenuItem(t);
         if (selectedTimeScale.equals(t))
            mi.setSelected(true);
         // The "TS:" prefix routes the choice back through actionPerformed into
         // setTimeScale(String).
         mi.setActionCommand("TS:" + t);
         mi.addActionListener(this);
         menu.add(mi);
      }
      
      addBasicPopupMenu();
   }
   
   @Override
   protected boolean supportReset()
   {
      return true;
   }
   
   @Override
   public void reset()
   {
      // Clears the stored history and stops thinning, so collection starts again at full rate.
      currentSeries.clear();
      divFactor = 1;
      requestDisplayUpdate = true;
   }
   
   private void setTimeScale(int v)
   {
      ValueAxis domain = freeChart.getXYPlot().getDomainAxis();

      if (v == 0)
      {
         domain.setAutoRange(true);
         scaleTime = 0;
         selectedTimeScale = "Auto";
      }
      else
      {
         domain.setAutoRange(false);
         scaleTime = v;
         // Picks the menu label that matches the value: 3600 gives "1h", 900 gives "15m", and 90
         // gives "90".
         if (scaleTime % 3600 == 0)
            selectedTimeScale = (scaleTime / 3600) + "h";
         else if (scaleTime % 60 == 0)
            selectedTimeScale = (scaleTime / 60) + "m";
         else
            selectedTimeScale = "" + scaleTime;
      }
      requestDisplayUpdate = true;
   }
   
   private void setTimeScale(String v)
   {
      // Suffix "m" multiplies by 60 and "h" by 3600, so "15m" becomes 900. Any text that matches
      // no pattern, such as "Auto", selects auto scaling.
      if (v.matches("[0-9]+"))
         setTimeScale(Integer.parseInt(v.substring(0, v.length() - 1)));
      else if (v.matches("[0-9]+m"))
         setTimeScale(Integer.parseInt(v.substring(0, v.length() - 1)) * 60);
      else if (v.matches("[0-9]+h"))
         setTimeScale(Integer.parseInt(v.substring(0, v.length() - 1)) * 3600);
      else
         setTimeScale(0);
   }
   
   @Override
   public void actionPerformed(ActionEvent event)
   {
      // A channel change discards the old history through reset(), so values from different
      // channels are never mixed.
      if (event.getActionCommand().startsWith("C:"))
      {
         channel = event.getActionCommand().substring(2);
         setToolTipText(channel);
         chartPanel.setToolTipText(channel);
         nameLabel.setText(channel == null ? "--empty--" : channel);
         reset();
      }
      else if (event.getActionCommand().startsWith("TS:"))
         setTimeScale(event.getActionCommand().substring(3));
   }
   
   @Override
   public boolean needData()
   {
      return true;
   }

   @Override
   public String generateScriptCmd()
   {
      StringBuilder sb = new StringBuilder();
      sb.append(panelName);
      sb.append(" ");
      sb.append(channel);
      sb.append(" ");
      sb.append(generateParams());
      
      // The time window is written only when it is not Auto, so setParams can restore it.
      if (!selectedTimeScale.equalsIgnoreCase(TimeScales[0]))
      {   // time: if not default (auto) value
         sb.append("time:");
         sb.append(selectedTimeScale);
         sb.append(" ");
      }
      
      // A value range is written only when the user has fixed one, using the same "value"
      // parameter that setParams reads.
      if (!freeChart.getXYPlot().getRangeAxis().isAutoRange())
      {   // Value: if not default (auto) range
         sb.append("value:");
         sb.append(getRangeString(freeChart.getXYPlot().getRangeAxis()));
         sb.append(" ");
      }
      
      sb.append(generateParamsColor());
      return sb.toString();
   }
}
