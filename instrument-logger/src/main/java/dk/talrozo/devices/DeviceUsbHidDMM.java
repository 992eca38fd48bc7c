/*
 * Adapts a USB HID multimeter to the text command protocol used by the rest of the program.
 * getCommInterface picks a decoder from the definition's #subDriver item, fixes the HID packet
 * length to the decoder's message size, and wraps the port in the inner TranslatingInterface. That
 * wrapper answers "value?", "mode?" and "*idn?" writes. It polls the meter with the #usbpoll
 * bytes, decodes the reply and queues a text answer in the shared message list, which read drains
 * in order. When the decoded mode differs from selectedMode, a column rebuild is requested, and
 * initColumns polls once and maps the mode to one value column through selectMode.
 */
package dk.talrozo.devices;

import dk.talrozo.comm.CommDataInterface;
import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.HidClass;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceUsbHidDMM extends DeviceInterface {

	/**
	 * Created in getCommInterface; initColumns calls its communicate directly, so getCommInterface
	 * must run first.
	 */
	private TranslatingInterface ti;
	/**
	 * Counts consecutive non-finite readings; any finite reading resets it to zero.
	 */
	private int overflowCounter = 0;
	/**
	 * Last answer queued for "value?", repeated while an overflow is being held back.
	 */
	private String lastValue = "";

	/**
	 * Parses the raw HID report; its mode and value fields are read after every poll.
	 */
	protected DecoderClass decoder = null;


	/**
	 * Mode the current columns were built for; a mismatch with the decoder's mode triggers
	 * requestInitColumns.
	 */
	protected String selectedMode = "";
	/**
	 * FIFO of answers filled by write and emptied by read; it is a synchronized list because
	 * isData reads its size without the interface lock.
	 */
	protected List<String> message = Collections.synchronizedList( new ArrayList<String>() );

	/**
	 * Registers a unit and display format for every value name that selectMode can choose.
	 */
	public DeviceUsbHidDMM(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
		valueFormats.add(new ValueFormat( "Voltage", "V", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "VoltageDC", "V", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "VoltageAC", "V", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "VoltageACDC", "V", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "Current", "A", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "CurrentDC", "A", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "CurrentAC", "A", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "CurrentACDC", "A", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "Resistance", "ohm", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "Capacitance", "F", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "Temperature", "\u00b0C", ValueFormat.formatD1)   );
		valueFormats.add(new ValueFormat( "DeltaTemp", "\u00b0C", ValueFormat.formatD1)   );
		valueFormats.add(new ValueFormat( "Conductance", "S", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "Frequency", "Hz", ValueFormat.formatSI)   );
		valueFormats.add(new ValueFormat( "dBm", "", ValueFormat.formatD2)   );
		valueFormats.add(new ValueFormat( "dBV", "", ValueFormat.formatD2)   );
		valueFormats.add(new ValueFormat( "dB", "", ValueFormat.formatD2)   );
		valueFormats.add(new ValueFormat( "CrestFactor", "", ValueFormat.formatD1)   );
		valueFormats.add(new ValueFormat( "DutyCycle", "%", ValueFormat.formatD2)   );
		valueFormats.add(new ValueFormat( "Pulse", "s", ValueFormat.formatSI)   );

	}


	class TranslatingInterface extends CommInterface {
		private HidClass hid;

		public TranslatingInterface( HidClass hid) {
			this.hid = hid;
		}

		@Override
		public String getName() {
			return hid.getName();
		}

		@Override
		public ManageDeviceDefinitions.PortType getPortType() {
			return ManageDeviceDefinitions.PortType.USBHID;
		}

		@Override
		public void open() {
			hid.open();
			// One poll at open checks that the device answers; an empty decoded mode means no
			// usable reply, so the port is closed again.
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
			System.out.println( "xx");
			// Sends the #usbpoll bytes and waits up to timeout for the fixed-length reply; the
			// decoder is fed even when b is null or empty, which debug logging reports as a
			// timeout.
			byte[] b = hid.writeReadData( def.getItemBytes( "#usbpoll"), timeout);
			decoder.decode( b);
			if ( debugLog )
				logLog( "TxRx poll" + ((b == null) || (b.length == 0) ? "  Timeout" : ""));

		}



		@Override
		public void setTimeout( int timeout) {
			this.timeout = timeout;
			hid.setTimeout( timeout);
		}


		@Override
		public synchronized boolean write( String msg) {

			msg = msg.trim();
			if ( msg.equalsIgnoreCase( "value?") ){
				// The full reading delay is used only while logging with an interval above 1500
				// ms; otherwise 300 ms keeps interactive reads short, e.g. logging every 1000 ms
				// gives 300.
				int t = InterfaceThreads.isLogging() && (InterfaceThreads.loggingInterval() > 1500) ? def.getReadingDelay() : 300;
				communicate( t);
				// A changed mode on the meter makes the columns be rebuilt for the new quantity.
				if ( !decoder.mode.equals( selectedMode))
					requestInitColumns();
				// An infinite value (an overload, with the sign the display shows) or NaN (no
				// valid reading, which has no sign) marks an overflow; for the first delayOverflow
				// such readings in a row the previous answer is repeated, e.g. with delayOverflow 2
				// the third in a row queues the overflow string.
				if( !Double.isFinite(decoder.value)) {
					overflowCounter++;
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
				// "mode?" always polls afresh with the full reading delay before answering.
				communicate( def.getReadingDelay());
				message.add( decoder.mode);
			} else if ( msg.equalsIgnoreCase( "*idn?") ){
				message.add( def.getIdName());
			} else {
				// Unknown commands queue nothing and report failure to the caller.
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
			// The timeout has no effect, because read never waits.
			return read( timeout);
		}

		@Override
		public synchronized String read( int timeout) {
			// Returns null at once when nothing is queued, whatever the timeout.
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


	/**
	 * Replaces valueNames with a one-element list for the mode. "V", "VDC", "VAC", "A", "T2" and
	 * "Temp" must match case exactly, while the other modes ignore case.
	 */
	private void selectMode( String mode) {
		valueNames = new ArrayList<String>();
		selectedMode = mode;
		if ( mode.equals( "V") )
			valueNames.add( "Voltage");
		else if ( mode.equals( "VDC") )
			valueNames.add( "VoltageDC");
		else if ( mode.equals( "VAC"))
			valueNames.add( "VoltageAC");
		else if ( mode.equalsIgnoreCase( "VACDC"))
			valueNames.add( "VoltageACDC");
		else if ( mode.equals( "A") )
			valueNames.add( "Current");
		else if ( mode.equalsIgnoreCase( "ADC"))
			valueNames.add( "CurrentDC");
		else if ( mode.equalsIgnoreCase( "AAC"))
			valueNames.add( "CurrentAC");
		else if ( mode.equalsIgnoreCase( "AACDC"))
			valueNames.add( "CurrentACDC");
		else if ( mode.equalsIgnoreCase( "ohm"))
			valueNames.add( "Resistance");
		else if ( mode.equalsIgnoreCase( "Siemens"))
			valueNames.add( "Conductance");
		else if ( mode.equalsIgnoreCase( "F"))
			valueNames.add( "Capacitance");
		else if ( mode.equalsIgnoreCase( "T1") || mode.equals("T2") || mode.equals("Temp") )
			valueNames.add( "Temperature");
		else if ( mode.equalsIgnoreCase( "T2-T1"))
			valueNames.add( "DeltaTemp");
		else if ( mode.equalsIgnoreCase( "dBm"))
			valueNames.add( "dBm");
		else if ( mode.equalsIgnoreCase( "dBV"))
			valueNames.add( "dBV");
		else if ( mode.equalsIgnoreCase( "dB"))
			valueNames.add( "dB");
		else if ( mode.equalsIgnoreCase( "Hz"))
			valueNames.add( "Frequency");
		else if ( mode.equalsIgnoreCase( "DutyCycle"))
			valueNames.add( "DutyCycle");
		else {
			// Unknown modes leave valueNames empty, but selectedMode already holds the mode, so
			// later polls in that mode do not request another rebuild.
			System.out.println( "Mode not found " + mode);
			mode = "";
		}
	}


	@Override
	public synchronized void initColumns() {
		// Runs only while valueNames is null, so repeated calls keep the columns already built.
		if ( valueNames != null)
			return;

		super.initColumns();

		// Polls once so that the decoder holds the current mode before it is mapped to a column.
		ti.communicate( def.getReadingDelay());
		selectMode( decoder.getMode());
		askValueCommand = new SCPICommand( this, "VALUE?");

	}


	@Override
	public String getDeviceName() {
		return def.getDeviceName();
	}


	@Override
	protected boolean mayModifyColumns( String cmd) {
		// Only "modeset?" may change the column layout.
		return cmd.equalsIgnoreCase( "modeset?");
	}

	public static String deviceName() {
		return "Brymen xxx";
	}

	@Override
	public String getDeviceId() {
		return def.getIdName();
	}


	@Override
	public CommInterface getCommInterface( CommInterface ci) {
		// Only HID ports can be wrapped; any other port gives null.
		if ( !(ci instanceof HidClass) )
			return null;

		// The #subDriver item selects which decoder parses the reports.
		String s = def.getItem( "#subDriver");
		if ( s.equals( "525"))
			decoder = new DecoderBrymen525();
		else if ( s.equals( "829"))
			decoder = new DecoderBrymen829();
		else if ( s.equals( "869"))
			decoder = new DecoderBrymen869();
		else if ( s.equalsIgnoreCase( "Definition"))
			decoder = new DecoderDefinition( def);
		// Any other name gives no decoder, and the port is not taken.
		if ( decoder == null)
			return null;

		((HidClass)ci).setPacketFormat( CommDataInterface.PacketFormat.FixedLength, decoder.messageSize() );

		ti = new TranslatingInterface( (HidClass) ci);
		return ti;
	}

}
