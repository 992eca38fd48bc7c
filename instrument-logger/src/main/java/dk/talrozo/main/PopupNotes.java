/*
 * Shows a block of text in a small always-on-top window with word wrapping and a Close button at
 * the bottom. The three constructors differ only in where the text comes from: a device
 * definition's "#notes" item, a list of lines, or a plain string. Each constructor sets the title,
 * registers the popup name, stores the text in the notes field, builds the panel and packs. The
 * text must be stored before makePanel runs, because the text area is created from the notes
 * field.
 */
package dk.talrozo.main;

import dk.talrozo.devices.ManageDeviceDefinitions.DeviceDefinition;
import dk.talrozo.main.FontAdjust.FontButton;
import dk.talrozo.main.FontAdjust.FontTextArea;
import dk.talrozo.util.StringUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

// ----------------------------------------------------------------------------------------------------
/** class that implements a popup with notes, read only
 *
 */
public class PopupNotes extends PopupBase
  {
  /**
   * Text shown in the area; every constructor assigns it before calling makePanel, which reads it
   * once.
   */
  private String notes = null;

  /** initializes a PopupNotes with device defintion
   *
   */
  public PopupNotes(DeviceDefinition def)
    {
    this.setTitle("Notes about " + def.getDeviceName());
    definePopupName("Notes", true);
    notes = def.getItem("#notes");
    add(makePanel());
    setAlwaysOnTop(true);
    this.pack();
    }

  /** initializes a PopupNotes
   *
   */
  public PopupNotes(String title, List<String> notes)
    {
    this.setTitle(title);
    definePopupName("Notes", true);
    // Lines are joined with a newline, so the list ["a", "b"] is shown as two lines.
    this.notes = StringUtil.listToString(notes, "\n");
    add(makePanel());
    setAlwaysOnTop(true);
    this.pack();
    }

  /** initializes a PopupNotes
   *
   */
  public PopupNotes(String title, String notes)
    {
    this.setTitle(title);
    definePopupName("Notes", true);
    this.notes = notes;
    add(makePanel());
    setAlwaysOnTop(true);
    this.pack();
    }

  /** initialized the panel to show in the window
   *
   */
  @SuppressWarnings("serial")
  public JPanel makePanel()
    {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BorderLayout());

    FontTextArea textArea = new FontTextArea(notes);
    // Long lines wrap at word boundaries to the area's width, so only vertical scrolling is
    // needed.
    textArea.setWrapStyleWord(true);
    textArea.setLineWrap(true);
    JScrollPane scrollPane = new JScrollPane(textArea);
    // Leaves 10 pixels of empty space on every side of the scroll pane.
    scrollPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Because the preferred size is fixed, pack in the constructors gives the same 400 by 200
    // content area for any text length, and the scroll pane absorbs overflow.
    mainPanel.setPreferredSize(new Dimension(400, 200));
    mainPanel.add(scrollPane);

    // bottom, close button
    FontButton closeButton = new FontButton("Close");
    closeButton.addActionListener(new ActionListener()
      {
        @Override
        public void actionPerformed(ActionEvent e)
          {
          // The window is hidden and then disposed, so a closed popup is not reused; showing the
          // notes again needs a new instance.
          PopupNotes.this.setVisible(false);
          PopupNotes.this.dispose();
          }
      });
    // The scroll pane was added without a constraint, so it takes the CENTER region and grows with
    // the window, while the button stays along the bottom edge.
    mainPanel.add(closeButton, BorderLayout.SOUTH);

    return mainPanel;
    }
  }
