/*
 * Holds the runtime state of one open script control statement, of the kind given by
 * ConditionKind, tied to its program position; the constructor clears the loop fields.
 */
package dk.talrozo.script;

import dk.talrozo.vars.Var;

class Condition{
          
        public Condition(Program.ProgramPosition programPosition, ConditionKind ck) { 
            this.programPosition = programPosition; 
            this.ck = ck; 
            ref =null; 
            endValue = null; 
            index = 0;
            down = false;
        }

        boolean enabled = true;
        boolean enabledUsed = false;
        boolean isBreak = false;
        Program.ProgramPosition programPosition;
        ConditionKind ck;
        boolean down;  // Used for "for" statement because we can either count up or down
        Var ref;       // for "foreach" this could be a collection of inner structs
        Var endValue;
        int index;
    }
