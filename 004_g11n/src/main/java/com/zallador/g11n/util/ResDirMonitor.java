package com.zallador.g11n.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The ResDirMonitor is a singleton.  It can be sceduled as 
 * many times as required.  Each resource directory will be scan
 * to detect changes within that directory.  
 *
 */
public class ResDirMonitor {
	/**
	 * Created eagerly, so every caller shares one timer and one listener table.
	 */
	private static final ResDirMonitor instance = new ResDirMonitor();
	private Timer timer;
	private Hashtable<String,ResDirMonitorTask> timerEntries;
	
	/**
	 * Get the instance of this ResDirMonitor class
	 * @return the instance
	 */
	public static ResDirMonitor getInstance() {
		return instance;
	}
	
	protected ResDirMonitor() {
		// A daemon timer does not keep the JVM alive. All directory scans run one after another on
		// its single thread.
		timer = new Timer(true);
		timerEntries = new Hashtable<String, ResDirMonitorTask>();
	}
	
	
	
	public void addDirChangeListener(String fileName, long period) throws FileNotFoundException {

		if (fileName != null && fileName.length() > 0) {
			// Adding a path again replaces its task. The old task is cancelled even if creating
			// the new one throws.
			removeDirChangeListener(fileName);
			
			ResDirMonitorTask task = new ResDirMonitorTask(fileName);
			timerEntries.put(fileName, task);
			// Period is in milliseconds; the first scan runs one period after scheduling. Timer
			// rejects a period of zero or less.
			timer.schedule(task, period, period);
		}
	}
	
	public void removeDirChangeListener(String fileName) {
		if (fileName != null && fileName.length()>0) {
			ResDirMonitorTask task = timerEntries.remove(fileName);
			if (task != null) {
				task.cancel();
			}
		}
	}
	
	
/**
 * Class ResDirMonitorTask
 * 
 * Monitors the changes to a Directory and reindexes in the case of a change
 *
 */
class ResDirMonitorTask extends TimerTask{
    String fileName;
	File monitoredFile;
    long lastModified;
	
    /**
     * Constructor
     * @param fileName - the Directory to be monitored
     */
	public ResDirMonitorTask (String fileName) throws FileNotFoundException {
		this.fileName = fileName;
		lastModified = 0;

		monitoredFile = new File(fileName);		

		if (!monitoredFile.exists()) {
			throw new FileNotFoundException("File Not Found: "+fileName);
		}

		lastModified = monitoredFile.lastModified();

		// check all files to see if we should reindex
  		long lastfilechange = checkAllFiles(monitoredFile);
		// The baseline is the newest of the directory and its watched files, so the first run does
		// not reindex for changes made before monitoring started.
		if(lastModified<lastfilechange){ // if files inside that directory are changed more recently than the directory, we must re-index
			lastModified=lastfilechange;
		}
	}

/**
 * The body of the TimerTask
 */
	public void run() { 
		long lastModified;

		//check the directory itself
		lastModified = monitoredFile.lastModified();
		// Directory timestamp and file timestamps are checked separately; each check that finds
		// something newer triggers its own reindex.
		if (lastModified>this.lastModified) {
			this.lastModified=lastModified;
			wmResourceBundleLoader.reindexDirectory(fileName);
		}
		//check all subdirectories for jars and properties files
  		lastModified = checkAllFiles(monitoredFile);
		if(lastModified>this.lastModified){ 
			this.lastModified=lastModified;
	         wmResourceBundleLoader.reindexDirectory (fileName);
		}
		
	}

/**
 * Check all elements in a given directory to see if something is newer that the directory
 * call recursively for all subdirectories.
 * 
 * @param p_sDirectory - a File Object
 * @return the date of the most recently changed file
  */
	protected long checkAllFiles(File p_sDirectory){
		long max = 0;
		try {
			TreeSet<File>	mySubDirs = new TreeSet<File>();
			// list() returns null for a non-directory or on an I/O error. The resulting exception
			// is caught below and the maximum found so far is returned.
			String []saContent = p_sDirectory.list();
			for (int i=0;i<saContent.length;i++){
				File myFile = new File(p_sDirectory+"/"+saContent[i]);
				String MyFileName = myFile.getName();
				if (myFile.isDirectory()){
					mySubDirs.add(myFile);
				} else if (
						MyFileName.regionMatches(true,(MyFileName.length() -4 ),".jar",0,4) ||
						MyFileName.regionMatches(true,(MyFileName.length() -4 ),".zip",0,4) ||
						MyFileName.regionMatches(true,(MyFileName.length() -6 ),".class",0,6) ||
						MyFileName.regionMatches(true,(MyFileName.length()-11),".properties",0,11)) {		
					if(max<myFile.lastModified()){
						max=myFile.lastModified();
					}

				}		

			}

			Iterator myIterator = mySubDirs.iterator();
			while (myIterator.hasNext()) {					
				File Dir = (File)myIterator.next();
				long score = checkAllFiles(Dir);
				if(score>max){
					max=score;
				}
			}				
		}
		catch (Exception e){}
		return max;
	} // checkAllFiles
}
}
