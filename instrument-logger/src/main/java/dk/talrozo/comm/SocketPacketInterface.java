/*
 * Reads and writes binary packets over a connection taken over from a SocketInterface, sharing its
 * socket and streams. A setPacketFormat call chooses how packets are framed and resets all framing
 * state. readData then feeds bytes one at a time into the PacketFraming shared with the serial and
 * LXI packet interfaces until the chosen format says a packet is complete, and returns it, or null
 * on timeout. The inherited text methods are disabled here.
 */
package dk.talrozo.comm;

import dk.talrozo.util.StringUtil;

import java.io.IOException;

public class SocketPacketInterface extends SocketInterface implements
		CommDataInterface {

	private PacketFraming framing = new PacketFraming();

	protected SocketPacketInterface(SocketInterface si) {
		super(si);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat) {
		framing.setPacketFormat(packetFormat);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			int packetLength) {
		framing.setPacketFormat(packetFormat, packetLength);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte packetStart, int packetLength) {
		framing.setPacketFormat(packetFormat, packetStart, packetLength);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte packetStart, byte packetStartMask, int packetLength) {
		framing.setPacketFormat(packetFormat, packetStart, packetStartMask, packetLength);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte[] packetStart, int packetLength) {
		framing.setPacketFormat(packetFormat, packetStart, packetLength);
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat packetFormat,
			byte[] packetStart, byte[] packetEnd, int count) {
		framing.setPacketFormat(packetFormat, packetStart, packetEnd, count);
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

	/**
	 * Not synchronized, so a write can go out while another thread waits for a packet.
	 */
	@Override
	public byte[] readData(int timeout) {
		if (framing.getPacketFormat() == null)
			return null;

		// Any partial packet left from an earlier call is discarded.
		framing.clear();
		long finalTime = System.currentTimeMillis() + timeout;
		try {
			while (System.currentTimeMillis() < finalTime) {
				byte[] packet = null;
				if (is.available() > 0) {
					int bi = is.read();
					if (bi < 0)
						return null;
					packet = framing.add((byte) bi);
				} else {
					packet = framing.idle();
					if (packet == null)
						sleep(1);
				}
				if (packet != null) {
					if (debugLog)
						logLog("Rx: " + StringUtil.hexN(packet));
					return packet;
				}
			}
		} catch (Exception e) {
			// A connection error closes the socket and returns null; any other error ends the wait
			// early and falls through to the timeout path, which returns null.
			e.printStackTrace(System.out);
			if (e instanceof IOException) {
				close();
				return null;
			}
		}
		log("   Rx timeout " + timeout + "ms   In buffer: "
				+ StringUtil.hexN(framing.getBuffer()));
		if (debugLog)
			logLog("Rx timeout " + timeout + "ms   In buffer: "
					+ StringUtil.hexN(framing.getBuffer()));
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
