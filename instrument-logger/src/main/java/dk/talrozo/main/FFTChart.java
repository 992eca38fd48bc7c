/*
 * Computes and draws the frequency spectrum of a sampled signal in a JFreeChart line chart.
 * refresh queues a sample array with its total duration; a daemon thread takes the newest entry,
 * resamples it to a power-of-two length, applies the chosen window, runs the FFT and converts bins
 * to the chosen frequency unit and amplitude format. It then hands the series and its strongest
 * peaks to the Swing thread through invokeLater. The format fields, frequency limits and
 * last-frame ranges are shared by both threads, and setupFormat must be called after a format
 * change to rebuild the axes. Mouse events drive a cursor that snaps to the nearest bin, and the
 * chart can be copied or saved as PNG.
 */
package dk.talrozo.main;

import dk.talrozo.util.Complex;
import dk.talrozo.util.FFT;
import dk.talrozo.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;

public class FFTChart implements ChartMouseListener {
	/**
	 * Static, so it is shared by every chart; the analyzer halves it when a frame takes too long,
	 * and nothing in this class raises it again.
	 */
	private static int maxPoints = 512 * 1024; // How many points the FFT routine uses
	private static final int maxFFTime = 1200; // Max ms for a frame
	private Thread fftAnalyzer = null;
	/**
	 * Capacity 3; refresh clears it before each put, so normally only the newest frame waits, and
	 * destroy puts a done sentinel.
	 */
	private BlockingQueue<FFTQueueEntry> fftQueue = new ArrayBlockingQueue<FFTQueueEntry>(3);
	private FFTPanel fftPanel = null;
	private JFreeChart freeChart = null;
	private DefaultXYDataset dataset = null;
	private AmpFormat ampFormat = AmpFormat.rms;
	private FreqFormat freqFormat = FreqFormat.logHz;
	private WindowFunction windowFunction = WindowFunction.Blackman;
	private boolean noTime = false;
	private boolean markers = true;
	private double minFreq = 0.0;
	/**
	 * 1e101 means no upper limit; setXScale treats a max of at least 1e100 with a min of 0 as
	 * "auto range".
	 */
	private double maxFreq = 1e101;
	/**
	 * Frequency span of the last computed frame, used to clamp the axis and as the base for the
	 * zoom calculations.
	 */
	private double lastMinFreq = 0.0;
	private double lastMaxFreq = 1e101;
	/**
	 * Amplitude span of the last frame, used to set the threshold for peak labels.
	 */
	private double lastMinValue = 0.0;
	private double lastMaxValue = 0.0;
	private boolean cursorOn = false;
	/**
	 * Cursor frequency in the current unit; mouse moves set it, then updateCursor moves it onto
	 * the nearest data point.
	 */
	private double cursorPosition = 0.0;
	private XYLineAnnotation cursorLine = null;
	private XYTextAnnotation cursorText;
	private String channel = "";
	private boolean snap = false;

	public enum FreqFormat {
		linHz, logHz, linMin, logMin, linHour, logHour, linDay, logDay
	}

	public enum AmpFormat {
		rms, rmslog, peak, peakLog, dBV, dBu
	}

	public enum WindowFunction {
		None, Hanning, Hamming, Blackman, FlatTop
	}
	/**
	 * The chart is created without data and then given its own dataset; refresh with null data
	 * returns at once, so the first spectrum appears only after a real refresh.
	 */
	public FFTChart() {
		super();

		freeChart = ChartFactory.createXYLineChart("", 
				"Frequency", "Ampliture", null, PlotOrientation.VERTICAL, true, true, false);
		fftPanel = new FFTPanel(freeChart);
		FontAdjust.fontSizes.chartTheme.apply(freeChart);
		freeChart.getLegend().setVisible(false);

		dataset = new DefaultXYDataset();
		freeChart.getXYPlot().setDataset(dataset);

		fftAnalyzer = new FFTAnalyzer();
		fftAnalyzer.start();
		refresh(1.0, null);
		setupFormat();
		fftPanel.addChartMouseListener(this);
	}
	
	/**
	 * The sentinel makes the analyzer leave its loop; put blocks while the queue holds 3 entries,
	 * until the thread takes one.
	 */
	public void destroy() {
		if (fftAnalyzer != null) {
			try {
				fftQueue.put(new FFTQueueEntry()); // Finish the thread
			} catch (InterruptedException e) {}
			fftAnalyzer.interrupt();
			fftAnalyzer = null;
		}
	}
	
	public static List<String> getAmpFormats() {
		List<String> list = new ArrayList<String>();
		for (AmpFormat af: AmpFormat.values()) {
			list.add(af.name());
		}
		return list;
	}
	
	public static List<String> getFreqFormats() {
		List<String> list = new ArrayList<String>();
		for (FreqFormat ff: FreqFormat.values()) {
			list.add(ff.name());
		}
		return list;
	}
	
	public static List<String> getWindowFunctions() {
		List<String> list = new ArrayList<String>();
		for (WindowFunction wf: WindowFunction.values()) {
			list.add(wf.name());
		}
		return list;
	}
	
	public void setMarkers(boolean markers) {
		this.markers = markers;
	}
	
	public boolean getMarkers() {
		return this.markers;
	}
	
	public void setChannel(String channel) {
		this.channel = channel;
	}
	
	public WindowFunction getWindowFunction() {
		return windowFunction;
	}
	
	public void setWindowFunction(WindowFunction windowFunction) {
		this.windowFunction = windowFunction;
	}
	
	/**
	 * Matching ignores case, and an unknown name changes nothing, so setOption can pass one word
	 * to all three string setters and only the matching one takes effect.
	 */
	public void setWindowFunction(String windowFunction) {
		for (WindowFunction wf: WindowFunction.values()) {
			if (windowFunction.equalsIgnoreCase(wf.name())) {
				setWindowFunction(wf);
			}
		}
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
		updateCursor();
	}
	
	public void setOption(String option) {
		setWindowFunction(option);
		setFreqFormat(option);
		setAmpFormat(option);
	}
	
	public FreqFormat getFreqFormat() {
		return freqFormat;
	}
	
	/**
	 * Limits are stored in the current unit, so they are first divided back to Hz and then scaled
	 * to the new unit; for example 120 in linMin becomes 2 Hz, and then 2 in linHz. The last span
	 * is reset to the new limits.
	 */
	public synchronized void setFreqFormat(FreqFormat freqFormat) {
		// Set min and max frequencies, remember to scale with previous format
		minFreq /= getFreqScale();
		maxFreq /= getFreqScale();
		this.freqFormat = freqFormat;
		minFreq *= getFreqScale();
		maxFreq *= getFreqScale();
		lastMinFreq = minFreq;
		lastMaxFreq = maxFreq;
	}
	
	public void setFreqFormat(String freqFormat) {
		for (FreqFormat ff: FreqFormat.values()) {
			if (freqFormat.equalsIgnoreCase(ff.name())) {
				setFreqFormat(ff);
			}
		}
	}

	public boolean isLogFreq() {
		switch (freqFormat) {
		case linDay:
			return false;
		case linHour:
			return false;
		case linHz:
			return false;
		case linMin:
			return false;
		case logDay:
			return true;
		case logHour:
			return true;
		case logHz:
			return true;
		case logMin:
			return true;
		}
		return false;
	}
	/**
	 * Multiplier from Hz to the display unit (60 for per minute, 3600 per hour, 86400 per day);
	 * the analyzer multiplies each bin frequency by it.
	 */
	public double getFreqScale() {
		switch (freqFormat) {
		case linDay:
			return 86400.0;
		case linHour:
			return 3600.0;
		case linHz:
			return 1.0;
		case linMin:
			return 60.0;
		case logDay:
			return 86400.0;
		case logHour:
			return 3600.0;
		case logHz:
			return 1.0;
		case logMin:
			return 60.0;
		}
		return 1.0;
	}
	
	public AmpFormat getAmpFormat() {
		return ampFormat;
	}

	public void setAmpFormat(AmpFormat ampFormat) {
		this.ampFormat = ampFormat;
	}
	
	public void setAmpFormat(String ampFormat) {
		for (AmpFormat af: AmpFormat.values()) {
			if (ampFormat.equalsIgnoreCase(af.name())) {
				setAmpFormat(af);
			}
		}
	}

	public double getMinFreq() {
		return minFreq;
	}

	public void setMinFreq(double minFreq) {
		this.minFreq = minFreq;
	}

	public double getMaxFreq() {
		return maxFreq;
	}

	public void setMaxFreq(double maxFreq) {
		this.maxFreq = maxFreq;
	}

	
	/**
	 * With limits set, the range is the overlap of the user limits and the last frame's span; for
	 * example min 10, max 1e101 and a last span of 0.5..5000 give 10..5000.
	 */
	private void setXScale() {
		NumberAxis axis = (NumberAxis)freeChart.getXYPlot().getDomainAxis();
		if (minFreq == 0.0 && maxFreq >= 1e100) {
			axis.setAutoRange(true);
		} else {
			axis.setAutoRange(false);
			axis.setRange(Math.max(minFreq, lastMinFreq), Math.min(maxFreq, lastMaxFreq));
		}
	}
	
	/**
	 * New axis objects are built on every call: a log axis for the log formats, SI-formatted tick
	 * labels, and a note on the label when the data had no time base.
	 */
	public void setupFormat() {
		NumberAxis axis = null;
		
		switch (freqFormat) {
		case linDay:
			axis = new NumberAxis("Frequency /day");
			break;
		case linHour:
			axis = new NumberAxis("Frequency /hour");
			break;
		case linHz:
			axis = new NumberAxis("Frequency Hz");
			break;
		case linMin:
			axis = new NumberAxis("Frequency /minute");
			break;
		case logDay:
			axis = new MyLogarithmicAxis("Frequency /day");
			break;
		case logHour:
			axis = new MyLogarithmicAxis("Frequency /hour");
			break;
		case logHz:
			axis = new MyLogarithmicAxis("Frequency Hz");
			break;
		case logMin:
			axis = new MyLogarithmicAxis("Frequency /minute");
			break;
		}
		if (noTime) {
			axis.setLabel(axis.getLabel() + " assuming 1 sample/sec");
		}
		Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
		nf.setMaximumFractionDigits(1);
		nf.setSIFormat(true);
		axis.setNumberFormatOverride(nf);
		freeChart.getXYPlot().setDomainAxis(axis);
		axis.setTickLabelFont(FontAdjust.fontSizes.chartTheme.getRegularFont());
		axis.setLabelFont(FontAdjust.fontSizes.chartTheme.getLargeFont());
		setXScale();

		// dB formats use a plain decimal format, while the linear and log amplitude formats use SI
		// prefixes.
		switch (ampFormat) {
		case dBV:
			axis = new NumberAxis("Amplitude dBV");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); axis.setNumberFormatOverride(nf);
			break;
		case dBu:
			axis = new NumberAxis("Amplitude dBu");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); axis.setNumberFormatOverride(nf);
			break;
		case peak:
			axis = new NumberAxis("Amplitude peak");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); nf.setSIFormat(true); axis.setNumberFormatOverride(nf);
			break;
		case peakLog:
			axis = new MyLogarithmicAxis("Amplitude peak log");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); nf.setSIFormat(true); axis.setNumberFormatOverride(nf);
			break;
		case rms:
			axis = new NumberAxis("Amplitude rms");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); nf.setSIFormat(true); axis.setNumberFormatOverride(nf);
			break;
		case rmslog:
			axis = new MyLogarithmicAxis("Amplitude rms log");
			nf = new Support.MyDecimalFormat(); nf.setMaximumFractionDigits(1); nf.setSIFormat(true); axis.setNumberFormatOverride(nf);
			break;
		}
		freeChart.getXYPlot().setRangeAxis(axis);
		axis.setTickLabelFont(FontAdjust.fontSizes.chartTheme.getRegularFont());
		axis.setLabelFont(FontAdjust.fontSizes.chartTheme.getLargeFont());
	}

	/**
	 * Ordered by amplitude ascending, so after sorting the strongest peak is last and remove(0)
	 * drops the weakest.
	 */
	private class Peak implements Comparable<Peak> {
		double freq = 0.0, value = 0.0;
		public Peak(double freq, double value) { this.freq = freq; this.value = value;}
		@Override
		public int compareTo(Peak o) {
			if (o.value > value) return -1;
			if (o.value < value) return 1;
			return 0;
		}
	}

	/**
	 * Scans series 0 for points strictly above both neighbours and keeps at most the 100
	 * strongest. A DC bin at frequency 0 is appended after the sorting, so it is always last when
	 * present.
	 */
	public List<Peak> findPeaks() {
		List<Peak> peaks = new ArrayList<Peak>();
		for (int p = 1; p < dataset.getItemCount(0) - 1; p++) {
			double v = dataset.getYValue(0, p);
			if (v > dataset.getYValue(0, p - 1) && v > dataset.getYValue(0, p + 1)) {
				peaks.add(new Peak(dataset.getXValue(0, p), dataset.getYValue(0, p)));
				
				peaks.sort(null);
				if (peaks.size() > 100) peaks.remove(0);
			}
		}
		if (dataset.getXValue(0, 0) == 0.0) { // Special case DC
			peaks.add(new Peak(dataset.getXValue(0, 0), dataset.getYValue(0, 0)));
		}
		return peaks;
	}
	
	/**
	 * The first row holds the axis labels. The fundamental is the strongest peak, or the next
	 * strongest when that peak is DC. Each row is inserted at index 1, so the ascending peak list
	 * comes out strongest first.
	 */
	public List<String> listPeaks() {
		List<String> list = new ArrayList<String>();
		String s1 = freeChart.getXYPlot().getDomainAxis().getLabel();
		String s2 = freeChart.getXYPlot().getRangeAxis().getLabel();
		list.add(s1 + "\t" + s2 + "\t" + "Harmonic");
		List<Peak> peaks = findPeaks();
		if (peaks.size() == 0) return list;
		double f0 = peaks.get(peaks.size() - 1).freq;
		if (f0 == 0.0 && peaks.size() > 1) {
			f0 = peaks.get(peaks.size() - 2).freq;
		}
		for (Peak p: peaks) {
			double h = p.freq / f0;
			String s = "";
			// A harmonic number is shown only for ratios within 0.2 of an integer and below 15;
			// with f0 = 50, a peak at 149 gives 2.98 and is shown, while 75 gives 1.5 and is not.
			if (Math.abs(Math.round(h) - h) < 0.2 && h < 15.0) {
				s = "\t" + StringUtil.formatDoubleEE(h, false, 3);
			}
			list.add(1, StringUtil.formatDoubleEE(p.freq, false, 3) + "\t" + StringUtil.formatDoubleEE(p.value, false, 3) + s);
		}
		list.add("List is sorted by amplitude");
		
		return list;
	}
	//-------------------------
	//-- Zoom calculations
	//-------------------------
	public double zoomInMin() {
		if (isLogFreq()) {
			double v = Math.log(cursorPosition) - Math.log(lastMinFreq);
			double f = Math.exp(Math.log(cursorPosition) - v / 2.2);
			if (f < 0.0) f = 0.0;
			return f;
		} else {
			double f = (lastMaxFreq - lastMinFreq) / 5.0;
			f = cursorPosition - f;
			if (f < 0.0) f = 0.0;
			return f;
		}
	}
	/**
	 * Mirror of zoomInMin for the right edge, using the log distance from the cursor to the right
	 * edge or a fifth of the linear span.
	 */
	public double zoomInMax() {
		if (isLogFreq()) {
			double v = Math.log(lastMaxFreq) - Math.log(cursorPosition);
			return Math.exp(Math.log(cursorPosition) + v / 2.2);

		} else {
			double f = (lastMaxFreq - lastMinFreq) / 5.0;
			return cursorPosition + f;
		}
	}
	/**
	 * Widens the view on the left: in log units by half the cursor's distance from the left edge
	 * (left 10, cursor 1000 gives 1); on a linear axis by a fifth of the span, clamped at 0, so
	 * 0..1000 becomes 0..1200 together with zoomOutMax.
	 */
	public double zoomOutMin() {
		if (isLogFreq()) {
			double v = Math.log(cursorPosition) - Math.log(lastMinFreq);
			v = Math.exp(Math.log(lastMinFreq) - v / 2.0);
			if (v < 0.0) v = 0.0;
			return v;
		} else {
			double f = (lastMaxFreq - lastMinFreq) / 5.0;
			f = lastMinFreq - f;
			if (f < 0.0) f = 0.0;
			return f;
		}
	}
	/**
	 * Widens the view on the right by half the log distance from the cursor, or by a fifth of the
	 * linear span.
	 */
	public double zoomOutMax() {
		if (isLogFreq()) {
			double v = Math.log(lastMaxFreq) - Math.log(cursorPosition);
			return Math.exp(Math.log(lastMaxFreq) + v / 2.0);

		} else {
			double f = (lastMaxFreq - lastMinFreq) / 5.0;
			return lastMaxFreq + f;
		}
	}
	//-------------------------
	//-- Cursor
	//-------------------------
	public void cursorOff() {
		cursorOn = false;
		updateCursor();
	}
	/**
	 * Always removes the old cursor first, then redraws it only when it is on and series 0 holds
	 * at least one point.
	 */
	private void updateCursor() {
		XYPlot xyplot = freeChart.getXYPlot();
		if (cursorLine != null) {
			xyplot.removeAnnotation(cursorLine);
			xyplot.removeAnnotation(cursorText);
			cursorLine = null;
		}
		if (cursorOn && dataset.getSeriesCount() > 0 && dataset.getItemCount(0) > 0) {
			double lower = xyplot.getRangeAxis().getLowerBound();
			double upper = xyplot.getRangeAxis().getUpperBound();

			// Binary search that keeps X[min] below the cursor and X[max] at or above it; with X =
			// 0,1,2,3 and cursor 2.4 it ends at idx 2. The nearer of idx and idx+1 is then chosen,
			// here 2, because 0.4 is less than 0.6.
			int min = 0;
			int max = dataset.getItemCount(0);
			int idx = (min + max) / 2;
			do {
				double v = dataset.getXValue(0, idx);
				if (v < cursorPosition) min = idx;
				else max = idx;
				idx = (min + max) / 2;
			}
			while (max - min > 1);
			if (idx < dataset.getItemCount(0) - 1 && 
					Math.abs(dataset.getXValue(0, idx) - cursorPosition) > 
					Math.abs(dataset.getXValue(0, idx + 1) - cursorPosition)) {
				idx++;
			}
			cursorPosition = dataset.getXValue(0, idx);

			// Walks right from the chosen bin to the first point that is higher than its left
			// neighbour and both right neighbours; if none is found, the cursor stays on the
			// nearest bin.
			if (snap) {
				// snap to a local maximum if possible
				for (int idx1 = idx; idx1 > 0 && idx1 < dataset.getItemCount(0) - 2; idx1++) {
					double v = dataset.getYValue(0, idx1);
					if (v > dataset.getYValue(0, idx1 - 1) && 
						v > dataset.getYValue(0, idx1 + 1) &&
						v > dataset.getYValue(0, idx1 + 2)) {
						idx = idx1;
						break;
					}
				}
			}
			double x = dataset.getXValue(0, idx);
			double y = dataset.getYValue(0, idx);
			// The line spans the current range-axis bounds, and the label sits at the top edge
			// with the cursor's frequency and amplitude.
			cursorLine = new XYLineAnnotation(x, lower, x, upper, new BasicStroke(2.0f), Color.CYAN);
			xyplot.addAnnotation(cursorLine);
				
			cursorText = new XYTextAnnotation(
					" " + StringUtil.formatDoubleEE(x, false, 3) + "  " +
					StringUtil.formatDoubleEE(y, false, 3) + " ", x, upper);
			cursorText.setTextAnchor(TextAnchor.TOP_LEFT);
			cursorText.setFont(FontAdjust.fontSizes.getChartFont(2));
			cursorText.setOutlineVisible(true);
			cursorText.setOutlinePaint(Color.CYAN);
			cursorText.setBackgroundPaint(Color.CYAN);
			xyplot.addAnnotation(cursorText);

		}
	}
	//-------------------------
	//-- Update chart
	//-------------------------
	public void refresh(double periodeTime, double[] data) {
		if (data == null) return;
		// Frames still waiting are dropped, so the analyzer always works on the latest data.
		fftQueue.clear();
		noTime = false;
		if (periodeTime == 0.0) {
			periodeTime = data.length;
			noTime = true;
		}
		try {
			fftQueue.put(new FFTQueueEntry(periodeTime, data));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public FFTPanel getPanel() {
		return fftPanel;
	}
	/**
	 * The constructor with data makes a work item; the no-argument constructor makes the done
	 * sentinel that ends the analyzer.
	 */
	private class FFTQueueEntry {
		double periode = 0.0;
		double data[] = null;
		boolean done = false;
		FFTQueueEntry(double periode, double[] data) {
			this.periode = periode;
			this.data = data;
			this.done = false;
		}
		FFTQueueEntry() {
			this.periode = 0.0;
			this.data = null;
			this.done = true;
		}
	}
	/**
	 * Runs on the Swing thread, so the dataset and annotations are changed only there. addSeries
	 * with the same key replaces the previous spectrum.
	 */
	private class AddSeriesRunnable implements Runnable {
		double[][] fftData = null;
		List<Peak> peaks = null;

		public AddSeriesRunnable(List<Peak> peaks, double[][] fftData) {
			this.fftData = fftData;
			this.peaks = peaks;
		}
		public void run() {
			setXScale();
			dataset.addSeries("Amplitude", fftData);
			
			XYPlot xyplot = freeChart.getXYPlot();
			// Clearing removes the old peak labels and the cursor, so the cursor is redrawn right
			// after.
			xyplot.clearAnnotations();
			updateCursor();
			
			// Only peaks above the lowest 10% of the value span are labelled; for example a span
			// of -100..0 dB gives a threshold of -90.
			double lowerLimit;
			synchronized (FFTChart.this) {
				lowerLimit = lastMinValue + (lastMaxValue - lastMinValue) * 0.1;
			}
			
			for (Peak p: peaks) {
				if (p.value > lowerLimit) {
					XYTextAnnotation a = new XYTextAnnotation(
							StringUtil.formatDoubleEE(p.freq, false, 3) + " " +
							StringUtil.formatDoubleEE(p.value, false, 3), p.freq, p.value);
					a.setTextAnchor(TextAnchor.BOTTOM_CENTER);
					xyplot.addAnnotation(a);
				}
			}
		}
	}
	private class FFTAnalyzer extends Thread {
		
		public FFTAnalyzer() {
			setDaemon(true);
			setName("FFT Analyzer");
		}
		public void run() {
			// Starts as a sentinel: if take is interrupted, pack keeps its previous value, so an
			// interrupt before the first frame ends the thread, and a later one reprocesses the
			// last frame.
			FFTQueueEntry pack = new FFTQueueEntry();
			while (true) {
				try {
					pack = fftQueue.take();
				} catch (InterruptedException e) {
				}
				if (pack.done) return;

				long startTime = System.currentTimeMillis();
				// The point count is derived by FFT.pointsPower2 and capped by maxPoints, which
				// may have been halved after slow frames.
				int n = FFT.pointsPower2(pack.data.length); 
				if (n > maxPoints) n = maxPoints;
				double data[] = FFT.interpolate(n, pack.data);

				// The window is read from the shared field, so a change applies from the next
				// frame. Each taper is scaled back up to offset its amplitude loss; for Hanning
				// 2.0 = 1/0.5, for Blackman 1/0.42 and for FlatTop 1/0.21557895.
				switch (windowFunction) {
				case Hanning:
					for (int i = 0; i < n; i++) {
						data[i] *= (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1))) * 2.0;
					}
					break;
				case Hamming:
					for (int i = 0; i < n; i++) {
						data[i] *= (0.53836 - 0.46164 * Math.cos(2 * Math.PI * i / (n - 1))) * 1.8533457479816;
					}
					break;
				case Blackman:
					for (int i = 0; i < n; i++) {
						data[i] *= (0.42 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)) + 
								0.08 * Math.cos(4 * Math.PI * i / (n - 1))) * 2.380976190714277;
					}
					break;
				case FlatTop:
					for (int i = 0; i < n; i++) {
						data[i] *= (0.21557895 - 0.41663158 * Math.cos(2 * Math.PI * i / (n - 1)) + 
									0.277263158 * Math.cos(4 * Math.PI * i / (n - 1)) -
									0.083578947 * Math.cos(6 * Math.PI * i / (n - 1)) +
									0.006947368 * Math.cos(8 * Math.PI * i / (n - 1))) * 4.638718296158128;
					}
					break;
				case None:
					// Nothing to do
					break;
				}
				double fftData[][] = null;
				// do the fft work
				Complex[] fft = FFT.fft(data);
				double d[] = FFT.magnitude(fft);
				fftData = new double[2][d.length];

				int cnt = 0;
				double mf, mxf, scale;
				boolean logFreq;
				synchronized (FFTChart.this) {
					mf = minFreq; mxf = maxFreq; scale = getFreqScale(); logFreq = isLogFreq();
				}
				// A log axis cannot show 0, so a zero minimum is raised to 1e-6, which drops the
				// DC bin.
				if (logFreq && mf == 0.0) mf = 0.000001;
				for (int i = 0; i < d.length; i++) {
					// Bins outside [mf, maxFreq) are skipped, and cnt counts the ones kept, in
					// order of frequency.
					double f = (i / pack.periode) * scale;
					if (f >= mf && f < mxf) {
						fftData[0][cnt] = f;
						switch (ampFormat) {
						case rms:
							fftData[1][cnt] = d[i];
							break;
						case peak:
							fftData[1][cnt] = d[i] * Math.sqrt(2.0);
							break;
						case dBV:
							fftData[1][cnt] = 20.0 * Math.log10(d[i]);
							break;
						case dBu:
							// 0.774597 V is the reference for 0 dBu; the peak formats multiply the
							// magnitude by sqrt(2).
							fftData[1][cnt] = 20.0 * Math.log10(d[i] / 0.774597);
							break;
						case peakLog:
							fftData[1][cnt] = d[i] * Math.sqrt(2.0);
							break;
						case rmslog:
							fftData[1][cnt] = d[i];
							break;
						}
						cnt++;
					}
				}
				// Copies only the kept points into arrays of exact length, because the series uses
				// the whole arrays, and records the amplitude range for the label threshold.
				double fftData1[][] = new double[2][cnt];
				double minV = Double.MAX_VALUE;
				double maxV = -Double.MAX_VALUE;
				for (int i = 0; i < cnt; i++) {
					fftData1[0][i] = fftData[0][i];
					fftData1[1][i] = fftData[1][i];
					if (fftData1[1][i] < minV) minV = fftData1[1][i];
					if (fftData1[1][i] > maxV) maxV = fftData1[1][i];
					n++;
				}
				List<Peak> peaks = new ArrayList<Peak>();
				// Keeps only the 3 strongest local maxima for the labels.
				if (markers) {
					for (int p = 1; p < cnt - 1; p++) {
						double v = fftData1[1][p];
						if (v > fftData1[1][p - 1] && v > fftData1[1][p + 1]) {
							peaks.add(new Peak(fftData1[0][p], fftData1[1][p]));
							
							peaks.sort(null);
							if (peaks.size() > 3) peaks.remove(0);
						}
					}
				}
				// An empty frame leaves the previous span in place.
				if (cnt > 0) {
					lastMinFreq = fftData1[0][0];
					lastMaxFreq = fftData1[0][cnt - 1];
					synchronized (FFTChart.this) {
						lastMinValue = minV;
						lastMaxValue = maxV;
					}
				}
				// Adapts the size of later frames; for example 5000 ms at 524288 points halves
				// three times, to 65536, with the time estimate shrinking 2500, 1250, 625. It
				// stops at 1024 points.
				long dt = System.currentTimeMillis() - startTime;
				while (dt > maxFFTime && maxPoints > 1024) {
					maxPoints /= 2;
					dt /= 2;
				}
				SwingUtilities.invokeLater(new AddSeriesRunnable(peaks, fftData1));
			}
		}
	}
	/**
	 * Built-in zooming and the popup are turned off; the popup comes from the parent component
	 * instead.
	 */
	public class FFTPanel extends ChartPanel {
		public FFTPanel(JFreeChart chart2) {
			super(chart2);
			setPopupMenu(null);
			setInheritsPopupMenu(true);
			setDomainZoomable(false);
			setRangeZoomable(false);
			setMouseZoomable(false);
			setDisplayToolTips(true);
		}
	}
	@Override
	public void chartMouseClicked(ChartMouseEvent event) {
		if (event.getTrigger().getButton() == MouseEvent.BUTTON1) {
			cursorOn = !cursorOn;
			updateCursor();
		}
	}
	@Override
	public void chartMouseMoved(ChartMouseEvent event) {
		Point2D p = fftPanel.translateScreenToJava2D(new Point(0, 0));
		double x = p.getX() + event.getTrigger().getPoint().getX();
		double y = p.getY() + event.getTrigger().getPoint().getY();
		p = new Point((int)x, (int)y);

		Rectangle2D plotArea = fftPanel.getScreenDataArea();
		XYPlot plot = (XYPlot)freeChart.getPlot();
		double chartX = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
		cursorPosition = chartX;
		updateCursor();
	}

	/**
	 * The channel name is set as the title only while drawing, and the cursor annotations are
	 * removed first, so they are not in the image.
	 */
	private BufferedImage generateImage(int w, int h) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		freeChart.setTitle(channel);
		if (Support.chartFontColor != null) freeChart.getTitle().setPaint(Support.chartFontColor);
		if (Support.chartHeaderColor != null) freeChart.getTitle().setPaint(Support.chartHeaderColor);
		if (cursorLine != null) {
			freeChart.getXYPlot().removeAnnotation(cursorLine);
			freeChart.getXYPlot().removeAnnotation(cursorText);
		}
		freeChart.draw(image.createGraphics(), new Rectangle(w, h));
		freeChart.setTitle("");
		return image;
	}

	/**
	 * A failure with the clipboard is shown in a message.
	 */
	public void copyChart(int w, int h) {
		try {
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new Support.TransferableImage(generateImage(w, h)), null);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(fftPanel, "Could not copy the chart: " + e.getMessage(), "Copy chart", JOptionPane.ERROR_MESSAGE);
		}
	}
	/**
	 * The name goes through Support.fileWithExtension with the data path and ".png"; write errors
	 * are ignored.
	 */
	public void saveChart(String fname, int w, int h) {
		try {
			File f = Support.fileWithExtension(fname, Support.getDataPath(), ".png");
			ImageIO.write(generateImage(w, h), "png", f);
		} catch (IOException e) {
		}
	}
	public void saveChart() {
		ChartSaveResolutionPanel savePanel = new ChartSaveResolutionPanel();
		JFileChooser fc = new FontAdjust.FontFileChooser();
		try {
			fc.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: " + Support.getDataPath());
		}
		fc.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
        fc.setAcceptAllFileFilterUsed(false);

        fc.setAccessory(savePanel.getPanel()); // Add the resolutions to the dialog

		int ret;
		// The dialog repeats while the user approves but nothing is saved: an invalid resolution,
		// "No" to overwrite, or a failed write. A successful write, "Cancel" on overwrite or
		// cancelling the chooser ends the loop.
		do {
			ret = fc.showDialog(null, "Save chart");
			if (ret == JFileChooser.APPROVE_OPTION) {
				File f = Support.fileWithExtension(fc.getSelectedFile().getAbsolutePath(), null, ".png");
				int option = JOptionPane.YES_OPTION;
				
				if (!savePanel.isValid()) {
					option = JOptionPane.NO_OPTION;
				}

				if (option == JOptionPane.YES_OPTION && f.exists()) {
					option = JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION );
					
					if (option == JOptionPane.CANCEL_OPTION) break;
				}
				if (option == JOptionPane.YES_OPTION) {
					// The chosen directory becomes the data path for later dialogs and for
					// saveChart(fname, w, h).
					Support.setDataPath(fc.getCurrentDirectory().getPath());
					Dimension dim = savePanel.getSize();
					try {
						ImageIO.write(generateImage(dim.width, dim.height), "png", f);
						break;
					} catch (IOException e) {	}
				}
			}
		} while (ret == JFileChooser.APPROVE_OPTION);
	}
}
