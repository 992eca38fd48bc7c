package dk.talrozo.main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;

import dk.talrozo.main.DataSet.DataPoint;
import dk.talrozo.main.DataSet.Field;
import dk.talrozo.main.DataSet.TimeUnit;

/**
 * Listens to all of its own controls, so any click or combo change ends in the same full rebuild
 * in actionPerformed.
 */
public class ChargeChartPanel implements ActionListener
{

	private ChartPanel chartPanel;
	private JRadioButton allVoltageRadioButton;
	private JRadioButton onVoltageRadioButton;
	private JRadioButton offVoltageRadioButton;
	private JComboBox<String> domainAxisComboBox;
	private ButtonGroup VoltageGroup;
	private JCheckBox currentCheckBox;
	private JCheckBox averageCurrentCheckBox;
	private JCheckBox capacityCheckBox;
	private JCheckBox energyCheckBox;
	private JCheckBox temperatureCheckBox;
	private JCheckBox riCheckBox;
	private JCheckBox tceCheckBox;
	private JCheckBox eocCheckBox;

	private JFreeChart chart;
	private DefaultXYDataset datasetVoltage;
	private DefaultXYDataset datasetCurrent;
	private DefaultXYDataset datasetAverageCurrent;
	private DefaultXYDataset datasetCapacity;
	private DefaultXYDataset datasetEnergy;
	private DefaultXYDataset datasetTemperature;
	private DefaultXYDataset datasetRi;

	/**
	 * Created once in getPanel and left on the plot; only their text and position are rewritten.
	 * eocLine is the exception and is replaced on each call.
	 */
	private XYTextAnnotation timeText;
	private XYTextAnnotation capacityText;
	private XYTextAnnotation energyText;
	private XYLineAnnotation eocLine;
	private XYTextAnnotation copyrightText;

	/**
	 * Voltage axis bounds set by setScale; the annotations and the EOC line use them to place
	 * themselves in data units on axis 0.
	 */
	private double scaleTop = 0.0;
	private double scaleBottom = 0.0;

	/**
	 * Most recent point fetched by update; it supplies the elapsed time text, the EOC marker
	 * position and the divisor for the percent domains.
	 */
	private DataPoint lastCurrent = Support.dataSet.createDataPoint();

	/**
	 * Chart state mirrored from the widgets by actionPerformed; update and DomainFormat read these
	 * fields rather than the widgets.
	 */
	private DomainAxisUnit dau = DomainAxisUnit.time;
	private TimeUnit tu = TimeUnit.seconds;
	private VoltageShow voltageShow = VoltageShow.all;
	private boolean includeCurrent = false;
	private boolean includeAverageCurrent = false;
	private boolean includeCapacity = false;
	private boolean includeEnergy = false;
	private boolean includeTemperature = false;
	private boolean includeRi = false;
	private boolean includeTCE = false;
	private boolean includeEOC = false;

	/**
	 * lastSaveResolution indexes the five size buttons 0 to 4 and defaults to 800 x 400; custom
	 * sizes are stored only after they parse as positive.
	 */
	private int lastSaveResolution = 1;
	private int lastCustomWidth = 1000;
	private int lastCustomHeight = 500;

	/**
	 * Values seen by the previous update; a change in either one triggers setup, updateControls
	 * and a forced redraw.
	 */
	private boolean lastPulsingStatus = false;
	private boolean lastCharging = false;

	/**
	 * Range of axis 5 in setScale; replaced by the measured extremes each time the IR series is
	 * computed.
	 */
	private double minRi = 0.0;
	private double maxRi = 200.0;


	/**
	 * The names double as combo box items, and actionPerformed matches the selected text against
	 * name() to pick the unit.
	 */
	private enum DomainAxisUnit
	{
		time,
		capacity,
		energy,
		pct0_100,
		pct100_0
	}

	/**
	 * off and on replace the voltage curve with a held value sampled only while current is low or
	 * high; all plots the voltage unchanged.
	 */
	private enum VoltageShow
	{
		off,
		all,
		on
	}

	/**
	 * Returns a new panel on each call. The minimum and maximum draw sizes equal the preferred 850
	 * x 390, so the chart is always laid out at that size and scaled to fit.
	 */
	public JPanel getPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		datasetVoltage = new DefaultXYDataset();
		datasetCurrent = new DefaultXYDataset();
		datasetAverageCurrent = new DefaultXYDataset();
		datasetCapacity = new DefaultXYDataset();
		datasetEnergy = new DefaultXYDataset();
		datasetTemperature = new DefaultXYDataset();
		datasetRi = new DefaultXYDataset();
		// The voltage dataset is plot index 0; the other six datasets are attached later by setup
		// when their curve is enabled.
		chart = ChartFactory.createXYLineChart(null, "Time", "Voltage", datasetVoltage);

		int w = 850;
		int h = 390;
		chartPanel = new ChartPanel(chart, w, h, w, h, w, h, true, false, false, false, false, false);
		panel.add(chartPanel);
		chart.getXYPlot().getDomainAxis().setAutoRange(true);
		((NumberAxis) chart.getXYPlot().getDomainAxis()).setNumberFormatOverride(new DomainFormat());
		if (Support.bgColor != null)
			chart.getPlot().setBackgroundPaint(Support.bgColor);

		// Empty placeholders at the origin; setupAnnotations and setupCopyrightAnnotation fill in
		// their text and position later.
		timeText = new XYTextAnnotation("", 0, 0);
		capacityText = new XYTextAnnotation("", 0, 0);
		energyText = new XYTextAnnotation("", 0, 0);
		copyrightText = new XYTextAnnotation("", 0, 0);

		timeText.setTextAnchor(TextAnchor.BASELINE_LEFT);
		capacityText.setTextAnchor(TextAnchor.BASELINE_LEFT);
		energyText.setTextAnchor(TextAnchor.BASELINE_LEFT);
		copyrightText.setTextAnchor(TextAnchor.TOP_RIGHT);


		if (Support.textColor != null)
		{
			timeText.setPaint(Support.textColor);
			capacityText.setPaint(Support.textColor);
			energyText.setPaint(Support.textColor);
			copyrightText.setPaint(Support.textColor);
		}

		// Derived from energyText's default font, so all four share one family and differ only in
		// size.
		timeText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		capacityText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		energyText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		copyrightText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 14));


		chart.getXYPlot().addAnnotation(timeText);
		chart.getXYPlot().addAnnotation(capacityText);
		chart.getXYPlot().addAnnotation(energyText);
		chart.getXYPlot().addAnnotation(copyrightText);

		// Axis 0 stays on permanently; setup only toggles indices 1 to 6.
		setupAxis(true, 0, datasetVoltage, "Voltage", Color.red);


		JPanel userPanel = new JPanel();
		panel.add(userPanel);

		JPanel voltPanel = new JPanel();
		voltPanel.setLayout(new BoxLayout(voltPanel, BoxLayout.PAGE_AXIS));
		userPanel.add(voltPanel);

		VoltageGroup = new ButtonGroup();
		offVoltageRadioButton = new JRadioButton("V Off");
		offVoltageRadioButton.addActionListener(this);
		offVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(offVoltageRadioButton);
		voltPanel.add(offVoltageRadioButton);

		allVoltageRadioButton = new JRadioButton("V All");
		allVoltageRadioButton.addActionListener(this);
		allVoltageRadioButton.setSelected(true);
		allVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(allVoltageRadioButton);
		voltPanel.add(allVoltageRadioButton);

		onVoltageRadioButton = new JRadioButton("V On");
		onVoltageRadioButton.addActionListener(this);
		onVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(onVoltageRadioButton);
		voltPanel.add(onVoltageRadioButton);

		userPanel.add(Box.createHorizontalStrut(20));
		domainAxisComboBox = new JComboBox<String>();
		userPanel.add(domainAxisComboBox);
		domainAxisComboBox.addActionListener(this);

		userPanel.add(Box.createHorizontalStrut(20));

		JPanel curvesPanel = new JPanel();
		curvesPanel.setLayout(new GridLayout(2, 3, 1, 1));
		userPanel.add(curvesPanel);
		currentCheckBox = new JCheckBox("Current");
		currentCheckBox.addActionListener(this);
		currentCheckBox.setToolTipText("Current, to smooth curve use average checkbox instead");
		curvesPanel.add(currentCheckBox);
		averageCurrentCheckBox = new JCheckBox("Average current");
		averageCurrentCheckBox.addActionListener(this);
		averageCurrentCheckBox.setToolTipText("Calcualtes a 60 sample (1 minute) rolling average");
		curvesPanel.add(averageCurrentCheckBox);
		capacityCheckBox = new JCheckBox("Capacity");
		capacityCheckBox.addActionListener(this);
		capacityCheckBox.setToolTipText("Battery capacity, either from data or calculated");
		curvesPanel.add(capacityCheckBox);
		energyCheckBox = new JCheckBox("Energy");
		energyCheckBox.addActionListener(this);
		energyCheckBox.setToolTipText("Battery energy, either from data or calculated");
		curvesPanel.add(energyCheckBox);
		temperatureCheckBox = new JCheckBox("Temperature");
		temperatureCheckBox.setToolTipText("Battery temperature");
		temperatureCheckBox.addActionListener(this);
		curvesPanel.add(temperatureCheckBox);
		riCheckBox = new JCheckBox("IR");
		riCheckBox.setToolTipText("Calculate internal resistance from current on/off in mOhm");
		riCheckBox.addActionListener(this);
		curvesPanel.add(riCheckBox);

		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new GridLayout(2, 1, 1, 1));
		userPanel.add(optionsPanel);
		tceCheckBox = new JCheckBox("TCE text");
		tceCheckBox.addActionListener(this);
		tceCheckBox.setSelected(true);
		tceCheckBox.setToolTipText("Add text with time, capacity and energy to the chart");
		optionsPanel.add(tceCheckBox);
		eocCheckBox = new JCheckBox("EOC marker");
		eocCheckBox.addActionListener(this);
		eocCheckBox.setSelected(true);
		eocCheckBox.setToolTipText("Add a yellow line where charging is finished");
		optionsPanel.add(eocCheckBox);


		// Replaces the chart's context menu with fixed-size copy entries.
		modifyChartPanel();

		// A null event works because actionPerformed ignores its argument; this loads the initial
		// widget state and draws the first chart.
		actionPerformed(null);

		// The domain combo is still empty during the call above, so dau starts as time;
		// updateControls then fills it in.
		setup();
		updateControls();

		return panel;
	}

	private void modifyChartPanel()
	{
		// Clears every default popup entry and adds four copy actions, each rendering through
		// copyChart at its own size.
		JPopupMenu m = chartPanel.getPopupMenu();
		m.removeAll();

		JMenuItem m1 = new JMenuItem("Copy 500 x 250");
		m1.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyChart(500, 250);
			}
		});
		m.add(m1);

		JMenuItem m2 = new JMenuItem("Copy 800 x 400");
		m2.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyChart(800, 400);
			}
		});
		m.add(m2);

		JMenuItem m3 = new JMenuItem("Copy 1200 x 700");
		m3.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyChart(1200, 700);
			}
		});
		m.add(m3);

		JMenuItem m4 = new JMenuItem("Copy 2000 x 1000");
		m4.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				copyChart(2000, 1000);
			}
		});
		m.add(m4);
	}

	private BufferedImage generateImage(int w, int h)
	{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		// A file name that already contains "charge" in any case is used alone as the title;
		// otherwise the dataset's guessed operation is prefixed. Dashes and underscores become
		// spaces, so my_charge-log gives "my charge log".
		if(Support.currentFilename.toLowerCase().contains("charge"))
			chart.setTitle(Support.currentFilename.replace("-", " ").replace("_", " "));
		else
			chart.setTitle(Support.dataSet.guessOperation() + " " + Support.currentFilename.replace("-", " ").replace("_", " "));
		setupAnnotations(h);
		setupCopyrightAnnotation(h);
		chart.draw(image.createGraphics(), new Rectangle(w, h));

		setupAnnotations();
		setupCopyrightAnnotation(0);
		chart.setTitle("");

		return image;
	}


	/**
	 * Any exception while rendering or reaching the system clipboard is shown in a dialog instead
	 * of propagating.
	 */
	private void copyChart(int w, int h)
	{
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new TransferableImage(generateImage(w, h)), null);
		} catch (Exception e)
		{
			JOptionPane.showMessageDialog(chartPanel, "Could not copy chart: " + e.getMessage());
		}
	}


	/**
	 * Enables each curve option only when the dataset has the field it needs. The TCE text and EOC
	 * marker options are disabled while Support.charging is set.
	 */
	public void updateControls()
	{

		currentCheckBox.setEnabled(Support.dataSet.isCurrentPresent());
		averageCurrentCheckBox.setEnabled(Support.dataSet.isCurrentPresent());
		capacityCheckBox.setEnabled(Support.dataSet.isCapacityPresent());
		energyCheckBox.setEnabled(Support.dataSet.isEnergyPresent());
		temperatureCheckBox.setEnabled(Support.dataSet.isTemperaturePresent());
		riCheckBox.setEnabled(Support.dataSet.isCurrentPulsing());
		tceCheckBox.setEnabled(!Support.charging);
		eocCheckBox.setEnabled(!Support.charging);

		// Rebuilds the domain choices for the current dataset and restores the previous selection
		// if it is still offered, otherwise falls back to index 0, time. The percent entries
		// require capacity because the percent scale divides by the last capacity.
		if (domainAxisComboBox != null)
		{
			String s = (String) domainAxisComboBox.getSelectedItem();
			domainAxisComboBox.removeAllItems();
			domainAxisComboBox.addItem(DomainAxisUnit.time.toString());
			if (Support.dataSet.isCapacityPresent())
				domainAxisComboBox.addItem(DomainAxisUnit.capacity.toString());
			if (Support.dataSet.isEnergyPresent())
				domainAxisComboBox.addItem(DomainAxisUnit.energy.toString());
			if (Support.dataSet.isCapacityPresent())
			{
				domainAxisComboBox.addItem(DomainAxisUnit.pct0_100.toString());
				domainAxisComboBox.addItem(DomainAxisUnit.pct100_0.toString());
			}
			domainAxisComboBox.setSelectedItem(s);
			if (domainAxisComboBox.getSelectedItem() == null)
				domainAxisComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * The event is ignored and every widget is read, so this serves as both listener and full
	 * refresh. Restoring auto bounds first returns the axes to auto ranging before the rebuild.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		chartPanel.restoreAutoBounds();

		if (allVoltageRadioButton.isSelected())
			voltageShow = VoltageShow.all;
		else
		if (offVoltageRadioButton.isSelected())
			voltageShow = VoltageShow.off;
		else
		if (onVoltageRadioButton.isSelected())
			voltageShow = VoltageShow.on;

		// Each flag needs both its checkbox and the data, so a box left ticked for a field that a
		// newly loaded dataset lacks draws nothing.
		includeCurrent = currentCheckBox.isSelected() && Support.dataSet.isCurrentPresent();
		includeAverageCurrent = averageCurrentCheckBox.isSelected() && Support.dataSet.isCurrentPresent();
		includeCapacity = capacityCheckBox.isSelected() && Support.dataSet.isCapacityPresent();
		includeEnergy = energyCheckBox.isSelected() && Support.dataSet.isEnergyPresent();
		includeTemperature = temperatureCheckBox.isSelected() && Support.dataSet.isTemperaturePresent();
		includeRi = riCheckBox.isSelected() && Support.dataSet.isCurrentPulsing();
		includeTCE = tceCheckBox.isSelected() && !Support.charging;
		includeEOC = eocCheckBox.isSelected() && !Support.charging;


		// Stays time when the combo is empty or its text matches no unit.
		dau = DomainAxisUnit.time;
		String s = (String) domainAxisComboBox.getSelectedItem();
		if (s != null)
			for (DomainAxisUnit d : DomainAxisUnit.values())
				if (s.equals(d.name()))
					dau = d;


		// setup must come before update, because it creates the range axes that setScale then
		// gives ranges.
		setup();
		update(true);
	}

	/**
	 * Attaches the dataset to plot index no with its own range axis and a single-colour line
	 * renderer, and maps dataset no to axis no. Disabling removes only the axis; update separately
	 * empties the dataset.
	 */
	private void setupAxis(boolean enable, int no, DefaultXYDataset dataset, String name, Color color)
	{
		if (enable)
		{
			chart.getXYPlot().setDataset(no, dataset);
			chart.getXYPlot().setRangeAxis(no, new NumberAxis(name));
			chart.getXYPlot().getRangeAxis(no).setAxisLinePaint(color);
			chart.getXYPlot().getRangeAxis(no).setTickLabelPaint(color);
			chart.getXYPlot().getRangeAxis(no).setTickMarkPaint(color);
			chart.getXYPlot().getRangeAxis(no).setLabelPaint(color);
			XYLineAndShapeRenderer renderer;
			renderer = new XYLineAndShapeRenderer();
			renderer.setDefaultShapesVisible(false);
			renderer.setSeriesPaint(0, color);
			renderer.setLegendLine(new Rectangle2D.Double(0, 0, 15, 1));
			chart.getXYPlot().setRenderer(no, renderer);
			chart.getXYPlot().mapDatasetToRangeAxis(no, no);

			// The English locale gives a dot as the decimal separator; with at most two decimals
			// and no grouping, 1234.567 shows as 1234.57.
			DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(2);
			((NumberAxis) chart.getXYPlot().getRangeAxis(no)).setNumberFormatOverride(nf);
		} else
			chart.getXYPlot().setRangeAxis(no, null);
	}


	/**
	 * Formats domain ticks from the enclosing panel's dau and tu, so it must stay an inner class.
	 * Its single DecimalFormat is reconfigured on every call.
	 */
	class DomainFormat extends NumberFormat
	{
		private DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);

		public DomainFormat()
		{
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(2);
		}


		@Override
		public StringBuffer format(double value, StringBuffer toAppendTo, FieldPosition pos)
		{
			// With tu in minutes, 90.256 prints as 90.26m; seconds keep one decimal, so 12.34
			// prints as 12.3s.
			switch (dau)
			{
				case time:
					char u = 's';
					if(tu == TimeUnit.seconds)
						nf.setMaximumFractionDigits(1);
					else
					if(tu == TimeUnit.minutes)
					{
						u = 'm';
						nf.setMaximumFractionDigits(2);
					}
					else
					if(tu == TimeUnit.hours)
					{
						u = 'h';
						nf.setMaximumFractionDigits(2);
					}
					else
					if(tu == TimeUnit.days)
					{
						u = 'd';
						nf.setMaximumFractionDigits(2);
					}
					
					nf.format(value, toAppendTo, pos);
					toAppendTo.append(u);
					break;
				case capacity:
					Support.nf3.format(value, toAppendTo, pos);
					break;
				case energy:
					Support.nf3.format(value, toAppendTo, pos);
					break;
				case pct0_100:
					Support.nf.format(value, toAppendTo, pos);
					toAppendTo.append('%');
					break;
				// The data still runs 0 to 100 from left to right; only the label is inverted, so
				// a tick at 25 reads 75%.
				case pct100_0:
					Support.nf.format(100.0 - value, toAppendTo, pos);
					toAppendTo.append('%');
					break;
			}
			return toAppendTo;
		}

		@Override
		public StringBuffer format(long value, StringBuffer toAppendTo, FieldPosition pos)
		{
			return toAppendTo;
		}

		@Override
		public Number parse(String text, ParsePosition pos)
		{
			return null;
		}

	}


	/**
	 * Snaps value to a multiple of step at least one step below it, which leaves headroom. For
	 * value 3.05 and step 0.2: (3.05 - 0.21) / 0.2 = 14.2, cast to 14, giving 2.8. Magnitudes
	 * above half of Double.MAX_VALUE return 0.
	 */
	private double roundDown(double value, double step)
	{
		if (Math.abs(value) > Double.MAX_VALUE / 2)
			return 0.0;
		return (long) ((value - step - 0.01) / step) * step;
	}

	/**
	 * Mirror of roundDown. For value 3.05 and step 0.2: 3.26 / 0.2 = 16.3, cast to 16, giving 3.2.
	 * Oversized magnitudes return 1.
	 */
	private double roundUp(double value, double step)
	{
		if (Math.abs(value) > Double.MAX_VALUE / 2)
			return 1.0;
		return (long) ((value + step + 0.01) / step) * step;
	}

	/**
	 * Sets a fixed range on each enabled axis from the dataset extremes, using the same index
	 * mapping as setup; update calls it only after all series have been replaced.
	 */
	private void setScale()
	{
		DataSet ds = Support.dataSet;

		scaleBottom = roundDown(ds.getMinMaxVoltage().min, 0.2);
		scaleTop = roundUp(ds.getMinMaxVoltage().max, 0.2);
		chart.getXYPlot().getRangeAxis(0).setRange(scaleBottom, scaleTop);

		// The capacity and energy axes start at zero with 3% and 7% headroom before rounding. A
		// capacity maximum of 2.0 gives roundUp(2.06, 0.1): 2.17 / 0.1 truncates to 21, so the
		// axis reaches 2.1.
		if (includeCapacity)
			chart.getXYPlot().getRangeAxis(1).setRange(0, roundUp(ds.getMinMaxCapacity().max * 1.03, 0.1));

		if (includeEnergy)
			chart.getXYPlot().getRangeAxis(2).setRange(0, roundUp(ds.getMinMaxEnergy().max * 1.07, 0.1));

		if (includeTemperature)
			chart.getXYPlot().getRangeAxis(3).setRange(roundDown(ds.getMinMaxTemperature().min, 5.0), roundUp(ds.getMinMaxTemperature().max, 2.0));

		// Average current uses the raw current range. Its axis is hidden when the current axis 6
		// is also shown, since both would display the same scale.
		if (includeAverageCurrent)
		{
			chart.getXYPlot().getRangeAxis(4).setRange(0, roundUp(ds.getMinMaxCurrent().max, 0.2));
			chart.getXYPlot().getRangeAxis(4).setVisible(!includeCurrent);
		}

		
		if (includeRi)
		{
			chart.getXYPlot().getRangeAxis(5).setRange(roundDown(minRi, 5), roundUp(maxRi, 5));
		}		
		if (includeCurrent)
		{
			chart.getXYPlot().getRangeAxis(6).setRange(0, roundUp(ds.getMinMaxCurrent().max, 0.2));
		}
	}

	private void setupCopyrightAnnotation(int chartHeight)
	{
		copyrightText.setText(chartHeight == 0 ? "" : Support.copyright);
		double x = chart.getXYPlot().getDomainAxis().getRange().getUpperBound();
		copyrightText.setY((scaleTop - scaleBottom) * 0.99 + scaleBottom);
		copyrightText.setX(x * 0.99);
	}


	/**
	 * On-screen spacing treats the chart as 420 pixels tall.
	 */
	private void setupAnnotations()
	{
		setupAnnotations(420);
	}
	
	/**
	 * Writes up to three text lines at the left edge of the domain axis, about 20 pixels apart for
	 * a chart chartHeight pixels tall. With a voltage scale of 3.0 to 4.4 and height 420, each
	 * line takes 1.4 * 20 / 420 ≈ 0.067, so the lines sit at 4.333, 4.267 and 4.2.
	 */
	private void setupAnnotations(int chartHeight)
	{
		if (includeTCE && !Support.charging)
		{
			DataSet ds = Support.dataSet;
			double lineHeight = (scaleTop - scaleBottom) * 20.0 / chartHeight;
			int line = 1;
			double v = 0.0;
			double x = chart.getXYPlot().getDomainAxis().getRange().getLowerBound();
			String s = "";

			timeText.setText(" Time: " + Support.formatTime(lastCurrent.getTimeStamp() / 1000));
			timeText.setY(scaleTop - lineHeight * line);
			timeText.setX(x);

			// A missing field leaves its line empty but keeps its slot, so the other lines do not
			// move; a negative maximum is shown as zero.
			if (ds.isCapacityPresent())
			{
				v = ds.getMinMaxCapacity().max;

				if (v < 0)
					v = 0.0;
				s = " Capacity: " + Support.nf3.format(v) + " Ah";
			}
			capacityText.setText(s);
			capacityText.setY(scaleTop - lineHeight * (line + 1));
			capacityText.setX(x);
			s = "";

			if (ds.isEnergyPresent())
			{
				v = ds.getMinMaxEnergy().max;

				if (v < 0.0)
					v = 0.0;
				s = " Energy: " + Support.nf3.format(v) + " Wh";
			}
			energyText.setText(s);
			energyText.setY(scaleTop - lineHeight * (line + 2));
			energyText.setX(x);
		} else
		{
			timeText.setText("");
			capacityText.setText("");
			energyText.setText("");
		}
	}

	/**
	 * Removes the previous marker first so that repeated calls never stack lines. It then adds one
	 * vertical line from scaleBottom to scaleTop at the last point's position in the current
	 * domain unit.
	 */
	private void setupEOCMarker()
	{
		if (eocLine != null)
		{
			chart.getXYPlot().removeAnnotation(eocLine);
			eocLine = null;
		}

		if (includeEOC && !Support.charging)
		{
			double x = 0.0;
			switch (dau)
			{
				case time:
					// The timestamp is treated as milliseconds and converted to the dataset's
					// unit: 5,400,000 becomes 5400 seconds, 90 minutes or 1.5 hours.
					switch (tu)
					{
						case seconds:
							x = lastCurrent.getTimeStamp() / 1000.0;
							break;
						case minutes:
							x = lastCurrent.getTimeStamp() / 1000.0 / 60.0;
							break;
						case hours:
							x = lastCurrent.getTimeStamp() / 1000.0 / 3600.0;
							break;
						case days:
							x = lastCurrent.getTimeStamp() / 1000.0 / 3600.0 / 24.0;
							break;
					}
					break;
				case capacity:
					x = lastCurrent.getCapacity();
					break;
				case energy:
					x = lastCurrent.getEnergy();
					break;
				// Both percent domains end at 100 by construction, because update divides by the
				// last point's capacity.
				case pct0_100:
					x = 100.0;
					break;
				case pct100_0:
					x = 100.0;
					break;
			}
			eocLine = new XYLineAnnotation(x, scaleBottom, x, scaleTop, new BasicStroke(2f), Color.YELLOW);
			chart.getXYPlot().addAnnotation(eocLine);
		}
	}

	/**
	 * Applies the include flags to axes 1 to 6 and refreshes the annotations; the indices used
	 * here must match those in setScale.
	 */
	private void setup()
	{
		setupAxis(includeCapacity, 1, datasetCapacity, "Capacity", Color.blue);
		setupAxis(includeEnergy, 2, datasetEnergy, "Energy", new Color(120, 120, 50));
		setupAxis(includeTemperature, 3, datasetTemperature, "Temperature", Color.magenta);
		setupAxis(includeAverageCurrent, 4, datasetAverageCurrent, "Average current", new Color(0, 156, 0));
		setupAxis(includeRi, 5, datasetRi, "IR", new Color(0, 50, 156));
		setupAxis(includeCurrent, 6, datasetCurrent, "Current", Color.green);


		setupAnnotations();
		setupEOCMarker();
	}

	/**
	 * Rebuilds every series when force is set, or when the panel is showing and the dataset
	 * reports new data; otherwise it only refreshes tu and lastCurrent. Exceptions during the
	 * rebuild are printed and swallowed, so notifications are always switched back on.
	 */
	public void update(boolean force)
	{
		DataSet ds = Support.dataSet;
		// Notifications stay off while every dataset is replaced, so the chart is not redrawn once
		// per series; they are turned back on at the end of update.
		chart.setNotify(false);
		// Read on every call, so the domain formatter and EOC marker follow the dataset's current
		// time unit.
		tu = ds.getTimeUnit();

		// Pulsing current enables IR and charging disables TCE and EOC, so a change in either
		// needs new axes and control states before redrawing.
		if (lastPulsingStatus != Support.dataSet.isCurrentPulsing() || lastCharging != Support.charging)
		{
			setup();
			updateControls();
			lastPulsingStatus = Support.dataSet.isCurrentPulsing();
			lastCharging = Support.charging;
			force = true;
		}


		Field domainField = Field.timeStamp;


		lastCurrent = ds.getLastPoint(0.003);

		if (force || (chartPanel.isShowing() && ds.isUpdated()))
		{
			// Both percent domains plot against capacity and rescale it below; they differ only in
			// how DomainFormat labels the ticks.
			switch (dau)
			{
				case time:
					domainField = Field.timeStamp;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Time");
					break;
				case capacity:
					domainField = Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Capacity");
					break;
				case energy:
					domainField = Field.energy;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Energy");
					break;
				case pct0_100:
					domainField = Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Percent of capacity");
					break;
				case pct100_0:
					domainField = Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Percent of capacity");
					break;
			}
			try
			{

				setupAnnotations();
				setupEOCMarker();

				double[][] volt = ds.getSeries(domainField, Field.voltage);
				double[][] current = ds.getSeries(domainField, Field.current);

				// Converts capacity to a percentage of the last point's capacity: with 2.0 Ah, a
				// sample at 1.5 Ah becomes 1.5 / 0.02 = 75. The current series takes the same x
				// values so that both curves share one domain.
				if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0)
					for (int i = 0; i < volt[0].length; i++)
					{
						volt[0][i] /= (lastCurrent.getCapacity() / 100.0);
						current[0][i] = volt[0][i];
					}

				// Each average keeps its sample's x and divides by the count actually summed: at i
				// = 0 only j = 0 to 29 are in range, so n = 30, while mid-series n = 60.
				if (includeAverageCurrent && current.length > 0 && current[0].length > 0)
				{
					double[][] averageCurrent = new double[2][current[0].length];

					for (int i = 0; i < current[0].length; i++)
					{
						averageCurrent[0][i] = current[0][i];

						int n = 0;
						double avg = 0.0;
						// Rolling window of up to 60 samples, i-30 to i+29, clipped to the series,
						// so windows are shorter near both ends.
						for (int j = i - 30; j < i + 30; j++)
							if (j >= 0 && j < current[1].length)
							{
								avg += current[1][j];
								n++;
							}
						averageCurrent[1][i] = avg / n;
					}

					datasetAverageCurrent.addSeries("Average current", averageCurrent);
				} else
					datasetAverageCurrent.removeSeries("Average current");

				// Internal resistance from the voltage step at each off-to-on current transition
				if (includeRi && current.length > 0 && current[0].length > 50)
				{
					// Requires more than 50 samples. ri holds at most one result per sample and is
					// trimmed to ii entries in rix afterwards.
					double[][] ri = new double[2][current[0].length];
					int ii = 0;
					double calcRi = 0.0;
					// A sample counts as on above 95% of the peak current; the sample before the
					// step is expected to fall below 5%.
					double onCurrent = ds.getMinMaxCurrent().max * 0.95;
					double offCurrent = ds.getMinMaxCurrent().max * 0.05;
					boolean on;
					// The state is seeded from sample 4 and scanning starts at 5, so the first
					// samples never produce a transition.
					boolean isOn = (current[1][4] > onCurrent);

					double miRi = Double.MAX_VALUE;
					double mxRi = Double.MIN_VALUE;

					for (int i = 5; i < current[0].length; i++)
					{
						on = current[1][i] > onCurrent;
						// Only a rising edge into on yields a value. If the preceding sample still
						// carries more than 5% of peak current, the one before it is used instead,
						// stepping back at most once.
						if (on && on != isOn)
						{
							int j = i - 1;
							if(current[1][j] > offCurrent)
								j--;
							double dv = volt[1][j] - volt[1][i];
							double di = current[1][j] - current[1][i];
							// Example: off at 4.10 V and 0 A, on at 4.20 V and 1.0 A gives
							// |(-0.10) / (-1.0)| * 1000 = 100, plotted at the on sample's x.
							calcRi = Math.abs(dv / di) * 1000.0;
							if(calcRi < miRi)
								miRi = calcRi;
							if(calcRi > mxRi)
								mxRi = calcRi;
							ri[0][ii] = current[0][i];
							ri[1][ii++] = calcRi;
						}
						isOn = on;
					}

					double[][] rix = new double[2][ii];
					for(int i = 0; i < ii; i++)
					{
						rix[0][i] = ri[0][i];
						rix[1][i] = ri[1][i];
					}

					// If no edge is found, minRi stays Double.MAX_VALUE and maxRi stays
					// Double.MIN_VALUE; setScale's rounding then gives an axis of 0 to 5.
					minRi = miRi;
					maxRi = mxRi;

					datasetRi.addSeries("IR", rix);
				} else
					datasetRi.removeSeries("IR");

				// Voltage filtering needs more than 30 samples; shorter series are drawn
				// unfiltered.
				if (volt[1].length > 30)
					switch (voltageShow)
					{
						// Holds the voltage of the latest sample below the getRange(0.2)
						// threshold. The first such sample from index 5 onward also seeds the
						// earlier points, and if none exists the voltage is left unchanged.
						case off:
							double v = 0.0;
							double lowLimit = ds.getMinMaxCurrent().getRange(0.2);
							boolean found = false;
								
							for (int i = 5; i < volt[1].length; i++)
								if (current[1][i] < lowLimit)
								{
									v = volt[1][i];
									found = true;
									break;
								}
								
							if(found)
								for (int i = 0; i < volt[1].length; i++)
								{
									if(current[1][i] < lowLimit)
										v = volt[1][i];
									volt[1][i] = v;
								}
							break;

						// The same hold, applied to samples above the getRange(0.95) threshold
						// instead.
						case on:
							v = 0.0;
							lowLimit = ds.getMinMaxCurrent().getRange(0.95);
							found = false;
								
							for (int i = 5; i < volt[1].length; i++)
								if (current[1][i] > lowLimit)
								{
									v = volt[1][i];
									found = true;
									break;
								}

							if(found)
								for (int i = 0; i < volt[1].length; i++)
								{
									if(current[1][i] > lowLimit)
										v = volt[1][i];
									volt[1][i] = v;
								}
							break;

					}


				// Adding under an existing key replaces that series, so repeated updates do not
				// pile up curves; removing an absent key does nothing.
				datasetVoltage.addSeries("Voltage", volt);

				if (includeCurrent)
					datasetCurrent.addSeries("Current", current);
				else
					datasetCurrent.removeSeries("Current");

				if (includeCapacity)
				{
					double[][] cap = ds.getSeries(domainField, Field.capacity);

					// In percent mode, capacity, energy and temperature take the voltage series'
					// percent x values index by index.
					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0)
						for (int i = 0; i < volt[0].length; i++)
							cap[0][i] = volt[0][i];

					datasetCapacity.addSeries("Capacity", cap);
				} else
					datasetCapacity.removeSeries("Capacity");

				if (includeEnergy)
				{
					double[][] ene = ds.getSeries(domainField, Field.energy);

					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0)
						for (int i = 0; i < volt[0].length; i++)
							ene[0][i] = volt[0][i];

					datasetEnergy.addSeries("Energy", ene);
				} else
					datasetEnergy.removeSeries("Energy");


				if (includeTemperature)
				{
					double[][] temp = ds.getSeries(domainField, Field.temperature);

					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0)
						for (int i = 0; i < volt[0].length; i++)
							temp[0][i] = volt[0][i];

					datasetTemperature.addSeries("Temperature", temp);
				} else
					datasetTemperature.removeSeries("Temperature");

				// Ranges are set only after every series is in place.
				setScale();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		chart.setNotify(true);
	}


	/**
	 * Brings the widgets, axes and series fully up to date before opening the save dialog, so the
	 * file reflects the current data even when the panel is not showing.
	 */
	public void saveDirect()
	{
			updateControls();
			actionPerformed(null);
			setup();
			update(true);
			saveChart();
	}


	/**
	 * Shows a PNG-only file chooser with a size panel as its accessory, then renders the chart at
	 * the chosen size through generateImage.
	 */
	public void saveChart()
	{
		JPanel savePanel;
		BoxLayout bl;
		ButtonGroup bg;

		savePanel = new JPanel();
		bl = new BoxLayout(savePanel, BoxLayout.PAGE_AXIS);
		savePanel.setLayout(bl);
		bg = new ButtonGroup();

		JRadioButton res1RadioButton = new JRadioButton("500 x 250");
		bg.add(res1RadioButton);
		savePanel.add(res1RadioButton);
		res1RadioButton.setSelected(true);

		JRadioButton res2RadioButton = new JRadioButton("800 x 400");
		bg.add(res2RadioButton);
		savePanel.add(res2RadioButton);

		JRadioButton res3RadioButton = new JRadioButton("1200 x 700");
		bg.add(res3RadioButton);
		savePanel.add(res3RadioButton);

		JRadioButton res4RadioButton = new JRadioButton("2000 x 1000");
		bg.add(res4RadioButton);
		savePanel.add(res4RadioButton);

		JRadioButton res5RadioButton = new JRadioButton("Custom");
		bg.add(res5RadioButton);
		savePanel.add(res5RadioButton);

		// Preselects the size used last, overriding the default selection of the first button.
		switch (lastSaveResolution)
		{
			case 0:
				res1RadioButton.setSelected(true);
				break;
			case 1:
				res2RadioButton.setSelected(true);
				break;
			case 2:
				res3RadioButton.setSelected(true);
				break;
			case 3:
				res4RadioButton.setSelected(true);
				break;
			case 4:
				res5RadioButton.setSelected(true);
				break;
		}

		JPanel p1 = new JPanel();
		p1.add(new JLabel("W:"));
		JTextField wTextField = new JTextField(5);
		wTextField.setText("" + lastCustomWidth);
		p1.add(wTextField);
		savePanel.add(p1);

		JPanel p2 = new JPanel();
		p2.add(new JLabel("H:"));
		JTextField hTextField = new JTextField(5);
		hTextField.setText("" + lastCustomHeight);
		p2.add(hTextField);
		savePanel.add(p2);

		JFileChooser fc = new JFileChooser();
		if (Support.defaultFilePath != null)
			fc.setCurrentDirectory(new File(Support.defaultFilePath));

		fc.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
		fc.setAcceptAllFileFilterUsed(false);
		fc.setAccessory(savePanel);
		fc.setSelectedFile(new File(Support.currentFilename));
		if (fc.showDialog(null, "Save chart") == JFileChooser.APPROVE_OPTION)
		{
			File f = fc.getSelectedFile();
			// Appends .png when the name lacks it; the check ignores case, so Chart.PNG is kept as
			// it is.
			if (!f.getName().toLowerCase().endsWith(".png"))
				f = new File(f.getPath() + ".png");
			// Any answer other than Yes, including Cancel or closing the prompt, abandons the
			// save.
			if (f.exists())
				if (JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists",
					JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION)
					return;
			// The directory is remembered only once the save goes ahead.
			Support.defaultFilePath = fc.getCurrentDirectory().getPath();

			int w = 0;
			int h = 0;

			if (res1RadioButton.isSelected())
			{
				w = 500;
				h = 250;
				lastSaveResolution = 0;
			} else if (res2RadioButton.isSelected())
			{
				w = 800;
				h = 400;
				lastSaveResolution = 1;
			} else if (res3RadioButton.isSelected())
			{
				w = 1200;
				h = 700;
				lastSaveResolution = 2;
			} else if (res4RadioButton.isSelected())
			{
				w = 2000;
				h = 1000;
				lastSaveResolution = 3;
			} else if (res5RadioButton.isSelected())
			{
				// A parse failure sets w to 0 so the positive check below rejects it; the method
				// then returns without saving or remembering anything.
				try
				{
					w = Integer.parseInt(wTextField.getText());
					h = Integer.parseInt(hTextField.getText());
				} catch (NumberFormatException e)
				{
					w = 0;
				}
				if (w <= 0 || h <= 0)
				{
					JOptionPane.showMessageDialog(null, "Width and height must be positive whole numbers.");
					return;
				}
				lastSaveResolution = 4;

				lastCustomWidth = w;
				lastCustomHeight = h;
			}
			try
			{
				ImageIO.write(generateImage(w, h), "png", f);
			} catch (IOException e)
			{
				JOptionPane.showMessageDialog(null, "Could not save chart: " + e.getMessage());
			}
		}
	}
	/**
	 * Wraps a rendered chart for the clipboard and offers it only as an image flavor.
	 */
	private class TransferableImage implements Transferable
	{

		Image i;

		public TransferableImage(Image i)
		{
			this.i = i;
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
		{
			// Any other flavor, or a null image, is refused with UnsupportedFlavorException.
			if (flavor.equals(DataFlavor.imageFlavor) && i != null)
			{
				return i;
			} else
			{
				throw new UnsupportedFlavorException(flavor);
			}
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = DataFlavor.imageFlavor;
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			DataFlavor[] flavors = getTransferDataFlavors();
			for (int i = 0; i < flavors.length; i++)
			{
				if (flavor.equals(flavors[i]))
				{
					return true;
				}
			}

			return false;
		}
	}
}
