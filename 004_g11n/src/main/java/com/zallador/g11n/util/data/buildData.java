/*
 * Generates the source of a class named RangedNormalizerData with one String constant for each
 * entry in KCclasses, describing which UTF-16 code units belong to that entry's UnicodeSet.
 * storeSetsToProperties writes the package line, class header and generated-data banner, then
 * emits a public String field for every entry, using enumerateSet to produce its value.
 */
package com.zallador.g11n.util.data;

import com.ibm.icu.text.UnicodeSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;

public class buildData {

	/**
	 * Each row pairs a decomposition tag label with the set written out under it; the label
	 * determines the field name.
	 */
	private static Object[][] KCclasses = {
			{ "<circle>", new UnicodeSet() }, { "<compat>", new UnicodeSet() },
			{ "<final>", new UnicodeSet() }, { "<font>", new UnicodeSet() },
			{ "<fraction>", new UnicodeSet() },
			{ "<initial>", new UnicodeSet() },
			{ "<isolated>", new UnicodeSet() }, { "<medial>", new UnicodeSet() },
			{ "<narrow>", new UnicodeSet() }, { "<noBreak>", new UnicodeSet() },
			{ "<small>", new UnicodeSet() }, { "<square>", new UnicodeSet() },
			{ "<sub>", new UnicodeSet() }, { "<super>", new UnicodeSet() },
			{ "<vertical>", new UnicodeSet() }, { "<wide>", new UnicodeSet() },
			{ "", new UnicodeSet() }, };

	/**
	 * Writes the character ranges of the compatibility decomposition classes
	 * as a generated Java source file.
	 * @param propfile
	 */
	public static void storeSetsToProperties(File propfile) {
        try {
			// I/O errors are printed, then rethrown unchecked.
			FileWriter fos = new FileWriter(propfile);
			String preamble = "package com.zallador.g11n.util.data;\n\n"+
				"public class RangedNormalizerData {\n";
	        fos.write(preamble,0,preamble.length());
			preamble = "/* GENERATED DATA DO NOT MODIFY BY HAND */\n\n";
	        fos.write(preamble,0,preamble.length());
	        String declar = "public String ";
			for(int x = 0; x < KCclasses.length; ++x) {
				fos.write(declar,0,declar.length());
				String k = (String) KCclasses[x][0];
				// Turns the label into a field name: the angle brackets are stripped and R_ is
				// prefixed, so "<circle>" becomes R_circle and the empty label becomes R_main.
				if(k=="") k = "main";
				if(k.startsWith("<")){
					k = k.substring(1,k.length()-1);
				}
				k="R_"+k;
				fos.write(k,0,k.length());
				fos.write("=\"",0,2);
				String n = enumerateSet((UnicodeSet) KCclasses[x][1]);
				fos.write(n,0,n.length());
				fos.write("\";\n\n\n",0,5);
			}
	        fos.write("\n}\n", 0,3);
	        fos.flush();
	        fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Scans code units 0 to 65534 and records each index where membership changes, each followed
	 * by "|", so the output alternates between the start of a run of members and the first index
	 * after it. For a set holding only 65 to 90, the result is "65|91|". A run that reaches 65534
	 * gets no closing index.
	 */
	private static String enumerateSet(UnicodeSet normalizeChars) {
		boolean includes = false;
		boolean was = false;
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<65535;i++) {
			if(normalizeChars.contains((char)i)) includes=true;else includes=false;
			if(was != includes) {
				was = includes;
				sb.append(i);
				sb.append("|");
			}
		}
		return sb.toString();
	}
	
}
