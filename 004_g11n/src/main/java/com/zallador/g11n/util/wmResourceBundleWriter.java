/*
 * Gathers typed key/value pairs in one table per value type, then generates Java source for
 * ListResourceBundle subclasses from them. write() works out the output directory from the path
 * and package, creates it, and calls writeBundle once per locale level. writeBundle writes the
 * header (package, imports, class and the opening of the contents array), a section for each
 * non-empty table, and the footer that closes the array. All add and set calls must come before
 * write(), because every generated file gets the same table contents; a file that already exists
 * is skipped.
 */
package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

/**
   A utility class for writing resource bundle source files.
 */
public class wmResourceBundleWriter {
	private String mLocale = null;
	private String mPackage = null;
	private String mBaseName = null;
	/**
	 * Base directory for output; when null, the package path is taken relative to the current
	 * working directory.
	 */
	private String mWDname = null;

	/**
	 * Each table is keyed by resource key. A second put of the same key replaces the earlier
	 * value, but the same key added to two different tables is written twice into the generated
	 * array. Hashtable iteration order is unspecified, so entry order in the output is arbitrary.
	 */
	private Hashtable<String, String> strTable = new Hashtable<>();
	private Hashtable<String, Font> fontTable = new Hashtable<>();
	private Hashtable<String, Dimension> dimTable = new Hashtable<>();
	private Hashtable<String, Integer> intTable = new Hashtable<>();
	private Hashtable<String, Long> longTable = new Hashtable<>();
	private Hashtable<String, Double> doubleTable = new Hashtable<>();
	private Hashtable<String, Float> floatTable = new Hashtable<>();
	private Hashtable<String, Color> colTable = new Hashtable<>();
	private Hashtable<String, Insets> insetsTable = new Hashtable<>();

	public wmResourceBundleWriter(String baseName) {
		mBaseName = baseName;
	}

	public wmResourceBundleWriter(String baseName, String locale) {
		mBaseName = baseName;
		mLocale = locale;
	}

	public wmResourceBundleWriter(String packageName, String baseName, String locale) {
		mPackage = packageName;
		mBaseName = baseName;
		mLocale = locale;
	}

	public void setLocale(String locale) {
		mLocale = locale;
	}

	public void setPackage(String packageName) {
		mPackage = packageName;
	}

	public void setPath(String pathname) {
		mWDname = pathname;
	}

	/**
	 * Hashtable rejects null keys and values with a NullPointerException, and this applies to
	 * every add method.
	 */
	public void addString(String key, String value) {
		strTable.put(key, value);
	}

	public void addInteger(String key, Integer value) {
		intTable.put(key, value);
	}

	public void addLong(String key, Long value) {
		longTable.put(key, value);
	}

	public void addFloat(String key, Float value) {
		floatTable.put(key, value);
	}

	public void addDouble(String key, Double value) {
		doubleTable.put(key, value);
	}

	public void addInsets(String key, Insets value) {
		insetsTable.put(key, value);
	}

	public void addFont(String key, Font value) {
		fontTable.put(key, value);
	}

	public void addColor(String key, Color value) {
		colTable.put(key, value);
	}

	public void addDimension(String key, Dimension value) {
		dimTable.put(key, value);
	}

	/** 
	 * Writes the Java source implementation of the resource bundle,
	 * one file per level of the locale.
	 */
	public void write() throws IOException {
		String  bundlepath;

		// Example: path "out" with package "a.b" gives "out/a/b"; with no package it gives "out/".
		// An empty path is stored back into the field as ".".
		if (mWDname != null) {
			if (mWDname.length() == 0) mWDname = ".";
			if (mPackage != null) {
				bundlepath = mWDname + "/" + mPackage.replace('.','/');
			}
			else {
				bundlepath = mWDname + "/";			
			}
		}
		else {
			if (mPackage != null) {
				bundlepath = mPackage.replace('.','/');
			}
			else {
				bundlepath = ".";
			}
		}

		// Create directory to store bundle sources, if necessary
		File bPath = new File(bundlepath);

		// Missing directories are created. An existing plain file at that path makes the write
		// fail with an IOException before any bundle is written.
		if (!bPath.exists()) {
			bPath.mkdirs();
		}
		else if (bPath.isFile()) {
			DEBUG.println("wmResourceBundleWriter: write: package path is a file");
			throw new IOException();
		}

		// With no locale, a single base file such as Messages.java is written.
		if (mLocale == null || mLocale.equals("")) {
			String bundleFile = mBaseName + ".java";

			writeBundle(bundlepath, bundleFile);
		}
		else {
			// One file per cumulative locale segment: locale "fr_CA" writes Messages_fr.java and
			// then Messages_fr_CA.java. No base file is written in this branch.
			StringTokenizer tok = new StringTokenizer(mLocale, "_");
			StringBuffer localeExtension = new StringBuffer();
			
			localeExtension.append("_");

			while(tok.hasMoreTokens()) {
				localeExtension.append(tok.nextToken());
				String bundleFile = mBaseName + localeExtension.toString() + ".java";

				writeBundle(bundlepath, bundleFile);
				localeExtension.append("_");
			}
		}
	}

	private void writeBundle(String bundlepath, String bundleFile) 
		throws IOException {
		DEBUG.println("wmResourceBundleWriter: writeBundle: writing " + 
			bundleFile + " on path " + bundlepath);
		// write() can pass an empty path when the package is "" and no path was set, so the
		// current directory is used instead.
		if (bundlepath.length() == 0) bundlepath = ".";

		File f = new File(bundlepath + "/" + bundleFile);

		// Existing sources are never overwritten, so to regenerate a file it must be deleted
		// first.
		if (f.exists()) {
			DEBUG.println("File exists! Skipping write operation.");
			return;
		}

		// No charset is given, so the platform default encoding is used for the file.
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(bundlepath + "/" + bundleFile));
		Writer out = new BufferedWriter(osw);

		// The header opens the contents array and writeFooter closes it, so the section writers
		// must run between these two calls.
		writeHeader(out, bundleFile);

		if (!strTable.isEmpty()) {
			writeString(out);
		}
		if (!fontTable.isEmpty()) {
			writeFont(out);
		}
		if (!dimTable.isEmpty()){
			writeDimension(out);
		}
		if (!intTable.isEmpty()){
			writeInteger(out);
		}
		if (!longTable.isEmpty()){
			writeLong(out);
		}
		if (!floatTable.isEmpty()){
			writeFloat(out);
		}
		if (!doubleTable.isEmpty()){
			writeDouble(out);
		}
		if (!colTable.isEmpty()){
			writeColor(out);
		}
		if (!insetsTable.isEmpty()){
			writeInsets(out);
		}
		// Closing the BufferedWriter also closes the wrapped stream writer.
		writeFooter(out);
		out.flush();
		out.close();

		// Close streams
		osw.close();
	}

	private void writeHeader(Writer out, String bundleFile) throws IOException {
		// The creation time is embedded in the file, so two runs never produce identical output.
		Date d = new Date();

		out.write("/*\n");
		out.write(" * " + bundleFile + "\n *\n");
		out.write(" * Created by wmResourceBundleWriter\n *\n");
		out.write(" * Created on " + d.toString() + "\n");
		out.write(" */\n\n");

		if (mPackage != null && !mPackage.equals("")) {
			out.write("package ");
			out.write(mPackage);
			out.write(";\n\n");
		}

		// The wrapper-type entries use java.lang classes, and this import is emitted only when one
		// of the numeric tables has entries.
		if (!(intTable.isEmpty() &&
			  longTable.isEmpty() &&
			  floatTable.isEmpty() &&
			  doubleTable.isEmpty())) {
			out.write("import java.lang.*;\n");
		}
		if (!fontTable.isEmpty()) {
			out.write("import java.awt.Font;\n");
		}
		if (!dimTable.isEmpty()) {
			out.write("import java.awt.Dimension;\n");
		}
		if (!colTable.isEmpty()) {
			out.write("import java.awt.Color;\n");
		}
		if (!insetsTable.isEmpty()) {
			out.write("import java.awt.Insets;\n");
		}
		out.write("\n");

		out.write("public class ");
		// The class name is the file name without ".java", which keeps the generated class and its
		// file consistent.
		out.write(bundleFile.substring(0, bundleFile.indexOf(".java")));
		out.write(" extends java.util.ListResourceBundle {\n\n");

		out.write("\tpublic Object[][] getContents() {\n");
		out.write("\t\treturn contents;\n");
		out.write("\t}\n\n");

		// Each section writer appends rows of the form {"key", value}, to this array.
		out.write("\tstatic Object[][] contents = {\n");
	}

	private void writeFooter(Writer out) throws IOException {
		out.write("\n\t};\n");
		out.write("}\n");
	}

	private void writeString(Writer out) throws IOException {
		Set keySet = strTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Object(s) - added by addString()\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();

			// Keys and values are passed through cvt2ascii before being quoted as string literals.
			out.write("\t\t{\"" + cvt2ascii(key) + "\", \"");
			out.write(cvt2ascii(strTable.get(key)) + "\"},\n");
		}
	}

	private void writeFont(Writer out) throws IOException {
		Set keySet = fontTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Font object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Font f = fontTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Font(\"");
			out.write(cvt2ascii(f.getName()) + "\", ");

			// Style maps as plain, then bold and italic together, then bold alone; any other
			// non-plain style is written as italic.
			if (f.isPlain()) {
				out.write("Font.PLAIN, ");
			}
			else {
				if (f.isBold() && f.isItalic()) {
					out.write("Font.BOLD | Font.ITALIC, ");
				}
				else {
					if (f.isBold()) {
						out.write("Font.BOLD, ");
					}
					else {
						out.write("Font.ITALIC, ");
					}
				}
			}

			out.write(f.getSize() + ")},\n ");
		}
	}

	private void writeDimension(Writer out) throws IOException {
		Set keySet = dimTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Dimension object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Dimension dim = dimTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Dimension(");
			// Dimension reports its width and height as doubles, so they are cast back to int for
			// the constructor call.
			out.write((int) dim.getWidth() + ", ");
			out.write((int) dim.getHeight() + ")},\n ");
		}
	}

	private void writeInteger(Writer out) throws IOException {
		Set keySet = intTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Integer object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Integer i = intTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Integer(");
			out.write(i.intValue() + ")},\n ");
		}
	}

	private void writeLong(Writer out) throws IOException {
		Set keySet = longTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Long object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Long l = longTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Long(");
			// The L suffix makes values outside the int range compile as long literals.
			out.write(l.longValue() + "L)},\n ");
		}
	}

	private void writeFloat(Writer out) throws IOException {
		Set keySet = floatTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Float object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Float f = floatTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Float(");
			// The float prints in its shortest decimal form, e.g. 1.5f becomes new Float(1.5),
			// which uses the Float(double) constructor.
			out.write(f.floatValue() + ")},\n ");
		}
	}

	private void writeDouble(Writer out) throws IOException {
		Set keySet = doubleTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Double object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Double d = doubleTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Double(");
			out.write(d.doubleValue() + ")},\n ");
		}
	}

	private void writeColor(Writer out) throws IOException {
		Set keySet = colTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Color object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Color col = colTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Color(");
			// Only the red, green and blue components are written, so the generated code uses the
			// three-argument Color constructor.
			out.write(col.getRed() + ", ");
			out.write(col.getGreen() + ", ");
			out.write(col.getBlue() + ")},\n ");
		}
	}

	private void writeInsets(Writer out) throws IOException {
		Set keySet = insetsTable.keySet();
		Iterator itr = keySet.iterator();

		out.write("\n\t\t// Insets object(s)\n");

		while (itr.hasNext()) {
			String key = (String) itr.next();
			Insets is = insetsTable.get(key);

			out.write("\t\t{\"" + cvt2ascii(key) + "\", new Insets(");
			// The argument order top, left, bottom, right matches the java.awt.Insets constructor.
			out.write(is.top + ", " + is.left + ", ");
			out.write(is.bottom + ", " + is.right + ")},\n ");
		}
	}

	/**
	 * Shared by every section writer for keys and string values, delegating to
	 * encodingUtils.native2ascii with the flag false.
	 */
	private String cvt2ascii(String input) {
		return encodingUtils.native2ascii(input, false);
	}
}
