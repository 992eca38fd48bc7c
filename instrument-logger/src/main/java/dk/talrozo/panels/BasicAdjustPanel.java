/*
 * Shows a fixed number of adjustable device parameters, each as a ChannelData block holding a
 * value label, min and max labels and an adjust pad icon. Mouse wheel and drag change only the
 * local value; a 100 ms Swing timer compares it with the last transmitted value and hands changes
 * to ParamWriter, so many mouse events collapse into one device write per tick. Per-channel
 * precision, min and max are saved by generateParams and restored by setParams as colon-separated
 * lists. update() measures all labels and shrinks fonts until the content fits the panel.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.IconGenerator;
import dk.talrozo.util.MathUtil;
import dk.talrozo.util.StringUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public abstract class BasicAdjustPanel extends BasicPanel {
    /**
     * Number of ChannelData blocks; it also sizes channelData and names the font group.
     */
    protected int adjustParamsCount = 0;
    protected JLabel nameLabel = null;
    protected String device = null;
    
    /**
     * Holds one parameter's limits, current value and widgets, and handles the mouse on every one
     * of them.
     */
    protected class ChannelData implements MouseMotionListener, MouseWheelListener, MouseListener {
        protected Precision precision = Precision.Medium;
        private String paramName = "";
        private SetupFormatsAdjuster.AdjustParam param = null;
        private JLabel valueLabel = null;
        private JLabel adjustLabel = null;
        private JLabel minLabel = null;
        private JLabel maxLabel = null;
        private JPanel panel = null;
        /**
         * value is what is shown and edited, txValue the last value handed to the writer; min and
         * max are display limits that may be narrower than the parameter's own.
         */
        private double value, txValue, min, max;
        /**
         * Screen position and value captured by the last mouseMoved; a drag is measured from this
         * anchor.
         */
        private int x0 = 0, y0 = 0;
        private double value0;
        /**
         * Rounding digits used when adjusting; recomputed in setMinMax from the limit span.
         */
        private int digits = 3;
        /**
         * Set while a ParamWriter is writing, so timerUpdate does not start another write.
         */
        private boolean threadBusy = false;
        
        private ChannelData() {
            panel = createPanel();
        }
        
        /**
         * Inverse of setPrecision(int), used when saving to the "prec" list.
         */
        public int getPrecisionIndex() {
            switch (precision) {
                case Low:
                    return 0;
                case Medium:
                    return 1;
                case High:
                    return 2;
                default:
                    return 0;
            }
        }
        
        public Precision getPrecision() { return precision; }
        
        /**
         * Indexes outside 0..2 are ignored and leave the precision unchanged.
         */
        public void setPrecision(int precisionIndex) {
            switch (precisionIndex) {
                case 0:
                    setPrecision(Precision.Low);
                    break;
                case 1:
                    setPrecision(Precision.Medium);
                    break;
                case 2:
                    setPrecision(Precision.High);
                    break;
            }
        }
        
        /**
         * Swaps the pad icon so the current precision is visible, then asks for a layout pass.
         */
        public void setPrecision(Precision precision) {
            this.precision = precision;
            digits = (int)(Math.log10(max - min)+4);
            if (precision == Precision.High)
                digits++;
            switch (precision) {
                case Low:
                    adjustLabel.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.AdjustPadLow));
                    break;
                case Medium:
                    adjustLabel.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.AdjustPadMedium));
                    break;
                case High:
                    adjustLabel.setIcon(IconGenerator.makeIcon(IconGenerator.IconType.AdjustPadHigh));
                    break;
            }
            requestDisplayUpdate = true;
        }
        
        /**
         * Builds three radio items; each one's action calls setPrecision directly, and the item
         * matching the current precision starts selected.
         */
        public void precisionMenu(JMenu menu) {
            JMenuItem mi;
            mi = new FontAdjust.FontRadioButtonMenuItem("Low");
            mi.setSelected(precision == Precision.Low);
            mi.addActionListener(x -> setPrecision(Precision.Low));
            menu.add(mi);
            mi = new FontAdjust.FontRadioButtonMenuItem("Medium");
            mi.setSelected(precision == Precision.Medium);
            mi.addActionListener(x -> setPrecision(Precision.Medium));
            menu.add(mi);
            mi = new FontAdjust.FontRadioButtonMenuItem("High");
            mi.setSelected(precision == Precision.High);
            mi.addActionListener(x -> setPrecision(Precision.High));
            menu.add(mi);
        }
        
        public void updateColor() {
            if (foregroundColor != null) {
                nameLabel.setForeground(foregroundColor);
                valueLabel.setForeground(foregroundColor);
                minLabel.setForeground(foregroundColor);
                maxLabel.setForeground(foregroundColor);
            }
            if (backgroundColor != null) {
                nameLabel.setBackground(backgroundColor);
                valueLabel.setBackground(backgroundColor);
                minLabel.setBackground(backgroundColor);
                adjustLabel.setBackground(backgroundColor);
                maxLabel.setBackground(backgroundColor);
            }
        }
        
        public String getParamName() {
            return paramName;
        }

        /**
         * Returns the text before the first space, e.g. "Volt set" gives "Volt"; with no space, or
         * a space at index 0, the whole name is returned.
         */
        public String getHandleName() {
            if (paramName == null)
                return null;
            int i = paramName.indexOf(' ');
            if (i > 0)
                return paramName.substring(0, i);
            else 
                return paramName;
        }
    
        /**
         * If the name is unknown, param and paramName become null and every mouse and timer
         * handler returns early. On success the limits are reset to the parameter's own range and
         * txValue is set equal to value, so the timer does not write the value that was just read.
         */
        public void setParamName(String paramName) {
            this.paramName = paramName;
            param = SetupFormatsAdjuster.getAdjustParam(paramName);
            if (param == null) {
                this.paramName = null;
                return;
            }
            min = param.getMin();
            max = param.getMax();
            value = param.getParam();
            txValue = value;
            setMinMax();
            showValue();
        }
        
        /**
         * Runs on every timer tick. If a write is still busy, txValue is left stale so the change
         * is retried on a later tick, and only the newest value is sent.
         */
        private void timerUpdate() {
            if (param == null || txValue == value)
                return;
            if (!threadBusy) {
                new ParamWriter(this, value);
                txValue = value;
            }
        }

        private void showValue() {
            valueLabel.setText(StringUtil.formatDoubleEE(value, false)+param.getUnit());
            requestDisplayUpdate = true;
        }
        
        /**
         * digits is floor(log10(span) + 4); e.g. min 0, max 30 gives log10(30) ≈ 1.48, so 5
         * digits, or 6 at High precision. A zero span gives negative infinity, which the int cast
         * turns into Integer.MIN_VALUE.
         */
        private void setMinMax() {
            minLabel.setText(StringUtil.formatDoubleEE(min, false));
            maxLabel.setText(StringUtil.formatDoubleEE(max, false));
            requestDisplayUpdate = true;
            digits = (int)(Math.log10(max - min)+4);
            if (precision == Precision.High)
                digits++;
        }
        
        protected void setFont() {
            valueLabel.setFont(fontLarge);
            minLabel.setFont(fontMedium);
            maxLabel.setFont(fontMedium);
        }

        /**
         * Width is the larger of the value text and the min and max widths with a fixed 32 added
         * between them; height is the value height plus the tallest of the second row.
         */
        protected TextSize getTextSize() {
            TextSize ts1 = BasicAdjustPanel.this.getTextSize(valueLabel.getFont(), valueLabel.getText());
            TextSize ts2 = BasicAdjustPanel.this.getTextSize(minLabel.getFont(), minLabel.getText());
            TextSize ts4 = BasicAdjustPanel.this.getTextSize(maxLabel.getFont(), maxLabel.getText());
            return new TextSize(maxx(ts1.w, ts2.w + 32 + ts4.w), 
                    ts1.h + maxx(ts2.h, 32, ts4.h));
        }
        
        /**
         * Every child gets the same listeners as the panel, so wheel and drag work wherever the
         * pointer sits in the channel.
         */
        private JPanel createPanel() {
            JPanel panel = new JPanel();
            panel.setLayout(new GridBagLayout());
            panel.addMouseMotionListener(this);
            panel.addMouseWheelListener(this);
            panel.addMouseListener(this);
            // Lets a right click here show the popup menu of the enclosing component.
            panel.setInheritsPopupMenu(true);
            GridBagConstraints c;
            
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.CENTER;
            c.gridwidth = 3;
            c.weightx = 0;
            c.weighty = 1;
            valueLabel = new JLabel("888888");
            valueLabel.setHorizontalTextPosition(JLabel.CENTER);
            valueLabel.addMouseMotionListener(this);
            valueLabel.addMouseWheelListener(this);
            valueLabel.addMouseListener(this);
            panel.add(valueLabel, c);

            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0;
            c.weighty = 1;
            minLabel = new JLabel("888888");
            minLabel.addMouseMotionListener(this);
            minLabel.setHorizontalTextPosition(JLabel.LEFT);
            minLabel.addMouseListener(this);
            minLabel.addMouseWheelListener(this);
            panel.add(minLabel, c);

            c = new GridBagConstraints();
            c.gridx = 1;
            c.gridy = 1;
            c.anchor = GridBagConstraints.CENTER;
            c.weightx = 1;
            c.weighty = 1;
            adjustLabel = new JLabel(IconGenerator.makeIcon(IconGenerator.IconType.AdjustPadMedium));
            adjustLabel.setToolTipText("Click and drag or turn mouse wheel to adjust");
            adjustLabel.addMouseMotionListener(this);
            adjustLabel.addMouseListener(this);
            adjustLabel.addMouseWheelListener(this);
            panel.add(adjustLabel, c);

            c = new GridBagConstraints();
            c.gridx = 2;
            c.gridy = 1;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0;
            c.weighty = 1;
            maxLabel = new JLabel("888888");
            maxLabel.addMouseMotionListener(this);
            maxLabel.setHorizontalTextPosition(JLabel.RIGHT);
            maxLabel.addMouseListener(this);
            maxLabel.addMouseWheelListener(this);
            panel.add(maxLabel, c);

            return panel;
        }

        public JPanel getPanel() {
            return panel;
        }

        /**
         * One wheel step moves by 1/200 of the span, negated so turning up raises the value; e.g.
         * span 30 and rotation 1 gives -0.15, or -0.45 at Low and -0.05 at High.
         */
        @Override
        public void mouseWheelMoved(MouseWheelEvent event) {
            if (param == null)
                return;
            if (event.getButton() != 0)
                return;
            double d = -(max - min) * event.getPreciseWheelRotation() / 200;
            if (precision == Precision.Low)
                d *= 3;
            if (precision == Precision.High)
                d /= 3;
            value += d;
            // value0 takes the unrounded value so a following drag starts from it, not from the
            // rounded one.
            value0 = value;
            // The result is rounded to digits relative to the larger limit magnitude, then clamped
            // to [min, max].
            value = MathUtil.roundDigits(Math.max(Math.abs(max), Math.abs(min)), value, digits);
            if (value > max)
                value = max;
            if (value < min)
                value = min;
            showValue();
        }
        
        /**
         * Step size is the drag distance times span / 2000, e.g. 100 px over a span of 30 gives
         * 1.5, then scaled by precision. The value is recomputed from value0 each time, not
         * accumulated, so going back to the start point restores it.
         */
        @Override public void mouseDragged(MouseEvent event) {
            if (param == null)
                return;
            int dx = event.getXOnScreen() - x0;
            // Screen Y grows downward, so it is subtracted the other way to make upward drags
            // positive.
            int dy = y0 - event.getYOnScreen();
            double d = (max - min) * Math.sqrt(dx*dx + dy*dy) / 2000;
            if (precision == Precision.Low)
                d *= 3;
            if (precision == Precision.High)
                d /= 3;
            // Dragging up/right increases the value, down/left decreases it
            double angle = Math.atan2(dy, dx);
            double fac = 0;
            // fac is 1 at 45° (up-right), 0.5 straight right or up, 0 at -45°; e.g. angle π/2
            // gives 1 - (π/4)/π*2 = 0.5.
            if (angle >= -Math.PI/4 && angle < 3*Math.PI/4)
                fac = 1 - Math.abs( angle - Math.PI/4 ) / Math.PI * 2;
            else {
                // Angles in (3π/4, π] are moved to the negative side so the distance to -3π/4
                // (down-left) is measured the short way: π becomes -π and gives fac -0.5, -3π/4
                // gives -1.
                if (angle > 0)
                    angle -= 2 * Math.PI;
                fac = -1 + Math.abs( angle + 3 * Math.PI/4 ) / Math.PI * 2;
            }
            value = value0 + d * fac;
            value = MathUtil.roundDigits(Math.max(Math.abs(max), Math.abs(min)), value, digits);
            if (value > max)
                value = max;
            if (value < min)
                value = min;
            showValue();
        }

        /**
         * Before a press, every move resets the anchor, so a drag starts from where the button
         * went down.
         */
        @Override
        public void mouseMoved(MouseEvent event) {
            x0 = event.getXOnScreen();
            y0 = event.getYOnScreen();
            value0 = value;
        }
    
        /**
         * Asks for new display limits bounded by the parameter's own range; a NaN result, taken as
         * no entry, leaves that limit unchanged.
         */
        public void adjustMinMax() {
            PopupAskDualValue adv = new PopupAskDualValue(BasicAdjustPanel.this, "Enter limits", 
                    "Min:", "Max:", min, max, 
                    param.getMin(), param.getMax(), param.getMin(), param.getMax(), true);
            if (!Double.isNaN(adv.getValue1()))
                min = adv.getValue1();
            if (!Double.isNaN(adv.getValue2()))
                max = adv.getValue2();
            setMinMax();
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            // The middle button cycles precision Low, Medium, High and back to Low.
            if (SwingUtilities.isMiddleMouseButton(event)) {
                switch (precision) {
                    case Low:
                        setPrecision(Precision.Medium);
                        break;
                    case Medium:
                        setPrecision(Precision.High);
                        break;
                    case High:
                        setPrecision(Precision.Low);
                        break;
                }
                BasicAdjustPanel.this.repaint();
            }
        }

        @Override public void mouseEntered(MouseEvent arg0) { }
        @Override public void mouseExited(MouseEvent arg0) { }
        @Override public void mousePressed(MouseEvent arg0) { }
        @Override public void mouseReleased(MouseEvent arg0) { }
    }     
    
    protected ChannelData[] channelData = null;
    
    /**
     * Writes a new parameter value and marks the channel busy while doing so.
     */
    private static class ParamWriter extends Thread {
        ChannelData channelData;
        double value = 0;

        ParamWriter(ChannelData channelData, double value) {
            this.channelData = channelData;
            this.value = value;
            channelData.threadBusy = true;
            setDaemon(true);
            start();
        }

        /**
         * Exceptions from the write are ignored, so threadBusy is always cleared and later writes
         * are not blocked.
         */
        @Override
        public void run() {
            try {
                channelData.param.setParam(value, true);
            } catch (Exception e) {
            }
            channelData.threadBusy = false;
        }
    }

    /**
     * Low triples and High divides by three the wheel and drag step.
     */
    protected enum Precision {Low, Medium, High};

    protected Timer timer = null;
    
    /**
     * Builds the channels, then starts the timer that pushes pending values; Swing timers fire on
     * the event dispatch thread, the same thread as the mouse handlers.
     */
    BasicAdjustPanel(int adjustParamsCount) {
        this.adjustParamsCount = adjustParamsCount;
        nameLabel = new FontAdjust.FontLabel("");
        nameLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        channelData = new ChannelData[adjustParamsCount];
        for (int i = 0; i < adjustParamsCount; i++)
            channelData[i] = new ChannelData();
        timer = new Timer(100, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                for (ChannelData cd : channelData)
                    cd.timerUpdate();
            }
        });
        timer.start();
        nameLabel.setText("--empty--");
        displayLayout(includeName);
    }
    
    @Override
    protected String getFontGroup() {
        return "Adjust"+adjustParamsCount;
    }

    @Override
    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        ps.addParams(new String[] {
            "prec", "",
            "min", "max",
        });
        return ps;
    }
    
    /**
     * Each list is applied only up to the shorter of its length and the channel count, so extra
     * entries are ignored and missing ones leave channels unchanged. setMinMax runs after each
     * limit so labels and digits follow.
     */
    @Override
    public void setParams(ParamsSet paramsSet) {
        super.setParams(paramsSet);
        int vi[] = paramsSet.getInts("prec");
        for (int i = 0; i < Math.min(channelData.length, vi.length); i++) {
            ChannelData cd = channelData[i];
            cd.setPrecision(vi[i]);
        }
        double v[] = paramsSet.getDoubles("min");
        for (int i = 0; i < Math.min(channelData.length, v.length); i++) {
            ChannelData cd = channelData[i];
            cd.min = v[i];
            cd.setMinMax();
        }
        v = paramsSet.getDoubles("max");
        for (int i = 0; i < Math.min(channelData.length, v.length); i++) {
            ChannelData cd = channelData[i];
            cd.max = v[i];
            cd.setMinMax();
        }
    }
    
    /**
     * Does nothing unless a channel or setter asked for an update. Fonts are shrunk in steps until
     * the measured text fits or no further reduction is possible.
     */
    @Override
    public void update() {
        if (!requestDisplayUpdate)
            return;
        int w = 0;
        int h = 0;
        boolean fontAdjust = false;
        nameLabel.setFont(fontSmall);
        for (ChannelData cd: channelData)
            cd.setFont();
        do {
            TextSize ts1 = includeName ? getTextSize(nameLabel.getFont(), nameLabel.getText()) : new TextSize(0, 0);
            TextSize ts2 = new TextSize(0, 0);
            for (ChannelData cd: channelData)
                ts2.addVertical(cd.getTextSize());
            w = (int) maxx(ts1.w, ts2.w) + 8;
            h = (int) (ts1.h + ts2.h) + 2;
            if (w > getWidth() || h > getHeight()) {
                // Target size spreads the height over half a line for the name plus 1.5 per
                // channel, e.g. height 200 with 2 channels gives 200 / 3.5 ≈ 57.
                double size = getHeight() / (0.5 + channelData.length*1.5);
                reduceFontSize(size);
                nameLabel.setFont(fontSmall);
                for (ChannelData cd: channelData)
                    cd.setFont();
                fontAdjust = true;
            }
        } while ((w > getWidth() || h > getHeight()) && canReduceFontSize());
        // Sizes all fonts only when a reduction happened in the loop.
        if (fontAdjust)
            sizeFontAll();
        this.revalidate();
        requestDisplayUpdate = false;
    }

    @Override
    public void reset() {
    }

    @Override
    public void updateColor() {
        for (ChannelData cd: channelData)
            cd.updateColor();
    }

    @Override
    public boolean needData() {
        return false;
    }

    /**
     * The name spans row 0 when shown; each channel gets its own row below it, filling both ways
     * with equal weight so the channels share the space evenly.
     */
    @Override
    protected void displayLayout(boolean includeName) {
        removeAll();
        this.setLayout(new GridBagLayout());
        GridBagConstraints c;

        if (includeName) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTH;
            c.gridwidth = 3;
            c.weightx = 0;
            c.weighty = 0;
            this.add(nameLabel, c);
        }
        for (int ii = 0; ii < adjustParamsCount; ii++) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = ii+1;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 1;
            c.weighty = 1;
            this.add(channelData[ii].getPanel(), c);
        }
    }

    /**
     * Writes "prec", "min" and "max" each followed by one ":"-prefixed entry per channel, e.g. two
     * channels at Medium and High give "prec:1:2 ", in the form setParams reads back.
     */
    @Override
    public String generateParams() {
        StringBuilder sb = new StringBuilder();
        sb.append(super.generateParams());
        sb.append("prec");
        for (ChannelData cd: channelData) {
            sb.append(":");
            sb.append(cd.getPrecisionIndex());
        }
        sb.append(" ");
        sb.append("min");
        for (ChannelData cd: channelData) {
            sb.append(":");
            sb.append(StringUtil.formatDoubleEE(cd.min, false));
        }
        sb.append(" ");
        sb.append("max");
        for (ChannelData cd: channelData) {
            sb.append(":");
            sb.append(StringUtil.formatDoubleEE(cd.max, false));
        }
        sb.append(" ");
        return sb.toString();
    }
}
