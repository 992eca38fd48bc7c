/*
 * Frames a stream of received bytes into packets for the packet interfaces (serial, socket and
 * LXI), which all feed it one byte at a time. A setPacketFormat call chooses how packets are
 * framed and resets all framing state. add then collects bytes in the buffer bb until the chosen
 * format says a packet is complete, and returns it, or null while the packet is still incomplete.
 * packetLength holds a configured length and, for the length-prefixed, Modbus and ATorch formats,
 * also the length decoded from the current packet's header. ModbusKunkin packets end on a pause in
 * the data, which idle reports.
 */
package dk.talrozo.comm;

import dk.talrozo.comm.CommDataInterface.PacketFormat;
import dk.talrozo.util.ByteBuffer;

class PacketFraming {

	/**
	 * A pause in ms between two bytes that ends a ModbusKunkin packet and restarts a
	 * FixedLengthTimeout packet. It is longer than the Modbus RTU silent interval of 3.5
	 * characters, because USB serial adapters deliver one frame in pieces up to 16 ms apart.
	 */
	private static final int packetGap = 50;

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
	private ByteBuffer bb = new ByteBuffer();
	/**
	 * Time in ms of the last byte given to add.
	 */
	private long lastByteTime = 0;

	public synchronized void setPacketFormat(PacketFormat packetFormat) {
		this.packetFormat = packetFormat;
		packetStart = 0;
		packetStartMask = 0;
		blockCount = 1;
		packetLength = 0;
		bb.setLength(0);
		blockCounter = 0;
	}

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

	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte[] packetStart, byte[] packetEnd, int count) {
		this.packetFormat = packetFormat;
		this.packetStartList = packetStart;
		this.blockCount = count;
		this.packetEndList = packetEnd;
		// An empty start list makes HeaderAndEnd skip header matching and start collecting at
		// once. FixedLengthEnd is given no start list at all.
		this.packetStart = packetStart == null || packetStart.length == 0 ? 0 : packetStart[0];
		packetStartMask = -1;
		// count is the number of blocks for HeaderAndEnd and the packet length for
		// FixedLengthEnd.
		packetLength = count;
		bb.setLength(0);
		blockCounter = 0;
	}

	public synchronized PacketFormat getPacketFormat() {
		return packetFormat;
	}

	/**
	 * Drops a partial packet.
	 */
	public synchronized void clear() {
		bb.clear();
		blockCounter = 0;
	}

	/**
	 * The bytes of the partial packet, for logging.
	 */
	public synchronized byte[] getBuffer() {
		return bb.getAsArray();
	}

	private boolean inList(byte b) {
		for (byte bb : packetStartList)
			if (b == bb)
				return true;
		return false;
	}

	private boolean endsWith(byte[] end) {
		if (bb.getSize() < end.length)
			return false;
		for (int j = 0; j < end.length; j++)
			if (end[j] != bb.byteAt(bb.getSize() - end.length + j))
				return false;
		return true;
	}

	/**
	 * Returns the packet that a pause in the data ends: for ModbusKunkin the bytes collected when
	 * more than packetGap ms have passed since the last one, otherwise null.
	 */
	public synchronized byte[] idle() {
		if (packetFormat == PacketFormat.ModbusKunkin && bb.getSize() > 0
				&& System.currentTimeMillis() - lastByteTime > packetGap)
			return bb.getAsArrayAndClear();
		return null;
	}

	/**
	 * Adds one received byte and returns the packet it completes, or null.
	 */
	public synchronized byte[] add(byte b) {
		if (packetFormat == null)
			return null;
		long now = System.currentTimeMillis();
		long gap = now - lastByteTime;
		lastByteTime = now;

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

		case FixedLength:
			// Every byte is kept, and the packet is complete at packetLength bytes.
			bb.append(b);
			if (bb.getSize() >= packetLength)
				return bb.getAsArrayAndClear();
			break;

		case FixedLengthTimeout:
			// As FixedLength, but a pause longer than packetGap drops the bytes before it, so
			// the next packet starts with the first byte after a pause.
			if (gap > packetGap)
				bb.clear();
			bb.append(b);
			if (bb.getSize() >= packetLength)
				return bb.getAsArrayAndClear();
			break;

		case FixedLengthEnd:
			// The packet is the last packetLength bytes, when they end with the end sequence.
			// Older bytes slide out, so bytes before a packet are skipped.
			bb.append(b);
			if (bb.getSize() > packetLength)
				bb.delete(0);
			if (bb.getSize() == packetLength && endsWith(packetEndList))
				return bb.getAsArrayAndClear();
			break;

		case EndCRLF:
			// The packet runs through CR LF, which stays in it.
			bb.append(b);
			if (b == '\n' && bb.getSize() >= 2 && bb.byteAt(bb.getSize() - 2) == '\r')
				return bb.getAsArrayAndClear();
			break;

		case ModbusRTU:
			bb.append(b);
			if (packetLength > 0 && bb.getSize() == packetLength) {
				// Reset so the next packet's length is decoded from its own header.
				packetLength = 0;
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

		case ModbusKunkin:
			// The Kunkin replies do not have the lengths of the function codes, so, as on a Modbus
			// RTU line, a packet ends with a pause in the data (see idle).
			bb.append(b);
			break;

		case ModbusTCP:
			bb.append(b);
			if (packetLength > 0 && bb.getSize() == packetLength) {
				packetLength = 0;
				return bb.getAsArrayAndClear();
			}
			// Bytes 4 and 5 of the six-byte header are a big-endian count of the bytes
			// that follow them, so a count of 6 gives a 12-byte packet.
			if (bb.getSize() == 6) {
				packetLength = 6 + (bb.unsignedByteAt(4) << 8)
						+ bb.unsignedByteAt(5);
			}
			break;

		case Appa:
			// 0x55 0x55, command, data length, data and a checksum: 5 bytes more than the data
			// length. Bytes are skipped until both header bytes have come.
			if (bb.getSize() < 2) {
				if (b == 0x55)
					bb.append(b);
				else
					bb.clear();
			} else {
				bb.append(b);
				if (bb.getSize() >= 4 && bb.getSize() >= 5 + bb.unsignedByteAt(3))
					return bb.getAsArrayAndClear();
			}
			break;

		case ATorch:
			// 0xFF 0x55, then the message type, which gives the length: 36 bytes for a report
			// (0x01), 8 for a reply (0x02) and 10 for a command (0x11). A packet of another type
			// is dropped at its type byte.
			if (bb.getSize() == 0) {
				if (b == (byte) 0xff)
					bb.append(b);
			} else if (bb.getSize() == 1) {
				if (b == 0x55) {
					bb.append(b);
				} else if (b != (byte) 0xff) {
					bb.clear();
				}
			} else {
				if (bb.getSize() == 2)
					packetLength = b == 0x01 ? 36 : b == 0x02 ? 8 : b == 0x11 ? 10 : 0;
				if (packetLength == 0) {
					bb.clear();
				} else {
					bb.append(b);
					if (bb.getSize() >= packetLength) {
						packetLength = 0;
						return bb.getAsArrayAndClear();
					}
				}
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
				if (endsWith(packetEndList)) {
					blockCounter++;
					if (blockCounter >= blockCount) {
						blockCounter = 0;
						return bb.getAsArrayAndClear();
					}
				}
			}
			break;

		default:
			break;
		}
		return null;
	}
}
