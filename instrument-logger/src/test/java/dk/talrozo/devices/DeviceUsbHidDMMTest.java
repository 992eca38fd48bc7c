package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.comm.UsbHidInterfaceHidIO;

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
		File f = File.createTempFile("bm869", ".txt");
		Files.write(f.toPath(), Arrays.asList("#idString Brymen,BM869,", "#name Brymen BM869", "#handle BM869", "#port USBHID",
				"#driver UsbHidDMM", "#subDriver 869", "#usbVendor 0x0820", "#usbProduct 0x0001", "#usbpoll 0 0 0 0"));
		ManageDeviceDefinitions mdd = new ManageDeviceDefinitions();
		mdd.loadDefinitions(f);
		def = mdd.findDeviceDefintionFromName("Brymen BM869");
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

	@Test
	void noMeterLeavesPortClosed() {
		CommInterface ci = new DeviceUsbHidDMM(def).getCommInterface(new UsbHidInterfaceHidIO(0x0820, 0x0001, null));
		ci.open();
		assertFalse(ci.isOpen());
	}
}
