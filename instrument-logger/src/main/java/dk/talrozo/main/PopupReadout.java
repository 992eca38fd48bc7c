/*
 * Shows live device or math values in small borderless, always-on-top dialogs, one per readout,
 * each styled and placed from a numbered settings record. All instances share a static list of
 * open popups and a static map from popup number to record. Each new popup takes the lowest unused
 * number and reuses or derives that number's record. The whole map is written to
 * settingsReadouts.txt in the config folder whenever a popup's look or position changes. A Swing
 * timer polls the selected value, formats it and grows the window to fit, while a right-click menu
 * rebuilt on each opening edits the shared record.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.util.FileUtil;
import dk.talrozo.vars.Var;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Each instance is itself the ActionListener for every item of its menu; actionPerformed
 * dispatches on the command string.
 */
public class PopupReadout extends JDialog implements ActionListener {

  /**
   * Drives timerUpdate; the hide and close listeners stop it and set it to null.
   */
  private javax.swing.Timer timer;
  /**
   * Shows the formatted value; PopupSettings.apply and setFormSize read and change its font.
   */
  private JLabel label;

  /**
   * One popup's persisted value name, size, colors, position and format, stored in popupSettings
   * under popupNo. The open popup with that number holds the same object, so menu edits are
   * exactly what saveDefault writes.
   */
  static class PopupSettings {

    /**
     * Parses a line in the toString format, one name:value element per key, and ignores unknown
     * keys. This constructor does not start from the no-argument defaults, so keys missing from
     * the line leave Java defaults (null colors, zero size and position).
     */
    PopupSettings(String line) {
      for (Support.ConfigLineElement element : new Support.ConfigLineSplitter(line)) {
        if (element.name.equals("Value")) {
          valueName = element.value;
        } else if (element.name.equals("Size")) {
          fontSize = Double.parseDouble(element.value);
        } else if (element.name.equals("No")) {
          popupNo = Integer.parseInt(element.value);
        } else if (element.name.equals("FC")) {
          // Colors are four comma-separated integers, red, green, blue and alpha, in the order
          // toString writes them.
          String[] s = element.value.split("[,]");
          int r = Integer.parseInt(s[0]);
          int g = Integer.parseInt(s[1]);
          int b = Integer.parseInt(s[2]);
          int a = Integer.parseInt(s[3]);
          fc = new Color(r, g, b, a);
        } else if (element.name.equals("BC")) {
          String[] s = element.value.split("[,]");
          int r = Integer.parseInt(s[0]);
          int g = Integer.parseInt(s[1]);
          int b = Integer.parseInt(s[2]);
          int a = Integer.parseInt(s[3]);
          bc = new Color(r, g, b, a);
        } else if (element.name.equals("Pos")) {
          String[] s = element.value.split("[,]");
          x = Integer.parseInt(s[0]);
          y = Integer.parseInt(s[1]);
        } else if (element.name.equals("Format")) {
          // An empty Format value, which toString writes when no override is set, means the
          // value's own format is used.
          if (element.value.isEmpty()) {
            overrideFormat = null;
          } else {
            overrideFormat = ValueFormat.getFormatter(element.value);
          }
        }
      }
    }

    /**
     * Defaults used when no record exists and none can be copied. The -1000 position lies below
     * the -100 threshold, so applyLocation leaves placement to Swing.
     */
    PopupSettings() {
      valueName = "";
      popupNo = 0;
      fontSize = 2.2;
      fc = Color.blue;
      bc = new Color(0.4f, 0.4f, 0.4f, 0.1f);
      x = -1000;
      y = -1000;
    }

    /**
     * Template for a new popup number: copies size and colors from record 0 but starts with no
     * value name and no format override. findSetting sets popupNo afterwards.
     */
    @Override
    protected PopupSettings clone() {
      PopupSettings ps = new PopupSettings();
      ps.valueName = "";
      ps.fontSize = fontSize;
      // Shifting by 100 right and 50 down keeps the new popup from opening on top of popup 0;
      // otherwise the copy keeps the -1000 marker.
      if (x >= -100 || y >= -100) {  //move a bit if normal position
        ps.x = x + 100;
        ps.y = y + 50;
      }
      ps.fc = fc;
      ps.bc = bc;
      return ps;
    }

    /**
     * Either a device name of the form handle.value or a math entry's full name; an empty string
     * matches no channel.
     */
    String valueName;
    int popupNo;
    /**
     * Multiplier on a 30-point base font, see apply.
     */
    double fontSize;
    /**
     * Screen position; values below -100 mean no position has been chosen.
     */
    int x, y;
    Color fc, bc;
    /**
     * Null means the value's own formatter is used.
     */
    ValueFormat.ValueFormatter overrideFormat = null;

    /**
     * Writes name:value pairs joined by '|' with the same keys the parsing constructor reads, so
     * saveToFile output can be read back by loadFromFile.
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("Value:");
      sb.append(valueName);
      sb.append("|");
      sb.append("Size:");
      sb.append(fontSize);
      sb.append("|");

      sb.append("FC:");
      sb.append(fc.getRed());
      sb.append(",");
      sb.append(fc.getGreen());
      sb.append(",");
      sb.append(fc.getBlue());
      sb.append(",");
      sb.append(fc.getAlpha());
      sb.append("|");

      sb.append("BC:");
      sb.append(bc.getRed());
      sb.append(",");
      sb.append(bc.getGreen());
      sb.append(",");
      sb.append(bc.getBlue());
      sb.append(",");
      sb.append(bc.getAlpha());
      sb.append("|");

      sb.append("Pos:");
      sb.append(x);
      sb.append(",");
      sb.append(y);
      sb.append("|");

      sb.append("No:");
      sb.append(popupNo);
      sb.append("|");

      sb.append("Format:");
      sb.append(overrideFormat != null ? overrideFormat.getName() : "");

      return sb.toString();
    }

    /**
     * Moves the window only when both coordinates are at least -100, so the -1000 default leaves
     * placement to Swing.
     */
    public void applyLocation(PopupReadout form) {
      if (x >= -100 && y >= -100) {  //normal position
        form.setLocation(x, y);
      }
    }

    /**
     * Pushes colors, font and tooltip into the window and label, then resizes to fit measureText.
     * It ends with saveDefault, so every call also rewrites the settings file.
     */
    public void apply(PopupReadout form) {
      form.getContentPane().setBackground(bc);
      // Alpha 0 and 1 are the two values chosen by the menu's 'Fully' items.
      if (bc.getAlpha() <= 1) {
        // For transparent background
        Color back = new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), bc.getAlpha());
        form.setBackground(back);
      } else {
        form.setBackground(bc);
      }

      form.label.setBackground(bc);
      form.label.setForeground(fc);
      // Point size is 30 times fontSize times the global scale, rounded to nearest: fontSize 2.2
      // at scale 1 gives 66.5, truncated to 66.
      Font font = new Font("Dialog", Font.BOLD, (int) (30.0 * fontSize * FontAdjust.fontSizes.scale + 0.5));
      form.label.setFont(font);
      // Forced, so the window shrinks as well as grows after a font change.
      form.setFormSize(measureText, true);
      form.label.setToolTipText(valueName);
      form.repaint();
      form.saveDefault();
    }

  }

  /**
   * True between a left press and its release, or until a popup menu opens; mouseDragged moves the
   * window only while set.
   */
  private boolean dragging = false;
  /**
   * Pointer offset inside the component at press time. It keeps the grab point under the pointer
   * instead of jumping the window's corner to it.
   */
  private int ofsx = 0;
  private int ofsy = 0;
  private JPopupMenu popupMenu;

  /**
   * Sample text that sizes the window independently of the live value.
   */
  static private final String measureText = "-8.888A";
  /**
   * Open popups, shared by every instance. The constructor adds to it; the hide and close
   * listeners, the Close command and closeAll remove from it.
   */
  static private List<PopupReadout> popupList = new ArrayList<>();
  /**
   * Records by popup number, shared by all instances and loaded from file while empty. Records
   * stay after their popup closes, so a reopened number gets its old look back.
   */
  static private Map<Integer, PopupSettings> popupSettings = new HashMap<>();

  private PopupSettings settings = null;
  /**
   * Cleared by the first timer tick, which applies the stored location after the window has been
   * shown.
   */
  private boolean firstTime = true;

  /**
   * Returns the first open popup whose value name equals the argument exactly, or null.
   */
  public static PopupReadout getPopup(String name) {
    for (PopupReadout pr : popupList) {
      if (pr.settings.valueName.equals(name)) {
        return pr;
      }
    }
    return null;
  }

  /**
   * Sets the window to the width of txt in the label's font plus 30 pixels, at the text's height.
   * Unless forced it only grows: text 170 wide asks for 200, which is ignored while the window is
   * already 220 wide.
   */
  public void setFormSize(String txt, boolean force) {
    AffineTransform affinetransform = new AffineTransform();
    FontRenderContext frc = new FontRenderContext(affinetransform, true, true);
    Font font = label.getFont();
    int w = (int) font.getStringBounds(txt, frc).getWidth() + 30;
    if (force || w > getWidth()) {
      int h = (int) font.getStringBounds(txt, frc).getHeight();
      Dimension dim = new Dimension(w, h);
      setMinimumSize(dim);
      setPreferredSize(dim);
      setSize(dim);
    }
  }

  /**
   * Hides and drops every open popup. The explicit remove ends the loop whether or not the hide
   * listener has already run.
   */
  static public synchronized void closeAll() {
    while (popupList.size() > 0) {
      PopupReadout pr = popupList.get(0);
      if (pr.isVisible()) {
        pr.setVisible(false);
      }
      pr.dispose();
      popupList.remove(pr);
    }
  }

  /**
   * Popups whose settings are still null, such as the one being constructed, are skipped.
   */
  private boolean isPopupNoInList(int popupNo) {
    for (PopupReadout pr : popupList) {
      if (pr.settings != null && pr.settings.popupNo == popupNo) { //is this number in use?
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the stored record for popupNo. If there is none, it creates one from a shifted copy of
   * record 0, or from plain defaults when record 0 is missing. It then stamps the number and
   * stores the record so it is saved with the rest.
   */
  private PopupSettings findSetting(int popupNo) {
    PopupSettings ps = popupSettings.get(popupNo);
    if (ps != null) {
      return ps;
    }
    ps = popupSettings.get(0);
    if (ps == null) {
      ps = new PopupSettings();
    } else {
      ps = ps.clone();
    }
    ps.popupNo = popupNo;
    popupSettings.put(popupNo, ps);
    return ps;
  }

  /**
   * Lowest number not used by an open popup: with popups 0 and 2 open, 1 is returned. The
   * constructor calls this after adding itself with null settings, which the scan ignores.
   */
  private int findNumber() {
    if (popupList.size() == 0) {
      return 0;
    }
    int i = 0;
    for (i = 0; isPopupNoInList(i); i++) {
    }
    return i;
  }

  /**
   * Order matters. makePanel must create the label before settings.apply uses it, and
   * setUndecorated must precede pack and setVisible because Swing refuses it once the dialog is
   * displayable.
   */
  public PopupReadout() {
    setAlwaysOnTop(true);
    popupList.add(this);
    // Reads the settings file only while no records are known.
    if (popupSettings.size() == 0) {
      loadDefault();
    }
    setTitle("Readout");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    // When the popup is hidden, this stops polling, removes the 'Readout' math domain and unlists
    // the popup; the Close command and closeAll both hide first.
    addComponentListener(new ComponentAdapter() {
      @Override
      public void componentHidden(ComponentEvent e) {
        if (timer != null) {
          timer.stop();
          timer = null;
        }
        Support.math.removeDomain("Readout");
        popupList.remove(PopupReadout.this);
      }
    });
    // Same cleanup for a window-manager close.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent event) {
        if (timer != null) {
          timer.stop();
          timer = null;
        }
        Support.math.removeDomain("Readout");
        popupList.remove(PopupReadout.this);
      }
    });
    settings = findSetting(findNumber());
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);

    // Keeps the stored value name if it is still a listed channel; otherwise, including a new
    // record's empty name, it takes the first channel. With no channels the name stays and the
    // timer shows ----.
    boolean found = false;
    List<String> channels = InterfaceThreads.listChannels(true);
    if (channels != null && channels.size() > 0) {
      for (String s : channels) {
        if (settings.valueName.equals(s)) {
          found = true;
          break;
        }
      }
      if (found == false) {
        settings.valueName = channels.get(0); //pick first as our selected
      }
    }
    // First tick after 50 ms, then every 200 ms. Swing timers fire on the event dispatch thread,
    // so timerUpdate may touch components directly.
    timer = new javax.swing.Timer(50, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        timerUpdate();
      }
    });
    timer.setInitialDelay(50);
    timer.setDelay(200);
    timer.start();

    // Rounds the corners with arcs a tenth of the width, recomputed on every resize: a
    // 200-pixel-wide popup gets 20-pixel arcs.
    this.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        PopupReadout.this.setShape(new RoundRectangle2D.Float(0, 0,
                PopupReadout.this.getWidth(), PopupReadout.this.getHeight(),
                PopupReadout.this.getWidth() / 10.0f, PopupReadout.this.getWidth() / 10.0f));
      }
    });

    // Listeners go on the dialog, panel and label alike, since each component receives its own
    // mouse events.
    this.addMouseMotionListener(myMouseMotionListener);
    this.addMouseListener(myMouseListener);
    makePanel();
    this.setUndecorated(true);
    settings.apply(this);
    this.pack();
    this.setVisible(true);
    Support.addUsedFunction("Readout");
  }

  /**
   * Builds a fully transparent panel holding the centered label. The label's paintComponent fills
   * its area with settings.bc before the normal text painting.
   */
  private void makePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.setBackground(new Color(1.0f, 1.0f, 1.0f, 0.0f));
    panel.addMouseMotionListener(myMouseMotionListener);
    panel.addMouseListener(myMouseListener);
    label = new javax.swing.JLabel(measureText) {
      @Override
      public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

        g2.setBackground(settings.bc);
        g2.clearRect(0, 0, this.getSize().width, this.getSize().height);
        super.paintComponent(g2);
      }
    };
    label.addMouseMotionListener(myMouseMotionListener);
    label.addMouseListener(myMouseListener);

    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setBorder(null);
    label.setToolTipText("Click an hold to move, right click to configurate");
    Support.math.resetCalc("Readout");
    // Created empty here and filled by makePopup each time the menu opens.
    popupMenu = new JPopupMenu();

    panel.add(label);
    add(panel);
  }

  /**
   * Rebuilds the whole menu on every opening. The value list then shows the devices and enabled
   * math entries present now, and the radio marks show the current settings.
   */
  private void makePopup() {
    popupMenu.removeAll();

    JMenu menu = new FontAdjust.FontMenu("Value");
    popupMenu.add(menu);
    for (InterfaceThreads.DeviceThread dt : InterfaceThreads.getDevices()) {
      for (String s : dt.getValueNames()) {
        JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(s);
        mi.setActionCommand("Value:" + s);
        mi.setSelected(settings.valueName.equals(s));
        mi.addActionListener(this);
        menu.add(mi);
      }
    }
    for (Mathematics.MathEntry me : Support.math.getEnabledMathEntries()) {
      JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem(me.getFullName());
      mi.setActionCommand("Value:" + me.getFullName());
      mi.setSelected(settings.valueName.equals(me.getFullName()));
      mi.addActionListener(this);
      menu.add(mi);
    }

    // Labels 1 to 7 map to multipliers 1, 1.5, 2.2, 3.4, 5.1, 7.6 and 12. The marks compare
    // doubles exactly, which matches values parsed from these same commands; a size loaded from
    // file with another value leaves none marked.
    menu = new FontAdjust.FontMenu("Size");
    popupMenu.add(menu);

    JMenuItem mi = new FontAdjust.FontRadioButtonMenuItem("1");
    mi.setActionCommand("F1");
    mi.setSelected(settings.fontSize == 1.0);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("2");
    mi.setActionCommand("F1.5");
    mi.setSelected(settings.fontSize == 1.5);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("3");
    mi.setActionCommand("F2.2");
    mi.setSelected(settings.fontSize == 2.2);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("4");
    mi.setActionCommand("F3.4");
    mi.setSelected(settings.fontSize == 3.4);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("5");
    mi.setActionCommand("F5.1");
    mi.setSelected(settings.fontSize == 5.1);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("6");
    mi.setActionCommand("F7.6");
    mi.setSelected(settings.fontSize == 7.6);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("7");
    mi.setActionCommand("F12");
    mi.setSelected(settings.fontSize == 12);
    mi.addActionListener(this);
    menu.add(mi);

    // T commands carry the background alpha, 0 to 255.
    menu = new FontAdjust.FontMenu("Transparent");
    popupMenu.add(menu);

    mi = new FontAdjust.FontRadioButtonMenuItem("Fully");
    mi.setActionCommand("T0");
    mi.setSelected(settings.bc.getAlpha() == 0);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("Fully, with background");
    mi.setActionCommand("T1");
    mi.setSelected(settings.bc.getAlpha() == 1);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("Light");
    mi.setActionCommand("T30");
    mi.setSelected(settings.bc.getAlpha() == 30);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("Partially");
    mi.setActionCommand("T90");
    mi.setSelected(settings.bc.getAlpha() == 90);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontRadioButtonMenuItem("Opaque");
    mi.setActionCommand("T255");
    mi.setSelected(settings.bc.getAlpha() == 255);
    mi.addActionListener(this);
    menu.add(mi);

    mi = new FontAdjust.FontMenuItem("Text color");
    mi.setActionCommand("FC");
    mi.addActionListener(this);
    popupMenu.add(mi);

    mi = new FontAdjust.FontMenuItem("Background color");
    mi.setActionCommand("BC");
    mi.addActionListener(this);
    popupMenu.add(mi);

    // The 'FOR:' prefix passed here is the one actionPerformed tests for.
    ValueFormat.formatMenu(popupMenu, "Format", "FOR:", settings.overrideFormat, true, false, this);

    mi = new FontAdjust.FontMenuItem("Align");
    mi.setActionCommand("Align");
    mi.addActionListener(this);
    popupMenu.add(mi);

    mi = new FontAdjust.FontMenuItem("Close");
    mi.setActionCommand("Close");
    mi.addActionListener(this);
    popupMenu.add(mi);
  }

  /**
   * Snaps to the grid cell containing the window and offsets it (pixels-1)/2 into that cell: with
   * pixels 10 and screen x 137 the new x is 130 + 4 = 134.
   */
  public void alignGrid(int pixels) {
    int x = (getLocationOnScreen().x / pixels) * pixels + (pixels - 1) / 2;
    int y = (getLocationOnScreen().y / pixels) * pixels + (pixels - 1) / 2;
    this.setLocation(x, y);
  }

  /**
   * Resolves settings.valueName first as a loaded device value, otherwise as an enabled math
   * entry, then formats and shows the current variable. Any exception on the way shows ----,
   * including a name too short for the handle prefix.
   */
  private void timerUpdate() {
    // Location is applied on the first tick rather than in the constructor, after pack and
    // setVisible have placed the window.
    if (firstTime) {
      settings.applyLocation(this);
      firstTime = false;
    }
    try {
      boolean valueValid = false;
      InterfaceThreads.setupVars();
      DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(settings.valueName);
      Mathematics.MathEntry me = null;
      ValueFormat fmt = null;
      if (di != null) {
        List<String> vn = di.getValueNameList();
        // A single-value device is always shown under handle.value, so a stored name for it is
        // rewritten and the window re-measured.
        if (vn.size() == 1) //single value device, use handle.value as name
        {
          String s = di.getHandleName() + "." + vn.get(0);
          if (!s.equals(settings.valueName)) {
            settings.valueName = s;
            setFormSize(measureText, true);
          }
          valueValid = true;
        } else {
          // Strips 'handle.' and checks the rest against the device's value names, e.g. dev.V
          // gives V.
          String s = settings.valueName.substring(di.getHandleName().length() + 1);
          valueValid = vn.contains(s);
        }
        fmt = di.getValueFormat(settings.valueName);
      } else {
        // Math names are prefix.entry, and the part after the first dot is looked up. An enabled
        // entry is evaluated at the current time in seconds and stored under the full name, which
        // the display code below reads.
        int i = settings.valueName.indexOf('.');
        if (i > 0) {
          me = Support.math.getEntry(settings.valueName.substring(i + 1));
        }
        valueValid = (me != null && me.isEnabled());
        if (valueValid) {
          Var.gl.getCreate(settings.valueName).set(me.calcDirect("Readout", System.currentTimeMillis() / 1000.0));
          fmt = me.getValueFormat();
        }
      }
      if (valueValid) {
        Var v = Var.gl.get(settings.valueName);
        String s;
        // An override formatter replaces only the number formatting; the unit still comes from the
        // value's own format, with underscores removed.
        if (settings.overrideFormat != null) {
          s = settings.overrideFormat.formatDisplay(v.asDouble()) + fmt.unit.replace("_", "");
        } else {
          s = fmt.format.formatDisplay(v.asDouble()) + fmt.unit.replace("_", "");
        }
        // A result made only of dashes and spaces is shown as ---.
        if (s.replace("-", "").trim().length() == 0) {
          s = "---";
        }
        label.setText(s);
        // Not forced: the window only grows to fit longer text.
        setFormSize(s, false);
      } else {
        label.setText("----");
      }
    } catch (Exception e) {
      label.setText("----");
    }
    this.repaint();
  }

  /**
   * Moves the window to the pointer's screen position minus the press offset. The position is
   * written into settings so align and save use it.
   */
  MouseMotionListener myMouseMotionListener = new MouseMotionListener() {

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseDragged(MouseEvent e) {
      if (dragging) {
        int x = e.getX() + getLocationOnScreen().x;
        int y = e.getY() + getLocationOnScreen().y;
        settings.x = x - ofsx;
        settings.y = y - ofsy;
        PopupReadout.this.setLocation(settings.x, settings.y);
      }
    }
  };

  /**
   * A left press starts a drag, and a left release ends it and saves. Both check for the popup
   * trigger because platforms differ on whether press or release carries it.
   */
  MouseListener myMouseListener = new MouseAdapter() {

    private void checkPopup(MouseEvent e) {
      if (e.isPopupTrigger()) {
        // Opening the menu ends any drag so the window stops following the pointer.
        dragging = false;
        makePopup();
        popupMenu.show(label, e.getX(), e.getY());
      }

    }

    public void mousePressed(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        dragging = true;
        ofsx = e.getX();
        ofsy = e.getY();
      }
      checkPopup(e);
    }

    public void mouseReleased(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        dragging = false;
        saveDefault();
      }
      checkPopup(e);
    }
  };

  /**
   * Lines up popups near this one, first into a column and then into a row, with this popup as the
   * fixed anchor, then saves. In each pass, nearby popups take the anchor's coordinate, are sorted
   * along the other axis and are placed outward from the anchor with 5-pixel gaps.
   */
  private void align() {
    List<PopupReadout> list = new ArrayList<>();
    {
      // Example: width 200 gives a range of 100, so a popup at x 460 joins a column at x 400 but
      // one at x 500 does not.
      int rangex = this.getSize().width / 2;
      int x = settings.x;
      for (PopupReadout pr : popupList) {
        if (Math.abs(pr.settings.x - x) < rangex) {
          pr.settings.x = x;
          list.add(pr);
        }
      }
      // This popup always matches itself, so a size above one means another popup is in range.
      if (list.size() > 1) {  //We need at least two
        list.sort(new Comparator<PopupReadout>() {
          @Override
          public int compare(PopupReadout o1, PopupReadout o2) {
            if (o1.settings.y < o2.settings.y) {
              return -1;
            } else if (o1.settings.y > o2.settings.y) {
              return 1;
            } else {
              return 0;
            }
          }
        });
        // Index of the anchor; the two loops below work outward from it in each direction.
        int ii = -1;
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).settings == settings) {
            ii = i;
            break;
          }
        }
        for (int i = ii + 1; i < list.size(); i++) { //from current and down
          // Example: an anchor at y 100 with height 40 puts the next popup at 145.
          list.get(i).settings.y = list.get(i - 1).settings.y + list.get(i - 1).getSize().height + 5;
          list.get(i).setLocation(list.get(i).settings.x, list.get(i).settings.y);
        }
        for (int i = ii - 1; i >= 0; i--) { //from current and up
          // Going up, each popup is placed so its bottom ends 5 pixels above the top of the one
          // after it.
          list.get(i).settings.y = list.get(i + 1).settings.y - list.get(i).getSize().height - 5;
          list.get(i).setLocation(list.get(i).settings.x, list.get(i).settings.y);
        }
      }
    }
    list.clear();

    {
      // Row range is two thirds of the height: height 60 gives 40.
      int rangey = this.getSize().height * 2 / 3;
      int y = settings.y;
      for (PopupReadout pr : popupList) {
        if (Math.abs(pr.settings.y - y) < rangey) {
          pr.settings.y = y;
          list.add(pr);
        }
      }
      if (list.size() > 1) {  //We need at least two
        list.sort(new Comparator<PopupReadout>() {
          @Override
          public int compare(PopupReadout o1, PopupReadout o2) {
            if (o1.settings.x < o2.settings.x) {
              return -1;
            } else if (o1.settings.x > o2.settings.x) {
              return 1;
            } else {
              return 0;
            }
          }
        });
        int ii = -1;
        for (int i = 0; i < list.size(); i++) {
          if (list.get(i).settings == settings) {
            ii = i;
            break;
          }
        }
        for (int i = ii + 1; i < list.size(); i++) { //from current and right
          // Example: an anchor at x 400 with width 200 puts the next popup at 605.
          list.get(i).settings.x = list.get(i - 1).settings.x + list.get(i - 1).getSize().width + 5;
          list.get(i).setLocation(list.get(i).settings.x, list.get(i).settings.y);
        }
        for (int i = ii - 1; i >= 0; i--) { //from current and left
          list.get(i).settings.x = list.get(i + 1).settings.x - list.get(i).getSize().width - 5;
          list.get(i).setLocation(list.get(i).settings.x, list.get(i).settings.y);
        }
      }
    }
    saveDefault();
  }

  public PopupSettings getSettings() {
    return settings;
  }

  /**
   * Callable from any thread. Off the event dispatch thread the work is queued with invokeLater
   * and takes effect after this returns.
   */
  public void applySettings() {
    if (SwingUtilities.isEventDispatchThread()) {
      applySettingsSync();
    } else {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          applySettingsSync();
        }
      });
    }
  }

  private void applySettingsSync() {
    settings.apply(this);
    // Before the first timer tick the location is left for timerUpdate to apply.
    if (!firstTime) {
      settings.applyLocation(this);
    }
  }

  /**
   * An empty name or 'default' in any letter case removes the override; any other name looks up
   * that formatter. Either way the window is re-measured with measureText.
   */
  public void setFormat(String format) {

    if (format.isEmpty() || format.equalsIgnoreCase("default")) {
      settings.overrideFormat = null;
    } else {
      settings.overrideFormat = ValueFormat.getFormatter(format);
    }
    setFormSize(measureText, true);
    saveDefault();

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // A cancelled color chooser returns null and leaves the color unchanged.
    if (e.getActionCommand().equals("FC")) {
      Color c = JColorChooser.showDialog(PopupReadout.this, "Foreground Color", settings.fc);
      if (c != null) {
        settings.fc = c;
        settings.apply(this);
      }

    } else if (e.getActionCommand().equals("BC")) {
      Color c = JColorChooser.showDialog(PopupReadout.this, "Background Color", settings.bc);
      if (c != null) {
        settings.bc = c;
        settings.apply(this);
      }
    } else if (e.getActionCommand().startsWith("FOR:")) {
      String f = e.getActionCommand().substring(4);
      setFormat(f);
    } else if (e.getActionCommand().equals("Close")) {
      // Hiding first lets the hide listener's cleanup run; then the timer stops and the window is
      // released.
      setVisible(false);
      timer.stop();
      dispose();
      popupList.remove(PopupReadout.this);
    } else if (e.getActionCommand().equals("Align")) {
      align();
    } else if (e.getActionCommand().matches("T[0-9]+")) {
      int alpha = Integer.parseInt(e.getActionCommand().substring(1));
      settings.bc = new Color(settings.bc.getRed() / 255.0f, settings.bc.getGreen() / 255.0f, settings.bc.getBlue() / 255.0f, alpha / 255.0f);
      settings.apply(this);
    } else if (e.getActionCommand().matches("F[0-9.]+")) {
      settings.fontSize = Double.parseDouble(e.getActionCommand().substring(1));
      settings.apply(this);
    } else if (e.getActionCommand().startsWith("Value:")) {
      settings.valueName = e.getActionCommand().substring(6);
      settings.apply(this);
      setFormSize(measureText, true);
      timerUpdate();
    }
  }

  /**
   * Writes every known record, including those of closed popups, one toString line each in HashMap
   * order. An IOException is swallowed and the records stay in memory.
   */
  public void saveToFile(File file) {
    List<String> list = new ArrayList<>();
    for (PopupSettings r : popupSettings.values()) {
      list.add(r.toString());
    }
    try {
      FileUtil.writeFile(file, list);
    } catch (IOException e) {
    }
  }

  /**
   * Loads records into the map by popup number, skipping blank lines, lines starting with ';' and
   * lines without '|'. A later line with the same number replaces an earlier one, and a read error
   * keeps whatever was loaded before it.
   */
  public void loadFromFile(File file) {
    try {
      List<String> list = FileUtil.readFileAsList(file);
      for (String line : list) {
        line = line.trim();
        if (line.length() > 0 && !line.startsWith(";") && line.contains("|")) {
          PopupSettings ps = new PopupSettings(line);
          popupSettings.put(ps.popupNo, ps);
        }
      }
    } catch (IOException e) {
    }
  }

  /**
   * Runs after every apply, drag release and align, so the file follows each change.
   */
  public void saveDefault() {
    saveToFile(new File(Support.getConfigPath() + "/settingsReadouts.txt"));
  }

  public void loadDefault() {
    loadFromFile(new File(Support.getConfigPath() + "/settingsReadouts.txt"));
  }

  /**
   * One '#Readout' line per open popup, space-separated: value name, live screen x and y, font
   * size, text and background color names, background alpha, and the override format name when one
   * is set.
   */
  static public List<String> generateScript() {
    List<String> list = new ArrayList<>();
    for (PopupReadout p : popupList) {
      list.add("#Readout " + p.settings.valueName + " " + p.getLocationOnScreen().x + " " + p.getLocationOnScreen().y
              + " " + p.settings.fontSize + " " + ColorUtil.colorToName(p.settings.fc)
              + " " + ColorUtil.colorToName(p.settings.bc) + " " + p.settings.bc.getAlpha()
              + (p.settings.overrideFormat != null ? " " + p.settings.overrideFormat.getName() : ""));
    }
    return list;
  }

  /**
   * Snaps every open popup to the same grid.
   */
  static public void alignGridAll(int pixels) {
    for (PopupReadout p : popupList) {
      p.alignGrid(pixels);
    }
  }
}
