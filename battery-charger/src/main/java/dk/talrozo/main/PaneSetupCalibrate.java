/*
 * Builds the Swing panel that shows live charger readings and lets the user edit charger settings,
 * run calibration, drive a test current and save the configuration. A 300 ms Swing timer, started
 * by selected() and stopped by deselected(), copies readings from Support.lastValues into labels
 * and enables each button from the port state, the calibrating flag, parseError and the last
 * parsed values. Text fields call parseInputFields on Enter or focus loss, which checks every
 * field, colours bad ones red and stores the results that the button handlers then send to the
 * charger. getPanel must run before selected(), because timerUpdate uses the labels and buttons it
 * creates.
 */
package dk.talrozo.main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

@SuppressWarnings(value = { "serial" })
public class PaneSetupCalibrate implements PaneInterface, ActionListener, FocusListener
{
	private Timer timer;
	private JLabel voltageLabel, currentLabel, inputVoltageLabel, temperatureLabel;
	private JTextField maxTempTextField, idTextField;
	private JComboBox<String> tempSensorComboxBox;
	private JButton updateButton, i1Button, i2Button, v1Button, v2Button, enterButton;
	private JTextArea calibrationTextArea;
	private JLabel calLabel;
	private JTextField calValueTextField;
	private JButton endCalButton, factoryButton;
	private JTextField testTextField;
	private JButton testButton, stopButton, saveButton;
	// Makes the first timer tick that finds the port open read the charger's settings into the
	// fields, once only.
	private boolean isInitialized = false;
	// True only while setCal has received a reply with at least two tokens; it gates the value
	// field, the Enter and End buttons, and the test button.
	private boolean calibrating = false;
	private int idNumber;
	private double maxTemp;
	private double calValue;
	private double testCurrent;
	// Cleared at the start of parseInputFields and set by any field that fails; it keeps Update,
	// Enter and Current on disabled.
	private boolean parseError = false;
	// Captured at the end of getPanel from testTextField, so that a field can be turned back from
	// red after it parses.
	private Color textFieldBackgroundColor;
    
    public PaneSetupCalibrate()
    {
		timer = new Timer(300, new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					timerUpdate();
				}
			});
    }

    // A hidden field yields 0.0 and leaves parseError alone; a failing parse yields 0.0, turns the
    // field red and sets parseError, which is never cleared here, so the caller must reset it
    // first.
    private double parseValue(JTextField tf, double min, double max)
    {
    	if (!tf.isVisible())
    	{
    	    return 0.0;
    	}
    	double v = 0.0;
    	try
    	{
            v = Support.parseValue(tf.getText(), false, min, max);
            tf.setBackground(textFieldBackgroundColor);
    	}
    	catch (Exception e)
    	{
    		tf.setBackground(Color.red);
    		parseError = true;
    	}
    	return v;
    }

    private void timerUpdate()
    {
    	if (Support.lastValues != null)
    	{
	    	voltageLabel.setText(Support.nf3.format(Support.lastValues.getVoltage()));
	    	currentLabel.setText(Support.nf3.format(Support.lastValues.getCurrent()));
	    	temperatureLabel.setText(Support.nf1.format(Support.lastValues.getTemperature()));
	    	inputVoltageLabel.setText(Support.nf1.format(Support.inputVoltage));
    	}
    	boolean online = Support.serialInterface.isOpen();
    	updateButton.setEnabled(online && !parseError);
    	saveButton.setEnabled(online);
    	i1Button.setEnabled(online);
    	i2Button.setEnabled(online);
    	v1Button.setEnabled(online);
    	v2Button.setEnabled(online);
    	// calValue is -1.0 whenever parseInputFields ran outside calibration, so the Enter button
    	// stays off until a value has been parsed during calibration.
    	enterButton.setEnabled(online && calibrating && !parseError && calValue > 0.0);
    	endCalButton.setEnabled(online && calibrating);
    	factoryButton.setEnabled(online);
    	testButton.setEnabled(online && !calibrating && !parseError && testCurrent > 0.0);
    	stopButton.setEnabled(online);
    	// The settings are read only after the port has opened, because port scanning runs on
    	// another thread and may finish after the panel is shown.
    	if (!isInitialized && Support.serialInterface.isOpen())
    	{
            updateSettingsDisplay();
   	    	isInitialized = true;
    	}
    }

    public JPanel getPanel()
    {
    	JPanel panel = new JPanel();
    	JPanel p1 = new JPanel();
    	panel.add(p1);
    	p1.setPreferredSize(new Dimension(1050, 30));
    	p1.add(new JLabel("Battery voltage"));
    	voltageLabel = new JLabel();
    	p1.add(voltageLabel);
    	p1.add(Box.createHorizontalStrut(50));
    	p1.add(new JLabel("Battery current"));
    	currentLabel = new JLabel();
    	p1.add(currentLabel);
    	p1.add(Box.createHorizontalStrut(50));
    	p1.add(new JLabel("Battery temperature"));
    	temperatureLabel = new JLabel();
    	p1.add(temperatureLabel);
    	p1.add(Box.createHorizontalStrut(50));
    	p1.add(new JLabel("Input voltage"));
    	inputVoltageLabel = new JLabel();
    	p1.add(inputVoltageLabel);
    	JPanel p2 = new JPanel();
    	panel.add(p2);
    	p2.setPreferredSize(new Dimension(1050, 70));
    	p2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), "Settings", TitledBorder.LEFT, TitledBorder.TOP));
    	p2.add(new JLabel("Charger ID number"));
        idTextField = new JTextField(4);
        p2.add(idTextField);
        idTextField.addActionListener(this);
    	idTextField.addFocusListener(this);
        p2.add(Box.createHorizontalStrut(20));
    	p2.add(new JLabel("Maximum battery temperature"));
        maxTempTextField = new JTextField(6);
        maxTempTextField.addActionListener(this);
        maxTempTextField.addFocusListener(this);
        p2.add(maxTempTextField);
        p2.add(Box.createHorizontalStrut(20));
    	p2.add(new JLabel("Type of temperature sensor"));
        tempSensorComboxBox = new JComboBox<>();
        tempSensorComboxBox.addItem("LM34");
        tempSensorComboxBox.addItem("LM35");
        // LM35 stays selected until updateSettingsDisplay finds the charger's reported sensor.
        tempSensorComboxBox.setSelectedIndex(1);
        p2.add(tempSensorComboxBox);
        p2.add(Box.createHorizontalStrut(40));
        updateButton = new JButton("Update");
        updateButton.addActionListener(new ActionListener()
        	{
				public void actionPerformed(ActionEvent e)
				{
					updateSettings();
				}
        	});
        p2.add(updateButton);
        JPanel p3 = new JPanel();
        p3.setPreferredSize(new Dimension(1050, 170));
    	panel.add(p3);
    	p3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), "Calibration", TitledBorder.LEFT, TitledBorder.TOP));
    	calibrationTextArea = new JTextArea(8, 15);
    	p3.add(calibrationTextArea);
    	p3.add(Box.createHorizontalStrut(40));
    	JPanel p31 = new JPanel();
    	p31.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), "Start calibration", TitledBorder.LEFT, TitledBorder.TOP));
    	p31.setLayout(new GridLayout(4, 1, 3, 3));
    	p3.add(p31);
    	i1Button = new JButton("Low current (I1)");
    	i1Button.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				// The start command and the query go in one line separated by ';', so the
    				// single reply line is the charger's answer to cal?; setCal splits it, for
    				// example "i1 0.500" gives the label "Item: i1" and prefills "0.500".
    				setCal(Support.serialInterface.getPort().writeRead("calStart i1;cal?")); 
    			}
		    });
    	p31.add(i1Button);
    	i2Button = new JButton("High current (I2)");
    	i2Button.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				setCal(Support.serialInterface.getPort().writeRead("calStart i2;cal?")); 
    			}
		    });
    	p31.add(i2Button);
    	v1Button = new JButton("Low voltage (V1)");
    	v1Button.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				setCal(Support.serialInterface.getPort().writeRead("calStart v1;cal?")); 
    			}
		    });
    	p31.add(v1Button);
    	v2Button = new JButton("High voltage (V2)");
    	v2Button.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				setCal(Support.serialInterface.getPort().writeRead("calStart v2;cal?")); 
    			}
		    });
    	p31.add(v2Button);
    	p3.add(Box.createHorizontalStrut(40));
    	JPanel p32 = new JPanel();
    	p32.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED), "Enter measured value", TitledBorder.LEFT, TitledBorder.TOP));
    	p3.add(p32);
    	calLabel = new JLabel("Item: ");
    	p32.add(calLabel);
    	p32.add(Box.createHorizontalStrut(10));
        calValueTextField = new JTextField(8);
        calValueTextField.addActionListener(this);
        calValueTextField.addFocusListener(this);
        p32.add(calValueTextField);
        p32.add(Box.createHorizontalStrut(20));
        enterButton = new JButton("Enter value");
        enterButton.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				// Sends calValue from the last parse, not the text now in the field, then
    				// reloads the display so the text area shows the new calibration table.
    				Support.serialInterface.getPort().write("cal " + calValue);
    				updateSettingsDisplay();
    			}
		    });
    	p32.add(enterButton);
    	p3.add(Box.createHorizontalStrut(50));
    	JPanel p33 = new JPanel();
    	p33.setLayout(new GridLayout(2, 1, 5, 25));
    	p3.add(p33);
    	endCalButton = new JButton("End calibration");
    	endCalButton.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				Support.serialInterface.getPort().write("stop");
    				// An empty string splits into one token, so setCal clears the label and value
    				// field and leaves calibration mode.
    				setCal("");
    			}
		    });
    	p33.add(endCalButton);
    	factoryButton = new JButton("Factory");
    	factoryButton.addActionListener(new ActionListener()
		    {
    			public void actionPerformed(ActionEvent e)
    			{
    				Support.serialInterface.getPort().write("calStart factory");
    				updateSettingsDisplay();
    			}
		    });
    	p33.add(factoryButton);
    	JPanel p4 = new JPanel();
    	p4.setPreferredSize(new Dimension(1050, 70));
    	panel.add(p4);
    	p4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), "Test output current", TitledBorder.LEFT, TitledBorder.TOP));
    	p4.add(new JLabel("Desired test current"));
        testTextField = new JTextField(6);
        testTextField.addActionListener(this);
        testTextField.addFocusListener(this);
        p4.add(testTextField);
        p4.add(Box.createHorizontalStrut(50));
        testButton = new JButton("Current on");
        testButton.addActionListener(new ActionListener()
		    {
   			    public void actionPerformed(ActionEvent e)
   			    {
   				    // testCurrent is the last parsed value, limited to 0 to 1.5, and the timer
   				    // disables this button while calibrating or when the field is blank (-1.0).
   				    Support.serialInterface.getPort().write("setCurrent " + testCurrent);
		   	    }
   		    });
        p4.add(testButton);
        p4.add(Box.createHorizontalStrut(50));
        stopButton = new JButton("Current off");
        stopButton.addActionListener(new ActionListener()
		    {
   			    public void actionPerformed(ActionEvent e)
   			    {
   				    Support.serialInterface.getPort().write("stop");
   				    setCal("");
   			    }
   		    });
        p4.add(stopButton);
        JPanel p5 = new JPanel();
        p5.setPreferredSize(new Dimension(1050, 60));
    	panel.add(p5);
    	p5.setBorder(BorderFactory.createTitledBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), "Save changed settings", TitledBorder.LEFT, TitledBorder.TOP));
    	p5.add(new JLabel("Both settings and calibration will only be remembered if this button is used"));
    	p5.add(Box.createHorizontalStrut(350));
        saveButton = new JButton("SaveConfig");
        saveButton.addActionListener(new ActionListener()
		    {
			    public void actionPerformed(ActionEvent e)
			    {
				    Support.serialInterface.getPort().write("SaveConfig");
			    }
		    });
        p5.add(saveButton);
        textFieldBackgroundColor = testTextField.getBackground();
        return panel;
    }

    // Splits on runs of spaces; fewer than two tokens resets the calibration controls, otherwise
    // the first token names the item and the second prefills the value field, and any further
    // tokens are ignored.
    private void setCal(String value)
    {
	    String[] s = value.split("[ ]+");
    	if (s.length < 2)
        {
    	    calLabel.setText("Item: ");
    	    calValueTextField.setText("");
    	    calibrating = false;
        }
    	else
    	{
    	    calLabel.setText("Item: " + s[0]);
    	    calValueTextField.setText(s[1]);
    	    calibrating = true;
    	}
    }
    
    // Parses the fields and, when they are valid, writes maxTemp and idNumber, then reads the id
    // back so the port object keeps the id the charger now reports. If the reply is null or not a
    // number, the stored id is left as it was.
    private void updateSettings()
    {
    	parseInputFields();
    	if (parseError) return;
		SerialInterface.SPort sp = Support.serialInterface.getPort();
		sp.write("MaxTemp " + maxTemp);
		sp.write("SetId " + idNumber);
		sp.write("TempSensor " + tempSensorComboxBox.getSelectedItem());
		try
		{
			sp.setId(Integer.parseInt(sp.writeRead("id?")));
		}
		catch (NumberFormatException e)
		{
		}
		updateSettingsDisplay();
    }

    // Each query is its own write and read, so the fields reflect what the charger reports, not
    // what was typed.
    private void updateSettingsDisplay()
    {
		SerialInterface.SPort sp = Support.serialInterface.getPort();
		idTextField.setText("" + sp.writeRead("id?"));
		maxTempTextField.setText(sp.writeRead("MaxTemp?"));
		String s = sp.writeRead("TempSensor?");
		// The sensor name is matched case-insensitively; if the reply matches no item the current
		// selection is kept.
		for (int i = 0; i < tempSensorComboxBox.getItemCount(); i++)
		{
			if (tempSensorComboxBox.getItemAt(i).equalsIgnoreCase(s))
			{
				tempSensorComboxBox.setSelectedIndex(i);
				break;
			}
		}
    	// The calibration table is read as four reply lines, each ended with a newline in the text
    	// area.
    	calibrationTextArea.setText(sp.writeRead("calall?", 4));
    }

	public void selected()
	{
		// Refreshes the display at once, so it does not wait for the first 300 ms tick.
		timerUpdate();
		timer.start();
	}

	public void deselected()
	{
		timer.stop();
		if (calibrating)
		{
			// If the tab is left during calibration, stop is sent twice, each after a newline, so
			// the charger leaves calibration; setCal("") then resets the controls.
			Support.serialInterface.getPort().write("\nstop\nstop");
			setCal("");
		}
	}

	public String getTitle()
	{
		return "Setup, test & calibration";
	}

	// Checks every field on each call: maximum temperature 30 to 70, id an integer 0 to 255,
	// calibration value 0 to 4.6 only while calibrating, test current 0 to 1.5 only when not
	// blank. Example: id "300" parses but is out of range, so the field turns red, parseError is
	// set and the final timerUpdate disables Update.
	private void parseInputFields()
	{
    	parseError = false;
        maxTemp = parseValue(maxTempTextField, 30.0, 70.0);
        try
        {
        	idNumber = Integer.parseInt(idTextField.getText());
        	if (idNumber >= 0 && idNumber <= 255)
        	{
        		idTextField.setBackground(textFieldBackgroundColor);
        	}
        	else
        	{
        		parseError = true;
            	idTextField.setBackground(Color.red);
        	}
        }
        catch (Exception ee)
        {
        	parseError = true;
        	idTextField.setBackground(Color.red);
        }
        if (calibrating)
        {
            calValue = parseValue(calValueTextField, 0.0, 4.6);
        }
        else
        {
        	// -1.0 marks "no value", which the timer's "> 0.0" tests treat as not ready.
        	calValue = -1.0;
        }
        if (testTextField.getText().trim().length() > 0)
        {
        	testCurrent = parseValue(testTextField, 0.0, 1.5);
        }
        else
        {
        	testCurrent = -1.0;
        }
        // Refreshes the button states right away, without waiting for the timer.
        timerUpdate();
	}

	// Enter in any of the four text fields parses all of them, not only the one that fired.
	public void actionPerformed(ActionEvent e)
	{
		parseInputFields();
	}

	public void focusGained(FocusEvent e)
	{
	}
	
	// Leaving any field parses all fields, so an edit counts even without pressing Enter.
	public void focusLost(FocusEvent e)
	{
		parseInputFields();
	}
}
