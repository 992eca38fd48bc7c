/*
 * Remembers where each named popup dialog was placed and, optionally, its size, in one shared list
 * that is loaded from settingsPopups.txt on the first lookup and written back one second after the
 * last move or resize. The constructor schedules a one-shot step on the Swing event thread,
 * delayed so that it sees the name and any override the subclass set meanwhile. That step applies
 * a pending override or the saved position and only then marks the dialog initialized. Move and
 * resize events are ignored until then, so placement done during setup is never recorded.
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

import javax.swing.JDialog;
import javax.swing.Timer;

public class PopupBase extends JDialog {

	/**
	 * Key under which this dialog's placement is stored; the deferred setup step calls length() on
	 * it, so it must be set by then.
	 */
	private String popupName;
	private Timer timer = null;
	private Point overrideLocation = null;
	/**
	 * Holds width in x and height in y; applied by the setup step whenever it is set.
	 */
	private Point overrideSize = null;
	private boolean noSave=false;
	/**
	 * Shared debounce: every recorded move or resize restarts the one-second countdown, so a drag
	 * causes one write a second after the last event; stopping it in the handler prevents the
	 * repeating timer from saving again.
	 */
	private static Timer saveTimer = new Timer(1000, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			PopupBase.saveDefault();
			saveTimer.stop();
		}
	});

	private boolean saveSize = false;
	/**
	 * Turns true once the deferred setup step has run; it gates the listeners and decides whether
	 * setOverrideLocation applies now or stores a pending value.
	 */
	private boolean isInitialized=false;

	/**
	 * Convert this instance of the dialog to a textual string containing the location and, if sizes are saved, the size.
	 * @return String containing x, y and optionally w, h values separated by spaces
	 */
	public String generateLocationParams() 
	{
		// Uses the live position, not the stored entry: a dialog at 120,80 sized 400x300 gives
		// "120 80 400 300" with saveSize, else "120 80". getLocationOnScreen needs the dialog
		// showing.
		StringBuilder sb=new StringBuilder();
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
	 * A field still at -1000 means no value was recorded; the restore step treats x or y below
	 * -100 as absent.
	 */
	private static class PopupLocation{
		String name;
		int x=-1000;
		int y=-1000;
		int w=-1000;
		int h=-1000;

		PopupLocation(){}

		static PopupLocation findElement(String name){
			// The list is created and filled from the default file on the first lookup only;
			// loadFromFile relies on it already existing.
			if (popupLocations==null){
				popupLocations = new ArrayList<PopupLocation>();
				loadDefault();
			}
			
			for (PopupLocation pl : popupLocations){
				// Linear search by name; with duplicate names the first entry wins.
				if (pl.name.equals(name)) return pl;
			}
			
			// An unknown name gets a fresh entry with -1000 defaults, added so that later saves
			// include it.
			PopupLocation pl = new PopupLocation();
			pl.name=name;
			popupLocations.add(pl);
			return pl;
		}

		PopupLocation(String line){
			// Reads back the Name, x, y, w and h pairs that toString writes; other names are
			// ignored, absent fields keep -1000, and a non-numeric value makes Integer.parseInt
			// throw.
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
			// Produces, for example, Name:A|x:10|y:20|w:300|h:200|, the keys the line constructor
			// parses.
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
	
	protected PopupBase(){
		// Copies the main window's icon, so Main.main.frame must exist before any popup is built.
		setIconImage(Main.main.frame.getIconImage()); 

		timer = new Timer (100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				timer=null;
				// A pending override beats the saved position; an override of -80,30 ends up at
				// -50,30.
				if (overrideLocation!=null){
					if (overrideLocation.x<-50)overrideLocation.x=-50;
					if (overrideLocation.y<-50)overrideLocation.y=-50;
					setLocation(overrideLocation.x,overrideLocation.y);
					if (saveSize || overrideSize!=null) {
						if (overrideSize!=null){
							setSize(overrideSize.x,overrideSize.y);
						} else {
							PopupLocation pl = PopupLocation.findElement(popupName);
							// The saved size is reused only if both values are positive, so the
							// -1000 default keeps the current size.
							if ((pl.w>0)&&(pl.h>0)){
								setSize(pl.w,pl.h);
							}
						}
					}
				} else {

					if (popupName.length()>0){
						if (!isInitialized){
							PopupLocation pl = PopupLocation.findElement(popupName);
							// Restores only real saved coordinates, not the -1000 default, and
							// only if the user setting allows it.
							if ((pl.x>=-100)&&(pl.y>=-100)&&(Support.systemSettings.restorePopupLocations)){
								setLocation(pl.x,pl.y);
								if (saveSize) setSize(pl.w,pl.h);
							}
						}
					}
				}
				// Set on every path, even when nothing was applied, so later moves are recorded
				// and overrides apply at once.
				isInitialized=true;
			}
		});
		
		// The 10 ms initial delay with repeats off makes this a single run, so the 100 ms period
		// never matters.
		timer.setInitialDelay(10);
		timer.setRepeats(false);
		timer.start();

		addComponentListener (new ComponentAdapter() {
			@Override
			public void componentMoved (ComponentEvent e) {
				if (popupLocations==null) return;
				if (!isInitialized)return;
				// getLocationOnScreen throws on a component that is not showing, so hidden dialogs
				// are skipped.
				if (!isShowing())return;
				if (noSave)return;
				PopupLocation pl = PopupLocation.findElement(popupName);
				pl.x=getLocationOnScreen().x;
				pl.y=getLocationOnScreen().y;
				// Size is recorded even when saveSize is false; only the restore steps consult
				// saveSize.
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
	 * Set an override location for the dialog. This will be applied as soon as it is possible - e.g. after the UI
	 * have been initialized. If the UI has already been initialized no delay will occur.
	 * @param x
	 * @param y
	 */
	public void setOverrideLocation(int x, int y) {
		// After initialization the position is applied at once with the same -50 clamp; before it,
		// the value is stored and a later call replaces it.
		if (isInitialized) {
			if (x<-50)x=-50;
			if (y<-50)y=-50;
			setLocation(x,y);
		}else overrideLocation = new Point(x,y);
	}
	
	/**
	 * Set an override location and size for the dialog. This will be applied as soon as it is possible - e.g. after the UI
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
		for (PopupLocation pl: popupLocations){
			list.add(pl.toString());
		}

		try {
			// A write failure is ignored; the in-memory list stays as it was.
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
			// A missing or unreadable file is ignored; blank lines are skipped and every other
			// line is appended as a new entry.
			List<String> list = FileUtil.readFileAsList(file);
			for (String line : list){
				if (line.trim().length()<=0) continue;
				popupLocations.add(new PopupLocation(line));
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Set/unset the popup to always be on top
	 * @param onTop
	 */
	public void setOnTop(boolean onTop) {
		this.setAlwaysOnTop(onTop);
	}

	/**
	 * Align the popup to a specified grid
	 * @param pixels Spacing of grid
	 */
	public void alignGrid(int pixels) {
		// Snaps to the grid and adds half a cell: pixels 10 and x 37 give 37/10*10 = 30 plus 9/2 =
		// 4, so 34. Division truncates toward zero, so x -7 gives 4.
		int x = ((getLocationOnScreen().x/pixels)*pixels + ((pixels-1)/2));
		int y = ((getLocationOnScreen().y/pixels)*pixels + ((pixels-1)/2));
		setOverrideLocation(x,y);
	}

	/**
	 * Check if the popup is set to be on top
	 * @return True if set to be on top
	 */
	public boolean isOnTop() {
		return isAlwaysOnTop();
	}

	/**
	 * Save the default file using the Support.getConfigPath to determine where to save it.
	 */
	public static void saveDefault() {
		// Saving and loading both use settingsPopups.txt under the config path.
		saveToFile(new File(Support.getConfigPath()+"/settingsPopups.txt"));
	}

	/**
	 * Load the default file using the Support.getConfigPath to determine where to load it from.
	 */
	public static void loadDefault(){
		loadFromFile(new File(Support.getConfigPath()+"/settingsPopups.txt"));
	}

}
