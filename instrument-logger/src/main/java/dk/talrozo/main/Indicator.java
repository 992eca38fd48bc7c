/*
 * Swing panel that draws a lamp-style indicator, either round or as a rounded rectangle. Each
 * change of size, colour or on state renders a fresh off-screen image through drawImage.
 * paintComponent then only copies that image, so painting does no drawing work of its own.
 */
package dk.talrozo.main;

import dk.talrozo.color.ColorUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Indicator extends JPanel
{
    private BufferedImage image;
    private Color color;
    private boolean on = true;
    private int graphicHeight = 15;
    private int graphicWidth = 15;
    private boolean useRound = false;
    private double minColor = 0.05;
    /**
     * Field initializers run after the JPanel constructor, so a background set during superclass
     * construction is not kept here. While the value is null, drawImage uses SystemColor.control.
     */
    private Color bgColor = null;
    //--------------------------------------------------------------------------
    public Indicator()
    {
	setColor(Color.red);
	setIndicatorSize(30, 30);
    }
    //--------------------------------------------------------------------------
    @Override
    public void setBackground(Color color)
    {
	super.setBackground(color);
	// The image is redrawn with the new background once it exists; during superclass construction
	// only the colour is recorded.
	bgColor = color;
	if (image != null) drawImage();
    }
    //--------------------------------------------------------------------------
    public Indicator(boolean round)
    {
	useRound = round;
	setColor(Color.red);
	setIndicatorSize(30, 30);
    }
    //--------------------------------------------------------------------------
    public void setIndicatorSize(int w, int h)
    {
	graphicHeight = h;
	graphicWidth = w;
	// The same size is used for minimum, maximum and preferred, so layouts cannot stretch the
	// panel past the image it draws.
	Dimension d = new Dimension(w, h);
	setMinimumSize(d);
	setMaximumSize(d);
	setPreferredSize(d);
	setSize(d);
	
	drawImage();
    }
    //--------------------------------------------------------------------------    
    public void setOn(boolean on)
    {
	// Setting the current state again causes no redraw.
	if (this.on != on)
	{
	    this.on = on;
	    drawImage();
	}
    }
    //--------------------------------------------------------------------------    
    public boolean isOn()
    {
	return on;
    }
    //--------------------------------------------------------------------------    
    public void setColor(Color color)
    {
	// The null check covers the first call from the constructor, before any colour is set.
	if ((this.color == null) || (!this.color.equals(color)))
	{
	    this.color = color;
	    drawImage();
	}
    }
    //--------------------------------------------------------------------------    
    public Color getColor()
    {
	return color;
    }
    //--------------------------------------------------------------------------
    private void draw(Graphics g, int margin, Color color)
    {
	g.setColor(color);
	if (useRound)
	    g.fillOval(margin, margin, graphicWidth-margin*2, graphicHeight-margin*2);
	else
	    g.fillRoundRect(margin, margin, graphicWidth-margin*2, graphicHeight-margin*2, graphicWidth/4, graphicHeight/4);
    }
    //--------------------------------------------------------------------------
    private void drawImage()
    {
	
	// This image type has no alpha channel, so the whole image is filled with the background
	// first.
	image = new BufferedImage(graphicWidth, graphicHeight, BufferedImage.TYPE_3BYTE_BGR);
	Graphics g = image.getGraphics();

	if (bgColor == null) bgColor = SystemColor.control;
	g.setColor(bgColor);
	g.fillRect(0, 0, graphicWidth, graphicHeight);

	// The outer shape at margin 0 always shows a faint tint, blended with minColor, so the lamp
	// stays visible when it is off.
	draw(g, 0, ColorUtil.blend(bgColor, color, minColor));
	if (on)
	{
	    // When on, smaller concentric shapes are drawn over each other, each blended more strongly
	    // toward the colour. For a 30 by 30 indicator, margin 6 gives an 18 by 18 shape at (6,6)
	    // in the full colour.
	    draw(g, 2, ColorUtil.blend(bgColor, color, 0.05));
	    draw(g, 3, ColorUtil.blend(bgColor, color, 0.08));
	    draw(g, 4, ColorUtil.blend(bgColor, color, 0.20));
	    draw(g, 5, ColorUtil.blend(bgColor, color, 0.40));
	    draw(g, 6, color);
	}
	g.dispose();
	// invalidate and repaint let Swing lay out and paint the panel again with the new image.
	invalidate();
	repaint();
	    
    }
    //--------------------------------------------------------------------------
    @Override
    protected void paintComponent(Graphics g) 
    {
        super.paintComponent(g);
        g.drawImage(image, 0, 0, null);
    }
    //--------------------------------------------------------------------------        
    
}
