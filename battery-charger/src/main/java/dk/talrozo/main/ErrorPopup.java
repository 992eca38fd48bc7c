/*
 * Shows a message together with an exception and its full stack trace in a scrollable text window
 * with a Close button. The constructor only stores both values and hands window creation to the
 * Swing event thread through invokeLater. Because of that it can be called from any thread, as
 * LoggerThread's file writer and Main.main do.
 */
package dk.talrozo.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** Show error as pop-up window
 * 
 *
 */
public class ErrorPopup {

	private JFrame frame;
	private String msg = "";
	private Exception ex;
	
	public ErrorPopup(String msg,Exception e) {
		this.msg = msg;
		ex  = e;
        SwingUtilities.invokeLater(new Runnable() {
        	@Override
            public void run() {
                createAndShowGUI();
            }
        });
	}
    
	
	private void createAndShowGUI() {
		frame = new JFrame("Charger - error");
		// Closing from the title bar, like the Close button, only disposes
		// this window.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		JTextArea ta = new JTextArea();
		JScrollPane sp = new JScrollPane(ta) {
			@Override
			public Dimension getPreferredSize() {
				// A fixed preferred size makes pack size the window to 450x200 however long the
				// trace is; the scroll bars show the rest.
				return new Dimension(450,200);
			}
		};
		frame.add(sp);
		
		StringBuilder sb = new StringBuilder();
		sb.append(msg);
		sb.append("\n\n");
		// ex must be non-null; its toString gives the class name and message, and the loop below
		// adds one line per stack frame.
		sb.append(ex.toString());
		sb.append("\n");
		for (StackTraceElement ste: ex.getStackTrace()) {
			sb.append(ste.toString());
			sb.append("\n");
		}
		ta.setText(sb.toString());
		
		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.setVisible(false);
				frame.dispose();
			}
		});
		frame.add(closeButton,BorderLayout.SOUTH);
		
		frame.pack();
		// Passing null centres the window on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	
	
	
}
