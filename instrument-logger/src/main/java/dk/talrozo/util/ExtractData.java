/*
 * Keeps a working list of text lines and reduces it step by step to the values a caller wants.
 * loadText splits the text into lines and stores that list as both the current data and the
 * original. The line filters and line edits each build a new list and replace the current one, so
 * reset can always go back to the loaded lines. Values are then taken from each remaining line by
 * Filter objects applied in sequence, each starting where the previous one stopped.
 * filterAndGetValues and filterAndGetValues2 parse a command string into those line filters and
 * value filters in one call; loadText must run first, since data starts out null.
 */
package dk.talrozo.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractData {
	/**
	 * Current lines; every filter and edit method assigns a new list here instead of changing the
	 * existing one.
	 */
	private List<String> data = null;
	/**
	 * The list built by loadText; it stays as loaded because the methods in this class never
	 * modify a list in place, which is what lets reset reuse it.
	 */
	private List<String> orginalData = null;

	
	/**
	 * Package-private, so instances are created only from classes in dk.talrozo.util.
	 */
	ExtractData() {
		
	}
	
	
	
	//*******************************************************************************
	//
	// Filters 
	//
	//*******************************************************************************
	/**
	 * Base class for filters extracting a value from one line
	 * 
	 */
	public static abstract class Filter {
		/**
		 * Set by match: the extracted text after a hit, and null after a miss in the subclasses
		 * shown; it starts out empty.
		 */
		protected String value;
		/**
		 * Position in the line just past the extracted value, where getValues starts the next
		 * filter or the next repeat of this one.
		 */
		protected int next = 0;
		
		public Filter() {
			this.value = "";
		}
		
		public boolean match(String line) {
			return match(0, line);
		}
		
		public abstract boolean match(int s, String line);
		public String getMatch() {
			return value;
		}
		public int getNext() {
			return next;
		}
		/**
		 * getValues keeps calling match from getNext on the same line while this returns true,
		 * collecting every further hit.
		 */
		public boolean getRepeat() {
			return false;
		}
	}
	
	/**
	 * Extracts the text matching one pattern
	 * 
	 */
	public static class FilterMatch extends Filter {
		/**
		 * Compiled once; the matcher is reset for every line, so value and next always describe
		 * only the most recent call.
		 */
		private Pattern p = null;
		private Matcher m = null;

		/**
		 * One pattern to match on source, used to extract value
		 * 
		 * @param match - pattern to match on source, used to extract value
		 */
		FilterMatch(String match) {
			p = Pattern.compile(match);
			m = p.matcher("");
		}
		
		/**
		 * Checks if one line matches the pattern (specified in constructor), extract value and set next match position
		 * 
		 * @param s - start match at this position in source
		 * @param line - line to match on
		 * @return true if line matches pattern 
		 */
		@Override
		public boolean match(int s, String line) {
			m.reset(line);
			// find(s) searches from index s, which must lie between 0 and the line length.
			// Example: pattern \d+ on "a12b34" from 0 gives value "12" and next 3; from 3 it gives
			// "34" and next 6.
			if (m.find(s)) {
				value = m.group();
				next = m.end();
				return true;
			}
			// On a miss next stays at s, so the following filter searches from the same place this
			// one did.
			value = null;
			next = s; // try same line again
			return false;
		}
	}
	
	/**
	 * Like FilterMatch, but repeated to extract every following match in the line
	 * 
	 */
	public static class FilterMatchMultiple extends FilterMatch {
		FilterMatchMultiple(String match) {
			super(match);
		}
		
		/**
		 * The only difference from FilterMatch: getValues repeats this filter along the line until
		 * it misses, so \d+ on "1 22 333" yields three values.
		 */
		public boolean getRepeat() {
			return true;
		}
	}
	
	
	/**
	 * Extracts the text between a match of one pattern and a following match of another pattern
	 * 
	 */
	public static class FilterFromTo extends Filter {
		private Pattern p1 = null;
		private Pattern p2 = null;
		private Matcher m1 = null;
		private Matcher m2 = null;

		/**
		 * Two patterns to match on source, the text between them is the value
		 * 
		 * @param matchFrom - pattern in front of the value
		 * @param matchTo - pattern after the value
		 */
		FilterFromTo(String matchFrom, String matchTo) {
			p1 = Pattern.compile(matchFrom);
			p2 = Pattern.compile(matchTo);
			m1 = p1.matcher("");
			m2 = p2.matcher("");
		}
		
		/**
		 * Checks if one line matches the patterns (specified in constructor), extract value and set next match position
		 * 
		 * @param s - start match at this position in source
		 * @param line - line to match on
		 * @return true if line matches patterns 
		 */
		@Override
		public boolean match(int s, String line) {
			m1.reset(line);
			m2.reset(line);
			// The end pattern is searched only from the end of the start match, so it must follow
			// the start match on the same line.
			if (m1.find(s) && m2.find(m1.end())) {
				int i = m1.end();
				int j = m2.start();
				value = line.substring(i, j);
				// next is the start of the end match, not its end, so the closing text stays
				// available to the next filter. Example: from \[ to \] on "x[abc]y" gives value
				// "abc" and next 5.
				next = j;
				return true;
			}
			value = null;
			next = s; // try same line again
			return false;
		}
	}
	
	
	//*******************************************************************************
	//
	// Filling list with data from source 
	//
	//*******************************************************************************
	/**
	 * Currently does nothing
	 * 
	 * @param fname - full path to file
	 */
	public void loadFile(String fname) {
		
	}
	
	/**
	 * Load text as list
	 * 
	 * @param text
	 */
	public void loadText(String text) {
		data = new ArrayList<String>();
		// Splitting on runs of CR and LF drops blank lines; text that starts with a line break
		// yields an empty first element, and trailing breaks yield nothing. Example: "a\r\n\r\nb"
		// gives ["a", "b"].
		for (String line: text.split("[\r\n]+")) {
			data.add(line);
		}
		// The same list object as data; it is not copied.
		orginalData = data;
	}
	
	
	//*******************************************************************************
	//
	// Handling current data list
	//
	//*******************************************************************************
	public void reset() {
		// Brings back the lines as loaded, undoing every line filter and edit made since loadText.
		data = orginalData;
	}


	//*******************************************************************************
	//
	// Filter out lines from source
	//
	//*******************************************************************************
	/**
	 * @param match
	 * @param includeWhenMatch
	 */
	public void filterLinesMatching(String match, boolean includeWhenMatch) {
		Pattern p = Pattern.compile(match);
		List<String> newData = new ArrayList<String>();
		Matcher m = p.matcher("");
		
		for (String line: data) {
			m.reset(line);
			if (includeWhenMatch) {
				// matches() needs the whole line to fit the pattern, so \d+ accepts "123" but not
				// "a123"; filterLinesContains accepts both.
				if (m.matches()) {
					newData.add(line);
				}
			} else {
				if (!m.matches()) {
					newData.add(line);
				}
			}
		}
		data = newData;
	}
	
	
	/**
	 * @param match
	 * @param includeWhenContains
	 */
	public void filterLinesContains(String match, boolean includeWhenContains) {
		Pattern p = Pattern.compile(match);
		List<String> newData = new ArrayList<String>();
		Matcher m = p.matcher("");
		
		for (String line: data) {
			m.reset(line);
			if (includeWhenContains) {
				// find() accepts a hit anywhere in the line.
				if (m.find()) {
					newData.add(line);
				}
			} else {
				if (!m.find()) {
					newData.add(line);
				}
			}
		}
		data = newData;
	}
	

	//*******************************************************************************
	//
	// Edit lines searching for match
	// each line will be shorter, after edit
	//
	//*******************************************************************************
	public void editLineRemoveStart(int start) {
		List<String> newData = new ArrayList<String>();
		for (String line: data) {
			// Lines shorter than start are dropped, not kept; a line of exactly start characters
			// becomes empty. Example with start 3: "abcdef" gives "def" and "ab" is removed.
			if (line.length() >= start) {
				newData.add(line.substring(start));
			}
		}
		data = newData;
	}

	/**
	 * Removes the last start characters and drops shorter lines; with start 2, "abcdef" gives
	 * "abcd".
	 */
	public void editLineRemoveEnd(int start) {
		List<String> newData = new ArrayList<String>();
		for (String line: data) {
			if (line.length() >= start) {
				newData.add(line.substring(0, line.length() - start));
			}
		}
		data = newData;
	}

	/**
	 * Keeps the first start characters and drops shorter lines; with start 2, "abcdef" gives "ab".
	 */
	public void editLineKeepStart(int start) {
		List<String> newData = new ArrayList<String>();
		for (String line: data) {
			if (line.length() >= start) {
				newData.add(line.substring(0, start));
			}
		}
		data = newData;
	}

	public void editLineIncludeMatch(String match) {
		Pattern p = Pattern.compile(match);
		List<String> newData = new ArrayList<String>();
		Matcher m = p.matcher("");
		
		for (String line: data) {
			m.reset(line);
			// Only the first match of each line is kept; lines without a match disappear from the
			// list.
			if (m.find()) {
				newData.add(line.substring(m.start(), m.end()));
			}
		}
		data = newData;
	}

	public void editLineRemoveMatch(String match) {
		Pattern p = Pattern.compile(match);
		List<String> newData = new ArrayList<String>();
		Matcher m = p.matcher("");
		
		for (String line: data) {
			m.reset(line);
			// Cuts out only the first match; lines without a match are dropped rather than kept
			// unchanged. Example: \s+ on "a b c" gives "ab c".
			if (m.find()) {
				newData.add(line.substring(0, m.start()) + line.substring(m.end())) ;
			}
		}
		data = newData;
	}
	
	
	
	//*******************************************************************************
	//
	// getValue, values in source is return as list of strings.
	//
	//*******************************************************************************
	/**
	 * Search lines of text for filter where one matching pattern should be present. One result per matching line
	 * 
	 * @param match - patter to match in text (individual items)
	 * 
	 * @return
	 */
	public List<String> getValueMatch(String match) {
		return getValue(new FilterMatch(match));
	}
	
	/**
	 * Search lines of text for filter where two matching pattern should be present. Any text in between is return as one result.
	 * 
	 * @param matchFrom - first pattern to match in source
	 * @param matchTo - second pattern to match in source
	 * 
	 * @return
	 */
	public List<String> getValueFromTo(String matchFrom, String matchTo) {
		return getValue(new FilterFromTo(matchFrom, matchTo)); 
	}
	
	
	/**
	 * Search lines of text for filter.
	 * 
	 * @param f - filter to apply on each line
	 * 
	 * @return single list with one value from each matching line
	 */
	public List<String> getValue(Filter f) {
		List<String> newData = new ArrayList<String>();
		
		// Each line is matched from position 0 and yields at most one value; lines without a match
		// add nothing, so result positions do not line up with line positions.
		for (String line: data) {
			if (f.match(line)) {
				newData.add(f.getMatch());
			}
		}
		return newData;
	}
	
	
	
	/**
	 * Produces one row per line: the filters run in order along the line, each from where the
	 * previous one ended, and their values form the row. The same filter objects are reused for
	 * every line.
	 */
	public List<List<String>> getValues(List<Filter> filters, boolean getAllSources) {
		List<List<String>> newData = new ArrayList<List<String>>();
		
		for (String line: data) {
			List<String> ll = new ArrayList<String>();

			int pos = 0;
			for (Filter f: filters) {
				// A hit moves pos forward, so later filters see only the text to its right.
				// Example: filters \d+ then [a-z]+ on "12ab 34" give the row ["12", "ab"].
				if (f.match(pos, line)) {
					ll.add(f.getMatch());
					pos = f.getNext();
					while (f.getRepeat() && pos < line.length()
							&& f.match(f.getMatch().isEmpty() ? pos + 1 : pos, line)) {
						ll.add(f.getMatch());
						pos = f.getNext();
					}
				} else if (getAllSources) {
					// With getAllSources a miss puts null in the row and leaves pos unchanged;
					// without it, one miss discards the whole line.
					ll.add(null);
				} else {
					ll.clear();
					break;
				}
			}
			
			// Empty rows are skipped, so an empty filter list returns an empty result.
			if (ll.size() > 0) {
				newData.add(ll);
			}
		}
		return newData;
	}
	
	
	public List<List<String>> filterAndGetValues2(String format, boolean getAllSources) {
		// Starts from the loaded lines on every call, so filtering from earlier calls does not
		// accumulate.
		reset();
		int i = 0;
		String exp = "";
		i = format.indexOf("<", i);
		List<Filter> filters = new ArrayList<Filter>();

		// Sections are written as <Cexpression C>, where C is the command letter
		while (i >= 0 && i + 1 < format.length()) {
			char c = format.charAt(i+1);
			// Finds the same letter followed by '>'. Example: in "<M\d+M>" c is 'M' and exp
			// becomes \d+; a 'B' section holds two patterns joined by "><", as in "<B=><VB>".
			int j = format.indexOf(c + ">", i + 2);
			if (j > 0) {
				exp = format.substring(i+2, j);
				// The next section is searched after the closing pair; -1 ends the loop.
				i = format.indexOf("<", j + 2);
			} else {
				break;
			}
			switch (c) {
				case 'M': {
					filters.add(new FilterMatch(exp));
					break;
				}
				case 'B': {
					String s[] = exp.split("><");
					if (s.length != 2) {
						// A 'B' section without exactly two parts aborts the whole call with null.
						return null;
					}
					filters.add(new FilterFromTo(s[0], s[1]));
					break;
				}
				case 'I': {
					// I, X, C and N narrow the line list at once while parsing, so they act on all
					// lines before any value is taken, wherever they stand in the format; unknown
					// letters are ignored.
					filterLinesMatching(exp, true);
					break;
				}
				case 'X': {
					filterLinesMatching(exp, false);
					break;
				}
				
				case 'C': {
					filterLinesContains(exp, true);
					break;
				}
				case 'N': {
					filterLinesContains(exp, false);
					break;
				}
			}
		}

		return getValues(filters, getAllSources);
	}	

	
	public List<String> filterAndGetValue(String deli, String format) {
		List<List<String>> list = filterAndGetValues(deli, format, false);
		// Returns the single row only when exactly one line produced values; no rows or several
		// rows give null.
		if (list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
	

	public List<List<String>> filterAndGetValues(String deli, String format, boolean getAllSources) {
		reset();
		// deli is a regular expression for String.split, so characters such as | must be escaped.
		String[] list = format.split(deli);
		boolean from = false;
		String exp = "";
		List<Filter> filters = new ArrayList<Filter>();
		
		for (String c: list) {
			// The piece after a ValueFromTo piece is taken whole as its end pattern, with no
			// command parsing.
			if (from) {
				filters.add(new FilterFromTo(exp, c));
				from = false;
				continue;
			}
			// Pieces without a colon, or with the colon at index 5 or lower, are ignored; every
			// command name accepted below is longer than that.
			int ix = c.indexOf(':');
			if (ix > 5) { // Command: argument
				String command = c.substring(0, ix).trim();
				// Only the command is trimmed, so spaces after the colon become part of the
				// pattern. Example with deli ";": "LinesContains:Volt;ValueFromTo:=;V" keeps lines
				// containing Volt and extracts the text between = and V.
				exp = c.substring(ix +1);

				
				if (command.equalsIgnoreCase("LinesMatch")) {
					filterLinesMatching(exp, true);
				} else if (command.equalsIgnoreCase("LinesNotMatch")) {
					filterLinesMatching(exp, false);
				} else if (command.equalsIgnoreCase("LinesContains")) {
					filterLinesContains(exp, true);
				} else if (command.equalsIgnoreCase("LinesNotContain")) {
					filterLinesContains(exp, false);
				} else if (command.equalsIgnoreCase("ValueMatch")) {
					filters.add(new FilterMatch(exp));
				} else if (command.equalsIgnoreCase("ValueMatchMultiple")) {
					filters.add(new FilterMatchMultiple(exp));
				} else if (command.equalsIgnoreCase("ValueFromTo")) {
					// exp keeps the start pattern until the next piece arrives.
					from = true;
				}
			}
		}		
		return getValues(filters, getAllSources);
	}	


	/**
	 * Returns the live current list, not a copy.
	 */
	public List<String> getCurrentList() {
		return data;
	}
}
