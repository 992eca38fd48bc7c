/*
 * Turns a list of user-defined overlays (lines, boxes, circles, arrows, text, value pointers,
 * polylines, polygons and smoothed curves) into JFreeChart annotations on an XYPlot, builds a
 * Swing edit panel for each kind, and writes each one back as a "#ChartAnnotate" script line.
 * ChartAnnotations.addToChart clears the plot and calls Anno.addToChart on every entry in list
 * order. Anno.addToChart works out a linear y mapping (ys, y00) and a resolved color before it
 * calls the subclass get(), so get() must never run before that setup. Every edit-panel listener
 * writes straight into the annotation's fields and then calls valueChanged(), which has
 * Support.paneChart rebuild all annotations. The shared helpers getStroke, getAnchor, anchorText
 * and SmoothCurve turn style strings, anchor codes and point arrays into Java2D and JFreeChart
 * objects.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.util.StringUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYLineAnnotation;
import org.jfree.chart.annotations.XYPointerAnnotation;
import org.jfree.chart.annotations.XYShapeAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.statistics.HistogramDataset;
import org.jfree.data.statistics.HistogramType;

public class ChartAnnotations {
	/**
	 * Pixel size of the color swatch icons that generateColorIcon draws for the color and
	 * background buttons.
	 */
	static final private int ColorPatchWidth = 25;
	static final private int ColorPatchHeight = 15;

	/**
	 * Pointer arrow with optional text. It points at (x, y) and has its tail and label placed at
	 * `angle` degrees from that point.
	 */
	public static class AnnoArrow extends AnnoSizeBackground {
		/**
		 * Degrees. Going by the tooltip, 0 points right, positive values turn downward and
		 * negative values turn upward. get() converts it to radians.
		 */
		double angle = 0;

		public AnnoArrow() {
		}

		/**
		 * The superclass clamps sz to 1..4 so that it always matches an entry in the four-item
		 * size combo.
		 */
		public AnnoArrow(String axis, String msg, double x, double y,
				double angle, Color color, int sz, Color background) {
			super(axis, color, x, y, msg, sz, background);
			this.angle = angle;
		}

		@Override
		public JPanel getEditPanel() {
			// The base panels fill grid rows 0 to 3 (axis/color, size/background, position, text),
			// so the angle row goes in row 4.
			JPanel panel = getEditPanel(true, true);

			final JTextField aTextField = new FontAdjust.FontTextField(6);
			aTextField
					.setToolTipText("Select rotation of arrow: 0=Right, +=Down, -=Up");
			aTextField.setText(StringUtil.formatDoubleEE(angle, false));
			aTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The text is parsed both on Enter and on focus loss, so a value typed and
					// then tabbed away from still reaches the chart.
					angle = StringUtil.parseDoubleEE(aTextField.getText());
					valueChanged();
				}
			});
			aTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					angle = StringUtil.parseDoubleEE(aTextField.getText());
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel("Angle:"), c);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 4;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(aTextField, c);

			return panel;
		}

		@Override
		public String name() {
			return "Arrow";
		}

		@Override
		protected XYAnnotation get() {
			// The (float) cast binds to `angle` only, and the division then runs in double. For
			// example, 90 degrees becomes 90/180*PI = PI/2. The y value goes through the ys/y00
			// mapping that addToChart set up.
			final XYPointerAnnotation a = new XYPointerAnnotation(getMessage(),
					x, y * ys + y00, (float) angle / 180.0
							* Math.PI);
			a.setArrowPaint(getColor());
			a.setPaint(getColor());
			// The stroke grows with the text size. sz 1 gives 1.5 and sz 4 gives 3.0, and the same
			// stroke is used for the arrow and the label outline.
			final Stroke stroke = new BasicStroke((float) (sz / 2.0 + 1));
			a.setArrowStroke(stroke);
			a.setOutlineStroke(stroke);
			// Base radius and head width both grow with sz. For example, sz 2 gives a radius of 25
			// and an arrow width of 8.
			a.setBaseRadius(5 * sz + 15);
			a.setArrowWidth(2 * sz + 4);
			// Java's % keeps the sign, so -30 % 360 = -30, whose absolute value 30 is below 45,
			// which gives CENTER_LEFT. 180 fails the first test and passes the second (0), which
			// gives CENTER_RIGHT. 90 gives TOP_CENTER. -90 fails all three tests and falls through
			// to BOTTOM_CENTER. The third test uses the unreduced angle, so only 45..135 selects
			// TOP_CENTER.
			if (Math.abs(angle % 360) < 45) {
				a.setTextAnchor(TextAnchor.CENTER_LEFT);
			} else if (Math.abs((angle - 180) % 360) < 45) {
				a.setTextAnchor(TextAnchor.CENTER_RIGHT);
			} else if (angle >= 45 && angle <= 135) {
				a.setTextAnchor(TextAnchor.TOP_CENTER);
			} else {
				a.setTextAnchor(TextAnchor.BOTTOM_CENTER);
			}
			a.setFont(FontAdjust.fontSizes.getChartFont(sz));
			// A background fill is set only when one was chosen. Otherwise the label is drawn
			// without a box.
			if (background != null) {
				a.setBackgroundPaint(background);
			}
			return a;
		}

		@Override
		public String generateScript() {
			// NAME AXIS XY ANGLE COLOR SIZE BACKGROUND
			return scriptPrefix() + scriptMessage() + scriptXY() + " "
					+ StringUtil.formatDoubleEE(angle, false) + scriptColor()
					+ scriptSizeBackground();
		}
	}

	/**
	 * Rectangle with its corner at (x1, y1). x2 and y2 act as width and height, which is why the
	 * edit panel labels them "Size:".
	 */
	public static class AnnoBox extends AnnoXYXYWidthStyleBackground {
		private AnnoBox() {
		}

		public AnnoBox(String axis, double x, double y, double rx, double ry,
				Color color, double w, String style, Color background) {
			super(axis, color, x, y, rx, ry, w, style, background);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel("Size:", true, true, true);
		}

		@Override
		public String name() {
			return "Box";
		}

		@Override
		protected XYAnnotation get() {
			// Rectangle2D.Double takes (x, y, width, height). x2 is the width, and y2 is scaled by
			// ys only before it is used as the height, since a height takes no offset.
			final Shape shape = new Rectangle2D.Double(x1, y1 * ys + y00, x2,
					y2 * ys);
			return new XYShapeAnnotation(shape, stroke,
					getColor(), background);
		}

		@Override
		public String generateScript() {
			// NAME XY XY2 COLOR WIDTH STYLE BACKGROUND
			return scriptPrefix() + scriptXY() + scriptXY2() + scriptColor()
					+ scriptWidthStyle() + scriptBackground();
		}
	}

	/**
	 * Rectangle like AnnoBox, but with rounded corners whose radius depends on the box size.
	 */
	public static class AnnoBoxRounded extends AnnoXYXYWidthStyleBackground {
		private AnnoBoxRounded() {
		}

		public AnnoBoxRounded(String axis, double x, double y, double rx,
				double ry, Color color, double w, String style,
				Color background) {
			super(axis, color, x, y, rx, ry, w, style, background);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel("Size:", true, true, true);
		}

		@Override
		public String name() {
			return "BoxRounded";
		}

		@Override
		protected XYAnnotation get() {
			// Arc width and height are a third of the absolute width and the mapped height. For
			// example, a width of 6 gives a corner arc 2 wide.
			final Shape shape = new RoundRectangle2D.Double(x1, y1 * ys + y00,
					x2, y2 * ys, Math.abs(x2) / 3, Math.abs(y2 * ys) / 3);
			return new XYShapeAnnotation(shape, stroke,
					getColor(), background);
		}

		@Override
		public String generateScript() {
			// NAME XY XY2 COLOR WIDTH STYLE BACKGROUND
			return scriptPrefix() + scriptXY() + scriptXY2() + scriptColor()
					+ scriptWidthStyle() + scriptBackground();
		}
	}

	/**
	 * Ellipse that fits the box from (x1, y1) with width x2 and height y2.
	 */
	public static class AnnoCircle extends AnnoXYXYWidthStyleBackground {
		private AnnoCircle() {
		}

		public AnnoCircle(String axis, double x, double y, double rx,
				double ry, Color color, double w, String style,
				Color background) {
			super(axis, color, x, y, rx, ry, w, style, background);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel("Size:", true, true, true);
		}

		@Override
		public String name() {
			return "Circle";
		}

		@Override
		protected XYAnnotation get() {
			// Ellipse2D.Double uses the same (x, y, width, height) bounding box as Rectangle2D, so
			// a circle needs equal width and height.
			final Shape shape = new Ellipse2D.Double(x1, y1 * ys + y00, x2, y2
					* ys);
			return new XYShapeAnnotation(shape, stroke,
					getColor(), background);
		}

		@Override
		public String generateScript() {
			// NAME XY XY2 COLOR WIDTH STYLE BACKGROUND
			return scriptPrefix() + scriptXY() + scriptXY2() + scriptColor()
					+ scriptWidthStyle() + scriptBackground();
		}
	}

	/**
	 * Open smoothed curve through the table points. It has no fill, so the background color button
	 * is not shown.
	 */
	public static class AnnoCurve extends AnnoArray {
		private AnnoCurve() {
		}

		public AnnoCurve(String axis, double[] pp, Color color, double w,
				String style) {
			super(axis, pp, color, w, style, null);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel(false);
		}

		@Override
		public String name() {
			return "Curve";
		}

		@Override
		protected XYAnnotation get() {
			// The mapped y values go into a fresh array, so yy stays in the curve's own units and
			// repeated redraws do not apply the scaling twice.
			final double[] yya = new double[xx.length];
			for (int i = 0; i < xx.length; i++) {
				yya[i] = yy[i] * ys + y00;
			}

			// false selects the open form of SmoothCurve, which starts at the first point and ends
			// at the last one.
			final Path2D.Double shape = new SmoothCurve(xx, yya, false);
			return new XYShapeAnnotation(shape, stroke,
					getColor());
		}

		@Override
		public String generateScript() {
			// NAME AXIS XY ARRAY[] COLOR WIDTH STYLE
			return scriptPrefix() + scriptArray() + scriptColor()
					+ scriptWidthStyle();
		}
	}

	/**
	 * Straight segment from (x1, y1) to (x2, y2) with a dashable stroke. No background is passed
	 * because a line has nothing to fill.
	 */
	public static class AnnoLine extends AnnoXYXYWidthStyleBackground {
		public AnnoLine() {
		}

		public AnnoLine(String axis, double x1, double y1, double x2, double y2,
				double thickness, Color color, String style) {
			super(axis, color, x1, y1, x2, y2, thickness, style, null);
		}

		@Override
		public JPanel getEditPanel() {
			// The second endpoint is edited in row 3 under "Position 2:", and askBackground is
			// false, so no fill buttons appear.
			return getEditPanel("Position 2:", true, true, false);
		}

		@Override
		public String name() {
			return "Line";
		}

		@Override
		protected XYAnnotation get() {
			return new XYLineAnnotation(x1, y1 * ys + y00, x2, y2 * ys + y00,
					stroke, getColor());
		}

		@Override
		public String generateScript() {
			// NAME XY XY2 COLOR WIDTH STYLE
			return scriptPrefix() + scriptXY() + scriptXY2() + scriptColor()
					+ scriptWidthStyle();
		}
	}

	/**
	 * Vertical line at x1 that spans the whole visible y range.
	 */
	public static class AnnoLineX extends AnnoLine {
		private AnnoLineX() {
			// Plus and minus 1e30 put the ends far outside any realistic axis range, so the line
			// always crosses the whole plot height.
			y1 = -1.0e30;
			y2 = +1.0e30;
		}

		public AnnoLineX(String axis, double x, double thickness, Color color,
				String style) {
			super(axis, x, -1.0e30, x, 1.0e30, thickness, color, style);
		}

		// Only x can be changed
		@Override
		public JPanel getEditPanel() {
			// This calls the two-level getEditPanel(askX, askY, askBackground) directly, which
			// skips the "Position 2" row, so only x, style, width and color can be edited.
			return getEditPanel(true, false, false);
		}

		@Override
		public String name() {
			return "LineX";
		}

		@Override
		protected XYAnnotation get() {
			// Both ends use x1, so x2 has no effect on the drawn line.
			return new XYLineAnnotation(x1, y1 * ys + y00, x1, y2 * ys + y00,
					stroke, getColor());
		}

		@Override
		public String generateScript() {
			// NAME X COLOR WIDTH STYLE
			return scriptPrefix() + " " + StringUtil.formatDoubleEE(x1, false)
					+ scriptColor() + scriptWidthStyle();
		}
	}

	/**
	 * Horizontal line at y1 that spans the whole visible x range.
	 */
	public static class AnnoLineY extends AnnoLine {
		private AnnoLineY() {
			x1 = -1.0e30;
			x2 = +1.0e30;
		}

		public AnnoLineY(String axis, double y, double thickness, Color color,
				String style) {
			super(axis, -1.0e30, y, 1.0e30, y, thickness, color, style);
		}

		// Only y can be changed
		@Override
		public JPanel getEditPanel() {
			// Only the y field is shown, along with style, width and color.
			return getEditPanel(false, true, false);
		}

		@Override
		public String name() {
			return "LineY";
		}

		@Override
		protected XYAnnotation get() {
			// Both ends use y1, so y2 has no effect and only the x values extend to plus and minus
			// 1e30.
			return new XYLineAnnotation(x1, y1 * ys + y00, x2, y1 * ys + y00,
					stroke, getColor());
		}

		@Override
		public String generateScript() {
			// NAME Y COLOR WIDTH STYLE
			return scriptPrefix() + " " + StringUtil.formatDoubleEE(y1, false)
					+ scriptColor() + scriptWidthStyle();
		}
	}

	/**
	 * Closed straight-edged polygon through the table points, with an optional fill.
	 */
	public static class AnnoPolygon extends AnnoArray {
		private AnnoPolygon() {
		}

		public AnnoPolygon(String axis, double[] pp, Color color, double w,
				String style, Color background) {
			super(axis, pp, color, w, style, background);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel(true);
		}

		@Override
		public String name() {
			return "Polygon";
		}

		@Override
		protected XYAnnotation get() {
			final Path2D.Double shape = new Path2D.Double();
			// The first point starts the path and each later point adds a straight edge to it.
			for (int i = 0; i < xx.length; i++) {
				if (i == 0) {
					shape.moveTo(xx[i], yy[i] * ys + y00);
				} else {
					shape.lineTo(xx[i], yy[i] * ys + y00);
				}
			}
			// This adds an edge back to the first point to close the outline. The length check
			// keeps an empty table from indexing xx[0].
			if (xx.length > 0) {
				shape.lineTo(xx[0], yy[0] * ys + y00);
			}

			return new XYShapeAnnotation(shape, stroke,
					getColor(), background);
		}

		@Override
		public String generateScript() {
			// NAME AXIS XY ARRAY[] COLOR WIDTH STYLE BACKGROUND
			return scriptPrefix() + scriptArray() + scriptColor()
					+ scriptWidthStyle() + scriptBackground();
		}
	}

	/**
	 * Open chain of straight segments through the table points, with no fill.
	 */
	public static class AnnoPolyline extends AnnoArray {
		private AnnoPolyline() {
		}

		public AnnoPolyline(String axis, double[] pp, Color color, double w,
				String style) {
			super(axis, pp, color, w, style, null);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel(false);
		}

		@Override
		public String name() {
			return "PolyLine";
		}

		@Override
		protected XYAnnotation get() {
			final Path2D.Double shape = new Path2D.Double();
			for (int i = 0; i < xx.length; i++) {
				if (i == 0) {
					shape.moveTo(xx[i], yy[i] * ys + y00);
				} else {
					shape.lineTo(xx[i], yy[i] * ys + y00);
				}
			}

			return new XYShapeAnnotation(shape, stroke,
					getColor());
		}

		@Override
		public String generateScript() {
			// NAME AXIS XY ARRAY[] COLOR WIDTH STYLE
			return scriptPrefix() + scriptArray() + scriptColor()
					+ scriptWidthStyle();
		}
	}

	/**
	 * Closed smoothed outline through the table points, with optional fill. It is the filled
	 * counterpart of AnnoCurve.
	 */
	public static class AnnoShape extends AnnoArray {
		private AnnoShape() {
		}

		public AnnoShape(String axis, double[] pp, Color color, double w,
				String style, Color background) {
			super(axis, pp, color, w, style, background);
		}

		@Override
		public JPanel getEditPanel() {
			return getEditPanel(true);
		}

		@Override
		public String name() {
			return "Shape";
		}

		@Override
		protected XYAnnotation get() {
			// Maps y into a temporary array for the same reason as in AnnoCurve, so that the
			// stored yy are never modified.
			final double[] yya = new double[xx.length];
			for (int i = 0; i < xx.length; i++) {
				yya[i] = yy[i] * ys + y00;
			}

			final Path2D.Double shape = new SmoothCurve(xx, yya, true);
			return new XYShapeAnnotation(shape, stroke,
					getColor(), background);
		}

		@Override
		public String generateScript() {
			// NAME AXIS XY ARRAY[] COLOR WIDTH STYLE BACKGROUND
			return scriptPrefix() + scriptArray() + scriptColor()
					+ scriptWidthStyle() + scriptBackground();
		}
	}

	public static class AnnoText extends AnnoSizeBackground {
		/**
		 * Reference point of the text relative to (x, y). The no-argument constructor keeps
		 * TOP_CENTER.
		 */
		TextAnchor anchor = TextAnchor.TOP_CENTER;

		public AnnoText() {
		}

		public AnnoText(String axis, String msg, String anchor, double x,
				double y, Color color, int sz, Color background) {
			super(axis, color, x, y, msg, sz, background);
			// Accepts the two-letter codes that getAnchor understands, in either letter order,
			// such as "TL" or "LT".
			this.anchor = getAnchor(anchor);
		}

		@Override
		public JPanel getEditPanel() {
			JPanel panel = getEditPanel(true, true);

			// Anchor type
			final JComboBox<String> attachComboBox = new FontAdjust.FontComboBox<String>();
			attachComboBox
					.setToolTipText("Select reference position for the text");
			attachComboBox.setMaximumRowCount(20);
			attachComboBox.addItem("TL: Top left");
			attachComboBox.addItem("CL: Center left");
			attachComboBox.addItem("BL: Bottom left");
			attachComboBox.addItem("TC: Top center");
			attachComboBox.addItem("CC: Center center");
			attachComboBox.addItem("BC: Bottom center");
			attachComboBox.addItem("TR: Top right");
			attachComboBox.addItem("CR: Center right");
			attachComboBox.addItem("BR: Bottom right");

			// Preselects the item whose two-letter prefix resolves to the current anchor. For
			// example, "CL: Center left" gives "CL" and then CENTER_LEFT.
			for (int i = 0; i < attachComboBox.getItemCount(); i++) {
				final String s = attachComboBox.getItemAt(i);
				if (getAnchor(s.substring(0, 2)) == anchor) {
					attachComboBox.setSelectedIndex(i);
					break;
				}
			}

			attachComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// This relies on every combo item starting with a two-letter code, so any new
					// item must keep that prefix.
					anchor = getAnchor(((String) attachComboBox
							.getSelectedItem()).substring(0, 2));
					valueChanged();
				}
			});

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel("Anchor:"), c);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 4;
			// Spans two grid columns so the wide combo does not push the position fields in rows
			// above out of line.
			c.gridwidth = 2;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(attachComboBox, c);

			return panel;
		}

		@Override
		public String name() {
			return "Text";
		}

		@Override
		protected XYAnnotation get() {
			final XYTextAnnotation a = new XYTextAnnotation(getMessage(), x, y
					* ys + y00);
			a.setPaint(getColor());
			// The outline takes the background color, so the drawn border merges into the fill and
			// the label reads as one solid box.
			if (background != null) {
				a.setOutlinePaint(background);
				a.setBackgroundPaint(background);
				a.setOutlineVisible(true);
			}
			// Also set when there is no background.
			a.setTextAnchor(anchor);
			a.setFont(FontAdjust.fontSizes.getChartFont(sz));
			return a;
		}

		@Override
		public String generateScript() {
			// NAME AXIS MESSAGE POSITION XY COLOR SIZE BACKGROUND
			return scriptPrefix() + scriptMessage() + " "
					+ anchorText(anchor) + scriptXY() + scriptColor()
					+ scriptSizeBackground();
		}
	}

	/**
	 * Pointer arrow whose label is the data value at x, read from the dataset when the chart is
	 * drawn. It has no message and no stored y.
	 */
	public static class AnnoValue extends AnnoSizeBackground {
		/**
		 * These three fields are cached by addToChart, because get() needs the chart's x column,
		 * the curve indexes and the plot, and they are not passed to get().
		 */
		private String xaxis = null;
		double angle = 0;
		private Map<String, Integer> curveMap;
		private XYPlot plot;

		public AnnoValue() {
		}

		public AnnoValue(String axis, double x,
				double angle, Color color, int sz, Color background) {
			// y is passed as 0 and the message as null, because get() computes both from the data
			// on every draw.
			super(axis, color, x, 0, null, sz, background);
			this.angle = angle;
		}

		@Override
		public JPanel getEditPanel() {
			// Neither a message nor a y field is shown, since both come from the data. The angle
			// row is added in row 4, as in AnnoArrow.
			JPanel panel = getEditPanel(false, false);

			final JTextField aTextField = new FontAdjust.FontTextField(6);
			aTextField.setText(StringUtil.formatDoubleEE(angle, false));
			aTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					angle = StringUtil.parseDoubleEE(aTextField.getText());
					valueChanged();
				}
			});
			aTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					angle = StringUtil.parseDoubleEE(aTextField.getText());
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 4;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel("Angle:"), c);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 4;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(aTextField, c);

			return panel;
		}

		@Override
		public String name() {
			return "Value";
		}

		@Override
		public void addToChart(Map<String, Integer> curveMap, String xaxis,
				XYPlot plot) {
			// These must be stored before the superclass runs, because super.addToChart calls
			// get(), which reads them.
			this.xaxis = xaxis;
			this.curveMap = curveMap;
			this.plot = plot;

			super.addToChart(curveMap, xaxis, plot);
		}

		@Override
		protected XYAnnotation get() {
			// With no curve selected, the curve mapped to index 0 is used. The loop does not
			// break, so if several curves share index 0 the last one iterated wins.
			String yaxis = axis;
			if (yaxis == null) {
				for (final Map.Entry<String, Integer> entry : curveMap.entrySet()) {
					if (entry.getValue() == 0) {
						yaxis = entry.getKey();// Use first curve by default
					}
				}
			}
			// Returns null when no curve has index 0.
			if (yaxis == null)
				return null;

			String msg = "";
			double y = 0;
			// A bar renderer is taken to mean a histogram plot. Series 0 of its HistogramDataset
			// is searched for the bin that contains x.
			if (plot.getRenderer() instanceof XYBarRenderer) {
				final HistogramDataset dataset = (HistogramDataset) plot
						.getDataset();
				for (int i = 0; i < dataset.getItemCount(0); i++) {
					// Both bin edges are inclusive, so an x on a shared edge matches the lower bin
					// first. If no bin contains x, y stays 0.
					if (x >= dataset.getStartXValue(0, i)
							&& x <= dataset.getEndXValue(0, i)) {
						y = dataset.getYValue(0, i);
						break;
					}
				}
				// Frequency histograms show a whole count. Other histogram types show the value as
				// a percentage with up to 4 decimals and no grouping, for example 0.12345 gives
				// "12.345 %".
				if (dataset.getType() == HistogramType.FREQUENCY) {
					msg = Long.toString((long) y);
				} else {
					NumberFormat nf = (DecimalFormat) NumberFormat
							.getNumberInstance(Locale.ENGLISH);
					nf.setGroupingUsed(false);
					nf.setMaximumFractionDigits(4);
					msg = nf.format(y * 100) + " %";
				}
			} else {
				// For ordinary plots, the row is found from x on the x-axis column, and the value
				// is formatted with that column's display format and followed by its unit.
				final int row = Support.dataBase.findSampleIndex(xaxis, x);
				final int column = Support.dataBase.header().getIndex(yaxis);
				y = Support.dataBase.getValue(row, column);
				msg = Support.dataBase.format().formatDisplay(column, y) + " "
						+ Support.dataBase.format().get(column).unit;
			}
			// Pads the text with spaces when a background is drawn, as getMessage does for the
			// other label types.
			msg = background != null ? " " + msg + " " : msg;

			// From here on the pointer is built exactly as in AnnoArrow.get, using the computed y
			// and text.
			final XYPointerAnnotation a = new XYPointerAnnotation(msg, x, y
					* ys + y00, (float) angle / 180.0
					* Math.PI);
			a.setArrowPaint(getColor());
			a.setPaint(getColor());
			final Stroke stroke = new BasicStroke((float) (sz / 2.0 + 1));
			a.setArrowStroke(stroke);
			a.setOutlineStroke(stroke);
			a.setBaseRadius(5 * sz + 15);
			a.setArrowWidth(2 * sz + 4);
			if (Math.abs(angle % 360) < 45) {
				a.setTextAnchor(TextAnchor.CENTER_LEFT);
			} else if (Math.abs((angle - 180) % 360) < 45) {
				a.setTextAnchor(TextAnchor.CENTER_RIGHT);
			} else if (angle >= 45 && angle <= 135) {
				a.setTextAnchor(TextAnchor.TOP_CENTER);
			} else {
				a.setTextAnchor(TextAnchor.BOTTOM_CENTER);
			}
			a.setFont(FontAdjust.fontSizes.getChartFont(sz));
			if (background != null) {
				a.setBackgroundPaint(background);
			}
			return a;
		}

		@Override
		public String generateScript() {
			// NAME AXIS X ANGLE COLOR SIZE BACKGROUND
			return scriptPrefix() + " " + StringUtil.formatDoubleEE(x, false)
					+ " " + StringUtil.formatDoubleEE(angle, false)
					+ scriptColor() + scriptSizeBackground();
		}
	}

	// *** END OF SUB CLASSES

	private List<Anno> annotations = new ArrayList<>();

	/**
	 * Returns the live list itself, so additions and removals by the caller change what addToChart
	 * draws.
	 */
	public List<Anno> getList() {
		return annotations;
	}

	/**
	 * Swaps entry i with the one before it. i = 0 and out-of-range indexes are ignored, so for a
	 * list of 3, moveUp(2) moves the last entry to index 1.
	 */
	public void moveUp(int i) {
		if (i <= 0 || i >= annotations.size()) {
			return;
		}
		final Anno a = annotations.remove(i);
		annotations.add(i - 1, a);
	}

	/**
	 * Swaps entry i with the one after it. The last index is ignored because there is nothing
	 * below it.
	 */
	public void moveDown(int i) {
		if (i < 0 || i >= annotations.size() - 1) {
			return;
		}
		final Anno a = annotations.remove(i);
		annotations.add(i + 1, a);
	}

	/**
	 * Called by every edit-panel listener after it changes a field. It asks the chart pane to
	 * rebuild its annotations so the change shows up.
	 */
	static void valueChanged() {
		Support.paneChart.updateAnnotations();
	}

	/**
	 * The three name lists are sorted alphabetically. Each name is a key that add(String) accepts,
	 * ignoring case.
	 */
	public static List<String> getAnnotationNamesText() {
		final List<String> list = new ArrayList<>();
		list.add("arrow");
		list.add("value");
		list.add("text");
		list.sort(null);
		return list;
	}

	public static List<String> getAnnotationNamesSimple() {
		final List<String> list = new ArrayList<>();
		list.add("line");
		list.add("linex");
		list.add("liney");
		list.add("circle");
		list.add("box");
		list.add("boxrounded");
		list.sort(null);
		return list;
	}

	public static List<String> getAnnotationNamesComplex() {
		final List<String> list = new ArrayList<>();
		list.add("polyline");
		list.add("curve");
		list.add("polygon");
		list.add("shape");
		list.sort(null);
		return list;
	}

	/**
	 * Builds the swatch icon for a color button. A null color means "none / as curve" and is drawn
	 * as a light gray patch with a white frame and a white X.
	 */
	static ImageIcon generateColorIcon(Color color) {
		final BufferedImage image = new BufferedImage(ColorPatchWidth,
				ColorPatchHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics g = image.getGraphics();
		if (color == null) {
			g.setColor(Color.lightGray);
			g.fillRect(0, 0, ColorPatchWidth, ColorPatchHeight);
			g.setColor(Color.white);
			g.drawRect(1, 1, ColorPatchWidth - 2, ColorPatchHeight - 2);
			g.drawLine(1, 1, ColorPatchWidth - 2, ColorPatchHeight - 2);
			g.drawLine(1, ColorPatchHeight - 2, ColorPatchWidth - 2, 1);
		} else {
			g.setColor(color);
			g.fillRect(0, 0, ColorPatchWidth, ColorPatchHeight);
		}
		return new ImageIcon(image);
	}

	// Parent class
	static abstract class Anno {
		/**
		 * Name of the curve this annotation belongs to. It selects the y axis and the default
		 * color. null means the annotation is drawn on the primary axis in the first curve color.
		 */
		protected String axis = null;
		/**
		 * A user-chosen color. null means follow the curve's line color, which scriptColor writes
		 * as "-".
		 */
		Color color = null;
		/**
		 * The color actually used by get(). It is resolved in addToChart from `color` or the curve
		 * color, and getColor returns null until then.
		 */
		private Color mappedColor = null;
		/**
		 * y00 and ys map a y in the associated axis's units onto range axis 0 as y*ys + y00. They
		 * are reset to the identity (0, 1) on every addToChart.
		 */
		protected double y00 = 0;
		protected double ys = 1.0;

		public Anno() {
		}

		public Anno(String axis, Color color) {
			this.axis = axis;
			this.color = color;
		}

		/**
		 * Builds the JFreeChart annotation from the current fields. It reads ys, y00 and
		 * mappedColor, so it is only meaningful after addToChart has set them.
		 */
		protected abstract XYAnnotation get();

		public abstract String name();

		public abstract String generateScript();

		/**
		 * Hook that does nothing in every shown subclass. No subclass shown overrides it.
		 */
		public void updateValues(int column, double position) {
			// Nothing to do here
		}

		/**
		 * Builds grid row 0: the curve selector, a color button, and a button that resets to the
		 * curve color. Subclasses add rows 1 and up to the same panel.
		 */
		public JPanel getEditPanel() {
			final JPanel panel = new JPanel();
			panel.setLayout(new GridBagLayout());

			final JComboBox<String> axisComboBox = new FontAdjust.FontComboBox<String>();
			axisComboBox.addItem("");
			// Columns whose format is digital are left out. The leading empty item means "no
			// curve".
			for (final int column : Support.dataBase.header().getDataColumns()) {
				if (!(Support.dataBase.format().get(column).format instanceof ValueFormat.ValueFormatterDigital)) {
					axisComboBox.addItem(Support.dataBase.header()
							.getColumnName(column));
				}
			}
			axisComboBox.setSelectedItem(axis);
			axisComboBox
					.setToolTipText("Select curve to associate this annotation with, this will also define the Y-coordinate");
			axisComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					axis = (String) axisComboBox.getSelectedItem();
					// The empty entry is stored as null, so scriptPrefix and addToChart treat it
					// as unattached.
					axis = axis.isEmpty() ? null : axis;
					valueChanged();
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(axisComboBox);

			final JButton colorButton = new JButton();
			colorButton
					.setToolTipText("Select color for this annotation, when none is selected curve color is used");
			colorButton.setIcon(generateColorIcon(color));
			colorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cancelling the chooser returns null, which leaves the current color
					// unchanged. The icon and chart are refreshed either way.
					Color newColor = JColorChooser.showDialog(panel,
							"Choose Color", Color.GRAY);
					if (newColor != null) {
						color = newColor;
					}
					colorButton.setIcon(generateColorIcon(color));
					valueChanged();
				}
			});
			c.gridx = 1;
			c.gridy = 0;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(colorButton, c);

			final JButton defaultColorButton = new JButton("As curve");
			defaultColorButton
					.setToolTipText("Show annotation in same color as curve");
			defaultColorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					color = null;
					colorButton.setIcon(generateColorIcon(color));
					valueChanged();
				}
			});
			c.gridx = 2;
			c.gridy = 0;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(defaultColorButton, c);

			return panel;
		}

		/**
		 * Produces the command head. With axis "A1" on an arrow it gives "#ChartAnnotate +A1
		 * Arrow", and with no axis it gives "#ChartAnnotate Arrow".
		 */
		public String scriptPrefix() {
			final StringBuilder sb = new StringBuilder();
			sb.append("#ChartAnnotate");

			if (axis != null && !axis.isEmpty()) {
				sb.append(" +");
				sb.append(axis);
			}
			sb.append(' ');
			sb.append(name());
			return sb.toString();
		}

		/**
		 * "-" stands for "use the curve color", which matches a null color.
		 */
		public String scriptColor() {
			if (color == null) {
				return " -";
			}
			return " " + ColorUtil.colorToName(color);
		}

		/**
		 * Range-axis index of the associated curve. It falls back to 0 (the primary axis) when
		 * there is no axis or the name is unknown.
		 */
		protected int getAxisIndex(Map<String, Integer> curveMap) {
			if (axis != null && curveMap.containsKey(axis)) {
				return curveMap.get(axis);
			}
			return 0;
		}

		/**
		 * Resets the mapping, resolves the color, and adds get() to the plot. The three cases are:
		 * no curve (drawn on axis 0 unscaled), a curve not in curveMap (not drawn at all), and a
		 * curve on a secondary axis (rescaled).
		 */
		public void addToChart(Map<String, Integer> curveMap, String xaxis,
				XYPlot plot) {
			y00 = 0;
			ys = 1.0;
			mappedColor = color == null ? Support.chartLineColor[0] : color;

			// No axis, simple
			if (axis == null) {
				plot.addAnnotation(get());
				return;
			}

			// A curve name missing from curveMap, for example a curve that is not plotted, makes
			// the annotation disappear instead of being drawn on a wrong axis.
			if (!curveMap.containsKey(axis)) {
				return;
			}

			final int n = getAxisIndex(curveMap);
			// Index 0 is the primary range axis that annotations are drawn against, so no scaling
			// is needed.
			if (n == 0) {
				plot.addAnnotation(get());
				return;
			}
			// Axis does not match selected dataset (remapped); we need
			// to scale them here.
			mappedColor = color == null ? Support.chartLineColor[n % Support.chartLineColor.length] : color;

			// We only seem to have a lower/upper bound, not a [min..max] range
			final double low0 = plot.getRangeAxis(0).getLowerBound();
			final double high0 = plot.getRangeAxis(0).getUpperBound();

			// A scale synced to another scale takes its bounds from that scale's range axis, so
			// the annotation follows the axis that is actually displayed.
			ValueAxis a = plot.getRangeAxis(n);
			final ChartScales.ChartScale cs = Support.chartScales.getScale(axis);
			if (cs.isSync()) {
				final String syncToAxis = cs.getSyncToScale();
				final int synnAxisIndex = curveMap.get(syncToAxis);
				a = plot.getRangeAxis(synnAxisIndex);
			}
			final double low1 = a.getLowerBound();
			final double high1 = a.getUpperBound();

			// Now lets map from a to our scaling
			ys = (high0 - low0) / (high1 - low1);
			// This maps [low1, high1] linearly onto [low0, high0]. For example, axis 0 spanning
			// 0..10 and axis n spanning 100..200 give ys = 10/100 = 0.1 and y00 = 0 - 100*0.1 =
			// -10, so a y of 150 lands at 15 - 10 = 5, the middle of axis 0.
			y00 = low0 - low1 * ys;
			plot.addAnnotation(get());
		}

		/**
		 * Valid only after addToChart. Subclasses call it from get() and never read `color`
		 * directly.
		 */
		protected Color getColor() {
			return mappedColor;
		}
	} // class Anno

	// Extended
	static abstract class AnnoSizeBackground extends Anno {
		/**
		 * Text size step from 1 to 4. It is used as the combo index (sz - 1), the font size key,
		 * and the multiplier for arrow geometry.
		 */
		protected int sz = 1;
		protected Color background = null;
		protected double x = 0;
		protected double y = 0;
		protected String message = "";

		/**
		 * Leaves every field at its default (size 1, no background, origin, empty text) for
		 * subclasses created by add(String).
		 */
		private AnnoSizeBackground() {
		}

		public AnnoSizeBackground(String axis, Color color, double x, double y,
				String message, int size, Color background) {
			super(axis, color);
			// Clamps to the four available sizes. For example, 0 becomes 1 and 7 becomes 4.
			if (size < 1) {
				size = 1;
			}
			if (size > 4) {
				size = 4;
			}
			this.sz = size;
			this.background = background;
			this.x = x;
			this.y = y;
			this.message = message;
		}

		/**
		 * The padding keeps the background box from touching the text. An empty message becomes a
		 * single space so that the annotation still has something to draw.
		 */
		protected String getMessage() {
			if (background != null) {
				// Add empty space around a message in case we actually
				// have a background
				return " " + message + " ";
			}
			// Simplify if we are empty, but not invisible
			if (message.isEmpty()) {
				return " ";
			}
			return message;
		}

		/**
		 * Adds row 1 (size, background color, "None"), row 2 (x and, when askY is set, y), and row
		 * 3 (message, when askMessage is set) below the base row 0.
		 */
		public JPanel getEditPanel(boolean askMessage, final boolean askY) {
			final JPanel panel = super.getEditPanel();

			final JComboBox<String> sizeComboBox = new FontAdjust.FontComboBox<String>();
			sizeComboBox.setToolTipText("Select text size");
			sizeComboBox.addItem("Very small");
			sizeComboBox.addItem("Small");
			sizeComboBox.addItem("Medium");
			sizeComboBox.addItem("Large");
			// Relies on sz being in 1..4, which the constructor's clamp and the default of 1
			// ensure.
			sizeComboBox.setSelectedIndex(sz - 1);
			sizeComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					sz = sizeComboBox.getSelectedIndex() + 1;
					valueChanged();
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(sizeComboBox, c);

			final JButton colorButton = new JButton();
			colorButton
					.setToolTipText("Select background color for text, default is none");
			colorButton.setIcon(generateColorIcon(background));
			colorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Unlike the main color button, the chooser result is stored as is, so
					// cancelling sets the background to null, the same as pressing "None".
					background = JColorChooser.showDialog(panel, "Choose Color",
							Color.GRAY);
					colorButton.setIcon(generateColorIcon(background));
					valueChanged();
				}
			});
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(colorButton, c);

			final JButton noColorButton = new JButton("None");
			noColorButton.setToolTipText("Remove background color from text");
			noColorButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					background = null;
					colorButton.setIcon(generateColorIcon(background));
					valueChanged();
				}
			});
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(noColorButton, c);

			c.gridx = 0;
			c.gridy = 2;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel("Position:"), c);

			final JTextField xTextField = new FontAdjust.FontTextField(6);
			xTextField.setText(StringUtil.formatDoubleEE(x, false));
			xTextField
					.setToolTipText("X coordinate, with default X-scale it is in seconds");
			xTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					x = StringUtil.parseDoubleEE(xTextField.getText());
					valueChanged();
				}
			});
			xTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					x = StringUtil.parseDoubleEE(xTextField.getText());
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 2;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(xTextField, c);

			if (askY) {
				// Omitted for AnnoValue, whose y comes from the data.
				final JTextField yTextField = new FontAdjust.FontTextField(6);
				yTextField
						.setToolTipText("Y coordinate, this will match the selected curve");
				yTextField.setText(StringUtil.formatDoubleEE(y, false));
				yTextField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						y = StringUtil.parseDoubleEE(yTextField.getText());
						valueChanged();
					}
				});
				yTextField.addFocusListener(new FocusListener() {
					@Override
					public void focusLost(FocusEvent e) {
						y = StringUtil.parseDoubleEE(yTextField.getText());
						valueChanged();
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 2;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(yTextField, c);
			}

			// Row 3 spans two columns for the wider text field.
			if (askMessage) {
				c.gridx = 0;
				c.gridy = 3;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(new FontAdjust.FontLabel("Text:"), c);

				final JTextField textField = new FontAdjust.FontTextField(15);
				textField.setToolTipText("Text to show in annotation");
				textField.setText(message);
				textField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						message = textField.getText();
						valueChanged();
					}
				});
				textField.addFocusListener(new FocusListener() {
					@Override
					public void focusLost(FocusEvent e) {
						message = textField.getText();
						valueChanged();
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				c = new GridBagConstraints();
				c.gridx = 1;
				c.gridy = 3;
				c.gridwidth = 2;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(textField, c);
			}

			return panel;
		}

		public String scriptMessage() {
			// Support.conditionalQuote is applied to the message so that text containing spaces
			// can stay one script field.
			return " " + Support.conditionalQuote(message);
		}

		public String scriptSizeBackground() {
			// Writes the size step and the background color name, or "-" for none, as two fields.
			return " " + Integer.toString(sz) + " "
					+ (background == null ? "-" : ColorUtil.colorToName(background));
		}

		public String scriptXY() {
			return " " + StringUtil.formatDoubleEE(x, false) + " "
					+ StringUtil.formatDoubleEE(y, false);
		}
	}

	// Extended
	static abstract class AnnoXYWidthStyleBackground extends Anno {
		/**
		 * First point of the shape. In line and array subclasses it is also the first vertex.
		 */
		protected double x1 = 0;
		protected double y1 = 0;
		double thickness = 1.0;
		String style = "-";
		/**
		 * Field initializers run in declaration order, so this builds the default solid 1.0 stroke
		 * from the style and thickness above. Subclasses created without arguments rely on it.
		 */
		protected Stroke stroke = getStroke(style, thickness);
		protected Color background = null;

		private AnnoXYWidthStyleBackground() {
		}

		public AnnoXYWidthStyleBackground(String axis, Color color, double x1,
				double y1, double thickness, String style, Color background) {
			super(axis, color);
			this.background = background;
			this.x1 = x1;
			this.y1 = y1;
			// The constructor clamps thickness to 1..50 (for example, 0.5 becomes 1 and 80 becomes
			// 50). The width field later clamps only via getStroke's lower bound of 1.
			if (thickness < 1.0) {
				thickness = 1.0;
			} else if (thickness > 50) {
				thickness = 50.0;
			}
			this.thickness = thickness;
			this.style = style;
			// The stroke is derived data and must be rebuilt whenever style or thickness changes,
			// which every listener below does.
			this.stroke = getStroke(style, thickness);
		}

		/**
		 * Row 1 holds the style pattern, width and optional fill buttons. Row 2 holds the first
		 * point, showing only the coordinates asked for.
		 */
		public JPanel getEditPanel(final boolean askX, boolean askY,
				boolean askBackground) {
			final JPanel panel = super.getEditPanel();

			final JComboBox<String> styleComboBox = new FontAdjust.FontComboBox<String>();
			styleComboBox
					.setToolTipText("Define line style .=dot -=line, =short space, w=long space");
			styleComboBox.addItem("-");
			styleComboBox.addItem(".w");
			styleComboBox.addItem("-w");
			styleComboBox.addItem("-w.w");
			styleComboBox.addItem(".ww");
			styleComboBox.addItem("-ww");
			styleComboBox.addItem("-ww.ww");
			styleComboBox.addItem("-www");
			// Editable, so any typed pattern is accepted and interpreted by getStroke. Unknown
			// characters simply repeat the previous step length.
			styleComboBox.setEditable(true);
			styleComboBox.setSelectedItem(style);
			styleComboBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					style = (String) styleComboBox.getSelectedItem();
					stroke = getStroke(style, thickness);
					valueChanged();
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(styleComboBox, c);

			final JTextField wTextField = new FontAdjust.FontTextField(3);
			wTextField
					.setToolTipText("Line width, can be from 1 to 50");
			wTextField.setText(StringUtil.formatDoubleEE(thickness, false));
			wTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					thickness = StringUtil.parseDoubleEE(wTextField.getText());
					stroke = getStroke(style, thickness);
					valueChanged();
				}
			});
			wTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					thickness = StringUtil.parseDoubleEE(wTextField.getText());
					stroke = getStroke(style, thickness);
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 1;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(wTextField, c);

			// Only fillable shapes ask for this. Lines and open curves leave it out.
			if (askBackground) {
				final JButton colorButton = new JButton();
				colorButton
						.setToolTipText("Select background color for text, default is none");
				colorButton.setIcon(generateColorIcon(background));
				colorButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						background = JColorChooser.showDialog(panel,
								"Choose Color", Color.GRAY);
						colorButton.setIcon(generateColorIcon(background));
						valueChanged();
					}
				});
				c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 1;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(colorButton, c);

				// None
				final JButton noColorButton = new JButton("None");
				noColorButton
						.setToolTipText("Remove background color from text");
				noColorButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						background = null;
						colorButton.setIcon(generateColorIcon(background));
						valueChanged();
					}
				});
				c = new GridBagConstraints();
				c.gridx = 3;
				c.gridy = 1;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(noColorButton, c);
			}

			// The "Position:" label is added once when either coordinate is shown.
			if (askX || askY) {
				c.gridx = 0;
				c.gridy = 2;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(new FontAdjust.FontLabel("Position:"), c);
			}

			if (askX) {
				final JTextField xTextField = new FontAdjust.FontTextField(6);
				xTextField
						.setToolTipText("X coordinate, with default X-scale it is in seconds");
				xTextField.setText(StringUtil.formatDoubleEE(x1, false));
				xTextField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						x1 = StringUtil.parseDoubleEE(xTextField.getText());
						valueChanged();
					}
				});
				xTextField.addFocusListener(new FocusListener() {
					@Override
					public void focusLost(FocusEvent e) {
						x1 = StringUtil.parseDoubleEE(xTextField.getText());
						valueChanged();
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				c = new GridBagConstraints();
				c.gridx = 1;
				c.gridy = 2;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(xTextField, c);
			}

			if (askY) {
				final JTextField yTextField = new FontAdjust.FontTextField(6);
				yTextField
						.setToolTipText("Y coordinate, this will match the selected curve");
				yTextField.setText(StringUtil.formatDoubleEE(y1, false));
				yTextField.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						y1 = StringUtil.parseDoubleEE(yTextField.getText());
						valueChanged();
					}
				});
				yTextField.addFocusListener(new FocusListener() {
					@Override
					public void focusLost(FocusEvent e) {
						y1 = StringUtil.parseDoubleEE(yTextField.getText());
						valueChanged();
					}

					@Override
					public void focusGained(FocusEvent e) {
					}
				});
				c = new GridBagConstraints();
				c.gridx = 2;
				c.gridy = 2;
				c.insets = new Insets(2, 2, 2, 2);
				c.anchor = GridBagConstraints.WEST;
				panel.add(yTextField, c);
			}

			return panel;
		}

		public String scriptWidthStyle() {
			// Writes the width and the quoted style pattern as two fields.
			return " " + StringUtil.formatDoubleEE(thickness, false) + " "
					+ Support.conditionalQuote(style);
		}

		// Background color name, or - when there is none
		public String scriptBackground() {
			// Writes the fill color name, or "-" when there is no fill.
			return " " + (background == null ? "-" : ColorUtil.colorToName(background));
		}

		public String scriptXY() {
			// Writes x1 and y1 as two fields.
			return " " + StringUtil.formatDoubleEE(x1, false) + " "
					+ StringUtil.formatDoubleEE(y1, false);
		}
	}

	// Extended
	static abstract class AnnoXYXYWidthStyleBackground extends
			AnnoXYWidthStyleBackground {
		/**
		 * Second point for AnnoLine. For boxes and circles it is instead the width and height
		 * handed to the shape constructor.
		 */
		protected double x2 = 0;
		protected double y2 = 0;

		private AnnoXYXYWidthStyleBackground() {
			super();
		}

		public AnnoXYXYWidthStyleBackground(String axis, Color color,
				double x1, double y1, double x2, double y2, double thickness,
				String style, Color background) {
			super(axis, color, x1, y1, thickness, style, background);
			this.x2 = x2;
			this.y2 = y2;
		}

		/**
		 * Adds row 3, labelled with `prompt`, for editing x2 and y2 under the rows that the
		 * superclass built.
		 */
		public JPanel getEditPanel(String prompt, boolean askX, boolean askY,
				boolean askBackground) {
			final JPanel panel = super.getEditPanel(askX, askY, askBackground);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 3;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel(prompt), c);

			final JTextField xTextField = new FontAdjust.FontTextField(6);
			xTextField.setText(StringUtil.formatDoubleEE(x2, false));
			xTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					x2 = StringUtil.parseDoubleEE(xTextField.getText());
					valueChanged();
				}
			});
			xTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					x2 = StringUtil.parseDoubleEE(xTextField.getText());
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 3;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(xTextField, c);

			final JTextField yTextField = new FontAdjust.FontTextField(6);
			yTextField.setText(StringUtil.formatDoubleEE(y2, false));
			yTextField.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					y2 = StringUtil.parseDoubleEE(yTextField.getText());
					valueChanged();
				}
			});
			yTextField.addFocusListener(new FocusListener() {
				@Override
				public void focusLost(FocusEvent e) {
					y2 = StringUtil.parseDoubleEE(yTextField.getText());
					valueChanged();
				}

				@Override
				public void focusGained(FocusEvent e) {
				}
			});
			c = new GridBagConstraints();
			c.gridx = 2;
			c.gridy = 3;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(yTextField, c);

			return panel;
		}

		public String scriptXY2() {
			// Writes x2 and y2 as two fields.
			return " " + StringUtil.formatDoubleEE(x2, false) + " "
					+ StringUtil.formatDoubleEE(y2, false);
		}
	}

	// Extended
	static abstract class AnnoArray extends AnnoXYWidthStyleBackground
			implements TableModel {
		/**
		 * Table listeners registered by the JTable in getEditPanel. Only the row-removal path
		 * notifies them.
		 */
		private List<TableModelListener> listeners = new ArrayList<>();
		/**
		 * xx and yy are parallel arrays and are always kept at the same length. Row i is the point
		 * (xx[i], yy[i]).
		 */
		protected double[] xx = new double[0];
		protected double[] yy = new double[0];

		private AnnoArray() {
		}

		protected AnnoArray(String axis, double[] pp, Color color, double w,
				String style, Color background) {
			// pp is a flat x,y,x,y list and must hold at least two values, because pp[0] and pp[1]
			// are read. The first point is also copied into x1 and y1.
			super(axis, color, pp[0], pp[1], w, style, background);
			// Integer division pairs the values. For example, 5 values give 2 points, and the
			// fifth value is ignored.
			xx = new double[pp.length / 2];
			yy = new double[pp.length / 2];
			for (int i = 0; i < pp.length / 2; i++) {
				xx[i] = pp[i * 2];
				yy[i] = pp[i * 2 + 1];
			}
		}

		/**
		 * With askX and askY false, grid row 2 is free, so it holds the point table in place of
		 * single coordinates.
		 */
		public JPanel getEditPanel(boolean askBackground) {
			final JPanel panel = super.getEditPanel(false, false, askBackground);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 2;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			panel.add(new FontAdjust.FontLabel("Positions:"), c);

			// Table with plot
			final JTable table = new JTable() {
				// Repaints after every model event so that a removed row disappears right away.
				@Override
				public void tableChanged(TableModelEvent e) {
					super.tableChanged(e);
					repaint();
				}

				@Override
				public void addNotify() {
					super.addNotify();
					getModel().removeTableModelListener(this);
					getModel().addTableModelListener(this);
				}

				@Override
				public void removeNotify() {
					getModel().removeTableModelListener(this);
					super.removeNotify();
				}
			};
			final JScrollPane scrollPane = new JScrollPane(table);
			scrollPane.setPreferredSize(new Dimension(200, 150));
			table.setDefaultEditor(String.class, new Support.AutoSelectCellEditor());
			table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 95, 95 }));
			// The annotation itself is the table model, so cell edits write straight into xx and
			// yy.
			table.setModel(this);
			table.getTableHeader().setReorderingAllowed(false);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			table.setFillsViewportHeight(true);

			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = 2;
			c.gridwidth = 5;
			c.insets = new Insets(2, 2, 2, 2);
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			panel.add(scrollPane, c);

			return panel;
		}

		@Override
		public void addTableModelListener(TableModelListener listener) {
			listeners.add(listener);
		}

		// All columns are strings
		@Override
		public Class<?> getColumnClass(int col) {
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
			case 0:
				return "X";
			case 1:
				return "Y";
			default:
				return "";
			}
		}

		@Override
		public int getRowCount() {
			// One extra row always follows the points. Typing into it appends a new point.
			return xx.length + 1;
		}

		@Override
		public Object getValueAt(int row, int col) {
			// The extra trailing row shows blank cells.
			if (row >= xx.length) {
				return "";
			}
			switch (col) {
			case 0:
				return StringUtil.formatDoubleEE(xx[row], false);
			case 1:
				return StringUtil.formatDoubleEE(yy[row], false);
			default:
				return "";
			}
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}

		@Override
		public void removeTableModelListener(TableModelListener listener) {
			listeners.remove(listener);
		}

		@Override
		public void setValueAt(Object value, int row, int col) {
			String s = (String) value;
			if (s.trim().isEmpty() && row == xx.length - 1 && xx.length > 0) {
				xx = Arrays.copyOf(xx, xx.length - 1);
				yy = Arrays.copyOf(yy, yy.length - 1);
				valueChanged();
				// The table is told to reload because the row count shrank.
				changed();
				return;
			}

			final double v = StringUtil.parseDoubleEE(s);
			if (row >= xx.length) {
				xx = Arrays.copyOf(xx, xx.length + 1);
				yy = Arrays.copyOf(yy, yy.length + 1);
			}

			switch (col) {
			case 0:
				xx[row] = v;
				break;
			case 1:
				yy[row] = v;
				break;
			}
			valueChanged();
		}

		/**
		 * Sends a whole-table change event to every registered listener.
		 */
		private void changed() {
			for (final TableModelListener ml : listeners) {
				ml.tableChanged(new TableModelEvent(this));
			}
		}

		/**
		 * Writes the first point as an absolute x y, then all points, the first included, as
		 * offsets from it. For example, points (1,2) and (3,5) give x0=1, y0=2 and offsets 0,0,2,3
		 * inside "(array(...))".
		 */
		public String scriptArray() {
			if (xx.length == 0) {
				return " 0 0" + " (array())";
			}

			final double x0 = xx[0];
			final double y0 = yy[0];

			final StringBuilder sb = new StringBuilder();

			sb.append(" ");
			sb.append(StringUtil.formatDoubleEE(x0, false));
			sb.append(" ");
			sb.append(StringUtil.formatDoubleEE(y0, false));
			sb.append(" (array(");

			for (int i = 0; i < xx.length; i++) {
				sb.append(StringUtil.formatDoubleEE(xx[i] - x0, false));
				sb.append(",");
				sb.append(StringUtil.formatDoubleEE(yy[i] - y0, false));
				sb.append(",");
			}
			// Removes the trailing comma that the loop leaves after the last value.
			sb.setLength(sb.length() - 1);
			sb.append("))");
			return sb.toString();
		}
	}

	// *** ANNOTATION BEGIN

	public void add(String annoName) {
		// Matches names from the getAnnotationNames* lists, ignoring case, and appends a
		// default-constructed annotation. An unknown name adds nothing and reports nothing.
		if (annoName.equalsIgnoreCase("line")) {
			annotations.add(new AnnoLine());
		} else if (annoName.equalsIgnoreCase("liney")) {
			annotations.add(new AnnoLineY());
		} else if (annoName.equalsIgnoreCase("linex")) {
			annotations.add(new AnnoLineX());
		} else if (annoName.equalsIgnoreCase("arrow")) {
			annotations.add(new AnnoArrow());
		} else if (annoName.equalsIgnoreCase("value")) {
			annotations.add(new AnnoValue());
		} else if (annoName.equalsIgnoreCase("text")) {
			annotations.add(new AnnoText());
		} else if (annoName.equalsIgnoreCase("circle")) {
			annotations.add(new AnnoCircle());
		} else if (annoName.equalsIgnoreCase("box")) {
			annotations.add(new AnnoBox());
		} else if (annoName.equalsIgnoreCase("boxrounded")) {
			annotations.add(new AnnoBoxRounded());
		} else if (annoName.equalsIgnoreCase("polygon")) {
			annotations.add(new AnnoPolygon());
		} else if (annoName.equalsIgnoreCase("shape")) {
			annotations.add(new AnnoShape());
		} else if (annoName.equalsIgnoreCase("polyline")) {
			annotations.add(new AnnoPolyline());
		} else if (annoName.equalsIgnoreCase("curve")) {
			annotations.add(new AnnoCurve());
		}
	}

	public void add(Anno anno) {
		// Appends an annotation that has already been configured.
		annotations.add(anno);
	}

	// Helpers
	static Stroke getStroke(String style, double thickness) {
		// Thickness is raised to at least 1, which covers values typed into the width field that
		// the constructor clamp never sees.
		if (thickness < 1.0) {
			thickness = 1.0;
		}
		if (style == null || style.trim().length() == 0) {
			return new BasicStroke((float) thickness);
		}
		// Turns a pattern into a dash array. '.' is 1 on, '-' is 5 on, ' ' is 1 off and 'w' or 'W'
		// is 5 off. Consecutive steps of the same kind add up. For example, "-w.w" gives [5, 5, 1,
		// 5], while "-" or "--" give a single run and therefore a solid line.
		final List<Integer> list = new ArrayList<>();

		int cnt = 0;
		int l = 0;
		boolean draw = true;
		for (final char c : style.toCharArray()) {
			switch (c) {
			case '.':
				l = 1;
				break;
			case '-':
				l = 5;
				break;
			case ' ':
				l = -1;
				break;
			case 'W':
			case 'w':
				l = -5;
				break;
			}
			// A switch between drawing and gap closes the current run. The cnt > 0 check keeps a
			// zero-length first run out of the array.
			if ((l < 0 && draw) || (l > 0 && !draw)) {
				// State change
				if (cnt > 0) {
					list.add(cnt);
					cnt = 0;
				}
			}
			cnt += Math.abs(l);
			draw = (l > 0);
		}

		// The run still open when the loop ends is added here.
		list.add(cnt);
		final float[] f = new float[list.size()];
		for (int i = 0; i < list.size(); i++) {
			f[i] = list.get(i);
		}

		// A single run has nothing to alternate with, so a plain solid stroke is used.
		if (f.length <= 1)
			// Solid line
			return new BasicStroke((float) thickness);
		else
			return new BasicStroke((float) thickness, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_ROUND, 10.0f, f, 0.0f);
	}

	static TextAnchor getAnchor(String anchor) {
		// Case-insensitive. Each corner or edge code is accepted in either letter order ("TL" or
		// "LT"), "C" means "CC", and anything unrecognized falls back to CENTER.
		anchor = anchor.toUpperCase();
		if (anchor.equals("LT") || anchor.equals("TL"))
			return TextAnchor.TOP_LEFT;
		if (anchor.equals("RT") || anchor.equals("TR"))
			return TextAnchor.TOP_RIGHT;
		if (anchor.equals("LB") || anchor.equals("BL"))
			return TextAnchor.BOTTOM_LEFT;
		if (anchor.equals("RB") || anchor.equals("BR"))
			return TextAnchor.BOTTOM_RIGHT;
		if (anchor.equals("C") || anchor.equals("CC"))
			return TextAnchor.CENTER;
		if (anchor.equals("LC") || anchor.equals("CL"))
			return TextAnchor.CENTER_LEFT;
		if (anchor.equals("RC") || anchor.equals("CR"))
			return TextAnchor.CENTER_RIGHT;
		if (anchor.equals("CT") || anchor.equals("TC"))
			return TextAnchor.TOP_CENTER;
		if (anchor.equals("CB") || anchor.equals("BC"))
			return TextAnchor.BOTTOM_CENTER;

		return TextAnchor.CENTER;
	}

	public static String anchorText(TextAnchor anchor) {
		// Inverse of getAnchor, producing the row-first form ("TL", not "LT"), so written scripts
		// read back to the same anchor. Anchors outside the nine cases become "CC".
		if (anchor == TextAnchor.TOP_LEFT) {
			return "TL";
		}
		if (anchor == TextAnchor.TOP_CENTER) {
			return "TC";
		}
		if (anchor == TextAnchor.TOP_RIGHT) {
			return "TR";
		}

		if (anchor == TextAnchor.CENTER_LEFT) {
			return "CL";
		}
		if (anchor == TextAnchor.CENTER) {
			return "CC";
		}
		if (anchor == TextAnchor.CENTER_RIGHT) {
			return "CR";
		}

		if (anchor == TextAnchor.BOTTOM_LEFT) {
			return "BL";
		}
		if (anchor == TextAnchor.BOTTOM_CENTER) {
			return "BC";
		}
		if (anchor == TextAnchor.BOTTOM_RIGHT) {
			return "BR";
		}
		return "CC";

	}

	/**
	 * Path that smooths a point list with quadratic segments. Each given point is used as a
	 * control point, and each segment ends at the midpoint between two neighbouring points, so the
	 * curve passes near the points rather than through them.
	 */
	public static class SmoothCurve extends java.awt.geom.Path2D.Double {
		double lastX;
		double lastY;
		int pointCounter = 0;
		boolean closed;
		double[] xx;
		double[] yy;

		/**
		 * An empty array leaves the path empty.
		 */
		public SmoothCurve(double[] xx, double[] yy, boolean closed) {
			if (xx.length == 0) {
				return;
			}
			this.closed = closed;
			this.xx = xx;
			this.yy = yy;

			if (closed) {
				// The closed form starts and ends at the midpoint between the last and first
				// points. For example, for (0,0), (2,2), (4,0) it starts at (2,0), bends toward
				// each point through (1,1) and (3,1), and returns to (2,0).
				double midx = (xx[0] + xx[xx.length - 1]) / 2;
				double midy = (yy[0] + yy[xx.length - 1]) / 2;
				moveTo(midx, midy);

				lastX = xx[0];
				lastY = yy[0];
				for (int i = 1; i < xx.length; i++) {
					addPointClosed(xx[i], yy[i]);
				}
				midx = (xx[0] + lastX) / 2;
				midy = (yy[0] + lastY) / 2;
				quadTo(lastX, lastY, midx, midy);
			} else {
				// The open form runs from the first point to the last. For (0,0), (2,2), (4,0) it
				// does moveTo(0,0), lineTo(1,1), quadTo(2,2 to 3,1), and then ends with a line to
				// (4,0).
				for (int i = 0; i < xx.length; i++) {
					addPoint(xx[i], yy[i]);
				}
				// Without this final line the curve would stop at the last midpoint, short of the
				// last point.
				lineTo(xx[xx.length - 1], yy[xx.length - 1]);
			}
			xx = null;
			yy = null;
		}

		/**
		 * Bends toward the previous point and ends halfway to the new one, then makes the new
		 * point the next control point.
		 */
		public void addPointClosed(double x, double y) {
			double midx = (x + lastX) / 2;
			double midy = (y + lastY) / 2;
			quadTo(lastX, lastY, midx, midy);
			lastX = x;
			lastY = y;
		}

		/**
		 * pointCounter tracks how far the open path has got. Point 1 starts the path, point 2
		 * draws a straight line to the midpoint, and later points use quadratic segments.
		 */
		public void addPoint(double x, double y) {
			pointCounter++;
			if (pointCounter == 1) {
				moveTo(x, y);
				lastX = x;
				lastY = y;
				return;
			}
			double midx = (x + lastX) / 2;
			double midy = (y + lastY) / 2;
			if (pointCounter < 3) {
				lineTo(midx, midy);
			} else {
				quadTo(lastX, lastY, midx, midy);
			}
			lastX = x;
			lastY = y;
		}
	}

	// *** END ANNOTATION CLASSES

	public void clear() {
		// Empties the list. The plot keeps its annotations until the next addToChart.
		annotations.clear();
	}

	// Add all annotations to chart
	public void addToChart(Map<String, Integer> curveMap, String xaxis,
			XYPlot plot) {
		// Clears the plot first so that repeated rebuilds do not stack duplicates. List order,
		// which moveUp and moveDown change, is the order in which annotations are added.
		plot.clearAnnotations();
		for (final Anno a : annotations) {
			a.addToChart(curveMap, xaxis, plot);
		}
	}
}
