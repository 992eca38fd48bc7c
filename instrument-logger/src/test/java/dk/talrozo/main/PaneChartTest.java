/*
 * Tests the Chart and Scales tabs without starting the full program. setUp points the config and
 * data paths at a temporary folder, fills the shared database with 200 rows and builds both panes
 * on the Swing event thread. All tests share that state: each drives a pane through invokeAndWait,
 * then reads back the chart's XYPlot, its check boxes or its text fields.
 */
package dk.talrozo.main;

import static dk.talrozo.main.ProgramStart.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.database.DataRow;

import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Chart and Scales tabs on a small table: sine in volts and a two-bit digital column.
 */
class PaneChartTest {
	/**
	 * Set once in setUp and shared by every test, so one test's curve selection or scale edit is
	 * still in place for the tests after it.
	 */
	static PaneChart chart;
	static PaneScales scales;
	static Container chartPanel;
	static Container scalesPanel;

	@BeforeAll
	static void setUp() throws Exception {
		String dir = Files.createTempDirectory("panechart").toString();
		Support.setConfigPath(dir);
		Support.setDataPath(dir);
		Support.initSupport();
		// Filling the database and building the panes happen in one invokeAndWait, so every test
		// starts with the whole setup finished.
		SwingUtilities.invokeAndWait(() -> {
			Support.dataBase.clear();
			addColumn("index", "", ValueFormat.formatInt);
			addColumn("time", "s", ValueFormat.formatTime);
			addColumn("gen.sine", "V", ValueFormat.formatD3);
			// The names "a b" make the chart offer one curve per bit, "port a" and "port b", as
			// digitalColumnIsSplitIntoBitCurves checks.
			addColumn("port", "", new ValueFormat.ValueFormatterDigital("a b"));
			for (int i = 0; i < 200; i++) {
				DataRow r = Support.dataBase.getNewRow();
				r.setValue(0, i);
				r.setValue(1, i * 0.1);
				// The phase steps by 2π·0.1 per row, so one sine period spans 10 rows, or 1 s of
				// time.
				r.setValue(2, Math.sin(2 * Math.PI * i * 0.1));
				// i % 4 cycles through 0, 1, 2, 3, so both bits of the digital column are set and
				// cleared in turn.
				r.setValue(3, i % 4);
				Support.dataBase.addRow(r);
			}
			chart = new PaneChart();
			Support.paneChart = chart;
			chartPanel = chart.getPanel();
			scales = new PaneScales();
			Support.paneScales = scales;
			scalesPanel = scales.getPanel();
			chart.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
		});
	}

	/**
	 * Columns get their index from the order of these calls, which is the index setValue uses in
	 * setUp.
	 */
	static void addColumn(String name, String unit, ValueFormat.ValueFormatter f) {
		Support.dataBase.header().addHeader(name);
		Support.dataBase.format().addFormat(new ValueFormat(name, unit, f));
	}

	static XYPlot plot() {
		return find(chartPanel, ChartPanel.class).get(0).getChart().getXYPlot();
	}

	@Test
	void sampleRangeErrorsTurnFieldsRed() throws Exception {
		List<JTextField> fields = find(chartPanel, JTextField.class);
		// "xyz" is not a number, so only the first field turns to the error color; clearing both
		// fields brings the normal color back.
		SwingUtilities.invokeAndWait(() -> chart.setSamples("xyz", ""));
		assertEquals(Support.colorScheme.errorBackground, fields.get(0).getBackground());
		assertEquals(Support.colorScheme.textBackground, fields.get(1).getBackground());
		SwingUtilities.invokeAndWait(() -> chart.setSamples("", ""));
		assertEquals(Support.colorScheme.textBackground, fields.get(0).getBackground());
	}

	@Test
	void scalesTabEditSetsChartAxis() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			ChartScales.ChartScale cs = Support.chartScales.getScale("gen.sine");
			cs.setAuto(false);
			cs.setMin(-5);
			cs.setMax(5);
			chart.selectCurves(Arrays.asList("gen.sine"));
		});
		// An edit of the maximum on the Scales tab changes the axis.
		TableModel model = find(scalesPanel, JTable.class).get(0).getModel();
		int row = -1;
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.getValueAt(i, 0).equals("gen.sine"))
				row = i;
		final int r = row;
		SwingUtilities.invokeAndWait(() -> {
			// Column 9 of the Scales table holds the maximum; chart.update() must run after the
			// edit for the axis to show 12.
			model.setValueAt("12", r, 9);
			chart.update();
		});
		assertEquals(12, plot().getRangeAxis(0).getUpperBound(), 1e-9);
	}

	@Test
	void digitalColumnIsSplitIntoBitCurves() throws Exception {
		List<String> boxes = new ArrayList<String>();
		for (JCheckBox cb : find(chartPanel, JCheckBox.class))
			boxes.add(cb.getText());
		assertTrue(boxes.containsAll(Arrays.asList("gen.sine", "port a", "port b")), boxes.toString());

		SwingUtilities.invokeAndWait(() -> chart.selectCurves(Arrays.asList("port b")));
		assertEquals(Arrays.asList("port b"), chart.checkedColumns);
		// Rows hold 0, 1, 2, 3, ... so bit b is set in rows 2 and 3 of every four.
		XYPlot plot = plot();
		assertEquals("port b", plot.getDataset(0).getSeriesKey(0));
		// For example, row 2 holds 2 % 4 = 2, so bit b is 1.0, while row 5 holds 1, so bit b is
		// 0.0.
		for (int i = 0; i < 8; i++)
			assertEquals((i % 4) >= 2 ? 1.0 : 0.0, plot.getDataset(0).getYValue(0, i), 0.0);
	}
}
