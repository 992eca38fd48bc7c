package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.util.StringUtil;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class FFTChartTest {

	/**
	 * A 5 Hz sine, 1000 samples over 10 s, on the default log frequency axis that also gets the
	 * 0 Hz bin.
	 */
	@Test
	void sineColumnPeaksAtItsFrequency() throws Exception {
		double[] data = new double[1000];
		for (int i = 0; i < data.length; i++)
			data[i] = Math.sin(2 * Math.PI * 5 * i / 100.0);
		List<FFTChart> holder = new ArrayList<FFTChart>();
		SwingUtilities.invokeAndWait(() -> holder.add(new FFTChart()));
		FFTChart fft = holder.get(0);
		assertEquals(FFTChart.FreqFormat.logHz, fft.getFreqFormat());
		fft.refresh(10.0, data);

		List<String> peaks = new ArrayList<String>();
		for (int i = 0; i < 100 && peaks.size() < 2; i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
				peaks.clear();
				peaks.addAll(fft.listPeaks());
			});
		}
		assertTrue(peaks.size() >= 2, peaks.toString());
		double f = StringUtil.parseDoubleEE(peaks.get(1).split("\t")[0]);
		assertEquals(5.0, f, 0.2);

		SwingUtilities.invokeAndWait(() -> fft.getPanel().getChart().draw(
				new BufferedImage(800, 400, BufferedImage.TYPE_INT_RGB).createGraphics(), new Rectangle(800, 400)));
		fft.destroy();
	}
}
