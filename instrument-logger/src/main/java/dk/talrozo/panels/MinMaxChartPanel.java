/*
 * Keeps a ring buffer of time-stamped samples from one channel and draws them as a green average
 * line between blue minimum and maximum lines, with time on the x axis given relative to now. Each
 * update() stores one new reading, then rebuilds all three series by walking the buffer backwards
 * from the newest sample. The walk splits the stored samples into one chunk per two pixels of
 * panel width, and optionally smooths across neighbouring chunks. setParams, the popup menu and
 * actionPerformed all change the channel, buffer size or smoothing and then call reset();
 * generateScriptCmd writes those settings back as a command line that setParams can read.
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

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * A panel that displays a min/max/avg chart of data read with readValue()
 * <p>
 * It display data as function of time
 * <p>
 * Green line is average value
 * <p>
 * Blue line below and above is minimum and maximum values respectfully
 * <p>
 * Min/Max points are found in the raw data by chunking it into a set of points that will fit on the chart. A point is then the min/max/average value of this chunk so that all data is included
 * <p>
 * The "Low Res" option in the popup menu applies further averaging so the chart is less noisy. Each point will then include 3 neighbouring points on each side.
 */
public class MinMaxChartPanel extends BasicChartPanel implements ActionListener {

    public static String panelName = "minMaxChart";
    /**
     * Upper bound for the buffer size: setParams rejects a larger "samples" value, and it is the
     * last entry in the "Max. samples" menu.
     */
    private static final int MAX_DATA_POINTS = 50000;
    /**
     * Buffer sizes offered in the "Max. samples" popup menu, in ascending order.
     */
    private static final int[] SampleList = new int[] { 500, 1000, 2500, 5000, 10000, 25000, MAX_DATA_POINTS };

    /**
     * One stored reading, stamped with the wall-clock time at which it was created, so the x
     * position of a sample comes from when it was read.
     */
    private static class DataPoint {
        double value;
        long time;

        DataPoint(double value) {
            this.value = value;
            time = System.currentTimeMillis();
        }
    }

    // //////////////////////////////////////////
    // local variables
    // //////////////////////////////////////////

    private String channel = null;

    /**
     * Current capacity of the ring buffer; dataPoints is always reallocated to this length
     * whenever it changes.
     */
    private int maxDataPoints = 5000;

    private DefaultXYDataset dataset = null;

    private DataPoint[] dataPoints = new DataPoint[maxDataPoints];

    private int points = 0; // number of saved data points

    private int index = 0; // saved data points, index is the place to be written

    /**
     * Sets the smoothing radius used in update(): 3 neighbouring chart points on each side when
     * true, 1 when false.
     */
    private boolean lowRes = false;

    // //////////////////////////////////////////
    // init - part
    // //////////////////////////////////////////

    public MinMaxChartPanel() {
        super(ChartType.XY);

        dataset = new DefaultXYDataset();

        Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
        nf.setSIFormat(true);
        ((NumberAxis) freeChart.getXYPlot().getDomainAxis()).setNumberFormatOverride(new MyTimeFormat());
        ((NumberAxis) freeChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(nf);

        XYPlot plot = freeChart.getXYPlot();
        plot.setDataset(dataset);
        // Draws a fixed horizontal reference line at value 0, spanning ±1e10 on the time axis so
        // it covers any visible range.
        plot.addAnnotation(new XYLineAnnotation(-1e10, 0, 1e10, 0, new BasicStroke(1), Color.yellow));

        // Series index 0 is expected to be "avg" and indices 1 and 2 to be "min" and "max",
        // matching the order in which update() adds them.
        plot.getRenderer().setSeriesPaint(0, Color.green);
        plot.getRenderer().setSeriesPaint(1, Color.blue);
        plot.getRenderer().setSeriesPaint(2, Color.blue);

        // //////////////////////////////////////////
        // range axis must not be forced to include zero
        ((NumberAxis) plot.getRangeAxis()).setAutoRangeIncludesZero(false);

        // do at last
        displayLayout(true);
    }

    public String getPanelName() {
        return panelName;
    }

    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        // Declares the extra parameter keys this panel reads back in setParams and writes in
        // generateScriptCmd.
        ps.addParams(new String[] { "samples", "lowres", "value" });
        ps.nChannels = 1;
        return ps;
    }

    // //////////////////////////////////////////
    // setup - part
    // //////////////////////////////////////////

    public void setParams(ParamsSet paramsSet) {
        super.setParams(paramsSet);

        // The panel uses exactly one channel (nChannels = 1), so only the first entry is read.
        channel = paramsSet.channels.get(0);
        lowRes = paramsSet.isPresent("lowres");

        Double v = paramsSet.getValue("samples");
        // A "samples" value outside 300..50000 is ignored, and the current buffer size stays. An
        // accepted value reallocates the buffer, which discards the old samples.
        if (v != null && v >= 300 && v <= MAX_DATA_POINTS) {
            maxDataPoints = (int) ((double) v);
            dataPoints = new DataPoint[maxDataPoints];
        }

        // A null "value" string is handed straight to setRange, which decides whether the axis
        // uses auto range.
        setRange(freeChart.getXYPlot().getRangeAxis(), paramsSet.getString("value"));
        this.setToolTipText(channel);
        chartPanel.setToolTipText(channel);
        nameLabel.setText(channel == null ? "--empty--" : channel);
        reset();
    }

    // time scale with either seconds or minutes
    private boolean timeScaleSeconds;

    /**
     * Formatter for the time axis. It shows numbers with at most one decimal and always uses '.'
     * as the separator, and it adds an "m" suffix when update() has chosen minutes.
     */
    public class MyTimeFormat extends DecimalFormat {

        DecimalFormat df = new DecimalFormat("##0.#;-##0.#");

        public MyTimeFormat() {
            df.setGroupingUsed(false);
            super.setGroupingUsed(false);

            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            dfs.setDecimalSeparator('.');
            df.setDecimalFormatSymbols(dfs);
            super.setDecimalFormatSymbols(dfs);
        }

        public StringBuffer format(double number, StringBuffer sbuf, FieldPosition pos) {
            df.format(number, sbuf, pos);
            // Reads the outer panel's timeScaleSeconds, so the label follows the scale chosen by
            // the most recent redraw.
            sbuf.append(timeScaleSeconds ? "" : "m");
            return sbuf;
        }
    }

    // //////////////////////////////////////////
    // update - part
    // //////////////////////////////////////////

    @Override
    public void update() {
        // only update when visible
        if (!this.isVisible())
            return;

        if (channel != null) {
            // NaN readings are dropped: they are not stored and do not cause a redraw on their
            // own.
            double v = readValue(channel);
            if (!Double.isNaN(v)) {
                dataPoints[index] = new DataPoint(v);
                // After wrapping, index points at the oldest sample, and that slot is overwritten
                // next. Example with capacity 5000: writing slot 4999 sets index to 0.
                index = (index + 1) % maxDataPoints; // If index is too high -> re-wind
                if (points < maxDataPoints)
                    ++points;
                // setting "requestDisplayUpdate" to true will trigger a redraw
                requestDisplayUpdate = true;
            }
        }

        if (requestDisplayUpdate) {
            // Samples per chart are derived from the width; for example, a width of 630 gives
            // (630-30)/2 = 300 chart points.
            sizeChartPanel();
            // one chart sample for every two pixels of width
            int samplesPerChart = Math.max(0, (getWidth() - 30) / 2);

            // when very few points just display all
            if (points < samplesPerChart)
                samplesPerChart = points;

            // save time to make it is the same for all samples!
            long t0 = System.currentTimeMillis();
            // Finds the oldest stored sample. When the buffer is not yet full, index equals
            // points, so i is 0. When it is full, i ends up equal to index.
            int i = index - points;
            if (i < 0)
                i = i + points;

            // If the oldest slot holds no sample (for example with no readings yet), the
            // dereference throws and the catch falls back to a seconds scale.
            try {
                long t = t0 - dataPoints[i].time;
                // Uses minutes once the oldest sample is 5 minutes (300000 ms) old or more, and
                // seconds before that.
                timeScaleSeconds = t < 1000 * 60 * 5;
            } catch (Exception e) {
                timeScaleSeconds = true;
            }

            // ////////////////////////////////////////////
            // min/max/avg points are calculated from chunks of samples
            // Time is relative to 't0', in seconds or minutes
            // ////////////////////////////////////////////
            double minSeries[][] = new double[2][samplesPerChart];
            double avgSeries[][] = new double[2][samplesPerChart];
            double maxSeries[][] = new double[2][samplesPerChart];

            // STEP: min/max/avg out of data record
            int smooting = 0;
            // Keeps the chunk size of the last chunk built; further down it decides whether the
            // min/max lines are worth showing.
            int samplesPerPoint = 0;
            if (points > 1) {
                double max, min, tt, avg;
                int ii, n1, n2;

                // Starts at the newest slot and steps backwards, so chart point 0 is the newest
                // chunk and the x values run from near 0 towards negative times.
                ii = index;
                for (int chartSample = 0; chartSample < samplesPerChart; ++chartSample) {
                    min = Double.MAX_VALUE;
                    avg = 0.0;
                    max = -Double.MAX_VALUE;

                    // calc. connected points from 'points'
                    n1 = (points * chartSample) / samplesPerChart;
                    // Chunk boundaries are spread evenly over all samples. Example: with 5000
                    // points and 300 chart points, chunk 0 covers samples 0..15 (16 of them) and
                    // chunk 1 covers 16..32 (17 of them), so every sample is used exactly once.
                    n2 = Math.min((points * (chartSample + 1)) / samplesPerChart, points);
                    // A chunk size is at least 1, so no division by zero happens and each chart
                    // point reads at least one sample.
                    samplesPerPoint = Math.max(1, n2 - n1); // MIN 1 !!!

                    for (int i1i = 0; i1i < samplesPerPoint; ++i1i) {
                        if (--ii < 0)
                            ii = points - 1; // The one before 'index' is the last one in the array
                        // Wrapping to points-1 reaches the newest end of the filled region. That
                        // region is slots 0..points-1 before the buffer is full and the whole
                        // array after.
                        double v = dataPoints[ii].value;
                        if (v < min)
                            min = v;
                        if (v > max)
                            max = v;
                        avg += v;
                    }
                    // The x value is the time of the last sample read in the chunk, which is the
                    // oldest one in it. It is converted to seconds or minutes before now and is
                    // therefore ≤ 0.
                    tt = (double) (dataPoints[ii].time - t0) / 1000.0 / (timeScaleSeconds ? 1 : 60);
                    minSeries[0][chartSample] = tt;
                    avgSeries[0][chartSample] = tt;
                    maxSeries[0][chartSample] = tt;
                    minSeries[1][chartSample] = min;
                    avgSeries[1][chartSample] = avg / samplesPerPoint;
                    maxSeries[1][chartSample] = max;

                    // These resets only repeat the initialisation at the top of the loop; the next
                    // pass starts from the same values either way.
                    min = Double.MAX_VALUE;
                    avg = 0.0;
                    max = -Double.MAX_VALUE;
                }

                // STEP: smooth the output
                // include 1 (or 3 in low resolution) neighbouring points on each side
                if (samplesPerChart > 20) {
                    // Smoothing is applied only when there are more than 20 chart points. Each
                    // output point takes the min of the mins, the mean of the averages and the max
                    // of the maxes over a window of 2·radius+1 points.
                    smooting = (lowRes ? 3 : 1);
                    double[][] min2Series = new double[2][samplesPerChart];
                    double[][] avg2Series = new double[2][samplesPerChart];
                    double[][] max2Series = new double[2][samplesPerChart];

                    for (int i1 = 0; i1 < samplesPerChart; ++i1) {
                        double mi = Double.MAX_VALUE;
                        double av = 0;
                        double mx = -Double.MAX_VALUE;
                        int nn = 0;

                        // At the edges the window is clipped and nn counts only the points that
                        // exist. Example: with radius 3, point 0 combines points 0..3, so nn is 4.
                        for (int j = i1 - smooting; j < i1 + smooting + 1; ++j) {
                            if (j >= 0 && j < samplesPerChart) {
                                nn++;
                                mi = Math.min(mi, minSeries[1][j]);
                                av += avgSeries[1][j];
                                mx = Math.max(mx, maxSeries[1][j]);
                            }
                        }
                        min2Series[1][i1] = mi;
                        avg2Series[1][i1] = av / nn;
                        max2Series[1][i1] = mx;
                        // copy "time"
                        min2Series[0][i1] = minSeries[0][i1];
                        avg2Series[0][i1] = avgSeries[0][i1];
                        max2Series[0][i1] = maxSeries[0][i1];
                    }

                    // use the smoothed series
                    minSeries = min2Series;
                    // The smoothed arrays replace the raw ones; from here on the raw chunk values
                    // are no longer used.
                    avgSeries = avg2Series;
                    maxSeries = max2Series;
                }
            }

            // hint to dataset, that series has been updated
            dataset.addSeries("avg", avgSeries);

            // only display min/max range when more than ONE raw data point per displayed point (average)
            if (samplesPerPoint > 1 || smooting > 0) {
                // The min/max lines are shown only when a chart point combines more than one raw
                // sample, either through chunking or through smoothing. Otherwise all three lines
                // would coincide.
                dataset.addSeries("min", minSeries);
                dataset.addSeries("max", maxSeries);
            }
            else {
                dataset.removeSeries("min");
                dataset.removeSeries("max");
            }
            this.repaint();
        }
        // The flag is cleared on every call, including calls where no redraw happened because no
        // new valid sample arrived.
        requestDisplayUpdate = false;
    }

    @Override
    public void reset() {
        // also response to reset command from parent
        points = 0;
        index = 0;
        requestDisplayUpdate = true;
    }

    /**
     * Reports that this panel can be reset, so the caller may send it reset commands.
     */
    protected boolean supportReset() {
        return true;
    }

    // //////////////////////////////////////////
    // popup menu - part
    // //////////////////////////////////////////
    protected void popupMenuAdjust() {
        JMenuItem mi = null;
        JMenu menu = null;

        // Channel choices come back to actionPerformed as commands prefixed with "C:".
        selectMenu("Select channel", "C:", channel, InterfaceThreads.listChannels(true, "*"), '.', this);

        mi = new FontAdjust.FontCheckBoxMenuItem("Low resolution");
        mi.setSelected(lowRes);
        mi.setToolTipText("When checked each point on the chart will include more data from neighbouring points");
        mi.setActionCommand("lowres");
        mi.addActionListener(this);
        popupMenu.add(mi);

        // The value-scale menu needs more than two samples; its limits are the min and max over
        // all stored samples, whatever their order in the ring.
        if (points > 2)
        {
            menu = new FontAdjust.FontMenu("Value scale");
            popupMenu.add(menu);
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int i = 0; i < points; ++i) {
                DataPoint dp = dataPoints[i];
                if (dp.value > max)
                    max = dp.value;
                if (dp.value < min)
                    min = dp.value;
            }
            addValueRangeMenu(menu, freeChart.getXYPlot().getRangeAxis(), min, max);
        }

        menu = new FontAdjust.FontMenu("Max. samples");
        popupMenu.add(menu);

        double sampleTime = this.getGridPanel().getSampleTime();
        for (int n : SampleList) {
            String s;
            // Converts a buffer size into the approximate time span it covers at the grid's sample
            // time. Example: 5000 samples at 0.5 s gives 2500 s, shown as "41m"; spans under 300 s
            // are shown in seconds.
            int t = (int) (n * sampleTime);
            if (t < 300)
                s = Integer.toString(t) + "s";
            else
                s = Integer.toString(t / 60) + "m";
            mi = new FontAdjust.FontRadioButtonMenuItem(Integer.toString(n) + "   ~" + s);
            // Only the entry equal to the current buffer size is marked, so a size set through
            // setParams that is not in SampleList shows no selection.
            if (n == maxDataPoints)
                mi.setSelected(true);
            mi.setActionCommand("samples:" + n);
            mi.addActionListener(this);
            menu.add(mi);
        }

        this.addBasicPopupMenu();
    }

    // //////////////////////////////////////////
    // misc
    // //////////////////////////////////////////

    public boolean needData() {
        return true;
    }

    public void actionPerformed(ActionEvent arg0) {
        if (arg0.getActionCommand().startsWith("C:")) {
            // Switching channel resets the buffer, so samples from the old channel are never mixed
            // with the new ones.
            channel = arg0.getActionCommand().substring(2);
            this.setToolTipText(channel);
            chartPanel.setToolTipText(channel);
            nameLabel.setText(channel == null ? "--empty--" : channel);
            reset();
        }
        else if (arg0.getActionCommand().startsWith("samples:")) {
            // The text after the 8-character "samples:" prefix is the new size; reallocating and
            // then resetting drops all stored samples.
            maxDataPoints = Integer.parseInt(arg0.getActionCommand().substring(8));
            dataPoints = new DataPoint[maxDataPoints];
            reset();
        }
        else if (arg0.getActionCommand().equals("lowres"))
            lowRes = !lowRes;
    }

    /**
     * Writes the channel, "lowres", a "value" range only when the axis is not on auto range, the
     * common parameters, "samples" and the colours, in the same key form that setParams reads
     * back.
     */
    public String generateScriptCmd() {
        StringBuilder sb = new StringBuilder();
        sb.append(panelName);
        sb.append(" ");
        sb.append(channel);
        sb.append(" ");
        if (lowRes)
            sb.append("lowres ");
        if (!freeChart.getXYPlot().getRangeAxis().isAutoRange()) {
            sb.append("value:");
            sb.append(getRangeString(freeChart.getXYPlot().getRangeAxis()));
            sb.append(" ");
        }
        sb.append(generateParams());
        sb.append("samples:");
        sb.append(maxDataPoints);
        sb.append(" ");
        sb.append(generateParamsColor());
        return sb.toString();
    }
}
