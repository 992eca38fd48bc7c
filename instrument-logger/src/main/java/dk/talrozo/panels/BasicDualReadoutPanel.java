/*
 * Shows two values as labels, each of which can carry a name label, stacked in one column or, in
 * horizontal mode, side by side on one row. The "hz" param holds horizontal mode: getParamsSet
 * declares it, setParams reads it and generateParams writes it. displayLayout builds a GridLayout
 * for the mode and name options and sets requestDisplayUpdate. update then fits the shared fonts
 * to the panel, measuring the same rows, before it writes the values. The popup menu toggles
 * horizontal mode and copies the texts to the clipboard.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

//----------------------------------------------------------------------
// Displays a 2 values label
public abstract class BasicDualReadoutPanel extends BasicPanel
//----------------------------------------------------------------------
{
  
  // Labels
  protected JLabel valueLabel1 = null;
  /**
   * Fields are created once in the constructor; displayLayout only decides which of them are added
   * and where.
   */
  protected JLabel nameLabel1 = null;
  protected JLabel valueLabel2 = null;
  protected JLabel nameLabel2 = null;

  // Options
  protected boolean twoNames = true;
  /**
   * Orientation flag, read from and written to the "hz" param and toggled by the popup menu.
   */
  protected boolean horizontal = false;
  
  /**
   * Last values shown, joined as value1 + "#" + value2, e.g. "1.2" and "3.4" give "1.2#3.4";
   * update compares against it to skip unchanged values.
   */
  protected String lastValue = null;

  
  //----------------------------------------------------------------------
  protected BasicDualReadoutPanel()
  //----------------------------------------------------------------------
  {
    // top name
    nameLabel1 = new JLabel("");
    nameLabel1.setInheritsPopupMenu(true);
    nameLabel1.setBorder(null);
    nameLabel1.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameLabel1.setAlignmentY(Component.TOP_ALIGNMENT);
    nameLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    
    valueLabel1 = new JLabel("");
    valueLabel1.setInheritsPopupMenu(true);
    valueLabel1.setBorder(null);
    valueLabel1.setAlignmentX(Component.LEFT_ALIGNMENT);
    valueLabel1.setAlignmentY(Component.TOP_ALIGNMENT);
    valueLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    
    // secont name
    nameLabel2 = new JLabel("");
    nameLabel2.setInheritsPopupMenu(true);
    nameLabel2.setBorder(null);
    nameLabel2.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameLabel2.setAlignmentY(Component.TOP_ALIGNMENT);
    nameLabel2.setHorizontalAlignment(SwingConstants.CENTER);
    
    valueLabel2 = new JLabel("");
    valueLabel2.setInheritsPopupMenu(true);
    valueLabel2.setBorder(null);
    valueLabel2.setAlignmentX(Component.LEFT_ALIGNMENT);
    valueLabel2.setAlignmentY(Component.TOP_ALIGNMENT);
    valueLabel2.setHorizontalAlignment(SwingConstants.CENTER);
  }
  
  
  //----------------------------------------------------------------------
  @Override
  protected String getFontGroup()
  //----------------------------------------------------------------------
  {
    // Font group key, e.g. doubleHeight and horizontal set give "LLReadoutdhhz", so each size and
    // orientation mix gets its own key.
    return("LLReadout" + (doubleWidth ? "dw" : "") + (doubleHeight ? "dh" : "") + (horizontal ? "hz" : ""));
  }
  
  
  //----------------------------------------------------------------------
  @Override
  public ParamsSet getParamsSet()
  //----------------------------------------------------------------------
  {
    ParamsSet ps = super.getParamsSet();
    // Declares the "hz" flag on top of the base class params.
    ps.addParams(new String[]{"hz"}); // Supports horizontal
    return(ps);
  }
  
  
  //----------------------------------------------------------------------
  @Override
  public void setParams(ParamsSet paramsSet)
  //----------------------------------------------------------------------
  {
    // Process params
    horizontal = paramsSet.isPresent("hz");
    // horizontal is true only when "hz" is present, so a params set without it switches horizontal
    // mode off.
    super.setParams(paramsSet);
  }
  
  
  //----------------------------------------------------------------------
  public void setNames(String name1, String name2)
  //----------------------------------------------------------------------
  {
    // A null or empty second name turns twoNames off, so the layout, the fit loop and the
    // clipboard text all drop the second name line.
    twoNames = (name2 != null && name2.length() > 0);
    
    nameLabel1.setText(name1);
    nameLabel2.setText(name2);
    
    // Rebuilds the layout at once because twoNames may have changed the number of rows.
    displayLayout(includeName);
  }
  
  
  //----------------------------------------------------------------------
  @Override
  public void update()
  //----------------------------------------------------------------------
  {
    // Fills both values with filler digits.
    update("888888", "888888");
  }
  
  
  //----------------------------------------------------------------------
  public void update(String value1, String value2)
  //----------------------------------------------------------------------
  {
    // Returns before lastValue is updated, so the first call after the panel becomes visible still
    // refits and writes the values.
    if (!isVisible()) return;
    
    // check if anything has changes
    String s = value1 + "#" + value2;
    // Runs when a value changed or when requestDisplayUpdate was set, e.g. by displayLayout, so a
    // new layout is refitted even with the same values.
    if (requestDisplayUpdate || !s.equals(lastValue))
    {
      lastValue = s;
      
      // come up with max fonts
      boolean fontAdjust = false;
      int w = 0, h = 0;
      // Row count for the current layout; the panel height divided by it is the target passed to
      // reduceFontSize.
      int lines = 4;
      
      do
      {
        // Set font and determine if it fits - note that we're looking for any overlap, i.e. no reference font size
        // but the calcluated font size used.

        nameLabel1.setFont(fontSmall);
        // Fonts are set at the top of each pass so the measurements below use the current sizes.
        valueLabel1.setFont(fontLarge);
        nameLabel2.setFont(fontSmall);
        valueLabel2.setFont(fontLarge);

        if (horizontal)
        {
          TextSize ts1 = getTextSize(fontSmall, nameLabel1.getText());
          // Both values share one row in horizontal mode, so they are measured as one string with
          // a two-character separator.
          TextSize ts2 = getTextSize(fontLarge, value1 + "__" + value2);
          TextSize ts3 = getTextSize(fontSmall, nameLabel2.getText());

          // Handle optional names
          if (includeName && twoNames)
          {
            // Width is the widest row plus 8 pixels and height is the sum of the rows plus 2.
            w = (int)maxw(ts1, ts2, ts3) + 8;
            h = (int)(ts1.h + ts2.h + ts3.h) + 2;
            lines = 3;
          }
          else if (includeName)
          {
            w = (int)maxw(ts1, ts2) + 8;
            h = (int)(ts1.h + ts2.h) + 2;
            lines = 2;
          }
          else
          {
            // values only, on one line
            w = (int)ts2.w + 8;
            h = (int)ts2.h + 2;
            lines = 1;
          }
          
        }
        else
        {
          TextSize ts1 = getTextSize(fontSmall, nameLabel1.getText());
          TextSize ts2 = getTextSize(fontLarge, value1);
          TextSize ts3 = getTextSize(fontSmall, nameLabel2.getText());
          TextSize ts4 = getTextSize(fontLarge, value2);

          // Handle optional names
          if (includeName && twoNames)
          {
            w = (int)maxw(ts1, ts2, ts3, ts4) + 8;
            h = (int)(ts1.h + ts2.h + ts3.h + ts4.h) + 2;
            lines = 4;
          }
          else if (includeName)
          {
            // With only one name shown, the second name is left out of both sums, matching the
            // three-row layout.
            w = (int)maxw(ts1, ts2, ts4) + 8;
            h = (int)(ts1.h + ts2.h + ts4.h) + 2;
            lines = 3;
          }
          else
          {
            // value only
            w = (int)maxw(ts2, ts4) + 8;
            h = (int)(ts2.h + ts4.h) + 2;
            lines = 2;
          }
        }
        
        // Needs to be smaller?
        if (w > getWidth() || h > getHeight())
        {
          // Example: a height of 120 with 4 rows asks for a font size of 30.
          reduceFontSize(getHeight() / lines);
          fontAdjust = true;
          nameLabel1.setFont(fontSmall);
          valueLabel1.setFont(fontLarge);
          nameLabel2.setFont(fontSmall);
          valueLabel2.setFont(fontLarge);
        }
      }
      while((w > getWidth() || h > getHeight()) && canReduceFontSize());
      
      // Need to readjust for shared fonts sizes?
      if (fontAdjust) sizeFontAll();
      
      // update values
      valueLabel1.setText(value1);
      // Values are written only after the fonts are fitted, and requestDisplayUpdate is cleared
      // whether or not anything changed.
      valueLabel2.setText(value2);
      requestDisplayUpdate = false;
    }
    requestDisplayUpdate = false;
  } // update
  
  
  //----------------------------------------------------------------------
  @Override
  public void updateColor()
  //----------------------------------------------------------------------
  {
    // A null colour leaves the labels' current colour as it is.
    if (foregroundColor != null)
    {
      nameLabel1.setForeground(foregroundColor);
      valueLabel1.setForeground(foregroundColor);
      nameLabel2.setForeground(foregroundColor);
      valueLabel2.setForeground(foregroundColor);
    }
    if (backgroundColor != null)
    {
      nameLabel1.setBackground(backgroundColor);
      valueLabel1.setBackground(backgroundColor);
      nameLabel2.setBackground(backgroundColor);
      valueLabel2.setBackground(backgroundColor);
    }
  } // updateColor
  
  
  //----------------------------------------------------------------------
  @Override
  protected void displayLayout(boolean includeName)
  //----------------------------------------------------------------------
  {
    // Removes all children before the chosen set is added again, so a label is never added twice.
    removeAll();
    
    if (horizontal)
    {
      // we need a panel to handle each line
      JPanel p = new JPanel();
      // The inner row panel takes the panel background, so the horizontal row matches the rest of
      // the panel.
      p.setBackground(backgroundColor);
      p.setLayout(new BorderLayout());
      // The values sit at the west and east edges; the glue has no constraint, so it takes the
      // centre region between them.
      p.add(valueLabel1, BorderLayout.WEST);
      p.add(Box.createHorizontalGlue());
      p.add(valueLabel2, BorderLayout.EAST);
      p.setInheritsPopupMenu(true);

      // Set layout to a simple row
      if (includeName & twoNames)
      {
        // Rows match the three-row count that update measures for this case; GridLayout gives each
        // row the same height with a 2-pixel gap.
        if (twoNames) setLayout(new GridLayout(3, 1, 0, 2));
        add(nameLabel1);
        add(p);
        add(nameLabel2);
      }
      else if (includeName)
      {
        setLayout(new GridLayout(2, 1, 0, 2));
        add(nameLabel1);
        add(p);
      }
      else
      {
        setLayout(new GridLayout(1, 1, 0, 2));
        add(p);
      }
    }
    else
    {
      // set layout to a column
      if (includeName & twoNames)
      {
        setLayout(new GridLayout(4, 1, 0, 2));
        add(nameLabel1);
        add(valueLabel1);
        add(nameLabel2);
        add(valueLabel2);
      }
      else if (includeName)
      {
        // With only the first name, it heads the column and the second value follows the first
        // directly.
        setLayout(new GridLayout(3, 1, 0, 2));
        add(nameLabel1);
        add(valueLabel1);
        add(valueLabel2);
      }
      else
      {
        setLayout(new GridLayout(2, 1, 0, 2));
        add(valueLabel1);
        add(valueLabel2);
      }
    }
    validate();
    // Makes the next update call refit the fonts for the new rows, even if the values are
    // unchanged.
    requestDisplayUpdate = true;
  } // displayLayout
  
  
  //----------------------------------------------------------------------
  @Override
  public void addBasicPopupMenu()
  //----------------------------------------------------------------------
  {
    JMenuItem mi = null;
    
    // Add specific menuitems for the panel
    
    // populate menu
    mi = new FontAdjust.FontCheckBoxMenuItem("Horizontal");
    mi.setSelected(horizontal);
    mi.setActionCommand("horizontal");
    mi.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent event)
      {
        // Flips the mode, forces a font resize and rebuilds the layout, so the change shows at
        // once without waiting for new values.
        horizontal = !horizontal;
        forceFontResize();
        displayLayout(includeName);
      }
    });
    // The toggle goes into the submenu, and the copy item goes into the main popup menu.
    popupSubMenu.add(mi);
    
    mi = new FontAdjust.FontMenuItem("Copy to clipboard");
    mi.setActionCommand("clipboard");
    mi.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        toClipboard(generateClipboardText());
      }
    });
    popupMenu.add(mi);
    
    // Add default menuitems
    super.addBasicPopupMenu();
    
  } // addBasicPopupMenu
  
  
  //----------------------------------------------------------------------
  // Used by the popup menu to generate clipboard content
  protected String generateClipboardText()
  //----------------------------------------------------------------------
  {
    StringBuilder sb = new StringBuilder();
    sb.append(nameLabel1.getText());
    sb.append("\n");
    sb.append(valueLabel1.getText());
    sb.append("\n");
    // Name 1 is always copied, while name 2 is copied only when it is set, matching twoNames.
    if (twoNames)
    {
      sb.append(nameLabel2.getText());
      sb.append("\n");
    }
    sb.append(valueLabel2.getText());
    sb.append("\n");
    return(sb.toString());
  } // generateClipboardText
  
  
  //----------------------------------------------------------------------
  @Override
  public String generateParams()
  //----------------------------------------------------------------------
  {
    StringBuilder sb = new StringBuilder();
    sb.append(super.generateParams());
    // Writes the "hz " token after the base params; the trailing space keeps it apart from
    // anything appended after it.
    if (horizontal) sb.append("hz ");
    return(sb.toString());
  } // generateParams
  
} // class
