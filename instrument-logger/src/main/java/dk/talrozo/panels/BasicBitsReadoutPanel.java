/*
 * Shows each bit of a numeric value as an oval lamp with its name above it, laid out in rows, and
 * adds the decimal and hex value when there is room. The "bits" and "lsb" parameters set the bit
 * count and bit order of the inner BitsPanel, and generateParams writes them back in the same
 * form. BitsPanel draws everything into an off-screen image. Any change of value, bit count or
 * order redraws that image through makeGraphic and then repaints. paintComponent only copies the
 * image, and rebuilds it first when the component size has changed. displayLayout places the
 * optional name label above the bits, and sizeBitsPanel gives the bits whatever height the label
 * leaves.
 */
package dk.talrozo.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public abstract class BasicBitsReadoutPanel extends BasicPanel {
	protected BitsPanel bp = new BitsPanel();
	protected JLabel nameLabel=null;

	protected BasicBitsReadoutPanel() {
		nameLabel = new JLabel("");

			nameLabel.setInheritsPopupMenu(true);
			nameLabel.setBorder(null);
			nameLabel.setAlignmentX(0.0f);
			nameLabel.setAlignmentY(0.0f);
			nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
	}
	@Override
	public ParamsSet getParamsSet() {
		ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[]{"bits","lsb"});
		return ps;
	}
	
	@Override
	public void setParams(ParamsSet paramsSet) {
		super.setParams(paramsSet);
		// Only the presence of "lsb" matters, and it can only switch LSB-first on, never off; only
		// the first "bits" value is used.
		if(paramsSet.isPresent("lsb")) bp.setLsbFirst(true);
		int[] bits=paramsSet.getInts("bits");
		if(bits!=null) bp.setBits(bits[0]);
	}

	protected class BitsPanel extends JPanel {
		private BufferedImage image=null;
		private final int MinBitWidth=18;

		private int bits=4;
		private long value=0;
		/**
		 * The default names match the default of 4 bits; setBits rebuilds them as index strings.
		 */
		private String[] bitNames={"0","1","2","3"};
		private int fontYAdjust=0;

		private final Color backgroundColor=new Color(240,248,152);
		private final Color onColor=new Color(28,255,0);
		private final Color offColor=new Color(200,150,0);
		private final Color textColor=new Color(0,0,0);
		private final Color textOffColor=new Color(160,160,160);

		private Font font=null;

		private int bitWidth=0;
		private int bitHeight=0;
		/**
		 * Zero means the widest name must be measured again; it is cleared whenever the names or
		 * the font change and refilled lazily in makeGraphic.
		 */
		private int maxNameWidth=0;
		private boolean lsbFirst=false;
		
		BitsPanel() {
			super();
			resizeGraphic(10, 10);
		}

		public int getBits() {
			return bits;
		}

		public void resetBitNames() {
			setBits(bits);
		}
		
		public void setBits(int bits) {
			this.bits = bits;
			bitNames=new String[bits];
			for(int i=0;i<bits;i++) bitNames[i]=Integer.toString(i);
			maxNameWidth=0;
			update();
		}

		/**
		 * This does not redraw, so the new name shows at the next update or value change.
		 */
		public void setBitName(int bit,String name) {
			bitNames[bit]=name;
			maxNameWidth=0;
		}

		public boolean getLsbFirst() {
			return lsbFirst;
		}

		public void setLsbFirst(boolean lsbFirst) {
			this.lsbFirst = lsbFirst;
			update();
		}

		public void reset() {
			update();
		}

		public void update() {
			updateValue(value);
		}
		
		public void updateValue(long v) {
			value=v;
			makeGraphic();
			repaint();
		}

		private void calcMaxNameWidth(Graphics2D g) {
			maxNameWidth=0;
			for(int i=0;i<bits;i++) {
				Rectangle2D sz = font.getStringBounds(bitNames[i], g.getFontRenderContext());
				maxNameWidth = Math.max(maxNameWidth, (int) sz.getWidth());
			}
		}

		private void resizeGraphic(int w, int h) {
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

			// The font scales with the smaller of height and half width, converted from points to
			// screen pixels. Example: h=100, w=400 at 96 dpi gives min(100,200)/10*96/72 ≈ 13.3.
			float fs=(float)(Math.min(h,w/2.0f)/10.0f*
					Toolkit.getDefaultToolkit().getScreenResolution()/72.0);
			fontYAdjust=(int)(-fs/3.0f);
			font = getFont().deriveFont(fs);
			maxNameWidth=0;
			makeGraphic();
		}

		private void paintBit(final int bit,final Graphics2D g,final int x0,final int y0) {
			// A set bit gets black text and a green fill; a clear bit gets grey text and a fill in
			// the background colour. The outer ring is always drawn and the inner fill is inset by
			// 2 px.
			boolean state=(value&(1L<<bit))!=0; 

			g.setColor(state?textColor:textOffColor);  
			Rectangle2D sz = font.getStringBounds(bitNames[bit], g.getFontRenderContext());
			g.drawString(bitNames[bit],(int)(x0-sz.getWidth()/2.0),y0-bitHeight/2-3);

			g.setColor(offColor);
			g.fillOval(x0-bitWidth/2, y0-bitHeight/2, bitWidth, bitHeight);
			g.setColor(state?onColor:backgroundColor);
			g.fillOval(x0-bitWidth/2+2, y0-bitHeight/2+2, bitWidth-4, bitHeight-4);
		}
		
		private void makeGraphic() {
			int w = image.getWidth();
			int h = image.getHeight();

			Graphics2D g = image.createGraphics();
			if(maxNameWidth==0) calcMaxNameWidth(g);
			
			g.setBackground(backgroundColor);
			g.clearRect(0, 0, w, h);

			g.setFont(font);

			// Cells are at least MinBitWidth wide, or as wide as the widest name. This sets how
			// many bits could fit on one row before the count is rounded down to a step.
			int bitsLine = w / Math.max(MinBitWidth, maxNameWidth);
			int lines = 1;
			int[] bitsLineSteps={ 4,8,12,16,20,24,32, 99 };

			int n=0; 
			while(n<bitsLineSteps.length && bitsLine>=bitsLineSteps[n]) n++;
			if(n>0) n--;
			// When the panel is taller than 100 px, small counts wrap into several rows instead of
			// one long row. For example, 8 bits become 2 rows of 4.
			if(bits<=8 && bitsLineSteps[n]>=4 && h>100) bitsLine=4; else
				if(bits<=16 && bitsLineSteps[n]>=8 && h>100) bitsLine=8; else
					bitsLine = bitsLineSteps[n];

			lines = (bits + bitsLine - 1) / bitsLine;

			// Oval width is limited both by the horizontal cell and by 80% of the height shared
			// among the rows. It is never below 10 px, and the oval height is 4/5 of the width.
			bitWidth = Math.min(w / (bitsLine + 1) - 2,(h * 8 / 10 - 10) / lines);
			if(bitWidth<10) bitWidth=10;
			bitHeight = bitWidth*4 / 5;

			int lineHeight = h/10 + bitHeight+6;

			if (lsbFirst) {
				int pos = 0;
				int line = 0;
				for(int i=0;i<bits;i++) {
					// Each bit is centred in one of bitsLine equal-width cells, and rows fill top
					// down from bit 0.
					this.paintBit(i, g, (pos*2 + 1) * w / (2*bitsLine), lineHeight * (line+1) - bitHeight / 2);
					if (++pos >= bitsLine) {
						pos = 0;
						line++;
					}
				}
			} else {
				int pos = bitsLine-1;
				// In MSB-first order, bit 0 takes the rightmost cell of the last row and higher
				// bits move left and then up. With 12 bits and 8 per row, bits 0-7 fill row 1 and
				// bits 8-11 fill the right half of row 0.
				int line = (bits-1)/bitsLine;
				for(int i=0;i<bits;i++) {
					this.paintBit(i, g, (pos*2 + 1) * w / (2*bitsLine), lineHeight * (line+1) - bitHeight / 2);
					if (--pos<0) {
						pos = bitsLine-1;
						line--;
					}
				}
			}

			// The numeric readout is drawn only when the rows leave space below them within 90% of
			// the height.
			if(lines*lineHeight<h*9/10-2) {
				g.setColor(textColor);
				String s="0x"+Long.toString(value,16);
				Rectangle2D sz = font.getStringBounds(s, g.getFontRenderContext());
				g.drawString(s, (int)(w-sz.getWidth()-2), h-2);
				g.drawString(Long.toString(value), 2, h-2);
			}
			g.dispose();
		}

		protected void drawTextcy(Graphics2D g,int xLeft, int yCenter, String text) {
			Rectangle2D sz = font.getStringBounds(text, g.getFontRenderContext());
			g.drawString(text,xLeft, (int)(yCenter+sz.getHeight()/2.0)+fontYAdjust);
		}

		protected void drawTextcx(Graphics2D g,int xCenter, int yBottom, String text) {
			Rectangle2D sz = font.getStringBounds(text, g.getFontRenderContext());
			g.drawString(text,(int)(xCenter-sz.getWidth()/2.0), yBottom);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int w = this.getWidth();
			int h = this.getHeight();
			// The image is rebuilt at the new size, along with the font and layout, only when the
			// component size differs from the image size.
			if(w!=image.getWidth() || h!=image.getHeight()) resizeGraphic(w,h);
			g.drawImage(image, 0, 0, null);
		}
	}

	@Override
	protected String getFontGroup() {
		return "Bits";
	}

	@Override
	public void reset() {
		bp.reset();		
	}

	@Override
	protected boolean supportReset() {
		return true;
	}

	@Override
	public void updateColor() {
		// Only the name label takes the panel colours; BitsPanel keeps its own fixed colours.
		if(foregroundColor!=null) nameLabel.setForeground(foregroundColor);
		if(backgroundColor!=null) nameLabel.setBackground(backgroundColor);
	}

	@Override
	public boolean needData() {
		return true;
	}
	
	@Override
	protected void displayLayout(boolean includeName) {
		removeAll();
		if(includeName) {
			setLayout(new GridBagLayout());
			GridBagConstraints c;
			c = new GridBagConstraints();
			c.gridy=0;
			c.fill=GridBagConstraints.HORIZONTAL;
			add(nameLabel, c);

			c = new GridBagConstraints();
			c.gridy=1;
			c.anchor=GridBagConstraints.SOUTH;
			add(bp, c);
		} else {			
			setLayout(new BorderLayout());
			add(bp);
		}
		// The panel is validated before sizing so that getWidth and getHeight reflect the new
		// layout.
		validate();
		sizeBitsPanel();
	}
	
	protected void sizeBitsPanel() {
		Dimension dim=new Dimension(getWidth()-8, getHeight()-10);
		if(this.includeName) {
			BasicPanel.TextSize ts=new BasicPanel.TextSize(0,0);
			boolean fontAdjust=false;
			// The name font is reduced until the name fits the panel width and a sixth of the
			// height, or until it can shrink no further. The label height is then subtracted from
			// the space given to the bits.
			do {
				ts=getTextSize(fontLarge,nameLabel.getText());
				ts.w+=8;
				if(ts.w>getWidth() || ts.h>getHeight()/6) {
					reduceFontSize(getHeight()/6);
					fontAdjust=true;				
				}
			} while((ts.w>getWidth() || ts.h>getHeight()/6) && canReduceFontSize());
			if(fontAdjust) sizeFontAll();

			dim.height-=ts.h;
			nameLabel.setFont(fontLarge);
		}

		// Setting the minimum, preferred, maximum and current size together makes the layout
		// managers keep BitsPanel at exactly this size.
		bp.setMinimumSize(dim);
		bp.setPreferredSize(dim);
		bp.setMaximumSize(dim);
		bp.setSize(dim);
	}

	@Override
	public String generateParams() {
		StringBuilder sb=new StringBuilder();
		sb.append("bits:");
		sb.append(bp.getBits());
		sb.append(" ");
		if(bp.lsbFirst) sb.append("lsb ");
		return sb.toString();
	}

	}
