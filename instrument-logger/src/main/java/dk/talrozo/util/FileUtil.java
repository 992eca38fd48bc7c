/*
 * Reads and writes text files either as lists of lines or as single strings. They use the platform
 * default charset through FileReader and FileWriter, or a named charset through stream readers and
 * writers. The auto-charset readers call fileEncoding to pick a charset from the file's leading
 * bytes, and strip a leading U+FEFF where the decoder leaves one. The auto-charset writers call
 * needUTF16 and write cp1252, or UTF-16LE with a byte order mark when the text does not fit cp1252,
 * since fileEncoding reads a file without a mark as cp1252. The other
 * helpers join backslash-continued lines, add a default folder and extension to a name, and check
 * file names through StringUtil.sanitiseFilename.
 */
package dk.talrozo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {
	
	/**
	 * Looks only at the first two bytes for a UTF-16 byte order mark in either byte order; read
	 * returns -1 past the end, so files shorter than two bytes give false.
	 */
	public static boolean isFileUtf16(File file) throws IOException {
        InputStream fileInputStream;

		fileInputStream = new FileInputStream(file);
        try {
			int b1 = fileInputStream.read();
			int b2 = fileInputStream.read();
	
			if (b1 == 0xFF && b2 == 0xFE) {
	            return true;
	        } else if (b1 == 0xFE && b2 == 0xFF) {
	            return true;
	        }
		} finally {
			fileInputStream.close();		
		}
		return false;
	}

	public static String fileEncoding(File file) throws IOException {
        InputStream fileInputStream;

		fileInputStream = new FileInputStream(file);
        try {
        	int b1 = fileInputStream.read();
        	// Any first byte below 200, including -1 for an empty file, returns cp1252 without
        	// reading further; only first bytes of 200 and up are tested for a byte order mark.
        	if (b1 < 200) {
        		return "cp1252";
        	}
			int b2 = fileInputStream.read();
	
			if (b1 == 0xFF && b2 == 0xFE) {
	            // Java's utf-16 decoder uses the mark to pick the byte order and consumes it.
	            return "utf-16";
	        } else if (b1 == 0xFE && b2 == 0xFF) {
	            return "utf-16";
	        } else if ((b1 == 0xef) && (b2 == 0xbb) && fileInputStream.read() == 0xbf) {
	        	return "utf-8";
	        }
		} finally {
			fileInputStream.close();		
		}
		return "cp1252";
	}
	

	/**
	 * Is a UTF-16/Unicode string reqiured to keep human readable text, or can it be other or 8bit charset files?
	 * @info Currently only the cp1252 8bit-charset is verified.
	 * @param str - the string is UTF-16/Unicode
	 * @return - true if utf-16 is required, 
	 */
	public static boolean needUTF16(String str) {
		// With REPORT, encode throws CharacterCodingException for any character cp1252 cannot
		// represent or any malformed input such as a lone surrogate, which gives true.
		try {
			Charset cs = Charset.forName("cp1252");
			CharsetEncoder ce = cs.newEncoder();
			ce.onMalformedInput(CodingErrorAction.REPORT);
			ce.onUnmappableCharacter(CodingErrorAction.REPORT);
			ce.encode(CharBuffer.wrap(str));	
		} catch (CharacterCodingException e) {
			return true;
		}
		return false;
	}
	
	/**
	 * Is a UTF-16 string reqiured to keep human readable text, or can it be other or 8bit charset files?
	 * @info Currently only the cp1252 8bit-charset is verified.
	 * @param list - the strings in UTF-16/Unicode
	 * @return - true if utf-16 is required, 
	 */
	public static boolean needUTF16(List<String> list) {
		try {
			Charset cs = Charset.forName("cp1252");
			CharsetEncoder ce = cs.newEncoder();
			ce.onMalformedInput(CodingErrorAction.REPORT);
			ce.onUnmappableCharacter(CodingErrorAction.REPORT);
			// The first string that fails to encode ends the check with true; an empty list gives
			// false.
			for (String str: list) {
				ce.encode(CharBuffer.wrap(str));
			}
		} catch (CharacterCodingException e) {
			return true;
		}
		return false;
	}
	
	public static List<String> readFileAsList(File file) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(file), 32*1024);
		List<String> list = new ArrayList<String>();
		try {
			// Lines are read while ready() reports input, in the default charset, and no byte
			// order mark character is removed.
			while(br.ready()) {
				list.add(br.readLine());
			}
		} finally {
			br.close();
		}
		return list;
	}

	/**
	 * Read cfg-file, ignore comments and empty lines
	 * 
	 * @param file - source
	 * @param comments - lines starting with this string are ignored
	 * @param trim - remove leading and trailing whitespace from each line
	 * @param removeEmptyLine - if true skip lines that are empty or contain only whitespace
	 * @return the remaining lines
	 * @throws IOException 
	 */
	public static List<String> readFileAsListAutoCharset(File file, String comments, boolean trim, boolean removeEmptyLine) throws IOException {
		String charset = fileEncoding(file);
        InputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis, charset);
		BufferedReader br = new BufferedReader(isr, 32*1024);
		List<String> list = new ArrayList<String>();
		try {
			while(br.ready()) {
				String line = br.readLine();
				// A leading U+FEFF or U+FFFE left by the decoder is removed; the test applies
				// until a line has been kept, so it also sees lines that follow dropped comment
				// lines.
				if (list.size() == 0 && line.length() > 0 && (line.charAt(0) == 0xfeff || line.charAt(0) == 0xfffe)) {
					line = line.substring(1);
				}
				// Trimming comes before the comment test, so with trim set an indented comment
				// line is also dropped.
				if (trim) {
					line = line.trim();
				}
				if (comments != null && comments.length() > 0 && line.startsWith(comments)) {
					line = null;				
				}
				// Uses its own trim, so whitespace-only lines are dropped even when trim is false.
				if (removeEmptyLine && line != null && line.trim().length() == 0) {
					line = null;				
				}
				if (line != null) {
					list.add(line);
				}
			}
		} finally {
			br.close();
		}
		return list;
	}
	

	public static String readFileAsString(File file) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(file), 32*1024);
		StringBuilder sb = new StringBuilder();
		try {
			while(br.ready()) {
				// Every line, including the last, gets CRLF, whatever line endings the file itself
				// had.
				sb.append(br.readLine());
				sb.append("\r\n");
			}
		} finally {
			br.close();
		}
		// The mark character is removed after reading, and only from position 0.
		if (sb.length() > 0 && (sb.charAt(0) == 0xfeff || sb.charAt(0) == 0xfffe)) {
			sb.deleteCharAt(0);		
		}
		
		return sb.toString();
	}
		

	public static List<String> readFileAsList(File file, String charsetName) throws IOException {
		List<String> list = new ArrayList<String>();
        InputStream fis = new FileInputStream(file);
		try {
			InputStreamReader isr = new InputStreamReader(fis, charsetName);
			BufferedReader br = new BufferedReader(isr, 32*1024);
			
			// Only the first line is checked for a leading U+FEFF or U+FFFE; an empty file gives
			// an empty list.
			if (br.ready()) {
				String line = br.readLine();
				if (line.length() > 0 && (line.charAt(0) == 0xfeff || line.charAt(0) == 0xfffe)) {
					line = line.substring(1);		
				}
				list.add(line);
			}

			while(br.ready()) {
				list.add(br.readLine());
			}
		} finally {
			fis.close();
		}
		return list;
	}
	
	public static String readFileAsString(File file, String charsetName) throws IOException {
        InputStream fis = new FileInputStream(file);
		StringBuilder sb = new StringBuilder(1000);
		try {
			InputStreamReader isr = new InputStreamReader(fis, charsetName);
			BufferedReader br = new BufferedReader(isr, 32*1024);
			// Unlike the default-charset version, this method removes no leading U+FEFF.
			while(br.ready()) {
				sb.append(br.readLine());
				sb.append("\r\n");
			}
		} finally {
			fis.close();
		}
		
		return sb.toString();
	}
	
	
	public static void writeFile(File file, List<String> list) throws IOException  {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file), 32*1024);
		try {
			for (String s: list) {
				bw.write(s);
				// CRLF is written after every line, including the last.
				bw.write("\r\n");
			}
		} finally {
			bw.close();
		}
	}
	
	
	public static void writeFileAutoCharset(File file, List<String> list) throws IOException  {
		// UTF-16LE is used only when some line cannot be encoded in cp1252; otherwise the file is
		// written in cp1252, which fileEncoding assumes for a file without a mark.
		if (FileUtil.needUTF16(list)) {
			writeFile(file, "utf-16le", list);
		} else {
			writeFile(file, "cp1252", list);
		}
	}
	
	
	public static void writeFileAutoCharset(File file, String str) throws IOException  {
		if (FileUtil.needUTF16(str)) {
			// A leading mark lets fileEncoding recognise the file as UTF-16 when it is read back.
			writeFile(file, "utf-16le", "\ufeff" + str);
		} else {
			writeFile(file, "cp1252", str);
		}
	}
	


	public static void writeFile(File file, String charsetName, List<String> list) throws IOException  {
		OutputStream os = new FileOutputStream(file);
		// Only UTF-8 and UTF-16LE get a byte order mark
		if (!charsetName.equalsIgnoreCase("UTF-16le") && !charsetName.equalsIgnoreCase("UTF-16be")
				&& charsetName.equalsIgnoreCase("UTF-8")) {
			// The mark bytes go to the raw stream before the writer wraps it, so they come first
			// in the file.
			os.write(0xef);
			os.write(0xbb);
			os.write(0xbf);
		}
		if (charsetName.equalsIgnoreCase("UTF-16le")) {
			os.write(0xff);
			os.write(0xfe);
		}
		
		OutputStreamWriter osw = new OutputStreamWriter(os, charsetName);
		BufferedWriter bw = new BufferedWriter(osw, 32*1024);
		try {
			for (String s: list) {
				bw.write(s);
				bw.write("\r\n");
			}
		} finally {
			bw.close();
		}
		
	}
	
	
	public static void writeFile(File file, String str) throws IOException {
		BufferedWriter bw = new BufferedWriter(new FileWriter(file), 32*1024);
		try {
			// The string is written as it is; no line ending is added.
			bw.write(str);
		} finally {
			bw.close();
		}
	}
	
	
	public static void writeFile(File file, String charsetName, String str) throws IOException {
		OutputStream os = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(os, charsetName);
		BufferedWriter bw = new BufferedWriter(osw, 32*1024);
		try {
			bw.write(str);
		} finally {
			bw.close();
		}
	}

	
	public static List<String> readFileAsListAutoCharset(File file) throws IOException {
		// The first-line check in readFileAsList removes a UTF-8 mark that the decoder keeps.
		return readFileAsList(file, fileEncoding(file));
	}

	

	public static String readFileAsStringAutoCharset(File file) throws IOException {
		// Reads through readFileAsString(File, String), which keeps any leading U+FEFF, so it is
		// removed here.
		String str = readFileAsString(file, fileEncoding(file));
		if (str.length() > 0 && str.charAt(0) == 0xfeff) {
			str = str.substring(1);
		}
		return str;
	}
	


	/**
	 * Cleanup List<String> for line split by \\ backslash
	 * 
	 * @param list
	 */
	public static void combineLongLines(List<String> list) {
		// Joins each line that ends in a backslash with the line after it, in place, replacing the
		// backslash with one space. Example: the lines a\ then b then c become "a b" and "c".
		StringBuilder sb = new StringBuilder();
		String line;
		
		int out = 0;
		int in = 0;
		while (in < list.size()) {
			line = list.get(in++);
			if (line.length() > 0 && line.charAt(line.length()-1) == '\\') {
				// A last line that ends in a backslash, with nothing after it, is kept with its
				// backslash.
				while (line.length() > 0 && line.charAt(line.length()-1) == '\\' && in < list.size()) {
					sb.append(line.substring(0, line.length()-1));
					sb.append(' ');
					line = list.get(in++);
				}
				sb.append(line);
				line = sb.toString();
				sb.setLength(0);
			}
			// out never passes in, so an entry is overwritten only after it has been read.
			list.set(out++, line);
		}
		while (list.size() > out) {
			// Removes the entries left over after compaction.
			list.remove(list.size()-1);
		}
	}

	
	public static File getFilePathWithDefaults(String defaultPath, String pathAndFile, String defaultExtension) {
		if (defaultExtension != null && !defaultExtension.equals("")) {
			int i = pathAndFile.lastIndexOf('.');
			int j = pathAndFile.lastIndexOf('/');
			// The extension is added when the name has no dot, or when its last dot comes after
			// the last '/' and is followed by four or more characters. Examples with csv: "data"
			// becomes "data.csv", "data.txt" is unchanged, "data.backup" becomes
			// "data.backup.csv".
			if (j != pathAndFile.length() && (i > j && i < pathAndFile.length() - 4 || i <= j)) {
				if (defaultExtension.charAt(0) == '.') {
					pathAndFile += defaultExtension;
				} else {
					pathAndFile += "." + defaultExtension;
				}
			}
		}
		File file = new File(pathAndFile);
		if (defaultPath != null && !defaultPath.equals("")) {			
			// The default folder is prepended only to relative paths, with '/' added when it does
			// not already end in a separator.
			if (!file.isAbsolute()) {
				if (defaultPath.charAt(defaultPath.length()-1) != '/' && defaultPath.charAt(defaultPath.length()-1) != '\\') {
					defaultPath += '/';
				}
				file = new File(defaultPath + pathAndFile);
			}
		}

		return file;
	}
	
	public static String getExtension(String filename) {
		int i = filename.lastIndexOf('.');
		if (i < 0) {
			return "";	
		}
		// Returns the text after the last dot, so "a.tar.gz" gives "gz"; with no dot the result is
		// an empty string.
		return filename.substring(i+1);
	}

	
	/**
	 * Check if filename is valid: the canonical path can be resolved
	 * and sanitising the name does not change it.
	 * 
	 * @param filename - name to check
	 * 
	 * @return true if all is ok
	 */
	public static boolean isFilenameValid(String filename) {
		File f = new File(filename);
		try { // Test if the path can be resolved on this system
			// getCanonicalPath is called only for its IOException; its result is not used.
			f.getCanonicalPath();
			
			// Any change made by StringUtil.sanitiseFilename counts as invalid.
			if (!filename.equals(StringUtil.sanitiseFilename(filename))) {
				return false;
			}
		} catch(IOException e) {
			return false;
		}
		return true;
	}
}
