package norsazo.onehub.test.util.flatfile;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FlatFileFilter {

	/**
	 * Finds today's date, written as the six characters yyMMdd (eg. "160519"), in a flat file.
	 *
	 * @param flatFile the flat file content
	 * @return the index of the first occurrence of today's date, or -1 when there is none
	 */
	public static int indexOfCurrentDate(String flatFile) {
		return flatFile.indexOf(new SimpleDateFormat("yyMMdd").format(new Date()));
	}
}
