/*
 * Shows, in an always-on-top dialog, the values of the database row at a chart position, with each
 * value optionally shown as a difference from a marker row. The constructor closes any earlier
 * dialog and takes the static popupValues slot. It then has makePanel build the rows through
 * addEntry and addLine, and each row becomes an Entry. The chart calls updataValues with a column,
 * a position and an optional marker, and updateForm looks up the rows and writes each label. The
 * width, the per-name absolute toggles and the current instance are static, so they outlive a
 * single dialog. A right-click menu copies the displayed values to the clipboard.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataRow;
import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontMenuItem;
import dk.talrozo.main.FontAdjust.FontPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class PopupValues extends JDialog implements ActionListener {
	
	/**
	 * The dialog now showing, or null. The listeners clear it only while it still points to their
	 * own dialog, so an older dialog that closes late does not drop the reference to a newer one.
	 */
	private static PopupValues popupValues = null;
	/**
	 * The width from the last resize, or -1 if there has been none. The constructor applies it so
	 * a user-chosen width carries over to the next dialog.
	 */
	private static int windowWidth = -1;
	private int domainColumn = -1;
	private int timeColumn = 0;
	private JPanel mainPanel = null;
	/**
	 * Entries in grid row order. updateForm counts through this list, so with time format the
	 * first four entries must be Time, Seconds, Minutes and Hours/Date.
	 */
	private List<Entry> values = new ArrayList<Entry>();
	private NumberFormat nf = null;
	private boolean useTimeFormat = false;
	private int column = 1;
	private double position = 0;
	/**
	 * When null, every row shows an absolute value.
	 */
	private Double marker = null;;

	/**
	 * Names of rows the user clicked to show absolute even while a marker is set. The set is
	 * static, so the choice survives rebuilding the dialog.
	 */
	private static Set<String> forceAbsoluteList = new HashSet<String>();
	
	/**
	 * One displayed row: the value label, two magenta strips shown when the value is relative to
	 * the marker, the source column, the unit text and the last text shown, which is used for
	 * copying.
	 */
	private class Entry {
		String name;
		JLabel label;
		JPanel marker1 = null;
		JPanel marker2 = null;
		int column;
		String unit;
		String lastDisplay = "";
		ValueFormat fmt;
		/**
		 * For a digital line, the bit names to keep from the formatted value. When empty, the
		 * whole formatted value is shown.
		 */
		Set<String> bits = new HashSet<String>();;
	
		public Entry(String name,JLabel label,JPanel marker1,JPanel marker2,int column,ValueFormat fmt,String unit) {
			this.name = name;
			this.label = label;
			this.marker1 = marker1;
			this.marker2 = marker2;
			this.column = column;
			this.fmt = fmt;
			this.unit = unit;
		}
		
		/**
		 * "dateTime" is never added, so for that name turning the toggle on only removes it from
		 * the set.
		 */
		private void setForceAbsolute(boolean on) {
			if (on && !name.equals("dateTime")) 
				forceAbsoluteList.add(name);
			else
				forceAbsoluteList.remove(name);
		}
		
		private boolean isForceAbsolute() {
			return forceAbsoluteList.contains(name);
		}
		
		public void setMarker(boolean on) {
			marker1.setVisible(on);
			marker2.setVisible(on);
		}
		
		/**
		 * Produces the name, the bits in HashSet order inside parentheses, then the unit, for
		 * example "Port(A B ) V".
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			if (bits.size() > 0) {
				sb.append("(");
				for(String s : bits) {
					sb.append(s);
					sb.append(" ");
				}
				sb.append(")");
			}
			sb.append(" ");
			sb.append(unit);
			return sb.toString();
		}
	}
	
	private List<String> digitalLines = new ArrayList<String>();
	
	/**
	 * domainColumn is the index of the chart's domain column and decides between the Hours and
	 * Date rows.
	 */
	public PopupValues(Component frame,int domainColumn) {
	
		PopupValues.closeAll();
		popupValues = this;
		
		this.domainColumn = domainColumn;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		timeColumn = Support.dataBase.header().getIndex("time");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		// The English locale fixes '.' as the decimal point, which actionPerformed relies on when
		// it swaps in the local separator. There is no grouping and at most three decimals, so
		// 1234.5678 becomes "1234.568".
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
		nf.setMinimumFractionDigits(0);
		nf.setMaximumFractionDigits(3);

		setAlwaysOnTop(true);
		useTimeFormat = Support.dataBase.header().isTimeColumn(timeColumn);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				if (PopupValues.this == popupValues)
					popupValues = null;
			}
			@Override
			public void componentResized(ComponentEvent e) {
				windowWidth = popupValues.getWidth();
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (PopupValues.this == popupValues)
					popupValues = null;
			}
		});

		setTitle("Values from chart");
				
		mainPanel = new FontPanel();
		((FontPanel)mainPanel).setScaleWidth(Support.dataBase.header().getColumnName(domainColumn).equals("dateTime") ? 240:200);
		mainPanel.setLayout(new GridBagLayout());
		setContentPane(mainPanel);

	    JPopupMenu popup = new JPopupMenu();
	    JMenuItem mi = new FontMenuItem("Copy to clipboard");
	    mi.addActionListener(this);
	    popup.add(mi);

		makePanel();
		
		((FontPanel)mainPanel).setScaleHeight(values.size() * 20 + 20);

		// Clicking a line toggles between value relative to the marker and absolute value
		mainPanel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only the left button toggles a row; the right button opens the popup menu.
				if (e.getButton() != MouseEvent.BUTTON1)
					return;
				int y = e.getY();
				for(Entry en : values) {
					// A click counts for a row when its y falls strictly inside that row's left
					// strip, which fills the row's height.
					if (y > en.marker1.getY() && y < en.marker1.getY()+en.marker1.getHeight()) {
						en.setForceAbsolute(!en.isForceAbsolute());
						updateForm();
					}
				}
			}
		});

		mainPanel.setComponentPopupMenu(popup);		
		pack();
		// Keeps the packed height but restores the remembered width.
		if (windowWidth > 0) {
			Dimension d = new Dimension(windowWidth,popupValues.getHeight());
			popupValues.setPreferredSize(d);
			popupValues.setSize(d);
		}
		setVisible(true);
		// Places the dialog 50 px below the top-right corner of the frame. If it would run past
		// the right edge of the screen, it is clamped to that edge and moved down 300 more. For
		// example, on a 1920 px screen with a 300 px dialog and a frame edge at 1800, x becomes
		// 1620.
		Point p = frame.getLocationOnScreen();
		p.x += frame.getWidth();
		p.y += 50;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		if (p.x >= screenSize.width - this.getWidth()) {
			p.x = screenSize.width - this.getWidth();
			p.y += 300;
		}
		setLocation(p);
	}
	
	/**
	 * Hides the current dialog and empties the slot without waiting for the hide event.
	 */
	public static void closeAll() {
		if (popupValues != null) {
			popupValues.setVisible(false);
			popupValues = null;
		}
	}
	
	/**
	 * Stores the query for later redraws, such as after a row toggle. Returns whether the dialog
	 * is still shown so the caller can stop updating it.
	 */
	public boolean updataValues(int column,double position,Double marker) {
		this.column = column;
		this.position = position;
		this.marker = marker;
		return updateForm();
	}
	
	public boolean updateForm() {
		// Maps the chart position in the given column to a row index. When that index is outside
		// the rows, all labels are left as they were.
		int pos = Support.dataBase.findSampleIndex(column, position);
		int mpos = marker == null ? -1 : Support.dataBase.findSampleIndex(column, marker.doubleValue());
		if (pos < 0 || pos >= Support.dataBase.rows())
			return isVisible();
		DataRow dataRow = Support.dataBase.getRow(pos);
		DataRow markerRow = mpos < 0 ? null : Support.dataBase.getRow(mpos);
		int n = 0;
		for(Entry e : values) {
			double v = dataRow.getValue(e.column);
			// A relative value is the row value minus the marker row value, for example 5.2 − 3.0
			// → 2.2, and the strips are shown.
			if (markerRow == null || e.isForceAbsolute()) {
				e.setMarker(false);
			} else {
				v -= markerRow.getValue(e.column);
				e.setMarker(true);
			}
			String s = "";
			// n counts entries, so the first four get time text: seconds as H:M:S, seconds, then
			// v/60 as minutes, then v/3600 as hours (5400 → "1.5"). Any later entry leaves s empty
			// and falls through to the column formatter.
			if (useTimeFormat) {
				switch (n++) {
				case 0:
					s =Support.toHMS(v);
					break;
				case 1:
					s =nf.format(v);
					break;
				case 2:
					s =nf.format(v / 60.0);
					break;
				case 3:
					// The Date row always shows the absolute domain value as a date-time, so its
					// strips are hidden.
					if (Support.dataBase.header().getColumnName(domainColumn).equals("dateTime")) {
						v = dataRow.getValue(domainColumn);
						s = new ValueFormat.ValueFormatterDateTime().formatDisplay(v);
						e.setMarker(false);
					} else {
						s =nf.format(v / 3600.0);
					}
					break;
				default:
					break;
				}
			} else {
				// Without time format, only the first row (Sample) is shown as an integer; the
				// cast drops the fraction.
				if (n++ == 0)
					s =Integer.toString((int)v);
			}
			if (s.length() == 0) {
				s =e.fmt.format.formatDisplay(v);				
				// A digital value keeps only its space-separated parts named in bits, so "A B C"
				// with bits {A,C} becomes "A C".
				if (e.bits.size() > 0) {
					StringBuilder sb = new StringBuilder();
					for(String part : s.split("[ ]")) 
						if (e.bits.contains(part)) {
							sb.append(part);
							sb.append(" ");
						}
					s = sb.toString().trim();
				}
			}
			e.lastDisplay = s;
			// Underscores in the unit show as spaces.
			e.label.setText(s + (e.unit.length() > 0 ? " " + e.unit.replace("_", " ") : ""));
		}
		return isVisible();
	}
	
	/**
	 * Builds grid row n: a strip in column 0, the name in 1, the value in 2 and a strip in 3. The
	 * fixed time and sample rows replace the column unit with their own.
	 */
	private void addLine(int n,String name,int column) {
		ValueFormat fmt = Support.dataBase.format().get(column);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=1;c.gridy=n;c.anchor=GridBagConstraints.EAST;
		c.insets = new Insets(5,5,5,5);
		c.weightx = 1.0;
		c.weighty = 1.0;
		JLabel label = new FontLabel(name+":");
		mainPanel.add(label,c);
		label = new FontLabel("-");
		c.gridx=2;c.gridy=n;c.insets = new Insets(5,5,5,5);c.anchor=GridBagConstraints.WEST;
		c.weightx = 1.0;
		c.weighty = 1.0;
		mainPanel.add(label,c);
	
		String u = fmt.unit;
		if (useTimeFormat) {
			switch (n) {
			case 0:u="";break;
			case 1:u="s";break;
			case 2:u="m";break;
			case 3:
				if (Support.dataBase.header().getColumnName(domainColumn).equals("dateTime")) {
					u="";
				} else {
					u="h";
				}
				break;
			default:
				break;
			}		
		} else {
			if (n == 0)
				u="";
		}

		c = new GridBagConstraints();
		c.gridx=0;c.gridy=n;c.anchor=GridBagConstraints.EAST;
		c.fill = GridBagConstraints.VERTICAL;
		c.weightx = 0.0;
		c.weighty = 0.0;
		JPanel p1 = new JPanel();
		p1.setBackground(Color.MAGENTA);
		p1.setBorder(null);
		// The strips are at least 4 px wide and 22 px tall, and they stretch vertically to the row
		// height.
		p1.setMinimumSize(new Dimension(4,22));
		mainPanel.add(p1,c);
		
		c = new GridBagConstraints();
		c.gridx=3;c.gridy=n;c.anchor=GridBagConstraints.WEST;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.VERTICAL;
		JPanel p2 = new JPanel();
		p2.setBackground(Color.MAGENTA);
		p2.setBorder(null);
		p2.setMinimumSize(new Dimension(4,22));
		mainPanel.add(p2,c);
				
		// label now refers to the value label, not the name label.
		values.add(new Entry(name,label,p1,p2,column,fmt,u));		
	}
	
	/**
	 * A digital name has the form "line bit" and is split at the last space, so "Port A" gives the
	 * line "Port" and the bit "A". Only the first bit of a line adds a row; every bit is recorded
	 * on that row. Returns the next free grid row.
	 */
	private int addEntry(int n,String name) {
		int i,column;
		if (Support.dataBase.header().isDigital(name)) {
			i = name.lastIndexOf(' ');
			String m = name.substring(0,i).trim();
			if (!digitalLines.contains(m)) {
				column = Support.dataBase.header().getIndex(m);
				addLine(n++,m,column);		
				digitalLines.add(m);
			}
		
			for(Entry e : values) {
				if (e.name.equals(m))
					e.bits.add(name.substring(i+1).trim());
			}	
		} else {
			column = Support.dataBase.header().getIndex(name);
			addLine(n++,name,column);		
		}
		return n;
	}
	
	private void makePanel() {
		
		// Rebuilds from nothing: the fixed rows, a separator, then the domain column and a
		// separator if it is a real data column other than the built-in domains, then the checked
		// columns.
		values.clear();
		mainPanel.removeAll();
		int n = 0;
		if (useTimeFormat) {
			addLine(n++,"Time",timeColumn);	
			addLine(n++,"Seconds",timeColumn);	
			addLine(n++,"Minutes",timeColumn);	
			if (Support.dataBase.header().getColumnName(domainColumn).equals("dateTime")) {
				addLine(n++,"Date",timeColumn);								
			} else {
				addLine(n++,"Hours",timeColumn);							
			}
		} else {
			addLine(n++,"Sample",timeColumn);	
		}
		GridBagConstraints c = new GridBagConstraints();
		// The separator spans grid columns 0–2 and uses its own grid row.
		c.gridx=0;c.gridy=n++;c.gridwidth=3;c.weightx = 100;c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL),c);
		
		digitalLines.clear();
		if (!Support.paneChart.lastDomainColumn.equals("time")
				&& !Support.paneChart.lastDomainColumn.equals("index") 
				&& !Support.paneChart.lastDomainColumn.equals("minutes") 
				&& !Support.paneChart.lastDomainColumn.equals("dateTime") 
				&& Support.dataBase.header().getIndex(Support.paneChart.lastDomainColumn) >= 0) {
			n = addEntry(n,Support.paneChart.lastDomainColumn);
			c.gridy=n++;
			mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL),c);
		}
		
		for(String name : Support.paneChart.checkedColumns) {
			// The domain column is skipped here because it was already added above.
			if (!name.equals(Support.paneChart.lastDomainColumn))
				n = addEntry(n,name);
		}
	}
	
	/**
	 * Copies one line per row, as name, tab, value, tab, unit. The '.' is replaced with the
	 * default locale's decimal separator. A clipboard failure is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		StringBuilder sb = new StringBuilder();
		for(Entry en : values) {
			sb.append(en.name);
			sb.append('\t');
			sb.append(en.lastDisplay.replace('.',DecimalFormatSymbols.getInstance().getDecimalSeparator()));
			sb.append('\t');
			sb.append(en.unit);
			sb.append('\n');
		}
		try {
			StringSelection stringSelection = new StringSelection(sb.toString());
			Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
			clpbrd.setContents(stringSelection, null);
		} catch (Exception e2) {
			return;
		}
	}
}
