/*
 * Talks to a VXI-11 instrument over ONC RPC. connect() asks the portmapper for the instrument's
 * port and opens a link. The later write, read and clear calls all reuse that link id and one RPC
 * connection. Calls must run in this order: connect first, then device calls, then close. The
 * public methods are synchronized on the instance, so their calls on the shared RPC object do not
 * interleave; deviceWriteRead holds the lock across its write, answer check and read.
 */
package dk.talrozo.net;

/** Pretty basic implementation of LXI Interface
 * No automatic determination of VXI core API implemented. 
 * Only simple commands can be send using DeviceWriteRead
 */
public class LXI {
	/**
	 * Program number passed to the portmapper and to every device call. The other constants are
	 * procedure numbers within that program.
	 */
	static final int VXI_11_Core           = 0x607AF;
	static final int VXI_11_CreateLink     = 10;
	static final int VXI_11_DeviceClear    = 15;
	static final int VXI_11_DeviceWrite    = 11;
	static final int VXI_11_DeviceRead     = 12;

	static final int VXI_11_DestroyLink    = 23;

	private String address = null;
	private RPC rpc = null;
	private RPC lxirpc = null;
	/**
	 * Zero means no link is open. close() checks this before destroying the link.
	 */
	private int linkId = 0;

	public LXI( String address ) {
		this.address = address;
		// Port 111 is the default, but an address of the form "host:port" overrides it when it is
		// parsed.
		rpc = new RPC(address, "111");
	}

	/** Connect to port 111 (RPC Portmap) to get LXI port and create an instance */
	public synchronized boolean connect() {
		// Protocol 6 is TCP. Port 0 is returned on failure, and in that case the connect step of
		// the next call fails.
		int port = rpc.portmapGetport(VXI_11_Core, 1, 6, 0);
		lxirpc = new RPC(address, port);
		lxirpc.defineCall(VXI_11_Core,1,VXI_11_CreateLink);
		// Client id is just the value of the CreateLink procedure constant.
		int clientId = VXI_11_CreateLink;
		lxirpc.addParam(clientId   );   // Create Link Parameter 1
		lxirpc.addParam(0          );   // Create Link Parameter 2
		lxirpc.addParam(0          );   // Create Link Parameter 3
		lxirpc.addParam("inst0"    );   // Create Link Parameter 4 inst0 is wildcard for first instrument.

		// Try to do call by testing return value 
		if( !lxirpc.doCall(1000) )          
			return false;
		if( !lxirpc.decodeAnswer() )       
			return false;
		// Answer word 1 of the reply becomes the link id used by every later device call.
		linkId  = lxirpc.getAnswer(1);
		int err = lxirpc.getAnswer(2);
		int abort = lxirpc.getAnswer(3);
		if( lxirpc.getAnswer(0)!=0 ) {
			linkId = 0;
			return false;
		}
		return true;
	}

	/** Write a String to instrument, remember to add ; between multiple commands */
	public synchronized boolean deviceWrite( String cmd ) {
		lxirpc.defineCall(VXI_11_Core,1,VXI_11_DeviceWrite);
		lxirpc.addParam(linkId);
		// Parameters follow the link id: I/O timeout 3000, lock timeout 0, flag 8, then the data
		// as a length-prefixed string.
		lxirpc.addParam(3000);
		lxirpc.addParam(0);
		// Flags: 8 = END
		lxirpc.addParam(8);  
		// A carriage return is appended to every command, so callers pass the command without a
		// terminator.
		lxirpc.addParam(cmd+"\r");
		if( !lxirpc.doCall(2000) || !lxirpc.decodeAnswer() )	        	
			return false;  
		return true;		
	}

	/** Send a DeviceClear */
	public synchronized boolean deviceClear() {
		lxirpc.defineCall(VXI_11_Core,1,VXI_11_DeviceClear);
		lxirpc.addParam(linkId);
		lxirpc.addParam(0);
		lxirpc.addParam(0);
		lxirpc.addParam(2000);
		if( !lxirpc.doCall(1000) || !lxirpc.decodeAnswer() )		                
			return false;         
		return true;
	}

	private static final int RX_TIMEOUT = 2000;

	/** Read a string from instrument */
	public synchronized String deviceRead() {
		lxirpc.defineCall(VXI_11_Core,1,VXI_11_DeviceRead);
		lxirpc.addParam(linkId);
		int requestSize = 1000;
		lxirpc.addParam(requestSize); // requestSize
		lxirpc.addParam(3000);       // timeout
		lxirpc.addParam(RX_TIMEOUT); // lock timeout
		lxirpc.addParam(128);        // flags: termChar set
		lxirpc.addParam('\n');       // termChar (LF)

		if( !lxirpc.doCall(3000) || !lxirpc.decodeAnswer() ) 
			return null;
		// The byte count from answer word 2 is clamped to the range 0 to requestSize, so a bad
		// count cannot make the loop read beyond the request.
		int size  = Math.max(0, Math.min(lxirpc.getAnswer(2), requestSize));
		StringBuilder sb = new StringBuilder();
		// Data bytes are packed four per answer word, most significant first
		for( int i=0; i<size;i++ ) {
			// Example: for the bytes "ABCDE", word 3 holds 'A','B','C','D' from the high byte
			// down, and word 4 holds 'E' in its top byte.
			int c = lxirpc.getAnswer(3+(i/4));
			switch( i%4 ) {
			case 0: sb.append((char)((c>>24)&255)); break;
			case 1: sb.append((char)((c>>16)&255)); break;
			case 2: sb.append((char)((c>> 8)&255)); break;
			case 3: sb.append((char)((c    )&255)); break;
			}	
		}
		return sb.toString();
	}

	/** Write a command and read the answer. */
	public synchronized String deviceWriteRead(String cmd) {
		if( !deviceWrite(cmd) )
			System.out.println("Failed to write "+cmd+" to lxi");
		// Answer word 1 of the write reply decides whether a read follows. If the write failed, no
		// answer is decoded, this returns 0, and the method returns null.
		int a = lxirpc.getAnswer(1);
		switch( a ) {
		case  6: break;
		case  7: break;
		case 11: break;
		default: return null;
		}        
		return deviceRead();
	}

	public synchronized boolean destroyLink() {
		lxirpc.defineCall(VXI_11_Core,1,VXI_11_DestroyLink);
		lxirpc.addParam(linkId);  
		// Cleared before the call, so close() never tries to destroy the same link again, even if
		// this call fails.
		linkId = 0;
		if( !lxirpc.doCall(1000) || !lxirpc.decodeAnswer() )
			return false;
		return true;
	}

	public synchronized void close() {
		if( linkId!=0 )
			destroyLink();	
		if( lxirpc!=null ) {
			lxirpc.close();
			lxirpc = null;
		}
		if( rpc !=null ) {
			rpc.close();
			rpc = null;
		}
	}


	/** Example usage */
	static public void main( String [] args ) {
		// Connects, clears the device, sends setup commands, then prints the reply to a
		// measurement query.
		LXI lxi = new LXI( "10.0.0.62" );
		lxi.connect();
		lxi.deviceClear();
		System.out.println("idn="   +lxi.deviceWriteRead("*cls;*idn?" ));
		System.out.println("volt="  +lxi.deviceWriteRead(":volt 10;"));
		System.out.println("curr="  +lxi.deviceWriteRead(":curr 1.5;"));
		System.out.println("output="+lxi.deviceWriteRead(":output:state 1;"));
		// Needed to get readings back
		System.out.println("trig1="+lxi.deviceWriteRead(":arm:sour imm;:arm:count 1;"));			
		System.out.println("trig2="+lxi.deviceWriteRead(":trig:sour imm;:trig:count 1;:trig:samp:count 1"));			

		System.out.println("Read="+lxi.deviceWriteRead(":read?"));			

		lxi.close();
	}

}
