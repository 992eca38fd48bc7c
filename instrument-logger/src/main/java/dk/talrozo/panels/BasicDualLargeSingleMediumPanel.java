/*
 * Shows one name line, two large values side by side on one row and one medium value beneath them,
 * all as labels. The constructor creates the four labels once and displayLayout places them in a
 * GridBagLayout. The update overloads write new text and set the fonts, then shrink the shared
 * fonts until the measured text fits the panel. The popup menu adds a copy item that puts all four
 * label texts on the clipboard through generateClipboardText.
 */
package dk.talrozo.panels;

import dk.talrozo.main.FontAdjust;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

//----------------------------------------------------------------------
public abstract class BasicDualLargeSingleMediumPanel extends BasicPanel implements ActionListener
//----------------------------------------------------------------------
{
  
  /**
   * Placeholder text for any value that is missing or null in update, and the text the no-argument
   * update overloads show.
   */
  private final String FILLER_TEXT = "888888";
  
  // Labels
  protected JLabel nameLabel = null;
  /**
   * Fields are replaced by the constructor and reused by every later layout, so displayLayout only
   * re-adds these same instances.
   */
  protected JLabel largeLeftLabel = null;
  protected JLabel largeRightLabel = null;
  protected JLabel mediumLabel = null;
  
  //----------------------------------------------------------------------
  protected BasicDualLargeSingleMediumPanel(int smallLines)
  //----------------------------------------------------------------------
  {
    // Name
    nameLabel = new JLabel("--empty--");
    nameLabel.setInheritsPopupMenu(true);
    nameLabel.setBorder(null);
    nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
    largeLeftLabel = new JLabel("--empty--");
    largeLeftLabel.setInheritsPopupMenu(true);
    largeLeftLabel.setBorder(null);
    largeLeftLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
    largeLeftLabel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    largeLeftLabel.setHorizontalAlignment(SwingConstants.LEFT);
    
    largeRightLabel = new JLabel("--empty--");
    largeRightLabel.setInheritsPopupMenu(true);
    largeRightLabel.setBorder(null);
    largeRightLabel.setAlignmentX(-1.0f);
    largeRightLabel.setAlignmentY(-1.0f);
    largeRightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
    
    // Medium
    mediumLabel = new JLabel("--empty--");
    mediumLabel.setInheritsPopupMenu(true);
    mediumLabel.setBorder(null);
    mediumLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    mediumLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    mediumLabel.setHorizontalAlignment(SwingConstants.CENTER);
    
  } // Constructor
  
  
  //----------------------------------------------------------------------
  @Override
  protected String getFontGroup()
  //----------------------------------------------------------------------
  {
    // Font group key built from the size flags, e.g. doubleWidth true and doubleHeight false gives
    // "LLMreadoutdw", so each size combination gets its own key.
    return("LLMreadout" + (doubleWidth ? "dw" : "") + (doubleHeight ? "dh": ""));
  }
  
  
  //----------------------------------------------------------------------
  @Override
  public void update()
  //----------------------------------------------------------------------
  {
    // Shows no name and the filler text in all three value labels.
    update("", FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);
  }
  
  
  //----------------------------------------------------------------------
  public void update(String channel)
  //----------------------------------------------------------------------
  {
    update(channel, FILLER_TEXT, FILLER_TEXT, FILLER_TEXT);
  }
  
  
  //----------------------------------------------------------------------
  public void update(String channel, String leftText, String rightText, String mediumText)
  //----------------------------------------------------------------------
  {
    // replace missing values
    if (channel == null) channel = "";
    // Nulls become the filler text, so the label text comparisons below never see null.
    if (leftText == null) leftText = FILLER_TEXT;
    if (rightText == null) rightText = FILLER_TEXT;
    if (mediumText == null) mediumText = FILLER_TEXT;
    
    // Only a label whose text changed gets new text and a font and raises requestDisplayUpdate, so
    // calling again with the same values skips the costly fit loop; the name label is left alone
    // when names are hidden.
    if (includeName && !nameLabel.getText().equals(channel))
    {
      nameLabel.setText(channel);
      nameLabel.setFont(fontSmall);
      requestDisplayUpdate = true;
    }
    if (!largeLeftLabel.getText().equals(leftText))
    {
      largeLeftLabel.setText(leftText);
      largeLeftLabel.setFont(fontLarge);
      requestDisplayUpdate = true;
    }
    if (!largeRightLabel.getText().equals(rightText))
    {
      largeRightLabel.setText(rightText);
      largeRightLabel.setFont(fontLarge);
      requestDisplayUpdate = true;
    }
    if (!mediumLabel.getText().equals(mediumText))
    {
      mediumLabel.setText(mediumText);
      mediumLabel.setFont(fontMedium);
      requestDisplayUpdate = true;
    }
    
    // Controlling a layout this complex is difficult.  We simply try starting with the
    // max font sizes based on the available height and determine if it'll fit.  If not,
    // gradually reduce the size until it does or we run out of sizes and we simply let
    // it be, the displays clipped data.
    
    if (requestDisplayUpdate)
    {
      boolean fontAdjust = false;
      // Target height for reduceFontSize, derived from the panel height: with the name shown and a
      // height of 100 it is (int)(210 / 4.4) = 47, and without the name it is (int)(210 / 3.4) =
      // 61.
      int estimatedFontHeight = (int)( 2.1 * getHeight() / ((includeName ? 1 : 0) + 3.4));
      int w, h;
      do
      {
        // Determine if it fits - note that we're looking for any overlap, i.e. no reference font size
        // but the calcluated font size used.
        
        TextSize ts1 = (includeName ? getTextSize(fontSmall, channel) : new TextSize(0,0));
        // Both large values are measured as one string with a separator, because they share a row
        // and the row needs room for both plus a gap.
        TextSize ts2 = getTextSize(fontLarge, rightText + "_" + leftText);
        TextSize ts3 = getTextSize(fontMedium, mediumText);

        // Width is the widest row plus 8 pixels and height is the sum of the rows plus 2; a hidden
        // name counts as a 0x0 size.
        w = (int)maxw(ts1, ts2, ts3) + 8;
        h = (int)(ts1.h + ts2.h + ts3.h) + 2;
        
        // Needs to be smaller?
        if (w > getWidth() || h > getHeight())
        {
          // The font fields can change here, so they are put back on all labels so the next pass
          // measures and shows the smaller size.
          reduceFontSize(estimatedFontHeight);
          nameLabel.setFont(fontSmall);
          largeLeftLabel.setFont(fontLarge);
          largeRightLabel.setFont(fontLarge);
          mediumLabel.setFont(fontMedium);
          fontAdjust = true;
        }
      } 
      while((w > getWidth() || h > getHeight()) && canReduceFontSize());

      // Need to readjust for shared fonts sizes?
      if (fontAdjust) 
        sizeFontAll();
      
      // all done
      requestDisplayUpdate = false;
      // revalidate makes the GridBagLayout lay the labels out again with their new sizes.
      revalidate();
    }
  }
  
  
  //----------------------------------------------------------------------
  @Override
  public void updateColor()
  //----------------------------------------------------------------------
  {
    // A null colour leaves the labels' current colour as it is.
    if (foregroundColor != null)
    {
      nameLabel.setForeground(foregroundColor);
      largeLeftLabel.setForeground(foregroundColor);
      largeRightLabel.setForeground(foregroundColor);
      mediumLabel.setForeground(foregroundColor);
    }
    if (backgroundColor != null)
    {
      nameLabel.setBackground(backgroundColor);
      largeLeftLabel.setBackground(backgroundColor);
      largeRightLabel.setBackground(backgroundColor);
      mediumLabel.setBackground(backgroundColor);
    }
  } // updateColor 
  
  
  //----------------------------------------------------------------------
  @Override
  protected void displayLayout(boolean includeName)
  //----------------------------------------------------------------------
  {
    // An invisible panel keeps its old children and layout, and no font resize is forced.
    if (!isVisible()) return;
    
    // Clears the old children first so that switching the name on or off never adds a label twice.
    removeAll();
    setLayout(new GridBagLayout());
    GridBagConstraints cc;
    
    int y = 0;
    
    // optional name label exists?
    if (includeName)
    {
      cc = new GridBagConstraints();
      // y counts rows: the name takes row 0 only when shown, so the large row is row 0 or row 1.
      cc.gridy = y++;
      cc.gridx = 0;
      // Spans both columns so the name is centred over the pair of large values.
      cc.gridwidth = 2;
      cc.fill = GridBagConstraints.HORIZONTAL;
      cc.anchor = GridBagConstraints.NORTH;
      cc.weightx = 1;
      cc.weighty = 1;
      add(nameLabel, cc);
    }
    
    // Large label
    cc = new GridBagConstraints();
    // y is not advanced here because the right large label shares this row; it is advanced after
    // the right label.
    cc.gridy = y;
    cc.gridx = 0;
    cc.fill = GridBagConstraints.HORIZONTAL;
    cc.anchor = GridBagConstraints.WEST;
    cc.weightx = 1;
    cc.weighty = 1;
    add(largeLeftLabel, cc);

    cc = new GridBagConstraints();
    cc.gridy = y++;
    cc.gridx = 1;
    cc.fill = GridBagConstraints.HORIZONTAL;
    cc.anchor = GridBagConstraints.EAST;
    cc.weightx = 1;
    cc.weighty = 1;
    add(largeRightLabel, cc);

    
    // secondary readout 
    cc = new GridBagConstraints();
    cc.gridy = y++;
    cc.gridx = 0;
    // Spans both columns like the name row, keeping the medium value centred under the pair.
    cc.gridwidth = 2;
    cc.fill = GridBagConstraints.HORIZONTAL;
    cc.anchor = GridBagConstraints.CENTER;
    cc.weightx = 1;
    cc.weighty = 1;
    add(mediumLabel, cc);
    
    // Forces the fonts to be sized again for the new row set.
    forceFontResize();
    
  } // displayLayout
  
  
  //----------------------------------------------------------------------
  // Used by the popup menu to generate clipboard content
  protected String generateClipboardText()
  //----------------------------------------------------------------------
  {
    // Generate the clipboard text
    StringBuilder sb = new StringBuilder();
    // The name is copied even when it is hidden, so the text always has four lines, each ending in
    // a newline.
    sb.append(nameLabel.getText());
    sb.append("\n");
    sb.append(largeLeftLabel.getText());
    sb.append("\n");
    sb.append(largeRightLabel.getText());
    sb.append("\n");
    sb.append(mediumLabel.getText());
    sb.append("\n");
    return(sb.toString());
  } // generateClipboardText
  
  
  //----------------------------------------------------------------------
  @Override
  protected void popupMenuAdjust()
  //----------------------------------------------------------------------
  {
    // Add specific menuitems for the panel
    
    JMenuItem mi;
    
    mi = new FontAdjust.FontMenuItem("Copy to clipboard");
    // The clipboard text is built when the item is clicked, so it holds the values shown at that
    // moment.
    mi.addActionListener((ActionEvent event) -> {
      toClipboard(generateClipboardText());
    });
    popupMenu.add(mi);
    
  } // popupMenuAdjust
  
} // class
