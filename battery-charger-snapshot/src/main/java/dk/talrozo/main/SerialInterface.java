/*
 * Finds a battery charger on a serial port using a background daemon thread, then keeps that port
 * open for line-based command and reply exchanges. open() stores the wanted port name and charger
 * id and starts the scanner. The scanner opens every candidate port, waits once, and sends "*idn?"
 * to each. If a serial mux answers, it probes channels 8 down to 1 instead. A charger counts only
 * if its reply starts with "HKJ,Charger," and its "id?" answer passes the id rule; the first one
 * accepted is stored in sPort before the callback runs.
 */
package dk.talrozo.main;

import com.fazecast.jSerialComm.SerialPort;

public class SerialInterface {
	
	/**
	 * An interrupt ends the pause early and is discarded, so callers simply continue.
	 */
	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
	
	public interface Callback {
		void portScanningDone();
	}

	/**
	 * Written only by the scanner thread, and null until a charger is accepted; other threads read
	 * it through getPort and isOpen.
	 */
	private SPort sPort;
	private Callback callback;
	private String comPort=null;
	private int deviceNo=-1;
		
	public class SPort {
		private SerialPort serialPort=null;
		private int id;
		
		SPort(SerialPort p) {
			serialPort=p;
		}
		
		public synchronized void close() {
			serialPort.closePort();
		}
		
		/**
		 * Adds a carriage return as the line end and loops until every byte is sent. It returns
		 * false if the port is closed, writeBytes reports an error, or more than 100 ms pass.
		 */
		public synchronized boolean write(String msg) {
			if (!serialPort.isOpen())
				return false;
			byte[] b=(msg+"\r").getBytes();
			int n=0;
			long time=System.currentTimeMillis();
			while (n<b.length) {
				// Writes the remaining b.length-n bytes starting at offset n, so a partial write
				// resumes where it stopped.
				int i=serialPort.writeBytes(b, b.length-n, n);
				n+=i;
				SerialInterface.sleep(1);
				if (i<0 || System.currentTimeMillis()-time>100)
					return false;
			}
			return true;
		}
		
		/**
		 * Throws away any bytes waiting in the input buffer so the next read sees only the reply
		 * to the next command.
		 */
		public synchronized void flush() {
			while (serialPort.bytesAvailable()>0) {
				byte[] c=new byte[100];
				serialPort.readBytes(c,100);
			}
		}
		
		/**
		 * Collects bytes until a carriage return, leaving CR and LF out of the result. After 500
		 * ms it returns whatever it has, possibly an empty string; a read error closes the port
		 * and returns null.
		 */
		public synchronized String read() {
			if (!serialPort.isOpen())
				return null;
			long time=System.currentTimeMillis();
			StringBuilder s=new StringBuilder();	
			byte[] c=new byte[1];
			for (;;) {
				// The buffer starts as zero, so the first pass always reads; the test sits at the
				// top so the loop ends right after the CR byte is taken.
				if (c[0]=='\r')
					break;
				int i=serialPort.readBytes(c, 1);
				if (i>0) {
					if (c[0] != '\n' && c[0] != '\r')
					s.append((char)c[0]);
				} else if (i<0) {
					serialPort.closePort();
					return null;
				} else {
					SerialInterface.sleep(1);
				}
				if (System.currentTimeMillis()-time>500)
					break;
			}
			return s.toString();
		}
		
		public synchronized String writeRead(String msg) {
			flush();
			if (!write(msg))
				return null;
			return read();
		}
		
		/**
		 * Joins the requested number of reply lines, each ending in a newline; for example,
		 * lines=2 with replies A and B gives "A\nB\n".
		 */
		public synchronized String writeRead(String msg, int lines) {
			flush();
			if (!write(msg))
				return null;
			StringBuilder sb=new StringBuilder();
			for (int i=0;i<lines;i++) {
				String s=read();
				// An empty line is read again once; a null from a closed port ends the read with no result.
				if (s!=null && s.length()==0) // Read once more after an empty line
					s=read();
				if (s==null)
					return null;
				sb.append(s);
				sb.append("\n");
			}
			return sb.toString();
		}
		
		public boolean isOpen() {
			if (serialPort!=null && serialPort.isOpen())
				return true;
			return false;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			StringBuilder sb=new StringBuilder();
			sb.append("Charger ");
			sb.append(id);
			sb.append(" on ");
			sb.append(serialPort.getDescriptivePortName());
			return sb.toString();
		}
		
		
	}

	SerialInterface() {
	}
	
	/**
	 * Returns at once, and the result arrives only through the callback and then getPort. A null
	 * or empty comPort scans every port the system lists.
	 */
	public void open(String comPort, int deviceNo, Callback portScanningDone) {
		this.callback=portScanningDone;
		this.comPort=comPort;
		this.deviceNo=deviceNo;
		ScannerThread scannerThread = new ScannerThread();
        scannerThread.setDaemon(true);
        scannerThread.start();
	}

	public SerialPort[] getCommPorts() {
		return SerialPort.getCommPorts();
	}
	
	private class ScannerThread extends Thread {
		void enumSerialPorts() {
			sPort=null;
			SerialPort[] ports=null;
			if (comPort!=null && comPort.length()>0) {
				ports=new SerialPort[1];
				try {
					ports[0]=SerialPort.getCommPort(comPort);
				} catch (Exception e) {
					// No such port
					return;
				}
			} else
				ports=SerialPort.getCommPorts();
			
			// All ports are opened before a single 2000 ms wait, so that wait is shared rather
			// than paid once per port.
			for (SerialPort p:ports)
				p.openPort();
			SerialInterface.sleep(2000);
			for (SerialPort p:ports) {
				boolean valid=false;
				SPort sp=new SPort(p);
				int channel=1;
				try {
					if (p.isOpen()) {
						if (valid) 
							sp.close();
						else {
							// Timeout mode 0 makes readBytes return 0 immediately when nothing has
							// arrived, so read() polls in 1 ms steps.
							p.setComPortTimeouts(0, 100, 100);
							sp.write("#0");
							String s=sp.writeRead("*idn?"); // Test for serial mux, else first channel will be default
							// With a mux, channel becomes 8 and s is cleared, so "#8*idn?" down to
							// "#1*idn?" are sent. Without one, the first pass checks the "*idn?"
							// reply already in s; if that fails, "#1*idn?" is tried.
							if (s!=null && s.startsWith("HKJ,SerialMux,")) {
								channel=8;
								s=null;
							}
							// The loop stops at the first charger accepted, and sPort holds it.
							while (channel>0 && !valid) {
								if (s==null) {
									s=sp.writeRead("#"+channel+"*idn?");
									channel--;
								}
								if (s!=null && s.startsWith("HKJ,Charger,")) {
									valid=true;
								} else
									valid=false;
								if (!valid || !p.isOpen())
									s=null;
								else {
									s=sp.writeRead("id?");
									// With an id given, only the charger reporting that id is
									// kept; with -1 the first charger found is kept.
									if (s!=null && s.equals(""+deviceNo)) {
										sp.id=Integer.parseInt(s);
										sPort=sp;
									} else if (s!=null && deviceNo<0 && sPort==null) {
										// A non-numeric id reply makes parseInt throw, which the
										// catch below handles by closing the port.
										sp.id=Integer.parseInt(s);
										sPort=sp;
									} else {
										valid=false;
										s=null;
									}
								}
							}
							if (!valid) 
								sp.close();
						}
					}
				} catch (Exception e) {
					valid=false;
					sp.close();
				} finally {					
					// Clears sPort if this port was stored and then rejected by a later failure.
					if (!valid && sPort==sp)
						sPort=null;
				}
			}
		}
		
		@Override
		public void run() {
			enumSerialPorts();
			// Runs on the scanner thread, not the Swing event thread.
			if (callback != null) callback.portScanningDone();
		}
	}
	
	public void close() {
		if (sPort!=null) {
			sPort.write("\rstop\rstop");
			SerialInterface.sleep(50);
			sPort.close();
		}
	}

	public boolean isOpen() {
		if (sPort!=null && sPort.isOpen())
			return true;
		return false;
	}

	public SPort getPort() {
		return sPort;
	}
}
