package dk.talrozo.main;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Finds and drives the program's windows in tests, as a user would see them
 * 
 *
 */
class GuiSupport {

	static void waitFor(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> ex = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				r.set(c.call());
			} catch (Exception e) {
				ex.set(e);
			}
		});
		if (ex.get() != null)
			throw ex.get();
		return r.get();
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Visible frame whose title starts with the text, or null. A frame built on the event thread may
	 * still show this thread a null title; it is taken on a later look. */
	static Frame frame(String title) {
		for (Frame f : Frame.getFrames()) {
			String t = f.getTitle();
			if (f.isShowing() && t != null && t.startsWith(title))
				return f;
		}
		return null;
	}

	/** Visible window holding a component of the type, or null */
	static <T extends Component> T inWindows(Class<T> type) {
		for (Window w : Window.getWindows())
			if (w.isShowing()) {
				T c = find(w, type, x -> true);
				if (c != null)
					return c;
			}
		return null;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Container) {
				T t = find((Container)c, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The text field that follows the label in the label's panel */
	static JTextField fieldAfter(Container root, String label) {
		JLabel l = find(root, JLabel.class, x -> label.equals(x.getText()));
		boolean after = false;
		for (Component c : l.getParent().getComponents()) {
			if (after && c instanceof JTextField)
				return (JTextField)c;
			after = after || c == l;
		}
		return null;
	}

	static <T extends AbstractButton> T button(Container root, Class<T> type, String text) {
		return find(root, type, b -> text.equals(b.getText()));
	}
}
