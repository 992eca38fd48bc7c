/*
 * Reads and writes binary packets over a connection taken over from a SocketInterface, sharing its
 * socket and streams. A setPacketFormat call chooses how packets are framed and resets all framing
 * state. readData then feeds bytes one at a time into the inherited buffer bb until the chosen
 * format says a packet is complete, and returns it, or null on timeout. packetLength holds a
 * configured length and, for the length-prefixed and Modbus formats, also the length decoded from
 * the current packet's header. The inherited text methods are disabled here.
 */
package dk.talrozo.comm;

import dk.talrozo.util.StringUtil;

import java.io.IOException;

public class SocketPacketInterface extends SocketInterface implements
		CommDataInterface {

	private int packetLength = 0;
	private byte packetStart = 0;
	private byte[] packetStartList = null;
	private byte[] packetEndList = null;
	/**
	 * Number of end sequences HeaderAndEnd must see before it returns the packet.
	 */
	private int blockCount = 1;
	private int blockCounter = 0;
	/**
	 * ANDed with each first byte before it is compared with packetStart. A mask of 0 with
	 * packetStart 0 accepts any byte, while -1 requires an exact match.
	 */
	private byte packetStartMask = 0;
	private PacketFormat packetFormat;

	protected SocketPacketInterface(SocketInterface si) {
		super(si);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat) {
		this.packetFormat = packetFormat;
		packetStart = 0;
		packetStartMask = 0;
		blockCount = 1;
		packetLength = 0;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			int packetLength) {
		this.packetFormat = packetFormat;
		packetStartList = null;
		packetStart = 0;
		packetStartMask = 0;
		blockCount = 1;
		this.packetLength = packetLength;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte packetStart, int packetLength) {
		this.packetFormat = packetFormat;
		packetStartList = null;
		this.packetStart = packetStart;
		packetStartMask = -1;
		blockCount = 1;
		this.packetLength = packetLength;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte packetStart, byte packetStartMask, int packetLength) {
		this.packetFormat = packetFormat;
		packetStartList = null;
		this.packetStart = packetStart;
		this.packetStartMask = packetStartMask;
		blockCount = 1;
		this.packetLength = packetLength;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte[] packetStart, int packetLength) {
		this.packetFormat = packetFormat;
		this.packetStartList = packetStart;
		// When the list is set, HeaderFixedLength matches the first byte against the whole list,
		// and packetStart only keeps its first entry.
		this.packetStart = packetStart[0];
		packetStartMask = -1;
		blockCount = 1;
		this.packetLength = packetLength;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte[] packetStart, byte[] packetEnd, int count) {
		this.packetFormat = packetFormat;
		this.packetStartList = packetStart;
		this.blockCount = count;
		this.packetEndList = packetEnd;
		// An empty start list makes HeaderAndEnd skip header matching and start collecting at
		// once.
		this.packetStart = packetStart.length == 0 ? 0 : packetStart[0];
		packetStartMask = -1;
		packetLength = 0;
		bb.setLength(0);
		blockCounter = 0;
	}

	@Override
	public synchronized boolean writeData(byte[] data) {
		if (!isOpen())
			return false;

		if (debugLog)
			logLog("Tx: " + StringUtil.hexN(data));
		try {
			os.write(data);
			return true;
		} catch (IOException e) {
			close();
			return false;
		}
	}

	private boolean inList(byte b) {
		for (byte bb : packetStartList)
			if (b == bb)
				return true;
		return false;
	}

	@Override
	public synchronized byte[] readData(int timeout) {
		if (packetFormat == null)
			return null;

		// Any partial packet left from an earlier call is discarded.
		bb.clear();
		blockCounter = 0;
		long finalTime = System.currentTimeMillis() + timeout;
		try {
			while (System.currentTimeMillis() < finalTime) {
				if (is.available() > 0) {
					int bi = is.read();
					if (bi < 0)
						return null;
					byte b = (byte) bi;

					switch (packetFormat) {
					case HeaderFixedLength:
						// The first byte is kept only if it is a valid start byte, and other bytes
						// are skipped until one is. The packet is complete at packetLength bytes,
						// start byte included.
						if (bb.getSize() == 0) {
							if (packetStartList != null) {
								if (inList(b)) {
									bb.append(b);
								}
							} else {
								if ((byte) (b & packetStartMask) == (packetStart))
									bb.append(b);
							}
						} else if (bb.getSize() > 0) {
							bb.append(b);
							if (bb.getSize() >= packetLength) {
								if (debugLog)
									logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
								return bb.getAsArrayAndClear();
							}
						}
						break;
					case LongHeaderFixedLength:
						// Header bytes must match the list in order. A mismatch clears the buffer
						// and drops that byte, so it is not tested as a new first header byte.
						if (bb.getSize() < packetStartList.length) {
							if (b == packetStartList[bb.getSize()]) {
								bb.append(b);
							} else {
								bb.clear();
							}
						} else if (bb.getSize() > 0) {
							bb.append(b);
							if (bb.getSize() >= packetLength)
								return bb.getAsArrayAndClear();
						}
						break;

					case ModbusRTU:
						bb.append(b);
						if (packetLength > 0 && bb.getSize() == packetLength) {
							// Reset so the next packet's length is decoded from its own header.
							packetLength = 0;
							if (debugLog)
								logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
							return bb.getAsArrayAndClear();
						}
						// Once three bytes are in, the length is known. Exception replies
						// (function byte with the high bit set) are 5 bytes, and function codes 5,
						// 6 and 16 are 8. Codes 1 to 4 are 5 plus the byte count, so function 3
						// with a count of 4 gives 9. Any other code leaves the length at 0, so
						// that packet only ends on timeout.
						if (bb.getSize() == 3) {
							if ((bb.byteAt(1) & 0x80) != 0) {
								packetLength = 5;
							} else {
								switch (bb.byteAt(1)) {
								case 5:
								case 6:
								case 16:
									packetLength = 8;
									break;
								case 1:
								case 2:
								case 3:
								case 4:
									packetLength = 5 + bb.unsignedByteAt(2);
									break;
								}
							}

						}
						break;

					case ModbusTCP:
						bb.append(b);
						if (packetLength > 0 && bb.getSize() == packetLength) {
							packetLength = 0;
							if (debugLog)
								logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
							return bb.getAsArrayAndClear();
						}
						// Bytes 4 and 5 of the six-byte header are a big-endian count of the bytes
						// that follow them, so a count of 6 gives a 12-byte packet.
						if (bb.getSize() == 6) {
							packetLength = 6 + (bb.unsignedByteAt(4) << 8)
									+ bb.unsignedByteAt(5);
						}
						break;

					case Length7:
						// A byte with the high bit set starts a packet, and its low seven bits
						// give the total length including itself, so 0x85 starts a 5-byte packet.
						// Bytes before such a start are skipped.
						if (packetLength == 0 && (b & 0x80) != 0) {
							packetLength = b & 0x7f;
							bb.append(b);
						} else if (packetLength > 0) {
							bb.append(b);
						}

						if (packetLength > 0 && bb.getSize() >= packetLength) {
							packetLength = 0;
							if (debugLog)
								logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
							return bb.getAsArrayAndClear();
						}
						break;

					case Length15:
						// Works the same way with two header bytes. The 15 bits after the marker
						// bit count the bytes after the header, so 0x80 0x0A gives 12 bytes in
						// all.
						if (bb.getSize() == 0 && (b & 0x80) != 0) {
							bb.append(b);
						} else if (bb.getSize() > 0 && bb.getSize() < 2) {
							bb.append(b);
							if (bb.getSize() == 2)
								packetLength = 2 + (((bb.byteAt(0) & 0x7f) << 8)
										| bb.unsignedByteAt(1));
						} else if (packetLength > 0) {
							bb.append(b);
						}
						if (packetLength > 0 && bb.getSize() >= packetLength) {
							packetLength = 0;
							if (debugLog)
								logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
							return bb.getAsArrayAndClear();
						}
						break;

					case Length31:
						// Four header bytes carry a 31-bit count of the bytes that follow, so the
						// total is 4 plus that count.
						if (bb.getSize() == 0 && (b & 0x80) != 0) {
							bb.append(b);
						} else if (bb.getSize() > 0 && bb.getSize() < 4) {
							bb.append(b);
							if (bb.getSize() == 4)
								packetLength = 4
										+ (((bb.unsignedByteAt(0) & 0x7f) << 24)
										| (bb.unsignedByteAt(1) << 16)
										| (bb.unsignedByteAt(2) << 8)
										| bb.unsignedByteAt(3));
						} else if (packetLength > 0) {
							bb.append(b);
						}
						if (packetLength > 0 && bb.getSize() >= packetLength) {
							packetLength = 0;
							if (debugLog)
								logLog("Rx: " + StringUtil.hexN(bb.getAsArray()));
							return bb.getAsArrayAndClear();
						}
						break;

					case HeaderAndEnd:
						// Once the header matches, each new byte is checked to see whether the
						// buffer now ends with the end sequence. Each match counts one block, and
						// the packet is returned after blockCount blocks. With a count of 2, the
						// data runs through the second end sequence.
						if (bb.getSize() < packetStartList.length) {
							if (b == packetStartList[bb.getSize()]) {
								bb.append(b);
								blockCounter = 0;
							} else {
								bb.clear();
							}
						} else {
							bb.append(b);
							boolean done = true;
							for (int j = 0; j < packetEndList.length; j++) {
								if (bb.getSize() < packetEndList.length
										|| packetEndList[j] != bb.byteAt(bb
												.getSize()
												- packetEndList.length + j)) {
									done = false;
								}
							}
							if (done) {
								blockCounter++;
								if (blockCounter >= blockCount)
									return bb.getAsArrayAndClear();
							}
						}
						break;

					default:
						break;
					}
				}
			}
		} catch (Exception e) {
			// Any error ends the wait early and falls through to the timeout path, which returns
			// null.
			e.printStackTrace(System.out);
		}
		log("   Rx timeout " + timeout + "ms   In buffer: "
				+ StringUtil.hexN(bb.getAsArray()));
		if (debugLog)
			logLog("Rx timeout " + timeout + "ms   In buffer: "
					+ StringUtil.hexN(bb.getAsArray()));
		return null;
	}

	@Override
	public byte[] readData() {
		return readData(timeout);
	}

	@Override
	public byte[] writeReadData(byte[] data) {
		return writeReadData(data, timeout);
	}

	@Override
	public synchronized byte[] writeReadData(byte[] data, int timeout) {
		// The result of writeData is not checked.
		writeData(data);
		return readData(timeout);
	}

	/**
	 * Ignored here; the read timeout comes from the timeout argument or the inherited timeout
	 * field.
	 */
	@Override
	public void setAnswerTimeout(int timeout) {
	}

	/**
	 * Text traffic is disabled on the packet interface: write always fails, isData never reports
	 * data and read always returns null.
	 */
	public synchronized boolean write(String msg) {
		return false;
	}

	public synchronized boolean isData() {
		return false;
	}

	public synchronized String read(int timeout) {
		return null;
	}
}
