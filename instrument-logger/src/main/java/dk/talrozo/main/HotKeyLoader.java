/*
 * Lets the user bind the selected text of a text area to one of the keys F2 to F11 and run it
 * later as commands when that key is pressed. The menu built by makeHotKeyMenu stores the
 * selection in hotKeys and writes the whole table to settingsHotkeys.txt. The constructor reads
 * that file back. After assign is called, an unmodified key press looks up its definition and
 * passes each line to CommandProcessor.processCommands.
 */
package dk.talrozo.main;

import dk.talrozo.util.FileUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

public class HotKeyLoader
{
    /**
     * popupKeys and popupCodes are parallel arrays, so the name at index i and the key code at
     * index i describe the same key.
     */
    private String[] popupKeys = {
	"F2", "F3", "F4", "F5", "F6", "F7", "F8", "F9", "F10", "F11"
    };
    private int[] popupCodes = {
	KeyEvent.VK_F2, KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, 
	KeyEvent.VK_F7, KeyEvent.VK_F8, KeyEvent.VK_F9, KeyEvent.VK_F10, KeyEvent.VK_F11
    };
    /**
     * Maps a key code to its stored text in the form "F5:commands". The key name before the colon
     * is kept so that the value can be saved and read back unchanged.
     */
    private Map<Integer,String> hotKeys = new HashMap<Integer,String>();
    private JTextArea area;
    private Container container;
    //--------------------------------------------------------------------------
    public HotKeyLoader(Container container, JTextArea area)
    {
	this.area = area;
	this.container = container;
	loadHotKeys();
    }
    //--------------------------------------------------------------------------
    public JMenu makeHotKeyMenu()
    {
	JMenu menu = new FontAdjust.FontMenu("Assign marked area to ...");
	for (String s: popupKeys)
	{
	    JMenuItem item;
	    item = new FontAdjust.FontMenuItem(s);
	    // The key name travels as the action command, and the shared listener uses it to find
	    // which key was chosen.
	    item.setActionCommand(s);
	    item.addActionListener(popupActionListener);
	    menu.add(item);
	}
	return menu;
    }
    //--------------------------------------------------------------------------
    public void assign()
    {
	// Assign the key listener to container
	assignKeyListener(container, keyAdapter);
    }
    //--------------------------------------------------------------------------
    KeyAdapter keyAdapter = new KeyAdapter()
    {
	@Override
	public void keyPressed(KeyEvent e)
	{
	    // Any held modifier such as Shift or Ctrl cancels the hotkey, so only the bare function
	    // key fires it.
	    if (e.getModifiers() != 0) return;
	    String cmds;
	    cmds = hotKeys.get(e.getKeyCode());
	    if (cmds == null) return;
	    int i = cmds.indexOf(':');
	    // A value with no colon, or one that starts with a colon and so has an empty key name, is
	    // ignored.
	    if (i <= 0) return;
	    cmds = cmds.substring(i+1).trim();
	    // Commands are split on runs of CR and LF, so "F3:a\r\nb" runs "a" and then "b" as
	    // separate calls.
	    for (String line : cmds.split("[\r\n]+"))
		CommandProcessor.processCommands(Support.cmdEnvironment, line);
	}	
    };
    //--------------------------------------------------------------------------
    private void assignKeyListener(Container comp, KeyListener listener)
    {
	// Key events go to the focused component, so the listener is added to every nested container.
	// Each call adds it again, even where it is already present.
	comp.addKeyListener(listener);
	for (Component c : comp.getComponents())
	{
	    if (c instanceof Container)
		assignKeyListener((Container)c, listener);
	}
    }
    //--------------------------------------------------------------------------
    private int findKeyIndex(String keyName)
    {
	// The match ignores case and gives -1 for any name outside F2 to F11.
	for (int i=0; i < popupKeys.length; i++)
	    if (popupKeys[i].equalsIgnoreCase(keyName)) return i;
	return -1;
    }
    //--------------------------------------------------------------------------
    private ActionListener popupActionListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            String keyName = e.getActionCommand();
            String cmds = area.getSelectedText();
            if (cmds == null) return;
            int index = findKeyIndex(keyName);
            // The entry replaces any earlier definition for the same key, and the file is
            // rewritten at once.
            hotKeys.put(popupCodes[index], popupKeys[index]+":"+cmds);
            saveHotKeys();
        }
    };
    //--------------------------------------------------------------------------
    private void saveHotKeys()
    {
	String fname = Support.getConfigPath()+"/"+"settingsHotkeys.txt";
	List<String> list = new ArrayList<String>();
	list.add("##HOTKEYS");
	for (String s: hotKeys.values())
	    list.add("##KEY "+s);
	// This trailing marker makes the loader store the definition before it, because an entry is
	// only stored when the next "##KEY " line is reached.
	list.add("##KEY none");
	try
	{
	    FileUtil.writeFile(new File(fname), list);
	} 
	catch (IOException e)
	{
	    InterfaceThreads.log(";; *** Error *** Hotkeys not saved: " + e.getMessage());
	}
    }
    //--------------------------------------------------------------------------
    private void loadHotKeys()
    {
	try
	{
	    String fname = Support.getConfigPath()+"/"+"settingsHotkeys.txt";
	    List<String> list = null;
	    try
	    {
		list = FileUtil.readFileAsList(new File(fname));
	    } catch (IOException e)
	    {
		return;
	    }
	    // Files without the "##HOTKEYS" header leave the table empty.
	    if (!list.get(0).equalsIgnoreCase("##HOTKEYS")) return;
	    StringBuilder sb = new StringBuilder();
	    boolean insideDef = false;
	    for (String line : list)
	    {
		if (line.startsWith("##KEY "))
		{
		    // sb holds the definition started by the previous "##KEY " line. When it contains a
		    // colon, it is stored under its key before sb is reused. Text such as "none" has no
		    // colon and is dropped.
		    int i = sb.indexOf(":");
		    if (i >= 0) // Save previous definition
		    {
			String keyName = sb.substring(0, i);
			int index = findKeyIndex(keyName);
			if (index >= 0)
			    hotKeys.put(popupCodes[index], sb.toString());
		    }
		    sb.setLength(0);
		    // The 6-character "##KEY " prefix is removed, so sb starts with the key name, as in
		    // "F4:commands".
		    sb.append(line.substring(6));
		    insideDef = true;
		}
		else if (insideDef) sb.append("\n").append(line);
	    }
	} 
	catch (Exception e)
	{
	    e.printStackTrace(System.out);
	}
    }
}
