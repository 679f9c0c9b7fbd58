package norsazo.onehub.test.util.edi;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class EDIFilter {
	
	/**
	 * Clears (empties) the fields given by all system properties starting with "ignore.edi"
	 * in EDI. Each property value has the form "<code>segmentName</code>,<code>fieldIndex</code>"
	 * with a one-based field index,
	 * eg. props.put("ignore.edi.1", "UNB,3"), will clear the 3rd element in the UNB segment
	 * 
	 * @param edi 
	 * @return edi without the ignired fields
	 */
	public static String clearIgnoredFields(String edi) {
		ArrayList<String> ignoredFields = new ArrayList<String>();
	
		// Iterate over all ignore.edi.* properties to determine which EDI fields to ignore
		Set<Map.Entry<Object, Object>> configEntries = System.getProperties().entrySet();
		for (Map.Entry<Object, Object> configEntry : configEntries) {
			if (((String) configEntry.getKey()).startsWith("ignore.edi")) {
				ignoredFields.add((String) configEntry.getValue());
			}
		}
		
		// Separators are always read from this unmodified copy, because clearing an ISA field
		// shifts the fixed header positions in the working string.
		String originalEDI = edi;
		
		// Clear all specified fields
		for (String ignoredField : ignoredFields) {
			// Each value must contain a comma; without one, indexOf gives -1 and substring throws
			// here, outside the try below.
			String segmentName = ignoredField.substring(0, ignoredField.indexOf(','));
			String fieldIndexStr = ignoredField.substring(ignoredField.indexOf(',')+1);
			
			int fieldIndex = -1;
			try {
				fieldIndex = Integer.parseInt(fieldIndexStr);  
			} catch (Exception e) {
				System.out.println("Caught exception ignored EDI fields: " + e);
				continue;
			}
			
			// Zero and negative indexes are logged and skipped, matching the guard in clearField.
			if (fieldIndex <= 0) {
				System.out.println("EDI field index <= 0: " + fieldIndex);
				continue;
			}
			
			// Clear the field in the EDI input stream
			edi = clearField(originalEDI, edi, segmentName, fieldIndex);		
		}
		
		return edi;
	}

	/**
	 * In EDI input stream, clears field at index (starting from 1) for given segment Name 
	 * @param originalEDI  The unmodified EDI, used to determine the separator characters
	 * @param edi input stream to operate on
	 * @param segmentName  The segment to find. 
	 * @param fieldIndex   The one-based index of the field to "ignore" in EDI input stream
	 * @return edi with field clearned
	 */
	public static String clearField(String originalEDI, String edi, String segmentName, int fieldIndex) {
		if (fieldIndex <= 0) { return edi; } 
		
		// Get the separator characters from the top of the EDI.
		// Default to EDIFACT separator characters.
		String segmentDelim = "'";
		String fieldDelim = "+";
		String subfieldDelim = ":";
		String tagDelim = "=";
		
		// Input shorter than three characters makes substring throw.
		if (originalEDI.substring(0, 3).equalsIgnoreCase("UNA")) {
			// EDIFACT
			segmentDelim = "" + originalEDI.charAt(8);
			fieldDelim = "" + originalEDI.charAt(4);
			subfieldDelim = "" + originalEDI.charAt(3);
		} else if (originalEDI.substring(0, 3).equalsIgnoreCase("ISA")) {
			// X12
			fieldDelim = "" + originalEDI.charAt(3);
			if (originalEDI.length() > 105) {
				segmentDelim = "" + originalEDI.charAt(105);
				subfieldDelim = "" + originalEDI.charAt(104);
			} else {
				segmentDelim = "~";
			}
		}
		
		// Escape delimiters that have a special meaning in regular expressions
		segmentDelim = segmentDelim.replaceFirst("([+."+fieldDelim+segmentDelim+subfieldDelim+"])", "\\\\$1");
		fieldDelim = fieldDelim.replaceFirst("([+."+fieldDelim+segmentDelim+subfieldDelim+"])", "\\\\$1");
		subfieldDelim = subfieldDelim.replaceFirst("([+."+fieldDelim+segmentDelim+subfieldDelim+"])", "\\\\$1");
		
		// Subfield delimiters are not excluded, so a composite such as "UNOC:3" counts as one
		// field.
		String fieldValue = "[^"+fieldDelim+segmentDelim+"\\n]*";
		// Skips fieldIndex-1 fields after the tag, e.g. UNB with index 3 skips "F1+F2+".
		String pre = segmentName+fieldDelim+"(?:"+fieldValue+fieldDelim+"){"+(fieldIndex-1)+"}";
		
		// Input starting with STX separates the tag from its first field with '=' instead of the
		// field delimiter.
		if (originalEDI.substring(0, 3).equalsIgnoreCase("STX")) {
			pre = segmentName+tagDelim+"(?:"+fieldValue+fieldDelim+"){"+(fieldIndex-1)+"}";
		}
		
		// The rest of the segment must end in a terminator or newline, so an index past the last
		// field finds no match and leaves the EDI unchanged.
		String post = "[^"+segmentDelim+"\\n]*["+segmentDelim+"\\n]"; 

		String regex = "("+pre+")"+fieldValue+"("+post+")";
		
		// replaceAll clears the field in every occurrence of the segment, not just the first.
		return edi.replaceAll(regex, "$1$2");
	}
}
