package com.zallador.g11n.text;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.text.Collator;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * JavaCollator is an implementation of the class wmCollator, which
 * uses the loadable exchangeable implementation mechanism.
 * It is using the java.text.Collator internally.
 */
public class JavaCollator extends wmCollator {
  

    /**
     * This version number concerns all local variables of this class,
     * independent from the JVM and its version.
     */
    private static final int m_Version = 1;

    /**
     * We take care that all supported classes have their own ResourceBundle,
     * where they store display names and all other local resources.
     */
    private static final String m_ResName =
            "com.zallador.g11n.resources.JavaCollatorDisplayNames";

    /** Constants, which help identifying a collator.  */
    public static final String wmJAVACOLLATORID = "java";

    /** Properties (string) obtainable via get/setProperty.  */
    public static final String wmDECOMPOSITION = "decomposition";

    /**
    * Possible values for wmDECOMPOSITION.
    */
    public static final String wmCANONICAL_DECOMPOSITION = "canonical";
    public static final String wmFULL_DECOMPOSITION = "full";
    public static final String wmNO_DECOMPOSITION = "none";

    /** Properties (string) obtainable via get/setProperty.  */
    public static final String wmSTRENGTH = "strength";

     /**
      * Possible values for wmSTRENGTH.
      */
     public static final String wmIDENTICAL = "identical";
     public static final String wmPRIMARY = "primary";
     public static final String wmSECONDARY = "secondary";
     public static final String wmTERTIARY = "tertiary";
     
     /**
      * Hashtable, containing as keys the properties of this collator class and as values
      * one vector for each property, each of them containing the string keys of the
      * corresponding possible values.
      *
      * @see #getAvailableProperties()
      * @see #getAvailableValues(String)
      */
     private static Hashtable<String, Vector<String>> m_AvailableProperties = null;




    /**
     * Hashtable, containing as keys the (string) values for all (string) properties of this collator
     * and as values the corresponding (integer) java variables used internally
     * by the java.text.Collator to set its attributes.
     */
    private static Hashtable<String, Integer> m_ValueConverter = null;

    /**
     * Here the java.text.Collator is actually stored inside this class.
     */
    protected Collator m_Collator =
            Collator.getInstance();

    /**
     * Locale of this collator.
     */
    protected Locale m_Locale = Locale.getDefault();
    /**
     * These strings are the intended settings. They reach m_Collator through setProperty,
     * which setLocale and getInstance(Locale) call after creating a collator; the decomposition
     * is also applied to the initial collator below.
     */
    protected String m_Strength = wmTERTIARY;
    protected String m_Decomposition = wmCANONICAL_DECOMPOSITION;
    {
        m_Collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
    }

    /**
     * The static initializer gets executed only once, this way only one
     * value -> int converter is needed for all JavaCollator objects.
     */
    static {
        // Create one Vector to hold the new property values and add them the new ones.
        Vector<String> m_DecompositionValues = new Vector<String>();
        // getAvailableValues enumerates values in the order they are added here.
        m_DecompositionValues.add(wmCANONICAL_DECOMPOSITION);
        m_DecompositionValues.add(wmFULL_DECOMPOSITION);
        m_DecompositionValues.add( wmNO_DECOMPOSITION);
         
        Vector<String> m_StrenghValues = new Vector<String>();
        m_StrenghValues.add(wmIDENTICAL);
        m_StrenghValues.add(wmPRIMARY);
        m_StrenghValues.add(wmSECONDARY);
        m_StrenghValues.add(wmTERTIARY);

        //Add the vectors as values with the property as key.
        m_AvailableProperties = new Hashtable<String, Vector<String>>();
        m_AvailableProperties.put(wmSTRENGTH, m_StrenghValues);
        m_AvailableProperties.put(wmDECOMPOSITION, m_DecompositionValues);
        
        // Strength and decomposition values share this one table, so every value name must be
        // distinct across both properties.
        m_ValueConverter = new Hashtable<String, Integer>();
        m_ValueConverter.put(wmCANONICAL_DECOMPOSITION,
                             new Integer(Collator.CANONICAL_DECOMPOSITION));
        m_ValueConverter.put(wmFULL_DECOMPOSITION,
                             new Integer(Collator.FULL_DECOMPOSITION));
        m_ValueConverter.put(wmNO_DECOMPOSITION,
                             new Integer(Collator.NO_DECOMPOSITION));
        m_ValueConverter.put(wmIDENTICAL, new Integer(Collator.IDENTICAL));

        m_ValueConverter.put(wmPRIMARY, new Integer(Collator.PRIMARY));
        m_ValueConverter.put(wmSECONDARY, new Integer(Collator.SECONDARY));
        m_ValueConverter.put(wmTERTIARY, new Integer(Collator.TERTIARY));

    }

    /**
     * Compare two strings based on the collation rules of this Collator.
     * This is the most important method of the whole wmCollator class;
     * it actually delegates to the java.text.Collator object of this JavaCollator.
     * Return a negative integer, zero, or a positive integer as the first
     * given string is judged by the collation rules to be less than,
     * equal to, or greater than the second string.
     *
     * @param first the first given string for the comparison task.
     * @param second the second given string for the comparison task.
     * @return a negative, zero, or positive integer judging the first string to be less than, equal to or greater
     * than the second string.
     */
    public int compare(String first, String second) {
        return m_Collator.compare(first, second);
    }



    /**
     * Transform a String into its collation key. This key, based on the
     * current collation rules, will produce the same sort order as the
     * String itself when compared against other CollationKeys. This
     * method can be used when you need to compare a single string to many
     * others (many to one).
     *
     * @param text The string for which a wmCollationKey is to be produced.
     * @return wmCollationKey A wmCollationKey object for a given wmCollator.
     * @see wmCollationKey
     */
    public wmCollationKey getCollationKey(String text) {
        // Returns null only if m_Collator has been set to null.
        if (m_Collator != null) {
            return new wmCollationKey(m_Collator.getCollationKey(text));
        }
         else
            return null;
    }


    /**
     * Return the value of the given property of this collator.
     */
    public String getProperty(String p_PropertyID) throws IllegalArgumentException {
        if (p_PropertyID.equals(wmSTRENGTH))
            return m_Strength;
        else if (p_PropertyID.equals(wmDECOMPOSITION))
            return m_Decomposition;
        else
            // other property than wmDECOMPOSITION, wmSTRENGTH property not supported.
            throw new IllegalArgumentException();
    }


    /**
     * This method sets a collation property.
     * @param p_PropertyID a string denoting the property (either wmDECOMPOSITION or wmSTRENGTH)
     * @param p_Value a string denoting the desired property value (eg. wmIDENTICAL)
     */
    public void setProperty(String p_PropertyID, String p_Value)
        throws IllegalArgumentException {
        // Property ids match exactly and case-sensitively. The collator is updated before the name
        // is stored, so an unknown value throws and leaves both unchanged.
        if (p_PropertyID.equals(wmSTRENGTH)) {
            Integer value =
            	JavaCollator.m_ValueConverter.get(p_Value);
            if (value == null || !m_AvailableProperties.get(wmSTRENGTH).contains(p_Value))
                throw new IllegalArgumentException();
            else
                m_Collator.setStrength(value.intValue());
            m_Strength = p_Value;
        } else if (p_PropertyID.equals(wmDECOMPOSITION)) {
            Integer value =
            	JavaCollator.m_ValueConverter.get(p_Value);
            if (value == null || !m_AvailableProperties.get(wmDECOMPOSITION).contains(p_Value))
                throw new IllegalArgumentException();
            else
                m_Collator.setDecomposition(value.intValue());
            m_Decomposition = p_Value;
        } else
            // other property than wmDECOMPOSITION, wmSTRENGTH property not supported.
            throw new IllegalArgumentException();
    }


    /**
     * Return an enumeration of all available properties for this collator.
     */
    public Enumeration<String> getAvailableProperties() {
        return m_AvailableProperties.keys();
    }


    /**
     * Return an enumeration of all available values for a given property in this collator.
     */
    public Enumeration<String> getAvailableValues(String p_Properties) {
        // An unknown property name gives null, not an empty enumeration.
        Vector<String> valueSet = m_AvailableProperties.get(p_Properties);
        if (valueSet != null) {
            return valueSet.elements();
        } else
            return null;
    }


    /**
     * Return a string containing the display name of the collator.
     */
    public String getIDDisplayName() {
        return getIDDisplayName(Locale.getDefault());
    }

    /**
     * Return a string containing the display name of the collator.
     */
    public String getIDDisplayName(Locale p_Loc) {

    	// The bundle must contain DisplayName; otherwise ResourceBundle.getString throws
    	// MissingResourceException.
    	ResourceBundle res = wmResourceBundleLoader.getBundle(JavaCollator.m_ResName, p_Loc);
    	return res.getString("DisplayName");
    }

    /**
     * Return the display name of a given value or property of this collator.
     * @param p_PropOrVal a String object denoting either a value or a property
     * @param p_Loc The locale of the user, who may wish to see localized display names.
     * @return java.lang.String A String denoting the localized display name of value
     */
    public String getPropValueDisplayName(String p_PropOrVal, Locale p_Loc) {
        // The value or property name itself is the bundle key, so every entry in
        // m_AvailableProperties needs a matching key.
        ResourceBundle res = wmResourceBundleLoader.getBundle(JavaCollator.m_ResName, p_Loc);
        return res.getString(p_PropOrVal);
    }

    /**
     * Return an instance of the requested wmCollator.
     * This method is only called by the wmCollator.getInstance( p_id,p_rfc3066 ) method.
     */
    public static wmCollator getInstanceImpl(String id, String rfc3066) {
        // The next few lines are used in case there is no id or rfc3066 provided
        if (id == null) id = "";
        // Null arguments become empty strings. An empty id skips parsing and keeps the locale
        // taken from rfc3066.
        if (rfc3066 == null) rfc3066 = "";

        iContext ic = new iContext(rfc3066);

        // Tempory Locale object, used to create a collator
        java.util.Locale loc = ic.getJavaLocale(true);

        JavaCollator myColl = new JavaCollator();
        // The rfc3066 locale is applied first, so a locale field in id replaces it.
        myColl.setLocale(loc);         //sets the locale of the created object; by default,this also sets its decomposition and strength

        processIdString(myColl, id);

        return myColl;
    }


    /**
     * Parses an id in the form toString produces. A type other than "java" throws
     * IllegalArgumentException, and so does an unknown strength or decomposition value.
     */
    private static void processIdString(JavaCollator coll, String id) {
        //This means there is nothing to parse (ie. the id is not set)
        if (id == null)
            return;

        // This means there is nothing to parse (ie. the id is not set)
        if (id.equals(""))
            return;

        // The next lines parse the id string, token by token
        DEBUG.println("\nJavaCollator: processIdString: id=" + id);

        // Delimiters are returned as tokens so that an empty field can be detected.
        StringTokenizer stk = new StringTokenizer(id, ";", true);
        int count = stk.countTokens();

        //There are no subsequent tokens to parse
        if (count == 0)
            return;

        String token;
        int at = 0;
        boolean prev = false;
        while (stk.hasMoreTokens()) {
            token = stk.nextToken();

            if (token.equals(";")) {
                // Example: "java;;1" yields "java" as the type, "" as the locale and "1" as the
                // version. A single leading or trailing ';' is ignored.
                if (!prev) { // a single delimiter is skipped
                    prev = true;
                    continue;
                }
                token = ""; // if more than 1 consecutive delimiter, value=""

            } else
                prev = false;

            // Fields are positional: type, locale, version, then key=value pairs.
            switch (at++) {
            case 0:

                /* token is guaranteed not to be == null, for the loop will exit if there are no more tokens */

                // keep in mind the case of missing tokens
                if (!token.equalsIgnoreCase(wmJAVACOLLATORID)) {
                    DEBUG.println("JavaCollator: processIdString: wrong type: " +
                                  token);
                    throw new IllegalArgumentException();
                }
                break;

            // setLocale creates a new java collator and re-applies the current strength and
            // decomposition, so any key=value pairs that follow act on the new collator.
            case 1:
                DEBUG.println("JavaCollator: processIdString: locale: " + token);
                DEBUG.println(wmCollator.parseLocale(token));
                coll.setLocale(wmCollator.parseLocale(token));

                break;

            // The version is read but not checked against m_Version.
            case 2:
                DEBUG.println("JavaCollator: processIdString: version number: " +
                              token);
                break;

            default:
                // Pairs without '=' are skipped, and in "a=b=c" the value is "b". Keys other than
                // strength and decomposition are ignored.
                StringTokenizer internal = new StringTokenizer(token, "=");
                int cnt = internal.countTokens();
                if (cnt < 2)
                    break;

                String key = internal.nextToken();
                String value = internal.nextToken();

                if (key.equalsIgnoreCase(JavaCollator.wmSTRENGTH) || key.equalsIgnoreCase(JavaCollator.wmDECOMPOSITION))
                    coll.setProperty(key.toLowerCase(Locale.ENGLISH), value);
                break;
            } // switch (at++)

        } // while (stk.hasMoreTokens())
    }

    /**
     * Return an instance of the requested wmCollator, sensitive to locale
     * and providing only default properties.
     * This method is only called by the wmCollator.getInstance( p_id ) method.
     */
    public static wmCollator getInstanceImpl(String id) {
        // The next few lines are used in case there is no id provided
        if (id == null) id = "";

        // A null or empty id yields a collator for the default locale, with the default
        // strength and decomposition.
        JavaCollator myColl = new JavaCollator();
        processIdString(myColl, id);
        return myColl;
    }

    /**
     * Get version number of the corresponding collator implementation.
     */
    public int getVersion() {
        return m_Version;
    }

    /**
     * Compare its two arguments for order.
     *
     * @param o1 the first object to be compared.
     * @param o2 the second object to be compared.
     * @return A negative integer, zero, or a positive integer as the first
     * argument is less than, equal to, or greater than the second.
     * @exception ClassCastException if the arguments' types prevent them
     * from being compared by this Comparator.
     */
    public int compare(Object o1, Object o2) {
        // java.text.Collator casts both arguments to String, so other types throw
        // ClassCastException.
        return m_Collator.compare(o1, o2);
    }

    /**
     * Compares its two arguments for equality.
     *
     * @param source the source string.
     * @param target the target string.
     * @return <code>true</code> if the strings are equal; <code>false</code>
     * otherwise.
     */
    public boolean equals(String source, String target) {
        return m_Collator.equals(source, target);
    }

    /**
     * Gets the wmCollator for the current default locale.
     */
    public wmCollator getInstance() {
        // Returns a new instance each time and leaves this object unchanged.
        return getInstance(java.util.Locale.getDefault());
    }

    /**
     * Get the wmCollator for the desired locale.
     * @param desiredlocale the desired locale.
     */
    public wmCollator getInstance(Locale desiredlocale) {
        JavaCollator myColl = new JavaCollator();
        myColl.m_Collator = Collator.getInstance(desiredlocale);

        myColl.m_Locale = desiredlocale;
        // A fresh java collator has its own defaults, so the stored strength and decomposition are
        // pushed into it explicitly.
        myColl.setProperty(JavaCollator.wmSTRENGTH, myColl.m_Strength);
        myColl.setProperty(JavaCollator.wmDECOMPOSITION, myColl.m_Decomposition);
        return myColl;
    }


    /**
     * Gets the service name that is appropriate for display to the user.
     * This display name provided from this method, may have been localized. Also here the locale
     * of the user is used, in order to produce a more localized display name.
     * @param p_Locale The locale of the user, who may wish to see localized display names.
     * @return java.lang.String The service name that is appropriate for display to the user.
     */
    public String getDisplayName(Locale p_Locale) {

        ResourceBundle res = wmResourceBundleLoader.getBundle(JavaCollator.m_ResName, p_Locale);

        StringBuffer sb = new StringBuffer(); ;
        sb.append(m_Locale.toString());
        String prop;
        String value;
        // Properties appear in Hashtable enumeration order, which is not fixed. Each value is
        // shown by its localized display name.
        for (Enumeration properties = getAvailableProperties();
             properties.hasMoreElements(); ) {
            prop = (String)properties.nextElement();
            value = getProperty(prop);
            sb.append(res.getString("propertySeparator")).append(getPropValueDisplayName(value, p_Locale));
        }
        Object[] myArgs = {getIDDisplayName(p_Locale), sb.toString() };

        // The bundle pattern receives {0}, the collator's display name, and {1}, the locale
        // followed by the separated property values.
        return MessageFormat.format(res.getString("displayNamePattern"), myArgs);
    }

    /**
     * Returns a String representing this wmCollator object.
     * It is typically in the following form:
     * COLLATION_TYPE; LOCALE; VERSION; PROPERTY=VALUE; ...
     * where COLLATION_TYPE == getType()
     * and   LOCALE         == getLocale().toString()
     * and   VERSION        == getVersion()
     * eg.: "java;de_DE;1;decomposition=canonical;strength=tertiary"
     *
     * @return the String object representing this wmCollator object.
     */
    public String toString() {

        // Fields are written in the order processIdString reads them: type, locale, version, then
        // the key=value pairs.
        StringBuffer sb = new StringBuffer();
        sb.append(JavaCollator.wmJAVACOLLATORID);
        sb.append(";");
        sb.append(m_Locale.toString());
        sb.append(";");
        sb.append(m_Version);
        sb.append(";");
        sb.append(JavaCollator.wmDECOMPOSITION);
        sb.append("=");
        sb.append(m_Decomposition);
        sb.append(";");
        sb.append(JavaCollator.wmSTRENGTH);
        sb.append("=");
        sb.append(m_Strength);

        return sb.toString();
    }

    /**
     * Returns a String representing this wmCollator object, without the locale
     * and version definitions. This way it can be used to
     * compare wmCollator objects, without making per-Collation type
     * locale comparisons.
     * It is typically in the following form:
     * COLLATION_TYPE; PROPERTY=VALUE; ...
     * where COLLATION_TYPE == getType()
     * eg.: "java;decomposition=canonical;strength=tertiary"
     *
     * @return the String object representing this wmCollator object, without the locale definition.
     */
    public String toStringNoLocale() {

        // Omits the version as well as the locale, so two collators give the same string whenever
        // type, decomposition and strength match.
        StringBuffer sb = new StringBuffer();
        sb.append(JavaCollator.wmJAVACOLLATORID);
        sb.append(";");
        sb.append(JavaCollator.wmDECOMPOSITION);
        sb.append("=");
        sb.append(m_Decomposition);
        sb.append(";");
        sb.append(JavaCollator.wmSTRENGTH);
        sb.append("=");
        sb.append(m_Strength);

        return sb.toString();
    }

    /**
     * This method returns true if this is a collator which is sensitive to locales. There
     * are may be some collator implementations, which cannot provide multi - locale
     * support. For example there may be collators which are hard - wired to neutral locales.
     * The overriding JavaCollator is always locale sensitive.
     * @return the boolean result true only if this is a collation implementation, which is sensitive to locales.
     */
    public boolean isLocaleSensitive() {
        return true;
    }

    /**
     * Returns this collator's locale, or the default locale if none is set.
     * @return java.util.Locale The local of this collator object.
     */
    public Locale getLocale() {
        // m_Locale is null only if a subclass sets it so; setLocale never stores null.
        return
                (m_Locale != null) ? m_Locale : Locale.getDefault();
    }


    /**
     * This method sets this collator's locale. A null locale is replaced by the empty locale.
     * If the locale changes, a new java collator is created and the current strength and
     * decomposition are applied to it.
     * @param p_Loc the new local of this collator object.
     */
    public void setLocale(Locale p_Loc) {

        // A null locale becomes the empty locale instead of failing in the equals check below.
        if (p_Loc == null)
            p_Loc = new Locale("", "");

            // Set new locale, only if they're not equal.
        if (!m_Locale.equals(p_Loc)) {

            // Only a different locale creates a new collator; an equal one keeps the current
            // collator and its settings.
            m_Locale = p_Loc;
            m_Collator =
                    Collator.getInstance(m_Locale);

            // Collator.getInstance returns defaults, so the stored strength and decomposition must
            // be re-applied here.
            setProperty(wmSTRENGTH, m_Strength);
            setProperty(wmDECOMPOSITION, m_Decomposition);
        }
    }


    /**
     * This method returns the type of the collator.
     * @return String A string denoting the type of the collator, e.g. "java"
     */
    public String getType() {
        return JavaCollator.wmJAVACOLLATORID;
    }

    /**
     * The id is the full toString form, including locale and version.
     */
    public String getID() {
        return toString();
    }
}
