/*
 * Presents an iContext as label/value rows for a two-column table. Column 0 holds localized labels
 * from the iContextPanelRes bundle, loaded for the display locale. Column 1 holds the iContext
 * values, or the bundle's "none_..." texts when a part is unset. The advanced flag decides whether
 * rows 0 to 4 or rows 0 to 10 are shown. Editability depends on whether the iContext has a
 * language. Values are read from the iContext on every getValueAt call, so the table shows changes
 * made to it elsewhere after a repaint.
 */
package com.zallador.g11n.ui.components;

import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

/**
* a table model for using iContext objects.
*
*/
public class IContextTableModel extends AbstractTableModel {
  private iContext ic;
  private ResourceBundle m_Res;
  private Locale locale;
  /**
   * When false, only rows LANGUAGE through VARIANT are exposed.
   */
  private boolean m_showAdvanced;
  /** the language row */
  public static final int LANGUAGE=0;
  /** the extension lang row */
	public static final int EXTLANG=1;
  /** the script row */
	public static final int SCRIPT=2;
  /** the region row */
	public static final int REGION=3;
  /** the variant row */
	public static final int VARIANT=4;
  /** the calendar row */
	public static final int CALENDAR=5;
  /** the currency row */
	public static final int CURRENCY=6;
  /** the collator row */
	public static final int COLLATOR=7;
  /** the encoding row */
  public static final int ENCODING=8;
  /**  the timezone row */
  public static final int TZ=9;
  /**
   * The highest row index; it is reachable only in advanced mode.
   */
  public static final int EXTENSIONS = 10;

  /**
  * creates a new <code>IContextTableModel</code> showing the given iContext
  */
  public IContextTableModel(iContext start, Locale displayLocale, boolean showAdvanced) {
    super();
    locale=displayLocale;
    // Loaded once, so labels keep the display locale given at construction.
    m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.iContextPanelRes", locale);
    ic=start;
	m_showAdvanced = showAdvanced;
  }

  /**
  * gets the number of columns in this model, i.e. 2: column 0: contains row labels. column 1: contains values.
  */
  public int getColumnCount() {
    // columns: 
    // * labels of rows
    // * values of rows
    return 2;
  }

  public int getRowCount() {
    // rows LANGUAGE..VARIANT, plus up to EXTENSIONS in advanced mode
    return m_showAdvanced ? 11 : 5;
  }

  /**
   * Example: with no language set, only cell (0,1) is editable; once a language is set, every
   * column 1 cell is editable.
   */
  public boolean isCellEditable(int row, int col){
    //column 0 holds the labels and is never editable
    if (ic.isLanguageSet()) { //if language is set
      return col!=0;
    } else {
      if (col==0) return false;
      else return row==0; //other rows can only be set if language is set
    }
  }
	
  public Object getValueAt(int row, int col) {
    switch (row) {
      case LANGUAGE : 
          if (col==0) return m_Res.getString("Language");
          else return ic.getLanguage();
      case EXTLANG : {
          if (col==0) return m_Res.getString("Extlang");
          else {
            // A null iterator means no extlang. Subtags are joined with "-", so two subtags "x"
            // and "y" give "x-y", and an empty iterator gives "".
            Iterator iter=ic.getSubLangs();
            if (iter == null) return m_Res.getString("none_extlang");
            else {
              StringBuffer sb=new StringBuffer();
              while (iter.hasNext()) {
                sb.append(iter.next());
                if (iter.hasNext()) sb.append("-");
              }
              return sb.toString();
            }
          }
      }
      case SCRIPT : 
          if (col==0) return m_Res.getString("Script");
          else {
            if (!ic.isScriptSet()) return m_Res.getString("none_script");
            else
              return ic.getScript();
          }
      case REGION :
          if (col==0) return m_Res.getString("Region");
          else {
            if (!ic.isRegionSet()) return m_Res.getString("none_region");
            else return ic.getRegion();
          }
      case VARIANT : {
        if (col==0) return m_Res.getString("Variant"); 
        else {
          if (!ic.hasVariants()) return m_Res.getString("none_variant");
          else {
            // Variants are joined with the bundle's "list_separator_str", unlike extlang, which
            // uses a fixed "-".
            Iterator iter=ic.getVariants();
            if (iter==null) return ""; //>= 1 set (should not happen)
            else {
              StringBuffer sb=new StringBuffer();
              while (iter.hasNext()) {
                sb.append(iter.next());
                if (iter.hasNext()) sb.append(m_Res.getString("list_separator_str"));
              }
              return sb.toString();
            }
          }
        }
      }
      case CALENDAR :
          if (col==0) return m_Res.getString("Calendar");
          else {
            if (!ic.isCalendarIDSet()) return m_Res.getString("none_calendar");
            else
              return ic.getCalendarID();
          }
      case CURRENCY :
          if (col==0) return m_Res.getString("Currency");
          else {
            if (!ic.isCurrencySet()) return m_Res.getString("none_currency");
            else
              return ic.getCurrency();
          }
      case COLLATOR : {
          if (col==0) return m_Res.getString("Collation");
          else {
            if (!ic.isCollatorIDSet())
	            return m_Res.getString("collation_type_none_selected");
            // The collator's text comes from its toStringNoLocale form, not from a bundle string.
            return ic.getCollatorInstance().toStringNoLocale();
          }
      }
      case ENCODING:
          if (col==0) return m_Res.getString("Encoding");
          else {
            if (!ic.isEncodingSet()) return m_Res.getString("none_encoding");
            else return ic.getEncoding();
          }
      case TZ:
          if (col==0) return m_Res.getString("TimeZone");
          else {
            if (ic.isTimeZoneSet()) return ic.getTimeZoneID();
            else return m_Res.getString("none_timezone");
          }
      case EXTENSIONS:{
	          if (col==0) return m_Res.getString("Extensions");
			  else {
				if(!ic.hasExtensions()) return m_Res.getString("none_extensions");
				else{
				  // Only extension keys are listed here. The cell renderer ignores this text for
				  // row 10 and rebuilds it from the iContext, including the values.
				  Iterator iter = ic.getExtensions();
				  if(iter == null) return "";
				  else{
				    StringBuffer sb = new StringBuffer();
					while(iter.hasNext()) {
					  sb.append(iter.next());
					  if(iter.hasNext()) sb.append(m_Res.getString("list_separator_str"));
					}
					return sb.toString();
				  }
				}
			  }
                        }
      // Any row outside 0 to 10 yields an empty string.
      default: return "";
    }
  }
}
