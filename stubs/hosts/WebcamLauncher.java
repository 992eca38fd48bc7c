/*
 * Stand-in for a webcam: starts the main program with webcam-capture's own dummy driver
 * (ds.dummy.WebcamDummyDriver, in the webcam-capture jar), so the camera popups of the devlop option
 * list and show the dummy device's moving picture instead of a real camera. Nothing else changes: the
 * arguments go to Main.main as they are.
 *
 * Run as a single-file program with the program's classes and libraries on the class path:
 *   java -cp CLASSES:LIBS stubs/hosts/WebcamLauncher.java devlop dataDir=... configDir=...
 */
import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.ds.dummy.WebcamDummyDriver;

public class WebcamLauncher {
	public static void main(String[] args) throws Exception {
		// One dummy camera; the driver must be set before anything asks Webcam for devices.
		Webcam.setDriver(new WebcamDummyDriver(1));
		dk.talrozo.main.Main.main(args);
	}
}
