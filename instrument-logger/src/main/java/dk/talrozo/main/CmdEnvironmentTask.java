/*
 * Runs one command with its parameters on a CmdEnvironment, then releases that environment's busy
 * state.
 */
package dk.talrozo.main;

class CmdEnvironmentTask implements Runnable {
// INSTANCE ****************************************************************************
	final CommandProcessor.CmdEnvironment environment;
	private final CommandProcessor.SyncCommands commands;
	private final String[] params;

	CmdEnvironmentTask(final CommandProcessor.CmdEnvironment e, final CommandProcessor.SyncCommands c, final String[] p) {
		environment = e;
		commands = c;
		params = p;
	}

	@Override
	public void run() {
		try {
			environment.doCommand(commands, params);
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
		// Placed after the try block, so a failing command is printed but still frees the
		// environment.
		environment.releaseBusy();
	}
}
