/*
 * Appends a configurable checksum to a message. The constructor parses a format string into an
 * algorithm, an output encoding, a start offset, a starting register value, a polynomial and a
 * final xor mask, and these fields never change afterwards. addCheck runs the chosen algorithm
 * over the bytes from firstByte to the end, xors the result with xorout and appends it as 1, 2 or
 * 4 raw bytes or hex pairs, high or low byte first. The String overload wraps the text in a
 * ByteBuffer and takes the same path.
 */
package dk.talrozo.devices;

import dk.talrozo.util.ByteBuffer;
import dk.talrozo.util.StringUtil;

/*
 * Format: method;add;firstByte;initValue;poly;xorout
 * A poly prefixed with "!" is bit-reflected to the result width.
 * Fewer than three fields disables the checksum.
 */


public class ChecksumGenerator {

	enum ChecksumMethod {
		none, crc8,crc8r, crc16,crc16r, crc32,crc32r, sum8,sum16, msum8,msum16, xor8
	}

	enum AddMethod {
		none, binhl, binlh, hexhl, hexlh
	}



	private ChecksumMethod checksumMethod = ChecksumMethod.none;
	private AddMethod addMethod = AddMethod.none;
	/**
	 * Index of the first byte fed to the checksum. Earlier bytes are skipped but stay in the
	 * output; an index at or past the end leaves the register at initValue.
	 */
	private int firstByte=0;
	/**
	 * Starting register value for every algorithm, including the plain sums and the xor.
	 */
	private long initValue = 0;
	private long crcPoly = 0;
	private long xorout = 0;


	public ChecksumGenerator(String checkformat) {

		// Runs of ';', ',' or spaces count as one separator, so "crc16;binhl;0" and "crc16, binhl,
		// 0" parse alike. A leading separator gives an empty first field, which matches no method.
		String[] arg = checkformat.split("[;, ]+");
				
		// With fewer than three fields checksumMethod stays none, and both addCheck overloads
		// return their input unchanged.
		if( arg.length <= 2 ){ // not a valid checksum definition
			return;
		}

		// Names match case-insensitively. An unknown checksum name gives none and disables the
		// checksum; an unknown add method still computes the value but appends nothing.
		checksumMethod = findChecksumMethod(arg[0]);
		addMethod = findAddMethod(arg[1]);

		if( arg.length >= 3 ){
			firstByte = (int)StringUtil.parseLong(arg[2]);
		}
		if( arg.length >= 4 ){
			initValue = (int)StringUtil.parseLong(arg[3]);
		}
		if( arg.length >= 5 ){
			String poly = arg[4];
			if( poly.startsWith("!") ){
				// This must run after checksumMethod is set, because resultBytes and maskBytes
				// depend on it. Example for crc16 with "!0x8005": reflect returns 0xFFFFA001,
				// because the arithmetic shift copies the sign bit, and the mask trims it to
				// 0xA001.
				crcPoly = reflect((int)StringUtil.parseLong(poly.substring(1)),resultBytes()*8) & maskBytes();
			}else{
				crcPoly = (int)StringUtil.parseLong(poly);
			}
		}
		if( arg.length >= 6 ){
			xorout = (int)StringUtil.parseLong(arg[5]);
		}
	}
	

	/**
	 * Reverses all 32 bits by swapping single bits, then pairs, nibbles, bytes and halves, and
	 * then shifts right to keep the top reversed bits. With bits 8, 0x07 becomes 0xE0 in the low
	 * byte.
	 */
	int reflect(int x, int bits) {
		x = ((x & 0x55555555) << 1) | ((x & 0xAAAAAAAA) >> 1);
		x = ((x & 0x33333333) << 2) | ((x & 0xCCCCCCCC) >> 2);
		x = ((x & 0x0F0F0F0F) << 4) | ((x & 0xF0F0F0F0) >> 4);
		x = ((x & 0x00FF00FF) << 8) | ((x & 0xFF00FF00) >> 8);
		x = ((x & 0x0000FFFF) << 16) | ((x & 0xFFFF0000) >> 16);
		return x >> (32 - bits);
	}

	private ChecksumMethod findChecksumMethod(String name){
		for( ChecksumMethod cm : ChecksumMethod.values() ){
			if( cm.name().equalsIgnoreCase(name) ) return cm;
		}
		return ChecksumMethod.none;
	}

	private AddMethod findAddMethod(String name){
		for( AddMethod am : AddMethod.values() ){
			if( am.name().equalsIgnoreCase(name) ) return am;
		}
		return AddMethod.none;
	}

	/**
	 * Returns msg itself when disabled; otherwise returns the text of a new buffer with the check
	 * appended.
	 */
	public String addCheck(String msg){
		if( checksumMethod == ChecksumMethod.none ) return msg;

		ByteBuffer bb = new ByteBuffer();
		bb.append(msg);
		addCheck(bb);
		return bb.toString();
	}

	/**
	 * Adds bytes as unsigned values 0..255 in a long, and callers truncate the result. Example:
	 * bytes 0x01, 0x02 with init 0 give 3, so msum8 yields (-3)&0xff = 0xFD, and the data plus the
	 * check byte sum to 0 mod 256.
	 */
	private long funcSum(ByteBuffer data){
		long sum = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			sum += (long)data.unsignedByteAt(i);
		}
		return sum;
	}

	private long funcXor(ByteBuffer data){
		long sum = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			sum = sum ^ (long)data.unsignedByteAt(i);
		}
		return sum;
	}

	/**
	 * MSB-first CRC: each byte is xored into the low 8 bits and bit 7 decides the polynomial xor.
	 * Bits shifted above bit 7 are never tested and are dropped by the final mask.
	 */
	private long crc8(ByteBuffer data){
		long v = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i);
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x80) != 0) {
					v = (v << 1) ^ crcPoly;
				}else {
					v = (v << 1);
				}
			}
		}
		return v & 0xff;
	}
	/**
	 * LSB-first variant: bit 0 is tested and the register shifts right, so the polynomial is
	 * expected in reflected form, as a "!" prefix produces.
	 */
	private long crc8r(ByteBuffer data){
		long v = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i);
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x01) != 0) {
					v = (v >> 1) ^ crcPoly;
				}else {
					v = (v >> 1);
				}
			}
		}
		return v & 0xff;
	}
	/**
	 * Each byte enters the top of the 16-bit register (shift by 8), and bit 15 is tested.
	 */
	private long crc16(ByteBuffer data){
		long v = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i) << 8;
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x8000) != 0) {
					v = (v << 1) ^ crcPoly;
				}else {
					v = (v << 1);
				}
			}
		}
		return v & 0xffff;
	}
	private long crc16r(ByteBuffer data){
		long v = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i);
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x01) != 0) {
					v = (v >> 1) ^ crcPoly;
				}else {
					v = (v >> 1);
				}
			}
		}
		return v & 0xffff;
	}
	/**
	 * Each byte enters bits 24..31, and bit 31 is tested with a long mask.
	 */
	private long crc32(ByteBuffer data){
		long v = initValue;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i) << 24;
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x80000000L) != 0) {
					v = (v << 1) ^ crcPoly;
				}else {
					v = (v << 1);
				}
			}
		}
		return v & 0xffffffffL;
	}
	private long crc32r(ByteBuffer data){
		long v = initValue & 0xffffffffL;
		for( int i=firstByte;i<data.getSize();i++){
			v ^= data.unsignedByteAt(i);
			for( int j = 0 ; j<8 ; j++){
				if ((v & 0x01) != 0) {
					v = (v >> 1) ^ (crcPoly & 0xffffffffL);
				}else {
					v = (v >> 1);
				}
			}
		}
		return v & 0xffffffff;
	}

	/**
	 * Result width in bytes. Only the constructor uses it, for the reflection width; addCheck sets
	 * its own byte count per method, so the two tables must change together.
	 */
	private int resultBytes() {
		switch(checksumMethod){
		case crc16:
		case crc16r:
		case sum16:
		case msum16:
			return 2;
			
		case crc32:
		case crc32r:
			return 4;
			
		case crc8:
		case crc8r:
		case sum8:
		case msum8:
		case xor8:
			return 1;
		case none:
		default:
			return 0;
		}
	}

	private long maskBytes() {
		switch(checksumMethod){
		case crc16:
		case crc16r:
		case sum16:
		case msum16:
			return 0xffff;
		
		case crc32:
		case crc32r:
			return 0xffffffffL;
			
		case crc8:
		case crc8r:
		case sum8:
		case msum8:
		case xor8:
			return 0xff;
		case none:
		default:
			return 0;
		}
	}
	
	
	
	/**
	 * Appends to the buffer passed in and returns that same buffer. Example: a crc16 result of
	 * 0x1A2B with binhl appends 0x1A then 0x2B, binlh appends 0x2B then 0x1A, and hexhl appends
	 * the hex2 text of 0x1A and then of 0x2B.
	 */
	public ByteBuffer addCheck(ByteBuffer data){
		if( checksumMethod == ChecksumMethod.none ) return data;

		long sum = 0;
		int bytes = 0;
		switch(checksumMethod){
		default:
		case none:
			break;

		case crc8:
			sum = crc8(data); bytes = 1; break;
		case crc8r:
			sum = crc8r(data); bytes = 1; break;

		case crc16:
			sum = crc16(data); bytes = 2; break;
		case crc16r:
			sum = crc16r(data); bytes = 2; break;

		case crc32:
			sum = crc32(data); bytes = 4; break;
		case crc32r:
			sum = crc32r(data); bytes = 4; break;

		case msum8:
			sum = (-funcSum(data)) & 0xff; bytes = 1; break;
		case msum16:
			sum = (-funcSum(data)) & 0xffff; bytes = 2; break;

		case sum8:
			sum = funcSum(data) & 0xff; bytes = 1; break;
		case sum16:
			sum = funcSum(data) & 0xffff; bytes = 2; break;

		case xor8:
			sum = funcXor(data) & 0xff; bytes = 1; break;
		}
		
		// xor result
		sum = sum ^ xorout;
		
		if( checksumMethod != ChecksumMethod.none ){
			// apply to data
			switch (addMethod){
			default:
			case none:
				break;
			case binhl:
				// Each (byte) cast keeps only the low 8 bits of the shifted value.
				if( bytes >= 4 )data.append((byte)(sum >> 24));
				if( bytes >= 3 )data.append((byte)(sum >> 16));
				if( bytes >= 2 )data.append((byte)(sum >> 8));
				if( bytes >= 1 )data.append((byte)(sum >> 0));
				
				break;
			case binlh:
				if( bytes >= 1 )data.append((byte)(sum >> 0));
				if( bytes >= 2 )data.append((byte)(sum >> 8));
				if( bytes >= 3 )data.append((byte)(sum >> 16));
				if( bytes >= 4 )data.append((byte)(sum >> 24));
				
				break;
			case hexhl:
				if( bytes >= 4 )data.append(StringUtil.hex2((byte)(sum >> 24)));
				if( bytes >= 3 )data.append(StringUtil.hex2((byte)(sum >> 16)));
				if( bytes >= 2 )data.append(StringUtil.hex2((byte)(sum >> 8)));
				if( bytes >= 1 )data.append(StringUtil.hex2((byte)(sum >> 0)));
				
				break;
			case hexlh:
				if( bytes >= 1 )data.append(StringUtil.hex2((byte)(sum >> 0)));
				if( bytes >= 2 )data.append(StringUtil.hex2((byte)(sum >> 8)));
				if( bytes >= 3 )data.append(StringUtil.hex2((byte)(sum >> 16)));
				if( bytes >= 4 )data.append(StringUtil.hex2((byte)(sum >> 24)));
				
				break;
			}
		}
		return data;
	}
}
