/*
 * Keeps the position and, if requested, the size of each named popup frame in a static list that
 * is read from the config file on first use and saved one second after the last move or resize.
 * Construction starts a single delayed run on the Swing event thread that places the frame, either
 * at a pending override or at its remembered position, and then enables recording. Component
 * listeners copy later moves and resizes into the shared entry and restart a shared save timer.
 * The setup step reads the name given through definePopupName, so subclasses set it in their
 * constructor.
 */
package dk.talrozo.main;

import dk.talrozo.util.FileUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.Timer;

public class PopupBaseFrame extends JFrame {

	/**
	 * Lookup key in the stored list; the setup step dereferences it, so it has to be defined
	 * before that step runs.
	 */
	private String popupName;
	private Timer timer = null;
	private Point overrideLocation = null;
	/**
	 * Width kept in x and height in y, applied by the setup step whenever it is set.
	 */
	private Point overrideSize = null;
	private boolean noSave=false;
	/**
	 * Restarted on each recorded change, so a burst of moves within a second leads to one save;
	 * the handler stops it so each burst writes only once.
	 */
	private static Timer saveTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			PopupBaseFrame.saveDefault();
			saveTimer.stop();
		}
	});

	private boolean saveSize = false;
	/**
	 * False until the setup step finishes; until then listeners record nothing and override calls
	 * are deferred.
	 */
	private boolean isInitialized=false;

	/**
	 * Convert this instance of the frame to a textual string containing the location and, if sizes are saved, the size.
	 * @return String containing x, y and optionally w, h values separated by spaces, or null if the frame is not visible
	 */
	public String generateLocationParams() 
	{
		// Returns null for a hidden frame, because getLocationOnScreen only works while the frame
		// is on screen.
		if (!isVisible())return null;
		StringBuilder sb=new StringBuilder();
		// A frame at 200,150 sized 640x480 yields "200 150 640 480" when saveSize is set and "200
		// 150" otherwise.
		sb.append(getLocationOnScreen().x);
		sb.append(" ");
		sb.append(getLocationOnScreen().y);
		if (saveSize) {
			sb.append(" ");
			sb.append(getSize().width);
			sb.append(" ");
			sb.append(getSize().height);
		}
		return sb.toString();
	}

	/**
	 * Disable save of location.
	 */
	public void disableSaveLocation(){
		noSave=true;
	}

	/**
	 * All four coordinates start at -1000, which the restore check rejects as unset.
	 */
	private static class PopupLocation{
		String name;
		int x=-1000;
		int y=-1000;
		int w=-1000;
		int h=-1000;

		PopupLocation(){}

		static PopupLocation findElement(String name){
			// Lazily creates the list and loads the default file, so the file is read once, on the
			// first lookup.
			if (popupLocations==null){
				popupLocations = new ArrayList<PopupLocation>();
				loadDefault();
			}
			
			for (PopupLocation pl : popupLocations){
				// Returns the first matching name, so duplicates later in the file are never used.
				if (pl.name.equals(name)) return pl;
			}
			
			// Missing names are added with default values and so appear in the next saved file.
			PopupLocation pl = new PopupLocation();
			pl.name=name;
			popupLocations.add(pl);
			return pl;
		}

		PopupLocation(String line){
			// Parses the pairs written by toString; unrecognised names are skipped, missing ones
			// stay -1000, and a non-numeric number makes Integer.parseInt throw.
			for (Support.ConfigLineElement e : new Support.ConfigLineSplitter(line)){
				if (e.name.equals("Name"))name=e.value;
				else if (e.name.equals("x"))x=Integer.parseInt(e.value);
				else if (e.name.equals("y"))y=Integer.parseInt(e.value);
				else if (e.name.equals("h"))h=Integer.parseInt(e.value);
				else if (e.name.equals("w"))w=Integer.parseInt(e.value);
			}
		}

		@Override
		public String toString(){
			// One line per entry, such as Name:B|x:5|y:6|w:700|h:500|, with a trailing separator.
			StringBuilder sb = new StringBuilder();
			sb.append("Name:");
			sb.append(name);
			sb.append("|x:");
			sb.append(x);
			sb.append("|y:");
			sb.append(y);
			sb.append("|w:");
			sb.append(w);
			sb.append("|h:");
			sb.append(h);
			sb.append("|");
			return sb.toString();
		}
	}

	private static List<PopupLocation> popupLocations=null;
	
	PopupBaseFrame(){
		// Takes its icon from the main frame, which therefore has to be created first.
		setIconImage(Main.main.frame.getIconImage()); 

		timer = new Timer (100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				timer=null;
				// An override wins over the stored position; a requested y of -120 is raised to
				// -50.
				if (overrideLocation!=null){
					if (overrideLocation.x<-50)overrideLocation.x=-50;
					if (overrideLocation.y<-50)overrideLocation.y=-50;
					setLocation(overrideLocation.x,overrideLocation.y);
					if (saveSize || overrideSize!=null) {
						if (overrideSize!=null){
							setSize(overrideSize.x,overrideSize.y);
						} else {
							PopupLocation pl = PopupLocation.findElement(popupName);
							// Width and height must both be positive before the stored size is
							// applied, keeping the current size for unset entries.
							if ((pl.w>0)&&(pl.h>0)){
								setSize(pl.w,pl.h);
							}
						}
					}
				} else {

					// No name means nothing is restored.
					if (popupName.length()>0){
						if (!isInitialized){
							PopupLocation pl = PopupLocation.findElement(popupName);
							// Requires stored coordinates of at least -100 and the
							// restorePopupLocations setting.
							if ((pl.x>=-100)&&(pl.y>=-100)&&(Support.systemSettings.restorePopupLocations)){
								setLocation(pl.x,pl.y);
								if (saveSize) setSize(pl.w,pl.h);
							}
						}
					}
				}
				// Marked initialized whether or not anything was placed, enabling the listeners
				// and immediate overrides.
				isInitialized=true;
			}
		});
		
		// One run after 10 ms; the 100 ms period is unused because repeating is off.
		timer.setInitialDelay(10);
		timer.setRepeats(false);
		timer.start();

		addComponentListener (new ComponentAdapter() {
			@Override
			public void componentMoved (ComponentEvent e) {
				if (popupLocations==null) return;
				if (!isInitialized)return;
				// Skips events while the frame is not showing, since reading the screen location
				// would throw.
				if (!isShowing())return;
				if (noSave)return;
				PopupLocation pl = PopupLocation.findElement(popupName);
				pl.x=getLocationOnScreen().x;
				pl.y=getLocationOnScreen().y;
				// Width and height are stored regardless of saveSize; saveSize only matters when
				// restoring.
				pl.w=getSize().width;
				pl.h=getSize().height;
				saveTimer.restart();
			}
			@Override
			public void componentResized (ComponentEvent e) {
				if (popupLocations==null) return;
				if (!isInitialized)return;
				if (!isShowing())return;
				PopupLocation pl = PopupLocation.findElement(popupName);
				if (noSave)return;
				pl.x=getLocationOnScreen().x;
				pl.y=getLocationOnScreen().y;
				pl.w=getSize().width;
				pl.h=getSize().height;

				saveTimer.restart();
			}
		});
	}

	/**
	 * Initialize the name of the popup if any settings are to be saved
	 * @param name Fully qualified name
	 * @param saveSize If true the size of the popup is also saved
	 */
	protected void definePopupName(String name, boolean saveSize) {
		this.popupName=name;
		this.saveSize=saveSize;
		Support.addUsedFunction(name);
	}
	
	/**
	 * Set an override location for the frame. This will be applied as soon as it is possible - e.g. after the UI
	 * have been initialized. If the UI has already been initialized no delay will occur.
	 * @param x
	 * @param y
	 */
	public void setOverrideLocation(int x, int y) {
		// Once initialized, the clamped position is applied immediately; earlier calls only store
		// it, the last one winning.
		if (isInitialized) {
			if (x<-50)x=-50;
			if (y<-50)y=-50;
			setLocation(x,y);
		}else overrideLocation = new Point(x,y);
	}
	
	/**
	 * Set an override location and size for the frame. This will be applied as soon as it is possible - e.g. after the UI
	 * have been initialized. If the UI has already been initialized no delay will occur.
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	public void setOverrideLocation(int x, int y, int w, int h) {
		// Before initialization the size is stored too, and the setup step applies it along with
		// the location.
		if (isInitialized) {
			if (x<-50)x=-50;
			if (y<-50)y=-50;
			setLocation(x,y);
			setSize(w,h);
		}else {
			overrideLocation = new Point(x,y);
			overrideSize = new Point(w,h);
		}
	}

	
	/**
	 * Save all the locations to file.
	 * @param file File object to save to
	 */
	public static void saveToFile(File file){
		List<String> list = new ArrayList<String>();
		// Every entry is written, including those created for frames that were never placed.
		for (PopupLocation pl: popupLocations){
			list.add(pl.toString());
		}

		try {
			// Errors while writing are dropped; the list in memory is unaffected.
			FileUtil.writeFile(file, list);
		} catch (IOException e1) {
		}
	}

	/**
	 * Load all the locations from file
	 * @param file File object to load from
	 */
	public static void loadFromFile(File file){
		try {
			// A missing file is ignored, blank lines are skipped, and each other line adds a new
			// entry to the existing list.
			List<String> list = FileUtil.readFileAsList(file);
			for (String line : list){
				if (line.trim().length()<=0) continue;
				popupLocations.add(new PopupLocation(line));
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Set/unset the frame to always be on top
	 * @param onTop
	 */
	public void setOnTop(boolean onTop) {
		this.setAlwaysOnTop(onTop);
	}

	/**
	 * Align the frame to a specified grid
	 * @param pixels Spacing of grid
	 */
	public void alignGrid(int pixels) {
		// Rounds toward zero to a multiple of pixels, then adds half a cell: pixels 8 and y 21
		// give 16 plus 3 = 19.
		int x = ((getLocationOnScreen().x/pixels)*pixels + ((pixels-1)/2));
		int y = ((getLocationOnScreen().y/pixels)*pixels + ((pixels-1)/2));
		setOverrideLocation(x,y);
	}

	/**
	 * Check if the frame is set to be on top
	 * @return True if set to be on top
	 */
	public boolean isOnTop() {
		return isAlwaysOnTop();
	}

	/**
	 * Save the default file using the Support.getConfigPath to determine where to save it.
	 */
	public static void saveDefault() {
		// Uses settingsPopups.txt in the directory from Support.getConfigPath.
		saveToFile(new File(Support.getConfigPath()+"/settingsPopups.txt"));
	}

	/**
	 * Load the default file using the Support.getConfigPath to determine where to load it from.
	 */
	public static void loadDefault(){
		loadFromFile(new File(Support.getConfigPath()+"/settingsPopups.txt"));
	}

}
