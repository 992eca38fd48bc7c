/*
 * Holds one statistics row per data column and shows the rows as a read-only Swing table. Each
 * StatValue reduces a sample array to first, last, minimum, maximum, average and a least-squares
 * slope. A subclass supplies updater(), which is expected to call StatValue.update on the rows.
 * update() runs it and then tells listeners to repaint. The update writes and the cell reads both
 * lock the same StatValue, so a table cell never sees half of one update. In current-value mode
 * the First column is dropped, and column indexes from 2 up are shifted by one to hide it.
 */
package dk.talrozo.main;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/** Statistics for a list of numeric values 
 * 
 */
public abstract class StatValues implements TableModel , Iterable<StatValues.StatValue>{

	/**
	 * Rows in insertion order; the row index in the table is the index in this list.
	 */
	private List<StatValue> values = new ArrayList<StatValue>();
	private List<TableModelListener> listeners= new ArrayList<TableModelListener>();
	private boolean currentValue = false;
	private NumberFormat nf;
	private char slopeMode = 's';
	private boolean isTimeBased = true;

	/** @param currentValue true to show a current value instead of first and last values */
	public StatValues(boolean currentValue) {
		this.currentValue = currentValue;
		// English locale with grouping off, so the slope column always uses '.' as the decimal
		// point and has no thousands separators.
		nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
		nf.setGroupingUsed(false);
	}

	/** Statistic per time or per sample */
	public void setSlopeMode(char slopeMode) {
		// Any letter other than S, M or H leaves the previous unit unchanged but still turns
		// time-based mode back on. A space keeps the stored letter but turns time-based mode off,
		// and the header then reads "Slope / " with no unit.
		isTimeBased = true;
		switch(Character.toUpperCase(slopeMode)) {
		case 'S':
			this.slopeMode = 's';
			break;
		case 'M':
			this.slopeMode = 'm';
			break;
		case 'H':
			this.slopeMode = 'h';
			break;
		case ' ':
			isTimeBased = false;
			break;
		}		
	}
	public char getSlopeMode() {
		return this.slopeMode;
	}

	public void clear() { values.clear(); sendNotificationLayout(); }
	/**
	 * Adding a row changes the row count, so listeners get a header event that makes the table
	 * rebuild its layout.
	 */
	public void add(StatValue v){ values.add(v); sendNotificationLayout(); }
	public void add(String name){ 
		values.add(new StatValue(name));
		sendNotificationLayout(); 
	}
	public void add(String name, int column, ValueFormat fmt){ values.add(new StatValue(name, column, fmt)); sendNotificationLayout(); }
	public void addAll( Iterable<String> names ) {
		for( String name: names )
			values.add(new StatValue(name));
		sendNotificationLayout(); 
	}
	public StatValue getEntry(String name) {
		// Linear search that returns the first row with an equal name, or null if none matches.
		for( StatValue v: values )
			if( v.name.equals(name))
				return v;
		return null;
	}
	public StatValue getEntry(int index) {
		return values.get(index);
	}

	/** Single series of values */
	static public class StatValue {
		private String name= "";
		private int columnNo = -1;
		private double first = 0;
		private double last = 0;
		private double minimum = 0;
		private double maximum = 0;
		private double average = 0;
		private double slope = 0;
		private boolean slopeValid = false;
		private ValueFormat fmt;

		public StatValue() {			
		}
		public StatValue(String name) {
			this.name = name;
			// Looks up the column index and display format by name in the shared database.
			columnNo  = Support.dataBase.header().getIndex(name);
			fmt = Support.dataBase.format().get(columnNo);
		}
		public StatValue(String name, int columnNo, ValueFormat fmt) {
			this.name = name;
			this.columnNo = columnNo;
			this.fmt      = fmt;
			// A null format is replaced with an empty-unit two-decimal format, so getValueAt and
			// copyToClipboard can use fmt without checking for null.
			if( fmt==null )
				this.fmt = new ValueFormat("", "" , ValueFormat.formatD2);
		}
		public void define(String name, int columnNo, ValueFormat fmt) {
			this.name = name;
			this.columnNo = columnNo;
			this.fmt      = fmt;
			if( fmt==null )
				this.fmt = new ValueFormat("", "" , ValueFormat.formatD2);
		}
		public ValueFormat getFormat() { return fmt; }

		public void update( double [] data, double time ) { 
			double min = Double.MAX_VALUE;
			double max = -Double.MAX_VALUE;

			double sumx  = 0;
			double sumy  = 0;
			double sumxx = 0;		
			double sumxy = 0;
			// Digital columns are reduced by bit operations instead of arithmetic, so they get no
			// sums and no slope input.
			boolean digital = (fmt!=null ) && fmt.format instanceof ValueFormat.ValueFormatterDigital;
			int n = 0;
			if( digital ) {
				// mi starts with the low 16 bits set and is ANDed with every sample, which leaves
				// only the bits set in all samples; mx ORs them, which gives the bits set in any
				// sample. For samples {5, 6}: mi = 4 and mx = 7.
				int mi = 0xFFFF;
				int mx = 0;
				for( int i=0; i<data.length; i++ ) {
					try {
						int d = (int)data[i];
						mi &= d;
						mx |= d;
						n++;
					} catch( Exception e ) {						
					}
				}
				min = mi;
				max = mx;
			} else {
				for( int i=0; i<data.length ; i++ ) {
					double d = data[i];
					// NaN and infinite samples are skipped, but the sample index i still advances,
					// so gaps keep their position on the x axis.
					if( Double.isFinite(d)) {
						n++;
						if( d>max ) max = d;
						if( d<min ) min = d;
						sumy += d;
						sumx += i;
						sumxx += (double)i*i;
						sumxy += i*d;
					}
				}
			}
			// With no usable sample, every statistic becomes 0 and the slope is marked invalid,
			// but first and last still show the raw end values, even if they are NaN.
			synchronized(this) {
			if( n==0 ) {
				if( data.length>0) {
					first = data[0];
					last = data[data.length-1];
				} else {
					first = 0;
					last  = 0;
				}
				minimum = 0;
				maximum = 0;
				average = 0;
				slope   = 0;				
				slopeValid = false;
				return;
			}
			}
			// The lock matches synchronized(v) in getValueAt, so a table read waits until all
			// fields of this update are written.
			synchronized(this) {
				// Least squares slope per sample
				double b  = (n*sumxy-sumy*sumx)/(n*sumxx-sumx*sumx);
				// The slope is only trusted with more than 10 usable samples. Below that, the
				// previous slope and its valid flag are left as they were.
				if( n > 10 ) {
					slopeValid = true;
					// The slope per sample is multiplied by the sample span and divided by the
					// elapsed time, which gives a rate per time unit. Example: b = 0.2, 101
					// samples, time = 50 gives 0.2·100/50 = 0.4.
					slope = b * (data.length-1) / time;
				}
				first = data[0];
				last = data[data.length-1];
				// Divides by the number of finite samples, so skipped ones do not count.
				average = sumy / n;
				minimum = min;
				maximum = max;
			}	
		}
		public String getName()    { return name; }
		public double getFirst()   { return first; }
		public double getLast()    { return last; }
		public double getMinimum() { return minimum; }
		public double getMaximum() { return maximum; }
		public double getAverage() { return average; }
		public double getSlope()   { return slope; }
		public boolean slopeValid(){ return slopeValid; }
		public int    getColumnNo() {return columnNo;}
	}
	@Override public void addTableModelListener(TableModelListener l) { listeners.add(l); }
	@Override public Class<?> getColumnClass(int columnIndex) { return String.class; }
	/**
	 * Current mode has 8 columns because it shows one value column where the other mode shows
	 * First and Last.
	 */
	@Override public int getColumnCount() { return currentValue ? 8 : 9; }
	@Override public String getColumnName(int column) { 
		// Example: in current mode, view column 2 becomes case 3 and is labelled "Current", and
		// view column 7 becomes case 8, the slope.
		if( currentValue && column>=2) column++;
		switch(column) {
		case 0:  return "Name";
		case 1:  return "Unit";
		case 2:  return "First";
		case 3:  return currentValue ? "Current" : "Last";
		case 4:  return "Minimum";
		case 5:  return "Maximum";
		case 6:  return "Range";
		case 7:  return "Average";
		case 8:  return new StringBuilder("Slope /").append(isTimeBased ?slopeMode :' ').toString();

		}
		return "";
	}
	@Override public int getRowCount() { return values.size(); }
	@Override public Object getValueAt(int row, int column) {
		StatValue v = values.get( row );
		if( currentValue && column>=2) column++;

		synchronized(v) {
			switch(column) {
			case 0:  return v.getName().replace("_", " ");
			case 1:  return v.fmt.unit.replace("_", " ");
			case 2:  return v.fmt.format.formatDisplay(v.getFirst());
			case 3:  return v.fmt.format.formatDisplay(v.getLast());
			case 4:  return v.fmt.format.formatDisplay(v.getMinimum());
			case 5:  return v.fmt.format.formatDisplay(v.getMaximum());	
			// Digital columns show "-" for range, average and slope, because a bit mask has no
			// meaningful difference, mean or rate.
			case 6:  return v.fmt.format.digitalValues()>0 ? "-" : v.fmt.format.formatDisplay(v.getMaximum()-v.getMinimum());
			case 7:  return v.fmt.format.digitalValues()>0 ? "-" : v.fmt.format.formatDisplay(v.getAverage());
			case 8: 
				if( v.fmt.format.digitalValues()>0 || !v.slopeValid() )
					return "-";
				double vv = v.slope;
				// Magnitudes above 1e7 are shown in scientific notation with up to four mantissa
				// decimals, and no unit scaling is applied to them.
				if( Math.abs(vv)>1e7 ) 
					return new DecimalFormat("0.####E0;-0.####E0").format(vv);

				if( isTimeBased ) {
					switch( slopeMode ) {
					case 's' : nf.setMaximumFractionDigits(4); nf.setMinimumFractionDigits(4);
					break;
					// The stored slope is scaled by 60 for minutes or 3600 for hours, with fewer
					// decimals for larger units. Example: 0.5 becomes "30.000" in 'm' mode.
					case 'm' : nf.setMaximumFractionDigits(3); nf.setMinimumFractionDigits(3); vv *= 60; 
					break;
					case 'h' : nf.setMaximumFractionDigits(2); nf.setMinimumFractionDigits(2); vv *= 3600;
					break;
					}
				} else {
					nf.setMaximumFractionDigits(4); 
					nf.setMinimumFractionDigits(4); 
				}
				// The shared formatter is reconfigured on every call, so it is only consistent
				// while cells are read from one thread.
				return Double.isNaN(vv) ? "?" : nf.format(vv);
			}
			return "";
		}
	}
	@Override public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }
	@Override public void removeTableModelListener(TableModelListener l) { listeners.remove(l); }
	@Override public void setValueAt(Object aValue, int rowIndex, int columnIndex) { }	
	public void update() {
		updater();
		sendNotificationData();
	}
	public abstract void updater();
	/**
	 * Sends a whole-table data event and a header event, so both cell values and the slope unit in
	 * the column name are refreshed.
	 */
	public void sendNotificationData() {
		for( TableModelListener ml:listeners ) {
			ml.tableChanged( new TableModelEvent(this, 0, getRowCount()) );
			ml.tableChanged( new TableModelEvent(this, TableModelEvent.HEADER_ROW) );
		}
	}	
	public void sendNotificationLayout() {
		for( TableModelListener ml:listeners ) {
			ml.tableChanged( new TableModelEvent(this, TableModelEvent.HEADER_ROW) );
		}
	}	
	@Override public Iterator<StatValue> iterator() { 	
		return values.iterator();
	}
	
	/**
	 * Builds tab-separated text with a header row, which pastes into a spreadsheet as cells. In
	 * current mode, the Last value goes under the "Current" heading.
	 */
	public void copyToClipboard() {
		StringBuilder sb = new StringBuilder();
		sb.append("Name");
		sb.append("\t");	
		sb.append("Unit");
		sb.append("\t");
		if( !currentValue ) {
			sb.append("First");
			sb.append("\t");	
			sb.append("Last");
			sb.append("\t");
		} else {
			sb.append("Current");
			sb.append("\t");			
		}
		sb.append("Minimum");
		sb.append("\t");	
		sb.append("Maximum");
		sb.append("\t");	
		sb.append("Range");
		sb.append("\t");	
		sb.append("Average");
		sb.append("\t");	
		sb.append("Slope");
		sb.append("\n");
		for( StatValue v: this ) {
			sb.append( v.name.replace("_", " ") );
			sb.append("\t");
			sb.append( v.fmt.unit.replace("_", " ") );
			sb.append("\t");
			if( !currentValue ) {
				// Each '.' is replaced with the default locale's decimal separator, so a
				// spreadsheet in that locale reads the values as numbers.
				sb.append( v.fmt.format.formatDisplay(v.first).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
				sb.append("\t");
			}
			sb.append( v.fmt.format.formatDisplay(v.last).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
			sb.append("\t");	
			sb.append( v.fmt.format.formatDisplay(v.minimum).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
			sb.append("\t");	
			sb.append( v.fmt.format.formatDisplay(v.maximum).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
			sb.append("\t");	
			sb.append( v.fmt.format.digitalValues()>0 ? "-" : v.fmt.format.formatDisplay(v.maximum-v.minimum).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
			sb.append("\t");	
			sb.append( v.fmt.format.digitalValues()>0 ? "-" : v.fmt.format.formatDisplay(v.average).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) );
			sb.append("\t");	
			// The raw stored slope is written with the column's own format, without the minute or
			// hour scaling that the table applies.
			sb.append( v.fmt.format.digitalValues()==0 && v.slopeValid ? v.fmt.format.formatDisplay(v.slope).replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()) : "-" );
			sb.append("\n");
		}
		try {
			StringSelection stringSelection = new StringSelection( sb.toString());
			Clipboard clpbrd = Toolkit.getDefaultToolkit ().getSystemClipboard ();
			clpbrd.setContents (stringSelection, null);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		} 
	}

}
