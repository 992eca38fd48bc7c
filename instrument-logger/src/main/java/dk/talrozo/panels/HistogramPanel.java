/*
 * Collects successive readings of one selected channel and draws their distribution as a bar
 * histogram. update adds each valid reading to a ring buffer of maxDataPoints entries. When a
 * redraw is requested, it builds a new HistogramDataset from the filled part and picks a bar style
 * from the pixels available per bin. requestDisplayUpdate is the shared flag: readings, menu
 * actions and reset set it, and update clears it. Changing the channel or the sample count
 * discards the buffer through reset, while changing bins or percent mode only redraws.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Arrays;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.GradientXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

public class HistogramPanel extends BasicChartPanel implements ActionListener {
	public static String panelName = "Histogram";
	/**
	 * Upper bound for the buffer. Sample counts from script parameters are accepted only between
	 * the smallest menu choice and this value.
	 */
	private static final int MAX_DATA_POINTS = 10000;
	private static final int [] BinList = new int[] {10,25,50,100};
	private static final int [] SampleList = new int[] {250,500,1000,2500,5000,10000};
	private String channel = null;
	private int bins = 10;
	private int maxDataPoints = MAX_DATA_POINTS;
	/**
	 * When true, the dataset uses relative frequency and the range axis is labelled and formatted
	 * as percent.
	 */
	private boolean pct = false; // percent or count
	
	/**
	 * Ring buffer: index is the next slot to write, and points counts the filled slots up to
	 * maxDataPoints.
	 */
	private double dataPoints [] = new double[maxDataPoints];
	private int points = 0;
	private int index = 0;
	
	
	public HistogramPanel() {
		super(ChartType.Histogram);
		setPercent(false);

		NumberFormat nf = new Support.MyDecimalFormat();
		((Support.MyDecimalFormat)nf).setSIFormat(true);
		((NumberAxis)freeChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(nf);
		((NumberAxis)freeChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(new ScaleFormatter());
		
		// Draws a yellow vertical line at value 0 along the count axis.
		freeChart.getXYPlot().addAnnotation(
			new XYLineAnnotation(0, 0, 0, 10000000000d, new BasicStroke(1), Color.yellow)
		);
		displayLayout(true);
	}
	
	public String getPanelName() {
		return panelName;
	}
	
	public ParamsSet getParamsSet() {
		ParamsSet ps = super.getParamsSet();
		ps.addParams(new String [] {"bins","samples","pct","value"});
		ps.nChannels = 1;
		return ps;
	}

	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		channel = paramsSet.channels.get(0);
		setPercent(paramsSet.isPresent("pct"));
		Double v = paramsSet.getValue("bins");
		// Bin counts outside 10 to 100 are ignored, and the previous count is kept.
		if (v != null && v >= 10 && v <= 100) {
			bins = (int)v.doubleValue();
		}
		setRange(freeChart.getXYPlot().getDomainAxis(), paramsSet.getString("value"));
		v = paramsSet.getValue("samples");
		if (v != null && v >= SampleList[0] && v <= MAX_DATA_POINTS) {
			maxDataPoints = (int)v.doubleValue();
			// A new size replaces the array, so the reset below must also clear points and index.
			dataPoints = new double[maxDataPoints];
		}
		setToolTipText(channel);
		chartPanel.setToolTipText(channel);
		nameLabel.setText(channel == null?"--empty--":channel);
		reset();
	}

	public void update() {
		if (!isVisible()) {
			return;
		}
		double v = Double.NaN;
		
		if (channel != null) {
			v = readValue(channel);
			// NaN readings are dropped and do not trigger a redraw. Once the buffer is full, index
			// wraps to 0 and the oldest sample is overwritten, while points stays at
			// maxDataPoints. Sample order does not matter to a histogram.
			if (!Double.isNaN(v)) {
				dataPoints[index]= v;
				index = (index+1) % maxDataPoints;
				if (points<maxDataPoints) {
					points++;
				}
				requestDisplayUpdate = true;
			}
		}

		if (requestDisplayUpdate) {

			sizeChartPanel();
			HistogramDataset dataset = new HistogramDataset();
			if (pct) {
				dataset.setType(HistogramType.RELATIVE_FREQUENCY);
			}
			if (points == 0) {
				freeChart.getXYPlot().setDataset(0,dataset);
			}
			else if (points < MAX_DATA_POINTS) {
				dataset.addSeries("data", Arrays.copyOf(dataPoints,points), bins);
			}
			else {
				dataset.addSeries("data", dataPoints, bins);
			}
			XYBarRenderer renderer = (XYBarRenderer) freeChart.getXYPlot().getRenderer();
			// Bars are drawn flat, with no margin or shadow, when fewer than 10 pixels per bin
			// remain. A 530-pixel panel gives 500/100 = 5 with 100 bins (compact) but 500/25 = 20
			// with 25 bins (gradient).
			int w = getWidth() - 30;
			boolean compact = w/bins < 10;
			renderer.setMargin(compact?0d:0.1);
			if (compact) {
				renderer.setBarPainter(new StandardXYBarPainter());
				renderer.setShadowVisible(false);
			}
			else {
				renderer.setBarPainter(new GradientXYBarPainter());
				renderer.setShadowVisible(true);
			}
			
			freeChart.getXYPlot().setDataset(0,dataset);
			repaint();
		}
		// The flag is cleared even when no redraw happened.
		requestDisplayUpdate = false;
	}

	public void reset() {
		// Only the counters are cleared. Old values stay in the array but lie beyond points and
		// are overwritten before they are used.
		points = 0;
		index = 0;
		requestDisplayUpdate = true;
	}
	
	protected boolean supportReset() {
		return true;
	}

	protected void popupMenuAdjust() {
		JMenuItem mi = null;
		JMenu menu = null;
		
		selectMenu("Select channel","C:",channel, InterfaceThreads.listChannels(true, "*"), '.',this);
		mi = new FontAdjust.FontCheckBoxMenuItem("Percent");
		mi.setSelected(pct);
		mi.setActionCommand("pct");
		mi.addActionListener(this);
		popupMenu.add(mi);
		
		menu = new FontAdjust.FontMenu("Bins");
		popupMenu.add(menu);
		for (int n: BinList) {
			mi = new FontAdjust.FontRadioButtonMenuItem(Integer.toString(n));
			if (n == bins) {
				mi.setSelected(true);
			}
			mi.setActionCommand("bins:"+n);
			mi.addActionListener(this);
			menu.add(mi);
		}
		// The value scale menu offers ranges based on the minimum and maximum of the collected
		// samples, and only appears once more than 2 samples exist.
		if (points>2) {
			menu = new FontAdjust.FontMenu("Value scale");
			popupMenu.add(menu);
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i=0 ; i<points ; i++) {
				double value = dataPoints[i];
				if (value > max) {
					max = value;
				}
				if (value < min) {
					min = value;
				}
			}
			addValueRangeMenu(menu, freeChart.getXYPlot().getDomainAxis(), min, max);
		}
		menu = new FontAdjust.FontMenu("Max. samples");
		popupMenu.add(menu);
		double sampleTime = getGridPanel().getSampleTime();
		for (int n: SampleList) {
			// Each label estimates how long the buffer takes to fill. With a 1 s sample time, 250
			// samples show "250s" and 1000 samples show 1000/60 = "16m", because 300 s or more is
			// shown in whole minutes.
			int t = (int) (n * sampleTime);
			String s;
			if (t < 300) {
				s = Integer.toString(t) + "s";
			}
			else {
				s = Integer.toString(t/60) + "m";
			}
			mi = new FontAdjust.FontRadioButtonMenuItem(Integer.toString(n) + "   ~" + s);
			if (n == maxDataPoints) {
				mi.setSelected(true);
			}
			mi.setActionCommand("samples:"+n);
			mi.addActionListener(this);
			menu.add(mi);
		}

		addBasicPopupMenu();
	}
	public boolean needData() { return true; }
	
	/**
	 * Formats the count axis. In percent mode the relative frequency is multiplied by 100 and
	 * shown with up to four fraction digits, so 0.125 becomes 12.5. Otherwise counts are shown
	 * without fractions, and long values are appended as they are.
	 */
	private class ScaleFormatter extends NumberFormat {
		private NumberFormat nf = new Support.MyDecimalFormat(); 
		@Override
		public StringBuffer format(double number,
				StringBuffer toAppendTo, FieldPosition pos) {
			nf.setMinimumFractionDigits(pct?0:0);
			nf.setMaximumFractionDigits(pct?4:0);
			return nf.format(number*(pct?100d:1d), toAppendTo, pos);
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo,
				FieldPosition pos) {
			toAppendTo.append(number);
			return toAppendTo;
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return nf.parse(source, parsePosition);
		}	
	}
	private void setPercent(boolean pct) {
		this.pct = pct;
		((NumberAxis)freeChart.getXYPlot().getRangeAxis()).setLabel(pct?"Percent":"Count");
	}

	protected Image generateClipboardImage() {
		// During generation of clipboard image always use gradient bars with margin and shadows
		XYBarRenderer renderer = (XYBarRenderer) freeChart.getXYPlot().getRenderer();
		renderer.setMargin(0.1);
		renderer.setBarPainter(new GradientXYBarPainter());
		renderer.setShadowVisible(true);
		return super.generateClipboardImage();
	}

	public void actionPerformed(ActionEvent arg0) {
		if (arg0.getActionCommand().startsWith("C:")) {
			channel = arg0.getActionCommand().substring(2);
			setToolTipText(channel);
			chartPanel.setToolTipText(channel);
			nameLabel.setText(channel == null?"--empty--":channel);
			reset();
		} else if (arg0.getActionCommand().equals("pct")) {
			setPercent(!pct);
			requestDisplayUpdate = true;
		} else if (arg0.getActionCommand().startsWith("bins:")) {
			// Changing bins keeps the collected data and only redraws.
			bins = Integer.parseInt(arg0.getActionCommand().substring(5));
			requestDisplayUpdate = true;
		} else if (arg0.getActionCommand().startsWith("samples:")) {
			maxDataPoints = Integer.parseInt(arg0.getActionCommand().substring(8));
			// A new buffer size drops all collected samples.
			dataPoints = new double[maxDataPoints];
			reset();
		}
	}
	
	public String generateScriptCmd() {
		StringBuilder sb = new StringBuilder();
		sb.append(panelName);
		sb.append(" ");
		sb.append(channel);
		sb.append(" ");
		if (pct) sb.append("pct ");
		sb.append(generateParams());
		sb.append("bins:");
		sb.append(bins);
		sb.append(" ");
		// The value range is written only when a fixed range was chosen, so scripts otherwise keep
		// auto ranging.
		if (!freeChart.getXYPlot().getDomainAxis().isAutoRange()) {
			sb.append("value:");
			sb.append(getRangeString(freeChart.getXYPlot().getDomainAxis()));
			sb.append(" ");
		}
		sb.append("samples:");
		sb.append(maxDataPoints);
		sb.append(" ");
		sb.append(generateParamsColor());
		return sb.toString();
	}
}
