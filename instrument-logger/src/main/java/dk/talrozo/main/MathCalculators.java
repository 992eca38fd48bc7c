/*
 * Builds per-stream calculators that turn a sequence of (value, time) samples into a derived
 * value, one processValue call per sample. getCalculator picks the subclass from the math type.
 * Each instance keeps its own state, so one instance serves one stream, and reset clears that
 * state. Rolling subclasses keep the last getSamples() inputs, newest first, and recompute over
 * the filled part; the sum, filter and Welford subclasses update running totals instead.
 * getValueFormat builds a display format on first use from the entry's unit.
 */
package dk.talrozo.main;

public class MathCalculators {

	static abstract class MathBaseCalc {
		protected Mathematics.MathEntry me = null;
		protected ValueFormat vf = null;

		private MathBaseCalc(Mathematics.MathEntry me) {
			this.me = me;
		}

		public abstract double processValue(double v, double t);

		/**
		 * Does nothing by default; subclasses that keep state override it to start over.
		 */
		public void reset() {
		};

		/**
		 * Subclasses return true when their constructor reads me.getSamples(), as a window size,
		 * filter divisor or bit count.
		 */
		public boolean needSamples() {
			return false;
		}

		/**
		 * Built on first call and cached in vf, so later calls return the same object.
		 */
		public ValueFormat getValueFormat() {
			if (vf == null) {
				vf = new ValueFormat("", me.getUnit(), ValueFormat.formatD4);
			}
			return vf;
		}

	}

	static abstract class MathSumCalc extends MathBaseCalc {
		/**
		 * Holds the running total across calls until reset sets it back to zero.
		 */
		protected double sum = 0;

		private MathSumCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		public abstract double processValue(double v, double t);

		@Override
		public void reset() {
			sum = 0;
		}

		@Override
		public boolean needSamples() {
			return false;
		}

	}

	static abstract class MathRollingCalc extends MathBaseCalc {
		protected double buffer[] = null;
		protected int n;

		private MathRollingCalc(Mathematics.MathEntry me) {
			super(me);
			buffer = new double[me.getSamples()];
			n = 0;
		}

		/**
		 * Shifts the filled part of the buffer up one slot, dropping the oldest value once full,
		 * and puts v at index 0. With 3 samples and inputs 1,2,3,4 the buffer ends as [4,3,2] with
		 * n=3.
		 */
		@Override
		public double processValue(double v, double t) {
			int i;
			for (i = Math.min(n, me.getSamples() - 1); i > 0; i--)
				buffer[i] = buffer[i - 1];
			buffer[0] = v;
			if (n < me.getSamples())
				n++;
			return calcValue();
		}

		/**
		 * Only n is cleared; old buffer contents stay but are ignored, since calcValue reads
		 * indices below n only.
		 */
		@Override
		public void reset() {
			n = 0;
		}

		protected abstract double calcValue();

		@Override
		public boolean needSamples() {
			return true;
		}

	}

	static abstract class MathRollingTimeCalc extends MathBaseCalc {
		protected double timeBuffer[] = null;
		protected double valueBuffer[] = null;
		protected int n;

		private MathRollingTimeCalc(Mathematics.MathEntry me) {
			super(me);
			valueBuffer = new double[me.getSamples()];
			timeBuffer = new double[me.getSamples()];
			n = 0;
		}

		@Override
		public double processValue(double v, double t) {
			int i;
			// Shifts values and times together so index i of both buffers always describes the
			// same sample.
			for (i = Math.min(n, me.getSamples() - 1); i > 0; i--) {
				valueBuffer[i] = valueBuffer[i - 1];
				timeBuffer[i] = timeBuffer[i - 1];
			}
			valueBuffer[0] = v;
			timeBuffer[0] = t;
			if (n < me.getSamples())
				n++;
			return calcValue();
		}

		@Override
		public void reset() {
			n = 0;
		}

		protected abstract double calcValue();

		@Override
		public boolean needSamples() {
			return true;
		}

	}

	static class MathDummyCalc extends MathBaseCalc {

		public MathDummyCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		public double processValue(double v, double t) {
			return 8888.88;
		}

	}

	static class MathNoneCalc extends MathBaseCalc {

		public MathNoneCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		public double processValue(double v, double t) {
			return v;
		}

	}

	static class MathFormulaNU extends MathNoneCalc {

		public MathFormulaNU(Mathematics.MathEntry me) {
			super(me);
		}
	}

	static class MathAverageCalc extends MathRollingCalc {
		private MathAverageCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double sum = 0;
			for (int i = 0; i < n; i++)
				sum += buffer[i];
			// n is at least 1 here because processValue increments it before calling calcValue.
			return sum / n;
		}

	}

	static class MathMinimumCalc extends MathRollingCalc {
		private MathMinimumCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			// Seeded with the largest double so the first buffered value always replaces it.
			double v = Double.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				if (buffer[i] < v)
					v = buffer[i];
			}
			return v;
		}
	}

	static class MathMaximumCalc extends MathRollingCalc {
		private MathMaximumCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double v = -Double.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				if (buffer[i] > v)
					v = buffer[i];
			}
			return v;
		}
	}

	static class MathRollingSumCalc extends MathRollingCalc {
		private MathRollingSumCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double v = 0;
			for (int i = 0; i < n; i++)
				v += buffer[i];
			return v;
		}

	}

	static class MathRmsCalc extends MathRollingCalc {
		private MathRmsCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double v = 0;
			for (int i = 0; i < n; i++)
				v += (buffer[i] * buffer[i]);
			return Math.sqrt(v / n);
		}
	}

	static class MathChangeCalc extends MathRollingCalc {
		private MathChangeCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			// Newest minus oldest value in the window; with a single sample both indices are 0 and
			// the result is 0.
			return buffer[0] - buffer[n - 1];
		}
	}

	static class MathDeltaCalc extends MathRollingCalc {
		private MathDeltaCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {

			// A step needs two samples, so a one-sample window reports no change.
			if (n < 2)
				return 0;
			double d = buffer[0] - buffer[1];
			// Keeps the step between neighbours with the largest magnitude and preserves its sign;
			// for buffer [5,2,3] the steps are 3 and -1, so 3 is returned.
			for (int i = 1; i < n - 1; i++) {
				double dd = buffer[i] - buffer[i + 1];
				if (Math.abs(dd) > Math.abs(d))
					d = dd;
			}
			return d;
		}
	}

	static class MathRangeCalc extends MathRollingCalc {
		private MathRangeCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;
			for (int i = 0; i < n; i++) {
				if (buffer[i] < min)
					min = buffer[i];
				if (buffer[i] > max)
					max = buffer[i];
			}
			return max - min;
		}
	}

	static class MathSlopeCalc extends MathRollingTimeCalc {
		// Least squares linear regression slope over the buffered samples

		private MathSlopeCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double sumx = 0f;
			double sumy = 0f;
			double sumxx = 0f;
			double sumxy = 0f;
			double b;

			// A slope needs two samples, so a one-sample window reports no change.
			if (n < 2)
				return 0;
			// Times are measured from the oldest sample so the sums stay small and keep precision.
			double t0 = timeBuffer[n - 1];

			for (int i = 0; i < n; i++) {
				sumy += valueBuffer[i];
				sumx += timeBuffer[i] - t0;
				sumxx += (timeBuffer[i] - t0) * (timeBuffer[i] - t0);
				sumxy += (timeBuffer[i] - t0) * valueBuffer[i];
			}
			// Standard least-squares slope. Values 1 and 3 at relative times 0 and 1 give n=2,
			// sumx=1, sumy=4, sumxx=1, sumxy=3, so b=(6-4)/(2-1)=2.
			b = (n * sumxy - sumy * sumx) / (n * sumxx - sumx * sumx);

			return b;
		}

	}

	static class MathTotalSumCalc extends MathSumCalc {
		private MathTotalSumCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		public double processValue(double v, double t) {
			sum += v;
			return sum;
		}
	}

	static class MathStdDevRunningCalc extends MathRollingCalc {

		private MathStdDevRunningCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double avg = 0;
			for (int i = 0; i < n; i++) {
				avg += buffer[i];
			}
			avg /= n;

			double var = 0;
			double v;
			for (int i = 0; i < n; i++) {
				v = buffer[i] - avg;
				var += v * v;
			}

			// Sample standard deviation with the n-1 divisor; a single sample reports 0.
			return (n > 1) ? Math.sqrt(var / (n - 1)) : 0;
		}
	}

	static class MathStdDevCalc extends MathBaseCalc {

		private int n;
		private double m;
		private double s;

		private MathStdDevCalc(Mathematics.MathEntry me) {
			super(me);
			reset();
		}

		@Override
		public void reset() {
			n = 0;
			m = 0;
			s = 0;
		}

		@Override
		public double processValue(double v, double t) {
			// Welford's online algorithm
			n++;
			// s collects the sum of squared deviations. Inputs 2 then 4 give m=2, s=0, then
			// nextm=3 and s=0+2*1=2, so the result is sqrt(2/1), about 1.414.
			double nextm = m + (v - m) / n;
			s = s + (v - m) * (v - nextm);
			m = nextm;
			return (n > 1) ? Math.sqrt((s / (n - 1))) : 0;
		}
	}

	static class MathSumTimeCalc extends MathSumCalc {
		private double lastTime;
		private int period;

		private MathSumTimeCalc(Mathematics.MathEntry me, int period) {
			super(me);
			this.period = period;
			reset();
		}

		@Override
		public double processValue(double v, double t) {
			// lastTime is advanced even when the sample is skipped below, so the next interval
			// starts from this sample.
			double dt = t - lastTime;
			lastTime = t;
			// Very large magnitudes and backwards time steps add nothing and leave the total
			// unchanged.
			if ((Math.abs(v) >= 1e99) || (dt < 0))
				return sum;
			// The period turns seconds into the chosen time unit: v=2 held for dt=30 with period
			// 60 adds 1.0.
			sum += (v * dt / period);
			return sum;
		}

		@Override
		public void reset() {
			super.reset();
			// Starts timing from the current wall-clock time in seconds, matching the seconds
			// scale the period divides by.
			lastTime = System.currentTimeMillis() / 1000.0;
		}
	}

	static class MathFilterLPCalc extends MathBaseCalc {
		private double smoothedValue = 0;
		private int count = 0;

		MathFilterLPCalc(Mathematics.MathEntry me) {
			super(me);
			this.me = me;
			count = me.getSamples();
		}

		@Override
		public double processValue(double v, double t) {
			// Exponential smoothing with weight 1/count. Starting from 0 with count=4, a first
			// input of 8 gives 2, so output ramps up from zero after a reset.
			smoothedValue += (v - smoothedValue) / count;
			return smoothedValue;
		}

		@Override
		public void reset() {
			smoothedValue = 0;
		}

		@Override
		public boolean needSamples() {
			return true;
		}
	}

	static class MathFilterHPCalc extends MathBaseCalc {
		private double smoothedValue = 0;
		private int count = 0;

		MathFilterHPCalc(Mathematics.MathEntry me) {
			super(me);
			this.me = me;
			count = me.getSamples();
		}

		@Override
		public double processValue(double v, double t) {
			smoothedValue += (v - smoothedValue) / count;
			// Returns what the low-pass part removes: in the same example the first output is
			// 8-2=6.
			return v - smoothedValue;
		}

		@Override
		public void reset() {
			smoothedValue = 0;
		}

		@Override
		public boolean needSamples() {
			return true;
		}
	}

	static class MathDigital extends MathBaseCalc {

		private int bits = 1;

		/**
		 * Indexed by bit count; entry k has its lowest k bits set, as the table's comments number
		 * them.
		 */
		private int mask[] = { 0x0000, // 0
				0x0001, // 1
				0x0003, // 2
				0x0007, // 3
				0x000F, // 4
				0x001F, // 5
				0x003F, // 6
				0x007F, // 7
				0x00FF, // 8
				0x01FF, // 9
				0x03FF, // 10
				0x07FF, // 11
				0x0FFF, // 12
				0x1FFF, // 13
				0x3FFF, // 14
				0x7FFF, // 15
				0xFFFF, // 16
		};

		private MathDigital(Mathematics.MathEntry me) {
			super(me);
			bits = me.getSamples();
			// Clamped to 1..16 so bits always indexes the mask table.
			if (bits < 1)
				bits = 1;
			else if (bits > 16)
				bits = 16;
		}

		@Override
		public double processValue(double v, double t) {
			// The cast truncates toward zero before masking; with bits=4, 13.7 becomes 13 and 21
			// becomes 21 & 0xF = 5.
			long vn = (long) v;
			vn &= mask[bits];
			return vn;
		}

		@Override
		public boolean needSamples() {
			return true;
		}

		@Override
		public ValueFormat getValueFormat() {
			if (vf == null) {
				// Produces one label per bit, "B0 B1 ...", for the digital formatter.
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < bits; i++) {
					sb.append("B");
					sb.append(i);
					sb.append(" ");
				}
				vf = new ValueFormat("", me.getUnit(),
						new ValueFormat.ValueFormatterDigital(sb.toString()));
			}
			return vf;
		}
	}

	static class MathDropOutFilterCalc extends MathRollingTimeCalc {

		private MathDropOutFilterCalc(Mathematics.MathEntry me) {
			super(me);
		}

		@Override
		protected double calcValue() {
			double sum = 0f;
			for (int i = 0; i < n; i++) {
				sum += valueBuffer[i];
			}
			// sum becomes the window mean; deltasum below becomes three times the mean absolute
			// deviation from it.
			sum = sum / n;

			double deltasum = 0f;
			for (int i = 0; i < n; i++) {
				deltasum += Math.abs(sum - valueBuffer[i]);
			}
			deltasum = deltasum / n * 3;

			// A newest value within the threshold is passed through unchanged.
			if (Math.abs(valueBuffer[0] - sum) <= deltasum) {
				return valueBuffer[0];
			}

			double cursum = 0f;
			// The newest third of the window is checked to tell a lone spike from a real change of
			// level.
			for (int i = 0; i < n / 3; i++) { // Check on average in last 1/3
												// average
				cursum += valueBuffer[i];
			}
			cursum = cursum / (n / 3);

			// If the recent mean also moved past the threshold, the level has shifted, so the
			// newest value is returned as is.
			if (Math.abs(cursum - sum) > deltasum) {
				return valueBuffer[0];
			}

			// Average last 1/3 values that are not outliers
			cursum = 0f;
			int j = 0;
			// Otherwise the newest value is treated as a drop-out and replaced by the mean of the
			// recent values within the threshold.
			for (int i = 0; i < n / 3; i++) {
				if (Math.abs(valueBuffer[i] - sum) <= deltasum) {
					cursum += valueBuffer[i];
					j++;
				}
			}
			cursum = cursum / j;
			return cursum;
		}
	}

	/**
	 * Each call creates a new instance, so callers own its state. Types not listed here return
	 * null.
	 */
	public static MathBaseCalc getCalculator(Mathematics.MathType mt,
			Mathematics.MathEntry me) {

		if (mt == Mathematics.MathType.Formula)
			return new MathNoneCalc(me);
		if (mt == Mathematics.MathType.FormulaNU)
			return new MathFormulaNU(me);
		if (mt == Mathematics.MathType.Average)
			return new MathAverageCalc(me);
		if (mt == Mathematics.MathType.Max)
			return new MathMaximumCalc(me);
		if (mt == Mathematics.MathType.Min)
			return new MathMinimumCalc(me);
		if (mt == Mathematics.MathType.Slope)
			return new MathSlopeCalc(me);
		if (mt == Mathematics.MathType.RollingSum)
			return new MathRollingSumCalc(me);
		if (mt == Mathematics.MathType.Change)
			return new MathChangeCalc(me);
		if (mt == Mathematics.MathType.Delta)
			return new MathDeltaCalc(me);
		if (mt == Mathematics.MathType.Range)
			return new MathRangeCalc(me);
		if (mt == Mathematics.MathType.RMS)
			return new MathRmsCalc(me);
		if (mt == Mathematics.MathType.TotalSum)
			return new MathTotalSumCalc(me);
		if (mt == Mathematics.MathType.SumTimeSec)
			return new MathSumTimeCalc(me, 1);
		if (mt == Mathematics.MathType.SumTimeMin)
			return new MathSumTimeCalc(me, 60);
		if (mt == Mathematics.MathType.SumTimeHour)
			return new MathSumTimeCalc(me, 3600);
		if (mt == Mathematics.MathType.FilterLP)
			return new MathFilterLPCalc(me);
		if (mt == Mathematics.MathType.Digital)
			return new MathDigital(me);
		if (mt == Mathematics.MathType.DropOutFilter)
			return new MathDropOutFilterCalc(me);
		if (mt == Mathematics.MathType.StdDev)
			return new MathStdDevCalc(me);
		if (mt == Mathematics.MathType.StdDevRunning)
			return new MathStdDevRunningCalc(me);
		if (mt == Mathematics.MathType.FilterHP)
			return new MathFilterHPCalc(me);

		return null;
	}

}
