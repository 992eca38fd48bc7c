/*
 * Stand-in for a webcam: starts the main program with a webcam-capture driver of its own whose one
 * camera, "Image camera", shows a still picture from an image file, so the camera popups of the
 * devlop option can read digits. The file is named by -Dcamera.image=FILE (default
 * stubs/hosts/sevenseg.png, a seven-segment display showing -12.34 in the default "-8888" format
 * and spacing, one pixel per layout unit, its top left at 45,50: drag the overlay there). The
 * picture keeps its own size whatever resolution is picked. The arguments go to Main.main as they
 * are.
 *
 * Run from the repository root as a single-file program with the program's classes and libraries
 * on the class path:
 *   java -cp CLASSES:LIBS -Dcamera.image=FILE stubs/hosts/WebcamLauncher.java devlop dataDir=... configDir=...
 */
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.ImageIO;

public class WebcamLauncher {
	public static void main(String[] args) throws Exception {
		BufferedImage picture = ImageIO.read(new File(System.getProperty("camera.image", "stubs/hosts/sevenseg.png")));
		// The driver must be set before anything asks Webcam for devices.
		Webcam.setDriver(new WebcamDriver() {
			public List<WebcamDevice> getDevices() {
				return List.of(new ImageDevice(picture));
			}

			public boolean isThreadSafe() {
				return false;
			}
		});
		dk.talrozo.main.Main.main(args);
	}

	static class ImageDevice implements WebcamDevice {
		private final BufferedImage picture;
		private boolean open = false;

		ImageDevice(BufferedImage picture) {
			this.picture = picture;
		}

		public String getName() {
			return "Image camera";
		}

		public Dimension[] getResolutions() {
			return new Dimension[] { getResolution() };
		}

		public Dimension getResolution() {
			return new Dimension(picture.getWidth(), picture.getHeight());
		}

		public void setResolution(Dimension size) {
		}

		// A fresh copy each time, as the popup paints its overlay onto the frame it gets.
		public BufferedImage getImage() {
			BufferedImage frame = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_INT_RGB);
			frame.getGraphics().drawImage(picture, 0, 0, null);
			return frame;
		}

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public void dispose() {
		}

		public boolean isOpen() {
			return open;
		}
	}
}
