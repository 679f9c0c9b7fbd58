/*
 * Resolves the settings of a test run and publishes each as a JVM system property, which the
 * client classes such as Http and Wm then read. loadProperties picks a properties file and sets
 * every key in PROP_DEFAULTS from the first non-empty source in its precedence order. It copies
 * any further keys from the file and applies the resolved level to Log4j's root logger. For
 * regression runs it also expands date patterns in the input and output directories and checks
 * both settings, throwing FileNotFoundException when one is unusable.
 */
package norsazo.onehub.test.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

public class Config {
	
	public static final String PROP_TEST_PROPS = "test.props";	

	public static final String PROP_INPUT_DIR = "test.input.dir";
	public static final String PROP_TEST_SUFFIX_IN  = "test.suffix.in";
	public static final String PROP_TEST_SUFFIX_PROPS  = "test.suffix.props";
	public static final String PROP_TEST_SUFFIX_OUT = "test.suffix.out";
	public static final String PROP_OUTPUT_DIR = "test.output.dir";
	public static final String PROP_OUTPUT_MAXWAIT = "test.output.maxwait";

	public static final String PROP_MISMATCH_DIR = "test.mismatch.dir";
	public static final String PROP_TEST_THREADS = "test.threads";	
	
	public static final String PROP_FILTER_CHANNEL = "filter.channel";
	public static final String PROP_FILTER_SCENARIO = "filter.scenario";	
	public static final String PROP_FILTER_DOCTYPE = "filter.doctype";
	public static final String PROP_FILTER_SENDER = "filter.sender";
	public static final String PROP_FILTER_RECEIVER = "filter.receiver";
	public static final String PROP_FILTER_SIZE_MIN = "filter.size.min";
	public static final String PROP_FILTER_SIZE_MAX = "filter.size.max";
	public static final String PROP_FILTER_SELECTION = "filter.selection";
	public static final String PROP_FILTER_MAX_PER = "filter.maxPerGroup";
	
	public static final String PROP_TARGET_HOST = "wm.host";
	public static final String PROP_TARGET_PORT = "wm.port";
	public static final String PROP_CLIENT_USER = "wm.user";
	public static final String PROP_CLIENT_PASS = "wm.pass";
	public static final String PROP_TARGET_URL_RECEIVE = "wm.tn.receive";
	public static final String PROP_TARGET_URL_EDIINT = "wm.tn.ediint";
	public static final String PROP_TARGET_URL_FLATFILE = "url.flatfile";
	
	public static final String PROP_TEST_ASSERT_PIPELINE = "test.assert.pipeline";
	public static final String PROP_TEST_IGNORE_FLATFILE = "test.ignore.flatfile";
	public static final String PROP_TEST_IGNORE_XML = "test.ignore.xml";
	public static final String PROP_TEST_IGNORE_EDI = "test.ignore.edi";
	public static final String PROP_TEST_XML_COMPARISON = "test.xml.comparison";

	public static final String PROP_LOG_LEVEL = "log.level";

	/**
	 * Known properties with their fallback values. loadProperties sets exactly these keys in this
	 * order, so a new setting needs a row here to get a default and the environment-variable
	 * override. An empty default, as for the output dir, counts as unset.
	 */
	private static final String[][] PROP_DEFAULTS = {
		{PROP_TARGET_HOST, "localhost"},
		{PROP_TARGET_PORT, "5555"},
		{PROP_CLIENT_USER, "Administrator"},
		{PROP_CLIENT_PASS, "manage"},		
		{PROP_LOG_LEVEL, "info"},
		{PROP_INPUT_DIR, "."},
		{PROP_OUTPUT_DIR, ""},	
		{PROP_OUTPUT_MAXWAIT, "60"},	
		{PROP_MISMATCH_DIR, "mismatches"},	
		{PROP_TEST_SUFFIX_IN, "_in.dat"},
		{PROP_TEST_SUFFIX_PROPS, "_in.props"},
		{PROP_TEST_SUFFIX_OUT, "_out.dat"},
		{PROP_TEST_THREADS, "5"},
		{PROP_FILTER_CHANNEL, ".*"},
		{PROP_FILTER_SCENARIO, ".*"},
		{PROP_FILTER_DOCTYPE, ".*"},
		{PROP_FILTER_SENDER, ".*"},
		{PROP_FILTER_RECEIVER, ".*"},
		{PROP_FILTER_SIZE_MIN, "0"},
		{PROP_FILTER_SIZE_MAX, ""},
		{PROP_FILTER_SELECTION, "newest"},
		{PROP_FILTER_MAX_PER, "1"},
		{PROP_TARGET_URL_RECEIVE, "/invoke/oh.runtime.pub.services:receive"},
		{PROP_TARGET_URL_EDIINT, "/invoke/oh.runtime.pub.services:EDIINTreceive"},
		{PROP_TEST_ASSERT_PIPELINE, "false"},
		{PROP_TEST_IGNORE_XML, "false"},
		{PROP_TEST_IGNORE_EDI, "false"},
		{PROP_TEST_IGNORE_FLATFILE, "false"},
		{PROP_TEST_XML_COMPARISON, "equivalent"}};
	
	private static final String[] PROP_NAMES = {
		PROP_TARGET_HOST,
		PROP_TARGET_PORT, 
		PROP_CLIENT_USER, 
		PROP_CLIENT_PASS,		
		PROP_LOG_LEVEL,
		PROP_INPUT_DIR, 
		PROP_OUTPUT_DIR, 
		PROP_OUTPUT_MAXWAIT,
		PROP_MISMATCH_DIR, 
		PROP_TEST_SUFFIX_IN, 
		PROP_TEST_SUFFIX_PROPS, 
		PROP_TEST_SUFFIX_OUT, 	
		PROP_TEST_THREADS, 
		PROP_FILTER_CHANNEL, 
		PROP_FILTER_SCENARIO, 
		PROP_FILTER_DOCTYPE,
		PROP_FILTER_SENDER, 
		PROP_FILTER_RECEIVER, 
		PROP_FILTER_SIZE_MIN, 
		PROP_FILTER_SIZE_MAX,
		PROP_FILTER_SELECTION,
		PROP_FILTER_MAX_PER,
		PROP_TARGET_URL_RECEIVE, 
		PROP_TARGET_URL_EDIINT,
		PROP_TEST_ASSERT_PIPELINE,
		PROP_TEST_IGNORE_XML,
		PROP_TEST_IGNORE_EDI, 
		PROP_TEST_IGNORE_FLATFILE,
		PROP_TEST_XML_COMPARISON};
	
	public static final String UNKNOWN_PARTNER_ID = "000000000000000000000000";
	
	public static Properties properties2;	
	
	private static Log log = LogFactory.getLog(Config.class);
	
	/**
	 * Treats an empty string like null, so a property set to "" falls through to the next source
	 * instead of blanking the setting.
	 */
	private static boolean isNotNullOrEmpty(String value) {
		if(value ==null || value.isEmpty()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * isRegressionTest switches on date expansion of the input and output dirs, the extra debug
	 * lines and the directory checks. Other runs only resolve properties and set the log level.
	 */
	public static void loadProperties(boolean isRegressionTest) throws FileNotFoundException, IOException {		
		//propsFile priority: 1. "test.props" system property, 2. "onehub-test.properties" in current dir, 3. "onehub-test.properties" 
		// in dir from which onehub-test.jar is running
		File propsFile = null;		
		
		// An explicit test.props path must exist. Unlike the two implicit locations, a missing
		// file here throws instead of falling back to defaults.
		if(System.getProperty(PROP_TEST_PROPS)!=null) {
			propsFile = new File(System.getProperty(PROP_TEST_PROPS));
			if(!propsFile.exists()) {
				String errorText = new StringBuilder("ERROR: test properties file ")
					.append(propsFile).append(" was specified but did not exist").toString();
				log.error(errorText);
				throw new FileNotFoundException(errorText);
			}					
		} else if (new File("onehub-test.properties").exists()) {	
			propsFile = new File("onehub-test.properties");
		} else if (new File(getJarDir( ) + "/onehub-test.properties").exists()) {
			propsFile = new File(getJarDir( ) + "/onehub-test.properties");
		}

		// Stays empty when no file is found, so every lookup in it returns null and the
		// lower-precedence defaults apply.
		Properties configFileProps = new Properties(); 
		
		if(propsFile!=null) {
			try (FileInputStream propsIn = new FileInputStream(propsFile)) {
				configFileProps.load(propsIn);
			}
		}
		
		// Set each known property from the highest-precedence source that has a non-empty value
		for(String[] keyValue : PROP_DEFAULTS) {
			String propName = keyValue[0];
			String propDefault = keyValue[1];			
			// Derived name for the second and third sources, e.g. test.input.dir becomes
			// TEST_INPUT_DIR and wm.host becomes WM_HOST.
			String propNameEnv = propName.toUpperCase().replace('.','_');
			String propValue = null;
			
			// Precedence order from highest to lowest:
			// 		1. system property <property>
			//		2. system property <PROPERTY_NAME> (upper case, underscores)
			// 		3. environment variable <PROPERTY_NAME>
			// 		4. <propsFile> properties file
			// 		5. default properties
			
			if(isNotNullOrEmpty(System.getProperty(propName))) {
				propValue = System.getProperty(propName);
			} else if (isNotNullOrEmpty(System.getProperty(propNameEnv))) {
				propValue = System.getProperty(propNameEnv);
			} else if (isNotNullOrEmpty(System.getenv(propNameEnv))) {
				propValue = System.getenv(propNameEnv);
			} else if (isNotNullOrEmpty(configFileProps.getProperty(propName))) {
				propValue = configFileProps.getProperty(propName);
			} else {
				propValue = propDefault;
			}
			// Each known key ends up as a non-null system property, which callers such as
			// Http.buildUrl and Wm.context read directly.
			System.setProperty(propName, propValue);
		}
		
		// Keys in the file that are absent from PROP_DEFAULTS are copied as well, but only where
		// no non-empty system property exists yet. The known keys were all set above, so they are
		// skipped here.
		Set<String> configFilePropNames = configFileProps.stringPropertyNames();
		for(String configFilePropName : configFilePropNames) {
			String configFilePropValue = (String)configFileProps.get(configFilePropName);
			if(!isNotNullOrEmpty(System.getProperty(configFilePropName))) {
				System.setProperty(configFilePropName, configFilePropValue);
			}
		}				
		
		//if regression test, resolve the date patterns in the input and output paths
		if(isRegressionTest) {
			// Runs after the precedence loop, so the pattern comes from whichever source won. An
			// output dir of out/[yyyyMMdd] becomes out/ followed by today's date in that format.
			System.setProperty(PROP_INPUT_DIR, resolveDatePattern(System.getProperty(PROP_INPUT_DIR)));
			System.setProperty(PROP_OUTPUT_DIR, resolveDatePattern(System.getProperty(PROP_OUTPUT_DIR)));	
		}
		
		// override the root log level with the log level specified in configuration options
		LoggerContext context = LoggerContext.getContext(false);
		Configuration loggerConfig = context.getConfiguration();
		// Reads the log.level resolved above and upper-cases it for Log4j's level lookup, so info
		// becomes INFO. updateLoggers then makes existing loggers pick up the new root level.
		Level logLevel = Level.getLevel(String.valueOf(System.getProperty("log.level", "info")).toUpperCase());
		loggerConfig.getRootLogger().setLevel(logLevel);
		context.updateLoggers();
		
		//print some important options
		if(propsFile!=null && propsFile.exists()) {
			log.info(new StringBuilder("Properties File: ")
					.append(propsFile.getAbsolutePath()).toString());
		}
		
		log.debug(new StringBuilder("Log Level:       ")
				.append(System.getProperty(PROP_LOG_LEVEL)).toString());
		log.debug(new StringBuilder("Host:            ")
				.append(System.getProperty(PROP_TARGET_HOST)).toString());
		log.debug(new StringBuilder("Port:            ")
				.append(System.getProperty(PROP_TARGET_PORT)).toString());
		log.debug(new StringBuilder("User:            ")
				.append(System.getProperty(PROP_CLIENT_USER)).toString());
		if(isRegressionTest) {
			log.debug(new StringBuilder("Input Dir:       ")
					.append(System.getProperty(PROP_INPUT_DIR)).toString());
			log.debug(new StringBuilder("Output Dir:      ")
					.append(System.getProperty(PROP_OUTPUT_DIR)).toString());
			log.debug(new StringBuilder("Mismtaches Dir:  ")
					.append(System.getProperty(PROP_MISMATCH_DIR)).toString());
			log.debug(new StringBuilder("Channel Filter:  ")
					.append(System.getProperty(PROP_FILTER_CHANNEL)).toString());
			log.debug(new StringBuilder("Scenario Filter: ")
					.append(System.getProperty(PROP_FILTER_SCENARIO)).toString());
			log.debug(new StringBuilder("Doc Type Filter: ")
					.append(System.getProperty(PROP_FILTER_DOCTYPE)).toString());
			log.debug(new StringBuilder("Sender Filter:   ")
					.append(System.getProperty(PROP_FILTER_SENDER)).toString());
			log.debug(new StringBuilder("Receiver Filter: ")
					.append(System.getProperty(PROP_FILTER_RECEIVER)).toString());
			log.debug(new StringBuilder("Selection:       ")
					.append(System.getProperty(PROP_FILTER_SELECTION)).toString());
			log.debug(new StringBuilder("Max per Group:   ")
					.append(System.getProperty(PROP_FILTER_MAX_PER)).toString());
			log.debug(new StringBuilder("Max Wait:        ")
					.append(System.getProperty(PROP_OUTPUT_MAXWAIT)).toString());
			log.debug(new StringBuilder("Assert Pipeline: ")
					.append(System.getProperty(PROP_TEST_ASSERT_PIPELINE)).toString());
			log.info("");
			
			// The output dir defaults to an empty string, so a regression run fails here unless
			// some source gave it a value.
			if(System.getProperty(PROP_OUTPUT_DIR).isEmpty()) {
				String errorText = "ERROR: Property " + PROP_OUTPUT_DIR + " must be specified";
				log.error(errorText);
				throw new FileNotFoundException(errorText);				
			}
			
			// Checked after date expansion, so for a dated pattern the folder for the current date
			// must already exist.
			File inputDir = new File(System.getProperty(PROP_INPUT_DIR));
			if(!inputDir.exists()) {
				String errorText = new StringBuilder("ERROR: input directory ")
					.append(inputDir).append(" does not exist").toString();
				log.error(errorText);
				throw new FileNotFoundException(errorText);
			}
		}
	}
	
	
	/**
	 * Replaces the text between the first "[" and the first "]" with the current date in that
	 * SimpleDateFormat pattern. Only one pair is expanded, and input lacking either bracket is
	 * returned unchanged. For example "in/[yyyy]/edi" yields "in/", then the four-digit current
	 * year, then "/edi".
	 */
	public static String resolveDatePattern(String input) {
		//get string between brackets
		int beginIdx = input.indexOf("[");
		int endIdx = input.indexOf("]");
		if(beginIdx>-1 && endIdx>-1) {
			String datePattern = input.substring(beginIdx+1, endIdx);
			String dateStr = new SimpleDateFormat(datePattern).format(new Date());
			return input.substring(0, beginIdx) + dateStr + input.substring(endIdx + 1);
		} else {
			return input;
		}
	}
	
	/**
	 * Takes the directory holding the code source, which is the jar when run from one, as the
	 * third place to look for onehub-test.properties. Any failure is logged and null is returned.
	 */
	private static File getJarDir( ) {
		File jarDir = null;
		try {
			jarDir = new File(Config.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).getParentFile();
		} catch (Exception e) {
			log.error(e.toString());
		}
		return jarDir;
	}	
	
}
