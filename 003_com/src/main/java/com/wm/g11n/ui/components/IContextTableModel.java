/*
 * Two-column table model showing one locale setting of an iContext per row. Column 0 holds a
 * localized label, and column 1 holds the current value or a localized "none" text when the
 * setting is absent. Row numbers are fixed by the public constants, and the showAdvanced flag
 * decides whether the first five rows (language through variant) or all eleven are reported.
 * Labels and placeholders come from a bundle loaded once, for the given locale, when the model is
 * built. Editability follows the iContext state at each call: until a language is set, only the
 * language value cell can be edited.
 */
package com.wm.g11n.ui.components;

import com.wm.g11n.util.iContext;
import com.wm.g11n.util.wmResourceBundleLoader;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
 * The TableModel for the iContextPanel.
 */
public class IContextTableModel extends AbstractTableModel {

    /**
     * Read on every getValueAt and isCellEditable call, so the model reflects its current state
     * rather than a snapshot.
     */
    private iContext ic;
    private ResourceBundle m_Res;
    private Locale locale;
    private boolean m_showAdvanced;
    
    /* row definitions */
    public static final int LANGUAGE    = 0;
    public static final int EXTLANG     = 1;
    public static final int SCRIPT      = 2;
    public static final int REGION      = 3;
    public static final int VARIANT     = 4;
    
    /**
     * Rows 5 to 10 are reported only in advanced mode, since getRowCount returns 11 only then.
     */
    public static final int CALENDAR    = 5;
    public static final int CURRENCY    = 6;
    public static final int COLLATOR    = 7;
    public static final int ENCODING    = 8;
    public static final int TZ          = 9;
    
    public static final int EXTENSIONS  = 10;
    
    
    public IContextTableModel(iContext ic, Locale locale, boolean showAdvanced) {
        this.locale = locale;
        m_Res = wmResourceBundleLoader.getBundle("com.wm.g11n.resources.iContextPanelRes", this.locale);
        this.ic = ic;
        this.m_showAdvanced = showAdvanced;
    }
    
    public int getColumnCount() {
        return 2;
    }
    
    public int getRowCount() {
        // 5 covers rows 0 to 4 (LANGUAGE to VARIANT); 11 covers rows 0 to 10, through EXTENSIONS.
        return (m_showAdvanced) ? 11 : 5;
    }
    
    /**
     * Column 0 is never editable. With a language set, every value cell is editable; without one,
     * only row 0 is, so the other settings can be edited only after the language exists.
     */
    public boolean isCellEditable(int row, int col) {
        if (ic.isLanguageSet()) {
            return col != 0;
        }
        else {
            if (col == 0) return false;
            return (row == 0);
        }
    }
    
    public Object getValueAt(int row, int col) {
        Object value = null;
        Iterator it = null;
        
        // For each row, column 0 gets its label and column 1 gets either the value from iContext
        // or a placeholder from the bundle.
        switch (row) {
        /* LANGUAGE */
        case LANGUAGE:
            value =  (col == 0) ? m_Res.getString("Language")
                : ic.getLanguage();
            break;
            
            /* EXTLANG */
        case EXTLANG:
            if (col == 0) {
                value = m_Res.getString("Extlang");
            }
            else {
                // A null iterator means no sub-languages and gives the placeholder. A non-null
                // iterator is joined with "-", so items "a" and "b" give "a-b", and an empty
                // iterator gives "".
                it = ic.getSubLangs();
                if (it == null) {
                    value = m_Res.getString("none_extlang");
                }
                else {
                    StringBuffer sb = new StringBuffer();
                    while (it.hasNext()) {
                        sb.append(it.next());
                        if (it.hasNext()) {
                            sb.append("-");
                        }
                    }
                    value = sb.toString();
                }
            }
            break;
            
            /* SCRIPT */
        case SCRIPT:
            if (col == 0) {
                value = m_Res.getString("Script");
            }
            else {
                if (ic.isScriptSet()) {
                    value = ic.getScript();
                }
                else {
                    value = m_Res.getString("none_script");
                }
            }
            break;
            /* REGION */
        case REGION:
            if (col == 0) {
                value = m_Res.getString("Region");
            }
            else {
                if (ic.isRegionSet()) {
                    value = ic.getRegion();
                }
                else {
                    value = m_Res.getString("none_region");
                }
            }
            break;
            /* VARIANT */
        case VARIANT:
            if (col == 0) {
                value = m_Res.getString("Variant");
            }
            else {
                // hasVariants chooses between the joined list and the placeholder; if it is true
                // but getVariants returns null, the cell is empty. Items are joined with the
                // bundle's list_separator_str rather than a fixed character.
                if (ic.hasVariants()) {
                    it = ic.getVariants();
                    if (it == null) {
                        value = "";
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        while (it.hasNext()) {
                            sb.append(it.next());
                            if (it.hasNext()) {
                                sb.append(m_Res.getString("list_separator_str"));
                            }
                        }
                        value = sb.toString();
                    }
                }
                else {
                    value = m_Res.getString("none_variant");
                }
            }
            break;
            /* CALENDAR */
        case CALENDAR:
            if (col == 0) {
                value = m_Res.getString("Calendar");
            }
            else {
                if (ic.isCalendarIDSet()) {
                    value = ic.getCalendarID();
                }
                else {
                    value = m_Res.getString("none_calendar");
                }
            }
            break;
            /* CURRENCY */
        case CURRENCY:
            if (col == 0) {
                value = m_Res.getString("Currency");
            }
            else {
                if (ic.isCurrencySet()) {
                    value = ic.getCurrency();
                }
                else {
                    value = m_Res.getString("none_currency");
                }
            }
            break;
            /* COLLATOR */
        case COLLATOR:
            if (col == 0) {
                value = m_Res.getString("Collation");
            }
            else {
                if (ic.isCollatorIDSet()) {
                    // Shown through toStringNoLocale of the collator instance, not through a
                    // stored id string.
                    value = ic.getCollatorInstance().toStringNoLocale();
                }
                else {
                    value = m_Res.getString("collation_type_none_selected");
                }
            }
            break;
            /* ENCODING */
        case ENCODING:
            if (col == 0) {
                value = m_Res.getString("Encoding");
            }
            else {
                if (ic.isEncodingSet()) {
                    value = ic.getEncoding();
                }
                else {
                    value = m_Res.getString("none_encoding");
                }
            }
            break;
            /* TIMEZONE */
        case TZ:
            if (col == 0) {
                value = m_Res.getString("TimeZone");
            }
            else {
                if (ic.isTimeZoneSet()) {
                    value = ic.getTimeZoneID();
                }
                else {
                    value = m_Res.getString("none_timezone");
                }
            }
            break;
            /* EXTENSIONS */
        case EXTENSIONS:
            if (col == 0) {
                value = m_Res.getString("Extensions");
            }
            else {
                // Same pattern as the variant row: hasExtensions chooses, a null iterator gives
                // "", and items are joined with list_separator_str.
                if (ic.hasExtensions()) {
                    it = ic.getExtensions();
                    if (it == null) {
                        value = "";
                    }
                    else {
                        StringBuffer sb = new StringBuffer();
                        while (it.hasNext()) {
                            sb.append(it.next());
                            if (it.hasNext()) {
                                sb.append(m_Res.getString("list_separator_str"));
                            }
                        }
                        value = sb.toString();
                    }
                }
                else {
                    value = m_Res.getString("none_extensions");
                }
            }
            break;
            
        // Row numbers outside 0 to 10 get an empty string.
        default:
            value = "";
        } // end switch
        
        return value;
    }
}
