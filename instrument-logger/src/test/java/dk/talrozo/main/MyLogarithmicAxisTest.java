/*
 * Checks that the log axis copes with a series holding zero and a negative value. Auto range keeps
 * to the positive values, a full chart draw completes, zero maps to the same screen position as
 * the lower bound, and a fixed range starting at zero is moved above zero.
 */
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.xy.DefaultXYDataset;
import org.junit.jupiter.api.Test;

class MyLogarithmicAxisTest {

	@Test
	void zeroAndNegativeValuesAreAccepted() {
		DefaultXYDataset ds = new DefaultXYDataset();
		// X runs 1 to 4 while Y holds 0, -1, 10 and 100, so only 10 and 100 are positive.
		ds.addSeries("s", new double[][] { { 1, 2, 3, 4 }, { 0, -1, 10, 100 } });
		MyLogarithmicAxis axis = new MyLogarithmicAxis("y");
		XYPlot plot = new XYPlot(ds, new NumberAxis("x"), axis, new XYLineAndShapeRenderer());

		// Auto range looks at the positive values only.
		assertTrue(axis.getLowerBound() > 0 && axis.getLowerBound() <= 10, "lower " + axis.getLowerBound());
		assertTrue(axis.getUpperBound() >= 100);
		// Drawing into a 400 by 300 image runs the whole render path over the zero and negative
		// points; any exception fails the test.
		new JFreeChart(plot).draw(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics(), new Rectangle(400, 300));

		// Zero and below are drawn at the lower edge.
		Rectangle2D area = new Rectangle(0, 0, 400, 300);
		assertEquals(axis.valueToJava2D(axis.getLowerBound(), area, RectangleEdge.LEFT), axis.valueToJava2D(0, area, RectangleEdge.LEFT), 1e-9);

		// A fixed range starting at zero starts above zero instead.
		axis.setRange(0, 50);
		assertTrue(axis.getLowerBound() > 0);
		assertEquals(50, axis.getUpperBound(), 1e-9);
	}
}
