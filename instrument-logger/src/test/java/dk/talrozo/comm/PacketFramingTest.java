package dk.talrozo.comm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dk.talrozo.comm.CommDataInterface.PacketFormat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The framing that the serial listener (and the socket and LXI packet interfaces) feed every
 * received byte to: header, length and end rules of each packet format, and bad frames.
 */
class PacketFramingTest {

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	/** Feeds the bytes and returns the packets completed. */
	private static List<byte[]> feed(PacketFraming f, byte[] data) {
		List<byte[]> packets = new ArrayList<>();
		for (byte x : data) {
			byte[] p = f.add(x);
			if (p != null)
				packets.add(p);
		}
		return packets;
	}

	private static void assertPackets(List<byte[]> packets, byte[]... expected) {
		assertEquals(expected.length, packets.size(), "packet count");
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], packets.get(i));
	}

	@Test
	void headerFixedLengthSkipsBytesBeforeTheHeader() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.HeaderFixedLength, (byte) 0xaa, 4);
		assertPackets(feed(f, b(1, 2, 0xaa, 1, 2, 3, 0xaa, 4)), b(0xaa, 1, 2, 3));

		// mask: 0x80 with mask 0x80 takes any first byte with the top bit set
		f.setPacketFormat(PacketFormat.HeaderFixedLength, (byte) 0x80, (byte) 0x80, 3);
		assertPackets(feed(f, b(0x10, 0x93, 1, 2)), b(0x93, 1, 2));

		// a list of start bytes: any one of them starts a packet
		f.setPacketFormat(PacketFormat.HeaderFixedLength, b('+', '-'), 3);
		assertPackets(feed(f, b('x', '-', '1', '2', '+', '3', '4')), b('-', '1', '2'), b('+', '3', '4'));
	}

	@Test
	void longHeaderMustMatchInOrder() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.LongHeaderFixedLength, b(0x55, 0xaa), 4);
		assertPackets(feed(f, b(0x55, 0x55, 0xaa, 7, 8, 0xaa, 0x55, 0xaa, 9, 9)), b(0x55, 0xaa, 9, 9));
	}

	@Test
	void fixedLengthAndEndSequences() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.FixedLength, 1);
		assertPackets(feed(f, b(5, 6)), b(5), b(6));

		// FixedLengthEnd: the last n bytes ending with the end sequence; bytes before slide out, and a
		// short frame is no packet
		f.setPacketFormat(PacketFormat.FixedLengthEnd, null, b('\r', '\n'), 4);
		assertPackets(feed(f, b('z', '\n', 'a', 'b', '\r', '\n', 'c', '\r', '\n')), b('a', 'b', '\r', '\n'));

		f.setPacketFormat(PacketFormat.EndCRLF);
		assertPackets(feed(f, b('+', '1', '\r', 'x', '\r', '\n')), b('+', '1', '\r', 'x', '\r', '\n'));

		// HeaderAndEnd with two blocks runs through the second end sequence
		f.setPacketFormat(PacketFormat.HeaderAndEnd, b('#'), b(';'), 2);
		assertPackets(feed(f, b('x', '#', '1', ';', '2', ';', '3')), b('#', '1', ';', '2', ';'));

		// without a start list every later packet also runs through its second end sequence
		f.setPacketFormat(PacketFormat.HeaderAndEnd, new byte[0], b(';'), 2);
		assertPackets(feed(f, b('1', ';', '2', ';', '3', ';', '4', ';')), b('1', ';', '2', ';'), b('3', ';', '4', ';'));
	}

	@Test
	void pausesEndOrRestartPackets() throws InterruptedException {
		PacketFraming f = new PacketFraming();
		// FixedLengthTimeout: a pause drops the partial packet before it
		f.setPacketFormat(PacketFormat.FixedLengthTimeout, 3);
		assertPackets(feed(f, b(1, 2)));
		Thread.sleep(120);
		assertPackets(feed(f, b(3, 4, 5)), b(3, 4, 5));

		// ModbusKunkin: the packet is what came before a pause
		f.setPacketFormat(PacketFormat.ModbusKunkin);
		assertPackets(feed(f, b(1, 3, 3, 0, 4, 9)));
		assertNull(f.idle());
		Thread.sleep(120);
		assertArrayEquals(b(1, 3, 3, 0, 4, 9), f.idle());
		assertNull(f.idle());
	}

	@Test
	void modbusLengthsFromTheHeader() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.ModbusRTU);
		// read reply: 5 + byte count; exception reply: 5; write single: 8
		assertPackets(feed(f, b(1, 3, 2, 0x12, 0x34, 0xc1, 0xc2, 1, 0x83, 2, 0xc1, 0xc2, 1, 6, 0, 1, 0, 5, 0xc1, 0xc2)),
				b(1, 3, 2, 0x12, 0x34, 0xc1, 0xc2), b(1, 0x83, 2, 0xc1, 0xc2), b(1, 6, 0, 1, 0, 5, 0xc1, 0xc2));

		f.setPacketFormat(PacketFormat.ModbusTCP);
		assertPackets(feed(f, b(0, 1, 0, 0, 0, 3, 1, 6, 9)), b(0, 1, 0, 0, 0, 3, 1, 6, 9));
	}

	@Test
	void appaAndATorchHeadersAndLengths() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.Appa);
		// 55 55 cmd len data.. checksum; junk and a lone 0x55 before the header are skipped
		assertPackets(feed(f, b(0x00, 0x55, 0x01, 0x55, 0x55, 0x01, 0x02, 7, 8, 0xb6)), b(0x55, 0x55, 0x01, 0x02, 7, 8, 0xb6));

		f.setPacketFormat(PacketFormat.ATorch);
		byte[] report = new byte[36];
		report[0] = (byte) 0xff;
		report[1] = 0x55;
		report[2] = 0x01;
		byte[] reply = b(0xff, 0x55, 0x02, 0x01, 0x01, 0, 0, 0x40);
		// an unknown message type (0x07) is dropped at its type byte
		byte[] stream = new byte[3 + 36 + 8];
		System.arraycopy(b(0xff, 0x55, 0x07), 0, stream, 0, 3);
		System.arraycopy(report, 0, stream, 3, 36);
		System.arraycopy(reply, 0, stream, 39, 8);
		assertPackets(feed(f, stream), report, reply);
	}

	@Test
	void lengthPrefixedFormats() {
		PacketFraming f = new PacketFraming();
		f.setPacketFormat(PacketFormat.Length7);
		assertPackets(feed(f, b(0x01, 0x83, 5, 6)), b(0x83, 5, 6));

		f.setPacketFormat(PacketFormat.Length15);
		assertPackets(feed(f, b(0x80, 0x02, 5, 6)), b(0x80, 0x02, 5, 6));

		f.setPacketFormat(PacketFormat.Length31);
		assertPackets(feed(f, b(0x80, 0, 0, 1, 9)), b(0x80, 0, 0, 1, 9));
	}
}
