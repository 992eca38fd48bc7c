/*
 * Shows a table of a device interface's functions, with one row per base name and columns for its
 * set, get and read forms, and lets the user run each one through a Script and see the result. The
 * constructor groups the keys of di.getIFaces() into IFaceName rows, sorts them, and builds a
 * JTable whose model is this class itself, so getValueAt renders each row through
 * IFaceName.formatName. Clicks on the icon columns call testSet, testGet or testRead. These
 * evaluate the formatted call, store the result or a failure flag on the row, and fire a cell
 * change so that the renderer recolours it. The bottom controls go through actionPerformed, which
 * updates the shared value and channel fields that formatName reads and then refreshes the text
 * columns. Only one popup is tracked in a static field, and building a new one closes the previous
 * one.
 */
package dk.talrozo.main;

import dk.talrozo.script.Script;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Display GUI for testing device interface(s).
 */
@SuppressWarnings("serial")
public class PopupTestInterface extends PopupBase implements TableModel, ActionListener {
   /**
    * Container for info for a single test function.
    */
   private class IFaceName implements Comparable<IFaceName> {
      /**
       * Full prefixed function names. An empty string means the row has no function of that kind,
       * and the base name is taken from whichever of the three is non-empty.
       */
      String setName = "", getName = "", readName = ""; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      /**
       * Results of the last get and read test. Null means not tested or cleared, and the renderer
       * leaves the result cell uncoloured while it is null.
       */
      String getResult = null, readResult = null;
      /**
       * Set to true when the matching script call throws, and set back to false by a successful
       * test or by the Clear button.
       */
      boolean setFailed = false;
      boolean getFailed = false;
      boolean readFailed = false;

      /**
       * Stores the name in the slot matching its prefix. A name with none of the three prefixes
       * leaves all slots empty, so getName() returns "" for that row.
       */
      public IFaceName(String name) {
         if (name.startsWith("set")) //$NON-NLS-1$
            setName = name;
         else if (name.startsWith("get")) //$NON-NLS-1$
            getName = name;
         else if (name.startsWith("read")) //$NON-NLS-1$
            readName = name;
      }

      /**
       * Check if function name is a standard one, optionally prefixed with
       * "min" or "max". Case is ignored.
       */
      public boolean isStandardName() {
         // Compares the base name against functionNames, ignoring case. For example, the base
         // "MaxVoltage" matches "max" + "Voltage".
         String name = getName();
         for (String s : functionNames) {
            if (name.equalsIgnoreCase(s))
               return true;
            if (name.equalsIgnoreCase("min" + s)) //$NON-NLS-1$
               return true;
            if (name.equalsIgnoreCase("max" + s)) //$NON-NLS-1$
               return true;
         }
         return false;
      }

      /**
       * Return true if this is a text parameter. Most functions have number
       * parameters, so only few have a text parameter
       */
      public boolean isTextParam() {
         // Unlike the static isTextFunction, this comparison ignores case.
         String name = getName();
         for (String s : textFunctions)
            if (name.equalsIgnoreCase(s))
               return true;
         return false;
      }

      /**
       * The renderer colours the Set cell green only when a set function exists and its base name
       * is standard.
       */
      public boolean isSetValid() {
         if (setName.length() == 0)
            return false;
         return isStandardName();
      }

      public boolean isGetValid() {
         if (getName.length() == 0)
            return false;
         return isStandardName();
      }

      /**
       * Empty or missing results count as valid, so untested rows never get the error colour. A
       * stored result only counts as invalid when the last get threw, and every other path ends in
       * true.
       */
      public boolean isGetResultValid() {
         if (getName.length() == 0 || getResult == null || getResult.length() == 0)
            return true;
         if (getFailed)
            return false;
         if (isTextParam())
            return true;
         if (isStandardName()) {
            if (isNumeric(readResult))
               return true;
            return true;
         }
         return true;
      }

      /**
       * Same rule as isSetValid, applied to the read function. The renderer uses it to colour the
       * Read column.
       */
      public boolean isReadValid() {
         if (readName.length() == 0)
            return false;
         return isStandardName();
      }

      /**
       * Mirrors isGetResultValid for the read side. Only a non-empty result together with
       * readFailed returns false.
       */
      public boolean isReadResultValid() {
         if (readName.length() == 0 || readResult == null || readResult.length() == 0)
            return true;
         if (readFailed)
            return false;
         if (isTextParam())
            return true;
         if (isStandardName()) {
            if (isNumeric(readResult))
               return true;
            return true;
         }
         return true;
      }

      /**
       * Merges the name into this row only when its base name equals this row's base exactly, with
       * case counted. For example, a row from "setVoltage" accepts "getVoltage" but not
       * "getvoltage". Returning false lets the constructor try the next row or start a new one. A
       * second name with the same prefix overwrites the first.
       */
      public boolean addName(String name) {
         if (name.startsWith("set")) { //$NON-NLS-1$
            if (name.substring(3).equals(getName())) {
               setName = name;
               return true;
            }
         } else if (name.startsWith("get")) { //$NON-NLS-1$
            if (name.substring(3).equals(getName())) {
               getName = name;
               return true;
            }
         } else if (name.startsWith("read")) {//$NON-NLS-1$
            if (name.substring(4).equals(getName())) {
               readName = name;
               return true;
            }
         }
         return false;
      }

      /**
       * get name without set, get, read part
       */
      private String getName() {
         // Checks the set, get and read slots in that order. Because addName only merges equal
         // bases, every filled slot gives the same result.
         if (setName.length() > 0)
            return setName.substring(3);
         else if (getName.length() > 0)
            return getName.substring(3);
         else if (readName.length() > 0)
            return readName.substring(4);
         return ""; //$NON-NLS-1$
      }

      /**
       * Format function name with device name and, for set functions, the
       * parameter
       * 
       * @param name Function name
       * @param deviceName optional device name
       */
      private String formatName(String name, String deviceName, String val) {
         // A missing function gives "", which makes the table cell blank and makes copyToClipboard
         // skip the line.
         if (name.length() == 0)
            return ""; //$NON-NLS-1$
         StringBuilder sb = new StringBuilder();
         sb.append(name);
         sb.append("("); //$NON-NLS-1$
         // An explicit device name, such as the setup-script variable, is inserted bare. Otherwise
         // the quoted handle name is used, with ":channel" added only when channel > 1. For
         // example, handle "DMM" on channel 2 gives getVoltage("DMM:2").
         if (deviceName != null) {
            sb.append(deviceName);
         } else {
            sb.append("\"");//$NON-NLS-1$
            sb.append(di.getHandleName());
            if (channel > 1) {
               sb.append(":");//$NON-NLS-1$
               sb.append(channel);
            }
            sb.append("\"");//$NON-NLS-1$
         }
         // Only set functions take a parameter, so the null val passed by getGet and getRead is
         // never used.
         if (name.startsWith("set")) { //$NON-NLS-1$
            sb.append(",");//$NON-NLS-1$
            // In preview mode a placeholder parameter is shown: "" for standard text functions and
            // 0 for everything else.
            if (viewOnly) {
               if (isStandardName() && isTextParam())
                  sb.append("\"\"");//$NON-NLS-1$
               else
                  sb.append("0");//$NON-NLS-1$
            } else {
               // Numbers are inserted as they are. Text is quoted only for non-standard or text
               // functions, so a standard numeric function given text shows the marker. For
               // example, setVoltage with "abc", or with an empty value, renders
               // setVoltage("DMM",--invalid--).
               if (isNumeric(val) == true)
                  sb.append(val);
               else if (isStandardName() == false || isTextParam() == true) {
                  sb.append('"');
                  sb.append(val);
                  sb.append('"');
               } else
                  sb.append("--invalid--"); //$NON-NLS-1$
            }
         }
         sb.append(")");//$NON-NLS-1$
         return sb.toString();
      }

      /**
       * @return set function value.
       */
      public String getSet() {
         // Uses the shared value typed into the Set param field, so every Set cell changes when
         // that field is committed.
         return formatName(setName, null, value);
      }

      /**
       * @param val value to use
       * @return set function value.
       */
      public String getSet(String val) {
         // Used by the popup menu's quick values 0, 1 and 10, and by testSet.
         return formatName(setName, null, val);
      }

      /**
       * @param device device name, not code, to render in script line
       * @param val value to use in rendered script
       * @return set function value.
       */
      public String getSet(String device, String val) {
         // Used by copySetupToClipboard, which passes the script variable name instead of the
         // quoted handle.
         return formatName(setName, device, val);
      }

      /**
       * @return get function value. Device is handle name plus optional
       *         channel
       */
      public String getGet() {
         return formatName(getName, null, null);
      }

      /**
       * @return read function value. Device is handle name plus optional
       *         channel
       */
      public String getRead() {
         return formatName(readName, null, null);
      }

      @Override
      public int compareTo(IFaceName o) {
         // Orders rows by base name ignoring case, so the table lists functions alphabetically.
         return getName().toLowerCase().compareTo(o.getName().toLowerCase());
      }
   }

   /**
    * The one popup acted on by closeAll and alignGridAll.
    */
   private static PopupTestInterface testInterfacePopup = null;
   private JPopupMenu popupMenu = null;
   private DeviceInterface di = null;
   private List<IFaceName> iFaceNames = new ArrayList<>();
   /**
    * Trimmed text of the Set param field. A left click on a Set icon and the Set column text both
    * use it.
    */
   private String value = ""; //$NON-NLS-1$
   /**
    * Stays 0 until a channel radio button fires. Both 0 and 1 leave the ":n" suffix off, because
    * only values above 1 are appended.
    */
   private int channel = 0;
   /**
    * Filled by the JTable through addTableModelListener. The fire methods send every change to
    * each listener.
    */
   private List<TableModelListener> listeners = new ArrayList<>();
   /**
    * One Script instance evaluates every test expression in this window.
    */
   private Script script = new Script();
   private JTable table;
   /**
    * The first entry of getIFaceTypes(). It is used in the getDevice lines and, lowercased, as the
    * setup variable name.
    */
   private String deviceType = ""; //$NON-NLS-1$
   /**
    * When true, the Test icons, the bottom controls and click handling are turned off, and set
    * cells show placeholder parameters.
    */
   private boolean viewOnly; // only for viewing, no set/get
   /**
    * list of text function, allowing for format "" and naming to the right of
    * 'set'.
    */
   final public static String[] textFunctions = { "Mode", "Waveform", "Coupling", "MathDefinition" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
   /**
    * list of text "On"/"Off" functions, have parameters that might use text "On",
    * "Off"
    */
   final public static String[] onOffFunctions = { "On", "RemoteSense" }; //$NON-NLS-1$ //$NON-NLS-2$

   /**
    * Return does name have a function with text parameters
    */
   public static boolean isTextFunction(String func) {
      // strip set/get/read prefix
      if (func.startsWith("set") || func.startsWith("get")) { //$NON-NLS-1$ //$NON-NLS-2$
         // Strips the prefix so that, for example, "setMode" and "readMode" both compare as
         // "Mode". The match counts case, unlike IFaceName.isTextParam.
         func = func.substring(3);
      } else if (func.startsWith("read")) { //$NON-NLS-1$
         func = func.substring(4);
      }
      // compare name with text function
      for (String s : textFunctions)
         if (s.equals(func))
            return true;
      return false;
   }

   /**
    * Return does name have a function with "On/Off" parameters
    */
   public static boolean isOnOffFunction(String func) {
      // strip set/get/read prefix
      if (func.startsWith("set") || func.startsWith("get")) { //$NON-NLS-1$ //$NON-NLS-2$
         // Uses the same prefix stripping as isTextFunction, matched against onOffFunctions. For
         // example, "setRemoteSense" returns true.
         func = func.substring(3);
      } else if (func.startsWith("read")) { //$NON-NLS-1$
         func = func.substring(4);
      }
      // compare name with on/off function
      for (String s : onOffFunctions)
         if (s.equals(func))
            return true;
      return false;
   }

   /**
    * List of standard function names.
    */
   private String[] functionNames = { //
         "Mode", "Waveform", //$NON-NLS-1$ //$NON-NLS-2$
         "Voltage", "VoltagePP", "Current", "Power", "Energy", "Resistance", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         "On", //$NON-NLS-1$
         "Capacity", "Temperature", "Value", "Amplitude", "Offset", "Frequency", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
         "DutyCycle", "OVP", "OCP", "OPP", "RemoteSense", "Coupling", "Relay", "Relays", "BW", "Termination", "MathDefinition", "Input", "Inputs" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$ //$NON-NLS-12$ //$NON-NLS-13$ //$NON-NLS-14$ //$NON-NLS-15$

   /**
    * Return whether s is numeric.
    * <p>
    * Empty is defined as not numeric.
    * 
    * @param s String to be tested
    * @return true if numeric value, false if empty or not numeric value.
    */
   private boolean isNumeric(String s) {
      // A null argument throws NullPointerException inside the try, so null also gives false. Any
      // value that parses to NaN, or whose parse throws, is treated as not numeric.
      try {
         if (s.length() == 0)
            return false;
         return Double.isNaN(StringUtil.parseDoubleEE(s)) == false;
      } catch (Exception err) {
         return false;
      }
   }

   /**
    * test string for letters. This does not accept numeric values as
    * letters
    */
   private boolean containsLetters(String s) {
      // Character.isAlphabetic counts the exponent letter, so "1.5e3" contains letters while
      // "12.50" does not. copySetupToClipboard relies on this to decide whether trailing zeros may
      // be stripped.
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (Character.isAlphabetic(c))
            return true;
      }
      return false;
   }

   /**
    * Return is s one of the device types of the interface
    * 
    * @param s device type name
    * @return true if is a defined device type
    */
   private boolean containsDeviceType(String s) {
      // Compares with case ignored. copySetupToClipboard uses it to detect a "load" type.
      for (String t : di.getIFaceTypes())
         if (t.equalsIgnoreCase(s) == true)
            return true;
      return false;
   }

   /**
    * Check if function name has valid name, syntax. First letter capital,
    * rest lower case.
    */
   static boolean checkName(String s) {
      // x becomes the index of the first letter after the set, get or read prefix, and stays -1
      // when there is no such prefix.
      int x = -1;
      if (s.startsWith("set")) //$NON-NLS-1$
         x = 3;
      else if (s.startsWith("get")) //$NON-NLS-1$
         x = 3;
      else if (s.startsWith("read")) //$NON-NLS-1$
         x = 4;
      if (x < 0)
         return false; // neither get..., set... or read...
      if (!Character.isUpperCase(s.charAt(x)))
         return false; // first letter not uppercase
      if (!s.substring(x + 1).equals(s.substring(x + 1).toLowerCase()))
         return false; // rest of name has uppercase
      return true;
   }

   /**
    * close (only) if popup open
    */
   public static void closeAll() {
      // Hides the tracked popup and clears the static reference, so a second call does nothing.
      if (testInterfacePopup != null) {
         testInterfacePopup.setVisible(false);
         testInterfacePopup = null;
      }
   }

   public PopupTestInterface(JComponent pos, DeviceInterface di, boolean viewOnly) {
      // Closes any earlier popup before registering this one, so at most one is ever tracked.
      closeAll();
      PopupTestInterface.testInterfacePopup = this;
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      this.di = di;
      this.viewOnly = viewOnly;
      addWindowListener(new WindowAdapter() {

         @Override
         public void windowClosed(WindowEvent e) {
         }
      });
      // A non-null array must have at least one entry, because ss[0] is read unconditionally. The
      // first type becomes deviceType, and all types go into the title.
      String ss[] = di.getIFaceTypes();
      String tt = ""; //$NON-NLS-1$
      if (ss != null) {
         int n = 0;
         deviceType = ss[0];
         StringBuilder sb = new StringBuilder();
         for (String s : ss) {
            if (sb.length() > 0)
               sb.append(" ");//$NON-NLS-1$
            sb.append(s);
            n++;
         }
         // For example, types {"DMM","Meter"} give "   defined as types: DMM Meter", and a single
         // type drops the "s".
         tt = "   defined as type" + (n > 1 ? "s" : "") + ": " + sb.toString(); //$NON-NLS-1$//$NON-NLS-2$
      }
      setTitle((viewOnly ? "Preview" : "Test") + " of interface for " + di.getDeviceName() + tt); //$NON-NLS-1$  //$NON-NLS-2$
      definePopupName("TestInterface", false);//$NON-NLS-1$

      addComponentListener(new ComponentListener() {
         public void componentResized(ComponentEvent comp) {
            setPreferredSize(getMaximumSize());
         }

         public void componentHidden(ComponentEvent arg0) {
         }

         public void componentMoved(ComponentEvent arg0) {
         }

         public void componentShown(ComponentEvent arg0) {
         }
      });

      // Each key joins the first existing row whose addName accepts it, and otherwise starts a new
      // row. For example, setVoltage, getVoltage and readVoltage end up in one row.
      for (String k : di.getIFaces().keySet()) {
         // try to add
         boolean find = false;
         for (IFaceName i : iFaceNames)
            if (i.addName(k)) {
               find = true;
               break;
            }
         // nothing did fit
         if (find == false)
            iFaceNames.add(new IFaceName(k));
      }
      // A null comparator sorts by IFaceName.compareTo. This must happen before the table exists,
      // because the model and the renderer index iFaceNames by row.
      iFaceNames.sort(null);

      // The panel is built before pack() so that the window is sized to its contents.
      setLocationRelativeTo(pos);
      makeMainPanel();
      pack();
      setVisible(true);
   }

   /**
    * Construct panel when everything is ready
    */
   private void makeMainPanel() {
      JPanel panel = new JPanel();
      panel.setLayout(new BorderLayout());
      // Custom rendering: a band every 4 rows, plus ok and error colours chosen per column from
      // the row's IFaceName.
      table = new FontAdjust.FontTable() {
         // alternate background every 4 rows
         public Component prepareRenderer(TableCellRenderer renderer, int row,
               int col) {
            JComponent comp = (JComponent) super.prepareRenderer(renderer, row, col);
            // Detects selection by comparing against the selection colour recorded at the setup
            // below, so selected cells keep their selection colour instead of the banding.
            boolean sel = comp.getBackground().equals(
                  Support.colorScheme.selectedCellbackground);
            if (sel == false) {
               comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground
                     : Support.colorScheme.textBackground);
            }
            // The text columns 0, 2 and 5 are left-aligned with 10 pixels of padding. The cast
            // assumes the default String renderer returns a JLabel.
            if (col == 0 || col == 2 || col == 5) {
               comp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
               ((JLabel) comp).setHorizontalAlignment(JLabel.LEFT);
            } else if (comp instanceof JLabel)
               ((JLabel) comp).setHorizontalAlignment(JLabel.CENTER);
            IFaceName ifn = iFaceNames.get(row);
            switch (col) {
            // set
            case 0:
               // A set failure outranks validity and paints the error colour even on a selected
               // cell.
               if (ifn.setFailed) // error during set fired from button
                  comp.setBackground(Support.colorScheme.errorBackground);
               else if (ifn.isSetValid() && !sel)
                  comp.setBackground(row % 4 == 0 ? Support.colorScheme.okAltBackground
                        : Support.colorScheme.okBackground);
               break;
            // get
            case 2:
               if (ifn.isGetValid() && !sel)
                  comp.setBackground(row % 4 == 0 ? Support.colorScheme.okAltBackground
                        : Support.colorScheme.okBackground);
               break;
            case 4:
               // The result cells are coloured even when selected: green when the result is valid
               // and the error colour otherwise. A null result keeps the banding.
               if (ifn.getResult != null)
                  if (ifn.isGetResultValid())
                     comp.setBackground(row % 4 == 0 ? Support.colorScheme.okAltBackground
                           : Support.colorScheme.okBackground);
                  else
                     comp.setBackground(Support.colorScheme.errorBackground);
               break;
            // read
            case 5:
               if (ifn.isReadValid() && !sel)
                  comp.setBackground(row % 4 == 0 ? Support.colorScheme.okAltBackground
                        : Support.colorScheme.okBackground);
               break;
            // Same rule as column 4, applied to the read result.
            case 7:
               if (ifn.readResult != null)
                  if (ifn.isReadResultValid())
                     comp.setBackground(row % 4 == 0 ? Support.colorScheme.okAltBackground
                           : Support.colorScheme.okBackground);
                  else
                     comp.setBackground(Support.colorScheme.errorBackground);
               break;
            }
            return comp;
         }
      };
      // Widths follow the column order Set, Test, Get, Test, Get result, Read, Test, Read result.
      // They total 1060, which fits the 1090-wide preferred size.
      table.setColumnModel(new Support.WidthTableColumnModel(new int[] { 250, 50, 220, 50, 110, 220, 50, 110 }));
      // This class is the model, so the JTable registers its listener through
      // addTableModelListener here.
      table.setModel(this);
      table.getTableHeader().setReorderingAllowed(false);
      // setup color used for background of selected table cells
      Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
      Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      table.setToolTipText("Green background means everything is fine, read can be due to a execution error or a get/read returning a string result when a number is expected"); //$NON-NLS-1$

      Dimension d = new Dimension(1090, 250);
      setPreferredSize(d);
      popupMenu = new JPopupMenu();
      JScrollPane sp = new JScrollPane(table);
      panel.add(sp);

      table.addMouseListener(new MouseListener() {
         public void checkPopup(MouseEvent e) {
            // Called on both press and release because the popup trigger comes on different events
            // depending on the platform.
            if (e.isPopupTrigger()) {
               buildPopupMenu(e);
               popupMenu.show(table, e.getX(), e.getY());
            }
         }

         @Override
         public void mousePressed(MouseEvent e) {
            checkPopup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            checkPopup(e);
         }

         @Override
         public void mouseClicked(MouseEvent e) {
            // A single left click on an icon column runs that function: column 1 runs set with the
            // current value, 3 runs get and 6 runs read. Clicks are ignored in preview mode.
            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 1 && !viewOnly) {// left
               // click
               JTable target = (JTable) e.getSource();
               int row = target.rowAtPoint(e.getPoint());
               int column = target.columnAtPoint(e.getPoint());
               switch (column) {
               case 1:
                  testSet(row, value);
                  break;
               case 3:
                  testGet(row);
                  break;
               case 6:
                  testRead(row);
                  break;
               }
            }
         }

         @Override
         public void mouseEntered(MouseEvent arg0) {
         }

         @Override
         public void mouseExited(MouseEvent arg0) {
         }

      });

      JPanel bottomPanel = new JPanel();
      bottomPanel.setLayout(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();

      // The channel count decides grid positions: the radio buttons take gridx 3 up to 2 +
      // channels.
      int channels = di.getIFaceChannels();
      if (viewOnly == false) {
         c.gridx = 0;
         c.insets = new Insets(5, 5, 5, 2);
         bottomPanel.add(new JLabel("Set param:"), c); //$NON-NLS-1$

         final JTextField setTextField = new FontAdjust.FontTextField(8);
         setTextField.setMinimumSize(new Dimension(30, 30));
         // Pressing Enter and losing focus both send "Set", so the typed value is committed either
         // way.
         setTextField.addActionListener(this);
         setTextField.setActionCommand("Set"); //$NON-NLS-1$
         setTextField.setToolTipText("Parameter for set function, this will usually be a number. SetMode parameter may match Mode popup"); //$NON-NLS-1$
         setTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
            }

            @Override
            public void focusLost(FocusEvent e) {
               actionPerformed(new ActionEvent(setTextField, 0, "Set")); //$NON-NLS-1$
            }

         });
         c = new GridBagConstraints();
         c.gridx = 1;
         c.anchor = GridBagConstraints.WEST;
         c.weightx = 0.3;
         c.insets = new Insets(2, 5, 5, 5);
         bottomPanel.add(setTextField, c);

         // Channel buttons appear only for multi-channel devices. Button 1 starts selected, but
         // channel stays 0 until a button fires, which formats the same as 1.
         if (channels > 1) {
            c = new GridBagConstraints();
            c.gridx = 2;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0.3;
            c.insets = new Insets(5, 5, 5, 2);
            bottomPanel.add(new JLabel("Channel:"), c); //$NON-NLS-1$
            ButtonGroup bg = new ButtonGroup();
            for (int i = 0; i < channels; i++) {
               JRadioButton channelRadioButton = new FontAdjust.FontRadioButton(
                     "" + (i + 1)); //$NON-NLS-1$
               // actionPerformed reads the number from the "Channel n" command.
               channelRadioButton.setActionCommand("Channel " + (i + 1)); //$NON-NLS-1$
               channelRadioButton.addActionListener(this);
               if (i == 0)
                  channelRadioButton.setSelected(true);
               channelRadioButton.setToolTipText("Channel number for multichannel devices, One is default when no number is specified."); //$NON-NLS-1$
               bg.add(channelRadioButton);
               c = new GridBagConstraints();
               c.gridx = 3 + i;
               c.anchor = GridBagConstraints.WEST;
               c.weightx = 0.05;
               c.insets = new Insets(2, 5, 5, 5);
               bottomPanel.add(channelRadioButton, c);
            }
         }

         JButton testAllButton = new FontAdjust.FontButton("Test all get & read"); //$NON-NLS-1$
         testAllButton.setActionCommand("Test"); //$NON-NLS-1$
         testAllButton.addActionListener(this);
         c = new GridBagConstraints();
         // Placed after the channel buttons. For example, with 2 channels the buttons sit at 3 and
         // 4, this button at 6 and Clear at 7.
         c.gridx = 4 + channels;
         c.anchor = GridBagConstraints.CENTER;
         c.weightx = 1;
         c.insets = new Insets(5, 5, 5, 5);
         bottomPanel.add(testAllButton, c);

         JButton clearButton = new FontAdjust.FontButton("Clear results"); //$NON-NLS-1$
         clearButton.setActionCommand("Clear"); //$NON-NLS-1$
         clearButton.addActionListener(this);
         c = new GridBagConstraints();
         c.gridx = 5 + channels;
         c.anchor = GridBagConstraints.CENTER;
         c.weightx = 1;
         c.insets = new Insets(5, 5, 5, 5);
         bottomPanel.add(clearButton, c);
      }

      JLabel label = new FontAdjust.FontLabel(
            "<html>In addition the interface also supports <font color=red>deviceWrite(device,scpi_commands)</font>" //$NON-NLS-1$
                  + " and <font color=red>deviceRead(device,scpi_commands)</font>." //$NON-NLS-1$
                  + " They are similar, but read returns an answer."); //$NON-NLS-1$
      c = new GridBagConstraints();
      c.gridx = 0;
      // Spans every column used above, so the note stretches across the whole bottom panel.
      c.gridwidth = 6 + channels;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.weightx = 1;
      c.insets = new Insets(5, 5, 5, 5);
      bottomPanel.add(label, c);
      panel.add(bottomPanel, BorderLayout.SOUTH);
      add(panel);
   }

   /**
    * Build popup menu for set 0, 1 and 10 functions and clipboard copies
    */
   private void buildPopupMenu(MouseEvent e) {
      // The menu is rebuilt on every trigger for the row under the mouse.
      popupMenu.removeAll();
      JTable target = (JTable) e.getSource();
      int row = target.rowAtPoint(e.getPoint());
      IFaceName ifn = iFaceNames.get(row);
      // Quick values 0, 1 and 10 are offered only for valid, non-text set functions in test mode.
      // The command encodes the row and the value, for example "MenuSet: 3 10".
      if (ifn.isSetValid() && ifn.isTextParam() == false && !viewOnly) {
         JMenuItem item = new FontAdjust.FontMenuItem(ifn.getSet("0")); //$NON-NLS-1$
         item.setActionCommand("MenuSet: " + row + " 0"); //$NON-NLS-1$ //$NON-NLS-2$
         item.addActionListener(this);
         popupMenu.add(item);
         item = new FontAdjust.FontMenuItem(ifn.getSet("1")); //$NON-NLS-1$
         item.setActionCommand("MenuSet: " + row + " 1"); //$NON-NLS-1$ //$NON-NLS-2$
         item.addActionListener(this);
         popupMenu.add(item);
         item = new FontAdjust.FontMenuItem(ifn.getSet("10")); //$NON-NLS-1$
         item.setActionCommand("MenuSet: " + row + " 10"); //$NON-NLS-1$ //$NON-NLS-2$
         item.addActionListener(this);
         popupMenu.add(item);
      }
      JMenuItem item = new FontAdjust.FontMenuItem("Copy function list to clipboard"); //$NON-NLS-1$
      item.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            copyToClipboard();
         }
      });
      popupMenu.add(item);
      item = new FontAdjust.FontMenuItem("Copy setup script to clipboard"); //$NON-NLS-1$
      item.addActionListener(new ActionListener() {

         @Override
         public void actionPerformed(ActionEvent e) {
            copySetupToClipboard("="); //$NON-NLS-1$
         }
      });

      // The setup-script item is added only in test mode, because building the script runs every
      // get function on the device.
      if(viewOnly==false)
         popupMenu.add(item);
   }

   /**
    * Copy set, get and read commands for making a call using the interface.
    */
   private void copyToClipboard() {
      StringBuilder sb = new StringBuilder();
      // For example, deviceType "DMM" on channel 2 gives getDevice("DMM:2").
      sb.append("getDevice(\"" + deviceType + (channel > 1 ? ":" + channel : "") + "\")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      sb.append("deviceWrite(\"" + di.getHandleName() + "\",\"SCPI commands\")\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sb.append("deviceRead(\"" + di.getHandleName() + "\",\"SCPI commands\")\n"); //$NON-NLS-1$ //$NON-NLS-2$
      sb.append("\n");//$NON-NLS-1$
      // Reuses the model's text for columns 0, 2 and 5, so the lines reflect the current value and
      // channel. Empty cells are skipped, and a blank line follows each row.
      for (int r = 0; r < getRowCount(); r++) {
         String s = (String) getValueAt(r, 0);
         if (s.length() > 0) {
            sb.append(s);
            sb.append("\n");//$NON-NLS-1$
         }
         s = (String) getValueAt(r, 2);
         if (s.length() > 0) {
            sb.append(s);
            sb.append("\n");//$NON-NLS-1$
         }
         s = (String) getValueAt(r, 5);
         if (s.length() > 0) {
            sb.append(s);
            sb.append("\n");//$NON-NLS-1$
         }
         sb.append("\n");//$NON-NLS-1$
      }
      try {
         StringSelection stringSelection = new StringSelection(sb.toString());
         Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
         clpbrd.setContents(stringSelection, null);
      } catch (Exception err) {
         // A clipboard failure is only printed, and the copy is silently lost.
         err.printStackTrace(System.out);
      }
   }

   /**
    * Copy commands for setting all current settings of the device
    * 
    * @param prefix is "=" for use in expression, is blank for use in script
    */
   private void copySetupToClipboard(String prefix) {
      StringBuilder sb = new StringBuilder();
      // variable name from lowercase device type and channel
      String s1 = deviceType.toLowerCase() + (channel > 1 ? "" + channel : ""); //$NON-NLS-1$ //$NON-NLS-2$
      sb.append(prefix + "var " + s1 + "=getDevice(\"" + deviceType + (channel > 1 ? ":" + channel : "") + "\")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
      if (containsDeviceType("load"))
         sb.append("; For devices where set... includes a mode change, some lines may have to be removed\n"); //$NON-NLS-1$
      for (int r = 0; r < getRowCount(); r++) {
         IFaceName ifn = iFaceNames.get(r);
         // Runs the get on the device. doGet returns null when the row has no get function and
         // also when the call throws.
         String val = doGet(r);
         // Only rows with both a get function and a valid set function produce a line that writes
         // the read value back.
         if (val != null && ifn.isSetValid()) {
            // numeric value with a decimal point (and no letters):
            // strip trailing zeros and a trailing decimal point
            if (val.contains(".") == true && containsLetters(val) == false) { //$NON-NLS-1$
               // For example, "12.500" becomes "12.5", and "5.000" becomes "5." and then "5".
               // "1.0e3" is left untouched because 'e' counts as a letter.
               while (val.endsWith("0")) //$NON-NLS-1$
                  val = val.substring(0, val.length() - 1);
               if (val.endsWith("."))//$NON-NLS-1$
                  val = val.substring(0, val.length() - 1);
            }
            // For example, with prefix "=" this gives "=setVoltage(psu2,12.5)". The variable name
            // is inserted bare because a device name is passed.
            sb.append(prefix + ifn.getSet(s1, val));
            sb.append("\n");//$NON-NLS-1$
         }
      }
      try {
         StringSelection stringSelection = new StringSelection(sb.toString());
         Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
         clpbrd.setContents(stringSelection, null);
      } catch (Exception err) {
         err.printStackTrace(System.out);
      }
   }

   @Override
   public void addTableModelListener(TableModelListener listener) {
      listeners.add(listener);
   }

   /**
    * Covers every row in one column. It is used when the value or the channel changes the
    * formatted text.
    */
   public void fireColumnChanged(int col) {
      for (TableModelListener tml : listeners)
         tml.tableChanged(new TableModelEvent(this, 0, getRowCount() - 1, col));
   }

   public void fireAllChanged() {
      for (TableModelListener tml : listeners)
         tml.tableChanged(new TableModelEvent(this, 0, getRowCount() - 1, TableModelEvent.ALL_COLUMNS));
   }

   /**
    * Repaints a single cell after a test, so the renderer re-evaluates its colour.
    */
   public void fireValueChanged(int row, int col) {
      for (TableModelListener tml : listeners)
         tml.tableChanged(new TableModelEvent(this, row, row, col));
   }

   @Override
   public Class<?> getColumnClass(int col) {
      // The Test columns 1, 3 and 6 are declared as ImageIcon so the JTable draws the icons. Every
      // other column is a String.
      switch (col) {
      case 1:
      case 3:
      case 6:
         return ImageIcon.class;
      }
      return String.class;
   }

   @Override
   public int getColumnCount() {
      return 8;
   }

   @Override
   public String getColumnName(int col) {
      switch (col) {
      case 0:
         return "Set"; //$NON-NLS-1$
      case 1:
         return "Test"; //$NON-NLS-1$
      case 2:
         return "Get"; //$NON-NLS-1$
      case 3:
         return "Test"; //$NON-NLS-1$
      case 4:
         return "Get result"; //$NON-NLS-1$
      case 5:
         return "Read"; //$NON-NLS-1$
      case 6:
         return "Test"; //$NON-NLS-1$
      case 7:
         return "Read result"; //$NON-NLS-1$
      }
      return ""; //$NON-NLS-1$
   }

   @Override
   public int getRowCount() {
      return iFaceNames.size();
   }

   /**
    * The text columns are rebuilt from the row on each call. The Test icons appear only in test
    * mode and only when that function exists.
    */
   @Override
   public Object getValueAt(int row, int col) {
      IFaceName ifn = iFaceNames.get(row);
      switch (col) {
      case 0:
         return ifn.getSet();
      case 1:
         return !viewOnly && ifn.setName.length() > 0 ? IconGenerator
               .makeIcon(IconGenerator.IconType.SetButton) : ""; //$NON-NLS-1$
      case 2:
         return ifn.getGet();
      case 3:
         return !viewOnly && ifn.getName.length() > 0 ? IconGenerator
               .makeIcon(IconGenerator.IconType.GetButton) : ""; //$NON-NLS-1$
      case 4:
         return ifn.getResult == null ? "" : ifn.getResult; //$NON-NLS-1$
      case 5:
         return ifn.getRead();
      case 6:
         return !viewOnly && ifn.readName.length() > 0 ? IconGenerator
               .makeIcon(IconGenerator.IconType.ReadButton) : ""; //$NON-NLS-1$
      case 7:
         return ifn.readResult == null ? "" : ifn.readResult; //$NON-NLS-1$
      }
      return ""; //$NON-NLS-1$
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      return false;
   }

   @Override
   public void removeTableModelListener(TableModelListener l) {
   }

   @Override
   public void setValueAt(Object value, int row, int col) {
   }

   /**
    * Test if table handle set function
    * 
    * @param row row number in table/function list
    * @param val value to use in set function test
    */
   protected void testSet(int row, String val) {
      // A missing set function returns before firing. Otherwise setFailed records whether the
      // evaluation threw, and cell (row,0) is repainted to show it.
      IFaceName ifn = iFaceNames.get(row);
      try {
         if (ifn.setName.length() == 0)
            return;
         script.expression(ifn.getSet(val));
         ifn.setFailed = false;
      } catch (Exception err) {
         ifn.setFailed = true;
      }
      fireValueChanged(row, 0);
   }

   /**
    * run get function, return value
    * 
    * @param row
    * @return value or null if no value
    */
   protected String doGet(int row) {
      // Clears the stored get result and returns the value without storing it. An exception sets
      // getFailed and returns null. A success never clears getFailed.
      IFaceName ifn = iFaceNames.get(row);
      String s = ""; //$NON-NLS-1$
      try {
         ifn.getResult = null;
         if (ifn.getName.length() == 0)
            return null;
         Var v = script.expression(ifn.getGet());
         s = v.asString();
      } catch (Exception err) {
         ifn.getFailed = true;
         s = null;
      }
      return s;
   }

   /**
    * Test if table handle get function
    * 
    * @param row row number in function list
    */
   protected void testGet(int row) {
      // The result is cleared first, so a thrown call leaves getResult null with getFailed set. A
      // row without a get function returns without repainting.
      IFaceName ifn = iFaceNames.get(row);
      try {
         ifn.getResult = null;
         if (ifn.getName.length() == 0)
            return;
         Var v = script.expression(ifn.getGet());
         ifn.getResult = v.asString();
         ifn.getFailed = false;
      } catch (Exception err) {
         ifn.getFailed = true;
      }
      fireValueChanged(row, 4);
   }

   /**
    * Test if table handle read function
    * 
    * @param row row number in function list
    */
   protected void testRead(int row) {
      // Same flow as testGet, using the read function and column 7.
      IFaceName ifn = iFaceNames.get(row);
      try {
         ifn.readResult = null;
         if (ifn.readName.length() == 0)
            return;
         Var v = script.expression(ifn.getRead());
         ifn.readResult = v.asString();
         ifn.readFailed = false;
      } catch (Exception err) {
         ifn.readFailed = true;
      }
      fireValueChanged(row, 7);
   }

   @Override
   public void actionPerformed(ActionEvent ev) {
      if (ev.getActionCommand().equals("Set")) { //$NON-NLS-1$
         // The trimmed text becomes the set value. Selecting all makes the next typing replace it,
         // and the function columns are refreshed because their text depends on it.
         value = ((JTextField) ev.getSource()).getText().trim();
         ((JTextField) ev.getSource()).selectAll();
         fireColumnChanged(0);
         fireColumnChanged(2);
         fireColumnChanged(5);
      } else if (ev.getActionCommand().startsWith("Channel")) { //$NON-NLS-1$
         try {
            // "Channel 2" splits into "Channel" and "2", which gives 2. Any parse failure falls
            // back to 1.
            channel = Integer.parseInt(ev.getActionCommand().split("[ ]+")[1]);
         } catch (Exception err) {
            channel = 1;
         }
         fireColumnChanged(0);
         fireColumnChanged(2);
         fireColumnChanged(5);
      } else if (ev.getActionCommand().equals("Test")) {
         // Runs every get and read in row order. Each test fires its own cell update, and clearing
         // the selection lets the result colours show.
         for (int i = 0; i < getRowCount(); i++) {
            testGet(i);
            testRead(i);
         }
         table.clearSelection();
      } else if (ev.getActionCommand().equals("Clear")) {
         // Resets all results and failure flags, then repaints the whole table.
         for (IFaceName ifn : iFaceNames) {
            ifn.getResult = null;
            ifn.readResult = null;
            ifn.getFailed = false;
            ifn.readFailed = false;
            ifn.setFailed = false;
         }
         table.clearSelection();
         fireAllChanged();
      } else if (ev.getActionCommand().startsWith("MenuSet:")) {//$NON-NLS-1$
         // "MenuSet: 3 10" splits into "MenuSet:", "3" and "10", so row 3 is set with "10".
         String s[] = ev.getActionCommand().split("[ ]+"); //$NON-NLS-1$
         testSet(Integer.parseInt(s[1]), s[2]);
      }
   }

   /**
    * Set grid for any open TestInterface popup window
    * 
    * @param n grid spacing
    */
   public static void alignGridAll(int n) {
      // Forwards only when a popup is currently tracked.
      if (testInterfacePopup != null)
         testInterfacePopup.alignGrid(n);
   }

}
