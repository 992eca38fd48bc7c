/*
 * Shows one channel's current reading in the large label and six held samples in the small labels,
 * all taken from one AutoHold instance. setParams or the "C:" menu action pick the channel and its
 * ValueFormat. update() then feeds each non-NaN reading to the AutoHold and redraws only when a
 * redraw is requested. Popup radio items encode tolerance, lock time and minimum value in their
 * action commands, and actionPerformed parses those back into the same AutoHold. generateScriptCmd
 * writes these settings in the form setParams reads, with tolerance in percent.
 */
package dk.talrozo.panels;

import dk.talrozo.main.AutoHold;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.StringUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AutoHoldReadoutPanel extends BasicLargeNSmallPanel implements ActionListener {
    public static String panelName = "AutoHoldReadout";
    protected String channel = null;
    /**
     * Placeholder format, used until a channel is chosen and findValueFormat replaces it.
     */
    protected ValueFormat fmt = new ValueFormat("??", "", ValueFormat.formatD2);
    /**
     * Holds every sample this panel shows, copies or resets, so all settings and readouts go
     * through this one object.
     */
    protected AutoHold ah = new AutoHold(this);

    public AutoHoldReadoutPanel() {
        super(3);
        // Tooltips number the left column #1 to #3 and the right column #4 to #6, matching the
        // sample indices used in update().
        small1LeftLabel.setToolTipText("#1");
        small1RightLabel.setToolTipText("#4");
        small2LeftLabel.setToolTipText("#2");
        small2RightLabel.setToolTipText("#5");
        small3LeftLabel.setToolTipText("#3");
        small3RightLabel.setToolTipText("#6");
        displayLayout(includeName);
    }

    @Override
    public String getPanelName() {
        return panelName;
    }

    @Override
    public ParamsSet getParamsSet() {
        ParamsSet ps = super.getParamsSet();
        // nChannels is 1, so setParams only ever reads channels.get(0).
        ps.addParams(new String[]{"tol", "time", "min"});
        ps.nChannels = 1;
        return ps;
    }

    @Override
    public void setParams(ParamsSet paramsSet) {
        super.setParams(paramsSet);
        channel = paramsSet.channels.get(0);
        Double d;

        // The script value is in percent and AutoHold takes a fraction, so tol 0.1 is stored as
        // 0.001; generateScriptCmd multiplies by 100 to reverse this.
        d = paramsSet.getValue("tol");
        if (d != null) {
            ah.setTolerance(d / 100.0);
        }

        d = paramsSet.getValue("time");
        if (d != null) {
            ah.setLockTime(d);
        }

        d = paramsSet.getValue("min");
        if (d != null) {
            ah.setMinValue(d);
        }

        // The format is looked up only after the channel is known; the unit is also used by the
        // menus and clipboard text.
        fmt = InterfaceThreads.findValueFormat(channel);
        largeLabel.setToolTipText(channel);
    }

    @Override
    public void update() {
        // While hidden, no readings are taken, so the AutoHold gets no samples during that time.
        if (!isVisible()) {
            return;
        }

        if (channel == null) {
            super.update();
            return;
        }

        //----------------------
        // Retrieve the values
        //
        double value = readValue(channel);
        // NaN readings are dropped before they can reach the AutoHold.
        if (!Double.isNaN(value)) {
            if (ah.newValue(value)) {
                requestDisplayUpdate = true;
            }
        }

        //---------------------
        // Update display
        //
        if (requestDisplayUpdate) {
            // Sample indices 0 to 5 are shown as #1 to #6.
            String s1 = ah.getSampleAsString(0, fmt.format);
            String s2 = ah.getSampleAsString(1, fmt.format);
            String s3 = ah.getSampleAsString(2, fmt.format);
            String s4 = ah.getSampleAsString(3, fmt.format);
            String s5 = ah.getSampleAsString(4, fmt.format);
            String s6 = ah.getSampleAsString(5, fmt.format);

            update(channel,
                    fmt.format.formatDisplay(ah.getCurrentValue()) + fmt.unit,
                    "#1: " + s1, "#4: " + s4,
                    "#2: " + s2, "#5: " + s5,
                    "#3: " + s3, "#6: " + s6);

            // The flag is cleared so later calls skip the redraw until it is set again.
            requestDisplayUpdate = false;
        }

    }

    @Override
    public void reset() {
        ah.reset();
    }

    @Override
    protected boolean supportReset() {
        return true;
    }

    private void addToleranceMenuItem(JMenu menu, double tol) {
        // The label shows percent while the action command carries the raw fraction.
        JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(Double.toString(tol * 100.0) + "%");
        // Selection uses exact double equality, so a tolerance that matches no listed value leaves
        // no item selected.
        if (tol == ah.getTolerance()) {
            mi.setSelected(true);
        }
        // Because the command already holds the fraction, actionPerformed passes it to
        // setTolerance without scaling.
        mi.setActionCommand("tol:" + Double.toString(tol));
        mi.addActionListener(this);
        menu.add(mi);
    }

    private void addLockTimeMenuItem(JMenu menu, double lt) {
        JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(Double.toString(lt) + "s");
        if (lt == ah.getLockTime()) {
            mi.setSelected(true);
        }
        mi.setActionCommand("t:" + Double.toString(lt));
        mi.addActionListener(this);
        menu.add(mi);
    }

    private void addMinValueMenuItem(JMenu menu, double value) {
        // The label uses engineering formatting with the channel unit, but the command uses
        // Double.toString for parsing.
        JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(StringUtil.formatDoubleEE(value) + fmt.unit);
        if (value == ah.getMinValue()) {
            mi.setSelected(true);
        }
        mi.setActionCommand("min:" + Double.toString(value));
        mi.addActionListener(this);
        menu.add(mi);
    }

    @Override
    protected void popupMenuAdjust() {
        //-----------------------
        // Select channel
        //
        selectMenu("Select channel", "C:", channel,
                InterfaceThreads.listChannels(true, "*"), '.', this);

        JMenu menu;

        //-----------------------
        // Tolerance
        //
        menu = new FontAdjust.FontMenu("Tolerance");
        popupMenu.add(menu);
        addToleranceMenuItem(menu, 0.0001);
        addToleranceMenuItem(menu, 0.0003);
        addToleranceMenuItem(menu, 0.001);
        addToleranceMenuItem(menu, 0.003);
        addToleranceMenuItem(menu, 0.01);
        addToleranceMenuItem(menu, 0.03);
        addToleranceMenuItem(menu, 0.1);

        //-----------------------
        // Lock time
        //
        menu = new FontAdjust.FontMenu("Lock time");
        popupMenu.add(menu);
        addLockTimeMenuItem(menu, 1.0);
        addLockTimeMenuItem(menu, 1.5);
        addLockTimeMenuItem(menu, 2.0);
        addLockTimeMenuItem(menu, 3.0);

        //-----------------------
        // Min. value
        //
        menu = new FontAdjust.FontMenu("Min. value");
        popupMenu.add(menu);
        addMinValueMenuItem(menu, 0.0);
        addMinValueMenuItem(menu, 0.0001);
        addMinValueMenuItem(menu, 0.001);
        addMinValueMenuItem(menu, 0.01);
        addMinValueMenuItem(menu, 0.1);
        addMinValueMenuItem(menu, 1.0);
        addMinValueMenuItem(menu, 10.0);
        addMinValueMenuItem(menu, 100.0);

        JMenuItem mi = new FontAdjust.FontMenuItem("Numbers to clipboard ");
        mi.setActionCommand("cc");
        mi.addActionListener(this);
        popupMenu.add(mi);

        // The panel-specific items are added before the superclass entries and the basic menu.
        super.popupMenuAdjust();
        addBasicPopupMenu();
    }


    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().startsWith("C:")) {
            // substring(2) strips the "C:" prefix. The old samples belong to the previous channel,
            // so reset() clears them after the format and tooltip are refreshed.
            channel = e.getActionCommand().substring(2);
            fmt = InterfaceThreads.findValueFormat(channel);
            largeLabel.setToolTipText(channel);
            reset();
        } else if (e.getActionCommand().startsWith("tol:")) {
            // substring(4) strips "tol:". "t:" is tested separately, and "tol:" never matches it
            // because its second character is 'o'.
            ah.setTolerance(StringUtil.parseDoubleEE(e.getActionCommand().substring(4)));
        } else if (e.getActionCommand().startsWith("t:")) {
            ah.setLockTime(StringUtil.parseDoubleEE(e.getActionCommand().substring(2)));
        } else if (e.getActionCommand().startsWith("min:")) {
            ah.setMinValue(StringUtil.parseDoubleEE(e.getActionCommand().substring(4)));
        } else if (e.getActionCommand().startsWith("cc")) {
            copyNumbersToClipboard();
        }
    }

    @Override
    public boolean needData() {
        return true;
    }

    private void copyNumbersToClipboard() {
        StringBuilder sb = new StringBuilder();
        for (Double d : ah.getSampleList()) {
            // Double.toString always writes '.', so it is swapped for the locale separator; in a
            // comma locale 1.25 becomes "1,25" when pasted.
            sb.append(Double.toString(d).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
            sb.append("\n");
        }

        toClipboard(sb.toString());
    }

    @Override
    protected String generateClipboardText() {
        StringBuilder sb = new StringBuilder();

        // The formatted copy starts with the panel name, then lists each sample with display
        // formatting and unit, unlike the raw numbers copied by copyNumbersToClipboard.
        sb.append(nameLabel.getText());
        sb.append("\n");

        for (Double d : ah.getSampleList()) {
            sb.append(fmt.format.formatDisplay(d) + fmt.unit);
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
    public String generateScriptCmd() {
        StringBuilder sb = new StringBuilder();

        sb.append(panelName);
        sb.append(" ");
        sb.append(channel);
        sb.append(" ");
        sb.append("tol:");
        // The stored fraction is turned back into percent, so 0.001 is written as 0.1, which
        // setParams divides by 100 again.
        sb.append(StringUtil.formatDoubleEE(ah.getTolerance() * 100.0, false));
        sb.append(" ");
        sb.append("time:");
        sb.append(StringUtil.formatDoubleEE(ah.getLockTime(), false));
        sb.append(" ");
        sb.append("min:");
        sb.append(StringUtil.formatDoubleEE(ah.getMinValue(), false));
        sb.append(" ");
        sb.append(generateParams());
        sb.append(generateParamsColor());

        return sb.toString();
    }

}
