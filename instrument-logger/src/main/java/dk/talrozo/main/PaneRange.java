/*
 * Shows per-column statistics for a chosen sample range of the shared database and keeps them
 * refreshed. The two text fields hold range expressions. On Enter or focus loss, updateInput
 * parses them into dataBaseRange. While the pane is selected, a 300 ms timer calls
 * statValues.update(), and its updater recomputes every StatValue over that range and rewrites the
 * range label. setupLayout rebuilds the rows from the database's data columns when the column set
 * changes, and it fixes whether slopes are allowed. The slope radio buttons, setSlope and
 * generateScript read and write the slope mode kept in statValues.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.table.TableCellRenderer;

// GUI class to display one range
public class PaneRange extends FocusAdapter implements Main.PaneInterface, ActionListener {
	private JPanel mainPanel = null;
    private JPanel bottomPanel = null;
    private JTable table = null;
    private JTextField firstSampleTextField = null;
    private JTextField lastSampleTextField = null;
    private JRadioButton displaySlopeSecondsRadioButton = null;
    private JRadioButton displaySlopeMinutesRadioButton = null;
    private JRadioButton displaySlopeHoursRadioButton = null;
    private JLabel rangeLabel = null;
    /**
     * Starts as the whole-database range; replaced only when updateInput parses both fields
     * without an exception, and read by updater on every refresh.
     */
    private DataBase.DataBaseRange dataBaseRange = Support.dataBase.getRange();
    /**
     * isTimeBased and domainColumn are assigned only in setupLayout, so before the first column
     * update slopes are disabled and the domain column is -1.
     */
    private boolean isTimeBased = false;
    private int domainColumn = -1;
    private Timer timer = null;
	/**
	 * rowId and rowColor hold the renderer state of the most recently rendered row.
	 */
	private String rowId = null;
	private Boolean rowColor = false;
    
    PaneRange() {
        // The timer is started in select and stopped in deselect, so statistics are recomputed
        // every 300 ms only while this pane is selected.
        timer = new Timer(300, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                updateTime();
            }
        });
    }

	@Override
	public int getHotKey() {
		return KeyEvent.VK_R;
	}

	/**
	 * Parses immediately, as if the user had committed the fields; invalid text turns both fields
	 * to the error color and keeps the previous range.
	 */
	public void setRange(String fs, String ls) {
		firstSampleTextField.setText(fs);
		lastSampleTextField.setText(ls);
		updateInput();
	}

	/**
	 * For data that is not time-based, the requested slope is replaced by ' ' whatever was passed,
	 * and no radio button changes.
	 */
	public void setSlope(char slope) {
		if (!isTimeBased) {
			statValues.setSlopeMode(' ');
			slope = ' ';
		} else {
			switch (slope) {
			case 'h':
				displaySlopeHoursRadioButton.setSelected(true);
				break;
			case 'm':
				displaySlopeMinutesRadioButton.setSelected(true);
				break;
			case 's':
				displaySlopeSecondsRadioButton.setSelected(true);
				break;
			// An unrecognised letter leaves the radio buttons as they are, but it is still handed
			// to setSlopeMode below.
			default:
				break;
			}
		}
		statValues.setSlopeMode(slope);
        updateTime();
	}

	@Override
	public String getTitle() {
		return "Range";
	}

	@Override
	public JPanel getPanel() {
		// Every call builds fresh components and overwrites the fields, so the listeners and text
		// fields used elsewhere are those of the most recent panel.
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
        table = new FontAdjust.FontTable(statValues) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
				JLabel comp = (JLabel) super.prepareRenderer(renderer, row, col);
				// The first column is left aligned with a 10 pixel left padding; all other columns
				// are centered.
				if (col == 0) {
					comp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
					comp.setHorizontalAlignment(SwingConstants.LEFT);
				} else {
					comp.setHorizontalAlignment(SwingConstants.CENTER);
				}
            	// Cells painted with the selection color keep it; the comparison relies on
            	// selectedCellbackground being captured from this table.
            	if (!comp.getBackground().equals(Support.colorScheme.selectedCellbackground)) {
					switch (Support.systemSettings.deviceTableBackground) {
					case OneInFour:
						// Shades rows 0, 4, 8 and so on, regardless of the entry names.
						rowColor = row % 4 == 0;
						break;
					// The group is the part of the entry name before the first '.'; the shade
					// flips each time the group differs from the previous row. Example:
					// names a.x, a.y, b.x give rows 0 and 1 plain and row 2 shaded.
					case Alternate: {
						rowColor = false;
						for (int i = 0; i <= row; i++) {
							String id = statValues.getEntry(i).getName();
							id = id.substring(0, id.indexOf('.'));
							if (i > 0 && !id.equals(rowId)) {
								rowColor = !rowColor;
							}
							rowId = id;
						}
					}
						break;
					// Shades only the first row of each group, comparing the previous row's name
					// cut at its own first '.'. Example: a.x, a.y, b.z shade rows 0 and 2.
					case First: {
						rowColor = false;
						String id = statValues.getEntry(row).getName();
						int n = id.indexOf('.');
						id = id.substring(0, n);
						String id2 = "none";
						if (row != 0) { 	
							id2 = statValues.getEntry(row - 1).getName();
							id2 = id2.substring(0, id2.indexOf('.'));
						}
						if (row == 0 || !id.equals(id2)) {
							rowId = id;
							rowColor = true;
						}
					}
						break;
					}
					comp.setBackground(rowColor ? Support.colorScheme.tableGridAlternateBackground : Support.colorScheme.textBackground);
            	}
            	return comp;
            }
        };
        // The selection colors are stored in the shared color scheme so the renderer can tell
        // selected cells apart; PaneRemap overwrites the same fields with its own table's colors.
        Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
        Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // The name column is 200 wide, the second column 50, and the remaining seven 90 each, with
        // auto-resize off, so wide tables scroll horizontally.
        table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 200, 50, 90, 90, 90, 90, 90, 90, 90 }));
        table.setModel(statValues);
        table.getTableHeader().setReorderingAllowed(false);

		mainPanel.add(new JScrollPane(table));
		bottomPanel = new JPanel();
        bottomPanel.setLayout(new GridBagLayout());
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

        // FIRST
        JLabel label = new FontAdjust.FontLabel("First sample:");
        label.setToolTipText(
    			"<html>Formats supported:<br>" +
    			"Empty: All data<br>" +
    			"seconds from start<br>" +
    			"h:m:s hour minutes seconds<br>" +
    			"postfix with h/m for hours/minutes<br>" +
    			"#sampleNumber<br>" +
    			"Prefix with - means from end of data<br>" +
    			"Prefix with w for width/lenght of data, only in last field");
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(label, c);
        firstSampleTextField = new FontAdjust.FontTextField(8);
        firstSampleTextField.setToolTipText(
	    			"<html>Formats supported:<br>" +
	    			"Empty: All data<br>" +
	    			"seconds from start<br>" +
	    			"h:m:s hour minutes seconds<br>" +
	    			"postfix with h/m for hours/minutes<br>" +
	    			"#sampleNumber<br>" +
	    			"Prefix with - means from end of data<br>" +
	    			"Prefix with w for width/lenght of data, only in last field");
        // Enter and loss of focus both reparse the range, so a typed range takes effect without a
        // separate button.
        firstSampleTextField.addActionListener(this);
        firstSampleTextField.addFocusListener(this);
        firstSampleTextField.setMinimumSize(new Dimension(30, 20));
        c = new GridBagConstraints();
        c.gridx = 1;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(firstSampleTextField, c);
        
        // LAST
        label = new FontAdjust.FontLabel("Last sample:");
        label.setToolTipText(
    			"<html>Formats supported:<br>" +
    			"Empty: All data<br>" +
    			"seconds from start<br>" +
    			"h:m:s hour minutes seconds<br>" +
    			"postfix with h/m for hours/minutes<br>" +
    			"#sampleNumber<br>" +
    			"Prefix with - means from end of data<br>" +
    			"Prefix with w for width/lenght of data, only in last field");
        c = new GridBagConstraints();
        c.gridx = 2;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(label, c);
        lastSampleTextField = new FontAdjust.FontTextField(8);
        lastSampleTextField.setToolTipText(
	    			"<html>Formats supported:<br>" +
	    			"Empty: All data<br>" +
	    			"seconds from start<br>" +
	    			"h:m:s hour minutes seconds<br>" +
	    			"postfix with h/m for hours/minutes<br>" +
	    			"#sampleNumber<br>" +
	    			"Prefix with - means from end of data<br>" +
	    			"Prefix with w for width/lenght of data, only in last field");
        lastSampleTextField.addActionListener(this);
        lastSampleTextField.addFocusListener(this);
        lastSampleTextField.setMinimumSize(new Dimension(30, 20));
        c = new GridBagConstraints();
        c.gridx = 3;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(lastSampleTextField, c);
        
        // SLOPE
        c = new GridBagConstraints();
        c.gridx = 4;
        c.weightx = 0.1;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2,2,2,2);
        bottomPanel.add(new FontAdjust.FontLabel("Slope:"), c);
    	// The button group keeps the three choices exclusive; each action command is the slope
    	// letter that slopeChanged passes on.
    	ButtonGroup displayGroup = new ButtonGroup();
    	displaySlopeSecondsRadioButton = new FontAdjust.FontRadioButton("/s");
        displaySlopeSecondsRadioButton.setActionCommand("s");
        displaySlopeSecondsRadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridx = 5;
        c.weightx = 0.1;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2,2,2,2);
        bottomPanel.add(displaySlopeSecondsRadioButton, c);
        displayGroup.add(displaySlopeSecondsRadioButton);
        displaySlopeMinutesRadioButton = new FontAdjust.FontRadioButton("/m");
        displaySlopeMinutesRadioButton.setActionCommand("m");
        displaySlopeMinutesRadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridx = 6;
        c.weightx = 0.1;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2,2,2,2);
        bottomPanel.add(displaySlopeMinutesRadioButton, c);
        displayGroup.add(displaySlopeMinutesRadioButton);
        displaySlopeHoursRadioButton = new FontAdjust.FontRadioButton("/h");
        displaySlopeHoursRadioButton.setActionCommand("h");
        displaySlopeHoursRadioButton.addActionListener(slopeListener);
        c = new GridBagConstraints();
        c.gridx = 7;
        c.weightx = 0.1;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(2,2,2,2);
        bottomPanel.add(displaySlopeHoursRadioButton, c);
        displayGroup.add(displaySlopeHoursRadioButton);
        // Seconds is shown as selected initially without calling setSlopeMode, so the mode stays
        // whatever setupLayout or setSlope last set.
        displaySlopeSecondsRadioButton.setSelected(true);

        // Range label
        rangeLabel = new FontAdjust.FontLabel();
        c = new GridBagConstraints();
        c.gridx = 8;
        c.weightx = 1;
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(5, 5, 5, 5);
        bottomPanel.add(rangeLabel, c);
        
        //RIGHT CLICK MENU
        JPopupMenu popup = new JPopupMenu();
        JMenuItem mi = new FontAdjust.FontMenuItem("Copy to clipboard");
        mi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				statValues.copyToClipboard();
			}
        });
        popup.add(mi);
        table.setComponentPopupMenu(popup);

		return mainPanel;
	}

	@Override
	public void changeDevicesOrTable(Support.UpdateType type) {
		// StartInit is ignored, and only a ColumnsTable update rebuilds the rows; other update
		// types leave the table unchanged.
		if (type.equals(Support.UpdateType.StartInit)) {
			return;
		}
        if (type == Support.UpdateType.ColumnsTable) {
        	setupLayout();
        }
	}


	private void updateTime() {
		statValues.update();
	}


	/**
	 * Both fields are validated together by one database call. Statistics are not recomputed here;
	 * the new range appears on the next timer tick or slope change.
	 */
	private void updateInput() {
		try {
			dataBaseRange = Support.dataBase.getRange(domainColumn, firstSampleTextField.getText(), lastSampleTextField.getText());
			firstSampleTextField.setBackground(Support.colorScheme.textBackground);
			lastSampleTextField.setBackground(Support.colorScheme.textBackground);
		} catch (Exception e) {
			firstSampleTextField.setBackground(Support.colorScheme.errorBackground);
			lastSampleTextField.setBackground(Support.colorScheme.errorBackground);
		}
	}
	
	
	
	@Override
	public void select() {
		// Refreshes at once so the pane does not show stale numbers for the first 300 ms.
		timer.start();
        updateTime();
	}

	@Override
	public void deselect() {
		timer.stop();
	}

	@Override
	public void focusLost(FocusEvent arg0) {
		updateInput();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		updateInput();
	}
	
    /**
     * Leaves everything unchanged while there is no device list. Otherwise it reads the domain
     * column, replaces all rows with one per data column, and sets the slope mode to '\0' for
     * time-based data or ' ' otherwise.
     */
    private void setupLayout() {
        if (InterfaceThreads.getDevices() == null) {
            return;
        }
        domainColumn = Support.dataBase.header().getDomainColumn();
        isTimeBased = Support.dataBase.header().isTimeColumn(domainColumn);

        // remove all columns
        statValues.clear();
        
        // add all data columns
        statValues.addAll(Support.dataBase.header().getDataColumnsList());
        statValues.update();

        statValues.setSlopeMode(isTimeBased ? '\0' : ' ');
    }
    
    /**
     * Serves as both the table model and the collection of StatValue rows; updater is the hook
     * that recomputes them from the current range.
     */
    StatValues statValues = new StatValues(false) {
        @Override
        public void updater() {
            if (Support.dataBase.rows() == 0) {
                return;
            }
            // getLastIndex is treated as one past the final sample. Example: firstIndex 10 and
            // lastIndex 110 give first 10, last 109, and 100 samples.
            int last = dataBaseRange.getLastIndex() - 1;
            int first = dataBaseRange.getFirstIndex();
            // For an empty or inverted range, the duration and sample count fall back to the whole
            // database, while the column statistics below still use dataBaseRange.
            if (last < first) {
                last = Support.dataBase.rows() - 1;
                first = 0;
            }
            // The difference of the domain values at both ends; it is a duration when the domain
            // is time-based, and it is passed to every StatValue along with its column slice.
            double time = Support.dataBase.getValue(last, domainColumn) - Support.dataBase.getValue(first, domainColumn);
            for (StatValues.StatValue st : statValues) {
                st.update(Support.dataBase.getColumnRange(dataBaseRange, st.getColumnNo()), time);
            }
            String s = "Range: ";
            if (isTimeBased) {
                s += Support.showPeriod(time) + " / ";
            }
            // Produces, for example, "Range: <period> / 100 samples", and omits the period for
            // data that is not time-based.
            s += (last - first + 1) + " samples";
            rangeLabel.setText(s);
        }
    };

    
	/**
	 * Shared by the three slope radio buttons and forwards their action command.
	 */
	private class SlopeListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			slopeChanged(e.getActionCommand());
		}

	}

    SlopeListener slopeListener = new SlopeListener();
	private void slopeChanged(String cmd) {
		// When the data is not time-based, the button choice is overridden with ' '; in all cases
		// the table is refreshed afterwards.
		if (!isTimeBased) {
			statValues.setSlopeMode(' ');
		} else {
			if (cmd == "s")
				statValues.setSlopeMode('s');
			else if (cmd == "m")
				statValues.setSlopeMode('m');
			else if (cmd == "h")
				statValues.setSlopeMode('h');
		}
		updateTime();
	}

	/**
	 * Returns two script lines: first "#RangeSamples" with the trimmed, conditionally quoted text
	 * of both fields, then "#RangeOptions /" followed by the current slope character.
	 */
	public List<String> generateScript() {
		List<String> list = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		sb.append("#RangeOptions ");
		sb.append("/" + statValues.getSlopeMode());
		String range = "#RangeSamples " + Support.conditionalQuote(firstSampleTextField.getText().trim()) + " " + Support.conditionalQuote(lastSampleTextField.getText().trim());
		list.add(range);
		list.add(sb.toString());
		return list;
	}
}
