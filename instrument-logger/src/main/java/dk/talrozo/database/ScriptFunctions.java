/*
 * Registers the database functions of the scripting engine, each as an anonymous Functions.Func
 * added to the global table returned by Functions.gf(). One lazily created instance, reached
 * through get(), holds the current DataBase and cached indices of the dateTime and time columns.
 * addFunctions() fills that cache before registering anything, and tableChanged() must be called
 * again whenever the header changes so the cached indices stay correct. Each function checks its
 * argument count, resolves column arguments by index or by name, reads rows through the DataBase
 * and wraps the result in a Var. The last three functions rewrite the table and then refresh the
 * dependent math and display state.
 */
package dk.talrozo.database;

import dk.talrozo.main.Main;
import dk.talrozo.main.PopupChartLayout;
import dk.talrozo.main.PopupGridPanel;
import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Functions;
import dk.talrozo.script.Script;
import dk.talrozo.util.MathUtil;
import dk.talrozo.vars.Var;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

// Code for the built in functions in the Scripting engine
public class ScriptFunctions {

	/**
	 * Shared instance created by get(); it is public and static, so assigning it elsewhere changes
	 * what later get() calls return.
	 */
	public static ScriptFunctions scriptFunctions = null; // Singleton

	/**
	 * Database that every registered function reads and writes; it is set once in the constructor,
	 * so the functions keep using this object for the life of the instance.
	 */
	private DataBase db = null; // Instance of current database
	
	/**
	 * Cached header index of the "dateTime" column, or -1 when absent; table uses it to return
	 * that column as a Date instead of a number.
	 */
	private int columnDateTime = -1; // Column index of datetime
	/**
	 * Cached header index of the "time" column, or -1 when absent; read by tableTimeIndex,
	 * tableTime and tableCalcTimeSum.
	 */
	private int columnTime = -1; // Column index of time or -1

	/**
	 * Private, so instances come only from get().
	 */
	private ScriptFunctions( DataBase db) {
		this.db = db;
	}

	/**
	 * Call this after any header change; otherwise functions that rely on columnDateTime and
	 * columnTime keep using the indices of the previous table.
	 */
	public void tableChanged() {
		columnDateTime = db.header().getIndex( "dateTime"); // Cache for speed
		columnTime = db.header().getIndex( "time"); // Cache for speed
	}

	/**
	 * Callers other than tableColumnUnit and tableColumnFormat pass the result straight to the
	 * database without testing for -1 or for an index past the last column.
	 */
	private int getColumn( Var v) {
		// Convert Var to column index. if int is given, return as is. if string given, use header to
		// lookup column index for column name. Unkown column return -1
		int column = -1;
		if ( v.canInt()) {
			column = v.asInt();
		} else {
			column = db.header().getIndex(v.asString());
		}
		return column;
	}
	
	/**
	 * Treats value as seconds and multiplies by 1000 for java.util.Date, and the cast drops
	 * fractions of a millisecond; for example, 1.5 becomes 1500 ms after the epoch.
	 */
	private Var createDate( double value) {
		return Var.createValue( new Date( (long) (value*1000) ));
	}

	// Specific functions for the Database, lets you access the data in the table
	
	public void addFunctions() {
		
		// Fills the cached indices before any function is registered, so functions called right
		// after registration see the current header.
		tableChanged(); // Cache column index

		// tableRows() - Return the number of rows in the table
		Functions.gf().add( new Functions.Func( "tableRows") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 0) 
					invalidNumberOfParams(script,"");

				return Var.createValue( db.rows());
			}
		});

		// tableColumns() - Return the number of colums in the table
		Functions.gf().add( new Functions.Func( "tableColumns") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 0) 
					invalidNumberOfParams(script,"");

				return Var.createValue( db.columns());
			}
		});

		// tableColumnUnit( column) - Return the unit string for the column. return empty string for unknown column
		Functions.gf().add( new Functions.Func( "tableColumnUnit") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script,"column");

				int column = -1;
				// Same index-or-name resolution as getColumn, written inline.
				if ( params.get(0).canInt()) {
					column = params.get(0).asInt();
				} else {
					column = db.header().getIndex(params.get(0).asString());
				}
				
				// An unknown name gives -1, which returns an empty string instead of reading a
				// format entry.
				return Var.createValue( column<0?"":db.format().get( column).unit); 
			}
		});

		// tableColumnFormat( column, value {,useUnit}) - Format a number for a column. Use this for number. Set useUnit hto true to append unit
		Functions.gf().add( new Functions.Func( "tableColumnFormat") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 2 && params.size() != 3)
					invalidNumberOfParams(script,"column,value{,useUnit}");

				int column = -1;
				if ( params.get(0).canInt()) {
					column = params.get(0).asInt();
				} else {
					column = db.header().getIndex(params.get(0).asString());
				}
				
				String s = "";
				// An unknown column falls back to the shared formatD2 display format, and the
				// useUnit flag is ignored because there is no column unit to append.
				if ( column < 0) {
					s = ValueFormat.formatD2.formatDisplay( params.get(1).asDouble());
				} else {
					s = db.format().formatDisplay( column, params.get(1).asDouble());
					// The unit is appended only when a third argument is given and is true; with
					// two arguments the formatted number is returned bare.
					if ( params.size()==3 && params.get(2).asBoolean()) {
						s += db.format().get(column).unit; 
					}
				}
				return Var.createValue( s);
			}
		});

		// tableSample(rowIndex) - Return sample time for row index, unsafe, ensure that index do not exceed number of samples
		Functions.gf().add( new Functions.Func( "tableSample") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script,"index");

				int index = params.get(0).asInt();
				// Looks up "time" by name on every call instead of using the cached columnTime, so
				// it follows the current header even if tableChanged was not called.
				int column = db.header().getIndex("time");
				if ( column>=0) {
					// The sample time is returned as text built by Double.toString, not as a
					// number; without a time column the result is "#" followed by the index, for
					// example "#12".
					return Var.createValue( Double.toString( db.getValue( index, column)));
				} else {
					return Var.createValue( "#"+index);
				}
			}
		});
		
		// tableTimeIndex(time) - Return row index for given time. Return -1 if there is no time column
		Functions.gf().add( new Functions.Func( "tableTimeIndex") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script,"time");

				if ( columnTime<0) return Var.createValue( -1); // No 'time' column, so always 'out of bounds'
				
				// Finding the row is left to db.findSampleIndex, given the cached time column and
				// the requested time as a double.
				return Var.createValue( db.findSampleIndex( columnTime, params.get(0).asDouble() ));
			}
		});

		// table(row {,column}) - Return a result value, use this for row access to table. Return all columns of the row or a value
		// from specified row and column. Returns a value or an array of values, the dateTime column is returned as a date
		Functions.gf().add( new Functions.Func( "table") {
			@Override
			public Var execute( Script script, List<Var> params) {
				Var v = null;
				// Dispatches on argument count: one argument returns the whole row as an array,
				// and two return a single cell.
				switch(params.size()) {
				case 1: {
						int row = params.get(0).asInt();
						DataRow dr = db.getRow( row);
						v = Var.createArray();
						for( int i=0; i<db.columns(); i++) {
							// The cached dateTime index decides which cell is turned into a Date
							// through createDate; every other cell is wrapped as a plain number.
							if ( i == columnDateTime) {
								v.addVar( createDate( dr.getValue(i)));
							} else {
								v.addVar( Var.createValue( dr.getValue(i)));
							}						
						}
					}
					break;
				case 2: {
						// The column may be given by index or by name; the row must be an integer
						// index.
						int column = getColumn( params.get(1));						
						double value = db.getValue( params.get(0).asInt(), column);
						if ( column == columnDateTime) {
							v = createDate( value);
						} else {
							v = Var.createValue( value);
						}
					}
					break;
				default:
					invalidNumberOfParams(script,"row{,column}");
				}

				return v;
			}
		});

		// tableColumn(column {,start {,end}}) - Return all values, or part, of specific column. Return as array of doubles
		Functions.gf().add( new Functions.Func( "tableColumn") {
			@Override
			public Var execute( Script script, List<Var> params) {
				Var v = null;

				// One argument returns the whole column; two and three return a slice through
				// Arrays.copyOfRange, whose start is inclusive and end exclusive, so start 2 and
				// end 5 give rows 2, 3 and 4.
				switch( params.size()) {
				case 1: {
						int column = getColumn( params.get(0));
						v = Var.createValue( db.getColumn( column)); 
					}
					break;
				case 2: {
						int column = getColumn( params.get(0));
						// Start and end also go through getColumn, so an integer is used as it is
						// and text is looked up as a column name.
						int start = getColumn( params.get(1));
						double[] d = db.getColumn( column);
						v = Var.createValue( Arrays.copyOfRange( d, start, d.length));
					}
					break;
				case 3: {
						int column = getColumn( params.get(0));
						int start = getColumn( params.get(1));
						int end = getColumn( params.get(2));
						double[] d = db.getColumn( column);
						// Under Arrays.copyOfRange, an end past the last row pads the result with
						// zeros, a start above end throws IllegalArgumentException, and a start
						// beyond the array length throws ArrayIndexOutOfBoundsException.
						v = Var.createValue( Arrays.copyOfRange( d, start, end));
					}
					break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}
				return v;
			}
		});
		
		// tableColumnName({column}) - Return column name string for one column, or an array of names for all columns
		Functions.gf().add( new Functions.Func( "tableColumnName") {
			@Override
			public Var execute( Script script, List<Var> params) {
				Var v = null;
				// With no arguments every column name is returned in column order; with one
				// argument, the name of the resolved column.
				switch( params.size()) {
				case 0:
					v = Var.createArray();
					for( int i=0; i<db.columns(); i++) {
						v.addVar( Var.createValue( db.header().getColumnName(i)));
					}
					break;
				case 1:
					v = Var.createValue( db.header().getColumnName( getColumn( params.get(0))));
					break;
				default:
					invalidNumberOfParams(script,"{column}");
				}
				return v;
			}});

		// tableColumnIdentifier({column}) - Return column name as identifier for one column, or an array of names for all columns
		Functions.gf().add( new Functions.Func( "tableColumnIdentifier") {
			@Override
			public Var execute( Script script, List<Var> params) {
				Var v = null;
				// Same shape as tableColumnName, but the text comes from
				// header.getColumnNameAsIdentifier.
				switch( params.size()) {
				case 0:
					v = Var.createArray();
					for( int i=0; i<db.columns(); i++) {
						v.addVar( Var.createValue( db.header().getColumnNameAsIdentifier(i)));
					}
					break;
				case 1:
					v = Var.createValue( db.header().getColumnNameAsIdentifier( getColumn( params.get(0))));
					break;
				default:
					invalidNumberOfParams(script,"{column}");
				}
				return v;
			}});

		// tableMax( column {,start {,end{,reverse}}}) - Return row index for MAX value, skip NaN values
		Functions.gf().add( new Functions.Func( "tableMax") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				// Defaults cover every row with an inclusive end of rows()-1. Arguments override
				// column, start, end and direction in that order.
				int end = db.rows()-1;
				boolean reverse = false;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				case 4: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); reverse = params.get(3).asBoolean(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end{,reverse}}}");
				}
				// Starts below every finite value and uses a strict comparison, so NaN never wins
				// because any comparison with NaN is false. Ties keep the first row met in the
				// scan direction: for 3, 7, 7 a forward scan returns 1 and a reverse scan returns
				// 2.
				double max = - Double.MAX_VALUE;
				// Stays -1 when no row compares greater, for example with an empty range or all
				// NaN values.
				int index = -1;
				if ( reverse) {
					for( int i=end; i>=start; i--) {
						if ( db.getValue(i,column) > max) {
							index = i;
							max = db.getValue(i,column);
						}
					}
				} else {
					for( int i=start; i<=end; i++) {
						if ( db.getValue(i,column) > max) {
							index = i;
							max = db.getValue(i,column);
						}
					}
				}
				return Var.createValue( index);				
			}
		});

		// tableMin( column {,start {,end{,reverse}}}) - Return row index for MIN value, skip NaN values
		Functions.gf().add( new Functions.Func( "tableMin") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				boolean reverse = false;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				case 4: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); reverse = params.get(3).asBoolean(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end{,reverse}}}");
				}
				// Mirror of tableMax with a strict less-than: for 5, 1, 1 a forward scan returns 1
				// and a reverse scan returns 2. NaN is never chosen, and -1 means no row
				// qualified.
				double min = Double.MAX_VALUE;
				int index = -1;
				if (reverse) {
					for( int i=end; i>=start; i--) {
						if ( db.getValue(i,column) < min) {
							index = i;
							min = db.getValue(i,column);
						}
					}					
				} else {
					for( int i=start; i<=end; i++) {
						if ( db.getValue(i,column) < min) {
							index = i;
							min = db.getValue(i,column);
						}
					}
				}
				return Var.createValue( index);								
			}
		});

		// tableValue( value, column {,start {,end{,reverse}}}) - Return row where the column crosses value compared to the first row searched.
		// Crossing calculated as (p<=t && first>t) || (p>=t && first<t). The row nearest to value at the crossing is used
		Functions.gf().add( new Functions.Func( "tableValue") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				boolean reverse = false;
				double target = 0;
				switch( params.size()) {
				case 2: target = params.get(0).asDouble(); column = getColumn( params.get(1)); break;
				case 3: target = params.get(0).asDouble(); column = getColumn( params.get(1)); start = params.get(2).asInt(); break;
				case 4: target = params.get(0).asDouble(); column = getColumn( params.get(1)); start = params.get(2).asInt(); end = params.get(3).asInt(); break;
				case 5: target = params.get(0).asDouble(); column = getColumn( params.get(1)); start = params.get(2).asInt(); end = params.get(3).asInt(); reverse = params.get(4).asBoolean(); break;
				default:
					invalidNumberOfParams(script,"value,column{,start{,end{,reverse}}}");
				}
				// p1 holds the first searched row and is never updated, so a crossing means a row
				// on the other side of target from that first row, or equal to target, not from
				// the previous row.
				int index = -1;
				if (reverse) {
					double p1 = db.getValue(end,column);
					for( int i=end-1; i>=start; i--) {
						double p2 = db.getValue(i,column);
						if ((p2<=target && p1>target) || (p2>=target && p1<target)) {
							index = i;
							double p0 = db.getValue(i+1,column);
							// In reverse the neighbour compared is the row after i, which is the
							// one scanned just before it.
							if ( Math.abs( p0-target) < Math.abs( p2-target)) index = i+1;
							break;
						}
					}
				} else {
					double p1 = db.getValue(start,column);
					for( int i=start+1; i<=end; i++) {
						double p2 = db.getValue(i,column);
						// Example with target 5 and rows 2, 4, 7: row 1 (value 4) is not yet
						// across, and row 2 (value 7) is across from the first value, so index
						// becomes 2. Its neighbour is nearer (|4-5|=1 against |7-5|=2), so 1 is
						// returned.
						if ((p2<=target && p1>target) || (p2>=target && p1<target)) {
							index = i;
							double p0 = db.getValue(i-1,column);
							if ( Math.abs( p0-target) < Math.abs( p2-target)) index = i-1;
							break;
						}
					}
				}
				
				// -1 when no row in the range lies across target from the first row.
				return Var.createValue( index);				
			}
		});

		
		// tableTopPeak( column {,start {,end{,reverse}}}) - Returns row index for top peak in dataset. Peak search is terminated by a drop of 5% of the range from peak
		Functions.gf().add( new Functions.Func( "tableTopPeak") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				boolean reverse = false;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				case 4: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); reverse = params.get(3).asBoolean(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end{,reverse}}}");
				}				
				
				int index = -1;
				
				double max = - Double.MAX_VALUE;
				double min = Double.MAX_VALUE;
				for( int i=start; i<=end; i++) {
					double v = db.getValue( i, column);
					if ( v > max) max = v;
					if ( v < min) min = v;
				}				
				// A first pass finds min and max over the range, with NaN ignored by the
				// comparisons; dv is 5% of that range and is the drop that ends the climb.
				double dv = 0.05*(max-min);

				if (reverse) {
					boolean top = false;
					// avg holds the highest value met so far, not an average; index moves each
					// time that value is exceeded.
					double avg = db.getValue(end,column);
					for( int i=end-1; i>=start; i--) {
						double v = db.getValue(i,column);
						if ( v > avg) {
							top = true;
							avg = v;
							index = i;
						} else if ( v+dv < avg && top) {
							break;							
						}						
					}				
				} else {
					boolean top = false;
					double avg = db.getValue(start,column);
					for( int i=start+1; i<=end; i++) {
						double v = db.getValue(i,column);
						// Only a strict rise marks a peak, so a range that never rises above its
						// first value returns -1.
						if ( v > avg) {
							top = true;
							avg = v;
							index = i;
						} else if ( v+dv < avg && top) {
							break;							
						}						
					}
				}
				return Var.createValue( index);								
			}
		});


		// tableBottomPeak( column {,start {,end{,reverse}}}) - Returns row index for bottom peak in dataset. Peak search is terminated by a rise of 5% of the range from peak
		Functions.gf().add( new Functions.Func( "tableBottomPeak") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				boolean reverse = false;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				case 4: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); reverse = params.get(3).asBoolean(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end{,reverse}}}");
				}				

				int index = -1;
				
				double max = - Double.MAX_VALUE;
				double min = Double.MAX_VALUE;
				for( int i=start; i<=end; i++) {
					double v = db.getValue( i, column);
					if ( v > max) max = v;
					if ( v < min) min = v;
				}				
				double dv = 0.05*(max-min);

				if (reverse) {
					boolean bottom = false;
					// avg holds the lowest value met so far; only a strict fall sets bottom and
					// moves index.
					double avg = db.getValue(end,column);
					for( int i=end-1; i>=start; i--) {
						double v = db.getValue(i,column);
						if ( v < avg) {
							bottom = true;
							avg = v;
							index = i;
						} else if ( v-dv > avg && bottom) {
							break;							
						}						
					}
				} else {
					boolean bottom = false;
					double avg = db.getValue(start,column);
					for( int i=start+1; i<=end; i++) {
						double v = db.getValue(i,column);
						if ( v < avg) {
							bottom = true;
							avg = v;
							index = i;
						} else if ( v-dv > avg && bottom) {
							break;							
						}						
					}
				}
				return Var.createValue( index);								
			}
		});
		
		
		// tableRaise( column {,start {,end}}) - Return row index for maximal slope. Values are log scaled when the chart scale is logarithmic
		Functions.gf().add( new Functions.Func( "tableRaise") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}

				int index = -1;

				// Example: 100000 rows give end-start 99999, span 49 and step 4, so windows of
				// rows n-49..n+49 are tested at every fourth row. Short ranges get span 2 and step
				// 1.
				int span = (end-start) / 2000; // Test region is 1/2000 of the range on each side
				if ( span < 2) span = 2;
				int step = span/10;
				if ( step < 1) step = 1;

				// Only slopes above 0 are recorded, so a range with no rising window returns -1.
				double rrRef = 0;
				// Whether values are log scaled depends on the chart scale of the column.
				boolean log = Support.chartScales.getScale( db.header().getColumnName( column)).isLog();
				for( int n=start; n<=end; n+=step) {
					double[] data = db.getColumnRange( n-span, n+span, column);
					if (log) {
						for( int j=0; j<data.length; j++) {
							// Values at or below chartLowLog are replaced by chartLowLog itself
							// and others by their base-10 logarithm, so zero and negative values
							// never reach log10.
							if ( data[j] <= Support.systemSettings.chartLowLog) {
								data[j] = Support.systemSettings.chartLowLog;
							} else {
								data[j] = Math.log10( data[j]);
							}
						}
					}
					// MathUtil.slope gives each window's slope. The centre row n of the steepest
					// window is returned, and the strict test keeps the first one on ties.
					double rr = MathUtil.slope( data);
					if ( rr > rrRef) {
						rrRef = rr;
						index = n;
					}
				}
				return Var.createValue( index);								
			}
		});


		// tableFall( column {,start {,end}}) - Return row index for minimal slope. Values are log scaled when the chart scale is logarithmic
		Functions.gf().add( new Functions.Func( "tableFall") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}
				
				int index = -1;

				int span = (end-start) / 2000; // Test region is 1/2000 of the range on each side
				if ( span < 2) span = 2;
				int step = span/10;
				if ( step < 1) step = 1;

				// Starts at 0 and keeps only strictly smaller slopes, so only falling windows
				// count and -1 means none fell.
				double rrRef = 0;
				boolean log = Support.chartScales.getScale( db.header().getColumnName( column)).isLog();
				for( int n=start; n<=end; n+=step) {
					double[] data = db.getColumnRange( n-span, n+span, column);
					if (log) {
						for( int j=0; j<data.length; j++) {
							if ( data[j] <= Support.systemSettings.chartLowLog) {
								data[j] = Support.systemSettings.chartLowLog;
							} else {
								data[j] = Math.log10( data[j]);
							}
						}
					}
					double rr = MathUtil.slope( data);
					if ( rr < rrRef) {
						rrRef = rr;
						index = n;
					}
				}
				return Var.createValue( index);								
			}
		});

		// tableCalcMax( column {,start {,end}}) - Return max value, ignore NaN values
		Functions.gf().add( new Functions.Func( "tableCalcMax") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}
				// Same NaN rule as tableMax; when no value qualifies, -Double.MAX_VALUE is
				// returned unchanged.
				double max = - Double.MAX_VALUE;
				for( int i=start; i<=end; i++) 
					if ( db.getValue(i,column) > max) max = db.getValue(i,column);
				return Var.createValue( max);				
			}
		});
		
		// tableCalcRange( column {,start {,end}}) - Return range for value (max-min). Ignore NaN values 
		Functions.gf().add( new Functions.Func( "tableCalcRange") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}
				// Both extremes come from one pass, so a range of identical values gives 0.
				double max = - Double.MAX_VALUE;
				double min = Double.MAX_VALUE;
				for( int i=start; i<=end; i++) {
					if ( db.getValue(i,column) > max) max = db.getValue(i,column);
					if ( db.getValue(i,column) < min) min = db.getValue(i,column);
				}
				return Var.createValue( max-min);				
			}
		});

		// tableTime() - Time for dataset (time of last row)
		Functions.gf().add( new Functions.Func( "tableTime") {
			@Override
			public Var execute( Script script, List<Var> params) {
				double v = 0;
				// Only an existing time column reads the time of the last row; otherwise 0 is
				// returned.
				if ( columnTime>=0) 
					v = db.getValue( db.rows()-1, columnTime);
				return Var.createValue( v);
			}
		});
		
		// tableCalcMin( column {,start {,end}}) - Return min for value, ignore NaN values 
		Functions.gf().add( new Functions.Func( "tableCalcMin") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				// Mirror of tableCalcMax; when nothing qualifies, Double.MAX_VALUE is returned.
				double min = Double.MAX_VALUE;
				for( int i=start; i<=end; i++) 
					if ( db.getValue(i,column) < min) min = db.getValue(i,column);
				return Var.createValue( min);								
			}
		});
		
		// tableCalcAvg( column {,start {,end}}) - Return average value 
		Functions.gf().add( new Functions.Func( "tableCalcAvg") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				double avg = 0;
				for( int i=start; i<=end; i++) 
					avg += db.getValue(i,column);
				// Divides by the number of rows in the inclusive range, so start 2 and end 5 give
				// 4. NaN is not skipped here, so one NaN makes the result NaN.
				return Var.createValue( avg/(end-start+1));				
			}
		});
		
		// tableCalcSum( column {,start {,end}}) - Return sum of values
		Functions.gf().add( new Functions.Func( "tableCalcSum") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				double sum = 0;
				for( int i=start; i<=end; i++) 
					sum += db.getValue(i,column);
				return Var.createValue( sum);								
			}
		});
		
		// tableCalcRMS( column {,start {,end}}) - Return RMS value from row start to end 
		Functions.gf().add( new Functions.Func( "tableCalcRMS") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}
				double sum = 0;
				for( int i=start; i<=end; i++) 
					sum += db.getValue(i,column)*db.getValue(i,column);
				// Square root of the mean of squares; for example, values 3 and 4 give
				// sqrt((9+16)/2), about 3.54.
				return Var.createValue( Math.sqrt(sum/(end-start+1)));
			}
		});
		

		// tableCalcSlope( column {,start {,end}}) - Calculate trend (linear regression) for value
		Functions.gf().add( new Functions.Func( "tableCalcSlope") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				// end is inclusive in these functions, so end+1 is passed as the upper limit of
				// getColumnRange; the regression itself is done by MathUtil.slope.
				double slope = MathUtil.slope( db.getColumnRange( start, end+1, column));
				return Var.createValue( slope);				
			}
		});
		
		// tableCalcStdDev( column {,start {,end}}) - Calculate std. deviation for value
		Functions.gf().add( new Functions.Func( "tableCalcStdDev") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				// Same range convention as tableCalcSlope; the deviation is computed by
				// MathUtil.stddev.
				double stddev = MathUtil.stddev( db.getColumnRange( start, end+1, column));					
				return Var.createValue(stddev);				
			}
		});
		
		// tableCalcTimeSum( column {,start {,end}}) - Return sum weighted by time of values
		Functions.gf().add( new Functions.Func( "tableCalcTimeSum") {
			@Override
			public Var execute( Script script, List<Var> params) {
				int column = 0;
				int start = 0;
				int end = db.rows()-1;
				switch( params.size()) {
				case 1: column = getColumn( params.get(0)); break;
				case 2: column = getColumn( params.get(0)); start = params.get(1).asInt(); break;
				case 3: column = getColumn( params.get(0)); start = params.get(1).asInt(); end = params.get(2).asInt(); break;
				default:
					invalidNumberOfParams(script,"column{,start{,end}}");
				}				
				// Returns NaN when no time column was cached.
				if ( columnTime<0) return Var.createValue( Double.NaN);
				double timeSum = 0;
				double time = db.getValue(  start, columnTime);
				// Each row after start adds its value times the time elapsed since the previous
				// row, so the start row's own value is never used. For example, times 0, 1, 3 with
				// values 5, 2, 4 give 2*1 + 4*2 = 10.
				for( int i=start+1; i<=end; i++) {
					double t = db.getValue( i, columnTime);
					timeSum += db.getValue(i,column)*(t-time);
					time = t;
				}
				return Var.createValue( timeSum);								
			}
		});
		
		
		// Modifying functions - Use wisely!!
		
		// tableInitHeader(columnNames) - Init header from string with column names
		Functions.gf().add( new Functions.Func( "tableInitHeader") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 1) 
					invalidNumberOfParams(script,"columnNames");

				// Reformat text for input
				String columns = params.get(0).asString();
				
				// The column-name text is trimmed before the database parses it.
				columns = columns.trim();
				
				// Send to database
				db.initColumnNams( columns);
				
				// The header is replaced first, and only then is math disabled and the display
				// rebuilt, so everything downstream sees the new columns. The exporter, chart and
				// histogram annotations and popup chart layouts are then cleared so nothing from
				// the old table stays attached.
				Support.math.disableAll();
				
				// Run the 'change devices' code
				Main.changeDevicesOrTable( Support.UpdateType.ColumnsTable); 
				Support.clearExporter();
				Support.paneChart.annotations.clear();
				Support.paneHistogram.annotations.clear();
				PopupGridPanel.systemStateChanged();
				PopupChartLayout.closeAll();
														
				// Returns null, so the call yields no value in the script.
				return null;
			}
		});

		// tableAddRow(col1, col2,... ) - Add new row to database. Parameters are in order of columns
		Functions.gf().add( new Functions.Func( "tableAddRow") {
			@Override
			public Var execute( Script script, List<Var> params) {
				// One argument per column is required, in column order.
				if (params.size() != db.columns()) 
					invalidNumberOfParams(script,"Number of params must match number of columns");

				// The row comes from the database, is filled with each argument converted to
				// double, and is appended by addRow only after every column is set.
				DataRow dr = db.getNewRow();  // Get new data record
				for( int i=0; i<params.size(); i++) {
					double v = params.get(i).asDouble();
					dr.setValue(i, v);
				}
				db.addRow( dr);
										
				return null;
			}
		});
		
		// tableAddCSVText(csvData, columnNames, addIndex) - Load csv data, use specific column names, add IDX column after load
		Functions.gf().add( new Functions.Func( "tableAddCSVText") {
			@Override
			public Var execute( Script script, List<Var> params) {
				if (params.size() != 3) 
					invalidNumberOfParams(script,"csv,columnNames,addIndex");

				// Reformat text for input
				List<String> data = new ArrayList<>();
				String strLines = params.get(0).asString();
				// Splitting on runs of CR and LF treats Windows, Unix and lone-CR line ends alike
				// and drops blank lines; each line is trimmed and empty ones are skipped.
				for( String line:strLines.split("[\\r\\n]+")) {
					line = line.trim();
					if ( !line.isEmpty()) data.add( line);
				}

				String columns = params.get(1).asString();
				// After trimming, an empty name string is passed to loadFromList as null rather
				// than as empty text.
				columns = columns.trim();
				
				boolean addIndex = params.get(2).asBoolean();
				
				// Send to database
				db.loadFromList( data, columns.isEmpty()?null:columns, addIndex);
				
				// Same refresh sequence as tableInitHeader, run after the load so it sees the new
				// table.
				Support.math.disableAll();
				
				// Run the 'change devices' code
				Main.changeDevicesOrTable( Support.UpdateType.ColumnsTable); 
				Support.clearExporter();
				Support.paneChart.annotations.clear();
				Support.paneHistogram.annotations.clear();
				PopupGridPanel.systemStateChanged();
				PopupChartLayout.closeAll();
														
				return null;
			}
		});
		
		
	}
	
	/**
	 * Lazily creates the instance from Support.dataBase on the first call; later calls return the
	 * same object, so the bound database is the one present at that first call.
	 */
	public static ScriptFunctions get() {
		if ( scriptFunctions == null) {
			scriptFunctions = new ScriptFunctions( Support.dataBase);
		}
		return scriptFunctions;
	}
	
}
