/*
 * Lists script entries in a table and lets the user view, copy, open in the desktop editor,
 * delete, sort and reload them. The frame is both its own TableModel and the ActionListener for
 * its buttons. The scripts list is fetched from the script menu and sorted, then exposed row by
 * row through getValueAt. actionPerformed dispatches on each button's command, refetches or
 * resorts the list, and calls fireChange so the table redraws. A static field holds the one
 * current instance: the constructor closes any earlier one, and window and component listeners
 * clear the field when this instance closes or hides. The static helpers closeAll, generateScript
 * and alignGridAll act only through that field.
 */
package dk.talrozo.main;

import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontCheckBox;
import dk.talrozo.main.FontAdjust.FontPanel;
import dk.talrozo.main.FontAdjust.FontTable;
import dk.talrozo.main.ScriptMenu.ScriptEntry;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Popup which shows list of scripts. Allows view/copy, editing/deleting
 * script files, sorting
 *
 */
public class PopupScriptList extends PopupBaseFrame implements TableModel,
    ActionListener
  {
  // Only one to exist
  private static PopupScriptList popupScriptList = null;

  /**
   * Selects the comparator in sort: false orders by script name only, true by file name and then
   * by name. Only the two sort buttons change it.
   */
  private boolean sortOnFile = false;

  /**
   * Table rows in display order: table row i is element i here. Whenever the list is replaced or
   * reordered, fireChange must follow so the table redraws.
   */
  private List<ScriptEntry> scripts = null;

  /**
   * Holds the JTable's listener, which is registered when setModel is called; fireChange notifies
   * every entry.
   */
  private List<TableModelListener> tableModelListener = new ArrayList<>();

  /**
   * Its selected state decides whether system scripts are included each time the list is
   * refetched.
   */
  JCheckBox includeSystemCheckbox = null;
  JButton editButton = null;
  JButton deleteButton = null;
  JButton viewButton = null;
  JButton copyButton = null;

  JButton sortNameButton = null;
  JButton sortFileButton = null;
  JButton reloadButton = null;

  /**
   * Created in generateLayout; the view, copy, edit and delete actions read its selection.
   */
  JTable table = null;

  /**
   * Create new instance of popup
   */
  public PopupScriptList()
    {
    // Hides any earlier popup and clears the static field before this instance replaces it.
    closeAll();
    this.addWindowListener(new WindowAdapter()
      {
        @Override
        public void windowActivated(WindowEvent e)
          {
          }

        @Override
        public void windowClosed(WindowEvent e)
          {
          // The field is cleared only if it still points at this window, so a late event from an
          // older window cannot unset a newer popup.
          if (popupScriptList == PopupScriptList.this)
            popupScriptList = null;
          }

      });
    this.addComponentListener(new ComponentAdapter()
    {
      public void componentHidden(ComponentEvent e)
        {
        // Hiding counts as closing, so a popup hidden without being disposed is no longer treated
        // as the open one.
        if (popupScriptList == PopupScriptList.this)
          popupScriptList = null;
        }
    });
    popupScriptList = this;
    // Closing the window disposes it, which fires the windowClosed handler above.
    this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    this.setTitle("Script list");
    definePopupName("ScriptList", true);
    setMinimumSize(new Dimension(770, 450));
    setPreferredSize(new Dimension(770, 450));
    // The first list passes false for system scripts. The checkbox is consulted only on later
    // refetches: after include, delete or reload.
    scripts = Support.paneCommand.scriptMenu.getScriptList(true, false);
    // The list is sorted before the table is built, so the first paint is already in the chosen
    // order.
    sort();
    add(generateLayout());
    }

  /**
   * Generates the panel shown in popup
   *
   * @return the panel
   */
  private JPanel generateLayout()
    {
    table = new FontTable()
      {
        @Override
        @SuppressWarnings("serial")
        public Component prepareRenderer(TableCellRenderer renderer, int row,
                                         int col)
          {
          Component comp = super.prepareRenderer(renderer, row, col);
          if (comp instanceof JLabel)
            {
            JLabel label = (JLabel) comp;
            if (col == 0)
              {
              // Column 0 is left-aligned with 10 pixels of left padding; all other columns are
              // centered.
              label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
              label.setHorizontalAlignment(JLabel.LEFT);
              }
            else
              {
              label.setHorizontalAlignment(JLabel.CENTER);
              }
            }
          // Cells that do not have the selection colour are striped by row index modulo 4, so rows
          // 0, 4 and 8 get the alternate background and the rest the normal one.
          if (!comp.getBackground().equals(
              Support.colorScheme.selectedCellbackground))
            comp.setBackground(row % 4 == 0 ? Support.colorScheme.tableGridAlternateBackground
                : Support.colorScheme.textBackground);

          // The Lines cell of a script with nothing to run, only tag lines, gets the error colour.
          if (col == 2 && scripts.get(row).isEmptry())
            comp.setBackground(Support.colorScheme.errorBackground);
          return comp;
          }
      };
    // Stores the table's selection colours in the shared scheme; the renderer above compares each
    // cell's background with selectedCellbackground to leave selected cells unstriped.
    Support.colorScheme.selectedCellbackground = table.getSelectionBackground();
    Support.colorScheme.selectedCellForeground = table.getSelectionForeground();
    // With auto-resize off, the fixed column widths of 310, 250, 60 and 110 pixels hold; they
    // total 730 pixels, inside the 770-pixel minimum width.
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    table.setColumnModel(new Support.WidthTableColumnModel(
        new int[]
          { 310, 250, 60, 110 }));
    // Setting this frame as the model makes the table register itself through
    // addTableModelListener.
    table.setModel(this);
    JScrollPane sp = new JScrollPane(table);
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 10f;
    c.weighty = 10f;
    // The scroll pane in row 0 takes all extra space both ways; the button row in row 1 stretches
    // only horizontally.
    c.fill = GridBagConstraints.BOTH;
    panel.add(sp, c);
    JPanel uiPanel = new FontPanel();
    c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.WEST;
    c.weightx = 10f;
    panel.add(uiPanel, c);

    includeSystemCheckbox = new FontCheckBox("Include system");
    includeSystemCheckbox
        .setToolTipText("Include scripts from my server, these cannot be edited or deleted");
    includeSystemCheckbox.setActionCommand("include");
    includeSystemCheckbox.addActionListener(this);
    uiPanel.add(includeSystemCheckbox);
    uiPanel.add(Box.createHorizontalStrut(20));

    viewButton = new FontButton("View");
    viewButton.setToolTipText("View selected script(s)");
    viewButton.setActionCommand("view");
    viewButton.addActionListener(this);
    uiPanel.add(viewButton);
    copyButton = new FontButton("Copy");
    copyButton.setToolTipText("Copy selected script(s) to clipboard");
    copyButton.setActionCommand("copy");
    copyButton.addActionListener(this);
    uiPanel.add(copyButton);
    editButton = new FontButton("Edit");
    editButton.setToolTipText("Open files for selected script(s) in editor");
    editButton.setActionCommand("edit");
    editButton.addActionListener(this);
    uiPanel.add(editButton);

    deleteButton = new FontButton("Delete");
    deleteButton
        .setToolTipText("Delete file with selected script, all other scripts in that file will also be deleted");
    deleteButton.setActionCommand("delete");
    deleteButton.addActionListener(this);
    uiPanel.add(deleteButton);
    uiPanel.add(Box.createHorizontalStrut(20));

    sortNameButton = new FontButton("Sort name");
    sortNameButton.setToolTipText("Scripts are sorted based on name");
    sortNameButton.setActionCommand("sortname");
    sortNameButton.addActionListener(this);
    uiPanel.add(sortNameButton);
    sortFileButton = new FontButton("Sort file");
    sortFileButton
        .setToolTipText("Scripts are sorted based on filename, then name");
    sortFileButton.setActionCommand("sortfile");
    sortFileButton.addActionListener(this);
    uiPanel.add(sortFileButton);

    uiPanel.add(Box.createHorizontalStrut(20));

    reloadButton = new FontButton("Reload");
    reloadButton.setToolTipText("Reload all scripts from disk");
    reloadButton.setActionCommand("reload");
    reloadButton.addActionListener(this);
    uiPanel.add(reloadButton);

    return (panel);
    }

  /**
   * returns the popup window to use
   *
   * @return {@link PopupScriptList}
   */
  public static PopupScriptList getPopup()
    {
    // Anchor point on commandbutton
    Point p = Support.paneCommand.popupsButton.getLocationOnScreen();

    // Show just to the left
    p.translate(-600, -300);
    // Places the popup 600 pixels left of and 300 pixels above the popups button, then clamps y at
    // 0 so the title bar stays on screen; x is not clamped.
    if (p.y < 0)
      p.y = 0;
    // The constructor closes any previous popup, so repeated calls leave only one open.
    PopupScriptList psl = new PopupScriptList();
    psl.setLocation(p);
    psl.setVisible(true);
    return (psl);
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#addTableModelListener(javax.swing.event.
   * TableModelListener)
   */
  public void addTableModelListener(TableModelListener listener)
    {
    tableModelListener.add(listener);
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#getColumnClass(int)
   */
  @Override
  public Class<?> getColumnClass(int columnIndex)
    {
    switch (columnIndex)
      {
      case (0):
        return new String().getClass();
      case (1):
        return new String().getClass();
      case (2):
        // Column 2 (Lines) reports Integer so the table picks its number renderer; every other
        // index, including unknown ones, reports String.
        return new Integer(0).getClass();
      case (3):
        return new String().getClass();
      }
    return new String().getClass();
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#getColumnCount()
   */
  @Override
  public int getColumnCount()
    {
    // Matches the four widths in the column model and the four names in getColumnName.
    return (4);
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#getColumnName(int)
   */
  @Override
  public String getColumnName(int columnIndex)
    {
    switch (columnIndex)
      {
      case (0):
        return "Name";
      case (1):
        return "File";
      case (2):
        return "Lines";
      case (3):
        return "Filters";
      }
    return "";
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#getRowCount()
   */
  @Override
  public int getRowCount()
    {
    return (scripts.size());
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#getValueAt(int, int)
   */
  @Override
  public Object getValueAt(int rowIndex, int columnIndex)
    {
    // The row index goes straight into the sorted list, so the current sort order is the display
    // order.
    ScriptEntry se = scripts.get(rowIndex);
    switch (columnIndex)
      {
      case (0):
        // Semicolons in a name are shown as " - ", so "a;b" appears as "a - b"; getScriptsInFile
        // builds names the same way.
        return (se.getName().replaceAll(";", " - "));
      case (1):
        return (se.getFileName());
      case (2):
        return (se.getSize());
      case (3):
        return (se.getFilters());
      case (4):
        {
        return ("");
        }
      }
    return "";
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#isCellEditable(int, int)
   */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex)
    {
    // Every cell is read-only, which is why setValueAt does nothing.
    return (false);
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#removeTableModelListener(javax.swing.event.
   * TableModelListener)
   */
  @Override
  public void removeTableModelListener(TableModelListener l)
    {
    tableModelListener.remove(l);
    }

  /*
   * (non-Javadoc)
   *
   * @see
   * javax.swing.table.TableModel#setValueAt(java.lang.Object, int, int)
   */
  @Override
  public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
    // unused, cannot change
    }

  /**
   * Notify model listeners we changed
   *
   * @param e
   */
  public void fireChange(TableModelEvent e)
    {
    // The event built with only the model marks all data as changed, so each listener redraws the
    // whole table.
    for (TableModelListener tml : tableModelListener)
      tml.tableChanged(e);
    }

  /** Sort on name, or on file name and then name */
  private void sort()
    {
    // When sorting by file, ties on file name fall back to script name, so each file's scripts
    // stay grouped and in name order. String.compareTo is case-sensitive: "Z" sorts before "a".
    if (sortOnFile)
      scripts.sort(new Comparator<ScriptEntry>()
      {
        @Override
        public int compare(ScriptEntry o1, ScriptEntry o2)
          {
          int i = o1.getFileName().compareTo(o2.getFileName());
          if (i == 0)
            i = o1.getName().compareTo(o2.getName());
          return i;
          }
      });
    else
      scripts.sort(new Comparator<ScriptEntry>()
      {
        @Override
        public int compare(ScriptEntry o1, ScriptEntry o2)
          {
          return o1.getName().compareTo(o2.getName());
          }
      });
    }

  /**
   * Send a string into the clipboard
   *
   * @param data
   */
  protected void toClipboard(String data)
    {
    Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection stringSelection = new StringSelection(data);
    // A null owner means nothing is told when the clipboard contents are later replaced.
    clpbrd.setContents(stringSelection, null);
    }

  /**
   * Returns the selected scripts, filtered if one selected
   *
   * @return scripts as string
   */
  private String getScripts()
    {
    StringBuilder sb = new StringBuilder();
    // With exactly one row selected, that script's filtered form is used. With several, each full
    // script is appended, separated by three newlines.
    int n = table.getSelectedRowCount();
    // Rows are scanned in display order, so the text follows the current sort.
    for (int i = 0; i < this.getRowCount(); i++)
      {
      if (table.isRowSelected(i))
        if (n == 1)
          sb.append(scripts.get(i).getFilteredScript());
        else
          {
          // The separator goes only before the second and later scripts. The result is empty when
          // nothing is selected, which copy and view report instead of acting.
          if (sb.length() > 0)
            sb.append("\n\n\n");
          sb.append(scripts.get(i).getScript());
          }
      }
    return sb.toString();
    }

  /** Copy current script(s) to clipboard */
  private void copy()
    {
    String s = getScripts();
    if (s.isEmpty())
      {
      JOptionPane.showMessageDialog(this, "No scripts to copy",
          "Copy scripts", JOptionPane.INFORMATION_MESSAGE);
      return;
      }
    toClipboard(s);
    }

  /** View scripts in an dialog */
  private void view()
    {
    String s = getScripts();
    if (s.isEmpty())
      {
      JOptionPane.showMessageDialog(this, "No scripts to view",
          "View scripts", JOptionPane.INFORMATION_MESSAGE);
      return;
      }
    // Each click opens a new notes window centred over this one, titled "View scripts".
    PopupNotes popupNotes = new PopupNotes("View scripts", s);
    popupNotes.setLocationRelativeTo(this);
    popupNotes.setVisible(true);
    }

  /**
   * Start an the OS editor after looking up file name of any selected scripts
   */
  private void edit()
    {
    // Keyed by file name, so several selected scripts from one file open that file only once.
    // System scripts are skipped.
    Map<String, File> fnames = new HashMap<>();
    for (int i = 0; i < this.getRowCount(); i++)
      {
      if (table.isRowSelected(i))
        {
        ScriptEntry se = scripts.get(i);
        if (!se.isSystem())
          fnames.put(se.getFileName(), se.getFile());
        }
      }
    // Also reached when every selected row is a system script.
    if (fnames.size() == 0)
      {
      JOptionPane.showMessageDialog(this, "No files to edit", "Edit files",
          JOptionPane.INFORMATION_MESSAGE);
      return;
      }
    try
      {
      // Desktop.getDesktop throws UnsupportedOperationException on platforms without desktop
      // support. A file that cannot be opened is reported and the loop goes on with the rest.
      Desktop dt = Desktop.getDesktop();
      if (dt != null)
        {
        for (File f : fnames.values())
          try
            {
            dt.open(f);
            }
          catch (Exception ee)
            {
            JOptionPane.showMessageDialog(this, "Could not open " + f.getName()
                + ": " + ee.getMessage(), "Edit files", JOptionPane.ERROR_MESSAGE);
            }
        return;
        }
      }
    catch (Exception ee)
      {
      JOptionPane.showMessageDialog(this, "Cannot open editor: " + ee.getMessage(),
          "Edit files", JOptionPane.ERROR_MESSAGE);
      }
    }

  /**
   * Return list of scripts in a file
   *
   * @param fname
   * @return names of the scripts in the file
   */
  private List<String> getScriptsInFile(String fname)
    {
    List<String> list = new ArrayList<>();
    for (ScriptEntry se : scripts)
      if (se.getFileName().equals(fname))
        list.add(se.getName().replaceAll(";", " - "));
    return (list);
    }

  /**
   * Delete all selected scripts and their associated files
   *
   */
  private void delete()
    {
    Map<String, File> fnames = new HashMap<String, File>();
    for (int i = 0; i < this.getRowCount(); i++)
      {
      if (table.isRowSelected(i))
        {
        ScriptEntry se = scripts.get(i);
        if (!se.isSystem())
          fnames.put(se.getFileName(), se.getFile());
        }
      }

    // Collects every script in each chosen file, not only the selected ones, because deleting the
    // file removes them all. For example, selecting one of three scripts in a file lists all
    // three.
    List<String> scriptNames = new ArrayList<>();
    for (String fname : fnames.keySet())
      scriptNames.addAll(getScriptsInFile(fname));

    StringBuilder sb = new StringBuilder();
    // JOptionPane renders a message that starts with html as HTML; the body width of 400 wraps
    // long name lists.
    sb.append("<html><body width=400><h1>Delete</h1>");
    sb.append("<h2>" + scriptNames.size() + " Scripts:" + "</h2>");
    boolean b = true;
    for (String s : scriptNames)
      {
      if (b)
        b = false;
      else
        sb.append(", ");
      sb.append(s);
      }
    sb.append("<h2>" + fnames.size() + " Files:</h2>");

    b = true;
    for (String s : fnames.keySet())
      {
      if (b)
        b = false;
      else
        sb.append(", ");
      sb.append(s);
      }
    // The summary is built first, but the confirm dialog appears only when at least one non-system
    // file was selected.
    if (fnames.size() == 0)
      {
      JOptionPane.showMessageDialog(this, "No files to delete",
          "Delete script & files", JOptionPane.INFORMATION_MESSAGE);
      return;
      }
    // A null parent centres the dialog on the screen rather than on this frame.
    int result = JOptionPane.showConfirmDialog((Component) null, //
        sb.toString(), //
        "Delete script & files", //
        JOptionPane.YES_NO_OPTION, //
        JOptionPane.WARNING_MESSAGE //
    );
    // In Swing, YES_OPTION and OK_OPTION have the same value, so only Yes continues; No or closing
    // the dialog returns.
    if (result != JOptionPane.OK_OPTION)
      return;
    // Delete all files associated with scripts
    try
      {
      // File.delete reports failure by returning false, which is reported to the user; an
      // exception stops the remaining deletions.
      for (File f : fnames.values())
        if (!f.delete())
          JOptionPane.showMessageDialog(this, "Could not delete " + f.getName(),
              "Delete script & files", JOptionPane.ERROR_MESSAGE);
      }
    catch (Exception ee)
      {
      JOptionPane.showMessageDialog(this, "Delete failed: " + ee.getMessage(),
          "Delete script & files", JOptionPane.ERROR_MESSAGE);
      }
    }

  /** Reload all scripst from disk */
  private void reload()
    {
    // Only the script menu is reloaded; callers refetch the scripts field themselves, because it
    // still holds the old entries.
    Support.paneCommand.scriptMenu.reload();
    }

  /*
   * (non-Javadoc)
   *
   * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.
   * ActionEvent)
   */
  @Override
  public void actionPerformed(ActionEvent e)
    {
    if (e.getActionCommand().equals("include"))
      {
      // The new list must be sorted before listeners are notified, or rows would appear in fetch
      // order.
      scripts = Support.paneCommand.scriptMenu.getScriptList(true,
          includeSystemCheckbox.isSelected());
      sort();
      fireChange(new TableModelEvent(this));
      }
    else if (e.getActionCommand().equals("view"))
      view();
    else if (e.getActionCommand().equals("copy"))
      copy();
    else if (e.getActionCommand().equals("edit"))
      edit();

    else if (e.getActionCommand().equals("delete"))
      {
      // Reload, refetch, sort and redraw run even if the user declined or nothing was deleted, so
      // the table always matches disk after the dialog closes.
      delete();
      reload();
      scripts = Support.paneCommand.scriptMenu.getScriptList(true,
          includeSystemCheckbox.isSelected());
      PopupGridPanel.systemStateChanged();
      sort();
      fireChange(new TableModelEvent(this));
      }
    else if (e.getActionCommand().equals("sortname"))
      {
      // Only the order changes, so no refetch is needed; the list is resorted in place.
      sortOnFile = false;
      sort();
      fireChange(new TableModelEvent(this));
      }
    else if (e.getActionCommand().equals("sortfile"))
      {
      sortOnFile = true;
      sort();
      fireChange(new TableModelEvent(this));
      }
    else if (e.getActionCommand().equals("reload"))
      {
      reload();
      scripts = Support.paneCommand.scriptMenu.getScriptList(true,
          includeSystemCheckbox.isSelected());
      PopupGridPanel.systemStateChanged();
      sort();
      fireChange(new TableModelEvent(this));
      }
    }

  /**
   * Hides the open popup, if any
   */
  public static void closeAll()
    {
    // The old popup is disposed here.
    if (popupScriptList != null)
      {
      popupScriptList.dispose();
      popupScriptList = null;
      }
    }

  /**
   * Generates the script line that restores location/size of the popup
   *
   */
  public static List<String> generateScript()
    {
    List<String> list = new ArrayList<>();

    // Produces the "#ShowPopupSystem ScriptList" line with location parameters only while a popup
    // is recorded; otherwise the list is empty.
    if (popupScriptList != null)
      list.add("#ShowPopupSystem ScriptList "
          + popupScriptList.generateLocationParams());

    return (list);
    }

  /**
   * If any popups are visible, align them to a grid (e.g. 5 pixels)
   *
   * @param pixels
   */
  public static void alignGridAll(int pixels)
    {
    // A recorded popup that is not visible is not aligned.
    if (popupScriptList != null)
      if (popupScriptList.isVisible())
        popupScriptList.alignGrid(pixels);
    }
  }
