/*
 * Plots two channels against time in one XY chart, the first on a red left axis and the second on
 * a blue right axis. Each update call reads both channels and stores one shared time/value1/value2
 * point in currentSeries. When a redraw is requested, it rebuilds both datasets with times
 * relative to now, scaled to seconds, minutes or hours. The time scale can come from parameters or
 * the popup menu; a fixed scale limits how much history is kept and pins the domain range, while
 * Auto lets the range follow the data. Changing a channel from the menu clears the history, and
 * generateScriptCmd writes the current setup back as a command.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;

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

import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Collects values from two channels and plots them in the same graph.  
 */

public class DualChartingPanel extends BasicChartPanel implements ActionListener {
	public static String panelName = "DualCharting";
	private static final Color color1 = Color.red;
	private static final Color color2 = Color.blue;

	/**
	 * Time-scale choices for the popup; "Auto" at index 0 means no fixed span, and the other
	 * labels match what setTimeScale(int) builds, so the current choice shows as selected.
	 */
	private static final String[] TimeScales = {"Auto", "1m", "5m", "15m", "1h", "3h", "10h"};
	
	private DefaultXYDataset dataset1 = null;
	private DefaultXYDataset dataset2 = null;

	private String channel1 = null;
	private String channel2 = null;

	/**
	 * Samples of both channels taken at the same instant, oldest first, with time in seconds since
	 * the epoch.
	 */
	private List<SeriesPoint> currentSeries = new ArrayList<SeriesPoint>();

	/**
	 * Only every divFactor-th valid reading is stored, and divCount counts readings since the last
	 * stored one; divFactor doubles each time the series is thinned.
	 */
	private int divFactor = 1;
	private int divCount = 0;

	private String selectedTimeScale = TimeScales[0];
	/**
	 * scaleTime is the fixed span in seconds, or 0 for Auto; timeUnit is the suffix (' ', 'm' or
	 * 'h') that MyTimeFormat appends to domain tick labels, and update chooses it.
	 */
	private int scaleTime = 0;
	private char timeUnit = ' ';

	/**
	 * One stored sample; because both values share one time, the two plotted series always have
	 * the same length.
	 */
	private class SeriesPoint {
		double time;
		double value1;
		double value2;
		public SeriesPoint(double time, double value1, double value2) {
			this.time = time;
			this.value1 = value1;
			this.value2 = value2;
		}
	}

	/**
	 * Constructor
	 */
	public DualChartingPanel() {
		super(ChartType.XY);

		dataset1 = new DefaultXYDataset();
		dataset2 = new DefaultXYDataset();
		XYPlot plot = freeChart.getXYPlot();
		// Dataset 1 gets its own renderer and its own range axis at index 1, so the second channel
		// scales independently of the first.
		plot.setRenderer(1, new XYLineAndShapeRenderer());
		plot.setDataset(0, dataset1);
		plot.setDataset(1, dataset2);
		plot.mapDatasetToRangeAxis(1, 1);
		plot.setRangeAxis(1, new NumberAxis(null));
		XYLineAndShapeRenderer renderer1 = (XYLineAndShapeRenderer)plot.getRenderer(0);
		renderer1.setDefaultShapesVisible(false);
		XYLineAndShapeRenderer renderer2 = (XYLineAndShapeRenderer)plot.getRenderer(1);
		renderer2.setDefaultShapesVisible(false);	
		((NumberAxis)plot.getRangeAxis(0)).setAutoRangeIncludesZero(false);
		((NumberAxis)plot.getRangeAxis(1)).setAutoRangeIncludesZero(false);
		
		// Both value axes use SI-prefixed tick labels with at most one fraction digit.
		Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
		nf.setMaximumFractionDigits(1);
		nf.setSIFormat(true);
		((NumberAxis)plot.getRangeAxis(0)).setNumberFormatOverride(nf);
		((NumberAxis)plot.getRangeAxis(1)).setNumberFormatOverride(nf); 

		((NumberAxis)plot.getDomainAxis()).setNumberFormatOverride(new MyTimeFormat());

		// Show channel name
		freeChart.getXYPlot().getRenderer().setDefaultToolTipGenerator(new XYToolTipGenerator() {
			@Override
			public String generateToolTip(XYDataset dataset, int series, int item) {
				// Only renderer 0 gets this generator, so points of the first series show the left
				// channel's name, or nothing before a channel is set.
				return (channel1 == null) ? "" : channel1;
			}
		});

		// The series colors match the axis colors set in updateColor, so each axis reads as
		// belonging to its line.
		plot.getRenderer(0).setSeriesPaint(0, color1);
		plot.getRenderer(1).setSeriesPaint(0, color2);
		plot.setRangeAxisLocation(0, AxisLocation.TOP_OR_LEFT);
		plot.setRangeAxisLocation(1, AxisLocation.BOTTOM_OR_RIGHT);
		
		updateColor();
		displayLayout(true);
	}

	@Override
	public String getPanelName() {
		return panelName; 
	}

	/**
	 * Define the type of parameter values that will be requested.
	 * @return a ParamSet with the parameter names and channel count.
	 */
	@Override
	public ParamsSet getParamsSet() {
		// Three named parameters: the time scale, and value ranges for the left and right axes;
		// two channels are expected.
		ParamsSet ps = super.getParamsSet();
		ps.addParams(new String[] {"time", "value1", "value2"});
		ps.nChannels = 2;
		return ps;
	}

	/**
	 * Set the parameters: channels, time scale and value ranges.
	 * @param paramsSet a ParamSet configuration with parameters.
	 */
	@Override
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);

		channel1 = paramsSet.channels.get(0);
		channel2 = paramsSet.channels.get(1);

		// A time parameter sets a fixed span in seconds; without one, the current scale is kept.
		Double t = paramsSet.getTime("time");
		if(t!=null)
			setTimeScale((int)(t.doubleValue()));

		setRange(freeChart.getXYPlot().getRangeAxis(0), paramsSet.getString("value1"));
		setRange(freeChart.getXYPlot().getRangeAxis(1), paramsSet.getString("value2"));

		setToolTipText(channel1 + " " + channel2);
		nameLabel.setText(combineNames(channel1, channel2, '.'));
		displayLayout(includeName);
		freeChart.getXYPlot().getDomainAxis().setVisible(includeScales);
		freeChart.getXYPlot().getRangeAxis(0).setVisible(includeScales);
		freeChart.getXYPlot().getRangeAxis(1).setVisible(includeScales);
	}

	/**
	 * Formats domain ticks with the inherited DecimalFormat, using '.' as the decimal separator
	 * and no grouping, then appends the current timeUnit, so a tick at -2 in minute mode reads
	 * "-2m".
	 */
	public class MyTimeFormat extends DecimalFormat {
		DecimalFormat df =  new DecimalFormat("##0.0;-##0.0" );
		boolean siFormat = false;
		boolean eFormat = false;

		public MyTimeFormat() {
			df.setGroupingUsed(false);
			super.setGroupingUsed(false);		
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols( dfs );
			super.setDecimalFormatSymbols( dfs );
		}

		@Override
		public StringBuffer format(double number, StringBuffer sbuf,FieldPosition pos) {
			super.format(number, sbuf, pos);
			if(timeUnit != ' ')
				sbuf.append(timeUnit);
			return sbuf;
		}
	}

	/**
	 * Read both channels, add a point to the series and update the chart content.
	 */
	@Override
	public void update() {
		// A hidden panel neither samples nor redraws, so no points are gathered while it is
		// hidden.
		if(!isVisible()) return;

		// Measurements always run in seconds
		double t = (System.currentTimeMillis())/1000.0;

		if(channel1!=null && channel2!=null) {	
			double v1 = readValue(channel1);
			double v2 = readValue(channel2);
			// A reading is stored only when both channels return a number, which keeps the two
			// series aligned.
			if(!Double.isNaN(v1) && !Double.isNaN(v2)) {
				// decimate
				divCount++;
				if(divCount >= divFactor) {
					currentSeries.add(new SeriesPoint(t, v1, v2));
					divCount = 0;
					
					// Decimate series if too large
					if(currentSeries.size() > getWidth()*4) {
						// Once there are more than four points per pixel of width, the stored rate
						// halves and every second point is kept, starting from the oldest. With a
						// 200-pixel panel, the 801st point reduces the list to the 400 points at
						// indices 0, 2, ..., 798.
						divFactor = divFactor*2;

						List<SeriesPoint> decimated = new ArrayList<SeriesPoint>();
						for(int i = 0; i<currentSeries.size()/2; i++)
							decimated.add(currentSeries.get(i*2));
						currentSeries = decimated;
					}

					// Only a newly stored point forces a redraw here; reset and setTimeScale also
					// set this flag.
					requestDisplayUpdate = true;
				}
			}
		}

		if(requestDisplayUpdate) {
			sizeChartPanel();

			// In Auto mode the span is the age of the oldest point, so the unit follows how much
			// history is shown.
			int span = scaleTime;
			if(scaleTime==0 && currentSeries.size() > 0)
				span = Math.max((int)(t-currentSeries.get(0).time), scaleTime);

			// Adjust scale
			double f = 1.0;
			// Under 310 s the axis is in seconds, under 7220 s in minutes, otherwise in hours. For
			// example, a 600 s span gives f = 60, so a point 120 s old plots at -2.
			if(span<310) {
				timeUnit = ' ';
				f = 1.0;
			} else if(span<7220) {
				timeUnit = 'm';
				f = 60.0;
			} else {
				timeUnit = 'h';
				f = 3600.0;
			}

			// Clean data
			while(scaleTime>0 && currentSeries.size()>0 && 
					(currentSeries.get(0).time-t) < (-scaleTime-10))
				currentSeries.remove(0);

			// With a fixed span, points older than the span plus 10 s were dropped just above, so
			// the arrays hold only what the axis can show; in Auto mode nothing is dropped.
			double[][] series1 = new double[2][currentSeries.size()];
			double[][] series2 = new double[2][currentSeries.size()];
			for(int i=0; i<currentSeries.size(); i++) {
				SeriesPoint sp = currentSeries.get(i);
				// X values are negative ages in the chosen unit, so now is always at 0.
				series1[0][i] = (sp.time-t)/f;
				series1[1][i] = sp.value1;
				series2[0][i] = (sp.time-t)/f;
				series2[1][i] = sp.value2;
			}

			// A fixed span pins the domain to [-span, 0] in the current unit; Auto leaves the axis
			// auto-ranging.
			if(scaleTime>0) 
				freeChart.getXYPlot().getDomainAxis().setRange(-scaleTime/f, 0);

			// Adding under an existing key replaces that series in a DefaultXYDataset, so each
			// dataset always holds exactly one series.
			dataset1.addSeries("data1",series1);
			dataset2.addSeries("data2",series2);
		}
		// Cleared after each visible update; a request made while the panel is hidden stays
		// pending, because the early return skips this line.
		requestDisplayUpdate = false;
	}


	/**
	 * Append menu items to the popup menu: channel selection, value scales and time scale.
	 */
	@Override 
	protected void popupMenuAdjust() {
		JMenuItem mi = null;
		JMenu menu = null;

		// The menu items carry "C1:" or "C2:" followed by the channel name, which actionPerformed
		// decodes.
		selectMenu("Select left channel", "C1:", channel1, InterfaceThreads.listChannels(true, "*"), '.', this);
		selectMenu("Select right channel", "C2:", channel2, InterfaceThreads.listChannels(true, "*"), '.', this);
		
		// Value-range menus appear only with more than two points, and each uses the min and max
		// of that channel's stored values as the data span.
		if(currentSeries.size()>2) {
			menu = new FontAdjust.FontMenu("Left value scale");
			popupMenu.add(menu);
			double min1 = Double.MAX_VALUE;
			double max1 = -Double.MAX_VALUE;
			double min2 = Double.MAX_VALUE;
			double max2 = -Double.MAX_VALUE;
			for(SeriesPoint sp : currentSeries) {
				if(sp.value1>max1) max1 = sp.value1;
				if(sp.value1<min1) min1 = sp.value1;
				if(sp.value2>max2) max2 = sp.value2;
				if(sp.value2<min2) min2 = sp.value2;
			}
			addValueRangeMenu(menu, freeChart.getXYPlot().getRangeAxis(0), min1, max1);
			menu = new FontAdjust.FontMenu("Right value scale");
			popupMenu.add(menu);
			addValueRangeMenu(menu, freeChart.getXYPlot().getRangeAxis(1), min2, max2);
		}
		
		menu = new FontAdjust.FontMenu("Time scale");
		popupMenu.add(menu);
		// Each time-scale item sends "TS:" plus its label, which setTimeScale(String) parses.
		for(String t : TimeScales) {
			mi = new FontAdjust.FontRadioButtonMenuItem(t);
			if(selectedTimeScale.equals(t)) mi.setSelected(true); 
			mi.setActionCommand("TS:" + t); 
			mi.addActionListener(this); menu.add(mi);
		}
		addBasicPopupMenu();
	}

	@Override
	protected boolean supportReset() {
		return true;
	}

	/**
	 * Clear up all data.
	 */
	@Override
	public void reset() {
		// Drops all points and restores the full sampling rate; the next redraw then replaces both
		// datasets with empty series.
		currentSeries.clear();
		divFactor = 1;
		requestDisplayUpdate = true;
	}

	private void setTimeScale(int v) {
		ValueAxis domain = freeChart.getXYPlot().getDomainAxis();
		// A value of 0 means Auto: the domain follows the data and old points are never trimmed.
		if(v==0) {
			domain.setAutoRange(true);
			scaleTime = 0;
			selectedTimeScale = TimeScales[0];
		} else {
			domain.setAutoRange(false);
			scaleTime = v;
			// The menu label is rebuilt from seconds, so 3600 gives "1h", 900 gives "15m" and 45
			// gives "45".
			if(scaleTime%3600 == 0)
				selectedTimeScale = "" + scaleTime/3600 + "h";
			else if(scaleTime%60 == 0)
				selectedTimeScale = "" + scaleTime/60 + "m";
			else 
				selectedTimeScale = "" + scaleTime;
		}
		requestDisplayUpdate = true;		
	}
	
	/**
	 * Parses a menu or script label: an "m" suffix multiplies by 60, an "h" suffix by 3600, and
	 * anything unmatched, such as "Auto", selects 0.
	 */
	private void setTimeScale(String v) {
		if(v.matches("[0-9]+"))
			setTimeScale(Integer.parseInt(v.substring(0,v.length()-1)));
		else if(v.matches("[0-9]+m"))
			setTimeScale(Integer.parseInt(v.substring(0,v.length()-1))*60);
		else if(v.matches("[0-9]+h"))
			setTimeScale(Integer.parseInt(v.substring(0,v.length()-1))*3600);
		else
			setTimeScale(0);
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Changing either channel resets the history, since the stored points hold values of the
		// old channel.
		if (event.getActionCommand().startsWith("C1:")) {
			channel1 = event.getActionCommand().substring(3);
			nameLabel.setText(combineNames(channel1,channel2, '.'));
			setToolTipText(nameLabel.getText());
			chartPanel.setToolTipText(nameLabel.getText());
			reset();
		} else
		if (event.getActionCommand().startsWith("C2:")) {
			channel2 = event.getActionCommand().substring(3);
			nameLabel.setText(combineNames(channel1,channel2, '.'));
			setToolTipText(nameLabel.getText());
			chartPanel.setToolTipText(nameLabel.getText());
			reset();
		} else
		if (event.getActionCommand().startsWith("TS:")) {
			setTimeScale(event.getActionCommand().substring(3));
		}	
	}

	@Override
	public boolean needData() {
		return true;
	}

	@Override
	public void updateColor() {
		super.updateColor();
		XYPlot plot = freeChart.getXYPlot();
		ValueAxis range = plot.getRangeAxis(0);
		// Each range axis is recolored to match its series, leaving the left axis red and the
		// right axis blue like their lines.
		range.setLabelPaint(color1);
		range.setTickLabelPaint(color1);
		range.setTickMarkPaint(color1);
		range = plot.getRangeAxis(1);
		range.setLabelPaint(color2);
		range.setTickLabelPaint(color2);
		range.setTickMarkPaint(color2);
	}

	/**
	 * Generate a command that can be used to create this exact panel, including channels and parameters.
	 */
	@Override
	public String generateScriptCmd() {
		// Writes the panel name, both channels and the common parameters, then only the
		// non-default settings: time when not Auto, each value range when its axis is not
		// auto-ranged, and colors. The keys match the names in getParamsSet.
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" "); sb.append(channel1);		
		sb.append(" "); sb.append(channel2);
		sb.append(" "); sb.append(generateParams());

		if(!selectedTimeScale.equalsIgnoreCase(TimeScales[0])) {
			sb.append("time:"); sb.append(selectedTimeScale); sb.append(" ");
		}
		if(!freeChart.getXYPlot().getRangeAxis(0).isAutoRange()) {
			sb.append("value1:"); sb.append(getRangeString(freeChart.getXYPlot().getRangeAxis(0))); sb.append(" ");
		}
		if(!freeChart.getXYPlot().getRangeAxis(1).isAutoRange()) {
			sb.append("value2:"); sb.append(getRangeString(freeChart.getXYPlot().getRangeAxis(1))); sb.append(" ");
		}

		sb.append(generateParamsColor());

		return sb.toString();
	}


}
