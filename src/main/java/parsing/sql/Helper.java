package parsing.sql;

public class Helper {

	/**
	 * Strips one pair of enclosing single quotes and turns the doubled quotes inside back into
	 * single ones; text without enclosing quotes comes back as it is.
	 */
	public static String removeSingleQuote(String in) {
		if (in == null || in.length() < 2 || !in.startsWith("'") || !in.endsWith("'"))
			return in;
		return util.removeDoubledQuotes(in.substring(1, in.length() - 1));
	}
}
