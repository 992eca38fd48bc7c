/*
 * Modal dialog for choosing how a column's values are formatted: a combo box of format types plus
 * radio buttons for the digit count and the SI lower limit. The constructor parses the current
 * formatter's string into format, decimals and minSI. Button actions update those fields.
 * getFormatString turns them back into a format string, which show passes to
 * ValueFormat.getFormatter. The option panels are rebuilt whenever the type changes.
 */
package dk.talrozo.main;

import java.awt.Dialog;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.WindowConstants;

/**
 * Popup for input of value format
 * 
 */
public class PopupCustomFormat extends PopupBase implements ActionListener {
    private JComboBox<String> typeComboBox;
    private JPanel digitsPanel;
    private JPanel siLimitsPanel;
    /**
     * Digit count for the chosen type, or -1 for types that take none, so that no digit button is
     * preselected.
     */
    private int decimals = 0;
    /**
     * Chosen lower SI prefix; '.' means none was picked, which drops the suffix from the format
     * string.
     */
    private char minSI = '.';
    private String format = "";
    /**
     * Bit names of a digital format, comma separated, e.g. "on,off"; empty for other formats.
     */
    private String digitalNames = "";
    /**
     * Set only by the Ok button, so closing the dialog any other way gives a null result.
     */
    private boolean ok = false;

    private static final String typeFixed = "Fixed number of decimals";
    private static final String typeVar = "Maximum number of decimals";
    private static final String typeSiBasic = "SI";
    private static final String typeSiDigits = "SI with maximum digits";
    private static final String typeSiLimits = "SI with maximum digits and lower limit";
    private static final String typeInt = "Integer";
    private static final String typeDigital = "Digital bits";
    
    PopupCustomFormat(String columnName, ValueFormat.ValueFormatter vf) {
        setTitle("Value format for " + columnName);
        definePopupName("ValueFormat", false);

        String s = vf.toString();
        // Each pattern must match the whole string. For example, D4 gives fixed with 4 decimals,
        // and SI5m gives the limited SI type with 5 digits and minimum m. A string that matches
        // none leaves format empty.
        if (s.matches("D[0-9]")) {
        	format = typeFixed;
        	decimals = s.charAt(1) - '0';
        }
        else if (s.matches("X[0-9]")) {
        	format = typeVar;
        	decimals = s.charAt(1) - '0';
        }
        else if (s.matches("SI[3-9]")) {
        	format = typeSiDigits;
        	decimals = s.charAt(2) - '0';
        }
        else if (s.matches("SI[3-9][_munpfazy]")) {
        	format = typeSiLimits;
        	decimals = s.charAt(2) - '0';
        	minSI = s.charAt(3);
        }
        else if (s.equalsIgnoreCase("SI")) {
        	format = typeSiBasic;
        	decimals = -1;
        }
        else if (s.equalsIgnoreCase("INT")) {
        	format = typeInt;
        	decimals = -1;
        }
        else if (s.equalsIgnoreCase("DIGITAL") || vf.digitalValues() > 0) {
        	format = typeDigital;
        	decimals = -1;
        	for (int i = 0; i < vf.digitalValues(); i++)
        		digitalNames += (i > 0 ? "," : "") + vf.getValueName(i);
        }

        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        add(makePanel());
        // updateLayout then builds the option panels for the parsed type.
        typeComboBox.setSelectedItem(format);
        updateLayout();
    }

    /** Show a value format definer
     * 
     * @param location The location
     * @param columnName The label of the column
     * @param vf The current format
     * @return The new format or null
     */
    static ValueFormat.ValueFormatter show(Point location, String columnName, ValueFormat.ValueFormatter vf) {
        PopupCustomFormat pcf = new PopupCustomFormat(columnName, vf);
        pcf.setLocation(location);
        // Blocks here, since the dialog is application modal, until Ok hides it or the dialog is
        // closed.
        pcf.setVisible(true);
        System.out.println("Result: " + pcf.getFormatString());
        ValueFormat.ValueFormatter retVf = pcf.ok ? ValueFormat.getFormatter(pcf.getFormatString()) : null;
        pcf.dispose();
        return retVf;
    }

    /** Get a formatter format string

     * @return A format string, for instance "D4" */
    private String getFormatString() {
        
        if (format.equalsIgnoreCase(typeFixed)) {
        	// decimals can be -1 after switching from a type without digits, so it is clamped; for
        	// example, SI then Fixed gives D0.
        	if (decimals < 0) decimals = 0;
        	return "D" + Integer.toString(decimals);
        }
        if (format.equalsIgnoreCase(typeVar)) {
        	if (decimals < 0) decimals = 0;
            return "X" + Integer.toString(decimals);
        }
        if (format.equalsIgnoreCase(typeSiDigits)) {
        	// SI digit counts start at 3, matching the SI[3-9] patterns the constructor accepts.
        	if (decimals < 3) decimals = 3;
            return "SI" + Integer.toString(decimals);
        }
        if (format.equalsIgnoreCase(typeSiLimits)) {
        	if (decimals < 3) decimals = 3;
            // Example: 5 digits with minimum u give SI5u; with no minimum picked the result is
            // just SI5.
            return "SI" + Integer.toString(decimals)+ (minSI != '.' ? minSI : "");
        }
        if (format.equalsIgnoreCase(typeSiBasic)) 
            return "SI";
        if (format.equalsIgnoreCase(typeInt)) 
            return "INT";
        if (format.equalsIgnoreCase(typeDigital)) 
            return "digital(" + digitalNames + ")";
        
        // Any other selection, including an empty format, falls back to D4.
        return "D4";
    }

    private void updateLayout() {
		generateDecimals();
		generateSiLimits();
		pack();
	}
    
    private void generateDecimals() {
    	// Clearing first lets a type change replace the old buttons instead of adding to them.
    	digitsPanel.removeAll();
    	
        if (format.equalsIgnoreCase(typeFixed) || format.equalsIgnoreCase(typeVar) || format.equalsIgnoreCase(typeSiDigits) ||
        		format.equalsIgnoreCase(typeSiLimits)) {
        	int start = 0;
        	if (format.equalsIgnoreCase(typeSiDigits) ||
            		format.equalsIgnoreCase(typeSiLimits)) {
        		digitsPanel.add(new JLabel("Digits:"));
        		// SI types offer only 3 to 9 digits and the others 0 to 9; each button's command
        		// carries its digit.
        		start = 3;
        	}
        	else
        		digitsPanel.add(new JLabel("Decimals:"));
        	
            ButtonGroup grp = new ButtonGroup();
        	
    		for (int i = start; i < 10; i++) {
    			JRadioButton rb = new FontAdjust.FontRadioButton((Integer.toString(i)));
    			if (i == decimals) 
    				rb.setSelected(true);
    			rb.addActionListener(this);
    			rb.setActionCommand("Dec:" + String.valueOf(i));
    			grp.add(rb);
    			digitsPanel.add(rb);
    		}
        }
    }
    private void generateSiLimits() {
    	siLimitsPanel.removeAll();
    	
        if (format.equalsIgnoreCase(typeSiLimits)) {
        	
        	siLimitsPanel.add(new FontAdjust.FontLabel("Min. SI:"));

            ButtonGroup grp = new ButtonGroup();
        	
        	// These are the same letters as the limit the constructor's pattern accepts, so a
        	// parsed minimum shows as selected.
        	for (char c : "_munpfazy".toCharArray()) {
        		JRadioButton rb = new FontAdjust.FontRadioButton(String.valueOf(c));
            	if (c == minSI)
            		rb.setSelected(true);
            	rb.addActionListener(this);
            	rb.setActionCommand("MinSI:" + String.valueOf(c));
            	grp.add(rb);
            	siLimitsPanel.add(rb);
        	}
        }
    }


	JPanel makePanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        typeComboBox = new FontAdjust.FontComboBox<>();
        typeComboBox.addItem(typeFixed); // Fixed decimals
        typeComboBox.addItem(typeVar); // Variable decimals
        typeComboBox.addItem(typeSiBasic); // SI - float with unit prefix
        typeComboBox.addItem(typeSiDigits); // SI - float with known length
        typeComboBox.addItem(typeSiLimits); // SI - float with known length, limited precision
        typeComboBox.addItem(typeInt); // Integer , format: 1234
        if (format.equals(typeDigital))
            typeComboBox.addItem(typeDigital); // Digital bits, offered only for a digital column
        typeComboBox.addActionListener(this);
        typeComboBox.setActionCommand("Type");
        panel.add(typeComboBox);

        digitsPanel = new JPanel();
        panel.add(digitsPanel);

        siLimitsPanel = new JPanel();
        panel.add(siLimitsPanel);
        
        JButton okButton = new FontAdjust.FontButton("Ok");
        okButton.addActionListener(this);
        okButton.setActionCommand("Ok");
        panel.add(okButton);
        
        return panel;
    }

    /** Handle button presses
     * 
     * @param e The ActionEvent
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
    @Override
    public void actionPerformed(ActionEvent e) {
    	if (e.getActionCommand().equals("Type")) {
    		// decimals and minSI are kept across type changes; getFormatString clamps them when it
    		// builds the result.
    		format = (String) typeComboBox.getSelectedItem();
    		System.out.println(format);
    		updateLayout();
    	}
    	else if (e.getActionCommand().startsWith("Dec:")) {
    		// Reads a single digit only, matching the 0 to 9 buttons: Dec:7 gives 7.
    		decimals = e.getActionCommand().charAt(4) - '0';
    	}
    	else if (e.getActionCommand().startsWith("MinSI:")) {
    		// Takes the letter after the prefix: MinSI:m gives m.
    		minSI = e.getActionCommand().charAt(6);
    	}
    	else if (e.getActionCommand().equals("Ok")) {
    		ok = true;
    		setVisible(false);
    	}

    }

}
