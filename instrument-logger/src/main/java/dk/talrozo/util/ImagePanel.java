/*
 * Swing panel that shows one image centred at its natural size. It fixes the current, preferred,
 * minimum and maximum sizes to the image's dimensions so layouts neither stretch nor shrink it,
 * and paints white when there is no image.
 */
package dk.talrozo.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

public class ImagePanel extends JPanel {
	private Image image = null;

	public ImagePanel() {
	}
	
	public ImagePanel(Image i) {
		setImage(i);
	}
	
	public void setImage(Image i) {
		image = i;
		if (i == null) { super.repaint(); return; }
		Dimension d = new Dimension(i.getWidth(this), i.getHeight(this));
		this.setSize(d);
		this.setPreferredSize(d);
		this.setMinimumSize(d);
		this.setMaximumSize(d);
		super.repaint();
	}
	
	public Image getImage() {
		return image;
	}
	
	@Override
	public void paint(Graphics g) {
		super.paintComponent(g);
		if (image == null) {
			g.setColor(Color.white);
			g.fillRect(0, 0, getWidth(), getHeight());
		} else {
			int iw = image.getWidth(this);
			int ih = image.getHeight(this);
			int dx = getWidth() - iw;
			int dy = getHeight() - ih;
			// dx/2 and dy/2 are half the spare space, which centres the image; in a smaller panel
			// they are negative and the edges are cut off. Example: a 100-pixel-wide image in a
			// 200-pixel panel is drawn from 50 to 150.
			g.drawImage(image, dx/2, dy/2, iw+dx/2, ih+dy/2, 0, 0, iw, ih, this);
		}
	}
}
