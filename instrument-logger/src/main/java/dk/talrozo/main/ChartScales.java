/*
 * Keeps per-channel chart axis settings in a list of ChartScale entries: decimals, SI and log
 * flags, and either fixed limits or auto-ranging parameters. The list is persisted as
 * pipe-separated lines in settingsScales.txt under the config path and edited through
 * ScalesTableModel. The constructor loads that file. ChartScale constructors and setters, table
 * edits and removals set the shared changed flag, and saveDefault writes only when it is set. At
 * draw time setAxisScale turns a scale plus the plotted values into an axis range. List changes
 * reach table listeners through changeNotification, which moves delivery onto the Swing event
 * thread when needed.
 */
package dk.talrozo.main;

import dk.talrozo.util.FileUtil;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;

/**
 * Class to handle chart scales
 *
 */
public class ChartScales {

    /**
     * One axis configuration keyed by name. In auto mode, range is the smallest span the axis may
     * have and bottomStep is the grid the lower bound is rounded down to; otherwise min and max
     * are the fixed limits. Only the fields written by toString survive a save, so chartPosition,
     * axis names and sync settings live only in memory.
     */
    public class ChartScale implements Comparable<ChartScale> {

        private String name = "";
        private double range = 1d;
        private double bottomStep = 5d;
        private double min = 0d;
        private double max = 0;
        private int decimals = 2;
        private boolean auto = false;
        private boolean autoIncludeZero = false;
        private boolean log = false;
        private boolean si = false;
        /**
         * Share of the padding placed below the data when the data span is smaller than range.
         * Padding below equals (range - span) * chartPosition, so 0.5 centres the data in the
         * minimum span.
         */
        private double chartPosition = 0.5d;
        /**
         * Cached display name built by getAxisName; null means it is derived again from name and
         * the column unit.
         */
        private String axisName = null;
        private String axisOverrideName = null;
        /**
         * Set by setAxisName and cleared by the first isAxisNameChange call after it.
         */
        private boolean axisNameChange = false;
        private String syncToScale = null;
        private boolean sync = false;

        public ChartScale(String name, int decimals, boolean auto, boolean autoIncludeZero, double range, double bottomStep, double min, double max) {
            this.name = name;
            this.decimals = decimals;
            this.auto = auto;
            this.autoIncludeZero = autoIncludeZero;
            this.range = range;
            setBottomStep(bottomStep);
            this.min = min;
            this.max = max;
            // Marks the owning ChartScales as needing a save; an inner ChartScale always belongs
            // to an outer instance.
            ChartScales.this.changed = true;
        }

        public ChartScale() {
            ChartScales.this.changed = true;
        }

        /**
         * Trims the name and turns blank into null. Null drops the override, so the next
         * getAxisName rebuilds the label from the column unit. The value is stored both as the
         * cached axis name and as the override, and the change flag is raised.
         */
        public void setAxisName(String name) {
            if (name != null) {
                name = name.trim();
                if (name.isEmpty()) {
                    name = null;
                }
            }

            axisName = name;
            axisOverrideName = name;
            axisNameChange = true;
        }

        /**
         * Read-and-clear: returns true once per setAxisName call, so only the first caller sees
         * each change.
         */
        public boolean isAxisNameChange() {
            boolean v = axisNameChange;
            axisNameChange = false;
            return v;
        }

        /**
         * Trimmed; a blank name or the scale's own name is stored as null, so a scale never syncs
         * to itself.
         */
        public void setSyncToScale(String name) {
            if (name != null) {
                name = name.trim();
                if (name.isEmpty() || name.equals(this.name)) {
                    name = null;
                }
            }
            syncToScale = name;
        }

        public String getSyncToScale() {
            return syncToScale;
        }

        public void setIsSync(boolean sync) {
            this.sync = sync;
        }

        public boolean isSync() {
            return sync;
        }

        public String getAxisOverrideName() {
            return axisOverrideName;
        }

        /**
         * Builds and caches "name (unit)" from the column of the same name in Support.dataBase,
         * with '_' and '-' removed from the unit. For example, name "Temp" with unit "_C" gives
         * "Temp (C)". With no matching column or an empty unit the label is just the name. The
         * cache holds until setAxisName runs, so later unit changes are not seen before then.
         */
        public String getAxisName() {
            if (axisName == null) {
                int column = Support.dataBase.header().getIndex(name);
                String u = "";
                if (column >= 0) {
                    u = Support.dataBase.format().get(column).unit;
                    u = u.replace("_", "").replace("-", "");
                }
                if (u.length() > 0) {
                    axisName = name + " (" + u + ")";
                } else {
                    axisName = name;
                }
            }
            return axisName;
        }

        /**
         * Rebuilds a scale from a line written by toString. Unknown keys are skipped and absent
         * keys keep the field defaults. Integer flags count as true when nonzero. A malformed
         * number throws NumberFormatException out of this constructor, and loadFromFile catches
         * only IOException.
         */
        public ChartScale(String line) {
            for (Support.ConfigLineElement element : new Support.ConfigLineSplitter(line)) {
                if (element.name.equalsIgnoreCase("name")) {
                    this.name = element.value;
                } else if (element.name.equalsIgnoreCase("decimals")) {
                    this.decimals = Integer.parseInt(element.value);
                } else if (element.name.equalsIgnoreCase("auto")) {
                    this.auto = Integer.parseInt(element.value) != 0;
                } else if (element.name.equalsIgnoreCase("log")) {
                    this.log = Integer.parseInt(element.value) != 0;
                } else if (element.name.equalsIgnoreCase("si")) {
                    this.si = Integer.parseInt(element.value) != 0;
                } else if (element.name.equalsIgnoreCase("autoIncludeZero")) {
                    this.autoIncludeZero = Integer.parseInt(element.value) != 0;
                } else if (element.name.equalsIgnoreCase("range")) {
                    this.range = Double.parseDouble(element.value);
                } else if (element.name.equalsIgnoreCase("bottomStep")) {
                    this.bottomStep = Double.parseDouble(element.value);
                } else if (element.name.equalsIgnoreCase("min")) {
                    this.min = Double.parseDouble(element.value);
                } else if (element.name.equalsIgnoreCase("max")) {
                    this.max = Double.parseDouble(element.value);
                }
            }
            ChartScales.this.changed = true;
        }

        /**
         * Writes key:value pairs separated by '|', with booleans as 0/1, using the same keys the
         * line constructor reads. loadFromFile needs the '|' to accept the line at all.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("name:").append(this.name).append("|");
            sb.append("decimals:").append(this.decimals).append("|");
            sb.append("auto:").append(this.auto ? 1 : 0).append("|");
            sb.append("log:").append(this.log ? 1 : 0).append("|");
            sb.append("si:").append(this.si ? 1 : 0).append("|");
            sb.append("autoIncludeZero:").append(this.autoIncludeZero ? 1 : 0).append("|");
            sb.append("range:").append(this.range).append("|");
            sb.append("bottomStep:").append(this.bottomStep).append("|");
            sb.append("min:").append(this.min).append("|");
            sb.append("max:").append(this.max);
            return sb.toString();
        }

        /**
         * In auto mode, takes the y values in series[1], one per entry of series[0]; otherwise it
         * uses min and max directly. The auto steps are: data min/max, widen to zero if asked (not
         * on log), clamp to chartLowLog on log, pad below toward range, round the bottom down to
         * bottomStep, add 1% on top, then force at least range. Example with data 10 to 10.2,
         * range 1, bottomStep 1 and chartPosition 0.5: padding 0.4 gives 9.6, floor gives 9, and
         * the top becomes 10.2 + 0.012 = 10.212.
         */
        public void setAxisScale(ValueAxis axis, double[][] series) {
            if (axis == null) {
                return;
            }
            double mi, mx;
            if (auto && series.length > 0 && series[0].length > 0) {
                double dataMin = Double.MAX_VALUE;
                double dataMax = -Double.MAX_VALUE;
                for (int i = 0; i < series[0].length; i++) {
                    double v = series[1][i];
                    if (v > dataMax) {
                        dataMax = v;
                    }
                    if (v < dataMin) {
                        dataMin = v;
                    }
                }
                mi = dataMin;
                mx = dataMax;
                // A log axis cannot show zero or negatives, so zero inclusion applies only to
                // linear axes. For example, data 2..3 becomes 0..3.
                if (this.autoIncludeZero && !this.log) {
                    if (mi > 0) {
                        mi = 0;
                    }
                    if (mx < 0) {
                        mx = 0;
                    }
                }
                // The bottom is clamped before the span is measured and again after padding and
                // rounding, since both steps can push it lower.
                if (this.log && mi < Support.systemSettings.chartLowLog) {
                    mi = Support.systemSettings.chartLowLog;
                }
                // The 1e-10 floor keeps the division finite when all values are equal.
                double d = Math.max(mx - mi, 1e-10);
                // d * n equals (range - d) * chartPosition, the padding below; it is positive only
                // when the data span is below range.
                double n = ((this.range - d) / d) * this.chartPosition;
                if (n > 0) {
                    mi -= d * n;
                }
                // A bottomStep at or below 1e-10 turns rounding off; the dateTime, index and
                // minutes defaults use 0.
                if (bottomStep > 1e-10) {
                    mi = Math.floor(mi / bottomStep) * bottomStep;
                }
                if (this.log && mi < Support.systemSettings.chartLowLog) {
                    mi = Support.systemSettings.chartLowLog;
                }
                // 1% headroom above the top value, measured from the already lowered bottom.
                mx += (mx - mi) * 0.01;
                if (mx - mi < this.range) {
                    mx = mi + this.range;
                }
            } else {
                mi = this.min;
                mx = this.max;
            }

            // Forces max above min before setRange, in manual mode too. For example, min = max = 5
            // gives max = 5 + 1e-9 + 1e-100. The tiny absolute term still separates the bounds
            // when both are 0.
            Double dd = (Math.abs(mi) + Math.abs(mx)) * 1e-10 + 1e-100;
            if (mx <= mi + dd) {
                mx = mi + dd;
            }

            axis.setRange(mi, mx);

            // Applies to log axes spanning extreme magnitudes: a bound below 1e-7, above 1e7, or a
            // max/min ratio over 1e7. There, a Support.MyDecimalFormat tick-format override is
            // switched with seteFormat(true). Nothing here switches it back.
            if (this.log && (mi < 1e-7 || mx > 1e7 || mx / mi > 1e7) && axis instanceof NumberAxis) {
                NumberFormat df = ((NumberAxis) axis).getNumberFormatOverride();
                if (df != null && df instanceof Support.MyDecimalFormat) {
                    ((Support.MyDecimalFormat) df).seteFormat(true);
                }
            }
        }

        /**
         * Same auto-range rules as the series overload, but over a flat array of values; the axis
         * must not be null.
         */
        public void setAxisScale(NumberAxis axis, double[] data) {
            double mi, mx;
            if (auto && data.length > 0) {
                double dataMin = Double.MAX_VALUE;
                double dataMax = -Double.MAX_VALUE;
                for (int i = 0; i < data.length; i++) {
                    double v = data[i];
                    if (v > dataMax) {
                        dataMax = v;
                    }
                    if (v < dataMin) {
                        dataMin = v;
                    }
                }
                mi = dataMin;
                mx = dataMax;
                if (this.autoIncludeZero && !this.log) {
                    if (mi > 0) {
                        mi = 0;
                    }
                    if (mx < 0) {
                        mx = 0;
                    }
                }
                if (this.log && mi < Support.systemSettings.chartLowLog) {
                    mi = Support.systemSettings.chartLowLog;
                }
                double d = Math.max(mx - mi, 1e-10);
                double n = ((this.range - d) / d) * this.chartPosition;
                if (n > 0) {
                    mi -= d * n;
                }
                if (bottomStep > 1e-10) {
                    mi = Math.floor(mi / bottomStep) * bottomStep;
                }
                if (this.log && mi < Support.systemSettings.chartLowLog) {
                    mi = Support.systemSettings.chartLowLog;
                }
                mx += (mx - mi) * 0.01;
                if (mx - mi < this.range) {
                    mx = mi + this.range;
                }
            } else {
                mi = this.min;
                mx = this.max;
            }

            Double dd = (Math.abs(mi) + Math.abs(mx)) * 1e-10 + 1e-100;
            if (mx <= mi + dd) {
                mx = mi + dd;
            }

            axis.setRange(mi, mx);
            if (this.log && (mi < 1e-7 || mx > 1e7 || mx / mi > 1e7) && axis instanceof NumberAxis) {
                NumberFormat df = axis.getNumberFormatOverride();
                if (df != null && df instanceof Support.MyDecimalFormat) {
                    ((Support.MyDecimalFormat) df).seteFormat(true);
                }
            }
        }

        public boolean isLog() {
            return this.log;
        }

        public boolean isSi() {
            return si;
        }

        public double getMin() {
            return this.min;
        }

        public void setMin(double min) {
            this.min = min;
            ChartScales.this.changed = true;
        }

        public double getMax() {
            return this.max;
        }

        public void setMax(double max) {
            this.max = max;
            ChartScales.this.changed = true;
        }

        public int getDecimals() {
            return this.decimals;
        }

        public void setDecimals(int decimals) {
            this.decimals = decimals;
            ChartScales.this.changed = true;
        }

        public boolean isAuto() {
            return this.auto;
        }

        public boolean isSI() {
            return this.si;
        }

        public void setSI(boolean si) {
            this.si = si;
            ChartScales.this.changed = true;
        }

        public void setLog(boolean log) {
            this.log = log;
            ChartScales.this.changed = true;
        }

        public void setAuto(boolean auto) {
            this.auto = auto;
            ChartScales.this.changed = true;
        }

        public boolean isAutoIncludeZero() {
            return this.autoIncludeZero;
        }

        public void setAutoIncludeZero(boolean autoIncludeZero) {
            this.autoIncludeZero = autoIncludeZero;
            ChartScales.this.changed = true;
        }

        public String getName() {
            return this.name;
        }

        public double getRange() {
            return this.range;
        }

        public void setRange(double range) {
            this.range = range;
            ChartScales.this.changed = true;
        }

        public double getBottomStep() {
            return this.bottomStep;
        }

        public void setBottomStep(double bottomStep) {
            this.bottomStep = bottomStep;
            ChartScales.this.changed = true;
        }

        public double getChartPosition() {
            return chartPosition;
        }

        /**
         * Does not mark the owner changed, since chartPosition is not part of the saved line.
         */
        public void setChartPosition(double chartPosition) {
            this.chartPosition = chartPosition;
        }

        /**
         * Orders scales by name using case-sensitive String.compareTo; sort() relies on this.
         */
        @Override
        public int compareTo(ChartScale o) {
            return name.compareTo(o.name);
        }

        /**
         * Builds a "#scale" line of space-separated values: name, decimals, then SI, log and auto
         * as 0/1. Auto scales then add autoIncludeZero, range and bottomStep; fixed scales add min
         * and max. For example, a fixed scale gives "#scale V 2 0 0 0 0.0 10.0". Unlike toString,
         * the values are unlabelled and their order is fixed.
         */
        public String generateScript() {
            StringBuilder sb = new StringBuilder();
            sb.append("#scale").append(" ");
            sb.append(name).append(" ");
            sb.append(getDecimals()).append(" ");
            sb.append(isSI() ? 1 : 0).append(" ");
            sb.append(isLog() ? 1 : 0).append(" ");
            sb.append(isAuto() ? 1 : 0).append(" ");
            if (isAuto()) {
                sb.append(isAutoIncludeZero() ? 1 : 0).append(" ");
                sb.append(getRange()).append(" ");
                sb.append(getBottomStep());
            } else {
                sb.append(getMin()).append(" ");
                sb.append(getMax());
            }
            return sb.toString();
        }
    }

    /**
     * Delegates to ChartScale.compareTo, so sort() orders by name.
     */
    private class ChartScaleComparator implements Comparator<ChartScale> {

        @Override
        public int compare(ChartScale o1, ChartScale o2) {
            return o1.compareTo(o2);
        }
    }

    /**
     * Stores only a reference to this owner at construction, so it can be created before the
     * scales list below is initialised.
     */
    protected ScalesTableModel scalesTableModel = new ScalesTableModel(this);
    /**
     * The addScale methods keep names unique; loadFromFile appends without that check.
     */
    private List<ChartScale> scales = new ArrayList<>();
    /**
     * Set when the next notification must also refresh the header; sendNotifications clears it.
     */
    private boolean formatChanged = true;

    private JTable table = null;
    /**
     * Save-needed flag, written by ChartScale and by the table model as well.
     */
    private boolean changed = false;
    /**
     * English-locale format with no grouping and up to 8 fraction digits. The table model uses it
     * to display and parse values, and the English locale makes '.' the decimal point.
     */
    private NumberFormat nf = null;

    private String scaleCountName = null;
    private String scalePercentName = null;
    private String scaleTimeName = null;
    private String scaleDateTimeName = null;
    private boolean centerSpan = false;

    public ChartScales() {
        nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(8);
        nf.setMinimumFractionDigits(0);
        // Runs after nf is set up. loadDefault leaves changed false, even though building each
        // ChartScale sets it.
        this.loadDefault();
    }

    /**
     * Built-in axis labels can be renamed through overrideName; null means the built-in text is
     * used.
     */
    public String getCountName() {
        if (scaleCountName != null) {
            return scaleCountName;
        }
        return "Count";
    }

    public String getPercentName() {
        if (scalePercentName != null) {
            return scalePercentName;
        }
        return "Percent";
    }

    public String getTimeName() {
        if (scaleTimeName != null) {
            return scaleTimeName;
        }
        return "time";
    }

    public String getDateTimeName() {
        if (scaleDateTimeName != null) {
            return scaleDateTimeName;
        }
        return "dateTime";
    }

    /**
     * Clears every per-scale override and, with it, every cached label, so getAxisName recomputes
     * units. It also restores the four built-in labels.
     */
    public void resetOverrides() {
        for (ChartScale cs : scales) {
            cs.setAxisName(null);
        }
        scaleDateTimeName = scaleTimeName = scalePercentName = scaleCountName = null;
    }

    /**
     * A full notification is needed because columns 8 and 9 change both header text and cell
     * meaning.
     */
    public void setCenterSpan(boolean centerSpan) {
        this.centerSpan = centerSpan;
        scalesTableModel.changeNotification(true);
    }

    public boolean getCenterSpan() {
        return this.centerSpan;
    }

    /**
     * Asks Support.dataBase whether the column named like the scale uses ValueFormatterDigital.
     */
    private boolean isDigital(String name) {
        int n = Support.dataBase.header().getIndex(name);
        return n >= 0 && Support.dataBase.format().get(n).format instanceof ValueFormat.ValueFormatterDigital;
    }

    /**
     * For the four built-in names, only a label is stored. Any other name goes through getScale,
     * which creates a missing scale with defaults. A blank newName sets the scale's own name as
     * its label, without the unit suffix. For digital columns, sub-scales named scaleName plus a
     * space get the same new prefix: renaming "D" to "Bits" relabels "D 2" as "Bits 2".
     */
    public void overrideName(String scaleName, String newName) {
        if (scaleName.equals("Count")) {
            scaleCountName = newName;
            return;
        }
        if (scaleName.equals("Percent")) {
            scalePercentName = newName;
            return;
        }
        if (scaleName.equals("time")) {
            scaleTimeName = newName;
            return;
        }
        if (scaleName.equals("dateTime")) {
            scaleDateTimeName = newName;
            return;
        }

        ChartScale cs = getScale(scaleName);
        if (cs == null) {
            return;
        }
        if (newName.trim().isEmpty()) {
            newName = cs.name;
        }
        cs.setAxisName(newName);

        if (isDigital(scaleName)) {
            for (ChartScale csx : scales) {
                if (csx.name.startsWith(scaleName + " ")) {
                    csx.setAxisName(newName + csx.name.substring(scaleName.length()));
                }
            }
        }
    }

    /**
     * getScale creates the slave scale if absent; the master name is stored as given and not
     * looked up.
     */
    public void syncToName(String masterScale, String slaveScale) {
        ChartScale cs = getScale(slaveScale);
        cs.setSyncToScale(masterScale);
    }

    public void disableSync() {
        for (ChartScale cs : scales) {
            cs.setSyncToScale(null);
        }
    }

    public void setTable(JTable table) {
        this.table = table;
    }

    /**
     * Leaves changed untouched, so a following saveDefault writes only if something else set the
     * flag.
     */
    public void clearAllScales() {
        scales.clear();
        scalesTableModel.changeNotification(true);
    }

    /**
     * A scale whose name is already present is ignored; the first scale with a name wins.
     */
    public void addScale(ChartScale scale) {
        if (getExistingScale(scale.name) == null) {
            scales.add(scale);
            scalesTableModel.changeNotification(true);
        }
    }

    public boolean containScale(String name) {
        for (ChartScale sc : scales) {
            if (sc.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * If a scale with the same name exists, it is returned unchanged and the given settings are
     * not applied.
     */
    public ChartScale addScale(String name, int decimals, boolean auto, boolean autoIncludeZero, double range, double bottomStep, double min, double max) {
        for (ChartScale cs : scales) {
            if (cs.name.equals(name)) {
                return cs;
            }
        }
        ChartScale sc = new ChartScale(name, decimals, auto, autoIncludeZero, range, bottomStep, min, max);
        scales.add(sc);
        scalesTableModel.changeNotification(true);
        return sc;
    }

    public ChartScale getExistingScale(String name) {
        for (ChartScale cs : scales) {
            if (cs.name.equals(name)) {
                return cs;
            }
        }
        return null;
    }

    /**
     * Returns the scale of that name, creating one if absent. dateTime, index and minutes get auto
     * with no zero, range 0 and bottomStep 0, so the axis follows the data closely. Others get
     * auto including zero, with range 1 and step 1. Both use 2 decimals and fixed limits 0..100
     * for when auto is switched off.
     */
    public ChartScale getScale(String name) {
        for (ChartScale cs : scales) {
            if (cs.name.equals(name)) {
                return cs;
            }
        }
        if (name.equals("dateTime") || name.equals("index") || name.equals("minutes")) {
            return addScale(name, 2, true, false, 0d, 0d, 0d, 100d);
        } else {
            return addScale(name, 2, true, true, 1d, 1d, 0d, 100d);
        }
    }

    /**
     * Indexes the current order, which sort() rearranges; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public ChartScale getScale(int no) {
        return scales.get(no);
    }

    public ChartScale getNewScale() {
        return new ChartScale();
    }

    /**
     * Writes one toString line per scale, in list order; an IOException from the write sets
     * changed again, so the next saveDefault retries.
     */
    public void saveToFile(File file) {
        List<String> list = new ArrayList<>();
        for (ChartScale sc : scales) {
            list.add(sc.toString());
        }
        try {
            FileUtil.writeFile(file, list);
        } catch (IOException ex) {
            this.changed = true;
        }
    }

    /**
     * Appends to the current list, skipping blank lines, lines starting with ';' and lines without
     * '|'. Lines are not checked against existing names, so loading into a non-empty list can
     * create duplicates. The list is then sorted by name and the table refreshed.
     */
    public void loadFromFile(File file) {
        try {
            List<String> list = FileUtil.readFileAsList(file);
            for (String line : list) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith(";") && line.contains("|")) {
                    scales.add(new ChartScale(line));
                }
            }
            sort();
            scalesTableModel.changeNotification(true);
        } catch (IOException ex) {
        }
    }

    public void remove(ChartScale cs) {
        scales.remove(cs);
        this.changed = true;
        scalesTableModel.changeNotification(true);
    }

    /**
     * name is a regular expression that must match the whole scale name, as String.matches
     * requires. Walking from the end keeps the indices of unvisited entries valid after each
     * removal.
     */
    public void removeMask(String name) {
        for (int i = scales.size() - 1; i >= 0; i--) {
            ChartScale sc = scales.get(i);
            if (sc.name.matches(name)) {
                remove(i);
            }
        }
    }

    /**
     * Removes only the first scale with exactly this name.
     */
    public void remove(String name) {
        for (ChartScale cs : scales) {
            if (cs.name.equals(name)) {
                remove(cs);
                return;
            }
        }
    }

    /**
     * The int overload used by removeMask; it removes by position, not by object.
     */
    public void remove(int index) {
        scales.remove(index);
        this.changed = true;
        scalesTableModel.changeNotification(true);
    }

    /**
     * Skipped when nothing changed since the last load or save. The flag is cleared before the
     * write, and saveToFile sets it again if the write fails.
     */
    public void saveDefault() {
        if (!this.changed) {
            return;
        }
        this.changed = false;
        saveToFile(new File(Support.getConfigPath() + "/settingsScales.txt"));
    }

    /**
     * Clearing changed here means a freshly loaded list is not written back by the next
     * saveDefault.
     */
    public void loadDefault() {
        loadFromFile(new File(Support.getConfigPath() + "/settingsScales.txt"));
        this.changed = false;
    }

    /**
     * Table cell renderer for double numbers with dp
     */
    static class DecimalFormatRenderer extends DefaultTableCellRenderer {

        /**
         * The formatter is static and shared by every renderer; each construction reapplies
         * grouping off to it.
         */
        DecimalFormatRenderer() {
            nf.setGroupingUsed(false);
        }

        private static NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);

        /**
         * Numbers are formatted with the shared formatter; other values pass through unchanged to
         * the default renderer.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // First format the cell value as required

            if (value instanceof Number) {
                value = nf.format((Number) value);
            }

            // And pass it on to parent class
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
    }

    public ScalesTableModel getTableDataModel() {
        return this.scalesTableModel;
    }

    /**
     * Presents the outer list as 10 columns with one row per scale. scales.scales is that list,
     * and nf and centerSpan come from the outer instance.
     */
    public class ScalesTableModel implements TableModel {

        private ChartScales scales = null;

        ScalesTableModel(ChartScales owner) {
            scales = owner;
        }

        // A collection of listeners who are interested in hearing about table changes
        private List<TableModelListener> listeners = new ArrayList<>();

        @Override
        public void addTableModelListener(TableModelListener listener) {
            listeners.add(listener);
        }

        @Override
        public Class<?> getColumnClass(int column) {
            switch (column) {
                case 0:
                    return String.class;
                case 1:
                    return Integer.class;
                case 2:
                    return Boolean.class;
                case 3:
                    return Boolean.class;
                case 4:
                    return Boolean.class;
                case 5:
                    return Boolean.class;
                case 6:
                    return String.class;
                case 7:
                    return String.class;
                case 8:
                    return String.class;
                case 9:
                    return String.class;
                default:
                    return String.class;
            }
        }

        @Override
        public int getColumnCount() {
            return 10;
        }

        /**
         * In centre/span mode, columns 8 and 9 show the midpoint and width of the fixed limits
         * instead of the limits themselves.
         */
        @Override
        public String getColumnName(int column) {
            switch (column) {
                case 0:
                    return "Column";
                case 1:
                    return "Decimals";
                case 2:
                    return "SI";
                case 3:
                    return "Log";
                case 4:
                    return "Auto";
                case 5:
                    return "Auto includes zero";
                case 6:
                    return "Auto min. range";
                case 7:
                    return "Auto bottom step";
                case 8:
                    return centerSpan ? "Center" : "Minimum";
                case 9:
                    return centerSpan ? "Span" : "Maximum";
                default:
                    return "?";
            }
        }

        @Override
        public int getRowCount() {
            return scales.scales.size();
        }

        /**
         * Auto-only columns show "-" when auto is off, and the min/max columns show "-" when it is
         * on; column 5 also shows "-" on log scales. In centre/span mode, min 2 and max 8 show
         * centre 5 and span 6.
         */
        @Override
        public Object getValueAt(int row, int col) {
            boolean auto = scales.scales.get(row).auto;
            switch (col) {
                case 0:
                    return scales.scales.get(row).name;
                case 1:
                    return scales.scales.get(row).decimals;
                case 2:
                    return scales.scales.get(row).si;
                case 3:
                    return scales.scales.get(row).log;
                case 4:
                    return auto;
                case 5:
                    return auto && !scales.scales.get(row).log ? scales.scales.get(row).autoIncludeZero : "-";
                case 6:
                    return auto ? nf.format(scales.scales.get(row).range) : "-";
                case 7:
                    return auto ? nf.format(scales.scales.get(row).bottomStep) : "-";
                case 8:
                    if (auto) {
                        return "-";
                    }
                    if (centerSpan) {
                        return nf.format((scales.scales.get(row).min + scales.scales.get(row).max) / 2d);
                    }
                    return nf.format(scales.scales.get(row).min);
                case 9:
                    if (auto) {
                        return "-";
                    }
                    if (centerSpan) {
                        return nf.format(scales.scales.get(row).max - scales.scales.get(row).min);
                    }
                    return nf.format(scales.scales.get(row).max);
                default:
                    return '?';

            }
        }

        /**
         * The name is read-only. Auto parameters are editable only in auto mode and fixed limits
         * only when auto is off, matching the cells that show "-".
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            boolean auto = scales.scales.get(row).auto;
            switch (col) {
                case 0:
                    return false;
                case 1:
                    return true;
                case 2:
                    return true;
                case 3:
                    return true;
                case 4:
                    return true;
                case 5:
                    return auto;
                case 6:
                    return auto;
                case 7:
                    return auto;
                case 8:
                    return !auto;
                case 9:
                    return !auto;
                default:
                    return false;
            }
        }

        /**
         * Removes every registration of this listener, compared by identity, walking backwards so
         * removals don't skip entries.
         */
        @Override
        public void removeTableModelListener(TableModelListener listener) {
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i) == listener) {
                    listeners.remove(i);
                }
            }
        }

        /**
         * Commas in strings become points, so "1,5" reads as 1.5 with the English format.
         * DecimalFormat.parse returns a Long for whole values and a Double otherwise, hence the
         * two casts. Text with no leading number throws ParseException, which setValueAt ignores.
         */
        private double parseDouble(Object obj) throws ParseException {
            if (obj instanceof Double) {
                return (Double) obj;
            } else {
                String s = (String) obj;
                s = s.replace(',', '.');
                obj = nf.parse(s);
                if (obj instanceof Long) {
                    return (Long) obj;
                } else {
                    return (Double) obj;
                }
            }
        }

        /**
         * Whole numbers come back from nf as Long and are narrowed to int; unlike parseDouble,
         * commas are not replaced.
         */
        private int parseInt(Object obj) throws ParseException {
            if (obj instanceof Integer) {
                return (Integer) obj;
            } else {
                obj = nf.parse((String) obj);
                if (obj instanceof Long) {
                    return (int) (long) (Long) obj;
                } else {
                    return (Integer) obj;
                }
            }
        }

        /**
         * changed is set even when parsing fails and the field keeps its old value. After each
         * edit, only the edited row is announced to listeners.
         */
        @Override
        public void setValueAt(Object val, int row, int col) {

            ChartScales.this.changed = true;
            switch (col) {
                case 0:
                    scales.scales.get(row).name = (String) val;
                    break;
                case 1:
                    try {
                        scales.scales.get(row).decimals = parseInt(val);
                    } catch (ParseException ex) {
                    }
                    break;
                case 2:
                    scales.scales.get(row).si = (Boolean) val;
                    break;
                case 3:
                    scales.scales.get(row).log = (Boolean) val;
                    break;
                case 4:
                    scales.scales.get(row).auto = (Boolean) val;
                    break;
                case 5: {//auto include zero
                    scales.scales.get(row).autoIncludeZero = (Boolean) val;
                    break;
                }
                case 6: {
                    try {
                        scales.scales.get(row).range = parseDouble(val);
                    } catch (ParseException ex) {
                    }
                    break;
                }
                case 7: {
                    try {
                        scales.scales.get(row).bottomStep = parseDouble(val);
                    } catch (ParseException ex) {
                    }
                    break;
                }
                case 8: {
                    try {
                        double v = parseDouble(val);
                        // Centre mode keeps the span and moves the centre: min 2 and max 8 with
                        // centre 10 become 7..13.
                        if (centerSpan) {
                            double center = (scales.scales.get(row).min + scales.scales.get(row).max) / 2d;
                            double span = scales.scales.get(row).max - scales.scales.get(row).min;
                            center = v;
                            scales.scales.get(row).min = center - span / 2d;
                            scales.scales.get(row).max = center + span / 2d;
                        } else {
                            scales.scales.get(row).min = v;
                        }
                    } catch (ParseException ex) {
                    }
                    // Runs even after a failed parse; if max is below min, max becomes min + 1.
                    if (scales.scales.get(row).max < scales.scales.get(row).min) {
                        scales.scales.get(row).max = scales.scales.get(row).min + 1d;
                    }
                    break;
                }
                case 9: {
                    try {
                        double v = parseDouble(val);
                        // Span mode keeps the centre: with centre 5, a span of 4 gives 3..7, and a
                        // negative span becomes 1, giving 4.5..5.5.
                        if (centerSpan) {
                            double center = (scales.scales.get(row).min + scales.scales.get(row).max) / 2d;
                            double span = scales.scales.get(row).max - scales.scales.get(row).min;
                            span = v;
                            if (span < 0) {
                                span = 1d; //new span
                            }
                            scales.scales.get(row).min = center - span / 2d;
                            scales.scales.get(row).max = center + span / 2d;
                        } else {
                            scales.scales.get(row).max = v;
                        }
                        // If min ends above max, min becomes max - 1; for example, min 2 with new
                        // max 0 gives min -1.
                        if (scales.scales.get(row).min > scales.scales.get(row).max) {
                            scales.scales.get(row).min = scales.scales.get(row).max - 1d;
                        }
                    } catch (ParseException ex) {
                    }
                    break;
                }
                default:
                    break;

            }
            rowChanged(row);
        }

        /**
         * Sends a header-changed event if formatChanged is set, then an update event for rows 0 to
         * rowCount. If a table with at least 10 columns is attached, it then installs fresh
         * DecimalFormatRenderer instances on view columns 6 to 9 and calls addNotify on the table.
         */
        private void sendNotifications() {

            if (formatChanged) {
                formatChanged = false;
                for (TableModelListener ml : listeners) {
                    ml.tableChanged(new TableModelEvent(scalesTableModel, TableModelEvent.HEADER_ROW));
                }

            }
            if (scalesTableModel.getRowCount() > 0) {
                for (TableModelListener ml : listeners) {
                    ml.tableChanged(new TableModelEvent(scalesTableModel, 0, scalesTableModel.getRowCount()));
                }
            }
            if (table != null && table.getColumnCount() >= 10) {
                table.getColumnModel().getColumn(6).setCellRenderer(new DecimalFormatRenderer());
                table.getColumnModel().getColumn(7).setCellRenderer(new DecimalFormatRenderer());
                table.getColumnModel().getColumn(8).setCellRenderer(new DecimalFormatRenderer());
                table.getColumnModel().getColumn(9).setCellRenderer(new DecimalFormatRenderer());

                table.addNotify();
            }

        }

        /**
         * Tells listeners that only this row changed, as needed after a single cell edit.
         */
        private void rowChanged(int row) {
            for (TableModelListener ml : listeners) {
                ml.tableChanged(new TableModelEvent(ChartScales.this.scalesTableModel, row, row));
            }
        }

        /**
         * full is OR-ed into formatChanged, so a header refresh requested earlier survives a later
         * non-full request before delivery. Listeners are called directly on the event thread;
         * from any other thread delivery is queued with invokeLater.
         */
        public synchronized void changeNotification(boolean full) {
            ChartScales.this.formatChanged |= full;
            if (SwingUtilities.isEventDispatchThread()) {

                this.sendNotifications();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        sendNotifications();
                    }
                });
            }

        }

    }

    /**
     * Notifies by calling sendNotifications directly on the calling thread, not through
     * changeNotification.
     */
    public void sort() {
        scales.sort(new ChartScaleComparator());
        scalesTableModel.sendNotifications();
    }

    /**
     * mask is a regex that must match the entire name; names are returned in list order.
     */
    public List<String> matchingChannels(String mask) {
        List<String> list = new ArrayList<>();
        for (ChartScale cs : scales) {
            if (cs.name.matches(mask)) {
                list.add(cs.name);
            }
        }
        return list;
    }

    /**
     * Produces one "#scale" line per scale whose whole name matches mask, in list order.
     */
    public List<String> generateScript(String mask) {
        List<String> list = new ArrayList<>();
        for (ChartScale cs : scales) {
            if (cs.name.matches(mask)) {
                list.add(cs.generateScript());
            }
        }
        return list;
    }
}
