package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.UsbHidInterfaceHidIO;
import dk.talrozo.main.Support;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A USB HID meter (#driver UsbHidDMM, #subDriver 869) turns the meter's report into the value
 * and unit it showed; without the meter the port stays closed, so the scan drops the device.
 */
class DeviceUsbHidDMMTest {
	/** The 27-byte report of the display "-12.3456 V DC" (seven segment bytes, layout b g c d a f e dp). */
	static final int[] REPORT = { 0x00, 0x00, 0x10, 0x80, 0xa0, 0xda, 0xf9, 0xe4, 0x7c, 0x00, 0x7f, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x86, 0x00, 0x00, 0x00, 0x00 };
	static ManageDeviceDefinitions.DeviceDefinition def;

	@BeforeAll
	static void definition() throws Exception {
		def = definition("Brymen BM869", "#idString Brymen,BM869,", "#name Brymen BM869", "#handle BM869", "#port USBHID",
				"#driver UsbHidDMM", "#subDriver 869", "#usbVendor 0x0820", "#usbProduct 0x0001", "#usbpoll 0 0 0 0");
	}

	@Test
	void reportGivesValueAndUnit() {
		byte[] report = new byte[REPORT.length];
		for (int i = 0; i < report.length; i++)
			report[i] = (byte) REPORT[i];
		DeviceUsbHidDMM dmm = new DeviceUsbHidDMM(def);
		CommInterface ci = dmm.getCommInterface(new UsbHidInterfaceHidIO(0x0820, 0x0001, null) {
			@Override
			public void open() {
			}

			@Override
			public boolean isOpen() {
				return true;
			}

			@Override
			public byte[] writeReadData(byte[] data, int timeout) {
				return report;
			}
		});
		ci.open();
		assertEquals("-12.3456", ci.writeRead("value?"));
		assertEquals("VDC", ci.writeRead("mode?"));
		assertEquals(Arrays.asList("VoltageDC"), dmm.getValueNameList());
		assertEquals("V", dmm.getValueFormat("VoltageDC").unit);
	}

	@Test
	void fahrenheitIsReportedInCelsius() {
		// "  212" on T1 with the F symbol (segments a f e g) in digit 10
		int[] r = { 0x00, 0x00, 0x00, 0x02, 0x00, 0x00, 0xda, 0xa0, 0xda, 0x00, 0x4e, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x86, 0x00, 0x00, 0x00, 0x00 };
		byte[] report = new byte[r.length];
		for (int i = 0; i < report.length; i++)
			report[i] = (byte) r[i];
		DecoderBrymen869 d = new DecoderBrymen869();
		assertTrue(d.decode(report));
		assertEquals("T1", d.getMode());
		assertEquals(100.0, d.getValue(), 1e-9);
	}

	/** A HID port that answers every poll, or every wait for a report, with the report r. */
	static UsbHidInterfaceHidIO port(int[] r) {
		byte[] report = new byte[r.length];
		for (int i = 0; i < report.length; i++)
			report[i] = (byte) r[i];
		return new UsbHidInterfaceHidIO(0x0820, 0x0001, null) {
			@Override
			public byte[] writeReadData(byte[] data, int timeout) {
				return report;
			}

			@Override
			public byte[] readData(int timeout) {
				return report;
			}
		};
	}

	/** The definition of the given name, loaded from a file of these lines (the device tests share it). */
	static ManageDeviceDefinitions.DeviceDefinition definition(String name, String... lines) throws Exception {
		File f = File.createTempFile("hid", ".txt");
		Files.write(f.toPath(), Arrays.asList(lines));
		ManageDeviceDefinitions mdd = new ManageDeviceDefinitions();
		mdd.loadDefinitions(f);
		return mdd.findDeviceDefintionFromName(name);
	}

	/** An overload shown on the meter gives the overflow answer, with the sign the display shows. */
	@Test
	void overloadGivesTheOverflowAnswerWithItsSign() throws Exception {
		if (Support.systemSettings == null) {
			Support.setConfigPath(Files.createTempDirectory("hid").toString());
			Support.initSupport();
		}
		Support.systemSettings.delayOverflow = 0;
		Support.systemSettings.overflowHandling = Support.OverflowHandling.infinite;
		// " 0L" on V DC, with the minus sign (byte 3) and without
		int[] r = REPORT.clone();
		r[4] = 0x00;
		r[5] = 0xbe;
		r[6] = 0x16;
		r[7] = 0x00;
		r[8] = 0x00;
		r[10] = 0x01;
		assertEquals("-\u221e", new DeviceUsbHidDMM(def).getCommInterface(port(r)).writeRead("value?"));
		r[3] = 0x00;
		assertEquals("\u221e", new DeviceUsbHidDMM(def).getCommInterface(port(r)).writeRead("value?"));

		// The same on a generic HID device: "0L" in the DLM report (two bytes a digit, highest offset first)
		int[] dlm = new int[33];
		dlm[14] = 0x0b;
		dlm[16] = 0x0b;
		dlm[17] = 0x07;
		dlm[31] = 0x0d;
		dlm[32] = 0x0a;
		ManageDeviceDefinitions.DeviceDefinition d = definition("HID DLM", "#idString HID,DLM,", "#name HID DLM",
				"#handle DLM", "#port USBHID", "#driver UsbHidDevice", "#subDriver DLM");
		assertEquals("\u221e", new DeviceUsbHidDevice(d).getCommInterface(port(dlm)).writeRead("value?"));
	}

	@Test
	void subDriverNotInTheListTakesNoPort() throws Exception {
		ManageDeviceDefinitions.DeviceDefinition d = definition("Brymen BM999", "#idString Brymen,BM999,",
				"#name Brymen BM999", "#handle BM999", "#port USBHID", "#driver UsbHidDMM", "#subDriver 999");
		assertNull(new DeviceUsbHidDMM(d).getCommInterface(port(REPORT)));
		assertNull(new DeviceUsbHidDevice(d).getCommInterface(port(REPORT)));
	}

	@Test
	void noMeterLeavesPortClosed() {
		CommInterface ci = new DeviceUsbHidDMM(def).getCommInterface(new UsbHidInterfaceHidIO(0x0820, 0x0001, null));
		ci.open();
		assertFalse(ci.isOpen());
	}
}
