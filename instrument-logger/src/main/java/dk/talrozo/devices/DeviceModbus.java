/*
 * Implements a device driver that turns text commands such as "coil", "holding?" or "holdingf"
 * into Modbus requests and formats the replies as text. getCommInterface wraps the serial or
 * socket link in a TranslatingCommInterface and uses "#subDriver" to pick one framing class (RTU,
 * TCP, the two Kunkin RTU variants, or ASCII). write then splits each message on ';' and sends
 * each command to that framing object. Answers are collected and added to message. All framings
 * share the outer fields modbusAddress, si, nextCommandTime and delayTime, so getCommInterface
 * must run before write. Every reply comes back as a raw frame; decoders check the function byte
 * for the exception bit and turn the exception code into a negative result.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.SerialInterface;
import dk.talrozo.comm.SocketInterface;
import dk.talrozo.comm.TranslatingInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Support;
import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.util.Arrays;
import java.util.List;

/**
 * RTU mode or ASCII mode or TCP mode (or Kunkin variants of RTU).
 *
 * commands:
 * coil						: write coil
 * coil?					: read coil
 * dinput?					: read discrete input
 * address					: set modbus address (normally 1)
 * address?					: get modbus address (normally 1)
 * unitid					: set TCP unit id
 * input?					: read input registers
 * holding?					: read holding registers
 * holdings?				: read holding registers - signed
 * holdingbytes?			: read holding registers as bytes
 * holding					: write holding register
 * holdingl?				: read holding registers, 32 bit (long)
 * holdingsl?				: read holding registers, 32 bit, signed (long)
 * holdingl					: write registers, 32 bit
 * holdingsl				: write registers, 32 bit
 * holdingf?				: read holding registers as 32 bit floating point
 * holdingf					: write holding registers as 32 bit floating point
 */
public class DeviceModbus extends DeviceSCPI
{
/**
 * Wrapper built in getCommInterface; its modbus field holds the framing selected by setModbusType,
 * and write sends every command through it.
 */
private TranslatingCommInterface ci;
/**
 * Binary packet channel taken from the serial or socket interface's getDataInterface. It is left
 * unassigned for the ascii sub-driver, which talks only through originalCommInterface.
 */
private CommDataInterface si;
/**
 * Slave address written as the first byte of every RTU, Kunkin and ASCII frame. The "address"
 * command changes it, and the new value applies to all later commands, including the rest of the
 * same message. TCP frames carry unitId instead.
 */
private int modbusAddress = 1;
/**
 * Loaded from "#disableWriteSingle". When true, a "holding" command with one value still goes out
 * as a write-multiple request instead of a single-register write.
 */
private boolean disableWriteSingle = false;
/**
 * Earliest System.currentTimeMillis() value at which the next request may be sent. Every
 * communicate sets it to the end of the exchange plus delayTime, and waits for it before sending.
 */
private long nextCommandTime = 0;
/**
 * Pause in milliseconds between the end of one reply and the next request, loaded from
 * "#cmdDelayTime"; zero means no pacing.
 */
private long delayTime = 0;

public DeviceModbus(ManageDeviceDefinitions.DeviceDefinition def)
	{
	super(def);
	}

//------------------------------------------

///create a device specific interface that handles messages and unpacking
class TranslatingCommInterface extends TranslatingInterface
	{
	/**
	 * Stays null until setModbusType recognises a type. If it stays null, the first command that
	 * uses it throws a NullPointerException, which write catches before returning false.
	 */
	protected ModbusInterface modbus = null;

	protected TranslatingCommInterface(CommInterface ci)
		{
		super(ci);
		// The inherited timeout is what every communicate passes to readData or writeRead. When
		// the definition's reading delay is positive, it replaces that timeout.
		if (def.getReadingDelay()>0) this.timeout = def.getReadingDelay();
		}

	public void setModbusType(String type)
		{
		// A null, empty or "RTU" type selects plain RTU, and all names are compared
		// case-insensitively. Every branch except ascii calls si.setPacketFormat, so si must
		// already be assigned when this runs.
		if (type==null||type.length()==0||type.equalsIgnoreCase("RTU" ))
			{
			si.setPacketFormat(CommDataInterface.PacketFormat.ModbusRTU);
			modbus = new ModbusRTUInterface();
			}
		else if (type.equalsIgnoreCase("TCP"))
			{
			si.setPacketFormat(CommDataInterface.PacketFormat.ModbusTCP);
			modbus = new ModbusTCPInterface();
			}
		else if (type.equalsIgnoreCase("Kunkin"))
			{
			si.setPacketFormat(CommDataInterface.PacketFormat.ModbusKunkin);
			modbus = new ModbusRTUInterfaceKunkin();
			}
		else if (type.equalsIgnoreCase("Kunkinx"))
			{
			si.setPacketFormat(CommDataInterface.PacketFormat.ModbusKunkin);
			modbus = new ModbusRTUInterfaceKunkinx();
			}
		else if (type.equalsIgnoreCase("ascii"))
			{
			// ASCII needs no packet format because it sends and receives hex text lines through
			// originalCommInterface.writeRead, not through si.
			modbus = new ModbusAsciiInterface();
			}
		}

	/**
	 * One subclass per wire framing. Each subclass builds the whole frame itself: the address or
	 * TCP header, the function code, the big-endian fields and the checksum.
	 */
	private abstract class ModbusInterface
		{
		/**
		 * Read only by ModbusTCPInterface.makeHeader; the "unitid" command sets it.
		 */
		protected int unitId = 0;
		void setUnitId(int id) { unitId = id; }
		abstract byte[] communicate(ByteBuffer bb);
		abstract void writeCoil(int address, boolean value);
		/// discrete inputs or coils. count bits, max 64
		/// error condition: negative error code
		abstract long readCoilInput(boolean dInput, int address, int count);
		abstract void writeHolding(int address, long value);
		abstract void writeHolding(int address, long values[]);
		abstract void writeHoldingL(int address, long values[]);
		abstract void writeHoldingF(int address, double values[]);
		/**
		 * Implementations return only the data bytes, with the frame header and any trailing
		 * checksum removed.
		 */
		abstract byte[] readHoldingInputBytes(boolean input, int address, int count);
		/**
		 * On an exception reply, every array-returning read gives a one-element array that holds
		 * the negated exception code instead of data.
		 */
		abstract long[] readHoldingInput(boolean input, int address, int count);
		abstract long[] readHoldingInputS(boolean input, int address, int count);
		abstract long[] readHoldingInputL(boolean input, int address, int count);
		abstract long[] readHoldingInputSL(boolean input, int address, int count);
		abstract double[] readHoldingInputF(boolean input, int address, int count);
		}

	//RTU = Binary 8 bit comm
	private class ModbusRTUInterface extends ModbusInterface
		{

		/**
		 * CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, as Modbus RTU uses.
		 * The result always fits in 16 bits; for example, an empty buffer returns 0xFFFF
		 * unchanged. The callers decide which byte goes on the wire first.
		 */
		protected long ModRTU_CRC(byte[] buf)
			{
			long crc = 0xFFFF;

			for (int pos = 0; pos < buf.length; pos++)
				{
				// Masking with 0xFF stops a negative Java byte from being sign-extended into the
				// upper bits of crc.
				crc ^=  buf[pos] & 0xFF;   // // Must match unsigned char XOR unsigned int.

				// Eight shift steps per byte process every bit, least significant first, which
				// matches the reflected polynomial.
				for (int i = 8; i != 0; i--)    // // Loop over each bit
					{
					if ((crc & 0x0001) != 0)      // // If the LSB is set
						{
						crc >>= 1;  //                    // Shift right and XOR 0xA001
						crc ^= 0xA001;
						}
					else            //                     // Else LSB is not set
						{
						crc >>= 1;  //                    // Just shift right
						}
					}
				}

			// Note, this number has low and high bytes swapped, so you should return to the main app via a unsigned long.
			return crc;
			}

		/**
		 * Sequence: wait for pacing, append the CRC, flush stale input, send, wait up to timeout
		 * for a packet, resend once if nothing arrived, then set the next allowed send time. It is
		 * synchronized so that two threads cannot interleave frames on the shared link.
		 */
		@Override
		synchronized byte[] communicate(ByteBuffer bb)
			{
			//first wait if command was send too soon.
			long t = System.currentTimeMillis();
			// Milliseconds left until nextCommandTime. The wait is capped at 2000 ms even if
			// delayTime is larger.
			long dt = nextCommandTime-t;
			if (dt >0)
				{
				if (dt>2000) dt  = 2000;	//be sure this does not hang
				sleep((int)dt);
				}
			// The CRC covers everything built so far (address, function and data) and is computed
			// before it is appended, so the CRC bytes are not part of their own checksum.
			long crc = ModRTU_CRC(bb.getAsArray());
			// Low CRC byte first, then high byte. For example, a CRC of 0x1234 is sent as 0x34
			// 0x12.
			bb.append((byte) (crc&0xFF));
			bb.append((byte) (crc>>8));
			if (debugLog) logLog("Tx: "+StringUtil.hexN(bb.getAsArray()));
			((CommInterface)si).flush();
			//this should be done synchronously here, since communication may be timing sensitive
			si.writeData(bb.getAsArray());	//write, as bytes

			//wait for answer
			byte[] answer = si.readData(timeout);
			// A null reply gets exactly one resend after 5 ms. If that also fails, null is
			// returned, and decoders that index answer throw an exception, which write catches.
			if (answer==null)
				{
				sleep(5);
				((CommInterface)si).flush();
				//this should be done synchronously here, since communication may be timing sensitive
				si.writeData(bb.getAsArray());	//write, as bytes
				answer = si.readData(timeout);
				}
			if (debugLog) logLog("Rx: "+StringUtil.hexN(answer));
			// Pacing is measured from when the reply arrived, not from when the request was sent.
			nextCommandTime = delayTime + System.currentTimeMillis();
			return answer;
			}

		/**
		 * Function 5 request: 0xFF00 switches the coil on and 0x0000 switches it off. The reply is
		 * read but never examined.
		 */
		@Override
		void writeCoil(int address, boolean value)
			{
			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)modbusAddress);
			bb.append((byte)5);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(value?0xFF:0));
			bb.append((byte)0);

			communicate(bb);
			}

		///address is 0..; count max 64
		/// data returned in a long: bit 0: first discrete input
		/// if error: negative
		@Override
		long readCoilInput(boolean dInput, int address, int count)
			{
			// Capped at 64 because the result packs one bit per coil into a long.
			if (count>64) count = 64;

			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)modbusAddress);
			bb.append((byte)(dInput?2:1));	//Read discrete inputs or coils
			bb.append((byte)(address>>8));	//High address
			bb.append((byte)(address&0xFF));
			bb.append((byte)(count>>8));	//High count
			bb.append((byte)(count&0xFF));

			byte[] answer = communicate(bb);
			// An exception reply has bit 7 set in the function byte, and byte 2 then holds the
			// exception code. That code is returned negated, so code 2 gives -2.
			if ((answer[1]&0x80)!=0)
				{
				return -(answer[2]&0xFF);
				}

			//not error: data returned are packed bits, lsb is first
			long mask = 0;
			// Builds a mask with count low bits set; for count 3 it is 0b111. Bits beyond the
			// requested count are cleared from the result.
			for (int i=0; i<count; i++) mask = (mask<<1) | 1;	//creates bits set in mask, starting with lsb
			long value = 0;
			// Each following data byte is placed above the earlier ones, so the first byte holds
			// the first eight coils. For example, a byte count of 2 with bytes 0x05 0x01 gives
			// 0x0105; masked for count 10 (0x3FF) that stays 0x105.
			for (int i=0; i<answer[2]; i++)
				{
				value |= (answer[3+i]&0xFFL)<<(8*i);
				}
			return value&mask;
			}

		/**
		 * Function 6 single-register write. Only the low 16 bits of value are sent, high byte
		 * first.
		 */
		@Override
		void writeHolding(int address, long value)
			{
			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)modbusAddress);
			bb.append((byte)6);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(value>>8));
			bb.append((byte)(value&0xFF));

			communicate(bb);
			}

		//write numbers to 0x10 buffer. max 123; other values are dropped
		@Override
		void writeHolding(int address, long[] values)
			{
			// Function 16 write-multiple request. Values beyond 123 are dropped, and each value's
			// low 16 bits are sent big-endian.
			ByteBuffer bb = new ByteBuffer();
			int n = values.length;
			if (n>123) n = 123;
			bb.append((byte)modbusAddress);	//slave address
			bb.append((byte)16);	//function=write multiple registers
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(n>>8));
			bb.append((byte)(n&0xFF));
			// The byte count is n*2, which is at most 246, so it still fits in the one-byte field.
			bb.append((byte)(n*2));
			for (int i=0; i<n; i++)
				{
				bb.append((byte)(values[i]>>8));
				bb.append((byte)(values[i]&0xFF));
				}
			communicate(bb);
			}

		//write numbers to 0x10 buffer. max 61 (divide address by 2)
		@Override
		void writeHoldingL(int address, long[] values)
			{
			// Each value occupies two consecutive registers. The register count is n*2 and the
			// byte count is n*4, at most 244 for n=61.
			ByteBuffer bb = new ByteBuffer();
			int n = values.length;
			if (n>61) n = 61;
			bb.append((byte)modbusAddress);
			bb.append((byte)16);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)((n*2)>>8));
			bb.append((byte)((n*2)&0xFF));
			bb.append((byte)(n*4));
			for (int i=0; i<n; i++)
				{
				// The high 16-bit word goes first, so 0x00010002 is sent as registers 0x0001 then
				// 0x0002.
				bb.append((byte)(values[i]>>24));
				bb.append((byte)(values[i]>>16));
				bb.append((byte)(values[i]>>8));
				bb.append((byte)(values[i]&0xFF));
				}
			communicate(bb);
			}

		@Override
		void writeHoldingF(int address, double values[])
			{
			//store the floats into longs. Let java do the arithmetic
			long[] lvalues = new long[values.length];
			for (int i=0; i<values.length; i++)
				{
				// The value is narrowed to float and its IEEE bit pattern is sent through
				// writeHoldingL. For example, 1.0 becomes 0x3F800000, which is sent as registers
				// 0x3F80 and 0x0000.
				lvalues[i] = Float.floatToIntBits((float)values[i]);
				}
			writeHoldingL(address, lvalues);
			}

		/**
		 * Sends a function 3 (holding) or 4 (input) read for up to 125 registers. It returns the
		 * whole reply frame: address at 0, function at 1, byte count at 2, data from 3, then the
		 * CRC.
		 */
		byte[] readHoldingInputByte(boolean input, int address, int count)
			{
			if (count>125) count = 125;

			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)modbusAddress);
			bb.append((byte)(input?4:3));	//Read input or holding registers
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(count>>8));	//Count of inputs/16 bits to read
			bb.append((byte)(count&0xFF));

			return communicate(bb);
			}

		//read as bytes
		@Override
		byte[] readHoldingInputBytes(boolean input, int address, int count)
			{
			// Keeps the bytes from index 3 up to, but not including, the two CRC bytes. A
			// five-byte exception frame therefore yields an empty array.
			byte[] answer = readHoldingInputByte(input, address, count);
			//strip leading/trailing info (address, commandbyte, count (reply), checksum)
			return Arrays.copyOfRange(answer, 3, answer.length-2);
			}

		//INCORRECT - not correct for negative numbers
		///read max 125 values.
		/// if error: negative value
		@Override
		long[] readHoldingInput(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}

			// The byte count in answer[2] holds two bytes per register, so a count of 4 gives two
			// values.
			long[] data = new long[(answer[2]&0xFF)/2];
			for (int i=0; i<(answer[2]&0xFF); i+=2)
				{
				// Each register is rebuilt big-endian as an unsigned value from 0 to 65535.
				long value = ((answer[3+i]&0xFF)<<8) | (answer[4+i]&0xFF);
				data[i/2] = value;
				}
			return data;
			}

		//read with treatment as signed number. Read max 125 values.
		@Override
		long[] readHoldingInputS(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[2]&0xFF)/2];
			for (int i=0; i<(answer[2]&0xFF); i+=2)
				{
				long value = ((answer[3+i]&0xFF)<<8) | (answer[4+i]&0xFF);
				// Sign-extends the 16-bit register: 0xFFFF becomes -1 and 0x8000 becomes -32768.
				if (value>32767) value = 0xFFFFFFFFFFFF0000L|value;
				data[i/2] = value;
				}
			return data;
			}

		//read 32 bit, using pairs of 16 bit. Read max 62 values, write max 61 values (use 32 bit writing)
		@Override
		long[] readHoldingInputL(boolean input, int address, int count)
			{
			// Asks for count*2 registers, because each 32-bit value spans two registers.
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[2]&0xFF)/4];
			for (int i=0; i<(answer[2]&0xFF); i+=4)
				{
				// The first register is the high word and the shifts use long masks, so the value
				// stays unsigned. For example, 0x0001 followed by 0x0002 gives 65538.
				long value = ((answer[3+i]&0xFFL)<<24) | ((answer[4+i]&0xFFL)<<16) | ((answer[5+i]&0xFFL)<<8) | (answer[6+i]&0xFF);
				data[i/4] = value;
				}
			return data;
			}

		@Override
		long[] readHoldingInputSL(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[2]&0xFF)/4];
			for (int i=0; i<(answer[2]&0xFF); i+=4)
				{
				// Unlike readHoldingInputL, these shifts are done in int arithmetic. A top byte of
				// 0x80 or more makes the int negative, and widening to long keeps the sign, so
				// 0xFFFFFFFE becomes -2.
				long value = ((answer[3+i]&0xFF)<<24) | ((answer[4+i]&0xFF)<<16) |
						((answer[5+i]&0xFF)<<8)  | (answer[6+i]&0xFF);
				data[i/4] = value;  //TODO do something for signed values
				}
			return data;
			}

		//32 bit floating point
		@Override
		double[] readHoldingInputF(boolean input, int address, int count)
			{
			// Two registers form the IEEE float bit pattern, high word first. For example, 0x3F80
			// followed by 0x0000 decodes to 1.0.
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new double[] {value};
				}

			double[] data = new double[(answer[2]&0xFF)/4];
			for (int i=0; i<(answer[2]&0xFF); i+=4)
				{
				long value = ((answer[3+i]&0xFFL)<<24) | ((answer[4+i]&0xFFL)<<16) | ((answer[5+i]&0xFFL)<<8) | (answer[6+i]&0xFF);
				data[i/4] = Float.intBitsToFloat((int)value);
				}
			return data;
			}

		}

	///RTU with Kunkin format (order of some data rearranged)
	private class ModbusRTUInterfaceKunkin extends ModbusRTUInterface
		{
		/**
		 * Same steps as the RTU communicate, except that the CRC is appended high byte first.
		 */
		@Override
		synchronized byte[] communicate(ByteBuffer bb)
			{
			//first wait if command was send too soon.
			long t = System.currentTimeMillis();
			long dt = nextCommandTime-t;
			if (dt >0)
				{
				if (dt>2000) dt  = 2000;	//be sure this does not hang
				sleep((int)dt);
				}
			long crc = ModRTU_CRC(bb.getAsArray());
			// High CRC byte first, so a CRC of 0x1234 goes out as 0x12 0x34.
			bb.append((byte) (crc>>8));
			bb.append((byte) (crc&0xFF));
			if (debugLog) logLog("Tx: "+StringUtil.hexN(bb.getAsArray()));
			((CommInterface)si).flush();
			//this should be done synchronously here, since communication may be timing sensitive
			si.writeData(bb.getAsArray());	//write, as bytes

			//wait for answer
			byte[] answer = si.readData(timeout);
			if (answer==null)
				{
				sleep(5);
				((CommInterface)si).flush();
				//this should be done synchronously here, since communication may be timing sensitive
				si.writeData(bb.getAsArray());	//write, as bytes
				answer = si.readData(timeout);
				}
			if (debugLog) logLog("Rx: "+StringUtil.hexN(answer));
			nextCommandTime = delayTime + System.currentTimeMillis();
			return answer;
			}

		/**
		 * Builds a function 6 frame with extra fields after the register address: a zero byte, a
		 * one, and bytesWord. These are followed by 1, 2 or 4 big-endian data bytes. Any other
		 * bytesWord appends no data.
		 */
		void writeKunkin(int address, int bytesWord, long value)
			{
			ByteBuffer bb = new ByteBuffer();
			bb.append((byte)modbusAddress);
			bb.append((byte)6);
			bb.append((byte)(address>>8));	//address high
			bb.append((byte)(address&0xFF));	//address low
			bb.append((byte)0);		//always 0
			bb.append((byte)1);	//n regs wraddressed high
			bb.append((byte)bytesWord);	//n bytes to write
			switch (bytesWord)
				{
				case 1:
					bb.append((byte)(value&0xFF));	//the byte(s) to write. Only one byte
					break;
				case 2:
					bb.append((byte)((value>>8)&0xFF));	//the byte(s) to write.
					bb.append((byte)(value&0xFF));
					break;
				case 4:
					bb.append((byte)((value>>24)&0xFF));	//the byte(s) to write.
					bb.append((byte)((value>>16)&0xFF));
					bb.append((byte)((value>>8)&0xFF));
					bb.append((byte)((value&0xFF)));
					break;
				}

			communicate(bb);
			}

		//write a single byte
		@Override
		void writeHolding(int address, long value)
			{
			// Writes only the low 8 bits of value as a single data byte.
			writeKunkin(address, 1, value);
			}

		//not supported
		@Override
		void writeHolding(int address, long[] values)
			{
			}

		//write the first value as 4 bytes
		@Override
		void writeHoldingL(int address, long[] values)
			{
			// Only values[0] is used, written as four bytes; an empty array throws before anything
			// is sent.
			writeKunkin(address, 4, values[0]);		//ignore all other values
			}

		//INCORRECT - not correct for negative numbers
		///read max 125 values.
		/// if error: negative value
		@Override
		long[] readHoldingInput(boolean input, int address, int count)
			{
			// Unlike the base class, this asks for count*2 registers.
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}

			// For address 0x300, the reply is decoded as two 24-bit big-endian values, taken from
			// bytes 5–7 and 8–10 of the frame. For example, bytes 00 01 00 give 256.
			if (address==0x300)     //system status regs. Replies with 3 set of Cd rw Qd
				{
				long[] data = new long[2];
				for (int i=0; i<2; i+=1)
					{
					long value = ((answer[5+i*3]&0xFFL)<<16) | ((answer[6+i*3]&0xFFL)<<8) | (answer[7+i*3]&0xFFL);
					data[i] = value;
					}
				return data;
				}
			// For address 0x301, four values are produced: two 24-bit values from bytes 5–10, and
			// two 32-bit values from bytes 27–30 and 31–34.
			if (address==0x301)     //rw data + error. Replies with 4 set of Cd rw Cd rwd.
				{
				long[] data = new long[4];
				for (int i=0; i<2; i+=1)    //set rw data+error
					{
					long value = ((answer[5+i*3]&0xFFL)<<16) | ((answer[6+i*3]&0xFFL)<<8) | (answer[7+i*3]&0xFFL);
					data[i] = value;
					}
				for (int i=0; i<2; i+=1)    //set output+error
					{
					long value = ((answer[27+i*4]&0xFFL)<<24) | ((answer[28+i*4]&0xFFL)<<16) |
						((answer[29+i*4]&0xFFL)<<8)  | (answer[30+i*4]&0xFF);
					data[i+2] = value;
					}
				return data;
				}

			// The byte count is clamped to the frame length minus 5 (three header bytes and two
			// CRC bytes). A nine-byte frame claiming 8 data bytes is therefore read as 4 bytes,
			// giving two values.
			int bytes = answer[2]&0xFF;
			if (bytes>answer.length-5) bytes = answer.length-5;
			long[] data = new long[bytes/2];
			for (int i=0; i<bytes; i+=2)
				{
				long value = ((answer[3+i]&0xFF)<<8) | (answer[4+i]&0xFF);
				data[i/2] = value;
				}
			return data;
			}

		//read 32 bit, using pairs of 16 bit. Read max 62 values, write max 61 values (use 32 bit writing)
		@Override
		long[] readHoldingInputL(boolean input, int address, int count)
			{
			// Asks for count*4 registers per requested value.
			byte[] answer = readHoldingInputByte(input, address, count*4);

			if ((answer[1]&0x80)!=0)
				{
				long value = -(answer[2]&0xFF);
				return new long[] {value};
				}
			if (address==0x300)     //system status regs. Replies with 3 set of Cd rw Qd
				{
				long[] data = new long[2];
				for (int i=0; i<2; i+=1)
					{
					long value = ((answer[5+i*3]&0xFFL)<<16) | ((answer[6+i*3]&0xFFL)<<8) | (answer[7+i*3]&0xFFL);
					data[i] = value;
					}
				return data;
				}
			if (address==0x301)     //rw data + error. Replies with 4 set of Cd rw Cd rwd.
				{
				long[] data = new long[4];
				for (int i=0; i<2; i+=1)    //set rw data+error
					{
					long value = ((answer[5+i*3]&0xFFL)<<16) | ((answer[6+i*3]&0xFFL)<<8) | (answer[7+i*3]&0xFFL);
					data[i] = value;
					}
				for (int i=0; i<2; i+=1)    //set output+error
					{
					long value = ((answer[27+i*4]&0xFFL)<<24) | ((answer[28+i*4]&0xFFL)<<16) |
						((answer[29+i*4]&0xFFL)<<8)  | (answer[30+i*4]&0xFF);
					data[i+2] = value;
					}
				return data;
				}

			int bytes = answer[2]&0xFF;
			// When the claimed byte count exceeds length-5, length-7 is used instead. For example,
			// a 15-byte frame claiming 12 bytes is read as 8 bytes, giving two values.
			if (bytes>answer.length-5) bytes = answer.length-7;
			long[] data = new long[bytes/4];
			for (int i=0; i<bytes; i+=4)
				{
				long value = ((answer[3+i]&0xFFL)<<24) | ((answer[4+i]&0xFFL)<<16) | ((answer[5+i]&0xFFL)<<8) | (answer[6+i]&0xFF);
				data[i/4] = value;
				}
			return data;
			}
		}

	///RTU with Kunkin format, but checksum low byte first
	private class ModbusRTUInterfaceKunkinx extends ModbusRTUInterfaceKunkin
		{
		/**
		 * Same as the RTU communicate, with the CRC low byte first. It keeps the Kunkin frame
		 * builders and reply decoders it inherits.
		 */
		@Override
		synchronized byte[] communicate(ByteBuffer bb)
			{
			//first wait if command was send too soon.
			long t = System.currentTimeMillis();
			long dt = nextCommandTime-t;
			if (dt >0)
				{
				if (dt>2000) dt  = 2000;	//be sure this does not hang
				sleep((int)dt);
				}
			long crc = ModRTU_CRC(bb.getAsArray());
			bb.append((byte) (crc&0xFF));
			bb.append((byte) (crc>>8));
			if (debugLog) logLog("Tx: "+StringUtil.hexN(bb.getAsArray()));
			((CommInterface)si).flush();
			//this should be done synchronously here, since communication may be timing sensitive
			si.writeData(bb.getAsArray());	//write, as bytes

			//wait for answer
			byte[] answer = si.readData(timeout);
			if (answer==null)
				{
				sleep(5);
				((CommInterface)si).flush();
				//this should be done synchronously here, since communication may be timing sensitive
				si.writeData(bb.getAsArray());	//write, as bytes
				answer = si.readData(timeout);
				}
			if (debugLog) logLog("Rx: "+StringUtil.hexN(answer));
			nextCommandTime = delayTime + System.currentTimeMillis();
			return answer;
			}
		}

	//wrap packets in modbus TCP notation
	private class ModbusTCPInterface extends ModbusInterface
		{
		/**
		 * Incremented in makeHeader before each request, so the first request carries 1; only its
		 * low 16 bits are sent.
		 */
		int transactionId=0;

		/**
		 * No CRC is added here, since TCP frames carry none. Otherwise it follows the same pacing,
		 * flush, send and single-resend steps as RTU.
		 */
		@Override
		synchronized byte[] communicate(ByteBuffer bb)
			{
			//first wait if command was send too soon.
			long t = System.currentTimeMillis();
			long dt = nextCommandTime-t;
			if (dt >0)
				{
				if (dt>2000) dt  = 2000;	//be sure this does not hang
				sleep((int)dt);
				}
			//fix lenght in packet
			int l = bb.getSize()-6;
			bb.change(4, (byte)(l>>8));
			bb.change(5, (byte)(l&0xFF));

			if (debugLog) logLog("Tx: "+StringUtil.hexN(bb.getAsArray()));
			((CommInterface)si).flush();
			//this should be done synchronously here, since communication may be timing sensitive
			si.writeData(bb.getAsArray());	//write, as bytes

			//wait for answer
			byte[] answer = si.readData(timeout);
			if (answer==null)
				{
				sleep(5);
				((CommInterface)si).flush();
				//this should be done synchronously here, since communication may be timing sensitive
				si.writeData(bb.getAsArray());	//write, as bytes
				answer = si.readData(timeout);
				}
			if (debugLog) logLog("Rx: "+StringUtil.hexN(answer));
			nextCommandTime = delayTime + System.currentTimeMillis();
			return answer;
			}

		/**
		 * Appends the 7-byte prefix: transaction id, protocol id 0, a zero length that communicate
		 * patches, then unitId. The unit id takes the place of modbusAddress.
		 */
		private void makeHeader(ByteBuffer bb)
			{
			transactionId++;
			bb.append((byte)(transactionId>>8));    //Transaction Identifier Hi
			bb.append((byte)(transactionId&0xFF));  //Transaction Identifier Lo
			bb.append((byte)0);                     //ProtocolIdentifier Hi
			bb.append((byte)0);                     //ProtocolIdentifier Lo
			bb.append((byte)0);                     //length Hi
			bb.append((byte)0);                     //length Lo (fixed in communicate)

			bb.append((byte)unitId);
			}

		@Override
		void writeCoil(int address, boolean value)
			{
			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			bb.append((byte)5);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(value?0xFF:0));
			bb.append((byte)0);

			communicate(bb);
			}

		///address is 0..; count max 64
		/// data returned in a long: bit 0: first discrete input
		/// if error: negative
		@Override
		long readCoilInput(boolean dInput, int address, int count)
			{
			// Same packing as the RTU version, but every reply offset is shifted by six: function
			// at 7, byte count at 8, data from 9.
			if (count>64) count = 64;

			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			bb.append((byte)(dInput?2:1));	//Read discrete inputs or coils
			bb.append((byte)(address>>8));	//High address
			bb.append((byte)(address&0xFF));
			bb.append((byte)(count>>8));	//High count
			bb.append((byte)(count&0xFF));

			byte[] answer = communicate(bb);
			//reply data starts after the 7 byte TCP header
			if ((answer[7]&0x80)!=0)
				{
				return -(answer[8]&0xFF);
				}

			//not error: data returned are packed bits, lsb is first
			long mask = 0;
			for (int i=0; i<count; i++) mask = (mask<<1) | 1;	//creates bits set in mask, starting with lsb
			long value = 0;
			for (int i=0; i<answer[8]; i++)
				{
				value |= (answer[9+i]&0xFFL)<<(8*i);
				}
			return value&mask;
			}

		@Override
		void writeHolding(int address, long value)
			{
			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			bb.append((byte)6);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(value>>8));
			bb.append((byte)(value&0xFF));

			communicate(bb);
			}

		//write numbers to 0x10 buffer. max 63; other values are dropped
		@Override
		void writeHolding(int address, long[] values)
			{
			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			int n = values.length;
			// Capped at 63 registers here, giving a byte count of 126.
			if (n>63) n = 63;
			bb.append((byte)16);	//function=write multiple registers
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(n>>8));
			bb.append((byte)(n&0xFF));
			bb.append((byte)(n*2));
			for (int i=0; i<n; i++)
				{
				bb.append((byte)(values[i]>>8));
				bb.append((byte)(values[i]&0xFF));
				}
			communicate(bb);
			}

		//write numbers to 0x10 buffer. max 31 (divide address by 2)
		@Override
		void writeHoldingL(int address, long[] values)
			{
			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			int n = values.length;
			// Capped at 31 values, which is 62 registers and 124 data bytes.
			if (n>31) n = 31;
			bb.append((byte)16);
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)((n*2)>>8));
			bb.append((byte)((n*2)&0xFF));
			bb.append((byte)(n*4));
			for (int i=0; i<n; i++)
				{
				bb.append((byte)(values[i]>>24));
				bb.append((byte)(values[i]>>16));
				bb.append((byte)(values[i]>>8));
				bb.append((byte)(values[i]&0xFF));
				}
			communicate(bb);
			}

		@Override
		void writeHoldingF(int address, double values[])
			{
			//store the floats into longs. Let java do the arithmetic
			long[] lvalues = new long[values.length];
			for (int i=0; i<values.length; i++)
				{
				lvalues[i] = Float.floatToIntBits((float)values[i]);
				}
			writeHoldingL(address, lvalues);
			}

		byte[] readHoldingInputByte(boolean input, int address, int count)
			{
			if (count>125) count = 125;

			ByteBuffer bb = new ByteBuffer();
			makeHeader(bb);
			bb.append((byte)(input?4:3));	//Read input or holding registers
			bb.append((byte)(address>>8));
			bb.append((byte)(address&0xFF));
			bb.append((byte)(count>>8));	//Count of inputs/16 bits to read
			bb.append((byte)(count&0xFF));

			return communicate(bb);
			}

		//read as bytes
		@Override
		byte[] readHoldingInputBytes(boolean input, int address, int count)
			{
			// Drops the seven-byte prefix plus the function and byte-count bytes. Nothing is
			// removed from the end because TCP frames have no CRC.
			byte[] answer = readHoldingInputByte(input, address, count);
			//strip leading info (TCP header, commandbyte, count (reply))
			return Arrays.copyOfRange(answer, 9, answer.length);
			}

		///read max 125 values.
		/// if error: negative value
		@Override
		long[] readHoldingInput(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count);

			if ((answer[7]&0x80)!=0)
				{
				long value = -(answer[8]&0xFF);
				return new long[] {value};
				}

			// Same decoding as RTU, with the byte count at index 8 and data from index 9.
			long[] data = new long[(answer[8]&0xFF)/2];
			for (int i=0; i<(answer[8]&0xFF); i+=2)
				{
				long value = ((answer[9+i]&0xFF)<<8) | (answer[10+i]&0xFF);
				data[i/2] = value;
				}
			return data;
			}

		//read with treatment as signed number. Read max 125 values.
		@Override
		long[] readHoldingInputS(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count);

			if ((answer[7]&0x80)!=0)
				{
				long value = -(answer[8]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[8]&0xFF)/2];
			for (int i=0; i<(answer[8]&0xFF); i+=2)
				{
				long value = ((answer[9+i]&0xFF)<<8) | (answer[10+i]&0xFF);
				if (value>32767) value = 0xFFFFFFFFFFFF0000L|value;
				data[i/2] = value;
				}
			return data;
			}

		//read 32 bit, using pairs of 16 bit. Read max 62 values, write max 31 values (use 32 bit writing)
		@Override
		long[] readHoldingInputL(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[7]&0x80)!=0)
				{
				long value = -(answer[8]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[8]&0xFF)/4];
			for (int i=0; i<(answer[8]&0xFF); i+=4)
				{
				long value = ((answer[9+i]&0xFFL)<<24) | ((answer[10+i]&0xFFL)<<16) | ((answer[11+i]&0xFFL)<<8) | (answer[12+i]&0xFF);
				data[i/4] = value;
				}
			return data;
			}

		@Override
		long[] readHoldingInputSL(boolean input, int address, int count)
			{
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[7]&0x80)!=0)
				{
				long value = -(answer[8]&0xFF);
				return new long[] {value};
				}

			long[] data = new long[(answer[8]&0xFF)/4];
			for (int i=0; i<(answer[8]&0xFF); i+=4)
				{
				// As in the RTU version, int arithmetic here sign-extends values whose top byte is
				// 0x80 or more.
				long value = ((answer[9+i]&0xFF)<<24) | ((answer[10+i]&0xFF)<<16) |
						((answer[11+i]&0xFF)<<8)  | (answer[12+i]&0xFF);
				data[i/4] = value;  //TODO do something for signed values
				}
			return data;
			}

		//32 bit floating point
		@Override
		double[] readHoldingInputF(boolean input, int address, int count)
			{
			// Pairs of registers are decoded as IEEE float bit patterns, high word first, starting
			// at index 9.
			byte[] answer = readHoldingInputByte(input, address, count*2);

			if ((answer[7]&0x80)!=0)
				{
				long value = -(answer[8]&0xFF);
				return new double[] {value};
				}

			double[] data = new double[(answer[8]&0xFF)/4];
			for (int i=0; i<(answer[8]&0xFF); i+=4)
				{
				long value = ((answer[9+i]&0xFFL)<<24) | ((answer[10+i]&0xFFL)<<16) | ((answer[11+i]&0xFFL)<<8) | (answer[12+i]&0xFF);
				data[i/4] = Float.intBitsToFloat((int)value);
				}
			return data;
			}

		}

	//wrap with ascii (human readable strings) and stop/start bytes
	private class ModbusAsciiInterface extends ModbusRTUInterface
		{
		/**
		 * The LRC is the two's complement of the byte sum, modulo 256. For example, bytes 0x01
		 * 0x03 sum to 4 and give 0xFC.
		 */
		protected byte checksum(ByteBuffer buf)
			{
			int sum = 0;
			for (int i=0; i<buf.getSize(); i++)
				{
				sum += buf.byteAt(i);
				}
			//checksum = 2's complement
			return (byte) (-sum&0xFF);
			}

		/**
		 * Maps one hex digit of either case to 0–15; any other character counts as 0.
		 */
		protected int toByte(char c)
			{
			if (c>='0'&&c<='9') return (byte)c-'0';
			if (c>='A'&&c<='F') return (byte)c-'A'+10;
			if (c>='a'&&c<='f') return (byte)c-'a'+10;
			return 0;
			}

		//convert hex text after the leading ':' to bytes
		protected byte[] toBytes(String buffer)
			{
			// Skips the leading ':' and converts pairs of characters; an odd trailing character is
			// ignored. ":0103" becomes {0x01, 0x03}. The received LRC ends up as the last byte,
			// and the RTU decoders, which index from the start, still find the address at 0 and
			// the function at 1.
			int n = (buffer.length()-1)/2;
			byte[] buf = new byte[n];
			for (int i=0; i<n; i++)
				{
				buf[i] = (byte) (toByte(buffer.charAt(i*2+1)) << 4 | toByte(buffer.charAt(i*2+2)));
				}
			return buf;
			}

		/**
		 * It extends the RTU class, so the RTU frame builders supply address, function and data;
		 * only the wrapping differs. The LRC is added and the frame sent as hex text in one
		 * writeRead call. An empty reply is treated like no reply and resent once.
		 */
		@Override
		synchronized byte[] communicate(ByteBuffer bb)
			{
			//first wait if command was send too soon.
			long t = System.currentTimeMillis();
			long dt = nextCommandTime-t;
			if (dt >0)
				{
				if (dt>2000) dt  = 2000;	//be sure this does not hang
				sleep((int)dt);
				}
			// The LRC is appended before hex encoding, so it goes out as the last two hex
			// characters.
			bb.append(checksum(bb));

			// Frame text is ':' followed by two hex characters per byte from StringUtil.hex2. Any
			// line ending is left to originalCommInterface.
			StringBuffer sb = new StringBuffer(bb.getSize()*2+1);
			sb.append(':');
			for (int i=0; i<bb.getSize(); i++)
				{
				sb.append(StringUtil.hex2(bb.byteAt(i)));
				}

			if (debugLog) logLog("Tx: "+sb.toString());
			originalCommInterface.flush();
			//this should be done synchronously here, since communication may be timing sensitive
			String answer = originalCommInterface.writeRead(sb.toString(), timeout);

			if (answer==null||answer.isEmpty())
				{
				sleep(5);
				originalCommInterface.flush();
				//this should be done synchronously here, since communication may be timing sensitive
				answer = originalCommInterface.writeRead(sb.toString(), timeout);
				}
			if (debugLog) logLog("Rx: "+answer);
			nextCommandTime = delayTime + System.currentTimeMillis();
			return toBytes(answer);
			}

		}

	//try to read info
	private void cmdIdn()
		{
		// If "#verifyDevice" contains a space, the part before the first space is the expected
		// answer and the rest is the command to send. The answer has its spaces replaced by '_'
		// before comparison, and on a mismatch only an error text is queued.
		StringBuilder sb = new StringBuilder();
		String verify = def.getItem("#verifyDevice");
		if (verify!=null&&verify.indexOf(' ')>=0)
			{
			int i = verify.indexOf(' ');
			String value = verify.substring(0,i);
			String answer = writeRead(verify.substring(i+1).trim()).replace(" ","_").trim();
			if (!answer.equals(value))
				{
				answer = "**Device do not match** <"+answer+">";
				if (InterfaceThreads.debugAll) logLogAlways(answer);
				message.add(answer);
				return;
				}
			}

		// Builds "idName, serial, software". If the name already ends with a comma, only a space
		// is added after it. A field stays empty when its query is not defined or returns nothing.
		sb.append(def.getIdName().trim());
		if (sb.charAt(sb.length()-1)==',')
			sb.append(" ");
		else
			sb.append(", ");
		// Each query goes back through writeRead, and only if the definition maps it, so a device
		// without these defines still gets a three-part string.
		if (def.getScpiDefine("getdevicesn?")!=null)    //want sn
			{
			String s = writeRead("getDeviceSN?");
			if (s!=null&&s.length()>0) sb.append(s);
			}
		sb.append(", ");
		if (def.getScpiDefine("getdevicesw?")!=null)    //want sw
			{
			String s = writeRead("getDeviceSW?");
			if (s!=null&&s.length()>0) sb.append(s);
			}
		message.add(sb.toString());
		}

	/**
	 * Scale is space-separated. A single token applies to every value: "*k" multiplies, "/k"
	 * divides and "&k" masks. Several tokens are applied by position, one per value. An empty
	 * scale splits into one empty token, which means no scaling.
	 */
	private String answerValues(long[] values, String scale)
		{
		StringBuilder sb = new StringBuilder();

		String scalef[] = scale.split(" ");
		if (scalef.length==1)   //only one scale
			{
			double fac = 1.0; //default: no scale
			long mask = 0;
			if (scale.startsWith("*"))
				{
				fac = StringUtil.parseDoubleEE(scale.substring(1).trim());
				}
			else if (scale.startsWith("/"))
				{
				fac = 1.0/StringUtil.parseDoubleEE(scale.substring(1).trim());
				}
			else if (scale.startsWith("&"))
				{
				mask = StringUtil.parseLong(scale.substring(1).trim());
				}

			for (long v: values)
				{
				if (sb.length()>0) sb.append(" ");
				// A factor takes precedence over a mask, and a scaled value is printed as a
				// double. For example, 1234 with "/10" prints 123.4, while "&255" on 0x1234 prints
				// 52.
				if (fac!=1.0)
					sb.append(v*fac);
				else
				if (mask!=0)
					sb.append(v&mask);
				else
					sb.append(v);
				}
			}
		else
			{
			// n advances once per value, so the second value uses the second token.
			int n = 0;
			for (long v: values)
				{
				double fac = 1.0; //default: no scale
				long mask = 0;
				if (scalef[n].startsWith("*"))
					{
					fac = StringUtil.parseDoubleEE(scalef[n].substring(1).trim());
					}
				else if (scalef[n].startsWith("/"))
					{
					fac = 1.0/StringUtil.parseDoubleEE(scalef[n].substring(1).trim());
					}
				else if (scalef[n].startsWith("&"))
					{
					mask = StringUtil.parseLong(scalef[n].substring(1).trim());
					}
				if (n<scalef.length-1) n++;	//extra values use the last scale

				if (sb.length()>0) sb.append(" ");
				if (fac!=1.0)
					sb.append(v*fac);
				else if (mask!=0)
					sb.append(v&mask);
				else
					sb.append(v);
				}
			}

		return sb.toString();
		}

	/**
	 * Writes each byte as two hex digits between '$' markers so that "show" treats the text as
	 * hex. For example, {0x12, 0x34} becomes "$1234$". An empty array gives an empty string.
	 */
	private String answerValues(byte[] values)
		{
		StringBuilder sb = new StringBuilder();

			for (byte v: values)
				{
				if (sb.length()==0)     //start dummy var to make "show" interpret it as hex
					sb.append("$");

				sb.append(StringUtil.hex2(v));
				}
		if (sb.length()>0) sb.append("$");      //end dummy var to make "show" interpret it as hex

		return sb.toString();
		}

	/**
	 * Same scale rules as answerValues, without "&" masks: an "&" token leaves the value
	 * unchanged.
	 */
	private String answerValuesF(double[] values, String scale)
		{
		StringBuilder sb = new StringBuilder();

		String scalef[] = scale.split(" ");
		if (scalef.length==1)   //only one scale
			{
			double fac = 1.0; //default: no scale
			if (scale.startsWith("*"))
				{
				fac = StringUtil.parseDoubleEE(scale.substring(1).trim());
				}
			else if (scale.startsWith("/"))
				{
				fac = 1.0/StringUtil.parseDoubleEE(scale.substring(1).trim());
				}

			for (double v: values)
				{
				if (sb.length()>0) sb.append(" ");
				sb.append(v*fac);
				}
			}
		else
			{
			int n = 0;
			for (double v: values)
				{
				double fac = 1.0; //default: no scale
				if (scalef[n].startsWith("*"))
					{
					fac = StringUtil.parseDoubleEE(scalef[n].substring(1).trim());
					}
				else if (scalef[n].startsWith("/"))
					{
					fac = 1.0/StringUtil.parseDoubleEE(scalef[n].substring(1).trim());
					}
				if (n<scalef.length-1) n++;	//extra values use the last scale

				if (sb.length()>0) sb.append(" ");
				sb.append(v*fac);
				}
			}

		return sb.toString();
		}

	//read values from "first" to the last one. An optional last "*" or "/" factor is applied
	private long[] parseValuesLong(String[] data, int first)
		{
		int last = data.length-1;
		double fac = 1.0;
		if (data[last].startsWith("*"))
			{
			fac = StringUtil.parseDoubleEE(data[last].substring(1).trim());
			last--;
			}
		else if (data[last].startsWith("/"))
			{
			fac = 1.0/StringUtil.parseDoubleEE(data[last].substring(1).trim());
			last--;
			}
		// With no value tokens, for example "holding 5", last ends below first and the array is
		// empty.
		long[] result = new long[last-first+1];
		for (int i=first; i<=last; i++)
			{
			double adjusted = StringUtil.parseDoubleEE(data[i])*fac;
			// Adding 0.2 away from zero before truncating makes a scaled result like 2.9999999
			// become 3 and not 2; 12.5 still truncates to 12.
			if (adjusted<0) adjusted -= 0.2;
			else adjusted += 0.2;
			result[i-first] = (long)adjusted;
			}
		return result;
		}

	//read values from "first" to the last one. An optional last "*" or "/" factor is applied
	private double[] parseValuesFloat(String[] data, int first)
		{
		// Same token handling as parseValuesLong, but values stay as doubles with no rounding.
		int last = data.length-1;
		double fac = 1.0;
		if (data[last].startsWith("*"))
			{
			fac = StringUtil.parseDoubleEE(data[last].substring(1).trim());
			last--;
			}
		else if (data[last].startsWith("/"))
			{
			fac = 1.0/StringUtil.parseDoubleEE(data[last].substring(1).trim());
			last--;
			}
		double[] result = new double[last-first+1];
		for (int i=first; i<=last; i++)
			{
			result[i-first] = StringUtil.parseDoubleEE(data[i])*fac;
			}
		return result;
		}

	/**
	 * Parses "cmd address [count] [scale tokens...]". Count defaults to 1 and fac defaults to
	 * empty, which means no scaling.
	 */
	private class AskParams
		{
		int address = 0;
		int count = 1;
		String fac = "";

		AskParams(String[] params)
			{
			this.address = StringUtil.parseInt(params[1]);
			if (params.length>=3)
				{
				String s = params[2];
				// A third token starting with "/", "*" or "&" is a scale, not a count. So
				// "holding? 16 /10" reads one register, while "holding? 16 2 /10 *100" reads two,
				// each with its own factor.
				if (s.startsWith("/")||s.startsWith("*")||s.startsWith("&"))
					{
					//no count, only scale factors
					fac = s;
					for (int i=3; i<params.length; i++)
						{
						fac = fac+' '+params[i];
						}
					}
				else
					{
					this.count = StringUtil.parseInt(s);
					if (params.length>=4)
						{
						fac = params[3];
						for (int i=4; i<params.length; i++)
							{
							fac = fac+' '+params[i];
							}
						}
					}
				}
			}
		}


	/**
	 * Translates one user message and reports success. Definitions may rewrite it to a script or
	 * another command. Each ';' part is then run in order, answers are joined with spaces,
	 * optional post-processing lines rewrite the answer, and a non-empty answer is queued in
	 * message. It is synchronized, so messages never interleave on the link.
	 */
	@Override
	public synchronized boolean write(String msg)
		{
		try
			{
			// Returns false without sending anything when the underlying link is closed.
			if (!originalCommInterface.isOpen()) return false;
			StringBuilder sb = new StringBuilder();
			log("vTx:", msg);
			msg = msg.trim();

			int i = msg.indexOf(' ');
			if (i<0) i = msg.length();
			// The first word, lowercased, is the key for the device definition's command mapping.
			String cmd = msg.substring(0, i).toLowerCase();  //command to handle (or scpi command)
			String[] lines = {};
			// A '?' anywhere in the message counts as a query, not only on the command word.
			boolean requestAnswer = msg.indexOf('?')>=0;
			String cmddef = def.getScpiDefine(cmd);
			String params = msg.substring(i).trim();

			if (cmddef!=null)
				{
				// A "#pgm#" definition runs a script and its result is the answer. substring(6)
				// skips the prefix plus one separator character. msg becomes "none", so the
				// command loop does nothing.
				if (cmddef.regionMatches(true, 0, "#pgm#", 0, 5))
					{
					//script, the result is the answer
					msg = "none";   //no normal message
					if (debugOtherComm) debugLog("Script start");
					getPgmScript().addLocalVar("value", Var.createValue(params));
					Var v = getPgmScript().execute(cmddef.substring(6));
					if (v!=null) sb.append(v.asString());
					if (debugOtherComm) debugLog("Script end <"+sb.toString()+">");
					}
				else
					{
					//msg is replaced with defined command
					lines = cmddef.split("[\\n]");
					// In a multi-line definition, the first line is the command to send and the
					// remaining lines post-process the answer after the loop.
					if (lines.length>1)
						{
						cmddef = lines[0];
						}
					//insert parameters and evaluate scripts in brackets
					if (cmddef.contains("(value)"))
						{
						// The literal "(value)" is replaced by the caller's parameters before any
						// other bracketed script is evaluated with "value" bound to them.
						cmddef = cmddef.replace("(value)", params);
						}
					if (cmddef.indexOf('(')>=0)
						{
						getScript().addLocalVar("value", Var.createValue(params));
						cmddef = Support.processScriptInBrackets(getScript(), cmddef);
						}
					msg = cmddef;
					// A query mapped to a definition with no '?' returns false without sending, so
					// no answer is ever expected from it.
					if (requestAnswer&&msg.indexOf('?')<0) return false;
					if (debugOtherComm) debugLog("Tx <"+msg+">");
					}
				}

			String[] ss = msg.split("[;]");
			for (String command: ss)
				{
				// Commands are split on runs of spaces; parts[1] onward are addresses, counts,
				// values and scale tokens.
				String parts[] = command.split("[ ]+");
				cmd = parts[0].toLowerCase();

				// Each part is compared against the built-in command names; an unrecognised name
				// falls through every branch and is ignored.
				if (cmd.equals("*idn?")) { cmdIdn();
					}
				else
				if (cmd.equals("unitid"))
					{
					modbus.setUnitId(StringUtil.parseInt(parts[1]));
					}
				else
				if (cmd.equals("coil"))
					{
					modbus.writeCoil(StringUtil.parseInt(parts[1]), StringUtil.parseInt(parts[2])!=0);
					}
				else
				if (cmd.equals("coil?"))
					{
					// Count defaults to 1 when absent. The answer is the packed bit value, or a
					// negative exception code.
					long v = modbus.readCoilInput(false, StringUtil.parseInt(parts[1]), parts.length<=2?1:StringUtil.parseInt(parts[2]));
					if (sb.length()>0) sb.append(" ");
					sb.append(v);
					}
				else
				if (cmd.equals("dinput?"))
					{
					long v = modbus.readCoilInput(true, StringUtil.parseInt(parts[1]), parts.length<=2?1:StringUtil.parseInt(parts[2]));
					if (sb.length()>0) sb.append(" ");
					sb.append(v);
					}
				else
				if (cmd.equals("address"))
					{
					modbusAddress = StringUtil.parseInt(parts[1]);
					}
				else
				if (cmd.equals("address?"))
					{
					if (sb.length()>0) sb.append(" ");
					sb.append(modbusAddress);
					}
				else
				if (cmd.equals("holding"))
					{
					long values[] = parseValuesLong(parts,2);
					// One value with disableWriteSingle off uses function 6. Several values, or
					// any count with the flag on, use function 16. With no values and the flag
					// off, nothing is sent.
					if (disableWriteSingle || values.length>1)
						modbus.writeHolding(StringUtil.parseInt(parts[1]), values);
					else if (values.length==1)  //compatibility - write single if that is what it is
						modbus.writeHolding(StringUtil.parseInt(parts[1]), values[0]);
					//TODO what should happen for 0 items in list?
					}
				else
				if (cmd.equals("holding?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInput(false, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("holdings?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInputS(false, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("holdingbytes?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInputBytes(false, p.address, p.count)));
					}
				else
				if (cmd.equals("input?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInput(true, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("holdingl") || cmd.equals("holdingsl"))
					{
					// holdingl and holdingsl take the same path; values are rounded as in
					// parseValuesLong and sent as 32-bit register pairs.
					long values[] = parseValuesLong(parts,2);
					modbus.writeHoldingL(StringUtil.parseInt(parts[1]), values);
					}
				else
				if (cmd.equals("holdingl?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInputL(false, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("holdingsl?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValues(modbus.readHoldingInputSL(false, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("holdingf"))
					{
					double values[] = parseValuesFloat(parts,2);
					modbus.writeHoldingF(StringUtil.parseInt(parts[1]), values);
					}
				else
				if (cmd.equals("holdingf?"))
					{
					if (sb.length()>0) sb.append(" ");
					AskParams p = new AskParams(parts);
					sb.append(answerValuesF(modbus.readHoldingInputF(false, p.address, p.count), p.fac));
					}
				else
				if (cmd.equals("none")||cmd.equals("none?"))
					{
					}
				}//for part of command

			//perform scripting of answer
			if (lines.length>1)
				{
				// inputValue holds the original parameters for the duration of the post-processing
				// lines and is removed afterwards.
				getScript().addLocalVar("inputValue", Var.createValue(params));
				for (int j=1; j<lines.length; j++)
					{
					String line = lines[j];
					// ":readmath:" evaluates an expression with "value" bound to the current
					// answer text and replaces the answer with the result.
					if (line.startsWith(":readmath:"))
						{
						line = line.substring(":readmath:".length());
						getScript().addLocalVar("value", Var.createValue(sb.toString()));
						sb.setLength(0);
						sb.append(getScript().expression(line).asString());
						}
					else if (line.startsWith(":setvar:"))
						{
						// ":setvar:" runs a "var" statement, with "value" bound to the answer if
						// there is one, and leaves the answer unchanged.
						if (sb.length()>0) getScript().addLocalVar("value", Var.createValue(sb.toString()));
						line = line.substring(":setvar:".length());
						getScript().execute("var "+line);
						}
					}
				getScript().removeLocalVar("inputValue");
				}
			if (sb.length()>0)
				{
				message.add(sb.toString());
				}
			}//try
		catch (Exception e)
			{
			// Any exception is logged and turns into false. This includes a missing reply, a
			// malformed number, a missing parameter or an unset modbus framing.
			e.printStackTrace(System.out);
			return false;    //problem, so assume issues
			}
		return true;
		} //write(msg)
	}

//------------------------------------------


/**
 * The communication interface. If there are specialties, a new interface must be created and called by getCommInterface
 */
@Override
public CommInterface getCommInterface(CommInterface ci)
	{
	// For the ascii sub-driver, the text interface is kept, with its line ending set. Serial and
	// socket links are switched to their binary data interface. Any other interface type is
	// unsupported and gets null.
	CommInterface cii = null;
	if (def.getItem("#subDriver")!=null&&def.getItem("#subDriver").equalsIgnoreCase("ascii"))
		{
		cii = null;
		}
	else
	if (ci instanceof SerialInterface)
		{
		cii = ((SerialInterface)ci).getDataInterface();
		}
	else
	if (ci instanceof SocketInterface)
		{
		cii = ((SocketInterface)ci).getDataInterface();
		}
	else return null;

	if (cii!=null)
		{
		this.si = (CommDataInterface)cii;
		// "#answerTimeout" sets how long the data interface waits for a packet; a positive reading
		// delay also sets the link timeout.
		this.si.setAnswerTimeout(def.getItemInt("#answerTimeout"));
		if (def.getReadingDelay()>0) cii.setTimeout(def.getReadingDelay());
		ci = this.ci = new TranslatingCommInterface(cii);
		}
	else
		{
		// The "#eol" setting has its escapes decoded; without it, lines end with "\r\n".
		String eol = def.getItem("#eol");
		if (eol!=null)
			ci.setEOL(StringUtil.decodeEscape(eol.trim()));
		else
			ci.setEOL("\r\n");
		if (def.getReadingDelay()>0) ci.setTimeout(def.getReadingDelay());
		ci = this.ci = new TranslatingCommInterface(ci);
		}
	// This must run after si is assigned, because setModbusType sets the packet format on si for
	// every non-ascii type.
	this.ci.setModbusType(def.getItem("#subDriver"));   //can be RTU, TCP, Kunkin, Kunkinx, ascii or null (as RTU)
	disableWriteSingle = def.getItemInt("#disableWriteSingle")!=0;
	delayTime = def.getItemInt("#cmdDelayTime");

	return ci;
	}

/**
 * Our commands are in our commandList unless defined otherwise.
 */
@Override
public List<String> supportedCommands()
	{
	// If the base class lists no commands, the list is built from the definition's command names
	// plus "*idn?". It is sorted and stored in commandList.
	List<String> list = super.supportedCommands();
	if (list==null||list.size()==0)
		{
		list = def.getScpiDefines();
		list.add("*idn?");
		list.sort(null);
		commandList = list;
		}
	return list;
	}


/**
 * No init commands are needed.
 */
@Override
public String finalInit()
	{
	return "";
	}

}
