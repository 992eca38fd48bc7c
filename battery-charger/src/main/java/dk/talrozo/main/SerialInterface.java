/*
 * Finds a charger on the serial ports through jSerialComm and wraps the chosen port for line-based
 * commands. open() stores the requested port name and device number and starts a daemon
 * ScannerThread, which opens the candidate ports, waits 2 s, probes each with identification
 * queries (directly or through the channels of a multiplexer), keeps the matching port in sPort
 * and then calls the callback. SPort methods are synchronized, so a writeRead's flush, write and
 * read are not interleaved with other calls on the same port object. getPort returns null before a
 * scan has found a charger.
 */
package dk.talrozo.main;

import com.fazecast.jSerialComm.SerialPort;

public class SerialInterface
{
	private SPort sPort;
	private Callback callback;
	private String comPort = null;
	private int deviceNo = -1;
	
	static void sleep(int ms)
	{
		// An interrupt is swallowed, so the sleep may end early without any signal to the caller.
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}
	
	public interface Callback
	{
		public void portScanningDone();
	}
	
	public class SPort
	{
		private SerialPort serialPort = null;
		private int id;
		
		SPort(SerialPort p)
		{
			serialPort = p;
		}
		
		public synchronized void close()
		{
			serialPort.closePort();
		}
		
		/**
		 * Adds a CR to the message and writes the rest of the buffer from offset n until all bytes
		 * are sent (true); it returns false if the port is closed, a write reports an error or 100
		 * ms pass.
		 */
		public synchronized boolean write(String msg)
		{
			if (!serialPort.isOpen())
			{
				return false;
			}
			byte[] b = (msg + "\r").getBytes();
			int i, n = 0;
			long time = System.currentTimeMillis();
			do
			{
				if (n >= b.length)
				{
					return true;
				}
				i = serialPort.writeBytes(b, b.length - n, n); 
				n += i;
				sleep(1);
			}
			while (i >= 0 && System.currentTimeMillis() - time <= 100);
			return false;
		}
		
		/**
		 * Drops any pending input, so the next read returns the reply to the command just sent and
		 * not older output.
		 */
		public synchronized void flush()
		{
			while (serialPort.bytesAvailable() > 0)
			{
				byte[] c = new byte[100];
				serialPort.readBytes(c, 100);
			}
		}
		
		/**
		 * Reads one byte at a time, dropping CR and LF; the CR test at the loop head sees the byte
		 * read in the previous pass, so bytes '4','2',CR give "42". After 500 ms the partial text
		 * is returned; a read error closes the port and returns null.
		 */
		public synchronized String read()
		{
			if (!serialPort.isOpen())
			{
				return null;
			}
			long time = System.currentTimeMillis();
			StringBuilder s = new StringBuilder();
			byte[] c = new byte[1];
			do
			{
				if (c[0] == 13)
				{
					return s.toString();
				}
				int i = serialPort.readBytes(c, 1);
				if (i > 0)
				{
					if (c[0] != 10 && c[0] != 13)
					{
						s.append((char) c[0]);
					}
				}
				else if (i < 0)
				{
					// Error reading
					serialPort.closePort();
					return null;
				}
				else
				{
					// no data read
					sleep(1);
				}
			}
			while (System.currentTimeMillis() - time <= 500);
			return s.toString();
		}
		
		/**
		 * Returns null when the write fails, otherwise the first reply line.
		 */
		public synchronized String writeRead(String msg)
		{
			flush();
			if (!write(msg))
			{
				return null;
			}
			return read();
		}
		
		public synchronized String writeRead(String msg, int lines)
		{
			flush();
			if (!write(msg))
			{
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lines; i++)
			{
			    String s = read();
			    // A blank line is read past once, for example the empty line left after a CR LF
			    // pair; a null return ends the method with null.
			    if (s != null && s.length() == 0)
			    {
			    	s = read();
			    }
			    if (s == null)
			    {
			    	return null;
			    }
			    sb.append(s);
			    sb.append("\n");
			}
			return sb.toString();
		}
		
		public boolean isOpen()
		{
			if (serialPort != null && serialPort.isOpen())
			{
				return true;
			}
			return false;
		}
		
		public int getId()
		{
			return id;
		}
		
		public void setId(int id)
		{
			this.id = id;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Charger ");
			sb.append(id);
			sb.append(" on ");
			sb.append(serialPort.getDescriptivePortName());
			return sb.toString();
		}
	};
   
    SerialInterface()
    {
	}
	
    /**
     * Returns at once; the result arrives later through portScanningDone on the scanner thread.
     */
    public void open(String comPort, int deviceNo, Callback portScanningDone)
	{
		callback = portScanningDone;
		this.comPort = comPort;
		this.deviceNo = deviceNo;
		ScannerThread scannerThread = new ScannerThread();
		scannerThread.setDaemon(true);
		scannerThread.start();
	}

	public SerialPort[] getCommPorts()
	{
		return SerialPort.getCommPorts();
	}
	
	private class ScannerThread extends Thread
	{
		void enumSerialPorts()
		{
			// sPort stays null unless a port proves to be a charger matching deviceNo, or any
			// charger, the first found, when deviceNo is negative.
			sPort = null;
			SerialPort[] ports;
			// A named port limits the scan to that port; a name the library rejects ends the scan
			// with no port found.
			if (comPort != null && comPort.length() > 0)
			{
				ports = new SerialPort[1]; 
				try
				{
				    ports[0] = SerialPort.getCommPort(comPort);
				}
				catch (Exception e)
				{
					return;
				}
			}
			else
			{
			    ports = SerialPort.getCommPorts();
			}
			for (SerialPort p : ports)
			{
                p.openPort();
			}
			// All ports are opened first and then share one 2 s wait instead of one wait for each
			// port.
			SerialInterface.sleep(2000);
			for (SerialPort p : ports)
			{
				boolean valid = false;
				SPort sp = new SPort(p);
				int nn = 1;
				try
				{
					if (p.isOpen())
					{
				        if (valid)
				        {
				        	sp.close();
				        }
				        else
				        {
				    	    // Read and write timeouts of 100 ms keep a silent port from stalling
				    	    // the scan.
				    	    p.setComPortTimeouts(0, 100, 100);
				    	    String s = sp.writeRead("#0;*idn?");
				    	    // A multiplexer reply sets nn to 8 and clears s, so the loop queries
				    	    // channels 8 down to 1; otherwise nn is 1 and the loop first checks
				    	    // the direct reply already held in s.
				    	    if (s != null && s.startsWith("HKJ,SerialMux,"))
				    	    {
				    	    	nn = 8;
				    	    	s = null;
				    	    }
				    	    while (nn > 0 && !valid)
				    	    {
			    		        if (s == null)
				    		    {
				        	        s = sp.writeRead("#" + (nn) + "*idn?");
				        	        nn--;
				    		    }
				    		    if (s != null && s.startsWith("HKJ,Charger,"))
				    		    {
					    			valid = true;
				    		    }
				    		    else
				    		    {
				    			    valid = false;
				    		    }
				                if (valid && p.isOpen())
				                {
				        	        s = sp.writeRead("id?");
				        	        // A charger is kept if its reported id equals deviceNo, or,
				        	        // with a negative deviceNo, if it is the first one found; any
				        	        // other reply clears valid, so the loop goes on probing.
				        	        if (s != null && s.equals("" + deviceNo))
				        	        {
				        	        	sp.id = Integer.parseInt(s);
				        	        	sPort = sp;
				        	        }
				        	        else if (s != null && deviceNo < 0 && sPort == null)
				        	        {
				        	        	sp.id = Integer.parseInt(s);
				        	        	sPort = sp;
				        	        }
				        	        else
				        	        {
					    				valid = false;
				        	        }
				                }
				                s = null;
				    	    }
				    	    // A port with no accepted charger is closed, so only the selected port
				    	    // stays open.
				    	    if (!valid)
				    		{
				    			sp.close();
				    		}
				        }
					}
				}
				catch (Exception e)
				{
					// The port is closed unless it is already the selected one.
					if (sPort != sp)
					{
						sp.close();
					}
				}
			}
		}
		
		public void run()
		{
			enumSerialPorts();
			if (callback != null)
			{
			    callback.portScanningDone();
			}
		}
	};

	public void close()
	{
		if (sPort != null)
		{
			// Stop is sent twice, and the 50 ms wait lets it go out before the port closes.
			sPort.write("\rstop\rstop");
			sleep(50);
			sPort.close();
		}
	}

	public boolean isOpen()
	{
		if (sPort != null && sPort.isOpen())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public SPort getPort()
	{
		return sPort;
	}
}
