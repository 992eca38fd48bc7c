/*
 * Runs the whole charger program end to end, with a Python simulator serving its serial link.
 * Main.main starts the program with command-line options, and the tests then work the Swing window
 * as a user would, checking both the GUI and the shared static state in Support. The tests depend
 * on running in @Order sequence: the charge in order 3 fills the data set and CSV file that the
 * table, load and chart tests read back. All tests share the static sim, dir and tabs, which start
 * creates once and stop releases.
 */
package dk.talrozo.main;

import static dk.talrozo.main.GuiSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import dk.talrozo.main.Support.ChargeMode;

/** The running program, started with its options against the charger simulator
 * 
 *
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChargerProgramTest {

	/**
	 * Simulator process, created before the program starts and closed last in stop.
	 */
	static ChargerSim sim;
	/**
	 * Temporary directory for the program's CSV output, the simulator's config file and the chart
	 * images saved by the tests.
	 */
	static Path dir;
	/**
	 * Tabbed pane of the main window; the tests use index 0 as the config tab, 1 as charge, 2 as
	 * table and 3 as setup.
	 */
	static JTabbedPane tabs;
	/**
	 * Name the tests expect for the CSV file and for currentFilename, made from the name, mode,
	 * current, voltage and minCurrent options given to Main.main below.
	 */
	static final String NAME = "Charge-cell1-CCCV-0.1-4.1-0.05";

	@BeforeAll
	static void start() throws Exception {
		dir = Files.createTempDirectory("charger");
		// A small lithium cell at 50 times real time charges in some seconds.
		sim = new ChargerSim("--link", "/dev/ttyUSB5", "--cell", "LiIon", "--capacity", "0.02", "--soc", "0.5",
				"--speed", "50", "--config", dir + "/sim.json");
		// Each option is checked by a later test: mode, current and voltage in order 1; "start"
		// through the charge in order 3, where finalTime shows as a last sample with zero current;
		// bgcolor, chartcolor and chart=IT in order 7.
		Main.main(new String[] {"name=cell1", "path=" + dir, "mode=CCCV", "current=0.1", "voltage=4.1",
				"minCurrent=0.05", "finalTime=3", "chart=IT", "bgcolor=0x102030", "chartcolor=200,220,240",
				"copyright=Test", "start", "log"});
		// The title is matched only by its prefix because its rest changes with the connection
		// (order 2 waits for "open to device #1"); the lambda also stores the pane in tabs, so the
		// wait ends only once the window has its tabs.
		waitFor("main window", 10000, () -> {
			Frame f = frame("Charger - ");
			return f != null && (tabs = find(f, JTabbedPane.class, t -> true)) != null;
		});
	}

	/**
	 * The program's logger and serial port are shut first, then the simulator process that serves
	 * the port.
	 */
	@AfterAll
	static void stop() {
		Support.loggerThread.stopCharge();
		Support.serialInterface.close();
		sim.close();
	}

	/**
	 * The selection runs on the event thread and is waited for, so the pane is showing before the
	 * caller searches it; pane gets the same panel without changing the selection.
	 */
	static JPanel tab(int i) throws Exception {
		edt(() -> tabs.setSelectedIndex(i));
		return (JPanel)tabs.getComponentAt(i);
	}

	/** A pane without selecting its tab */
	static JPanel pane(int i) {
		return (JPanel)tabs.getComponentAt(i);
	}

	/**
	 * invokeAndWait returns only after the button's listeners have run, so the caller's next check
	 * sees whatever they did directly.
	 */
	static void click(Container root, String text) throws Exception {
		JButton b = button(root, JButton.class, text);
		edt(b::doClick);
	}

	/** Approves the file dialog that the button opens (it is modal, so it is clicked later) */
	static void chooseFiles(Container root, String text, File... files) throws Exception {
		JButton b = button(root, JButton.class, text);
		// invokeLater because a modal dialog blocks doClick until the dialog closes; invokeAndWait
		// here would never return before approve could answer the dialog.
		SwingUtilities.invokeLater(b::doClick);
		approve(files);
	}

	/**
	 * Polls for a showing JFileChooser, gives it all the files when it allows multiple selection
	 * and otherwise only the first, approves it, and waits until it is hidden. The final empty edt
	 * call lets the event thread finish the work the approval started before the caller checks its
	 * results.
	 */
	static void approve(File... files) throws Exception {
		waitFor("file dialog", 10000, () -> inWindows(JFileChooser.class) != null);
		JFileChooser fc = inWindows(JFileChooser.class);
		edt(() -> {
			if (fc.isMultiSelectionEnabled())
				fc.setSelectedFiles(files);
			else
				fc.setSelectedFile(files[0]);
			fc.approveSelection();
		});
		waitFor("file dialog to close", 10000, () -> !fc.isShowing());
		edt(() -> { });
	}

	static JFreeChart chart() {
		return find(pane(1), ChartPanel.class, p -> true).getChart();
	}

	/** Points in the voltage curve, read without showing the chart */
	static int chartPoints() throws Exception {
		JFreeChart c = chart();
		// Series 0 of dataset 0 is the voltage curve; its item count is read on the event thread.
		return onEdt(() -> c.getXYPlot().getDataset(0).getItemCount(0));
	}

	static JTable table() {
		return find(pane(2), JTable.class, t -> true);
	}

	@Test
	@Order(1)
	void optionsReachThePanes() throws Exception {
		// The mode box is told apart from other combo boxes by having one item per ChargeMode
		// value; "100m" is the current option 0.1 shown with a milli prefix.
		JPanel charge = tab(1);
		// mode= is the mode of the charge tab (and of the charge started below).
		JComboBox<?> mode = find(charge, JComboBox.class, c -> c.getItemCount() == ChargeMode.values().length);
		assertEquals("CCCV", mode.getSelectedItem());
		assertEquals(ChargeMode.CCCV, Support.chargeParams.mode);
		assertEquals("100m", fieldAfter(charge, "Current").getText());
		assertEquals("4.1", fieldAfter(charge, "Voltage").getText());
		JPanel config = tab(0);
		assertEquals("cell1", fieldAfter(config, "Battery name").getText());
		assertTrue(find(config, JCheckBox.class, c -> true).isSelected());
	}

	@Test
	@Order(2)
	void connectsToTheCharger() throws Exception {
		waitFor("connection", 30000, () -> Support.serialInterface.isOpen());
		// The charger found must report id 1, and that id then appears in the window title.
		assertEquals(1, Support.serialInterface.getPort().getId());
		waitFor("title", 5000, () -> frame("Charger - open to device #1") != null);
	}

	@Test
	@Order(3)
	void chargesToTheModeEndAndLogsCsv() throws Exception {
		waitFor("charge start", 15000, () -> Support.charging);
		// The simulator runs at 50 times real time, and 120 s is allowed for it to charge to the
		// mode's end; a lastTermination of "Current" means the CCCV charge stopped on its minimum
		// current.
		waitFor("charge end", 120000, () -> !Support.charging);
		waitFor("termination", 5000, () -> "Current".equals(Support.lastTermination));
		DataSet ds = Support.dataSet;
		assertTrue(ds.size() > 100, "samples " + ds.size());
		// The final time logs on with the current off.
		assertEquals(0.0, ds.getLast().getCurrent());
		// The CV phase holds the voltage at the 4.1 V option, so that is the highest voltage
		// logged, within 0.01.
		assertEquals(4.1, ds.getMinMaxVoltage().max, 0.01);
		Path csv = dir.resolve(NAME + ".csv");
		// The CSV holds a header line plus one line per sample; the exists check comes first, so
		// lines never reads a missing file.
		waitFor("csv file", 5000, () -> csv.toFile().exists() && lines(csv).size() == ds.size() + 1);
		assertTrue(lines(csv).get(0).startsWith("index,localTime,timeStamp,voltage,current"));
		// chartPoints0 gives -1 on any error, so the wait simply polls again.
		waitFor("chart", 5000, () -> chartPoints0() == ds.size());
		tab(1);
	}

	/**
	 * Form of chartPoints for waitFor's BooleanSupplier, which cannot throw checked exceptions; -1
	 * never matches a size.
	 */
	private static int chartPoints0() {
		try {
			return chartPoints();
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Turns checked read errors into RuntimeException, so that lambdas can call it.
	 */
	private static List<String> lines(Path p) {
		try {
			return Files.readAllLines(p, StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	@Order(4)
	void tableShowsTheLoggedRows() throws Exception {
		tab(2);
		JTable table = table();
		DataSet ds = Support.dataSet;
		waitFor("table rows", 5000, () -> table.getRowCount() == ds.size());
		int last = ds.size() - 1;
		// Column 0 is the row index as text, column 1 the sample's formatted time, and column 2
		// the voltage formatted with nf3.
		assertEquals(Integer.toString(last), onEdt(() -> table.getValueAt(last, 0)));
		assertEquals(ds.get(last).getFormattedTime(), onEdt(() -> table.getValueAt(last, 1)));
		assertEquals(Support.nf3.format(ds.get(0).getVoltage()), onEdt(() -> table.getValueAt(0, 2)));
	}

	@Test
	@Order(5)
	void setupReadsAndWritesSettingsAndCalibrates() throws Exception {
		JPanel setup = tab(3);
		JTextField id = fieldAfter(setup, "Charger ID number");
		JTextField maxTemp = fieldAfter(setup, "Maximum battery temperature");
		JTextArea cal = find(setup, JTextArea.class, t -> true);
		// Fields fill in once the settings are read from the charger; 45.0 is the simulator's
		// reported maximum temperature.
		waitFor("settings", 5000, () -> "45.0".equals(maxTemp.getText()));
		assertEquals("1", id.getText());
		assertTrue(cal.getText().startsWith("i1 0.1000 0.1000\ni2 1.0000 1.0000\n"), cal.getText());

		// Update writes the fields as they stand and shows what the charger then reports.
		edt(() -> maxTemp.setText("50"));
		click(setup, "Update");
		// "50" comes back as "50.0", showing that the field was refilled from the charger's report
		// after the write.
		assertEquals("50.0", maxTemp.getText());
		assertEquals("1", id.getText());

		// The button brings up item i1 with its value 0.1000; the new value is committed by an
		// action event on the field and then "Enter value", after which the i1 line lists 0.1000
		// and 0.0971.
		click(setup, "Low current (I1)");
		JTextField value = fieldAfter(setup, "Item: i1");
		assertEquals("0.1000", value.getText());
		edt(() -> {
			value.setText("0.0971");
			value.postActionEvent();
		});
		click(setup, "Enter value");
		assertTrue(cal.getText().startsWith("i1 0.1000 0.0971\n"), cal.getText());
		click(setup, "End calibration");
		click(setup, "SaveConfig");
		File saved = dir.resolve("sim.json").toFile();
		// The simulator writes its config file into dir; the wait ends when the file holds the new
		// calibration value, and the first line must also hold the maxTemp of 50.
		waitFor("saved settings", 5000, () -> saved.exists() && lines(saved.toPath()).toString().contains("0.0971"));
		assertTrue(lines(saved.toPath()).get(0).contains("\"maxTemp\": 50.0"));
	}

	@Test
	@Order(6)
	void loadsCsvFilesIntoTheChartAndClears() throws Exception {
		Path csv = dir.resolve(NAME + ".csv");
		// The row count is the CSV's lines minus its header.
		int rows = lines(csv).size() - 1;
		JPanel config = tab(0);
		click(config, "Clear data");
		assertEquals(0, Support.dataSet.size());
		assertEquals(0, chartPoints());
		assertEquals(0, table().getRowCount());

		// Loading one file fills the data set, the chart and the table with its rows and sets
		// currentFilename to the file name without ".csv".
		chooseFiles(config, "Load CSV", csv.toFile());
		assertEquals(rows, Support.dataSet.size());
		assertEquals(NAME, Support.currentFilename);
		assertEquals(rows, chartPoints());
		assertEquals(rows, table().getRowCount());

		// Several files: each is loaded and its chart saved.
		Path copy = dir.resolve("copy.csv");
		Files.copy(csv, copy);
		chooseFiles(config, "Load CSV", csv.toFile(), copy.toFile());
		File png1 = dir.resolve("first.png").toFile();
		File png2 = dir.resolve("second.png").toFile();
		// With two files, a save dialog follows for the chart of each one, first for the original
		// and then for the copy; the batch has ended when currentFilename is "copy".
		approve(png1);
		approve(png2);
		waitFor("batch end", 5000, () -> "copy".equals(Support.currentFilename));
		assertEquals(800, ImageIO.read(png1).getWidth());
		assertEquals(400, ImageIO.read(png2).getHeight());
	}

	@Test
	@Order(7)
	void chartSavesCopiesShowsValuesInItsColours() throws Exception {
		JPanel charge = tab(1);
		JFreeChart chart = chart();
		// bgcolor=0x102030 sets the chart background and chartcolor=200,220,240 the plot
		// background.
		assertEquals(new Color(0x10, 0x20, 0x30), chart.getBackgroundPaint());
		assertEquals(new Color(200, 220, 240), chart.getPlot().getBackgroundPaint());
		// chart=IT: current and temperature curves, no TCE text.
		assertTrue(button(charge, JCheckBox.class, "Current").isSelected());
		assertTrue(button(charge, JCheckBox.class, "Temperature").isSelected());
		assertFalse(button(charge, JCheckBox.class, "TCE text").isSelected());

		File png = dir.resolve("chart.png").toFile();
		chooseFiles(charge, "Save chart", png);
		BufferedImage image = ImageIO.read(png);
		assertEquals(800, image.getWidth());

		ChartPanel cp = find(charge, ChartPanel.class, p -> true);
		// This popup menu item copies a 500 x 250 image to the system clipboard, which is read
		// back to check its width.
		JMenuItem copy = find(cp.getPopupMenu(), JMenuItem.class, m -> m.getText().equals("Copy 500 x 250"));
		edt(copy::doClick);
		Image clip = (Image)Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(500, clip.getWidth(null));

		// A click on the chart opens the values popup.
		edt(() -> {
			Rectangle2D area = cp.getScreenDataArea();
			// A MOUSE_CLICKED event at the centre of the data area is dispatched directly, with no
			// press or release events before it.
			cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					(int)area.getCenterX(), (int)area.getCenterY(), 1, false, MouseEvent.BUTTON1));
		});
		waitFor("values popup", 5000, () -> frame("Values") != null);
		Frame values = frame("Values");
		// The popup is expected to show a °C unit label and a value with three decimals.
		assertNotNull(find(values, JLabel.class, l -> l.getText().equals("\u00b0C")));
		assertNotNull(find(values, JLabel.class, l -> l.getText().matches("\\d\\.\\d{3}")));
		click(values, "Close");
	}

	@Test
	@Order(8)
	void stopEndsACharge() throws Exception {
		JPanel charge = tab(1);
		JComboBox<?> mode = find(charge, JComboBox.class, c -> c.getItemCount() == ChargeMode.values().length);
		// Time mode is chosen so that the charge started here is ended by Stop.
		edt(() -> mode.setSelectedItem("Time"));
		click(charge, "Start");
		waitFor("charge start", 5000, () -> Support.charging && Support.dataSet.size() > 0);
		click(charge, "Stop");
		// charging must be false as soon as the Stop click returns, while lastTermination is
		// polled because it may be set later.
		assertFalse(Support.charging);
		waitFor("termination", 5000, () -> "Stopped".equals(Support.lastTermination));
	}

	@Test
	@Order(9)
	void chartsTheIrOfACurrentPulsedEveryOtherSample() throws Exception {
		// The current goes off and on every other sample, 0.1 V lower while off: an off-to-on edge
		// every two samples, each giving 0.1 V / 1 A = 100 mOhm.
		StringBuilder sb = new StringBuilder("index,timeStamp,voltage,current\n");
		// Even indexes are 3.90 V at 0 A and odd ones 4.00 V at 1 A, so 400 rows hold about 200
		// off-to-on edges.
		for (int i = 0; i < 400; i++)
			sb.append(i + "," + i + "," + (i % 2 == 0 ? "3.90,0.000" : "4.00,1.000") + "\n");
		Path csv = dir.resolve("pulsed.csv");
		Files.write(csv, sb.toString().getBytes(StandardCharsets.UTF_8));
		chooseFiles(tab(0), "Load CSV", csv.toFile());
		assertTrue(Support.dataSet.isCurrentPulsing());

		JPanel charge = tab(1);
		// The IR checkbox turns on the IR curve, which the checks below expect in dataset 5, with
		// one series of more than 100 points.
		edt(button(charge, JCheckBox.class, "IR")::doClick);
		JFreeChart chart = chart();
		assertEquals(400, chartPoints());
		assertEquals(1, onEdt(() -> chart.getXYPlot().getDataset(5).getSeriesCount()));
		assertTrue(onEdt(() -> chart.getXYPlot().getDataset(5).getItemCount(0)) > 100);
		assertEquals(100.0, onEdt(() -> chart.getXYPlot().getDataset(5).getYValue(0, 0)), 0.01);
	}
}
