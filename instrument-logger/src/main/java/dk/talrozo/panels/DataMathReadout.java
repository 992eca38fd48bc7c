/*
 * Runs user scripts that compute one or more readout values and formats them for display panels.
 * reset() builds a fresh Script with local variables dt, time and display (or display1…displayN),
 * then runs the init script. Each update call then sets time and dt, runs the update script, and
 * reads back the display variables, either as formatted strings with units or as raw long or
 * double values. init() must run first to size the arrays and install demo scripts, and setParams
 * replaces the name, scripts, units and formats. Script errors are kept in errorMessage until a
 * later reset() succeeds.
 */
package dk.talrozo.panels;

import dk.talrozo.main.Support;
import dk.talrozo.main.ValueFormat;
import dk.talrozo.script.Script;
import dk.talrozo.vars.Var;

/** 
 * This class is not a panel, but is used by the panels that support mathematical calculations from readouts.
 */
public class DataMathReadout
{
   private int readouts = 0;
   private Script script = null;
   private String nameString = null;
   private String initScript = null;
   private String updateScript = null;
   private String[] units = null;
   private String errorMessage = "";
   private ValueFormat.ValueFormatter[] format;
   /**
    * Time of the previous update or reset in milliseconds; it is shared by all update variants, so
    * dt measures the time since whichever ran last.
    */
   private long lastTime = System.currentTimeMillis();
   private Var[] display = null;
   private Var dt = null;
   private Var time = null;
   private boolean bits = false;
   /**
    * May be null when built through the package constructor; reset() then creates a Script with a
    * null parent.
    */
   private BasicPanel bp;
   
   public DataMathReadout(BasicPanel bp, int readouts)
   {
      this.bp = bp;
      init(readouts, false);
   }
   
   DataMathReadout(int readouts, boolean bits)
   {
      init(readouts, bits);
   }
   
   public boolean isBits()
   {
      return bits;
   }

   public void init(int readouts, boolean bits)
   {
      this.readouts = readouts;
      this.bits = bits;
      units = new String[readouts];
      format = new ValueFormat.ValueFormatter[readouts];
      display = new Var[readouts];
      for (int i = 0; i < readouts; i++)
      {
         units[i] = "";
         format[i] = ValueFormat.getFormatter("SI");
         // A single readout uses the variable "display"; several readouts use display1, display2,
         // and so on.
         display[i] = Var.createValue("display" + (readouts == 1 ? "" : (i + 1)), "");
      }
      dt = Var.createValue("dt", 0);
      time = Var.createValue("time", 0);
      // Demo scripts. In bits mode the value counts 0..62 and wraps, and bitNames declares six
      // labels; with three or more readouts, display3 holds text, so it gets the Text formatter.
      if (readouts == 1)
      {
         if (bits)
         {
            updateScript = "display=(display+1)%63;";
            initScript = "bitNames=\"B0 B1 B2 B3 B4 B5\"";
         }
         else
         {
            updateScript = "display=display+0.01;";
            initScript = "";
         }
      }
      else 
      {
         updateScript = 
               "display1=display1+0.01;\n" +
               "display2=display2-0.01;\n";
         initScript = "display2=100;\n";
         if (readouts >= 3)
         {
            initScript += "display3=\"Hello\";\n";
            format[2] = ValueFormat.getFormatter("Text");
         }
         if (readouts >= 4)
            updateScript += "display4=display1*10/3;\n";
         if (readouts >= 5)
            updateScript += "display5=(display1*display2*1.1)/2.0;\n";
      }
      nameString = "Test " + readouts;
      reset();
   }
   
   public String getVarAsString(String varName, String def)
   {
      if (script == null)
         script = new Script(bp.script);
      // Reads a variable left by the scripts, falling back to def, and creates a script on first
      // use if none exists yet.
      return script.getLocalVars().getAsString(varName, def);
   }
   
   public String getName()
   {
      return nameString;
   }
   
   public void setName(String name)
   {
      nameString = name;
   }
   
   public BasicPanel.ParamsSet getParamsSet(BasicPanel.ParamsSet ps)
   {
      ps.addParams(new String[]{"unit", "format"});
      // The three channels are the readout name, the init script and the update script, in that
      // order, as read by setParams.
      ps.nChannels = 3;
      return ps;
   }

   public void setParams(BasicPanel.ParamsSet paramsSet)
   {
      nameString = paramsSet.channels.get(0);
      initScript = paramsSet.channels.get(1);
      updateScript = paramsSet.channels.get(2);

      String[] uu;
      
      // Only as many units as both arrays allow are copied; extra entries are ignored, and
      // readouts without an entry keep their previous unit.
      uu = paramsSet.getStrings("unit");
      if (uu != null)
         for (int i = 0; i < readouts && i < uu.length; i++)
            units[i] = uu[i];
      
      String[] ff = paramsSet.getStrings("format");
      if (ff != null)
         for (int i = 0; i < readouts && i < ff.length; i++)
            format[i] = ValueFormat.getFormatter(ff[i]);
      
      // Rebuilds the script so that the new init script runs at once.
      reset();
   }
   
   public boolean isEmpty()
   {
      if (nameString == null || nameString.length() == 0 || updateScript == null || updateScript.length() == 0)
         return true;
      else
         return false;
   }

   public boolean isError()
   {
      return !errorMessage.isEmpty();
   }

   public int getReadouts()
   {
      return readouts;
   }

   public String getUnit(int i)
   {
      return units[i];
   }

   public void setUnit(int i, String unit)
   {
      // Spaces become underscores because generateParams writes the units as one space-terminated
      // token joined by ':'.
      units[i] = unit.replace(" ", "_");
   }
   
   public String getInitScript()
   {
      return initScript;
   }
   
   public void setInitScript(String script)
   {
      this.initScript = script;
   }

   public String getUpdateScript()
   {
      return updateScript;
   }
   
   public void setUpdateScript(String script)
   {
      this.updateScript = script;
   }
   
   public void setUnit(String script)
   {
      this.updateScript = script;
   }
   
   public ValueFormat.ValueFormatter getFormat(int i)
   {
      return format[i];
   }
   
   public void setFormat(int i, String name)
   {
      format[i] = ValueFormat.getFormatter(name);
   }

   public String[] updateHot()
   {
      // Formats the current display values without running the update script; if formatting
      // throws, the remaining entries stay null.
      String[] result = new String[readouts];
      try
      {
         for (int i = 0; i < readouts; i++)
            result[i] = format[i].formatDisplay(display[i]) + units[i];
      }
      catch (Exception e)
      {
      }
      
      return result;
   }
   
   public long[] updateLong()
   {
      if (script == null)
         script = new Script(bp.script);

      long t = System.currentTimeMillis();
      // Calls 250 ms apart set dt to 0.25, and time is the current time in seconds since the
      // epoch.
      long dt = t - lastTime;
      lastTime = t;
      time.set(lastTime / 1000.0);
      this.dt.set(dt / 1000.0);

      long[] result = new long[readouts];
      try
      {
         script.execute(updateScript);
         for (int i = 0; i < readouts; i++)
         {
            result[i] = display[i].asLong();
         }
         
         return result;
      }
      catch (Exception e)
      {
         errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
         // Returns null on failure; the message stays available through isError().
         return null;
      }
   }

   public double[] updateDouble()
   {
      if (script == null)
         script = new Script(bp.script);

      long t = System.currentTimeMillis();
      long dt = t - lastTime;
      lastTime = t;
      time.set(lastTime / 1000.0);
      this.dt.set(dt / 1000.0);

      double[] result = new double[readouts];
      try
      {
         script.execute(updateScript);
         for (int i = 0; i < readouts; i++)
         {
            result[i] = display[i].asDouble();
         }
         
         return result;
      }
      catch (Exception e)
      {
         errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
         return null;
      }
   }

   public String[] update()
   {
      if (script == null)
         script = new Script(bp.script);

      long t = System.currentTimeMillis();
      long dt = t - lastTime;
      lastTime = t;
      time.set(lastTime / 1000.0);
      this.dt.set(dt / 1000.0);

      String[] result = new String[readouts];
      try
      {
         // On failure every readout shows the error message instead of a value.
         script.execute(updateScript);
         for (int i = 0; i < readouts; i++)
            result[i] = format[i].formatDisplay(display[i]) + units[i];
      }
      catch (Exception e)
      {
         errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
         for (int i = 0; i < readouts; i++)
            result[i] = errorMessage;
      }
      
      return result;
   }
   
   public void reset()
   {
      // Each reset uses a new script and re-registers the same Var objects, which the update
      // methods read after the script runs. Display values start at 0 before the init script runs.
      script = new Script(bp == null ? null : bp.script);
      dt.set(0);
      time.set(0);
      script.addLocalVar(dt);
      script.addLocalVar(time);
      if (bits)
         script.addLocalVar("bitNames", new Var());
      for (int i = 0; i < readouts; i++)
      {
         display[i].set(0);
         script.addLocalVar(display[i]);
      }
      
      try
      {
         if (initScript != null && initScript.length() > 0)
            script.execute(initScript);
         errorMessage = "";
      }
      catch (Exception e)
      {
         // A failing init script leaves the readouts at their reset values.
         errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
      }
      lastTime = System.currentTimeMillis();
   }
   
   private boolean formatChanged()
   {
      // Returns true when any readout uses a format other than SI, which tells generateParams to
      // write the format parameter.
      for (int i = 0; i < readouts; i++)
         if (!format[i].getName().equals("SI"))
            return true;
      return false;
   }

   public String generateParams()
   {
      StringBuilder sb = new StringBuilder();
      // With two readouts, the name "Test 2" and empty units, the output begins ` "Test 2" "…" "…"
      // unit:: `, with the two scripts escaped for the command line.
      sb.append(" \"");
      sb.append(nameString);
      sb.append("\" \"");
      sb.append(Support.escapeForCommandLine(initScript));
      sb.append("\" \"");
      sb.append(Support.escapeForCommandLine(updateScript));
      sb.append("\" ");
      
      sb.append("unit");
      for (int i = 0; i < readouts; i++)
      {
         sb.append(":");
         sb.append(units[i]);
      }
      sb.append(" ");
      if (formatChanged())
      {
         sb.append("format");
         for (int i = 0; i < readouts; i++)
         {
            sb.append(":");
            sb.append(format[i].getName());
         }
         sb.append(" ");
      }
      return sb.toString();
   }
}
