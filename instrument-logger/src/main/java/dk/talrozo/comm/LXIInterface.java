/*
 * Talks to an instrument over VXI-11, the ONC RPC protocol used by LXI devices. open asks the
 * portmapper on port 111 for the core channel port, creates a link and keeps its id; write and the
 * read methods then issue device_write and device_read calls on that link. Received bytes are
 * unpacked from 32-bit answer words into the buffer bb, which readBin(count, timeout) also uses to
 * keep surplus bytes between calls. close destroys the link and both RPC connections.
 */
package dk.talrozo.comm;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.util.ByteBuffer;

public class LXIInterface extends CommInterface  {
	/**
	 * VXI-11 core program number and the procedure numbers passed to defineCall.
	 */
	final static int VXI_11_Core =395183;
	final static int VXI_11_CreateLink =10;
	final static int VXI_11_DeviceClear =15;
	final static int VXI_11_DeviceWrite =11;
	final static int VXI_11_DeviceRead =12;
	final static int VXI_11_DestroyLink = 23;

	private String address = null;
	private RPC rpc = null;
	private RPC lxirpc = null;
	private int linkId = 0;
	/**
	 * Received bytes; open and write clear it, and readBin(count, timeout) keeps whatever it did
	 * not return.
	 */
	private ByteBuffer bb = new ByteBuffer();
	private int scpiPort = 0;

	public LXIInterface(String address) {
		this.address = address;
		rpc = new RPC(address, "111");
	}

	@Override
	public ManageDeviceDefinitions.PortType getPortType() {
		return ManageDeviceDefinitions.PortType.LXI;
	}
	
	public void setPort(int scpiPort) {
		this.scpiPort = scpiPort;
	}
	
	/**
	 * Closes this link first, so this object needs open again before any further text exchange.
	 */
	public LXIPacketInterface getDataInterface() { 
		close(); 		
		return new LXIPacketInterface(address);
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public synchronized void open() {
		if (rpc == null)
			rpc = new RPC(address, "111");
		// Asks the portmapper for program VXI_11_Core version 1 over protocol 6, which is TCP.
		int port = rpc.portmapGetport(VXI_11_Core, 1, 6, scpiPort);

		lxirpc = new RPC(address, port);

		// int VXI_11_CreateLink(int clientId, bool lockDevice, u_long lockTimeout, string device=”inst0”)
		// A GPIB address set through setPort (LXIInterfaceMulti, a LAN/GPIB gateway) links "gpib0,address".
		lxirpc.defineCall(VXI_11_Core, 1, VXI_11_CreateLink);
		int clientId=10;
		lxirpc.addParam(clientId);
		lxirpc.addParam(0);
		lxirpc.addParam(0);
		lxirpc.addParam(scpiPort > 0 ? "gpib0," + scpiPort : "inst0");
		if (!lxirpc.doCall(1000))
			return;
		if (!lxirpc.decodeAnswer())
			return;
		// A nonzero first answer is an error code; otherwise answer 1 is the link id and the next
		// two fields are read but not used.
		if (lxirpc.getAnswer(0) != 0) {
			lxirpc.close();
			return;
		}
		linkId = lxirpc.getAnswer(1);
		lxirpc.getAnswer(2);
		lxirpc.getAnswer(3);
		bb.clear();
	}

	@Override
	public synchronized boolean write(String cmd) {
		bb.clear();
		log("TX", cmd);
		// int VXI_11_DeviceWrite(int linkId, u_long timeOut, u_long lockTimeout, int flags, string data);
		lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DeviceWrite);
		lxirpc.addParam(linkId);
		lxirpc.addParam(3000);
		lxirpc.addParam(0);
		// Flag 8 marks the end of the message, and eol is appended so the instrument receives a
		// terminated command; 3000 is the I/O timeout in ms.
		lxirpc.addParam(8);
		lxirpc.addParam(cmd + eol);
		if (!lxirpc.doCall(2000))
			return false;
		if (!lxirpc.decodeAnswer())
			return false;
		return true;
	}

	public synchronized boolean deviceClear()  {
		lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DeviceClear);
		lxirpc.addParam(linkId);
		lxirpc.addParam(0);
		lxirpc.addParam(0);
		lxirpc.addParam(2000);
		if (!lxirpc.doCall(1000))
			return false;
		if (!lxirpc.decodeAnswer())
			return false;
		return true;
	}

	/*
	 * Read until the end flag is set or after 4 empty answers
	 */
	protected synchronized byte  [] readBin(int timeout)   {
		bb.clear();
		int count=0;
		while (true) {
			lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DeviceRead);
			lxirpc.addParam(linkId);
			lxirpc.addParam(1000);
			lxirpc.addParam(3000);
			lxirpc.addParam(2000);
			// Flag 128 enables the termination character given next, 10 (newline), so a read also
			// ends at a line end; 1000 is the requested byte count.
			lxirpc.addParam(128);
			lxirpc.addParam(10);
			if (!lxirpc.doCall(3000)) return null;
			if (!lxirpc.decodeAnswer()) 	return null;

			// Answer 2 is the data length and the bytes follow packed four per word, high byte
			// first; with size 5 they come from all of word 3 and the top byte of word 4.
			int size = lxirpc.getAnswer(2);
			if (size==0) count++;
			for(int i=0; i<size; i++) {
				int c = lxirpc.getAnswer(3+i/4);
				switch(i%4) {
				case 0: bb.append((byte) ((c>>24)&0xff));break;
				case 1: bb.append((byte) ((c>>16)&0xff));break;
				case 2: bb.append((byte) ((c>>8)&0xff));break;
				case 3: bb.append((byte) (c&0xff));break;
				}
			} // end data cycle

			// Bit 4 of answer 1 is the END reason; four empty answers in total also stop the loop.
			int flags = lxirpc.getAnswer(1);
			//Terminal read or 4 empty read
			if ((flags&4)!=0 || count>=4) {
				return bb.getAsArray();
			}
		}
	}

	@Override
	public synchronized byte  [] readBin(int count, int timeout)   {
		// Served from the buffer when enough bytes are left; asking for 2 with 10 buffered returns
		// the first 2 and keeps 8.
		if (!(bb.getSize()<count)) {
			byte b[] = bb.getAsArray(0,count);
			bb.delete(0,count);
			return b;
		}
		int errcount=0;
		while (true) {
			lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DeviceRead);
			lxirpc.addParam(linkId);
			lxirpc.addParam(1000);
			lxirpc.addParam(3000);
			lxirpc.addParam(2000);
			lxirpc.addParam(128);
			lxirpc.addParam(10);
			if (!lxirpc.doCall(3000)) return null;
			if (!lxirpc.decodeAnswer()) 	return null;

			int size = lxirpc.getAnswer(2);
			if (size==0) errcount++;
			for(int i=0; i<size; i++) {
				int c = lxirpc.getAnswer(3+i/4);
				switch(i%4) {
				case 0: bb.append((byte) ((c>>24)&0xff));break;
				case 1: bb.append((byte) ((c>>16)&0xff));break;
				case 2: bb.append((byte) ((c>>8)&0xff));break;
				case 3: bb.append((byte) (c&0xff));break;
				}
			} // end data cycle

			int flags = lxirpc.getAnswer(1);
			//Terminal read or 4 empty read
			if ((flags&4)!=0 || errcount>=4) {
				// Bytes past count stay in bb for the next call.
				byte b[] = bb.getAsArray(0,count);
				bb.delete(0,count);
				return b;
			}
		}
	}

	@Override
	public synchronized String read(int timeout)   {	
		byte []bb = readBin(timeout);
		if (bb == null)
			return null;
		String answer = new String(bb,charset);
		log("Rx",answer);
		return answer;
	}

	
	/**
	 * Same read loop as readBin(int), but each byte becomes a char directly, so the charset
	 * setting is not applied.
	 */
	public synchronized String readxx(int timeout)   {
		bb.clear();
		StringBuilder sb = new StringBuilder();
		int count=0;
		while (true) {
			lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DeviceRead);
			lxirpc.addParam(linkId);
			lxirpc.addParam(1000);
			lxirpc.addParam(3000);
			lxirpc.addParam(2000);
			lxirpc.addParam(128);
			lxirpc.addParam(10);
			if (!lxirpc.doCall(3000)) return null;
			if (!lxirpc.decodeAnswer()) 	return null;

			int size = lxirpc.getAnswer(2);
			if (size==0) count++;
			for(int i=0; i<size; i++) {
				int c = lxirpc.getAnswer(3+i/4);
				switch(i%4) {
				case 0: sb.append((char) ((c>>24)&0xff));break;
				case 1: sb.append((char) ((c>>16)&0xff));break;
				case 2: sb.append((char) ((c>>8)&0xff));break;
				case 3: sb.append((char) (c&0xff));break;
				}
			} // end data cycle

			int flags = lxirpc.getAnswer(1);
			//Terminal read or 4 empty read
			if ((flags&4)!=0 || count>=4) {
				String answer = sb.toString();
				log("Rx",answer);
				return answer;
			}
		}
	}

	@Override
	public synchronized String writeRead(String cmd) {
		bb.clear();
		if (!write(cmd)) {
			log("Failed to write "+cmd+" to lxi");
			return null;
		} 
		int a = lxirpc.getAnswer(1);
		// Answer 1 of the write reply must be one of these values, otherwise null is returned
		// without reading.
		if (a==6 || a==7 || a==11 || a==9 || a==5) {
			
		}else return null;
		return read();
	}

	public synchronized boolean destroyLink() {
		lxirpc.defineCall(VXI_11_Core, 1, VXI_11_DestroyLink);
		lxirpc.addParam(linkId);
		// The id is cleared before the call, so a failed destroy is not retried by close.
		linkId=0;
		if (!lxirpc.doCall(1000)) return false;
		if (!lxirpc.decodeAnswer()) 	return false;
		return true;
	}

	@Override
	public synchronized void close()   {
		try {
			if (linkId!=0) 	destroyLink();
			if (lxirpc!=null) {
				lxirpc.close();					
				lxirpc=null;
			}		
			if (rpc!=null) {
				rpc.close();
				rpc=null;
			}		

		} catch (Exception e) {
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public synchronized boolean isData() {
		return false;
	}

	@Override
	public String getName() {
		return address;
	}

	@Override
	public String read() {
		return read(1000);
	}

	@Override
	public boolean isOpen() {
		if (lxirpc!=null)
			if(lxirpc.isOpen())
				return true;
		return false;
	}

	@Override
	public int getSerialId() {
		if (!isOpen()) return -1;
		// The id is the socket IP modulo 100, or -1 when no link connection is open.
		return (int)(lxirpc.getSocketIp()%100L);
	}

	/*
	 * Test routines
	 */
	public static void main1(String [] args) {

		LXIInterface lxi = new LXIInterface("10.0.0.75");
		lxi.open();
		lxi.deviceClear();
		System.out.println("volt="+lxi.writeRead(":volt 10;"));
		System.out.println("curr="+lxi.writeRead(":curr 1.5;"));
		System.out.println("output="+lxi.writeRead(":output:state 1;"));
		System.out.println("trig1="+lxi.writeRead(":arm:sour imm;:arm:count 1;"));
		System.out.println("trig2="+lxi.writeRead(":trig:sour imm;:trig:count 1;:trig:samp:count 1"));
		System.out.println("Read="+lxi.writeRead(":read?"));
		lxi.close();
	}


}
