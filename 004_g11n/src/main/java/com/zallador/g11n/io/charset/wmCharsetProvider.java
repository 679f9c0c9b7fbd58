package com.zallador.g11n.io.charset;

import com.zallador.g11n.ui.DEBUG;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class wmCharsetProvider extends CharsetProvider
{
	//resource directory holding the .wmb mapping files
	public final static String MAPPINGDIR = "data/mappings";
	private static boolean m_scanflag = true;

	//encodings left to the JDK's own charsets
	private static List<String> ignoreEncodings = new ArrayList<String>();
	/**
	 * Names are compared after upper-casing, so entries here must be upper case.
	 */
	static
	{
		ignoreEncodings.add("UTF8");
		ignoreEncodings.add("ISO-2022-JP");
	}

	private static ReadWriteLock m_readWriteLock = new ReentrantReadWriteLock();
	private static Lock m_writeLock = m_readWriteLock.writeLock();

	// storage for charsets we populate this from a find on the filename
	private static Hashtable<String, Charset> m_Charsets = new Hashtable<String, Charset>();

	/**
	 * Runs after the lock fields above are set. Static initialisers run in text order, and
	 * indexDirectoryImpl takes m_writeLock.
	 */
	static
	{
		scanForCharsets();
	}

	private static String formatName(String s)
	{
		s = "WM_" + s;
		s = s.toUpperCase();
		return s;
	}

	/**
	 * Rebuilds the charset table from all mapping directories and
	 * jars found on the context class path.
	 */
	public static final void scanForCharsets()
	{
		m_scanflag = false;
		try
		{
			// A fresh table replaces the old one, so charsets from earlier scans are not kept.
			m_Charsets = new Hashtable<String, Charset>();

			// we will be looking for all .wmb files in the data/mappings directory
			ClassLoader cload = Thread.currentThread().getContextClassLoader();

			Enumeration e = cload.getResources(MAPPINGDIR);
			while (e.hasMoreElements())
			{
				URL u = (URL) e.nextElement();

				if (u.getProtocol().equals("file"))
				{
					indexDirectory(u.getPath());
				}
				else if (u.getProtocol().equals("jar"))
				{
					JarURLConnection conn = (JarURLConnection) u.openConnection();
					JarFile jarfile = conn.getJarFile();
					// Keeps the archive part up to and including '!'.
					// 'jar:file:/x/a.jar!/data/mappings' gives 'jar:file:/x/a.jar!', and indexJar
					// appends '/' and the entry name.
					String myUrl =
						u.toString().substring(0, u.toString().lastIndexOf("!") + 1);
					indexJar(jarfile, myUrl, true);
				}
			}
		}
		catch (Exception e)
		{
			if (DEBUG.VALUE())
			{
				e.printStackTrace();
			}
		}
	}

	public Charset charsetForName(String charsetName)
	{
		String csn = charsetName.toUpperCase();
		
		//pick these up from the java default charsets
		if (ignoreEncodings.contains(csn))
			return null;
		String prefix = "WM_".toUpperCase();
		// Both 'abc' and 'wm_abc' look up 'WM_ABC'.
		if (!csn.startsWith(prefix))
			csn = prefix + csn;

		Charset c = m_Charsets.get(csn);
		if ((c == null) && (m_scanflag))
		{
			if ((m_Charsets == null) || (m_Charsets.size() <= 0))
			{
				scanForCharsets();
				c = m_Charsets.get(csn);
			}
		}
		return c;
	}

	public static String getCustomEncodingEquivalent(String javaCharsetName)
	{
		String name = null;
		try
		{
			// Aliases resolve through Charset.forName first. Returns null when the JDK does not
			// know the name or the bundle lacks its canonical name.
			ResourceBundle rb = ResourceBundle.getBundle("com.zallador.g11n.resources.JavaToCustom");
			Charset cs = Charset.forName(javaCharsetName);
			String javaName = cs.name();
			name = rb.getString(javaName);
		}
		catch (Exception e)
		{
			// ignore
		}
		return name;
	}

	/**
	 * enumerate all charsets
	 * @return returns an iterator over all the available charsets
	 */
	public Iterator<Charset> charsets()
	{
		return m_Charsets.values().iterator();
	}

	/**
	 * gets all charset *.wmb data files in the jar and adds them to the 
	 * hashtable of charset names
	 * @param jarfile archive to scan
	 * @param url URL prefix of the archive
	 * @param mappingdircheck only accept entries below the mapping directory
	 */
	protected final static void indexJar(
		ZipFile jarfile,
		String url,
		boolean mappingdircheck)
	{
		Enumeration e = jarfile.entries();

		while (e.hasMoreElements())
		{

			ZipEntry sName = (ZipEntry) e.nextElement();

			String BundleName = sName.getName();

			// Names shorter than four characters give a negative offset, which regionMatches
			// rejects.
			if (BundleName
				.regionMatches(true, BundleName.length() - 4, ".wmb", 0, 4))
			{
				if ((false == mappingdircheck)
					|| (BundleName.startsWith(MAPPINGDIR)))
				{
					int index = BundleName.lastIndexOf("/");

					String MyCharsetName =
						BundleName.substring(0, BundleName.length() - 4);

					// Entry 'data/mappings/abc.wmb' yields 'WM_ABC'.
					index = index > 0 ? index + 1 : 0;

					MyCharsetName = formatName(MyCharsetName.substring(index));

					wmCharset mycharset =
						new wmCharset(MyCharsetName, url + "/" + BundleName);
					// The first entry wins; a later file with the same name does not replace it.
					if (m_Charsets.containsKey(MyCharsetName) == false)
						m_Charsets.put(MyCharsetName, mycharset);
				}
			}
		}
	}

	protected final static void indexDirectory(String p_sDirectory)
	{
		try
		{
			// URL paths are percent-encoded; '%20' becomes a space before File sees the path.
			indexDirectoryImpl(URLDecoder.decode(p_sDirectory, "UTF-8"), true);
		}
		catch (UnsupportedEncodingException e)
		{
			DEBUG.println("wmCharsetProvider: indexDirectory: " + e.toString());
		}
	}

	/**
	 * Recursively scans the directory for *.wmb files and jar/zip archives
	 * and adds the charsets found to the hashtable of charset names
	 * @param p_sDirectory directory to scan
	 * @param p_bAcquireLock whether the write lock has to be taken
	 */
	protected final static void indexDirectoryImpl(
		String p_sDirectory,
		boolean p_bAcquireLock)
	{
		if (null == p_sDirectory || 0 == p_sDirectory.length())
			return;
		try
		{
			TreeSet<String> myZipFiles = new TreeSet<String>();
			TreeSet<String> mySubDirs = new TreeSet<String>();

			// Only the outermost call locks; recursive calls pass false.
			if (p_bAcquireLock)
				m_writeLock.lock();

			File myDir = new File(p_sDirectory);

			String[] saContent = myDir.list();
			for (int i = 0; i < saContent.length; ++i)
			{
				File myFile = new File(p_sDirectory + "/" + saContent[i]);
				String MyFileName = myFile.getName();

				if (myFile.isDirectory())
				{
					mySubDirs.add(MyFileName);
				}
				else if (
					MyFileName.regionMatches(
						true,
						MyFileName.length() - 4,
						".jar",
						0,
						4)
					|| MyFileName.regionMatches(
						true,
						MyFileName.length() - 4,
						".zip",
						0,
						4))
				{
					myZipFiles.add(MyFileName);
				}
				else if (
					MyFileName.regionMatches(
						true,
						MyFileName.length() - 4,
						".wmb",
						0,
						4))
				{
					//we manage the wm_ prefix to the actual filename
					String MyCharsetName =
						MyFileName.substring(0, MyFileName.length() - 4);
					String MyPackagedName = p_sDirectory + "/" + MyFileName;
					MyCharsetName = formatName(MyCharsetName);

					wmCharset mycharset =
						new wmCharset(MyCharsetName, "file:" + MyPackagedName);
					if (m_Charsets.containsKey(MyCharsetName) == false)
						m_Charsets.put(MyCharsetName, mycharset);
				}
			}

			// Plain .wmb files are indexed before archives, and archives before subdirectories,
			// each in sorted order. Since the first entry wins, a file here beats one of the same
			// name in an archive or subdirectory.
			Iterator myIterator = myZipFiles.iterator();
			while (myIterator.hasNext())
			{
				String ZipFileName = (String) myIterator.next();
				ZipFile myJar = new ZipFile(p_sDirectory + "/" + ZipFileName);
				try
				{
					indexJar(
						myJar,
						"jar:file:" + p_sDirectory + "/" + ZipFileName + "!",
						false);
				}
				finally
				{
					myJar.close();
				}
			}
			myIterator = mySubDirs.iterator();
			while (myIterator.hasNext())
			{
				String DirName = (String) myIterator.next();
				indexDirectoryImpl(p_sDirectory + "/" + DirName, false);
			}
		}
		catch (Exception e)
		{
			// Any failure, including list() returning null for a path that is not a directory,
			// stops the rest of this directory. Entries already added stay.
			return;
		}
		finally
		{
			if (p_bAcquireLock)
				m_writeLock.unlock();
		}
	}
}
