/*
 * Builds and drives a Swing panel around a JFreeChart XY line chart of the shared Support.dataSet.
 * Voltage sits on range axis 0, and optional current, rolling-average current, capacity, energy,
 * temperature and a computed IR curve sit on axes 1 to 6, plotted against time, capacity, energy
 * or capacity percent. getPanel builds the chart and controls that the other methods use, so it
 * comes first. Every control change goes through actionPerformed, which turns check boxes and the
 * combo box into include flags and dau; setup then rebuilds axes and annotations, and update(true)
 * reloads every series. Clicks and mouse moves drive a cursor line and a ChartPopup showing the
 * values under the pointer, and the popup menu copies or saves images rendered at fixed or custom
 * sizes.
 */
package dk.talrozo.main;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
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
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * Listens to its own voltage radio buttons, curve check boxes and domain combo box, and every
 * event takes the same path through actionPerformed whatever its source.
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
	private XYTextAnnotation timeText;
	private XYTextAnnotation capacityText;
	private XYTextAnnotation energyText;
	private XYLineAnnotation eocLine;
	private XYLineAnnotation cursorLine;
	private XYTextAnnotation copyrightText;
	
	/**
	 * Voltage axis range in volts, set by setScale. It is also the vertical span of the cursor and
	 * EOC lines and the reference for placing the text annotations, which use data units of axis
	 * 0.
	 */
	private double scaleTop = 0, scaleBottom = 0;
	/**
	 * Latest point from the data set, refreshed on every update. Its time stamp (read as
	 * milliseconds), capacity and energy place the EOC line and fill the time text.
	 */
	private DataSet.DataPoint lastCurrent = Support.dataSet.createDataPoint();
	/**
	 * Current domain unit. DomainFormat, the click lookup, the EOC marker and update all branch on
	 * it.
	 */
	private DomainAxisUnit dau = DomainAxisUnit.time;
	/**
	 * Set by a click and cleared by closePopup or when its update returns false. While it is set,
	 * mouse moves keep updating the popup instead of clearing the cursor.
	 */
	private ChartPopup chartPopup = null;
	/**
	 * Time unit of the data set, copied in update. DomainFormat and the EOC marker use it to scale
	 * and label time values.
	 */
	private DataSet.TimeUnit tu = DataSet.TimeUnit.seconds;
	private VoltageShow voltageShow = VoltageShow.all;
	
	/**
	 * Each include flag is its check box ANDed with data availability, or with not charging for
	 * TCE and EOC, and is computed in actionPerformed. setup, setScale and update read only these
	 * flags, never the boxes.
	 */
	private boolean includeCurrent = false;
	private boolean includeAverageCurrent = false;
	private boolean includeCapacity = false;
	private boolean includeEnergy = false;
	private boolean includeTemperature = false;
	private boolean includeRi = false;
	private boolean includeTCE = false;
	private boolean includeEOC = false;
	/**
	 * Index 0 to 4 of the save dialog's last size choice, so the dialog reopens on it; it starts
	 * at 1, the 800 x 400 choice.
	 */
	private int lastSaveResolution = 1;
	private int lastCustomWidth = 1000;
	private int lastCustomHeight = 500;
	/**
	 * Values seen at the previous update; a change in either forces axes and controls to be
	 * rebuilt.
	 */
	private boolean lastPulsingStatus = false;
	private boolean lastCharging = false;
	/**
	 * Smallest and largest computed IR values from the last reload, used for the range of axis 5;
	 * until the first computation the axis spans 0 to 200.
	 */
	private double minRi = 0;
	private double maxRi = 200;
		
	private void closePopup()
		{
		// Closes the popup and forgets it, so the next mouse move clears the cursor line again.
		if (chartPopup != null)
			{
			chartPopup.close();
			chartPopup = null;
			}
		}

	public JPanel getPanel()
		{
		// Builds the chart, its annotations and the controls in one vertical panel and returns
		// that panel.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

		// One data set per curve. Each is bound to its own renderer and range axis index in
		// setupAxis, so the indices used there and in setScale must stay in step.
		datasetVoltage = new DefaultXYDataset();
		datasetCurrent = new DefaultXYDataset();
		datasetAverageCurrent = new DefaultXYDataset();
		datasetCapacity = new DefaultXYDataset();
		datasetEnergy = new DefaultXYDataset();
		datasetTemperature = new DefaultXYDataset();
		datasetRi = new DefaultXYDataset();

		// The voltage data set becomes data set 0 of the plot and stays there; the other six are
		// attached as their axes are switched on.
		chart = ChartFactory.createXYLineChart(null, "Time", "Voltage", datasetVoltage);
		int w = 850; int h = 390;
		// Minimum and maximum draw sizes equal the preferred 850 x 390, so ChartPanel lays the
		// chart out at that size and scales the result to the component. The first true turns on
		// its off-screen buffer, and the remaining flags turn off the built-in properties, save,
		// print, zoom and tooltip features.
		chartPanel = new ChartPanel(chart, w, h, w, h, w, h, true, false, false, false, false, false);
		panel.add(chartPanel);
		chart.getXYPlot().getDomainAxis().setAutoRange(true);
		((NumberAxis) chart.getXYPlot().getDomainAxis()).setNumberFormatOverride(new DomainFormat());
		// Stored colors apply only when set; otherwise the JFreeChart defaults remain.
		if (Support.chartColor != null) chart.getPlot().setBackgroundPaint(Support.chartColor);
		if (Support.borderColor != null) chart.setBackgroundPaint(Support.borderColor);

		// The four text annotations start empty at the origin. setupAnnotations and
		// setupCopyrightAnnotation later fill and move them, and they stay attached to the plot.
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
		// All four fonts derive from energyText's default font, so they share one family.
		timeText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		capacityText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		energyText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 12));
		copyrightText.setFont(energyText.getFont().deriveFont(Font.PLAIN, 14));

		chart.getXYPlot().addAnnotation(timeText);
		chart.getXYPlot().addAnnotation(capacityText);
		chart.getXYPlot().addAnnotation(energyText);
		chart.getXYPlot().addAnnotation(copyrightText);

		// Axis 0 carries voltage in red and is set up only here; setup touches only axes 1 to 6.
		setupAxis(true, 0, datasetVoltage, "Voltage", Color.red);

		JPanel userPanel = new JPanel();
		panel.add(userPanel);
		JPanel voltPanel = new JPanel();
		voltPanel.setLayout(new BoxLayout(voltPanel, BoxLayout.PAGE_AXIS));
		userPanel.add(voltPanel);
		
		// The button group makes the three voltage choices exclusive, with V All selected at
		// start.
		VoltageGroup = new ButtonGroup();
		offVoltageRadioButton = new JRadioButton("V Off"); offVoltageRadioButton.addActionListener(this);
		offVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(offVoltageRadioButton);
		voltPanel.add(offVoltageRadioButton);
		allVoltageRadioButton = new JRadioButton("V All"); allVoltageRadioButton.addActionListener(this); allVoltageRadioButton.setSelected(true);
		allVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(allVoltageRadioButton);
		voltPanel.add(allVoltageRadioButton);
		onVoltageRadioButton = new JRadioButton("V On");  onVoltageRadioButton.addActionListener(this);
		onVoltageRadioButton.setBorder(BorderFactory.createEmptyBorder());
		VoltageGroup.add(onVoltageRadioButton);
		voltPanel.add(onVoltageRadioButton);
		
		userPanel.add(Box.createHorizontalStrut(20));
		
		domainAxisComboBox = new JComboBox<String>(); userPanel.add(domainAxisComboBox); domainAxisComboBox.addActionListener(this);

		userPanel.add(Box.createHorizontalStrut(20));
		JPanel curvesPanel = new JPanel();
		curvesPanel.setLayout(new GridLayout(2, 3, 1, 1));
		userPanel.add(curvesPanel);
		
		// Each curve check box starts selected when its letter appears in Support.chartOptions.
		currentCheckBox = new JCheckBox("Current"); currentCheckBox.setSelected(Support.chartOptions.contains("I"));	currentCheckBox.addActionListener(this); currentCheckBox.setToolTipText("Current, to smooth curve use average checkbox instead"); curvesPanel.add(currentCheckBox);
		averageCurrentCheckBox = new JCheckBox("Average current");	averageCurrentCheckBox.setSelected(Support.chartOptions.contains("A")); averageCurrentCheckBox.addActionListener(this); averageCurrentCheckBox.setToolTipText("Calculates a rolling average"); curvesPanel.add(averageCurrentCheckBox);
		capacityCheckBox = new JCheckBox("Capacity");	capacityCheckBox.setSelected(Support.chartOptions.contains("C")); capacityCheckBox.addActionListener(this); capacityCheckBox.setToolTipText("Battery capacity, either from data or calculated"); curvesPanel.add(capacityCheckBox);
		energyCheckBox = new JCheckBox("Energy");	energyCheckBox.setSelected(Support.chartOptions.contains("E")); energyCheckBox.addActionListener(this); energyCheckBox.setToolTipText("Battery energy, either from data or calculated"); curvesPanel.add(energyCheckBox);
		temperatureCheckBox = new JCheckBox("Temperature");	temperatureCheckBox.setSelected(Support.chartOptions.contains("T")); temperatureCheckBox.setToolTipText("Battery temperature"); temperatureCheckBox.addActionListener(this); curvesPanel.add(temperatureCheckBox);
		riCheckBox = new JCheckBox("IR");	riCheckBox.setSelected(Support.chartOptions.contains("R")); riCheckBox.setToolTipText("Calculate internal resistance from current on/off in mOhm"); riCheckBox.addActionListener(this); curvesPanel.add(riCheckBox);
		
		JPanel optionsPanel = new JPanel();
		optionsPanel.setLayout(new GridLayout(2, 1, 1, 1));
		userPanel.add(optionsPanel);

		tceCheckBox = new JCheckBox("TCE text"); tceCheckBox.setSelected(Support.chartOptions.contains("X")); tceCheckBox.addActionListener(this); tceCheckBox.setToolTipText("Add text with time, capacity and energy to the chart"); optionsPanel.add(tceCheckBox);
		eocCheckBox = new JCheckBox("EOC marker"); eocCheckBox.setSelected(Support.chartOptions.contains("M")); eocCheckBox.addActionListener(this); eocCheckBox.setToolTipText("Add a yellow line where charging is finished"); optionsPanel.add(eocCheckBox);
		
		// Replaces the chart's popup menu entries and registers the mouse listener.
		modifyChartPanel();

		// Order matters here. actionPerformed needs every control built, and the combo box is
		// still empty at this point, so dau falls back to time; updateControls then fills the
		// combo box for the current data set.
		actionPerformed(null);
		setup();
		updateControls();
	
		return panel;
		}
	
	/**
	 * Formats domain axis tick values for the current dau and tu; only the double overload writes
	 * text.
	 */
	class DomainFormat extends NumberFormat
		{
		/**
		 * The English locale fixes '.' as the decimal separator, and grouping is off, so 1234.5
		 * seconds renders as 1234.5s. The field is shared across calls, and its fraction digits
		 * are reset on each time format.
		 */
		private DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
	
		public DomainFormat()
			{
			nf.setGroupingUsed(false);
			nf.setMaximumFractionDigits(2);
			}

		@Override
		public StringBuffer format(double value, StringBuffer buffer, FieldPosition position)
			{
			// Worked example: in minutes 12.3456 becomes 12.35m, and in seconds the same value
			// becomes 12.3s.
			switch (dau)
				{
				case time:
					// The unit letter defaults to s, which also covers any time unit not listed.
					char u = 's';
					if (tu == DataSet.TimeUnit.seconds)
						{
						nf.setMaximumFractionDigits(1);
						}
					else if (tu == DataSet.TimeUnit.minutes)
						{
						u = 'm';
						nf.setMaximumFractionDigits(2);
						}
					else if (tu == DataSet.TimeUnit.hours)
						{
						u = 'h';
						nf.setMaximumFractionDigits(2);
						}
					else if (tu == DataSet.TimeUnit.days)
						{
						u = 'd';
						nf.setMaximumFractionDigits(2);
						}
					
					nf.format(value, buffer, position);
					buffer.append(u);
					break;
				case capacity:
					Support.nf3.format(value, buffer, position);
					break;
				case energy:
					Support.nf3.format(value, buffer, position);
					break;
				case pct0_100:
					Support.nf.format(value, buffer, position);
					buffer.append('%');
					break;
				// Data x values stay as percent of capacity and only the label is mirrored, so a
				// tick at 30 reads 70%.
				case pct100_0:
					Support.nf.format(100 - value, buffer, position);
					buffer.append('%');
					break;
				}
			return buffer;
			}

		@Override
		public StringBuffer format(long number, StringBuffer buffer, FieldPosition position)
			{
			return buffer;
			}

		@Override
		public Number parse(String text, ParsePosition position)
			{
			return null;
			}
		};
		
	private void modifyChartPanel()
		{
		// Hooks chart clicks and moves to handleChartMouseEvent, then swaps the popup's entries
		// for four fixed-size clipboard copies and three color pickers.
		JPopupMenu m = chartPanel.getPopupMenu();
		chartPanel.addChartMouseListener(new ChartMouseListener()
			{
			@Override
			public void chartMouseClicked(ChartMouseEvent me)
				{
					handleChartMouseEvent(true, me);
				}

			@Override
			public void chartMouseMoved(ChartMouseEvent me)
				{
					handleChartMouseEvent(false, me);
				}
			});
		// Clears the entries ChartPanel created before the new ones are added.
		m.removeAll();
		JMenuItem m1 = new JMenuItem("Copy 500 x 250");
		m1.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e) 
				{
				copyChart(500, 250);
				}
			});
		m.add(m1);
		
		JMenuItem m2 = new JMenuItem("Copy 800 x 400");
		m2.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e) 
				{
				copyChart(800, 400);
				}
			});
		m.add(m2);

		JMenuItem m3 = new JMenuItem("Copy 1200 x 700");
		m3.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e) 
				{
				copyChart(1200, 700);
				}
			});
		m.add(m3);

		JMenuItem m4 = new JMenuItem("Copy 2000 x 1000");
		m4.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				copyChart(2000, 1000);
				}
			});
		m.add(m4);
		
		JMenuItem m5 = new JMenuItem("Chart color");
		m5.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				selectChartColor();
				}
			});
		m.add(m5);
		
		JMenuItem m6 = new JMenuItem("Border color");
		m6.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				selectBorderColor();
				}
			});
		m.add(m6);

		JMenuItem m7 = new JMenuItem("Text color");
		m7.addActionListener(new ActionListener()
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				selectTextColor();
				}
			});
		m.add(m7);
		}
	
	private void selectBorderColor()
		{
		// A cancelled chooser returns null and leaves the color unchanged; setNotify(true)
		// triggers a redraw with the new paint.
		Color newColor = JColorChooser.showDialog(chartPanel.getRootPane(), "Choose Border Color", (Color) chart.getBackgroundPaint());
		if (newColor == null) return;
		chart.setBackgroundPaint(newColor);
		chart.setNotify(true);
		}

	private void selectChartColor()
		{
		// Same pattern as the border color, applied to the plot area background.
		Color newColor = JColorChooser.showDialog(chartPanel.getRootPane(), "Choose Chart Color", (Color) chart.getPlot().getBackgroundPaint());
		if (newColor == null) return;
		chart.getPlot().setBackgroundPaint(newColor);
		chart.setNotify(true);
		}
	
	private void selectTextColor()
		{
		// The chosen color goes to all four text annotations at once.
		Color newColor = JColorChooser.showDialog(chartPanel.getRootPane(), "Choose Text Color inside chart", (Color) chart.getPlot().getBackgroundPaint());
		if (newColor == null) return;
		timeText.setPaint(newColor);
		capacityText.setPaint(newColor);
		energyText.setPaint(newColor);
		copyrightText.setPaint(newColor);
		chart.setNotify(true);
		}

	/**
	 * Moves without an open popup only clear the cursor line. A click, or any move while a popup
	 * is open, maps the pointer to a domain value, collects the values there into a PointValues,
	 * opens the popup on a click if none is open, and redraws a cyan cursor line.
	 */
	private void handleChartMouseEvent(Boolean click, ChartMouseEvent me)
		{
		// Clears the line left from an earlier click once its popup has gone.
		if (cursorLine != null && chartPopup == null)
			{
			chart.getXYPlot().removeAnnotation(cursorLine);
			cursorLine = null;
			chart.setNotify(true);
			}
		if (click || chartPopup != null)
			{
			Point2D p = chartPanel.translateScreenToJava2D(me.getTrigger().getPoint());
			Rectangle2D plotArea = chartPanel.getScreenDataArea();
			XYPlot plot = (XYPlot) chart.getPlot();
			// x is in the current domain unit, such as hours or percent, matching the data sets.
			double x = plot.getDomainAxis().java2DToValue(p.getX(), plotArea, plot.getDomainAxisEdge());
			
			PointValues pv = new PointValues();
			
			if (includeRi)
				{
				// Takes the first IR point at or to the right of x, and only when x is not left of
				// the first point; otherwise ri stays null. The series count check covers a
				// removed series.
				for (int i = 0; datasetRi.getSeriesCount() > 0 && i<datasetRi.getItemCount(0); i++)
					{
					if (datasetRi.getX(0, i).doubleValue() >= x && x >= datasetRi.getX(0, 0).doubleValue())
						{
						pv.ri = datasetRi.getY(0, i).doubleValue();
						break;
						}
					}
				}
			else pv.ri = null;
			// Same lookup for the rolling-average current series.
			if (includeAverageCurrent)
				{
				for (int i = 0; datasetAverageCurrent.getSeriesCount() > 0 && i<datasetAverageCurrent.getItemCount(0); i++)
					{
					if (datasetAverageCurrent.getX(0, i).doubleValue() >= x && x >= datasetAverageCurrent.getX(0, 0).doubleValue())
						{
						pv.avgCurrent = datasetAverageCurrent.getY(0, i).doubleValue();
						break;
						}
					}
				}
			else pv.avgCurrent = null;
			
			DataSet ds = Support.dataSet;
			
			// Scans the points and stops at the first whose domain value reaches x. When none
			// does, pv.dp ends as the last point, and with an empty data set it stays null.
			switch (dau)
				{
				case time:
					for (DataSet.DataPoint dp: ds)
						{
						pv.dp = dp;
						if (dp.getTime(tu) >= x) break;
						}
					break;
				case capacity:
					for (DataSet.DataPoint dp: ds)
						{
						pv.dp = dp;
						if (dp.getCapacity() >= x) break;
						}
					break;
				case energy:
					for (DataSet.DataPoint dp: ds)
						{
						pv.dp = dp;
						if (dp.getEnergy() >= x) break;
						}
					break;
				case pct0_100:
				case pct100_0:
					for (DataSet.DataPoint dp: ds)
						{
						pv.dp = dp;
						// Percent of the data set's maximum capacity: a capacity of 1.2 with a
						// maximum of 2.4 gives 50.
						if (dp.getCapacity() / ds.getMinMaxCapacity().max * 100 >= x) break;
						}
					break;
				}
			if (click && chartPopup == null)
				{
				// The popup is placed at the top-right corner of the window's root pane, in screen
				// coordinates.
				JRootPane rp = chartPanel.getRootPane();
				Point pp = rp.getLocationOnScreen();
				pp.translate(rp.getWidth(), 0);
				chartPopup = new ChartPopup(pp);
				}
			if (cursorLine != null) chart.getXYPlot().removeAnnotation(cursorLine);
			// The line spans the voltage scale because plot annotations use axis 0.
			cursorLine = new XYLineAnnotation(x, scaleBottom, x, scaleTop, new BasicStroke(2.0f), Color.CYAN);
			// If update returns false, the popup is forgotten and the line is not added; a later
			// move then discards the unused line.
			if (chartPopup.update(pv))
				{
				chart.getXYPlot().addAnnotation(cursorLine);
				chart.setNotify(true);
				}
			else
				{
				chartPopup = null;
				chart.setNotify(true);
				}
			}
		}
			
	private BufferedImage generateImage(int w, int h)
		{
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// File names containing "charge" in any case are used as the title alone; other names get
		// the guessed operation in front. Dashes and underscores become spaces, so "cell_1-charge"
		// becomes "cell 1 charge".
		if (Support.currentFilename.toLowerCase().contains("charge"))
			{
			chart.setTitle(Support.currentFilename.replace("-", " ").replace("_", " "));
			}
		else
			{
			chart.setTitle(Support.dataSet.guessOperation()+" "+Support.currentFilename.replace("-", " ").replace("_", " "));
			}
		
		// Text lines are spaced for the target height, so they stay 20 pixels apart in the image.
		setupAnnotations(h);
		setupCopyrightAnnotation(h);
		// The cursor line is left out of the image.
		if (cursorLine != null) chart.getXYPlot().removeAnnotation(cursorLine);
		chart.draw(image.createGraphics(), new Rectangle(w, h));
		setupAnnotations();
		setupCopyrightAnnotation(0);
		chart.setTitle("");
		return image;
		}
		
	private void copyChart(int w, int h)
		{
		// Any failure, including a clipboard that cannot be opened, ends in an error dialog
		// instead of propagating.
		try
			{
	        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(new TransferableImage(generateImage(w, h)), null);
			}
		catch (Exception e)
			{
			JOptionPane.showMessageDialog(chartPanel, "Could not copy chart: " + e.getMessage(), "Copy chart", JOptionPane.ERROR_MESSAGE);
			}
		}
			
	/**
	 * Offers the image under the image flavor alone. Requests for other flavors, or with no image,
	 * throw UnsupportedFlavorException.
	 */
	private class TransferableImage implements Transferable
		{
	    Image i;
	 
	    public TransferableImage(Image i) 
	    	{
	        this.i = i;
	    	}
	
		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException 
			{
	        if (flavor.equals(DataFlavor.imageFlavor) && i != null) 
	            return i;
	        else 
	            throw new UnsupportedFlavorException(flavor);
			}

		@Override
		public DataFlavor[] getTransferDataFlavors()
			{
	        DataFlavor[] flavors = new DataFlavor[1];
	        flavors[0] = DataFlavor.imageFlavor;
	        return flavors;
			}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor)
			{
	        DataFlavor[] flavors = getTransferDataFlavors();
	        for (int i = 0; i < flavors.length; i++) 
	        	{
	            if (flavor.equals(flavors[i])) 
	        	    return true;
	        	}
	        return false;
			}
		}
	
	public void updateControls()
		{
		// Each curve check box is enabled only when its data is present, and TCE and EOC are
		// disabled while charging. Only the enabled state changes, not the selection, so
		// actionPerformed still ANDs the flags with availability.
		currentCheckBox.setEnabled(Support.dataSet.isCurrentPresent());
		averageCurrentCheckBox.setEnabled(Support.dataSet.isCurrentPresent());
		capacityCheckBox.setEnabled(Support.dataSet.isCapacityPresent());
		energyCheckBox.setEnabled(Support.dataSet.isEnergyPresent());
		temperatureCheckBox.setEnabled(Support.dataSet.isTemperaturePresent());
		riCheckBox.setEnabled(Support.dataSet.isCurrentPulsing());
		tceCheckBox.setEnabled(!Support.charging);
		eocCheckBox.setEnabled(!Support.charging);
		if (domainAxisComboBox != null)
			{
			// Rebuilds the unit list for this data set. The previous choice is reselected when
			// still offered; otherwise the first entry, time, is selected.
			String s =(String) domainAxisComboBox.getSelectedItem();
			domainAxisComboBox.removeAllItems();
			domainAxisComboBox.addItem(DomainAxisUnit.time.toString());
			if (Support.dataSet.isCapacityPresent()) domainAxisComboBox.addItem(DomainAxisUnit.capacity.toString());
			if (Support.dataSet.isEnergyPresent()) domainAxisComboBox.addItem(DomainAxisUnit.energy.toString());
			// Both percent units need capacity, since they are scaled by it.
			if (Support.dataSet.isCapacityPresent()) 
				{
				domainAxisComboBox.addItem(DomainAxisUnit.pct0_100.toString());
				domainAxisComboBox.addItem(DomainAxisUnit.pct100_0.toString());
				}
			domainAxisComboBox.setSelectedItem(s);
			if (domainAxisComboBox.getSelectedItem() == null) domainAxisComboBox.setSelectedIndex(0);
			}
		}
		
	@Override
	public void actionPerformed(ActionEvent e)
		{
		// Serves every control and is also called directly with null, since the event is never
		// read. It resets zoom first, then reads all controls before rebuilding.
		chartPanel.restoreAutoBounds();
		if (allVoltageRadioButton.isSelected()) voltageShow = VoltageShow.all;
		else if (offVoltageRadioButton.isSelected()) voltageShow = VoltageShow.off;
		else if (onVoltageRadioButton.isSelected()) voltageShow = VoltageShow.on;

		includeCurrent = currentCheckBox.isSelected() && Support.dataSet.isCurrentPresent();
		includeAverageCurrent = averageCurrentCheckBox.isSelected() && Support.dataSet.isCurrentPresent();                 
		includeCapacity = capacityCheckBox.isSelected() && Support.dataSet.isCapacityPresent();                       
		includeEnergy = energyCheckBox.isSelected() && Support.dataSet.isEnergyPresent();                                
		includeTemperature = temperatureCheckBox.isSelected() && Support.dataSet.isTemperaturePresent();; 
		includeRi = riCheckBox.isSelected() && Support.dataSet.isCurrentPulsing();
		includeTCE = tceCheckBox.isSelected() && !Support.charging;
		includeEOC = eocCheckBox.isSelected() && !Support.charging;
		
		// dau defaults to time when nothing is selected or no enum name matches. Combo entries are
		// enum toString values, which equal name() here.
		dau = DomainAxisUnit.time;
		String s = (String) domainAxisComboBox.getSelectedItem();
		if (s != null)
			{
			for (DomainAxisUnit d : DomainAxisUnit.values())
				{
				if (s.equals(d.name())) dau = d;
				}
			}
		// setup rebuilds axes for the new flags before update(true) reloads every series.
		setup();
		update(true);
		}
	
	private void setupAxis(boolean enable, int no, DefaultXYDataset dataset, String name, Color color)
		{
		// Attaches the data set to plot index no with a new range axis, a renderer and a
		// two-decimal English tick format, all drawn in one color; disabling removes only the
		// range axis at that index. Each call builds fresh objects, so ranges set earlier are lost
		// until setScale runs.
		if (enable)
			{
			chart.getXYPlot().setDataset(no, dataset);
		    chart.getXYPlot().setRangeAxis(no, new NumberAxis(name));
		    chart.getXYPlot().getRangeAxis(no).setAxisLinePaint(color);
		    chart.getXYPlot().getRangeAxis(no).setTickLabelPaint(color);
		    chart.getXYPlot().getRangeAxis(no).setTickMarkPaint(color);
		    chart.getXYPlot().getRangeAxis(no).setLabelPaint(color);
		    XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();
		    renderer.setDefaultShapesVisible(false);
		    renderer.setSeriesPaint(0, color);
		    renderer.setLegendLine(new Rectangle2D.Double(0,0,15,1));;
		    chart.getXYPlot().setRenderer(no, renderer);
		    // Binds data set no to range axis no, so the index is both the data set slot and the
		    // axis slot.
		    chart.getXYPlot().mapDatasetToRangeAxis(no, no);
		    DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
		    nf.setGroupingUsed(false);
		    nf.setMaximumFractionDigits(2);
		    ((NumberAxis) chart.getXYPlot().getRangeAxis(no)).setNumberFormatOverride(nf);
			}
		else
			{
			chart.getXYPlot().setRangeAxis(no, null);
			}
		
		}
	
	private double roundDown(double value, double step)
		{
		// Gives a multiple of step that, for positive values, lies at least one step plus 0.01
		// below value. For 3.65 with step 0.2: 3.44 / 0.2 = 17.2, truncated to 17, gives 3.4.
		// Magnitudes above half of Double.MAX_VALUE give 0.
		if (Math.abs(value) > Double.MAX_VALUE/2) return 0;
		return (long) ((value - step-0.01) / step) * step;
		}

	private double roundUp(double value, double step)
		{
		// Mirror of roundDown: 3.65 with step 0.2 gives 3.86 / 0.2 = 19.3, truncated to 19, so
		// 3.8. For positive values the result is above value by more than 0.01 and by at most one
		// step plus 0.01. Huge magnitudes give 1.
		if (Math.abs(value) > Double.MAX_VALUE/2) return 1;
		return (long) ((value + step+0.01) / step) * step;
		}

	private void setScale()
		{
		// Each range is guarded by the include flag setup used, since a disabled axis slot is
		// null. Capacity and energy get 3% and 7% headroom: a maximum of 2.0 Ah becomes 2.06,
		// which rounds up to 2.1.
		DataSet ds = Support.dataSet;
		scaleBottom = roundDown(ds.getMinMaxVoltage().min, 0.2);
		scaleTop = roundUp(ds.getMinMaxVoltage().max, 0.2);
		chart.getXYPlot().getRangeAxis(0).setRange(scaleBottom, scaleTop);

		if (includeCapacity) chart.getXYPlot().getRangeAxis(1).setRange(0, roundUp(ds.getMinMaxCapacity().max*1.03, 0.1));
		if (includeEnergy) chart.getXYPlot().getRangeAxis(2).setRange(0, roundUp(ds.getMinMaxEnergy().max*1.07, 0.1));
		if (includeTemperature) chart.getXYPlot().getRangeAxis(3).setRange(roundDown(ds.getMinMaxTemperature().min, 5), roundUp(ds.getMinMaxTemperature().max, 2));
		if (includeAverageCurrent) 
			{
			chart.getXYPlot().getRangeAxis(4).setRange(0, roundUp(ds.getMinMaxCurrent().max, 0.2));
			// Average and raw current share the same 0-to-maximum range, so the average axis is
			// hidden whenever the raw current axis is shown.
			chart.getXYPlot().getRangeAxis(4).setVisible(!includeCurrent);
			}
		if (includeRi) chart.getXYPlot().getRangeAxis(5).setRange(roundDown(minRi, 5), roundUp(maxRi, 5));
		if (includeCurrent) chart.getXYPlot().getRangeAxis(6).setRange(0, roundUp(ds.getMinMaxCurrent().max, 0.2));
		}
	
	private void setupCopyrightAnnotation(int chartHeight)
		{
		copyrightText.setText(chartHeight == 0 ? "" :  Support.copyright);
		double x = chart.getXYPlot().getDomainAxis().getRange().getUpperBound();
		copyrightText.setY((scaleTop - scaleBottom) * 0.99 + scaleBottom);
		copyrightText.setX(x * 0.99);
		}
	
	private void setupAnnotations()
		{
		// 420 pixels is the height used for the on-screen layout.
		setupAnnotations(420);
		}
	private void setupAnnotations(int chartHeight)
		{
		// Writes the time, capacity and energy lines when enabled and not charging, and otherwise
		// blanks all three. Spacing converts 20 pixels to voltage units: a 3.0 to 4.4 V scale at
		// 420 pixels gives 1.4 * 20 / 420 ≈ 0.067 V, so the lines sit 0.067, 0.133 and 0.2 V below
		// the top.
		if (includeTCE && !Support.charging)
			{
			DataSet ds = Support.dataSet;
			double lineHeight = (scaleTop - scaleBottom) * 20 / chartHeight;
			int line = 1;
			double v = 0;
			double x = chart.getXYPlot().getDomainAxis().getRange().getLowerBound();
			String s = "";
			// The time stamp is divided by 1000 before Support.formatTime, so it is taken as
			// milliseconds.
			timeText.setText(" Time: "+Support.formatTime(lastCurrent.getTimeStamp()/1000L));
			timeText.setY(scaleTop - lineHeight * line);
			timeText.setX(x);
			
			if (ds.isCapacityPresent())
				{
				v = ds.getMinMaxCapacity().max;
				// A negative maximum is shown as 0; the same holds for energy below.
				if (v < 0) v = 0;
				s = " Capacity: "+Support.nf3.format(v) + " Ah";
				}
			capacityText.setText(s);
			capacityText.setY(scaleTop - lineHeight * (line+1));
			capacityText.setX(x);

			s = "";
			if (ds.isEnergyPresent())
				{
				v = ds.getMinMaxEnergy().max;
				if (v < 0) v = 0;
				s = " Energy: "+Support.nf3.format(v) + " Wh";
				}
			energyText.setText(s);
			energyText.setY(scaleTop - lineHeight * (line+2));
			energyText.setX(x);
			}
		else
			{
			timeText.setText("");
			capacityText.setText("");
			energyText.setText("");
			}
		}

	private void setupEOCMarker()
		{
		// Removes any earlier marker first, so at most one yellow line exists. When enabled and
		// not charging, it draws a vertical line at lastCurrent's position across the voltage
		// scale.
		if (eocLine != null)
			{
			chart.getXYPlot().removeAnnotation(eocLine);
			eocLine = null;
			}
		if (includeEOC && !Support.charging)
			{
			double x = 0;
			switch (dau)
				{
				case time:
					// Time stamps are milliseconds: 5,400,000 ms gives 5400 s, 90 min, 1.5 h or
					// 0.0625 d.
					switch(tu)
						{
						case seconds:
							x = lastCurrent.getTimeStamp()/1000d;
							break;
						case minutes:
							x = lastCurrent.getTimeStamp()/1000d / 60;
							break;
						case hours:
							x = lastCurrent.getTimeStamp()/1000d / 3600;
							break;
						case days:
							x = lastCurrent.getTimeStamp()/1000d / 3600 / 24;
							break;
						}
					break;
				case capacity:
					x = lastCurrent.getCapacity();
					break;
				case energy:
					x = lastCurrent.getEnergy();
					break;
				// In percent mode, update scales x by lastCurrent's capacity, so that point maps
				// to 100.
				case pct0_100:
					x = 100;
					break;
				case pct100_0:
					x = 100;
					break;
				}
			eocLine = new XYLineAnnotation(x, scaleBottom, x, scaleTop, new BasicStroke(2.0f), Color.YELLOW);
			chart.getXYPlot().addAnnotation(eocLine);
			}
		}

	private void setup()
		{
		// Rebuilds range axes 1 to 6 in the fixed index order that setScale relies on, then
		// refreshes the text annotations and the EOC marker.
		setupAxis(includeCapacity, 1, datasetCapacity, "Capacity", Color.blue);	
		setupAxis(includeEnergy, 2, datasetEnergy, "Energy", new Color(120,120,50));	
		setupAxis(includeTemperature, 3, datasetTemperature, "Temperature", Color.magenta);
		setupAxis(includeAverageCurrent, 4, datasetAverageCurrent, "Average current", new Color(0,156,0));
		setupAxis(includeRi, 5, datasetRi, "IR", new Color(0,50,156));
		setupAxis(includeCurrent, 6, datasetCurrent, "Current", Color.green);
		setupAnnotations();
		setupEOCMarker();
		}
		
	// Rolling average over samples points, x value taken from the middle of the window
	private double[][] calculateAverage(double[][] table, int samples)
		{
		// Empty input gives an empty array. Too few points (at most samples) or a window below 2
		// returns the input array itself.
		if (table.length == 0) return new double[0][0];
		if (table[0].length <= samples || samples < 2) return table;
		// The output has samples fewer points than the input, so 10 points with a window of 4 give
		// 6.
		double[][] result = new double[table.length][table[0].length-samples];
		double average = 0;
		int i, o, i2;
		// Seeds the sum with the first samples y values; i2 then points at the next value to
		// enter.
		for (i = 0, i2 = 0, o = 0; i < samples; i++) average += table[1][i2++];
		for (i = 0; i < table[0].length-samples; i++)
			{
			// Output o averages inputs o to o+samples-1 and takes its x from input o+samples/2.
			// With a window of 4, output 0 averages points 0 to 3 and uses the x of point 2.
			result[0][o] = table[0][i2-samples/2];
			result[1][o] = average/samples;
			// Slides the window one point by adding the value entering and subtracting the one
			// leaving.
			average += table[1][i2] - table[1][i2-samples]; 
			i2++;
			o++;
			}
		return result;
		}
	
	public void update(boolean force)
		{
		// Reloads all series and axis ranges. force redraws unconditionally; otherwise the work is
		// done only while the panel is showing and the data set reports an update.
		DataSet ds = Support.dataSet;
		
		// Notifications stay off while series and axes are replaced, so the chart repaints once at
		// the end of update.
		chart.setNotify(false);

		// tu is refreshed on every call, even when nothing is redrawn.
		tu = ds.getTimeUnit();
		// A change in pulsing or charging state changes which controls are enabled and whether TCE
		// and EOC apply. Axes, annotations and control states are therefore rebuilt, and a redraw
		// is forced.
		if (lastPulsingStatus != Support.dataSet.isCurrentPulsing() || lastCharging != Support.charging)
			{
			lastPulsingStatus = Support.dataSet.isCurrentPulsing();
			lastCharging = Support.charging;
			setup();
			updateControls();
			force = true;
			}
		
		DataSet.Field domainField = DataSet.Field.timeStamp;
		// Refreshed before the redraw check, so the annotations and the EOC marker use the newest
		// point.
		lastCurrent = ds.getLastPoint(0.003);
		if (force || ((chartPanel.isShowing() && ds.isUpdated())))
			{
			// Both percent units take capacity as the x field and rescale it below.
			switch (dau)
				{
				case time:
					domainField = DataSet.Field.timeStamp;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Time");
					break;
				case capacity:
					domainField = DataSet.Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Capacity");
					break;
				case energy:
					domainField = DataSet.Field.energy;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Energy");
					break;
				case pct0_100:
					domainField = DataSet.Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Percent of capacity");
					break;
				case pct100_0:
					domainField = DataSet.Field.capacity;
					chart.getXYPlot().getDomainAxis().setAttributedLabel("Percent of capacity");
					break;
				}
			// Any manual zoom is dropped in favor of auto range on every reload.
			chart.getXYPlot().getDomainAxis().setAutoRange(true);
			try
				{
				setupAnnotations();
				setupEOCMarker();
				
				double[][] volt = ds.getSeries(domainField, DataSet.Field.voltage);
				double[][] current = ds.getSeries(domainField, DataSet.Field.current);
				
				// Rescales x to percent of the last point's capacity: 1.0 Ah with a last capacity
				// of 2.5 Ah gives 1.0 / 0.025 = 40. The current x values are replaced with the
				// same numbers.
				if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0)
					{
					for (int i = 0; i<volt[0].length; i++) 
						{
						volt[0][i] = volt[0][i] / (lastCurrent.getCapacity() / 100);
						current[0][i] = volt[0][i];
						}
					}
					
				if (includeAverageCurrent && current.length > 0 && current[0].length > 0)
					{
					// The window is 1/400 of the point count but never below 30: 20000 points give
					// 50, and 8000 points give 30. With 30 or fewer points, calculateAverage
					// returns the series unaveraged.
					int samples = current[0].length/400;
					if (samples < 30) samples = 30;

					// DefaultXYDataset.addSeries with an existing key replaces that series' data,
					// so each reload overwrites rather than appends.
					datasetAverageCurrent.addSeries("Average current", calculateAverage(current, samples));
					}
				else
					{
					datasetAverageCurrent.removeSeries("Average current");
					}

				// Computes one value per rising step in current, where "on" means above 95% and
				// "off" means below 5% of the maximum current, then smooths the result.
				if (includeRi && current.length > 0 && current[0].length > 50)
					{
					double[][] ri = new double[2][current[0].length];
					int ii = 0;
					double calcRi = 0;
					double onCurrent = ds.getMinMaxCurrent().max * 0.95;
					double offCurrent = ds.getMinMaxCurrent().max * 0.05;
					
					// Scanning starts at index 5 with the state of index 4, so the first samples
					// never count as a step.
					boolean isOn = current[1][4] > onCurrent;
					double miRi = Double.MAX_VALUE;
					double mxRi = Double.MIN_VALUE;
					for (int i = 5; i < current[0].length; i++)
						{
						boolean s = current[1][i] > onCurrent;
						// At a rising step, j is the sample before it, moved one further back if
						// that sample is still above the off level. The value is |ΔV/ΔI| × 1000:
						// 4.10 V at 0 A before and 4.15 V at 1.0 A after give 0.05 / 1.0 × 1000 =
						// 50.
						if (s && s != isOn) //transition to on
							{
							int j = i-1;
							if (current[1][j] > offCurrent) j--;
							double dv = volt[1][j]-volt[1][i];
							double di = current[1][j]-current[1][i];
							calcRi = Math.abs(dv/di) * 1000;
							if (calcRi < miRi) miRi = calcRi;
							if (calcRi > mxRi) mxRi = calcRi;
							ri[0][ii] = current[0][i];
							ri[1][ii++] = calcRi;
							}
						isOn = s;
						}
					// Copies only the ii filled entries, so the unused zeros of the larger buffer
					// are not plotted.
					double[][] rix = new double[2][ii];
					for (int i = 0; i < ii; i++)
						{
						rix[0][i] = ri[0][i];
						rix[1][i] = ri[1][i];
						}
					// With no step found, the extremes stay at Double.MAX_VALUE and
					// Double.MIN_VALUE, which roundDown and roundUp in setScale turn into an axis
					// from 0 to 5.
					minRi = miRi;
					maxRi = mxRi;
					// The smoothing window is a fiftieth of the step count. Below 100 steps it is
					// under 2, and the values are plotted unsmoothed.
					datasetRi.addSeries("IR", calculateAverage(rix, rix[0].length / 50));
					}
				else
					{
					datasetRi.removeSeries("IR");
					}
				
				// The on and off filters run only with more than 30 points.
				if (volt[1].length > 30)
					{
					switch (voltageShow)
						{
						case off:
							{
							// Sample-and-hold: each point takes the voltage of the latest point
							// whose current is under the low limit. The seed v, the first such
							// point from index 5 on, fills the points before any low-current
							// sample; if none is found, the series is left as is.
							double v = 0;
							double lowLimit = ds.getMinMaxCurrent().getRange(0.2);
							boolean found = false;
							for (int i = 5; i < volt[1].length; i++)
								{
								if (current[1][i] < lowLimit)
									{
									v = volt[1][i];
									found = true;
									break;	
									}
								}
							if (found)
								{
								for (int i = 0; i < volt[1].length; i++)
									{
									if (current[1][i] < lowLimit) v = volt[1][i];
									volt[1][i] = v;
									}
								}
							break;
							}
						case on:
							{
							// Same hold as off, but keeping the voltage from points whose current
							// is above the high limit.
							double v = 0;
							double highLimit = ds.getMinMaxCurrent().getRange(0.95);
							boolean found = false;
							for (int i = 5; i < volt[1].length; i++)
								{
								if (current[1][i] > highLimit)
									{
									v = volt[1][i];
									found = true;
									break;	
									}
								}
							if (found)
								{
								for (int i = 0; i < volt[1].length; i++)
									{
									if (current[1][i] > highLimit) v = volt[1][i];
									volt[1][i] = v;
									}
								}
							break;
							}
						case all:
							break;
						}
					}
				
				// The voltage series is always loaded, with any V Off or V On hold already applied
				// to it in place.
				datasetVoltage.addSeries("Voltage", volt);
				if (includeCurrent)
					{
					datasetCurrent.addSeries("Current", current);
					}
				else
					{
					datasetCurrent.removeSeries("Current");
					}
				if (includeCapacity)
					{
					double[][] cap = ds.getSeries(domainField, DataSet.Field.capacity);
					// Capacity, energy and temperature take their percent x values from volt,
					// which relies on every series from getSeries having the same length.
					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0) for (int i = 0; i<volt[0].length; i++) cap[0][i] = volt[0][i];
					datasetCapacity.addSeries("Capacity", cap);
					}
				else
					{
					datasetCapacity.removeSeries("Capacity");
					}
				if (includeEnergy)
					{
					double[][] ene = ds.getSeries(domainField, DataSet.Field.energy);
					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0) for (int i = 0; i<volt[0].length; i++) ene[0][i] = volt[0][i];
					datasetEnergy.addSeries("Energy", ene);
					}
				else
					{
					datasetEnergy.removeSeries("Energy");
					}
				if (includeTemperature)
					{
					double[][] temp = ds.getSeries(domainField, DataSet.Field.temperature);
					if (dau == DomainAxisUnit.pct0_100 || dau == DomainAxisUnit.pct100_0) for (int i = 0; i<volt[0].length; i++) temp[0][i] = volt[0][i];
					datasetTemperature.addSeries("Temperature", temp);
					}
				else
					{
					datasetTemperature.removeSeries("Temperature");
					}
				
				// Axis ranges are set last, after setup has created every enabled axis and all
				// series are loaded.
				setScale();
				}
			catch (Exception e)
				{
				// Any failure while building series is printed and swallowed. Notifications are
				// still turned back on below, so the chart redraws whatever was loaded.
				e.printStackTrace();
				}
			}
		chart.setNotify(true);
		}
	
	public void saveDirect()
		{
		// Brings controls, flags, axes and series up to date with the data set before opening the
		// save dialog, so the image reflects current data even if the panel was not showing.
		updateControls();
		actionPerformed(null);
		setup();
		update(true);
		saveChart();
		}
	
	void updateAll()
		{
		// Same refresh as saveDirect without saving, but it first closes any open popup.
		closePopup();
		updateControls();
		actionPerformed(null);
		setup();
		update(true);
		}

	public void saveChart()
		{
		// Shows a PNG file chooser with the size choices as an accessory. It remembers the chosen
		// size, the custom width and height, and the directory for next time, then writes the
		// rendered chart.
		JPanel savePanel = new JPanel();
		BoxLayout bl = new BoxLayout(savePanel, BoxLayout.PAGE_AXIS);
		savePanel.setLayout(bl);
		ButtonGroup bg = new ButtonGroup();
		// The size selection is reset from lastSaveResolution in the switch below; this first
		// selection matters only for an index outside 0 to 4.
		JRadioButton res1RadioButton = new JRadioButton("500 x 250");	bg.add(res1RadioButton); savePanel.add(res1RadioButton); res1RadioButton.setSelected(true);
		JRadioButton res2RadioButton = new JRadioButton("800 x 400");	bg.add(res2RadioButton); savePanel.add(res2RadioButton);
		JRadioButton res3RadioButton = new JRadioButton("1200 x 700");	bg.add(res3RadioButton); savePanel.add(res3RadioButton);
		JRadioButton res4RadioButton = new JRadioButton("2000 x 1000"); bg.add(res4RadioButton); savePanel.add(res4RadioButton);
		JRadioButton res5RadioButton = new JRadioButton("Custom"); bg.add(res5RadioButton); savePanel.add(res5RadioButton);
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
		
		JPanel p1 = new JPanel(); p1.add(new JLabel("W:")); JTextField wTextField = new JTextField(5); wTextField.setText(""+lastCustomWidth); p1.add(wTextField);
		savePanel.add(p1);
		JPanel p2 = new JPanel(); p2.add(new JLabel("H:")); JTextField hTextField = new JTextField(5); hTextField.setText(""+lastCustomHeight); p2.add(hTextField);
		savePanel.add(p2);
		JFileChooser fc = new JFileChooser();
		if (Support.defaultFilePath != null) fc.setCurrentDirectory(new File(Support.defaultFilePath));
		fc.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
		fc.setAcceptAllFileFilterUsed(false);
		fc.setAccessory(savePanel);
		// The dialog proposes the current data file name, and .png is added on approval when
		// missing.
		fc.setSelectedFile(new File(Support.currentFilename));
		if (fc.showDialog(null, "Save chart") == JFileChooser.APPROVE_OPTION)
			{
			File f = fc.getSelectedFile();
			if (!f.getName().toLowerCase().endsWith(".png")) f = new File(f.getPath()+".png");
			if (f.exists())
				{
				// Any answer other than Yes, including Cancel or closing the dialog, aborts the
				// save.
				if (JOptionPane.showConfirmDialog(null, "File exists, overwrite?", "File exists", JOptionPane.YES_NO_CANCEL_OPTION) != JOptionPane.YES_OPTION) return;
				}
			// The directory is remembered only after the overwrite question is settled.
			Support.defaultFilePath = fc.getCurrentDirectory().getPath();
			int w = 0, h = 0;
			if (res1RadioButton.isSelected())
				{
				w = 500;
				h = 250;
				lastSaveResolution = 0;
				}
			else if (res2RadioButton.isSelected())
				{
				w = 800;
				h = 400;
				lastSaveResolution = 1;
				}
			else if (res3RadioButton.isSelected())
				{
				w = 1200;
				h = 700;
				lastSaveResolution = 2;
				}
			else if (res4RadioButton.isSelected())
				{
				w = 2000;
				h = 1000;
				lastSaveResolution = 3;
				}
			else if (res5RadioButton.isSelected())
				{
				try
					{
					w = Integer.parseInt(wTextField.getText());
					h = Integer.parseInt(hTextField.getText());
					}
				catch (NumberFormatException e)
					{
					}
				// A size that did not parse is still 0 here.
				if (w <= 0 || h <= 0)
					{
					JOptionPane.showMessageDialog(null, "Width and height must be positive whole numbers", "Save chart", JOptionPane.ERROR_MESSAGE);
					return;
					}
				// A custom size is remembered only when both numbers are valid.
				lastSaveResolution = 4;
				lastCustomWidth = w;
				lastCustomHeight = h;
				}
			
			try {
				// Write failures show a dialog; generateImage has already restored the on-screen
				// chart state.
				ImageIO.write(generateImage(w, h), "png", f);
				} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Could not save chart: " + e.getMessage(), "Save chart", JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	
	/**
	 * Entries are matched by name against the combo box text, so renaming one changes what the
	 * combo box shows and matches.
	 */
	private enum DomainAxisUnit
		{
		time, capacity, energy, pct0_100, pct100_0
		}
	
	/**
	 * Voltage display modes applied in update: all points, or values held from low-current (off)
	 * or high-current (on) samples.
	 */
	private enum VoltageShow
		{
		off, all, on
		}
	
	/**
	 * Values passed to ChartPopup.update for the pointer's x. dp is the matched data point; ri and
	 * avgCurrent stay null when their curve is off or no point lies at or to the right of x.
	 */
	public class PointValues
		{
		DataSet.DataPoint dp;
		Double ri = null;
		Double avgCurrent = null;
		}

	}
