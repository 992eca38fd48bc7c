/*
 * A logarithmic number axis that, unlike the plain JFreeChart one, accepts data at or below zero:
 * the 0 Hz bin of an FFT, or a zero or negative sample on a chart scale set to log. Auto-ranging
 * looks only at the positive values mapped to this axis. A range whose lower bound is at or below
 * zero is raised to the low log limit from the settings, and a value at or below zero is drawn at
 * the lower edge of the axis instead of at minus infinity.
 */
package dk.talrozo.main;

import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;

@SuppressWarnings("serial")
public class MyLogarithmicAxis extends LogarithmicAxis {

	public MyLogarithmicAxis(String label) {
		super(label);
		// Zero or negative data is not an error here, it is drawn at the lower edge.
		setStrictValuesFlag(false);
		setAllowNegativesFlag(false);
	}

	/**
	 * Lowest value the axis may start at; the chart setting when there is one.
	 */
	private static double lowLimit() {
		if (Support.systemSettings != null && Support.systemSettings.chartLowLog > 0) {
			return Support.systemSettings.chartLowLog;
		}
		return 1e-6;
	}

	/**
	 * A lower bound at or below zero would put log10 at minus infinity, so it is raised to the low
	 * log limit, and the upper bound is kept above it.
	 */
	@Override
	public void setRange(Range range, boolean turnOffAutoRange, boolean notify) {
		super.setRange(positiveRange(range.getLowerBound(), range.getUpperBound()), turnOffAutoRange, notify);
		setupSmallLogFlag();
	}

	private static Range positiveRange(double lower, double upper) {
		if (!(lower > 0)) {
			lower = upper > 0 ? Math.min(lowLimit(), upper / 10) : lowLimit();
		}
		if (!(upper > lower)) {
			upper = lower * 10;
		}
		return new Range(lower, upper);
	}

	/**
	 * Values at or below zero have no logarithm; they are drawn at the lower bound of the axis.
	 */
	@Override
	public double valueToJava2D(double value, Rectangle2D plotArea, RectangleEdge edge) {
		if (value <= 0) {
			value = getRange().getLowerBound();
		}
		return super.valueToJava2D(value, plotArea, edge);
	}

	/**
	 * Scans the datasets of an XYPlot that use this axis (as domain or range axis) for the
	 * smallest positive and the largest value, then adds the margins in log space. When no
	 * positive value is found the axis shows 1 to 10.
	 */
	@Override
	public void autoAdjustRange() {
		Plot plot = getPlot();
		if (!(plot instanceof XYPlot)) {
			return;
		}
		XYPlot xyPlot = (XYPlot) plot;
		double lower = Double.MAX_VALUE;
		double upper = -Double.MAX_VALUE;
		for (int i = 0; i < xyPlot.getDatasetCount(); i++) {
			XYDataset ds = xyPlot.getDataset(i);
			if (ds == null) {
				continue;
			}
			boolean domain = xyPlot.getDomainAxisForDataset(i) == this;
			boolean rangeAxis = xyPlot.getRangeAxisForDataset(i) == this;
			if (!domain && !rangeAxis) {
				continue;
			}
			for (int series = 0; series < ds.getSeriesCount(); series++) {
				for (int item = 0; item < ds.getItemCount(series); item++) {
					double v = domain ? ds.getXValue(series, item) : ds.getYValue(series, item);
					if (v > 0 && !Double.isInfinite(v)) {
						lower = Math.min(lower, v);
						upper = Math.max(upper, v);
					}
				}
			}
		}
		if (lower > upper) {
			lower = 1;
			upper = 10;
		}
		if (upper <= lower) {
			lower /= 10;
			upper *= 10;
		}
		double logLower = Math.log10(lower);
		double logUpper = Math.log10(upper);
		double span = logUpper - logLower;
		logLower -= span * getLowerMargin();
		logUpper += span * getUpperMargin();
		lower = Math.pow(10, logLower);
		upper = Math.pow(10, logUpper);
		if (getAutoRangeNextLogFlag()) {
			lower = computeLogFloor(lower);
			upper = computeLogCeil(upper);
		}
		setRange(new Range(lower, upper), false, false);
	}
}
