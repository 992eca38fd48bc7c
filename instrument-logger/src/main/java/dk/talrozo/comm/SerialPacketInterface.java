/*
 * Packet-based serial interface, taken over from a SerialInterface by getDataInterface. The
 * library's event thread calls serialEvent, which feeds every received byte through the
 * PacketFraming shared with the socket and LXI packet interfaces and queues each complete packet.
 * readData takes the oldest queued packet, waiting up to its time-out, and writeData sends raw
 * bytes. setPacketFormat chooses the framing and drops what was framed with the one before. The
 * inherited text methods are disabled here, as in the other packet interfaces.
 */
package dk.talrozo.comm;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;

import dk.talrozo.util.StringUtil;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class SerialPacketInterface extends SerialInterface implements CommDataInterface {

	private PacketFraming framing = new PacketFraming();
	/**
	 * Complete packets, oldest first, bounded at 1000 entries; when it is full the oldest packet
	 * is dropped.
	 */
	private LinkedBlockingDeque<byte[]> queue = new LinkedBlockingDeque<>(1000);
	/**
	 * Time-out of readData() and writeReadData(data) in ms; 0 means the inherited timeout.
	 */
	private int answerTimeout = 0;

	SerialPacketInterface(SerialPort p, boolean debugLog) {
		super(p);
		this.debugLog = debugLog;
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf) {
		framing.setPacketFormat(pf);
		queue.clear();
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf, int packetLength) {
		framing.setPacketFormat(pf, packetLength);
		queue.clear();
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf, byte header, int packetLength) {
		framing.setPacketFormat(pf, header, packetLength);
		queue.clear();
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf, byte header, byte mask, int packetLength) {
		framing.setPacketFormat(pf, header, mask, packetLength);
		queue.clear();
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf, byte[] header, int packetLength) {
		framing.setPacketFormat(pf, header, packetLength);
		queue.clear();
	}

	@Override
	public synchronized void setPacketFormat(PacketFormat pf, byte[] header, byte[] end, int count) {
		framing.setPacketFormat(pf, header, end, count);
		queue.clear();
	}

	@Override
	public synchronized boolean writeData(byte[] data) {
		if (!isOpen())
			return false;
		if (debugLog)
			logLog("Tx: " + StringUtil.hexN(data));

		// Loops because writeBytes may accept only part of the array; n is the offset of the first
		// unsent byte. Fails when writeBytes returns a negative count or after timeout ms.
		int n = 0;
		long time = System.currentTimeMillis();
		while (n < data.length) {
			int i = serialPort.writeBytes(data, data.length - n, n);
			if (i < 0 || System.currentTimeMillis() - time > timeout) {
				log("Writing timeout");
				return false;
			}
			n += i;
		}
		return true;
	}

	/**
	 * Not synchronized, so a write can go out while another thread waits for a packet.
	 */
	@Override
	public byte[] readData(int timeout) {
		long finalTime = System.currentTimeMillis() + timeout;
		try {
			do {
				// Short waits, so a packet that ends on a pause (ModbusKunkin) is seen in time.
				byte[] packet = queue.poll(5, TimeUnit.MILLISECONDS);
				if (packet == null)
					packet = framing.idle();
				if (packet != null) {
					if (debugLog)
						logLog("Rx: " + StringUtil.hexN(packet));
					return packet;
				}
			} while (System.currentTimeMillis() < finalTime);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (debugLog)
			logLog("Rx timeout " + timeout + "ms   In buffer: " + StringUtil.hexN(framing.getBuffer()));
		return null;
	}

	private int answerTime() {
		return answerTimeout > 0 ? answerTimeout : timeout;
	}

	@Override
	public byte[] readData() {
		return readData(answerTime());
	}

	@Override
	public byte[] writeReadData(byte[] data) {
		return writeReadData(data, answerTime());
	}

	@Override
	public synchronized byte[] writeReadData(byte[] data, int timeout) {
		if (!writeData(data))
			return null;
		return readData(timeout);
	}

	@Override
	public void setAnswerTimeout(int ms) {
		answerTimeout = ms;
	}

	/**
	 * Drops the queued packets and a partial one.
	 */
	@Override
	public synchronized void flush() {
		queue.clear();
		framing.clear();
	}

	/**
	 * Text traffic is disabled on the packet interface: write always fails, isData never reports
	 * data and read always returns null.
	 */
	@Override
	public synchronized boolean write(String msg) {
		return false;
	}

	@Override
	public synchronized boolean isData() {
		return false;
	}

	@Override
	public String read() {
		return null;
	}

	@Override
	public String read(int timeout) {
		return null;
	}

	@Override
	public int getListeningEvents() {
		return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_DATA_RECEIVED;
	}

	@Override
	public void serialEvent(SerialPortEvent event) {
		try {
			byte[] b = event.getReceivedData();
			// The superclass constructor registers the listener before the fields here are set.
			if (b == null || framing == null)
				return;
			for (int i = 0; i < b.length; i++) {
				byte[] packet = framing.add(b[i]);
				if (packet != null) {
					while (!queue.offerLast(packet))
						queue.pollFirst();
				}
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
}
