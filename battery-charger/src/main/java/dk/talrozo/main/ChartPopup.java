/*
 * Shows one chart sample's values in a small always-on-top window laid out as a grid of caption,
 * value and unit labels. The constructor builds and shows the window at once, and update then
 * fills the value labels from a ChargeChartPanel.PointValues. It formats them with Support's
 * number formats and blanks any column that the shared Support.dataSet reports as absent. The
 * frame field doubles as a liveness flag: closing by title bar, by the Close button or by close()
 * sets it to null, and after that update returns false so the caller can tell the window is gone.
 */
package dk.talrozo.main;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** Window to show details of ChargePane pop-ups
 * 
 *
 */
public class ChartPopup {


	/**
	 * Null once the window has been closed by any route; update checks this before touching the
	 * labels.
	 */
	private JFrame frame;
	private JLabel indexLabel;
	private JLabel timeLabel;
	private JLabel secondsLabel;
	private JLabel minuteLabel;
	private JLabel currentLabel;
	private JLabel voltageLabel;
	private JLabel capacityLabel;
	private JLabel energyLabel;
	private JLabel temperatureLabel;
	private JLabel percentLabel;
	private JLabel averageCurrentLabel;
	private JLabel irLabel;

	/** Create chart-popup window on screen
	 * @param location location of window on screen
	 */
	public ChartPopup(Point location) {
		createAndShow(location);
	}

	private void createAndShow(Point location) {
		frame = new JFrame("Values");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowListener() {
			@Override
			public void windowActivated(WindowEvent e) { }
			@Override
			public void windowClosed(WindowEvent e) {
				// windowClosed fires after the dispose that DISPOSE_ON_CLOSE performs, so closing
				// from the title bar also clears frame and makes update report the window as dead.
				frame = null;
			}
			@Override
			public void windowClosing(WindowEvent e) { }
			@Override
			public void windowDeactivated(WindowEvent e) { }
			@Override
			public void windowDeiconified(WindowEvent e) { }
			@Override
			public void windowIconified(WindowEvent e) { }
			@Override
			public void windowOpened(WindowEvent e) { }
		});
		JPanel panel = new JPanel();
		frame.add(panel);
		panel.setBorder(BorderFactory.createEmptyBorder(3,10,10,10));
		// Thirteen rows: twelve value rows plus one for the Close button. Three columns: caption,
		// value and unit.
		GridLayout layout = new GridLayout(13,3,2,2) ;
		panel.setLayout(layout);

		indexLabel = new JLabel("");
		indexLabel.setHorizontalAlignment(SwingConstants.CENTER);
		timeLabel = new JLabel("");
		timeLabel.setHorizontalAlignment(SwingConstants.CENTER);
		secondsLabel = new JLabel("");
		secondsLabel.setHorizontalAlignment(SwingConstants.CENTER);
		minuteLabel = new JLabel("");
		minuteLabel.setHorizontalAlignment(SwingConstants.CENTER);
		voltageLabel = new JLabel("");
		voltageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		currentLabel = new JLabel("");
		currentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		capacityLabel = new JLabel("");
		capacityLabel.setHorizontalAlignment(SwingConstants.CENTER);
		energyLabel = new JLabel("");
		energyLabel.setHorizontalAlignment(SwingConstants.CENTER);
		temperatureLabel = new JLabel("");
		temperatureLabel.setHorizontalAlignment(SwingConstants.CENTER);
		percentLabel = new JLabel("");
		percentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		averageCurrentLabel = new JLabel("");
		averageCurrentLabel.setHorizontalAlignment(SwingConstants.CENTER);
		irLabel = new JLabel("");
		irLabel.setHorizontalAlignment(SwingConstants.CENTER);

		// GridLayout places components in add order, row by row, so each row must add exactly
		// three components or every later row shifts one column.
		panel.add(new JLabel("Index"));
		panel.add(indexLabel);
		panel.add(new JLabel(""));

		panel.add(new JLabel("Time"));
		panel.add(timeLabel);
		panel.add(new JLabel(""));
		
		panel.add(new JLabel("Seconds"));
		panel.add(secondsLabel);
		panel.add(new JLabel("sec."));
		
		panel.add(new JLabel("Minutes"));
		panel.add(minuteLabel);
		panel.add(new JLabel("min."));

		panel.add(new JLabel("Voltage"));
		panel.add(voltageLabel);
		panel.add(new JLabel("Volt"));
		
		panel.add(new JLabel("Current"));
		panel.add(currentLabel);
		panel.add(new JLabel("Ampere"));

		panel.add(new JLabel("Capacity"));
		panel.add(capacityLabel);
		panel.add(new JLabel("Amp-hours"));

		panel.add(new JLabel("Energy"));
		panel.add(energyLabel);
		panel.add(new JLabel("Watt-hours"));

		panel.add(new JLabel("Temperature"));
		panel.add(temperatureLabel);
		panel.add(new JLabel("\u00b0C"));

		panel.add(new JLabel("Percent"));
		panel.add(percentLabel);
		panel.add(new JLabel("% capacity"));
		
		panel.add(new JLabel("Average"));
		panel.add(averageCurrentLabel);
		panel.add(new JLabel("A"));
		
		panel.add(new JLabel("IR"));
		panel.add(irLabel);
		panel.add(new JLabel("mOhm"));
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				frame.dispose();
				frame = null;
			}
		});
		// Empty filler so the Close button lands in the middle column of the last row.
		panel.add(new JLabel());
		panel.add(closeButton);

		// Packing first computes the window size; setLocation then places its top-left corner at
		// the requested point.
		frame.pack();
		frame.setLocation(location);
		frame.setVisible(true);
		frame.setAlwaysOnTop(true);
	}

	/** Close window, before replacing
	 * 
	 */
	public void close() {
		// Precondition: the window is still open, because frame is used without a null check;
		// update's return value tells the caller whether it is.
		frame.setVisible(false);
		frame.dispose();
		frame = null;
	}

	/** Update contents of the pop-up window
	 * @param pv data to show
	 * @return true if succes, false if window dead
	 */
	public boolean update(ChargeChartPanel.PointValues pv) {
		// A null frame means the user already closed the window.
		if (frame == null)
			return false;
		DataSet ds = Support.dataSet;
		indexLabel.setText(Long.toString(pv.dp.getIndex()));
		// The time stamp is divided by 1000 before formatting; LoggerThread builds each point from
		// the device's seconds multiplied by 1000.
		timeLabel.setText(Support.formatTime(pv.dp.getTimeStamp() / 1000));
		secondsLabel.setText(Support.nf1.format(pv.dp.getSeconds()));
		minuteLabel.setText(Support.nf1.format(pv.dp.getMinutes()));
		voltageLabel.setText(Support.nf3.format(pv.dp.getVoltage()));
		currentLabel.setText(ds.isCurrentPresent() ? Support.nf3.format(pv.dp.getCurrent()) : "");
		capacityLabel.setText(ds.isCapacityPresent() ? Support.nf3.format(pv.dp.getCapacity()) : "");
		energyLabel.setText(ds.isEnergyPresent() ? Support.nf3.format(pv.dp.getEnergy()) : "");
		temperatureLabel.setText(ds.isTemperaturePresent() ? Support.nf1.format(pv.dp.getTemperature()) : "");
		// Capacity as a share of the data set's maximum capacity; for example, 1.2 against a
		// maximum of 2.4 gives 1.2 / 2.4 * 100 = 50.0.
		percentLabel.setText(ds.isCapacityPresent() ? Support.nf1.format((pv.dp.getCapacity()) / ds.getMinMaxCapacity().max * 100.) : "");
		// Average current and IR may be null, and a null leaves the label blank.
		averageCurrentLabel.setText(pv.avgCurrent != null ? Support.nf3.format(pv.avgCurrent): "");
		irLabel.setText(pv.ri != null ? Support.nf1.format(pv.ri): "");
		return true;
	}

}
