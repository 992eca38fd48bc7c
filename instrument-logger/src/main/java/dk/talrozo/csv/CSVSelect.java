/*
 * Maps requested column names to indices in a header line, then extracts those columns in the
 * requested order from each data line. Name matching ignores case and surrounding spaces, and
 * names not found are dropped from the selection. Without a selection, select returns lines
 * unchanged. getAllColumnNames exposes the header to callers such as the filter in CSVDataParser.
 */
package dk.talrozo.csv;

import java.util.Arrays;

/**
 * Denne klasse er til for at vælge kolonner fra en klasse CSVLine
 *
 */
public class CSVSelect {

	/**
	 * null means no selection, and select then returns each line unchanged.
	 */
	private int[] columns = null;
	private CSVLine allColumnNames = null;

	/**
	 * Konstruktoren hvor vi ikke kender hverken kolonnenumre eller navne
	 */
	public CSVSelect(){

	}

	/**
	 * Konstruktoren hvor vi kender kolonnenavne
	 * Dvs. vi ved hvad vi leder efter...
	 * @param columns En streng med navne på ønskede kolonner adskilt med semikolon eller komma
	 * @param fields Alle kolonnenavne
	 */
	public CSVSelect(String columns, CSVLine fields){
		defineColumns(columns, fields);
	}

	/**
	 * Finder index på en kolonne
	 * @param name Navnet på den kolonne du leder efter
	 * @param headers En liste med kolonnenavne
	 * @return Index på den kolonne du leder efter, eller -1
	 */
	private int indexOf(String name, CSVLine headers){
		for (int i = 0;i < headers.size();i++){
			if (name.trim().equalsIgnoreCase(headers.get(i).trim())) return i;
		}
		return -1;
	}

	/**
	 * Definerer kolonnerne man vil kigge på
	 * Dvs. vi ved allerede hvad alle kolonnerne er
	 * @param columns Selv at definere kolonnerne man vil kigge på
	 */
	public void defineColumns(int [] columns){
		// Clears the header, so getAllColumnNames returns null afterwards.
		allColumnNames = null;
		this.columns = columns;
	}

	/**
	 * Definerer hvilke kolonner vi skal bruge
	 * @param columns En streng med komma eller semicolon afsat navne
	 * @param fields Alle kolonnenavne
	 */
	public void defineColumns(String columns, CSVLine fields){
		// A null argument leaves the earlier selection as it was.
		if (columns == null || fields == null) return;
		// Splits on ';' or ',', so "Time; Volt" yields "Time" and " Volt", and indexOf trims the
		// space.
		defineColumns(columns.split("[;,]"), fields);
	}

	/**
	 * Definerer hvilke kolonner vi skal bruge
	 * @param columns Et array med kolonnenavne
	 * @param fields Alle kolonnenavne
	 */
	public void defineColumns(String [] columns, CSVLine fields){
		this.columns = new int[columns.length];
		int n = 0;
		allColumnNames = fields;
		for (int i = 0;i < columns.length;i++){
			// n advances only for names that are found, so a missing name is overwritten by the
			// next one and the array is then cut to n. Example: "A;X;B" with headers A, B gives
			// [0, 1].
			this.columns[n] = indexOf(columns[i],fields);
			if (this.columns[n] >= 0) n++;
		}

		this.columns = Arrays.copyOf(this.columns, n);
	}

	/**
	 * Vælger de korrekte kolonner ud i fra en linie
	 * @param fields Alle kolonner i den linie du ønsker at få udvalgt nogle
	 * @return Udvalgte kolonner, i den rækkefølge de står i udvælgelsen (ikke i kilden)
	 */
	public CSVLine select(CSVLine fields){
		// An empty line is returned as is instead of being indexed.
		if (columns == null || fields == null || fields.size() == 0) return fields;
		CSVLine selected = new CSVLine(columns.length);
		for (int i = 0;i < columns.length;i++){
			// Output follows the requested order, and a name requested twice adds the same column
			// twice.
			selected.add(fields.get(columns[i]));
		}
		return selected;
	}

	/**
	 * Giver en liste med alle kolonner
	 * @return Liste med alle kolonner
	 */
	public CSVLine getAllColumnNames(){
		return allColumnNames;
	}

	public int size(){
		// The number of matched columns, or 0 when none are defined.
		return columns == null ? 0 : columns.length;
	}
}
