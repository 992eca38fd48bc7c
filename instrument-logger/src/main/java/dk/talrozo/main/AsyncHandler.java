/*
 * Runs device commands for #async and #asyncCmd: each add starts one daemon thread per device item,
 * which sends the commands to that item as "item:cmds" in an environment of its own, so the items
 * are served side by side. waitDone blocks until every thread started so far has finished.
 */
package dk.talrozo.main;

import java.util.ArrayList;
import java.util.List;

public class AsyncHandler {

	/**
	 * Threads started since the last waitDone.
	 */
	private List<Thread> threads = new ArrayList<Thread>();

	public AsyncHandler() {
	}

	public void add(List<String> items, String cmds) {
		for (String item : items)
			add(item, cmds);
	}

	public synchronized void add(String item, String cmds) {
		final String line = item.trim() + ":" + cmds;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Its own environment, so the item becomes the default device of this thread only.
				CommandProcessor.CmdEnvironment env = new CommandProcessor.CmdEnvironment();
				env.logCmds = false;
				CommandProcessor.processCommands(env, line);
			}
		});
		t.setDaemon(true);
		t.setName("Async " + item.trim());
		threads.add(t);
		t.start();
	}

	public void waitDone() {
		List<Thread> list;
		synchronized (this) {
			list = new ArrayList<Thread>(threads);
			threads.clear();
		}
		for (Thread t : list) {
			try {
				t.join();
			} catch (InterruptedException e) {
				synchronized (this) {
					threads.addAll(0, list.subList(list.indexOf(t), list.size()));
				}
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
