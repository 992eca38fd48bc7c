/*
 * Shows at most one always-on-top, scrollable window listing rows of text: a String entry becomes
 * one centred label across the row, and a List of Strings becomes one label per column. The static
 * popupVarDisplay holds the live instance. The constructor closes any previous popup and registers
 * itself, and the hide and close listeners drop that reference again. showVar, generateScript and
 * alignGridAll act only while that instance exists and is visible, so callers build a window first
 * and then feed it with showVar.
 */
package dk.talrozo.main;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

@SuppressWarnings("unchecked")
public class PopupVarDisplay extends PopupBase {
	/**
	 * The one live popup or null; set by the constructor, cleared by closeAll, showVar and the
	 * listeners.
	 */
	private static PopupVarDisplay popupVarDisplay = null;
	private JPanel panel;
	
	public PopupVarDisplay(Point location) {
		// Runs before this window registers itself, so the old popup is hidden first; the
		// listeners compare with this, so the old window's late hide event cannot clear the
		// reference to this new one.
		closeAll();
		addComponentListener(new ComponentAdapter() {
			public void componentHidden(ComponentEvent e) {
				if (PopupVarDisplay.this == popupVarDisplay) popupVarDisplay = null;
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (PopupVarDisplay.this == popupVarDisplay) popupVarDisplay = null;
			}
		});
		popupVarDisplay = this;
		setTitle("Var display");
		setAlwaysOnTop(true);
		definePopupName("VarDisplay", false);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setLayout(new BoxLayout(getContentPane(), BoxLayout.LINE_AXIS));
		panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		JScrollPane scrollPane = new JScrollPane(panel);
		add(scrollPane);
		setLocation(location);
		setMinimumSize(new Dimension(150, 70));
		setVisible(true);
	}
	
	public synchronized static void closeAll() {
		if (popupVarDisplay != null) {
			popupVarDisplay.setVisible(false);
			popupVarDisplay = null;
		}
	}

	/**
	 * Clearing the preferred size lets pack measure the natural size. Only when the window is
	 * wider than the screen or taller than two thirds of it is it capped to two thirds each way,
	 * with 25 px of slack. Example: screen 1920x1080 and a 400x900 panel with 8 px insets give w =
	 * min(1280, 441) = 441 and h = min(720, 941) = 720.
	 */
	private void update(List<Object> list) {
		panel.removeAll();
		setPreferredSize(null);
		generatePanel(panel, list);
		pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (getWidth() > screenSize.width || getHeight() > ((screenSize.height * 2) / 3)) {
			int w = Math.min(((screenSize.width * 2) / 3), panel.getWidth() + getInsets().left + getInsets().right + 25);
			int h = Math.min(((screenSize.height * 2) / 3), panel.getHeight() + getInsets().top + getInsets().bottom + 25);
			Dimension dim = new Dimension(w, h);
			setPreferredSize(dim);
			pack();
		}
	}
	
	public static boolean isPopupVisible() {
		if (popupVarDisplay != null && popupVarDisplay.isVisible()) {
			return true;
		}
		return false;		
	}

	/**
	 * Returns false and drops a hidden instance when nothing visible can show the rows; the list
	 * is then ignored.
	 */
	public static boolean showVar(List<Object> list) {
		if (isPopupVisible()) {
			popupVarDisplay.update(list);
			return true;
		}
		popupVarDisplay = null;
		return false;
	}
	
	/**
	 * The row index follows the list index, so an entry that is neither String nor List leaves an
	 * empty row. Inner lists are cast unchecked, so they must hold only Strings. Tooltips show
	 * "row" or "row, column".
	 */
	private JPanel generatePanel(JPanel panel, List<Object> list) {
		int line = 0;
		for (Object obj: list) {
			if (obj instanceof String) {
				GridBagConstraints c = new GridBagConstraints();
				c.gridx = 0;
				c.gridy = line;
				// A width of 100 cells lets a single heading span the columns of the list rows.
				c.gridwidth	= 100;
				c.insets = new Insets(2, 5, 2, 5);
				c.weightx = 5.0;
				c.weighty = 5.0;
				c.fill = GridBagConstraints.HORIZONTAL;
				c.anchor = GridBagConstraints.CENTER;		

				JLabel label = new FontAdjust.FontLabel((String)obj);
				label.setHorizontalAlignment(SwingConstants.CENTER);
				label.setToolTipText(Integer.toString(line));

				panel.add(label, c);
			} else if (obj instanceof List<?>) {
				int l = 0; 
				for (String s: (List<String>)obj) {
					GridBagConstraints c = new GridBagConstraints();
					c.gridx		= l;
					c.gridy		= line;
					c.gridwidth	= 1;
					c.insets = new Insets(2, 5, 2, 5);
					c.weightx = 5.0;
					c.weighty = 5.0;
					c.fill = GridBagConstraints.HORIZONTAL;
					c.anchor = GridBagConstraints.CENTER;		

					JLabel label = new FontAdjust.FontLabel(s);
					label.setToolTipText(Integer.toString(line) + ", " + Integer.toString(l));
					label.setHorizontalAlignment(SwingConstants.CENTER);
					panel.add(label, c);
					l++;
				}
			}
			line++;
		}
		return panel;
	}

	/**
	 * Yields one script line that reopens the popup at its current place, or an empty list when
	 * none is visible.
	 */
	public synchronized static List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		if (isPopupVisible()) {
			list.add("#ShowPopupSystem VarDisplay " + popupVarDisplay.generateLocationParams());
		}
		return list;
	}
	
	public synchronized static void alignGridAll(int pixels) {
		if (isPopupVisible()) {
			popupVarDisplay.alignGrid(pixels);
		}
	}
}
