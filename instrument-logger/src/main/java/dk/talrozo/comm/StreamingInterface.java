/*
 * Serves a device that sends a continuous stream of text lines. open starts a background thread
 * that keeps reading lines from the wrapped interface while it is open, and records the newest
 * line and the time between lines. write never sends anything; it answers a few queries locally
 * into outputMessage, which read hands out once.
 */
package dk.talrozo.comm;

public class StreamingInterface extends LayerInterface {
	private String lastMessage = "0";
	private long lastTime = 0;
	private long rate = 0;

	public String outputMessage = null;
	public String idnResponse = "???";

	public StreamingInterface(CommInterface ci) {
		super(ci);
	}

	@Override
	public void open() {
		super.open();
		Runnable r = new Runnable() {
			public void run() {
				while (originalCommInterface.isOpen())
					readFromSerialPort();
			}
		};
		Thread t = new Thread(r);
		t.setPriority(8);
		t.start();
	}

	protected synchronized void setMessage(String msg) {
		lastMessage = msg;
		long t = System.currentTimeMillis();
		rate = t - lastTime;
		lastTime = t;
	}

	protected void readFromSerialPort() {
		try {
			String data;
			// Debug logging on the wrapped interface is switched off on every pass, so streamed
			// lines are not logged.
			originalCommInterface.debugLog = false;
			data = originalCommInterface.read(300);
			if (data != null)
				setMessage(data);
		} catch (Exception e) {
		}
	}

	protected boolean stdCommands(String msg) {
		if (msg.equalsIgnoreCase("*idn?")) {
			outputMessage = idnResponse;
			return true;
		}

		if (msg.equalsIgnoreCase("rate?")) {
			outputMessage = Long.toString(rate);
			return true;
		}

		if (msg.equalsIgnoreCase("value?")) {
			// A value older than 2000 ms counts as stale, so the query answers null.
			outputMessage = (System.currentTimeMillis() - lastTime) < 2000 ? lastMessage
					: null;
			return true;
		}
		return false;
	}

	@Override
	public synchronized boolean write(String msg) {
		return stdCommands(msg);
	}

	@Override
	public boolean isData() {
		if (outputMessage != null)
			return true;

		return false;
	}

	@Override
	public String read() {
		return read(300);
	}

	@Override
	public synchronized String read(int timeout) {
		String s = outputMessage;
		outputMessage = null;
		return s;
	}

}
