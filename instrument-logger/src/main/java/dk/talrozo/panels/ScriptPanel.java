/*
 * Shows a list of scripts as buttons on a panel. Each entry is one of three kinds: a path to a
 * script file, a key picked from the shared script menu, or a direct script whose text starts with
 * '#'. ScriptEntry works out a button label from the text and runs the script through
 * CommandProcessor. The panel rebuilds its buttons from scriptEntries after every change, so the
 * list and the buttons stay in step. A button press is matched back to its entry by name.
 * generateScriptCmd writes the entries out as "script:" params, and setParams restores them.
 */
package dk.talrozo.panels;

import dk.talrozo.main.CommandProcessor;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.main.Support;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class ScriptPanel extends BasicButtonsPanel {
    
    public static String panelName = "Script";
    
    /**
     * Wraps one script string. The kind of entry is not stored; each call decides it by matching a
     * pattern against the text.
     */
    static class ScriptEntry { 
    	private String script;
    	
    	ScriptEntry(String script) {    		
    		this.script = script;
    	}
    	
    	public void setScript(String script) {
    		this.script = script;
    	}
    	
    	/**
    	 * For a direct script with a "#;name" header line, that first line is removed, e.g. "#
    	 * ;Blink\nA\nB" gives "A\nB". A header with no newline after it is returned whole. Null or
    	 * empty text gives "".
    	 */
    	public String getEditableScript() {
    		if (script == null || script.length() == 0)
    			return "";

			int i = script.indexOf('\n');  // Strip header
			if (i >= 0) {
				if (script.matches("# *;.*(\n.*)*")) 
					return script.substring(i+1);
			}
			return script;
		}

    	/**
    	 * A direct script is any text whose first character is '#'. Multi-line text still matches
    	 * because the group repeats once for each following line.
    	 */
    	public boolean isDirect() {
    		return script.matches("#.*(\n.*)*");
    	}
    
    	public boolean isValid() {
    		return CommandProcessor.isScriptValid(script);
    	}
    	
    	public void run() {
    		CommandProcessor.runNamedScriptAsync(script);
    	}
    	
    	/**
    	 * The checks run in this order. A "#;" header wins, so "#;Warm up\n..." gives "Warm up".
    	 * Other '#' text is labelled "Direct". Text the script menu knows is shown with ';' turned
    	 * into spaces. Anything else is treated as a path, so "/data/run.txt" gives "run".
    	 */
    	public String getName() {
			if (script.matches("# *;.*(\n.*)*")) {
				int i = script.indexOf(';');
				int j = script.indexOf('\n');
				if (j < 0)
					j = script.length();
				return script.substring(i+1,j).trim();
			}
    		if (script.matches("#.*(\n.*)*"))
    			return "Direct";
    		if (Support.paneCommand.scriptMenu.getScript(script, false)!=null)
    			return script.replace(";",  " ");
    		int i = script.lastIndexOf(File.separatorChar);
    		String s = script.substring(i+1);
    		if (s.toLowerCase().endsWith(".txt")) {
    			s = s.substring(0, s.length()-4);
    		}
    		return s;
    	}
    	
    }

    /**
     * Entries in button order. Every change calls updateButtonsLayout, so the buttons always
     * mirror this list.
     */
    private List<ScriptEntry> scriptEntries = new ArrayList<>();
    private String title = "Script";
    
    public ScriptPanel() {
    	super();
    	nameLabel.setText(title);
    	
    	displayLayout(includeName);
    }
    
    @Override
    public String getPanelName() {
        return panelName;
    }

    @Override
    public ParamsSet getParamsSet() {
        ParamsSet ps;
        ps = super.getParamsSet();
        ps.addParams(new String[]{"script"});
        ps.nChannels = 1;
        return ps;
    }

    @Override
    public void setParams(ParamsSet paramsSet) {
        super.setParams(paramsSet);

        // Saved values are appended to the list and unescaped, which reverses escapeForCommandLine
        // in generateScriptCmd. The caption is carried in the panel's single channel.
        for (String script : paramsSet.getAllString("script")) 
        	scriptEntries.add(new ScriptEntry(Support.unescapeFromCommandLine(script)));
        
        title = paramsSet.channels.get(0);
        
        updateButtonsLayout();
        nameLabel.setText(title);
    }

    @Override
    public void reset()
    {
    }

	@Override
	public void systemStateChanged() {
		updateButtonsLayout();
	}    
    
    @Override
    protected void popupMenuAdjust() {
        JMenuItem mi = null;
        JMenu menu = null;

        menu = new FontAdjust.FontMenu("Add menu script");
        popupMenu.add(menu);
        Support.paneCommand.scriptMenu.add(menu, "M:", this);
        
        mi = new FontAdjust.FontMenuItem("Add file script");
        mi.setActionCommand("file");
        mi.addActionListener(this);
        popupMenu.add(mi);
  
        mi = new FontAdjust.FontMenuItem("Add direct script");
        mi.setActionCommand("direct");
        mi.addActionListener(this);
        popupMenu.add(mi);
        
        // Only direct scripts can be edited in place, so file and menu entries are left out of the
        // edit list.
        List<String> editableScripts = new ArrayList<String>();
        for (ScriptEntry se : scriptEntries)
        	if (se.isDirect())
        		editableScripts.add(se.getName());
        if (editableScripts.size()>0) 
        	listMenu("Edit script", "E:", editableScripts, (char)0x0a, this);
        
        List<String> allScripts = new ArrayList<String>();
        for (ScriptEntry se : scriptEntries)
        	allScripts.add(se.getName());
        if (allScripts.size()>0) 
        	listMenu("Delete script", "X:", allScripts, (char)0x0a, this);
        
        mi = new FontAdjust.FontMenuItem("Edit name");
        mi.setActionCommand("title");
        mi.addActionListener(this);
        popupMenu.add(mi);

        addBasicPopupMenu();        
    }
    
    /**
     * Each button's id and label are both the entry name. Validity comes from CommandProcessor,
     * and systemStateChanged also calls this method so the buttons are rebuilt then too.
     */
    private void updateButtonsLayout() {
    	buttons.clear();
    	for (ScriptEntry se : scriptEntries) 
    		buttons.add(new Button(se.getName(),se.getName(), se.isValid()));
    	
    	displayLayout(includeName);
    }
    
    private void addFileScript() {
    	JFileChooser fileChooser = new FontAdjust.FontFileChooser() ;
        FileFilter filter = new FileNameExtensionFilter("TXT", "txt");
        
		fileChooser.setFileFilter(filter);
        fileChooser.setAcceptAllFileFilterUsed(true);
		try {
			// If the data path fails, the error is only logged and the dialog still opens.
			fileChooser.setCurrentDirectory(new File(Support.getDataPath()));
		} catch (Exception e) {
			System.out.println("Failed to set director: "+Support.getDataPath());
		}
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			scriptEntries.add(new ScriptEntry(file.getAbsolutePath()));
			updateButtonsLayout();
		}
    }
    
    private void addDirectScript() {
    	ScriptEntry se = new ScriptEntry("");
		new PopupEditScript(this, "Add new direct script", se);
		// The blank entry is kept only if it now has both a non-empty name and a non-empty body.
		// An untouched entry has empty text, so it fails both tests and is dropped.
		if (!se.getName().isEmpty() && se.getEditableScript().length()>0) {
    		scriptEntries.add(se);
    		updateButtonsLayout();
		}
    }
    
    /**
     * Linear search by label. With duplicate names the first match wins, so edit, delete and run
     * all act on that entry.
     */
    private ScriptEntry find(String name) {
		for (ScriptEntry se : scriptEntries) 
    		if (se.getName().equals(name))
    			return se;
		return null;
    }
    
    private void editDirectScript(String name) {
		ScriptEntry se = find(name);
		if (se == null)
			return;
		
		// The buttons are rebuilt after the dialog because the entry's name and validity may now
		// be different.
		new PopupEditScript(this, "Edit direct script", se);
		updateButtonsLayout();
    }
    
    private void deleteScript(String name) {
		ScriptEntry se = find(name);
		if (se == null)
			return;
		scriptEntries.remove(se);
		updateButtonsLayout();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	// Prefixed commands carry their argument after the first two characters: "M:" a menu
    	// script, "E:" and "X:" an entry name, and "F:" a pressed button's id, which is the entry
    	// name.
    	if (e.getActionCommand().equals("file"))
    		addFileScript();
    	else if (e.getActionCommand().equals("direct"))
    		addDirectScript();
    	else if (e.getActionCommand().equals("title")) {
    		PopupAskText pat = new PopupAskText(this, "Name text", title, 30);
    		title = pat.getText();
    		nameLabel.setText(title);
    		forceFontResize();
    	} else if (e.getActionCommand().startsWith("M:")) {
    		scriptEntries.add(new ScriptEntry(e.getActionCommand().substring(2)));
    		updateButtonsLayout();
    	} else if (e.getActionCommand().startsWith("E:")) {
    		editDirectScript(e.getActionCommand().substring(2));
    	} else if (e.getActionCommand().startsWith("X:")) {
    		deleteScript(e.getActionCommand().substring(2));
    	} else if (e.getActionCommand().startsWith("F:")) {
    		ScriptEntry se = find(e.getActionCommand().substring(2));
    		if (se!=null)
    			se.run();
    	}
    }

    @Override
    public String generateScriptCmd() {

        // The output looks like: Script "Caption" script:a.txt "script:x y", followed by the
        // common params and colours. When the escaped value holds a space, the whole token is
        // quoted, "script:" included.
        StringBuilder sb;
        sb = new StringBuilder();
        sb.append(panelName);
        sb.append(" \"");
        sb.append(title);
        sb.append("\" ");
        for (ScriptEntry se : scriptEntries) {
        	String s = Support.escapeForCommandLine(se.script);
	        if (s.indexOf(' ')>=0)
	        	sb.append('"');
            sb.append("script:");
            sb.append(Support.escapeForCommandLine(se.script));
	        if (s.indexOf(' ')>=0)
	        	sb.append('"');
            sb.append(' ');
        }
        sb.append(generateParams());
        sb.append(generateParamsColor());
        return sb.toString();
    }
 
}
