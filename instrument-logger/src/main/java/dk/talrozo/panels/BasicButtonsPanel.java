/*
 * Builds a grid of buttons, each either sending a named function ("F:" action command) or a
 * numeric value ("V:" with the formatted number) to this panel's actionPerformed. displayLayout
 * chooses rows and columns from the panel size and the longest button text, then adds the buttons
 * to a GridBagLayout in row-major order. It sets requestDisplayUpdate, and the next update sizes
 * the font down until the measured grid, plus the optional name label, fits the panel.
 */
package dk.talrozo.panels;

import dk.talrozo.util.StringUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public abstract class BasicButtonsPanel extends BasicPanel implements ActionListener  {
	/**
	 * Wraps one JButton and caches its measured size in ts until the font or button changes; a
	 * non-null func takes priority over title and value.
	 */
	protected class Button implements Comparable<Button> {
		private JButton button;
		private double value=0.0;
		private String func=null;
		private String title=null;
		private TextSize ts=null;
		private boolean sizeValid=false;
		private String unit=null;
		private String toolTip=null;
		private boolean enable=true;
		
		public Button(double value,String unit) {
			this.value=value;
			this.func=null;
			setUnit(unit);
			generateButton();
		}
		
		public Button(String title,double value) {
			this.title=title;
			this.value=value;
			this.func=null;
			// The unit field is still null here, so setUnit makes it empty.
			setUnit(unit);
			generateButton();
		}

		public Button(String title,String func) {
			this.title=title;
			this.func=func;
			generateButton();
		}

		public Button(String title,String func,boolean enable) {
			this.enable=enable;			
			this.title=title;
			this.func=func;
			generateButton();
		}

		public Button(String title,String func,String toolTip,boolean enable) {
			this.enable=enable;			
			this.toolTip=toolTip;			
			this.title=title;
			this.func=func;
			generateButton();
		}

		public String getTitle() {
			if(title!=null) return title;
			return StringUtil.formatDoubleEE(value, true)+unit;
		}
		
		public void setEnabled(boolean enable) {
			this.enable=enable;
			if(button!=null) button.setEnabled(enable);
		}
		
		public void setUnit(String unit) {
			// Null becomes "", underscores become spaces and hyphens are dropped; for example
			// "m_V" gives "m V".
			this.unit=unit==null?"":unit.replace("_", " ").replace("-", "");
		}

		public double getValue() {
			return value;
		}

		public JButton getButton() {
			return button;
		}

		void calcTextSize() {
			ts=getButtonSize(button);
			sizeValid=true;
		}

		public double getWidth() {
			if(!sizeValid) calcTextSize();
			return ts.w;
		}

		public double getHeight() {
			if(!sizeValid) calcTextSize();
			return ts.h;
		}

		public TextSize getTextSize() {
			if(!sizeValid) calcTextSize();
			return ts;
		}

		public void setForeground(Color color) {
			if(color!=null) button.setForeground(color);
		}
		
		public void changeUnit(String unit) {
			// Only unnamed value buttons show a unit; the new unit is used as given, without the
			// setUnit normalisation.
			if(func==null && title==null) {
				this.unit=unit;
				button.setText(StringUtil.formatDoubleEE(value, true)+unit);
			}
		}
		
		public void generateButton() {
			// A new JButton replaces any earlier one, so the caller must add it to the panel
			// again.
			sizeValid=false;
			if(func!=null) {
				button=new JButton(title);
				button.setActionCommand("F:"+func);
			} else if(title!=null) {
				button=new JButton(title);
				button.setActionCommand("V:"+StringUtil.formatDoubleEE(value, false));
			} else {
				button=new JButton(StringUtil.formatDoubleEE(value, true)+unit);
				button.setActionCommand("V:"+StringUtil.formatDoubleEE(value, false));
			}
			button.addActionListener(BasicButtonsPanel.this);
			button.setToolTipText(toolTip);
			button.setInheritsPopupMenu(true);	
			button.setMargin(new Insets(2,2,2,2));
			button.setEnabled(enable);
		}
		
		public String generateParam() {
			if(func!=null) return func;
			return StringUtil.formatDoubleEE(value, false);						
		}

		public void setFont(Font font) {
			// The cached size is invalidated only when the font instance actually changes.
			if(font!=button.getFont()) {
				button.setFont(font);
				sizeValid=false;
			}
		}

		@Override
		public int compareTo(Button o) {
			// Function buttons sort ahead of value buttons and count as equal to each other; value
			// buttons sort by ascending value.
			if(func!=null && o.func!=null) return 0;
			if(func!=null) return -1;
			if(o.func!=null) return 1;
			if(value>o.value) return 1;
			if(value<o.value) return -1;
			return 0;
		}
	}
	
	private static int MIN_BUTTON_WIDTH=35;
	private static int MIN_BUTTON_HEIGHT=25;

	protected JLabel nameLabel=null;
	protected List<Button> buttons=new ArrayList<Button>();
	private int columns=1;
	private int rows=1;
	
	protected BasicButtonsPanel() {
		nameLabel = new JLabel("--empty--");
			nameLabel.setInheritsPopupMenu(true);
			nameLabel.setBorder(null);
			nameLabel.setAlignmentX(0.0f);
			nameLabel.setAlignmentY(0.0f);
			nameLabel.setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	protected String getFontGroup() {
		// The key combines the grid shape and the doubling flags, for example "Buttons2:3dw".
		return "Buttons"+rows+":"+columns+(doubleWidth?"dw":"")+(doubleHeight?"dh":"");
	}
	
	@Override
	public void update() {
		// This runs once after displayLayout sets the flag. Clearing it at the end stops later
		// updates from measuring again.
		if(requestDisplayUpdate) {
			boolean fontAdjust=false;
			for(Button b:buttons) b.setFont(fontLarge);
			nameLabel.setFont(fontLarge);

			TextSize ts;
			// This height share per row, counting the name row, is the target passed to each font
			// reduction.
			int estimatedFontHeight=getHeight()/(rows+(this.includeName?1:0));
			int w;
			int h;
			do {
				w=calcWidth();
				h=calcHeight();
				if(includeName) {
					ts=getTextSize(fontLarge,nameLabel.getText());
					w=(int)maxx(w,ts.w+8);
					h+=ts.h+4;
				}
				// On each pass the font is reduced and applied to every button and the label, and
				// the loop stops when the grid fits or the font cannot shrink further.
				if(w>getWidth() || h>getHeight()) {				
					reduceFontSize(estimatedFontHeight);
					for(Button b:buttons) b.setFont(fontLarge);
					nameLabel.setFont(fontLarge);
					fontAdjust=true;
				}
			} while((w>getWidth() || h>getHeight()) && canReduceFontSize());
			if(fontAdjust) sizeFontAll();
			requestDisplayUpdate=false;
			revalidate();
			repaint();
		}
	}
	
	public void changeUnit(String unit) {
		for(Button button:buttons) {
			button.changeUnit(unit);
		}
	}
	
	private int calcWidthColumn(int c) {
		double w=0;
		// A column with no button still reserves the minimum width; otherwise the widest button at
		// indices c, c+columns, … sets the column width.
		if(c>=buttons.size()) return MIN_BUTTON_WIDTH;
		for(;c<buttons.size();c+=columns) {
			w=maxx(w,buttons.get(c).getWidth());
		}
		return (int)w;
	}
	
	private int calcHeightRow(int r) {
		double h=0;
		// A row with no button still reserves the minimum height; otherwise the tallest button
		// at indices r*columns to r*columns+columns-1 is used.
		int i=r*columns;
		if(i>=buttons.size()) return MIN_BUTTON_HEIGHT;
		for(;i<buttons.size() && i<(r+1)*columns;i++) {
			h=maxx(h,buttons.get(i).getHeight());
		}
		return (int)h;
	}
	
	private int calcWidth() {
		int w=0;
		for(int c=0;c<columns;c++) w+=calcWidthColumn(c);		
		return w+8;
	}

	private int calcHeight() {
		int h=0;
		for(int r=0;r<rows;r++) h+=calcHeightRow(r);		
		return h+2;
	}
	
	@Override
	public void updateColor() {
		if(foregroundColor!=null) {
			for(Button b:buttons) b.setForeground(foregroundColor);
			nameLabel.setForeground(foregroundColor);
		}
	}

	@Override
	protected void displayLayout(boolean includeName) {
		removeAll();

		int n=buttons.size();
	int mw=0;
	for(Button b:buttons) {
		JButton jb=b.getButton();
		if(jb!=null) mw=Math.max(mw, jb.getText().length());
	}
	// This estimates the column width as 4 px per character of the longest text plus the minimum
	// button width.
	mw=mw*4+MIN_BUTTON_WIDTH;
	
		int c=(Math.max(getWidth(),150)-8)/mw;
		int r=(Math.max(getHeight(),100)-4)/MIN_BUTTON_HEIGHT;
		if(includeName) r--;
		if(r<=0) r=1;
		if(c<=0) c=1;
		boolean cadj=false;
		// The grid shrinks until it holds no more cells than there are buttons, trimming columns
		// while columns exceed 1.2 × rows and rows otherwise. The last step is undone if it
		// dropped below n. Example: 300×200 px, a name label and 6 buttons of 5 characters: mw=55,
		// c=5, r=6, which ends at r=2, c=3.
		while(r*c>n) {
			cadj=c>r*1.2;
			if(cadj) c--; else r--;
		}
		if(c*r<n) {
			if(cadj) c++;
			else r++;
		}
		if(r<=0) r=1;
		if(c<=0) c=1;

		rows=r;
		columns=c;
		
		setLayout(new GridBagLayout());
		GridBagConstraints cc = new GridBagConstraints();

		int y0=0;
		if(includeName) {
			cc.gridy=y0++;
			// The wide gridwidth makes the name label span every button column.
			cc.gridwidth = 100;
			cc.fill=GridBagConstraints.HORIZONTAL;
			cc.anchor=GridBagConstraints.NORTH;
			cc.weightx=1.0;
			cc.weighty=1.0;
			add(nameLabel,cc);
		}

		if(r<0 || c<0) return;
		n=0;
		// Buttons fill the grid row by row, and any cells after the last button stay empty.
		for(r=0;r<rows;r++) {
			for(c=0;c<columns;c++) {
				if(n<buttons.size()) {
					cc=new GridBagConstraints();
					cc.gridx=c;
					cc.gridy=r+y0;
					cc.weightx=2.0;
					cc.weighty=3.0;
					cc.fill=GridBagConstraints.BOTH;
					cc.insets=new Insets(1,1,1,1);
					add(buttons.get(n).getButton(),cc);
					n++;
				}
			}
		}
		// The font is resized and the display update requested so that the next update fits the
		// new grid.
		forceFontResize();
		requestDisplayUpdate=true;
	}
	
	@Override
	public boolean needData() {
		return false;
	}
}
