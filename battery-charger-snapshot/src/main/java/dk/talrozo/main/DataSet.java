/*
 * Keeps an in-memory series of battery charger samples, each a DataPoint with time, voltage,
 * current, capacity, energy and temperature, and offers window statistics, plot series, CSV save
 * and CSV load. Samples enter through addPoint, which also updates the running MinMax of each
 * measured quantity and counts current pulses; readers use get, the window methods and the
 * iterator under the same object lock. Loading runs load, then parseHeader to map columns to Field
 * values and reset all state, then handleMultipleDataSets when several current columns exist, then
 * loadDataSet, which fills a missing index, time, capacity and energy before adding each row. The
 * per-column presence flags are shared state that decides which columns DataPoint.toString and
 * csvHeader write.
 */
package dk.talrozo.main;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class DataSet implements Iterable<DataSet.DataPoint> {
    /**
     * Callback used by load when the header holds more than one current column; it receives the
     * one-based set numbers as strings and returns the chosen one, or null to keep set 1.
     */
    public interface MultipleDataSetDialog {
        String askDataSet(String[] options);
    }

    /**
     * Column kinds matched against CSV header names; dummy marks an ignored column, since
     * DataPoint.setField has no case for it.
     */
    public enum Field {
        dummy,
        index,
        localTime,
        timeStamp,
        voltage,
        current,
        capacity,
        energy,
        temperature
    }

    /**
     * Running minimum and maximum of a stream of values; until the first value arrives min is
     * Double.MAX_VALUE and max is -Double.MAX_VALUE, so span is negative.
     */
    public static class MinMax {
        double min, max;

        public MinMax() {
            reset();
        }

        public void reset() {
            min = Double.MAX_VALUE;
            max = -Double.MAX_VALUE;
        }

        public double span() {
            return max - min;
        }

        /**
         * Both checks run independently, so the first value sets both min and max.
         */
        public void value(double v) {
            if (v > max)
                max = v;
            if (v < min)
                min = v;
        }

        /**
         * Maps a fraction of the span back to a value: with min 3.0, max 4.2 and factor 0.5 this
         * gives 0.6 + 3.0 = 3.6.
         */
        public double getRange(double factor) {
            return span() * factor + min;
        }
    }

    /**
     * Display unit chosen by getTimeUnit from the length of the data and used by getSeries and
     * DataPoint.getTime.
     */
    enum TimeUnit {
        seconds, minutes, hours, days
    }

    /**
     * Set by addPoint and clear, and consumed by isUpdated, which reads and resets it.
     */
    private boolean updated = false;
    List<DataPoint> list = null;
    private MinMax minMaxVoltage = null;
    private MinMax minMaxCurrent = null;
    private MinMax minMaxCapacity = null;
    private MinMax minMaxEnergy = null;
    private MinMax minMaxTemperature = null;
    /**
     * Wall clock at construction or at the last clear; the full DataPoint constructor subtracts it
     * so localTime counts ms since data start.
     */
    private long localTimeOffset = System.currentTimeMillis();
    /**
     * The presence flags decide which columns toString and csvHeader emit; clear sets all of them
     * true, and parseHeader sets them false and then true only for columns found in the header.
     */
    private boolean indexPresent = false;
    private boolean voltagePresent = false;
    private boolean timeStampPresent = true;
    private boolean currentPresent = true;
    private boolean temperaturePresent = true;
    private boolean capacityPresent = true;
    private boolean energyPresent = true;
    /**
     * Number of rises from below 0.05 to above 0.2 current between consecutive added points;
     * isCurrentPulsing compares it with 100.
     */
    private int currentPulsingCount = 0;
    /**
     * Field of each column of the loaded header, in column order; built by parseHeader and edited
     * by handleMultipleDataSets.
     */
    private List<Field> fields = null;
    /**
     * Multipliers applied to current and capacity after each row is parsed; load resets both to
     * 1.0 and parseHeader sets capacityScale to 1e-3 for a column containing mAh.
     */
    private double currentScale = 1.0;
    private double capacityScale = 1.0;

    /**
     * Non-static inner class: toString and csvHeader read the enclosing set's presence flags and
     * the full constructor reads its localTimeOffset, so each point is bound to one DataSet. Times
     * are held in ms.
     */
    public class DataPoint {
        private long localTime;// time in ms since data start
        private int index;
        private long timeStamp;// reported Time in ms
        private double voltage;
        private double current;
        private double capacity;
        private double energy;
        private double temperature;
        private boolean validData = false;

        /**
         * Leaves validData false, so a point built here stays invalid until setField gives it a
         * non-zero voltage or current, and loadDataSet drops it otherwise.
         */
        public DataPoint() {
            localTime = 0;
            index = 0;
            timeStamp = 0;
            voltage = 0;
            current = 0;
            capacity = 0;
            energy = 0;
            temperature = 0;
        }

        /**
         * localTime is taken from the wall clock relative to the owning set's offset rather than
         * from a parameter; the point is valid when voltage or current is non-zero.
         */
        public DataPoint(int index, long timeStamp, double voltage, double current, double capacity, double energy,
                double temperature) {
            localTime = System.currentTimeMillis() - localTimeOffset;
            this.index = index;
            this.timeStamp = timeStamp;
            this.voltage = voltage;
            this.current = current;
            this.capacity = capacity;
            this.energy = energy;
            this.temperature = temperature;
            validData = voltage != 0 || current != 0;
        }

        public boolean isDataValid() {
            return validData;
        }

        /**
         * Copies through the full constructor, so the copy gets a fresh localTime and a recomputed
         * validData instead of the original's.
         */
        public DataPoint clone() {
            return new DataPoint(index, timeStamp, voltage, current, capacity, energy, temperature);
        }

        /**
         * Numeric setter used for synthetic and integrated values; times are given in seconds and
         * stored in ms, e.g. 12.5 becomes 12500. Here validData follows only the field just set,
         * unlike the String setter.
         */
        public void setField(Field name, double value) {
            switch (name) {
            case index:
                index = (int) value;
                break;
            case localTime:
                localTime = (long) (value * 1000.0);
                break;
            case timeStamp:
                timeStamp = (long) (value * 1000.0);
                break;
            case voltage:
                voltage = value;
                validData = voltage != 0;
                break;
            case current:
                current = value;
                validData = current != 0;
                break;
            case capacity:
                capacity = value;
                break;
            case energy:
                energy = value;
                break;
            case temperature:
                temperature = value;
                break;
            }
        }

        /**
         * Parses one CSV cell; a blank cell leaves the field unchanged, and text that is not a
         * number makes the parse call throw NumberFormatException.
         */
        public void setField(Field name, String value) {
            if (value.trim().length() == 0)
                return;
            String[] s = null;
            switch (name) {
            case index:
                index = Integer.parseInt(value);
                break;
            case localTime:
                localTime = (long) (Double.parseDouble(value) * 1000.0);
                break;
            case timeStamp:
                // Clock text is converted to ms, e.g. 01:02:03 gives (3600 + 120 + 3) * 1000 =
                // 3723000; a value without colons is read as whole seconds, so a decimal part
                // makes Long.parseLong throw.
                if (value.contains(":")) {// colon separated
                    s = value.split("[:]");
                    // With four or more colon parts no case matches and timeStamp keeps its
                    // previous value.
                    switch (s.length) {
                    case 3:// hh:mm:ss
                        timeStamp = (Long.parseLong(s[0]) * 3600 + Long.parseLong(s[1]) * 60
                                + Long.parseLong(s[2])) * 1000;
                        break;
                    case 2:// mm:ss
                        timeStamp = (Long.parseLong(s[0]) * 60 + Long.parseLong(s[1])) * 1000;
                        break;
                    case 1:// ss
                        timeStamp = (Long.parseLong(s[0])) * 1000;
                        break;
                    }
                } else
                    timeStamp = Long.parseLong(value) * 1000;

                break;
            case voltage:
                voltage = Double.parseDouble(value);
                // Both voltage and current are checked, so validity holds whichever of the two
                // columns is parsed last.
                validData = voltage != 0 || current != 0;
                break;
            case current:
                current = Double.parseDouble(value);
                validData = voltage != 0 || current != 0;
                break;
            case capacity:
                capacity = Double.parseDouble(value);
                break;
            case energy:
                energy = Double.parseDouble(value);
                break;
            case temperature:
                temperature = Double.parseDouble(value);
                break;
            }
        }

        /**
         * Times come back in ms as stored and index as a double; dummy falls through to 0.
         */
        public double getField(Field name) {
            switch (name) {
            case index:
                return index;
            case localTime:
                return localTime;
            case timeStamp:
                return timeStamp;
            case voltage:
                return voltage;
            case current:
                return current;
            case capacity:
                return capacity;
            case energy:
                return energy;
            case temperature:
                return temperature;
            }
            return 0;
        }

        /**
         * Seeds a running maximum, as in getMax; localTime and index stay 0 because max never
         * touches them.
         */
        public void setMin() {
            localTime = 0;
            index = 0;
            timeStamp = Long.MIN_VALUE;
            voltage = -Double.MAX_VALUE;
            current = -Double.MAX_VALUE;
            capacity = -Double.MAX_VALUE;
            energy = -Double.MAX_VALUE;
            temperature = -Double.MAX_VALUE;
        }

        /**
         * Seeds a running minimum, as in getMin.
         */
        public void setMax() {
            localTime = Long.MAX_VALUE;
            index = Integer.MAX_VALUE;
            timeStamp = Long.MAX_VALUE;
            voltage = Double.MAX_VALUE;
            current = Double.MAX_VALUE;
            capacity = Double.MAX_VALUE;
            energy = Double.MAX_VALUE;
            temperature = Double.MAX_VALUE;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        /**
         * Returns the last two decimal digits of n, zero padded, e.g. 7 gives 07; getFormattedTime
         * passes only values from 0 to 59.
         */
        private String twoDigits(long n) {
            return "" + (char) ('0' + (n / 10) % 10) + (char) ('0' + n % 10);
        }

        /**
         * Format as e.g. '02:49' for 2m 49s timestamp
         *
         * @return formatted string
         */
        public String getFormattedTime() {
            StringBuilder sb = new StringBuilder();

            // Builds from whole seconds of the absolute timestamp by prepending parts: 3723000 ms
            // gives 03, then 02:03, then 1:02:03; hours are not padded and whole days are prefixed
            // as "Nd ".
            long h = Math.abs(timeStamp / 1000);
            sb.append(twoDigits(h % 60));
            h /= 60;
            sb.insert(0, ':');

            sb.insert(0, twoDigits(h % 60));
            h /= 60;

            if (h != 0) {
                sb.insert(0, ':');
                sb.insert(0, h % 24);
                h /= 24;
                if (h != 0) {
                    sb.insert(0, "d ");
                    sb.insert(0, h);
                }
            }

            // The sign is added last because the digits were built from the absolute value, e.g.
            // -90000 ms gives -01:30.
            if (timeStamp < 0)
                sb.insert(0, '-');

            return sb.toString();
        }

        /**
         * The time conversions divide the reported timeStamp, not localTime.
         */
        public double getSeconds() {
            return timeStamp / 1000.0;
        }

        public double getMinutes() {
            return timeStamp / 60000.0;
        }

        public double getHours() {
            return timeStamp / 3600000.0;
        }

        public double getDays() {
            return getHours() / 24.0;
        }

        public double getTime(TimeUnit tu) {
            switch (tu) {
            case days:
                return getDays();
            case hours:
                return getHours();
            case minutes:
                return getMinutes();
            case seconds:
                return getSeconds();
            }
            return getDays();
        }

        public double getCurrent() {
            return current;
        }

        public double getVoltage() {
            return voltage;
        }

        public double getCapacity() {
            return capacity;
        }

        public double getEnergy() {
            return energy;
        }

        public double getTemperature() {
            return temperature;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Field-wise arithmetic used by the window statistics; localTime, index and validData are
         * left untouched.
         */
        public void add(DataPoint dp) {
            timeStamp += dp.timeStamp;
            voltage += dp.voltage;
            current += dp.current;
            capacity += dp.capacity;
            energy += dp.energy;
            temperature += dp.temperature;
        }

        public void sub(DataPoint dp) {
            timeStamp -= dp.timeStamp;
            voltage -= dp.voltage;
            current -= dp.current;
            capacity -= dp.capacity;
            energy -= dp.energy;
            temperature -= dp.temperature;
        }

        public void max(DataPoint dp) {
            timeStamp = Math.max(timeStamp, dp.timeStamp);
            voltage = Math.max(voltage, dp.voltage);
            current = Math.max(current, dp.current);
            capacity = Math.max(capacity, dp.capacity);
            energy = Math.max(energy, dp.energy);
            temperature = Math.max(temperature, dp.temperature);
        }

        public void min(DataPoint dp) {
            timeStamp = Math.min(timeStamp, dp.timeStamp);
            voltage = Math.min(voltage, dp.voltage);
            current = Math.min(current, dp.current);
            capacity = Math.min(capacity, dp.capacity);
            energy = Math.min(energy, dp.energy);
            temperature = Math.min(temperature, dp.temperature);
        }

        /**
         * timeStamp is a long, so it is rounded to nearest by adding half the divisor, e.g. 7 / 2
         * gives (7 + 1) / 2 = 4; the double fields divide exactly.
         */
        public void divide(int factor) {
            timeStamp = (timeStamp + factor / 2) / factor;
            voltage = voltage / factor;
            current = current / factor;
            capacity = capacity / factor;
            energy = energy / factor;
            temperature = temperature / factor;
        }

        public void multiply(int factor) {
            timeStamp *= factor;
            voltage = voltage * factor;
            current = current * factor;
            capacity = capacity * factor;
            energy = energy * factor;
            temperature = temperature * factor;
        }

        /**
         * Writes one CSV row in the same column order as csvHeader; localTime is always written,
         * in seconds, and timeStamp as truncated whole seconds. Every '.' is then replaced by
         * Support.csvDecimalPoint.
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (indexPresent) {
                sb.append(index);
                sb.append(Support.csvDelimiter);
            }
            sb.append(nf.format(localTime / 1000.0));
            sb.append(Support.csvDelimiter);
            if (timeStampPresent) {
                sb.append(timeStamp / 1000);
                sb.append(Support.csvDelimiter);
            }
            if (voltagePresent) {
                sb.append(nf.format(voltage));
                sb.append(Support.csvDelimiter);
            }
            if (currentPresent) {
                sb.append(nf.format(current));
                sb.append(Support.csvDelimiter);
            }
            if (capacityPresent) {
                sb.append(nf.format(capacity));
                sb.append(Support.csvDelimiter);
            }
            if (energyPresent) {
                sb.append(nf.format(energy));
                sb.append(Support.csvDelimiter);
            }
            // Temperature ends the row without a trailing delimiter.
            if (temperaturePresent) {
                sb.append(nf.format(temperature));
            }
            return sb.toString().replace('.', Support.csvDecimalPoint);
        }

        /**
         * Column names equal the Field names, so a file written by save is mapped back by exact
         * match in parseHeader.
         */
        public String csvHeader() {
            StringBuilder sb = new StringBuilder();
            if (indexPresent) {
                sb.append("index");
                sb.append(Support.csvDelimiter);
            }
            sb.append("localTime");
            sb.append(Support.csvDelimiter);
            if (timeStampPresent) {
                sb.append("timeStamp");
                sb.append(Support.csvDelimiter);
            }
            if (voltagePresent) {
                sb.append("voltage");
                sb.append(Support.csvDelimiter);
            }
            if (currentPresent) {
                sb.append("current");
                sb.append(Support.csvDelimiter);
            }
            if (capacityPresent) {
                sb.append("capacity");
                sb.append(Support.csvDelimiter);
            }
            if (energyPresent) {
                sb.append("energy");
                sb.append(Support.csvDelimiter);
            }
            if (temperaturePresent) {
                sb.append("temperature");
                sb.append(Support.csvDelimiter);
            }
            return sb.toString();
        }
    }

    private static DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
    static {
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(5);
    }

    /**
     * clear runs after the MinMax objects exist because it resets them.
     */
    public DataSet() {
        list = new ArrayList<DataPoint>(1000);
        minMaxVoltage = new MinMax();
        minMaxCurrent = new MinMax();
        minMaxCapacity = new MinMax();
        minMaxEnergy = new MinMax();
        minMaxTemperature = new MinMax();
        clear();
    }

    /**
     * Null is ignored. A pulse is counted when the new current exceeds 0.2 while the previous
     * point's current was below 0.05, e.g. 0.01 then 0.5 counts one.
     */
    public synchronized void addPoint(DataSet.DataPoint dp) {
        if (dp != null) {
            minMaxVoltage.value(dp.getVoltage());
            minMaxCurrent.value(dp.getCurrent());
            minMaxCapacity.value(dp.getCapacity());
            minMaxEnergy.value(dp.getEnergy());
            minMaxTemperature.value(dp.getTemperature());
            if (dp.getCurrent() > 0.2 && list.size() > 0 && list.get(list.size() - 1).getCurrent() < 0.05) {
                currentPulsingCount++;
            }
            list.add(dp);
            updated = true;
        }
    }

    public synchronized void addPoint(int index, long time, double voltage, double current, double capacity,
            double energy, double temperature) {
        addPoint(new DataPoint(index, time, voltage, current, capacity, energy, temperature));
    }

    /**
     * The returned iterator reads list on every call and its own methods hold no lock, so points
     * added during a loop are visited too; next past the end throws IndexOutOfBoundsException from
     * the list.
     */
    @Override
    public synchronized Iterator<DataPoint> iterator() {
        return new Iterator<DataPoint>() {
            private int pos = 0;

            @Override
            public boolean hasNext() {
                if (pos < list.size())
                    return true;
                return false;
            }

            @Override
            public DataPoint next() {
                return list.get(pos++);
            }
        };
    }

    public synchronized int size() {
        return list.size();
    }

    /**
     * Reports pulsing after more than 100 counted rises since the last clear.
     */
    public boolean isCurrentPulsing() {
        if (currentPulsingCount > 100) {
            return true;
        }
        return false;
    }

    public boolean isCurrentPresent() {
        return currentPresent;
    }

    public boolean isCapacityPresent() {
        return capacityPresent;
    }

    public boolean isEnergyPresent() {
        return energyPresent;
    }

    public boolean isTemperaturePresent() {
        return temperaturePresent;
    }

    /**
     * Read-and-reset: returns true once after each add or clear, then false until the next change.
     */
    public synchronized boolean isUpdated() {
        boolean u = updated;
        updated = false;
        return u;
    }

    /**
     * Also restarts the localTime clock and marks every column present; parseHeader clears the
     * flags again right after calling this.
     */
    public synchronized void clear() {
        list.clear();
        currentPulsingCount = 0;
        updated = true;
        minMaxVoltage.reset();
        minMaxCurrent.reset();
        minMaxCapacity.reset();
        minMaxEnergy.reset();
        minMaxTemperature.reset();
        localTimeOffset = System.currentTimeMillis();
        indexPresent = true;
        voltagePresent = true;
        timeStampPresent = true;
        temperaturePresent = true;
        currentPresent = true;
        capacityPresent = true;
        energyPresent = true;
    }

    /**
     * An empty set yields a fresh zero point instead of null, so getTimeUnit reads a timestamp of
     * 0.
     */
    public synchronized DataPoint getLast() {
        if (list.size() == 0)
            return new DataPoint(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0);
        return list.get(list.size() - 1);
    }

    /**
     * A bad index prints a message and yields a zero point, so callers get neither null nor an
     * exception.
     */
    public synchronized DataPoint get(int index) {
        if (index < list.size() && index >= 0)
            return list.get(index);
        System.out
                .println("Data requiest out of bound: " + index + " valid range: 0 - " + (list.size() - 1));
        return new DataPoint(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    /**
     * count is clamped to the points left after first, e.g. first 8, count 5 and size 10 average
     * points 8 and 9 only; with nothing left the all-zero sum is returned undivided.
     */
    public synchronized DataPoint getAverage(int first, int count) {
        DataPoint sum = new DataPoint();
        count = Math.min(count, size() - first);
        for (int i = 0; i < count; i++) {
            sum.add(get(first + i));
        }
        if (count > 0)
            sum.divide(count);
        return sum;
    }

    /**
     * Starting from setMax makes each field end at the smallest value in the window; an empty
     * window returns the setMax values.
     */
    public synchronized DataPoint getMin(int first, int count) {
        DataPoint min = new DataPoint();
        count = Math.min(count, size() - first);
        min.setMax();
        for (int i = 0; i < count; i++) {
            min.min(get(first + i));
        }
        return min;
    }

    /**
     * Starting from setMin makes each field end at the largest value in the window; an empty
     * window returns the setMin values.
     */
    public synchronized DataPoint getMax(int first, int count) {
        DataPoint max = new DataPoint();
        count = Math.min(count, size() - first);
        max.setMin();
        for (int i = 0; i < count; i++) {
            max.max(get(first + i));
        }
        return max;
    }

    /**
     * Least-squares slope against point position x = 0..n-1 for each field, slope = (n*sum(xy) -
     * sum(y)*sum(x)) / (n*sum(xx) - sum(x)^2), multiplied by count to give the fitted change over
     * the window. E.g. voltages 1, 2, 3 give sumx 3, sumxx 5, sumy 6, sumxy 8, slope (24 - 18) /
     * (15 - 9) = 1, result 3.
     */
    public synchronized DataPoint getSlope(int first, int count) {
        DataPoint sumy = new DataPoint();
        DataPoint sumxy = new DataPoint();
        long sumx = 0;
        long sumxx = 0;
        long n;
        count = Math.min(count, size() - first);
        n = count;
        for (int i = 0; i < count; i++) {
            DataPoint dp = get(i + first);
            sumx += i;
            sumy.add(dp);
            // i*i is computed in long, so large window positions do not overflow.
            sumxx += (long) i * i;
            // timeStamp products stay in long while the other fields accumulate as doubles.
            sumxy.timeStamp += dp.timeStamp * i;
            sumxy.voltage += dp.voltage * i;
            sumxy.current += dp.current * i;
            sumxy.capacity += dp.capacity * i;
            sumxy.energy += dp.energy * i;
            sumxy.temperature += dp.temperature * i;
        }
        DataPoint slopem = new DataPoint();
        // This formula runs entirely in long arithmetic, so the timeStamp slope is truncated
        // toward zero.
        slopem.timeStamp = (n * sumxy.timeStamp - sumy.timeStamp * sumx) / (n * sumxx - sumx * sumx);
        slopem.voltage = (n * sumxy.voltage - sumy.voltage * sumx) / (n * sumxx - sumx * sumx);
        slopem.current = (n * sumxy.current - sumy.current * sumx) / (n * sumxx - sumx * sumx);
        slopem.capacity = (n * sumxy.capacity - sumy.capacity * sumx) / (n * sumxx - sumx * sumx);
        slopem.energy = (n * sumxy.energy - sumy.energy * sumx) / (n * sumxx - sumx * sumx);
        slopem.temperature = (n * sumxy.temperature - sumy.temperature * sumx) / (n * sumxx - sumx * sumx);
        // The same window length scales every field.
        slopem.multiply(count);
        return slopem;
    }

    /**
     * Whole-set minimum and maximum per field, recomputed by scanning every point rather than read
     * from the running MinMax objects.
     */
    public synchronized DataPoint getMin() {
        return getMin(0, size());
    }

    public synchronized DataPoint getMax() {
        return getMax(0, size());
    }

    /**
     * Walk back from the end past the trailing points whose predecessor has a
     * current at or below minCurrent.
     *
     * @param minCurrent
     * @return DataPoint where that trailing low current run starts
     */
    public synchronized DataPoint getLastPoint(double minCurrent) {
        // Empty set returns a zero point. E.g. currents 1.0, 0.0, 0.0, 0.0 with minCurrent 0.1: i
        // steps from 3 to 1 and stops because point 0 is above the limit, so point 1 is returned.
        if (size() == 0)
            return createDataPoint();
        int i = size() - 1;
        while (i > 0 && get(i - 1).current <= minCurrent)
            i--;
        return get(i);
    }

    /**
     * Per-field maximum minus minimum over the same window, e.g. voltages from 3.6 to 4.2 give
     * 0.6.
     */
    public synchronized DataPoint getSpan(int first, int count) {
        DataPoint max = getMax(first, count);
        max.sub(getMin(first, count));
        return max;
    }

    /**
     * Last minus first point of the clamped window; clone keeps the stored last point from being
     * changed by sub.
     */
    public synchronized DataPoint getChange(int first, int count) {
        count = Math.min(count, size() - first);
        DataPoint last = get(first + count - 1).clone();
        last.sub(get(first));
        return last;
    }

    /**
     * The running MinMax objects are returned as references, so a caller's reset or value call
     * changes this set's statistics.
     */
    public MinMax getMinMaxVoltage() {
        return minMaxVoltage;
    }

    public MinMax getMinMaxCurrent() {
        return minMaxCurrent;
    }

    public MinMax getMinMaxCapacity() {
        return minMaxCapacity;
    }

    public MinMax getMinMaxEnergy() {
        return minMaxEnergy;
    }

    public MinMax getMinMaxTemperature() {
        return minMaxTemperature;
    }

    /**
     * Indexes at or beyond size are skipped, so only the existing part of the window counts; an
     * empty window returns a reset MinMax.
     */
    public MinMax findMinMaxCurrent(int first, int count) {
        MinMax mm = new MinMax();
        for (int i = first; i < first + count; i++)
            if (i < size())
                mm.value(get(i).current);
        return mm;
    }

    public MinMax findMinMaxVoltage(int first, int count) {
        MinMax mm = new MinMax();
        for (int i = first; i < first + count; i++)
            if (i < size())
                mm.value(get(i).voltage);
        return mm;
    }

    public MinMax findMinMaxTemperature(int first, int count) {
        MinMax mm = new MinMax();
        for (int i = first; i < first + count; i++)
            if (i < size())
                mm.value(get(i).temperature);
        return mm;
    }

    /**
     * Row 0 holds x and row 1 holds y for each point. A timestamp x is divided into the unit from
     * getTimeUnit, e.g. 5400000 ms in a set ending at 2 hours uses minutes and becomes 90.
     */
    public synchronized double[][] getSeries(Field x, Field y) {
        double[][] data = new double[2][size()];
        if (x == Field.timeStamp) {
            double f = 1.0;
            TimeUnit t = getTimeUnit();
            if (t == TimeUnit.seconds)
                f = 1000.0;
            else if (t == TimeUnit.minutes)
                f = 60 * 1000.0;
            else if (t == TimeUnit.hours)
                f = 3600 * 1000.0;
            else if (t == TimeUnit.days)
                f = 86400 * 1000.0;
            for (int i = 0; i < size(); i++) {
                data[0][i] = get(i).getField(x) / f;
                data[1][i] = get(i).getField(y);
            }
        } else
            for (int i = 0; i < size(); i++) {
                data[0][i] = get(i).getField(x);
                data[1][i] = get(i).getField(y);
            }

        return data;
    }

    /**
     * Save dataset to the specified file
     *
     * @param fname
     * @throws IOException
     */
    public void save(String fname) throws IOException {
        // A name whose last path part has no dot, e.g. log, gets .csv appended; dots in directory
        // names are not considered.
        File f = new File(fname);
        if (!f.getName().contains(".")) {
            fname = fname + ".csv";
            f = new File(fname);
        }
        // OutputStreamWriter without a charset uses the platform default encoding.
        OutputStream os = new FileOutputStream(f);
        OutputStreamWriter osw = new OutputStreamWriter(os);
        final int defaultBufferSize = 32 * 1024;
        BufferedWriter bw = new BufferedWriter(osw, defaultBufferSize);

        // The header comes from the current presence flags, the same ones the rows use, so columns
        // line up; lines end with CRLF.
        bw.write(getCSVHeader() + "\r\n");
        try {
            // save itself holds no lock; rows are read through the iterator.
            for (DataSet.DataPoint dp : this) {
                bw.write(dp.toString());
                bw.write("\r\n");
            }
        } finally {
            bw.close();
        }

    }

    /**
     * parse header to identify which column corresponds to which data
     *
     * @param line
     * @param deli
     * @return number of current columns found
     */
    private int parseHeader(String line, String deli) {
        // Resets the whole set through clear, then sets every presence flag false so only columns
        // found below turn them back on.
        fields = new ArrayList<Field>();
        clear();
        indexPresent = false;
        voltagePresent = false;
        timeStampPresent = false;
        currentPresent = false;
        temperaturePresent = false;
        capacityPresent = false;
        energyPresent = false;
        int nn = 0;
        // sometimes header is enclosed in quotes ...
        line = line.replaceAll("[\"]", "");
        // Each column is compared with every Field in declaration order: an exact case-insensitive
        // name ends the search, otherwise partial rules may assign a field and the search
        // continues. E.g. Current(A) becomes current, Temp C becomes temperature, Cap mAh becomes
        // capacity with scale 1e-3.
        for (String s : line.split(deli)) {
            Field field = Field.dummy;
            for (Field ff : Field.values()) {
                if (s.equalsIgnoreCase(ff.name())) {
                    field = ff;
                    // nn counts current columns, exact or partial, and load treats it as the
                    // number of data sets in the file.
                    if (ff == Field.current)
                        nn++;
                    break;
                }
                // no exact match, try a partial match on the column name
                switch (ff) {
                case index:
                    break;

                case current:
                    if (s.toLowerCase().contains("current")) {
                        field = ff;
                        nn++;
                    } else if (s.toLowerCase().contains("curent")) {
                        field = ff;
                        nn++;
                    }
                    break;

                case temperature:
                    if (s.toLowerCase().contains("temp")) {
                        field = ff;
                    }
                    break;
                case energy:
                    break;

                case capacity:
                    // Case-sensitive, unlike the other partial rules; the scale turns mAh into Ah
                    // for the whole load, e.g. 1500 becomes 1.5.
                    if (s.contains("mAh")) {
                        field = ff;
                        capacityScale = 1e-3;
                    }
                    break;

                case timeStamp:
                    // Only a column named exactly Time, in any case, maps to timeStamp this way.
                    if (s.equalsIgnoreCase("Time")) {
                        field = ff;
                    }
                    break;

                case voltage:
                    if (s.toLowerCase().contains("voltage")) {
                        field = ff;
                    }
                    break;
                }
            }
            if (field == Field.index)
                indexPresent = true;
            if (field == Field.timeStamp)
                timeStampPresent = true;
            if (field == Field.voltage)
                voltagePresent = true;
            if (field == Field.current)
                currentPresent = true;
            if (field == Field.capacity)
                capacityPresent = true;
            if (field == Field.energy)
                energyPresent = true;
            if (field == Field.temperature)
                temperaturePresent = true;
            // Every column gets an entry, so fields stays aligned with the split cells of each
            // data line.
            fields.add(field);
        }
        return nn;
    }

    /**
     * Find next instance of given field, used by multiple data set logs
     *
     * @param i
     * @param ff
     * @return index of next instance, -1 if none found
     */
    private int nextFieldIndex(int i, Field ff) {
        // Searches strictly after i.
        for (int j = i + 1; j < fields.size(); j++) {
            if (fields.get(j) == ff)
                return j;
        }
        return -1;
    }

    /**
     * Multiple data sets found in log file, filter out the selected one
     *
     * @param nn   number of datasets
     * @param mdsd dialog interface used for asking user which dataset is used
     */
    private void handleMultipleDataSets(int nn, MultipleDataSetDialog mdsd) {
        if (nn > 1) {
            String[] list = new String[nn];
            int setNo = 1;
            for (int i = 0; i < nn; i++)
                list[i] = "" + (i + 1);
            // A null answer keeps set 1; a non-numeric answer makes parseInt throw.
            String s = mdsd.askDataSet(list);
            if (s != null)
                setNo = Integer.parseInt(s);
            // Columns are assumed to repeat once per data set, so the first fields.size()/nn
            // columns are the first set. For each of those columns, every later column of the same
            // field is visited, and all but the setNo-th occurrence are turned into dummy, unless
            // the field occurs only once and is shared by all sets. With 2
            // sets and setNo 2, the first occurrence is cleared and the second is kept.
            for (int i = 0; i < fields.size() / nn; i++) {
                Field ff = fields.get(i);
                int n = setNo;
                int j = nextFieldIndex(i, ff);
                if (n != 1 && j >= 0)
                    fields.set(i, Field.dummy);
                n--;
                // n counts down per occurrence, so the occurrence reached when n is 1 is kept;
                // e.g. setNo 3 with three occurrences clears the first two and keeps the third.
                while (j >= 0) {
                    if (n != 1)
                        fields.set(j, Field.dummy);
                    n--;
                    j = nextFieldIndex(j, ff);
                }
            }
        }
    }

    /**
     * Load data into DataSet, filling any data not present, by integration
     *
     * @param br    BufferedReader from data source
     * @param deli  delimiter between fields, used to split line
     * @throws IOException
     */
    private void loadDataSet(BufferedReader br, String deli) throws IOException {
        // lastTime starts as NaN and is taken from the first row, so the first row adds no
        // capacity or energy.
        double lastTime = Double.NaN;
        double capacity = 0.0, energy = 0.0;
        int n = 0;
        String line;
        while ((line = br.readLine()) != null) {
            if (line.trim().length() > 0) {
                // With a semicolon delimiter commas are decimal commas and become points before
                // parsing, e.g. 3,85 becomes 3.85.
                if (deli.equals(";")) // decimal comma used with semicolon delimiter
                    line = line.replace(',', '.');
                DataPoint dp = new DataPoint();
                // Cell i is parsed into the field of header column i; deli is used as a regular
                // expression.
                String s[] = line.split(deli);
                for (int i = 0; i < s.length; i++) {
                    dp.setField(fields.get(i), s[i]);
                }

                // Without an index column rows get 0, 1, 2 in read order, counting dropped rows
                // too; without a timestamp column that index is used as seconds.
                if (!indexPresent)
                    dp.setField(Field.index, (double) n++);

                if (!timeStampPresent)
                    dp.setField(Field.timeStamp, (double) dp.getIndex());

                if (Double.isNaN(lastTime))
                    lastTime = dp.getSeconds();
                // Integrates current over time in hours, e.g. 2 A for 1800 s adds 2 * 1800 / 3600
                // = 1 Ah; it uses the current before currentScale is applied.
                if (!capacityPresent && timeStampPresent && currentPresent) {
                    // calculate capacity from current
                    capacity += (dp.getCurrent() * (dp.getSeconds() - lastTime)) / 3600.0;
                    dp.setField(Field.capacity, capacity);
                }
                // Integrates voltage times current the same way, e.g. 4 V at 2 A for 1800 s adds 4
                // Wh.
                if (!energyPresent && timeStampPresent && currentPresent && voltagePresent) {
                    // calculate energy from voltage * current if not present
                    energy += (dp.getVoltage() * dp.getCurrent() * (dp.getSeconds() - lastTime)) / 3600.0;
                    dp.setField(Field.energy, energy);
                }
                lastTime = dp.getSeconds();

                // Scaling comes after integration, and a computed capacity is also multiplied by
                // capacityScale.
                dp.current = dp.current * currentScale;
                dp.capacity = dp.capacity * capacityScale;
                // A row is kept only when voltage or current is non-zero.
                // Rows failing that are dropped, but they still advanced the synthetic index n.
                if (dp.isDataValid())
                    addPoint(dp);
            }
        }
    }

    /**
     * read a CSV file. If the header holds several data sets, the user is asked
     * which one to load.
     *
     * @param fname the name of the file to read from
     * @throws IOException
     */
    public void load(String fname, MultipleDataSetDialog mdsd) throws IOException {
        // Same .csv default as save.
        File f = new File(fname);
        if (!f.getName().contains(".")) {
            fname = fname + ".csv";
            f = new File(fname);
        }
        InputStream is = new FileInputStream(f);
        InputStreamReader isr = new InputStreamReader(is);
        final int defaultBufferSize = 32 * 1024;
        BufferedReader br = new BufferedReader(isr, defaultBufferSize);
        // Scales are reset before parseHeader so an mAh setting from a previous load does not
        // carry over.
        currentScale = 1.0;
        capacityScale = 1.0;

        try {
            // read header and determine which columns data is in
            String line = br.readLine();
            // An empty file gives an empty header, which parses as one dummy column and loads no
            // rows.
            if (line == null)
                line = "";
            // The delimiter is chosen from the header by priority: semicolon, then comma, then
            // tab, else space; a header with both ; and , uses ;.
            String deli = " ";
            if (line.contains(";"))
                deli = ";";
            else if (line.contains(","))
                deli = ",";
            else if (line.contains("\t"))
                deli = "\t";
            int nn = parseHeader(line, deli);
            // if several datasets found in same file ask user which to use
            if (nn > 1) {
                handleMultipleDataSets(nn, mdsd);
            }
            loadDataSet(br, deli);
            // After loading, capacity and energy are marked present whenever they could have been
            // integrated, so save writes the computed columns.
            if (timeStampPresent && currentPresent)
                capacityPresent = true;
            if (timeStampPresent && currentPresent && voltagePresent)
                energyPresent = true;

        } finally {
            br.close();
        }
    }

    /**
     * Pick a time unit suited to the duration of the data
     *
     * @return time unit
     */
    public TimeUnit getTimeUnit() {
        // Uses the last point's timestamp in seconds: below 600 (10 minutes) seconds, below 36000
        // (10 hours) minutes, below 864000 (10 days) hours, else days.
        long t = getLast().getTimeStamp() / 1000;

        if (t < 600)
            return TimeUnit.seconds;
        if (t < 36000)
            return TimeUnit.minutes;
        if (t < 864000)
            return TimeUnit.hours;
        return TimeUnit.days;
    }

    /**
     * Factories let code outside the class build inner-class points bound to this set.
     */
    public DataPoint createDataPoint() {
        return new DataPoint();
    }

    public DataPoint createDataPoint(int index, long timeStamp, double voltage, double current, double capacity,
            double energy, double temperature) {
        return new DataPoint(index, timeStamp, voltage, current, capacity, energy, temperature);
    }

    /**
     * A throwaway point is created only to reach the inner method, which reads this set's flags.
     */
    public String getCSVHeader() {
        return new DataPoint().csvHeader();
    }

    /**
     * Considers only points whose current is above 80% of the running current range, e.g. a range
     * of 0 to 2 A gives a 1.6 A limit.
     */
    public String guessOperation() {
        final double fraction = 0.8; // Must be in range 0 to 1
        double currLimit = fraction * minMaxCurrent.span() + minMaxCurrent.min;
        int n = 0;
        for (DataPoint dp : this) {
            if (dp.getCurrent() > currLimit)
                n++;
        }
        // average voltage of the first and the second half of the high current points
        double lowSum = 0, highSum = 0;
        int lowCount = 0, highCount = 0;
        // The first n/2 high-current points in time go to lowSum and the rest to highSum; e.g.
        // averages of 4.1 V then 3.7 V give Discharge.
        for (DataPoint dp : this) {
            if (dp.getCurrent() > currLimit) {
                if (lowCount < n / 2) {
                    lowCount++;
                    lowSum += dp.getVoltage();
                } else {
                    highCount++;
                    highSum += dp.getVoltage();
                }
            }
        }
        // With fewer than two high points a count is zero and the division gives NaN; a NaN
        // comparison is false, so that case returns Charge.
        lowSum /= lowCount;
        highSum /= highCount;
        // falling voltage means discharge
        return (lowSum > highSum) ? "Discharge" : "Charge";
    }

}
