/*
 * Keeps a growing list of battery measurements (time, voltage, current, capacity, energy,
 * temperature) together with running min/max trackers for each quantity, and updates the trackers
 * whenever a point is added. Points arrive through addPoint or through load. load takes the CSV
 * delimiter from the header, maps header names to fields, may ask a dialog which of several
 * current columns to keep, then parses rows and fills in index, time, capacity and energy when
 * they are absent. Window queries work on index ranges clipped to the list end. Presence flags,
 * set to true by clear and rewritten by parseHeader, decide which columns the inner points write,
 * so save reflects what was loaded.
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
	 * Set by every add and clear; isUpdated returns it and resets it, so it reports changes since
	 * the last poll.
	 */
	private boolean updated = false;
	List<DataPoint> list = null;

	/**
	 * Running extremes over every point added since the last clear, in contrast to the findMinMax
	 * methods, which scan a window.
	 */
	private MinMax minMaxVoltage = null;
	private MinMax minMaxCurrent = null;
	private MinMax minMaxCapacity = null;
	private MinMax minMaxEnergy = null;
	private MinMax minMaxTemperature = null;

	/**
	 * Base for each DataPoint's localTime; clear resets it, so localTime counts milliseconds since
	 * the last clear.
	 */
	private long localTimeOffset = System.currentTimeMillis();
	private boolean indexPresent = false;
	private boolean voltagePresent = false;
	private boolean timeStampPresent = true;
	private boolean currentPresent = true;
	private boolean temperaturePresent = true;
	private boolean capacityPresent = true;
	private boolean energyPresent = true;

	/**
	 * Counts rises from below 0.05 A to above 0.2 A between consecutive points.
	 */
	private int currentPulsingCount = 0;

	public DataSet() {
		list = new ArrayList<>(1000);

		minMaxVoltage = new MinMax();
		minMaxCurrent = new MinMax();
		minMaxCapacity = new MinMax();
		minMaxEnergy = new MinMax();
		minMaxTemperature = new MinMax();
		// clear sets every presence flag to true, so a DataSet filled only through addPoint writes
		// every column on save.
		clear();
	}

	public synchronized void addPoint(DataPoint dp) {
		if (dp != null) {
			minMaxVoltage.value(dp.getVoltage());
			minMaxCurrent.value(dp.getCurrent());
			minMaxCapacity.value(dp.getCapacity());
			minMaxEnergy.value(dp.getEnergy());
			minMaxTemperature.value(dp.getTemperature());
			// Compares against the last stored point before this one is appended, so the check
			// must come before list.add. Example: previous 0.01 A then 0.5 A counts one rise.
			if (dp.getCurrent() > 0.2 && list.size() > 0
					&& list.get(list.size() - 1).getCurrent() < 0.05)
				currentPulsingCount++;

			list.add(dp);
			updated = true;
		}
	}

	public synchronized void addPoint(int index, long time, double voltage,
			double current, double capacity, double energy, double temperature) {
		addPoint(new DataPoint(index, time, voltage, current, capacity, energy,
				temperature));
	}

	@Override
	public synchronized Iterator<DataPoint> iterator() {
		return new Iterator<DataSet.DataPoint>() {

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

	public boolean isCurrentPulsing() {
		// More than 100 counted rises are read as a pulsed current.
		if (currentPulsingCount > 100)
			return true;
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

	public synchronized boolean isUpdated() {
		boolean u = updated;
		updated = false;
		return u;
	}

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
	 * An empty set yields a fresh point that is all zero except localTime, which is stamped
	 * relative to the offset.
	 */
	public synchronized DataPoint getLast() {
		if (list.size() == 0) {
			return new DataPoint(0, 0, 0, 0, 0, 0, 0);
		}
		return list.get(list.size() - 1);
	}

	/**
	 * Out-of-range indices print a message and give a fresh zero point instead of throwing, so
	 * callers receive zeros rather than an exception.
	 */
	public synchronized DataPoint get(int index) {
		if (index < list.size() && index >= 0) {
			return list.get(index);
		} else {
			System.out.println("Data requiest out of bound: " + index
					+ " valid range: 0 - " + (list.size() - 1));
		}
		return new DataPoint(0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * count is clipped to the points after first; a count of 0 returns the all-zero point.
	 */
	public synchronized DataPoint getAverage(int first, int count) {
		// Fields are summed and then divided; index and localTime stay 0. Example: timestamps 1000
		// and 2001 ms sum to 3001, and divide(2) gives (3001+1)/2 = 1501.
		DataPoint sum = new DataPoint();
		count = Math.min(count, size() - first);
		for (int i = 0; i < count; i++)
			sum.add(get(first + i));
		if (count > 0)
			sum.divide(count);
		return sum;
	}

	/**
	 * Each field's minimum is taken on its own, so the result can combine values from different
	 * points; an empty window leaves every field at its largest value.
	 */
	public synchronized DataPoint getMin(int first, int count) {
		DataPoint min = new DataPoint();
		count = Math.min(count, size() - first);
		min.setMax(); // Max -> see min, obscure
		for (int i = 0; i < count; i++)
			min.min(get(first + i));
		return min;
	}

	/**
	 * Each field's maximum is taken on its own, so the result can combine values from different
	 * points; an empty window leaves every field at its most negative value.
	 */
	public synchronized DataPoint getMax(int first, int count) {
		DataPoint max = new DataPoint();
		count = Math.min(count, size() - first);
		// Starts every field at its smallest value so the first max() call takes the point's
		// values.
		max.setMin(); // Min -> see max, obscure
		for (int i = 0; i < count; i++)
			max.max(get(first + i));
		return max;
	}

	/**
	 * Least-squares fit with x set to the position i in the window: slope = (n·Σxy − Σy·Σx)/(n·Σxx
	 * − (Σx)²), then scaled by count to give the fitted change across the window. Example:
	 * voltages 3.0, 3.1, 3.2 give Σx=3, Σxx=5, Σy=9.3, Σxy=9.5, so (28.5−27.9)/(15−9) = 0.1, times
	 * 3 = 0.3 V.
	 */
	public synchronized DataPoint getSlope(int first, int count) {
		DataPoint sumy = new DataPoint();
		DataPoint sumxy = new DataPoint();
		long sumx = 0;
		long sumxx = 0;

		count = Math.min(count, size() - first);
		for (int i = 0; i < count; i++) {
			DataPoint dp = get(i + first);
			sumx += i;
			sumy.add(dp);
			// i * i is computed in long so large windows do not overflow.
			sumxx += (long) i * i;
			sumxy.timeStamp += dp.timeStamp * i;
			sumxy.voltage += dp.voltage * i;
			sumxy.current += dp.current * i;
			sumxy.capacity += dp.capacity * i;
			sumxy.energy += dp.energy * i;
			sumxy.temperature += dp.temperature * i;
		}

		DataPoint slopem = new DataPoint();
		// Every operand here is long, so the timeStamp slope uses integer division and truncates.
		slopem.timeStamp = (count * sumxy.timeStamp - sumy.timeStamp * sumx)
				/ (count * sumxx - sumx * sumx);
		slopem.voltage = (count * sumxy.voltage - sumy.voltage * sumx)
				/ (count * sumxx - sumx * sumx);
		slopem.current = (count * sumxy.current - sumy.current * sumx)
				/ (count * sumxx - sumx * sumx);
		slopem.capacity = (count * sumxy.capacity - sumy.capacity * sumx)
				/ (count * sumxx - sumx * sumx);
		slopem.energy = (count * sumxy.energy - sumy.energy * sumx)
				/ (count * sumxx - sumx * sumx);
		slopem.temperature = (count * sumxy.temperature - sumy.temperature
				* sumx)
				/ (count * sumxx - sumx * sumx);
		// Turns the per-sample slope into the change over the count samples.
		slopem.multiply(count);

		return slopem;
	}

	public synchronized DataPoint getMin() {
		return getMin(0, size());
	}

	public synchronized DataPoint getMax() {
		return getMax(0, size());
	}

	/**
	 * Walks back from the end while the previous point's current is at or below minCurrent.
	 * Example: currents 1.0, 0.8, 0.01, 0.0 with minCurrent 0.05 stop at i=2, because point 1
	 * carries 0.8 A. If no earlier point exceeds the limit, the first point is returned.
	 */
	public synchronized DataPoint getLastPoint(double minCurrent) {
		if (size() == 0) {
			return createDataPoint();
		}
		int i;
		for (i = size() - 1; i > 0; i--) {
			if (get(i - 1).current > minCurrent)
				break;
		}
		return get(i);
	}

	/**
	 * Per-field difference between the window's maximum and minimum.
	 */
	public synchronized DataPoint getSpan(int first, int count) {
		DataPoint max = getMax(first, count);
		max.sub(getMin(first, count));
		return max;
	}

	public synchronized DataPoint getChange(int first, int count) {
		count = Math.min(count, size() - first);
		// Cloned so the subtraction does not alter the stored point; the result is the last window
		// point minus the first.
		DataPoint last = get(first + count - 1).clone();
		last.sub(get(first));
		return last;
	}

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
	 * Indices at or past the end are skipped, so a window entirely past the end returns a MinMax
	 * still in its reset state.
	 */
	public MinMax findMinMaxCurrent(int first, int count) {
		MinMax mm = new MinMax();
		for (int i = first; i < first + count; i++) {
			if (i < size()) {
				DataPoint dp = get(i);
				mm.value(dp.current);
			}
		}
		return mm;
	}

	/**
	 * Same scan as findMinMaxCurrent, applied to voltage.
	 */
	public MinMax findMinMaxVoltage(int first, int count) {
		MinMax mm = new MinMax();
		for (int i = first; i < first + count; i++) {
			if (i < size()) {
				DataPoint dp = get(i);
				mm.value(dp.voltage);
			}
		}
		return mm;
	}

	/**
	 * Same scan as findMinMaxCurrent, applied to temperature.
	 */
	public MinMax findMinMaxTemperature(int first, int count) {
		MinMax mm = new MinMax();
		for (int i = first; i < first + count; i++) {
			if (i < size()) {
				DataPoint dp = get(i);
				mm.value(dp.temperature);
			}
		}
		return mm;
	}

	/**
	 * Returns x values in row 0 and y values in row 1, one column per point. A timeStamp x is
	 * converted from ms to the unit chosen by getTimeUnit. Example: a last stamp of 7200 s selects
	 * minutes, so f = 60000 and 3600000 ms becomes 60.
	 */
	public synchronized double[][] getSeries(Field x, Field y) {
		double[][] data = new double[2][size()];

		if (x == Field.timeStamp) {
			TimeUnit t = getTimeUnit();
			double f = 1.0;
			if (t == TimeUnit.seconds)
				f = 1000.0;
			else if (t == TimeUnit.minutes)
				f = 60.0 * 1000.0;
			else if (t == TimeUnit.hours)
				f = 3600.0 * 1000.0;
			else if (t == TimeUnit.days)
				f = 3600.0 * 24.0 * 1000.0;

			for (int i = 0; i < size(); i++) {
				data[0][i] = get(i).getField(x) / f;
				data[1][i] = get(i).getField(y);
			}
			return data;
		}
		for (int i = 0; i < size(); i++) {
			data[0][i] = get(i).getField(x);
			data[1][i] = get(i).getField(y);
		}
		return data;
	}

	/**
	 * Appends .csv when the file name has no dot, then writes the header and one CRLF-terminated
	 * line per point in the platform default charset.
	 */
	public void save(String fname) throws IOException {
		File f = new File(fname);
		if (!f.getName().contains("."))
			f = new File(fname + ".csv");

		OutputStream os = new FileOutputStream(f);
		OutputStreamWriter osw = new OutputStreamWriter(os);
		BufferedWriter bw = new BufferedWriter(osw, 32 * 1024);

		bw.write(getCSVHeader() + "\r\n");

		try {
			for (DataPoint dp : this) {
				bw.write(dp.toString());
				bw.write("\r\n");
			}
		} finally {
			bw.close();
		}
	}

	/**
	 * Header-parse state: written by parseHeader and read by loadDataSet for each row.
	 */
	private List<Field> fields = null;
	private double currentScale = 1.0;
	private double capacityScale = 1.0;
	private boolean temperatureAutoScale = false;
	private boolean checkForSwap = false;

	/**
	 * Resets scales and clears the data, then sets every presence flag to false before mapping
	 * each header token to a Field. A token first tries the exact enum name, ignoring case, and
	 * then each field's aliases in enum order; the first match wins, and unmatched columns become
	 * dummy, which rows ignore. charge selects the PS* columns when true and the Load* columns
	 * when false. Returns how many columns map to current.
	 */
	private int parseHeader(String line, String deli, boolean charge) {
		currentScale = 1.0;
		capacityScale = 1.0;
		temperatureAutoScale = false;
		checkForSwap = false;
		fields = new ArrayList<Field>();
		clear();
		indexPresent = false;
		voltagePresent = false;
		timeStampPresent = false;
		currentPresent = false;
		temperaturePresent = false;
		capacityPresent = false;
		energyPresent = false;

		int currentColumns = 0;
		// Quotes are removed before splitting, so quoted header names still match.
		line = line.replaceAll("[\"]", ""); // remove all "
		for (String s : line.split(deli)) {
			Field field = Field.dummy;
			for (Field candidate : Field.values()) {
				// Once a candidate has matched, this guard skips the remaining ones. Order
				// matters: a header such as "Temp current" maps to current, because current is
				// tried before temperature.
				if (field == Field.dummy) {
					boolean found = false;
					if (s.equalsIgnoreCase(candidate.name())) {
						field = candidate;
						if (candidate == Field.current)
							currentColumns++;
						found = true;
						break;
					}
					if (!found)
						switch (candidate) {
						case timeStamp:
							if (s.equalsIgnoreCase("Time")) {
								field = candidate;
							}
							break;
						case voltage:
							// SMSource and SMMeasure set checkForSwap, so after loading, the two
							// columns are tested and may be swapped.
							if (s.toLowerCase().contains("voltage")) {
								field = candidate;
							} else if (s.equals("LoadV")) {
								field = candidate;
							} else if (s.equals("SMSource")) {
								checkForSwap = true;
								field = candidate;
							}
							break;
						case current:
							if (s.toLowerCase().contains("current")
									&& !s.equals("MathAvgCurrent")) {
								field = candidate;
								currentColumns++;
							} else if (s.toLowerCase().contains("curent")) {
								field = candidate;
								currentColumns++;
							} else if (s.equals("LoadA") && charge == false) {
								field = candidate;
								currentColumns++;
							} else if (s.equals("PSA") && charge == true) {
								field = candidate;
								currentColumns++;
							} else if (s.equals("SMMeasure")) {
								field = candidate;
								checkForSwap = true;
								currentColumns++;
							}
							break;
						case capacity:
							// A header containing mAh scales capacity to Ah; for example, 1500
							// becomes 1.5.
							if (s.contains("mAh")) {
								field = candidate;
								capacityScale = 0.001;
							} else if (s.equals("LoadAh") && charge == false) {
								field = candidate;
							} else if (s.equals("PSAh") && charge == true) {
								field = candidate;
							} else if (s.equals("SMAh")) {
								field = candidate;
							}
							break;
						case energy:
							if (s.equals("LoadWh") && charge == false) {
								field = candidate;
							} else if (s.equals("PSWh") && charge == true) {
								field = candidate;
							} else if (s.equals("SMWh")) {
								field = candidate;
							}
							break;
						case temperature:
							if (s.toLowerCase().contains("temp")) {
								field = candidate;
								// Temperatures below 1.0 are later multiplied by 100, so 0.25 is
								// stored as 25.
								temperatureAutoScale = true;
							}
							break;
						default:
							break;
						}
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
			fields.add(field);
		}
		// Prints the resulting column mapping to standard output.
		for (int i = 0; i < fields.size(); i++)
			System.out.print(fields.get(i).name() + ", ");
		System.out.println();
		return currentColumns;
	}

	/**
	 * Position of the next column after i that maps to the same field, or -1.
	 */
	private int nextFieldIndex(int i, Field target) {
		for (int j = i + 1; j < fields.size(); j++)
			if (fields.get(j) == target)
				return j;
		return -1;
	}

	/**
	 * Offers the choices "1".."currentColumns"; a null answer keeps set 1, and a non-numeric
	 * answer makes parseInt throw NumberFormatException. For each of the first
	 * fields.size()/currentColumns columns, only the setNo-th occurrence of a repeated field is
	 * kept and the others become dummy; a field that occurs once is kept. Example:
	 * time,voltage,current,voltage,current with set 2 makes column 1 dummy and keeps the voltage
	 * in column 3.
	 */
	private void handleMultipleDataSets(
			int currentColumns, MultipleDataSetDialog dialog) {
		if (currentColumns > 1) {
			String[] list = new String[currentColumns];
			int setNo = 1;
			for (int i = 0; i < currentColumns; i++)
				list[i] = "" + (i + 1);
			String s = dialog.askDataSet(list);
			if (s != null) {
				setNo = Integer.parseInt(s);
			}

			// keep only the columns belonging to the selected data set
			for (int i = 0; i < fields.size() / currentColumns; i++) {
				Field name = fields.get(i);
				int n = setNo;
				// A column that occurs only once is shared by all sets and is kept.
				if (n != 1 && nextFieldIndex(i, name) >= 0)
					fields.set(i, Field.dummy);
				n--;
				for (int j = nextFieldIndex(i, name); j >= 0; j = nextFieldIndex(j,
						name)) {
					if (n != 1)
						fields.set(j, Field.dummy);
					n--;
				}
			}
		}
	}

	/**
	 * Rows are parsed by column position against fields. A ';' delimiter implies decimal commas,
	 * which are turned into dots for Double.parseDouble. A missing index is replaced by a row
	 * counter, and a missing timestamp by that index through the double setter, which gives one
	 * second per row.
	 */
	private void loadDataSet(BufferedReader br, String deli) throws IOException {
		String line;
		double lastTime = Double.NaN;
		double capacity = 0;
		double energy = 0;
		int n = 0;
		while ((line = br.readLine()) != null) {
			if (line.trim().length() > 0) {
				if (deli.equals(";")) {
					line = line.replace(',', '.');
				}

				DataPoint dp = new DataPoint();
				String[] s = line.split(deli);

				for (int i = 0; i < s.length; i++)
					dp.setField(fields.get(i), s[i]);
				if (!indexPresent)
					dp.setField(Field.index, n++);
				if (!timeStampPresent)
					dp.setField(Field.timeStamp, dp.getIndex());

				// Capacity is integrated as current times elapsed seconds / 3600, in Ah. Example:
				// 2 A over 1.8 s adds 0.001 Ah. The first row measures from its own timestamp.
				if (Double.isNaN(lastTime))
					lastTime = dp.getSeconds();
				if (!capacityPresent && timeStampPresent && currentPresent) {
					capacity += dp.getCurrent()
							* (dp.getSeconds() - lastTime) / 3600.0;
					dp.setField(Field.capacity, capacity);
				}
				// Energy is integrated in Wh; for example, 4 V × 2 A over 1.8 s adds 0.004 Wh.
				if (!energyPresent && timeStampPresent && currentPresent
						&& voltagePresent) {
					energy += dp.getVoltage() * dp.getCurrent()
							* (dp.getSeconds() - lastTime) / 3600.0;
					dp.setField(Field.energy, energy);
				}
				lastTime = dp.getSeconds();

				dp.current *= currentScale;
				dp.capacity *= capacityScale;

				// Applies the fractional-temperature rule from the header, so 0.25 becomes 25.
				if (temperatureAutoScale && dp.temperature < 1.0)
					dp.temperature *= 100.0;

				// Rows whose voltage and current are both zero are dropped, but the capacity and
				// energy accumulated over them are kept.
				if (dp.isDataValid()) {
					addPoint(dp);
				}
			}
		}
		// Integrates both current and voltage as if each were current and compares each total with
		// the largest capacity read. Example: capacityA 2.0 and capacityV 8.0 against 2.1 Ah give
		// deltaA 0.05 and deltaV 0.7375, so nothing is swapped. Integration starts from time zero.
		if (checkForSwap && capacityPresent && currentPresent) {
			double capacityA = 0.0;
			double capacityV = 0.0;
			lastTime = 0;
			for (DataPoint dp : this) {
				capacityA += dp.getCurrent() * (dp.getSeconds() - lastTime)
						/ 3600.0;
				capacityV += dp.getVoltage() * (dp.getSeconds() - lastTime)
						/ 3600.0;
				lastTime = dp.getSeconds();
			}
			double deltaA = Math.abs((capacityA - minMaxCapacity.max)
					/ capacityA);
			double deltaV = Math.abs((capacityV - minMaxCapacity.max)
					/ capacityV);

			if (deltaA > deltaV) {
				swapVoltageCurrent();
			}
		}
	}

	/**
	 * The delimiter is the first of ';', ',', tab that appears in the header, otherwise a space;
	 * an empty file is treated as an empty header. Charge mode is used unless the file name
	 * contains "discharge", ignoring case. Afterwards, capacity and energy count as present
	 * whenever they could be integrated, so save writes those columns.
	 */
	public void load(String fname, MultipleDataSetDialog dialog) throws IOException {
		File f = new File(fname);
		if (!f.getName().contains("."))
			f = new File(fname + ".csv");

		InputStream is = new FileInputStream(f);
		InputStreamReader isr = new InputStreamReader(is);
		BufferedReader br = new BufferedReader(isr, 32 * 1024);

		try {
			String line = br.readLine();
			if (line == null)
				line = "";
			String deli;
			if (line.contains(";"))
				deli = ";";
			else if (line.contains(","))
				deli = ",";
			else if (line.contains("\t"))
				deli = "\t";
			else
				deli = " ";

			int currentColumns = parseHeader(line, deli,
					!fname.toLowerCase().contains("discharge"));
			if (currentColumns > 1) {
				handleMultipleDataSets(currentColumns, dialog);
			}
			loadDataSet(br, deli);
			if (timeStampPresent && currentPresent)
				capacityPresent = true;
			if (timeStampPresent && currentPresent && voltagePresent)
				energyPresent = true;
		} finally {
			br.close();
		}
	}

	enum TimeUnit {
		seconds, minutes, hours, days
	};

	/**
	 * Receives the choices "1".."n" and returns one of them, or null to keep set 1.
	 */
	public interface MultipleDataSetDialog {
		String askDataSet(String[] list);
	}

	/**
	 * parseHeader tries the constants in this order, so reordering them changes which field an
	 * ambiguous header maps to.
	 */
	public enum Field {
		dummy, index, localTime, timeStamp, voltage, current, capacity, energy, temperature
	}

	/**
	 * Uses the last point's timestamp in whole seconds: under 600 s gives seconds, under 36000 s
	 * minutes, under 864000 s hours, otherwise days. An empty set gives seconds.
	 */
	public TimeUnit getTimeUnit() {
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
	 * This point has localTime 0 and is not valid until voltage or current is set to a non-zero
	 * value.
	 */
	public DataPoint createDataPoint() {
		return new DataPoint();

	}

	public DataPoint createDataPoint(int index, long timeStamp, double voltage,
			double current, double capacity, double energy, double temperature) {
		return new DataPoint(index, timeStamp, voltage, current, capacity,
				energy, temperature);
	}

	/**
	 * A DataPoint is built only to read this DataSet's presence flags, which decide the header
	 * columns.
	 */
	public String getCSVHeader() {
		return new DataPoint().csvHeader();
	}

	/**
	 * Swaps the two fields in every stored point and rebuilds their trackers from the swapped
	 * values.
	 */
	private void swapVoltageCurrent() {
		minMaxVoltage.reset();
		minMaxCurrent.reset();
		for (DataPoint dp : this) {
			dp.swapVoltageCurrent();
			minMaxVoltage.value(dp.getVoltage());
			minMaxCurrent.value(dp.getCurrent());
		}
	}

	/**
	 * Inner class, so each point reads its DataSet's localTimeOffset and its current presence
	 * flags when formatting.
	 */
	public class DataPoint {
		private long localTime; // ms
		private int index;
		private long timeStamp; // ms
		private double voltage; // V
		private double current; // A
		private double capacity; // Ah
		private double energy; // Wh
		private double temperature; // C

		/**
		 * True once voltage or current is non-zero; the setters can set it but never clear it.
		 */
		private boolean validData = false;

		public DataPoint() {
			localTime = 0;
			index = 0;
			timeStamp = 0;
			voltage = 0.0;
			current = 0.0;
			capacity = 0.0;
			energy = 0.0;
			temperature = 0.0;
		}

		public DataPoint(int index, long timeStamp, double voltage,
				double current, double capacity, double energy,
				double temperature) {
			this.localTime = System.currentTimeMillis() - localTimeOffset;
			this.index = index;
			this.timeStamp = timeStamp;
			this.voltage = voltage;
			this.current = current;
			this.capacity = capacity;
			this.energy = energy;
			this.temperature = temperature;
			validData = (voltage != 0) || (current != 0);
		}

		public boolean isDataValid() {
			return validData;
		}

		@Override
		public DataPoint clone() {
			return new DataPoint(index, timeStamp, voltage, current, capacity,
					energy, temperature);
		}

		/**
		 * Time fields take seconds and store truncated milliseconds, so 1.2345 becomes 1234.
		 * Unlike the String setter, values are stored without taking the absolute value.
		 */
		public void setField(Field name, double value) {
			switch (name) {
			case index:
				index = (int) value;
				break;
			case localTime:
				localTime = (long) (1000.0 * value);
				break;
			case timeStamp:
				timeStamp = (long) (1000.0 * value);
				break;
			case voltage:
				voltage = value;
				validData = validData || (voltage != 0.0);
				break;
			case current:
				current = value;
				validData = validData || (current != 0.0);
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
			default:
				break;
			}
		}

		/**
		 * Blank values leave the field unchanged, and a malformed number throws
		 * NumberFormatException out of load. Voltage, current, capacity and energy are stored as
		 * absolute values, so negative discharge readings become positive.
		 */
		public void setField(Field name, String value) {
			if (value.trim().length() == 0)
				return;
			switch (name) {
			case index:
				index = Integer.parseInt(value);
				break;
			case localTime:
				localTime = (long) (1000 * Double.parseDouble(value));
				break;
			case timeStamp:
				// Colon times are read as SS, MM:SS or HH:MM:SS; for example, 01:02:03 gives
				// (3600+120+3)×1000 = 3723000 ms. More than three parts leave the timestamp
				// unchanged.
				if (value.contains(":")) {
					String s[] = value.split("[:]");
					switch (s.length) {
					case 1:
						timeStamp = Long.parseLong(s[0]) * 1000;
						break;
					case 2:
						timeStamp = (Long.parseLong(s[0]) * 60 + Long
								.parseLong(s[1])) * 1000; // MM:SS
						break;
					case 3:
						timeStamp = (Long.parseLong(s[0]) * 3600
								+ Long.parseLong(s[1]) * 60 + Long
									.parseLong(s[2])) * 1000; // HH:MM:SS
						break;
					default:
					}
				} else {
					timeStamp = (long) (1000 * Double.parseDouble(value));
				}
				break;
			case voltage:
				voltage = Math.abs(Double.parseDouble(value));
				validData = validData || (voltage != 0.0);
				break;
			case current:
				current = Math.abs(Double.parseDouble(value));
				validData = validData || (current != 0.0);
				break;
			case capacity:
				capacity = Math.abs(Double.parseDouble(value));
				break;
			case energy:
				energy = Math.abs(Double.parseDouble(value));
				break;
			case temperature:
				temperature = Double.parseDouble(value);
				break;
			default:
				break;
			}
		}

		/**
		 * Times are returned in ms; dummy returns 0.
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
			default:
				return 0.0;
			}
		}

		/**
		 * max() does not compare localTime or index, so their starting values do not affect the
		 * result.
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
		 * Last two decimal digits of a non-negative n: 7 gives "07" and 123 gives "23".
		 */
		private String twoDigits(long n) {
			return "" + (char) (((n / 10) % 10) + '0') + (char) ((n % 10) + '0');
		}

		/**
		 * Builds the text from the right. Example: 93784 s gives "04", then "03:04", then
		 * "2:03:04", then "1d 2:03:04"; under an hour only MM:SS is shown, and hours are not
		 * zero-padded.
		 */
		public String getFormattedTime() {
			StringBuilder sb = new StringBuilder();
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
			if (timeStamp < 0)
				sb.insert(0, '-');
			return sb.toString();
		}

		public double getSeconds() {
			return timeStamp / 1000.0;
		}

		public double getMinutes() {
			return timeStamp / (1000.0 * 60.0);
		}

		public double getHours() {
			return timeStamp / (1000.0 * 3600.0);
		}

		public double getDays() {
			return getHours() / 24.0;
		}

		/**
		 * Any unit other than seconds, minutes or hours falls back to days.
		 */
		public double getTime(TimeUnit tu) {
			switch (tu) {
			case seconds:
				return getSeconds();
			case minutes:
				return getMinutes();
			case hours:
				return getHours();
			default:
				return getDays();
			}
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

		public void swapVoltageCurrent() {
			double t = voltage;
			voltage = current;
			current = t;
		}

		/**
		 * localTime and index are not accumulated here or in sub.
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

		public void divide(int factor) {
			timeStamp = (timeStamp + factor / 2) / factor; // round up or down
			voltage /= factor;
			current /= factor;
			capacity /= factor;
			energy /= factor;
			temperature /= factor;
		}

		public void multiply(int factor) {
			timeStamp *= factor;
			voltage *= factor;
			current *= factor;
			capacity *= factor;
			energy *= factor;
			temperature *= factor;
		}

		@Override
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
			if (temperaturePresent) {
				sb.append(nf.format(temperature));
			}
			return sb.toString().replace('.', Support.csvDecimalPoint);
		}

		/**
		 * Uses the Field names, so load maps a saved header back by exact name, and the seconds
		 * written by toString are read back as milliseconds.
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

	/**
	 * Starts with min above max, so the first value sets both bounds.
	 */
	public static class MinMax {
		double min;
		double max;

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

		public void value(double v) {
			if (v > max)
				max = v;
			if (v < min)
				min = v;
		}

		/**
		 * Value at a fraction of the range above min; for example, min 3.0, max 4.2 and factor 0.5
		 * give 3.6.
		 */
		public double getRange(double factor) {
			return span() * factor + min;
		}
	}

	/**
	 * English locale, so the decimal point is always '.', which toString then replaces; grouping
	 * is off and at most five fraction digits are written.
	 */
	private static DecimalFormat nf = (DecimalFormat) NumberFormat.getNumberInstance(Locale.ENGLISH);
	static {
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(5);
	}

	/**
	 * Takes the points whose current is above 80% of the current range and splits them by count
	 * into an earlier and a later half. The label is Discharge when the earlier half has the
	 * higher mean voltage. Example: 0–2 A gives a 1.6 A limit. If no point exceeds the limit, both
	 * means are NaN and the result is Charge.
	 */
	public String guessOperation() {
		double currLimit = minMaxCurrent.span() * 0.8 + minMaxCurrent.min;
		int n = 0;
		for (DataPoint dp : this)
			if (dp.getCurrent() > currLimit)
				n++;
		double sum1 = 0.0;
		double sum2 = 0.0;
		int countA = 0;
		int countB = 0;
		for (DataPoint dp : this) {
			if (dp.getCurrent() > currLimit) {
				if (countA < n / 2) {
					countA++;
					sum1 += dp.getVoltage();
				} else {
					countB++;
					sum2 += dp.getVoltage();
				}
			}
		}
		sum1 /= countA;
		sum2 /= countB;
		return (sum1 > sum2) ? "Discharge" : "Charge";
	}
}
