/*
 * Builds ONC RPC call messages over TCP and decodes the replies into 32-bit words. Callers follow
 * this order: defineCall, then addParam for each argument, then doCall to send and collect bytes,
 * then decodeAnswer, then getAnswer to read results. The socket opens on the first doCall and
 * stays open until close(), so one RPC object is one connection. Each call replaces the previous
 * answer, so results must be read before the next call.
 */
package dk.talrozo.net;

import dk.talrozo.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**Class to handle Remote Procedure Call */
public class RPC {
	private Socket      socket = null;
	private InputStream is     = null;
	private OutputStream os    = null;

	private String port = "";
	private String host = "";

	private int prog;
	private int vers;
	private int proc;
	private List<Integer> params = null;

	/**
	 * Set to a fresh random value for each message in getData.
	 */
	private int xid = 0;

	private byte []   answer          = null;
	private int []    answerParams    = null;

	/**
	 * Connect to the port mapper to get the RPC port for the
	 * prog/vers/prot and port. Repeated call to getport
	 * will connect and disconnect every time.
	 * @param prog Program ID
	 * @param vers Version
	 * @param protocol Protocol
	 * @param port Port
	 * @return RPC port, 0 if failed
	 */
	public int portmapGetport(int prog, int vers, int protocol, int port) {
		// Portmapper program 100000, version 2, procedure 3 (GETPORT). The socket is closed
		// afterwards whether or not the call succeeds, so each lookup opens a new connection.
		defineCall(100000, 2, 3);
		addParam(prog);
		addParam(vers);
		addParam(protocol);
		addParam(port);
		if( doCall(1000) && decodeAnswer() && answerParams.length>0 ) {
			close();
			return answerParams[0];
		}
		close();
		return 0;
	}

	/**
	 * 
	 * @param prog Program ID
	 * @param vers Version
	 * @param proc Procedure
	 * @param params Parameter List as 32 bit numbers 
	 */
	public void defineCall(int prog, int vers, int proc, int [] params) {
		// Prepare all as ints
		this.params = null;

		this.prog = prog;
		this.vers = vers;
		this.proc = proc;
		if( params==null || params.length<=0 ) 
			return;
		this.params = new ArrayList<Integer>();
		for( int i:params ) {
			this.params.add(i);
		}
	}

	public void defineCall(int prog, int vers, int proc) {
		defineCall(prog, vers, proc, null);
	}

	private int getIntFromAnswer(int offset) {
		// Reads four answer bytes as one big-endian 32-bit integer.
		return  ((answer[offset+0]&0xFF)<<24) +
				((answer[offset+1]&0xFF)<<16) +
				((answer[offset+2]&0xFF)<< 8) +
				((answer[offset+3]&0xFF)    );

	}
	public int getAnswer( int index ) {
		// Out-of-range indexes and a missing answer return 0 instead of throwing, so callers
		// cannot tell a missing word from a real zero.
		return (answerParams==null || answerParams.length<=index) ? 0 : answerParams[index]; 
	}

	public boolean decodeAnswer() {         		
		// 28 bytes is the record mark plus six header words, the smallest reply that has a body.
		if( answer==null || answer.length<28 ) return false;
		int size      = getIntFromAnswer( 0)&0x7FFFFFFF;
		int doAnswer  = getIntFromAnswer( 4);
		int ans       = getIntFromAnswer( 8);
		// Word 2 is the message type, and only a reply (1) is decoded.
		if( ans!=1 ) return false;
		int info1     = getIntFromAnswer((12));
		int infoError = getIntFromAnswer( (24));
		// Only an accepted reply (0) with a successful status (0) carries results.
		if( info1!=0 || infoError!=0 ) return false;
		// The record length counts the six header words after the mark, so the rest is the result.
		// Example: length 40 gives (40−24)/4 = 4 words, read from byte 28 on, and this is clamped
		// to what actually arrived.
		int params = (size-(6*4))/4;
		params = Math.max(0, Math.min(params, (answer.length-(7*4))/4));
		answerParams = new int[params];
		for( int i=0; i<params; i++)
			answerParams[i] = getIntFromAnswer(4*(7+i));		
		return true;
	}	
	public void addParam( int i ) {
		if( params==null )
			params = new ArrayList<Integer>();
		params.add(i);
	}
	/** Adds the length followed by the characters packed four per 32 bit word */
	public void addParam( String s ) {
		if( params==null )
			params = new ArrayList<Integer>();
		params.add( s.length() );
		// XDR string: the length word, then the characters packed big-endian four per word, with
		// the last word zero-padded. Example: "inst0" gives 5, then 'i','n','s','t', then '0'
		// followed by three zero bytes. Each character is truncated to its low 8 bits.
		for( int i=0, spos = 0; i<(s.length()+3)/4; i++ ) {
			int v = 0;
			for( int j=0; j<4; j++ )
				if( spos<s.length() )
					v = v<<8 | (s.charAt(spos++)&255);
				else
					v = v<<8;
			params.add(v);
		}
	}
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
	public boolean doCall(int timeout) {
		answerParams    = null;
		answer          = null;
		// Connects lazily on the first call and reuses the open socket after that.
		if( socket==null && !connect() )
			return false;
		try {
			if( timeout>0 ) socket.setSoTimeout(timeout);
			os.write( getData() );
			ByteBuffer bb = new ByteBuffer();
			// Polls in 10 ms steps until at least 10 bytes are waiting or the timeout runs out.
			while( timeout>0 && is.available()<10 ) { timeout -= 10;sleep(10); }
			// Keeps reading while more bytes are available, with a 5 ms pause between reads to let
			// the rest of the reply arrive.
			do {
				byte [] buffer = new byte[1000];
				int n = is.read(buffer);
				// End of stream: the server closed the connection unanswered, so the call fails
				// and the next one connects again.
				if( n<0 ) {
					close();
					return false;
				}
				bb.append(buffer, 0,n );
				sleep(5);
			} while( is.available()>0 );
			answer = bb.getAsArray();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			close();
		}			
		return false;
	}
	byte [] getData() {
		ByteBuffer bb = new ByteBuffer();
		xid = (int) (Math.random()*0x7FFFFFFF);
		bb.appendMsbFirst( xid ); // XID   
		bb.appendMsbFirst( 0  ); // Message type: call
		bb.appendMsbFirst( 2  ); // RPC version
		bb.appendMsbFirst( prog );
		bb.appendMsbFirst( vers );
		bb.appendMsbFirst( proc );
		// Zero flavor and zero length, for both credentials and verifier.
		bb.appendMsbFirst( 0 ); // Credentials flavor
		bb.appendMsbFirst( 0 ); // Credentials length
		bb.appendMsbFirst( 0 ); // Verifier flavor
		bb.appendMsbFirst( 0 ); // Verifier length
		if( params != null ) {
			for( int i:params ) {
				bb.appendMsbFirst( i );
			}
		}
		// Record mark: last fragment flag plus length
		bb.insertMsbFirst(0, (int) (0x80000000L + bb.getSize()) );
		return bb.getAsArray();
	}

	public synchronized void close() {
		if( os!=null ) {
			try {
				os.close();
			} catch (IOException e) { }
			os = null;
		}
		if( is!=null ) {
			try {
				is.close();
			} catch (IOException e) { }
			is = null;
		}
		if( socket!=null ) {
			try {
				socket.close();
			} catch (IOException e) { }
			socket = null;
		}
	}

	public RPC( String address, int defPort ) {
		port = ""+defPort;
		parseAddress(address);
	}
	public RPC( String address ) {
		parseAddress(address);
	}
	public RPC(String address, String defPort) {
		port = defPort;
		parseAddress(address);		
	}
	private void parseAddress( String address ) {
		// An address of the form "host:port" overrides the default port. A colon at index 0 is not
		// treated as a separator.
		int i = address.indexOf(':');
		if( i>0 ) {
			port = address.substring(i+1);
			address = address.substring(0, i);
		}
		host = address.trim();
	}
	public synchronized boolean connect() {
		int portnum = 80;
		// A few service names map to their standard ports, and anything else is parsed as a
		// decimal port number.
		if( port.equals("ftp") )
			portnum = 21;
		else if( port.equals("ssh") )
			portnum = 22;
		else if( port.equals("telnet") )
			portnum = 23;
		else if( port.equals("smtp") )
			portnum = 25;
		else if( port.equals("http") )
			portnum = 80;
		else if( port.equals("telnet") )
			portnum = 23;
		else {
			try {
				portnum = Integer.valueOf(port);
			} catch( NumberFormatException e ) {
				return false;
			}
		}
		try {
			socket = new Socket(host, portnum);
			is = socket.getInputStream();
			os = socket.getOutputStream();
		} catch( Exception e ) {
			return false;
		}
		return true;
	}
	public synchronized boolean isOpen() {
		if( socket==null ) return false;
		if( socket.isClosed() ) return false;
		if( !socket.isConnected() ) return false;
		if( socket.isOutputShutdown() ) return false;
		if( socket.isInputShutdown() ) return false;

		return true;
	}
}
