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

/**
 * Converts a standard Java property file to a wm resource bundle.
 */
public class PropertyFileConverter
{
    /**
     * These fields are filled by processArgs and read by run, so processArgs must return true
     * before run is called. Flags are only ever set to true, so a second processArgs call keeps
     * flags set by an earlier one.
     */
    static File   propfile;
    static String workDir;
    static String resName;
    static String resPackage;
    static Locale resLocale;
    static boolean pseudoTranslate = false;
    static boolean convertInts     = false;

    static ResourceBundle resources;
    /**
     * The message bundle is loaded once when the class initializes. If it is missing, the stack
     * trace is printed and the JVM exits with status 1.
     */
    static
    {
        try
        {
            resources =
                wmResourceBundleLoader.getBundle ("com.zallador.g11n.resources.PropertyFileConverterMessages");
        }
        catch (MissingResourceException mre)
        {
            mre.printStackTrace();
            System.exit(1);
        }
    }
        
    public static void doUsage()
    {
        System.out.println (resources.getString ("usage"));
    }
    
    /**
     * Returns false if the property file cannot be read or the bundle cannot be written, and true
     * after a successful write. Entries are visited in the hash order of the Properties key set,
     * not file order.
     */
    public static boolean run()
	{
        // Load the properties file.
        Properties props = new Properties();
        FileInputStream propStream = null;
        try
        {
            propStream = new FileInputStream (propfile);
            props.load (propStream);
        }
        catch (IOException ioe)
        {
            System.out.println (resources.getString ("errorLoadingProperties"));
            return false;
        }
        finally
        {
            if (propStream != null)
            {
                try { propStream.close(); } catch (IOException cioe) {}
            }
        }
        
        // Create a bundle builder.
        String resLocaleStr = resLocale.toString();
        wmResourceBundleWriter writer =
            new wmResourceBundleWriter (resPackage, resName, resLocaleStr);
        // Without a dir option the writer keeps its own default path.
        if (workDir != null)
            writer.setPath (workDir);

        // Loop through the properties entries. For each, add the
        // key and corresponding value to the new wm resource bundle.
        Iterator itrProps = props.keySet().iterator();
        while (itrProps.hasNext())
        {
            String key   = (String)itrProps.next();
            String value = props.getProperty (key);
            
            // If the property has an int value, and the 'convertints'
            // option was selected, add it to the bundle writer
            // as an Integer object rather than a String.
            if (convertInts)
            {
                // parseInt accepts only an optional sign and decimal digits. "42" is stored as
                // Integer 42, while "4.2", "0x10" or "42 " fall through as strings. Integer
                // entries skip pseudo-translation because of the continue.
                try
                {
                    Integer nat = new Integer (Integer.parseInt (value));
                    writer.addInteger (key, nat);
                    continue;
                }
                catch (NumberFormatException nfe) {}
            }
            
            // If the 'pseudo' option was selected, pseudoTranslate
            // the value before writing it to the new bundle.
            if (pseudoTranslate)
                value = encodingUtils.pseudoTranslate (value, true, false);
            
            // Write the translated string.
            writer.addString (key, value);
        }

        // Write the new resource bundle.
        try
        {
            writer.write();
            return true;
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            return false;
        } 
	}
    
    /**
     * Expects: propertyFile package bundleName locale [options]. Fewer than four arguments returns
     * false without printing anything. Every other rejection prints a message. Options are
     * case-insensitive and may carry one leading dash.
     */
    public static boolean processArgs (String[] args)
    {
        // Check argument count.
        if (args.length < 4)
            return false;
        
        // Locate the existing properties file.
        propfile = new File (args[0]);
        if (! propfile.exists())
        {
            // All arguments are passed, so the message pattern can refer to any of them by
            // position.
            System.out.println (MessageFormat.format (resources.getString ("noPropFile"), (Object[])args));
            return false;
        }
        
        // Check the name of the new resource bundle.
        resPackage = args[1];
        resName = args[2];
        // An empty bundle name is rejected before charAt(0) is called.
        if (resName.length() == 0 || ! Character.isJavaIdentifierStart (resName.charAt (0)))
        {
            System.out.println (MessageFormat.format (resources.getString ("badFilenameStart"), resName));
            return false;
        }
        CharacterIterator itrName = new StringCharacterIterator (resName);
        // next() starts at index 1, so only the characters after the first are checked here. For
        // example, "my-bundle" is rejected at index 2.
        while (itrName.next() != CharacterIterator.DONE)
        {
            if (! Character.isJavaIdentifierPart (itrName.current()))
            {
                System.out.println (MessageFormat.format (resources.getString ("badFilenamePart"), resName, new Integer (itrName.getIndex())));
                return false;
            }
        }

        // Accept '/' as well as '.' as the package separator.
        resPackage = resPackage.replaceAll ("/", ".");

        // Make sure the package name is valid.
        StringTokenizer tokens = new StringTokenizer (resPackage, ".");
        while (tokens.hasMoreElements())
        {
            String token = tokens.nextToken();
            // Tokens are never empty, so charAt(0) always has a character to test.
            if (! Character.isJavaIdentifierStart (token.charAt (0)))
            {
                System.out.println (MessageFormat.format (resources.getString ("badTokenStart"), new Object[]{token, resPackage}));
                return false;
            }
            CharacterIterator itrToken = new StringCharacterIterator (token);
            while (itrToken.next() != CharacterIterator.DONE)
            {
                if (! Character.isJavaIdentifierPart (itrToken.current()))
                {
                    System.out.println (MessageFormat.format (resources.getString ("badTokenPart"), new Object[]{token, new Integer (itrToken.getIndex()), resPackage}));
                    return false;
                }
            }
        }
        
        // Extract the locale argument.
        iContext ictx = new iContext (args[3]);
        resLocale = ictx.getJavaLocale (false);
        
        // Process miscellaneous options.
        if (args.length > 4)
        {
            for (int i = 4; i < args.length; i++)
            {
                // Strip a leading dash from option names.
                if (args[i].startsWith ("-") &&
                    args[i].length() > 1)
                    args[i] = args[i].substring (1);

                if (args[i].equalsIgnoreCase ("convertints"))
                    convertInts = true;
                
                else if (args[i].equalsIgnoreCase ("pseudo"))
                    pseudoTranslate = true;
                
                else if (args[i].equalsIgnoreCase ("dir"))
                {
                    // "dir" must be followed by a value. The next argument is taken as the work
                    // directory even if it starts with a dash.
                    if (i == args.length - 1)
                    {
                        System.out.println (MessageFormat.format (resources.getString ("workingDirRequired"), args[i]));
                        return false;
                    }
                    workDir = args[++i];
                }

                else
                {
                    System.out.println (MessageFormat.format (resources.getString ("unknownArgument"), args[i]));
                    return false;
                }
            }
        }
        
        // Print args for debugging.
        DEBUG.println ("PropertyFileConverter: processArgs: okay");
        DEBUG.println ("   workdir = " + workDir);
        DEBUG.println ("   package = " + resPackage);
        DEBUG.println ("   bundle  = " + resName);
        DEBUG.println ("   source  = " + propfile.getName());
        DEBUG.println ("   pseudo  = " + pseudoTranslate);
        DEBUG.println ("   ints    = " + convertInts);
        return true;
    }
}
