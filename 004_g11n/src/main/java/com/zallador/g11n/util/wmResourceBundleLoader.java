package com.zallador.g11n.util;

import com.zallador.g11n.sun.misc.SoftCache;
import com.zallador.g11n.ui.DEBUG;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/*
 * This class can be used to load ResourceBundles. Compared to Java's
 * <code>ResourceBundle</code> class, a bundle loaded by <code>wmResourceBundleLoader</code>
 * can be resolved through a Default Bundle chain or through a Fallback Locale.
 *
 * Sample for a Default Bundle:
 * <pre>
 *	og11n.msgs.seg            - Default
 *	og11n.msgs.seg_en         - uses Locale "en"
 *	og11n.msgs.seg_en_GB      - uses Locale "en_GB"
 *								if no such bundle, og11n.msgs.seg_en is used
 * </pre>
 *
 * Sample for a Fallback Bundle:
 * <pre>
 *  og11n.msgs.seg            - Default
 *  og11n.msgs.seg_en         - Default
 *  og11n.msgs.seg_de         - uses Fallback Locale "en"
 * </pre>
 *
 * <code>wmResourceBundleLoader</code> is initialized by calling
 * <code>wmResourceBundleLoader.init(..)</code>.  <code>wmResourceBundleLoader</code>
 * has an internal cache to which ResourceBundles are saved. Additionally, it saves
 * time stamps for the ResourceBundles so that it can be determined which
 * ResourceBundle was accessed earliest if the cache needs to be cleaned.
 * Additionally, the bundles of the lookup hierarchy are stored into an internal
 * cache list, too.
 */
public class wmResourceBundleLoader
{

    private static final Integer DEFAULT_NOT_FOUND = new Integer(-1); // marker for a missing bundle when no class loader is given
    /**
     * At most three names per locale are searched: language, country and variant.
     */
    private static final int MAX_BUNDLES_SEARCHED = 3;
    private static final int INITIAL_CACHE_SIZE = 25;
    private static final float CACHE_LOAD_FACTOR = 1.0f;
    private static Locale m_FallbackLocale = null;
    /**
     * Maps ResourceCacheKey to a found bundle or to a NOTFOUND marker. Access is guarded by
     * synchronizing on this object, which is also the wait and notify monitor.
     */
    private static SoftCache cacheList = new SoftCache(INITIAL_CACHE_SIZE, CACHE_LOAD_FACTOR);
    /**
     * Maps a ResourceCacheKey to the thread currently loading that name. It is guarded by the
     * cacheList monitor.
     */
    private static final Hashtable<Object, Thread> underConstruction = new Hashtable<>(MAX_BUNDLES_SEARCHED, CACHE_LOAD_FACTOR);
    /**
     * A scratch key shared by all threads. It is only valid while holding the cacheList monitor.
     */
    private static final ResourceCacheKey cacheKey = new ResourceCacheKey();
    private static int m_nCacheSize = INITIAL_CACHE_SIZE; // Cache size in # of entries
    /**
     * Keyed by makeKey and guarded by the m_cache locks, which are independent of the index locks.
     */
    private static Map<String, TimeStampedBundle> m_Cache = new HashMap<>(m_nCacheSize, 1);
    /**
     * Entry name inside an archive mapped to the archive path. Guarded by the m_index locks.
     */
    private static Map<String, String> m_BundlesInJar = new HashMap<>(INITIAL_CACHE_SIZE * 2, CACHE_LOAD_FACTOR); // known bundles in JARs
    /**
     * Package-relative file name mapped to the full file path. Guarded by the m_index locks.
     */
    private static Map<String, String> m_BundlesInResDir = new HashMap<>(INITIAL_CACHE_SIZE * 2, CACHE_LOAD_FACTOR); // known bundles in resource directories
    private static Vector<String> m_ResDirectories = new Vector<>(INITIAL_CACHE_SIZE); // all known resource directories
    private static ReadWriteLock m_cacheReadWriteLock = new ReentrantReadWriteLock();
    private static Lock m_cacheReadLock = m_cacheReadWriteLock.readLock();
    private static Lock m_cacheWriteLock = m_cacheReadWriteLock.writeLock();
    private static ReadWriteLock m_indexReadWriteLock = new ReentrantReadWriteLock();
    private static Lock m_indexReadLock = m_indexReadWriteLock.readLock();
    private static Lock m_indexWriteLock = m_indexReadWriteLock.writeLock();
    /**
     * A logical clock for eviction order, not wall time.
     */
    private static long m_AccessCounter = 0; // Counter of Map access
    private static long m_OldAccessCounter = 0; // m_AccessCounter value at last invocation of cleanUpCache()
    private static Timer m_Timer = null; // triggers methods
    private static int m_lCacheCleanUpInterval = 0; // Time interval in seconds after which cleanUpCache() is called
    private static CleanUpTask m_ActiveCleanUpTask = null; // Reference to active CleanUpTask, for aborting
    private static boolean m_bIsInitialized = false;

    /**
     * Initialize the class:
     *
     * @param p_nCacheSize               size of the cache (how many bundles it can hold)
     * @param p_lCacheCleanUpInterval    interval in seconds for the background thread
     *                                   which cleans up the cache. Values <= 0 turn off
     *                                   background processing (and if a previous call enabled
     *                                   it, it will be switched off)
     *
     * @throws Exception on failure.
     */
    public static void init(int p_nCacheSize, int p_lCacheCleanUpInterval) throws Exception
    {

        // Prepare the cache
        if (!m_bIsInitialized || p_nCacheSize != m_nCacheSize)
        {
            // A size of 0 or less is stored as 0, which makes storeInCache return bundles without
            // caching them.
            m_nCacheSize = p_nCacheSize > 0 ? p_nCacheSize : 0;
            // The old entries are dropped and the map is rebuilt with the new capacity.
            resetCache();
            m_Cache = new HashMap<>(m_nCacheSize, 1);
        }

        // Prepare Timer
        if (!m_bIsInitialized || m_Timer == null)
        {
            // A daemon timer does not keep the JVM alive.
            m_Timer = new Timer(true);
        }

        // Set cleanup task
        if (!m_bIsInitialized || m_lCacheCleanUpInterval != p_lCacheCleanUpInterval)
        {
            // Negative intervals are stored as 0, so any earlier task is cancelled and none is
            // started.
            m_lCacheCleanUpInterval = p_lCacheCleanUpInterval > 0 ? p_lCacheCleanUpInterval : 0;
            if (m_ActiveCleanUpTask != null)
                m_ActiveCleanUpTask.cancel();
            if (m_lCacheCleanUpInterval > 0)
            {
                // Start cleanup task
                m_ActiveCleanUpTask = new CleanUpTask();
                m_Timer.schedule((TimerTask) m_ActiveCleanUpTask, m_lCacheCleanUpInterval * 1000, m_lCacheCleanUpInterval * 1000);
            }
        }
        m_bIsInitialized = true;
    }

    /**
     * Shuts down the class and releases all resources.
     */
    public static void shutdown()
    {
        try
        {
                DEBUG.println("shutdown: started");
            m_indexWriteLock.lock();

            // Remove all cache entries
            Iterator i = m_Cache.keySet().iterator();
            while (i.hasNext())
            {
                String key = (String) i.next();
                TimeStampedBundle myValue = m_Cache.get(key);
                myValue = null;
            }

            if (m_ActiveCleanUpTask != null)
                m_ActiveCleanUpTask.cancel(); // do this prior cancelling the timer!
            m_Timer.cancel();
        }
        catch (Exception e)
        {
                DEBUG.println("shutdown: failure: " + e.getMessage());
            return;
        }
        finally
        {
            m_indexWriteLock.unlock();
            // Only the directory list is reset; the bundle indexes keep their entries.
            m_ResDirectories = new Vector<>(INITIAL_CACHE_SIZE); // all known resource directories
            // A cancelled Timer cannot schedule again. Clearing the flag makes the next init
            // create a new one.
            m_bIsInitialized = false;
                 DEBUG.println("shutdown: finished");
        }
    }

    /**
     * Retrieves the current cache size.
     *
     * @return The current cache size in # of entries.
     */
    public static int getCacheSize()
    {
        return m_nCacheSize;
    }

    /**
     * Determines how much time passes between two <code>cleanUpCache()</code>
     * calls of the background clean-up task set up by <code>wmResourceBundleLoader.init</code>.
     *
     * @return Time in seconds passing between two <code>cleanUpCache()</code> calls
     */
    public static int getCacheCleanUpInterval()
    {
        return m_lCacheCleanUpInterval;
    }

    /**
     * Returns whether <code>wmResourceBundleLoader.init(..)</code> has been called.
     *
     * @return True if <code>wmResourceBundleLoader.init(..)</code> has been called,
     *         false if not.
     */
    public static boolean isInitialized()
    {
        return m_bIsInitialized;
    }

    /**
     * Set the fallback locale to be used in fallback situations.
     * The parameter <code>p_Locale</code> can be null, in which case no
     * fallback locale is used. Changing the fallback locale resets the cache.
     *
     * @param p_Locale       fallback locale to be used in fallback situations
     *
     */
    public static void setFallbackLocale(Locale p_Locale)
    {
        // The cache is reset when the locale changes, including null to non-null and back. Setting
        // an equal locale keeps the cache.
        if (((p_Locale != null && m_FallbackLocale != null && !p_Locale.equals(m_FallbackLocale))) ||
            ((p_Locale == null || m_FallbackLocale == null) && p_Locale != m_FallbackLocale))
            resetCache();

        m_FallbackLocale = p_Locale;
    }

    /*
     * Tell the resource manager to add a directory to search for bundle files.
     * Directories are additive, which means that you can register more than one
     * directory, and the resource manager searches files in all the directories
     * you specify. Bundles found in an earlier directory take precedence over
     * ones found in a later directory. Therefore the order of calls to this
     * method is important.
     *
     * Registering a directory again reindexes it.
     *
     * @param p_sDirectory: directory name
     * @param p_lInterval: the time in seconds the directory is scanned for changes,
     *  value of 0 means no scanning.
     *
     * @throws FileNotFoundException If p_sDirectory is not a directory.
     */
    public static void addResourceDirectory(String p_sDirectory, long p_lInterval) throws FileNotFoundException
    {
        if (p_sDirectory == null) return; // just a paranoid check

        // Paranoid security checks
        File myDir = new File(p_sDirectory);
        if (!myDir.exists())
        {
            throw new FileNotFoundException();
        }
        if (!myDir.isDirectory())
        {
            throw new FileNotFoundException();
        }
        if (p_sDirectory.length() == 0)
        {
            throw new FileNotFoundException();
        }
        if (p_sDirectory.equals(".") || p_sDirectory.equals(".."))
        {
            // the current and the parent directory are not indexed
            return;
        }

        // If we get here, p_sDirectory references indeed a directory.
        DEBUG.println("addResourceDirectory: starting");

        ResDirMonitor m = ResDirMonitor.getInstance();
        // Removing the listener first lets a repeated call replace the old interval. An interval
        // of 0 then leaves no listener at all.
        m.removeDirChangeListener(p_sDirectory); // clean up first

        if (p_lInterval > 0L)
            m.addDirChangeListener(p_sDirectory, p_lInterval * 1000L);

        // New directories go to the end of the list, which is the lowest precedence. Re-adding a
        // directory keeps its position.
        if (!m_ResDirectories.contains(p_sDirectory))
        {
            // Store the filename of a newly added directory
            DEBUG.println("addResourceDirectory: index");
            m_ResDirectories.add(p_sDirectory);
            indexDirectory(p_sDirectory);
        }
        else
        {
            DEBUG.println("addResourceDirectory: reindex");
            reindexDirectory(p_sDirectory);
        }

        DEBUG.println("addResourceDirectory: finished");
    }

    /**
     * Retrieves an enumeration of all resource directories cached
     * by the ResourceBundle loader class. Each element in the
     * enumeration is of type java.lang.String, as passed to
     * <code>addResourceDirectory</code>.
     *
     * @return Enumeration of resource directories
     */
    public static Enumeration<String> getDirectoryList()
    {
        // This is a live enumeration of the list, in precedence order.
        return (m_ResDirectories.elements());
    }

    /*
     * Returns whether a specific directory for bundle lookup is currently
     * cached and used by the class, or not.
     * The parameter <code>checkForDirectory</code> can also be a path below
     * a cached directory, in which case <code>true</code> is returned.
     *
     * @param checkForDirectory
     * @return boolean whether a specific directory for bundle lookup is cached.
     */
    public static boolean isDirectoryCached(String checkForDirectory) {
        File myDir = new File(checkForDirectory);
        if ((myDir.exists()) || (myDir.isDirectory())) {
            // does checkForDirectory reference an exact match in the cache?
            if (m_ResDirectories.contains(myDir))
                return true;

            // okay, no exact match, so check for starts with match
            Enumeration elements = m_ResDirectories.elements();
            // This is a case-insensitive prefix test, e.g. "C:/res/sub" matches a registered
            // "c:/res".
            checkForDirectory = checkForDirectory.toUpperCase();
            while (elements.hasMoreElements()) {
                String s = (String) elements.nextElement();
                s = s.toUpperCase();
                if (checkForDirectory.startsWith(s))
                    return true;
            }
        }
        return false;
    }

    /**
     * Retrieves an enumeration of all indexed ResourceBundles.
     * Each element is of type java.lang.String and consists
     * of the bundle's file name within its package,
     * e.g. a/b_en/seg.properties
     *
     * @return Enumeration of indexed ResourceBundles.
     */
    public static Enumeration<String> getBundleList()
    {
        Vector<String> v = new Vector<>();
        try
        {
            m_indexReadLock.lock();

            // The same name can appear once from an archive and once from a directory, so
            // duplicates are possible here.
            Iterator i = m_BundlesInJar.keySet().iterator();
            while (i.hasNext())
            {
                v.add((String) i.next());
            }

            i = m_BundlesInResDir.keySet().iterator();
            while (i.hasNext())
            {
                String classname = (String) i.next();
                DEBUG.println("wmRBL: getBundleList: try: " + classname);
                v.add(classname);
            }
        }
        finally
        {
            m_indexReadLock.unlock();
        }

        return v.elements();
    }

    /**
     * This method is similar to <code>getBundleList()</code>, with
     * the exception that it takes a search string which is then used to
     * filter the bundles case-insensitively. All bundle names containing
     * the search string are returned.
     *
     * @param bundleName                name part to search for
     * @return Iterator j.u.i.Iterator whose elements are of type String,
     *                  or null if bundleName is null or empty.
     */
    public static Iterator<String> getBundlePackageNames(String bundleName)
    {
        if (bundleName == null || bundleName.length() == 0)
            return null;

        // The HashSet collapses duplicates; the iteration order is unspecified.
        HashSet<String> hs = new HashSet<>();
        String search;
        int index;

        try
        {
            m_indexReadLock.lock();

            Iterator<String> i = m_BundlesInJar.keySet().iterator();
            while (i.hasNext())
            {
                String s = i.next();
                search = s.toUpperCase();
                index = search.indexOf(bundleName.toUpperCase());
                if (index >= 0)
                {
                    hs.add(s);
                    DEBUG.println("+" + s);
                }
            }

            i = m_BundlesInResDir.keySet().iterator();
            while (i.hasNext())
            {
                String s = i.next();
                search = s.toUpperCase();
                index = search.indexOf(bundleName.toUpperCase());
                if (index >= 0)
                {
                    hs.add(s);
                    DEBUG.println("+" + s);
                }
            }
        }
        finally
        {
            m_indexReadLock.unlock();
        }

        DEBUG.println("wmResourceBundleLoader: getBundlePackageNames: returning " + hs.size());
        return (hs.iterator());
    }

    /**
     * Retrieves an enumeration of all indexed ResourceBundles which start with the specified base name.
     *
     * Each element is of type java.lang.String and consists
     * of the bundle's file name within its package,
     * e.g. a/b_en/seg.properties
     *
     * @param basename only bundles based on this base name are returned
     * @return Enumeration of indexed ResourceBundles, or null if basename is null or empty.
     */
    public static Enumeration<String> getBundleList(String basename)
    {
        if (basename == null || basename.length() == 0)
            return null;
        Vector<String> v = new Vector<>();

        try
        {
            m_indexReadLock.lock();

            // Example: "a.b.seg" becomes "a/b/seg", which is a prefix of "a/b/seg_en.properties"
            // and also of "a/b/segment.properties".
            basename = basename.replace('.', '/');

            Iterator<String> i = m_BundlesInJar.keySet().iterator();
            while (i.hasNext())
            {
                String s = i.next();
                if (s.startsWith(basename))
                    v.add(s);
            }

            i = m_BundlesInResDir.keySet().iterator();
            while (i.hasNext())
            {
                String s = i.next();
                if (s.startsWith(basename))
                    v.add(s);
            }
        }
        finally
        {
            m_indexReadLock.unlock();
        }

        return v.elements();
    }

    /**
     * Deletes all entries for a specific directory and those for all subdirectories.
     */
    private static void cleanIndex(String p_sDirectory)
    {
        Iterator myIterator = m_BundlesInResDir.keySet().iterator();
        DEBUG.println("in cleanIndex");
        while (myIterator.hasNext())
        {
            String MyKey = (String) myIterator.next();
            // This is a prefix match on the stored path with '/', so entries from subdirectories
            // and from archives below the directory are removed as well.
            if ((m_BundlesInResDir.get(MyKey)).startsWith(p_sDirectory + "/"))
            {
                myIterator.remove();
            }
        }

        DEBUG.println("cleanIndex: now on Jars iterator");
        myIterator = m_BundlesInJar.keySet().iterator();
        while (myIterator.hasNext())
        {
            String MyKey = (String) myIterator.next();
            if ((m_BundlesInJar.get(MyKey)).startsWith(p_sDirectory + "/"))
            {
                myIterator.remove();
            }
        }
        DEBUG.println("cleanIndex: iterator finished");
        // Cached bundles may come from removed entries, so the time-stamped cache is emptied too.
        resetCache();
    }

    /**
     * Rereads the specified directory.
     */
    public static void reindexDirectory(String p_sDirectory)
    {
        if (!m_ResDirectories.contains(p_sDirectory))
            return;

        try
        {
              DEBUG.println("reindexDirectory: starting");
            m_indexWriteLock.lock();
            cleanIndex(p_sDirectory);
            indexDirectoryImpl(p_sDirectory, "", false);

            // this resource directory is search path entry #i. Now reindex all
            // path entries with index i and greater
            int index = m_ResDirectories.indexOf(p_sDirectory);
            // cleanIndex also removed entries that were hiding identical names in later
            // directories. Because the first entry found wins, reindexing from this position on
            // refills those names, while earlier directories keep precedence.
            for (int i = index; i < m_ResDirectories.size(); i++)
                indexDirectoryImpl(m_ResDirectories.elementAt(i), "", false);
        }
        finally
        {
            m_indexWriteLock.unlock();
              DEBUG.println("reindexDirectory: finished");
        }
    }

    /**
     * Removes a resource directory from the list of cached resource directories and clears
     * all entries from the lookup cache of the respective entry. Furthermore, it ensures that
     * no ResourceBundle is loaded from that directory anymore.
     *
     * @param p_sDirectory The name of the directory to remove.
     */
    public static void removeResourceDirectory(String p_sDirectory)
    {
        try
        {
            m_indexWriteLock.lock();
            // this resource directory is search path entry #i. Remove it and
            // reindex all path entries with index i and greater
            int index = m_ResDirectories.indexOf(p_sDirectory);
            if (index < 0) return;
            cleanIndex(p_sDirectory);
            m_ResDirectories.remove(index);

            for (int i = index; i < m_ResDirectories.size(); i++)
                indexDirectoryImpl(m_ResDirectories.elementAt(i), "", false);
        }
        finally
        {
            m_indexWriteLock.unlock();
        }
    }

    /**
     * Makes an index of bundle files available below a certain
     * resource directory.
     * <br>
     * Class and properties files found in the directory tree are stored
     * with the full path of the file. Class and properties entries found in
     * JAR and ZIP archives are stored with the path of the archive that
     * contains them. Entries found first are kept.
     */
    public static void indexDirectory(String p_sDirectory)
    {
        DEBUG.println("indexDirectory: starting");
        indexDirectoryImpl(p_sDirectory, "", true);
        DEBUG.println("indexDirectory: finished");
    }

    protected static void indexDirectoryImpl(String p_sDirectory, String p_sPackage, boolean p_bAcquireLock)
    {
        try
        {
            /*
             Find bundle files and add to the index
            */

            TreeSet<String> myZipFiles = new TreeSet<>(); // list of found zip files
            TreeSet<String> mySubDirs = new TreeSet<>();  // list of found subdirs

            // Paranoid null pointer check
            if (p_sDirectory == null || p_sDirectory.length() == 0)
            {
                return;
            }

            DEBUG.println("indexDirectoryImpl: starting");

            // Only the top-level call takes the lock. Recursive and reindexing callers pass false
            // and must already hold m_indexWriteLock.
            if (p_bAcquireLock) m_indexWriteLock.lock();
            File myDir = new File(p_sDirectory);
            if (!myDir.exists())
            {
                // No directory found, continue
                DEBUG.println("indexDirectoryImpl: returning: directory doesn't exist");
                return;
            }

            // Read the file names
            String[] saContent = myDir.list();

            // null pointer check in case of the file is not a directory
            if (saContent == null)
            {
                // No directory found, continue
                DEBUG.println("indexDirectoryImpl: returning: not a directory or no files");
                return;
            }

            // Compose qualified file names and loop through them
            for (int i = 0; i < saContent.length; i++)
            {
                File myFile = new File(p_sDirectory + "/" + saContent[i]);
                String MyFileName = myFile.getName();

                if (myFile.isDirectory())
                {
                    // subdirectory - will be searched for packages later
                    mySubDirs.add(MyFileName);
                }
                else // not a subdirectory
                {
                    // regionMatches returns false for a negative offset, so names shorter than the
                    // suffix never match. Example: "a" gives an offset of -3.
                    if ((MyFileName.regionMatches(true, MyFileName.length() - 4, ".jar", 0, 4)) ||
                        (MyFileName.regionMatches(true, MyFileName.length() - 4, ".zip", 0, 4)))
                        // found a JAR or ZIP file
                    {
                        myZipFiles.add(MyFileName);

                    }
                    else if ((MyFileName.regionMatches(true, MyFileName.length() - 6, ".class", 0, 6)) ||
                             (MyFileName.regionMatches(true, MyFileName.length() - 11, ".properties", 0, 11)))
                    {
                        // found a class or properties file
                        String MyPackagedName;
                        if (p_sPackage != null && p_sPackage.length() > 0)
                        {
                            MyPackagedName = p_sPackage + "/" + MyFileName;
                        }
                        else
                        {
                            MyPackagedName = MyFileName;
                        }

                        // keep an entry found before
                        if (!m_BundlesInResDir.containsKey(MyPackagedName))
                        m_BundlesInResDir.put(MyPackagedName, (p_sDirectory + "/" + MyFileName));
                    }
                }
            }

            /*
             Now look for resource bundles in all JAR and ZIP files found
            */

            Iterator myIterator = myZipFiles.iterator(); // Iterator to deal with JAR/ZIP files
            ZipFile myJar;                               // this JAR/ZIP file
            String ZipFileName;                          // name of a JAR/ZIP file
            String BundleName;                           // name of a class/properties file in an archive

            while(myIterator.hasNext())                  // loop through all found archives
            {
                // TreeSet iteration is alphabetical, so among archives in one directory the
                // alphabetically first one provides a duplicate entry name.
                ZipFileName = (String) myIterator.next();
                myJar = null;
                try
                {
                myJar = new ZipFile(p_sDirectory + "/" + ZipFileName);
                Enumeration e = myJar.entries();

                while (e.hasMoreElements())              // for each entry in the archive
                {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    BundleName = entry.getName();

                    if (BundleName.regionMatches(true, BundleName.length() - 6, ".class", 0, 6) ||
                        BundleName.regionMatches(true, BundleName.length() - 11, ".properties", 0, 11))
                    {
                        // found a potential ResourceBundle
                        if (!m_BundlesInJar.containsKey(BundleName))
                        {
                            // only store if not found before
                            // the archives of a directory are searched before recursing into
                            // its subdirectories, so an entry found there is not overwritten
                            // by one found later.
                            m_BundlesInJar.put(BundleName, (p_sDirectory + "/" + ZipFileName));
                        }
                    }
                }
                }
                catch (Exception ex)
                {
                    // an unreadable archive is skipped, the remaining ones are still indexed
                    DEBUG.println("indexDirectoryImpl: skipping archive: " + ex.getMessage());
                }
                finally
                {
                    if (myJar != null)
                    {
                        try
                        {
                            myJar.close();
                        }
                        catch (Exception ex) {}
                    }
                }
            } // while(myIterator...

            /*
             Now do the same for subdirectories (i.e. search for archives and then again recursively for sub-sub-directories and so on...)
            */

            myIterator = mySubDirs.iterator(); // Iterator to loop through subdirectories
            String DirName;                    // name of a subdirectory
            while (myIterator.hasNext())
            {
                DEBUG.println("indexDirectoryImpl: recurse");
                DirName = (String) myIterator.next();
                indexDirectoryImpl(p_sDirectory + "/" + DirName, ((p_sPackage != null && p_sPackage.length() != 0) ? p_sPackage + "/" : "") + DirName, false);
            }
        }
        catch (Exception e)
        {
            // in case of an exception, just return, nothing to pass the exception to
            DEBUG.println("indexDirectoryImpl: exception: " + e.getMessage());
            return;
        }
        finally
        {
            if (p_bAcquireLock) m_indexWriteLock.unlock();
            DEBUG.println("indexDirectoryImpl: finished");
        }
    }

    /*
     Methods for dealing with the cache:
     - retrieve the fallback locale
     - completely empty the cache
     - empty parts of the cache (based on a time stamp for last access)
     - add a bundle to the cache
     - retrieve a bundle from the cache
    */

    /**
    * Get the fallback locale to be used in fallback situations.
    */
    public static Locale getFallbackLocale()
    {
        return m_FallbackLocale;
    }

    /**
     * Removes all bundles from the time stamped cache.
     */
    public static void resetCache()
    {
        try
        {
            m_cacheWriteLock.lock(); // Must obtain write lock for this one
              DEBUG.println("starting cache recovery.");
            // Remove all cache entries
            for (Iterator i = m_Cache.keySet().iterator(); i.hasNext();) {
                String key = (String) i.next();
                TimeStampedBundle myValue = m_Cache.get(key);
                myValue = null;
            }
            System.gc();
              DEBUG.println("ending cache recovery.");

            m_Cache.clear();
        }
        finally
        {
            m_cacheWriteLock.unlock();
        }
    }

    /**
     * Cleans up the time stamped cache. This is also run periodically by the
     * clean-up task set up in <code>init</code>.
     */
    public static void cleanUpCache()
    {
        try
        {
            m_cacheWriteLock.lock(); // Must obtain write lock for this one

            // now, remove all bundles that are too old for caching
            for (Iterator i = m_Cache.keySet().iterator(); i.hasNext();)
            {
                String key = (String) i.next();
                TimeStampedBundle myValue = m_Cache.get(key);
                if (myValue.m_lTimeStamp <= m_OldAccessCounter)
                {
                    myValue = null;
                    i.remove();
                }
            }
            // store counter
            m_OldAccessCounter = m_AccessCounter;
        }
        finally
        {
            m_cacheWriteLock.unlock();
        }
    }

    /**
     * Loads the requested bundle and stores it in the cache.
     * The lookup mechanism is analog to the mechanism in <code>java.util.ResourceBundle</code> except,
     * that this method also looks up bundles in the indexed resource directories.
     *
     * If the cache size exceeds the maximum number of cached bundles, the entry with the lowest
     * time stamp is removed from the cache.
     *
     * @param p_sBaseName               i.e. com.acme. to lookup
     * @param p_Locale                  locale to return the bundle in
     * @param p_ClassLoader             ClassLoader that invoked the loading. Can be null.
     *
     * @return The requested ResourceBundle.
     */
    private static ResourceBundle storeInCache(String p_sBaseName, Locale p_Locale, ClassLoader p_ClassLoader)
    {
        ResourceBundle myRB = null;

        // Read from either class file or properties file
        try
        {
            myRB = getBundleImpl(p_sBaseName, p_Locale, p_ClassLoader);
        }
        catch (RuntimeException e)
        {
            // The ResourceBundle may possibly be found with the class loader of
            // the caller. Let's try that one out.
            ClassLoader default_loader = getLoader();
            if (default_loader == null) {           // paranoid check
                throw e;
            }
            // when the invoking class loader equals the default class loader retrieved, we reached the end of our possibilities
            if ((p_ClassLoader != null) && (default_loader.getClass().getCanonicalName()).equals(p_ClassLoader.getClass().getCanonicalName())) {
                throw e;
            }
            myRB = getBundleImpl(p_sBaseName, p_Locale, default_loader);
        }

        // check if the appropriate cache size is set
        if (m_nCacheSize <= 0)
        {
            return myRB;
        }

        // create a new wrapper bundle and store it in the cache
        try
        {
            m_cacheWriteLock.lock(); // Must obtain write lock for this one
            TimeStampedBundle myTSBundle = new TimeStampedBundle(myRB, ++m_AccessCounter);
            // Get rid of the oldest entry if there are too many
            if (m_Cache.size() >= m_nCacheSize)
            {
                String sOldestKey = null;
                long lEarliestTime = m_AccessCounter; // the new stamp, higher than any cached one

                // retrieve the key
                for (Iterator i = m_Cache.keySet().iterator(); i.hasNext();)
                {
                    String key = (String) i.next();
                    TimeStampedBundle myValue = m_Cache.get(key);
                    if (myValue.m_lTimeStamp < lEarliestTime)
                    {
                        lEarliestTime = myValue.m_lTimeStamp;
                        sOldestKey = key;
                    }
                }
                if (sOldestKey != null) m_Cache.remove(sOldestKey);
            }

            // Store bundle in the cache map
            m_Cache.put(makeKey(p_sBaseName, p_Locale, p_ClassLoader), myTSBundle);
        }
        finally
        {
            m_cacheWriteLock.unlock();
        }

        return myRB;
    }

    /**
     * Returns the bundle for the default locale, from the cache or loaded
     * through the class loader of the caller.
     *
     * @param p_sBaseName               i.e. com.acme.hello
     *
     * @return The requested bundle.
     */
    public static ResourceBundle getBundle(String p_sBaseName)
    {
        // try to load from the internal Bundle Cache
        ClassLoader myCl = getLoader();
        ResourceBundle cached = getFromCache(p_sBaseName, Locale.getDefault(), myCl);
        if (cached != null)
            return cached;

        // Store in cache with default locale
        return storeInCache(p_sBaseName, Locale.getDefault(), myCl);
    }

    /**
     * a version of getBundle() that tries to get the resources from a specific Locale.
     * The resources are also added to the cache.
     *
     * @param p_sBaseName - ResourceBundle base name
     * @param p_Locale - locale to use for the bundle lookup
     * @return ResourceBundle the ResourceBundle for the specific Locale
     */
    public static ResourceBundle getBundle(String p_sBaseName, Locale p_Locale)
    {
        // try to load from the internal Bundle Cache
        ClassLoader myCl = getLoader();
        ResourceBundle cached = getFromCache(p_sBaseName, p_Locale, myCl);
        if (cached != null)
            return cached;

        // Store in cache
        return storeInCache(p_sBaseName, p_Locale, getLoader());
    }

    /**
     * A version of getBundle() that searches for a ResourceBundle that best
     * matches one of the client locales
     *
     * @param p_sBaseName - ResourceBundle base name
     * @param p_Locales - enumeration of j.u.Locales, in order of preference
     * @return ResourceBundle the requested ResourceBundle
     */
    public static ResourceBundle getBundle(String p_sBaseName, Enumeration p_Locales)
    {
        ResourceBundle defaultRB = null; // default to return

        while (p_Locales.hasMoreElements())
        {
            Locale loc = (Locale) p_Locales.nextElement();
            // This nested call goes through getLoader from inside this class, so the loader used
            // is this class's loader, not the original caller's.
            ResourceBundle rb = getBundle(p_sBaseName, loc);
            Locale locRetrieved = rb.getLocale();

            // Only the language has to match. The first non-matching bundle is kept in case
            // nothing matches, and an empty enumeration returns null.
            if (locRetrieved.getLanguage().equalsIgnoreCase(loc.getLanguage()))
            // good enough, return it
            {
                return rb;
            }
            else
            // not good enough, store a default in case all else fails
            {
                if (defaultRB == null)
                {
                    defaultRB = rb;
                }
            }
        } // while

        return defaultRB; // caller overrides for specific cases
    }

    /**
     * Checks whether the bundle associated to a specific Locale
     * is supported by the Bundle.
     * This is similar to <code>getBundle(String basename, Enumeration
     * p_Locales)</code>, but for only one Locale and only return an int,
     * which is:
     *
     * If the bundle is not supported in any locale, return -1.
     * If the bundle is not supported in the desired language, return 0.
     * If the bundle is supported in the desired language, return 1.
     * If the bundle is supported in the desired country, return 2.
     * If the bundle is supported in the desired variant, return 3.
     *
     * Note that this can check for any Locale, no matter what language, country
     * or variant it contains.
     *
     * @return value of the check (see description for parameters)
     */
    public static int isLocaleSupported(String p_sBaseName, Locale p_Locale)
    {
        try
        {
            // This call comes from inside this class, so getLoader finds isLocaleSupported at
            // frame 3. The lookup therefore uses this class's own loader, not the outer caller's,
            // and its cache key differs from a direct getBundle call.
            ResourceBundle myTSRB = getBundle(p_sBaseName, p_Locale);

            if (myTSRB == null)
            {
                return -1;
            }

            int score = 0;
            Locale loc = myTSRB.getLocale();

            // Scoring stops at the first mismatch. Empty fields match each other, so requesting
            // "de" and getting a "de" bundle scores 3. Requesting de_CH and getting de scores 1.
            if (p_Locale.getLanguage().equalsIgnoreCase(loc.getLanguage()))
            {
                score++;
            }
            else
            {
                return score;
            }

            if (p_Locale.getCountry().equalsIgnoreCase(loc.getCountry()))
            {
                score++;
            }
            else
            {
                return score;
            }

            if (p_Locale.getVariant().equalsIgnoreCase(loc.getVariant()))
            {
                score++;
            }
            else
            {
                return score;
            }
            // fully supported
            return score;
        }
        catch (java.util.MissingResourceException e)
        {
        }

        return -1; // not supported
    }

    /**
     * Returns locales supported by the Bundle.
     *
     * @param p_sBaseName   base name of the Bundle, as passed to getBundle()
     * @param defaultLoc    Locale to be put into the return value as 0th element
     * @return Vector of Locales
     */
    public static Vector<Locale> getSupportedLocales(String p_sBaseName, Locale defaultLoc)
    {
        Vector<Locale> v = new Vector<>();

        // Iterate over all installed Locales
        Locale[] locs = Locale.getAvailableLocales();
        for (int i = 0; i < locs.length; i++)
        {
            int test = isLocaleSupported(p_sBaseName, locs[i]);
            // The first -1 ends the scan and returns what was collected so far.
            if (test == -1)
                return v;
            // defaultLoc is added only when the first tested locale does not return -1.
            if (i == 0 && defaultLoc != null)
                v.add(defaultLoc);
            // Only exact matches, score 3, are listed.
            if (test == 3)
                v.add(locs[i]);
        }

        return v;
    }

    /**
     * Returns the requested bundle from the cache or tries to load from jar or class file.
     * The lookup mechanism is analog to the mechanism in <code>java.util.ResourceBundle</code> except,
     * that this method also looks up bundles in the indexed resource directories.
     *
     * @param p_sBaseName               i.e. com.acme.hello         - The base name of the Bundle
     * @param p_Locale                  locale to return the bundle in
     * @param p_ClassLoader             calling class loader, may be null
     *
     * @return A loaded ResourceBundle.
     */
    public static ResourceBundle getBundle(String p_sBaseName, Locale p_Locale, ClassLoader p_ClassLoader)
    {
        // try to load from the internal Bundle Cache
        ResourceBundle cached = getFromCache(p_sBaseName, p_Locale, p_ClassLoader);
        if (cached != null)
            return cached;

        // Store in cache
        return storeInCache(p_sBaseName, p_Locale, p_ClassLoader);
    }

    /**
     * Retrieves a bundle from the cache. The timestamp is increased as the bundle is used for the last time.
     *
     * @param p_sBaseName               i.e. com.acme.hello
     * @param p_Locale                  locale to return the bundle in
     * @param p_ClassLoader             ClassLoader that invoked the bundle retrieval
     *
     * @return The requested bundle, or null if the bundle isn't cached.
     */
    private static final ResourceBundle getFromCache(String p_sBaseName, Locale p_Locale, ClassLoader p_ClassLoader)
    {
        TimeStampedBundle myTSRB; // return value

        try
        {
            m_cacheWriteLock.lock(); // the time stamp and counter are changed below
            // Standard lookup technique
            myTSRB = m_Cache.get(makeKey(p_sBaseName, p_Locale, p_ClassLoader));

            if (myTSRB == null)
                return null;

            // Increase time stamp and return cached bundle
            myTSRB.m_lTimeStamp = ++m_AccessCounter;
            return myTSRB.m_RB;
        }
        finally
        {
            m_cacheWriteLock.unlock();
        }
    }

    /**
     * Compose a key value for the class resource hashtable.
     *
     * @param name                      i.e. com.acme.hello
     * @param locale                    locale to return the bundle in
     * @param cl                        ClassLoader that invoked the bundle retrieval
     *
     * @return Key under which the bundle is stored in the cache
     */
    private static final String makeKey(String name, Locale locale, ClassLoader cl)
    {
        // The parts are concatenated without separators. A null locale adds nothing and a null
        // loader adds 0. Example: "a.b.seg", en_GB and a loader hash of 12345 give
        // "a.b.segen_GB12345".
        return name + (locale != null ? locale.toString() : "") + (cl != null ? cl.hashCode() : 0);
    }

    private static String getIndexed(Map<String, String> p_Index, String p_sKey)
    {
        m_indexReadLock.lock();
        try
        {
            return p_Index.get(p_sKey);
        }
        finally
        {
            m_indexReadLock.unlock();
        }
    }

    /**
     * Resolves the bundle hierarchy for a base name and locale, using the
     * fallback locale if nothing was found for the requested locale.
     */
    private static ResourceBundle getBundleImpl(String baseName, Locale locale, ClassLoader loader)
    {
        if (baseName == null)
            throw new NullPointerException();

        // A miss is cached as a marker and compared by identity (==), so the marker must be the
        // same object on every call. It is the loader itself when one is given, or the shared
        // DEFAULT_NOT_FOUND when it is null.
        Object NOTFOUND = (loader != null) ? loader : DEFAULT_NOT_FOUND;
        String bundleName = baseName;
        // Example: Locale("en","GB") gives "en_GB", so bundleName becomes "base_en_GB". A
        // variant-only locale has an empty toString, so the next branch builds "base___POSIX" for
        // variant POSIX.
        String localeSuffix = locale.toString();

        if (localeSuffix.length() > 0)
        {
            bundleName += "_" + localeSuffix;
        }
        else if (locale.getVariant().length() > 0)
        {
            bundleName += "___" + locale.getVariant();
        }

        // Read the fallback locale once, so a concurrent setFallbackLocale cannot mix two locales
        // within one resolution or its cache keys.
        Locale FallbackLocale = m_FallbackLocale; // to ensure consistent results

        // Check first in the cache
        Object lookup = findBundleInCache(loader, bundleName, FallbackLocale);
        if (lookup == NOTFOUND)
        {
            throwMissingResourceException(baseName, locale);
        }
        else if (lookup != null)
        {
            return (ResourceBundle) lookup;
        }

        // then compute bundle names for default locale...
        Object parent = NOTFOUND;
        try
        {

            Object root = findBundle(loader, baseName, FallbackLocale, baseName, null, NOTFOUND);

            if (root == null)
            {
                putBundleInCache(loader, baseName, FallbackLocale, NOTFOUND);
                root = NOTFOUND;
            }

            // then compute bundle names for requested locale...
            Vector names = calculateBundleNames(baseName, locale);

            // bundles found for the requested locale, in the order of names
            Vector<Object> bundlesFound = new Vector<>(MAX_BUNDLES_SEARCHED);

            // Only the root locale yields an empty name list, so an existing root bundle then
            // counts as a full match and the locale branch is skipped.
            boolean foundInMainBranch = (root != NOTFOUND) && (names.size() == 0);

            // try the right side of the tree
            if (!foundInMainBranch)
            {
                parent = root;
                for (int i = 0; i < names.size(); i++)
                {
                    bundleName = (String) names.elementAt(i);
                    lookup = findBundle(loader, bundleName, FallbackLocale, baseName, parent, NOTFOUND);
                    // bundlesFound stays aligned index by index with names, including null entries
                    // for misses. propagate depends on this alignment.
                    bundlesFound.addElement(lookup);
                    if (lookup != null)
                    {
                        parent = lookup;
                        foundInMainBranch = true;
                    }
                }
            }

            // then handle the fallback locale
            parent = root;
            // The fallback branch runs only when no bundle for the requested locale was found, a
            // fallback locale is set, and the requested language is not "en".
            if (!foundInMainBranch && FallbackLocale != null && !locale.getLanguage().equalsIgnoreCase("en"))
            {
                // go down the left side of the tree
                Vector fallbackNames = calculateBundleNames(baseName, FallbackLocale);
                for (int i = 0; i < fallbackNames.size(); i++)
                {
                    bundleName = (String) fallbackNames.elementAt(i);
                    // Names shared with the requested branch are left to propagate. Example:
                    // fallback de_DE and request de_CH share "base_de", so the loop stops at once.
                    if (names.contains(bundleName))
                    {
                        // we are in the right side of the tree, so break
                        break;
                    }
                    // try to find the Bundle in the application
                    lookup = findBundle(loader, bundleName, FallbackLocale, baseName, parent, NOTFOUND);
                    if (lookup != null)
                    {
                        parent = lookup;
                    }
                    else
                    {
                        // in case we can't find an application bundle,
                        // we store the default bundle in the cacheList
                        putBundleInCache(loader, bundleName, FallbackLocale, parent);
                    } // if(lookup...)
                } // for(int i
            } // if(!foundInMainBranch && ...

            //now propagate for the requested locale
            parent = propagate(loader, names, bundlesFound, FallbackLocale, parent);

        }
        catch (Exception e)
        {
            // Drop this thread's under-construction marks so other threads do not wait on a lookup
            // that has ended. Any Exception is reported as MissingResourceException.
            cleanUpConstructionList();
            throwMissingResourceException(baseName, locale);
        }
        catch (Error e)
        {
            cleanUpConstructionList();
            throw e;
        }
        // NOTFOUND survives here when neither the root nor any locale or fallback bundle was
        // found.
        if (parent == NOTFOUND)
        {
            throwMissingResourceException(baseName, locale);
        }
        return (ResourceBundle) parent;
    } // getBundleImpl()


    /*
     propagate those loaded resources into the cache and the hierarchy
    */
    private static Object propagate(ClassLoader loader, Vector names, Vector bundlesFound, Locale FallbackLocale, Object parent)
    {
        for (int i = 0; i < names.size(); i++)
        {
            String bundleName = (String) names.elementAt(i);
            Object lookup = bundlesFound.elementAt(i);
            if (lookup == null)
            {
                // the fallback lookup will add the SAME parent
                // to every entry in the cacheList if we do not store
                // the lookup !!!!
                putBundleInCache(loader, bundleName, FallbackLocale, parent);
            }
            else
            { // if (lookup == null) ... else ...
                parent = lookup;
            } // if (lookup == null) ... else ...
        } // for(int i
        return parent;
    } // propagate(..)


    private static void throwMissingResourceException(String baseName, Locale locale)
    throws MissingResourceException
    {
        throw new MissingResourceException("[GLX.000.0000] Unable to load ResourceBundle, basename=" +
                                                                 baseName + ", " + "locale=" + locale, baseName + "_" + locale, ""); // class name, key

    }

    private static void cleanUpConstructionList()
    {
        // safety net if an exception fires in findBundle
        synchronized (cacheList)
        {
            Collection entries = underConstruction.values();
            Thread thisThread = Thread.currentThread();
            // Collection.remove drops only one matching entry, so repeat until none of this
            // thread's marks remain.
            while (entries.remove(thisThread)) {}
        }
    } // cleanUpConstructionList()


    private static Object findBundle(ClassLoader loader, String bundleName,
                                         Locale FallbackLocale, String baseName,
                                         Object parent, Object NOTFOUND)
    {

        // Before we do the real loading work, see whether we need to
        // do some waiting for another thread.
        synchronized(cacheList) { // synchronize section because we use underConstruction
            // and cacheList
            cacheKey.setKeyValues(loader, bundleName, FallbackLocale);
            Object result = cacheList.get(cacheKey);

            if (result != null) { // found
                cacheKey.clear();
                return result;
            }

            // read and reset underConstruction
            Thread builder = underConstruction.get(cacheKey);
            // A mark held by the current thread causes no waiting, so a nested lookup of the same
            // name on the same thread goes ahead instead of waiting on itself.
            boolean beingBuilt = (builder != null) && (builder != Thread.currentThread());

            if (beingBuilt) {
                // another thread is loading this bundle, wait for it
                while (beingBuilt) {
                    cacheKey.clear();
                    try {
                        // wait until other thread is ready
                        cacheList.wait(60000L);
                    }
                    catch (InterruptedException ire) {
                        // okay, we continue as the other thread is re-computing.
                    } // catch
                    catch (IllegalMonitorStateException imse) {
                        // log and continue without waiting
                        DEBUG.println("Monitor state exception encountered");
                        imse.printStackTrace();
                    }
                    // Check once again
                    cacheKey.setKeyValues(loader, bundleName, FallbackLocale);
                    // Loop until no thread marks this name, then look in cacheList again, because
                    // the builder may have stored the result meanwhile.
                    beingBuilt = underConstruction.containsKey(cacheKey);
                } // while (beingBuilt)

                // now a new building period should have been started or the comp. is
                // finished. Check for it
                result = cacheList.get(cacheKey);
                if (result != null) { // found
                    cacheKey.clear();
                    return result;
                }
            } // if (beingBuilt)

            // mark bundle as being computed by this thread
            Object key = cacheKey.clone();
            underConstruction.put(key, Thread.currentThread());
            cacheKey.clear();
        } // synchronize

        // load a bundle in java.util.ResourceBundle style
        Object result = loadBundle(loader, bundleName, FallbackLocale);

        // Make sure that the bundle is constructed by this thread;
        // if cleanUpConstructionList() was called meanwhile,
        // we must not construct ourselves
        if (result != null) {
            boolean constructing;
            synchronized(cacheList)
            { // we need synchronize again for using underConstruction
                cacheKey.setKeyValues(loader, bundleName, FallbackLocale);
                // If cleanUpConstructionList removed this thread's mark meanwhile, the raw result
                // is returned without wrapping or caching.
                constructing = (underConstruction.get(cacheKey) == Thread.currentThread());
                cacheKey.clear();
            }

            if (constructing)
            {
                wmResourceBundle bundle = new wmResourceBundle((ResourceBundle) result);
                if (bundle.isParentFound(NOTFOUND) && bundle.isParentNull()) // if have not tried to set the parent
                    bundle.setParent_((ResourceBundle) parent);
                bundle.setLocale_(baseName, bundleName); // ensures that getLocale() return values will work in typical configuration setups

                // this putBundleInCache notifies also the waiting thread
                putBundleInCache(loader, bundleName, FallbackLocale, bundle);

                return bundle;
            }
        }
        else {
            // no bundle found, wake up waiting threads
            synchronized(cacheList) {
                // The mark is not removed here. getBundleImpl later caches a value for each missed
                // name through putBundleInCache, which removes it.
                cacheList.notifyAll();
            }
        }

        return result;
    } // findBundle(..)

    private static Vector<String> calculateBundleNames(String p_sBaseName, Locale p_Locale)
    {
        Vector<String> result = new Vector<>(MAX_BUNDLES_SEARCHED);

        // calculate the three bundle names for the non-fallback locales,
        // e.g. "base_en", "base_en_GB", and "base_en_GB_Polite"
        String language = p_Locale.getLanguage();
        int languageLength = language.length();
        String country = p_Locale.getCountry();
        int countryLength = country.length();
        String variant = p_Locale.getVariant();
        int variantLength = variant.length();

        // if locale is "root", go for the default bundle
        if ((languageLength + countryLength + variantLength) == 0)
        {
            return result;
        }

        StringBuffer temp = new StringBuffer(p_sBaseName);
        temp.append('_');
        temp.append(language);

        if (languageLength > 0)
        {
            result.addElement(temp.toString());
        }

        if ((countryLength + variantLength) == 0)
        {
            return result;
        }

        temp.append('_');
        temp.append(country);
        if (countryLength > 0)
        {
            result.addElement(temp.toString());
        }

        if (variantLength == 0)
        {
            return result;
        }

        temp.append('_');
        temp.append(variant);
        result.addElement(temp.toString());

        return result;
    }

    private static Object findBundleInCache(ClassLoader loader, String bundleName, Locale FallbackLocale)
    {
        // no secondary cache, always reports a miss
        return null;
    }

    private static void putBundleInCache(ClassLoader loader, String bundleName, Locale FallbackLocale, Object value)
    {
        synchronized (cacheList)
        {
            cacheKey.setKeyValues(loader, bundleName, FallbackLocale);

            // Clone for the same reason as in findBundle. The removal and notifyAll release any
            // threads waiting on this name.
            cacheList.put(cacheKey.clone(), value);
            underConstruction.remove(cacheKey);
            cacheKey.clear();
            cacheList.notifyAll();
        }
    }

    /**
     * Sources are tried in this order, and the first hit wins: a class through the loader, a
     * properties file through the loader, a class file and then a properties file from the
     * resource directory index, then a class and then a properties file from an indexed archive.
     */
    private static Object loadBundle(ClassLoader loader, String bundleName, Locale FallbackLocale)
    {
        // Class names need dots, while the index and resource paths use slashes, so the name is
        // converted for each use.
        String correctedBundleName = bundleName.replace('/', '.');

        try
        {
            final Class bundleClass;
            if (loader != null)
            {
                bundleClass = loader.loadClass(correctedBundleName);
            }
            else
            {
                bundleClass = Class.forName(correctedBundleName);
            }
            if (ResourceBundle.class.isAssignableFrom(bundleClass))
            {
                // this class is exactly what we're looking for
                Object myBundle = bundleClass.newInstance();

                // if the bundle is already present, return that one
                Object otherBundle = findBundleInCache(loader, bundleName, FallbackLocale);
                if (otherBundle == null)
                {
                    return myBundle;
                }
                else
                {
                    return otherBundle;
                }
            }
        }
        catch (Exception | LinkageError e)
        {
        }

        // try to load a propertyResourceBundle from Stream

        final String resName =
            bundleName.replace('.', '/') + ".properties";    // preprocess file name

        final InputStream stream =
            AccessController.doPrivileged(new PrivilegedAction<InputStream>()
        {
            @Override
            public InputStream run() {
                // A null loader means the system class loader's resource lookup.
                if (loader != null)
                {
                    return loader.getResourceAsStream(resName);
                } else {
                    return ClassLoader.getSystemResourceAsStream(resName);
                }
            }
        });

        if (stream != null)
        {
            try
            {
                BufferedInputStream bufStream = new BufferedInputStream(stream);

                PropertyResourceBundle bundle = new PropertyResourceBundle(bufStream);

                return bundle; // now we have the properties object that will do the job
            }
            catch (Exception e)
            {
                // not readable, try the next location
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (Exception e) {}
            }
        }

        // Well, no propertyResourceBundle. Is there a class file ?

        String FileName = getIndexed(m_BundlesInResDir, bundleName.replace('.', '/') + ".class");
        if (FileName != null ) {

            try
            {
                FileClassLoader MyLoader = new FileClassLoader();

                final Class bundleClass = MyLoader.loadClass(bundleName, FileName);
                if (ResourceBundle.class.isAssignableFrom(bundleClass))
                {
                    // this class is exactly what we are looking for
                       Object myBundle = bundleClass.newInstance();

                       // if the bundle is already present, return that one
                       Object otherBundle = findBundleInCache(loader, bundleName, FallbackLocale);

                       if (otherBundle == null)
                       {
                           return myBundle;
                       }
                       else
                       {
                           return otherBundle;
                       }
                }
            }
            catch (Exception | LinkageError e)
            {}
        }

        // Well, no propertyResourceBundle. Is there a properties file in Files ?
        //
        // if there is a file for this name, get its absolute path name and open
        // it a Stream

        String ResFileName = getIndexed(m_BundlesInResDir, bundleName.replace('.', '/') + ".properties");
        if (ResFileName != null)
        {
            // e.g. a/b/Hello.properties
            // this is -finally- a possible Stream. Open it and load

            final String ResourceName = ResFileName;
            // paranoid exception handling
            InputStream MyStream = AccessController.doPrivileged(new PrivilegedAction<InputStream>()
            {
                @Override
                public InputStream run()
                {
                    try
                    {
                        return new FileInputStream(ResourceName);
                    }
                    catch (Exception e)
                    {
                        return null;
                    }
                }
            });

            if (MyStream != null)
            {
                try
                {
                    // now make that stream a good buffered one
                 BufferedInputStream bufStream = new BufferedInputStream(MyStream);
                 PropertyResourceBundle bundle = new PropertyResourceBundle(bufStream);

                    return bundle; // now we have the properties object that will do the job
                }
                catch(Exception e)
                {
                    // not readable, try the next location
                }
                finally {
                    try
                    {
                        MyStream.close();
                    }
                    catch (Exception e) {}
                }
             }
        }

        String JarFileName = getIndexed(m_BundlesInJar, (bundleName.replace('.', '/') + ".class"));
        if (JarFileName != null) { // found class file as String
            JarClassLoader jarLoader = new JarClassLoader(JarFileName); // loader for the archive
            try {     // check next try whether this class fulfills the ResourceBundle specification
                final Class bundleClass =
                    jarLoader.loadClass(bundleName, true);               // load it
                if (ResourceBundle.class.isAssignableFrom(bundleClass)) { // and check
                    Object myBundle = bundleClass.newInstance();            // then make class to object
                    // after we got a new bundle, check if that bundle already exists in the cacheList.
                    // if so, return the cacheList value.
                       Object otherBundle = findBundleInCache(loader, bundleName, FallbackLocale);
                    if (otherBundle == null) {
                           return myBundle;
                    } // if(otherBundle...)
                    else {
                           return otherBundle;
                    }
                } // if ResourceBundle
            } // try
            catch (Exception | LinkageError e) { // either not a ResourceBundle or some bad class behavior
                // return null
            } // catch
        } // if(JarFileName

        /*
            If previous load was unsuccessful we
            now try to load a properties file from an archive instead.

            First, convert baseName to filename
        */

        String propName = (bundleName.replace('.', '/')) + ".properties";
        JarFileName = getIndexed(m_BundlesInJar, (propName));

        if (JarFileName != null) // Found it !
        {
            final ZipFile myZipFile;
            final ZipEntry myZipEntry;

            try
            {
                myZipFile = new ZipFile(JarFileName);
                try
                {
                myZipEntry = myZipFile.getEntry(propName);

                InputStream myStream = AccessController.doPrivileged(new PrivilegedAction<InputStream>()
                {
                    @Override
                    public InputStream run()
                    {
                        try
                        {
                            return myZipFile.getInputStream(myZipEntry); // get the stream
                        }
                        catch (Exception e)
                        {
                            return null;
                        }
                    }
                });

               if (myStream != null)
               {
                try
                {
                    BufferedInputStream bufStream = new BufferedInputStream(myStream);
                    PropertyResourceBundle bundle = new PropertyResourceBundle(bufStream); // Get the properties object.

                    return bundle; // now we have the properties object that will do the job
                }
                catch (Exception e)
                {
                    // not much to do really
                }
                finally {
                       try
                       {
                           myStream.close();
                       }
                       catch (Exception e) {}
                }
               }
                }
                finally
                {
                    try
                    {
                        myZipFile.close();
                    }
                    catch (Exception e) {}
                }
            } // try
            catch (Exception e) {
                // An archive that cannot be opened counts as not found.
                return null;
            } // catch
        } // if(JarFileName
        return null;
    } // loadBundle(..)

    /**
     * unload a bundle from the cache. This could be useful when
     * bundle changes are made AND reloaded...
     */
    public static void unloadBundle(String p_sBaseName, Locale p_Locale)
    {
        try
        {
            m_cacheWriteLock.lock(); // Must obtain write lock for this one

            // the key also carries the loader hash, so entries for every loader are removed
            String prefix = p_sBaseName + p_Locale.toString();
            for (Iterator<String> i = m_Cache.keySet().iterator(); i.hasNext();)
            {
                String key = i.next();
                if (key.startsWith(prefix) && key.substring(prefix.length()).matches("-?\\d+"))
                    i.remove();
            }
        }
        finally
        {
            m_cacheWriteLock.unlock();
        }
    }

    /******************************************************************************
      This part is meant to determine automatically a classloader
    ******************************************************************************/

 private static class DummySM extends SecurityManager {
        public Class[] context() {
          return getClassContext();
        }
 }

 private static ClassLoader getLoader() {
        DummySM myDummySM = new DummySM();
        Class[] stack = myDummySM.context();
        // Index 3 assumes a fixed call depth. Entry 0 is DummySM, 1 is getLoader, 2 is the public
        // method of this class, and 3 is whoever called that method. Adding a helper between a
        // public method and getLoader shifts the frames and picks the wrong class.
        Class c = stack[3];                    // the caller of the public method that called this one
            ClassLoader cl = (c == null) ? null : c.getClassLoader();

        // if there is no class loader of the caller, use the system class loader
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        return cl;
    }

    /**
     * Class ResourceCache which builds the cache key for searching the cache list
     */
    private static final class ResourceCacheKey implements Cloneable
    {

        private SoftReference loaderRef; // the class loader
        private String searchName;       // the bundle name searched for
        private Locale FallbackLocale; // the fallback locale in use
        private int hashCodeCache;       // hashcode for search and matching

        /* Overrides */
        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            try {
                ResourceCacheKey otherEntry = (ResourceCacheKey) other;
                //quick check to see if they are not equal
               if (hashCodeCache != otherEntry.hashCodeCache) {
                    return false;
                }
               //are the searchNames different?
                if (!searchName.equals(otherEntry.searchName)) {
                        return false;
                    }

                // 1) Fallback null == null?
                if (FallbackLocale == null) {
                    if (otherEntry.FallbackLocale != null) {
                        return false;
                    }
                }
                // 2) not null, compare the locales
                else if (!FallbackLocale.equals(otherEntry.FallbackLocale)) {
                    return false;
                }

                // 1) both NULL ?
                if (loaderRef == null) {
                    return (otherEntry.loaderRef == null);

                // equal classloader ?
                } else {
                    // Loaders are compared by identity of the referenced objects.
                    return otherEntry.loaderRef != null && loaderRef.get() == otherEntry.loaderRef.get();
                }
              }
            catch (NullPointerException e) {
                return false;
              }
              catch (ClassCastException e) {
                return false;
              }
        }

        @Override
        public int hashCode() {
            return hashCodeCache;
        }

        @Override
        public Object clone()
        {
            try
            {
                // A shallow copy is enough, because setKeyValues replaces the fields rather than
                // changing the objects they refer to.
                return super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                throw new InternalError();
            }
        }

        public void setKeyValues(ClassLoader loader, String searchName, Locale FallbackLocale)
        {
            this.searchName = searchName;
            // The hash is computed once here, so setKeyValues must be called before the key is
            // hashed or compared.
            hashCodeCache = searchName.hashCode();
            this.FallbackLocale = FallbackLocale;
            if (FallbackLocale != null)
            {
                hashCodeCache ^= FallbackLocale.hashCode();
            }
            if (loader == null)
            {
                loaderRef = null;
            }
            else
            {
                loaderRef = new SoftReference<>(loader);
                hashCodeCache ^= loader.hashCode();
            }
        } // setKeyValues()

        public void clear()
        {
            // Between uses the shared key keeps no loader and no locale.
            setKeyValues(null, "", null);
        }

    } // class ResourceCacheKey

    private static class TimeStampedBundle
    {
        /**
         * The stamp is rewritten on each cache hit.
         */
        public ResourceBundle m_RB;           // A cached ResourceBundle
        public long m_lTimeStamp;               // Time stamp for the cached ResourceBundle

        public TimeStampedBundle(ResourceBundle p_RB, long p_lTS)
        {
            m_RB = p_RB;
            m_lTimeStamp = p_lTS;
        }
    }

    public static class CleanUpTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Call the clean-up method
            wmResourceBundleLoader.cleanUpCache();
            return;
        }
    }


} // class wmResourceBundleLoader
