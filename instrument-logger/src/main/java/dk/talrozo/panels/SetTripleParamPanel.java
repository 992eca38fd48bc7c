/*
 * Shows buttons for triples of values that are applied together to three adjustable parameters.
 * Each triple is kept in params and shown as a button titled with the triple's formatted values.
 * validateButtons rebuilds these buttons in sorted order whenever the parameters or the triples
 * change, and a click finds the triple by that title and writes all three values. setParams loads
 * the parameters from three channels and the triples from a flat "set" list, and generateScriptCmd
 * writes the same flat list back.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;

public class SetTripleParamPanel extends BasicButtonsPanel implements ActionListener {

	/**
	 * A value triple whose text is both the button title and the key used to find it again.
	 */
	protected class TripleParam implements Comparable<TripleParam> {
		double p1,p2,p3;
		
		public TripleParam(double p1,double p2,double p3) {
			this.p1=p1;
			this.p2=p2;
			this.p3=p3;
		}

		public boolean inRange() {
			if (		(p1>=param1.getMin())&&(p1<=param1.getMax())&&
			(p2>=param2.getMin())&&(p2<=param2.getMax())&&
			(p3>=param3.getMin())&&(p3<=param3.getMax())
					) return true;
			return false;
		}
		
		/**
		 * Each part is the formatted value plus that parameter's unit, or empty while the
		 * parameter is unset. Parts are joined by spaces, so triples with equal text cannot be
		 * told apart by deviceSetParam or removal.
		 */
		public String toString() {
	 		return ((param1!=null)?(StringUtil.formatDoubleEE(p1,false)+param1.getUnit()):"")+" "+
					((param2!=null)?(StringUtil.formatDoubleEE(p2,false)+param2.getUnit()):"")+" "+
							((param3!=null)?(StringUtil.formatDoubleEE(p3,false)+param3.getUnit()):"");
		}

		@Override
		public int compareTo(TripleParam arg0) {
			// Lexicographic order: (1,5,0) sorts before (2,0,0) because p1 decides first; p2 and
			// p3 matter only on ties.
			if (this.p1>arg0.p1) return 1; 
			if (this.p1<arg0.p1) return -1; 
			if (this.p2>arg0.p2) return 1; 
			if (this.p2<arg0.p2) return -1; 
			if (this.p3>arg0.p3) return 1; 
			if (this.p3<arg0.p3) return -1; 
			return 0;
		}
	}
	
	public static String panelName="SetTripleParam";
	
	protected SetupFormatsAdjuster.AdjustParam param1=null;
	protected SetupFormatsAdjuster.AdjustParam param2=null;
	protected SetupFormatsAdjuster.AdjustParam param3=null;
	/**
	 * Holds the triples; the buttons are a derived view that validateButtons rebuilds from this
	 * list.
	 */
	protected List<TripleParam> params=new ArrayList<TripleParam>();
	
	public SetTripleParamPanel() {
		displayLayout(includeName);
	}

	public String getPanelName() {
		return panelName;
	}
	
	public BasicPanel.ParamsSet getParamsSet() {
		BasicPanel.ParamsSet ps=super.getParamsSet();
		ps.addParams(new String[]{"set"});
		ps.nChannels=3;
		return ps;		
	}

	public void setParams(ParamsSet paramsSet) {
		param1=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(0));
		param2=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(1));
		param3=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(2));
		double [] vv=paramsSet.getDoubles("set");
		// Values are taken in groups of three in order, so set:1:2:3:4:5:6 gives (1,2,3) and
		// (4,5,6); a seventh value would be ignored. New triples are appended to any already held.
		if (vv!=null) for (int i=0; i<vv.length/3; ++i) 
			params.add(new TripleParam(vv[i*3],vv[i*3+1],vv[i*3+2]));
		validateButtons();
		forceFontResize();
		super.setParams(paramsSet);
	}	

	private void validateButtons() {
		// A HashSet drops repeated handles, so three parameters of one device show a single
		// handle. The order of handles in the title follows the set's iteration, not the parameter
		// order.
		Set<String> titleSet=new HashSet<String>();
		titleSet.add((param1!=null)?param1.getHandle():"");
		titleSet.add((param2!=null)?param2.getHandle():"");
		titleSet.add((param3!=null)?param3.getHandle():"");
		
		String title="";
		for (String s: titleSet) {
			if (title.length()>0) title+=" ";
			title+=s;
		}
		// Until all three parameters are chosen, the title is shown in parentheses and the buttons
		// are not rebuilt, so earlier buttons stay.
		if ((param1==null)||(param2==null)||(param3==null)) {
			nameLabel.setText("("+title+")");
			forceFontResize();
			return;
		}
		nameLabel.setText(title);
		
		setToolTipText("<html>"+ 
			param1.getName()+"<br>"+ 
			param2.getName()+"<br>"+ 
			param3.getName());
		nameLabel.setToolTipText(getToolTipText());
		
		// Buttons are cleared and recreated from the sorted triples, so any change to params shows
		// only after this runs.
		buttons.clear();
		params.sort(null);
		for (TripleParam p: params) buttons.add(new Button(p.toString(),p.toString()));

		forceFontResize();
		displayLayout(includeName);
	}
	
	public void reset() { }

	protected void popupMenuAdjust() {
		selectMenu("Select param 1","P1:",
				(param1==null)?null:param1.getName(),
						SetupFormatsAdjuster.listAdjustableParamsNames(false),
						' ',this);
		selectMenu("Select param 2","P2:",
				(param2==null)?null:param2.getName(),
						SetupFormatsAdjuster.listAdjustableParamsNames(false),
						' ',this);
		selectMenu("Select param 3","P3:",
				(param3==null)?null:param3.getName(),
						SetupFormatsAdjuster.listAdjustableParamsNames(false),
						' ',this);

		JMenuItem mi=null;
		// Adding is offered only when all three parameters are set, because the dialog takes their
		// names and ranges.
		if ((param1!=null)&&(param2!=null)&&(param3!=null)) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}
		if (params.size()>0) {
			List<String> list=new ArrayList<String>();
			for (TripleParam p: params) list.add(p.toString());
			listMenu("Remove setting","X:",list,' ',this);
		}
		addBasicPopupMenu();
	}

	private void deviceSetParam(String id) {
		TripleParam dp=null;
		// The first triple whose text matches is used. Nothing is written if none matches or a
		// parameter is unset; otherwise values go out in the order p1, p2, p3.
		for (TripleParam p: params) if (p.toString().equals(id)) { dp=p; break; } 
		if (dp==null||param1==null||param2==null||param3==null) return;
		param1.setParam(dp.p1,true);
		param2.setParam(dp.p2,true);
		param3.setParam(dp.p3,true);
	}
	
	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("P1:")) {
			param1=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(3));
			validateButtons();
		} else if (e.getActionCommand().startsWith("P2:")) {
			param2=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(3));
			validateButtons();
		} else if (e.getActionCommand().startsWith("P3:")) {
			param3=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(3));
			validateButtons();
		} else if (e.getActionCommand().equals("add")) {
			// Each value is bounded by its own parameter's min and max; a NaN in any of the three
			// discards the whole entry.
			PopupAskTripleValue pav=new PopupAskTripleValue(this,"Add setting",
					param1.getName(),param2.getName(),param3.getName(),
					param1.getMin(),param1.getMax(),
					param2.getMin(),param2.getMax(),
					param3.getMin(),param3.getMax());
			if (!Double.isNaN(pav.getValue1())&&(!Double.isNaN(pav.getValue2()))&&(!Double.isNaN(pav.getValue3()))) {
				params.add(new TripleParam(pav.getValue1(),pav.getValue2(),pav.getValue3()));
				validateButtons();
				forceFontResize();
				displayLayout(includeName);
			}
		} else if (e.getActionCommand().startsWith("X:")) {
			String remove=e.getActionCommand().substring(2);
			// Only the first matching triple is removed; the break stops the loop right after the
			// list changes.
			for (TripleParam p: params) {
				if (p.toString().equals(remove)) {
					params.remove(p);
					break;
				}
			}
			validateButtons();
		} else if (e.getActionCommand().startsWith("F:")) {
			deviceSetParam(e.getActionCommand().substring(2));
		}
	}
	
	@Override
	public boolean needData() {
		return false;
	}

	@Override
	public String generateScriptCmd() {
		StringBuilder sb=new StringBuilder();
		sb.append(panelName); 
		sb.append(" ");
		sb.append("\"");
		sb.append((param1==null)?"":param1.getName());
		sb.append("\" ");
		sb.append("\"");
		sb.append((param2==null)?"":param2.getName());
		sb.append("\" ");
		sb.append("\"");
		sb.append((param3==null)?"":param3.getName());
		sb.append("\" "); 
		sb.append(generateParams()); 
		
		// The triples are flattened into one colon list in the order held, e.g. set:1:2:3:4:5:6,
		// the layout setParams reads; it is quoted when the text contains a space.
		if (params.size()>0) {
			StringBuilder sbb=new StringBuilder();
			sbb.append("set");
			for (TripleParam p: params) {
				sbb.append(":");
				sbb.append(StringUtil.formatDoubleEE(p.p1,false));
				sbb.append(":");
				sbb.append(StringUtil.formatDoubleEE(p.p2,false));
				sbb.append(":");
				sbb.append(StringUtil.formatDoubleEE(p.p3,false));
			}
			if (sbb.toString().indexOf(' ')>=0) {
				sb.append("\"");
				sb.append(sbb.toString());
				sb.append("\"");
				sb.append(" ");
			} else { 
				sb.append(sbb.toString());
				sb.append(" ");
			}
		}
		sb.append(generateParamsColor());
		return sb.toString();
}

}
