/*
 * Holds every parsed line of a CSV file in memory, and getWithoutHeader and the sort methods treat
 * the first stored line as the header. loadFile must run before get, size, iteration or sorting,
 * since it creates the list. All file lines go through one CSVParser that is kept between loads,
 * so a delimiter it detects persists. The sort methods use CSVSelect and CSVDataParser to compare
 * only the chosen columns.
 */
package dk.talrozo.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Klasse til at rumme hele indholdet af en CSV fil.
 */
public class CSVFile implements Iterable<CSVLine>{

	private List<CSVLine> list;
	/**
	 * When null, loadFile creates a default CSVParser, which detects the delimiter from the first
	 * line and keeps it.
	 */
	private CSVParser parser = null;

	public void setParser(CSVParser parser){
		this.parser = parser;
	}

	public int loadFile(File file) throws IOException{
		return loadFile(file, null);
	}

	/**
	 * Replaces any earlier content and skips lines that parse to no fields, such as empty lines.
	 * Returns the number of lines stored, including the extra field line. That line is parsed by a
	 * fresh default CSVParser, so its delimiter is detected on its own.
	 */
	public int loadFile(File file ,String field) throws IOException{
		list = new ArrayList<CSVLine>();
		int n = 0;
		// The reader is closed in the finally block even when parsing throws.
		BufferedReader br = new BufferedReader(new FileReader(file),128 * 1024); // 128k read buffer
		try{
		if (parser == null)
			parser = new CSVParser();
		CSVLine dataFields = null;
		while (br.ready()){
			dataFields = parser.parseLine(br.readLine());
			if (dataFields != null && dataFields.size() > 0){
				list.add(dataFields);
				n++;
			}
		}


		// Add extra field line
		if (field != null && field.length() > 0){
			CSVParser parser = new CSVParser();
			dataFields = parser.parseLine(field);
			if (dataFields != null && dataFields.size() > 0){
				// Inserted in front so it becomes the header row used by getWithoutHeader and the
				// sort methods.
				list.add(0,dataFields);
				n++;
			}
		}
		} finally {
			br.close();
		}
		return n;
	}

	public CSVLine get(int index){
		return list.get(index);
	}

	public int size(){
		return list.size();
	}

	/**
	 * Returns a new CSVFile holding the same CSVLine objects minus index 0; the rows themselves
	 * are not copied.
	 */
	public CSVFile getWithoutHeader(){
		CSVFile newList = new CSVFile();
		newList.list = new ArrayList<CSVLine>(Math.max(0, list.size()-1));
		for (int i = 0;i < list.size() - 1;i++){
			newList.list.add(list.get(i+1));
		}
		return newList;
	}

	@Override
	public Iterator<CSVLine> iterator() {
		return list.iterator();
	}

	/**
	 * Takes the header out and sorts the remaining rows ascending, or descending when decreasing
	 * is set, by the selected columns, compared numerically left to right so the first differing
	 * column decides. It then puts the header back at index 0. The shared CSVDataParser guesses
	 * the decimal point from the first row it compares and keeps it.
	 */
	public void sortNumber(String columns,boolean decreasing){
		CSVLine headers = list.get(0);
		list.remove(0);
		final CSVSelect select = new CSVSelect(columns, headers);
		final CSVDataParser parser = new CSVDataParser();
		Collections.sort(list, new Comparator<CSVLine>(){
			@Override
			public int compare(CSVLine o1, CSVLine o2) {
				double [] v1 = parser.parseToDouble(select.select(o1));
				double [] v2 = parser.parseToDouble(select.select(o2));
				for (int i = 0;i < v1.length;i++){
					if (v1[i] > v2[i]) return decreasing ? -1 : 1;
					if (v1[i] < v2[i]) return decreasing ? 1 : -1;
				}
				return 0;
			}
		} );
		list.add(0,headers);
	}

	/**
	 * Works like sortNumber but compares the selected columns as text, ignoring case.
	 */
	public void sortString(String columns,boolean decreasing){
		CSVLine headers = list.get(0);
		list.remove(0);
		final CSVSelect select = new CSVSelect(columns, headers);
		final CSVDataParser parser = new CSVDataParser();
		Collections.sort(list, new Comparator<CSVLine>(){
			@Override
			public int compare(CSVLine o1, CSVLine o2) {
				String [] v1 = parser.parseToString(select.select(o1));
				String [] v2 = parser.parseToString(select.select(o2));
				for (int i = 0;i < v1.length;i++){
					int j = v1[i].compareToIgnoreCase(v2[i]);
					if (j != 0) return decreasing ? -j : j;
				}
				return 0;
			}
		} );
		list.add(0,headers);
	}
	
}
