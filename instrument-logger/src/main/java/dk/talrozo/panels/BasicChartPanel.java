/*
 * Base for panels that show a JFreeChart XY line chart or histogram, with an optional name label
 * above it. The constructor builds the chart and its ChartPanel with zooming, legend, title and
 * the chart's own popup menu switched off, and hooks panel resizing to sizeChartPanel.
 * sizeChartPanel shrinks the large font until the name fits, then gives the chart the remaining
 * area; displayLayout places label and chart and then calls it. Axis ranges come from menu
 * commands or stored strings through setRange, which flags requestDisplayUpdate. The "noscale"
 * parameter hides the axes and is read in setParams and written back in generateParams.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.Support;
import dk.talrozo.util.MathUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;

public abstract class BasicChartPanel extends BasicPanel {
	protected enum ChartType {
		XY, Histogram;
	}
	protected JFreeChart freeChart = null;
	protected JLabel nameLabel = null;

	protected ChartPanel chartPanel = null;
	protected boolean includeScales = true;
	
	BasicChartPanel(ChartType chartType) {
		switch (chartType) {
		case XY:
			freeChart = ChartFactory.createXYLineChart("Chart", null, null, null, PlotOrientation.VERTICAL, true, true, false);
			break;
		case Histogram:
			freeChart = ChartFactory.createHistogram("Histogram", null, "Count", null, PlotOrientation.VERTICAL, true, true, false);
		}
		
		FontAdjust.fontSizes.chartTheme.apply(freeChart);
		XYPlot plot = freeChart.getXYPlot();
		// Zero domain margins make the x axis start and end exactly at the data limits instead of
		// padding them.
		plot.getDomainAxis().setUpperMargin(0);
		plot.getDomainAxis().setLowerMargin(0);
		freeChart.getLegend().setVisible(false);
		freeChart.getTitle().setVisible(false);

		chartPanel = new ChartPanel(freeChart);
		// With no popup menu of its own and inheritance on, a right click on the chart shows this
		// panel's popup menu instead of JFreeChart's.
		chartPanel.setPopupMenu(null);
		chartPanel.setInheritsPopupMenu(true);
		chartPanel.setDomainZoomable(false);
		chartPanel.setRangeZoomable(false);
		chartPanel.setMouseZoomable(false);
		chartPanel.setDisplayToolTips(true);
		freeChart.setBackgroundPaint(getBackground());

		// The chart size is set explicitly rather than left to the layout, so it must be
		// recomputed on every resize.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent event) {
				sizeChartPanel();
			}
		});

		nameLabel = new JLabel("");
		nameLabel.setInheritsPopupMenu(true);
		nameLabel.setBorder(null);
		nameLabel.setAlignmentX(LEFT_ALIGNMENT);
		nameLabel.setAlignmentY(TOP_ALIGNMENT);
		nameLabel.setHorizontalAlignment(JLabel.CENTER);
		nameLabel.setText("--empty--");
	}

	protected String getFontGroup() {
		return "Chart" + (doubleWidth ? "dw" : "") + (doubleHeight ? "dh" : "");
	}

	public BasicPanel.ParamsSet getParamsSet() {
		BasicPanel.ParamsSet ps = super.getParamsSet();
		ps.addParams("noscale");
		return ps;
	}
	public void setParams(BasicPanel.ParamsSet paramsSet)
	{
		super.setParams(paramsSet);
		setScalesVisible(!paramsSet.isPresent("noscale"));
	}

	/**
	 * Produces "auto" or "lower:upper", the colon form that setRange parses back.
	 */
	protected String getRangeString(ValueAxis range) {
		if (range.isAutoRange()) return "auto";
		return StringUtil.formatDoubleEE(range.getRange().getLowerBound(), false) + ":" + StringUtil.formatDoubleEE(range.getRange().getUpperBound(), false);
	}

	/**
	 * Null, empty or "auto" in any case turns autoranging on. Otherwise "min - max", as the preset
	 * menu items send, is tried first, then "min:max", as getRangeString produces. For example "5
	 * - 65" gives bounds 5 and 65.
	 */
	protected void setRange(ValueAxis range, String rangeStr) {
		if (rangeStr == null || rangeStr.length() == 0 || rangeStr.equalsIgnoreCase("auto")) {
			range.setAutoRange(true);
		} else {
			double min, max;
			int i = rangeStr.indexOf(" - ");
			if (i > 0) {
				min = StringUtil.parseDoubleEE(rangeStr.substring(0, i));
				max = StringUtil.parseDoubleEE(rangeStr.substring(i + 3));
				range.setRange(min, max);
			} else {
				i = rangeStr.indexOf(':');
				min = StringUtil.parseDoubleEE(rangeStr.substring(0, i));
				max = StringUtil.parseDoubleEE(rangeStr.substring(i + 1));
				range.setRange(min, max);
			}
			// Autoranging is switched off so the fixed bounds stay when new data arrives.
			range.setAutoRange(false);
		}
		requestDisplayUpdate = true;
	}

	/**
	 * Offers a range anchored at zero only when the data lies wholly on one side of it; data that
	 * straddles zero adds nothing. For example min 2, max 47 and expand 0.1 give 51.7 before
	 * MathUtil.roundDigits, and the item "Range 0 - 51.7". If min and max are both zero, the first
	 * branch is taken.
	 */
	private void addRangeZ(JMenu menu, final ValueAxis range, double min, double max, double rangeExpand)
	{
		if (min < 0 && max > 0) return;
		JMenuItem mi = null;
		String s;
		if (min >= 0)
		{
			double maxR = MathUtil.roundDigits(max * (1 + rangeExpand), 3);
			s = "0 - " + StringUtil.formatDoubleEE(maxR, false);
			mi = new FontAdjust.FontMenuItem("Range " + s);
			// The action command drops the "Range " prefix so setRange can parse it with the " - "
			// separator.
			mi.setActionCommand(s);
			mi.addActionListener(event -> setRange(range, event.getActionCommand()));
			menu.add(mi);
		}
		else if (max <= 0)
		{
			double minR = MathUtil.roundDigits(min * (1 + rangeExpand), 3);
			s = StringUtil.formatDoubleEE(minR, false) + " - " + "0";
			mi = new FontAdjust.FontMenuItem("Range " + s);
			mi.setActionCommand(s);
			mi.addActionListener(event -> setRange(range, event.getActionCommand()));
			menu.add(mi);
		}
	}
	/**
	 * Widens both ends by a fraction of the span, then rounds each end to a multiple of v, a power
	 * of ten one decade below that widening. For example min 10, max 60 and fraction 0.1 give a
	 * widening of 5; (int)log10(5) is 0, so v is 0.1. The ends become 5 and 65, and d is 1.2, so
	 * the item "5 - 65" is added.
	 */
	private void addRange(JMenu menu, final ValueAxis range, double min, double max, double rangeExpand)
	{
		JMenuItem mi = null;
		String s;
		double v;
		rangeExpand = (max - min) * rangeExpand;
		v = Math.pow(10, (int)Math.floor(Math.log10(rangeExpand)) - 1);
		min = Math.rint((min - rangeExpand)/v) * v;
		max = Math.rint((max + rangeExpand)/v) * v;
		double d = (max - min) / 50;
		// No item is added when either rounded end lies within 1/50 of the span from zero.
		if (Math.abs(min) > d && Math.abs(max) > d)
		{
			s = StringUtil.formatDoubleEE(min, false) + " - " + StringUtil.formatDoubleEE(max, false);
			mi = new FontAdjust.FontMenuItem("Range " + s);
			mi.setActionCommand(s);
			mi.addActionListener(event -> setRange(range, event.getActionCommand()));
			menu.add(mi);
		}
	}

	/**
	 * The dialog opens with the axis's current bounds, and its two values are applied once it
	 * returns.
	 */
	private void setManualRange(ValueAxis range, String prompt) {
		PopupAskDualValue padv = new PopupAskDualValue(this, prompt, "Lower bound", "Upper bound", range.getLowerBound(), range.getUpperBound(), true);
		range.setLowerBound(padv.getValue1());
		range.setUpperBound(padv.getValue2());
	}

	/**
	 * min and max are the caller's data limits. The menu lists Auto and Manual, then up to three
	 * zero-anchored and three widened presets at 10, 20 and 50 percent.
	 */
	protected void addValueRangeMenu(JMenu menu, final ValueAxis range, double min, double max) {
		JMenuItem mi = new FontAdjust.FontMenuItem("Auto");
		mi.setActionCommand("auto");
		mi.addActionListener(event -> setRange(range, event.getActionCommand()));
		menu.add(mi);
		mi = new FontAdjust.FontMenuItem("Manual");
		mi.setActionCommand("manual");
		mi.addActionListener(event -> setManualRange(range, "Enter range values"));
		menu.add(mi);
		addRangeZ(menu, range, min, max, 0.1);
		addRangeZ(menu, range, min, max, 0.2);
		addRangeZ(menu, range, min, max, 0.5);
		addRange(menu, range, min, max, 0.1);
		addRange(menu, range, min, max, 0.2);
		addRange(menu, range, min, max, 0.5);
	}

	/**
	 * Starts from the panel size less 8 and 10 pixels. When the name is shown, fontLarge is
	 * reduced until the label, plus 8 pixels, fits the width and at most a sixth of the height, or
	 * until it can shrink no further. All fonts are resized once at the end if anything changed,
	 * and the label height is taken off the chart.
	 */
	protected void sizeChartPanel() {
		Dimension dim = new Dimension(getWidth() - 8, getHeight() - 10);
		if (includeName) {
			TextSize ts = new TextSize(0, 0);
			boolean fontAdjust = false;
			do {
				ts = getTextSize(fontLarge, nameLabel.getText());
				ts.w += 8;
				if (ts.w > getWidth() || ts.h > getHeight() / 6) {
					reduceFontSize(getHeight() / 6);
					fontAdjust = true;
				}
			} while ((ts.w > getWidth() || ts.h > getHeight() / 6) && canReduceFontSize());
			if (fontAdjust) {
				sizeFontAll();
			}

			dim.height -= ts.h;
			nameLabel.setFont(fontLarge);
		}

		// Setting minimum, preferred, maximum and actual size to the same value pins the chart to
		// this size under either layout.
		chartPanel.setMinimumSize(dim);
		chartPanel.setPreferredSize(dim);
		chartPanel.setMaximumSize(dim);
		chartPanel.setSize(dim);
	}
	
	/**
	 * A null colour leaves the current colour in place.
	 */
	@Override
	public void updateColor() {
		if (foregroundColor != null)
		{
			XYPlot plot = freeChart.getXYPlot();
			ValueAxis range = plot.getRangeAxis();
			range.setLabelPaint(foregroundColor);
			range.setTickLabelPaint(foregroundColor);
			range.setTickMarkPaint(foregroundColor);
			ValueAxis domain = plot.getDomainAxis();
			domain.setLabelPaint(foregroundColor);
			domain.setTickLabelPaint(foregroundColor);
			domain.setTickMarkPaint(foregroundColor);
			nameLabel.setForeground(foregroundColor);
		}
		if (backgroundColor != null)
		{
			freeChart.setBackgroundPaint(backgroundColor);
			nameLabel.setBackground(backgroundColor);
		}
	}

	private void setScalesVisible(boolean visible) {
		includeScales = visible;
		XYPlot plot = freeChart.getXYPlot();
		ValueAxis range = plot.getRangeAxis();
		range.setVisible(includeScales);
		// Secondary range axis at index 1 is checked for null because a chart may have only one
		// range axis.
		range = plot.getRangeAxis(1);
		if (range != null) range.setVisible(includeScales);
		ValueAxis domain = plot.getDomainAxis();
		domain.setVisible(includeScales);
		requestDisplayUpdate = true;
	}

	/**
	 * With a name, a GridBagLayout puts the label in row 0 filling the width and the chart in row
	 * 1 anchored south; without a name, the chart alone goes into a BorderLayout. Sizing runs
	 * after validate so the new layout is already in place.
	 */
	protected void displayLayout(boolean includeName) {
		removeAll();
		if (includeName) {
			setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(nameLabel, c);
			c = new GridBagConstraints();
			c.gridy = 1;
			c.anchor = GridBagConstraints.SOUTH;
			add(chartPanel, c);
		} else {
			setLayout(new BorderLayout());
			add(chartPanel);
		}
		validate();
		sizeChartPanel();
	}

	public void addBasicPopupMenu() {
		JMenuItem mi = new FontAdjust.FontCheckBoxMenuItem("Include scales");
		mi.setSelected(includeScales);
		mi.addActionListener(event -> setScalesVisible(!includeScales));
		// The scale toggle goes into the sub menu and the copy item into the main popup, both
		// added before super adds its own items.
		popupSubMenu.add(mi);
		mi = new FontAdjust.FontMenuItem("Copy to clipboard");
		mi.addActionListener(event -> toClipboard(generateClipboardImage()));
		popupMenu.add(mi);

		super.addBasicPopupMenu();
	}

	/**
	 * Renders at the first configured image resolution rather than the on-screen size. The title
	 * shows the label text only for this drawing, and the finally block hides it again even if
	 * drawing fails.
	 */
	protected Image generateClipboardImage() {
		Dimension sz = Support.systemSettings.imageResolution[0];
		BufferedImage image = new BufferedImage((int) sz.getWidth(), (int) sz.getHeight(), BufferedImage.TYPE_INT_RGB);
		try {
			freeChart.getTitle().setVisible(true);
			freeChart.getTitle().setText(nameLabel.getText());
			freeChart.draw(image.createGraphics(), new Rectangle((int) sz.getWidth(), (int) sz.getHeight()));
		} finally {
			freeChart.getTitle().setVisible(false);
		}
		return image;
	}

	public String generateParams()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.generateParams());
		// The trailing space separates parameters, matching "noscale" in getParamsSet and
		// setParams.
		if (!includeScales) sb.append("noscale ");
		return sb.toString();
	}
}
