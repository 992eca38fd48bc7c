/*
 * The string group of the script functions, registered by Functions.addAll beside the colour,
 * math and system groups. Text is handled by the methods every string value carries (length,
 * substring, indexOf, replace, split, trim, toUpperCase, formatLeft and the others in VarValue and
 * VarValueString) and by the conversions in FunctionsSystem (string, double, doubleSI, int, bytes,
 * binConvString). No script, generated script or comment of the program calls a string function
 * beyond those, so this group adds no names of its own.
 */
package dk.talrozo.script;

public class FunctionsString {

	public static void add() {
	}
}
