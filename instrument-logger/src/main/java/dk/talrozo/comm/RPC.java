/*
 * Implements a client for ONC RPC calls over one TCP connection. defineCall and addParam set the
 * procedure and XDR-encoded arguments; doCall connects on demand, sends the record-marked request
 * from getData and collects the raw reply into answer; decodeAnswer then turns the result words
 * into answerParams for getAnswer. The calls must run in that order, and each doCall clears the
 * previous answer. portmapGetport chains the whole sequence against the portmapper and closes the
 * socket afterwards. Host and port come from the constructor, and a host:port address overrides
 * the port argument.
 */
package dk.talrozo.comm;

import dk.talrozo.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Simpel RPC klient over TCP
 */
public class RPC {

    /**
     * The socket and its streams are created together by connect and set back to null by close;
     * doCall connects only while socket is null.
     */
    private Socket socket = null;
    private InputStream is = null;
    private OutputStream os = null;
    private String port = "";
    private String host = "";

    private int prog;
    private int vers;
    private int proc;
    /**
     * Argument words in send order, with null meaning none; a string is stored as its length word
     * followed by its packed character words.
     */
    private List<Integer> params = null;

    /**
     * Transaction id of the last request, chosen at random in getData.
     */
    private int xid = 0;
    /**
     * Raw reply bytes from the last doCall, fragment header included.
     */
    private byte[] answer = null;
    private int[] answerParams = null;

    
    /**
     * Returns the port reported for the given program, version and protocol, or 0 if the call
     * fails or the reply is not a reply message; the connection is closed on both paths.
     */
    public int portmapGetport(int prog, int version, int proto, int rpcPort)
    {
        //GETPORT=3; PMAPPROC=NULL,SET,UNSET,GETPORT,DUMP,CALLIT
        defineCall(100000, 2, 3);
        
        addParam(prog); // Program
        addParam(version); // Version
        addParam(proto); // Protokol 6 TCP, 17 UDP 
        addParam(rpcPort); // port
        
        if (doCall(1000))
            if (decodeAnswer())
            {
                close();
                return getAnswer(0);
            }
        close();
        return 0;
    }
    
    /**
     * Definer et RPC kald que definitionen af kaldet
     *
     * @param prog programs id
     * @param vers version
     * @param proc metodens id
     */
    public void defineCall(int prog, int vers, int proc) {
        defineCall(prog, vers, proc, null);
    }

    /**
     * Definer et RPC kald que definitionen af kaldet
     *
     * @param prog programs id
     * @param vers version
     * @param proc metodens id
     * @param params array med parameterliste
     */
    public void defineCall(int prog, int vers, int proc, int[] params) {
        // Clearing params first drops arguments from an earlier call; a null or empty array leaves
        // params null, so later addParam calls start a new list.
        this.params = null;
        this.prog = prog;
        this.vers = vers;
        this.proc = proc;

        if (params != null) {
            if (params.length > 0) {
                this.params = new ArrayList<>();
                for (int v : params) {
                    this.params.add(v);
                }
            }
        }
    }

    /**
     * Læs et int fra svaret med msb først
     */
    private int getIntFromAnswer(int offset) {
        // Each byte is masked with 0xFF so negative byte values do not sign-extend; offset + 3
        // must lie within answer.
        return ((answer[offset] & 0xFF) << 24) + ((answer[offset + 1] & 0xFF) << 16) + ((answer[offset + 2] & 0xFF) << 8) + (answer[offset + 3] & 0xFF);
    }

    /**
     * Hent en parameter fra det dekodede svar
     *
     * @param param index i svarets parametre
     * @return værdien, eller 0 hvis den ikke findes
     */
    public int getAnswer(int param) {
        // An index out of range, or no decoded answer, gives 0, which cannot be told apart from a
        // real 0 result.
        if ((answerParams != null) && (answerParams.length > param)) {
            return answerParams[param];
        }
        return 0;
    }

    /**
     * Dekod svaret
     *
     * @return true, hvis accept
     */
    public boolean decodeAnswer() {
        // The 28 bytes cover the record mark and six reply words (xid, message type, reply status,
        // verifier flavour, verifier length, accept status); results start at offset 28.
        if ((answer == null) || (answer.length < 28)) {
            return false;
        }
        int nbrOfBytes = getIntFromAnswer(0);
        // Bit 31 of the record mark flags the last fragment and is cleared to leave the fragment
        // length.
        nbrOfBytes &= ~0x80000000;
        getIntFromAnswer(4); // xid
        int msg_type = getIntFromAnswer(8);
        if (msg_type != 1) // Ikke reply
        {
            return false;
        }
        if (getIntFromAnswer(12) != 0) // Ikke accepteret
        {
            return false;
        }
        if (getIntFromAnswer(24) != 0) // Ikke success
        {
            return false;
        }
        // The fragment length counts the 24 header bytes after the mark, so the rest divided by 4
        // is the number of result words; for example, mark 0x8000001C gives 28, and (28 - 24) / 4
        // = 1 word at offset 28. The count is then limited to the bytes actually received and kept
        // non-negative.
        nbrOfBytes = (nbrOfBytes - 24) / 4;
        int available = (answer.length - 28) / 4;
        if (nbrOfBytes > available) {
            nbrOfBytes = available;
        }
        if (nbrOfBytes < 0) {
            nbrOfBytes = 0;
        }

        answerParams = new int[nbrOfBytes];
        for (int i = 0; i < nbrOfBytes; i++) {
            answerParams[i] = getIntFromAnswer(28 + i * 4);
        }
        return true;
    }

    /**
     * Indsæt en parameter til serveren
     *
     * @param param
     */
    public void addParam(int param) {
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(param);
    }

    /**
     * Indsæt en parameter til serveren
     *
     * @param s
     */
    public void addParam(String s) {
        // Encoded as an XDR string: a length word, then the characters packed four to a word, most
        // significant first and zero-padded at the end. Only the low 8 bits of each char are sent;
        // for example, "abcde" gives 5, 0x61626364, 0x65000000.
        if (params == null) {
            params = new ArrayList<>();
        }
        params.add(s.length());
        int index = 0;
        for (int i = 0; i < (s.length() + 3) / 4; i++) {
            int v = 0;
            for (int b = 0; b < 4; b++) {
                if (index < s.length()) {
                    v = (v << 8) + (s.charAt(index++) & 0xFF);
                } else {
                    v = v << 8;
                }
            }
            params.add(v);
        }
    }

    /**
     * Waits up to time ms; an interrupt just ends the wait early.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Udfør et rpc kald med evt. angivne parametre. Svaret kan hentes vha. getAnswer
     *
     * @param timeout i ms. Timeout, hvor svaret skal svare
     * @return true, hvis svar inden for timeout.
     */
    public boolean doCall(int timeout) {
        // Clearing both first means getAnswer returns 0 and decodeAnswer returns false if this
        // call fails.
        answerParams = null;
        answer = null;
        if (socket == null) {
            if (!connect()) {
                return false;
            }
        }
        try {
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            os.write(getData());

            ByteBuffer bb = new ByteBuffer();
            // Polls every 10 ms until at least 10 bytes are waiting or the timeout is used up;
            // after that, the first read waits at most the timeout again and then fails.
            while ((timeout > 0) && (is.available() < 10)) {
                sleep(10);
                timeout -= 10;
            }

            // Reads repeat while more bytes are available after a 5 ms pause, so the reply ends
            // when the stream goes quiet, not at the length given in the record mark.
            do {
                byte b[] = new byte[1000];
                int nbrOfBytes = is.read(b);
                // End of stream: the server closed the connection unanswered, so the call fails
                // and the next one connects again.
                if (nbrOfBytes < 0) {
                    close();
                    return false;
                }
                bb.append(b, 0, nbrOfBytes);
                sleep(5);
            } while (is.available() > 0);
            answer = bb.getAsArray();
            // true only means something was received; decodeAnswer checks the content.
            return true;
        } catch (IOException ex) {
            ex.printStackTrace(System.out);
            close();
        }
        return false;
    }

    

    /**
     * Builds a call message with AUTH_NULL credential and verifier, then prepends the record mark
     * with bit 31 set to mark a single last fragment. Example: with no arguments the body is ten
     * words, 40 bytes, giving mark 0x80000028.
     */
    byte[] getData() {
        ByteBuffer bb = new ByteBuffer();
        // Math.random() is below 1, so xid lies between 0 and Integer.MAX_VALUE - 1.
        xid = (int) (Math.random() * Integer.MAX_VALUE);
        bb.appendMsbFirst(xid);
        bb.appendMsbFirst(0); // call
        bb.appendMsbFirst(2); // RPC version
        bb.appendMsbFirst(prog); // rpc prog
        bb.appendMsbFirst(vers); // rpc version
        bb.appendMsbFirst(proc); // rpc proc
        bb.appendMsbFirst(0);// cred AUTH NULL
        bb.appendMsbFirst(0);// cred
        bb.appendMsbFirst(0);// verifier AUTH NULL
        bb.appendMsbFirst(0);// verifier
        if (params != null) {
            for (int v : params) {
                bb.appendMsbFirst(v);
            }
        }

        bb.insertMsbFirst(0, 0x80000000 + bb.getSize()); // fragment header
        return bb.getAsArray();
    }

    /**
     * Luk forbindelse til RPC serveren
     */
    synchronized
            public void close() {
        // Each part is closed on its own and set to null, so a failed close does not stop the rest
        // and the next doCall reconnects.
        if (os != null) {
            try {
                os.close();
            } catch (IOException ex) {
            }
            os = null;
        }
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
            }
            is = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }
    }

    /**
     * Opret et RPC interface til en station Stationen kan angives med eller uden en port
     *
     * @param address
     * @param port
     */
    public RPC(String address, int port) {
        // A port given in address as host:port overrides this one.
        this.port = "" + port;
        parseAddress(address);
    }

    /**
     * Opret et RPC interface til en station Stationen med port
     *
     * @param address
     */
    public RPC(String address) {
        // Without a port in address the port stays empty, and connect then fails.
        parseAddress(address);
    }

    /**
     * Opret et RPC interface til en station Stationen kan angives med eller uden en port Der kan angives en port som
     * standard ftp, ssh, telnet, smtp, http.
     *
     * @param address
     * @param port
     */
    public RPC(String address, String port) {
        this.port = port;
        parseAddress(address);
    }

    private void parseAddress(String address) {
        int i = address.indexOf(':');
        // i > 0 means a leading colon is not taken as a separator; everything after the first
        // colon becomes the port, and the host is trimmed but the port text is not.
        if (i > 0) {
            port = address.substring(i + 1);
            address = address.substring(0, i);
        }
        host = address.trim();
    }
    
    /**
     * Forbind til serveren
     *
     * @return true, hvis forbindelsen er oprettet.
     */
    synchronized
            public boolean connect() {
        // Service names map to their well-known ports, and any other text is parsed as a decimal
        // number; a failed parse returns false. Connecting waits at most 500 ms.
        int portNbr = 80;
        if (port.equals("ftp")) {
            portNbr = 21;
        } else if (port.equals("ssh")) {
            portNbr = 22;
        } else if (port.equals("telnet")) {
            portNbr = 23;
        } else if (port.equals("smtp")) {
            portNbr = 25;
        } else if (port.equals("http")) {
            portNbr = 80;
        } else if (port.equals("telnet")) {
            portNbr = 23;
        } else {
            try {
                portNbr = Integer.valueOf(port);
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, portNbr), 500);
            is = socket.getInputStream();
            os = socket.getOutputStream();
            return true;
        } catch (Exception ex) {
            close();
            return false;
        }
    }

    /**
     * Er forbindelsen åben?
     *
     * @return true hvis forbindelsen er oprettet.
     */
    synchronized
            public boolean isOpen() {
        if ((socket == null) || socket.isClosed() || !socket.isConnected() || socket.isOutputShutdown() || socket.
                isInputShutdown()) {
            return false;
        }
        return true;
    }

    /**
     * Gør den opkoblet IP til en 32 bit værdi
     *
     * @return IP som tal, eller -1 hvis ikke forbundet
     */
    long getSocketIp() {
        if (!isOpen()) {
            return -1;
        }

        byte b[] = socket.getInetAddress().getAddress();
        long num = 0;
        for (int i = 0; i < b.length; i++) {
            num = num * 256 + (b[i] & 0xFF);
        }
        return num;
    }

}
