/*
 * Base for panels that show an optional name label and two buttons, stacked vertically or side by
 * side. Both buttons send the commands "firstButton" and "secondButton" to this panel's
 * actionPerformed, which subclasses provide. displayLayout rebuilds the grid for the current
 * orientation and flags an update. update then shrinks fontLarge until label and buttons fit the
 * panel. The "hz" parameter sets the orientation in setParams, is toggled from the popup menu and
 * is written back by generateParams.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;

public abstract class BasicDualButtonPanel extends BasicPanel implements ActionListener {
	protected JLabel nameLabel = null;
	protected JButton firstButton = null;
	protected JButton secondButton = null;
	private boolean horizontal = false;

	protected BasicDualButtonPanel() {
		nameLabel = new JLabel("--empty--");
		nameLabel.setInheritsPopupMenu(true);
		nameLabel.setBorder(null);
		nameLabel.setAlignmentX(LEFT_ALIGNMENT);
		nameLabel.setAlignmentY(TOP_ALIGNMENT);
		nameLabel.setHorizontalAlignment(JLabel.CENTER);

		firstButton = new JButton("");
		firstButton.setActionCommand("firstButton");
		firstButton.addActionListener(this);
		firstButton.setInheritsPopupMenu(true);
		firstButton.setMargin(new Insets(2, 2, 2, 2));
		secondButton = new JButton("");
		secondButton.setActionCommand("secondButton");
		secondButton.addActionListener(this);
		secondButton.setMargin(new Insets(2, 2, 2, 2));
		secondButton.setInheritsPopupMenu(true);

		// horizontal is still false here, so a new panel starts with the vertical layout.
		displayLayout(includeName);
	}

	/**
	 * The "hz" suffix gives horizontal layouts a font group separate from vertical ones.
	 */
	protected String getFontGroup() {
		return "DualButton" + (doubleWidth ? "dw" : "") + (doubleHeight ? "dh" : "") + (horizontal ? "hz" : "");
	}

	public BasicPanel.ParamsSet getParamsSet() {
		BasicPanel.ParamsSet ps = super.getParamsSet();
		ps.addParams("hz");
		return ps;
	}
	public void setParams(BasicPanel.ParamsSet paramsSet)
	{
		// Assigned before super.setParams, so anything reached from it already sees the new
		// orientation.
		horizontal = paramsSet.isPresent("hz");
		super.setParams(paramsSet);
	}

	@Override
	public void update() {
		if (!requestDisplayUpdate) return;

		int w = 0, h = 0;
		boolean fontAdjust = false;
		nameLabel.setFont(fontLarge);
		firstButton.setFont(fontLarge);
		secondButton.setFont(fontLarge);
		do {
			TextSize ts1 = includeName ? getTextSize(fontLarge, nameLabel.getText()) : new TextSize(0, 0);
			TextSize ts2 = getButtonSize(firstButton);
			TextSize ts3 = getButtonSize(secondButton);
			int lines = 0;
			if (horizontal) {
				w = (int) (ts2.w + ts3.w);
				h = (int) (ts1.h + maxx(ts2.h, ts3.h)) + 4;
				w = (int) maxx(w, ts1.w) + 8;
				lines = 1 + (includeName ? 1 : 0);
			} else {
				w = (int) maxx(ts2.w, ts3.w);
				h = (int) (ts1.h + ts2.h + ts3.h) + 4;
				w = (int) maxx(w, ts1.w) + 8;
				lines = 2 + (includeName ? 1 : 0);
			}
			if (w > getWidth() || h > getHeight()) {
				// The font height limit is the panel height shared among the text rows, for
				// example height 90 over 3 rows allows 30.
				reduceFontSize(getHeight() / lines);
				nameLabel.setFont(fontLarge);
				firstButton.setFont(fontLarge);
				secondButton.setFont(fontLarge);
				fontAdjust = true;
			}

		} while ((w > getWidth() || h > getHeight()) && canReduceFontSize());
		// All fonts are resized once after the loop, only if something shrank.
		if (fontAdjust) sizeFontAll();

		revalidate();
		requestDisplayUpdate = false;
	}

	@Override
	public void updateColor() {
		firstButton.setForeground(foregroundColor);
		secondButton.setForeground(foregroundColor);
		nameLabel.setForeground(foregroundColor);
		requestDisplayUpdate = true;
	}

	/**
	 * The label spans both columns in row 0. The buttons go in row n, either in columns 0 and 1 or
	 * in rows n and n+1 of column 0. Every cell has weight 1 and fills both ways, so the buttons
	 * share spare space evenly.
	 */
	protected void displayLayout(boolean includeName) {
		removeAll();
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		int n = 0;
		if (includeName) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.NORTH;
			c.gridwidth = 2; // Both columns
			c.weightx = 1.0;
			c.weighty = 1.0;
			add(nameLabel, c);
			n++;
		}

		if (horizontal) {
			c = new GridBagConstraints();
			c.gridy = n;
			c.gridx = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(1, 1, 1, 1);
			add(firstButton, c);
			c = new GridBagConstraints();
			c.gridy = n;
			c.gridx = 1;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(1, 1, 1, 1);
			add(secondButton, c);
		} else {
			c = new GridBagConstraints();
			c = new GridBagConstraints();
			c.gridy = n;
			c.gridx = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets(1, 1, 1, 1);
			add(firstButton, c);
			c = new GridBagConstraints();
			c.gridy = n + 1;
			c.gridx = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.insets = new Insets(1, 1, 1, 1);
			c.anchor = GridBagConstraints.CENTER;
			c.fill = GridBagConstraints.BOTH;
			add(secondButton, c);
		}
		requestDisplayUpdate = true;
		forceFontResize();
	}

	protected void popupMenuAdjust() {
		JMenuItem mi = null;
		mi = new FontAdjust.FontCheckBoxMenuItem("Horizontal");
		mi.setSelected(horizontal);
		mi.setActionCommand("horizontal");
		mi.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// The orientation flips and the layout is rebuilt at once, using the field
				// includeName.
				horizontal = !horizontal;
				displayLayout(includeName);
			}
		});
		popupSubMenu.add(mi);
	}

	public boolean needData() {
		return false;
	}
	public String generateParams()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(super.generateParams());
		// The trailing space separates parameters, matching "hz" in getParamsSet and setParams.
		if (horizontal) sb.append("hz ");
		return sb.toString();
	}

}
