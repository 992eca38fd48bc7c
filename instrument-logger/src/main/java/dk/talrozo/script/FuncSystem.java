/*
 * Registers four script functions on the given registry: the current date, a variable built from
 * strings, a variable looked up by name, and hours, minutes and seconds converted to a second
 * count. Each one checks its argument count first. invalidNumberOfParams always throws, so the
 * code after it runs only when the count is valid.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;
import dk.talrozo.vars.VarValue;

import java.util.Date;
import java.util.List;

public class FuncSystem {
	
	public static void init(Functions functions) {
        functions.add(new Functions.FuncVarValue("now") {
            public Var execute(VarValue value, Script script, List<Var> params) {
                if(params.size() != 0) { invalidNumberOfParams(script, "none"); }
                return Var.createValue(new Date());
            }
        });

        functions.add(new Functions.FuncVarValue("createVar") {
            public Var execute(VarValue value, Script script, List<Var> params) {
                // A single string goes to createValueAuto alone; two strings become its second and
                // third arguments, with null as the first.
                if(params.size() == 1) { return Var.createValueAuto(params.get(0).asString()); }
                else if(params.size() == 2) { return Var.createValueAuto(null, params.get(0).asString(), params.get(1).asString()); }
                invalidNumberOfParams(script, "1 or 2");
                // Not reached, because invalidNumberOfParams always throws.
                return Var.createValue(new Date());
            }
        });

        functions.add(new Functions.FuncVarValue("val") {
            public Var execute(VarValue value, Script script, List<Var> params) {
                if(params.size() != 1) { invalidNumberOfParams(script, "1"); }
                // Returns whatever script.getVar gives for the name passed as a string.
                return script.getVar(params.get(0).asString());
            }
        });

          functions.add(new Functions.FuncVarValue("HMSToSeconds") {
              public Var execute(VarValue value, Script script, List<Var> params) {
                  long time=0;
                  if(params.size() == 3) { 
                      // Computed in int and then widened to long; 1, 2, 3 gives 3600 + 120 + 3 =
                      // 3723.
                      time= params.get(0).asInt()*60*60+params.get(1).asInt()*60+params.get(2).asInt();
                    } else  if(params.size() == 1) { 
                        // Splits on ':', so "01:02:03" gives three parts and 3723 seconds; each
                        // part must parse as an integer or Integer.valueOf throws
                        // NumberFormatException.
                        String s [] = params.get(0).asString().split("[:]");
                        if (s.length!=3) invalidNumberOfParams(script, "hour,minutes,seconds   or  hh:mm:ss string");
                        time= Integer.valueOf(s[0])*60*60+Integer.valueOf(s[1])*60+Integer.valueOf(s[2]);
                      }
                  else { invalidNumberOfParams(script, "hour,minutes,seconds   or  hh:mm:ss"); }
                  return Var.createValue(time);
              }
          });	
        
	}
}
