/*
 * Supplies help text as lists of lines keyed by name: each list is downloaded over http from a
 * fixed host, saved as a local copy under the config path, and read back from that copy when the
 * download fails. getHelpFile memoizes results in a concurrent map, and the two filter methods
 * pick entries out of a loaded list by case-insensitive prefix.
 */
package dk.talrozo.main;

import dk.talrozo.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HelpLoader {
	
	private static Map<String, List<String>> helpTextCollection = new ConcurrentHashMap<String, List<String>>();
	
	private static List<String> readURLAsList(URL url) throws IOException {
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		// Three-second limits on connecting and on each read keep an unreachable server from
		// blocking the caller for long.
		huc.setConnectTimeout(3000);
		huc.setReadTimeout(3000);
		huc.connect();
		InputStream is = huc.getInputStream();
		// No charset is given, so the platform default charset decodes the text.
		BufferedReader br = new BufferedReader( new InputStreamReader(is), 32768);
		List<String> list = new ArrayList<>();
		try {
		  String line = null;
		  while((line = br.readLine())!=null) {
		     list.add(line);
		  }
		  return list;
		}
		finally {
		  br.close();
		}
	}

	static List<String> getFile(String inetPath, String filePath) {

		File file = new File(filePath);
		
		List<String> list = null;
		
		try {
			URI uri = new URI("http", "helpfiles.example", inetPath, null);
			list = readURLAsList(uri.toURL());
			// A successful download overwrites the local copy; an exception from the download or
			// from this write sends control to the fallback below.
			FileUtil.writeFile(file, list);
			return list;
		} catch (Exception e) {
			// Fall back to the locally cached copy
			if (file.exists()) {
				try {
					list = FileUtil.readFileAsList(file);
					return list;
				} catch (IOException e1) {
					// Ignore
				}
			}
			// Returns an empty list rather than null when neither source works, so callers can
			// iterate without checking.
			return new ArrayList<>();
		}
	}
	
	
	static List<String> getHelpFile(String fname) {
		List<String> list = helpTextCollection.get(fname);
		if (list != null) return list;

		list = getFile("/pic/Projects/TestController/DeviceHelp/" + fname + ".dat",
				       Support.getConfigPath() + "/" + fname + ".txt" );
		
		// Empty results are cached as well, so after a failed load this name is not fetched again
		// while the process runs.
		helpTextCollection.put(fname, list);

		return list;
	}
	
	static List<String> filterCommandList(List<String> list, String filter) {
		List<String> nList = new ArrayList<>();
		filter = filter.toLowerCase();
		// Walks backwards, so matches come out in reverse file order; blank and indented lines are
		// skipped as continuation text, not command lines.
		for (int i = list.size() - 1; i >= 0; i--) {
			String line = list.get(i);
			if (line.trim().length() == 0) continue;
			if (Character.isWhitespace(line.charAt(0)))
				continue;
			if (line.toLowerCase().startsWith(filter)) {
				nList.add(line);
			}
		}
		return nList;
	}
	
	static List<String> filterList(List<String> list, String filter) {
		List<String> nList = new ArrayList<>();
		filter = filter.toLowerCase();
		boolean match = false;
		// Leading or trailing whitespace in the filter asks for a whole word: with "volt " a line
		// "VOLT 5" matches but "VOLTAGE" does not.
		boolean fullWord = filter.trim().length() != filter.length();
		filter = filter.trim();
		List<String> remarks = new ArrayList<>();
		for (String line : list) {
			if (line.startsWith("##")) continue;
			// Blank and indented lines after a match are kept as remarks only while exactly one
			// entry has matched, and they are appended only if it stays the sole match, so a
			// unique hit comes with its description.
			if (match && (line.trim().length() == 0 || Character.isWhitespace(line.charAt(0))) && nList.size() == 1) {
				remarks.add(line);
				continue;				
			}
			if (line.trim().length() == 0) { match = false; continue; }
			if (!Character.isWhitespace(line.charAt(0)) && line.toLowerCase().startsWith(filter)) {
				if (!fullWord || (line.length() > filter.length() && Character.isWhitespace(line.charAt(filter.length())))) {
					nList.add(line);
					match = true;
					continue;
				}
			}
			match = false;
		}
		if (nList.size() == 1)
			nList.addAll(remarks);
		
		return nList;
	}


}
