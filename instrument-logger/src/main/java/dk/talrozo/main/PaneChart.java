/*
 * Shows the selected data columns as curves in one XY chart against time or another column, over
 * a sample range typed by the user. Every curve gets its own value axis, scaled by the curve's
 * ChartScale; a curve whose scale is synchronized to another shown curve uses that curve's range.
 * Digital columns are split into one step curve per bit, named "column bit". Checkbox changes go
 * through checkBoxListener, which rebuilds curves; text-field and script changes go through
 * parseInput, which rereads the range and redraws. A Swing timer, started in select() and stopped
 * in deselect(), redraws as the database grows. A click on the chart puts a cursor on it and opens
 * PopupValues with the values of that row; the Layout button opens PopupChartLayout, which edits
 * colors, names, synchronization and annotations and calls update() to redraw. getPanel() must run
 * before any other method because it creates every widget and the timer.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase;
import dk.talrozo.database.Header;
import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.data.xy.DefaultXYDataset;

public class PaneChart implements Main.PaneInterface {

	/**
	 * Names of the curves currently shown, in display order; kept public so the selection
	 * survives a rebuild of the checkboxes and can be read by the layout and values popups.
	 */
	public Support.StringList	checkedColumns		= new Support.StringList();
	/**
	 * Name of the X-axis column the chart was last drawn against; "index" is the sample number
	 * when the table has no index column. Never null.
	 */
	public String					lastDomainColumn	= "time";
	/**
	 * X-axis column chosen by the user or a script; lastDomainColumn follows it whenever the
	 * table has that column.
	 */
	private String					selectedDomainColumn	= "time";
	/**
	 * Annotations drawn on the chart; edited by PopupChartLayout and #ChartAnnotate, cleared
	 * when devices or column sources change.
	 */
	public ChartAnnotations		annotations			= new ChartAnnotations();

	private ChartPanel				chartPanel			= null;
	private JPanel					mainPanel			= null;
	private JPanel					sidePanel			= null;
	private JPanel					checkboxPanel		= null;
	private JTextField				firstSampleTextField;
	private JTextField				lastSampleTextField;
	private JComboBox<String>		xAxisComboBox		= null;
	/**
	 * Set while the X-axis combo box is refilled, so its listener does not take the items added
	 * on the way as a choice.
	 */
	private boolean					fillingXAxis		= false;
	/**
	 * One checkbox per curve that can be shown; the action command of each box holds its curve
	 * name.
	 */
	private List<JCheckBox>			checkBoxList		= new ArrayList<JCheckBox>();
	/**
	 * Shown curves in display order; a curve's position here is its dataset, renderer and axis
	 * index in the plot, and its color index.
	 */
	private List<Curve>				curves				= new ArrayList<Curve>();
	/**
	 * Curve name to dataset index of the chart on screen, handed to the annotations.
	 */
	private HashMap<String, Integer>	curveMap			= new HashMap<String, Integer>();
	/**
	 * Rows used for every curve; replaced by parseInput from the first/last sample fields.
	 */
	private DataBase.DataBaseRange	dataBaseRange		= Support.dataBase.getRange();
	/**
	 * Row count at the last redraw; -1 makes the next non-forced updateData redraw.
	 */
	private int						dataSamples			= -1;
	private int						dataAtLastUpdate	= 0;
	private int						missiedLastUpdates= 0;

	/*
	 * Cursor and marker in the chart, both as X values; the cursor is active while cursorX is not
	 * null.
	 */
	private Double					cursorX				= null;
	private Double					markerX				= null;
	private XYLineAnnotation		cursorLine			= null;
	private XYLineAnnotation		markerLine			= null;
	private PopupValues				popupValues			= null;

	/**
	 * One shown curve: a data column, or one bit of a digital column when mask is not 0.
	 */
	private class Curve {
		private String	name;
		private int		dbIndex;
		private int		mask			= 0;
		/**
		 * Bit number and bit count of the digital column, used to stack the bit curves.
		 */
		private int		bit			= 0;
		private int		bits			= 0;

		/**
		 * Throws when the name is neither a column nor a "column bit" of a digital column.
		 */
		private Curve(String name) throws Exception {
			this.name = name;
			dbIndex = Support.dataBase.header().getIndex(name);
			if (dbIndex < 0)
				throw new Exception("Unknown column: " + name);
			if (Support.dataBase.header().isDigital(name)) {
				ValueFormat.ValueFormatter fmt = Support.dataBase.format().get(dbIndex).format;
				mask = fmt.getMask(name.substring(name.lastIndexOf(' ') + 1).trim());
				if (mask == 0)
					throw new Exception("Unknown bit: " + name);
				bit = Integer.numberOfTrailingZeros(mask);
				bits = fmt.digitalValues();
			}
		}

		private boolean isDigital() {
			return mask != 0;
		}

		/**
		 * The curve's scale. A bit scale is made the first time with values that give each bit
		 * its own band, and the band is placed through the chart position, which is not saved.
		 */
		private ChartScales.ChartScale getScale() {
			ChartScales.ChartScale cs = Support.chartScales.getExistingScale(name);
			if (isDigital()) {
				if (cs == null)
					cs = Support.chartScales.addScale(name, 0, true, false, 1.5 * bits - 0.5, 0, 0, 1);
				cs.setChartPosition(bits > 1 ? bit / (bits - 1.0) : 0.5);
				return cs;
			}
			return Support.chartScales.getScale(name);
		}
	}

	/*
	 * Control and interface functions
	 */

	@Override
	public int getHotKey() {
		return 'A';
	}

	@Override
	public String getTitle() {
		return "Chart";
	}

	/**
	 * @return Name of the column used for the X axis
	 */
	public String getDomainColumn() {
		return lastDomainColumn;
	}

	/*
	 * Script runner functions
	 */

	/**
	 * Select curves to display
	 * 
	 * @param curves
	 *          List of curves to display
	 */
	public void selectCurves(List<String> names) {
		for (JCheckBox cb : checkBoxList) {
			cb.setSelected(names.contains(cb.getActionCommand()));
		}
		// The listener never reads its argument; it rebuilds the curves and redraws.
		checkBoxListener.actionPerformed(null);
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
		firstSampleTextField.setText(first);
		lastSampleTextField.setText(last);
		parseInput();
	}

	/**
	 * Select the column used for the X axis, for example "time", "index" or a data column.
	 */
	public void setAxisX(String name) {
		name = StringUtil.unQuote(name.trim());
		if (name.length() == 0)
			return;
		selectedDomainColumn = name;
		checkDomain();
		fillingXAxis = true;
		xAxisComboBox.setSelectedItem(lastDomainColumn);
		fillingXAxis = false;
		hideCursor();
		updateData(true);
	}

	/**
	 * Redraw the chart with the current settings, colors, names and scales
	 */
	public void update() {
		if (chartPanel == null)
			return;
		updateData(true);
	}

	/**
	 * Rebuild the annotations on the chart shown, without reading the data again
	 */
	public void updateAnnotations() {
		if (chartPanel == null || chartPanel.getChart() == null)
			return;
		XYPlot plot = chartPanel.getChart().getXYPlot();
		annotations.addToChart(curveMap, lastDomainColumn, plot);
		// Clearing the annotations also removed the cursor and marker lines.
		cursorLine = null;
		markerLine = null;
		drawCursor();
	}

	/*
	 * Domain (X axis) functions
	 */

	/**
	 * Index of the column the X values come from, -1 for the sample number.
	 */
	private int getDomainIndex() {
		Header header = Support.dataBase.header();
		if (!header.isDigital(lastDomainColumn))
			return header.getIndex(lastDomainColumn);
		return -1;
	}

	/**
	 * Sets lastDomainColumn to the chosen X-axis column, or when the table has no such column to
	 * the table's time or index column, or to the sample number.
	 */
	private void checkDomain() {
		Header header = Support.dataBase.header();
		String name = selectedDomainColumn;
		if (!name.equals("index") && header.isDigital(name)) {
			int i = header.getDomainColumn();
			name = i >= 0 ? header.getColumnName(i) : "index";
		}
		lastDomainColumn = name;
	}

	/**
	 * X values for the rows in the range: the column's values, or the sample numbers.
	 */
	private double[] getDomainValues(int first, int last) {
		int i = getDomainIndex();
		if (i >= 0)
			return Support.dataBase.getColumnRange(first, last, i);
		double[] x = new double[last - first];
		for (int j = 0; j < x.length; j++)
			x[j] = first + j;
		return x;
	}

	/**
	 * Shows seconds since 1970 as date and time on the dateTime axis.
	 */
	@SuppressWarnings("serial")
	private static class DateTimeFormat extends NumberFormat {
		private SimpleDateFormat	df;

		DateTimeFormat(String pattern) {
			df = new SimpleDateFormat(pattern);
		}

		@Override
		public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
			return toAppendTo.append(df.format(new Date((long) (number * 1000.0))));
		}

		@Override
		public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
			return format((double) number, toAppendTo, pos);
		}

		@Override
		public Number parse(String source, ParsePosition parsePosition) {
			return null;
		}
	}

	/**
	 * Tick label format for an axis with the scale's decimals and SI setting.
	 */
	private NumberFormat getAxisFormat(ChartScales.ChartScale cs) {
		Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
		nf.setMaximumFractionDigits(cs.getDecimals());
		nf.setSIFormat(cs.isSI());
		return nf;
	}

	/**
	 * The X axis: time and dateTime follow the data, every other column uses its own scale.
	 */
	private ValueAxis makeDomainAxis(double[] x) {
		NumberAxis axis;
		if (Header.isTimeColumn(lastDomainColumn) || lastDomainColumn.equals("dateTime")) {
			boolean dateTime = lastDomainColumn.equals("dateTime");
			axis = new NumberAxis(dateTime ? Support.chartScales.getDateTimeName() : Support.chartScales.getTimeName());
			axis.setAutoRangeIncludesZero(false);
			axis.setLowerMargin(0);
			axis.setUpperMargin(0);
			if (dateTime) {
				double span = x.length > 1 ? x[x.length - 1] - x[0] : 0;
				axis.setNumberFormatOverride(new DateTimeFormat(span > 24 * 3600 ? "dd/MM HH:mm" : "HH:mm:ss"));
			}
			if (x.length > 1 && x[x.length - 1] > x[0])
				axis.setRange(x[0], x[x.length - 1]);
			return axis;
		}
		// Without columns there is no scale to make yet.
		if (Support.dataBase.header().columns() == 0)
			return new NumberAxis("");
		ChartScales.ChartScale cs = Support.chartScales.getScale(lastDomainColumn);
		axis = cs.isLog() ? new MyLogarithmicAxis(cs.getAxisName()) : new NumberAxis(cs.getAxisName());
		// The tick spacing of a horizontal axis is measured with the format of its end values, so
		// the decimals format, which drops zeros, is only used for SI; otherwise the tick unit's
		// own format keeps the labels apart.
		if (cs.isSI())
			axis.setNumberFormatOverride(getAxisFormat(cs));
		cs.setAxisScale(axis, x);
		return axis;
	}

	/*
	 * Chart generation
	 */

	/**
	 * Color of curve number i; the list of colors is reused when there are more curves.
	 */
	private static Color curveColor(int i) {
		Color c = Support.chartLineColor[i % Support.chartLineColor.length];
		return c == null ? Color.red : c;
	}

	/**
	 * Builds one series for the curve from the rows in the range. Values that are NaN, infinite
	 * or past the overflow limit are dropped when the configuration says filter, else they become
	 * 0, or the low log limit on a log scale. A bit curve holds 0 or 1.
	 */
	private double[][] makeSeries(Curve curve, double[] x, int first, int last, boolean log) {
		double[] y = Support.dataBase.getColumnRange(first, last, curve.dbIndex);
		int n = Math.min(x.length, y.length);
		boolean filter = Support.systemSettings.overflowChartHandling == Support.OverflowChartHandling.filter;
		double limit = Support.systemSettings.overflowLimit;
		double fixed = log ? Support.systemSettings.chartLowLog : 0;
		double[] xx = new double[n];
		double[] yy = new double[n];
		int m = 0;
		for (int i = 0; i < n; i++) {
			double v = y[i];
			if (Double.isNaN(x[i]) || Double.isInfinite(x[i]))
				continue;
			if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) >= limit) {
				if (filter)
					continue;
				v = fixed;
			} else if (curve.isDigital()) {
				v = (((long) v) & curve.mask) != 0 ? 1 : 0;
			}
			xx[m] = x[i];
			yy[m] = v;
			m++;
		}
		if (m < n) {
			double[] xs = new double[m];
			double[] ys = new double[m];
			System.arraycopy(xx, 0, xs, 0, m);
			System.arraycopy(yy, 0, ys, 0, m);
			return new double[][] { xs, ys };
		}
		return new double[][] { xx, yy };
	}

	/**
	 * Index of the shown curve the scale of curve i is synchronized to, or -1. Only a shown curve
	 * that is not itself synchronized can be the master.
	 */
	private int findSyncMaster(int i, List<ChartScales.ChartScale> scales) {
		String master = scales.get(i).getSyncToScale();
		if (master == null)
			return -1;
		for (int j = 0; j < curves.size(); j++) {
			if (j != i && curves.get(j).name.equals(master) && scales.get(j).getSyncToScale() == null)
				return j;
		}
		return -1;
	}

	/**
	 * Generate a chart that can be drawn on a graphics context
	 * 
	 * @return Generated chart
	 */
	private JFreeChart generateChart() {
		checkDomain();
		// The range is read once, so X and Y start on the same row while rows are added
		int first = dataBaseRange.getFirstIndex();
		int last = dataBaseRange.getLastIndex();
		double[] x = getDomainValues(first, last);
		XYPlot plot = new XYPlot();
		plot.setDomainAxis(makeDomainAxis(x));

		// Scales, series and sync masters first, so a master's axis can cover its slaves' data.
		List<ChartScales.ChartScale> scales = new ArrayList<ChartScales.ChartScale>();
		List<double[][]> series = new ArrayList<double[][]>();
		for (Curve curve : curves) {
			ChartScales.ChartScale cs = curve.getScale();
			scales.add(cs);
			series.add(makeSeries(curve, x, first, last, cs.isLog()));
		}
		int[] master = new int[curves.size()];
		for (int i = 0; i < curves.size(); i++) {
			master[i] = findSyncMaster(i, scales);
			scales.get(i).setIsSync(master[i] >= 0);
		}

		HashMap<String, Integer> map = new HashMap<String, Integer>();
		int shownAxes = 0;
		ValueAxis[] axes = new ValueAxis[curves.size()];
		for (int i = 0; i < curves.size(); i++) {
			if (master[i] >= 0)
				continue;
			ChartScales.ChartScale cs = scales.get(i);
			NumberAxis axis = cs.isLog() ? new MyLogarithmicAxis(cs.getAxisName()) : new NumberAxis(cs.getAxisName());
			axis.setNumberFormatOverride(getAxisFormat(cs));
			// The axis covers the master's data and the data of every curve synchronized to it.
			int count = series.get(i)[0].length;
			for (int j = 0; j < curves.size(); j++)
				if (master[j] == i)
					count += series.get(j)[0].length;
			double[] all = new double[count];
			int k = 0;
			for (int j = 0; j < curves.size(); j++) {
				if (j == i || master[j] == i) {
					double[] s = series.get(j)[1];
					System.arraycopy(s, 0, all, k, s.length);
					k += s.length;
				}
			}
			cs.setAxisScale(axis, all);
			if (curves.get(i).isDigital()) {
				axis.setTickLabelsVisible(false);
				axis.setTickMarksVisible(false);
			}
			axes[i] = axis;
		}

		for (int i = 0; i < curves.size(); i++) {
			Curve curve = curves.get(i);
			ValueAxis axis = axes[i];
			if (master[i] >= 0) {
				// A synchronized curve gets a hidden axis with the master's range, so every
				// dataset keeps an axis of its own index.
				ValueAxis m = axes[master[i]];
				axis = m instanceof MyLogarithmicAxis ? new MyLogarithmicAxis(curve.name) : new NumberAxis(curve.name);
				axis.setRange(m.getRange());
				axis.setVisible(false);
			} else {
				// Axes alternate between the left and right side, starting on the left.
				plot.setRangeAxisLocation(i, shownAxes % 2 == 0 ? AxisLocation.BOTTOM_OR_LEFT : AxisLocation.TOP_OR_RIGHT);
				shownAxes++;
			}
			DefaultXYDataset dataset = new DefaultXYDataset();
			dataset.addSeries(curve.name, series.get(i));
			plot.setDataset(i, dataset);
			plot.setRangeAxis(i, axis);
			plot.mapDatasetToRangeAxis(i, i);
			XYItemRenderer renderer = curve.isDigital() ? new XYStepRenderer() : new XYLineAndShapeRenderer(true, false);
			plot.setRenderer(i, renderer);
			map.put(curve.name, i);
		}
		if (curves.size() == 0) {
			NumberAxis axis = new NumberAxis("");
			plot.setRangeAxis(axis);
		}

		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, curves.size() > 0);
		FontAdjust.fontSizes.chartTheme.apply(chart);

		// Colors are set after the theme is applied, because the theme would otherwise overwrite
		// them.
		for (int i = 0; i < curves.size(); i++) {
			Color c = curveColor(i);
			XYItemRenderer r = plot.getRenderer(i);
			r.setSeriesPaint(0, c);
			r.setSeriesStroke(0, new BasicStroke(1.5f));
			ValueAxis a = plot.getRangeAxis(i);
			a.setLabelPaint(c);
			a.setAxisLinePaint(c);
			a.setTickLabelPaint(c);
		}
		if (Support.chartColor != null)
			plot.setBackgroundPaint(Support.chartColor);
		if (Support.chartBorderColor != null) {
			chart.setBackgroundPaint(Support.chartBorderColor);
			if (chart.getLegend() != null)
				chart.getLegend().setBackgroundPaint(Support.chartBorderColor);
		}
		if (Support.chartGridColor != null) {
			plot.setDomainGridlinePaint(Support.chartGridColor);
			plot.setRangeGridlinePaint(Support.chartGridColor);
		}
		if (Support.chartFontColor != null) {
			ValueAxis a = plot.getDomainAxis();
			a.setTickLabelPaint(Support.chartFontColor);
			a.setTickMarkPaint(Support.chartFontColor);
			a.setLabelPaint(Support.chartFontColor);
			a.setAxisLinePaint(Support.chartFontColor);
			if (chart.getLegend() != null)
				chart.getLegend().setItemPaint(Support.chartFontColor);
		}

		annotations.addToChart(map, lastDomainColumn, plot);
		curveMap = map;
		return chart;
	}

	/*
	 * GUI functions
	 */

	/**
	 * Handle mouse events related to the chart, move and click
	 */
	private class MyChartMouseListener implements ChartMouseListener {
		@Override
		public void chartMouseClicked(ChartMouseEvent me) {
			handleChartMouseEvent(true, me);
		}

		@Override
		public void chartMouseMoved(ChartMouseEvent me) {
			handleChartMouseEvent(false, me);
		}
	}

	/**
	 * Setup up chart size, the chart is drawn at the real pixel size of the panel
	 */
	private void setupSizes() {
		int w = chartPanel.getWidth();
		int h = chartPanel.getHeight();
		chartPanel.setMaximumDrawHeight(h);
		chartPanel.setMaximumDrawWidth(w);
		chartPanel.setMinimumDrawHeight(h);
		chartPanel.setMinimumDrawWidth(w);
		mainPanel.validate();
		dataSamples = -1;
	}

	/**
	 * @return GUI panel for Panel
	 */
	@Override
	@SuppressWarnings("deprecation")
	public JPanel getPanel() {
		mainPanel = new JPanel();
		mainPanel.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				setupSizes();
			}
		});
		mainPanel.setLayout(new BorderLayout());

		chartPanel = new ChartPanel(generateChart(), 10, 10, 10, 10, 10, 10, true, false, false, false, false, false);
		// Zoom is disabled so clicks and drags reach MyChartMouseListener as cursor events.
		chartPanel.setDomainZoomable(false);
		chartPanel.setRangeZoomable(false);
		chartPanel.setMouseZoomable(false);
		if (Support.chartBorderColor != null)
			chartPanel.setBackground(Support.chartBorderColor);
		chartPanel.addChartMouseListener(new MyChartMouseListener());
		chartPanel.addComponentListener(new MySwingUtil.ResizeListener() {
			public void componentResized(ComponentEvent e) {
				setupSizes();
			}
		});

		// Set up side panel
		sidePanel = new FontAdjust.FontPanel();
		((FontAdjust.FontPanel) sidePanel).setScaleWidth(150);
		sidePanel.setLayout(new GridBagLayout());

		// A resize weight of 1.0 gives all extra width to the chart.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, chartPanel, sidePanel);
		chartPanel.setMinimumSize(new Dimension(700, 400));
		sidePanel.setMinimumSize(new Dimension(150, 400));
		splitPane.setContinuousLayout(true);
		splitPane.setResizeWeight(1.0);
		mainPanel.add(splitPane);

		checkboxPanel = new JPanel();
		checkboxPanel.setLayout(new BoxLayout(checkboxPanel, BoxLayout.PAGE_AXIS));
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		sidePanel.add(new JScrollPane(checkboxPanel), c);

		// Bottom panel with sample range, X axis and buttons
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new GridBagLayout());
		mainPanel.add(bottomPanel, BorderLayout.SOUTH);
		int x = 0;

		JLabel label = new FontAdjust.FontLabel("First sample to display:");
		label.setToolTipText(PaneHistogram.sampleTip);
		bottomPanel.add(label, bottomConstraints(x++, GridBagConstraints.EAST));
		firstSampleTextField = new FontAdjust.FontTextField(8);
		firstSampleTextField.setToolTipText(PaneHistogram.sampleTip);
		firstSampleTextField.addActionListener(inputChanged);
		firstSampleTextField.addFocusListener(inputChangedFocus);
		firstSampleTextField.setMinimumSize(new Dimension(30, 20));
		bottomPanel.add(firstSampleTextField, bottomConstraints(x++, GridBagConstraints.WEST));

		label = new FontAdjust.FontLabel("Last sample to display:");
		label.setToolTipText(PaneHistogram.sampleTip);
		bottomPanel.add(label, bottomConstraints(x++, GridBagConstraints.EAST));
		lastSampleTextField = new FontAdjust.FontTextField(8);
		lastSampleTextField.setToolTipText(PaneHistogram.sampleTip);
		lastSampleTextField.addActionListener(inputChanged);
		lastSampleTextField.addFocusListener(inputChangedFocus);
		lastSampleTextField.setMinimumSize(new Dimension(30, 20));
		bottomPanel.add(lastSampleTextField, bottomConstraints(x++, GridBagConstraints.WEST));

		label = new FontAdjust.FontLabel("X-axis:");
		bottomPanel.add(label, bottomConstraints(x++, GridBagConstraints.EAST));
		xAxisComboBox = new FontAdjust.FontComboBox<String>();
		xAxisComboBox.setToolTipText("Column to use for the X-axis");
		xAxisComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (fillingXAxis || xAxisComboBox.getSelectedItem() == null)
					return;
				selectedDomainColumn = (String) xAxisComboBox.getSelectedItem();
				hideCursor();
				updateData(true);
			}
		});
		bottomPanel.add(xAxisComboBox, bottomConstraints(x++, GridBagConstraints.WEST));

		JButton button = new FontAdjust.FontButton("Layout");
		button.setToolTipText("Colors, names, synchronized scales and annotations for the chart");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PopupChartLayout popup = new PopupChartLayout();
				popup.setVisible(true);
			}
		});
		bottomPanel.add(button, bottomConstraints(x++, GridBagConstraints.EAST));

		button = new FontAdjust.FontButton("Export");
		button.setToolTipText("Export the samples shown in the chart");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Support.showExport(firstSampleTextField.getText().trim(), lastSampleTextField.getText().trim());
			}
		});
		bottomPanel.add(button, bottomConstraints(x++, GridBagConstraints.EAST));

		button = new FontAdjust.FontButton("Copy");
		button.setToolTipText("Copy chart to clipboard as an image");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copyChart(Support.systemSettings.imageResolution[0].width, Support.systemSettings.imageResolution[0].height);
			}
		});
		bottomPanel.add(button, bottomConstraints(x++, GridBagConstraints.EAST));

		button = new FontAdjust.FontButton("Save");
		button.setToolTipText("Save chart in PNG format with any resolution");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveChart();
			}
		});
		bottomPanel.add(button, bottomConstraints(x++, GridBagConstraints.EAST));

		// Created here but started only by select(), so it runs only while this pane is shown.
		timer = new Timer(50, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Updates when rows grew by more than 10 percent or after more than 10 idle ticks.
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

	private GridBagConstraints bottomConstraints(int x, int anchor) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.weightx = 1.0;
		c.anchor = anchor;
		c.insets = new Insets(5, 5, 5, 5);
		return c;
	}

	/**
	 * Create checkboxes for side panel and fill the X-axis choices
	 */
	private void addCheckboxes() {
		Support.StringList newCheckedColumns = new Support.StringList();
		Header header = Support.dataBase.header();

		checkBoxList.clear();
		curves.clear();
		checkboxPanel.removeAll();

		List<String> names = new ArrayList<String>();
		for (int c : header.getDataColumns()) {
			String colName = header.getColumnName(c);
			if (colName == null || colName.length() == 0)
				continue;
			ValueFormat.ValueFormatter fmt = Support.dataBase.format().get(c).format;
			if (fmt.digitalValues() == 0) {
				names.add(colName);
			} else {
				// A digital column is shown as one curve per named bit.
				for (int i = 0; i < fmt.digitalValues(); i++) {
					String bit = fmt.getValueName(i);
					if (bit != null && bit.length() > 0 && fmt.getMask(bit) != 0)
						names.add(colName + " " + bit);
				}
			}
		}
		// Keeps the order the curves were chosen in.
		for (String name : checkedColumns)
			if (names.contains(name))
				newCheckedColumns.add(name);
		for (String name : names) {
			JCheckBox box = new FontAdjust.FontCheckBox(name);
			box.setSelected(newCheckedColumns.contains(name));
			box.setActionCommand(name);
			box.addActionListener(checkBoxListener);
			checkBoxList.add(box);
			checkboxPanel.add(box);
		}
		checkedColumns = newCheckedColumns;

		// If all deleted, then check first value
		if (checkedColumns.size() == 0 && checkBoxList.size() > 0) {
			checkBoxList.get(0).setSelected(true);
		}
		checkboxPanel.revalidate();
		checkboxPanel.repaint();

		// X axis: the system columns, the sample number and every analog data column
		checkDomain();
		fillingXAxis = true;
		xAxisComboBox.removeAllItems();
		if (header.getIndex("index") < 0 || header.isDigital("index"))
			xAxisComboBox.addItem("index");
		for (String s : header.getColumnsList()) {
			if (Header.isExcludeColumn(s) || names.contains(s))
				xAxisComboBox.addItem(s);
		}
		xAxisComboBox.setSelectedItem(lastDomainColumn);
		fillingXAxis = false;

		checkBoxListener.actionPerformed(null);
	}

	/**
	 * Checkbox callback, called when a check box is clicked
	 */
	ActionListener checkBoxListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent event) {
			hideCursor();
			// Removals first, so existing curves keep their order and colors, and new ones are
			// appended at the end.
			for (JCheckBox cb : checkBoxList) {
				if (!cb.isSelected())
					checkedColumns.remove(cb.getActionCommand());
			}
			for (JCheckBox cb : checkBoxList) {
				if (cb.isSelected())
					checkedColumns.add(cb.getActionCommand());
			}
			curves.clear();
			Support.StringList good = new Support.StringList();
			for (String name : checkedColumns) {
				try {
					curves.add(new Curve(name));
					good.add(name);
				} catch (Exception e) {
					for (JCheckBox cb : checkBoxList)
						if (cb.getActionCommand().equals(name)) {
							cb.setSelected(false);
							cb.setEnabled(false);
						}
				}
			}
			checkedColumns = good;
			updateData(true);
		}
	};

	/**
	 * Update data
	 */
	private void updateData(boolean force) {
		if (!force && dataSamples == Support.dataBase.rows())
			return;
		dataSamples = Support.dataBase.rows();
		chartPanel.setChart(generateChart());
		chartPanel.setDomainZoomable(false);
		chartPanel.setRangeZoomable(false);
		drawCursor();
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
		if (dataSamples == Support.dataBase.rows())
			return;
		updateData(false);
	}

	/**
	 * Control devices and column names
	 */
	@Override
	public void changeDevicesOrTable(Support.UpdateType type) {
		if (type.equals(Support.UpdateType.StartInit)) {
			return;
		} else if (type.equals(Support.UpdateType.Devices) || type.equals(Support.UpdateType.ColumnsSource)) {
			// Clear annotations if devices change
			annotations.clear();
		}
		hideCursor();
		setRange(false);
		addCheckboxes();
	}

	/**
	 * Select Panel Called when panel selected
	 */
	@Override
	public void select() {
		parseInput();
		timer.start();
	}

	/**
	 * Deselect panel
	 */
	@Override
	public void deselect() {
		timer.stop();
		hideCursor();
	}

	/**
	 * First/last sample input changed -> update data
	 */
	private class InputChanged implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			parseInput();
		}
	};

	InputChanged	inputChanged	= new InputChanged();

	private class InputChangedFocus implements FocusListener {
		@Override
		public void focusGained(FocusEvent event) {
		}

		@Override
		public void focusLost(FocusEvent event) {
			parseInput();
		}
	}

	InputChangedFocus	inputChangedFocus	= new InputChangedFocus();

	/**
	 * Parse first/last samples and redraw
	 */
	private void parseInput() {
		setRange(true);
		hideCursor();
		updateData(true);
	}

	/**
	 * Reads the range from the sample fields; while the text is not valid the last good range is
	 * kept. With showErrors the field that cannot be read, or both when only the pair is wrong,
	 * turns the error color.
	 */
	private void setRange(boolean showErrors) {
		int domainColumn = Support.dataBase.header().getDomainColumn();
		String fs = firstSampleTextField.getText().trim();
		String ls = lastSampleTextField.getText().trim();
		boolean firstOk = true, lastOk = true;
		try {
			dataBaseRange = Support.dataBase.getRange(domainColumn, fs, ls);
		} catch (Exception e) {
			try {
				Support.dataBase.getRange(domainColumn, fs, "");
			} catch (Exception e1) {
				firstOk = false;
			}
			try {
				Support.dataBase.getRange(domainColumn, "", ls);
			} catch (Exception e1) {
				lastOk = false;
			}
			if (firstOk && lastOk) {
				firstOk = false;
				lastOk = false;
			}
		}
		if (showErrors) {
			firstSampleTextField.setBackground(firstOk ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
			lastSampleTextField.setBackground(lastOk ? Support.colorScheme.textBackground : Support.colorScheme.errorBackground);
		}
	}

	/*
	 * Cursor functions
	 */

	/**
	 * Draws the cursor and marker lines on the chart shown, from the bottom to the top of the
	 * first value axis.
	 */
	private void drawCursor() {
		XYPlot plot = chartPanel.getChart().getXYPlot();
		if (cursorLine != null)
			plot.removeAnnotation(cursorLine);
		if (markerLine != null)
			plot.removeAnnotation(markerLine);
		cursorLine = null;
		markerLine = null;
		if (cursorX == null || plot.getRangeAxis() == null)
			return;
		double lower = plot.getRangeAxis().getLowerBound();
		double upper = plot.getRangeAxis().getUpperBound();
		if (markerX != null) {
			markerLine = new XYLineAnnotation(markerX, lower, markerX, upper, new BasicStroke(2), Color.MAGENTA);
			plot.addAnnotation(markerLine);
		}
		cursorLine = new XYLineAnnotation(cursorX, lower, cursorX, upper, new BasicStroke(2), Color.CYAN);
		plot.addAnnotation(cursorLine);
	}

	/**
	 * Remove cursor, marker and values popup
	 */
	private void hideCursor() {
		if (popupValues != null) {
			popupValues.setVisible(false);
			popupValues = null;
		}
		cursorX = null;
		markerX = null;
		if (chartPanel != null)
			drawCursor();
	}

	/**
	 * Handler for all mouse events related to chart. The first click sets a cursor and opens the
	 * values popup, moves drag the cursor along, a click with shift sets the marker that the
	 * popup shows differences to, and any other click removes the cursor.
	 */
	private void handleChartMouseEvent(boolean click, ChartMouseEvent me) {
		if (!click && cursorX == null)
			return;
		if (click && cursorX != null && !me.getTrigger().isShiftDown()) {
			hideCursor();
			return;
		}
		XYPlot plot = chartPanel.getChart().getXYPlot();
		Rectangle2D plotArea = chartPanel.getScreenDataArea();
		double x = plot.getDomainAxis().java2DToValue(me.getTrigger().getX(), plotArea, plot.getDomainAxisEdge());
		int domainIndex = getDomainIndex();
		if (click) {
			if (cursorX != null)
				markerX = x;
			if (popupValues == null)
				popupValues = new PopupValues(Main.main.frame, domainIndex);
			PopupChartLayout.updataValues(domainIndex, x);
		}
		cursorX = x;
		drawCursor();
		// The popup reports whether it is still shown; once the user closed it the cursor goes.
		if (!popupValues.updataValues(domainIndex, x, markerX))
			hideCursor();
	}

	/*
	 * Copy/save functions
	 */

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
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		JFreeChart chart = generateChart();
		// Removes the extension only when a dot follows at least one character.
		int j = fname.lastIndexOf('.');
		if (j > 0)
			fname = fname.substring(0, j);
		chart.setTitle(fname.length() > 0 ? fname : Main.main.frame.getTitle());
		if (Support.chartFontColor != null)
			chart.getTitle().setPaint(Support.chartFontColor);
		if (Support.chartHeaderColor != null)
			chart.getTitle().setPaint(Support.chartHeaderColor);
		chart.draw(image.createGraphics(), new Rectangle(w, h));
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
	private void copyChart(int w, int h) {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new Support.TransferableImage(generateImage(w, h, Support.chartTitle != null ? Support.chartTitle : "")), null);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(mainPanel, "Could not copy the chart: " + e.getMessage(), "Copy chart", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Save chart to file
	 * 
	 * @param fname
	 *          File name, without path it goes to the data folder, without extension .png is added
	 * @param w
	 *          Image width
	 * @param h
	 *          Image height
	 */
	public void saveChart(String fname, int w, int h) {
		setRange(true);
		updateData(true);
		try {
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
		if (curves.size() == 0)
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
		// Repeats the file dialog until a save succeeds or the user cancels.
		for (;;) {
			int retVal = fc.showDialog(null, "Save chart");
			if (retVal != JFileChooser.APPROVE_OPTION)
				return;
			File f = Support.fileWithOptinalDefaults(fc.getSelectedFile().getAbsolutePath(), null, ".png");

			int option = !savePanel.isValid() ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION;

			if (f.exists() && option == JOptionPane.OK_OPTION) {
				option = JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION);
				if (option == JOptionPane.CANCEL_OPTION)
					return;
			}

			if (option == JOptionPane.OK_OPTION) {
				Dimension dim = savePanel.getSize();
				try {
					ImageIO.write(generateImage(dim.width, dim.height, Support.chartTitle != null ? Support.chartTitle : f.getName()), "png", f);
					Support.setDataPath(fc.getCurrentDirectory().getPath());
					return;
				} catch (IOException e) {
					continue;
				}
			}
		}
	}

	/**
	 * Generate settings script for this pane: the curves, the X axis and the sample range
	 */
	public List<String> generateScript() {
		List<String> list = new ArrayList<String>();

		if (Support.dataBase.header().columns() == 0) {
			list.add(";; No table data present to select curves");
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("#ChartCurves");
			for (String s : checkedColumns) {
				sb.append(" ");
				sb.append(Support.conditionalQuote(s));
			}
			list.add(sb.toString());
			list.add("#ChartX " + Support.conditionalQuote(lastDomainColumn));
		}

		// The raw text of both fields is saved, so a range counted from the end of the data keeps
		// following the data.
		String fs = firstSampleTextField.getText().trim();
		String ls = lastSampleTextField.getText().trim();
		list.add("#ChartSamples " + Support.conditionalQuote(fs) + " " + Support.conditionalQuote(ls));
		return list;
	}
}
