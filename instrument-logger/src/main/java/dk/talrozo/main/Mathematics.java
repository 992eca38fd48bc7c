/*
 * Keeps a list of user-defined math entries; each evaluates a script formula and passes the result
 * through a calculator chosen by its type. The results go into extra database columns named
 * "Math.<name>" or are returned as live values. calcMathAllRows adds the columns and recomputes
 * every row in order. calcMathColumns loads one row's values into the shared script's local
 * variables before evaluating each enabled entry, while calcDirect keeps separate calculator state
 * per domain in extraCalc. Entries are loaded from and saved to a pipe-separated settings file,
 * and the inner MathTableModel lets a Swing table edit them; the shared changed and formatChanged
 * flags record edits.
 */
package dk.talrozo.main;

import dk.talrozo.database.DataRow;
import dk.talrozo.script.Script;
import dk.talrozo.util.FileUtil;
import dk.talrozo.vars.Var;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class Mathematics
{
	public static enum MathType
	{
		Formula, FormulaNU, Average, Slope, Min, Max, RollingSum, TotalSum, SumTimeSec, SumTimeMin, SumTimeHour, Change, Delta, Range, RMS, FilterLP, FilterHP, Digital, DropOutFilter, StdDev, StdDevRunning
	}
	
	/**
	 * Builds the names of all MathType constants and sorts them in natural String order, so the
	 * list does not follow enum declaration order.
	 */
	public static List<String> getTypeList()
	{
		List<String> list = new ArrayList<>();
		for(MathType mt: MathType.values())
		{
			list.add(mt.name());
		}
		list.sort(null);
		return list;
	}

	/**
	 * Set by entry setters and by loading; isChanged reads and clears it in one call, so only the
	 * first caller after an edit sees true.
	 */
	boolean changed = false;
	public boolean isChanged()
	{
		boolean c = changed;
		changed = false;
		return c;
	}
	public void clearChanged()
	{
		changed = false;
	}
	
	
	/**
	 * List order is also the order of evaluation, of saved lines and of table rows.
	 */
	private List<MathEntry> mathList = new ArrayList<>();

	
	/**
	 * Field initializers, including mathTableModel and script, run before this body, so
	 * loadFromFile can already send table notifications.
	 */
	public Mathematics()
	{
		loadDefault();
	}

	public void clearErrors()
	{
		for(MathEntry me : mathList)
		{
			me.clearError();
		}
		
	}
	
	
	public void addNewEntry()
	{
		mathList.add(new MathEntry());
		mathTableModel.changeNotification();
	}
	
	/**
	 * Walks backwards so a removal does not shift entries that are still to be checked; every
	 * entry with that name is tried, duplicates included.
	 */
	public void deleteEntry(String name)
	{
		for(int i=mathList.size()-1; i >= 0; i--)
		{
			MathEntry me = mathList.get(i);
			if(me.getName().equals(name))
			{
				deleteEntry(i);
			}
		}
	}
	/**
	 * While logging runs, an enabled entry is kept; otherwise it is removed. The change
	 * notification is sent either way so the table refreshes.
	 */
	public void deleteEntry(int index)
	{
		if(!mathList.get(index).isEnabled() || !InterfaceThreads.isLogging())
		{
			mathList.remove(index);
			mathTableModel.sendNotifications(mathList.size());
		}
		mathTableModel.changeNotification();
	}

	/**
	 * Adds one header and one format per enabled entry, in list order, so header and format
	 * indexes stay paired.
	 */
	public void addMathColumns()
	{
		for(MathEntry me : mathList)
		{
			if(me.enabled)
			{
				Support.dataBase.header().addHeader(me.getFullName());
				Support.dataBase.format().addFormat(me.getValueFormat());
			}
		}
		PopupFFTView.databaseModified();
	}

	
	public void disableAll()
	{
		for(MathEntry me : mathList)
		{
			me.setEnabled(false);
		}
		mathTableModel.changeNotification();
	}
	

	/**
	 * Clears the shared script variables, then resets each entry: a null domain resets the main
	 * calculator, a named domain resets that domain's calculator, creating it first if absent.
	 */
	public void resetCalc(String domain)
	{
		script.getLocalVars().clear();
		for(MathEntry me : mathList)
		{
			me.reset(domain);
		}
	}


	public void removeDomain(String domain)
	{
		for(MathEntry me : mathList)
		{
			me.removeDomain(domain);
		}
	}
	
	/**
	 * Matches the short name without the "Math." prefix and returns the first match, or null.
	 */
	public MathEntry getEntry(String name)
	{
		for(MathEntry me : mathList)
		{
			if(me.getName().equals(name))
			{
				return me;
			}
		}
		return null;
	}
	
	
	/**
	 * The new entry is not added to the list; pass it to addEntry for that.
	 */
	public MathEntry createEntry(String name)
	{
		MathEntry me = new MathEntry();
		me.setName(name);
		return me;
	}
	public void addEntry(MathEntry me)
	{
		mathList.add(me);
		mathTableModel.changeNotification();
	}
	
	
	
	public List<MathEntry> getEnabledMathEntries()
	{
		List<MathEntry> list = new ArrayList<>();
		for(MathEntry me : mathList)
		{
			if(me.enabled)
			{
				list.add(me);
			}
		}
		return list;
	}

	
	/**
	 * Matches either the short or the full name. An enabled match wins at once; otherwise the last
	 * disabled match is used, and with no match a default formatD2 format named after the
	 * argument.
	 */
	public ValueFormat getValueFormat(String name)
	{
		ValueFormat vf = null;
		for(MathEntry me : mathList)
		{
			if(name.equals(me.getName()) || name.equals(me.getFullName()) )
			{
				vf = me.getValueFormat();
				if(me.isEnabled()) return vf;
			}
		}
		return (vf != null) ? vf : new ValueFormat(name, "", ValueFormat.formatD2);
	}

		

	/**
	 * Time is seconds since the epoch as a double, e.g. 1500 ms gives 1.5. Each enabled result is
	 * stored in the given script under its full name, so it can be read as "Math.x"; the formulas
	 * themselves run on this class's own script.
	 */
	public void calcAllColumns(Script script, String domain)
	{
		double time = System.currentTimeMillis()/1000.0;
		for(MathEntry me : mathList)
		{
			if(me.enabled)
			{
				double v = me.calcDirect(domain, time);
				script.getLocalVars().getCreate(me.getFullName()).set(Var.createValue(v));
			}
		}
	}
	
	
	/**
	 * Only a "Math." channel looks up an entry: substring(5) removes the five-character prefix, so
	 * "Math.Power" looks up "Power". Unknown or disabled entries fall back to the global variable
	 * of the same name.
	 */
	public double getChannelValue(String channel, String domain)
	{
		MathEntry me = null;
		double v = Double.NaN;
		if(channel.startsWith("Math."))
		{
			me = Support.math.getEntry(channel.substring(5));
		}
		if(me != null && me.isEnabled())
		{
			v = me.calcDirect(domain, System.currentTimeMillis()/1000.0);
		}
		else
		{
			v = Var.gl.get(channel).asDouble();
		}
		return v;
	}

	
	/**
	 * Set when a column is added or an entry's enabled flag flips; cleared after the columns table
	 * is updated or a structure notification is sent.
	 */
	boolean formatChanged = false;
	/**
	 * Calculator state is reset before the row loop, and rows are processed first to last, because
	 * stateful types such as averages or running sums depend on the rows before them.
	 */
	public void calcMathAllRows(int domainColumn)
	{
		if(Support.dataBase.rows() == 0) return;
		if(!anyMathEnabled()) return;
		
		for(MathEntry me : mathList)
		{
			if(me.enabled)
			{
				if(Support.dataBase.addExtraColumn(me.getFullName()))
				{
					formatChanged = true;
				}
				int i = Support.dataBase.header().getIndex(me.getFullName());
				// Copies the entry's current format into the database column, so a type change is
				// reflected even when the column already exists.
				if(i >= 0) Support.dataBase.format().get(i).format = me.getValueFormat().format;
			}
		}		
		resetCalc(null);
		for(int i=0; i < Support.dataBase.rows(); i++)
		{
			calcMathColumns(Support.dataBase.getRow(i), domainColumn, false);
		}
		if(formatChanged)
		{
			Main.changeDevicesOrTable(Support.UpdateType.ColumnsTable);
			formatChanged = false;
		}
	}
	
	
	/**
	 * Entries in error do not count; one enabled error-free entry is enough.
	 */
	public boolean anyMathEnabled()
	{
		for(MathEntry me : mathList)
		{
			if(me.enabled && !me.error)
			{
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Every column of the row is loaded as a script variable before any formula runs, and the
	 * variables are not refreshed afterwards, so each formula sees the row as it was at entry.
	 * FormulaNU entries run only when original is true.
	 */
	public void calcMathColumns(DataRow dr, int domainColumn, boolean original)
	{
		if(!anyMathEnabled()) return;
		
		script.getLocalVars().clear();
		for(int j=0; j < Support.dataBase.columns(); j++)
		{
			String name = Support.dataBase.header().getColumnNameAsIdentifier(j);
			script.getLocalVars().getCreate(name).set(dr.getValue(j));
		}
		
		for (MathEntry me : mathList)
		{
			if(me.isEnabled() && (me.getType() != MathType.FormulaNU || original))
			{
				int j = Support.dataBase.header().getIndex(me.getFullName());
				if(me.enabled) me.calcRowPartial(j, script, dr, domainColumn);
			}
		}
		
	}

	
	/**
	 * Entries with an empty name are not written; write errors are ignored.
	 */
	public void saveToFile(File file)
	{
		List<String> list = new ArrayList<>();
		for(MathEntry me : mathList)
		{
			if(me.getName().length() > 0)
			{
				list.add(me.toString());
			}
		}
		try
		{
			FileUtil.writeFile(file, list);
		}
		catch(IOException ex)
		{}
	}
	
	/**
	 * Appends to the current list rather than replacing it; blank lines, lines starting with ";"
	 * and lines without "|" are skipped.
	 */
	public void loadFromFile(File file)
	{
		try
		{
			List<String> list = FileUtil.readFileAsList(file);
			for(String line : list)
			{
				line = line.trim();
				if(line.length() > 0 && !line.startsWith(";"))
				{
					if(line.contains("|"))
					{
						mathList.add(new MathEntry(line));
					}
				}
			}
			mathTableModel.changeNotification();
		}
		catch(IOException ex)
		{}
	}
	
	public void saveDefault()
	{
		saveToFile(new File(Support.getConfigPath() + "/settingsMath.txt"));
	}
	public void loadDefault()
	{
		loadFromFile(new File(Support.getConfigPath() + "/settingsMath.txt"));
		changed = true;
	}


	// Stands in for "|" inside formulas, because "|" separates the fields of a saved line
	private final String deliReplacement = "#OROPERATOR#";
	
	/**
	 * calc holds running state for the null domain; extraCalc holds a separate calculator per
	 * named domain.
	 */
	public class MathEntry
	{
		private String name = "";
		private boolean enabled = false;
		private MathType type = MathType.Formula;
		private int samples = 30;
		private String formula = "";
		private String unit = "";
		private boolean error = false;
		private String errorMessage = "";
		private MathCalculators.MathBaseCalc calc = null;
		private Map<String, MathCalculators.MathBaseCalc> extraCalc = new HashMap<>();

		/**
		 * A fresh entry is named "Undefined" and gets a Formula calculator right away, so calc is
		 * never null here.
		 */
		MathEntry()
		{
			name = "Undefined";
			setType(MathType.Formula);
		}
		
		public void clearError()
		{
			error = false;
		}
		
		/**
		 * Fields come as name:value pairs; unknown names are ignored and a non-numeric enabled
		 * value throws out of the constructor. A missing or unknown type leaves calc null, so the
		 * entry falls back to Formula. Type precedes samples in saved lines, so setSamples builds
		 * its calculator with the right type.
		 */
		public MathEntry(String line)
		{
			for(Support.ConfigLineElement element : new Support.ConfigLineSplitter(line))
			{
				if(element.name.equalsIgnoreCase("name"))
				{
					setName(element.value);
				}
				else if(element.name.equalsIgnoreCase("enabled"))
				{
					setEnabled(Integer.parseInt(element.value)!=0);
				}
				else if(element.name.equalsIgnoreCase("type"))
				{
					setType(element.value);
				}
				else if(element.name.equalsIgnoreCase("samples"))
				{
					setSamples(element.value);
				}
				else if(element.name.equalsIgnoreCase("unit"))
				{
					setUnit(element.value);
				}
				else if(element.name.equalsIgnoreCase("formula"))
				{
					setFormula(element.value.replace(deliReplacement, "|"));
				}
				
			}
			if(calc == null)
			{
				setType(MathType.Formula);
			}
			changed = true;
		}
		
		/**
		 * A named domain without a calculator gets one of the entry's current type before the
		 * reset.
		 */
		public void reset(String domain)
		{
			if(domain == null)
			{
				calc.reset();
			}
			else
			{
				MathCalculators.MathBaseCalc c = extraCalc.get(domain);
				if(c == null)
				{
					c = MathCalculators.getCalculator(type, this);
					extraCalc.put(domain, c);
				}
				c.reset();
			}
		}

		public void removeDomain(String domain)
		{
			extraCalc.remove(domain);
		}
		
		
		/**
		 * Prefers the calculator's format; otherwise uses formatD4 with this entry's unit.
		 */
		public ValueFormat getValueFormat()
		{
			ValueFormat vf = calc == null ? null : calc.getValueFormat();
			return (vf == null) ? new ValueFormat("", unit, ValueFormat.formatD4) : vf;
		}
		
		/**
		 * Writes the line that the String constructor reads back; any "|" in the formula is
		 * replaced by deliReplacement so it is not taken as a field separator.
		 */
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("name:"); sb.append(name);
			sb.append("|");
			sb.append("enabled:"); sb.append(enabled ? 1 : 0);
			sb.append("|");
			sb.append("type:"); sb.append(type.name());
			sb.append("|");
			sb.append("samples:"); sb.append(samples);
			sb.append("|");
			sb.append("unit:"); sb.append(unit);
			sb.append("|");
			sb.append("formula:"); sb.append(formula.replace("|", deliReplacement));
			return sb.toString();
		}
		
		/**
		 * Loads only the columns to the left of this entry's column as variables, and collects
		 * their names in sb for the error printout. An entry already in error writes 0.
		 */
		public void calcRowComplete(DataRow dataRow, int domainColumn)
		{
			if(!enabled) return;
			
			script.getLocalVars().clear();
			double[] data = dataRow.getRow();
			StringBuilder sb = new StringBuilder();
			try
			{
				int j = Support.dataBase.header().getIndex(getFullName());
				for(int i=0; i < j; i++)
				{
					String name = Support.dataBase.header().getColumnNameAsIdentifier(i);
					sb.append(name + ", ");
					double value = data[i];
					 script.getLocalVars().getCreate(name).set(value);
				}
				double v = 0;
				if(!error)
				{
					v = script.expression(formula).asDouble();
					v = calc.processValue(v, dataRow.getValue(domainColumn));
				}
				dataRow.setValue(j, v);
			}
			catch(Exception ex)
			{
				error = true;
				errorMessage = ex.getMessage();
				System.out.println("Error: " + errorMessage);
				System.out.println("Formula: " + formula);
				System.out.println("Vars: " + sb.toString());
			}
		}
		
		/**
		 * The caller must have loaded the row's variables into script. An entry in error writes 0
		 * so the column stays filled; a new failure also disables the entry.
		 */
		public void calcRowPartial(int myIndex, Script script, DataRow dataRow, int domainColumn)
		{
			if(!enabled) return;
			
			try
			{
				if(error)
				{
					dataRow.setValue(myIndex, 0);
				}
				else
				{
					double v = script.expression(formula).asDouble();
					v = calc.processValue(v, dataRow.getValue(domainColumn));
					dataRow.setValue(myIndex, v);
				}
			}
			catch(Exception ex)
			{
				error = true;
				errorMessage = ex.getMessage();
				enabled = false;
				System.out.println("Error: " + errorMessage);
				ex.printStackTrace();
				System.out.println("Formula: " + formula);
				mathTableModel.sendNotifications(mathList.indexOf(this));
			}
		}
		
		/**
		 * Returns 0 when the entry is disabled, in error, or has no calculator for the domain,
		 * e.g. one never created by reset.
		 */
		public double calcDirect(String domain, double currentTime)
		{
			MathCalculators.MathBaseCalc c = calc;
			if(domain != null)
			{
				c = extraCalc.get(domain);
			}
			double v = 0;
			if(enabled && !error && c != null)
			{
				try
				{
					v = script.expression(formula).asDouble();
					v = c.processValue(v, currentTime);
				}
				catch(Exception ex)
				{
					error = true;
					errorMessage = ex.getMessage();
					System.out.println("Error: " + errorMessage);
					ex.printStackTrace();
					System.out.println("Formula: " + formula);
					mathTableModel.sendNotifications();
				}
			}
			return v;
		}
		
		/**
		 * The prefixed name is used both as the database column name and as the channel name.
		 */
		public String getFullName()
		{
			return "Math." + name;
		}
		public String getName()
		{
			return name;
		}
		public String getUnit()
		{
			return (unit == null) ? "" : unit;
		}
		public boolean isError()
		{
			return error;
		}
		public String errorMessage()
		{
			return errorMessage;
		}
		
		/**
		 * Like the other setters, returns without change while logging runs, so entries cannot be
		 * edited mid-run.
		 */
		public void setName(String name)
		{
			if(InterfaceThreads.isLogging()) return;
			this.name = Support.filterToIdentifier(name);
			changed = true;
		}
		public boolean isEnabled()
		{
			return enabled;
		}
		/**
		 * formatChanged and changed are raised only when the value actually flips.
		 */
		public void setEnabled(boolean enabled)
		{
			if(InterfaceThreads.isLogging()) return;
			if(this.enabled != enabled)
			{
				formatChanged = true;
				changed = true;
			}
			this.enabled = enabled;
		}
		public MathType getType()
		{
			return type;
		}
		public void setUnit(String unit)
		{
			if(InterfaceThreads.isLogging()) return;
			this.unit = (unit == null) ? "" : unit.replace("|", "");
			changed = true;
		}
		
		/**
		 * A new calculator replaces the old one, so running state is lost.
		 */
		public void setType(MathType type)
		{
			if(InterfaceThreads.isLogging()) return;
			this.type = type;
			changed = true;
			calc = MathCalculators.getCalculator(type, this);
		}
		/**
		 * Case-sensitive exact match; an unknown name returns false and leaves the type unchanged.
		 */
		public boolean setType(String type)
		{
			for(MathType mt : MathType.values())
			{
				if(mt.name().equals(type))
				{
					setType(mt);
					return true;
				}
			}
			return false;
		}
		
		public int getSamples()
		{
			return samples;
		}
		/**
		 * Rebuilds the main calculator and every domain calculator for the new sample count,
		 * keeping the domain keys but starting from fresh state.
		 */
		public synchronized void setSamples(int samples)
		{
			if(InterfaceThreads.isLogging()) return;
			this.samples = samples;
			calc = MathCalculators.getCalculator(type, this);
			
			List<String> domains = new ArrayList<>();
			domains.addAll(extraCalc.keySet());
			extraCalc.clear();
			for(String domain : domains)
			{
				extraCalc.put(domain, MathCalculators.getCalculator(type, this));
			}
			
			changed = true;
		}
		/**
		 * "-" or an empty string means 1, matching the "-" the table shows when samples are not
		 * needed; a non-numeric value returns false.
		 */
		public boolean setSamples(String samples)
		{
			try
			{
				if(samples.equals("-") || samples.length()==0)
				{
					setSamples(1);
				}
				else
				{
					setSamples(Integer.parseInt(samples));
				}
				return true;
			}
			catch(Exception ex)
			{
				return false;
			}
		}
		public String getFormula()
		{
			return formula;
		}
		public void setFormula(String formula)
		{
			if(InterfaceThreads.isLogging()) return;
			this.formula = formula.trim();
			changed = true;
		}
		public boolean needSamples()
		{
			return calc != null ? calc.needSamples() : false;
		}
	}
	
	public class MathTableModel implements TableModel
	{
		private Mathematics math = null;
		private List<TableModelListener> listeners = new ArrayList<TableModelListener>();
		
		MathTableModel(Mathematics math)
		{
			this.math = math;
		}
		
		@Override
		public void addTableModelListener(TableModelListener listener)
		{
			listeners.add(listener);
		}

		@Override
		public Class<?> getColumnClass(int column)
		{
			switch(column)
			{
			case 0: return String.class;
			case 1: return Boolean.class;
			case 2: return String.class;
			case 3: return MathType.class;
			case 4: return String.class;
			case 5: return String.class;
			default: return String.class;
			}
		}

		@Override
		public int getColumnCount()
		{
			return 6;
		}

		@Override
		public String getColumnName(int column)
		{
			switch(column)
			{
			case 0: return "Name";
			case 1: return "Enabled";
			case 2: return "Unit";
			case 3: return "Type";
			case 4: return "Samples";
			case 5: return "Source formula"; 
			default: return "?";
			}
		}

		@Override
		public int getRowCount()
		{
			return mathList.size();
		}

		public MathEntry getMathEntry(int row)
		{
			return mathList.get(row);
		}
		
		@Override
		public Object getValueAt(int row, int column)
		{
			MathEntry me = mathList.get(row);
			switch(column)
			{
			case 0: return me.getName();
			case 1: return me.isEnabled();
			case 2: return me.getUnit();
			case 3: return me.getType().name();
			case 4: return me.needSamples() ? me.getSamples() : "-";
			case 5: return me.getFormula();
			default: return "?";
			}
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			MathEntry me = mathList.get(row);
			switch(column)
			{
			// While logging, an enabled entry is locked; the Enabled column is locked for all
			// entries.
			case 0: return (me.enabled && InterfaceThreads.isLogging()) ? false : true; //Name
			case 1: return InterfaceThreads.isLogging() ? false : true; //Enabled
			case 2: return (me.enabled && InterfaceThreads.isLogging()) ? false : true; //Unit
			case 3: return (me.enabled && InterfaceThreads.isLogging()) ? false : true; //Type
			case 4: return mathList.get(row).needSamples() && (!me.enabled || !InterfaceThreads.isLogging()) ? true : false; //Samples
			case 5: return (me.enabled && InterfaceThreads.isLogging()) ? false : true; //Formula
			default: return false;
			}
		}

		@Override
		public void removeTableModelListener(TableModelListener listener)
		{
			listeners.remove(listener);
		}

		/**
		 * Editing enabled, type or formula clears the error flag so the entry is tried again.
		 */
		@Override
		public void setValueAt(Object value, int row, int column)
		{
			if(row >= mathList.size()) return;
			MathEntry me = mathList.get(row);
			switch(column)
			{
			case 0: me.setName((String)value); break;
			case 1: me.setEnabled((boolean)value); me.error = false; sendNotifications(row); break;
			case 2: me.setUnit((String)value); break;
			case 3: me.setType((String)value); me.error = false; sendNotifications(row); break;
			case 4: me.setSamples((String)value); break;
			case 5: me.setFormula((String)value); me.error = false; sendNotifications(row); break;
			}
		}
		
		/**
		 * When formatChanged is set, first sends an event with row -1, which Swing treats as a
		 * header row (structure change), then a general data-changed event.
		 */
		private void sendNotifications()
		{
			if(formatChanged)
			{
				formatChanged = false;
				for(TableModelListener ml : listeners)
				{
					ml.tableChanged(new TableModelEvent(mathTableModel, -1));
				}
			}
			for(TableModelListener ml : listeners)
			{
				ml.tableChanged(new TableModelEvent(mathTableModel));
			}
		}
		
		/**
		 * No event is sent while the table is empty.
		 */
		private void sendNotifications(int row)
		{
			if(mathTableModel.getRowCount() > 0)
			{
				for(TableModelListener ml : listeners)
				{
					ml.tableChanged(new TableModelEvent(mathTableModel, row, row));
				}
			}
		}
		
		/**
		 * Listeners are always called on the Swing event thread; calls from other threads are
		 * queued with invokeLater.
		 */
		public void changeNotification()
		{
			if(SwingUtilities.isEventDispatchThread())
			{
				sendNotifications();
			}
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						sendNotifications();
					}
				});
			}
		}

	}
	
	
	
	MathTableModel mathTableModel = new MathTableModel(this);
	public MathTableModel getTableModel()
	{
		return mathTableModel;
	}

	/**
	 * Starts with a "#Math" line, then one line per enabled entry with name, quoted unit, type,
	 * samples and the formula passed through Support.conditionalQuote; samples are written even
	 * for types that do not use them.
	 */
	public List<String> generateScriptMath()
	{
		List<String> list = new ArrayList<>();
		list.add("#Math");
		for(MathEntry m : mathList)
		{
			if(m.isEnabled())
			{
				list.add("#Math " + m.getName() + " \"" + m.getUnit() + "\" " + m.getType() +   " " + m.getSamples() + " " + Support.conditionalQuote(m.getFormula()));
			}
		}
		return list;
	}

	/**
	 * One "#ValueFormat Math.<name> <format>" line per enabled entry.
	 */
	public List<String> generateScriptValueFormats()
	{
		List<String> list = new ArrayList<>();
		for(MathEntry m : mathList)
		{
			if(m.isEnabled())
			{
				list.add("#ValueFormat Math." + m.name + " " + m.getValueFormat().format.toString());
			}
		}
		return list;
	}

	

	
	
	/**
	 * Shared by all entries: its local variables are cleared and refilled by calcMathColumns,
	 * calcRowComplete and resetCalc before formulas run.
	 */
	private Script script = new Script();

	
	
	
}
