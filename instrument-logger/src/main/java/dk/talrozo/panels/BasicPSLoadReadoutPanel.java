/*
 * Shows live readings from one or more power-supply or load devices in a large display with
 * smaller lines beside it. Each LoadDevice wraps one device handle and, on every update(), either
 * reads power, capacity and energy from the device or derives them from voltage and current. The
 * panel's update() measures the milliseconds since the previous call, updates every valid device,
 * then shows one device's values or the combined values of all. setDeviceType() should run after
 * loadDevices is filled, because the combining rules depend on the shared deviceType. reset() sets
 * new zero points for capacity and energy and restarts the time measurement.
 */
package dk.talrozo.panels;

import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BasicPSLoadReadoutPanel extends BasicLargeNSmallPanel {
	protected enum DeviceType {
		Undef,
		Load,
		PS,
		Different_Types
	}
	// list of load devices
	protected List<LoadDevice> loadDevices = new ArrayList<LoadDevice>();
	/**
	 * Time of the previous update or reset in milliseconds; the elapsed time used to integrate
	 * capacity and energy is measured from it.
	 */
	protected long lastTime = 0;
	/**
	 * Combined type of all devices in loadDevices, set by setDeviceType(); it decides whether
	 * currents are summed or netted.
	 */
	protected DeviceType deviceType = DeviceType.Undef;

	//aux classes
	protected static class LoadDevice {
		DeviceInterface di = null;
		
		private int deviceChannel = 0;
		private double current = 0, voltage = 0, power = 0, capacity = 0, energy = 0, capacity0 = 0, energy0 = 0;
		private boolean hasVI = false, hasPower = false, hasCapacity = false, hasEnergy = false;
		private String voltageName = null, currentName = null, powerName = null, capacityName = null, energyName = null;
		private ValueFormat fmtV = new ValueFormat("??", "V", ValueFormat.formatD2);
		private ValueFormat fmtC = new ValueFormat("??", "A", ValueFormat.formatD2);
		private ValueFormat fmtP = new ValueFormat("??", "W", ValueFormat.formatD2);
		private ValueFormat fmtCap = new ValueFormat("??", "Ah", ValueFormat.formatD3);
		private ValueFormat fmtEng = new ValueFormat("??", "Wh", ValueFormat.formatD3);
		private DeviceType deviceType = DeviceType.Undef;
		
		/**
		 * A handle may end in ":n" to select channel n, otherwise channel 1 is used; if no loaded
		 * device matches, di stays null and the object reports itself invalid.
		 */
		public LoadDevice(String handleName) {
			di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handleName);
			if (di == null) return;
			deviceChannel = 1;
			int i = handleName.indexOf(':');
			// A colon at index 0 or 1 is not treated as a channel separator; for example "DEV:2"
			// gives channel 2.
			if (i > 1) { 
				deviceChannel = Integer.parseInt(handleName.substring(i + 1));
			}

			// base iFaces that identify the device
			if (di.hasIFaceType("PS") && di.hasIFaceType("load")) {
				this.deviceType = DeviceType.Different_Types;
			} else if (di.hasIFaceType("PS")) {
				this.deviceType = DeviceType.PS;
			} else if (di.hasIFaceType("load")) {
				this.deviceType = DeviceType.Load;
			}
			
			// is voltage and current present ?
			hasVI = di.getIFaces().containsKey("readVoltage") && di.getIFaces().containsKey("readCurrent") ;
			// is power present ?
			hasPower = di.getIFaces().containsKey("readPower");
			// is capacity present ?
			hasCapacity = di.getIFaces().containsKey("readCapacity");
			// is energy present ?
			hasEnergy = di.getIFaces().containsKey("readEnergy");

			// names and formats of voltage and current
			voltageName = di.executeIFace("nameVoltage", deviceChannel, "").asString();
			currentName = di.executeIFace("nameCurrent", deviceChannel, "").asString();
			// Formats are looked up with the variable name minus everything up to its first '.'.
			fmtV = di.getValueFormat(stripHandle(voltageName));
			fmtC = di.getValueFormat(stripHandle(currentName));

			// names and formats of power, capacity and energy, if present
			if (hasPower) {
				powerName = di.executeIFace("namePower", deviceChannel, "").asString();
				fmtP = di.getValueFormat(stripHandle(powerName));
			}
			if (hasCapacity) {
				capacityName = di.executeIFace("nameCapacity", deviceChannel, "").asString();
				fmtCap = di.getValueFormat(stripHandle(capacityName));
			}
			if (hasEnergy) {
				energyName = di.executeIFace("nameEnergy", deviceChannel, "").asString();
				fmtEng = di.getValueFormat(stripHandle(energyName));
			}

			// Sets the starting zero points so the first displayed capacity and energy begin at
			// zero.
			update(0);
			reset();
		}

		public DeviceType getDeviceType() {
			return deviceType;
		}

		/**
		 * Returns the text after the first '.', for example "PS.voltage" gives "voltage"; a name
		 * with no dot is returned unchanged.
		 */
		private String stripHandle(String name) {
			int i = name.indexOf('.');
			if (i < 0) return name;
			return (name.substring(i + 1));
		}

		/**
		 * Returns null for an invalid device; channel 1 is returned without the ":1" suffix.
		 */
		public String getHandle() {
			if (di != null && hasVI) {
				if (deviceChannel > 1) {
					return(di.getHandleName() + ":" + deviceChannel);
				} else {
					return(di.getHandleName());
				}
			}
			return null;
		}

		public boolean isValid() {
			if (di != null && hasVI) {
				return(true);
			}
			return false;
		}

		/**
		 * The device's counters are not cleared: the current values become the baseline, and
		 * getCapacity()/getEnergy() show only the change since then.
		 */
		public void reset() {
			if (!hasCapacity) capacity = 0;
			if (!hasEnergy) energy = 0;
			// anchor cap and eng
			capacity0 = capacity;
			energy0 = energy;
		}

		public String getCurrent() {
			if (!isValid()) return("");
			return(fmtC.format.formatDisplay(current) + fmtC.unit);
		}
		public String getVoltage() { 
			if (!isValid()) return("");
			return("Volt:" + fmtV.format.formatDisplay(voltage) + fmtV.unit);
		}
		public String getPower() {
			if (!isValid()) return("");
			return("Pow:" + fmtP.format.formatDisplay(power) + fmtP.unit);
		}
		public String getCapacity() {
			if (!isValid()) return("");
			return("Cap:" + fmtCap.format.formatDisplay(capacity - capacity0) + fmtCap.unit);
		}
		public String getEnergy() {
			if (!isValid()) return("");
			return("Eng:" + fmtEng.format.formatDisplay(energy - energy0) + fmtEng.unit);			
		}

		/**
		 * These overloads format a value supplied by the caller with this device's formats; the
		 * panel uses them to show totals over several devices.
		 */
		public String getCurrent(double current) {
			if (!isValid()) return("");
			return(fmtC.format.formatDisplay(current) + fmtC.unit);
		}
		public String getVoltage(double voltage) { 
			if (!isValid()) return("");
			return("Volt:" + fmtV.format.formatDisplay(voltage) + fmtV.unit);
		}
		public String getPower(double power) {
			if (!isValid()) return("");
			return("Pow:" + fmtP.format.formatDisplay(power) + fmtP.unit);
		}
		public String getCapacity(double capacity) {
			if (!isValid()) return("");
			return("Cap:" + fmtCap.format.formatDisplay(capacity) + fmtCap.unit);
		}
		public String getEnergy(double energy) {
			if (!isValid()) return("");
			return("Eng:" + fmtEng.format.formatDisplay(energy) + fmtEng.unit);			
		}
		
		/**
		 * dt is in milliseconds, so dividing by 3600000 turns A·ms into Ah and W·ms into Wh; for
		 * example 2 A over 1800000 ms adds 2*1800000/3600000 = 1 Ah.
		 */
		public void update(long dt) {
			// read V and I
			if (hasVI) {
				try {
					voltage = Var.gl.get(voltageName).asDouble();
					current = Var.gl.get(currentName).asDouble();
					
					// power
					if (hasPower) {
						power = Var.gl.get(powerName).asDouble();
					} else {
						power = voltage * current;
					}
					// capacity
					if (hasCapacity) {
						capacity = Var.gl.get(capacityName).asDouble();
					} else {
						capacity += current * dt / 3600000;
					}
					// energy
					if (hasEnergy) {
						energy = Var.gl.get(energyName).asDouble();
					} else {
						energy += power * dt / 3600000;
					}
				} catch (Exception e) {
					voltage = 0;
					current = 0;
					power = 0;
				}
			}	
		}
		public String toString() {
			return(getHandle() + " " + getVoltage() + "  " + getCurrent());
		}

	}
	// end aux classes
	
	public BasicPSLoadReadoutPanel() {
		super(2);
	}

	@Override
	public void update() {
		if (!isVisible()) return;
		long t = System.currentTimeMillis();
		long dt = t - lastTime;
		lastTime = t;
		boolean valid = true;
		for (LoadDevice ld : loadDevices) {
			if (ld.isValid()) {
				ld.update(dt);
			} else {
				valid = false;
			}
		}
		// A single invalid device makes the whole panel show "--empty--".
		if (valid && loadDevices.size() > 0) {
			if (loadDevices.size() == 1) {
				LoadDevice ld = loadDevices.get(0);
				update(getNameString(), ld.getCurrent(), ld.getVoltage(), ld.getPower(), ld.getCapacity(), ld.getEnergy());
			} else if (loadDevices.size() > 1) {
				double voltage = 0, current = 0, power = 0, capacity = 0, energy = 0;
				for (LoadDevice ld : loadDevices) {
					voltage += ld.voltage;
					// With mixed device types, PS values are added and load values subtracted; for
					// example a PS at 3 A and a load at 1 A give a net 2 A, while voltage is
					// always averaged.
					if (deviceType == DeviceType.Different_Types) {
						if (ld.getDeviceType() == DeviceType.PS) {
							current += ld.current;
							power += ld.power;
							capacity += (ld.capacity - ld.capacity0);
							energy += (ld.energy - ld.energy0);
						} else {
							current -= ld.current;
							power -= ld.power;
							capacity -= (ld.capacity - ld.capacity0);
							energy -= (ld.energy - ld.energy0);
						}
					} else {
						current += ld.current;
						power += ld.power;
						capacity += (ld.capacity - ld.capacity0);
						energy += (ld.energy - ld.energy0);
					}
				}
				// The totals are formatted with the first device's formats and units.
				LoadDevice ld = loadDevices.get(0);
				update(getNameString(), ld.getCurrent(current), ld.getVoltage(voltage / loadDevices.size()), ld.getPower(power), ld.getCapacity(capacity), ld.getEnergy(energy));
			}
		} else {
			super.update("--empty--");
		}

	}

	/**
	 * Gives Undef if any single device is itself Different_Types, Different_Types if two devices
	 * disagree, otherwise their common type; for example [PS, Load] becomes PS and then
	 * Different_Types.
	 */
	protected void setDeviceType() {
		deviceType = DeviceType.Undef;
		for (LoadDevice ld : loadDevices) {
			DeviceType dt = ld.getDeviceType();
			if (dt == DeviceType.Different_Types) {
				deviceType = DeviceType.Undef;
				return;
			} else if (dt != deviceType) {
				if (deviceType != dt && deviceType != DeviceType.Undef) {
					deviceType = DeviceType.Different_Types;
				} else {
					deviceType = dt;
				}
			}
		}
	}
	
	/**
	 * Lists up to two handles separated by spaces; with three or more it shows a count and the
	 * type, such as "3 Different Types".
	 */
	protected String getNameString() {
		StringBuilder sb = new StringBuilder();
		if (loadDevices.size() == 0) {
			sb.append("--empty--");
		} else if (loadDevices.size() < 3) {
			for (LoadDevice ld : loadDevices) {
				if (sb.length() > 0) {
					sb.append(" ");
				}
				sb.append(ld.getHandle());
			}
		} else {
			sb.append(loadDevices.size() + " " + deviceType.name().replace("_", " "));
		}
		return(sb.toString());
	}
	
	public void reset() {
		for (LoadDevice ld : loadDevices) ld.reset();
		lastTime = System.currentTimeMillis();
		// Asks for the display to be redrawn on the next update.
		requestDisplayUpdate = true;
	}

	/**
	 * Linear search comparing each device's getHandle() with the given handle; returns null when
	 * none matches.
	 */
	protected LoadDevice findLoadDevice(String handle) {
		for (LoadDevice ld : loadDevices) {
			if (ld.getHandle() != null && ld.getHandle().equals(handle)) {
				return(ld);
			}
		}
		return(null);
	}

	@Override
	protected boolean supportReset() {
		return true;
	}

	@Override
	public boolean needData() {
		return true;
	}



}
