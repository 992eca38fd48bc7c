/*
 * Abstract Swing panel that shows one numeric reading as an analog meter, drawn either as a
 * vertical or a horizontal scale with a needle. The "type", "limits" and "alarm" parameters
 * configure the inner AnalogDrawerPanel, and generateParams writes the same settings back out as
 * text. Each updateValue call may widen the range, then redraws an off-screen image;
 * paintComponent only copies that image, rebuilding it first when the component size changes.
 * displayLayout places the optional name label above the drawer, and sizeAnalogPanel shrinks the
 * name font until it fits before fixing the drawer's size.
 */
package dk.talrozo.panels;

import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public abstract class BasicAnalogReadoutPanel extends BasicPanel {

    /**
     * Chooses which drawing routine makeGraphic uses; setScaleType(String) matches these names
     * without regard to case.
     */
    public enum ScaleType {

        Vertical,
        Horizontal
    }

    /**
     * Single drawer shared by setParams, reset, displayLayout, sizeAnalogPanel and generateParams.
     */
    protected AnalogDrawerPanel adp = new AnalogDrawerPanel();
    /**
     * Label to display key name
     */
    protected JLabel nameLabel = null;

    /**
     * Creates the panel with an empty name label
     */
    protected BasicAnalogReadoutPanel() {
        super();
        nameLabel = new JLabel("");
        // Lets a right-click on the label show the popup menu of the panel that holds it.
        nameLabel.setInheritsPopupMenu(true);
        nameLabel.setBorder(null);
        nameLabel.setAlignmentX(0);
        nameLabel.setAlignmentY(0);
        nameLabel.setHorizontalAlignment(JLabel.CENTER);
    }

    @Override
    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        // These three names are the keys read back in setParams and written by generateParams.
        ps.addParams(new String[] { "type", "limits", "alarm" });
        return ps;
    }

    /**
     * Set panel related parameters from params set
     *
     * @param paramsSet
     */
    @Override
    public void setParams(ParamsSet paramsSet) {
        super.setParams(paramsSet);
        // The flag is only ever turned on here, so leaving out "alarm" keeps whatever value the
        // drawer already has.
        if (paramsSet.isPresent("alarm")) {
            adp.setAlarm(true);
        }
        // A missing or unknown type leaves the current scale type unchanged.
        String s = paramsSet.getString("type");
        adp.setScaleType(s);
        double[] v = paramsSet.getDoubles("limits");
        // Limits are applied only when exactly two numbers are given; setting either one switches
        // the drawer off auto-ranging.
        if (v != null && v.length == 2) {
            adp.setLower(v[0]);
            adp.setUpper(v[1]);
        }
    }

    /**
     * Specialized panel for lowlevel drawing of the analog object
     */
    protected class AnalogDrawerPanel extends JPanel {

        private BufferedImage image = null;
        /**
         * Starting range of 2e-15 around zero keeps upper - lower nonzero for the needle-position
         * divisions before any value arrives.
         */
        private double lower = -1e-15;
        private double upper = 1e-15;
        private double value = 0;
        private final Color backgroundColor = new Color(240, 248, 152);
        private final Color limitBackgroundColor = new Color(248, 200, 200);
        private final Color needleColor = new Color(28, 255, 0);
        private final Color tickColor = new Color(200, 150, 0);
        private final Color limitColor = new Color(180, 20, 20);
        private final Color textColor = new Color(0, 0, 0);
        private Font font = null;
        /**
         * True until setLower or setUpper is called; no shown code sets it back to true.
         */
        private boolean autoRange = true;
        private String unit = "";
        private boolean alarm = false;
        private ScaleType scaleType = ScaleType.Horizontal;
        /**
         * Negative baseline shift of a third of the font size, applied by drawTextcy to pull text
         * up toward its centre line.
         */
        private int fontYAdjust = 0;

        AnalogDrawerPanel() {
            // Builds a small image at once so paintComponent always has one to compare sizes
            // against and draw.
            resizeGraphic(10, 10);
        }

        public double getLower() {
            return lower;
        }

        public double getUpper() {
            return upper;
        }

        public boolean getAlarm() {
            return alarm;
        }

        public void setAlarm(boolean v) {
            alarm = v;
        }

        public void setLower(double v) {
            lower = v;
            autoRange = false;
        }

        public void setUpper(double v) {
            upper = v;
            autoRange = false;
        }

        public ScaleType getScaleType() {
            return scaleType;
        }

        public void setScaleType(ScaleType scaleType) {
            this.scaleType = scaleType;
        }

        public void setScaleType(String s) {
            if (s == null) {
                return;
            }
            for (ScaleType st : ScaleType.values()) {
                if (st.name().equalsIgnoreCase(s)) {
                    setScaleType(st);
                    return;
                }
            }
        }

        /**
         * With auto-ranging the range collapses to value ± 1e-15 and grows again on later updates;
         * fixed limits are left alone.
         */
        public void reset() {
            if (autoRange) {
                lower = value - 1e-15;
                upper = value + 1e-15;
            }
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public void update() {
            updateValue(value);
        }

        public void updateValue(double v) {
            value = v;
            // The range grows only when the value lies more than a quarter of the range beyond a
            // limit; for example, with 0..10 and value -5, -5 < -2.5 so lower becomes -5 + 2.5 =
            // -2.5.
            if (autoRange) {
                boolean round = false;
                double r = upper - lower;
                if (value < lower - r / 4) {
                    lower = value + r / 4;
                    round = true;
                }
                if (value > upper + r / 4) {
                    upper = value - r / 4;
                    round = true;
                }
                // Rounds the limits to a step one hundredth of the range's power of ten: r = 12.5
                // gives (int) log10 = 1 and vv = 0.1, so upper 10.03 becomes floor(100.3 + 0.9) *
                // 0.1 = 10.1.
                if (round) {
                    r = upper - lower;
                    double vv = Math.pow(10, ((int) Math.floor(Math.log10(r))) - 2);
                    lower = Math.floor(lower / vv) * vv;
                    upper = Math.floor(upper / vv + 0.9) * vv;
                }
            }
            // The image has to be redrawn here because paintComponent only copies it.
            makeGraphic();
            repaint();
        }

        private void resizeGraphic(int w, int h) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // Font size is one tenth of the smaller of the height and two thirds of the width,
            // scaled from points by screen DPI; 300x150 at 96 DPI gives 150 / 10 * 96 / 72 = 20.
            float fs = (float) ((Math.min(h, (w * 2f / 3f)) / 10f) * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);
            fontYAdjust = (int) (-fs / 3);
            font = getFont().deriveFont(fs);
            makeGraphic();
        }

        private void makeGraphic() {
            switch (scaleType) {
                case Vertical:
                    makeGraphicVertical();
                    break;
                case Horizontal:
                    makeGraphicHorizontal();
                    break;
            }
        }

        private void makeGraphicVertical() {
            int w = image.getWidth();
            int h = image.getHeight();
            Graphics2D g = image.createGraphics();
            // An alarm-enabled meter turns its background red when the value lies outside the
            // limits.
            if (alarm && (value < lower || value > upper)) {
                g.setBackground(limitBackgroundColor);
            } else {
                g.setBackground(backgroundColor);
            }
            g.clearRect(0, 0, w, h);

            // Seven tick rows sit at h*(2i+1)/14; rows 1, 3 and 5 are long and mark upper, middle
            // and lower, so with h = 140 upper sits at y = 30 and lower at y = 110.
            int ticks = 7;
            int miny = 0, maxy = 0;
            g.setFont(font);
            if (alarm) {
                g.setColor(limitColor);
                // Alarm bars run from the top to 3/14 h and from 11/14 h to the bottom, covering
                // the zones beyond the two limit ticks on both sides of the scale.
                g.fillRect(w * 2 / 20 + 1, 0, w * 1 / 20, h * 3 / (ticks * 2));
                g.fillRect(w * 2 / 20 + 1, h * 11 / (ticks * 2), w * 1 / 20, h * 3 / (ticks * 2));
                g.fillRect(w * 11 / 20, 0, w * 1 / 20, h * 3 / (ticks * 2));
                g.fillRect(w * 11 / 20, h * 11 / (ticks * 2), w * 1 / 20, h * 3 / (ticks * 2));
            }
            g.setColor(tickColor);
            for (int i = 0; i < ticks; i++) {
                int py = h * (i + i + 1) / (ticks * 2);
                int b1 = (w * 3 / 20);
                int b2 = (w * 11 / 20);
                if (i == 1) {
                    maxy = py;
                    b2 = (w * 13 / 20);
                    b1 = (w * 1 / 20);
                } else if (i == ticks - 2) {
                    miny = py;
                    b2 = (w * 13 / 20);
                    b1 = (w * 1 / 20);
                } else if (i == ticks / 2) {
                    b2 = (w * 13 / 20);
                    b1 = (w * 1 / 20);
                }
                // Ticks are drawn outward from 4/20 and 10/20 of the width, leaving that middle
                // band free for the needle.
                g.drawLine(w * 10 / 20, py, b2, py);
                g.drawLine(w * 4 / 20, py, b1, py);
            }
            // Because maxy lies above miny on screen, larger values move up; with the h = 140
            // example, the midpoint of the range lands at y = 70.
            int py = (int) (((value - lower) / (upper - lower)) * (maxy - miny) + miny);
            g.setColor(needleColor);
            if (py >= 0 && py < h) {
                g.drawLine(w * 4 / 20, py, w * 10 / 20, py);
                g.drawLine(w * 5 / 20, py - 1, w * 9 / 20, py - 1);
                g.drawLine(w * 5 / 20, py + 1, w * 9 / 20, py + 1);
                // Taller meters get a five-line needle instead of three.
                if (h > 200) {
                    g.drawLine(w * 5 / 20, py - 2, w * 9 / 20, py - 2);
                    g.drawLine(w * 5 / 20, py + 2, w * 9 / 20, py + 2);
                }
            } else if (py < 0) {
                int dh = h / 10;
                g.drawLine(w * 5 / 20, dh, w * 7 / 20, 0);
                g.drawLine(w * 5 / 20, dh + 1, w * 7 / 20, 1);
                g.drawLine(w * 7 / 20, 0, w * 9 / 20, dh);
                g.drawLine(w * 7 / 20, 1, w * 9 / 20, dh + 1);
            } else {
                int dh = h / 10;
                g.drawLine(w * 5 / 20, h - dh, w * 7 / 20, h);
                g.drawLine(w * 5 / 20, h - dh - 1, w * 7 / 20, h - 1);
                g.drawLine(w * 7 / 20, h, w * 9 / 20, h - dh);
                g.drawLine(w * 7 / 20, h - 1, w * 9 / 20, h - dh - 1);
            }
            g.setColor(textColor);
            // The vertical layout labels lower, upper and midpoint only; it does not print the
            // current value or unit.
            drawTextcy(g, w * 14 / 20, miny, StringUtil.formatDoubleEE(lower, false, 6));
            drawTextcy(g, w * 14 / 20, maxy, StringUtil.formatDoubleEE(upper, false, 6));
            drawTextcy(g, w * 14 / 20, h / 2, StringUtil.formatDoubleEE((lower + upper) / 2, false, 6));
        }

        protected void drawTextcy(Graphics2D g, int xLeft, int yCenter, String text) {
            Rectangle2D sz = font.getStringBounds(text, g.getFontRenderContext());
            // Baseline is the centre plus half the string height, then shifted up by fontYAdjust
            // so the text sits roughly centred on the tick.
            g.drawString(text, xLeft, (int) (yCenter + sz.getHeight() / 2) + fontYAdjust);
        }

        private void makeGraphicHorizontal() {
            int w = image.getWidth();
            int h = image.getHeight();
            Graphics2D g = image.createGraphics();
            if (alarm && (value < lower || value > upper)) {
                g.setBackground(limitBackgroundColor);
            } else {
                g.setBackground(backgroundColor);
            }
            g.clearRect(0, 0, w, h);

            int ticks = 7;
            int minx = 0, maxx = 0;
            g.setFont(font);
            if (alarm) {
                g.setColor(limitColor);
                // Red bars under the scale cover x from 0 to 3/14 w and from 11/14 w to the end,
                // the zones outside the limit ticks at 3/14 and 11/14 w.
                g.fillRect(0, h * 14 / 20, w * 3 / 14, h * 1 / 20);
                g.fillRect(w * 11 / (ticks * 2), h * 14 / 20, w * 3 / (ticks * 2), h * 1 / 20);
            }
            g.setColor(tickColor);
            for (int i = 0; i < ticks; i++) {
                // Tick columns mirror the vertical layout: centres at w*(2i+1)/14, with column 1
                // as lower and column 5 as upper, so values grow to the right.
                int px = w * (i + i + 1) / (ticks * 2);
                int b = (h * 14 / 20);
                if (i == 1) {
                    minx = px;
                    b = (h * 16 / 20);
                } else if (i == ticks - 2) {
                    maxx = px;
                    b = (h * 16 / 20);
                } else if (i == ticks / 2) {
                    b = (h * 16 / 20);
                }
                g.drawLine(px, h * 12 / 20, px, b);
            }
            int px = (int) (((value - lower) / (upper - lower)) * (maxx - minx) + minx);
            g.setColor(needleColor);
            if (px >= 0 && px < w) {
                g.drawLine(px, h * 5 / 20, px, h * 12 / 20);
                g.drawLine(px - 1, h * 5 / 20, px - 1, h * 10 / 20);
                g.drawLine(px + 1, h * 5 / 20, px + 1, h * 10 / 20);
                // Wider meters get a five-line needle.
                if (w > 200) {
                    g.drawLine(px - 2, h * 5 / 20, px - 2, h * 10 / 20);
                    g.drawLine(px + 2, h * 5 / 20, px + 2, h * 10 / 20);
                }
            } else if (px < 0) {
                int dx = w / 10;
                g.drawLine(dx, h * 6 / 20, 0, h * 17 / 40);
                g.drawLine(dx + 1, h * 6 / 20, 1, h * 17 / 40);
                g.drawLine(0, h * 17 / 40, dx, h * 11 / 20);
                g.drawLine(1, h * 17 / 40, dx + 1, h * 11 / 20);
            } else {
                int dx = w / 10;
                g.drawLine(w - dx, h * 6 / 20, w, h * 17 / 40);
                g.drawLine(w - dx - 1, h * 6 / 20, w - 1, h * 17 / 40);
                g.drawLine(w, h * 17 / 40, w - dx, h * 11 / 20);
                g.drawLine(w - 1, h * 17 / 40, w - dx - 1, h * 11 / 20);
            }
            g.setColor(textColor);
            drawTextcx(g, minx, h * 19 / 20, StringUtil.formatDoubleEE(lower, false, 6));
            drawTextcx(g, maxx, h * 19 / 20, StringUtil.formatDoubleEE(upper, false, 6));
            drawTextcx(g, w / 2, h * 19 / 20, StringUtil.formatDoubleEE((lower + upper) / 2, false, 6));
            // Only the horizontal layout shows the current value, followed by the unit text, above
            // the scale.
            drawTextcx(g, w / 2, h * 4 / 20, StringUtil.formatDoubleEE(value, false, 6) + unit);
        }

        protected void drawTextcx(Graphics2D g, int xCenter, int yBottom, String text) {
            Rectangle2D sz = font.getStringBounds(text, g.getFontRenderContext());
            // Centres the string horizontally on xCenter; yBottom is used as the text baseline.
            g.drawString(text, (int) (xCenter - sz.getWidth() / 2), yBottom);
        }

        @Override
        protected void paintComponent(Graphics g) {
            int w = getWidth();
            int h = getHeight();
            // A new size rebuilds the image and font, so the meter always fills the component
            // exactly.
            if (w != image.getWidth() || h != image.getHeight()) {
                resizeGraphic(w, h);
            }
            g.drawImage(image, 0, 0, null);
        }
    }

    protected String getFontGroup() {
        return "Analog";
    }

    /**
     * Resets min/max - ie. sets them equal to current value
     */
    @Override
    public void reset() {
        adp.reset();
    }

    protected boolean supportReset() {
        return true;
    }

    @Override
    public void updateColor() {
        // A null colour leaves the label's current colour in place.
        if (foregroundColor != null) {
            nameLabel.setForeground(foregroundColor);
        }
        if (backgroundColor != null) {
            nameLabel.setBackground(backgroundColor);
        }
    }

    public boolean needData() {
        return true;
    }

    @Override
    protected void displayLayout(boolean includeName) {
        // Clears children before re-adding, so calling this repeatedly never duplicates the label
        // or the drawer.
        this.removeAll();
        if (includeName) {
            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            this.add(nameLabel, c);

            c = new GridBagConstraints();
            c.gridy = 1;
            // With a name, the drawer goes in row 1 under the label and anchored to the bottom;
            // without one, BorderLayout places it in the centre.
            c.anchor = GridBagConstraints.SOUTH;
            this.add(adp, c);
        } else {
            this.setLayout(new BorderLayout());
            this.add(adp);
        }
        // Laid out before sizing, since sizeAnalogPanel reads this panel's current width and
        // height.
        this.validate();
        sizeAnalogPanel();
    }

    protected void sizeAnalogPanel() {
        // Leaves an 8 pixel horizontal and 10 pixel vertical margin around the drawer.
        Dimension dim = new Dimension(getWidth() - 8, getHeight() - 10);
        if (this.includeName) {
            BasicPanel.TextSize ts = new TextSize(0, 0);
            boolean fontAdjust = false;
            // Measures the name with 8 pixels of padding and shrinks the large font until it fits
            // the width and one sixth of the height, or until canReduceFontSize reports that no
            // more reduction is possible.
            do {
                ts = getTextSize(fontLarge, nameLabel.getText());
                ts.w += 8;
                if (ts.w > getWidth() || ts.h > getHeight() / 6) {
                    reduceFontSize(getHeight() / 6);
                    fontAdjust = true;
                }
            } while ((ts.w > getWidth() || ts.h > getHeight() / 6) && canReduceFontSize());
            // sizeFontAll is called only when the loop actually reduced the font.
            if (fontAdjust) {
                sizeFontAll();
            }
            // The label's height is taken from the drawer so the two fit together in the panel.
            dim.height -= ts.h;
            nameLabel.setFont(fontLarge);
        }
        // All four sizes are set to the same value so the layout managers keep the drawer at
        // exactly this size.
        adp.setMinimumSize(dim);
        adp.setPreferredSize(dim);
        adp.setMaximumSize(dim);
        adp.setSize(dim);
    }

    /**
     * Produces text such as "type:Horizontal alarm limits:<lower>:<upper> " with a trailing space;
     * limits appear only when auto-ranging is off, matching how setParams turns it off.
     */
    public String generateParams() {
        StringBuilder sb = new StringBuilder();
        sb.append("type:");
        sb.append(adp.getScaleType().name());
        sb.append(" ");
        if (adp.getAlarm()) {
            sb.append("alarm ");
        }
        if (!adp.autoRange) {
            sb.append("limits:");
            sb.append(StringUtil.formatDoubleEE(adp.getLower(), false));
            sb.append(":");
            sb.append(StringUtil.formatDoubleEE(adp.getUpper(), false));
            sb.append(" ");
        }

        return sb.toString();
    }
}
