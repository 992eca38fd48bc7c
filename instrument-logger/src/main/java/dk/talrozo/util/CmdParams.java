/*
 * Applies one command-line argument: name=value sets a global variable, =code runs code as a
 * script, and =@file runs a file's contents. Without '=' it returns false.
 */
package dk.talrozo.util;

import dk.talrozo.script.Script;
import dk.talrozo.vars.Var;

import java.io.File;
import java.io.IOException;

public class CmdParams {

	public static boolean handleParam(String param) throws IOException  {
		int i = param.indexOf('=');
		if (i < 0)
			return false;
		if (i == 0) {
			String program = "";
			if (param.length() > 1 && param.charAt(1) == '@') {
				String filename = param.substring(2);
				program = FileUtil.readFileAsStringAutoCharset(new File(filename));
			} else
				program = param.substring(1);
			Script.globalExecute(program);
		} else {
			String name = param.substring(0,i);
			String value = param.substring(i+1);
			Var.gl.getCreate(name).setAuto(value);
		}
		return true;
	}

}
