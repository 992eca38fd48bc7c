/*
 * Registers the script functions that let scripts talk to measurement devices: init rebuilds the
 * global function table, adds fixed helpers (device I/O, popups, logging state, answer decoders)
 * and then one function per interface key found on any connected device. Keys starting with set,
 * get or read become SetFunction, GetFunction or ReadFunction, and each read key also yields name
 * and unit companions. Every generated function builds a ParseCommand, which splits the device
 * argument into handle and channel, finds the device through findDeviceInterface and fetches the
 * interface command text. Its setCommand, getCommand, readCommand, nameCommand or unitCommand then
 * runs that text. The generated set reflects only the devices present when init runs.
 */
package dk.talrozo.devices;

import dk.talrozo.database.ScriptFunctions;
import dk.talrozo.main.CommandProcessor;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.Main;
import dk.talrozo.main.PopupImage;
import dk.talrozo.main.PopupVarDisplay;
import dk.talrozo.main.SCPICommand;
import dk.talrozo.main.Support;
import dk.talrozo.script.Functions;
import dk.talrozo.script.ProgramExceptions;
import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.FormatVar;
import dk.talrozo.vars.Var;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

public class ScriptInterface {	
	/**
	 * Placeholders searched for in an interface command; ParseCommand.replace substitutes only the
	 * first occurrence of each.
	 */
	final static String ParamChannel = "(channel)";
	final static String ParamValue = "(value)";
		
	private ScriptFunctions scriptFunctions = null; 
		

	/**
	 * Parameter hints passed to invalidNumberOfParams by the generated set functions and by the
	 * get, read, name and unit functions.
	 */
	static final String setParamsHelp = "device,value";
	static final String getParamsHelp = "device";
	
	/**
	 * Holds the latest value given to displayVar; the queued Swing task reads it when it runs, so
	 * several quick calls show only the last value.
	 */
	static Var displayVarValue = null;


	public void tableChange() {
		if (scriptFunctions != null)
			scriptFunctions.tableChanged();
	}

	public ScriptInterface() {		
	}

	
	public void init() {
		// Clearing first and re-adding makes init repeatable without keeping device functions from
		// an earlier device list.
		Functions.removeAll();
		Functions.addAll();
		addFunctions();
		ScriptFunctions.get().addFunctions();
		CommandProcessor.addFunctions();
		addBasicFunctions();

		// Union of interface keys over all devices, so a key defined by several devices produces
		// only one script function; that function picks the device from its first argument at call
		// time.
		HashSet<String> functions = new HashSet<String>(); 
		for (InterfaceThreads.DeviceThread device : InterfaceThreads.getDevices()) {
			DeviceInterface di = device.getDeviceInterface();
			functions.addAll(di.getIFaces().keySet());
		}
		
		for (String s : functions) {
			if (s.startsWith("set")) {
				Functions.gf().add(new SetFunction(s));
			}	else
				if (s.startsWith("get")) {
					Functions.gf().add(new GetFunction(s));
				} else 
					if (s.startsWith("read")) {
						Functions.gf().add(new ReadFunction(s));
						// For a key such as readVoltage, substring(4) drops the read prefix,
						// giving nameVoltage and unitVoltage; ParseCommand maps these back to
						// readVoltage.
						Functions.gf().add(new NameFunction("name" + s.substring(4)));
						Functions.gf().add(new UnitFunction("unit" + s.substring(4)));
					}
		}
	}
	
	public void addBasicFunctions() {
		// Returns its argument unchanged so it can wrap an expression; the popup work is queued
		// with invokeLater so the Swing components are touched only on the event thread.
		Functions.gf().add(new Functions.Func("displayVar") {
			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script, "invalidValueType(-1,0,1)");
				
				displayVarValue = params.get(0);
				
				SwingUtilities.invokeLater(new Runnable() {

				    @Override
				    public void run() {
				    	try {

				    		if (!PopupVarDisplay.isPopupVisible()) {

				    			// A new popup is placed 100 pixels above the main frame's screen
				    			// position, clamped at the top edge; e.g. a frame at y=60 gives
				    			// y=0.
				    			Point p = Main.main.frame.getLocationOnScreen();
				    			p.y -= 100;
				    			if (p.y < 0)
				    				p.y = 0;


				    			new PopupVarDisplay(p);

				    		}
				    		PopupVarDisplay.showVar(FormatVar.getDefault().formatVarAsList(displayVarValue));

				    	} catch (Exception e) {
				    		// The script call has already returned when this runs, so errors can
				    		// only be printed, not passed back to the script.
				    		e.printStackTrace(System.out);
				    	}
				    }
				});

				return params.get(0);
			}
		});

		// Decodes the bytes with ImageIO; when no installed reader recognises the format
		// ImageIO.read returns null and nothing is shown. The function always returns null and
		// read errors are only printed.
		Functions.gf().add(new Functions.Func("addImage") {
			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) 
					invalidNumberOfParams(script, "image,name");
				
				byte[] b = params.get(0).asBytes();
				final String name = params.get(1).asString();
				
				ByteArrayInputStream bis = new ByteArrayInputStream(b);
				try {
					final BufferedImage img = ImageIO.read(bis);
					if (img != null) {
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								PopupImage pi = PopupImage.getPopup();
								pi.setShowFirstLoaded();
								pi.addImage(img, "", name, true);
								pi.showDefault(false);
							}
						});

					}
				} catch (IOException e) {
					e.printStackTrace();
				} 
				return null;
			}
		});

		Functions.gf().add(new Functions.Func("isDeviceMode") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) 
					invalidNumberOfParams(script, "device,mode");

				String deviceName = params.get(0).asString();
				DeviceInterface di = findDeviceInterface(script, deviceName);
				
				// The mode name is trimmed before the device checks it, so surrounding spaces in
				// the script argument do not matter.
				return Var.createValue(di.modeActive(params.get(1).asString().trim()));
			}
		});

		Functions.gf().add(new Functions.Func("isLogging") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 0) 
					invalidNumberOfParams(script, "");

				return Var.createValue(InterfaceThreads.isLogging());
			}
		});

		Functions.gf().add(new Functions.Func("isLoggingToDisk") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 0) 
					invalidNumberOfParams(script, "");

				return Var.createValue(InterfaceThreads.isLoggingToDisk());
			}
		});

		Functions.gf().add(new Functions.Func("loggingInterval") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 0) 
					invalidNumberOfParams(script, "");

				// Divided by 1000.0, so an interval of 2500 is returned as 2.5.
				return Var.createValue(InterfaceThreads.loggingInterval() / 1000.0);
			}
		});

		Functions.gf().add(new Functions.Func("deviceMode") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script, "device");

				String deviceName = params.get(0).asString();

				DeviceInterface di = findDeviceInterface(script, deviceName);

				return Var.createValue(di.getCurrentModes());
			}
		});

		Functions.gf().add(new Functions.Func("modeColumnNames") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 2) 
					invalidNumberOfParams(script, "device,mode");

				String deviceName = params.get(0).asString();

				DeviceInterface di = findDeviceInterface(script, deviceName);

				// Names are joined with commas and no spaces; an empty list yields an empty
				// string.
				List<String> columns = di.getValueNames(params.get(1).asString());
				StringBuilder sb = new StringBuilder();
				for (String s : columns) {
					if (sb.length() > 0)
						sb.append(",");

					sb.append(s);
				}

				return Var.createValue(sb.toString());
			}
		});

		// Decodes an answer of the form "number mode,range": the integer before the first space is
		// scaled by a factor chosen by mode and, for CAP, FREQ and the fallback branch, by range.
		// E.g. "123456 CAP,10n" gives 123456*1e-11. An answer without a space or comma makes
		// substring throw, and a non-integer number makes parseInt throw.
		Functions.gf().add(new Functions.Func("hiokiValue") {

			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script, "answer");

				String ss = params.get(0).asString();


				int i = ss.indexOf(' ') ;
				int j = ss.indexOf(',') ;
				double v = Integer.parseInt(ss.substring(0, i));
				String mode = ss.substring(i+1,j);
				String range = ss.substring(j+1);
				// Raw values of 1999999 or more return NaN and values from 999999 upward return
				// positive infinity, both before any scaling; the NaN test must come first because
				// its range lies inside the infinity range.
				if (v >= 1999999)
					return Var.createValue(Double.NaN);

				if (v >= 999999)
					return Var.createValue(Double.POSITIVE_INFINITY);

				// In every range table an unmatched range leaves v unscaled.
				if (mode.equals("CAP")) {
					if (range.equals("1n"))
						v *= 1e-12;
					else
						if (range.equals("10n"))
							v *= 1e-11;
						else
							if (range.equals("100n"))
								v *= 1e-10;
							else
								if (range.equals("1u"))
									v *= 1e-09;
								else
									if (range.equals("10u"))
										v *= 1e-08;
									else
										if (range.equals("100u"))
											v *= 1e-07;
										else
											if (range.equals("1m"))
												v *= 1e-06;
											else
												if (range.equals("10m"))
													v *= 1e-05;
												else
													if (range.equals("100m"))
														v *= 1e-04;
				} 
				else
					if (mode.equals("DIODE"))
						v *= 1e-03;
					else
						if (mode.equals("CONT"))
							v *= 1e-01;
						else
							if (mode.equals("dBV"))
								v *= 1e-02;
							else
								if (mode.equals("nS"))
									v *= 1e-11;
								else
									if (mode.equals("TEMP"))
										v *= 1e-01;
									else
										if (mode.equals("FREQ")) {
											if (range.equals("10"))
												v *= 1e-04; 									
											else
												if (range.equals("100"))
													v *= 1e-03; 									
												else
													if (range.equals("1k"))
														v *= 1e-02; 									
													else
														if (range.equals("10k"))
															v *= 1e-01; 									
														else
															if (range.equals("100k"))
																v *= 1; 									
															else
																if (range.equals("1000k"))
																	v *= 10; 									

										}
										else
										{
											// Any mode not named above lands here and is scaled by
											// range alone; e.g. "12345 X,6" gives 12345*1e-4 =
											// 1.2345.
											if (range.equals("600u")) 
												v *= 1e-08; 										
											else
												if (range.equals("6000u")) 
													v *= 1e-07; 										
												else
													if (range.equals("60m")) 
														v *= 1e-06; 										
													else
														if (range.equals("600m")) 
															v *= 1e-05; 										
														else
															if (range.equals("6")) 
																v *= 1e-04; 										
															else
																if (range.equals("60")) 
																	v *= 1e-03; 										
																else
																	if (range.equals("600")) 
																		v *= 1e-02; 										
																	else
																		if (range.equals("1000")) 
																			v *= 1e-01; 										
																		else 
																			if (range.equals("6k")) 
																				v *= 1e-01; 										
																			else
																				if (range.equals("60k")) 
																					v *= 1; 										
																				else
																					if (range.equals("600k")) 
																						v *= 10; 										
																					else
																						if (range.equals("6M")) 
																							v *= 100; 										
																						else
																							if (range.equals("60M")) 
																								v *= 10000; 										
																							else
																								if (range.equals("600M")) 
																									v *= 100000; 										
										}


				return Var.createValue(v);
			}
		});

		// Decodes one 13-character log entry into a scaled number or, with asColumnName true, into
		// a column name; surrounding quotes are removed first.
		Functions.gf().add(new Functions.Func("keysightU125xALog") {

			@Override
			public Var execute(Script script, List<Var> params) {
				String line = null;
				boolean asColumnName = false;
				switch (params.size()) {
				case 1:
					line = StringUtil.unQuote(params.get(0).asString());
					break;
				case 2:
					line = StringUtil.unQuote(params.get(0).asString());
					asColumnName = params.get(1).asBoolean();
					break;
				default:
					invalidNumberOfParams(script, "answer,asColumnName");
					break;
				}

				// Only 13-character entries are accepted; each field is then parsed with
				// Integer.parseInt, so a non-digit at any parsed position throws
				// NumberFormatException.
				if (line.length() != 13)
					throw new ProgramExceptions.UnknownValueException(script,"Argument do not match Keysight U125xA log entry");

				// Layout: chars 0-1 mode, 2-6 a five-digit value, 7 modeBits0, 8 modeBits1, 9 a
				// decimal exponent, 10 modeBits2; chars 11-12 are not read. E.g. "0012345002000"
				// is mode 0, value 12345, exponent 2, giving 12345*1e-6*100 = 1.2345 in column
				// Voltage.
				int mode = Integer.parseInt(line.substring(0,  2));
				double scale = 1.0;
				String column = "";
				int modeBits0 = Integer.parseInt(line.substring(7,  8));
				int modeBits1 = Integer.parseInt(line.substring(8,  9));
				int modeBits2 = Integer.parseInt(line.substring(10,  11));
				switch (mode) {
				case 0: scale = 1e-06; column = "Voltage"; break; // Auto/DC
				case 1: scale = 1e-04; column = "Voltage"; break; // Auto/AC
				case 2: scale = 1e-08; column = "Current"; break; // Auto/DC
				case 3: scale = 1e-06; column = "Current"; break; // Auto/AC
				// Mode 5 switches to Conductance with its own scale when bit 0 of modeBits0 is
				// set.
				case 5: scale = 1e-02; column = "Resistance"; 
				if ((modeBits0 & 1) != 0) {
					scale = 1e-18;
					column = "Conductance";
				}
				break; 
				case 6: scale = 1e-04; column = "Voltage"; break; // TEMP Thermocouple
				case 7: scale = 0.1; column = "Temperature"; break; 
				case 8: scale = 1e-12; column = "Capacitance"; break;
				case 9: scale = 1e-03; column = "Frequency"; break;
				case 10: scale = 1e-04; column = "DutyCycle"; break; 
				case 11: scale = 1e-05; column = "PulseWidth"; break; 
				// Clearing the low two bits of modeBits1 keeps AC or DC from being appended to the
				// dB and percent column names.
				case 13: scale = 1e-02; 
				column = (modeBits2 & 1) == 0 ? "Decibel_m" : "Decibel_V";
				modeBits1 &= ~3;
				break; // dB
				case 14: scale = 1e-02; 
				column = (modeBits2 & 1) == 0 ? "4-20mA" : "0-20mA";
				modeBits1 &= ~3;
				break; // %
				default: scale = 1;
				column = "unknown";
				break;
				}
				int exp = Integer.parseInt(line.substring(9,  10));
				double v = Integer.parseInt(line.substring(2,  7));
				v *= scale;
				v *= Math.pow(10, exp);

				// Bit 2 of modeBits1 replaces the value with positive infinity; bit 1 of modeBits0
				// then negates it, so both together give negative infinity.
				if ((modeBits1 & 4) != 0) {
					v = Double.POSITIVE_INFINITY;				
				}
				if ((modeBits0 & 2) != 0) {
					v = -v;
				}

				// Mode 7 with bit 0 of modeBits2 set is converted with (v-32)*5/9, e.g. 212
				// becomes 100.
				if (mode == 7 && (modeBits2 & 1) != 0) {
					v = (v - 32) * 5 / 9;
				}
				// With asColumnName the computed value is discarded and the name is returned,
				// suffixed AC and/or DC from bits 1 and 0 of modeBits1; e.g. Voltage with both
				// bits gives VoltageACDC.
				if (asColumnName) {
					if ((modeBits1 & 2) != 0)
						column += "AC";

					if ((modeBits1 & 1) != 0)
						column += "DC";

					return Var.createValue(column);
				} else {
					return Var.createValue(v);
				}
			}
		});		

		// Same field layout and post-processing as keysightU125xALog, but entries must be 14
		// characters and the mode numbers map to different scales and columns; the (v-32)*5/9 step
		// tests mode 6, which in this table is Temperature.
		Functions.gf().add(new Functions.Func("keysightU128xALog") {

			@Override
			public Var execute(Script script, List<Var> params) {
				String line = null;
				boolean asColumnName = false;
				switch (params.size()) {
				case 1:
					line = StringUtil.unQuote(params.get(0).asString());
					break;
				case 2:
					line = StringUtil.unQuote(params.get(0).asString());
					asColumnName = params.get(1).asBoolean();
					break;
				default:
					invalidNumberOfParams(script, "answer,asColumnName");
					break;
				}

				if (line.length() != 14)
					throw new ProgramExceptions.UnknownValueException(script,"Argument do not match Keysight U128xA log entry");

				int mode = Integer.parseInt(line.substring(0,  2));
				double scale = 1.0;
				String column = "";
				int modeBits0 = Integer.parseInt(line.substring(7,  8));
				int modeBits1 = Integer.parseInt(line.substring(8,  9));
				int modeBits2 = Integer.parseInt(line.substring(10,  11));
				switch (mode) {
				case 0: scale = 1e-6; column = "Voltage"; break; // Auto/DC
				case 1: scale = 1e-4; column = "Voltage"; break; // Auto/AC
				case 2: scale = 1e-9; column = "Current"; break; // Auto/DC
				case 3: scale = 1e-4; column = "Current"; break; // Auto/AC
				case 4: scale = 1e-3; column = "Resistance"; break; 

				case 5: scale = 1e-4; column = "Voltage"; break; // TEMP Thermocouple
				case 6: scale = 0.1; column = "Temperature"; break; 
				case 7: scale = 1e-12; column = "Capacitance"; break;
				case 8: scale = 1e-3; column = "Frequency"; break;
				case 9: scale = 1e-3; column = "DutyCycle"; break; 
				case 10: scale = 1e-6; column = "PulseWidth"; break; 
				case 11: scale = 1e-3; 
				column = (modeBits2 & 1) == 0 ? "Decibel_m" : "Decibel_V";
				modeBits1 &= ~3;
				break; // dB
				case 12: scale = 1e-2; 
				column = (modeBits2 & 1) == 0 ? "4-20mA" : "0-20mA";
				modeBits1 &= ~3;
				break; // %
				// Mode 13 is Conductance here, whereas the U125xA decoder reaches Conductance
				// through mode 5 and a flag bit.
				case 13: scale = 1e-11;
				column = "Conductance";
				break;
				default: scale = 1;
				column = "unknown";
				break;
				}
				int exp = Integer.parseInt(line.substring(9,  10));
				double v = Integer.parseInt(line.substring(2,  7));
				v *= scale;
				v *= Math.pow(10, exp);

				if ((modeBits1 & 4) != 0) {
					v = Double.POSITIVE_INFINITY;				
				}

				if ((modeBits0 & 2) != 0) {
					v = -v;
				}
				if (mode == 6 && (modeBits2 & 1) != 0) {
					v = (v - 32) * 5 / 9;
				}
				if (asColumnName) {
					if ((modeBits1 & 2) != 0)
						column += "AC";

					if ((modeBits1 & 1) != 0)
						column += "DC";

					return Var.createValue(column);
				} else {
					return Var.createValue(v);
				}
			}
		});		
	}

	private void addFunctions() {
		// All arguments after the device are concatenated without separators and sent untrimmed as
		// one command; the device's answer is discarded and null is returned.
		Functions.gf().add(new Functions.Func("deviceWrite") {

			@Override
			public Var execute(Script script, List<Var> params) {					
				if (params.size() < 2)
					invalidNumberOfParams(script, "device,string,..."); 

				StringBuilder sb = new StringBuilder();

				for (int i = 1; i < params.size(); i++)
					sb.append(params.get(i).asString());

				String deviceName = params.get(0).asString();
				DeviceInterface di = findDeviceInterface(script, deviceName);

				di.doCommand(sb.toString());


				return null;
			}
		});

		Functions.gf().add(new Functions.Func("deviceRead") {

			@Override
			public Var execute(Script script, List<Var> params) {					
				if (params.size() < 2)
					invalidNumberOfParams(script, "device,string,..."); 

				StringBuilder sb = new StringBuilder();

				for (int i = 1; i < params.size(); i++)
					sb.append(params.get(i).asString());

				String deviceName = params.get(0).asString();
				DeviceInterface di = findDeviceInterface(script, deviceName);

				// Unlike deviceWrite, the command is trimmed and the device's answer is returned.
				return Var.createValue(di.doCommand(sb.toString().trim()));
			}
		});

		// The command starts at the third argument; only DeviceSCPI devices are read, through
		// their port's readBinaryWithLength with the given length, and other devices give an empty
		// byte array rather than an error.
		Functions.gf().add(new Functions.Func("deviceReadBytesWithLength") {

			@Override
			public Var execute(Script script, List<Var> params) {					
				if (params.size() < 3)
					invalidNumberOfParams(script, "device,lengthBytes,string,..."); 

				StringBuilder sb = new StringBuilder();

				for (int i = 2; i < params.size(); i++)
					sb.append(params.get(i).asString());

				String deviceName = params.get(0).asString();
				int n = params.get(1).asInt();
				DeviceInterface di = findDeviceInterface(script, deviceName);

				if (di instanceof DeviceSCPI) {
					byte[] b = ((DeviceSCPI) di).dt.cPort.readBinaryWithLength(sb.toString().trim(), n);
				
					return Var.createValue(b);
				} else {
					return Var.createValue(new byte[0]);
				}
			}
		});
		
		// Same as deviceReadBytesWithLength but the port's readSCPIBinary is used and no length
		// argument is taken.
		Functions.gf().add(new Functions.Func("deviceReadBytes") {

			@Override
			public Var execute(Script script, List<Var> params) {					
				if (params.size() < 2)
					invalidNumberOfParams(script, "device,string,..."); 

				StringBuilder sb = new StringBuilder();

				for (int i = 1; i < params.size(); i++)
					sb.append(params.get(i).asString());

				String deviceName = params.get(0).asString();
				DeviceInterface di = findDeviceInterface(script, deviceName);

				if (di instanceof DeviceSCPI) {
					byte[] b = ((DeviceSCPI) di).dt.cPort.readSCPIBinary(sb.toString().trim());

					return Var.createValue(b);
				} else {
					return Var.createValue(new byte[0]);
				}
			}
		});
		
		
		// Builds a definite-length block: cmd, a space if cmd lacks a trailing one, then '#', the
		// digit count of the length, the length and the data, plus an optional escaped terminator.
		// E.g. 1234 data bytes give "cmd #41234" followed by the data.
		Functions.gf().add(new Functions.Func("deviceWriteBytes") {

			@Override
			public Var execute(Script script, List<Var> params) {					
				if (params.size() < 3 || params.size() > 4)
					invalidNumberOfParams(script, "device,cmd,data{,eol}"); 

				String deviceName = params.get(0).asString();
				String cmd = params.get(1).asString();
				
				String data;
				try {
					// ISO-8859-1 maps each byte to exactly one char, so data.length() equals the
					// byte count written into the header.
					data = new String(params.get(2).asBytes(), "ISO-8859-1");
				} catch (UnsupportedEncodingException e) {
					data = params.get(2).asString();
				}
				StringBuilder sb = new StringBuilder();
				sb.append(cmd);
				if (cmd.length() > 0 && !cmd.endsWith(" "))
					sb.append(" ");
				sb.append("#");
				String sz = Integer.toString(data.length());
				sb.append(sz.length());
				sb.append(sz);
				sb.append(data);
				if (params.size() == 4)
					sb.append(StringUtil.decodeEscape(params.get(3).asString()));
				
				DeviceInterface di = findDeviceInterface(script, deviceName);

				// The port's debug logging follows the global debugAll flag; devices that are not
				// DeviceSCPI are skipped without error.
				if (di instanceof DeviceSCPI) {
					((DeviceSCPI) di).dt.cPort.debugLog = InterfaceThreads.debugAll;
					((DeviceSCPI) di).dt.cPort.writeBin(sb.toString());
				}
				return null;
			}
		});

		// Finds device handles by interface type. A '*' anywhere returns an array of every match;
		// otherwise each leading '+' skips one match, so "+DMM" returns the second device of that
		// type. Handles get ":n" only for channels above 1, and no match returns an empty Var.
		Functions.gf().add(new Functions.Func("getDevice") {
			
			@Override
			public Var execute(Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script, "deviceType");
				
				String deviceType = params.get(0).asString().trim();
				if (deviceType.contains("*")) {
					// Any '+' is also removed in the '*' form, so skipping has no effect when
					// listing.
					deviceType = deviceType.replace("*", "").replace("+", "");
					Var v = Var.createArray();
					
					for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
						
						String [] deviceTypes = dt.getDeviceInterface().getIFaceTypes();
						if (deviceTypes != null && deviceTypes.length > 0) {
							for (String t : deviceTypes) {
								// Matching with the channel removed lists every channel of the
								// type; the second test adds an exact match and lets a type
								// written without channel match a request ending in ":1".
								if (removeChannelNo(t).equalsIgnoreCase(deviceType)) {
									String device = addChannelNo(dt.getDeviceInterface().getHandleName(), getChannelNo(t));
									v.addVar(Var.createValue(device));
								} else
									if (t.equalsIgnoreCase(deviceType) || (t.indexOf(':') < 0 && (t + ":1").equalsIgnoreCase(deviceType))) {
										String device = addChannelNo(dt.getDeviceInterface().getHandleName(), getChannelNo(t));
										v.addVar(Var.createValue(device));
									}
							}
						}
					}
					
					return v;
				 }	else {
					 // Find a device with the given type, each + skip a device
					 int n = 0;
					 while (deviceType.startsWith("+")) {
						 n++;
						 deviceType = deviceType.substring(1);
					 }
					
					// A channel in the request must match exactly, except that ":1" in the request
					// also matches the type written without a channel.
					if (deviceType.indexOf(':') > 0) {
						String device = "";
						
						for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
							String [] deviceTypes = dt.getDeviceInterface().getIFaceTypes();
							if (deviceTypes != null && deviceTypes.length > 0) {
								for (String t : deviceTypes) {
									
									if (t.equalsIgnoreCase(deviceType) ||
										(getChannelNo(t) == 1 && getChannelNo(deviceType) == 1 &&
											t.equalsIgnoreCase(removeChannelNo(deviceType)))) {
										if (n == 0) {
											device = addChannelNo(dt.getDeviceInterface().getHandleName(), getChannelNo(t));
											return Var.createValue(device);
										} else
											n--;
									}
								}
							}
						}
					} else {
						// Without a channel in the request, any channel of the type matches, and
						// the returned handle carries that channel.
						String device = "";
						
						for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
							String [] deviceTypes = dt.getDeviceInterface().getIFaceTypes();
							if (deviceTypes != null && deviceTypes.length > 0) {
								for (String t : deviceTypes) {
									if (removeChannelNo(t).equalsIgnoreCase(deviceType)) {
										if (n == 0) {
											device = addChannelNo(dt.getDeviceInterface().getHandleName(), getChannelNo(t));
											return Var.createValue(device);
										} else
											n--;
									}
								}
							}
						}
					}
					
					
					return new Var();
				}
			}
		});
	}

	/**
	 * Returns the number after the first colon; no colon, a colon at position 0, or any exception
	 * while parsing gives 1. E.g. DMM:3 gives 3, DMM gives 1.
	 */
	protected static int getChannelNo(String device) {
		int i = device.indexOf(':');
		try {
			if (i <= 0)
				return 1;

			return StringUtil.parseInt(device.substring(i + 1));
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Channel 1 and below are written without suffix, so ("DMM", 1) gives DMM and ("DMM:2", 3)
	 * gives DMM:3.
	 */
	protected static String addChannelNo(String device, int no) {
		if (no <= 1)
			return removeChannelNo(device);

		return removeChannelNo(device) + ":" + no;
	}

	/**
	 * Cuts at the first colon only when it lies past position 0; a leading colon leaves the string
	 * unchanged.
	 */
	protected static String removeChannelNo(String device) {
		int i = device.indexOf(':');

		if (i > 0)
			return device.substring(0, i);
		return device;
	}
	

	// Parse a command and fill in devicename channel and value
	private class ParseCommand {
		/**
		 * deviceName holds the name without channel suffix and channel the text after the colon,
		 * "1" by default; cmd starts as the interface text and is rewritten in place by the
		 * command methods.
		 */
		String 		deviceName = "";
		DeviceInterface di = null;
		
		String		cmd = "";
		String		value = "";
		String		channel = "1";

		/**
		 * Set by a :string: directive in getCommand so the raw answer is returned instead of a
		 * number.
		 */
		boolean		stringResult = false;

		
		/**
		 * Splits at the first colon past position 0, e.g. "DMM:2" gives device DMM and channel
		 * "2"; the channel stays a trimmed string. name and unit functions are looked up under
		 * their read key, an undefined key throws UnknownFunctionException, and only set functions
		 * read a second argument.
		 */
		ParseCommand(boolean set, String funcName, Script script, List<Var> params) {
			deviceName = params.get(0).asString();
			int i = deviceName.indexOf(':');
			if (i > 0) {
				channel = deviceName.substring(i + 1).trim();
				deviceName =  deviceName.substring(0, i);
			}
			di = findDeviceInterface(script, deviceName);
			
			if (funcName.startsWith("name"))
				funcName = "read" + funcName.substring(4);

			if (funcName.startsWith("unit"))
				funcName = "read" + funcName.substring(4);

	
			cmd = di.getIFace(funcName);
			if (cmd == null)
				throw new ProgramExceptions.UnknownFunctionException(script, "Interface function (" + funcName + ") not defined for this device (" + deviceName + ")");

			if (set)
				value = params.get(1).asString();
		}
		
		
		/**
		 * Replaces only the first occurrence of item in cmd and reports whether it was found.
		 */
		private boolean replace(String item, String value) {
			int i = cmd.indexOf(item);
			if (i >= 0) {
				cmd = cmd.substring(0, i) + value + cmd.substring(i+item.length());
				return true;
			}
			return false;
		}
		
		/**
		 * Evaluates the bracketed script parts of cmd in a new Script instance that has value and
		 * channel as local variables.
		 */
		private void replaceScript() {
			Script script = new Script();
			script.addLocalVar("value", Var.createValue(value));
			script.addLocalVar("channel", Var.createValue(channel));
			cmd = Support.processScriptInBrackets(script, cmd);
		}
		
		/**
		 * [SETMODE] switches the device mode to the value instead of sending a command. Otherwise
		 * (channel) is substituted first, and bracket scripts are evaluated only when no (value)
		 * placeholder was present.
		 */
		void setCommand() {
			if (cmd.equals("[SETMODE]")) {
				di.setupMode(value, true);
				return;
			}
			replace(ParamChannel, channel);

			if (!replace(ParamValue, value))
				replaceScript();

			di.doCommand(cmd);
		}
		
		/**
		 * [GETMODE] returns the device mode. A multi-line definition may hold directive lines,
		 * matched case-insensitively after trimming: :readformat: and :readmath: collect text for
		 * di.getCommand, :string: selects a string result, and other lines are rejoined with
		 * newlines. A single-line definition is used as is, so directives take effect only with
		 * two or more lines.
		 */
		Var getCommand() {
			if (cmd.equals("[GETMODE]"))
				return Var.createValue(di.getMode());
			String [] cmds = cmd.split("[\n]");
			String readFormat = "";
			String readMath = "";
			
			if (cmds.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (String s : cmds) {
					s = s.trim();
					if (s.toLowerCase().startsWith(":readformat:".toLowerCase()))
						readFormat = s.substring(":readformat:".length()).trim();
					else
						if (s.toLowerCase().startsWith(":readmath:".toLowerCase()))
							readMath = s.substring(":readmath:".length()).trim();
						else 
							if (s.toLowerCase().startsWith(":string:".toLowerCase()))
								stringResult = true;
							else
							{
								sb.append(s);
								sb.append("\n");
							}
				}
				
				cmd = sb.toString().trim();
			}
			
			replace(ParamChannel, channel);

			SCPICommand scpiCmd = di.getCommand(cmd, readMath, readFormat);

			// The channel is stored as a string local in the device's script after the command
			// object is built and before the read runs.
			di.getScript().addLocalVar("channel", Var.createValue(channel));

			if (stringResult)
				return Var.createValue(scpiCmd.writeRead());
			else
				return Var.createValue(scpiCmd.readNumber());
		}
		
		/**
		 * Sends nothing to the device: the interface text is a space-separated list of value
		 * indices, one per channel, and the result is the global variable for the chosen value.
		 * After removing a :decodemath: line, channel n uses idx[n-1], or idx[0] when decodeMath
		 * is present; e.g. "0 3" with channel 2 picks index 3.
		 */
		Var readCommand() {
			String [] cmds = cmd.split("\n");
			String decodeMath = "";
			
			if (cmds.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (String s : cmds) {
					s = s.trim();
					if (s.toLowerCase().startsWith(":decodemath:".toLowerCase()))
						decodeMath = s.substring(":decodemath:".length()).trim();
					else
					{
						sb.append(s);
						sb.append("\n");
					}
				}
				
				cmd = sb.toString().trim();
			}
			
			String [] idx = cmd.split("[ ]");

			int channelNo = StringUtil.parseInt(channel);
			
			// A channel number beyond the list length, or below 1, throws
			// ArrayIndexOutOfBoundsException.
			int index = StringUtil.parseInt(idx[decodeMath.length() > 0 ? 0 : channelNo - 1]);

			InterfaceThreads.setupVars();
			// The global variable name is the device handle, a dot and the value name at the
			// chosen index, looked up after setupVars.
			String vv = di.getHandleName() + "." + di.valueNames.get(index);

			Var v = Var.gl.get(vv);
			// With decodeMath the raw variable and the numeric channel become the locals value and
			// channel of the device's script, and the expression result replaces the value.
			if (decodeMath.length() > 0) {
			  di.getScript().addLocalVar("value", v);
			  di.getScript().addLocalVar("channel", Var.createValue(channelNo));
			  v = di.getScript().expression(decodeMath);
			}
			
			return v;
		}
		
		/**
		 * Answers only when the interface text is digits and spaces; the selected index yields the
		 * device name as typed, without channel, plus a dot and the value name. Other text or an
		 * index past the list gives an empty Var.
		 */
		Var nameCommand() {
			if (cmd.matches("[0-9 ]+")) {
				String [] idx = cmd.split("[ ]");

				int channelNo = StringUtil.parseInt(channel);

				int index = StringUtil.parseInt(idx[channelNo - 1]);

				List<String> v = di.valueNames;
				if (v != null && index < v.size())
					return Var.createValue(deviceName + "." + v.get(index));
			}
			return new Var();
		}
		
		/**
		 * Same index selection as nameCommand, returning the unit of that value name; failures
		 * give a Var made from an empty string instead of an empty Var.
		 */
		Var unitCommand() {
			if (cmd.matches("[0-9 ]+")) {
				String [] idx = cmd.split("[ ]");

				int channelNo = StringUtil.parseInt(channel);

				int index = StringUtil.parseInt(idx[channelNo - 1]);

				List<String> v = di.valueNames;
				if (v != null && index < v.size())
					return Var.createValue(di.getValueUnit(v.get(index)));
			}
			return new Var("");
		}
		

	}
	/**
	 * Generated for set keys; takes device and value, sends the command through
	 * ParseCommand.setCommand and returns null.
	 */
	class SetFunction extends Functions.Func {
		
		public SetFunction(String name) {
			super(name);
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {
			if (params.size() != 2)
				invalidNumberOfParams(script, setParamsHelp);
			
			ParseCommand pc = new ParseCommand(true, name, script, params);
			
			pc.setCommand();

			return null;
		}
	}
	
	/**
	 * Generated for get keys; the single device argument may carry a channel, as in "DMM:2".
	 */
	class GetFunction extends Functions.Func {
		
		public GetFunction(String name) {
			super(name);
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {					
			if (params.size() != 1)
				invalidNumberOfParams(script, getParamsHelp);

			ParseCommand pc = new ParseCommand(false, name, script, params);

			return pc.getCommand();
		}
	}

	/**
	 * Generated for read keys; returns the value already held in the device's global variable via
	 * readCommand.
	 */
	class ReadFunction extends Functions.Func {

		public ReadFunction(String name) {
			super(name);
		}

		@Override
		public Var execute(Script script, List<Var> params) {					
			if (params.size() != 1)
				invalidNumberOfParams(script, getParamsHelp);

			ParseCommand pc = new ParseCommand(false, name, script, params);

			return pc.readCommand();
		}
	}
	

	/**
	 * Generated as the name companion of each read key; returns the qualified value name for the
	 * channel.
	 */
	class NameFunction extends Functions.Func {
		
		public NameFunction(String name) {
			super(name);
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {					
			if (params.size() != 1)
				invalidNumberOfParams(script, getParamsHelp);
			
			ParseCommand pc = new ParseCommand(false, name, script, params);
			
			return pc.nameCommand();
		}
	}

	/**
	 * Generated as the unit companion of each read key; returns the unit for the channel's value.
	 */
	class UnitFunction extends Functions.Func {
		
		public UnitFunction(String name) {
			super(name);
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {					
			if (params.size() != 1)
				invalidNumberOfParams(script, getParamsHelp);
			
			ParseCommand pc = new ParseCommand(false, name, script, params);
			
			return pc.unitCommand();
		}
	}

	
	
	/**
	 * The name is upper-cased before the deviceMap lookup; a missing device throws
	 * UnknownException with the name as given.
	 */
	private DeviceInterface findDeviceInterface(Script script, String name) {
		InterfaceThreads.DeviceThread dt = InterfaceThreads.deviceMap.get(name.toUpperCase()); 
						
		if (dt != null) {
			return dt.getDeviceInterface();
		}
		
		throw new ProgramExceptions.UnknownException(script, "Device not found " + name);
	}
}
