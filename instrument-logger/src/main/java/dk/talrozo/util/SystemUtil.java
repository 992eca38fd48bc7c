/*
 * Runs an operating system command line for the script function executeDos: through cmd /c on
 * Windows and sh -c elsewhere, in a given working folder, and returns what it printed.
 */
package dk.talrozo.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class SystemUtil {

	/**
	 * Runs prog in the folder path (blank for the program's own folder) and returns its standard
	 * output and error output together. After timeout milliseconds (0 or less waits without limit)
	 * the process is ended and the output so far is returned. A program that cannot be started
	 * gives the error message as text.
	 */
	public static String execute(String prog, String path, int timeout) {
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", prog) : new ProcessBuilder("sh", "-c", prog);
		if (path != null && path.trim().length() > 0)
			pb.directory(new File(path.trim()));
		pb.redirectErrorStream(true);
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		Process p;
		try {
			p = pb.start();
		} catch (IOException e) {
			return e.getMessage();
		}
		try {
			p.getOutputStream().close();
		} catch (IOException e) {
		}
		final InputStream in = p.getInputStream();
		Thread reader = new Thread(() -> {
			byte[] b = new byte[4096];
			int n;
			try {
				while ((n = in.read(b)) > 0) {
					synchronized (out) {
						out.write(b, 0, n);
					}
				}
			} catch (IOException e) {
			}
		}, "SystemUtil output");
		reader.setDaemon(true);
		reader.start();
		try {
			if (timeout > 0) {
				if (!p.waitFor(timeout, TimeUnit.MILLISECONDS))
					p.destroyForcibly();
			} else
				p.waitFor();
			reader.join(1000);
		} catch (InterruptedException e) {
			p.destroyForcibly();
		}
		synchronized (out) {
			return out.toString();
		}
	}
}
