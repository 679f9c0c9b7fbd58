package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * ResourceManager
 * Provides central access to resources within a set of directories and jars/zips
 * 
 *
 */
public class ResourceManager {
	//Maps entry names inside jars/zips to the path of the containing archive
	private static Map<String,String>  m_ResourcesInJar = new HashMap<String,String>(50,1);
	
	//Maps packaged file names to the path of the file in a resource directory
	private static Map<String,String>  m_RessourcesInResDir = new HashMap<String,String>(50,1);
	
	//The resource directories that are indexed
	private static Vector<String>   	  m_ResDirectories = new Vector<String>(25);

	/**
	 * Writers (clean, index, remove) take the write lock; the bundle-list readers take the read
	 * lock.
	 */
	private static ReadWriteLock         m_readWriteLock = new ReentrantReadWriteLock();
	private static Lock				           m_readLock = m_readWriteLock.readLock();
	private static Lock			             m_writeLock = m_readWriteLock.writeLock();	

 
	/**
	 * The interval is in seconds. A value of zero or less stops any existing monitoring of the
	 * directory.
	 */
	public static void addResourceDirectory(String p_sDirectory, long p_lInterval) throws FileNotFoundException {

		if (p_sDirectory == null) return;

		File myDir = new File(p_sDirectory);
		
		if (!myDir.exists()) {
			throw new FileNotFoundException();
		}
		
		if (!myDir.isDirectory()) {
			throw new FileNotFoundException();
		}
		
		if (p_sDirectory.length() == 0) {
			throw new FileNotFoundException();
		}
		
		// "." and ".." are ignored without being indexed.
		if(p_sDirectory.equals(".") || p_sDirectory.equals("..")){
			return;
		}
		
		DEBUG.println("addResourceDirectory: starting");		
		
		ResDirMonitor m = ResDirMonitor.getInstance();
		m.removeDirChangeListener(p_sDirectory);
		if (p_lInterval > 0) {
			m.addDirChangeListener(p_sDirectory, p_lInterval*1000);
        }	
		// Order of addition sets precedence. Earlier directories keep names that later ones also
		// provide, because indexing never overwrites an existing key.
		if (!m_ResDirectories.contains(p_sDirectory)) {
			DEBUG.println("addResourceDirectory: index");		
			m_ResDirectories.add(p_sDirectory);
			indexDirectory(p_sDirectory);
		}
		else {
			DEBUG.println("addResourceDirectory: reindex");		
			reindexDirectory(p_sDirectory);
		}
		DEBUG.println("addResourceDirectory: finished");		
		
	} // addResourceDirectory
	
	public static Enumeration getDirectoryList() {
		return m_ResDirectories.elements();
	}

	/**
	 * Check to see if a directory is indexed
	 * 
	 * @param checkForDirectory
	 * @return true if the directory is currently indexed
	 */
	public static boolean isDirectoryIndexed(String checkForDirectory) {

		File myDir = new File(checkForDirectory);
		
		// Returns false only when the path neither exists nor is a directory.
		if (!myDir.exists() && !myDir.isDirectory()) return false;
		
		if (m_ResDirectories.contains(myDir)) return true;
		
		Enumeration directories = m_ResDirectories.elements();
		// directory paths are matched case insensitively by prefix
		
		checkForDirectory = checkForDirectory.toUpperCase();
		while (directories.hasMoreElements()) {
			String s = (String)directories.nextElement();
			s = s.toUpperCase();
			if (checkForDirectory.startsWith(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get a list of all bundle names in all directories
	 * @return a enumeration of bundle names
	 */
	public static Enumeration getBundleList() {
		Vector<String> v = new Vector<String>();
		
		try {
			m_readLock.lock();
			
			Iterator i = m_ResourcesInJar.keySet().iterator();
			while (i.hasNext()) {
				v.add((String)i.next());
			}
			i=m_RessourcesInResDir.keySet().iterator();
			while (i.hasNext()) {
				// Directory files are listed by their stored full path; archive entries are listed
				// by entry name.
				v.add(m_RessourcesInResDir.get(i.next()));
			}
		}
		finally {
			m_readLock.unlock();
		}
		return v.elements();
	}
	
	/**
	 * Get a list of all classnames in all directories
	 * @param basename of the bundle base
	 * @return a enumeration of bundle names
	 */
	public static Enumeration getBundleList(String basename) {
		// Null or empty returns null, not an empty enumeration.
		if (basename==null ||  basename.length()==0) return null;
		Vector<String> v = new Vector<String>();
		
		try {
			m_readLock.lock();
			
			basename = basename.replace('.', '/');

			Iterator i = m_ResourcesInJar.keySet().iterator();
			while (i.hasNext()) {
				String s = (String)i.next();
				if (s.startsWith(basename)) {
					v.add(s);
				}
			}
			i=m_RessourcesInResDir.keySet().iterator();
			while (i.hasNext()) {
				String k = (String)i.next();
				String s = m_RessourcesInResDir.get(k);
				// For directory files the prefix is compared with the package name; the full
				// stored path is listed.
				if (k.startsWith(basename)) {
					v.add(s);
				}
			}
		
		}
		finally {
			m_readLock.unlock();
		}
		return v.elements();
	}
	
	private static void cleanIndex(String p_sDirectory) {
		
		Iterator myIterator=m_RessourcesInResDir.keySet().iterator();
		String MyKey;
		DEBUG.println("in cleanIndex");
		while (myIterator.hasNext()) {
			MyKey=(String)myIterator.next();
			// Entries are dropped when their stored path starts with this directory followed by
			// '/', which also covers paths nested below it.
			if (m_RessourcesInResDir.get(MyKey).startsWith(p_sDirectory + "/")) {
				myIterator.remove();
			}
		}					
		
		DEBUG.println("cleanIndex: now on Jars iterator");
		myIterator = m_ResourcesInJar.keySet().iterator();
		while (myIterator.hasNext()) {
			MyKey=(String)myIterator.next();
			if (m_ResourcesInJar.get(MyKey).startsWith(p_sDirectory + "/")) {
				myIterator.remove();
			}
		}
		DEBUG.println("cleanIndex: iterator finished");
	}// cleanIndex
	
	
	public static void reindexDirectory (String p_sDirectory) {
		if (!m_ResDirectories.contains(p_sDirectory)) {
			return;
		}
		try {
			DEBUG.println("reindexDirectory: starting");
			m_writeLock.lock();
			cleanIndex(p_sDirectory);
			// Later directories are indexed again so names that were shadowed by this directory are
			// filled in again.
			indexDirectoryImpl(p_sDirectory, "", false);
			int index = m_ResDirectories.indexOf(p_sDirectory);
			for (int i=index; i<m_ResDirectories.size(); i++) {
				indexDirectoryImpl(m_ResDirectories.elementAt(i),"",false);
			}		

		}
		finally {
			m_writeLock.unlock();
			DEBUG.println("reindexDirectory: finished");
		}
		
	}
	/**
	 * remove a resourceDirectory from the indexes.
	 * 
	 * @param p_sDirectory Directory the be removed and cleaned from the Index
	 * 
	 */
	
	public static void removeResourceDirectory(String p_sDirectory) {
		try {
			m_writeLock.lock();
			int index = m_ResDirectories.indexOf(p_sDirectory);
			if (index < 0) return;
			cleanIndex(p_sDirectory);
			m_ResDirectories.remove(index);
			for (int i=index; i<m_ResDirectories.size(); i++) {
				// Reindexing the following directories lets names shadowed by the removed
				// directory take effect.
				indexDirectoryImpl(m_ResDirectories.elementAt(i),"",false);
			}		
		}
		finally {
			m_writeLock.unlock();
		}
	}
	/**
	 * Lock the hashtable and index the directory
	 * 
	 * @param p_sDirectory directory to index
	 */
	public static void indexDirectory(String p_sDirectory){
		DEBUG.println("indexDirectory: starting");
		indexDirectoryImpl(p_sDirectory, "", true);
		DEBUG.println("indexDirectory: finished");
	}

	/**
	 * Indexes the contents of a directory, if it exists
	 * @param p_sDirectory - the directory to be indexed
	 * @param p_sPackage - the corresponding package name 
	 * @param p_bAcquireLock If true, the lock on the Hashtable is acquired
	 * 
	 * The lock is not acquired again if the caller already holds the lock;
	 * this is done by the acquire boolean
	 */

	protected static void indexDirectoryImpl(String p_sDirectory, String p_sPackage, boolean p_bAcquireLock) {
		
		try {
			TreeSet<String> myZipFiles = new TreeSet<String>();
			TreeSet<String>	mySubDirs = new TreeSet<String>();
			
			if (p_sDirectory == null) return;
			if (p_sDirectory.length() == 0) return;

			DEBUG.println("indexDirectoryImpl: starting");

			// Recursive calls and reindexDirectory pass false because the write lock is already
			// held.
			if (p_bAcquireLock) m_writeLock.lock();

			File myDir = new File(p_sDirectory);
			String []saContent = myDir.list();
			// TreeSets give alphabetical order for archives and subdirectories, which decides
			// which duplicate name is kept first.
			for (int i=0;i<saContent.length;i++){
				File myFile = new File(p_sDirectory+"/"+saContent[i]);
				String MyFileName = myFile.getName();
				if (myFile.isDirectory()){
					mySubDirs.add(MyFileName);
				} 
				else if (MyFileName.regionMatches(true,(MyFileName.length() -4 ),".jar",0,4) ||
						MyFileName.regionMatches(true,(MyFileName.length() -4 ),".zip",0,4) ||
						MyFileName.regionMatches(true,(MyFileName.length() -4 ),".war",0,4)) {
					myZipFiles.add(MyFileName);
				}
				else {		
					String MyPackagedName;
					if (p_sPackage != null && p_sPackage.length() > 0) {
						MyPackagedName = p_sPackage+"/"+MyFileName;
					}
					else {
						MyPackagedName = MyFileName;
					}
					// Keys use '/' as package separator, e.g. "com/x/Res.properties". The first
					// file indexed under a key wins.
					if (!m_RessourcesInResDir.containsKey(MyPackagedName)){
						m_RessourcesInResDir.put(MyPackagedName,p_sDirectory+"/"+MyFileName);
					}
				}
			
			} // for 
			Iterator myIterator = myZipFiles.iterator();		
			while (myIterator.hasNext()) {
				String ZipFileName = (String)myIterator.next();
				try {
	
				ZipFile myJar = new ZipFile(p_sDirectory+"/"+ZipFileName);	
				Enumeration e = myJar.entries();
				while(e.hasMoreElements()) {
					ZipEntry entry = (ZipEntry)e.nextElement();
					String BundleName = entry.getName();
					if (!m_ResourcesInJar.containsKey(BundleName)){
						m_ResourcesInJar.put(BundleName,p_sDirectory+"/"+ZipFileName);
					}
				}		
				myJar.close();
				}
				catch (Exception ze) {
					DEBUG.println("indexDirectoryImpl: skipping archive " + ZipFileName);
				}

			} // lets work thru the subdirectories
			myIterator = mySubDirs.iterator();		
			while (myIterator.hasNext()) {
				DEBUG.println("indexDirectoryImpl: recurse");

				String DirName = (String)myIterator.next();
				
				indexDirectoryImpl(p_sDirectory+"/"+DirName, (p_sPackage != null && p_sPackage.length() != 0? p_sPackage+"/"+ DirName : DirName),false);
				
			}
		} //try	
		catch (Exception e){
			// maybe there is a access or security problem here
		}
		finally {
			if (p_bAcquireLock) m_writeLock.unlock();
			DEBUG.println("indexDirectoryImpl: finished");
		}
		return;
	}//indexDirectoryImpl	
	
///////////////////////////////////////////////////////////////////////////////////////////////	

	public static String getAsString(String p_sFileName){
		String content;
		try {
			content = getAsString(p_sFileName, "UTF-8");
		} catch (IOException iox) {
			try {
				// InputStreamReader replaces malformed input rather than throwing, so this
				// fallback runs on I/O errors, not on bytes that are not valid UTF-8.
				content = getAsString(p_sFileName, "8859_1");
			} catch (IOException ixx) {
				content = null;
			}
		}
		return content;
	}
	
	/**
	 * will return the file content of the filename passed
	 * if not readable, returns a null String instead
	 * 
	 * @param p_sFileName  name of the file to be returned as a string
	 */
	public static String getAsString(String p_sFileName, String p_enc) throws IOException, UnsupportedEncodingException{
		StringBuffer sb = new StringBuffer();
		InputStream is;
		try {
			is = getAsStream(p_sFileName);
		}
		catch (java.io.FileNotFoundException fnfe) {
			return null;
		}
		catch (java.io.IOException iox) {
			return null;
		}

		if (is == null) {
			return null;
		}

		try {
		BufferedReader in = new BufferedReader(new InputStreamReader(is, p_enc));
		char[] buffer = new char[1024];
		int size;
		
		while ((size = in.read(buffer, 0, 1024)) != -1) {
			sb.append(buffer, 0, size);
		}
		}
		finally {
			is.close();
		}

		return sb.toString();
	}
	
	/**
	 * will return a stream on the content of the filename passed
	 * if not indexed, returns null instead
	 * 
	 * @param p_sFileName  name of the file to be returned as a stream
	 */
	public static InputStream getAsStream(String p_sFileName) throws java.io.FileNotFoundException, java.io.IOException {
		m_readLock.lock();
		try {

		// first lookup the key in the Hash, if it is in a resource directory
		String path = m_RessourcesInResDir.get(p_sFileName);
		// Loose files in resource directories take precedence over archive entries with the same
		// name.
		if (path != null && path != "") {
			return new java.io.FileInputStream(path);
		}
		
		path =m_ResourcesInJar.get(p_sFileName);
		if (path != null && path != "") {
			// The ZipFile is left open until the returned entry stream is closed, because closing
			// it earlier would also close that stream.
			final ZipFile zip = new ZipFile(path);
			ZipEntry entry = zip.getEntry(p_sFileName);
			return new java.io.FilterInputStream(zip.getInputStream(entry)) {
				public void close() throws IOException {
					try {
						super.close();
					}
					finally {
						zip.close();
					}
				}
			};
		}
		return null;
		}
		finally {
			m_readLock.unlock();
		}
	}

	 /**
	   * Method isItemIndexed
	   * @param p_sFileName
	   * @return boolean
	   */
	 public static boolean isItemIndexed(String p_sFileName) {
		  // first lookup the key in the Hash, if it is in a resource directory
		try {
		String path = m_RessourcesInResDir.get(p_sFileName);
		if (path != null && path != ""){
			  return true;
		}
		path = m_ResourcesInJar.get(p_sFileName);
		if (path != null && path != "") {
			  // Opening the archive confirms it is still readable; any failure reports the item as
			  // not indexed.
			  ZipFile zip = new ZipFile(path);
			  zip.getEntry(p_sFileName);
			  zip.close();
			  return true;
		  }
		} catch (Exception e) {
			return false;
	  }
		  return false;
	}

}
