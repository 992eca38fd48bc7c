/*
 * Declares a byte-level packet channel: callers pick a framing mode with one of the
 * setPacketFormat overloads, then exchange raw byte arrays with the write, read and
 * write-then-read calls.
 */
package dk.talrozo.comm;

public interface CommDataInterface {

	/**
	 * Framing modes accepted by setPacketFormat; the overloads differ only in the header, end
	 * marker and length arguments that a mode may need.
	 */
	static public enum PacketFormat {
		FixedLength, 
		FixedLengthTimeout, 
		HeaderFixedLength, 
		LongHeaderFixedLength, 
		ModbusRTU, 
		ModbusTCP, 
		ModbusKunkin, 
		ATorch, 
		Appa, 
		Length7, 
		Length15, 
		Length31, 
		EndCRLF, 
		HeaderAndEnd,
		FixedLengthEnd};
		
	public void setPacketFormat(PacketFormat pf);
	public void setPacketFormat(PacketFormat pf, int packetLength);
	public void setPacketFormat(PacketFormat pf, byte header, int packetLength);
	public void setPacketFormat(PacketFormat pf, byte header, byte end, int packetLength);
	public void setPacketFormat(PacketFormat pf, byte []header, int packetLength);
	public void setPacketFormat(PacketFormat pf, byte []header, byte []end, int packetLength);
	
	public boolean writeData(byte[] data);
	public void flush();
	public void setAnswerTimeout(int ms);
	public byte[] readData(int timeoutMs);
	public byte[] writeReadData(byte[] data);
	public byte[] writeReadData(byte[] data, int timeoutMs);
	public byte[] readData();	
}
