package dk.talrozo.main;

import javax.swing.JPanel;

/** One tab of the main window
 * 
 *
 */
public interface PaneInterface {

	/** Title of the tab
	 * @return title
	 */
	public String getTitle();

	/** Create the contents of the tab, called once when the window is built
	 * @return panel shown in the tab
	 */
	public JPanel getPanel();

	/** The tab has been selected
	 * 
	 */
	public void selected();

	/** Another tab has been selected
	 * 
	 */
	public void deselected();
}
