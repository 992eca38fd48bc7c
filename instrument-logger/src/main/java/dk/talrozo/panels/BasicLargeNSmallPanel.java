/*
 * Shows a panel made of an optional name line, one large primary text and up to three lines of
 * small left/right text pairs, and shrinks the fonts until everything fits the panel. The
 * constructor creates only the labels that smallLines asks for. displayLayout arranges them in a
 * GridBagLayout. Callers push new texts through the update overloads, which all end in the
 * eight-argument update. That update rewrites only the labels whose text changed, then measures
 * the texts and calls reduceFontSize until the measured block fits or canReduceFontSize says no.
 * The requestDisplayUpdate flag links a change to this resize pass and is cleared once the pass is
 * done.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

/**
 * Subclasses choose the number of small lines through the constructor; that count is fixed for the
 * life of the panel and guards every access to the small labels.
 */
public abstract class BasicLargeNSmallPanel extends BasicPanel implements ActionListener {   // Abstract superclass for panels supporting a large and n small labels. Support resizing text to fit.


    /**
     * Placeholder used for any text the caller leaves out or passes as null, so every label always
     * has text that can be measured when fonts are fitted.
     */
    private final String FILLER_TEXT = "888888";   // Large numbers.
    protected JLabel nameLabel = null;   // Name label (optional)
    protected JLabel largeLabel = null;   // Large text, the primary text
    protected JLabel small1LeftLabel = null;   // First line left small label
    protected JLabel small1RightLabel = null;   // First line right small label
    protected JLabel small2LeftLabel = null;   // Second line left small label
    protected JLabel small2RightLabel = null;   // Second line right small label
    protected JLabel small3LeftLabel = null;   // Third line left small label
    protected JLabel small3RightLabel = null;   // Third line right small label

    /**
     * Labels for lines above this count are never created and stay null, so every use of
     * small1..small3 labels is guarded by a check against smallLines.
     */
    protected int smallLines = 0;   // Number of small lines, 0, 1, 2, 3 allowed.

    /**
     * The initial "--empty--" text makes the first update see a change for every label it touches,
     * which triggers the first font fitting pass.
     */
    protected BasicLargeNSmallPanel(int smallLines) {
        super();
        this.smallLines = smallLines;

        nameLabel = new JLabel("--empty--");
        nameLabel.setInheritsPopupMenu(true);
        nameLabel.setBorder(null);
        nameLabel.setAlignmentX(0.0f);
        nameLabel.setAlignmentY(0.00f);
        nameLabel.setHorizontalAlignment(SwingConstants.CENTER);

        largeLabel = new JLabel("--empty--");
        largeLabel.setInheritsPopupMenu(true);
        largeLabel.setBorder(null);
        largeLabel.setAlignmentX(0.0f);
        largeLabel.setAlignmentY(0.0f);
        largeLabel.setHorizontalAlignment(SwingConstants.CENTER);

        // Each threshold adds one left/right pair; e.g. smallLines 2 builds small1 and small2
        // labels and leaves small3 labels null.
        if (smallLines >= 1) {
            small1LeftLabel = new JLabel("--empty--");
            small1LeftLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small1LeftLabel.setBorder(null);
            small1LeftLabel.setAlignmentX(1.0f);
            small1LeftLabel.setAlignmentY(1.0f);
            small1LeftLabel.setHorizontalAlignment(SwingConstants.LEFT);  // Left aligned text

            small1RightLabel = new JLabel("--empty--");
            small1RightLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small1RightLabel.setBorder(null);
            small1RightLabel.setAlignmentX(-1.0f);
            small1RightLabel.setAlignmentY(-1.0f);
            small1RightLabel.setHorizontalAlignment(SwingConstants.RIGHT);   // Right aligned text
        }
        if (smallLines >= 2) {
            small2LeftLabel = new JLabel("--empty--");
            small2LeftLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small2LeftLabel.setBorder(null);
            small2LeftLabel.setAlignmentX(1.0f);
            small2LeftLabel.setAlignmentY(1.0f);
            small2LeftLabel.setHorizontalAlignment(SwingConstants.LEFT);  // Left aligned text

            small2RightLabel = new JLabel("--empty--");
            small2RightLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small2RightLabel.setBorder(null);
            small2RightLabel.setAlignmentX(-1.0f);
            small2RightLabel.setAlignmentY(-1.0f);
            small2RightLabel.setHorizontalAlignment(SwingConstants.RIGHT);   // Right aligned text

        }
        if (smallLines >= 3) {
            small3LeftLabel = new JLabel("--empty--");
            small3LeftLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small3LeftLabel.setBorder(null);
            small3LeftLabel.setAlignmentX(1.0f);
            small3LeftLabel.setAlignmentY(1.0f);
            small3LeftLabel.setHorizontalAlignment(SwingConstants.LEFT);  // Left aligned text

            small3RightLabel = new JLabel("--empty--");
            small3RightLabel.setInheritsPopupMenu(true);   // Needed to make popup work.
            small3RightLabel.setBorder(null);
            small3RightLabel.setAlignmentX(-1.0f);
            small3RightLabel.setAlignmentY(-1.0f);
            small3RightLabel.setHorizontalAlignment(SwingConstants.RIGHT);   // Right aligned text

        }

    }

    @Override
    protected String getFontGroup() {
        // Builds a key from the line count and the two size flags, e.g. smallLines 2 with
        // doubleWidth set and doubleHeight clear gives "L2Sdw", so panels with the same shape
        // share one font group.
        return "L" + smallLines + "S" + (doubleWidth ? "dw" : "") + (doubleHeight ? "dh" : "");
    }

    /**
     * Passes an empty channel name and puts the filler in every other text, so all lines show
     * "888888".
     */
    @Override
    public void update() {
        update("", FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);  // Use the filler text as place holder.
    }

    /**
     * Each shorter overload fills the missing trailing texts with the filler, e.g. update("A",
     * "12.3") leaves all small labels showing "888888".
     */
    public void update(final String channel) {
        update(channel, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);  // Use the filler text as place holder.
    }

    public void update(final String channel, final String largeText) {
        update(channel, largeText, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);  // Use the filler text as place holder.
    }

    public void update(final String channel, final String largeText,
                       final String s1lt, final String s1rt) {
        update(channel, largeText, s1lt, s1rt, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);
    }

    public void update(final String channel, final String largeText,
                       final String s1lt, final String s1rt,
                       final String s2lt, final String s2rt) {
        update(channel, largeText, s1lt, s1rt, s2lt, s2rt, FILLER_TEXT, FILLER_TEXT);
    }

    /**
     * Returns early in effect when nothing changed, because the resize pass runs only while
     * requestDisplayUpdate is set.
     */
    public void update(String channel, String largeText,
                       String s1lt, String s1rt,
                       String s2lt, String s2rt,
                       String s3lt, String s3rt) {
        // Fill in data, checks whether any new data, resize if anything changes too large.
        if (channel == null) {
            channel = "";
        }

        // A null large text becomes the filler; a null channel becomes an empty string.
        if (largeText == null) {
            largeText = FILLER_TEXT;   // Ensures that the largeLabel is NOT left empty - we need to be able to measure it.
        }

        // The name label is only updated while the name is included, so a hidden name keeps its
        // old text.
        if (includeName && !nameLabel.getText().equals(channel)) {   // Name label
            nameLabel.setText(channel);
            nameLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }
        if (!largeLabel.getText().equals(largeText)) {
            largeLabel.setText(largeText);
            largeLabel.setFont(fontLarge);
            requestDisplayUpdate = true;
        }

        // A null s1lt never equals the label text, so this branch is always taken for null, and
        // the null is replaced by the filler. After these blocks each small text used in the
        // measurement below is therefore non-null whenever its line exists.
        if (smallLines >= 1 && !small1LeftLabel.getText().equals(s1lt)) {
            if (s1lt == null) {
                s1lt = FILLER_TEXT;
            }
            small1LeftLabel.setText(s1lt);
            small1LeftLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }
        if (smallLines >= 1 && !small1RightLabel.getText().equals(s1rt)) {
            if (s1rt == null) {
                s1rt = FILLER_TEXT;
            }
            small1RightLabel.setText(s1rt);
            small1RightLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }

        if (smallLines >= 2 && !small2LeftLabel.getText().equals(s2lt)) {
            if (s2lt == null) {
                s2lt = FILLER_TEXT;
            }
            small2LeftLabel.setText(s2lt);
            small2LeftLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }
        if (smallLines >= 2 && !small2RightLabel.getText().equals(s2rt)) {
            if (s2rt == null) {
                s2rt = FILLER_TEXT;
            }
            small2RightLabel.setText(s2rt);
            small2RightLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }


        if (smallLines >= 3 && !small3LeftLabel.getText().equals(s3lt)) {
            if (s3lt == null) {
                s3lt = FILLER_TEXT;
            }
            small3LeftLabel.setText(s3lt);
            small3LeftLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }
        if (smallLines >= 3 && !small3RightLabel.getText().equals(s3rt)) {
            if (s3rt == null) {
                s3rt = FILLER_TEXT;
            }
            small3RightLabel.setText(s3rt);
            small3RightLabel.setFont(fontSmall);
            requestDisplayUpdate = true;
        }


        // Runs when any label text changed above or when the flag was already set before this
        // call; the flag is cleared at the end of the pass.
        if (requestDisplayUpdate) {
            // Update size - resize texts.
            nameLabel.setFont(fontSmall);
            largeLabel.setFont(fontLarge);

            // One measured size per row: name, large text, then the three small lines; rows not in
            // use count as 0 by 0.
            BasicPanel.TextSize ts1;
            BasicPanel.TextSize ts2;
            BasicPanel.TextSize ts3;
            BasicPanel.TextSize ts4;
            BasicPanel.TextSize ts5;

            int w;
            int h;

            boolean fontAdjust = false;
            // Rough per-row font height given to reduceFontSize, which spreads the panel height
            // over the rows. The large row counts as two rows and the name as one. E.g. height 100
            // with the name shown and smallLines 2 gives 2.1*100/(1+2+2) = 42.
            int estimatedFontHeight = (int) (2.1 * getHeight() / ((includeName ? 1.0 : 0.0) + 2.0 + smallLines));

            // Repeats until the measured block fits inside the panel, or until canReduceFontSize
            // reports that the font cannot shrink further, so the loop cannot run forever on a
            // tiny panel.
            do {
                // Size large text and smallLines texts.
                ts1 = includeName ? getTextSize(fontSmall, channel) : new BasicPanel.TextSize(0, 0);   // Only measure name when in use.
                ts2 = getTextSize(fontLarge, largeText);

                // Measures the left and right texts of a line together, joined by "_", so the
                // width covers both texts plus a gap between them.
                ts3 = (smallLines >= 1) ? getTextSize(fontSmall, s1lt + "_" + s1rt) : new BasicPanel.TextSize(0, 0);   // Only measure if needed
                ts4 = (smallLines >= 2) ? getTextSize(fontSmall, s2lt + "_" + s2rt) : new BasicPanel.TextSize(0, 0);   // Only measure if needed
                ts5 = (smallLines >= 3) ? getTextSize(fontSmall, s3lt + "_" + s3rt) : new BasicPanel.TextSize(0, 0);   // Only measure if needed

                // Width is the widest line plus margin, height is the sum of all lines plus margin

                w = (int) maxw(ts1, ts2, ts3, ts4, ts5) + 8;
                // Height is the sum of the row heights plus 2, e.g. rows 12, 30, 12, 12 and 0 give
                // h = 68. Width is maxw of the rows plus 8.
                h = (int) (ts1.h + ts2.h + ts3.h + ts4.h + ts5.h) + 2;

                // Either dimension overflowing is enough to shrink; the measurement above uses the
                // fonts that were current at the start of this iteration.
                if (w > getWidth() || h > getHeight()) {

                    // The new fonts must be applied to every existing label, so that the next
                    // measurement and the final display use the same fonts.
                    reduceFontSize(estimatedFontHeight);

                    nameLabel.setFont(fontSmall);
                    largeLabel.setFont(fontLarge);

                    if (smallLines >= 1) {
                        small1LeftLabel.setFont(fontSmall);
                        small1RightLabel.setFont(fontSmall);
                    }
                    if (smallLines >= 2) {
                        small2LeftLabel.setFont(fontSmall);
                        small2RightLabel.setFont(fontSmall);
                    }
                    if (smallLines >= 3) {
                        small3LeftLabel.setFont(fontSmall);
                        small3RightLabel.setFont(fontSmall);
                    }

                    // Remembers that at least one shrink happened, so sizeFontAll is called once
                    // after the loop rather than on every iteration.
                    fontAdjust = true;
                }

            } while ((w > getWidth() || h > getHeight()) && canReduceFontSize());


            if (fontAdjust) {
                sizeFontAll();   // Force resize to adapt new fonts along text
            }
            // Cleared before revalidate and repaint, so the next update with unchanged texts skips
            // the resize pass.
            requestDisplayUpdate = false;
            this.revalidate();
            this.repaint();

        }
    }


    /**
     * Applies the panel colours to every existing label; a null colour leaves the labels' current
     * colour unchanged.
     */
    @Override
    public void updateColor() {
        if (foregroundColor != null) {
            nameLabel.setForeground(foregroundColor);
            largeLabel.setForeground(foregroundColor);
            if (smallLines >= 1) {
                small1LeftLabel.setForeground(foregroundColor);
                small1RightLabel.setForeground(foregroundColor);
            }
            if (smallLines >= 2) {
                small2LeftLabel.setForeground(foregroundColor);
                small2RightLabel.setForeground(foregroundColor);
            }
            if (smallLines >= 3) {
                small3LeftLabel.setForeground(foregroundColor);
                small3RightLabel.setForeground(foregroundColor);
            }
        }
        // The background is set independently of the foreground, so either colour can be set
        // without the other.
        if (backgroundColor != null) {
            nameLabel.setBackground(backgroundColor);
            largeLabel.setBackground(backgroundColor);
            if (smallLines >= 1) {
                small1LeftLabel.setBackground(backgroundColor);
                small1RightLabel.setBackground(backgroundColor);
            }
            if (smallLines >= 2) {
                small2LeftLabel.setBackground(backgroundColor);
                small2RightLabel.setBackground(backgroundColor);
            }
            if (smallLines >= 3) {
                small3LeftLabel.setBackground(backgroundColor);
                small3RightLabel.setBackground(backgroundColor);
            }
        }


    }


    /**
     * The includeName parameter here decides the layout and hides the field of the same name that
     * update uses.
     */
    @Override
    protected void displayLayout(boolean includeName) {
        // A hidden panel keeps its current components; the layout is rebuilt on a later call.
        if (!isVisible()) {
            return;
        }

        // Everything is removed and added again, so calling this repeatedly does not duplicate
        // labels.
        removeAll();
        setLayout(new GridBagLayout());

        GridBagConstraints cc = new GridBagConstraints();
        int y = 0;

        // Name area

        if (includeName) {
            // Rows are numbered from y, which grows by one per row. E.g. with the name shown and
            // smallLines 2 the rows are: name 0, large 1, small1 2, small2 3.
            cc.gridy = y++;
            cc.gridx = 0;
            cc.gridwidth = 2;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Expand for the channel area
            cc.anchor = GridBagConstraints.NORTH;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(nameLabel, cc);
        }
        // Data area
        cc = new GridBagConstraints();
        // The large text spans both columns, like the name, so it can use the full panel width.
        cc.gridy = y++;
        cc.gridx = 0;
        cc.gridwidth = 2;
        cc.fill = GridBagConstraints.HORIZONTAL;   // Expand for the large area - just horizontal
        cc.anchor = GridBagConstraints.CENTER;
        cc.weightx = 1.0;
        cc.weighty = 1.0;
        add(largeLabel, cc);

        if (smallLines >= 1) {
            cc = new GridBagConstraints();
            // The left label takes column 0 without advancing y; the matching right label takes
            // column 1 and then advances y, so both share one row.
            cc.gridy = y;
            cc.gridx = 0;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.WEST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small1LeftLabel, cc);

            cc = new GridBagConstraints();
            cc.gridy = y++;
            cc.gridx = 1;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.EAST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small1RightLabel, cc);
        }
        if (smallLines >= 2) {
            cc = new GridBagConstraints();
            cc.gridy = y;
            cc.gridx = 0;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.WEST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small2LeftLabel, cc);

            cc = new GridBagConstraints();
            cc.gridy = y++;
            cc.gridx = 1;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.EAST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small2RightLabel, cc);
        }

        if (smallLines >= 3) {
            cc = new GridBagConstraints();
            cc.gridy = y;
            cc.gridx = 0;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.WEST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small3LeftLabel, cc);

            cc = new GridBagConstraints();
            cc.gridy = y++;
            cc.gridx = 1;
            cc.fill = GridBagConstraints.HORIZONTAL;   // Just horizontal fit
            cc.anchor = GridBagConstraints.EAST;
            cc.weightx = 1.0;
            cc.weighty = 1.0;
            add(small3RightLabel, cc);
        }

        // Called after the components are rebuilt, so the font sizing works on the new layout.
        forceFontResize();
    }

    /**
     * Writes one text per line in display order: name, large, then each small line left text
     * before right text. E.g. smallLines 1 gives "name\nlarge\nleft\nright\n". The name label's
     * text is included even when the name is not shown.
     */
    protected String generateClipboardText() {   // Returns clipboard text for the current display
        StringBuilder sb = new StringBuilder();
        sb.append(nameLabel.getText());
        sb.append("\n");
        sb.append(largeLabel.getText());
        sb.append("\n");
        if (smallLines >= 1) {
            sb.append(small1LeftLabel.getText());
            sb.append("\n");
            sb.append(small1RightLabel.getText());
            sb.append("\n");
        }
        if (smallLines >= 2) {
            sb.append(small2LeftLabel.getText());
            sb.append("\n");
            sb.append(small2RightLabel.getText());
            sb.append("\n");
        }
        if (smallLines >= 3) {
            sb.append(small3LeftLabel.getText());
            sb.append("\n");
            sb.append(small3RightLabel.getText());
            sb.append("\n");
        }

        return sb.toString();
    }

    @Override
        protected void popupMenuAdjust() {   // Adds the copy to clipboard entry
        // The text is built when the item is clicked, not when the menu is built, so it reflects
        // the labels at click time.
        JMenuItem mi = new FontAdjust.FontMenuItem("Copy to clipboard");
        mi.addActionListener((ActionEvent event) -> {
            toClipboard(generateClipboardText());
        });
        // Appends the item to the existing popupMenu; the labels reach this popup because they
        // inherit their parent's popup menu.
        popupMenu.add(mi);
    }


}
