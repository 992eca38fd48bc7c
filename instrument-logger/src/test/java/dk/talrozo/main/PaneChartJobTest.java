// Job tests for the Chart tab, the Scales tab and the FFT view through CommandProcessor in
// the running program.
package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.run;
import static dk.talrozo.main.ProgramStart.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PaneChartJobTest {
	static File dir;

	/**
	 * Starts the program on an empty configuration and loads a table with a 5 Hz sine and a ramp,
	 * 10 samples a second for 20 s.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		dir = ProgramStart.start("chartjob");
		StringBuilder sb = new StringBuilder("index\ttime\tgen.sine\tgen.ramp\n");
		for (int i = 0; i < 200; i++)
			sb.append(i).append('\t').append(i * 0.1).append('\t').append(Math.sin(2 * Math.PI * 0.5 * i * 0.1)).append('\t').append(i * 0.05).append('\n');
		Files.write(new File(dir, "gen.csv").toPath(), sb.toString().getBytes("UTF-8"));
		run("#loadTable gen.csv");
		assertEquals(200, Support.dataBase.rows());
	}

	static XYPlot chartPlot() {
		JTabbedPane tabs = ProgramRun.tabs();
		Component tab = tabs.getComponentAt(tabs.indexOfTab(Support.paneChart.getTitle()));
		return find(tab, ChartPanel.class).get(0).getChart().getXYPlot();
	}

	static boolean hasColor(BufferedImage image, Color c) {
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff))
					return true;
		return false;
	}

	/**
	 * Two curves chosen by script are drawn in the curve colors and saved as PNG.
	 */
	@Test
	void chartCurvesAndSaveChart() throws Exception {
		run("#ChartCurves gen.sine gen.ramp");
		run("#ChartX time");
		run("#SaveChart curves.png 800 400");
		assertEquals(Arrays.asList("gen.sine", "gen.ramp"), Support.paneChart.checkedColumns);
		BufferedImage image = ImageIO.read(new File(dir, "curves.png"));
		assertEquals(800, image.getWidth());
		assertEquals(400, image.getHeight());
		assertTrue(hasColor(image, Support.chartLineColor[0]));
		assertTrue(hasColor(image, Support.chartLineColor[1]));
	}

	/**
	 * #Scale shows on the Scales tab and is the axis the chart draws.
	 */
	@Test
	void scaleShowsOnScalesTabAndChartAxis() throws Exception {
		run("#Scale gen.sine 2 0 0 0 -5 5");
		TableModel model = Support.chartScales.getTableDataModel();
		int row = -1;
		for (int i = 0; i < model.getRowCount(); i++)
			if (model.getValueAt(i, 0).equals("gen.sine"))
				row = i;
		assertTrue(row >= 0);
		assertEquals(Boolean.FALSE, model.getValueAt(row, 4));
		assertEquals("-5", model.getValueAt(row, 8));
		assertEquals("5", model.getValueAt(row, 9));

		run("#ChartCurves gen.sine");
		List<XYPlot> plot = new ArrayList<XYPlot>();
		SwingUtilities.invokeAndWait(() -> plot.add(chartPlot()));
		assertEquals(-5, plot.get(0).getRangeAxis(0).getLowerBound(), 1e-9);
		assertEquals(5, plot.get(0).getRangeAxis(0).getUpperBound(), 1e-9);
	}

	/**
	 * The FFT view of the 0.5 Hz sine column peaks at 0.5 Hz, on the default log frequency
	 * axis.
	 */
	@Test
	void fftViewOfSineColumn() throws Exception {
		run("#FFTView gen.sine");
		double peak = 0;
		for (int i = 0; i < 100 && peak == 0; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (!(w instanceof PopupFFTView) || !w.isShowing())
					continue;
				XYDataset ds = find(w, ChartPanel.class).get(0).getChart().getXYPlot().getDataset();
				double max = -1;
				for (int j = 1; ds.getSeriesCount() > 0 && j < ds.getItemCount(0); j++)
					if (ds.getYValue(0, j) > max) {
						max = ds.getYValue(0, j);
						peak = ds.getXValue(0, j);
					}
			}
		}
		assertEquals(0.5, peak, 0.05);
		assertEquals("logHz", PopupFFTView.generateScript().get(1).split(" ")[5]);
		PopupFFTView.closeAll();
	}

	/**
	 * The chart layout script from the Layout window sets the chart title again.
	 */
	@Test
	void chartLayoutScriptRestoresTitle() throws Exception {
		run("#ChartTitle Gen run");
		ProgramRun.click(ProgramRun.selectTab(Support.paneChart.getTitle()), "Layout");
		ProgramRun.selectTab(Support.paneCommand.getTitle());
		List<String> script = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> script.addAll(PopupChartLayout.generateScript()));
		SwingUtilities.invokeAndWait(() -> PopupChartLayout.closeAll());
		run("#ChartTitle");
		for (String s : script)
			if (s.startsWith("#ChartTitle"))
				run(s);
		assertEquals("Gen run", Support.chartTitle);
		run("#ChartTitle");
	}
}
