/*
 * Shows a live camera feed in a popup with the digit areas of a CameraDigits painted over it, and
 * lets the user drag those areas with the mouse. A background thread grabs frames, asks
 * CameraDigits for the on-mask and fills its shapes in red onto the frame. It then hands the frame
 * to the panel on the Swing thread. A mouse press picks a digit area, and each drag moves it by
 * the step since the last mouse event. The static popupImageSelect marks the live window, and the
 * frame thread runs only while it names that thread's own window, so hiding or closing the window
 * also stops the updates.
 */
package dk.talrozo.main;

import com.github.sarxos.webcam.Webcam;

import dk.talrozo.util.ImagePanel;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** Show the camera image and let the user move the digit areas
 */
public class PopupCameraSelect extends PopupBaseFrame implements ActionListener {

	/**
	 * The one open window, cleared by hiding, closing or closeAll; it is also the stop signal for
	 * ImageUpdate.
	 */
	private static PopupCameraSelect popupImageSelect = null;

	private Webcam webcam = null;

	private ImagePanel imagePanel = null;
	private JPanel		infoPanel = null;
	private JLabel		cursorLabel = null;

	/**
	 * Last mouse position seen while dragging, so each drag event moves the area by the step since
	 * the previous event rather than since the press.
	 */
	private Point startPoint = null;
	private CameraDigits.DigitArea digitArea = CameraDigits.DigitArea.none;
	private CameraDigits cameraDigits = null;
	private Point cursorLocation = new Point();
	
	public void setDigits(CameraDigits cameraDigits) {
		this.cameraDigits = cameraDigits;
	}

	/** Private Constructor

	 * @param webcam The webcam
	 */
	private PopupCameraSelect(Webcam webcam) {
		this.webcam = webcam;

		// Disposes any earlier window before this one registers, which also ends that window's frame
		// thread.
		closeAll();
		setTitle("Camera select");

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		addComponentListener(new ComponentAdapter() {
			public void componentHidden(java.awt.event.ComponentEvent evt) {
				if (popupImageSelect == PopupCameraSelect.this)
					popupImageSelect = null;
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				if (popupImageSelect == PopupCameraSelect.this)
					popupImageSelect = null;
			}
		});

		// Must be set before the thread starts, since ImageUpdate loops only while this names
		// this window.
		popupImageSelect = this;

		setPreferredSize(new Dimension(470, 310)); setSize(470, 310);

		definePopupName("PopupCameraSelect", true);

		makeLayout();

		if (webcam == null) {
			setVisible(false);
			return;
		}

		ImageUpdate iu = new ImageUpdate();
		iu.start();
	}
	public void setCamera(Webcam webcam) {
		this.webcam = webcam;
	}

	private void makeLayout() {

		imagePanel = new ImagePanel();
		imagePanel.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent event) {

			}

			@Override
			public void mousePressed(MouseEvent e) {
				startPoint = e.getPoint();
				// Needs setDigits to have been called first; the area under the press decides
				// which area later drags move.
				digitArea = cameraDigits.getDigitArea(startPoint);
				System.out.println(startPoint + "  " + digitArea.name());

			}

			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent event) {

			}

			@Override
			public void mouseExited(MouseEvent event) {

			}
		});
		imagePanel.addMouseMotionListener(new MouseMotionListener() {
			@Override
			public void mouseDragged(MouseEvent event) {
				cursorLocation = event.getPoint();
				Point here = event.getPoint();
				// Example: a press at (100,50) and a drag event at (103,48) move the area by
				// (3,-2), and the next event is measured from (103,48).
				int dx = here.x - startPoint.x;
				int dy = here.y - startPoint.y;
				cameraDigits.move(digitArea, dx, dy);
				startPoint = here;
			}

			@Override
			public void mouseMoved(MouseEvent event) {
				cursorLocation = event.getPoint();

			}
		});
		add(imagePanel);

		infoPanel = new JPanel();
		add(infoPanel,BorderLayout.SOUTH);
		cursorLabel = new JLabel("Cursor: ");
		infoPanel.add(cursorLabel);
	}

	/** Close the digit selection window */
	public static void closeAll() {

		if(popupImageSelect != null) {
			popupImageSelect.dispose();
			popupImageSelect = null;
		}
	}
	
	/** Show the camera select window
	 * 
	 * @return The camera select window
	 */
	public static synchronized PopupCameraSelect getPopup(Webcam webCam) {

		PopupCameraSelect pop = new PopupCameraSelect(webCam);
		pop.setLocationRelativeTo(null);
		pop.setVisible(true);
		popupImageSelect = pop;
		return pop;
	}

	private class ImageUpdate extends Thread {
		public void run() {
			// Frames are paced by next: the first waits about 20 ms, then each grab comes at least
			// 50 ms after the previous one, so there are at most about 20 frames per second.
			long next = System.currentTimeMillis() + 20;
			while (popupImageSelect == PopupCameraSelect.this) {
				try {
					if (webcam == null || !webcam.isOpen()) {
						Thread.sleep(200);
						continue;
					}
					if (System.currentTimeMillis() < next) sleep(next - System.currentTimeMillis());
					next = System.currentTimeMillis() + 50;
					final BufferedImage img = webcam.getImage();
					if (cameraDigits != null) {
						// Prints the low 48 bits of the mask as six bytes through StringUtil.bin,
						// most significant first: i=0 shifts by 40 and i=5 by 0.
						long mask = cameraDigits.getOnMask(img);	
						for (int i = 0; i < 6; i++) {
							System.out.print(StringUtil.bin((byte)(mask >> (8*(5-i)))));
							System.out.print(" ");
						}
						System.out.println();
						Graphics2D gph = (Graphics2D) img.getGraphics();
						gph.setColor(new Color(50,50,50,100));
						gph.setColor((new Color(255,0,0)));
						if (cameraDigits != null) {
							for (Shape s : cameraDigits.getShapes())
								gph.fill(s);
						}
					}
					// Blocks until the panel and cursor label are updated on the Swing thread, so
					// the worker never runs ahead of the display.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							imagePanel.setImage(img);
							StringBuilder sb = new StringBuilder();
							sb.append("Cursor: ");
							sb.append(cursorLocation.x + "  " + cursorLocation.y);
							cursorLabel.setText(sb.toString());
						}
					});
				}
				catch (Exception e) {
					// A failure in one frame is printed, and the loop carries on with the next
					// frame.
					e.printStackTrace();
				}
			}
		}
	}

	/** Handle menu and button clicks

	 * @param e the action event to handle

	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent) */
	public void actionPerformed(ActionEvent e) {
	}
}
