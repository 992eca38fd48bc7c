/*
 * Lists the script control statement kinds a Condition can track.
 */
package dk.talrozo.script;

enum ConditionKind { UNDEF, IF, REPEAT, WHILE, FOR, FOREACH }
