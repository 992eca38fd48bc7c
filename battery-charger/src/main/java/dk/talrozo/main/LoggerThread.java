/*
 * Polls a charger over a serial port on a background daemon thread and, when logging is on,
 * streams received samples to a CSV file on a second thread. run loops forever: while no port is
 * open it retries serialInterface.getPort every 500 ms. While charging it requests the next sample
 * with "read?" and adds each parsed point to the shared data set; otherwise it polls live values,
 * termination text and input voltage. startCharge and stopCharge flip Support's shared charging
 * flag, which both the poll loop and the writer read to decide when to stop. Samples reach the
 * writer through a bounded queue.
 */
package dk.talrozo.main;

import static dk.talrozo.main.Support.*;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import dk.talrozo.main.DataSet.DataPoint;

/** Communications thread
 * 
 *
 */
public class LoggerThread extends Thread {


	/**
	 * Index of the next sample to request. startCharge resets it to 0, and logStatus moves it to
	 * one past the last index received.
	 */
	private int sampleNo = 0;
	private boolean done = false;
	private SerialInterface.SPort sPort = null;

	/** Background file write thread
	 *
	 */
	private class WriterThread extends Thread {

		private File f;

		public WriterThread (String fname) {
			setDaemon(true);
			setPriority(Thread.NORM_PRIORITY+2);
			// Backslashes become slashes and a trailing slash is ensured, so "C:\logs" plus name
			// "x" gives "C:/logs/x.csv".
			String path = defaultFilePath.replace('\\', '/');
			if (!path.endsWith("/"))
				path = path+"/";
			f = new File(path+fname+".csv");
			// The writer starts itself; as a daemon it does not keep the JVM alive.
			start();
		}

		@Override
		public void run() {
			OutputStream os = null;
			BufferedWriter bw = null;
			try {
				os = new FileOutputStream(f);
				OutputStreamWriter osw = new OutputStreamWriter(os);
				bw = new BufferedWriter(osw,8192);
				bw.write(dataSet.getCSVHeader()+"\r\n");
				// Runs while charging or while points are still queued, so samples queued just
				// before charging ends are still written. An empty queue is polled every 50 ms
				// rather than blocked on.
				while (charging || queue.size() > 0) {
					while (queue.size() > 0) {
						DataPoint dp = queue.take();
						bw.write(dp.toString());
						bw.write("\r\n");
					}
					// Inside WriterThread this resolves to the inherited Thread.sleep, which can
					// throw InterruptedException; the catch below then ends the writer.
					sleep(50);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				new ErrorPopup("Could not write log file " + f, e);
			} catch (IOException e) {
				e.printStackTrace();
				new ErrorPopup("Could not write log file " + f, e);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finally {
				// Closing the BufferedWriter also closes the streams under it; os is closed
				// directly only when the writer was never created.
				if (bw != null)
					try {
						bw.close();
					} catch (IOException e) { }
					else
						if (os != null)
							try {
								os.close();
							} catch (IOException e) { }

			}
		}
	}

	private WriterThread writerThread;
	/**
	 * Holds at most 1000 points; add throws IllegalStateException when the queue is full, and
	 * run's catch then prints the exception and pauses.
	 */
	private BlockingQueue<DataPoint> queue = new ArrayBlockingQueue<DataPoint>(1000);

	public LoggerThread() {
		setDaemon(true);
		setPriority(Thread.MAX_PRIORITY);
		start();
	}

	/**
	 * Pauses while ignoring interruption, so the poll loop keeps going.
	 */
	void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) { }
	}

	private DataPoint parseEntry(String line) {
		try {
			// Fields are split on runs of spaces, commas or semicolons and must be index, seconds,
			// voltage, current, temperature, capacity and energy. For example,
			// "3,120,4.1,0.5,25,0.01,0.04" becomes index 3 at 120000. createDataPoint takes
			// capacity and energy before temperature.
			String data[] = line.split("[ ,;]+");
			if (data.length < 7)
				return null;

			int index = Integer.parseInt(data[0]);
			long timeStamp = Long.parseLong(data[1]); // seconds
			double voltage = Double.parseDouble(data[2]);
			double current = Double.parseDouble(data[3]);
			double temperature = Double.parseDouble(data[4]);
			double capacity = Double.parseDouble(data[5]);
			double energy = Double.parseDouble(data[6]);

			return dataSet.createDataPoint(index, timeStamp*1000, voltage, current, capacity, energy, temperature);

		} catch (Exception e) { }
		return null;
	}

	private void logStatus() {
		String answer = sPort.writeRead("read? "+sampleNo).trim();
		// "-" means no new sample yet, "#" means the device finished charging, and anything else
		// is parsed as a sample.
		if (answer.equals("-")) {
			sleep(500);
		}
		else
			if (answer.equals("#")) {
				// done
				charging = false;
			}
			else {
				lastTermination = "";
				DataPoint dp = parseEntry(answer);
				if (dp != null) {
					lastValues = dp;
					dataSet.addPoint(dp);
					// The next request follows the device's own index numbering rather than
					// counting answers.
					sampleNo = dp.getIndex()+1;
					if (autoLog)
						queue.add(dp);
				}
			}
	}

	private void getStatus() {
		String answer = sPort.writeRead("values?");
		DataPoint dp = parseEntry(answer);
		if (dp != null)
			lastValues = dp;

		answer = sPort.writeRead("term?");
		if (answer != null)
			lastTermination = answer;

		answer = sPort.writeRead("vin?");
		// A non-numeric answer throws NumberFormatException, which run catches.
		if (answer != null)
			inputVoltage = Double.parseDouble(answer.trim());
		sleep(500);
	}

	synchronized public boolean startCharge(String params) {
		sampleNo = 0;
		dataSet.clear();
		queue.clear();
		// For example, battery "AA" with params "cc 1.2" gives "Charge-AA-cc-1.2".
		currentFilename = "Charge-" + batteryName+"-"+params.replace(' ', '-');
		// Must be set before the writer starts, because the writer's loop exits at once when
		// charging is false and the queue is empty.
		charging = true;
		serialInterface.getPort().write("Start " + params);
		if (autoLog)
			writerThread = new WriterThread(currentFilename);
		return true;
	}

	synchronized public void stopCharge() {
		if (serialInterface.isOpen())
			serialInterface.getPort().write("\nstop\nstop");
		charging = false;
	}


	@Override
	public void run() {
		while (!done) {
			try {
				// While no port is open, charging is forced off, so a lost connection also ends
				// logging.
				if (sPort == null || !sPort.isOpen()) {
					sleep(500);
					charging = false;
					sPort = serialInterface.getPort();
				}
				else {
					if (charging)
						logStatus();
					else
						getStatus();
				}
			} catch (Exception e) {
				e.printStackTrace();
				sleep(500);
			}
		}
	}
}
