/*
 * Holds the application-wide static state (database, settings, colour scheme, panes, pending setup
 * commands) and a set of helpers used across the UI: folder lookup, number and time formatting,
 * string filtering and escaping, evaluation of bracketed script text, and small Swing components.
 * initSupport must run after any path overrides, because SystemSettings reads its file from
 * getConfigPath() while it is being built, and addUsedFunction and getUsedFunctions need
 * systemSettings to be set. Settings go to disk as one "name:value" line per setting and come back
 * through ConfigLineSplitter, which also splits on '|'. CommandList collects "handle:command"
 * lines from any thread and turns them into a script, optionally grouped per device handle.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.database.DataBase;
import dk.talrozo.database.Exporter;
import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.script.Script;
import dk.talrozo.util.FileUtil;
import dk.talrozo.util.LogToWebserver;
import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

public class Support
{
	/**
	 * Pixel bounds for image width and height, kept as constants for other classes to check
	 * against.
	 */
	public static final int MAX_IMAGE_WIDTH = 15000;
    public static final int MIN_IMAGE_WIDTH = 400;
    public static final int MAX_IMAGE_HEIGHT = 10000;
    public static final int MIN_IMAGE_HEIGHT = 250;

	/**
	 * Stored in the settings file by name and read back by
	 * SystemSettings.getDeviceTableBackground, which falls back to OneInFour.
	 */
	public static enum DeviceTableBackground
	{
		OneInFour,
		Alternate,
		First
	}
	
	public static enum OverflowChartHandling
	{
		fixedValue,filter;
	}
	
	public static enum OverflowHandling
	{
		zero,infinite,highValue;
	}
	
	/**
	 * An insertion-ordered list that refuses nulls and duplicates, so it behaves like an ordered
	 * set of names.
	 */
	public static class StringList extends ArrayList<String>
	{
		/**
		 * Both a null and an existing name return false without changing the list. contains
		 * dispatches dynamically, so StringListIC makes this reject duplicates that differ only in
		 * case.
		 */
		@Override
		public boolean add(String name)
		{
			if (name==null)
			{
				System.out.println("Trying to add a null");
				return false;
			}
			if (contains(name))
			 return false;
			
			super.add(name);
			return true;
		}
		/**
		 * Overloads remove(Object) for String arguments only so that a null is reported and
		 * refused instead of passed on.
		 */
		public boolean remove(String name)
		{
			if (name==null)
			{
				System.out.println("Trying to remove a null");
				return false;
			}
			return super.remove(name);
		}
		/**
		 * A linear scan with case-sensitive equals. It overloads contains(Object), so it is chosen
		 * only when the argument's static type is String.
		 */
		public boolean contains(String name)
		{
			for (String n  : this)
				if (n.equals(name))
				 return true;
			
			return false;
		}
	}
	
	public static enum UpdateType
	{
		Devices, ColumnsSource, ColumnsTable,StartInit
	}

	public static List<String> systemCommands =null;
	public static CommandProcessor.CmdEnvironment cmdEnvironment = new CommandProcessor.CmdEnvironment();
	public static DataBase dataBase = new DataBase();
	/**
	 * chartScales, math and systemSettings stay null until initSupport runs.
	 */
	public static ChartScales chartScales = null;
	public static Mathematics math = null;
	public static boolean listDevices = false;
	public static boolean devlop = false;
	public static int resetDelay = 0;
	
	public static Color chartColor = null;
	public static Color chartBorderColor = null;
	public static Color chartFontColor = null;
	public static Color chartHeaderColor = null;
	public static Color chartGridColor = null;

	/**
	 * Ten default chart line colours. chartLineColor starts as a separate copy, so editing it
	 * leaves these defaults intact for a reset.
	 */
	public static final Color InitialChartLineColor[] = new Color[]
	{new Color(255,0,0),Color.blue ,new Color(100,100,60),Color.MAGENTA,new Color(0,156,0), new Color(230,230,30),Color.CYAN, new Color(0,80,156),Color.GREEN,new Color(0,0,156)};
	public static Color[] chartLineColor = Arrays.copyOf(InitialChartLineColor,InitialChartLineColor.length);

	public static ManageDeviceDefinitions manageDeviceDefinitions = new ManageDeviceDefinitions();
	public static String startupScript = null;
	public static ColorScheme colorScheme = new ColorScheme();
	public static SystemSettings systemSettings = null;
	public static boolean useHid4Java = false;
	public static String chartTitle = null;
	
	public static PaneCommand paneCommand = null;
	public static PaneCurrentValues paneCurrentValues = null;
	public static PaneTable paneTable = null;
	public static PaneChart paneChart = null;
	public static PaneScales paneScales = null;
	public static PaneHistogram paneHistogram = null;
	public static PaneRange paneRange = null;
	public static PaneMath paneMath = null;
	public static PaneRemap paneRemap= null;
	public static PaneConfig paneConfig = null;
	public static PaneLoadDevices paneLoadDevices = null;
	/**
	 * A null path means the getter builds a default folder under the user's default directory. The
	 * setters below replace it.
	 */
	private static String devicePath = null;
	private static String dataPath = null;
	private static String configPath = null;
	private static String scriptPath = null;
	public static PopupExport popupExporter = null;
	public static CommandList commandList = new CommandList();

	/**
	 * Appends a name to the persisted ';'-separated list, e.g. "a" then "b" gives "a;b". Requires
	 * initSupport to have created systemSettings.
	 */
	public static void addUsedFunction(String name)
	{
		// Once the buffer reaches 10000 characters, further names are dropped until
		// getUsedFunctions clears it. The check comes before the append, so the last name can push
		// the length a little past the limit.
		if (systemSettings.lastFunctions.length()<10000)
		{
			if (systemSettings.lastFunctions.length()>0)
				systemSettings.lastFunctions.append(";");
			
			systemSettings.lastFunctions.append(name);
		}
	}
	
	/**
	 * Returns the collected names and empties the buffer, so each name is reported at most once.
	 */
	public static String getUsedFunctions()
	{
		String s = systemSettings.lastFunctions.toString();
		systemSettings.lastFunctions.setLength(0);
		return s;
	}
	
	/**
	 * A thread-safe collector of setup lines, each normally "handle:command", plus the largest
	 * delay requested. All methods lock on the instance.
	 */
	public static class CommandList
	{
		private List<String> setupCommands = new ArrayList<String>();
		/**
		 * Only the largest value passed to delayTime is kept. clearList resets it to zero.
		 */
		private int maxDelay = 0;
		CommandList()
		{
		}

		public synchronized void add(String cmd)
		{
			setupCommands.add(cmd);
		}
		public synchronized void delayTime(int delay)
		{
			maxDelay = Math.max(maxDelay, delay);
		}
		/**
		 * Builds a script from the collected lines. Handles are the text before the first ':'.
		 * "#initcolumns" lines are removed and replaced by a single "#InitColumns" near the end.
		 * The devices set is a ConcurrentSkipListSet, so handles come out sorted and without
		 * duplicates.
		 */
		public synchronized List<String> generateScript(boolean forMenu, boolean optimize)
		{
			List<String> list = new ArrayList<String>();
			Set<String> devices = new ConcurrentSkipListSet<String>();

			boolean initFound = false;
			// The first pass only finds the handles and whether any "#initcolumns" line exists
			// (checked case-insensitively); the output is built afterwards.
			for (String line : setupCommands)
			{
				if (line.toLowerCase().startsWith("#initcolumns"))
					initFound = true;
				else
				{
					int i = line.indexOf(':');
					// A ':' at index 0, or no ':' at all, means the line has no device handle.
					if (i>0)
						devices.add(line.substring(0,i));
				}
			}
			// Grouping applies only with two or more handles. For example, "dmm:VOLT?", "psu:ON"
			// and "dmm:RANGE 10" become "#async dmm VOLT?;RANGE 10", "#async psu ON" and a closing
			// bare "#async". Lines without a handle are not copied in this branch.
			if (optimize && devices.size()>1)
			{
				StringBuilder sb = new StringBuilder();
				for (String handle : devices)
				{
					sb.setLength(0);
					for (String line : setupCommands)
					{
						// Matching includes the ':' so that one handle cannot claim the lines of a
						// longer handle that starts with the same text.
						if (line.startsWith(handle + ":"))
						{
							if (sb.length()>0)
							 sb.append(";");
							
							sb.append(line.substring(handle.length()+1));
						}
					}
					// The prefix is inserted after the loop because sb is filled with the joined
					// commands first.
					sb.insert(0, "#async "+ handle+ " ");
					list.add(sb.toString());
				}
				list.add("#async");
			}
			else
			{
				// Lines are kept in their original order here, minus the "#initcolumns" markers.
				// Re-adding handles to the set has no effect, since the first pass already
				// collected them.
				for (String line : setupCommands)
				{
					if (!line.toLowerCase().startsWith("#initcolumns"))
					{
						list.add(line);
						int i = line.indexOf(':');
						if (i>0)
							devices.add(line.substring(0,i));
					}
				}
			}
			
			if (initFound)
				list.add("#InitColumns");
			
			// A menu script starts with "#scriptHandles" followed by the handles separated by
			// spaces. It ends with a "#Delay" line when a delay was recorded, e.g. maxDelay 2500
			// gives "#Delay 2.5".
			if (forMenu)
			{
				StringBuilder sb = new StringBuilder();
				for (String s : devices)
				{
					if (sb.length()>0)
					 sb.append(" ");
					sb.append(s);
				}
				sb.insert(0, "#scriptHandles ");
				list.add(0,sb.toString());
				if (maxDelay>0)
					list.add("#Delay "+ (maxDelay/1000.0));
			}
			// With forMenu the "#scriptHandles" line is always present, so "#SyncPopups" is
			// appended even when no commands were collected.
			if (list.size()>0)
				list.add("#SyncPopups");
			
			return list;
		}
		
		
		public synchronized void clearList()
		{
			setupCommands.clear();
			maxDelay = 0;
		}
		/**
		 * Returns the internal list itself, not a copy. Changes made through it bypass the lock on
		 * this object.
		 */
		public synchronized List<String> getList()
		{
			return setupCommands;
		}
	}

	public static void updateExport()
	{
	 if (popupExporter!=null)
		popupExporter.updateFields();
	}
	
	/**
	 * The export popup is created once and reused. It is placed at the main frame's screen
	 * position only on creation, so a later call keeps wherever the user moved it.
	 */
	public static void showExport()
	{
		if (popupExporter==null)
		{
			popupExporter = new PopupExport();
			popupExporter.setLocation(Main.main.frame.getLocationOnScreen());
		}
		popupExporter.setVisible(true);
	}

	/**
	 * A new import popup is built on every call. None is kept for reuse.
	 */
	public static void showImport()
	{
		PopupImport popupImport = new PopupImport();
		popupImport.setLocation(Main.main.frame.getLocationOnScreen());
		popupImport.setVisible(true);
	}
	/**
	 * Like showExport(), but first passes the first and last bounds to the popup.
	 */
	public static void showExport(String first, String last)
	{
		if (popupExporter==null)
		{
			popupExporter = new PopupExport();
			popupExporter.setLocation(Main.main.frame.getLocationOnScreen());
		}
		popupExporter.setRange(first, last);
		popupExporter.setVisible(true);
	}

	/**
	 * Disposes the popup and sets the reference to null so the next showExport builds a fresh one,
	 * then resets the Exporter state as well.
	 */
	public static void clearExporter()
	{
		if (popupExporter!=null)
		{
		 popupExporter.setVisible(false);
		 popupExporter.dispose();
		 popupExporter = null;
		}
		Exporter.resetExporter();
	}
	
	/**
	 * SystemSettings must be built after any setConfigPath call, because its constructor loads the
	 * settings file from that folder.
	 */
	public static void initSupport()
	{
		chartScales =  new ChartScales();
		systemSettings = new SystemSettings();
		math = new Mathematics();
	}

	/**
	 * User settings that persist to settingsConfig.txt in the config folder. The field
	 * initialisers give the defaults, which loadFromFile then overwrites name by name.
	 */
	public static class SystemSettings
	{
		/**
		 * The ';'-separated names written by addUsedFunction, saved and restored with the other
		 * settings.
		 */
		protected StringBuilder lastFunctions = new StringBuilder();
		
		public int delayOverflow = 3;
		public OverflowHandling overflowHandling = OverflowHandling.infinite;
		public OverflowChartHandling overflowChartHandling = OverflowChartHandling.fixedValue;

		/**
		 * overflowLimit and overFlowValue are not written by saveToFile or read by loadFromFile,
		 * so they keep these initial values.
		 */
		public double overflowLimit = 1e35;
		public double overFlowValue = 1e99; 
		public double chartLowLog = 1e-6;

		public long uid = 0;
		public int fontSize = 100;

		public double timeoutValue = 0;
		public int delayTimeout = 1; 
		public Point screenUpperLeft = new Point(0,0);
		public Dimension screenSize = new Dimension(0,0);
		public boolean restorePopupLocations = false;
		/**
		 * Five image sizes (width, height). saveToFile writes them as imageResolution0 to
		 * imageResolution4, and getImageRes formats one of them.
		 */
		public Dimension imageResolution[] = new Dimension[]{new Dimension(500,250), new Dimension(800,400), new Dimension(1200,700),new Dimension(2000,1000), new Dimension(1000,500)};
		public DeviceTableBackground deviceTableBackground = DeviceTableBackground.OneInFour;
		
		/**
		 * A uid of 0 after loading means the file gave none (or was missing), so a new one is
		 * made. It is only written out when the settings are next saved.
		 */
		SystemSettings()
		{
			loadDefault();
			if (uid==0)
				uid = LogToWebserver.makeUid();
		}
		
		/**
		 * For example, the default index 1 gives "800 x 400". An index outside 0..4 throws.
		 */
		public String getImageRes(int i)
		{
			return Integer.toString(imageResolution[i].width)+ " x "+ Integer.toString(imageResolution[i].height);
		}
		
		/**
		 * Case-insensitive match on the enum name. Any unknown or empty name falls back to
		 * OneInFour.
		 */
		public DeviceTableBackground getDeviceTableBackground(String name)
		{
			for (DeviceTableBackground dtb : DeviceTableBackground.values())
				if (dtb.name().equalsIgnoreCase(name))
				 return dtb;
			
			return DeviceTableBackground.OneInFour; 
		}
		
		/**
		 * Setting names are matched case-insensitively and unknown names are ignored. A missing or
		 * unreadable file leaves every default in place, because the IOException is swallowed.
		 */
		public void loadFromFile(File file)
		{
			try 
			{
				// The whole file is read into memory first, so the saveToFile call below can
				// rewrite the same file while this loop is still running.
				List<String> list = FileUtil.readFileAsList(file);
				for (String line : list)
				{
					// Each line may hold several "name:value" elements separated by '|'.
					for (ConfigLineElement element: new ConfigLineSplitter(line))
					{
						if (element.name.equalsIgnoreCase("uid"))
						{
							uid = Long.parseLong(element.value);
							// An invalid uid is replaced, and the file is rewritten at once with
							// the current fields. Settings on later lines have not been applied
							// yet at that point.
							if (!LogToWebserver.uidValid(uid))
							{
								uid = LogToWebserver.makeUid(); //UID wrong, make a new
								saveToFile(file);
							}
						}
						else
								
						if (element.name.equalsIgnoreCase("delayOverflow"))
						{
							delayOverflow = Integer.parseInt(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("chartLowLog"))
						{
							chartLowLog = Double.parseDouble(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("delayTimeout"))
						{
							delayTimeout = Integer.parseInt(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("timeoutValue"))
						{
							timeoutValue = Double.parseDouble(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("fontSize"))
						{
							fontSize = Integer.parseInt(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("DeviceTableBackground"))
						{
							deviceTableBackground = getDeviceTableBackground(element.value);
						}
						else
						if (element.name.equalsIgnoreCase("screen"))
						{
							// Expects exactly four comma-separated integers: x, y, width, height.
							// Any other count leaves the previous screen values.
							String sa[] = element.value.split("[,]");
							if (sa.length==4)
							{
								screenUpperLeft = new Point(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
								screenSize = new Dimension(Integer.parseInt(sa[2].trim()),Integer.parseInt(sa[3].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("imageResolution0"))
						{
							// Expects exactly "width,height". Any other count keeps the existing
							// size for this slot.
							String sa[] = element.value.split("[,]");
							if (sa.length==2)
							{
								imageResolution[0] = new Dimension(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("imageResolution1"))
						{
							String sa[] = element.value.split("[,]");
							if (sa.length==2)
							{
								imageResolution[1] = new Dimension(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("imageResolution2"))
						{
							String sa[] = element.value.split("[,]");
							if (sa.length==2)
							{
								imageResolution[2] = new Dimension(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("imageResolution3"))
						{
							String sa[] = element.value.split("[,]");
							if (sa.length==2)
							{
								imageResolution[3] = new Dimension(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("imageResolution4"))
						{
							String sa[] = element.value.split("[,]");
							if (sa.length==2)
							{
								imageResolution[4] = new Dimension(Integer.parseInt(sa[0].trim()),Integer.parseInt(sa[1].trim()));
							}
						}
						else
						if (element.name.equalsIgnoreCase("overflowHandling"))
						{
							// The value is matched case-insensitively against the enum names. A
							// value that matches none leaves the current handling unchanged.
							for (OverflowHandling oh : OverflowHandling.values())
							{
								if (element.value.equalsIgnoreCase(oh.name()))
								{
									overflowHandling = oh;
									break;
								}
							}
						}
						else
						if (element.name.equalsIgnoreCase("overflowChartHandling"))
						{
							for (OverflowChartHandling oh : OverflowChartHandling.values())
							{
								if (element.value.equalsIgnoreCase(oh.name()))
								{
									overflowChartHandling = oh;
									break;
								}
							}
						}
						else
						if (element.name.equalsIgnoreCase("restorePopupLocations"))
						{
							// Stored as "1" or "0" by saveToFile. Any non-zero integer reads as
							// true.
							restorePopupLocations = Integer.parseInt(element.value)!=0;
						}
						else
						if (element.name.equalsIgnoreCase("lastFunctions"))
						{
							// Loaded only while the buffer is empty, so a reload does not
							// overwrite names already recorded in this session.
							if (lastFunctions.length()==0)
								lastFunctions.append(element.value);
						}
					}
				}
			} 
			catch (IOException e) 
			{
			}
		}
		/**
		 * Writes one "name:value" per line in the form loadFromFile accepts. Enum values are
		 * written by name so they can be matched back. Write errors are ignored.
		 */
		public void saveToFile(File file)
		{
			List<String> list = new ArrayList<String>();
			try 
			{
				list.add("delayOverflow:" + Integer.toString(delayOverflow));
				list.add("overflowHandling:" + overflowHandling.toString());
				list.add("overflowChartHandling:" + overflowChartHandling.toString());
				list.add("delayTimeout:" + delayTimeout);
				list.add("timeoutValue:" + timeoutValue);
				list.add("uid:" + Long.toString(uid));
				list.add("chartLowLog:" + Double.toString(chartLowLog));
				list.add("DeviceTableBackground:" + deviceTableBackground.name());
				list.add("fontSize:" + Integer.toString(fontSize));
				// For example, "screen:0,0,1920,1080": x, y, width, height, which is the four-part
				// form loadFromFile requires.
				list.add("screen:" + screenUpperLeft.x + "," + screenUpperLeft.y+ "," + screenSize.width + "," + screenSize.height);
				list.add("restorePopupLocations:" + (restorePopupLocations? "1": "0"));
				for (int i=0;i<imageResolution.length;i++)
				 list.add("imageResolution" + i+ ":" +imageResolution[i].width + "," + imageResolution[i].height);
				
				list.add("lastFunctions:" + lastFunctions.toString());
				FileUtil.writeFile(file, list);
			} 
			catch (IOException e) 
			{
			}
		}
		/**
		 * saveDefault and loadDefault both use settingsConfig.txt in getConfigPath(). That folder
		 * must exist before saving; makeDirs creates it.
		 */
		public void saveDefault()
		{
			 saveToFile( new File(Support.getConfigPath() + "/" + "settingsConfig" + ".txt"));
		}
		public void loadDefault()
		{
			loadFromFile( new File(Support.getConfigPath() + "/" + "settingsConfig" + ".txt"));
		}
	}
	
	/**
	 * Background colours derived from one base text background. The two selectedCell colours are
	 * never set here and stay null.
	 */
	public static class ColorScheme
	{
		public Color tableGridAlternateBackground = null;
		public Color errorBackground = null;
		public Color textBackground= null;
		public Color changedBackground = null;
		public Color selectedCellbackground = null;
		public Color selectedCellForeground = null;
		public Color okBackground = null;
		public Color okAltBackground = null;
		
		public ColorScheme()
		{
			setTextBackground(Color.WHITE);
		}

		/**
		 * Every derived colour is recomputed from the new base, so callers set only the base.
		 */
		public void setTextBackground(Color color)
		{
			textBackground = color;
			tableGridAlternateBackground =  ColorUtil.blend(textBackground, Color.YELLOW, 0.15);
			errorBackground =  ColorUtil.blend(textBackground, Color.RED, 0.5) ;
			changedBackground =  ColorUtil.blend(textBackground, Color.BLUE, 0.1) ;
			okBackground = ColorUtil.blend(textBackground, Color.GREEN, 0.08);
			// Blended from the alternate background just computed, not from the base, so it must
			// come after tableGridAlternateBackground.
			okAltBackground = ColorUtil.blend(tableGridAlternateBackground, Color.GREEN, 0.15);
		}
	}


	/**
	 * Without an override, the default is a "TestController" folder under the platform's default
	 * user directory. The other path getters add a subfolder to that same folder.
	 */
	public static String getDataPath()
	{
		if (dataPath!=null)
			return dataPath;
		
		String s = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		return Paths.get(s,"TestController").toString();
	}
	public static void setDataPath(String path)
	{
	 dataPath = path;
	}
	public static void setConfigPath(String path)
	{
	 configPath = path;
	}
	public static void setDevicePath(String path)
	{
	 devicePath = path;
	}
	public static void setScriptPath(String path)
	{
	 scriptPath = path;
	}

	public static String getDevicePath()
	{
		if (devicePath!=null)
			return devicePath;
		
		String s = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		return Paths.get(s,"TestController","Devices").toString();
	}
	public static String getConfigPath()
	{
		if (configPath!=null)
			return configPath;

		String s = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		return Paths.get(s,"TestController","Settings").toString();
	}

	public static String getScriptPath()
	{
		if (scriptPath!=null)
			return scriptPath;

		String s = FileSystemView.getFileSystemView().getDefaultDirectory().getPath();
		return Paths.get(s,"TestController", "ScriptLibrary").toString();
	}

	/**
	 * The folder that holds the jar or class tree this class was loaded from. Returns null if the
	 * location cannot be turned into a path.
	 */
	public static String getProgramPath()
	{      
		try
		{
			return new File(Support.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParent();
		} 
		catch (URISyntaxException e)
		{
			e.printStackTrace(System.out); 
		}
		return null;
	}	

	/**
	 * Creates the config, device and data folders, along with any missing parents. The script
	 * folder is not created here.
	 */
	public static void makeDirs()
	{
		new File(getConfigPath()).mkdirs();
		new File(getDevicePath()).mkdirs();
		new File(getDataPath()).mkdirs();
	}
	
	/**
	 * The same as the five-argument form with the range set to every finite double.
	 */
	public static double parseTextFieldDouble(JTextField tf, double def, boolean allowBlank) 
    {
		return parseTextFieldDouble(tf, def,  allowBlank, -Double.MAX_VALUE, Double.MAX_VALUE);
	}
	
	/**
	 * Returns NaN for a blank field when blanks are allowed, and for text that is invalid or out
	 * of range. It returns def only when the field is disabled. The background marks the result:
	 * error colour for a bad value, normal colour otherwise.
	 */
	public static double parseTextFieldDouble(JTextField tf, double def, boolean allowBlank, double min, double max) 
    {
        String s = tf.getText().trim();
        if (allowBlank && s.length()==0)
        {
            tf.setBackground(Support.colorScheme.textBackground);
            return Double.NaN;
        }
		double v = def;		
		// A disabled field is not parsed at all; it gets the normal background and returns def.
		if (tf.isEnabled()) 
		{
			try {
				double vv = StringUtil.parseDoubleEE(s);
				// NaN and infinite results are rejected even though the range check alone would
				// let infinity through when max is Double.MAX_VALUE.
				if (vv<min || vv>max || Double.isNaN(vv) || Double.isInfinite(vv))
				{
					tf.setBackground(Support.colorScheme.errorBackground);
					v = Double.NaN;
				}
				else	
				{
					tf.setBackground(Support.colorScheme.textBackground);
					v = vv;
				}
			}
			catch (Exception e) {
                tf.setBackground(Support.colorScheme.errorBackground);
                v = Double.NaN;
			}
		}
		else 
		{
            tf.setBackground(Support.colorScheme.textBackground);
        }
        return v;
    }

	/**
	 * Splits whole seconds into hours, minutes and seconds, with seconds formatted by
	 * StringUtil.dec2. For example, 3725 gives h=1, m=2, s=5.
	 */
	public static String toHMS(int time)  
    {
		StringBuilder sb = new StringBuilder();  
		int s = time % 60;		time /= 60;  
		int m = time % 60;		time /= 60;  
		int h = time;
		
		if (h>0)
		{
			sb.append(h);  
			sb.append(':');
		}
		// Minutes are shown whenever hours are, even when zero. With both at zero, only the
		// seconds remain.
		if (h>0 || m>0)
		{
			sb.append(StringUtil.dec2(m));
			sb.append(':');
		}  
		sb.append(StringUtil.dec2(s));  
		return sb.toString();  
    }  

	/**
	 * Formats seconds as [h:]mm:ss with up to three fraction digits. A negative input gets a
	 * leading '-' and is then formatted as positive.
	 */
	public static String toHMS(double time)  
    {
		StringBuilder sb = new StringBuilder();  
		if (time<0)
		{
			time =-time;
			sb.append('-');
		}
		// Adding half a millisecond before truncation rounds to the nearest millisecond. For
		// example, 1.9996 becomes 2.0001, which shows as 2 s with no fraction.
		time +=0.0005;
		int t = (int)time;
		time -= t;
		int s = t % 60;		t /= 60;  
		int m = t % 60;		t /= 60;  
		int h = t;
		if (h>0)
		{  
			sb.append(h);  
			sb.append(':');
		}  
    	sb.append(StringUtil.dec2(m));
		sb.append(':');  
		sb.append(StringUtil.dec2(s));  
		
		// The fraction is shown only to the precision it needs: 250 ms becomes two digits via
		// dec2(25), 200 ms one digit via dec1(2), and 5 ms three digits via dec3(5).
		t = (int)(time*1000);
		if (t!=0)
		{
			if (t%100==0)
			{
				sb.append(".");
				sb.append(StringUtil.dec1(t/100));
			}
			else 
			if (t%10==0)
			{
				sb.append(".");
				sb.append(StringUtil.dec2(t/10));
			}
			else
			{
				sb.append(".");
				sb.append(StringUtil.dec3(t));
			}
		}
		return sb.toString();  
    }  

	/**
	 * Like toHMS(double), but it truncates to tenths with no rounding and has no sign handling.
	 * For example, 125.37 gives m=2, s=5 and tenths=3.
	 */
	public static String toHMS1(double time)  
    {
		StringBuilder sb = new StringBuilder();  
		int t = (int)time;
		time -= t;
		int s = t % 60;		t /= 60;  
		int m = t % 60;		t /= 60;  
		int h = t;
		if (h>0)
		{  
			sb.append(h);  
			sb.append(':');
		}  
    	// Minutes are zero-padded only when an hour field comes before them.
    	sb.append(h>0?StringUtil.dec2(m):m);
		sb.append(':');  
		sb.append(StringUtil.dec2(s));  
		
		t = (int)(time*10);
		if (t!=0)
		{
			sb.append(".");
			sb.append(StringUtil.dec1(t));
		}
		return sb.toString();  
    }  
	
	/**
	 * A table cell editor that selects the whole cell text when editing starts, so typed input
	 * replaces the old value.
	 */
	public static class AutoSelectCellEditor extends DefaultCellEditor
	{  
	    public AutoSelectCellEditor()
	    {
	    	super(new FontAdjust.FontTextField());
	    }
	    public JTextField getEditorComponent()
	    {  
	        return (JTextField)super.getComponent();  
	    }  
	  
	    @Override
	    public Component getTableCellEditorComponent(JTable table,  Object value, boolean isSelected, int row, int column)
	    {  
	        Component editor = super.getTableCellEditorComponent(table, value,  isSelected, row, column);  
	        if (editor instanceof JTextField)
	        {  
	            ((JTextField) editor).selectAll();  
	        }  
	        return editor;  
	    }  
	}  
	/**
	 * Drops characters until one can start a Java identifier, then keeps only identifier-part
	 * characters. For example, "2 volt-A" gives "voltA", and null gives "".
	 */
	public static String filterToIdentifier(String name)
	{
		if (name == null)
		 return "";
		
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
		{
			if (sb.length()==0)
			{
				if (Character.isJavaIdentifierStart(c))
				 sb.append(c);
			}
			else
			if (Character.isJavaIdentifierPart(c))
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * The same filter, but '.' is also kept after the first character. For example, "1.a.b" gives
	 * "a.b", because the leading '.' comes before any valid start.
	 */
	public static String filterToIdentifierWithPoint(String name)
	{
		if (name == null)
		 return "";
		
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray())
		{
			if (sb.length()==0)
			{
				if (Character.isJavaIdentifierStart(c))
				 sb.append(c);
			}
			else
			if (c=='.' || Character.isJavaIdentifierPart(c))
				sb.append(c);
		}
		return sb.toString();
	}
	/**
	 * Strips the quotes only when the string starts and ends with '"' and has at least two
	 * characters. A lone '"' is returned unchanged.
	 */
	public static String unQuote(String str)  
	{  
		if (str.length()>1 && str.charAt(0)=='"' && str.charAt(str.length()-1)=='"')
		 return str.substring(1,str.length()-1);
		else
		 return str;
	} 
	/**
	 * Wraps the string in quotes when it contains a space or is empty, so "" becomes "\"\"".
	 * Quotes inside the string are not escaped.
	 */
	public static String conditionalQuote(String str)  
	{  
		if (str.indexOf(' ')<0 && str.length()>0)
			return str;
		else
			return "\""+str+"\"";
	}
	
	
	/**
	 * One "name:value" pair from a config line. Both parts default to "" so consumers never see
	 * null.
	 */
	public static class ConfigLineElement 
	{
		public String name = "";
		public String value = ""; 
		@Override
		public String toString() 
		{
			return name+":"+value;
		}
	}
	
	/**
	 * Splits a config line into elements at every '|'. Each element is split at its first ':', so
	 * a value may itself contain ':'. For example, "uid:12|fontSize:120" gives (uid, 12) and
	 * (fontSize, 120).
	 */
	public static class ConfigLineSplitter implements Iterable<ConfigLineElement>
	{
		private List<ConfigLineElement> elements = new ArrayList<ConfigLineElement>();
		
		public ConfigLineSplitter(String line)
		{
			// Padding each '|' with spaces keeps empty segments: a trailing "|" becomes a " "
			// piece that split does not discard, producing an element with an empty name, which
			// loadFromFile ignores.
			for (String entry : line.replace("|", " | ").split("[|]"))
			{
				ConfigLineElement element = new ConfigLineElement();

				if (entry!=null)
				{
					int i = entry.indexOf(':');
					// An entry with no ':' is a bare name whose value stays "".
					if (i < 0)
					{
						element.name = entry.trim();
					}
					else
					{
						element.name = entry.substring(0, i).trim();
						element.value = entry.substring(i + 1).trim();
					}
				}
				elements.add(element);
			}
		}
		@Override
		public Iterator<ConfigLineElement> iterator()
		{
			return elements.iterator();
		}
	}
	
	/**
	 * A StringList whose lookups ignore case, so add() also rejects a name that differs from an
	 * existing one only in case.
	 */
	public static class StringListIC extends StringList
	{
		@Override
		public boolean contains(String value)
		{
			if (indexOf(value)>=0)
			 return true;
			
			return false;
		}

		/**
		 * Returns the first position whose entry matches case-insensitively, or -1 if none does.
		 */
		public int indexOf(String str)
		{
			for (int i=0;i<this.size();i++)
			{
				if (get(i).equalsIgnoreCase(str))
					return i;
			}
			return -1;
		}

		/**
		 * Toggles membership: removes the matching entry at its index, or adds the value if no
		 * entry matches.
		 */
		public void flip(String value)
		{
			int i = indexOf(value);
			if (i>=0)
			{
				remove(i);
			}
			else
			{
			 add(value);
			}
		}
	}
	
	/**
	 * A list of Long values whose lookups compare primitive values, which avoids boxing
	 * mismatches.
	 */
	public static class LongList extends ArrayList<Long>
	{
		/**
		 * Widening to long matters here: contains(Object) with a boxed Integer would never equal a
		 * stored Long.
		 */
		public boolean contains(int value)
		{
			return contains((long) value);
		}
		
		public boolean contains(long value)
		{
			if (indexOf(value)>=0)
			 return true;
			
			return false;
		}

		public int indexOf(long value)
		{
			for (int i=0;i<this.size();i++)
			{
				if (value==get(i).longValue())
					return i;
			}
			return -1;
		}

		/**
		 * Removes the first equal value by position or appends the value, so calling it twice
		 * restores the list.
		 */
		public void flip(long value)
		{
			int i = indexOf(value);
			if (i>=0)
			{
				remove(i);
			}
			else
			{
			 add(value);
			}
		}
	}

	/**
	 * Whole seconds under 300 are shown as plain seconds, under 3600 as m:s, and otherwise as
	 * h:m:s, with no zero padding. Hundredths are appended when at least 10 ms remain. For
	 * example, 3725.5 becomes "1:2:5.50".
	 */
	public static String formatTime(double time)  
    {
		long iTime = (long)time;
		int ms = (int)((time-iTime)*1000);
		StringBuilder sb = new StringBuilder();  
		if (iTime<300)
			sb.append(iTime);
		else if (iTime<3600)
		{
			sb.append(iTime/60);
			sb.append(':');
			sb.append(iTime%60);
		}
		else 
		{
			sb.append(iTime/3600);
			sb.append(':');
			sb.append((iTime/60)%60);
			sb.append(':');
			sb.append(iTime%60);
		}
		if (ms>=10)
		{
			sb.append('.');
			sb.append(ms/100);
			sb.append((ms/10)%10);
		}
		return sb.toString();  
    }  	
	
	/**
	 * Tab order that follows the order of the add() calls and wraps around at both ends. It
	 * answers only for the container it was built for. At least one component must be added before
	 * focus is asked for.
	 */
	public static class ClosedFocusTraversalPolicy extends FocusTraversalPolicy
	{
		private List<Component> list= new ArrayList<Component>();
		private Container container;
		public ClosedFocusTraversalPolicy(Container container) {
			this.container = container;
		}
		public void add(Component c) {
			list.add(c);
		}
		@Override
		public Component getComponentAfter(Container parent, Component component)
		{
			if (parent !=container)
				return null;
			// A component not in the list has index -1, so "after" goes to the first component.
			int idx = (list.indexOf(component) + 1) % list.size();
			return list.get(idx);
		}
		@Override
		public Component getComponentBefore(Container parent, Component component)
		{
			if (parent !=container)
				return null;
			// For an unknown component, -2 is also below zero, so "before" goes to the last
			// component.
			int idx = list.indexOf(component) - 1;
			if (idx < 0)
				idx = list.size() - 1;
			return list.get(idx);
		}
		@Override
		public Component getDefaultComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(0);
		}
		@Override
		public Component getFirstComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(0);
		}
		@Override
		public Component getLastComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(list.size() - 1);
		}
	}
	
	/**
	 * Like ClosedFocusTraversalPolicy, but it stops at the ends, returning null past the first or
	 * last component instead of wrapping.
	 */
	public static class OpenFocusTraversalPolicy extends FocusTraversalPolicy
	{
		private List<Component> list= new ArrayList<Component>();
		private Container container;
		public OpenFocusTraversalPolicy(Container container) {
			this.container = container;
		}
		public void add(Component c) {
			list.add(c);
		}
		@Override
		public Component getComponentAfter(Container parent, Component component)
		{
			if (parent !=container)
				return null;
			int idx = list.indexOf(component) + 1;
			return idx < list.size() ? list.get(idx) : null;
		}
		@Override
		public Component getComponentBefore(Container parent, Component component)
		{
			if (parent !=container)
				return null;
			int idx = list.indexOf(component) - 1;
			return idx >= 0 ? list.get(idx) : null;
		}
		@Override
		public Component getDefaultComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(0);
		}
		@Override
		public Component getFirstComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(0);
		}
		@Override
		public Component getLastComponent(Container parent) {
			if (parent !=container)
				return null;
			return list.get(list.size() - 1);
		}
	}
	
	/**
	 * A column model that forces fixed minimum and preferred widths from a list, scaled by a
	 * factor. A width of 0 leaves that column alone. Columns past the end of the list use the last
	 * width.
	 */
	public static class WidthTableColumnModel extends DefaultTableColumnModel
	{
		private List<Integer> orginalWidths;
		private List<Integer> widths= new ArrayList<Integer>();
		public WidthTableColumnModel(List<Integer> widths)
		{
			// The caller's list is stored as given, and scale() always works from these originals
			// so repeated scaling does not compound.
			orginalWidths = widths;
			scale(1.0);
		}
		public WidthTableColumnModel(int widths[])
		{
			orginalWidths = new ArrayList<Integer>(widths.length);
			for (int i : widths)
			 orginalWidths.add(i);
			scale(1.0);
		}
		
		/**
		 * Rounds each original width times the factor. For example, [50, 120] at 1.5 gives [75,
		 * 180]. Columns take the new widths the next time getColumn is called.
		 */
		public void scale(double scale)
		{
			widths.clear();
			for (int i : orginalWidths)
				widths.add((int)(i*scale+0.5));
		}
		
		/**
		 * Widths are applied lazily, each time a column is fetched. A negative index is passed
		 * through untouched.
		 */
		@Override
		public TableColumn getColumn(int columnIndex)
		{
			TableColumn tc = super.getColumn(columnIndex);
			if (columnIndex<0)
			 return tc;
			
			if (columnIndex < widths.size() && widths.get(columnIndex)!=0)
			{
				int w = widths.get(columnIndex);
				// Only a change from the current minimum is written, so repeated getColumn calls
				// do not keep resetting the column.
				if (w!=tc.getMinWidth())
				{
					tc.setMinWidth(w);
					tc.setPreferredWidth(widths.get(columnIndex));
				}
			}
			else
			if (columnIndex >= widths.size() && widths.get(widths.size()-1)!=0)
			{
				// For example, with widths [75, 180], column 4 also gets 180.
				int w = widths.get(widths.size()-1);
				if (w!=tc.getMinWidth())
				{
					tc.setMinWidth(w);
					tc.setPreferredWidth(widths.get(widths.size()-1));
				}
			}
			return tc;
		}
	}	


	/**
	 * Clipboard content carrying one image, offered only as imageFlavor.
	 */
	public static class TransferableImage implements Transferable  
	{
		Image i;
		public TransferableImage(Image i) 
		{      
			this.i = i;  
		}
		@Override
		public Object getTransferData(DataFlavor flavor)    throws UnsupportedFlavorException, IOException 
		{      
			// A null image is treated as an unsupported flavor even when the flavor is
			// imageFlavor.
			if (flavor.equals(DataFlavor.imageFlavor) && i !=null) {          
				return i;      
			}      
			else {          
				throw new UnsupportedFlavorException(flavor);      
			}          
		}  	
		@Override
		public DataFlavor[] getTransferDataFlavors() 
		{      
			DataFlavor[] flavors = new DataFlavor[1];      
			flavors[0] = DataFlavor.imageFlavor;      
			return flavors;  
		}  	
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) 
		{      
			DataFlavor[] flavors = getTransferDataFlavors();      
			for (int i=0; i < flavors.length; i++) 
			{          
				if (flavor.equals(flavors[i])) 
				{              
					return true;          
				}      
			}        
			return false;  
		}              
	}	

	/**
	 * Clipboard content carrying one string, offered only under the plain-text Unicode flavor. A
	 * null text throws UnsupportedFlavorException.
	 */
	public static class TransferableText implements Transferable  
	{
		String text;
		public TransferableText(String text) 
		{      
			this.text = text;  
		}
		@Override
		public Object getTransferData(DataFlavor flavor)    throws UnsupportedFlavorException, IOException 
		{      
			if (flavor.equals(DataFlavor.getTextPlainUnicodeFlavor()) && text!=null) 
			{          
				return  new ByteArrayInputStream(text.getBytes(flavor.getParameter("charset")));      
			}      
			else 
			{          
				throw new UnsupportedFlavorException(flavor);      
			}          
		}  	
		@Override
		public DataFlavor[] getTransferDataFlavors() 
		{      
			DataFlavor[] flavors = new DataFlavor[1];      
			flavors[0] = DataFlavor.getTextPlainUnicodeFlavor();      
			return flavors;  
		}  	
		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) 
		{      
			DataFlavor[] flavors = getTransferDataFlavors();      
			for (int i=0; i < flavors.length; i++) 
			{          
				if (flavor.equals(flavors[i])) 
				{              
					return true;          
				}      
			}        
			return false;  
		}              
	}
	/**
	 * Unlike filterToIdentifier, only index 0 is tested as an identifier start, so " 2a" gives
	 * "2a": the space is dropped and the digit is then kept as a part character. A null argument
	 * throws.
	 */
	public static String cleanString(String str)
	{
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			if (i==0)
			{
				if (Character.isJavaIdentifierStart(c))
				 sb.append(c);
			}
			if (i>0)
			{
				if (Character.isJavaIdentifierPart(c))
				 sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * A text field that remembers the background requested for it. While disabled it shows the
	 * scheme's normal text background, and enabling restores the remembered colour.
	 */
	public static class MyTextField extends FontAdjust.FontTextField
	{
		private Color bgColor = null;
		public MyTextField(int n) 
		{
			super(n);
		}
		
		@Override
		public void setEnabled(boolean enable)
		{
			super.setEnabled(enable);
			super.setBackground(enable ? bgColor : colorScheme.textBackground);
		}
		/**
		 * The colour is always remembered but shown only when enabled, so setEnabled(true) can
		 * restore it later.
		 */
		@Override
		public void setBackground(Color color)
		{
			if (isEnabled())
				super.setBackground(color);
			
			bgColor = color;
		}
	}
	
	
	
	/**
	 * Returns the index just past the first complete top-level unit: a closing '"' outside
	 * brackets, or the ')' that balances the first '('. Examples: "\"ab\" x" gives 4 and "(1+(2))
	 * y" gives 7. It returns 0 if neither closes.
	 */
	public static int scriptEndPosition(String source)
	{
		int brackets = 0;
		boolean quotes =false;
		boolean skip = false;
		for (int i=0;i<source.length();i++)
		{
			char c = source.charAt(i);
			if (c =='"')
			{
				quotes = !quotes;
				if (!quotes && brackets==0)
					return i + 1;
			}
			// Brackets inside quotes are not counted, so "(\"a)\")" ends only at the last ')'.
			if (!quotes)
			{
				if (c=='(')
				{
					skip= brackets==0;
					brackets++;
				}
				else 
				if (c==')')
				{
					brackets--;
					if (brackets==0)
					{
						return i+1;
					}
				}
			}
			if (skip)
			 skip= false;
		}
		return 0;
	}
	
	/**
	 * Copies the text, replacing each top-level (...) group with the string value of
	 * script.expression applied to its contents. For example, "a(1+2)b" copies 'a', evaluates
	 * "1+2", then copies 'b'. The outer brackets are dropped and inner brackets stay in the
	 * expression.
	 */
	public static String processScriptInBrackets(Script script, String source)
	{
		StringBuilder sbFinal = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		int brackets = 0;
		boolean quotes =false;
		boolean skip = false;
		for (int i=0;i<source.length();i++)
		{
			char c = source.charAt(i);
			if (c =='"')
			{
				quotes = !quotes;
			}
			if (!quotes)
			{
				if (c=='(')
				{
					// skip is set only for the outermost '(' and is cleared below for that same
					// character, so the bracket itself is not copied.
					skip= brackets==0;
					brackets++;
				}
				else 
				if (c==')')
				{
					brackets--;
					// When the group closes, its expression result goes into the output. skip then
					// stops the closing ')' from being copied.
					if (brackets==0)
					{
						sbFinal.append(script.expression(sb.toString()).asString());
						sb.setLength(0);
						skip =  true;
					}
				}
			}
			// Quote characters are copied too, because only brackets are consumed by skip.
			if (skip)
			 skip= false;
			else
			{
				if (brackets>0)
					sb.append(c);
				else
					sbFinal.append(c);
			}
		}
		return sbFinal.toString();
	}
	
	

	
	/**
	 * Returns the name unchanged if no such file exists. Otherwise it numbers the name, continuing
	 * from any trailing " <number>". For example, "data.csv" tries "data 1.csv", "data 2.csv" and
	 * so on, while "data 3.csv" starts at "data 4.csv".
	 */
	public static String uniqueFilename(String fname)
	{
		if (!new File(fname).exists())
		 return fname;
		
		int n=0;
		String ext="";
		// A '.' at index 0 is not treated as an extension separator.
		int i = fname.lastIndexOf('.');
		if (i>0)
		{
			ext= fname.substring(i);
			fname = fname.substring(0,i);
		}

		i = fname.lastIndexOf(' ');
		
		// Only a purely numeric word after the last space counts as an existing counter. "run
		// a.csv" keeps "run a" as the base.
		if (i>=0 && fname.substring(i+1).matches("[0-9]+"))
		{
		 n= StringUtil.parseInt(fname.substring(i+1));
		 fname = fname.substring(0,i);
		}
		
		
		// It checks each name for existence in turn and stops at the first free one. Nothing is
		// reserved, so the file must still be created by the caller.
		while (true)
		{
			n++; 
			if (!new File(fname + " " + n+ ext).exists())
				break;
		}
		return fname + " " + n+ ext; 
	}
	
	/**
	 * Splits on spaces that are outside quotes and outside a bracket group, then passes each piece
	 * through StringUtil.unQuote. For example, "set \"a b\" (x y)" gives three pieces. Bracket
	 * groups are not nested: the first ')' ends one.
	 */
	public static String[] splitWithQuotes(String str)
	{
		List<String> list = new ArrayList<String>();
		int j=0;
		boolean quote= false;
		boolean bracket= false;
		for (int i=0;i<str.length();i++)
		{
			char c = str.charAt(i);
			if (!quote && !bracket && c=='(')
			{
				bracket= true;
			}
			if (!quote && bracket && c==')')
				bracket = false;

			// A '"' preceded by a backslash does not toggle quoting, and quotes inside a bracket
			// group are ignored.
			if (!bracket && c=='"' && (i==0 || str.charAt(i-1)!='\\'))
				quote = !quote;
			
			// Runs of spaces produce empty pieces, which are trimmed away and skipped.
			if (!bracket && !quote &&  c==' ')
			{
				
				String s = str.substring(j, i).trim();
				if (s.length()>0)
				 list.add(StringUtil.unQuote(s));
				j = i+1;
			}
		}
		String s = str.substring(j).trim();
		if (s.length()>0)
		 list.add(StringUtil.unQuote(s));
		
		return list.toArray(new String[0]);
	}
	
	/**
	 * A DecimalFormat that always uses '.' and no grouping. It switches to scientific notation for
	 * magnitudes of 1e7 and above, or always when eFormat is set. siFormat, when set, takes
	 * priority over both and uses StringUtil.formatDoubleEE.
	 */
	public static class MyDecimalFormat extends DecimalFormat
	{
		/**
		 * This scientific formatter is kept in step with the fraction digits set on this object.
		 * For example, 3 digits gives "0.###E0;-0.###E0", so 12345678 prints as 1.235E7.
		 */
		DecimalFormat df = new DecimalFormat("0.###E0;-0.###E0");
		boolean siFormat = false;
		boolean eFormat = false;
		
		public MyDecimalFormat()
		{
			df.setGroupingUsed(false); //remove 1.000 1.000.000 grouping
			super.setGroupingUsed(false);
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);
			super.setDecimalFormatSymbols(dfs);
		}
		
		/**
		 * Also rebuilds the scientific pattern with the same number of optional digits. df is null
		 * only during superclass construction, before field initialisers run, so the check lets a
		 * call made at that time pass.
		 */
		@Override
		public void setMaximumFractionDigits(int digits)
		{
			super.setMaximumFractionDigits(digits);
			if (df!=null)
			{
				String s = "0.";
				for (int i=0;i<digits;i++)
				 s+= "#";
				
				s+= "E0";
				df.applyPattern(s+ ";-" + s);
			}
		}
		public void seteFormat(boolean eFormat)
		{
			this.eFormat = eFormat;
		}
		
		public void setSIFormat(boolean siFormat)
		{
			this.siFormat = siFormat;
		}
		
		@Override
		public StringBuffer format(double number, StringBuffer sbuf, FieldPosition pos)
		{
			if (siFormat)
			{
				sbuf.append(StringUtil.formatDoubleEE(number,false));
			}
			else 
			if (Math.abs(number)<1e7 && !eFormat)
			{
				super.format(number, sbuf, pos);
			}
			else
				df.format(number, sbuf, pos);
			
			return sbuf;
		}
	}

	/**
	 * Gives a short label for a time span in seconds. Values below 2 give "" because they truncate
	 * to 1 or less. Examples: 45.5 gives "45.5s", 300 gives "300s", 3600 gives "60m", 7200 gives
	 * "2h", and 345600 gives "4days".
	 */
	public static String showPeriod(double time)
	{
		long t = (long)time;
		if (t<=1)
			return "";
		
		if (time<60)
		{
			// DecimalFormat follows the locale, so a decimal comma is turned back into '.'.
			return new DecimalFormat("#0.##").format(time).replace(",",".")+"s";
		}
		if (time<600)
		{
			return Long.toString(t)+"s";
		}
		if (time<7200)
		{
			return Long.toString(t/60)+"m";
		}
		if (time<345600)
		{
			return Long.toString(t/3600)+"h";
		}
		return Long.toString((t/3600)/24)+"days";
	}
	
	/**
	 * A GridBagLayout that can also look up a component by its grid cell. Constraints must be
	 * GridBagConstraints, or the cast fails.
	 */
	public static class PosCtlGridBagLayout extends GridBagLayout
	{
		private Map<Integer,Component> position = new HashMap<Integer, Component>();
		@Override
		public void addLayoutComponent(Component comp, Object constraints)
		{
			// The key is gridy + gridx*1000, so x=2, y=5 gives 2005. Keys stay distinct only while
			// gridy is below 1000, and a second component in the same cell replaces the first in
			// the map.
			position.put( ((GridBagConstraints)constraints).gridy+ ((GridBagConstraints)constraints).gridx*1000, comp);
			super.addLayoutComponent(comp, constraints);
		}
		public Component getComponent(int x, int y)
		{
			return position.get(y+ x*1000);
		}
		public void recreate()
		{
			
		}
		
		@Override
		public void removeLayoutComponent(Component comp)
		{
			super.removeLayoutComponent(comp);
			
			// The map is searched by value because the key depends on the constraints given when
			// the component was added.
			for (Integer i :position.keySet())
			{
				if (position.get(i).equals(comp))
				{
					position.remove(i);
					// The loop stops right after removing an entry, so it never continues
					// iterating over a key set that has just been changed.
					break;
				}
			}
		}
	}
	
	/**
	 * When chart is true and the database holds rows, the items are its data column names;
	 * otherwise they are the names returned by InterfaceThreads.listChannels(true). Each item's
	 * action command is its label, so the listener receives the text to insert.
	 */
	public static JPopupMenu getPopupMenu(boolean chart, ActionListener listner)
	{
		JPopupMenu pop = new JPopupMenu();
		if (chart && Support.dataBase.rows()>0)
		{
			for (String s : Support.dataBase.header().getDataColumnsList())
			{
				JMenuItem mi = new FontAdjust.FontMenuItem(s);
				mi.setActionCommand(s);
				mi.addActionListener(listner);
			pop.add(mi);
			}
		}
		else
		{
			for (String s : InterfaceThreads.listChannels(true))
			{
				JMenuItem mi = new FontAdjust.FontMenuItem(s);
				mi.setActionCommand(s);
				mi.addActionListener(listner);
				pop.add(mi);
			}
		}
		return pop;
		
	}

	/**
	 * A text field whose popup menu inserts the chosen name at the caret. The popup also opens on
	 * either of the two key codes below when no modifier is held.
	 */
	public static class PopupTextField extends FontAdjust.FontTextField implements ActionListener
	{
		int n= 0;
		public PopupTextField(int w)
		{
			super(w);
			this.setComponentPopupMenu(getPopupMenu(false,this));
			this.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent event)
				{
					if ((event.getKeyCode()==155 || event.getKeyCode()==525) && !event.isAltDown()&& !event.isShiftDown()&& !event.isControlDown())
					{
						popupMenu();
					}
				}
			});
		}
		
		final void popupMenu()
		{
			this.getComponentPopupMenu().show(this,0,0);
		}


		/**
		 * Replaces the selection if there is one, otherwise inserts at the caret. n ends just
		 * after the inserted text.
		 */
		private void insert(String value)
		{
			n = getCaretPosition();
			String s = getText();
			if (this.getSelectionStart() < this.getSelectionEnd())
			{
				s = s.substring(0, getSelectionStart()) + value +  s.substring(getSelectionEnd());
				n = getSelectionStart()+ value.length();
				setText(s);
			}
			else
			{
				setText(s.substring(0, n) + value +  s.substring(n));
				n += value.length();
			}
			
			// The caret is moved in a later event-queue task, after the current menu event
			// finishes. n is a field so that task can read the position.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					setCaretPosition(n);
				}
			});
		}
		
		@Override
		public void actionPerformed(ActionEvent value)
		{
			insert(value.getActionCommand());
		}
	}
	
	/**
	 * The text-area version of PopupTextField. Its key shortcut checks only one key code.
	 */
	public static class PopupTextArea extends FontAdjust.FontTextArea implements ActionListener
	{
		int n= 0;
		public PopupTextArea(int row, int w)
		{
			super(row, w);
			this.setComponentPopupMenu(getPopupMenu(false,this));
			this.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent event)
				{
					if (event.getKeyCode()==155 && !event.isAltDown()&& !event.isShiftDown()&& !event.isControlDown())
					{
						popupMenu();
					}
				}
			});
		}
		
		final void popupMenu()
		{
			this.getComponentPopupMenu().show(this,0,0);
			this.getComponentPopupMenu();
		}

		/**
		 * Always inserts at the caret. Any selection is left in place rather than replaced.
		 */
		private void insert(String value)
		{
			n = getCaretPosition();
			String s = getText();
			setText(s.substring(0, n) + value +  s.substring(n));
			n += value.length();
			
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					setCaretPosition(n);
				}
			});
		}
		
		@Override
		public void actionPerformed(ActionEvent value)
		{
			insert(value.getActionCommand());
		}
	}
	
	/**
	 * Decided from the "os.name" system property prefix.
	 */
	public static boolean isWindows()
	{
		String os = System.getProperty("os.name");
		return os.startsWith("Windows");
	}
	
	// Normalizes a version string: drops a leading 'v' and any trailing text, pads the part before the '.' to three digits
	
	public static String formatVersion(String ver)
	{
		// For example, "v1.2 beta" becomes "1.2" and then "001.2", while "12" becomes "12." and
		// then "012.". Padding the part before '.' to three characters lets such strings compare
		// in numeric order.
		ver = ver.trim();
		if (ver.length()>1 && Character.toLowerCase(ver.charAt(0))=='v')
		 ver = ver.substring(1);

		int i = ver.indexOf(' ');
		if (i>0)
			ver = ver.substring(0,i);

		if (ver.length()==0)
			ver = "0.0";
		
		if (ver.indexOf('.')<0)
			ver += '.';
		// Versions with more than three digits before the '.' are left as they are.
		while (ver.indexOf('.')<3)
			ver= "0"+ver;
		
		return ver;
	}
	
	/**
	 * Appends defaultExtension when the file name part has no '.'. A dot that starts the file name
	 * does not count, so "dir/.cfg" still gets the extension. A relative result is placed under
	 * defaultPath when one is given.
	 */
	public static File fileWithOptinalDefaults(String fname, String defaultPath, String defaultExtension)
	{
		int i = fname.lastIndexOf(File.separatorChar);
		int j = fname.lastIndexOf('.');
		
		// Without a separator, i is -1, so this tests the name's first character. It also needs at
		// least two characters after the separator.
		if (i<fname.length()-2 && fname.charAt(i+1)=='.')
			i+=2;
		
		// A '.' found only in a folder name (j before the last separator) does not count as an
		// extension.
		if (j<0 || j<i)
			fname += defaultExtension;
		
		File f = new File(fname);
		
		if (!f.isAbsolute() && defaultPath != null)
		{
			return Paths.get(defaultPath, fname).toFile();
		}
		return f;
	}

	/**
	 * The extension is added unless the name already ends with it, ignoring case. For example,
	 * "log" with ".txt" becomes "log.txt", while "LOG.TXT" is kept.
	 */
	public static File fileWithExtension(String fname, String defaultPath, String extension)
	{
		if (!fname.toLowerCase().endsWith(extension.toLowerCase()))
			fname += extension; //do not check for unique name
		
		File f = new File(fname);
		
		if (!f.isAbsolute() && defaultPath != null)
		{
			return Paths.get(defaultPath, fname).toFile();
		}
		return f;
	}
	
	
	/**
	 * Escapes backslash, newline, carriage return, tab and double quote with a backslash, so the
	 * text fits on one quoted command line. unescapeFromCommandLine reverses this.
	 */
	public  static String escapeForCommandLine(String str)
	{
		StringBuilder result = new StringBuilder();
        StringCharacterIterator iterator = new StringCharacterIterator(str);
        char character =  iterator.current();
        while (character != StringCharacterIterator.DONE )
        {
        	if (character=='\\')
        	{
        		result.append("\\\\");
        	}
        	else
        	if (character=='\n')
	        {
	            result.append("\\n");
	        }
	        else 
        	if (character=='\r')
	        {
	            result.append("\\r");
	        }
	        else 
	        if (character=='\t')
	        {
	            result.append("\\t");
	        }
	        else
	        if (character=='\"')
	        {
	            result.append("\\\"");
	        }
	        else
	        {
	        	result.append(character);
	        }
	        
          character = iterator.next();
        }
        return result.toString();
    }

	/**
	 * Turns "\\n", "\\r", "\\t", "\\\"" and a doubled backslash back into their characters. Any
	 * other character is copied as it is.
	 */
	public static String unescapeFromCommandLine(String str)
	{
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(str);
		boolean escape = false;
		char character = iterator.current();
		while (character != StringCharacterIterator.DONE)
		{
			if (character == '\\')
			{
				if (escape)
				{
					result.append("\\");
					escape = false;
				}
				else
					escape = true;
			}
			else if (escape && character == 'n')
			{
				result.append("\n");
				escape = false;
			}
			else if (escape && character == 'r')
			{
				result.append("\r");
				escape = false;
			}
			else if (escape && character == 't')
			{
				result.append("\t");
				escape = false;
			}
			else if (escape && character == '"')
			{
				result.append("\"");
				escape = false;
			}
			else if (escape && character == '\\')
			{
				result.append("\\");
				escape = false;
			}
			else
			{
				if (escape)
				{
					result.append("\\");
					escape = false;
				}
				result.append(character);
			}

			character = iterator.next();
		}
		return result.toString();
	}

	/**
	 * Maps spoken unit names to symbols, ignoring case; for example, "Volts", "VDC" and "Vrms" all
	 * give "V". A "+/-" prefix and a trailing '.' are ignored for matching. "-" becomes "", "_"
	 * becomes " ", and null becomes "".
	 */
	public static String toUnit(String txt)
	{
		String  s = txt;
		if (s ==null)
			return "";
		
		if (s.startsWith("+/-"))
			s=s.substring(3);
		
		if (s.endsWith("."))
			s=s.substring(0,s.length()-1);
		
		if (s.equalsIgnoreCase("Volt"))
			return "V";

		if (s.equalsIgnoreCase("Volts"))
			return "V";
		
		if (s.equalsIgnoreCase("Watt"))
			return "W";
	
		if (s.equalsIgnoreCase("Amp"))
			return "A";
		
		if (s.equalsIgnoreCase("Amps"))
			return "A";

		if (s.equalsIgnoreCase("Ohms"))
			return "ohm";
		
		if (s.equalsIgnoreCase("Sec"))
			return "s";
		
		if (s.equalsIgnoreCase("Secs"))
			return "s";
		if (s.equalsIgnoreCase("Seconds"))
			return "s";
		
		if (s.equalsIgnoreCase("-"))
			return "";
		
		if (s.equalsIgnoreCase("_"))
			return " ";

		if (s.equalsIgnoreCase("Arms"))
			return "A";

		if (s.equalsIgnoreCase("Apeak"))
			return "A";

		if (s.equalsIgnoreCase("ADC"))
			return "A";

		if (s.equalsIgnoreCase("AAC"))
			return "A";

		if (s.equalsIgnoreCase("Vrms"))
			return "V";

		if (s.equalsIgnoreCase("Vpeak"))
			return "V";

		if (s.equalsIgnoreCase("VDC"))
			return "V";
	
		if (s.equalsIgnoreCase("VAC"))
			return "V";
		
		// An unmatched unit comes back exactly as given, with any "+/-" prefix and trailing '.'
		// still present.
		return txt;
	}
}
