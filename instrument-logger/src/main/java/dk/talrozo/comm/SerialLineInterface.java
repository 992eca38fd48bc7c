/*
 * Line-oriented serial interface. The library's event thread calls serialEvent, which either
 * splits incoming bytes into lines on CR or LF and queues them, or, while the bin flag is set,
 * collects raw bytes in receivedData. Text methods write the string plus eol and take whole lines
 * from the queue with a timeout. Binary methods set bin for their duration and poll receivedData
 * until enough bytes arrive or time runs out. Public I/O methods are synchronized on the instance,
 * so one exchange completes before the next starts while the listener thread keeps filling the
 * buffers.
 */
package dk.talrozo.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class SerialLineInterface extends SerialInterface implements SerialPortDataListener {
	
	/**
	 * Holds the partial line in text mode or the raw bytes in binary mode, and is shared by
	 * serialEvent and the readers.
	 */
	private ByteBuffer receivedData = new ByteBuffer();
	private boolean lastCharWasCR;
	/**
	 * Complete lines without their CR/LF terminators, bounded at 1000 entries.
	 */
	private LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>(1000);
	private volatile boolean bin = false;  // indicate if listener should pass-on or process data
	
	SerialLineInterface(SerialPort p, boolean debugLog) {
		super(p);
		this.debugLog = debugLog;
	}

	@Override
	public synchronized boolean write(String data) {
		if (!serialPort.isOpen()) return false;
		
		// Loops because writeBytes may accept only part of the array; n is the offset of the first
		// unsent byte. Stops when writeBytes returns a negative count or timeout milliseconds have
		// passed.
		byte[] b = (data+eol).getBytes(charset);
		int n = 0, i;
		long time = System.currentTimeMillis();

		do {
			if (n >= b.length) {
				log("Tx:", data);
				if (debugLog) logLog("Tx: <"+StringUtil.printableString(data+eol)+"> "+StringUtil.hexString(data+eol));
				return true;
			}
			i = serialPort.writeBytes(b, b.length - n, n);
			n += i;
			SerialInterface.sleep(1);
		} while (i >= 0 && System.currentTimeMillis() - time <= timeout);
		System.out.println("Writing timeout");
		if (n >= b.length) return true;
		return false;
	}
	
	@Override
	public String read() {
		return read(timeout);
	}
	
	@Override
	public synchronized String read(int timeout) {
		try {
			// Waits up to timeout ms for a complete line. An interrupt is treated like a timeout:
			// null is returned and any partial line stays in receivedData.
			byte[] b = queue.poll(timeout, TimeUnit.MILLISECONDS);
			if(b != null) {
				String s = new String(b, charset);
				log("Rx:", s);
				if (debugLog) logLog("Rx: <"+StringUtil.printableString(s)+"> "+StringUtil.hexString(s));
				return s;
			}
		} catch (InterruptedException e) {}
		
		if (debugLog) {
			if (receivedData.getSize()>0)
				logLog("Rx: timeout, in buffer: "+StringUtil.hexN(receivedData.getAsArray()));
			else
				logLog("Rx: timeout");
		}
		return null;
	}

	@Override
	public synchronized String writeRead(String data) {
		// Flushing first drops stale lines, so the read returns the reply to this command rather
		// than earlier output.
		flush();
		if (!write(data)) return null;
		return read();
	}
	
	@Override
	public synchronized String writeRead(String data, int timeout) {
		flush();
		if (!write(data)) return null;
		return read(timeout);
	}

	@Override
	public synchronized byte[] readBin(int length, int binTimeout) {
		if (!serialPort.isOpen()) return null;
		long time = System.currentTimeMillis();
		try {
			// Setting bin makes serialEvent append raw bytes. Everything collected is returned,
			// which may be fewer than length on timeout or more if extra bytes arrived.
			bin = true;
			while(receivedData.getSize()<length && System.currentTimeMillis() - time < binTimeout)
				SerialInterface.sleep(1);
			if (debugLog) logLog("RxBin: "+StringUtil.hexN(receivedData.getAsArray()));
			return receivedData.getAsArrayAndClear();
		} finally {
			bin = false;
		}
	}

	/*
	 * Variant of above, which uses time since last received data to determine that all data has been received
	 */
	private byte[] readBinLocal(int length, int binTimeout) {
		// Unlike readBin, the deadline restarts whenever the buffer grows, so binTimeout limits
		// the silence between bytes. Only length bytes are removed, leaving the rest for the next
		// call. It does not set bin itself, so the caller must.
		if (!serialPort.isOpen()) return null;
		long time = System.currentTimeMillis();
		int l = receivedData.getSize();   // save actual count of received data, detect change to un-buffer full messages
		while(receivedData.getSize()<length && System.currentTimeMillis() - time < binTimeout) {
			SerialInterface.sleep(1);
			if (l != receivedData.getSize()) {
				l = receivedData.getSize();
				time = System.currentTimeMillis();
			}
		}
		if (debugLog) logLog("RxBin: "+StringUtil.hexN(receivedData.getAsArray()));
		return receivedData.getAsArrayAndRemove(length);
	}
	
	@Override
	public synchronized byte[] readSCPIBinary(String msg) {
		write(msg);
		byte[] b = null;
		try {
			bin = true;
			b = readBinLocal(2, 3000);
			
			// Parses an IEEE 488.2 definite-length block: "#3" says three length digits follow, as
			// in "#3512" followed by 512 data bytes. Any other header returns null. The final
			// flush discards whatever follows the block, such as its terminator.
			if (b != null && b.length >= 2 && b[0] == '#' && b[1] >= '0' && b[1] <= '9') {
				b = readBinLocal(b[1] - '0', 3000);
				int n = 0;
				for(int i=0; i<b.length; i++)
					n = n*10 + (b[i] - '0');
				
				b = readBinLocal(n, 3000);
				flush();
				return b;
			}
			return null;
		} finally {
			bin = false;
		}
	}
	
	@Override
	public synchronized boolean isData() {
		// Counts only complete lines, not bytes still pending in receivedData.
		if (queue.size()>0) return true;
		return false;
	}

	@Override
	public synchronized byte[] writeReadBin(String outData, int length, int binTimeout) {
		if (!serialPort.isOpen()) return null;

		byte[] b = outData == null ? null : outData.getBytes(charset);
		int n = 0, i;
		long time = System.currentTimeMillis();

		// Cleared before sending so stale bytes don't count toward length. The single start time
		// means binTimeout covers both sending and receiving.
		receivedData.clear();
		
		try {
			bin = true;
			if(b != null) {
				while (true) {
					if (n >= b.length)
						break;
	
					i = serialPort.writeBytes(b, b.length - n, n);
					n += i;
					SerialInterface.sleep(1);
					if (i < 0 || System.currentTimeMillis() - time > binTimeout) {
						System.out.println("Writing timeout");
						return null;
					}
				}
				log("TxBin:", outData);
				if (debugLog) logLog("TxBin: <"+StringUtil.printableString(outData)+"> "+StringUtil.hexString(outData));
			}

			while(receivedData.getSize()<length && System.currentTimeMillis() - time < binTimeout)
				SerialInterface.sleep(1);
			if (debugLog) logLog("RxBin: "+StringUtil.hexN(receivedData.getAsArray()));
			return receivedData.getAsArrayAndClear();
		} finally {
			bin = false;
		}
	}

	@Override
	public synchronized boolean writeBin(String data) {
		if (!serialPort.isOpen()) return false;

		byte[] b;
		try {
			// ISO-8859-1 turns each char 0-255 into exactly one byte of the same value, so binary
			// data carried in a String is sent unchanged.
			b = data == null ? null : data.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			b = data.getBytes();
		}
		int n = 0, i;
		long time = System.currentTimeMillis();

		receivedData.clear();
		
		try {
			bin = true;
			if(b != null) {
				while (true) {
					if (n >= b.length)
						break;
	
					i = serialPort.writeBytes(b, b.length - n, n);
					n += i;
					SerialInterface.sleep(1);
					if (i < 0 || System.currentTimeMillis() - time > timeout) {
						System.out.println("Writing timeout");
						return false;
					}
				}
				log("TxBin:", data);
				if (debugLog) logLog("TxBin: <"+StringUtil.printableString(data)+"> "+StringUtil.hexString(data));
				return true;
			}
		} finally {
			bin = false;
		}
		return true;
	}
	

	@Override
	public synchronized void flush() {
		// Clears both finished lines and any partial line or raw bytes.
		queue.clear();
		receivedData.clear();
	}

	@Override
	public int getListeningEvents() {
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_DATA_RECEIVED;
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		try {
			byte[] b = event.getReceivedData();
			for(int i=0; i<b.length;i++) {
				if (bin) {
					receivedData.append(b[i]);
				} else {
					// CR ends a line and an LF directly after it is ignored, so CRLF, a lone CR
					// and a lone LF each end one line, while LF followed by CR yields an extra
					// empty line. Other control bytes are dropped; bytes 128-255 are negative as
					// Java bytes and are kept.
					if(b[i] == 13) {
						lastCharWasCR = true;
						byte[] s = receivedData.getAsArrayAndClear();
						// add throws once 1000 lines are waiting; the catch below prints the
						// exception, and the rest of this event's bytes are not processed.
						queue.add(s);
					} else if(b[i] == 10) {
						if (!lastCharWasCR){
							byte[] s = receivedData.getAsArrayAndClear();
							queue.add(s);
						}
						lastCharWasCR = false;
					} else if(b[i]>=32 || b[i]<0) {
						receivedData.append(b[i]);
						lastCharWasCR = false;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		return;
	}
}
