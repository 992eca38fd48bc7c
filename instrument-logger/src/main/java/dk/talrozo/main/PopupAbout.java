/*
 * Shows an always-on-top About window whose HTML text names the program and the libraries it uses,
 * followed by a credits table built from the device definitions. The constructor builds the
 * window's content through makePanel, which calls findCredits while putting the HTML together. A
 * hyperlink listener on the read-only editor pane opens clicked links in the desktop browser.
 */
package dk.talrozo.main;

import dk.talrozo.devices.ManageDeviceDefinitions;
import dk.talrozo.main.FontAdjust.FontLabel;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class PopupAbout extends PopupBase implements ActionListener {

	public PopupAbout()
	{
		super();
		setTitle("About");
		definePopupName("About", true);
		add(makePanel());
		setAlwaysOnTop(true);
		pack();
	}

	public JPanel makePanel()
	{
		JPanel mainPanel;
		mainPanel = new JPanel();
		mainPanel.setLayout(new BorderLayout());
		JLabel label;
		label = new FontLabel();
		label.setBorder(BorderFactory.createEmptyBorder(5,10,20,10));
		
		// Sets the text at 1.5 times the text font size with integer arithmetic: a 13 pt font
		// gives 13*3/2 = 19 pt.
		String fs = "<font style=\"font-size:"+(FontAdjust.fontSizes.textFont.getSize() *3/2)+"pt\">";
		JEditorPane ep = new JEditorPane();
		ep.setContentType("text/html");
		ep.setText("<html>"+fs+
				"<center><font size=+2>Test Controller V"+"2.43"+"</font><br>"+
				"<br>"+
				"<font size=+1>By Sample Maker from maker-site.example</font><br>"+
				"Questions and donations can be send to info@maker-site.example<br>"+
				"<a href=https://maker-site.example/project/TestControllerIntro%20UK.html>https://maker-site.example/project/TestControllerIntro%20UK.html</a><br>"+
				"<br><br>"+
				"Uses jSerialComm for serial communication<br>"+
				"<a href=http://fazecast.github.io/jSerialComm>http://fazecast.github.io/jSerialComm</a>"+
				"<br><br>"+
				"Uses jFreeChart for charts<br>"+
				"<a href=http://www.jfree.org/jfreechart>http://www.jfree.org/jfreechart</a>"+
				"<br><br>"+
				"Uses hid4Jave to scan for HID devices (Could not get reading to work)<br>"+
				"<a href=https://github.com/gary-rowe/hid4java>https://github.com/gary-rowe/hid4java</a>"+
				"<br><br>"+
				"</center>"+
				"<br>"+
				findCredits()+
				"</font>");
		ep.setEditable(false);
		Rectangle r = ep.getVisibleRect();
		r.height = 20;
		mainPanel.setPreferredSize(new Dimension(500,250));
		mainPanel.add(new JScrollPane(ep));
		// Collapses the selection to position 0.
		ep.setSelectionStart(0);
		ep.setSelectionEnd(0);
		ep.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent event) {
				// Only clicks (ACTIVATED) open links; hover enter and exit events are ignored.
				if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
				Desktop dt = Desktop.getDesktop();
				if (dt != null) {
					try {
						// Any exception from converting or browsing the URL is swallowed, so a
						// link that fails to open just does nothing.
						dt.browse(event.getURL().toURI());
					} catch (Exception e) {
					}
				}
		    }
		  });
		return mainPanel;
	}

	/**
	 * Groups devices by the trimmed "#author" item of each parsed definition. An author's devices
	 * are joined with ", " in device-list order, e.g. {A: "X, Y"}. Blank or missing authors are
	 * skipped. With no authors an empty string is returned, so no heading appears; otherwise rows
	 * are sorted by author name, ignoring case.
	 */
	private String findCredits()
	{
		StringBuilder sb = new StringBuilder();
		Map<String, String> authors = new HashMap<String, String>();
		for(String deviceName : Support.manageDeviceDefinitions.getDeviceList())
		{
			ManageDeviceDefinitions.DeviceDefinition dd = Support.manageDeviceDefinitions.findDeviceDefintionFromName(deviceName);
			if (dd != null)
			{
				dd.parse();
				String author = dd.getItem("#author");
				if (author!=null && author.trim().length() > 0)
				{
					author = author.trim();
					String work = authors.get(author);
					if (work==null) work = deviceName; else work = work +", "+deviceName;
					authors.put(author, work);
				}
			}
		}
		List<String> aut = new ArrayList<String>();
		aut.addAll(authors.keySet());
		if (aut.size() == 0) return "";
		aut.sort(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.toLowerCase().compareTo(o2.toLowerCase());
			}
		});
		sb.append("Thanks for making more device definitions to:<table>");
		for(String author : aut)
		{
			sb.append("<tr><td>");
			sb.append("<b>");
			sb.append(author);
			sb.append("</b>: ");
			sb.append("</td><td>");
			sb.append(authors.get(author));
			sb.append("</td>");
		}
		sb.append("</table>");
		return sb.toString();
	}

	/**
	 * No action is handled here; the empty body only satisfies ActionListener.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		
	}
}
