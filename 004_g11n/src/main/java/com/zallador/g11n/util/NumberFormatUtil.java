package com.zallador.g11n.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class is a number formatting util class. When using such a class you won't care
 * about how to set up the format patterns and default formats. All details are handled
 * inside the class.
 */
public class NumberFormatUtil {

    private NumberFormatContext m_context = null;

    /**
     * The context stays null, so getNumberFormat returns null until a context is set.
     */
    NumberFormatUtil(){

    }
    public NumberFormatUtil(Locale loc){
        m_context = NumberFormatContext.getNumberFormatContext(loc);
    }

    /**
     * Set the format context of this number format util.
     * @param context The number formatting context.
     */
    public void setNumberFormatContext(NumberFormatContext context){
        m_context = context;
    }

    /**
     * Get the current format context.
     * @return the number format context.
     */
    public NumberFormatContext getNumberFormatContext(){
        return m_context;
    }

    /**
     * Get number format which is properly set up. If no <code>NumberFormatContext</code> is set, then
     * <code>null</code> will be returned.
     * @param style The number style: NUMBERSTYLE, CURRENCYSTYLE, PERCENTSTYLE, INTEGERSTYLE
     * @return a <code>NumberFormat</code>.
     */
    public NumberFormat getNumberFormat(int style) {
        DecimalFormat format = null;
        if(m_context != null){
            // A new DecimalFormat is built on every call, so callers never share one instance
            // across threads.
            switch(style){

            case NumberFormatContext.INTEGERSTYLE:
                // INTEGERSTYLE reuses the number pattern but drops fraction digits and stops
                // parsing at the decimal separator.
                format = new DecimalFormat(m_context.getPattern(NumberFormatContext.NUMBERSTYLE),
                        m_context.getDecimalFormatSymbols());
                format.setMaximumFractionDigits(0);
                format.setDecimalSeparatorAlwaysShown(false);
                format.setParseIntegerOnly(true);
                break;
                default:
                    // A style without a pattern gives null here, and DecimalFormat rejects that
                    // with NullPointerException.
                    format = new DecimalFormat(m_context.getPattern(style),
                            m_context.getDecimalFormatSymbols());
                break;
            }
        }
        return format;
    }
}
