/*
 * An abstract Swing panel base for display panels that live in a grid: it reads option tokens
 * through ParamsSet, derives three font sizes from one base size, builds a right-click popup menu,
 * and offers helpers for units, channel lists, grouped menus and the clipboard. setParams applies
 * parsed options and colours, then calls updateColor and displayLayout, and generateParams and
 * generateParamsColor write the same tokens back. Each time the popup opens it is emptied, a fresh
 * "General settings" submenu is made, and popupMenuAdjust fills it; addBasicPopupMenu relies on
 * that submenu. Font size starts at MAXIMUM_FONT_SIZE through forceFontResize and is lowered step
 * by step with reduceFontSize; sizeFontAll copies the result to panels of the same font group.
 */
package dk.talrozo.panels;

import dk.talrozo.color.ColorUtil;
import dk.talrozo.main.DeviceInterface;
import dk.talrozo.main.FontAdjust.FontCheckBoxMenuItem;
import dk.talrozo.main.FontAdjust.FontMenu;
import dk.talrozo.main.FontAdjust.FontMenuItem;
import dk.talrozo.main.FontAdjust.FontRadioButtonMenuItem;
import dk.talrozo.main.InterfaceThreads;
import dk.talrozo.main.PopupGridPanel;
import dk.talrozo.main.PopupTestInterface;
import dk.talrozo.script.Script;
import dk.talrozo.util.CharacterEscapes;
import dk.talrozo.util.MySwingUtil;
import dk.talrozo.util.StringUtil;
import dk.talrozo.vars.Var;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Subclasses supply the font group, name, layout, update, reset, popup contents, colour handling
 * and script command; the shared state below is read and written by both sides.
 */
public abstract class BasicPanel extends JPanel {

	protected final int WIDTH_CORRECTION = 8;

	/**
	 * Starting size for forceFontResize; fitting only ever shrinks from here.
	 */
	private final int MAXIMUM_FONT_SIZE = 200;
	/**
	 * Returned by combineNames when neither name is given.
	 */
	protected final String EmptyChannelText = "--empty--";

	/**
	 * Starts at 0 so the constructor's first sizeFont call never takes the same-size early return.
	 */
	private int fontSize = 0;



	/**
	 * Derived together in sizeFont at 100%, 70% and 50% of fontSize; null until the first sizeFont
	 * call.
	 */
	protected Font fontLarge = null;
	protected Font fontMedium = null;
	protected Font fontSmall = null;

	/**
	 * Emptied and rebuilt each time it becomes visible, so items read the current field values
	 * when built.
	 */
	protected JPopupMenu popupMenu = null;
	protected JMenu popupSubMenu = null;

	/**
	 * Raised whenever fonts or parameters change.
	 */
	protected boolean requestDisplayUpdate = true;
	/**
	 * Set by the "dw"/"dh" tokens or the menu; any change is followed by a grid resize and
	 * relayout.
	 */
	public boolean doubleWidth = false;
	public boolean doubleHeight = false;

	/**
	 * Null means no chosen colour; generateParamsColor writes nothing for a null colour.
	 */
	protected Color foregroundColor = null;
	protected Color backgroundColor = null;

	/**
	 * When set, this panel neither sends nor receives shared sizes in sizeFontAll.
	 */
	protected boolean ownFontSize = false;

	/**
	 * Inverse of the "nn" token.
	 */
	protected boolean includeName = true;
	/**
	 * Set when the component is hidden; nothing in this class clears it again.
	 */
	protected boolean panelClosed = false;

	protected Script script = null;


	/**
	 * Collects option tokens of the form "tag" or "tag:value[:value...]", keeping only those whose
	 * tag is in the accepted list, plus channel and colour lists filled by the caller.
	 */
	public static class ParamsSet {

		/**
		 * Accepted tags, compared ignoring case.
		 */
		private List<String> valid = new ArrayList<String>();

		protected List<String> params = new ArrayList<String>();
		protected List<String> channels = new ArrayList<String>();
		protected List<Color> colors = new ArrayList<Color>();

		protected int nChannels = 0;

		public ParamsSet(String[]  valid) {
			for (String s : valid) { this.valid.add(s); }
		}

		public void addParams(String... valid) {
			for (String s : valid) { this.valid.add(s); }
		}

		public int getNChannels() { return nChannels; }

		public void addChannel(String channel) { channels.add(channel); }

		public void addColor(Color color) { colors.add(color); }

		/**
		 * Only the part before the first colon is checked, but the whole token is stored: with
		 * "time" accepted, "time:5m" is kept as "time:5m". A colon at position 0 is not split off,
		 * so ":x" is checked as a whole. Returns false for unknown tags so the caller can handle
		 * them another way.
		 */
		public boolean add(String p) {
			String fullp = p;
			int i = p.indexOf(':');
			if(i>0) p=p.substring(0,  i);

			for(String s : valid) {
				if(s.equalsIgnoreCase(p)) { params.add(fullp); return true; }
			}
			return false;
		}

		/**
		 * Matches whole tokens only, so "dw:1" does not count as "dw".
		 */
		protected boolean isPresent(String name) {
			for(String item : params) {
				if(item.equalsIgnoreCase(name)) return true;
			}
			return false;
		}

		/**
		 * Uses the first token with this tag and reads one trailing unit letter: "5m" gives 300.0,
		 * "1.5h" gives 5400.0, "2d" gives 172800.0, "7" or "7s" gives 7.0. Returns null when the
		 * tag is absent; an unparsable number throws NumberFormatException.
		 */
		protected Double getTime(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {

					String v = item.substring(i+1);

					if(v.endsWith("m"))	return Double.parseDouble(v.substring(0, v.length()-1)) * 60.0;
					if(v.endsWith("h"))	return Double.parseDouble(v.substring(0, v.length()-1)) * 3600.0;
					if(v.endsWith("d"))	return Double.parseDouble(v.substring(0, v.length()-1)) * 3600.0 * 24.0;
					if(v.endsWith("s"))	return Double.parseDouble(v.substring(0, v.length()-1));

					return Double.parseDouble(v);
				}
			}
			return null;
		}

		/**
		 * Same units as getTime but for a colon-separated list, each with its own suffix:
		 * "t:30:2m" gives [30.0, 120.0]. An empty value such as "t:" splits to one empty string,
		 * which parseDouble rejects.
		 */
		protected double[] getTimes(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					String values[] = item.substring(i+1).split("[:]");

					double tt[] = new double[values.length];
					for(int j=0;j<values.length;j++) {
						String v = values[j];
						if(v.endsWith("m"))	tt[j] = Double.parseDouble(v.substring(0, v.length()-1)) * 60.0;
						else if(v.endsWith("h"))	tt[j] = Double.parseDouble(v.substring(0, v.length()-1)) * 3600.0;
						else if(v.endsWith("d"))	tt[j] = Double.parseDouble(v.substring(0, v.length()-1)) * 3600.0 * 24.0;
						else if(v.endsWith("s"))	tt[j] = Double.parseDouble(v.substring(0, v.length()-1));
						else tt[j] = Double.parseDouble(v);

					}
					return tt;
				}
			}
			return null;
		}

		/**
		 * Splits the value at every colon and parses each piece with StringUtil.parseDoubleEE;
		 * null when the tag is absent.
		 */
		protected double[] getDoubles(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					String values[] = item.substring(i+1).split("[:]");
					double v[] = new double[values.length];
					for(int j=0;j<values.length;j++)
						v[j] = StringUtil.parseDoubleEE(values[j]);
					return v;
				}
			}
			return null;
		}

		/**
		 * As getDoubles, but each piece goes through StringUtil.parseInt.
		 */
		protected int[] getInts(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					String values[] = item.substring(i+1).split("[:]");
					int v[] = new int[values.length];
					for(int j=0;j<values.length;j++)
						v[j] = StringUtil.parseInt(values[j]);
					return v;
				}
			}
			return null;
		}

		protected String[] getStrings(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					String v[] = item.substring(i+1).split("[:]");
					return v;
				}
			}
			return null;
		}

		/**
		 * The whole remainder is parsed, so "a:1:2" passes "1:2" to the parser.
		 */
		protected Double getValue(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					String v = item.substring(i+1);
					return StringUtil.parseDoubleEE(v);
				}
			}
			return null;
		}

		/**
		 * Returns the raw remainder with any further colons kept, or null when absent.
		 */
		protected String getString(String tag) {
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					return item.substring(i+1);
				}
			}
			return null;
		}

		/**
		 * Every matching value in insertion order; an empty list when there is none.
		 */
		protected List<String> getAllString(String tag) {
			List<String> list = new ArrayList<String>();
			for(String item : params) {
				int i = item.indexOf(':');
				if(i>0 && tag.equalsIgnoreCase(item.substring(0, i))) {
					list.add(item.substring(i+1));
				}
			}
			return list;
		}

	}

	/**
	 * Applies the parsed options to this panel's fields, then refreshes colours and layout.
	 */
	public void setParams(ParamsSet paramsSet) {
		doubleWidth = paramsSet.isPresent("dw");
		doubleHeight = paramsSet.isPresent("dh");

		ownFontSize = paramsSet.isPresent("own");
		includeName = ! paramsSet.isPresent("nn");

		// Colours are taken from the front and removed from the ParamsSet: the first becomes
		// foreground, the second background, and the set is changed for any later reader.
		if(paramsSet.colors.size()>0) {
			foregroundColor = paramsSet.colors.get(0);
			paramsSet.colors.remove(0);
		}
		if(paramsSet.colors.size()>0) {
			backgroundColor = paramsSet.colors.get(0);
			paramsSet.colors.remove(0);
		}

		// Grid sizing is redone only when a double flag is on, and only if the panel already sits
		// in a grid.
		if(doubleWidth || doubleHeight) {
			PopupGridPanel pgp = getGridPanel();
			if(pgp != null) {
				pgp.sizePanels(true);
				pgp.layoutPanels();
			}
		}

		// The background is set before updateColor so the subclass works with the new colour.
		if(backgroundColor != null) setBackground(backgroundColor);
		updateColor();

		displayLayout(includeName);
		requestDisplayUpdate = true;
	}

	/**
	 * Base tags every panel accepts; subclasses can add theirs with addParams.
	 */
	public ParamsSet getParamsSet() {
		return new ParamsSet(new String[] { "dw", "dh", "own", "nn"});
	}


    /**
     * Wires the hide listener and the self-rebuilding popup, sizes fonts to the maximum and sets a
     * raised bevel with a small inner margin.
     */
    public BasicPanel() {
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent e) {
               panelClosed = true;
            }
         });

		popupMenu = new JPopupMenu();
		popupMenu.addPopupMenuListener( new PopupMenuListener() {
			@Override
			public void popupMenuCanceled(PopupMenuEvent arg0) { }
			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) { }
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
				// Items are rebuilt on every opening so check boxes show the current values.
				popupMenu.removeAll();

				// Must exist before popupMenuAdjust runs, because addBasicPopupMenu adds and fills
				// this submenu.
				popupSubMenu = new FontMenu("General settings");
				popupMenuAdjust();
			}
 		});
		setComponentPopupMenu(popupMenu);

		forceFontResize();

		setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createBevelBorder(BevelBorder.RAISED),
				BorderFactory.createEmptyBorder(1,2,1,2)
				));
	}



 	protected abstract String getFontGroup();
	
	public abstract String getPanelName();


	/**
	 * Each name is cut at its first delimiter before comparing: ("psu.Volt", "psu.Curr", '.')
	 * gives "psu", while ("a.V", "b.V") gives "a b". With only one name it is wrapped whole in
	 * brackets without cutting: ("a.V", null) gives "(a.V)".
	 */
	protected String combineNames(String name1, String name2, char deli) {

		if (name1==null && name2==null) return EmptyChannelText;

		if (name1!=null && name2==null)	return "("+name1+")";
		if (name1==null && name2!=null)	return "("+name2+")";


		int i = name1.indexOf(deli);
		if(i>0) name1 = name1.substring(0,  i);

		i = name2.indexOf(deli);
		if(i>0) name2 = name2.substring(0,  i);

		if(name1.equals(name2)) return name1;


		return name1 + " " + name2;
	}


	/**
	 * For "handle.x", returns the device's single value name when the loaded device has exactly
	 * one and Var.gl finds it; otherwise, with no dot, an unknown handle, or several names, the
	 * channel comes back unchanged.
	 */
	protected String trackChannel(String channel) {
		if(channel == null) return null;

		int i = channel.indexOf('.');
		if(i<0) return channel;

		String handle = channel.substring(0, i);
		DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
		if(di == null)	return channel;

		List<String> list = di.getValueNameList();
		if(list.size() == 1) {
			if(Var.gl.find(list.get(0))!=null)
					return list.get(0);
		}

		return channel;
	}




	/**
	 * Fixed-arity maximum helpers that avoid building arrays.
	 */
	protected double maxx(double v1, double v2) { return Math.max(v1,  v2); }

	protected double maxx(double v1, double v2, double v3) { return Math.max(v1, Math.max(v2, v3)); }

	protected double maxx(double v1, double v2, double v3, double v4) {
		return Math.max(Math.max(v1, v2),  Math.max(v3,  v4));
	}

	protected double maxx(double v1, double v2, double v3, double v4, double v5) {
		return Math.max(
				Math.max(Math.max(v1, v2),Math.max(v3,  v4)),
				v5);
	}

	/**
	 * Compare widths only; heights are ignored.
	 */
	protected double maxw(TextSize t1, TextSize t2) { return Math.max(t1.w, t2.w); }

	protected double maxw(TextSize t1, TextSize t2, TextSize t3) {
		return Math.max(t1.w, Math.max(t2.w, t3.w));
	}

	protected double maxw(TextSize t1, TextSize t2, TextSize t3, TextSize t4) {
		return Math.max(Math.max(t1.w, t2.w),  Math.max(t3.w,  t4.w));
	}

	protected double maxw(TextSize t1, TextSize t2, TextSize t3, TextSize t4, TextSize t5) {
		return Math.max(
				Math.max(Math.max(t1.w, t2.w),Math.max(t3.w,  t4.w)),
				t5.w);
	}



	/**
	 * Mutable width and height pair used to sum up layouts. From (10,5), adding (8,4) vertically
	 * gives (10,9); adding it horizontally gives (18,5).
	 */
	public class TextSize {
		double w;
		double h;

		TextSize(double w, double h) { this.w = w;	this.h = h; }
		public double getWidth() { return w; }
		public double getHeight() { return h; }

		public void addVertical(TextSize ts) {
			w = maxx(w, ts.w);
			h+= ts.h;
		}

		public void addHorizontal(TextSize ts) {
			h = maxx(h, ts.h);
			w+= ts.w;
		}

		@Override
		public String toString() {
			return "w:" + w + " H:" + h;
		}
	}


	/**
	 * Text bounds plus the button's insets plus 2 pixels in each direction.
	 */
	protected TextSize getButtonSize(JButton button) {
		TextSize ts = getTextSize(button.getFont(), button.getText());
		Insets ii = button.getInsets();

		ts.w += ii.left + ii.right + 2;
		ts.h += ii.top + ii.bottom + 2;

		return ts;
	}


	/**
	 * Null text is measured as the sample "88.88". Without a graphics context or font the result
	 * is (0,0), so measuring before the panel can be drawn yields zero.
	 */
	protected TextSize getTextSize(Font font, String txt) {
		if(txt == null) txt = "88.88";

		Graphics2D grp = (Graphics2D) getGraphics();

		if(font==null  || grp == null)
		    return new TextSize(0, 0);


		Rectangle2D r = font.getStringBounds(txt, grp.getFontRenderContext() );
		return  new TextSize(r.getWidth(), r.getHeight());
	}


	public int getFontSize() { return fontSize; }

	/**
	 * Does nothing when the size is unchanged, so requestDisplayUpdate is raised only on a real
	 * change. Size 200 gives fonts of 200, 140 and 100.
	 */
	protected void sizeFont(int size) {
		if(size == fontSize)	return;

		fontLarge = getFont().deriveFont((float)size);
		fontMedium = getFont().deriveFont(size*0.7F);
		fontSmall = getFont().deriveFont(size*0.5F);

		requestDisplayUpdate = true;
		fontSize = size;
	}

	/**
	 * Sends every panel in the grid, this one included, back to the maximum so each fits its size
	 * again.
	 */
	private void resizeFontAllPanels() {
		PopupGridPanel pgp = getGridPanel();
		if(pgp == null) return;

		for(BasicPanel bp : pgp.panelList)
			bp.forceFontResize();
	}

	/**
	 * Copies this panel's size to every other panel of the same font group that has no own size;
	 * skipped when this panel keeps its own size or fonts are not adjustable.
	 */
	protected void sizeFontAll() {
		if(!supportAdjustableFonts()) return;
		if(ownFontSize)	return;
		PopupGridPanel pgp = getGridPanel();
		if(pgp == null) return;

		for(BasicPanel bp : pgp.panelList) {
			if(bp==this) continue;
			if(!bp.getFontGroup().equals(getFontGroup())) continue;
			if(bp.ownFontSize)	continue;
			bp.sizeFont(fontSize);
		}
	}



	/**
	 * maxHeight in points is turned into pixels with the screen resolution, the current size is
	 * clamped to that, and then one step smaller is derived. With fontSize 200, maxHeight 30 and
	 * 96 dpi, fs is 40, fontSize becomes 40 and sizeFont(39) runs. When fs is small a single call
	 * can go below 8.
	 */
	protected void reduceFontSize(double maxHeight) {
		if (fontSize <= 8) return;

		int fs = (int)(maxHeight * Toolkit.getDefaultToolkit().getScreenResolution() / 72.0);

		if(fontSize > fs) fontSize = fs;
		sizeFont(fontSize-1);
	}


	/**
	 * Same limit as the guard in reduceFontSize, so fitting loops can stop.
	 */
	protected boolean canReduceFontSize() {
		if (fontSize > 8) return true;
		return false;
	}





	/**
	 * Searching starts at the parent's parent; the direct parent is never tested. Null when no
	 * PopupGridPanel ancestor exists.
	 */
	protected PopupGridPanel getGridPanel() {
		Container c = getParent();
		if(c==null) return null;
		do {
			c = c.getParent();
		} while(c!=null && ! (c instanceof PopupGridPanel));

		if(c instanceof PopupGridPanel) return (PopupGridPanel)c;
		return null;
	}

	/**
	 * Precondition: the panel is inside a PopupGridPanel, since the result of getGridPanel is used
	 * without a null check, and popupSubMenu was created by the popup listener.
	 */
	public void addBasicPopupMenu() {
		popupMenu.add(popupSubMenu);

		JMenuItem mi = null;

		mi = new FontCheckBoxMenuItem("Include name");
        if(includeName) mi.setSelected(true);
        mi.setActionCommand("name");
        mi.addActionListener( new ActionListener() {
        		@Override
        		public void actionPerformed(ActionEvent arg0) {
                    includeName = !includeName;
                    // Fonts go back to the maximum first so the new layout fits again from full
                    // size.
                    forceFontResize();
                    displayLayout(includeName);
        		}
        } );
        popupSubMenu.add(mi);

		// Size and own-font options are offered only in a multi-panel grid.
		if(!getGridPanel().isSinglePanel())	{
			mi = new FontCheckBoxMenuItem("Double width");
			mi.setSelected(doubleWidth);
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					doubleWidth = !doubleWidth;
					PopupGridPanel pgp = getGridPanel();
					pgp.sizePanels(true);
					pgp.layoutPanels();
				}
			} );

			popupSubMenu.add(mi);

			mi = new FontCheckBoxMenuItem("Double height");
			mi.setSelected(doubleHeight);
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					doubleHeight = !doubleHeight;
					PopupGridPanel pgp = getGridPanel();
					pgp.sizePanels(true);
					pgp.layoutPanels();
				}
			} );

			popupSubMenu.add(mi);

			if (supportAdjustableFonts()) {
				mi = new FontCheckBoxMenuItem("Own font size");
				mi.setSelected(ownFontSize);
				mi.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Turning own size off shares this size with the group; turning it on
						// sends all panels back to full size to fit again.
						ownFontSize = !ownFontSize;
						if(!ownFontSize)
							sizeFontAll();
						else
							resizeFontAllPanels();
					}
				} );

				popupSubMenu.add(mi);
			}
		}

		// Shown only when a subclass overrides supportReset.
		if(supportReset()) {
			mi = new FontMenuItem("Reset");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					reset();
				}
			});
			popupMenu.add(mi);
		}

		mi = new FontMenuItem("Foreground color");
		mi.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color c = MySwingUtil.colorChooser(BasicPanel.this,  "Foreground color", foregroundColor);
				// A null choice leaves the colour as it was.
				if(c != null) {
					foregroundColor = c;
					updateColor();
				}
			}
		});
		popupSubMenu.add(mi);

		mi = new FontMenuItem("Background color");
		mi.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color c = MySwingUtil.colorChooser(BasicPanel.this, "Background color", backgroundColor);
				if(c != null) {
					backgroundColor = c;
					setBackground(backgroundColor);
					updateColor();
				}
			}
		});
		popupSubMenu.add(mi);

		// A single panel gets only the option to move into a grid.
		if(!getGridPanel().isSinglePanel())	{
			JMenu menu = new FontMenu("Move panel");
			popupMenu.add(menu);

			mi = new FontMenuItem("Left/up");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().moveUp(BasicPanel.this);
				}
			});
			menu.add(mi);

			mi = new FontMenuItem("Right/down");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().moveDown(BasicPanel.this);
				}
			});
			menu.add(mi);

			// Row moves are offered only when the grid has more than one row.
			if(getGridPanel().getRows()>1) {
				mi = new FontMenuItem("Line up");
				mi.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getGridPanel().moveLineUp(BasicPanel.this);
					}
				});
				menu.add(mi);

				mi = new FontMenuItem("Line down");
				mi.addActionListener( new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						getGridPanel().moveLineDown(BasicPanel.this);
					}
				});
				menu.add(mi);
			}

			mi = new FontMenuItem("Start/Top");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().moveTop(BasicPanel.this);
				}
			});
			menu.add(mi);

			mi = new FontMenuItem("End/Bottom");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().moveBottom(BasicPanel.this);
				}
			});
			menu.add(mi);

			mi = new FontMenuItem("Remove panel");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().removePanel(BasicPanel.this);
				}
			});
			popupMenu.add(mi);

			mi = new FontMenuItem("Breakout as single panel");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().convertToSingle(BasicPanel.this);
				}
			});
			popupMenu.add(mi);
		}
		else {

			mi = new FontMenuItem("Move to grid panel");
			mi.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					getGridPanel().moveToGrid(BasicPanel.this);
				}
			});
			popupMenu.add(mi);
		}

	}



/**
 * A new script means reset runs right away.
 */
public void setScript(Script script) {
	this.script = script;
	reset();
}

/**
 * Returns NaN for an unknown variable; a script must have been set, since script is used without a
 * null check.
 */
public double readValue(String channel) {
	Var vv = script.findVar(channel);
	if(vv == null) return Double.NaN;
	return vv.asDouble();
}


/**
 * Returning false turns off group font sharing and hides the own-size menu item.
 */
protected boolean supportAdjustableFonts() {
	return true;
}

protected boolean supportReset() {
	return false;
}

public abstract void update();
public abstract void reset();

protected abstract void popupMenuAdjust();
public abstract void updateColor();

public abstract boolean needData();
/**
 * Empty default for subclasses that react to state changes.
 */
public void systemStateChanged() {
}




/**
 * Transferable holding one image and offering only the image flavour; any other flavour throws
 * UnsupportedFlavorException.
 */
static class ImageSelection implements Transferable {
    private Image image;
    public ImageSelection(Image image) { this.image = image; }
    @Override
    public DataFlavor[] getTransferDataFlavors() {
      return new DataFlavor[] { DataFlavor.imageFlavor };
    }
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
      return DataFlavor.imageFlavor.equals(flavor);
    }
    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (!DataFlavor.imageFlavor.equals(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return image;
    }
}

/**
 * Puts plain text on the system clipboard with no owner, so no ownership-lost callback follows.
 */
protected void toClipboard(String data) {
    Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection stringSelection = new StringSelection(data);
    clpbrd.setContents(stringSelection, null);
}

protected void toClipboard(Image image) {
	ImageSelection imgSel = new ImageSelection(image);
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
}



protected abstract void displayLayout(boolean showName);


/**
 * First asks the device for "name"+func on the channel and, if that gives a name, uses that name's
 * unit from the device's value format. Otherwise it falls back to substrings tested in order,
 * first match wins: "setCurr" gives "A", and a name containing both "Freq" and "DutyCycle" gives
 * "Hz". Empty when nothing matches or the handle or device is missing.
 */
protected String getUnit(String handle, String func, int channel) {
	if(handle == null || func == null) return "";

	DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
	if(di == null) return "";

	Var n = di.executeIFace("name" + func,  channel, null);
	if(n!=null) {
		return di.getValueFormat(n.asString()).unit;
	}

	if(func.contains("Volt")) return "V";
	if(func.contains("Curr")) return "A";
	if(func.contains("Power")) return "W";
	if(func.contains("Capa")) return "Ah";
	if(func.contains("Freq")) return "Hz";
	if(func.contains("Energy")) return "Wh";

	if(func.contains("Resi")) return "ohm";
	if(func.contains("Temp")) return "°C";
	if(func.contains("DutyCycle")) return "%";

	if(func.contains("OVP")) return "V";
	if(func.contains("OCP")) return "A";
	if(func.contains("OPP")) return "W";

	return "";
}


/**
 * The filter is turned into a pattern by CharacterEscapes.forSimpleSearch and must match the whole
 * function name; on/off and text functions are skipped. Empty list when the handle has no loaded
 * device.
 */
protected List<String> getNumericFunctions(String handle, String filter) {
	List<String> list = new ArrayList<String>();

	filter = CharacterEscapes.forSimpleSearch(filter);

	DeviceInterface di = InterfaceThreads.getLoadedDeviceInterfaceHandle(handle);
	if(di == null) return list;

	for(String iff : di.getIFaces().keySet()) {
		if(PopupTestInterface.isOnOffFunction(iff)) continue;
		if(PopupTestInterface.isTextFunction(iff)) continue;
		if(iff.matches(filter)) {
			list.add(iff);
		}
	}

	return list;
}



/**
 * Sorts the caller's list in place. Entries are grouped into submenus by the prefix before the
 * delimiter only when there are more than 15, and sorting keeps equal prefixes together so one
 * submenu is reused. Each item's action command is menuId plus the full entry so the shared
 * listener can tell items apart. An entry without a prefix resets subMenuName, so the next
 * prefixed entry starts a new submenu.
 */
protected void multiSelectMenu(String menuText, String menuId, List<String> currentChannels, List<String>list, char delimeter, ActionListener listner) {
	JMenu menu = new FontMenu(menuText);

	list.sort(null);
	popupMenu.add(menu);
	JMenu subMenu = null;
	String subMenuName = null;
	JMenuItem mi;

	for(String pp : list) {
		int i;
		if((i=pp.indexOf(delimeter)) > 0 && list.size()>15) {
			String handle = pp.substring(0, i);

			if(!handle.equals(subMenuName)) {
				subMenu = new FontMenu(handle);
				menu.add(subMenu);
				subMenuName = handle;
			}
			mi = new FontCheckBoxMenuItem(pp.substring(i+1));
			if(currentChannels.contains(pp)) mi.setSelected(true);

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			subMenu.add(mi);
		}
		else {
			mi = new FontCheckBoxMenuItem(pp);
			if(currentChannels.contains(pp)) mi.setSelected(true);

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			menu.add(mi);

			subMenuName = null;
		}
	}
}



/**
 * Single-choice form of multiSelectMenu: radio items, grouping above 10 entries, and only the
 * entry equal to currentChannel is marked.
 */
protected void selectMenu(String menuText, String menuId, String currentChannel, List<String>list, char delimeter, ActionListener listner) {
	JMenu menu = new FontMenu(menuText);

	list.sort(null);
	popupMenu.add(menu);
	JMenu subMenu = null;
	String subMenuName = null;
	JMenuItem mi;

	for(String pp : list) {
		int i;
		if((i=pp.indexOf(delimeter)) > 0 && list.size()>10) {
			String handle = pp.substring(0, i);

			if(!handle.equals(subMenuName)) {
				subMenu = new FontMenu(handle);
				menu.add(subMenu);
				subMenuName = handle;
			}
			mi = new FontRadioButtonMenuItem(pp.substring(i+1));
			if(currentChannel != null && currentChannel.equals(pp)) mi.setSelected(true);

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			subMenu.add(mi);
		}
		else {
			mi = new FontRadioButtonMenuItem(pp);
			if(currentChannel != null && currentChannel.equals(pp)) mi.setSelected(true);

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			menu.add(mi);

			subMenuName = null;
		}
	}
}


/**
 * Plain items grouped above 20 entries. The list is not sorted, so a prefix that reappears after a
 * different one gets a second submenu of the same name.
 */
protected void listMenu(String menuText, String menuId, List<String>list, char delimeter, ActionListener listner) {
	JMenu menu = new FontMenu(menuText);

	popupMenu.add(menu);
	JMenu subMenu = null;
	String subMenuName = null;
	JMenuItem mi;

	for(String pp : list) {
		int i;
		if((i=pp.indexOf(delimeter)) > 0 && list.size()>20) {
			String handle = pp.substring(0, i);

			if(!handle.equals(subMenuName)) {
				subMenu = new FontMenu(handle);
				menu.add(subMenu);
				subMenuName = handle;
			}
			mi = new FontMenuItem(pp.substring(i+1));

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			subMenu.add(mi);
		}
		else {
			mi = new FontMenuItem(pp);

			mi.setActionCommand(menuId + pp);
			mi.addActionListener( listner );
			menu.add(mi);

			subMenuName = null;
		}
	}
}


/**
 * requestDisplayUpdate is set even when the size is already at maximum and sizeFont returns early.
 */
public void forceFontResize() {

	this.sizeFont(MAXIMUM_FONT_SIZE);
	requestDisplayUpdate = true;
}


/**
 * Writes back the same tags setParams reads, each followed by a space; an empty string means all
 * defaults.
 */
public String generateParams() {
	StringBuilder sb = new StringBuilder();

	if(!includeName) sb.append("nn ");
	if(doubleWidth)  sb.append("dw ");
	if(doubleHeight)  sb.append("dh ");
	if(ownFontSize)  sb.append("own ");

	return sb.toString();
}

/**
 * With no foreground, "- " is written first so the background stays the second colour, the
 * position setParams reads it from.
 */
public String generateParamsColor() {
	StringBuilder sb = new StringBuilder();
	if(foregroundColor!= null) {
		sb.append(ColorUtil.colorToName(foregroundColor));
		sb.append(" ");
	}

	if(backgroundColor!= null) {
		if(foregroundColor == null) sb.append("- ");
		sb.append(ColorUtil.colorToName(backgroundColor));
		sb.append(" ");
	}

	return sb.toString();
}


public abstract String generateScriptCmd();

}
