/*
 * Check code for Var and the script engine. showType builds a multi-line text report of a Var: its
 * name, then one row per scalar type. Each row holds a Can flag, an Is flag and, when the Var can
 * be read as that type, the value. The struct and array rows show only the Is flag. main sets up
 * the system functions, compiles a template holding an embedded <? ?> script block, runs it and
 * prints the result as a string.
 */
package dk.talrozo.vars;

import dk.talrozo.script.FuncSystem;
import dk.talrozo.script.Program;
import dk.talrozo.script.Script;

public class Test {
    
    public static String showType(Var arg ) {
        StringBuilder b = new StringBuilder(1000);
        b.append("Name: ");
        b.append(arg.getName());
        b.append('\n');
        // An empty Var yields only the name line, with no type rows.
        if (arg.isEmpty()) return b.toString();
        
        b.append("Type/value info:\n");
        b.append("    ");
        b.append("Boolean:  ");
        // Each flag and its blank form have the same width, so the value column lines up across
        // all rows.
        b.append(arg.canBoolean() ? "Can " : "    ");
        b.append(arg.isBoolean()  ? "Is "  : "   ");      
        if (arg.canBoolean()) {
           b.append("  = ");  
           b.append(arg.asBoolean() ? "true" : "false");
        }
        b.append('\n');
        
        b.append("    ");
        b.append("Char:     ");
        b.append(arg.canChar() ? "Can " : "    ");
        b.append(arg.isChar()  ? "Is "  : "   ");      
        if (arg.canChar()) {
           b.append("  = '");  
           b.append(arg.asChar()); 
           b.append("'");  
        }
        b.append('\n');
        
        b.append("    ");
        b.append("Int:      ");
        b.append(arg.canInt() ? "Can " : "    ");
        b.append(arg.isInt()  ? "Is "  : "   ");      
        if (arg.canInt()) {
           b.append("  = ");  
           b.append(arg.asInt()); 
        }
        b.append('\n');
        
        b.append("    ");
        b.append("Long:     ");
        b.append(arg.canLong() ? "Can " : "    ");
        b.append(arg.isLong()  ? "Is "  : "   ");      
        if (arg.canLong()) {
           b.append("  = ");  
           b.append(arg.asLong()); 
        }
        b.append('\n');
        
        b.append("    ");
        b.append("Float:    ");
        b.append(arg.canFloat() ? "Can " : "    ");
        b.append(arg.isFloat()  ? "Is "  : "   ");      
        if (arg.canFloat()) {
           b.append("  = ");  
           b.append(arg.asFloat()); 
        }
        b.append('\n');
        
        b.append("    ");
        b.append("Double:   ");
        b.append(arg.canDouble() ? "Can " : "    ");
        b.append(arg.isDouble()  ? "Is "  : "   ");      
        if (arg.canDouble()) {
           b.append("  = ");  
           b.append(arg.asDouble()); 
        }
        b.append('\n');

        b.append("    ");
        b.append("String:   ");
        b.append(arg.canString() ? "Can " : "    ");
        b.append(arg.isString()  ? "Is "  : "   ");      
        if (arg.canString()) {
           b.append("  = \"");  
           b.append(arg.asString());
           b.append("\"");  
        }
        b.append('\n');

        b.append("    ");
        b.append("DateTime: ");
        b.append(arg.canDateTime() ? "Can " : "    ");
        b.append(arg.isDateTime()  ? "Is "  : "   ");      
        if (arg.canDateTime()) {
           b.append("  = \"");  
           b.append(arg.asString());
           b.append("\"");  
        }
        b.append('\n');


        b.append("    ");
        b.append("Struct:  ");
        b.append(arg.isStruct()  ? "Is "  : "   ");      
        b.append('\n');

        b.append("    ");
        b.append("Array:   ");
        b.append(arg.isArray()  ? "Is "  : "   ");      
        b.append('\n');

        return b.toString();
    }
    
    public static void main(String[] args) {
        Script script = new Script();

        // The system functions are added to the function list from Var.gl before the script is
        // compiled and executed.
        FuncSystem.init(Var.gl.getFuncList());
        

        // The text outside <? ?> is template output. The code inside prints a string, creates a
        // date with now(), gives it the d/M-yyyy pattern and prints it.
        Program pgm = script.compile(true, "Hello world <? print(\"xxx \");var d:=now();d.setFormat(\"d/M-yyyy\");print(d); ?>");

        script.executeEmbedded(pgm);

        System.out.println(script.getResult().asString());        
        
    }

}
