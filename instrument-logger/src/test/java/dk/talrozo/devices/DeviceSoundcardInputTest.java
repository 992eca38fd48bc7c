package dk.talrozo.devices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dk.talrozo.comm.CommInterface;
import dk.talrozo.main.StandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The sound card input device measures the signal of the sound card stand-in: a 1 kHz sine of
 * half full scale on the left channel and a quarter on the right, read through the ALSA
 * configuration stubs/hosts/setup-home.sh writes to $HOME/.asoundrc.
 */
class DeviceSoundcardInputTest {
	static StandIn source;

	@BeforeAll
	static void startSource() throws Exception {
		source = StandIn.start("python3", "../stubs/hosts/sound.py", "source", "--freq", "1000", "--amp", "0.5", "--right-amp", "0.25");
	}

	@AfterAll
	static void stopSource() throws Exception {
		source.stop();
	}

	private static double[] values(CommInterface ci) throws InterruptedException {
		Thread.sleep(1500);
		String[] s = ci.writeRead("VALUES?").split(" ");
		return new double[] { Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2]) };
	}

	@Test
	void levelOfEachChannel() throws Exception {
		CommInterface ci = new DeviceSoundcardInput(ManageDeviceDefinitions.getDeviceDefinitionUnknown()).getCommInterface(null);
		ci.open();
		// Left channel by default: Vrms = 0.5 / sqrt(2) * 1.3741, Vpp = 1.3741 (a full scale swing).
		double[] v = values(ci);
		assertEquals("1", ci.writeRead("SAMPLING?"), "no capture line: is stubs/hosts/setup-home.sh run for $HOME?");
		assertEquals(1000, v[0], 1);
		assertEquals(0.4858, v[1], 0.001);
		assertEquals(1.3741, v[2], 0.001);

		ci.write("CHANNEL Right");
		v = values(ci);
		assertEquals("Right", ci.writeRead("CHANNEL?"));
		assertEquals(1000, v[0], 1);
		assertEquals(0.2429, v[1], 0.001);
		assertEquals(0.6871, v[2], 0.001);
		ci.close();
	}
}
