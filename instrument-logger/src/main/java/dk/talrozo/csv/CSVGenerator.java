/*
 * Builds one delimited text line from a CSVLine. It reuses an internal StringBuilder that each
 * generate call clears, so one instance cannot build two lines at once. Fields matching numberSet
 * are written as numbers, with optional decimal-point conversion and quoting. Other fields are
 * quoted only when quoteText is set or when they contain the delimiter or the quote, and embedded
 * quotes are doubled.
 */
package dk.talrozo.csv;

public class CSVGenerator{

	private char deli = ',';
	private char quote = '"';
	private boolean quoteNumbers = false;
	private boolean quoteText = false;
	/**
	 * 0 leaves number text unchanged.
	 */
	private char decimalPoint = 0;
	private StringBuilder sb = new StringBuilder();
	/**
	 * Used with String.matches, so the pattern must match the whole field.
	 */
	private String numberSet = "[,.0-9-]*";

	public CSVGenerator(char deli, char quote){
		this.deli = deli;
		this.quote = quote;
	}

	public CSVGenerator(char deli){
		this.deli = deli;
	}

	public CSVGenerator(){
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

	public void setDecimalPoint(char decimalPoint) {
		this.decimalPoint = decimalPoint;
	}

	public char getDecimalPoint() {
		return decimalPoint;
	}

	public void setQuoteNumbers(boolean quoteNumbers){
		this.quoteNumbers  = quoteNumbers;
	}

	public boolean getQuoteNumbers(){
		return quoteNumbers;
	}
	public boolean getQuoteText(){
		return quoteText;
	}

	private void buildNumberSet(){
		if (deli == ',')
			numberSet = "[.0-9-]*";
		else
			numberSet = "[.,0-9-]*";
	}

	public void setQuoteText(boolean quoteText){
		this.quoteText  = quoteText;
	}

	public String generate(CSVLine list) {
		return internalGenerate(list);
	}

	private boolean isNumber(String value){
		return value.matches(numberSet);
	}

	/**
	 * A delimiter goes before each item once the builder already holds text.
	 */
	private void append(String item) {
		if (sb.length() != 0) sb.append(deli);
		if (isNumber(item)){
			if (quoteNumbers) sb.append(quote);
			// Example: decimalPoint ',' turns "3.14" into "3,14".
			if (decimalPoint != 0 && decimalPoint != '.') item = item.replace('.', decimalPoint);
			if (decimalPoint != 0 && decimalPoint != ',') item = item.replace(',', decimalPoint);
			sb.append(item);
			if (quoteNumbers) sb.append(quote);
		}
		else{
			if (!quoteText && item.indexOf(deli) < 0 && item.indexOf(quote) < 0){
				sb.append(item);
			}
			else{
				sb.append(quote);
				// Doubles each quote character inside the item, so a"b is written as "a""b".
				item = item.replaceAll("["+String.valueOf(quote)+"]", String.valueOf(quote)+String.valueOf(quote));
				sb.append(item);
				sb.append(quote);
			}
		}
	}

	private String internalGenerate(CSVLine list) {
		sb.setLength(0);
		buildNumberSet();
		// Rejected because converted numbers would then contain the delimiter and split into extra
		// fields.
		if (decimalPoint == deli){
			throw new RuntimeException("Decimal point and delimeter must be different, they are both "+deli+" now"); 
		}
		
		for (String item: list)
			append(item);
		return sb.toString();
	}

}
