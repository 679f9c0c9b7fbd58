/*
 * Renders each cell of a two-column iContext table as a label whose colors come from the resource
 * bundle. Column 0 text is shown as given. In column 1, rows 0, 2, 3, 5 and 6 pass the raw code
 * and a localized display name (from the iso639, iso15924, UNM49/iso3166, CalendarFactory or
 * iso4217 lookups) through the bundle's "pattern" MessageFormat. Row 10 ignores the cell value and
 * builds its text directly from the shared iContext. Unset parts show the bundle's "none_..."
 * texts. The row numbers match the same-valued row constants of IContextTableModel.
 */
package com.zallador.g11n.ui.components;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.CalendarFactory;
import com.zallador.g11n.util.UNM49;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso15924;
import com.zallador.g11n.util.iso3166;
import com.zallador.g11n.util.iso4217;
import com.zallador.g11n.util.iso639;

import java.awt.Color;
import java.awt.Component;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
* a cell renderer (JLabel) for table component which represents a <code>iContext</code>.
*/
public class IContextCellRenderer extends DefaultTableCellRenderer implements TableCellRenderer{

	/**
	 * Built once from the bundle's "pattern" key; it is always given args[0] as the raw code and
	 * args[1] as the localized display name.
	 */
	private MessageFormat mf;
  private iContext context;
  private ResourceBundle m_Res;
	private Locale m_Locale;
  /**
  * creates a new instance of <code>IContextCellRenderer</code>.
  * @param ic the iContext to be shown in a table
  * @param res the resource bundle providing texts and colors
  * @param loc the locale to use for display
  */
  public IContextCellRenderer(iContext ic, ResourceBundle res, Locale loc){
    super();
    context=ic;
    m_Res = res;
    this.m_Locale=loc;
    // ResourceBundle.getString throws MissingResourceException when the key is absent, so
    // construction fails if the bundle has no "pattern" entry.
    this.mf=new MessageFormat(m_Res.getString("pattern"));
  }

  public Component getTableCellRendererComponent(JTable list, Object value,
                                   boolean isSelected, boolean cellHasFocus, int row, int col) {

    // colors for selected and unselected cells come from the resource bundle

  try {
      
	  	// A missing key or a non-Color value throws here; the catch below swallows it, and the
	  	// label keeps whatever colors it had before.
	  	if( isSelected ) {
    	  setBackground((Color)m_Res.getObject("color_selected_background"));
    	  setForeground((Color)m_Res.getObject("color_selected_foreground"));
    	}
    	else {
	    setBackground((Color)m_Res.getObject("color_background"));
	    setForeground((Color)m_Res.getObject("color_foreground"));
        }
  } catch (Exception e) {
      if (DEBUG.VALUE()) e.printStackTrace();
  }

    // A null cell value is rendered as an empty string rather than "null".
    String displayString=value==null ? null : value.toString();
    if (displayString==null) displayString="";

    // The same label instance is reused for every cell, so a state disabled by rows 1 or 2 must be
    // reset before each cell.
    setEnabled(true);
    if (col==0) {
      setText(displayString);
			return this;
    }

    Object[] args=new Object[2];
    args[0]=displayString;

    switch (row) {
      case 0 : {
        // An empty language code skips the formatter and shows the bundle's placeholder text
        // instead.
        if (args[0].equals("")) setText(m_Res.getString("none_language"));
				else {
					String name = iso639.getDisplayName((String)args[0],m_Locale);
					args[1]=name;
					setText(mf.format(args));
				}
				setEnabled(true);
				return this;
			}
      case 1 : {
        setText(displayString);
				// The extlang row is greyed out while no language is set.
				setEnabled(context.isLanguageSet());
				return this;
			}
      case 2 : {
				// This early return leaves the label enabled, because setEnabled below is reached
				// only when a script is set.
				if (!context.isScriptSet()) { 
					setText(m_Res.getString("none_script"));
					return this;
				}
        args[1] = iso15924.getScriptDisplayName((String)args[0],m_Locale);
        
				setText(mf.format(args));
				setEnabled(context.isLanguageSet());
				return this;
			}
      case 3 : {
				if (!context.isRegionSet()) { 
					setText(m_Res.getString("none_region"));
					return this;
				}
        //check if it's 3166 or UN M49 number
        if (UNM49.valid((String)args[0])) {
					args[1] = UNM49.getDisplayName((String)args[0],m_Locale);
        } else {
					args[1] = iso3166.getDisplayName((String)args[0],m_Locale);
        }
				
				setText(mf.format(args));
				return this;
			}
      case 4 : {
        setText(displayString);
				return this;
			}
      case 5 : {
				if (!context.isCalendarIDSet()) { 
					setText(m_Res.getString("none_calendar"));
					return this;
				}
        args[1]=CalendarFactory.getDisplayName((String)args[0],m_Locale);
				setText(mf.format(args));
				return this;
			}
      case 6 : {
				if (!context.isCurrencySet()) {
					setText(m_Res.getString("none_currency"));
					return this;
				}
        args[1]=iso4217.getDisplayName((String)args[0],m_Locale);
				setText(mf.format(args));
				return this;
			}
      case 10: {
	  	  // Example: extensions "a" with value "x" and "b" with value "b" give "a=x;b". A value is
	  	  // omitted when it is null, empty or equal to its own key.
	  	  StringBuffer sbuf = new StringBuffer();
		  Iterator extIter = context.getExtensions();
		  while(extIter.hasNext()) {
			  String extKey = (String)extIter.next();
			  sbuf.append(extKey);
			  String extVal = context.getExtension(extKey);
			  if(extVal != null && !extVal.equals(extKey) && extVal.length()>0){
				  sbuf.append("=");
				  sbuf.append(extVal);
			  }
			  if(extIter.hasNext()) sbuf.append(";");
		  }
		  setText(sbuf.toString());
		  return this;
	      }
      // Rows 7 to 9 and any unlisted row show the value text unformatted.
      default: setText(displayString);
    }
		return this;

  }
}
