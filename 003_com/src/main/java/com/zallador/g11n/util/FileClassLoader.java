package com.zallador.g11n.util;

import java.io.FileInputStream;

/**
 * FileClassLoader will load a file given a file name and retrieve
 * the class with the given name from the file. If the file
 * does not exist or the class cannot be found, then an
 * exception will be thrown.
 * <SPAN CLASS="IMPORTANT">
 * Since we do not know what is in the file name or if it is initialized before
 * the call to the class, then it is likely that the digital signature may be
 * invalid. For this reason, this class loader should be used sparingly and
 * appropriate security problems should thought out.
 * </SPAN>
 */
public class FileClassLoader extends ClassLoader {

	/**
	 * Class constructor that always calls the default parent constructor.
	 */
	public FileClassLoader() {
		super();
	}

	/**
	 * Synchronized method to load a file with a given class name.
	 * @param String name   - the name of the class to load
	 * @param String source - the file containing the class
	 */
	public synchronized Class loadClass(String name, String source) throws ClassNotFoundException {
		byte[] classData = loadClassBytes(source);

		// Any read failure, including a missing file, is reported as ClassNotFoundException
		// without a message.
		if (classData == null) {
			throw new ClassNotFoundException();
		}
		Class c = defineClass(name, classData, 0, classData.length);
		if (c == null) {
			throw new ClassFormatError();
		}

		return c;
	}

	/**
	 * Protected method to add class loading and reading capabilities.
	 * <p>
	 * Override to implement more detailed interception of this class.
	 * @param String source - the class to load
	 */
	protected byte[] loadClassBytes(String source) {
		byte[] classData;
		try {
			FileInputStream in = new FileInputStream(source);
			try {
			// The buffer size comes from available(), and a single read call fills it.
			classData = new byte[in.available()];
			in.read(classData);
			return classData;
			} finally {
				in.close();
			}
		} 
		catch (Exception e) {
			return null;
		}
	}
}
