/*
 * Splits one text line into a CSVLine of fields. When no delimiter is set, it detects one from the
 * first line and stores it for every later line. Quoted fields may contain the delimiter and
 * doubled quotes. With ';' as delimiter, purely numeric fields are turned from the comma-decimal
 * form into dot form, and each field is trimmed when trim is set.
 */
package dk.talrozo.csv;

/**
 * Indeholder logikken for at forstå en CSV fil, dvs en fil med komma afsatte data
 *
 * Man kan altid ændre hvad komma er, f.eks til semikolon, TAB el lign.
 * Man kan også ændre anførsels tegnet.
 */
public class CSVParser{

	/**
	 * 0 means the next parseLine detects the delimiter.
	 */
	private char deli = 0;
	private boolean trim = false;
	private char quote = '"';

	/**
	 * Construktoren hvor man også sætter afgrænser og separator
	 * @param deli Det tegn der er kolonne separatoren, 0 er ukendt
	 * @param quote Det tegn der er citat/quote tegnet
	 * @param trim Om man skal trimme feltværdierne, dvs fjerne og mellemrum eller TAB foran og bagefter
	 */
	public CSVParser(char deli, char quote, boolean trim){
		this.trim = trim;
		this.deli = deli;
		this.quote = quote;
	}

	public CSVParser(char deli, boolean trim){
		this.trim = trim;
		this.deli = deli;
	}

	public CSVParser(){
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	public boolean getTrim() {
		return trim;
	}

	public void setQuote(char quote) {
		this.quote = quote;
	}

	public char getQuote() {
		return quote;
	}

	public void setDeli(char deli) {
		this.deli = deli;
	}

	public char getDeli() {
		return deli;
	}

	public CSVLine parseLine(String line) {
		return parseLine(line, trim, deli);
	}
	/**
	 * If semicolon is used and the value only holds digits, dots, commas and minus,
	 * then remove all dots and replace all comma by dots
	 * @return fixed number
	 */
	private String parseNumber(String number){
		// Example with ';' as delimiter: "1.234,5" becomes "1234.5"; any other character in the
		// field leaves it unchanged.
		if (deli != ';') return number;
		for (int i = 0;i < number.length();i++){
			char c = number.charAt(i);
			if (!Character.isDigit(c) && c != '.' && c != ',' && c != '-') return number;
		}
		return number.replace(".", "").replace(',','.');
	}

	/**
	 * Parse the content of a CSV file line
	 * @return The parsed content of the line
	 */
	private CSVLine parseLine(String line, boolean trim, char deli) {
		// Find Delimeter if not given
		if (deli == 0){
			int semicolon = 0;
			int comma = 0;
			int point = 0;
			int tab = 0;
			for (int i = 0;i < line.length();i++)
				switch (line.charAt(i)){
				case '\t' : tab++; break;
				case ',' : comma++; break;
				case '.' : point++; break;
				case ';' : semicolon++; break;
				}
			int n = Math.max(comma, Math.max(semicolon,tab));
			// The first case picks ';' when commas lead but semicolons trail by at most one, are
			// present, and no dots appear: "1,5;2,5" has comma 2 and semicolon 1, so ';'. A line
			// with none of these characters gives ','. The line "a;b;c,5" gives ';' through the
			// semicolon case.
			if (n == comma && semicolon >= (n - 1) & semicolon > 0 && point == 0)
				deli=';';
			else if (n == comma)
				deli=',';
			else if (n == semicolon)
				deli=';';
			else if (n == tab)
				deli='\t';
			else
				deli=';'; // Default Danish norm with numbers where comma is used as decimal separator and ";" as delimiter
			// Storing the delimiter in the field makes later lines skip detection.
			this.deli=deli; // So parser will use the logic in the future too
		}
		CSVLine list = new CSVLine();
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < line.length()){
			char  c = line.charAt(i++);
			// A quote opens a quoted section only at the start of a field; quotes elsewhere stay
			// as text. Reading stops at a single closing quote, and a doubled quote adds one
			// quote, so "a""b" gives a"b.
			if (c == quote && sb.length() == 0 && i < line.length()){
				do{
					c = line.charAt(i++); // Next char after the opening quote
					if (c == quote){
						if (i < line.length() && line.charAt(i) == quote)
						{
							i++; // Skip one -> meens add one quote char
							sb.append(quote);
							c = 0;// So the while() does not end the quoted value on a doubled quote
						}
					}
					else sb.append(c); // Normal (non quote char)
				}while (i < line.length() && c != quote);
				continue;
			}

			// Each delimiter closes a field, so adjacent delimiters still add an empty field.
			if (c == deli){
				// End value
				String item = parseNumber(sb.toString());
				list.add(trim ? item.trim() : item);
				sb.setLength(0);
			}
			else
				sb.append(c);
		}
		// The last field is added only when non-empty or after a trailing delimiter, so an empty
		// line gives an empty CSVLine, which loadFile skips.
		if (sb.length() > 0 || (line.length() > 0 && line.charAt(line.length() - 1) == deli)){
			String item = parseNumber(sb.toString());
			list.add(trim ? item.trim() : item);
		}
		return list;
	}

	/**
	 * Returns str unchanged
	 * @return str
	 */
	public static String doubleChar(String str, char c){
		int i = str.indexOf(c);
		if (i < 0) return str;
		return str;
	}


}
