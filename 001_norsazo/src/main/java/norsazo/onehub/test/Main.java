/*
 * Runs JUnit tests from the command line, either one compiled class named by -c or Groovy scripts
 * matched by a -s glob. The static initializer must run before anything else. It calls
 * JarUtil.addJarEntryToClasspath, points log4j at its config file before the logger is created,
 * and builds one shared GroovyClassLoader whose compiler adds default imports. main and run both
 * compile script text through that shared loader, using findPaths to split a path with a glob into
 * a base directory and a pattern. The resulting classes go to a JUnitCore along with the listeners
 * chosen by the options.
 */
package norsazo.onehub.test;

import norsazo.onehub.test.config.Config;
import norsazo.onehub.test.report.CSVTestResults;
import norsazo.onehub.test.report.JenkinsTestResults;
import norsazo.onehub.test.report.RegressionTestListener;
import norsazo.onehub.test.report.TextListener;
import norsazo.onehub.test.util.jar.JarUtil;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.UnrecognizedOptionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.codehaus.groovy.jsr223.GroovyScriptEngineImpl;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class Main {
  /**
   * Assigned in the static block only after the log4j configuration property is set, so it picks
   * up conf/log4j2.xml.
   */
  private static Logger logger;
  /**
   * Shared by main and run, so every parsed script class stays defined in this one loader for the
   * life of the JVM and gets the same default imports.
   */
  private static GroovyClassLoader groovyClassLoader;
  
  
  static {
    //
    // load log properties
    //
    JarUtil.addJarEntryToClasspath("classpath/enttoolkit.jar");
    // Must come before LogManager.getLogger below, because log4j2 reads this property when its
    // context first starts; the relative path resolves against the working directory.
    System.setProperty("log4j.configurationFile", "conf/log4j2.xml");
    logger = LogManager.getLogger(Main.class);
    logger.info("Starting onehub-test");
    
    //
    // create class loader for test scripts
    //
    ImportCustomizer importCustomizer = new ImportCustomizer();
    // Each alias is added to every compilation unit, so scripts can name these types without
    // writing import statements.
    importCustomizer.addImport("IDataMap", "com.zallador.util.IDataMap");
    importCustomizer.addImport("Context", "com.wm.app.b2b.client.Context");
    importCustomizer.addImport("IData", "com.wm.data.IData");
    importCustomizer.addImport("IDataUtil", "com.wm.data.IDataUtil");
    
    importCustomizer.addImport("RunWith", "org.junit.runner.RunWith");
    importCustomizer.addImport("Test", "org.junit.Test");
    // A static star import makes every static Assert method, such as assertEquals, callable
    // unqualified in scripts.
    importCustomizer.addStaticStars("org.junit.Assert");
    
    importCustomizer.addImport("OleasterRunner", "com.mscharhag.oleaster.runner.OleasterRunner");
    // Brings describe and it into scope unqualified, which the Oleaster example printed by
    // printExamples relies on.
    importCustomizer.addStaticStars("com.mscharhag.oleaster.runner.StaticRunnerSupport");
    
    importCustomizer.addImport("MapUtil", "norsazo.onehub.test.util.collections.MapUtil");
    importCustomizer.addImport("Wm", "norsazo.onehub.test.client.Wm");
    importCustomizer.addImport("Http", "norsazo.onehub.test.client.Http");
    
    CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
    compilerConfiguration.addCompilationCustomizers(importCustomizer);
    
    // The context class loader is the parent, so compiled scripts can see classes visible to it,
    // including whatever the JarUtil call above made available.
    groovyClassLoader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader(), compilerConfiguration);
  }
  

  /**
   * Reads the file with the platform default charset and builds a fresh loader on each call. That
   * loader adds only the Wm and Http imports and sets /tmp/unzipped.jar as the compiler classpath.
   * It is wrapped in a JSR-223 Groovy engine, and the code is compiled without being executed.
   */
  public static CompiledScript compile(String scriptPath) throws IOException, ScriptException {
    String scriptCode = new String(Files.readAllBytes(Paths.get(scriptPath)));
    ImportCustomizer importCustomizer = new ImportCustomizer();
    importCustomizer.addImport("Wm", "norsazo.onehub.test.client.Wm");
    importCustomizer.addImport("Http", "norsazo.onehub.test.client.Http");
    CompilerConfiguration compilerConfiguration = new CompilerConfiguration();
    compilerConfiguration.setClasspath("/tmp/unzipped.jar");
    compilerConfiguration.addCompilationCustomizers(importCustomizer);
    GroovyClassLoader classLoader = new GroovyClassLoader(Thread.currentThread().getContextClassLoader(),
        compilerConfiguration);
    ScriptEngine scriptEngine = new GroovyScriptEngineImpl(classLoader);
    Compilable compilingEngine = (Compilable) scriptEngine;
    return compilingEngine.compile(scriptCode);
  }

  /**
   * Finds matching files and parses each one into a class through the shared loader. It runs them
   * all in a single JUnit run with text and Jenkins listeners on stdout, prints a summary and
   * returns whether no test failed.
   */
  public static boolean run(String pathStr) throws IOException, ScriptException, Exception {
    //
    // find script files to test
    //
    System.out.println("Looking for tests matching: " + pathStr);
    ArrayList<Class> testClasses = new ArrayList<Class>();
    ArrayList<Path> paths = findPaths(pathStr);
    for (Path path : paths) {
      System.out.println("Found " + path);
      String scriptCode = new String(Files.readAllBytes(path));
      // A compile error in any script throws out of run before JUnit starts, so no tests run at
      // all.
      Class clazz = groovyClassLoader.parseClass(scriptCode);
      testClasses.add(clazz);
    }
    
    //
    // run junit listeners collecting test results
    //
    System.out.println("Starting test run");
    JUnitCore junit = new JUnitCore();
    junit.addListener(new TextListener(System.out));
    junit.addListener(new JenkinsTestResults(System.out));
    Result result = junit.run(testClasses.toArray(new Class[0]));
    
    // 
    // report on results
    //
    System.out.println("");
    // For example, 2 failures out of 10 tests run prints "Result: 2/10 tests failed."; with 1
    // ignored test it then appends " (1 ignored)" before the newline.
    System.out.print("Result: "
        + result.getFailureCount() + "/" + result.getRunCount()
        + " tests failed.");
    if(result.getIgnoreCount() > 0) {
      System.out.print(" (" + result.getIgnoreCount() + " ignored)");
    }
    System.out.println();
    // wasSuccessful depends only on the failure count, so ignored tests alone still give PASSED
    // and a true return value.
    if (result.wasSuccessful())
      System.out.println("PASSED");
    else
      System.out.println("FAILED");
  
    return result.wasSuccessful();
  }
  
  public static void printUsage() {
    printUsage(null);
  }

  /**
   * A null or empty message skips the ERROR header, which is how the no-argument overload prints
   * only the help text.
   */
  public static void printUsage(String errorMessage) {
    if(errorMessage != null && !errorMessage.isEmpty()) {
      System.out.println("ERROR: " + errorMessage);
      System.out.println();
    }
    System.out.println("DESCRIPTION");
    System.out.println("     Run JUnit tests written in java or groovy");
    System.out.println("");
    System.out.println("USAGE");
    System.out.println("     java -jar onehub-test.jar [ -c <class-name> | -s <script-pattern> ]");
    System.out.println("");
    System.out.println("OPTIONS");
    System.out.println("  *  -c, --class   <class-name>    full name of test class");
    System.out.println("  *  -s, --script  <glob-pattern>  glob expression for test scripts, eg: \"**/*.groovy\" (include double-quotes!)");
    System.out.println("     -r, --report  <path>          location to write test report (default: ./onehub-test-result.xml");
    System.out.println("     -l, --log     <level>         set log level [CRITICAL|ERROR|WARN|INFO|DEBUG|TRACE]. Default: INFO");
    System.out.println("     -v, --version                 print version and exit");
    System.out.println("     -e, --examples                print example test scripts");
    System.out.println("     -?, --help                    print this help page");
    System.out.println("");
    System.out.println("  * = one of these is required");
    System.out.println("");
  }
  
  /**
   * Prints sample test sources as plain text for the -e option; nothing here is compiled or
   * checked.
   */
  public static void printExamples() {
    System.out.println("// JUnit");
    System.out.println("// =====");
    System.out.println("// This is the standard JUnit test runner");
    System.out.println("");
    System.out.println("@RunWith(BlockJUnit4ClassRunner.class)");
    System.out.println("public class Tests {");
    System.out.println("  public void testFeatureA() {");
    System.out.println("     // do test");
    System.out.println("     assert ...");
    System.out.println("  }");
    System.out.println("}");
    System.out.println("");
    System.out.println("");
    System.out.println("");
    System.out.println("// Oleaster");
    System.out.println("// ========");
    System.out.println("// Oleaster is a test library that allows you to describe suites and tests using a Jasmine-like syntax.");
    System.out.println("// The class is described using Java's {{ }} notation where where the content inside");
    System.out.println("// {{ }}'s becomes the class static initializer");
    System.out.println("");
    System.out.println("@RunWith(OleasterRunner.class)");
    System.out.println("public class Tests {{");
    System.out.println("    describe(\"suite\") { ->");
    System.out.println("        describe(\"suite\") { ->");
    System.out.println("            it(\"should exhibit certain behavior ...\") { ->");
    System.out.println("                // do test");
    System.out.println("                assert ...");
    System.out.println("            }");
    System.out.println("        }");
    System.out.println("    }");
    System.out.println("}}");
    System.out.println("");
    System.out.println("");
    System.out.println("");
    System.out.println("// Maps");
    System.out.println("// ====");
    System.out.println("// Maps are a natural way to represent pipelines and groovy provides");
    System.out.println("// a concise syntax to express Maps inline");
    System.out.println("");
    System.out.println("def input = [ field1: \"value1\", field2: \"value2\" ]");
    System.out.println("Map input = [ field1: \"value1\", field2: \"value2\" ]");
    System.out.println("Map input = [ field1: \"value1\", field2: \"value2\", document: [ field3: \"value3\" ]]");
    System.out.println("");
    System.out.println("");
    System.out.println("// Wm Client");
    System.out.println("// =========");
    System.out.println("// The Wm class is a small wrapper around the out-of-box Wm Client classes in wm-is-client.jar" );
    System.out.println("// The class adds the additional ability to invoke services using Maps to represent pipelines");
    System.out.println("// and to get the response pipelines back as a Map. Additional helper methods exist for putting" );
    System.out.println("// and getting values to/from nested IData structures." );
    System.out.println("" );
    System.out.println("Wm.invoke(\"some.service:name\");" );
    System.out.println("Wm.invoke(\"some.service:name\", [ field: \"value\" ]);" );
    System.out.println("Map outputMap = Wm.invoke(\"some.service:name\", [ field: \"value\" ]);" );
    System.out.println("IData outputIData = Wm.invoke(\"some.service:name\", inputIData);" );
    System.out.println("" );
    System.out.println("");
    System.out.println("");
    System.out.println("// Http Client");
    System.out.println("// ===========");
    System.out.println("// A small wrapper around Apache HTTP Client and Flient API");
    System.out.println("");
    System.out.println("Http.post(\"/url-path\").execute();");
    System.out.println("def response = Http.post(\"/url-path\")");
    System.out.println("    .body(\"someBody\", \"text/plain\")");
    System.out.println("    .execute();");
    System.out.println("");
    System.out.println("");
    System.out.println("");
    System.out.println("// java-diff-util");
    System.out.println("// ==============");
    System.out.println("// A text diff tool available for comparing and producing diff results");
    System.out.println("");
    System.out.println("List<String> expectedLines = Arrays.asList(expected.split('\\n'));");
    System.out.println("List<String> actualLines = Arrays.asList(actual.split('\\n'));");
    System.out.println("Patch<String> patch = DiffUtils.diff(expectedLines, actualLines);");
    System.out.println("int diffLineCount = patch.getDeltas().size();");
    System.out.println("int contextSize = 3;");
    System.out.println("if (diffLineCount > 0) {");
    System.out.println("    // Generate diff result in the unified diff format");
    System.out.println("    List<String> unifiedDiff = DiffUtils.generateUnifiedDiff(\"expected\", \"actual\", expectedLines, patch, contextSize);");
    System.out.println("    StringBuffer sb = new StringBuffer();");
    System.out.println("    for (String line : unifiedDiff) {");
    System.out.println("        sb.append(line + \"\\n\");");
    System.out.println("    }");
    System.out.println("    String diff = sb.toString();");
    System.out.println("    throw new AssertionError(diffLineCount + \" lines different\\n\\n\" + sb);");
    System.out.println("}");
  }
  
  /**
   * Informational options exit early, in the order help, version, examples, before the required -c
   * or -s is checked. Exit code 0 is used for informational output and -1 for usage errors. When
   * both -c and -s are given, the else-if makes -c win, and the script glob is ignored.
   */
  public static void main(String[] args) throws Exception {
    //
    // parse command line args
    //
    Options optionsDefn = new Options();
    optionsDefn.addOption("?", "help", false, "print help");
    optionsDefn.addOption("c", "class", true, "test class name");
    optionsDefn.addOption("s", "script", true, "test scripts path glob (eg. tests/**/*.groovy");
    optionsDefn.addOption("r", "report", true, "path to write test report (default ./onehub-test-result.xml");
    optionsDefn.addOption("l", "log", true, "set log level");
    optionsDefn.addOption("v", "version", false, "print version");
    optionsDefn.addOption("e", "examples", false, "print example test scripts");

    CommandLineParser parser = new DefaultParser();
    CommandLine cli = null;
    try {
      // Only UnrecognizedOptionException is caught. Other parse errors, such as a missing value
      // after -c, propagate out of main.
      cli = parser.parse(optionsDefn, args);
    } 
    catch (UnrecognizedOptionException e) {
      printUsage(e.getMessage());
      // The exit keeps execution from reaching cli.hasOption with cli still null.
      System.exit(-1);
    }
    if(cli.hasOption("help")) {
      printUsage();
      System.exit(0);
    }
    if(cli.hasOption("version")) {
      System.out.println("v" + JarUtil.getManifestAttribute("Implementation-Version"));
      System.exit(0);
    }
    if(cli.hasOption("examples")) {
      printExamples();
      System.exit(0);
    }
    if(cli.hasOption("log")) {
      // The level is stored as a system property before either branch below calls
      // Config.loadProperties.
      System.setProperty(Config.PROP_LOG_LEVEL, cli.getOptionValue("log"));
    }
    // At least one of the two is required.
    if(!cli.hasOption("class") && !cli.hasOption("script")) {
      printUsage("Must specify either test class or test scripts");
      System.exit(-1);
    }
    
    //
    // create Junit test runner
    //
    JUnitCore junit = new JUnitCore();
    
    ArrayList<Class> testClasses = new ArrayList<Class>();
    
    //
    // run a single test class
    //
    if(cli.hasOption("class")) {
      // load properties
      Config.loadProperties(false);
      // A class that can't be found throws ClassNotFoundException out of main. Only this branch
      // attaches RegressionTestListener.
      testClasses.add(Class.forName(cli.getOptionValue("class")));
      RegressionTestListener testListener = new RegressionTestListener();
      junit.addListener(testListener);
    }
    
    //
    // run test scripts found in glob pattern
    //
    else if(cli.hasOption("script")) {
      // load properties
      Config.loadProperties(false);

      // parse command line parameter into path and glob expression and match
      // against the filesystem to find scripts to be tested
      String scriptPathGlob = cli.getOptionValue("script");
      
      // If nothing matches or the base directory can't be walked, the list is empty and JUnit
      // later runs zero classes.
      ArrayList<Path> scriptPaths = findPaths(scriptPathGlob);
      
      // parse script contents against classloader
      for(Path scriptPath: scriptPaths) {
        System.out.println("Found script: " + scriptPath);
        String scriptCode = new String(Files.readAllBytes(scriptPath));
        // The shared static loader is used so that the default imports configured in the static
        // block apply to each script.
        testClasses.add(groovyClassLoader.parseClass(scriptCode));
      }
    }
    
    //
    // add reporter listener
    //
    if(cli.hasOption("report")) {
      String reportPath = cli.getOptionValue("report");
      // Creates or truncates the file at reportPath; a path that can't be opened throws out of
      // main before any test runs.
      PrintStream reportStream = new PrintStream(reportPath, "UTF-8");
      
      JenkinsTestResults jenkinsTestListener = new JenkinsTestResults(reportStream);
      junit.addListener(jenkinsTestListener);
      
      // The CSV path is fixed and relative to the working directory, whatever value is given for
      // -r.
      CSVTestResults csv = new CSVTestResults("report/results.csv");
      junit.addListener(csv);
      
    }
    
    //
    // run test classes with JUnit test runners
    //
    junit.run(testClasses.toArray(new Class[0]));
  }

  /*
   * Find a set of paths by parsing a path string into static path dir-path and 
   * glob expression that is matched against children of the static path. 
   */
  private static ArrayList<Path> findPaths(String pathStr) {
    // Stays empty if the base directory can't be walked, so callers get no paths rather than an
    // exception.
    ArrayList<Path> pathMatches = new ArrayList<Path>();
    try {
      Pattern pathOptionPattern = Pattern.compile("(?<dir>[^\\*\\?\\[\\]\\{\\}]*[\\\\/]+)?(?<glob>.*)");
      Matcher pathOptionMatcher = pathOptionPattern.matcher(pathStr);
      
      // Always matches at position 0, because the dir group is optional and .* can be empty, so
      // calling group afterwards does not throw.
      pathOptionMatcher.find();
      String pathDirStr = pathOptionMatcher.group("dir");
      String pathGlobStr = pathOptionMatcher.group("glob");
      // With no directory prefix, the search starts at the working directory.
      Path pathDir = (pathDirStr != null) ? Paths.get(pathDirStr) : Paths.get(System.getProperty("user.dir"));
      
      PathMatcher globMatcher = FileSystems.getDefault().getPathMatcher("glob:" + pathGlobStr);
      // The walk follows symbolic links and also yields the base directory itself, which
      // relativizes to an empty path. Every visited entry, directories included, is tested against
      // the glob.
      Stream<Path> fileTree = Files.walk(pathDir, new FileVisitOption[]{ FileVisitOption.FOLLOW_LINKS });
      fileTree
        .filter(p -> globMatcher.matches(pathDir.relativize(p)))
        .forEach(pathMatches::add);
    } 
    catch (IOException e) {
      // Files.walk throws IOException when the base directory can't be opened; it is printed and
      // the empty list is returned.
      e.printStackTrace();
    }
    return pathMatches;
  }
  
  private static String getJarPathStr() {
    // Gives the code source location of Main, which is the jar file when launched with java -jar,
    // as a URL path string.
    return Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
  }
  
  /**
   * Copies the named entry out of the running jar and overwrites any existing target file. If the
   * entry is absent, nothing is written and no error is raised.
   */
  private static void unzipJarEntry(String entryName, String targetPathStr) throws IOException {
    Path jarPath = Paths.get(getJarPathStr());
    JarFile jar = new JarFile(jarPath.toFile());
    JarEntry jarEntry = jar.getJarEntry(entryName);
    if(jarEntry != null) {
      Files.copy(jar.getInputStream(jarEntry), Paths.get(targetPathStr), StandardCopyOption.REPLACE_EXISTING);
    }
  }
  
  
  /**
   * Adds the content pointed by <tt>pathStr</tt> to the classpath.
   */
  public static void addClasspath(String pathStr) throws Exception {
      // The reflective call to the protected addURL method appends the file to the system loader's
      // search path, so later lookups through that loader can find classes in it.
      File file = new File(pathStr);
      URL fileUrl = file.toURL();
      // The cast succeeds only when the system class loader is a URLClassLoader; otherwise a
      // ClassCastException is thrown here.
      URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
      Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
      // setAccessible is needed because addURL is protected and can't be called from outside the
      // class directly.
      method.setAccessible(true);
      method.invoke(urlClassLoader, new Object[] { fileUrl });
  }
}
