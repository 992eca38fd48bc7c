/*
 * Drives a generic USB HID device through the same text commands, "value?", "mode?" and "*idn?",
 * that other devices accept. getCommInterface chooses the decoder, sets the port timeouts and
 * wraps the HID port in the inner TranslatingInterface. Each command is answered by polling or
 * reading one fixed-length report, decoding it and queuing a text answer that read removes in FIFO
 * order. Sending a poll is optional here, and no value formats or mode-to-column mapping are set
 * up in this class.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.HidClass;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceUsbHidDevice extends DeviceInterface {

	private TranslatingInterface ti;
	private int overflowCounter = 0;
	private String lastValue = "";

	protected DecoderClass decoder = null;


	protected String selectedMode = "";
	protected List<String> message = Collections.synchronizedList( new ArrayList<String>() );

	/**
	 * No value formats are registered here.
	 */
	public DeviceUsbHidDevice(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);

	}


	class TranslatingInterface extends CommInterface {
		private HidClass hid;

		public TranslatingInterface( HidClass hid) {
			this.hid = hid;
		}

		@Override
		public ManageDeviceDefinitions.PortType getPortType() {
			return ManageDeviceDefinitions.PortType.USBHID;
		}

		@Override
		public String getName() {
			return hid.getName();
		}

		@Override
		public void open() {
			hid.open();
			// An empty decoded mode after the first exchange means the device gave no usable
			// reply, so the port is closed.
			communicate( timeout);
			if ( decoder.getMode().length() == 0 ){
				// device did not return a sensible response
				close();
			}
		}


		@Override
		public void close() {
			hid.close();
		}


		private void communicate( int timeout) {
			// With #usbpoll defined, those bytes are sent before reading; without it, the code
			// simply waits for the next report the device sends on its own.
			byte[] poll = def.getItemBytes( "#usbpoll");
			byte[] b;
			if ( poll != null)
				b = hid.writeReadData( poll, timeout);
			else
				b = hid.readData( timeout);

			decoder.decode( b);
			if ( debugLog )
				logLog( "TxRx poll" + ((b == null) || (b.length == 0) ? "  Timeout" : ""));

		}


		@Override
		public synchronized boolean write( String msg) {
			msg = msg.trim();
			if ( msg.equalsIgnoreCase( "value?") ){
				// The full reading delay is used only when logging slower than every 1500 ms;
				// otherwise 300 ms.
				int t = InterfaceThreads.isLogging() && (InterfaceThreads.loggingInterval() > 1500) ? def.getReadingDelay() : 300;
				communicate( t);
				// selectedMode is never assigned in this class and stays empty, so any non-empty
				// decoded mode requests a column rebuild on each "value?".
				if ( !decoder.mode.equals( selectedMode))
					requestInitColumns();
				if( !Double.isFinite(decoder.value)) {
					overflowCounter++;
					// Up to delayOverflow consecutive non-finite readings (an infinite overload
					// with its sign, or NaN) repeat the last answer before the overflow string is
					// queued.
					if (overflowCounter <= Support.systemSettings.delayOverflow) {
						message.add(lastValue);
					} else {
						lastValue = overflowValueString( decoder.value > 0);
						message.add(lastValue);
					}
				} else {
					overflowCounter = 0;
					lastValue = StringUtil.formatDoubleEE( decoder.value, false);
					message.add(lastValue);
				}
			} else if ( msg.equalsIgnoreCase( "mode?") ){
				communicate( def.getReadingDelay());
				message.add( decoder.mode);
			} else if ( msg.equalsIgnoreCase( "*idn?") ){
				message.add( def.getIdName());
			} else {
				return false;
			}
			return true;
		}
		@Override
		public boolean isData() {
			if ( message.size() > 0)
				return true;
			return false;
		}

		@Override
		public String read() {
			return read( timeout);
		}

		@Override
		public void setTimeout( int timeout) {
			// Kept in the wrapper too, so read and open use the same value.
			this.timeout = timeout;
			hid.setTimeout( timeout);
		}

		@Override
		public synchronized String read( int timeout) {
			// Never blocks; returns null at once when no answer is queued.
			if ( message.size() > 0)
				return message.remove( 0);
			return null;
		}

		@Override
		public boolean isOpen() {
			return hid.isOpen();
		}

		@Override
		public int getSerialId() {
			return hid.getSerialId();
		}

		@Override
		public String getAddress() {
			return "";
		}
	}



	@Override
	public synchronized void initColumns() {
		if ( valueNames != null)
			return;

		super.initColumns();

		// Polls once to refresh the decoder before "VALUE?" becomes the read command.
		ti.communicate( def.getReadingDelay());
		askValueCommand = new SCPICommand( this, "VALUE?");

	}


	@Override
	public String getDeviceName() {
		return def.getDeviceName();
	}


	@Override
	protected boolean mayModifyColumns( String cmd) {
		return cmd.equalsIgnoreCase( "modeset?");
	}

	public static String deviceName() {
		return "Device xxx";
	}


	@Override
	public String getDeviceId() {
		return def.getIdName();
	}


	@Override
	public CommInterface getCommInterface( CommInterface ci) {
		if ( !(ci instanceof HidClass) )
			return null;

		String s = def.getItem( "#subDriver");
		// Only "DLM" selects a decoder here; any other name takes no port.
		if ( s.equalsIgnoreCase( "DLM"))
			decoder = new DecoderDLM();
		if ( decoder == null)
			return null;

		// The port first gets the reading delay minus 50 ms, but ti.setTimeout below passes the
		// full delay to the same port. For example, a 500 ms delay briefly sets 450, then 500.
		ci.setTimeout( def.getReadingDelay() - 50);
		((HidClass)ci).setPacketFormat( CommDataInterface.PacketFormat.FixedLength, decoder.messageSize() );
		ti = new TranslatingInterface( (HidClass) ci);
		ti.setTimeout( def.getReadingDelay());
		return ti;
	}

}
