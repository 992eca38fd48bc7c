/*
 * Shows up to three stacked histograms, one for each selected data column, over a sample range
 * typed by the user, and lets the user inspect a bin with a cursor or save the charts as PNG.
 * Checkbox changes go through checkBoxListener, which rebuilds curveIndexs; updateData then has
 * each CurveIndex regenerate its chart into its own ChartPanel. Text-field and script changes go
 * through parseInput, which rereads bins, percent mode and the range, then forces a redraw. A
 * Swing timer, started in select() and stopped in deselect(), redraws as the database grows.
 * getPanel() must run before any other method because it creates every widget and the timer.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase;
import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

public class PaneHistogram implements Main.PaneInterface {

	/**
	 * Tooltip shared by both sample-range labels and text fields; the text itself is interpreted
	 * by the database's getRange, not here.
	 */
	public static final String	sampleTip	= "<html>Formats supported:<br>Empty: All data<br>seconds from start<br>"
													+ "h:m:s hour minutes seconds<br>postfix with h/m for hours/minutes<br>"
													+ "#sampleNumber<br>Prefix with - means from end of data<br>"
													+ "Prefix with w for width/lenght of data, only in last field";

	// Max number of curves to show
	private final int			MAX_CURVES			= 3;

	// Chart main panel
	private ChartPanel[]		chartPanel			= new ChartPanel[MAX_CURVES];

	private JPanel				checkboxPanel;
	private JCheckBox			percentCheckBox	= null;
	private JTextField			binsTextField		= null;
	/**
	 * One checkbox per eligible data column, rebuilt by addCheckboxes; the action command of each
	 * box holds its column name.
	 */
	private List<JCheckBox>		checkBoxList		= new ArrayList<JCheckBox>();
	/**
	 * Names of the curves currently shown; kept public so the selection survives a rebuild of the
	 * checkboxes and can be written out by generateScript.
	 */
	public Support.StringList	checkedColumns		= new Support.StringList();
	/**
	 * Shown curves in display order; a curve's position here becomes its chartIndex and therefore
	 * which ChartPanel it draws into.
	 */
	private List<CurveIndex>	curveIndexs			= new ArrayList<CurveIndex>();
	private JPanel				mainPanel			= null;
	private JPanel				sidePanel			= null;
	private JTextField			firstSampleTextField;
	private JTextField			lastSampleTextField;
	/**
	 * Row count at the last redraw; -1 makes the next non-forced updateData redraw whatever the
	 * row count is.
	 */
	private int					dataSamples			= -1;
	/**
	 * Rows used for every histogram; starts as the full range and is replaced by parseInput from
	 * the first/last sample fields.
	 */
	private DataBase.DataBaseRange	dataBaseRange		= Support.dataBase.getRange();
	/**
	 * Row count when the timer last triggered an update, used to detect roughly 10 percent growth.
	 */
	private int					dataAtLastUpdate	= 0;
	/**
	 * Timer ticks skipped since the last update; once above 10 an update is forced even without
	 * growth.
	 */
	private int					missiedLastUpdates= 0;

	private int					histogramBins		= 50;								// Default bin count
	private boolean			usePercent			= false;

	/**
	 * Shared English-locale formatter; ScaleFormatter changes its fraction digits on every call,
	 * so its settings are only valid for the current format call.
	 */
	private NumberFormat		nf						= null;							// Number formatter for scaling axis

	/*
	 * Domain column in source file
	 */
	private int					domainColumnIndex	= -1;							// Domain column index

	/*
	 * Current cursor in main chart
	 */
	private XYLineAnnotation cursorLine				= null;							// Current cursor line
	/**
	 * Index of the chart holding the cursor, or -1 when no cursor is active; mouse handling uses
	 * this as its on/off state.
	 */
	private int					cursorChart			= -1;							// Current cursor in chart

	/**
	 * Annotations added to every generated chart under the curve's own name; cleared when devices
	 * or column sources change.
	 */
	public ChartAnnotations	annotations			= new ChartAnnotations();

	class IndexOutOfRangeException extends Exception {
	}

	class MaskNotFoundException extends Exception {
	}

	/*
	 * Control and interface functions
	 */

	/**
	 * @return Hot key for this panel
	 */
	@Override
	public int getHotKey() {
		return 'H';
	}

	/*
	 * Script runner functions
	 */

	/**
	 * Set displayed range
	 * 
	 * @param fs
	 *          First sample index, can be written different ways
	 * @param ls
	 *          Last sample index can be written different ways
	 */
	public void setRange(String fs, String ls) {
		// Same effect as setSamples: both store the text and end in parseInput, which turns the
		// fields into dataBaseRange and redraws.
		firstSampleTextField.setText(fs);
		lastSampleTextField.setText(ls);
		parseInput();
	}

	/**
	 * Select curves to display
	 * 
	 * @param curves
	 *          List of curves to display
	 */
	public void selectCurves(List<String> curves) {
		// select curves
		for (JCheckBox cb : checkBoxList) {
			// Each checkbox is selected only if its text exactly matches one of the given names;
			// every other box is cleared.
			boolean found = false;
			for (String name : curves) {
				if (cb.getText().equals(name)) {
					found = true;
					break;
				}
			}
			cb.setSelected(found);
		}

		// A null event is accepted because the listener never reads its argument; it reconciles
		// curveIndexs with the new selection and redraws.
		checkBoxListener.actionPerformed(null);
	}

	/**
	 * Select bins
	 * 
	 * @param bins
	 *          Number of bins 5-1000
	 */
	public void setBins(int bins) {
		// The stored value is only provisional: the clamped count goes into the text field, and
		// parseInput, reached through inputChanged, reads it back into histogramBins. For example,
		// 3000 becomes 1000 and 2 becomes 5.
		histogramBins = bins;
		if (bins < 5)
			bins = 5;
		if (bins > 1000)
			bins = 1000;
		binsTextField.setText(Integer.toString(bins));
		inputChanged.actionPerformed(new ActionEvent(firstSampleTextField, 0, ""));
	}

	/**
	 * Set if to use percent
	 * 
	 * @param usePercent
	 *          true is use percent, false if count
	 */
	public void setPercent(boolean usePercent) {
		// parseInput reads the checkbox again, so setting the checkbox is what makes the flag
		// persist.
		this.usePercent = usePercent;
		percentCheckBox.setSelected(usePercent);
		inputChanged.actionPerformed(new ActionEvent(firstSampleTextField, 0, ""));
	}

	/**
	 * Limit data by samples
	 * 
	 * @param first
	 *          First sample to include
	 * @param last
	 *          Last sample to include
	 */
	public void setSamples(String first, String last) {
		// Fields accept the formats listed in sampleTip; an empty field means no limit at that
		// end.
		firstSampleTextField.setText(first);
		lastSampleTextField.setText(last);
		inputChanged.actionPerformed(new ActionEvent(firstSampleTextField, 0, ""));
	}

	/**
	 * Scale formatter
	 * 
	 * Format numbers on the count/percent axis
	 */
	private class ScaleFormatter	extends NumberFormat {
		/**
		 * Axis label format for the count/percent axis. In count mode values print as whole
		 * numbers. In percent mode the relative frequency is multiplied by 100, and the decimals
		 * depend on bins per shown curve, n. For example, 50 bins and one curve give n = 50, so
		 * one decimal, and 0.123 prints as 12.3.
		 */
		@SuppressWarnings("serial")
		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			// Dividing by at least 1 avoids division by zero when no curves are selected.
			int n = histogramBins/ Math.max(1, curveIndexs.size());
			if (!usePercent) {
				nf.setMinimumFractionDigits(0);
				nf.setMaximumFractionDigits(0);
			} else if (n < 12) {
				nf.setMinimumFractionDigits(0);
				nf.setMaximumFractionDigits(0);
				number *= 100.0;
			} else if (n < 120) {
				nf.setMinimumFractionDigits(1);
				nf.setMaximumFractionDigits(1);
				number *= 100.0;
			} else {
				nf.setMinimumFractionDigits(2);
				nf.setMaximumFractionDigits(2);
				number *= 100.0;
			}

			// Delegates to nf after adjusting its digits, so output always uses the English
			// decimal point and no grouping.
			return nf.format(number, toAppendTo, pos);
		}

		/**
		 * Long values are appended as plain digits with no percent scaling.
		 */
		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			toAppendTo.append(number);
			return toAppendTo;
		}

		/**
		 * Parsing goes straight to nf without undoing the percent scaling applied when formatting.
		 */
		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return nf.parse(source, parsePosition);
		}
	}

	/**
	 * Class to hold index information for curve to display
	 */
	@SuppressWarnings("serial")
	private class CurveIndex {
		/**
		 * Set by checkBoxListener and updateData to the curve's position in curveIndexs; -1 until
		 * the first assignment, and updateDataset must not run before that.
		 */
		private int						chartIndex	= -1;									// Index into chart
		private int						dbIndex;											// Index into data base
		private String					name;												// Curve name
		private HistogramDataset	dataset		= null;								// Current data
		private int						sampleCount	= 0;

		/**
		 * Create index for a curve Throw exception if not found
		 * 
		 * @param name
		 * @throws Exception
		 */
		private CurveIndex(String name) throws Exception {
			// The database header resolves the name; a negative index throws, which
			// checkBoxListener catches to disable that checkbox.
			this.name = name;
			dbIndex = Support.dataBase.header().getIndex(name);
			if (dbIndex < 0)
				throw new IndexOutOfRangeException();
		}

		/**
		 * Find table entry from x-value
		 * 
		 * @param value
		 *          Value to find
		 * @return Table index, -1 if not found
		 */
		public int findEntry(double value) {
			// Scans series 0 bin by bin for the one whose start and end enclose value; returns -1
			// before the first chart has been generated.
			if (dataset == null)
				return -1;

			int found = -1;
			for (int i = 0; i < dataset.getItemCount(0); i++) {
				// Both bounds are strict, so a value exactly on a bin edge matches no bin and
				// gives -1.
				if (value > dataset.getStartX(0, i).doubleValue() && value < dataset.getEndX(0, i).doubleValue()) {
					found = i;
					break;
				}
			}

			return found;
		}

		/**
		 * @return Samples in chart
		 */
		public int getSampleCount() {
			return sampleCount;
		}

		/**
		 * Generate a chart that can be drawn on a graphics context
		 * 
		 * @return Generated chart
		 */
		public JFreeChart generateChart() {
			// Fetches only the rows in dataBaseRange; sampleCount is stored for setCursor to turn
			// relative frequencies back into counts.
			double[] data = Support.dataBase.getColumnRange(dataBaseRange, dbIndex);
			sampleCount = data.length;

			if (data.length > 0) {
				// Create value axis scaled to the data
				ChartScales.ChartScale cs = Support.chartScales.getScale(name);
				NumberAxis axisy = new NumberAxis(cs.getAxisName());
				// The column's scale sets the axis bounds from the data, and those bounds then fix
				// the histogram edges. For example, bounds 0 to 10 with 50 bins give bins 0.2
				// wide.
				cs.setAxisScale(axisy, data);

				// Create dataset to display
				dataset = new HistogramDataset();
				// Bins span the axis bounds rather than the data's own min and max, so the bars
				// line up with the scaled axis.
				dataset.addSeries(name, data, histogramBins, axisy.getLowerBound(), axisy.getUpperBound());
				// In relative mode each bar height is a fraction of all samples, which
				// ScaleFormatter multiplies by 100 for display.
				if (usePercent) {
					dataset.setType(HistogramType.RELATIVE_FREQUENCY);
				}

				// Create chart
				JFreeChart chart = ChartFactory.createHistogram("", "",
						usePercent ? Support.chartScales.getPercentName() : Support.chartScales.getCountName(), dataset, PlotOrientation.VERTICAL, false, true, false);
				XYBarRenderer renderer = (XYBarRenderer) chart.getXYPlot().getRenderer();

				// Set axis
				chart.getXYPlot().setDomainAxis(axisy);
				((org.jfree.chart.axis.NumberAxis) chart.getXYPlot().getRangeAxis()).setNumberFormatOverride(new ScaleFormatter());

				// Apply theme
				FontAdjust.fontSizes.chartTheme.apply(chart);
				// More than 100 bins removes the gaps between bars and, below, switches to a flat
				// painter without shadows.
				renderer.setMargin(histogramBins > 100 ? 0.0 : 0.1);

				// Hide shadow if too many bins to see anyway
				if (histogramBins > 100) {
					renderer.setBarPainter(new StandardXYBarPainter());
					renderer.setShadowVisible(false);

				}
				// Colours are set after the theme is applied, because the theme would otherwise
				// overwrite them.
				renderer.setSeriesPaint(0, Support.chartLineColor[0]);

				/*
				 * Set colors, set color later to overwrite setting in theme
				 */
				if (Support.chartColor != null)
					chart.getPlot().setBackgroundPaint(Support.chartColor);
				if (Support.chartBorderColor != null)
					chart.setBackgroundPaint(Support.chartBorderColor);
				if (Support.chartGridColor != null) {
					chart.getXYPlot().setDomainGridlinePaint(Support.chartGridColor);
					chart.getXYPlot().setRangeGridlinePaint(Support.chartGridColor);
				}
				if (Support.chartFontColor != null) {
					renderer.setDefaultLegendTextPaint(Support.chartFontColor);
					if (Support.chartFontColor != null) {
						Axis a = chart.getXYPlot().getDomainAxis();
						a.setTickLabelPaint(Support.chartFontColor);
						a.setTickMarkPaint(Support.chartFontColor);
						a.setLabelPaint(Support.chartFontColor);
						a.setAxisLinePaint(Support.chartFontColor);
						a = chart.getXYPlot().getRangeAxis();
						a.setTickLabelPaint(Support.chartFontColor);
						a.setTickMarkPaint(Support.chartFontColor);
						a.setLabelPaint(Support.chartFontColor);
						a.setAxisLinePaint(Support.chartFontColor);
					}
				}

				// Generate annotation chart map
				HashMap<String, Integer> chartMap = new HashMap<String, Integer>();
				// Annotations are looked up by curve name and always placed on series 0, the only
				// series in this chart.
				chartMap.put(name, 0);
				annotations.addToChart(chartMap, "", chart.getXYPlot());

				return chart;
			} else {
				// No rows in range gives a blank chart; the earlier dataset field is left as it
				// was.
				return getEmptyChart();
			}
		}

		@SuppressWarnings("deprecation")
		private void updateDataset() {
			// Regenerates the whole chart rather than updating the dataset, so the zoom flags must
			// be turned off again on every replacement.
			chartPanel[chartIndex].setChart(generateChart());
			chartPanel[chartIndex].setDomainZoomable(false);
			chartPanel[chartIndex].setRangeZoomable(false);
			chartPanel[chartIndex].setMouseZoomable(false);
		}
	}

	/**
	 * Blank histogram with a null dataset, used for the initial panels, for a curve with no data
	 * and for chart 0 when nothing is selected; colours are applied after the theme so they take
	 * effect.
	 */
	JFreeChart getEmptyChart() {
		JFreeChart chart = ChartFactory.createHistogram("", "",
				usePercent ? Support.chartScales.getPercentName() : Support.chartScales.getCountName(), null, PlotOrientation.VERTICAL, false, true, false);

		FontAdjust.fontSizes.chartTheme.apply(chart);

		if (Support.chartColor != null)
			chart.getPlot().setBackgroundPaint(Support.chartColor);
		if (Support.chartBorderColor != null)
			chart.setBackgroundPaint(Support.chartBorderColor);
		if (Support.chartGridColor != null) {
			chart.getXYPlot().setDomainGridlinePaint(Support.chartGridColor);
			chart.getXYPlot().setRangeGridlinePaint(Support.chartGridColor);
		}
		// Chart is created without legend, so it may be missing
		if (Support.chartFontColor != null && chart.getLegend() != null) {
			chart.getLegend().setBackgroundPaint(Support.chartBorderColor);
		}
		return chart;
	}

	/**
	 * Constructor
	 */
	@SuppressWarnings("deprecation")
	public PaneHistogram() {
		// English locale guarantees a '.' decimal separator in axis labels; grouping is disabled
		// so large counts show no separators.
		nf = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(0);
	}

	/**
	 * @return Title of this display
	 */
	@Override
	public String getTitle() {
		return "Histogram";
	}

	/**
	 * Setup up chart sizes
	 */
	private void setupSizes() {
		// Find number of curves shown
		int n = curveIndexs.size();
		if (n == 0)
			n = 1;

		// Set draw size of each chart to the size of the first chart panel
		int w = chartPanel[0].getWidth();
		// Every panel gets panel 0's size as both its minimum and maximum draw size, so charts are
		// rendered at real pixel size instead of being scaled from a default buffer.
		int h = chartPanel[0].getHeight();
		for (int i = 0; i < MAX_CURVES; i++) {
			chartPanel[i].setMaximumDrawHeight(h);
			chartPanel[i].setMaximumDrawWidth(w);
			chartPanel[i].setMinimumDrawHeight(h);
			chartPanel[i].setMinimumDrawWidth(w);
		}
		mainPanel.validate();
		// Resetting the sample count makes the next timer-driven updateData redraw at the new
		// size.
		dataSamples = -1;
	}

	/**
	 * Handle mouse events related to the chart, move and click
	 */
	private class MyChartMouseListener implements ChartMouseListener {
		private int	channel;

		/**
		 * Constructor
		 * 
		 * @param channel
		 */
		MyChartMouseListener(int channel) {
			// channel is the chart index, passed on so the handler knows which ChartPanel and
			// CurveIndex the event belongs to.
			this.channel = channel;
		}

		@Override
		public void chartMouseClicked(ChartMouseEvent me) {
			// We got click event
			handleChartMouseEvent(channel, true, me);
		}

		@Override
		public void chartMouseMoved(ChartMouseEvent me) {
			// We got movement event
			handleChartMouseEvent(channel, false, me);
		}
	}

	/**
	 * @return GUI panel for Panel
	 */
	@Override
	public JPanel getPanel() {
		// Generate GUI
		mainPanel = new JPanel();
		// Resizing either the whole pane or chart panel 0 recomputes the draw sizes.
		mainPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setupSizes();
			}
		});
		mainPanel.setLayout(new BorderLayout());

		// Panel holding the charts
		JPanel chart3Panel = new JPanel();
		chart3Panel.setLayout(new BoxLayout(chart3Panel, BoxLayout.PAGE_AXIS));
		for (int i = 0; i < MAX_CURVES; i++) {
			// All three panels exist from the start; updateData only toggles their visibility.
			chartPanel[i] = new ChartPanel(getEmptyChart(), 10, 10, 10, 10, 10, 10, true, false, false, false, false, false);
			// Zoom is disabled so clicks and drags reach MyChartMouseListener as cursor events.
			chartPanel[i].setDomainZoomable(false);
			chartPanel[i].setRangeZoomable(false);
			chartPanel[i].setMouseZoomable(false);
			if (Support.chartBorderColor != null)
				chartPanel[i].setBackground(Support.chartBorderColor);
			chartPanel[i].addChartMouseListener(new MyChartMouseListener(i));
			chart3Panel.add(chartPanel[i]);
		}
		chartPanel[0].addComponentListener(new MySwingUtil.ResizeListener() {
			public void componentResized(ComponentEvent e) {
				setupSizes();
			}
		});

		// Set up side panel
		sidePanel = new FontAdjust.FontPanel();
		FontAdjust.FontPanel sp = (FontAdjust.FontPanel) sidePanel;
		sp.setScaleWidth(150);
		sidePanel.setLayout(new GridBagLayout());

		// A resize weight of 1.0 gives all extra width to the charts, keeping the side panel at
		// its own size.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chart3Panel, sidePanel);

		chart3Panel.setMinimumSize(new Dimension(700, 400));
		sidePanel.setMinimumSize(new Dimension(150, 400));

		splitPane.setContinuousLayout(true);
		splitPane.setResizeWeight(1.0);
		mainPanel.add(splitPane);

		// Checkbox side panel
		checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.PAGE_AXIS));
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		sidePanel.add(new JScrollPane(checkboxPanel), c);

		// Bottom panel with sample range, percent, bins and save
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);

		// First sample
		JLabel label = new FontAdjust.FontLabel("First sample to display:");
		label.setToolTipText(sampleTip);
		c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(label, c);
		firstSampleTextField = new FontAdjust.FontTextField(8);
		firstSampleTextField.setToolTipText(sampleTip);
		// Both Enter (action) and leaving the field (focus lost) reparse the inputs, so a typed
		// range applies without pressing Enter.
		firstSampleTextField.addActionListener(inputChanged);
		firstSampleTextField.addFocusListener(inputChangedFocus);
		firstSampleTextField.setMinimumSize(new Dimension(30, 20));
		c = new GridBagConstraints();
		c.gridx = 1;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(firstSampleTextField, c);

		// Last sample
		label = new FontAdjust.FontLabel("Last sample to display:");
		label.setToolTipText(sampleTip);
		c = new GridBagConstraints();
		c.gridx = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(label, c);
		lastSampleTextField = new FontAdjust.FontTextField(8);
		lastSampleTextField.setToolTipText(sampleTip);
		lastSampleTextField.addActionListener(inputChanged);
		lastSampleTextField.addFocusListener(inputChangedFocus);
		lastSampleTextField.setMinimumSize(new Dimension(30, 20));
		c = new GridBagConstraints();
		c.gridx = 3;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(lastSampleTextField, c);

		// Use percent
		percentCheckBox = new FontAdjust.FontCheckBox("Show in percent");
		percentCheckBox.addActionListener(inputChanged);
		c = new GridBagConstraints();
		c.gridx = 4;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(percentCheckBox, c);

		// Text field for bins
		label = new FontAdjust.FontLabel("Bins:");
		c = new GridBagConstraints();
		c.gridx = 5;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(label, c);
		binsTextField = new FontAdjust.FontTextField(4);
		// The field starts with the default of 50 bins; parseInput is what copies edits back into
		// histogramBins.
		binsTextField.setText(Integer.toString(histogramBins));
		binsTextField.addActionListener(inputChanged);
		binsTextField.addFocusListener(inputChangedFocus);
		binsTextField.setMinimumSize(new Dimension(30, 20));
		c = new GridBagConstraints();
		c.gridx = 6;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(binsTextField, c);

		// Save button
		JButton saveButton = new FontAdjust.FontButton("Save");
		saveButton.setToolTipText("Save chart in PNG format with any resoltuon");
		c = new GridBagConstraints();
		c.gridx = 7;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(5, 5, 5, 5);
		bottomPanel.add(saveButton, c);
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveChart();
			}
		});

		// Created here but started only by select(), so it runs only while this pane is shown.
		timer = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Updates when rows grew by more than 10 percent or after more than 10 idle ticks,
				// about every 550 ms at 50 ms per tick. For example, with 1000 rows at the last
				// update it fires as soon as rows exceed 1100.
				if (Support.dataBase.rows() > 1.1 * dataAtLastUpdate || missiedLastUpdates > 10) {
					dataAtLastUpdate = Support.dataBase.rows();
					missiedLastUpdates = 0;
					timerUpdate();
				} else {
					missiedLastUpdates++;
				}
			}
		});

		return mainPanel;
	}

	/**
	 * Create checkboxes for side panel
	 */
	private void addCheckboxes() {
		// Make new list of checked columns with only good entries
		Support.StringList newCheckedColumns = new Support.StringList();

		// Rebuilds the checkbox list from the current header, so all old boxes and curve indices
		// are dropped first.
		checkBoxList.clear();
		curveIndexs.clear();
		checkboxPanel.removeAll();

		for (int c : Support.dataBase.header().getDataColumns()) {
			String colName = Support.dataBase.header().getColumnName(c);
			int digital = Support.dataBase.format().get(c).format.digitalValues();
			// Only named columns with no digital values get a checkbox, so digital columns can
			// never be plotted here.
			if (colName != null && colName.length() > 0 && digital == 0) {
				JCheckBox box = new FontAdjust.FontCheckBox(colName);
				if (checkedColumns.contains(colName)) {
					box.setSelected(true);
					newCheckedColumns.add(colName);
				}
				checkBoxList.add(box);
				checkboxPanel.add(box);
				box.addActionListener(checkBoxListener);
				box.setActionCommand(colName);
			}
		}
		// Replacing the list drops names of columns that no longer exist, so generateScript cannot
		// write them.
		checkedColumns = newCheckedColumns;

		// If all deleted, then check first analog value
		if (checkedColumns.size() == 0 && checkBoxList.size() > 0) {
			// With no surviving selection, the first eligible column is selected so a histogram is
			// always shown when data exists.
			checkBoxList.get(0).setSelected(true);
			checkedColumns.add(checkBoxList.get(0).getText());
		}
		// Builds curveIndexs from the new box states and redraws.
		checkBoxListener.actionPerformed(null);
	}

	/**
	 * Checkbox callback, called when a check box is clicked
	 */
	ActionListener checkBoxListener = new ActionListener() {
		/**
		 * Remove CurveIndex with a given name
		 * 
		 * @param name
		 *          Name of index to remove
		 */
		private void removeCurveIndex(String name) {
			// Stops at the first match; the name is also dropped from checkedColumns so the script
			// stays in step.
			for (int i = 0; i < curveIndexs.size(); i++) {
				if (curveIndexs.get(i).name.equals(name)) {
					// Remove from list
					curveIndexs.remove(i);
					checkedColumns.remove(name);
					break;
				}
			}
		}

		/**
		 * Add new CurveIndex for index
		 * 
		 * @param name
		 *          Name of index to add
		 */
		private void addCurveIndex(String name) throws Exception {
			// Filter out null
			if (name == null)
				return;

			// Dont add existing
			for (int i = 0; i < curveIndexs.size(); i++) {
				// A curve already shown keeps its position, so its chart does not move.
				if (curveIndexs.get(i).name.equals(name)) {
					// Already present
					return;
				}
			}

			// Add to list
			curveIndexs.add(new CurveIndex(name));
			// Creating CurveIndex can throw for an unknown column, in which case the name is not
			// recorded.
			checkedColumns.add(name);
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// The cursor refers to a chart index that may change below, so it is dropped first.
			hideCursor();
			// Remove unused indices first
			for (JCheckBox cb : checkBoxList) {
				// Removals run before additions, so existing curves keep their order and new ones
				// are appended at the end.
				if (!cb.isSelected()) {
					removeCurveIndex(cb.getActionCommand());
				}
			}
			// Now add the ones that are needed
			for (JCheckBox cb : checkBoxList) {
				if (cb.isSelected()) {
					try {
						addCurveIndex(cb.getActionCommand());
					} catch (Exception e) {
						// A column the header cannot resolve gets its checkbox disabled instead of
						// failing the whole update.
						cb.setEnabled(false);
					}
				}
			}

			// Update chart indices
			for (int i = 0; i < curveIndexs.size(); i++) {
				// Positions are renumbered after removals so chart indices stay contiguous from 0.
				curveIndexs.get(i).chartIndex = i;
			}

			// Disable unselected boxes when max curves are shown, else enable
			for (JCheckBox cb : checkBoxList) {
				// Once MAX_CURVES are shown, only selected boxes stay enabled; the user must
				// uncheck one before choosing another.
				if (!cb.isSelected() && curveIndexs.size() >= MAX_CURVES) {
					cb.setEnabled(false);
				} else {
					cb.setEnabled(true);
				}
			}

			// Setup sizes as number of charts may have changed
			setupSizes();

			// Update data
			updateData(true);
		}
	};

	/**
	 * Update data
	 */
	private void updateData(boolean force) {
		// Check is data needs updating
		if (!force && dataSamples == Support.dataBase.rows())
			return;

		// Setup indices for chart
		for (int i = 0; i < curveIndexs.size(); i++) {
			// Reassigned here as well because updateData is also reached from the timer and from
			// parseInput.
			curveIndexs.get(i).chartIndex = i;
		}

		// Show and hide charts
		for (int i = 0; i < MAX_CURVES; i++) {
			// Panel 0 always stays visible so the pane is never empty; it holds a blank chart when
			// nothing is selected.
			chartPanel[i].setVisible(i < curveIndexs.size() || i == 0);
		}

		// Recorded before redrawing, so a later non-forced call skips work until the row count
		// changes.
		dataSamples = Support.dataBase.rows();
		for (CurveIndex ci : curveIndexs) {
			ci.updateDataset();
		}
		// With no curves, panel 0 is cleared because no CurveIndex would otherwise replace its old
		// chart.
		if (curveIndexs.size() == 0)
			chartPanel[0].setChart(getEmptyChart());
	}

	/*
	 * Timer functions
	 */

	/**
	 * Timer
	 */
	private Timer	timer;

	/**
	 * Timer update
	 */
	private void timerUpdate() {
		// Non-forced, so a tick only redraws when the row count differs from the last drawn count.
		updateData(false);
	}

	/**
	 * Control devices and column names
	 */
	@Override
	public void changeDevicesOrTable(Support.UpdateType type) {
		// Nothing is built during start-up initialisation; later updates rebuild the checkboxes.
		if (type.equals(Support.UpdateType.StartInit)) {
			return;
		} else if (type.equals(Support.UpdateType.Devices) || type.equals(Support.UpdateType.ColumnsSource)) {
			// Clear annotations if devices change
			annotations.clear();
		}

		// Find domain column for table
		domainColumnIndex = Support.dataBase.header().getDomainColumn();

		// addCheckboxes already redraws through the listener; the forced updateData and hideCursor
		// after it repeat that work and clear any cursor.
		addCheckboxes();
		updateData(true);
		hideCursor();
	}

	/**
	 * Select Panel Called when panel selected
	 */
	public void select() {
		// Reparsing first makes the range follow data that arrived while the pane was hidden, for
		// example a range counted from the end of the data.
		parseInput();
		updateData(true);
		timer.start();
	}

	/**
	 * Deselect panel
	 */
	public void deselect() {
		// Stopping the timer avoids redraws while the pane is not visible; the popup and cursor
		// are closed as well.
		timer.stop();
		hideCursor();
	}

	/**
	 * First/last sample input changed -> update data
	 */
	private class InputChanged implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The event is ignored; every source leads to the same full reparse and redraw.
			parseInput();
		}
	};

	/*
	 * Cursor functions
	 */

	/**
	 * Remove cursor from chart
	 */
	private void removeCursor() {
		// Removes only the line annotation and leaves cursorChart set, so mouse moves keep the
		// cursor active; hideCursor is what turns it off.
		if (cursorChart < 0 || cursorLine == null)
			return;
		chartPanel[cursorChart].getChart().getXYPlot().removeAnnotation(cursorLine);
		cursorLine = null;
	}

	/**
	 * Hide cursor on chart
	 */
	private void hideCursor() {
		// Hide popup values if needed
		if (PopupValuesHistogram.popupValues != null) {
			// Clearing the static reference lets the next click create a fresh popup.
			PopupValuesHistogram.popupValues.dispose();
			PopupValuesHistogram.popupValues = null;
		}
		removeCursor();
		// -1 marks the cursor as inactive, so later mouse moves are ignored until the next click.
		cursorChart = -1;
	}

	/**
	 * Add cursor to chart
	 * 
	 * @param channel
	 *          Chart to add cursor to
	 * @param x
	 *          X-Position of cursor
	 */
	@SuppressWarnings("deprecation")
	private void setCursor(int channel, final double x) {
		// The line is drawn from the range axis's lower to upper bound, so it spans the full plot
		// height.
		removeCursor();
		XYPlot plot = (XYPlot) chartPanel[channel].getChart().getPlot();
		// Bounds are read before the annotation is added, so the line matches the axis currently
		// shown.
		double lower = plot.getRangeAxis().getLowerBound();
		double upper = plot.getRangeAxis().getUpperBound();

		// Update popup if shown
		if (PopupValuesHistogram.popupValues != null && channel < curveIndexs.size()) {
			// The chart index equals the position in curveIndexs, so the channel picks this
			// curve's CurveIndex directly.
			CurveIndex ci = curveIndexs.get(channel);
			int i = ci.findEntry(x);
			if (i >= 0) {

				PopupValuesHistogram.HistogramValues values = new PopupValuesHistogram.HistogramValues();
				values.value = x;
				values.center = ci.dataset.getX(0, i).doubleValue();
				values.start = ci.dataset.getStartX(0, i).doubleValue();
				values.end = ci.dataset.getEndX(0, i).doubleValue();
				double v = ci.dataset.getY(0, i).doubleValue();
				if (usePercent ) {
					// In percent mode a bar height is a fraction, so it is scaled back to a count.
					// For example, 0.25 with 400 samples gives 100.
					v = Math.rint(v*ci.getSampleCount());
				}
			  values.count = (int) v;
				values.totalCount = ci.getSampleCount();

				PopupValuesHistogram.popupValues.updataValues(ci.dbIndex, values);
			}
		}

		// Kept in cursorLine so removeCursor can take this exact annotation off again.
		cursorLine = new XYLineAnnotation(x, lower, x, upper, new BasicStroke(2), Color.CYAN);
		cursorChart = channel;
		plot.addAnnotation(cursorLine);
		// Forces the chart to repaint so the new line appears at once.
		chartPanel[channel].getChart().setNotify(true);
	}

	/**
	 * Handler for all mouse events related to chart
	 * 
	 * @param channel
	 *          Which chart is event for
	 * @param click
	 *          true for click, false for move
	 * @param me
	 *          Event
	 */
	private void handleChartMouseEvent(int channel, boolean click, ChartMouseEvent me) {

		// Clear any currently shown cursor
		removeCursor();

		// Check if we got a move on a dead screen
		if (!click && cursorChart < 0) {
			// Moves only update an active cursor; before the first click they do nothing.
			return;
		}
		// We got a click on active chart, then everything gets canceled
		if (click && cursorChart >= 0) {
			// A second click ends the session: the popup closes and cursorChart returns to -1.
			hideCursor();
			return;
		}

		// The first click opens the value popup, owned by the main frame; setCursor fills it from
		// then on.
		if (PopupValuesHistogram.popupValues == null) {
			PopupValuesHistogram.popupValues = new PopupValuesHistogram(Main.main.frame);
			PopupValuesHistogram.popupValues.setVisible(true);
		}

		// Find position for cursor
		Point2D p = chartPanel[channel].translateScreenToJava2D(new java.awt.Point(0, 0));
		// Adds the panel's Java2D offset to the mouse point so it is in the same coordinates as
		// the screen data area.
		double x = p.getX() + me.getTrigger().getPoint().getX();
		double y = p.getY() + me.getTrigger().getPoint().getY();

		p = new Point((int) x, (int) y);
		// The screen data area and the domain axis edge convert the pixel x into a data value,
		// which is the cursor position.
		Rectangle2D plotArea = chartPanel[channel].getScreenDataArea();
		XYPlot plot = (XYPlot) chartPanel[channel].getChart().getPlot();
		// Moves can reach any visible chart, so the cursor can jump to another chart while active.
		setCursor(channel, plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge()));
	}

	InputChanged	inputChanged	= new InputChanged();

	private class InputChangedFocus implements FocusListener {

		@Override
		public void focusGained(FocusEvent event) {
		}

		@Override
		public void focusLost(FocusEvent event) {
			// Leaving a field applies its contents, in the same way as pressing Enter.
			parseInput();
		}
	}

	InputChangedFocus	inputChangedFocus	= new InputChangedFocus();

	/**
	 * Parse first/last samples
	 */
	private void parseInput() {
		// The checkbox is the source of truth for percent mode; every path that redraws passes
		// through here.
		usePercent = percentCheckBox.isSelected();
		// Parse bins
		try {
			binsTextField.setBackground(Support.colorScheme.textBackground);
			// Out-of-range counts are clamped to 5 or 1000 and the field is coloured as an error,
			// while the clamped value is still used.
			histogramBins = StringUtil.parseInt(binsTextField.getText().trim());
			if (histogramBins < 5) {
				histogramBins = 5;
				binsTextField.setBackground(Support.colorScheme.errorBackground);
			} else if (histogramBins > 1000) {
				histogramBins = 1000;
				binsTextField.setBackground(Support.colorScheme.errorBackground);
			}
		} catch (Exception e) {
			// On a parse failure histogramBins keeps its previous value and only the field colour
			// shows the error.
			binsTextField.setBackground(Support.colorScheme.errorBackground);
		}

		// Update shown range
		String fs = firstSampleTextField.getText().trim();
		String ls = lastSampleTextField.getText().trim();
		// The domain column lets the range text be read as times as well as sample numbers;
		// dataBaseRange is then used by every generateChart call.
		dataBaseRange = Support.dataBase.getRange(domainColumnIndex, fs, ls);
		updateData(true);
	}

	/*
	 * Copy/save functions
	 */

	/**
	 * Translate BufferedImage to Trasnferable
	 */
	@SuppressWarnings("serial")
	private class TransferableImage	implements Transferable {
		/**
		 * Image to copy
		 */
		Image	image;

		/**
		 * Constructor
		 * 
		 * @param image
		 *          Image to create transferable from
		 */
		public TransferableImage(Image image) {
			this.image = image;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
		 */
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// Only the image flavour is served, and only when an image was given.
			if (flavor.equals(DataFlavor.imageFlavor) && image != null) {
				return image;
			} else {
				throw new UnsupportedFlavorException(flavor);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
		 */
		public DataFlavor[] getTransferDataFlavors() {
			// The single supported flavour; isDataFlavorSupported checks against this list.
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor
		 * )
		 */
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			DataFlavor[] flavors = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++) {
				if (flavor.equals(flavors[i])) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Generate image of chart
	 * 
	 * @param w
	 *          Width in pixels
	 * @param h
	 *          Height in pixels
	 * @param fname
	 *          File name for title in image
	 * @return image
	 */
	private BufferedImage generateImage(int w, int h, String fname) {
		// Remove cursor on printouts
		hideCursor();

		// The whole image is filled with the text background first, so any leftover rows from
		// integer division of the height stay that colour.
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Support.colorScheme.textBackground);
		g.fillRect(0, 0, w, h);

		// Get the number of displayed charts
		int n = curveIndexs.size();
		// Charts are regenerated from the database instead of copied from the panels, so the
		// output does not depend on the on-screen size. With no curves the blank filled image is
		// returned.
		for (int i = 0; i < n; i++) {
			BufferedImage subImage = new BufferedImage(w, h / n, BufferedImage.TYPE_INT_RGB);
			JFreeChart chart = curveIndexs.get(i).generateChart();

			// If only one curve, add the file name as title
			if (n == 1) {
				// Removes the extension only when a dot follows at least one character. For
				// example, "run.png" becomes "run", while ".png" is kept whole.
				int j = fname.lastIndexOf('.');
				if (j > 0)
					fname = fname.substring(0, j);
				if (fname.length() > 0) {
					chart.setTitle(fname);
				} else {
					chart.setTitle("Test controller");
				}
				if (Support.chartFontColor != null)
					chart.getTitle().setPaint(Support.chartFontColor);
				// The header colour is set after the font colour, so it wins when both are
				// configured.
				if (Support.chartHeaderColor != null)
					chart.getTitle().setPaint(Support.chartHeaderColor);

			}
			// Each chart gets an equal strip. For example, h = 900 with three curves draws
			// 300-pixel strips at y = 0, 300 and 600.
			chart.draw(subImage.createGraphics(), new Rectangle(w, h / n));
			// A single curve returns its own image directly, already w by h, skipping the copy
			// into the background image.
			if (n == 1)
				return subImage;
			// Strips are placed top to bottom in curveIndexs order, matching the on-screen
			// stacking.
			g.drawImage(subImage, 0, h * i / n, w, h / n, null);
		}
		return image;
	}

	/**
	 * Copy chart to clip board
	 * 
	 * @param w
	 *          Copy image withd
	 * @param h
	 *          Copy image height
	 */
	@SuppressWarnings("unused")
	private void copyChart(int w, int h) {
		// Set it to the ClipBoard
		try {
			// Any failure, such as an unavailable system clipboard, is swallowed, so nothing
			// reports whether the copy worked.
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new TransferableImage(generateImage(w, h, "")), null);
		} catch (Exception e) {
		}
	}

	/**
	 * Save chart to file
	 * 
	 * @param fname
	 *          File name
	 * @param w
	 *          Image width
	 * @param h
	 *          Image height
	 */
	public void saveChart(String fname, int w, int h) {
		// Forces a redraw first so the saved image uses the current range and settings. A missing
		// path or extension is filled in from the data path and ".png", and write errors are
		// ignored.
		updateData(true);
		// Find file name to save
		try {
			// A configured chart title takes precedence over the file name as the image title.
			File f = Support.fileWithOptinalDefaults(fname, Support.getDataPath(), ".png");
			ImageIO.write(generateImage(w, h, Support.chartTitle != null ? Support.chartTitle : f.getName()), "png", f);
		} catch (IOException e) {
		}
	}

	/**
	 * Save chart
	 * 
	 * Bring up a dialog asking for file name, then generate and save chart
	 */
	public void saveChart() {
		// No curves means nothing to save, so no dialog is shown.
		if (curveIndexs.size() == 0)
			return;

		ChartSaveResolutionPanel savePanel = new ChartSaveResolutionPanel();

		JFileChooser fc = new FontAdjust.FontFileChooser();
		try {
			fc.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: " + Support.getDataPath());
		}
		fc.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
		fc.setAcceptAllFileFilterUsed(false);

		fc.setAccessory(savePanel.getPanel());
		// Repeats the file dialog until a save succeeds or the user cancels. An invalid size,
		// answering No to overwrite, or a write error all return here to the dialog.
		for (;;) {
			int retVal = fc.showDialog(null, "Save chart");
			if (retVal != JFileChooser.APPROVE_OPTION)
				return;
			// Check file name
			File f = Support.fileWithOptinalDefaults(fc.getSelectedFile().getAbsolutePath(), null, ".png");

			// Do not save if the chosen size is invalid
			int option = !savePanel.isValid() ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION;

			// Check if file exists
			if (f.exists() && option == JOptionPane.OK_OPTION) {
				// JOptionPane's YES_OPTION and OK_OPTION share the same value, so Yes proceeds to
				// save, No shows the chooser again, and Cancel leaves.
				option = JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.CANCEL_OPTION)
					return;
			}

			// Save
			if (option == JOptionPane.OK_OPTION) {
				// Uses the width and height chosen in the accessory panel shown beside the file
				// chooser.
				Dimension dim = savePanel.getSize();
				try {
					ImageIO.write(generateImage(dim.width, dim.height, Support.chartTitle != null ? Support.chartTitle : f.getName()), "png", f);
					// The directory is remembered only after a successful write, so the next
					// dialog opens there.
					Support.setDataPath(fc.getCurrentDirectory().getPath());
					return;
				} catch (IOException e) {
					// A failed write shows the file dialog again instead of reporting the error.
					continue;
				}
			}
		}
	}

	/**
	 * Generate settings script for this pane
	 */
	public List<String> generateScript() {
		// Produces script lines that restore this pane through the matching script commands:
		// options, curves, then samples.
		List<String> list = new ArrayList<String>();

		// Do we have any data?
		if (Support.dataBase.header().columns() == 0) {
			list.add(";; No table data present to select curves");
		} else {
			// Add curve list
			StringBuilder sb = new StringBuilder();
			// Names are space-separated, so a column name containing a space would not read back
			// as one name.
			for (String s : checkedColumns) {
				if (s.length() > 0)
					sb.append(" ");
				sb.append(s);
			}
			sb.insert(0, "#HistogramCurves ");
			// The options line is added afterwards at index 0, so it comes before the curves line
			// in the script.
			list.add(sb.toString());
		}

		// Add bins and percent flag
		list.add(0,"#HistogramOptions " + (usePercent ? "%" : "Count") + " " + histogramBins);

		// Add sample range
		String fs = firstSampleTextField.getText().trim();
		// Saves the raw text of both fields, not the resolved row range, so a range counted from
		// the end of the data keeps following the data.
		String ls = lastSampleTextField.getText().trim();
		list.add("#HistogramSamples " + Support.conditionalQuote(fs) + " " + Support.conditionalQuote(ls));

		return list;
	}
}
