/*
 * Converts a plain properties file into a resource bundle written through wmResourceBundleWriter,
 * after checking command-line arguments. processArgs fills the static fields (source file,
 * package, bundle name, locale and option flags), and run reads them, so processArgs must succeed
 * before run is called. run loads every key, can store values that parse as integers as integers
 * and can pseudo-translate the remaining strings, then writes the bundle once. Every failure
 * prints a message taken from a bundle loaded when the class initialises.
 */
package com.zallador.g11n.util.tools;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.encodingUtils;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;
import com.zallador.g11n.util.wmResourceBundleWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.CharacterIterator;
import java.text.MessageFormat;
import java.text.StringCharacterIterator;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class PropertyFileConverter {

	/**
	 * Shared state: only processArgs sets these, and run reads them.
	 */
	static File propfile;
	static String workDir;
	static String resName;
	static String resPackage;
	static Locale resLocale;
	static boolean pseudoTranslate=false;
	static boolean convertInts=false;

	static ResourceBundle resources;

	static {
		try {
			// All user-facing text comes from this bundle, so the tool exits at once if it cannot
			// be loaded.
			resources=wmResourceBundleLoader.getBundle(
			"com.zallador.g11n.resources.PropertyFileConverterMessages");
		} catch (MissingResourceException mre) {
			mre.printStackTrace();
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		if (!processArgs(args)) {
			doUsage();
			System.exit(1);
		}
		// run reports failure by returning false, which becomes exit status 1.
		if (!run()) System.exit(1);
	}

	public static void doUsage() {
		System.out.println(resources.getString("usage"));
	}

	public static boolean run() {
		
		Properties input=new Properties();
		FileInputStream fis=null;
		try
		{
			fis=new FileInputStream(propfile);
			input.load(fis);
		} catch (IOException ioe) {
			System.out.println(resources.getString("errorLoadingProperties"));
			return false;
		} finally {
			if(fis!=null) try { fis.close(); } catch (IOException e) { }
		}

		wmResourceBundleWriter writer=new wmResourceBundleWriter(
				resPackage,
				resName,
				resLocale.toString());
		// Without the dir option the writer keeps its own default path.
		if(workDir!=null) writer.setPath(workDir);
		
		// Keys come in the Properties table's own order, not the order of the source file.
		Iterator<Object> iter=input.keySet().iterator();

		while(iter.hasNext()) {
			String key=(String)iter.next();
			String value=input.getProperty(key);

			if(convertInts)
			try
			{
				Integer i=new Integer(Integer.parseInt(value));
				writer.addInteger(key,i);
				// A value such as "42" is stored as an integer and skips the string path, so
				// numeric values are never pseudo-translated.
				continue;
			} catch (NumberFormatException nfe) {
				//not an integer: treat it as a string
			}

			if(pseudoTranslate) {
				value=encodingUtils.pseudoTranslate(value,true,false);
			}

			writer.addString(key,value);
		}

		try
		{
			writer.write();
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return false;
		}

		return true;
	}

	public static boolean processArgs(String []args) {
		if(args.length<4) return false;

		propfile=new File(args[0]);
		if(!propfile.exists())
		{
			// All arguments are passed, so the message pattern can use {0} for the path.
			Object objs[]=args;
			System.out.println(MessageFormat.format(resources.getString("noPropFile"),objs));
			return false;
		}

		resPackage=args[1];
		resName=args[2];
		if(resName.length()==0 || !Character.isJavaIdentifierStart(resName.charAt(0))) {
			System.out.println(MessageFormat.format(
						resources.getString("badFilenameStart"),
						resName));
			return false;
		}
		// next() starts at index 1, because the first character was already checked with
		// isJavaIdentifierStart; "Msgs-2" fails at index 4.
		CharacterIterator iter=new StringCharacterIterator(resName);
		while(iter.next() != StringCharacterIterator.DONE) {
			if(!Character.isJavaIdentifierPart(iter.current())) {
			System.out.println(MessageFormat.format(
						resources.getString("badFilenamePart"),
						resName,
						new Integer(iter.getIndex())));
				return false;
			}
		}

		
		// Slash-separated paths are accepted, e.g. "com/acme/res" becomes "com.acme.res".
		resPackage=resPackage.replaceAll("/",".");
		// The tokenizer skips empty segments such as "a..b", so every token has at least one
		// character for charAt(0).
		StringTokenizer tok=new StringTokenizer(resPackage,".");
		while(tok.hasMoreElements()) {
			String token=tok.nextToken();
			if(!Character.isJavaIdentifierStart(token.charAt(0))) {
				System.out.println(MessageFormat.format(
						resources.getString("badTokenStart"),
						token,
						resPackage));
				return false;
			}
			iter=new StringCharacterIterator(token);
			while(iter.next()!=StringCharacterIterator.DONE) {
				if(!Character.isJavaIdentifierPart(iter.current())) {
					System.out.println(MessageFormat.format(
								resources.getString("badTokenPart"),
								token,
								new Integer(iter.getIndex()),
								resPackage));
					return false;
				}
			}
		}

		resLocale=(new iContext(args[3])).getJavaLocale(false);

		// Options follow the four positional arguments; a leading dash is dropped, so "-dir" and
		// "dir" match, while a lone "-" is kept and reported as unknown.
		int count=4;
		while(count < args.length) {
			if(args[count].startsWith("-") && args[count].length()>1) {
				args[count]=args[count].substring(1);
			}

			if(args[count].equalsIgnoreCase("convertints")) {
				convertInts=true;
			} else if(args[count].equalsIgnoreCase("pseudo")) {
				pseudoTranslate=true;
			} else if(args[count].equalsIgnoreCase("dir")) {
				if(count+1==args.length) {
					System.out.println(MessageFormat.format(
								resources.getString("workingDirRequired"),
								args[count]));
					return false;
				}
				workDir=args[++count];
			} else {
				System.out.println(MessageFormat.format(
							resources.getString("unknownArgument"),
							args[count]));
				return false;
			}
			count++;
		}

		DEBUG.println("PropertyFileConverter: processArgs: okay");
		DEBUG.println("   workdir = "+workDir);
		DEBUG.println("   package = "+resPackage);
		DEBUG.println("   bundle  = "+resName);
		DEBUG.println("   source  = "+propfile.getName());
		DEBUG.println("   pseudo  = "+pseudoTranslate);
		DEBUG.println("   ints    = "+convertInts);
		return true;
	}
}
