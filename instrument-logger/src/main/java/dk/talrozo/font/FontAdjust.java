/*
 * Keeps one global set of scaled fonts and row heights and pushes it into Swing components
 * whenever the scale changes. setFontScale recomputes the shared FontSizes, updates a few
 * UIManager defaults, then calls fontChange on every component in the static listener list. Each
 * nested component subclass adds itself to that list and applies the current fonts. Most of them
 * also drop out of the list in removeNotify and rejoin in addNotify, so hidden components are
 * skipped while they are not displayable. The font fields stay null until the first setFontScale
 * call, while scale already starts at 1.0.
 */
package dk.talrozo.font;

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
import javax.swing.JList;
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

public class FontAdjust
{  
    /**
     * Values written only by setFontScale and read by every fontChange implementation below.
     */
    public static class FontSizes 
    {
        /**
         * A value of 0.0 makes every fontChange return without touching the component. FontPanel
         * also multiplies its design sizes by this factor.
         */
        public double scale = 1.0;
        public Font textFont;
        /**
         * Pixel row height that FontTable applies to its rows.
         */
        public int tableRowHeight;
        public Font tableLargeFont;
        public int tableLargeRowHeight;
        /**
         * Bold font used by buttons, labels, menus and most other non-text components, while text
         * fields and areas use textFont.
         */
        public Font uiFont;
    }
    
    /**
     * Public and mutable, so code outside this class can read the current fonts but should change
     * them only through setFontScale.
     */
    public static FontSizes fontSizes = new FontSizes();
    
    /**
     * Private, so only the nested component classes can register for scale changes.
     */
    private interface FontChangeListener 
    {
        public void fontChange();
    }
    
    /**
     * setFontScale walks this list with a for-each loop, so a fontChange implementation must not
     * add to or remove from it, or the ArrayList iterator fails with
     * ConcurrentModificationException.
     */
    private static List<FontChangeListener> fontChangeListeners = new ArrayList<FontChangeListener>();
    
    /**
     * Each size is the base size times the scale, rounded half up by adding 0.5 before truncation.
     * For example, scale 1.5 gives text 12*1.5+0.5=18.5, so 18, a row height of 24.5, so 24, a
     * large font of 30 and a large row height of 42. Scale 1.25 gives 15.5, so a 15 point text
     * font.
     */
    public static void setFontScale(double scale)
    {
        fontSizes.scale = scale;
        fontSizes.textFont = new Font("Dialog", Font.PLAIN, (int) (12.0*scale+0.5));
        fontSizes.tableRowHeight = (int) (16.0*scale+0.5);
        fontSizes.tableLargeFont = new Font("Dialog", Font.PLAIN, (int) (20.0*scale+0.5));
        fontSizes.tableLargeRowHeight = (int) (28.0*scale+0.5);
        fontSizes.uiFont = new Font("Dialog", Font.BOLD, (int) (12.0*scale+0.5));
        
        // These entries change the look-and-feel defaults that tooltips and option-pane dialogs
        // read later. They do not refit components already showing.
        UIManager.put("ToolTip.font", fontSizes.uiFont);
        UIManager.put("OptionPane.messageFont", fontSizes.textFont);
        UIManager.put("OptionPane.buttonFont", fontSizes.uiFont);
        
        // Listeners run in registration order, each on the fonts just computed above.
        for (FontChangeListener fcl : fontChangeListeners) fcl.fontChange();
    }

    /**
     * Table whose cells and header use textFont and whose rows use tableRowHeight. It joins the
     * listener list in its constructors, leaves it in removeNotify and rejoins in addNotify.
     */
    public static class FontTable extends JTable implements FontChangeListener {
	public FontTable(TableModel statValues)
	{
		super(statValues);
		// Registration happens after super so the model is already installed when fontChange sets
		// the row height.
		fontChangeListeners.add(this);
		fontChange();
	}

	public FontTable()
	{
		fontChangeListeners.add(this);
		fontChange();
	}

	public void fontChange()
	{		
		if(fontSizes.scale == 0.0) return;
		setFont(fontSizes.textFont);
		if(fontSizes.tableRowHeight > 0) setRowHeight(fontSizes.tableRowHeight);
		// The header gets the same plain text font as the cells so the columns line up visually.
		getTableHeader().setFont(fontSizes.textFont);
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		fontChangeListeners.remove(this);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		if(!fontChangeListeners.contains(this))
			fontChangeListeners.add(this);
		fontChange();
	}
    }

    /**
     * Button that uses uiFont. Its lifecycle pattern is repeated by most classes below.
     */
    public static class FontButton extends JButton implements FontChangeListener 
    {
        public FontButton()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontButton(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        /**
         * Leaving the displayable hierarchy drops the button from the list, so later scale changes
         * skip it and the list does not keep it reachable.
         */
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        /**
         * Rejoins the list when shown again and reapplies the current fonts, so a scale change
         * made while hidden is picked up.
         */
        @Override
        public void addNotify()
        {
            super.addNotify();
            // The contains check is needed because the constructor already registered the
            // component, and a duplicate entry would get fontChange twice per scale change.
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Label using uiFont, or twice that size when large text is on.
     */
    public static class FontLabel extends JLabel implements FontChangeListener 
    {
        /**
         * Chooses between the normal and the doubled font in fontChange.
         */
        private boolean largeText = false;
        
        public FontLabel()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontLabel(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            // deriveFont(float) keeps the bold style and only changes the size. At scale 1.5
            // uiFont is 18, so a large label gets 36.
            setFont(largeText && fontSizes.uiFont != null ? fontSizes.uiFont.deriveFont(fontSizes.uiFont.getSize()*2f) : fontSizes.uiFont);
        }
       
        /**
         * Applies the new choice immediately rather than waiting for the next setFontScale.
         */
        public void setLargeFont(boolean large)
        {
            largeText = large;
            fontChange();
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Check box that uses uiFont, with the same register, unregister and rejoin cycle as
     * FontButton.
     */
    public static class FontCheckBox extends JCheckBox implements FontChangeListener 
    {
        public FontCheckBox()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontCheckBox(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Radio button that uses uiFont, with the same list handling as FontButton.
     */
    public static class FontRadioButton extends JRadioButton implements FontChangeListener 
    {
        public FontRadioButton()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontRadioButton(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Text field that uses the plain textFont rather than the bold uiFont.
     */
    public static class FontTextField extends JTextField implements FontChangeListener 
    {
        public FontTextField()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontTextField(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        /**
         * The column count is the field's width in characters, so its pixel width follows the font
         * size.
         */
        public FontTextField(int columns)
        {
            super(columns);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.textFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Multi-line text area that uses textFont, with the same list handling as FontTextField.
     */
    public static class FontTextArea extends JTextArea implements FontChangeListener
    {
        public FontTextArea()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontTextArea(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        /**
         * Rows and columns are counted in characters, so the area's preferred size grows with the
         * scaled font.
         */
        public FontTextArea(int rows, int columns)
        {
        	super(rows, columns);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.textFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }   
    
    /**
     * Menu item that uses uiFont.
     */
    public static class FontMenuItem extends JMenuItem implements FontChangeListener 
    {
        public FontMenuItem()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontMenuItem(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Menu that uses uiFont. This sets only the menu's own title and not the items added to it.
     */
    public static class FontMenu extends JMenu implements FontChangeListener 
    {
        public FontMenu()
        {
            fontChangeListeners.add(this);
            fontChange();
        }
        
        public FontMenu(String text)
        {
            super(text);
            fontChangeListeners.add(this);
            fontChange();
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Slider that uses uiFont, with constructors matching the JSlider ones it forwards to.
     */
    public static class FontSlider extends JSlider implements FontChangeListener 
    {
    	public FontSlider()
	    {
	        fontChangeListeners.add(this);
	        fontChange();
	    }
		public FontSlider(int orientation)
	    {
	        super(orientation);
	        fontChangeListeners.add(this);
	        fontChange();
	    }
		public FontSlider(int min, int max)
	    {
	        super(min, max);
	        fontChangeListeners.add(this);
	        fontChange();
	    }

        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }

        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    	
    }

    /**
     * Check box menu item that uses uiFont, with the same list handling as FontMenuItem.
     */
    public static class FontCheckBoxMenuItem extends JCheckBoxMenuItem implements FontChangeListener 
    {
    	 public FontCheckBoxMenuItem()
	    {
	        fontChangeListeners.add(this);
	        fontChange();
	    }
	    
	    public FontCheckBoxMenuItem(String text)
	    {
	        super(text);
	        fontChangeListeners.add(this);
	        fontChange();
	    }
	    
	    @Override
	    public void fontChange()
	    {   
	        if(fontSizes.scale == 0.0) return;
	        setFont(fontSizes.uiFont);
	    }
	    
	    @Override
	    public void removeNotify()
	    {
	        super.removeNotify();
	        fontChangeListeners.remove(this);
	    }
	
	    @Override
	    public void addNotify()
	    {
	        super.addNotify();
	        if(!fontChangeListeners.contains(this)) fontChangeListeners.add(this);
	        fontChange();
	    }
    }

    /**
     * Radio button menu item that uses uiFont.
     */
    public static class FontRadioButtonMenuItem extends JRadioButtonMenuItem implements FontChangeListener {
	public FontRadioButtonMenuItem()
	{
		fontChangeListeners.add(this);
		fontChange();
	}

	public FontRadioButtonMenuItem(String text)
	{
		super(text);
		fontChangeListeners.add(this);
		fontChange();
	}

	@Override
	public void fontChange()
	{
		if(fontSizes.scale == 0.0) return;
		setFont(fontSizes.uiFont);
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		fontChangeListeners.remove(this);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		if(!fontChangeListeners.contains(this))
			fontChangeListeners.add(this);
		fontChange();
	}
    }
    
    /**
     * File chooser whose constructors only register it. Fonts are applied when it becomes
     * displayable and on each later scale change.
     */
    public static class FontFileChooser extends JFileChooser implements FontChangeListener 
    {
        public FontFileChooser()
        {
            fontChangeListeners.add(this);
        }
        
        public FontFileChooser(String text)
        {
            super(text);
            fontChangeListeners.add(this);
        }
        
        /**
         * Walks the component tree depth first, so each container's children get fonts before the
         * container itself. Every JTextField gets textFont, and all other components, containers
         * included, get uiFont.
         */
        private void setFileChooserFont(Component[] comp)
        {
          for(int x = 0; x < comp.length; x++) {
            if(comp[x] instanceof Container) setFileChooserFont(((Container)comp[x]).getComponents());
            // Any exception from one component is swallowed so the walk still reaches the
            // remaining components.
            try {
                if (comp[x] instanceof JTextField)
                    comp[x].setFont(fontSizes.textFont); 
                else
                    comp[x].setFont(fontSizes.uiFont);
            } catch(Exception e) {}
          }
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
            // The chooser's own font alone does not reach its child components, so the tree is
            // walked explicitly.
            setFileChooserFont(getComponents());
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
                fontChangeListeners.add(this);
            // Like FontButton, it reapplies fonts every time it is shown, so a scale change made
            // while the dialog was closed is picked up on the next open.
            fontChange();
        }
    } 

    /**
     * Tab pane whose tab titles use uiFont. Fonts are applied on addNotify rather than in the
     * constructor.
     */
    public static class FontTabbedPane extends JTabbedPane implements FontChangeListener 
    {
        public FontTabbedPane()
        {
            fontChangeListeners.add(this);
        }
        
        /**
         * Sets only the tab pane's own font, and the components placed inside the tabs are left as
         * they are.
         */
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
                fontChangeListeners.add(this);
            // Reapplies on every display, so a scale change made while hidden is not missed.
            fontChange();
        }
    }
    
    /**
     * Combo box that uses uiFont, with fonts applied when it becomes displayable and on later
     * scale changes.
     */
    public static class FontComboBox<T> extends JComboBox<T> implements FontChangeListener 
    {
        public FontComboBox()
        {
            fontChangeListeners.add(this);
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * List that uses uiFont for its cells, with fonts applied on display and on each scale change.
     */
    public static class FontList<T> extends JList<T> implements FontChangeListener 
    {
        public FontList()
        {
            fontChangeListeners.add(this);
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            fontChange();
        }
    }
    
    /**
     * Panel that uses uiFont, retitles a TitledBorder and can scale its preferred size from
     * unscaled design dimensions.
     */
    public static class FontPanel extends JPanel implements FontChangeListener
    {
        /**
         * Design width in unscaled pixels. 0 means keep the panel's current width.
         */
        private int scaleWidth = 0;
        private int scaleHeight = 0;
        
        public FontPanel()
        {
            fontChangeListeners.add(this);
        }
        
        /**
         * Takes effect only at the next fontChange, which runs on addNotify or setFontScale.
         */
        public void setScaleWidth(int w)
        {
            scaleWidth = w;
        }
        
        public void setScaleHeight(int h)
        {
            scaleHeight = h;
        }
        
        @Override
        public void fontChange()
        {   
            if(fontSizes.scale == 0.0) return;
            setFont(fontSizes.uiFont);
            
            // A TitledBorder draws its own title font, so the panel's setFont alone would leave
            // the title unscaled.
            if(getBorder() instanceof TitledBorder)
                ((TitledBorder)getBorder()).setTitleFont(fontSizes.uiFont);

            // Starts from the current size, so an unset dimension keeps it. For example,
            // scaleWidth 200 at scale 1.5 gives 200*1.5+0.5=300.5, so 300. With scaleHeight 0 the
            // height stays getSize().height, which is 0 before the panel has first been laid out.
            Dimension d = new Dimension(getSize());
            if (scaleWidth > 0) d.width = (int)(scaleWidth*fontSizes.scale+0.5);
            if (scaleHeight > 0) d.height = (int)(scaleHeight*fontSizes.scale+0.5);
            if (scaleWidth > 0 || scaleHeight > 0) setPreferredSize(d);
        }
        
        @Override
        public void removeNotify()
        {
            super.removeNotify();
            fontChangeListeners.remove(this);
        }

        @Override
        public void addNotify()
        {
            super.addNotify();
            if(!fontChangeListeners.contains(this)) 
            	fontChangeListeners.add(this);
            // Running fontChange here sizes the panel from the current scale each time it is
            // shown.
            fontChange();
        }
    }
}
