package com.zallador.g11n.ui;

/**
 * Debugging utility for printing stuff out.
 * If the system property DEBUG is "true", StdOut messages will print;  otherwise g11n
 * debugging messages will be skipped.
 * See static block at top of file.
 */
public class DEBUG {
    /**
     * These flags are static and shared across the JVM, so every instance and static method reads
     * and writes the same state.
     */
    private static boolean debug;
    private static int debug_level;
    protected static DEBUG Singleton;

    static {
        // Only "true", in any case, enables output. An unset property or any other value leaves it
        // off.
        String debugProperty = System.getProperty("DEBUG");
        if (debugProperty == null) {
            debug = false;
        } else if (debugProperty.equalsIgnoreCase("true")) {
            debug = true;
            System.out.println("[DEBUG MODE]");
        } else {
            debug = false;
        }
        // With the default level 5, println(s, logLevel) prints for logLevel 5 or lower.
        debug_level = 5;
    }

    /**
	 * Add debug parm on startup of jvm (EG:  java -DDEBUG=true MyClass)
	 *
	 * @return boolean
	 */
    public static boolean VALUE() {
        return debug;
    }

    /**
	 * returns the current debug level
	 *
	 * @return int
	 */
    public static int LEVEL() {
        return debug_level;
    }

    /**
	 * sets debugging on or off and the debug level (0 to 10)
	 *
	 * @param on boolean
	 * @param level  int
	 */
    protected DEBUG(boolean on, int level) {
        // Levels outside 0..10 are rejected before any state changes.
        if ((level > 10) || (level < 0)) {
            throw new IllegalArgumentException();
        }
        debug = on;
        debug_level = level;
    }

    /**
	 * creates an instance without changing the settings
	 */
    protected DEBUG() {
    };

    /**
	 * takes an instance to the singleton
	 *
	 * @param on boolean
	 * @param level  int
	 * @return DEBUG
	 */
    public DEBUG getInstance(boolean on, int level) {
        // The first call creates the singleton and applies its settings. Arguments to later calls
        // are ignored.
        if (DEBUG.Singleton == null) {
            DEBUG.Singleton = new DEBUG(on, level);
        }
        return DEBUG.Singleton;
    }

    /**
	 * for turning on outputs
	 */
    public static void ENABLE() {
        debug = true;
    }

    /**
	 * to shutoff outputs
	 */
    public static void DISABLE() {
        debug = false;
    }

    /**
	 * to print string if debug
	 *
	 * @param s String
	 */
    public static void println(String s) {
        if (debug) {
            System.out.println(s);
        }
    }

    /**
	 * to print string if debug
	 *
	 * @param s String
	 */
    public static void print(String s) {
        if (s == null) {
            return;
        }
        if (debug) {
            System.out.print(s);
        }
    }

    /**
	 * to print string if debug
	 *
	 * @param o Object
	 */
    public static void println(Object o) {
        // Null prints nothing. An exception from toString is printed as a stack trace instead of
        // being thrown.
        if (o == null) {
            return;
        }
        try {
        if (debug) System.out.println(o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
	 * to print string if debug, will only appear if the
	 * debug level is set to at least
	 * the logLevel param
	 *
	 * @param s        String
	 * @param logLevel int
	 */
    public static void println(String s, int logLevel) {
        if (s == null) {
            return;
        }
        // Prints only when enabled and logLevel does not exceed the current level. At level 5,
        // logLevel 3 prints and 7 does not.
        if ((debug_level >= logLevel) && debug) {
            System.out.println(s);
        }
    }

    /**
	 * to print string, WITHOUT appending an end line, only if debug is true
	 *
	 * @param s        String
	 * @param logLevel int
	 */
    public static void print(String s, int logLevel) {
        if (s == null) {
            return;
        }
        if ((debug_level >= logLevel) && debug) {
            System.out.print(s);
        }
    }

}
