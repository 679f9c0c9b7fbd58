package com.zallador.g11n.util;

import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This class is a container for all parameters regarding to digits,
 * empty numbers(zero), and decimal formatting etc.
 */

public class NumberFormatContext {

    /**
     * Constants
     */
    private static final String NUMBER_PATTERNS = "NumberPatterns";
    /**
     * The NumberPatterns array in this bundle must hold at least three entries: number, currency
     * and percent pattern, in that order.
     */
    private static final String FORMAT_ELEMENTS = "com.zallador.g11n.resources.LocaleElementsNXL";

    /**
     * The locale for specify the digits/number display.
     */
    private Locale m_locale = null;
    private String m_pattern = null;
    private String m_currencypattern = null;
    private String m_percentpattern = null;
    private DecimalFormatSymbols m_decimalSymbols = null;

    private String m_pattern_separator =";";

    /**
     * Number style.  If number style is specified, the decimal pattern is
     * used for displaying the number.
     */
    public final static int NUMBERSTYLE = 0;
    /**
     * Number style.  If currency style is specified, the currency pattern is
     * used for displaying the number.
     */
    public final static int CURRENCYSTYLE = 1;
    /**
     * Number style.  If percent style is specified, the percent pattern is
     * used for displaying the number.
     */
    public final static int PERCENTSTYLE = 2;
    /**
     * Number style. If integer style is specified, the decimal pattern
     * and all the digit related decimal settings will be used for
     * displaying the number.
     */
    public final static int INTEGERSTYLE = 4;

    /**
     * Package-private; other callers get instances from getNumberFormatContext, which loads the
     * locale data.
     */
    NumberFormatContext(){
    }

    /**
     * Create the number formatting context for a locale.
     * @param loc the locale you want to generate .
     * @return an instance of the <code>NumberFormatContext</code>
     */
    public static NumberFormatContext getNumberFormatContext(Locale loc) {

        NumberFormatContext context = new NumberFormatContext();
        context.setLocale(loc);

        return context;
    }

    private void loadLocaleData(Locale loc) {
        ResourceBundle r = wmResourceBundleLoader.getBundle(FORMAT_ELEMENTS, loc);

        // Symbols for formatting
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(loc);
        // Symbols must be set first, because setPatternSeparator reads them and parsePattern
        // depends on the separator.
        setDecimalFormatSymbols(symbols);
        setPatternSeparator();

        String[] numberPatterns = r.getStringArray(NUMBER_PATTERNS);
        setPattern(NumberFormatContext.NUMBERSTYLE, numberPatterns[0]);
        setPattern(NumberFormatContext.CURRENCYSTYLE, numberPatterns[1]);
        setPattern(NumberFormatContext.PERCENTSTYLE, numberPatterns[2]);
    }

    /**
     * Set the current digital locale for your service. And the
     * associateded decimal format will load the current decimal pattern and
     * DecimalFormatSymbols for the locale.
     * @param loc The locale for your service.
     */
    public void setLocale(Locale loc) {
        // This reloads the symbols and all patterns, discarding any custom patterns, separators or
        // currency set earlier.
        m_locale = loc;
        loadLocaleData(loc);
    }

    /**
     * Get the current digital locale of your service.
     * @return the current digital <code>Locale</code>.
     */
    public Locale getLocale() {
        return m_locale;
    }

    /**
     * Set pattern for style.
     * @param style The number style: NUMBERSTYLE, CURRENCYSTYLE, PERCENTSTYLE
     * @param pattern The new pattern
     */
    public void setPattern(int style, String pattern) {
        switch (style) {
        case NumberFormatContext.NUMBERSTYLE:
            m_pattern = pattern;
            break;
        case NumberFormatContext.CURRENCYSTYLE:
            m_currencypattern = pattern;
            break;
        case NumberFormatContext.PERCENTSTYLE:
            m_percentpattern = pattern;
            break;
        // INTEGERSTYLE and unknown styles are ignored here; INTEGERSTYLE always reads the number
        // pattern.
        default:

        }
    }

    /**
     * Get pattern for style.
     * @param style The number style: NUMBERSTYLE, CURRENCYSTYLE, PERCENTSTYLE
     * @return pattern The pattern
     */
    public String getPattern(int style) {
        String pattern = null;
        switch (style) {
        case NUMBERSTYLE:
            pattern = m_pattern;
            break;
        case CURRENCYSTYLE:
            pattern = m_currencypattern;
            break;
        case PERCENTSTYLE:
            pattern = m_percentpattern;
            break;
        case INTEGERSTYLE:
            pattern = m_pattern;
            break;
        }

        return pattern;
    }

    public void setPositivePattern(int style, String pattern) {
        if ((pattern != null) && (pattern.length() > 0)) {
            String[] patterns = parsePattern(getPattern(style));
            StringBuffer modified = new StringBuffer();

            // Example: with "#,##0.00;(#,##0.00)" and the new pattern "0.0", the result is
            // "0.0;(#,##0.00)". A current pattern without a separator is replaced entirely.
            if ((patterns == null) || (patterns.length <= 1)) {
                modified.append(pattern); // No positive and negative patterns
            } else if (patterns.length == 2) {
                modified.append(pattern); // Positive pattern.
                modified.append(getPatternSeparator()); // append separator.
                modified.append(patterns[1]); // Append the negative pattern.
            }

            setPattern(style, modified.toString());
        }
    }

    public void setNegativePattern(int style, String pattern) {
        if ((pattern != null) && (pattern.length() > 0)) {
            String[] patterns = parsePattern(getPattern(style));
            StringBuffer modified = new StringBuffer();

            // Example: "#,##0.00" with the new pattern "-#,##0.00" becomes "#,##0.00;-#,##0.00".
            // An existing negative part is replaced.
            if ((patterns == null) || (patterns.length <= 0)) {
                return; // No positive pattern, setting a negative pattern does
                // not make sense
            } else {
                if (patterns.length >= 1) {
                    modified.append(patterns[0]); // positive pattern.
                    modified.append(getPatternSeparator()); // append separator.
                    modified.append(pattern); // Append the negative pattern.
                }

                setPattern(style, modified.toString());
            }
        }
    }

    /**
     * Set the decimal format symbols with your settings.
     * @param symbols the current <code>DecimalFormatSymbols</code>.
     */
    public void setDecimalFormatSymbols(DecimalFormatSymbols symbols) {
        // The reference is stored, so later changes the caller makes to symbols affect this
        // context.
        m_decimalSymbols = symbols;
        setPatternSeparator();
    }

    /**
     * Get the current <code>DecimalFormatSymbols</code>.
     * @return the useful <code>DecimalFormatSymbols</code>.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols() {
        return m_decimalSymbols;
    }

    /**
     * Set the decimal current currency.
     * @param cur the <code>Currency</code>.
     */
    public void setCurrency(Currency cur) {
        // This and the following setters change the symbols object in place and need symbols to be
        // set already.
        m_decimalSymbols.setCurrency(cur);
    }

    /**
     * Get the currency of the current locale.
     * @return the Currency
     */
    public Currency getCurrency() {
        return m_decimalSymbols.getCurrency();
    }

    /**
     * Set the currency format by a currency code.
     * @param code <code>ISO 4217</code> currency code
     */
    public void setCurrencyCode(String code) {
        // Currency.getInstance throws IllegalArgumentException for a code that is not a supported
        // ISO 4217 code.
        m_decimalSymbols.setCurrency( java.util.Currency.getInstance(code));
    }


    /**
     * Get the current currency code.
     * @return the <code>ISO 4217</code> currency code
     */
    public String getCurrencyCode() {
        return m_decimalSymbols.getCurrency().getCurrencyCode();
    }

    /**
     * Set the digit grouping separator of your format option.
     * @param separator the grouping separator of your decimal options
     */
    public void setGroupingSeparator(char separator) {
        m_decimalSymbols.setGroupingSeparator(separator);
    }

    /**
     * Get the current digit grouping separator.
     * @return the digit grouping separator.
     */
    public char getGroupingSeparator() {
        return m_decimalSymbols.getGroupingSeparator();
    }

    /**
     * Set the decimal separator of your decimal format option.
     * @param separator the decimal separator.
     */
    public void setDecimalSeparator(char separator) {
        m_decimalSymbols.setDecimalSeparator(separator);
    }

    /**
     * Get the current decimal separator.
     * @return decimal separator.
     */
    public char getDecimalSeparator(){
        return m_decimalSymbols.getDecimalSeparator();
    }

    /**
     * Set the minus sign of the decimal format option.
     * @param sign the negative sign.
     */
    public void setMinusSign(char sign){
        m_decimalSymbols.setMinusSign(sign);
    }

    /**
     * Get the minus sign.
     * @return the minus sign.
     */
    public char getMinusSign(){
        return m_decimalSymbols.getMinusSign();
    }

    /**
     * Set pattern separator according to the numberformat decimal symbols.
     */
    private void setPatternSeparator() {
        // The separator is built from one char, so it is always one character long; parsePattern
        // relies on this with ind + 1.
        m_pattern_separator = new StringBuffer()
                .append(m_decimalSymbols.getPatternSeparator()).toString();
        if (m_pattern_separator == null) { // set to default value.
            m_pattern_separator = ";";
        }
    }

    /**
     * Get current format pattern separator.
     * @return the pattern separator string.
     */
    private String getPatternSeparator() {
        return m_pattern_separator;
    }

    private String[] parsePattern(String pattern) {
        String[] result = { null, null };

        if ((pattern != null) && (pattern.length() > 0)) {
            int ind = pattern.indexOf(getPatternSeparator());
            // The pattern is split at the first separator only. A separator at index 0 leaves the
            // pattern whole as a single positive pattern. The result is null for null or empty
            // input, otherwise one or two elements.
            if (ind > 0) {
                result[0] = pattern.substring(0, ind); // positive pattern
                result[1] = pattern.substring(ind + 1); // negative pattern
            } else {
                result = new String[] { pattern }; // single positive pattern
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * generate the cache key for this format context.
     * @return key  cache key string
     */
    public String generateCacheKey(){

        StringBuffer key = new StringBuffer();
        String del = ":";
        // Locale, all three patterns and the symbols must be set, or this throws
        // NullPointerException. The pattern separator is not part of the key.
        key.append(m_locale.toString());
        key.append(del);
        key.append(m_pattern.toString());
        key.append(del);
        key.append(m_currencypattern.toString());
        key.append(del);
        key.append(m_percentpattern.toString());
        key.append(del);
        key.append(m_decimalSymbols.getGroupingSeparator());
        key.append(del);
        key.append(m_decimalSymbols.getDecimalSeparator());
        key.append(del);
        key.append(m_decimalSymbols.getMinusSign());
        key.append(del);
        key.append(m_decimalSymbols.getCurrency().getCurrencyCode());

        return key.toString();
    }

}
