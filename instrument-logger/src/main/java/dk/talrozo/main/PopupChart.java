/*
 * Keeps a single chart window that plots x/y series as lines with JFreeChart. The static chart
 * field tracks the open window, and closeAll, hiding or closing clear it. getPopup reuses the open
 * window, so a later title and axis labels are ignored until that window is closed. Callers add
 * series with showData, which rescales both axes to the data.
 */
package dk.talrozo.main;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.WindowConstants;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.DefaultXYDataset;

/** Show data series in a chart

 */
public class PopupChart extends PopupBase implements ActionListener {

	private static PopupChart chart = null;

	private DefaultXYDataset dataset = null;
	private JFreeChart freeChart = null;
	private ChartPanel chartPanel = null;

	/** Constructor
	 * 
	 * @param title The window and chart title
	 * @param xTitle The x axis label
	 * @param yTitle The y axis label
	 */
	public PopupChart(String title, String xTitle, String yTitle) {

		closeAll();
		setTitle(title);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent evt) {
				if (chart == PopupChart.this)
					chart = null;
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (chart == PopupChart.this)
					chart = null;
			}
		});

		definePopupName("PopupChart", true);

		// The window registers itself here as well as in getPopup, so a direct constructor call
		// also replaces the tracked window.
		chart = this;

		dataset = new DefaultXYDataset();
		freeChart = ChartFactory.createXYLineChart(title, xTitle, yTitle, dataset, PlotOrientation.VERTICAL, true, true, false);
		// Zero margins let the first and last x values sit on the plot edges.
		freeChart.getXYPlot().getDomainAxis().setUpperMargin(0);
		freeChart.getXYPlot().getDomainAxis().setLowerMargin(0);
		Support.MyDecimalFormat nf = new Support.MyDecimalFormat();
		nf.setMaximumFractionDigits(1);
		((NumberAxis) freeChart.getXYPlot().getRangeAxis()).setNumberFormatOverride(nf);
		nf.setSIFormat(true);

		FontAdjust.fontSizes.chartTheme.apply(freeChart);
		freeChart.getLegend().setVisible(false);
		// The title still shows as the window title; only the chart's own title and legend are
		// hidden.
		freeChart.getTitle().setVisible(false);

		chartPanel = new ChartPanel(freeChart);
		chartPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		chartPanel.setBackground(Color.white);
		add(chartPanel);

		pack();
	}

	/** Show data
	 * 
	 * @param series The data to show, x values in [0] and y values in [1] */
	public void showData(double[][] series) {

		// DefaultXYDataset replaces a series that has the same key, so each call swaps the single
		// Sample series instead of adding another.
		dataset.addSeries("Sample", series);
		freeChart.getXYPlot().getRangeAxis().setAutoRange(true);
		chartPanel.restoreAutoBounds();
	}

	/** Add a series named "X" followed by n
	 * 
	 * @param x The x values
	 * @param n The series number
	 * @param yn The y values
	 */
	public void showData(double[] x, int n, double[] yn) {
		// yn must hold at least x.length values, and any extra y values are dropped. Example: n=2
		// adds or replaces the series X2.
		double[][] series = new double[2][x.length];

		for (int i = 0; i < x.length; i++) {
			series[0][i] = x[i];
			series[1][i] = yn[i];
		}

		dataset.addSeries("X" + n, series);
		freeChart.getXYPlot().getRangeAxis().setAutoRange(true);
		chartPanel.restoreAutoBounds();
	}

	/** Close the chart window */
	public static void closeAll() {

		if (chart != null) {
			chart.setVisible(false);
			chart.dispose();
			chart = null;
		}
	}

	/** Show the chart window
	 * 
	 * @return The chart window
	 */
	public static PopupChart getPopup(String title, String xTitle, String yTitle) {

		if (chart == null) {
			chart = new PopupChart(title, xTitle, yTitle);
			chart.setVisible(true);
		}
		return chart;
	}

	/** Handle menu and button clicks
	 * 
	 * @param cmd the action event to handle
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
	public void actionPerformed(ActionEvent cmd) {
	}

    public static void alignGridAll(int pixels) {
    	// Only the open chart, if there is one, is aligned.
    	if (chart != null)
    		chart.alignGrid(pixels);
    }

}
