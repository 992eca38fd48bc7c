/*
 * Shows the details of one histogram bin in a single always-on-top dialog: the channel name, the
 * value, the bin's center, start, end and span, and its count and share of the total. makePanel
 * builds fixed rows once, and updataValues then fills them by list index, so the order of addLine
 * calls must match indexes 0–6. The static popupValues holds the current dialog; each new dialog
 * first closes the old one, and hiding or closing clears the slot. A popup menu copies the channel
 * and all rows to the clipboard.
 */
package dk.talrozo.main;

import dk.talrozo.main.FontAdjust.FontLabel;
import dk.talrozo.main.FontAdjust.FontMenuItem;
import dk.talrozo.main.FontAdjust.FontPanel;
import dk.talrozo.main.ValueFormat.ValueFormatter;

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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class PopupValuesHistogram extends JDialog implements ActionListener {
	
	/**
	 * Filled by the caller. Span is derived as end − start, and the percent as count/totalCount.
	 */
	public static class HistogramValues {
		double value,center,start,end;
		int count,totalCount;
	}

	/**
	 * Public, so callers can reach and update the current dialog. The listeners clear it only
	 * while it still refers to that dialog.
	 */
	public static PopupValuesHistogram popupValues = null;
	private JPanel mainPanel = null;
	private List<Entry> values = new ArrayList<Entry>();
	private JLabel channelLabel;
	
	private class Entry {
		String name;
		JLabel label;
		/**
		 * The text last shown, used when copying. It is empty until the first update.
		 */
		String lastValue = "";
	
		public Entry(String name,JLabel label) {
			this.name = name;
			this.label = label;
		}
		
		/**
		 * The formatted value plus a space and the unit. The int overload is used for the count.
		 */
		public void update(Double value,ValueFormatter format,String unit) {
			lastValue = format.formatDisplay(value.doubleValue()) + " " + unit;
			label.setText(lastValue);
		}
		
		public void update(int value,ValueFormatter format,String unit) {
			lastValue = format.formatDisplay(value) + " " + unit;
			label.setText(lastValue);
		}
		
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append("\t"); 
			sb.append(lastValue);
			return sb.toString();
		}
	}
	
	
	public PopupValuesHistogram(Component frame) {
	
		PopupValuesHistogram.closeAll();
		popupValues = this;
				
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		
		setAlwaysOnTop(true);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				if (PopupValuesHistogram.this == popupValues)
					popupValues = null;
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				if (PopupValuesHistogram.this == popupValues)
					popupValues = null;
			}
		});

		setTitle("Values histogram");
				
		mainPanel = new FontPanel();
		((FontPanel)mainPanel).setScaleWidth(180);
		mainPanel.setLayout(new GridBagLayout());
		setContentPane(mainPanel);

	    JPopupMenu popup = new JPopupMenu();
	    JMenuItem mi = new FontMenuItem("Copy to clipboard");
	    mi.addActionListener(this);
	    popup.add(mi);

		makePanel();
		
		((FontPanel)mainPanel).setScaleHeight(values.size() * 20 + 20);

		mainPanel.setComponentPopupMenu(popup);		
		pack();
		setVisible(true);
		Point p = frame.getLocationOnScreen();
		p.x += frame.getWidth();
		p.y += 50;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Clamped to the right edge of the screen and moved 300 px further down when it would not
		// fit, as in PopupValues.
		if (p.x >= screenSize.width - this.getWidth()) {
			p.x = screenSize.width - this.getWidth();
			p.y += 300;
		}
		setLocation(p);
	}
	
	public static void closeAll() {
		if (popupValues != null) {
			popupValues.dispose();
			popupValues = null;
		}
	}
	
	private void addLine(int n,String name) {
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
		values.add(new Entry(name,label));		
	}
	
	/**
	 * A separator spanning grid columns 0–2 in row n.
	 */
	private void addMarker(int n) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;c.gridy=n++;c.gridwidth=3;c.weightx = 100;c.fill=GridBagConstraints.HORIZONTAL;
		mainPanel.add(new JSeparator(SwingConstants.HORIZONTAL),c);
	}

	/**
	 * A centered label across the top for the channel name, whose text is set in updataValues.
	 */
	private void addChannel(int n) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx=0;c.gridy=n++;c.gridwidth=3;c.weightx = 100;c.anchor=GridBagConstraints.CENTER;c.fill=GridBagConstraints.HORIZONTAL;
		channelLabel = new FontLabel();
		channelLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mainPanel.add(channelLabel,c);
	}

	/**
	 * Grid rows: 0 channel, 1 Value, 2 separator, 3–6 Center/Start/End/Span, 7 separator, 8 Count,
	 * 9 Percent. The values list indexes run 0–6 in that same order, without the channel and
	 * separators.
	 */
	private void makePanel() {	
		values.clear();
		mainPanel.removeAll();
		int n = 0;
		addChannel(n++);	
		addLine(n++,"Value");	
		addMarker(n++);
		addLine(n++,"Center");	
		addLine(n++,"Start");
		addLine(n++,"End");	
		addLine(n++,"Span");	
		addMarker(n++);
		addLine(n++,"Count");
		addLine(n++,"Percent");
	}
	
	public void updataValues(int column,HistogramValues histogramValues) {
		// The first five rows use the column's own formatter and unit; the count is an integer
		// with no unit.
		ValueFormat fmt = Support.dataBase.format().get(column);
		channelLabel.setText(Support.dataBase.header().getColumnName(column));
		values.get(0).update(histogramValues.value, fmt.format, fmt.unit);
		values.get(1).update(histogramValues.center, fmt.format, fmt.unit);
		values.get(2).update(histogramValues.start, fmt.format, fmt.unit);
		values.get(3).update(histogramValues.end, fmt.format, fmt.unit);
		values.get(4).update(histogramValues.end-histogramValues.start, fmt.format, fmt.unit);
		values.get(5).update(histogramValues.count, ValueFormat.formatInt, "");
		double pct = 100.0 * histogramValues.count / histogramValues.totalCount;
		// Coarser formats are used for larger shares. Shares of 0.1% or less are shown in ppm,
		// since 1% equals 10000 ppm; for example 0.05% becomes 500 ppm. A zero count takes the
		// first branch.
		if (pct > 10 || histogramValues.count == 0) {
			values.get(6).update(pct,ValueFormat.formatX1,"%");
		} else if (pct > 1) {
			values.get(6).update(pct,ValueFormat.formatX2,"%");
		} else if (pct > 0.1) {
			values.get(6).update(pct,ValueFormat.formatX3,"%");
		} else {
			values.get(6).update(pct*10000,ValueFormat.formatX1,"ppm");
		}
	}
	
	/**
	 * Copies the channel name on the first line, then one "name<TAB>value unit" line per row. A
	 * clipboard failure is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		StringBuilder sb = new StringBuilder();
		sb.append(channelLabel.getText());
		sb.append('\n');
		for(Entry en : values) {
			sb.append(en.toString());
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
