/*
 * Keeps a name-to-function table for the script language, with one shared static instance returned
 * by gf(). addAll fills that instance by calling each function group's add method. Scripts reach
 * functions through get or execute, which throw UnknownFunctionException for an unknown name. Func
 * is the base of every entry. Its subclasses either run script text in a child Script with the
 * arguments in a params array, or hand a bound Var or VarValue to their execute.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;
import dk.talrozo.vars.VarValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Functions {
	private Map<String, Func> funcList = new HashMap<String, Func> (100);
	static Functions functions = new Functions();
	
    /**
     * Keyed by func.name; adding an existing name replaces the older entry.
     */
    public void add(Func func) {
        funcList.put(func.name, func);
    }

    public void remove(String name) {
        funcList.remove(name);
    }

    /**
     * Returns null for an unknown name, whereas get throws.
     */
    public Func find(String name) {
        return funcList.get(name);
    }
    
    public Func get(String name, Script script) {
    	Func f = funcList.get(name);
    	if (f == null)
    		throw new ProgramExceptions.UnknownFunctionException(script, "Function "+name+" not found");
    	return f;
    }
    
    public static Functions gf() {
    	return functions;
    }

    public Var execute(String name, Script script, List<Var> params) {
    	Func f = funcList.get(name);
        // UnknownFunctionException always throws, so f is non-null past this line.
        if(f == null) UnknownFunctionException(script, name);
        return f.execute(script, params);    	
    }

    public static void UnknownFunctionException(Script script, String name) {
		throw new ProgramExceptions.UnknownFunctionException(script, "Function "+name+" not found");    	    	
    }

	/**
	 * Names get "()" appended and are sorted in natural order, so "b" and "a" give "a()", "b()".
	 */
	public List<String> getFuncList()  {
		List<String> list = new ArrayList<String>();
		for(String s: funcList.keySet()) {
			list.add(s+"()");
		}
		list.sort(null);
		return list;
	}

	public static void removeAll() {
		functions.funcList.clear();
	}
	
	/**
	 * Groups are registered in this order; if two define the same name, the later one wins because
	 * add replaces.
	 */
	public static void addAll() {
         FunctionsColor.add();
         FunctionsFile.add();
         FunctionsMath.add(); 
         FunctionsString.add(); 
         FunctionsSystem.add();
         FunctionsElectronic.add();
         FunctionSolve.add();
         FunctionsSumIntegrate.add();
         FunctionsProbabilities.add();
         FunctionsPopup.add();
	}

	//----------------------------------------------
	public static abstract class Func {
		public String name;
		
		
		public Func() {}
		public Func(String name) { this.name = name; }
		/**
		 * Always throws, so code after a call to it runs only for a valid argument count.
		 */
		public static void invalidNumberOfParams(Script script, String required) {
			throw new ProgramExceptions.InvalidNumberOfParamsException(script, "Invalid number of params, requires: "+required); 
		}
		/** Execute the function with parameters. */
		public abstract Var execute(Script script, List<Var> params);
		
		public String format() { return "any;..."; }
	}
	
	//----------------------------------------------
	public static class FuncScript extends Functions.Func {
		private String definition = null; 
	    
		public FuncScript(String name, String script) {
			super(name);
			definition = script;
		}
		@Override
		public Var execute(Script script, List<Var> params) {
			// Each call runs the definition in a new child Script, with the arguments placed by
			// index into an array named params.
			Script s = new Script(script);
			Var p = Var.createArray("params");
			for(int i=0; i<params.size(); i++)
				p.addVar(i, params.get(i));
			return s.execute(definition, p);
		}
		
		@Override 
		public String format() { return "any;..."; }
	}

	//----------------------------------------------
	public static class FuncScriptEmbedded extends Functions.Func {
		private String definition = null; 
	    
		public FuncScriptEmbedded(String name, String script) {
			super(name);
			definition = script;
		}
		@Override
		public Var execute(Script script, List<Var> params) {
			Script s = new Script(script);
			Var p = Var.createArray("params");
			for(int i=0; i<params.size(); i++)
				p.addVar(i, params.get(i));
			// The embedded execution's result is wrapped in a new value Var.
			return Var.createValue(s.executeEmbedded(definition, p));
		}
		
		@Override 
		public String format() { return "any;..."; }
	}
	
	//----------------------------------------------
	public static abstract class FuncVar extends Functions.Func {
		
		private Var var;
		
		/**
		 * This constructor sets no name, so name must be assigned before add, which keys the table
		 * by it.
		 */
		public FuncVar(Var var) {
			this.var = var;
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {
			return execute(var, script, params);
		}
		
		public abstract Var execute(Var value, Script script, List<Var> params);
		
		@Override 
		public String format() { return "any;..."; }

	}

	//----------------------------------------------
	public static abstract class FuncVarValue extends Functions.Func {
		
		private VarValue value;
		
		public FuncVarValue(VarValue value) {
			this.value = value;
		}
		
		/**
		 * Created by name with no value; setValue can supply one later, and until then execute
		 * receives null.
		 */
		public FuncVarValue(String name) {
			super(name);
			this.value = null;
		}
		
		public void setValue(VarValue value) {
			this.value = value;
		}
		
		@Override
		public Var execute(Script script, List<Var> params) {
			return execute(value, script, params);
		}
		
		public abstract Var execute(VarValue value, Script script, List<Var> params);
		
		@Override 
		public String format() { return "any;..."; }

	}
}
