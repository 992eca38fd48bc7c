/*
 * Drives a generic SCPI instrument from its device definition. threadStarted loads the formats,
 * handle name and optional initial mode, initColumns reads the current mode and its value names,
 * and close sends the final commands. Single readings are filtered for overflow through lastValue
 * and overflowCounter, which persist across calls. Scripts get deviceWrite and deviceRead bound to
 * this device. Screen dumps are read in a standard image format or a packed 4-bit palette format,
 * as chosen by #ScreenDump.
 */
package dk.talrozo.devices;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.vars.Var;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A driver for SCPI instruments
 */
public class DeviceSCPI extends DeviceInterface {
	private String mode = "";
	private double lastValue = 0;
	private int overflowCounter = 0;

	public DeviceSCPI(ManageDeviceDefinitions.DeviceDefinition def) {
		super(def);
	}
	/***********************************************************************************************
	 * Script functions deviceWrite(device,...) and deviceRead(device,...), limited to this device
	 **********************************************************************************************/
	public class InvalidHandleException extends RuntimeException {
		InvalidHandleException(String e)
		{
			super(e);
		}
	}
	protected Script getPgmScript()
	{
		// The new script starts from the device script's local variables and then gets two
		// functions that only talk to this device.
		Script pgmScript =new Script(getScript());
		pgmScript.getLocalVars().set(getScript().getLocalVars().getValue());
			pgmScript.getLocalVars().addFunc(new Functions.Func("deviceWrite") {
				@Override
				public Var execute(Script script, List<Var> params) {
					if (params.size() < 2)
						invalidNumberOfParams(script, "device,string,...");
					// Parameters after the first are joined with no separator, so ("", "VOLT ",
					// "5") sends "VOLT 5".
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i < params.size(); i++)
						sb.append(params.get(i).asString());
					String deviceName = params.get(0).asString();
						// An empty device name means this device; any other name must match its
						// handle name.
						if (!deviceName.isEmpty() && !deviceName.equals(dt.getHandleName())) {
							throw new InvalidHandleException("Only same device allowed from #scpiCmd");
					}

					DeviceSCPI.this.doCommand(sb.toString());
					return null;
				}
			});
			pgmScript.getLocalVars().addFunc(new Functions.Func("deviceRead") {
				@Override
				public Var execute(Script script, List<Var> params) {
					if (params.size() < 2)
						invalidNumberOfParams(script,"device,string,...");
					StringBuilder sb=new StringBuilder();
					for(int i=1;i<params.size();i++)
						sb.append(params.get(i).asString());

					String deviceName = params.get(0).asString();
					if (!deviceName.isEmpty()) {
						if (!deviceName.equals(dt.getHandleName())) {
							throw new InvalidHandleException("Only same device allowed from #scpiCmd");
						}
					}

					// Unlike deviceWrite, the joined command is trimmed before sending, and the
					// reply becomes the returned value.
					return Var.createValue(DeviceSCPI.this.doCommand(sb.toString().trim()));
				}
			});
			return pgmScript;
	}


	/**
	 * Called when the device thread is started; sets up value formats, handle name and initial mode
	 *
	 * @param deviceThread device thread that was started
	 * @see dk.talrozo.main.InterfaceThreads.DeviceThread
	 */
	public void threadStarted(InterfaceThreads.DeviceThread deviceThread) {
		super.threadStarted(deviceThread);

		valueFormats = def.getValueFormats();
		setHandleName(def.getHandleName());
		mode = def.getItem("#initialMode");
		if (mode !=null  && mode.length()>0)
			doCommand(def.getFunctionMode(mode).cmdsToSetup);
	}

	/**
	 * @return The name of the device from the definition
	 */
	public String getDeviceName() {
		return def.getDeviceName();
	}

	public synchronized List<Double> getValuesFromDevices() {   // With overflow support
		List<Double> list = super.getValuesFromDevices();
		// Only a single reading is checked. Lists of other sizes pass unchanged, and NaN also
		// passes unchanged without touching the counter.
		if (list.size() != 1)
			return list;
		double v = list.get(0);
		if (Double.isNaN(v))
			return list;

		// Infinite values count as out of range. With delayOverflow 2 and a limit below 1e12,
		// readings 5.0, 1e12, 1e12, 1e12 give 5.0, 5.0, 5.0, then the signed overflow value; any
		// in-range reading resets the count.
		if (Double.isFinite(v) && Math.abs(v) < Support.systemSettings.overflowLimit) {
			lastValue = v;
			overflowCounter = 0;
			return list;
		} else {
			overflowCounter++;
			if (overflowCounter <= Support.systemSettings.delayOverflow) {
				list = new ArrayList<>();   // Return some 'stand in value'
				list.add(lastValue);            // Last value that was in range
			} else {
				list = new ArrayList<>();   // Return overflow value
				list.add(overflowValueDouble(v >= 0));
			}
		}
		return list;
	}

	/**
	 * Find the current mode, run the prepare commands and get the value names for the mode
	 */
	public synchronized void initColumns() {
		super.initColumns();

		// Once value names exist nothing below runs, so the mode and names are only read again
		// after the list has been cleared.
		if (valueNames != null)
			return;

		mode = getMode();
		noTimeoutBefore = def.getModeChangeDelay() + System.currentTimeMillis();
		doCommand(def.getItem("#prepareSample"));
		valueNames = def.getValueNames(mode);
	}

	/**
	 * Ask the device which mode it is in
	 *
	 * @return The mode as a string, empty if there is no valid mode command
	 */
	public String getMode() {
		if (askModeCommand.isValid())
			return processModeString(askModeCommand.writeRead());
		return "";
	}

	/**
	 * Send the final commands defined for the device
	 */
	public void close() {
		doCommand(def.getItem("#finalCmd"));
	}

	/**
	 * Read a screen dump in a standard image format
	 * @param cmd command that returns the image data
	 * @return the image or null on error
	 */
	private BufferedImage readScreenDumpStandard(String cmd) {
		// The bytes come from a binary SCPI read; if ImageIO has no reader for them, or the read
		// fails, null is returned.
		byte[] b = dt.cPort.readSCPIBinary(cmd);

		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		try {
			return ImageIO.read(bis);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}
	private BufferedImage readScreenDumpCA1() {
		byte[] palbytes = dt.cPort.readSCPIBinary("HCOP:DEV:CMAP?");
		byte[] data = dt.cPort.readSCPIBinary("HCOP:SDUM:IMM?");
		// The picture is 240 by 320, and the 16-entry palette is built from the first three bytes
		// of each four-byte group in the CMAP reply.
		int ww=240;
		int hh=320;
		try {
			int p = 0;
			int[] pal=new int[16];
			for (int i = 0; i < 16; i++) {
				int r = palbytes[i*4] & 0xff;
				int b = palbytes[i*4+1] & 0xff;
				int g = palbytes[i*4+2] & 0xff;
				pal[i] = (r << 16) | (b << 8) | g;
			}

			BufferedImage img = new BufferedImage(ww,hh,BufferedImage.TYPE_INT_RGB);
			for (int h = 0; h < hh; h++) {
				for (int w = 0; w < ww; w++) {
					// Each byte holds two pixels stored by column. For w=1, h=3 the index is
					// (320*1+3)/2=161, odd h takes the low nibble, and the pixel lands on row
					// 320-3-1=316, so the image is flipped vertically.
					if ((h & 0x01) != 0)
						p = (data[(hh * w + h) / 2]) & 0xf;
					else
						p = (data[(hh * w + h) / 2] >> 4) & 0xf;
					img.setRGB(w,(hh-h-1)%hh,pal[p]);
				}
			}
			return img;
		} catch (Exception e)
		{ e.printStackTrace();} // Well, catch them, and return null

		return null;
	}

	/**
	 * Formats match case-insensitively, and unknown ones give null. CA1 ignores cmd and uses its
	 * own two queries.
	 */
	private BufferedImage readScreenDump(String format, String cmd) {
			if (format.equalsIgnoreCase("std"))
				return readScreenDumpStandard(cmd);
			if (format.equalsIgnoreCase("CA1"))
				return readScreenDumpCA1();

		return null;
	}

	public boolean canScreenDump() {
		String s = def.getItem("#ScreenDump");
		if (s == null)
			return false;
		String cmd = s.trim();
		int i = cmd.indexOf(' ');
		int j=cmd.indexOf('\n');
		// The format name ends at the first space or newline, whichever comes first.
		if (i<0 || (j>=0 && j < i) ) i=j;

		if (i>=0)
			return true;
		return false;
	}



	/**
	 * Read a screen dump from the device, using the format and commands in #ScreenDump
	 * @return the image or null if not available
	 */
	public BufferedImage readScreenDump() {
		String setting = def.getItem("#ScreenDump");
		if (setting == null)
			return null;
		String cmd = setting.trim();
		int i = cmd.indexOf(' ');
		int j=cmd.indexOf('\n');
		if (i<0 || (j>=0 && j < i) ) i=j;
		if (i < 0)
			return null;
		String format = cmd.substring(0, i);
		// The rest is split on ';', and a single command is used directly as the image query.
		String[] cmds = cmd.substring(i + 1).trim().split("[;]");
		if (cmds.length == 1)
			return readScreenDump(format, cmds[0]);
		BufferedImage img=null;
		SCPICommand scpi=new SCPICommand(this,cmd);
		// Commands containing '?' are image queries, and the last one's image is returned; the
		// others are written in order. For example, "std MODE PNG;DUMP?" writes MODE PNG, then
		// reads DUMP?.
		for (String s : cmds) {
			if (s.contains("?"))
				img = readScreenDump(format, s);
			else {
				scpi.setCmd(s);
				scpi.write();
			}
		}
		return img;
	}
}
