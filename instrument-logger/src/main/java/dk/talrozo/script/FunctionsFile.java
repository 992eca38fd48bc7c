/*
 * The file group of the script functions, registered by Functions.addAll beside the colour, math
 * and system groups. Scripts reach files through executeFile and executeEmbeddedFile
 * (FunctionsSystem), popupFile and popupFilename (FunctionsPopup) and the # commands of the
 * command processor. No script, generated script or comment of the program calls a file function
 * beyond those, so this group adds no names of its own.
 */
package dk.talrozo.script;

public class FunctionsFile {

	public static void add() {
	}
}
