/*
 * Keeps a list of value pairs for two adjustable params chosen through SetupFormatsAdjuster, and
 * shows one button per pair; pressing a button writes both values. setParams restores the params
 * and pairs from a script line, and popup menu actions pick the params or add and remove pairs.
 * After each change validateButtons rebuilds the buttons from the sorted pair list.
 * generateScriptCmd writes the state back in the "set:v1:v2..." form that setParams reads.
 */
package dk.talrozo.panels;

import dk.talrozo.devices.SetupFormatsAdjuster;
import dk.talrozo.main.FontAdjust;
import dk.talrozo.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * <code>SetDualParamPanel</code>
 * 
 * Lets the user select two params from all adjustable params and
 * presents a list of pairs of presumably preferred values. 
 * 
 * script format: "SetDualParam" "P1" "P2" Params set:P1value:P2value...
 *                "set" + (":" + P1value + ":" + P2value)^N
 */
public class SetDualParamPanel extends BasicButtonsPanel implements ActionListener {
	/**
	 * Used as the script command keyword and returned by getPanelName.
	 */
	public static String panelName="SetDualParam";
	
	/**
	 * Adjusters for the two chosen params; null until chosen, and adding, range checks and setting
	 * values need both to be present.
	 */
	protected SetupFormatsAdjuster.AdjustParam param1=null;
	protected SetupFormatsAdjuster.AdjustParam param2=null;
	/**
	 * Kept sorted by DualParam.compareTo; each pair's text is both its button id and its key in
	 * the remove menu.
	 */
	protected List<DualParam> params=new ArrayList<DualParam>();

	public SetDualParamPanel() {
		displayLayout(includeName);
	}

	@Override
	public String getPanelName() {
		return panelName;
	}
	
	@Override 
	public ParamsSet getParamsSet(){
		ParamsSet ps=super.getParamsSet();
		// "set" carries the pairs, and nChannels=2 makes the two param names the script's
		// channels.
		ps.addParams( new String[] {"set"} );
		ps.nChannels=2;
		return ps;
	}
	
	@Override
	public void setParams(ParamsSet paramsSet) {
		param1=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(0)); 
		param2=SetupFormatsAdjuster.getAdjustParam(paramsSet.channels.get(1));
		double[] vv=paramsSet.getDoubles("set");
		if (vv!=null) {
			// Values are consumed two at a time, so an odd trailing value is dropped; e.g. 1,2,3
			// gives only the pair (1,2).
			for (int i=0; i<vv.length/2; i++) {
				params.add(new DualParam(vv[i*2],vv[i*2+1]));
			}
			// A null comparator sorts by natural order, i.e. by p1 and then p2.
			params.sort(null);
		}
		validateButtons();
		forceFontResize();
		super.setParams(paramsSet);
	}

	private void validateButtons(){
		nameLabel.setText(combineNames(param1==null?null:param1.getName(),param2==null?null:param2.getName(),' '));
		forceFontResize();
		if ((param1==null)||(param2==null))
			return;
		for (int i=params.size()-1;i>=0; i--) {
			if (!params.get(i).inRange()) {
				params.remove(i);
			}
		}
		setToolTipText("<html>"+param1.getName()+"<br>"+param2.getName());
		nameLabel.setToolTipText(getToolTipText());
		// Buttons are rebuilt from scratch in sorted order so that button order follows the pair
		// list.
		buttons.clear();
		params.sort(null);
		for (DualParam p: params) {
			// Label and id are the same text, so deviceSetParam can find the pair by comparing
			// against toString.
			buttons.add(new Button(p.toString(),p.toString()));
		}
		forceFontResize();
		displayLayout(includeName);
	}
	
	@Override
	public void reset() {
		
	}
	
	@Override
	protected void popupMenuAdjust(){
		// Selections come back to actionPerformed as "P1:" or "P2:" followed by the param name.
		selectMenu("Select param 1","P1:",param1==null?null:param1.getName(),SetupFormatsAdjuster.listAdjustableParamsNames(false),' ',this);
		selectMenu("Select param 2","P2:",param2==null?null:param2.getName(),SetupFormatsAdjuster.listAdjustableParamsNames(false),' ',this);
		JMenuItem mi=null;
		if ((param1!=null)&&(param2!=null)) {
			mi=new FontAdjust.FontMenuItem("Add setting");
			mi.setActionCommand("add");
			mi.addActionListener(this);
			popupMenu.add(mi);
		}

		if (params.size()>0) {
			List<String> list=new ArrayList<String>();
			for (DualParam p: params) {
				list.add(p.toString());
			}
			// Each removal entry returns "X:" followed by the pair's text.
			listMenu("Remove setting","X:",list,' ',this);
		}
		addBasicPopupMenu();
	}
	
	/**
	 * Finds the first pair whose text equals id, then writes param1 before param2; two pairs that
	 * format alike resolve to the earlier one in sort order.
	 */
	private void deviceSetParam(String id) {
		DualParam dp=null;
		for (DualParam p: params) {
			if (p.toString().equals(id)) {
				dp=p; break;
			}
		}
		if ((dp==null)||(param1==null)||(param2==null))
			return;
		
		param1.setParam(dp.p1,true);
		param2.setParam(dp.p2,true);
	}

	@Override
	public void setSize(Dimension dim) {
		super.setSize(dim);
		displayLayout(includeName);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().startsWith("P1:")) {
			param1=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(3));
			validateButtons();

		} else if (e.getActionCommand().startsWith("P2:")) {
			param2=SetupFormatsAdjuster.getAdjustParam(e.getActionCommand().substring(3));
			validateButtons();

		} else
		if (e.getActionCommand().equals("add")) {
			// The dialog is bounded by each param's min and max; a NaN in either value is treated
			// as no input, and nothing is added.
			PopupAskDualValue pav=new PopupAskDualValue(this,"Add setting",param1.getName(),param2.getName(),
					Double.NaN,Double.NaN,
					param1.getMin(),param1.getMax(),
					param2.getMin(),param2.getMax());
			if ( (!Double.isNaN(pav.getValue1()))&&(!Double.isNaN(pav.getValue2())) ){
				params.add(new DualParam(pav.getValue1(),pav.getValue2()));
				validateButtons();
				forceFontResize();
				displayLayout(includeName);
			}
		} else
		if (e.getActionCommand().startsWith("X:")) {
			// Only the first pair with matching text is removed; the break also stops iteration
			// right after the list is modified.
			String remove=e.getActionCommand().substring(2);
			for (DualParam p: params) {
				if (p.toString().equals(remove)) {
					params.remove(p); break;
				}
			}
			validateButtons();

		} else
		if (e.getActionCommand().startsWith("F:")){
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
		sb.append(" \"");
		sb.append((param1==null)?"":param1.getName());
		sb.append("\" \"");
		sb.append((param2==null)?"":param2.getName());
		sb.append("\" ");
		sb.append(generateParams());
		// Pairs become one token, e.g. two pairs give set:a1:b1:a2:b2, wrapped in quotes if any
		// formatted value contains a space.
		if (params.size()>0) {
			StringBuilder sbb=new StringBuilder();
			sbb.append("set");
			for (DualParam p: params) {
				sbb.append(":");
				sbb.append(StringUtil.formatDoubleEE(p.p1,false));
				sbb.append(":");
				sbb.append(StringUtil.formatDoubleEE(p.p2,false));
			}
			if (sbb.toString().indexOf(' ')>=0) {
				sb.append("\"");
				sb.append(sbb.toString());
				sb.append("\" ");
			} else {
				sb.append(sbb.toString());
				sb.append(" ");
			}
		}
		sb.append(generateParamsColor());
		return sb.toString();
	}
	
	/**
	 * Inner class: reads the outer param1 and param2 for its range check and its units.
	 */
	protected class DualParam implements Comparable<DualParam> {
		double p1,p2;
		
		public DualParam(double p1, double p2) {
			this.p1=p1;
			this.p2=p2;
		}
		public boolean inRange() {
			// Bounds are inclusive on both ends, and both params must be set.
			if 	( (p1>=param1.getMin()) && (p1<=param1.getMax() ) &&
			  	  (p2>=param2.getMin()) && (p2<=param2.getMax() ) ) {
				return true;
			}
			return false;
		}
		@Override
		public String toString() {
			// A missing param gives an empty part, so the middle space is always present.
			return (param1!=null? StringUtil.formatDoubleEE(p1,false)+param1.getUnit() : "" ) + " " +
					(param2!=null? StringUtil.formatDoubleEE(p2,false)+param2.getUnit() : "" );
		}
		@Override
		public int compareTo(DualParam arg0) {
			// Orders by p1 and then by p2; a return of 0 means both values are equal.
			if (p1>arg0.p1) return 1;
			if (p1<arg0.p1) return -1;
			if (p2>arg0.p2) return 1;
			if (p2<arg0.p2) return -1;
			return 0;
		}
	}

}
