/*
 * Guesses a MIME type from the first ten bytes of a file after any byte-order mark, checking for
 * XML, then JSON, then EDI markers, and otherwise plain text. A missing file or a read failure
 * gives application/octet-stream.
 */
package norsazo.onehub.test.util.file;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.input.BOMInputStream;

public class MimeUtil {
	public static String getFileType(File file) {
		if (file == null || !file.exists()) {
			return "application/octet-stream";
		}
		
		try (FileInputStream is = new FileInputStream(file)) {
			BOMInputStream bomIn = new BOMInputStream(is, false);

			bomIn.mark(10);

			// Inspect the first bytes after any BOM
			byte[] bytes = new byte[10];
			
			// A short file leaves trailing zero bytes, which trim() strips before the prefix
			// checks.
			bomIn.read(bytes, 0, 10);
			
			String head = new String(bytes, "UTF-8");

			if (head.contains("xml") || head.contains("XML") || head.trim().startsWith("<")) {
				return "text/xml";
			} else if (head.trim().startsWith("{")) {
				return "application/json";
			} else if (head.contains("UNA") || head.contains("UNB") || head.contains("ISA") || head.startsWith("511") || head.startsWith("711") || head.startsWith("STX")) {
				return "application/edi";
			} else {
				return "text/plain";
			}	
		} catch(Exception e) {
			return "application/octet-stream";
		}
	}
}
