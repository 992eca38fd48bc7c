/*
 * Checks that #async and #asyncCmd run device commands concurrently. Two virtual battery devices
 * are registered under their own handles in the shared static InterfaceThreads.deviceMap, and the
 * finally block removes them so later tests do not see them. Both commands return at once; a bare
 * #async then blocks until both items are done, and each handle's lastAnswer variable holds the
 * model reply.
 */
package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.devices.VirtualBatteryGenerator;
import dk.talrozo.vars.Var;

import org.junit.jupiter.api.Test;

/**
 * #async and #asyncCmd send the commands to each device item side by side, and a bare
 * #async waits until all are done.
 */
class AsyncHandlerTest {

	private static InterfaceThreads.DeviceThread device(String handle) throws InterruptedException {
		VirtualBatteryGenerator vbg = new VirtualBatteryGenerator(ManageDeviceDefinitions.getDeviceDefinitionUnknown());
		vbg.setHandleName(handle);
		InterfaceThreads.DeviceThread dt = new InterfaceThreads.DeviceThread(null, vbg);
		// Waits for the thread to report ready before it goes into the map, so a command routed to
		// the handle reaches a running thread.
		ProgramStart.waitFor("device thread ready", dt::threadReady);
		InterfaceThreads.deviceMap.put(handle, dt);
		return dt;
	}

	@Test
	void asyncRunsEachItemSideBySideAndWaits() throws InterruptedException {
		device("ASYNCA");
		device("ASYNCB");
		try {
			runAsync();
		} finally {
			InterfaceThreads.deviceMap.remove("ASYNCA");
			InterfaceThreads.deviceMap.remove("ASYNCB");
		}
	}

	private void runAsync() {
		CommandProcessor.CmdEnvironment env = new CommandProcessor.CmdEnvironment();
		long t = System.currentTimeMillis();
		// Each item waits 500 ms ([500]) before its query.
		assertTrue(CommandProcessor.processCommands(env, "#async ASYNCA [500];model?"));
		assertTrue(CommandProcessor.processCommands(env, "#asyncCmd ASYNCB [500];model?"));
		// Each item first waits 500 ms, so a return in under 400 ms shows neither command ran on
		// the calling thread.
		assertTrue(System.currentTimeMillis() - t < 400, "#async returns at once");
		assertTrue(CommandProcessor.processCommands(env, "#async"));
		long dt = System.currentTimeMillis() - t;
		// Run one after the other, the two 500 ms waits would take at least 1000 ms; the 950 ms
		// bound lets only the side-by-side case pass.
		assertTrue(dt >= 500 && dt < 950, "both ran side by side in " + dt + " ms");
		assertEquals("\"Duracell Plus AA\"", Var.gl.getCreate("ASYNCA.lastAnswer").asString());
		assertEquals("\"Duracell Plus AA\"", Var.gl.getCreate("ASYNCB.lastAnswer").asString());
	}
}
