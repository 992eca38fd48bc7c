package dk.talrozo.main;

import static dk.talrozo.main.ProgramRun.run;
import static dk.talrozo.main.ProgramStart.find;
import static dk.talrozo.main.ProgramStart.waitFor;

import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import dk.talrozo.comm.CommInterface;

/**
 * Test support for the popup tests: runs commands as the command line does, and opens, reads and
 * presses popups on the event thread as a user would.
 */
final class PopupsUi {
	private PopupsUi() {
	}

	static <T> T edt(Callable<T> c) {
		List<T> r = new ArrayList<T>();
		try {
			SwingUtilities.invokeAndWait(() -> {
				try {
					r.add(c.call());
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return r.get(0);
	}

	static <T extends Window> T window(Class<T> type) {
		for (Window w : Window.getWindows())
			if (type.isInstance(w) && w.isShowing())
				return type.cast(w);
		return null;
	}

	static JMenuItem item(Component menu, String text) {
		for (JMenuItem m : find(menu, JMenuItem.class))
			if (m.getText().equals(text))
				return m;
		throw new AssertionError("no menu item " + text);
	}

	/**
	 * Clicks the Popups button of the Commands tab and then the item of that name in the menu it
	 * shows.
	 */
	static void popupsMenu(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> Support.paneCommand.popupsButton.doClick());
		JMenuItem mi = edt(() -> {
			for (Window w : Window.getWindows())
				for (JPopupMenu pm : find(w, JPopupMenu.class))
					if (pm.isShowing())
						return item(pm, text);
			return null;
		});
		SwingUtilities.invokeAndWait(() -> mi.doClick());
	}

	static String texts(Window w) {
		return edt(() -> {
			StringBuilder sb = new StringBuilder();
			for (JLabel l : find(w, JLabel.class))
				sb.append(l.getText()).append('|');
			return sb.toString();
		});
	}

	static void enter(JTextField f, String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			f.setText(text);
			f.postActionEvent();
		});
	}

	static String log() {
		CommInterface.sleep(300);
		return edt(() -> String.join("\n", Support.paneCommand.getLogText()).replace("\r", "") + "\n");
	}
}
