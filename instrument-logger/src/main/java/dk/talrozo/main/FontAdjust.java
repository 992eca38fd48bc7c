/*
 * Keeps one application-wide set of scaled fonts and lets Swing components follow it. setFontScale
 * derives every size from a single factor into the shared fontSizes holder, pushes some of them
 * into UIManager defaults and InputPopup, then calls fontChange on every registered component.
 * Each nested Font* subclass registers itself in fontChangeListeners and applies the current fonts
 * in fontChange; most also leave the list in removeNotify and rejoin it in addNotify. Until
 * setFontScale has run once, scale stays 0 and every fontChange returns at once, so components
 * made earlier keep their look-and-feel fonts until that first call.
 */
package dk.talrozo.main;

import dk.talrozo.util.InputPopup;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import org.jfree.chart.StandardChartTheme;

public class FontAdjust {

	/**
	 * Holds the values last computed by setFontScale; the Font fields stay null until that first
	 * call.
	 */
	public static class FontSizes {
		
		public Font textFont;
		public int tableRowHeight;
		public Font tableLargeFont;
		public int tableLargeRowHeight;
		public Font uiFont;
		public StandardChartTheme chartTheme;
		/**
		 * Factor the fonts were computed with; 0 means setFontScale has not run yet, which every
		 * fontChange checks before it reads the fonts.
		 */
		public double scale;
		
		public FontSizes() {
			// The theme object is created once and reused; setFontScale replaces its four fonts in
			// place rather than making a new theme.
			chartTheme = (StandardChartTheme) StandardChartTheme.createJFreeTheme();
			scale = 0;
		}
		
		/**
		 * Maps 1 to the small, 2 to the regular, 3 to the large and 4 to the extra large chart
		 * font; any other number, including 0 or a negative one, falls back to extra large.
		 */
		public Font getChartFont(int no) {
		    switch (no) {
		    case 1:
		        return chartTheme.getSmallFont();
		    case 2:
		        return chartTheme.getRegularFont();
		    case 3:
		        return chartTheme.getLargeFont();
		    case 4:
		        return chartTheme.getExtraLargeFont();
		    default:
		        return chartTheme.getExtraLargeFont();
		    }		    
		}
	}
	
	/**
	 * Shared by all components and read on every fontChange, so its fields must be set before any
	 * listener is notified.
	 */
	public static FontSizes fontSizes = new FontSizes();

	/**
	 * Every Font* component adds itself here when constructed; adding does not check for
	 * duplicates, so the addNotify overrides test contains before re-adding.
	 */
	private static List<FontChangeListener> fontChangeListeners = new ArrayList<>();

	private interface FontChangeListener {
		public void fontChange();
	}

	/**
	 * Order matters: all sizes are computed first, then defaults are published, and only then are
	 * listeners told, because their fontChange reads the fresh fields.
	 */
	public static void setFontScale(double scale) {
		fontSizes.scale = scale;
		// Each size is a base point size times scale, rounded half up by adding 0.5 before
		// truncation: at scale 1.25 the 12 point base gives 15.5, truncated to 15, and the 10
		// point chart base gives 13.0, so 13.
		fontSizes.textFont = new Font("Dialog", Font.PLAIN, (int)(12 * scale + 0.5));
		// Row heights use the same factor, e.g. 16 at scale 1.5 gives 24.5, truncated to 24,
		// alongside an 18 point text font at that scale.
		fontSizes.tableRowHeight = (int)(16 * scale + 0.5);
		fontSizes.tableLargeFont = new Font("Dialog", Font.PLAIN, (int)(20 * scale + 0.5));
		fontSizes.tableLargeRowHeight = (int)(28 * scale + 0.5);
		fontSizes.uiFont = new Font("Dialog", Font.BOLD, (int)(12 * scale + 0.5));
		// Chart fonts: extra large and large are bold, regular and small are plain, from bases 20,
		// 14, 12 and 10.
		fontSizes.chartTheme.setExtraLargeFont(new Font("Dialog", Font.BOLD, (int)(20 * scale + 0.5)));
		fontSizes.chartTheme.setLargeFont(new Font("Dialog", Font.BOLD, (int)(14 * scale + 0.5)));
        fontSizes.chartTheme.setRegularFont(new Font("Dialog", Font.PLAIN, (int)(12 * scale + 0.5)));
        fontSizes.chartTheme.setSmallFont(new Font("Dialog", Font.PLAIN, (int)(10 * scale + 0.5)));
		
		// UIManager defaults reach only tool tips and option panes whose UI is installed after
		// this call; those are not Font* subclasses, so they get no fontChange.
		UIManager.put("ToolTip.font", fontSizes.uiFont);
		UIManager.put("OptionPane.messageFont", fontSizes.textFont);
		UIManager.put("OptionPane.buttonFont", fontSizes.uiFont);

		InputPopup.setFont(fontSizes.uiFont, fontSizes.textFont);
		
		// Notifies in registration order; the list is iterated directly, and the fontChange
		// implementations shown here only change fonts and sizes.
		for (FontChangeListener fcl : fontChangeListeners) {
			fcl.fontChange();
		}
	}
	
	/**
	 * Table whose body and header use the text font and whose row height follows tableRowHeight;
	 * like the simple wrappers it leaves the list in removeNotify and rejoins it in addNotify.
	 */
	static public class FontTable extends JTable implements FontChangeListener {
		public FontTable(TableModel statValues) {
			super(statValues);
			fontChangeListeners.add(this);
			// Called in the constructor so a table built after setFontScale gets the current fonts
			// at once; before that call the scale check makes it a no-op.
			fontChange();
		}
		
		public FontTable() {
			fontChangeListeners.add(this);			
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			this.setFont(fontSizes.textFont);
			this.setRowHeight(fontSizes.tableRowHeight);
			this.getTableHeader().setFont(fontSizes.textFont);
			// Only a column model of type Support.WidthTableColumnModel is rescaled, with the same
			// factor as the fonts; any other model keeps its widths.
			if (this.getColumnModel() instanceof Support.WidthTableColumnModel)
				((Support.WidthTableColumnModel) this.getColumnModel()).scale(fontSizes.scale);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}
	}
	
	/**
	 * Same pattern as the other simple wrappers: register in each constructor, apply uiFont at
	 * once, leave the list in removeNotify when the button leaves a displayable hierarchy and
	 * rejoin in addNotify.
	 */
	static public class FontButton extends JButton  implements FontChangeListener {
		public FontButton() {
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontButton(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		/**
		 * Leaving the list on removeNotify means a detached button is no longer held by the static
		 * list.
		 */
		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		/**
		 * The constructor already registered this button, so the contains check prevents a second
		 * entry that would make fontChange run twice per scale change.
		 */
		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}
	
	static public class FontLabel extends JLabel implements FontChangeListener {
		
		/**
		 * When true the label uses uiFont at twice its point size, e.g. 24 instead of 12 at scale
		 * 1.
		 */
		private boolean largeText = false;
	
		public FontLabel() {
			fontChangeListeners.add(this);
			fontChange();
		}
		
		public FontLabel(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}
		
		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(largeText ? fontSizes.uiFont.deriveFont(fontSizes.uiFont.getSize() * 2f) : fontSizes.uiFont);
		}
		
		/**
		 * Applies at once through fontChange, which still does nothing if no scale has been set;
		 * the flag then takes effect on the first setFontScale.
		 */
		public void setLargeFont(boolean large) {
			this.largeText = large;
			fontChange();
		}
		

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}
		
		
	}
	static public class FontCheckBox extends JCheckBox implements FontChangeListener {
		public FontCheckBox() {
			fontChangeListeners.add(this);
			fontChange();
		}
		
		public FontCheckBox(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}
		
		
	}

	static public class FontRadioButton extends JRadioButton implements FontChangeListener {
		public FontRadioButton() {
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontRadioButton(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}


	}
	
	/**
	 * Text fields and text areas take the plain textFont, while buttons, menus, sliders and labels
	 * take the bold uiFont.
	 */
	static public class FontTextField extends JTextField implements FontChangeListener {
		public FontTextField() {
			fontChangeListeners.add(this);			
			fontChange();
		}
		
		public FontTextField(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}
		
		public FontTextField(int columns) {
			super(columns);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			this.setFont(fontSizes.textFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}


	}

	static public class FontTextArea extends JTextArea implements FontChangeListener {
		public FontTextArea() {
			fontChangeListeners.add(this);			
			fontChange();
		}
		
		public FontTextArea(String text) {
			super(text);
			fontChangeListeners.add(this);			
			fontChange();
		}
		
		public FontTextArea(int rows, int columns) {
			super(rows, columns);
			fontChangeListeners.add(this);			
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			this.setFont(fontSizes.textFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}


	}
	
	static public class FontMenuItem extends JMenuItem implements FontChangeListener {
		public FontMenuItem() {
			fontChangeListeners.add(this);			
			fontChange();
		}

		public FontMenuItem(String text) {
			super(text);
			fontChangeListeners.add(this);			
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}
		

	}
	
	static public class FontMenu extends JMenu implements FontChangeListener {
		public FontMenu() {
			fontChangeListeners.add(this);			
			fontChange();
		}

		public FontMenu(String text) {
			super(text);
			fontChangeListeners.add(this);			
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}
		

	}
	
	static public class FontSlider extends JSlider implements FontChangeListener {
		public FontSlider() {
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontSlider(int orientation) {
			super(orientation);
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontSlider(int min, int max) {
			super(min,max);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}

	static public class FontCheckBoxMenuItem extends JCheckBoxMenuItem implements FontChangeListener {
		public FontCheckBoxMenuItem() {
			super();
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontCheckBoxMenuItem(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}

	static public class FontRadioButtonMenuItem extends JRadioButtonMenuItem implements FontChangeListener {
		public FontRadioButtonMenuItem() {
			super();
			fontChangeListeners.add(this);
			fontChange();
		}

		public FontRadioButtonMenuItem(String text) {
			super(text);
			fontChangeListeners.add(this);
			fontChange();
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}

	/**
	 * File chooser whose own font and every descendant's font follow the scale; its constructors
	 * only register, and fonts are first applied in addNotify, when the chooser becomes
	 * displayable, e.g. when its dialog is shown.
	 */
	static public class FontFileChooser extends JFileChooser implements FontChangeListener {
		public FontFileChooser() {
			super();
			fontChangeListeners.add(this);
		}

		public FontFileChooser(String text) {
			super(text);
			fontChangeListeners.add(this);
		}
		
		/**
		 * Walks the component tree depth first, setting the fonts of a child's descendants before
		 * the child's own font.
		 */
		private void setFileChooserFont(Component[] comp)
		{
		  for (int x = 0; x < comp.length; x++)
		  {
		    if (comp[x] instanceof Container) setFileChooserFont(((Container) comp[x]).getComponents());
		    // Exceptions from setFont are swallowed so that one component that rejects the font
		    // does not stop the rest of the tree from being updated.
		    try {
		    	// JTextField instances, including subclasses such as JFormattedTextField, get the
		    	// text font; all other components get uiFont.
		    	if (comp[x] instanceof JTextField)
		    		comp[x].setFont(fontSizes.textFont);
		    	else
		    		comp[x].setFont(fontSizes.uiFont);
		    } catch (Exception e) {} 
		  }
		}				


		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
			// Children are reached through getComponents, so this acts on whatever the chooser's
			// UI has built at the moment it runs.
			setFileChooserFont(this.getComponents());
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			// Fonts are reapplied on every addNotify, so a chooser reused across dialogs picks up a
			// scale change made while it was detached and out of the list.
			fontChange();
		}

	}

	/**
	 * Registers only in the constructor; fonts are set in addNotify each time the pane is
	 * attached, and on later scale changes while it stays attached.
	 */
	static public class FontTabbedPane extends JTabbedPane implements FontChangeListener {
		public FontTabbedPane() {
			super();
			fontChangeListeners.add(this);
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}
	
	/**
	 * Same deferred scheme as FontTabbedPane: no font is applied until the combo box is added to a
	 * displayable hierarchy.
	 */
	static public class FontComboBox<T> extends JComboBox<T> implements FontChangeListener {
		public FontComboBox() {
			super();
			fontChangeListeners.add(this);
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}

	static public class FontPanel extends JPanel implements FontChangeListener {
		
		/**
		 * Base sizes in unscaled pixels; 0 leaves that dimension at the panel's current size.
		 */
		private int scaleWidth = 0;
		private int scaleHeight = 0;
		
		public FontPanel() {
			super();
			fontChangeListeners.add(this);
		}
		
		/**
		 * Setters only store the value; it takes effect on the next fontChange, that is the next
		 * addNotify or setFontScale.
		 */
		public void setScaleWidth(int w) {
			this.scaleWidth = w;
		}
		
		public void setScaleHeight(int h) {
			this.scaleHeight = h;
		}

		@Override
		public void fontChange() {
			if (fontSizes.scale == 0) return;
			setFont(fontSizes.uiFont);
			// A TitledBorder draws its caption with its own title font, so setting the panel font
			// alone would leave the caption at its old size.
			if (getBorder() instanceof TitledBorder) {
				((TitledBorder)getBorder()).setTitleFont(fontSizes.uiFont);
			}
			// Starts from the panel's current size and replaces only the dimensions with a
			// positive base, e.g. scaleWidth 200 at scale 1.5 gives 300.5, truncated to 300.
			if (scaleWidth <= 0 && scaleHeight <= 0) return;
			Dimension d = new Dimension(getSize());
			if (scaleWidth > 0)
				d.width = (int)(scaleWidth * fontSizes.scale + 0.5);
			if (scaleHeight > 0)
				d.height = (int)(scaleHeight * fontSizes.scale + 0.5);
			// Once a preferred size is set, getPreferredSize returns it instead of asking the
			// layout manager.
			this.setPreferredSize(d);
		}

		@Override
		public void removeNotify() {
			super.removeNotify();
			fontChangeListeners.remove(this);
		}

		@Override
		public void addNotify() {
			super.addNotify();
			if (!fontChangeListeners.contains(this))
				fontChangeListeners.add(this);
			fontChange();
		}

	}
}
