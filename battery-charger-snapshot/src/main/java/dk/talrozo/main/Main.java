/*
 * Starts a Swing battery-charger GUI. main parses key=value and bare-word arguments into static
 * Support settings, then constructs Main, which schedules window creation on the event dispatch
 * thread. The window holds four tabbed panes; switching tabs calls deselected on every other pane
 * and selected on the chosen one. A two-second Swing timer drives update, which performs the
 * one-shot auto-connect and auto-start requested by arguments and rebuilds the window title from
 * serial and charging state.
 */
package dk.talrozo.main;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Main {

	/**
	 * Assigned only after every argument has been accepted; stays null if parsing throws.
	 */
	static Main main=null;
	
	private JFrame frame;
	
	private JTabbedPane 		tabbedPane=null;
	
	/**
	 * Array order must match tab order: the tab listener indexes this array by tab index, and
	 * update hard-codes index 1 as the charge pane and index 3 as the calibration pane.
	 */
	private PaneInterface [] 	panes;
	private PaneConfig  		paneConfig=new PaneConfig();
	private PaneCharge 			paneCharge=new PaneCharge();
	private PaneTable  			paneTable=new PaneTable();
	private PaneSetupCalibrate 	paneSetupCalibrate=new PaneSetupCalibrate();
	
	private Timer timer;
	
	
	
	/**
	 * frame and tabbedPane stay null until the queued createAndShowGUI runs, so getSize must not
	 * be called before the window exists.
	 */
	private Main()
	{
		panes=new PaneInterface[]{paneConfig,paneCharge,paneTable,paneSetupCalibrate};
		
		// Create the GUI on the event dispatch thread
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                createAndShowGUI();
            }
        });	
	}
	

	public Dimension getSize()
	{
		return tabbedPane.getSize();
	}

	
	/**
     * Create and show the GUI
     */
    private void createAndShowGUI()
    {
         //Create and set up the window.
        frame = new JFrame("Charger - offline");
        frame.setDefaultCloseOperation(
                JFrame.EXIT_ON_CLOSE);

        // Ensure the charge thread stops
        frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {	
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Runs before EXIT_ON_CLOSE ends the process, so charging is stopped and the port
				// closed first; the short sleep delays that exit.
				Support.loggerThread.stopCharge();
				Support.serialInterface.close();
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			}        	
        });
        
        // A Swing Timer fires on the event dispatch thread. createAndShowGUI also runs there and
        // finishes before the first tick, so update always sees tabbedPane and frame built.
        timer=new Timer(2000,new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				update();
			}
		});
        timer.start();
        
        Dimension d=new Dimension(1100,530);
        frame.setMinimumSize(d);
        frame.setMaximumSize(d);
        frame.setPreferredSize(d);
        
        tabbedPane=new JTabbedPane();
        
        for (PaneInterface pi:panes) tabbedPane.addTab(pi.getTitle(), pi.getPanel());
        
        // Callback when pane changes
        tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent arg0) {
				int index=tabbedPane.getSelectedIndex();
				
				// Every pane except the newly selected one is told it was deselected, then the
				// selected one is notified.
				for (int i=0;i<tabbedPane.getTabCount();i++)
				{
					if(i!=index) panes[i].deselected();
				}
				
				panes[index].selected();
			}
		});
        
        
        frame.add(tabbedPane);        

        
        //Display the window.
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        
        // Extend delay from default (4 sec) to 30 sec
        ToolTipManager.sharedInstance().setDismissDelay(30000);
    }
    
    public void saveDirect()
    {
    	paneCharge.saveDirect();
    }
    
    
    private void update()
    {
    	// Each flag is cleared before acting, so the action happens once. autoStart is retried
    	// every tick until the serial port reports open.
    	if(Support.autoConnect)
    	{
    		Support.autoConnect=false;
    		paneConfig.connect();
    	}
    
    	if (Support.autoStart && Support.serialInterface.isOpen())
    	{
    		Support.autoStart=false;
    		paneCharge.startCharge();

    		// Index 1 is paneCharge in the panes array.
    		tabbedPane.setSelectedIndex(1);
    	}
    	
    	StringBuilder sb=new StringBuilder();
    	sb.append("Charger");
    	
    	if(Support.serialInterface.isOpen())
    	{
    		sb.append(" - open to device #");
    		sb.append(Support.serialInterface.getPort().getId());
    		if(Support.charging) sb.append(" charging");
    	}
    	else
    	{
    		sb.append(" - offline");
    	}
    	
    	if(Support.scanningForConnection)
    	{
    		sb.append(" -- SCANNING FOR CONNECTION --");
    	}
    	
    	if(Support.autoStart) sb.append(" -- Will auto start when connected --");
    	
    	
    	
    	// Index 3 is paneSetupCalibrate; it is unavailable while charging.
    	tabbedPane.setEnabledAt(3, !Support.charging);
    	
    	frame.setTitle(sb.toString());
    	
    }
    
    
	public static void main(String[] args)
	{
		System.out.println("Starting");
		
		// Holds the argument being parsed so the error popup can name it; reset after the loop so
		// a failure creating Main reports a plain "Error".
		String field="";
		
		try
		{
			for(String par:args)
			{
				par=par.trim();
				field=par;
				
				// "voltage=3.6" gives two parts. "a=b=c" gives three and is ignored. "voltage="
				// gives one part, because trailing empty strings are dropped, and it matches no
				// bare word either.
				String parts [] = par.split("[=]");
				
				// Unrecognised option names fall through every branch and are silently ignored.
				if(parts.length == 2)
				{
				
					String opt=parts[0].trim();
					String v=parts[1].trim();
					
					if(opt.equalsIgnoreCase("port"))
					{
						Support.searchCommPort=v;
						
					}
					else if(opt.equalsIgnoreCase("name"))
					{
						Support.batteryName=v;
					}
					else if(opt.equalsIgnoreCase("batteryName"))
					{
						Support.batteryName=v;
					}
					
					else if(opt.equalsIgnoreCase("id"))
					{
						Support.searchId = v;
					}
					
					else if(opt.equalsIgnoreCase("path"))
					{
						File f=new File(v);
						// Only an existing directory is accepted; anything else aborts startup
						// with an error popup naming this argument.
						if(f.isDirectory())
						{
							Support.defaultFilePath=v;
						}
						else throw new FileNotFoundException("Path not found");
					}
					else if(opt.equalsIgnoreCase("mode"))
					{
						boolean set=false;
						
						for(Support.ChargeMode cm : Support.ChargeMode.values())
						{
							// Mode values match the enum's toString case-sensitively, unlike
							// option names, which use equalsIgnoreCase.
							if(v.equals(cm.toString())) 
							{
								Support.chargeParams.mode=cm;
								set=true;
								break;
							}
						}
						
						if (!set) throw new IllegalArgumentException("Not a valid mode");
					}
					else if(opt.equalsIgnoreCase("voltage"))
					{
						Support.chargeParams.voltage=Support.parseValue(v, false, 0.1, 4.5);
					}
					else if(opt.equalsIgnoreCase("current"))
					{
						Support.chargeParams.current=Support.parseValue(v, false, 0.050, 1.5);
					}
					else if(opt.equalsIgnoreCase("minCurrent"))
					{
						// The upper bound uses whatever current is set when this argument is read.
						// With "current=1.0 minCurrent=0.8" the bound is 0.9, but if minCurrent
						// comes first the earlier current value applies.
						Support.chargeParams.minCurrent=Support.parseValue(v, false, 0.001, Support.chargeParams.current * 9/10);
					}
					else if(opt.equalsIgnoreCase("dv"))
					{
						Support.chargeParams.deltaVoltage=Support.parseValue(v, false, 0.001, 0.05);
					}
					else if(opt.equalsIgnoreCase("capacity"))
					{
						Support.chargeParams.capacity=Support.parseValue(v, false, 0.0, 50.0);
					}
					else if(opt.equalsIgnoreCase("time"))
					{
						// The upper bound is 10*60*60 = 36000.
						Support.chargeParams.time=(long) Support.parseValue(v, true, 0.0, 10*60*60);
					}
					else if(opt.equalsIgnoreCase("finalTime"))
					{
						Support.chargeParams.finalLoggingTime=(long) Support.parseValue(v, true, 0, 10*60*60);
					}
					
					else if(opt.equalsIgnoreCase("csvDeli"))
					{
						Support.csvDelimiter=Support.parseCSVChar(v);
					}
					
					else if(opt.equalsIgnoreCase("csvPoint"))
					{
						Support.csvDecimalPoint=Support.parseCSVChar(v);
					}
					else if(opt.equalsIgnoreCase("copyright"))
					{
						Support.copyright = v;
					}
					else if(opt.equalsIgnoreCase("bgcolor"))
					{
						Support.bgColor = Support.parseColor(v);
					}
					else if(opt.equalsIgnoreCase("textcolor"))
					{
						Support.textColor = Support.parseColor(v);
					}
					
				}
				else if( parts.length == 1)
				{
					if (par.equalsIgnoreCase("connect")) 
					{
						Support.autoConnect=true;
					}
					else if (par.equalsIgnoreCase("start"))
					{
						// start implies connect, since auto-start waits for an open port.
						Support.autoConnect=true;
						Support.autoStart=true;
					}
					else if (par.equalsIgnoreCase("log"))
					{
						Support.autoLog=true;
					}
						
				}
			}
			
			field="";
			
			// The GUI is only created when all parameters were accepted
			main=new Main();
		}
		catch (Exception e)
		{
			 // Any exception from parsing or from constructing Main ends up here and is shown in a
			 // popup instead of starting the GUI.
			 if(field.length() > 0)
			 {
				 new ErrorPopup("Error in parameter: "+field,e);
			 }
			 else
			 {
				 new ErrorPopup("Error",e);
			 }
		}
	}

}
