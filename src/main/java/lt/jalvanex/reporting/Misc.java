package lt.jalvanex.reporting;

public class Misc {

	/**
	 * Joins the command's arguments with the separator between them.
	 */
	public static String buildString(String[] args, String separator) {
		return String.join(separator, args);
	}
}
