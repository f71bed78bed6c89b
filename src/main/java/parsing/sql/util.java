/*
 * Collapses each doubled single quote into one, as in SQL string literals; for example, it''s
 * becomes it's.
 */
package parsing.sql;

public class util {
	
	public static String removeDoubledQuotes(String in){
		return in.replaceAll("''","'");
	}

}
