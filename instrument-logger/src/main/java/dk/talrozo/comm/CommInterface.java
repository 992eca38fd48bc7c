/*
 * Abstract base for a text-oriented instrument connection: subclasses supply open, close, write,
 * read and isData, and the synchronized helpers here combine them into command/answer exchanges,
 * multi-line reads and SCPI or length-prefixed binary block reads. The charset, default timeout
 * and end-of-line string are shared settings that subclasses use when decoding, waiting and
 * terminating commands. Most exchange helpers flush before writing and return null when the write
 * fails.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.util.NumberUtil;

import java.nio.charset.Charset;

public abstract class CommInterface implements Comparable<CommInterface>{
	private final boolean debug = false;

	/*
	 * Get communications interface - may return null
	 */
	public CommDataInterface getDataInterface() {
		// Returns null here; LXIInterface and LXIInterfaceMulti override it to hand out a
		// packet-level interface.
		return null;
	}

	/*
	 * Get name of object
	 */
	public abstract String getName();
	
	/*
	 * Get type of interface
	 */
	public abstract ManageDeviceDefinitions.PortType getPortType();

	/*
	 * Charset for strings
	 */
	protected Charset charset = Charset.forName("ISO-8859-1");
	/*
	 * Set a different charset - default ISO-8859-1
	 */
	public void setCharset(String charsetName) {
		if (charsetName == null || charsetName.isEmpty())
			return;
		// Charset.forName throws for an unknown or illegal name, while null or empty leaves the
		// current charset in place.
		charset = Charset.forName(charsetName);
	}
	public Charset getCharset() {
		return charset;
	}
	/*
	 * Timeout in ms
	 */
	protected int timeout = 1000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	/*
	 * Return the name of the device - by default it is the name
	 */
	public String getDeviceName() {
		return getName();
	}

	/*
	 * End of line - default newline
	 */
	protected String eol = "\n";

	public void setEOL(String eol) {
		if (eol == null)
			return;
		this.eol = eol;
	}

	public String getEOL() {
		return eol;
	}

	public CommInterface() {
	}

	public abstract String getAddress();

	public abstract void open();

	public abstract void close();

	public void setParams(String params) {
	}

	public abstract boolean write(String cmd);

	public void flush() {
	}

	public abstract boolean isData();

	public abstract String read();

	public abstract String read(int timeout);

	/*
	 * Cheap version
	 */
	public synchronized String readLines(int lines) {
		// Each requested line adds a newline even when read returns null, so the result always
		// holds exactly lines newlines, and zero or a negative count gives an empty string.
		StringBuilder ans = new StringBuilder();
		while (lines > 0) {
			String s = read();
			if (s != null)
				ans.append(s);
			ans.append('\n');
			lines--;
		}
		return ans.toString();
	}

	/*
	 * Cheap version
	 */
	public synchronized String writeReadLines(String cmd, int lines) {
		flush();
		if (!write(cmd))
			return null;
		StringBuilder ans = new StringBuilder();
		while (lines > 0) {
			String s = read();
			if (s != null)
				ans.append(s);
			ans.append('\n');
			lines--;
		}
		return ans.toString();
	}

	/*
	 * Cheap version
	 */
	public synchronized String writeReadTimeout(String cmd, int timeout) {
		flush();
		if (!write(cmd))
			return null;
		StringBuilder ans = new StringBuilder();
		String s = null;
		// The first wait uses the instance timeout and later waits use the argument; with timeout
		// 1000 and argument 200 the first answer may take a second, then the loop ends at the
		// first 200 ms without an answer.
		int t = this.timeout;
		do {
			s = read(t);
			if (s != null) {
				ans.append(s);
				ans.append('\n');
			}
			t = timeout;
		} while (s != null);
		return ans.toString();
	}

	public synchronized String writeRead(String cmd) {
		return writeRead(cmd, timeout);
	}

	public synchronized String writeRead(String cmd, int timeout) {
		flush();
		if (!write(cmd))
			return null;
		return read(timeout);
	}

	public synchronized byte[] readBin(int count, int timeout) {
		return new byte[0];
	}

	public synchronized boolean writeBin(String cmd) {
		return false;
	}

	// Length header is byte swapped when len is negative
	public synchronized byte[] readBinaryWithLength(String cmd, int len) {
		write(cmd);
		// The header is read as an unsigned big-endian count; with len -2 and header bytes 0x10
		// 0x00 the swap gives 0x00 0x10, so 16 data bytes are read.
		byte[] b = readBin(Math.abs(len), timeout);
		if (len < 0)
			b = NumberUtil.byteSwap(b);
		long n = 0;
		for (int i = 0; i < b.length; i++)
			n = (n << 8) | (b[i] & 0xFFL);
		b = readBin((int) n, timeout);
		flush();
		return b;
	}
	// SCPI block: '#', number of length digits, length digits, then the data
	public synchronized byte[] readSCPIBinary(String cmd) {
		write(cmd);
		byte[] b = readBin(2, 3000);
		// Byte 35 is '#' and 0x30 to 0x39 are ASCII digits; for the header #3120 the digit count 3
		// reads "120", so 120 data bytes follow.
		if (b==null || b.length < 2 || b[0] != (byte)35 || b[1] < (byte) 0x30 || b[1] > (byte) 0x39)
			return null;
		b = readBin( b[1]-(byte) 0x30, 3000);
		if (b==null)
			return null;
		int n=0;
		for(int i=0; i<b.length;i++) {
			if (b[i] < (byte) 0x30 || b[i] > (byte) 0x39)
				return null;
			n = n*10+(b[i]-(byte) 0x30);
		}
		// Only an int overflow from a long run of digits can make n negative, and such a header is
		// rejected.
		if (n < 0)
			return null;
		b = readBin(n, 3000);
		flush();
		return b;
	}

	public synchronized byte[] writeReadBin(String cmd, int count, int timeout) {
		return new byte[0];
	}

	public abstract boolean isOpen();

	/**
	 * Reads only when isData reports pending input, so it returns null instead of waiting.
	 */
	public synchronized String anyRead() {
		if (isData()) {
			return read();
		}
		return null;
	}

	public boolean debugLog = false;

	public void logLog(String txt) {
		if (!debugLog)
			return;
		logLogAlways(txt);
	}

	protected void logLogAlways(String txt) {
		StringBuilder sb = new StringBuilder();
		sb.append(getDeviceName());
		sb.append(": ");
		sb.append(txt);
		InterfaceThreads.logDebug(sb.toString());
	}

	/**
	 * debug is a final false, so both log methods print nothing; logLog, switched by debugLog at
	 * runtime, is the path that can actually log.
	 */
	protected void log(String cmd) {
		if (!debug)
			return;
		System.out.println(getName() + " " + cmd);
	}

	protected void log(String rw, String cmd) {
		if (!debug)
			return;
		System.out.println(getName() + " " + rw + " " + cmd);
	}

	public abstract int getSerialId();

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getName());
		sb.append("  ");
		sb.append(isOpen() ? "Open" : "Closed");
		return sb.toString();
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace(System.out);
		}
	}

	@Override
	public int compareTo(CommInterface ci) {
		return (this.getDeviceName().compareTo(ci.getDeviceName()));
	}

}
