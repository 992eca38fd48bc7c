/*
 * Keeps a TCP connection to an instrument and exchanges text lines and raw bytes over it. Each
 * read and write first checks isOpen. The write paths reopen a closed socket up to MAX_REOPEN
 * times, and that counter, like the timeout counter, resets only when read returns a complete
 * line. read builds lines in the shared buffer bb, and lastCharWasCR carries the end of the
 * previous line across calls, so isData and read together turn a CR LF pair into one line.
 * getDataInterface hands the live socket to a SocketPacketInterface for binary packet traffic.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketInterface extends CommInterface {
	/**
	 * Limit on automatic reopen attempts by the write methods; past it they return false or null
	 * without trying.
	 */
	private final int MAX_REOPEN = 10;
	/**
	 * read closes the socket once more than this many reads in a row have timed out without a
	 * complete line.
	 */
	private final int MAX_TIMEOUT = 5;

	private String address;
	private int port;

	protected Socket socket = null;
	protected InputStream is = null;
	protected OutputStream os = null;
	protected ByteBuffer bb = new ByteBuffer();
	/**
	 * True when the last line ended on CR, so a following LF is dropped instead of ending an empty
	 * line.
	 */
	protected boolean lastCharWasCR = false;
	protected int timeoutCount = 0;
	protected int reopenCount = 0;
	/**
	 * Value that read and isData discard, together with zero bytes.
	 */
	protected static int charFiller = 1000;

	public SocketInterface(String address, int port) {
		super();
		this.port = port;
		this.address = address;
	}

	/**
	 * Shares the socket and both streams with the source object. The line buffer and CR state are
	 * not copied, so the new object starts with its own empty buffer.
	 */
	protected SocketInterface(SocketInterface si) {
		this.socket = si.socket;
		this.port = si.port;
		this.address = si.address;
		this.is = si.is;
		this.os = si.os;
		this.debugLog = si.debugLog;
	}

	@Override
	public dk.talrozo.devices.ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.Socket;
	}

	@Override
	public SocketPacketInterface getDataInterface() {
		SocketPacketInterface spi = new SocketPacketInterface(this);
		// Drops this object's socket reference, so the text interface reports closed and leaves
		// the connection to the packet interface. A later text write here would open a new
		// connection.
		socket = null;
		return spi;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getName() {
		return address;
	}

	protected int charReader() throws IOException {
		return is.read();
	}

	@SuppressWarnings("unused")
	private void printChar(int c) {
		System.out.print("{");
		if (c >= 32)
			System.out.print((char) c);
		else
			System.out.print(StringUtil.hex2(c));
		System.out.print("}");
	}

	private boolean openLocal() {
		try {
			socket = new Socket();
			// Connecting waits at most 500 ms. The 20 ms read timeout only matters for blocking
			// reads, because the text paths check available() before reading.
			socket.connect(new InetSocketAddress(address, port), 500);
			socket.setSoTimeout(20);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			return true;
		} catch (IOException e) {
			// Any failure resets socket to null, so isOpen reports false.
			close();
			return false;
		}
	}

	@Override
	public void flush() {
		try {
			bb.clear();
			// Throws away the partial line and every byte already received, reading until nothing
			// is left.
			while (isOpen() && is.available() > 0)
				charReader();
		} catch (IOException e) {
		}
	}

	@Override
	public synchronized void open() {
		// Makes two connection attempts 50 ms apart. Failure is not reported, so callers must
		// check isOpen afterwards.
		if (!openLocal()) {
			SerialInterface.sleep(50);
			openLocal();
		}
		log("Open");
	}

	@Override
	public synchronized void close() {
		try {
			if (socket != null) {
				SerialInterface.sleep(30);
				socket.close();
				socket = null;
			}
		} catch (IOException e) {
			// The reference is dropped even if close fails, so isOpen reports false either way.
			socket = null;
		}
	}

	@Override
	public synchronized byte[] readBin(int count, int timeout) {
		ByteBuffer bb = new ByteBuffer(count);
		try {
			if (!isOpen())
				return null;
			
			int n = 0;
			// The caller's timeout applies only to this read, and the previous value is put back
			// afterwards. A read that times out throws, which closes the socket and returns null.
			int oldTimeout = socket.getSoTimeout();
			socket.setSoTimeout(timeout);
			byte[] b = new byte[1000];
			do {
				// Reads in chunks of at most 1000 bytes until count bytes have arrived or the
				// stream reports its end.
				n = is.read(b, 0, Math.min(count, b.length));
				bb.append(b,0,n);
				count-=n;
			} while (count > 0 && n >= 0);
			socket.setSoTimeout(oldTimeout);
			return bb.getAsArray();
		} catch (IOException e) {
			e.printStackTrace();
			close();
			return null;
		}
	}

	@Override
	public synchronized byte[] writeReadBin(String msg, int count, int timeout) {
		try {
			if (!isOpen()) {

				if (reopenCount >= MAX_REOPEN)
					return null;

				reopenCount++;
				open();
				if (!isOpen())
					return null;
			}

			if (msg != null) {
				log("Tx: ", msg);
				os.write(msg.getBytes(charset));
				if (debugLog)
					logLog("Tx: <" + StringUtil.printableString(msg) + "> "
							+ StringUtil.hexString(msg));
			}

			long time = System.currentTimeMillis();
			// Polls every millisecond until count bytes are waiting, then takes them in one read.
			// Returns null if they don't arrive within timeout ms.
			while (is.available() < count) {
				if ((System.currentTimeMillis() - time) > timeout) {
					return null;
				}
				sleep(1);
			}
			byte[] b = new byte[count];
			is.read(b, 0, count);

			log("Rx: ", new String(b, charset));
			if (debugLog)
				logLog("Rx: <" + StringUtil.printableString(new String(b, charset)) + "> "
						+ StringUtil.hexN(b));

			return b;

		} catch (IOException e) {
			close();
			return null;
		}
	}

	@Override
	public synchronized boolean writeBin(String msg) {
		try {
			if (!isOpen()) {

				if (reopenCount >= MAX_REOPEN)
					return false;

				reopenCount++;
				open();
				if (!isOpen())
					return false;
			}

			if (msg != null) {
				log("Tx: ", msg);
				// ISO-8859-1 maps each char from 0 to 255 to one byte of the same value. write
				// instead uses the configured charset and appends eol.
				os.write(msg.getBytes("ISO-8859-1"));
				if (debugLog)
					logLog("Tx: <" + StringUtil.printableString(msg) + "> "
							+ StringUtil.hexString(msg));
			}
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	@Override
	public synchronized boolean write(String msg) {
		try {
			if (!isOpen()) {

				if (reopenCount >= MAX_REOPEN)
					return false;

				reopenCount++;
				open();
				if (!isOpen())
					return false;
			}

			log("Tx: ", msg);
			os.write((msg + eol).getBytes(charset));
			if (debugLog)
				logLog("Tx: <" + StringUtil.printableString(msg + eol) + "> "
						+ StringUtil.hexString(msg + eol));

			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	@Override
	public synchronized boolean isData() {
		try {
			// After a line that ended on CR, looks at the next byte. An LF (the rest of a CR LF
			// pair), a zero or the filler value is consumed and dropped. Any other byte is moved
			// into bb and reported as data.
			if (is == null)
				return false;
			if (lastCharWasCR && is.available() > 0) {
				lastCharWasCR = false;
				int c = charReader();
				if (c != charFiller && c != 0 && c != '\n') {
					bb.append((char) c);
					return true;
				}
			}

			if (is.available() > 0)
				return true;
			else
				return false;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	@Override
	public synchronized String read() {
		return read(timeout);
	}

	@Override
	public synchronized String read(int timeout) {
		if (!isOpen())
			return null;

		// A lone CR that isData left in bb means an empty line (CR CR). It is returned as an empty
		// string, and the CR state is set so a following LF is skipped.
		if (bb.getSize() == 1 && bb.byteAt(0) == '\r') {
			lastCharWasCR = true;
			bb.clear();
			return "";
		}

		// Collects bytes until a CR or LF arrives. For example, A B CR LF returns AB, and the LF
		// is then swallowed on the next call through lastCharWasCR.
		long finalTime = System.currentTimeMillis() + timeout;
		try {
			while (finalTime > System.currentTimeMillis()) {
				if (is.available() > 0) {
					int c = charReader();
					if (c != charFiller && c != 0) { // Ignore charFiller
						if (c == '\n' && lastCharWasCR) {
							lastCharWasCR = false;
							continue;
						}

						if (c == '\r' || c == '\n') {
							lastCharWasCR = c == '\r';
							String s = bb.toString();
							log("Rx: ", s);
							if (debugLog)
								logLog("Rx: <" + StringUtil.printableString(s) + "> "
										+ StringUtil.hexString(s + (char) c));

							bb.clear();
							timeoutCount = 0;
							reopenCount = 0;
							return s;
						} else {
							lastCharWasCR = false;
							bb.append((char) c);
						}
					}
				} else {
					SerialInterface.sleep(1);
				}
			}
		} catch (IOException e) {
			close();
			System.out.println("  Socket read exception:");
			e.printStackTrace(System.out);
		}
		// Reached on timeout or read error. The partial line stays in bb, and the next call
		// continues it.
		timeoutCount++;
		if (timeoutCount > MAX_TIMEOUT)
			close();

		log("   Rx timeout " + timeout + "ms   In buffer: " + bb.toString());
		if (debugLog)
			logLog("Rx timeout " + timeout + "ms   In buffer: "
					+ bb.toString());
		return null;
	}

	@Override
	public synchronized boolean isOpen() {
		if (socket == null || socket.isClosed() || !socket.isConnected()
				|| socket.isOutputShutdown() || socket.isInputShutdown())
			return false;
		return true;
	}

	@Override
	public int getSerialId() {
		if(!isOpen())
			return -1;
		
		byte[] adr = socket.getInetAddress().getAddress();
		long n = 0;
		for(int i=0;i<adr.length;i++) {
			n = n*256 + (long)(adr[i] & 0xFF); 
		}
		return (int)(n % 100L);
	}

	
	@Override
	public String toString() {
		return super.toString() + " " + address;
	}
}
