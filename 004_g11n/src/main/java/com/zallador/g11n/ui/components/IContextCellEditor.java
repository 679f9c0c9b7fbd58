/*
 * Edits one field of an iContext per table row: getTableCellEditorComponent stores the row as the
 * field index and builds a new editing component for it on every call. Combo boxes are filled from
 * code lists, preselected with the context's current value, and on selection write straight into
 * the iContext and then call fireEditingStopped. Buttons open a modal JOptionPane and write back
 * only when the dialog's value is 0, the OK option. getCellEditorValue reads the field back from
 * the shared iContext through translateField's key, so the table sees whatever the listeners
 * stored. InternalGenericRenderer shows combo entries through the bundle's "pattern" message
 * format.
 */
package com.zallador.g11n.ui.components;

import com.zallador.g11n.ui.CollatorPanel;
import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.util.CalendarFactory;
import com.zallador.g11n.util.JTimeZoneChooser;
import com.zallador.g11n.util.UNM49;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso15924;
import com.zallador.g11n.util.iso3166;
import com.zallador.g11n.util.iso4217;
import com.zallador.g11n.util.iso639;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellEditor;

/**
 * IContextCellEditor is a table cell editor for the fields of an iContext.
 */
public class IContextCellEditor extends AbstractCellEditor 
implements TableCellEditor {

  /**
   * Shared with every listener created below; edits go into this object directly, not into a copy.
   */
  private iContext ic;
  /**
   * Row index of the cell being edited, set by getTableCellEditorComponent and read again by
   * getCellEditorValue.
   */
  private int field;
  private ResourceBundle m_Res;
  private Locale m_Locale;
  
  /**
   * These constants are table row indices, so rows must appear in this order for translateField
   * and getComponentForField to match them.
   */
  public static final int LANGUAGE = 0;
  public static final int EXTLANG = 1;
  public static final int SCRIPT = 2;
  public static final int REGION = 3;
  public static final int VARIANT = 4;
  public static final int CALENDAR = 5;
  public static final int CURRENCY = 6;
  public static final int COLLATOR = 7;
  public static final int ENCODING = 8;
  public static final int TZ = 9;
  public static final int EXTENSIONS = 10;
  
  /**
   * Constructs the IContext editor.
   *
   * @param context the iContext that is to be edited
   * @param res resource bundle
   * @param loc the locale
   */
  public IContextCellEditor(iContext context, 
      ResourceBundle res, Locale loc) {
    super();
    ic = context;
    m_Res = res;
    m_Locale = loc;
    
    DEBUG.println("IContextCellEditor constructed");
  
  }
  
  /**
   * Maps the selected row to a string in iContext.
   *
   * @param f the selected row
   * @return the identifier String
   */
  private String translateField(int f) {
    
    // Gives the key under which iContext.getField looks up each row's value; a row outside 0 to 10
    // falls through to an empty key.
    switch(f) {
      case LANGUAGE:
	return "lang";
      case EXTLANG:
	return "extlang";
      case SCRIPT:
	return "script";
       case REGION:
	return "region";
      case VARIANT:
	return "variant";
      case CALENDAR:
	return "calendar";
      case CURRENCY:
	return "currency";
      case COLLATOR:
	return "collator";
      case ENCODING:
	return "encoding";
      case TZ:
	return "tz";
      case EXTENSIONS:
	return "ext";
      default:
	break;
    }

    return "";
  }
  
  /**
   * Returns the value of the cell editor.
   *
   * @return the current selection
   */
  public Object getCellEditorValue() {
    // Listeners store their choice in ic before calling fireEditingStopped, so this read already
    // returns the new value; for example row 9 maps to "tz" and yields ic.getField("tz").
    return ic.getField(translateField(field));
  }
  
  /**
   * Returns the editing component according to the row which has been selected.
   *
   * @param f the selected row
   * @return the component to edit the selection
   */
  private Component getComponentForField(int f) {
    // Declared as JComponent so the empty border can be set once after the switch, whichever
    // component was built.
    JComponent result;
    
    switch(f) {
      case LANGUAGE:
	JComboBox combo = new JComboBox();
	// The blank first entry, index 0, stands for "no language".
	combo.addItem("");
	Iterator iter = iso639.getAvailableShortestFirst();
	while(iter.hasNext()) {
	  combo.addItem(iter.next());
	}
	
	// Preselection happens before the listener is attached, so setting the current value does not
	// write back to ic or stop editing.
	combo.setSelectedItem(ic.getLanguage());

	combo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
	    // The selected item is stored as is, so choosing the blank entry stores an empty string.
	    ic.setLanguage((String)box.getSelectedItem());
	    fireEditingStopped();
	  }
	});
	
	combo.setRenderer(new InternalGenericRenderer(LANGUAGE));

	result = combo;
	break;
      case EXTLANG:
	JButton button = new JButton();
	// This button is created disabled, so a user click does not open the sub-language dialog.
	button.setEnabled(false);
	button.setText(m_Res.getString("extendedLangButtonLabel"));
	button.setActionCommand("chooseExtension");
	button.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equals("chooseExtension")) {
	      // A null iterator is tolerated and gives the panel an empty list.
	      Iterator i = ic.getSubLangs();
	      Vector dm = new Vector();
	      
	      while(i != null && i.hasNext()) {
		dm.addElement(i.next());
	      }
              
	      IContextExtensionPanel collPanel = new IContextExtensionPanel(
		dm, m_Res, m_Locale, m_Res.getString("extlangIntro"), 2, 15);

	      JOptionPane dialog = new JOptionPane(collPanel, 
	        JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		
          // createDialog returns a modal dialog, so setVisible blocks until the user closes it and
          // getValue below reads the final choice.
          Dialog d = dialog.createDialog((Component)e.getSource(), "");
          d.setVisible(true);
	    
          // closing the dialog leaves no Integer value
          Object choice = dialog.getValue();
          d.dispose();
          // OK gives 0, Cancel gives 1, and closing the window is mapped to -1, so only OK reaches
          // the write-back.
          int val = choice instanceof Integer ? ((Integer)choice).intValue() : -1;
          if(val == 0) {
	    Vector v = collPanel.getExtensions();
	    // The whole sub-language list is cleared and rebuilt from the panel, so entries removed in
	    // the dialog disappear from ic.
	    ic.clearSubLangs();
	    for(int j = 0; j < v.size(); j++) {
	      ic.addSubLang((String)v.get(j));
	    }

            d.setVisible(false);
          }
	  
	  // Editing stops whether the dialog was confirmed or cancelled.
	  fireEditingStopped();
	  
            }
          }
        });
	
	result = button;
	break;
      case SCRIPT:
	JComboBox scriptcombo = new JComboBox();
	String[] scripts = iso15924.getAvailable();
	scriptcombo.addItem("");
	for(int x = 0; x < scripts.length; x++) {
	  // Each code is normalized before it is added, so the combo shows and stores the normalized
	  // form.
	  scriptcombo.addItem(iso15924.normalize(scripts[x]));
	}
	
	// Selecting by value only matches when the context's script equals a normalized entry;
	// otherwise the selection is left as it was.
	scriptcombo.setSelectedItem(ic.getScript());
	
	scriptcombo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
	    // Index 0 is the blank entry and is stored as an empty string.
	    ic.setScript(box.getSelectedIndex() > 0 ? 
	      (String)box.getSelectedItem() : "");
	    fireEditingStopped();
	  }
	});
	
	scriptcombo.setRenderer(new InternalGenericRenderer(SCRIPT));
	
	result = scriptcombo;
	break;
      case REGION:
        JComboBox regionCombo = new JComboBox();
	// ISO 3166 codes come first, then UN M.49 codes, in one list; the renderer tells them apart
	// with UNM49.valid.
	iter = iso3166.getAvailable();
	regionCombo.addItem("");
	while(iter.hasNext()) {
	  String item = (String)iter.next();
	  regionCombo.addItem(item);
	}
	iter = UNM49.getValidRfcCodes();
	while(iter.hasNext()) {
	  String item = (String)iter.next();
	  regionCombo.addItem(item);
	}
	
	regionCombo.setSelectedItem(ic.getRegion());
	
	regionCombo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
	    ic.setRegion(box.getSelectedIndex() > 0 ?
		(String)box.getSelectedItem() : "");
	    fireEditingStopped();
	  }
	});
	
	regionCombo.setRenderer(new InternalGenericRenderer(REGION));
	
	result = regionCombo;
	break;
      case VARIANT:
	JButton varbutton = new JButton();
	varbutton.setText(m_Res.getString("openingdlg"));
	varbutton.setActionCommand("chooseExtension");
	varbutton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equals("chooseExtension")) {
	      // Same flow as the sub-language dialog, but for variants and with an enabled button.
	      Iterator<String> i = ic.getVariants();
	      Vector<String> dm = new Vector<String>();
	      
	      while(i != null && i.hasNext()) {
		dm.addElement(i.next());
	      }
              
	      IContextExtensionPanel collPanel = new IContextExtensionPanel(
		dm, m_Res, m_Locale, m_Res.getString("variantsIntro"), 5, 15);

	      JOptionPane dialog = new JOptionPane(collPanel, 
	        JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		
          Dialog d = 
              dialog.createDialog((Component) e.getSource(), "");
          d.setVisible(true);
	    
          // closing the dialog leaves no Integer value
          Object choice = dialog.getValue();
          // Non-Integer values from closing the window become -1 and skip the write-back.
          int val = choice instanceof Integer ? ((Integer) choice).intValue() : -1;
          d.dispose();
          if(val == 0) {
	    Vector v = collPanel.getExtensions();
	    // Variants are replaced as a whole by the panel's list.
	    ic.clearVariants();
	    for(int j = 0; j < v.size(); j++) {
	      ic.addVariant((String)v.get(j));
	    }

            d.setVisible(false);
          }
	  
	  fireEditingStopped();
	  
            }
          }
        });
	
	result = varbutton;
	break;
      case CALENDAR:
      	JComboBox caliCombo = new JComboBox();
	// The calendar list comes from CalendarFactory, after a blank "none" entry.
	Iterator caliter = CalendarFactory.getAvailable();
	caliCombo.addItem("");
	while(caliter.hasNext()) {
	  caliCombo.addItem((String)caliter.next());
	}
	
	caliCombo.setSelectedItem(ic.getCalendarID());
	
	caliCombo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
            // Both branches store an empty string for index 0, so the blank entry clears the
            // calendar.
            if(box.getSelectedIndex() > 0) {
	      ic.setCalendarID(box.getSelectedIndex() > 0 ?
		  (String)box.getSelectedItem() : "");
            } else
              ic.setCalendarID("");
	    fireEditingStopped();
	  }
	});
	
	caliCombo.setRenderer(new InternalGenericRenderer(CALENDAR));
	
	result = caliCombo;
	break;
      case CURRENCY:
	JComboBox currCombo = new JComboBox();
	currCombo.addItem("");
	String[] items = iso4217.getAvailable();
	for(int x = 0; x < items.length; x++) {
	  currCombo.addItem(items[x]);
	}
	
	currCombo.setSelectedItem(ic.getCurrency());
	
	currCombo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
	    // The item is stored as is, including the blank entry.
	    ic.setCurrency((String)box.getSelectedItem());
	    fireEditingStopped();
	  }
	});
	
	currCombo.setRenderer(new InternalGenericRenderer(CURRENCY));
	
	result = currCombo;

	break;
      case COLLATOR:
	JButton collbutton = new JButton();
	// The button's label shows the current collator ID.
	collbutton.setText(ic.getCollatorID());
	collbutton.setActionCommand("chooseCollator");
	collbutton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equals("chooseCollator")) {
              
	      CollatorPanel collPanel = 
	              new CollatorPanel(Locale.getDefault());

	      // The panel is preselected only when a collator is already set in the context.
	      if(ic.isCollatorSet())
		collPanel.setSelectedCollator(ic.getCollatorInstance().toString());
	      
	      JOptionPane dialog = new JOptionPane(collPanel, 
	        JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		
              Dialog d = 
                dialog.createDialog((Component)e.getSource(), "");
              d.setVisible(true);
	      // closing the dialog leaves no Integer value
	      Object choice = dialog.getValue();
	      int val = choice instanceof Integer ? ((Integer)choice).intValue() : -1;
	      d.dispose();
              if(val == 0) {
	        String colprops = collPanel.getSelectedCollator();

		// The panel's selected collator string is stored as the new collator ID.
		ic.setCollatorID(colprops);
		
		
                d.setVisible(false);
              }
	      
	      fireEditingStopped();
	    }
	  }
	});
	
	result = collbutton;
	break;
      case ENCODING:
	// The combo returned is already preselected, so adding the listener afterwards does not
	// trigger a write.
	JComboBox encCombo = getEncodingCombo();
	
	encCombo.addActionListener(new ActionListener() {
	  public void actionPerformed(ActionEvent e) {
	    JComboBox box = (JComboBox)e.getSource();
	    // The combo is editable, so any typed name reaches setEncoding; if it throws
	    // IllegalArgumentException, ic keeps its previous encoding and editing still stops.
	    try {
	      ic.setEncoding((String)box.getSelectedItem());
	    } catch(java.lang.IllegalArgumentException iae) {
	    
	    }
	    fireEditingStopped();
	  }
	});
	
	result = encCombo;
	break;
      case TZ:
	JButton aButton = new JButton(); 
	aButton.setActionCommand("chooseTZ");
	aButton.setBorderPainted(false);
	aButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equals("chooseTZ")) {
	      // With no zone set in the context, the chooser opens on the system default zone.
	      TimeZone zed = TimeZone.getDefault();
	      
	      if(ic.isTimeZoneSet())
		zed = ic.getTimeZone();
	      
	      JTimeZoneChooser jtzc = new JTimeZoneChooser
		(Locale.getDefault(), zed, false, false, true);
	      JOptionPane optionPane = 
		new JOptionPane(jtzc, JOptionPane.PLAIN_MESSAGE, 
		    JOptionPane.OK_CANCEL_OPTION);

	      Dialog d = optionPane.createDialog(null, "");
              d.setVisible(true);
              // Only a non-null value equal to 0, the OK option, updates the zone.
              Integer okay_or_cancel = (Integer) optionPane.getValue();
              d.dispose();
              if (okay_or_cancel != null && 
		  okay_or_cancel.equals(new Integer(0))) {
		TimeZone t = jtzc.getTimeZone();
		// A null selection from the chooser clears the zone in the context.
		if(t != null)
		  ic.setTimeZone(jtzc.getTimeZone().getID());
		else
		  ic.setTimeZone(null);
              }

	      fireEditingStopped();
            }
	  }
          });
	 

	result = aButton;
        break;
      case EXTENSIONS:
	JButton buttonExt = new JButton();
	buttonExt.setText(m_Res.getString("openingdlg"));
	buttonExt.setActionCommand("chooseExtension");
	buttonExt.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if(e.getActionCommand().equals("chooseExtension")) {
	      // Each extension is flattened into one string: the key alone when the value equals the
	      // key, else key followed by value, e.g. key "JAVA" with value "abc" becomes "JAVAabc".
	      Iterator i = ic.getExtensions();
	      Vector dm = new Vector();
	      
	      while(i != null && i.hasNext()) {
	        String key = (String)i.next();
	        String val = ic.getExtension(key);
		if(!val.equals(key)) dm.addElement(key + val);
		else dm.addElement(key);
	      }
              
	      IContextExtensionPanel collPanel = new IContextExtensionPanel(
		dm, m_Res, m_Locale, m_Res.getString("extensionsIntro"), 1, 0);

	      JOptionPane dialog = new JOptionPane(collPanel, 
	        JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		
          Dialog d = dialog.createDialog((Component) e.getSource(), "");
          d.setVisible(true);
	    
          // closing the dialog leaves no Integer value
          Object choice = dialog.getValue();
          int val = choice instanceof Integer ? ((Integer)choice).intValue() : -1;
          d.dispose();
          if(val == 0) {
	    Vector v = collPanel.getExtensions();
	    ic.clearExtensions();
	    for(int j = 0; j < v.size(); j++) {
	      String extend = (String)v.get(j);
	      // Reverses the flattening: "JAVAabc" becomes addExtension("JAVA", "abc"), while "xyz",
	      // and "JAVA" alone because its length is not over 4, become key-equals-value entries.
	      if(extend.startsWith("JAVA") && extend.length() > 4) {
	        ic.addExtension("JAVA", extend.substring(4));
	      } else ic.addExtension(extend, extend);
	    }

            d.setVisible(false);
          }
	  
	  fireEditingStopped();
	  
            }
          }
        });
	
	result = buttonExt;
	break;
	
      default:
	// Rows outside the known constants get a plain text field with no listener, so edits there
	// never reach ic.
	result = new JTextField();
	break;
    }

    // Removing the border keeps the editor flush with the table cell.
    result.setBorder(new EmptyBorder(0, 0, 0, 0));
    
    return result;
  }
  
  /**
   * Generates a proper combo box for en- or decoding.
   *
   * @return an editable JComboBox containing the available en-/decodings
   */
  private JComboBox getEncodingCombo() {
    // The encoding names come from the "available" string array of this resource bundle.
    ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.util.data.encodings");
    String[] available = (String[]) res.getObject("available");
    
    JComboBox jComboEncoding = new JComboBox();
    jComboEncoding.setEditable(true);
    // The blank entry at index 0 means no encoding matched yet.
    jComboEncoding.addItem("");
    jComboEncoding.setSelectedIndex(0);
    
    for (int j = 0; j < available.length; j++) {
      String enc = available[j];
      jComboEncoding.addItem(enc);
      // Matching ignores case; j + 1 skips the blank entry, so a match at j = 2 selects index 3.
      if (enc.equalsIgnoreCase(ic.getEncoding())) {
	jComboEncoding.setSelectedIndex(j + 1);
      }
    }
    // An encoding that is set but not in the list is appended and selected, so the current value
    // is always shown.
    if ((jComboEncoding.getSelectedIndex() == 0) && (ic.isEncodingSet())) {
      jComboEncoding.addItem(ic.getEncoding());
      jComboEncoding.setSelectedIndex(jComboEncoding.getItemCount() - 1);
    }
    return jComboEncoding;
  }
  
  /**
   * Returns the component to be used for editing cell contents.
   *
   * @param table the table holding the cells
   * @param value the table value to be edited
   * @param isSelected if the cell is selected
   * @param row the cell's row
   * @param col the cell's column
   */
  public Component getTableCellEditorComponent(JTable table,
                               Object value,
                               boolean isSelected,
                               int row,
                               int col) {
    // The row alone selects the editor; the column and value arguments are not used.
    this.field = row;
    return getComponentForField(field);
  }
  
  private class InternalGenericRenderer extends BasicComboBoxRenderer {
    
    private int rendererType;
    private MessageFormat mf;
    
    /**
     * Constructs an instance of InternalGenericRenderer for the CellEditor.
     *
     * @param type the rendering type
     */
    public InternalGenericRenderer(int type) {
      rendererType = type;
      // Each entry is formatted with {0} the code and {1} its display name, as the bundle's
      // pattern defines.
      mf = new MessageFormat(m_Res.getString("pattern"));
    }
    
    /**
     * Determines the content to be shown in an JComboBox for the renderer type.
     *
     * @param list a list with the options in the combo box
     * @param value the item in the combo box
     * @param index the object's index
     * @param isSelected if the item is selected
     * @param cellHasFocus if the item has focus
     * @return the modified InternalGenericRenderer
     */
    public Component getListCellRendererComponent(
	JList list,
	Object value,
	int index,
	boolean isSelected,
	boolean cellHasFocus) {
    
    String displayString;
    
    try {
      // The colours come from the bundle; if one is missing or not a Color, the exception is
      // caught and the renderer's existing colours stay, with a stack trace only in debug mode.
      if (isSelected) {
	setBackground((Color)m_Res.
	    getObject("color_selected_background"));
	setForeground((Color)m_Res.
	    getObject("color_selected_foreground"));
      }
      else {
	setBackground((Color)m_Res.
	    getObject("color_background"));
	setForeground((Color)m_Res.
	    getObject("color_foreground"));
	}
    } catch( Exception e) {
      if(DEBUG.VALUE()) e.printStackTrace();
    }
    
    displayString = value.toString();

    Object []args = new Object[2];
    args[0] = displayString;
    
    switch(rendererType) {
      case LANGUAGE:
        String inLanguage;
        String name;
	// The blank entry shows the bundle's "none" text; other codes show their name in the UI
	// locale, followed by " / " and the name in the language itself when the two differ.
	if(args[0].equals("")) {
	  setText(m_Res.getString("none_language"));
	} else {
	  inLanguage = iso639.getDisplayName((String)args[0], 
	    new Locale((String)args[0],""));
	  name = iso639.getDisplayName((String)args[0], 
	    m_Locale);
	  args[1] = name + (name.equals(inLanguage) ? "" : (" / "+inLanguage));
	  setText(mf.format(args));
	}
	
	return this;
      case SCRIPT:
	if(((String)args[0]) == "") {
	  setText(m_Res.getString("none_script"));
	  
	  return this;
	}
	
	args[1] = iso15924.getScriptDisplayName((String)args[0], 
	  m_Locale);
        setText(mf.format(args));
	
	return this;
      case REGION:
	if(((String)args[0]) == "") {
	  setText(m_Res.getString("none_region"));
	  
	  return this;
	}
	// UN M.49 codes are named through UNM49, and all other codes through the ISO 3166 table.
	if(UNM49.valid((String)args[0]))
	  args[1] = UNM49.getDisplayName((String)args[0], 
	    m_Locale);
	else
	  args[1] = iso3166.getDisplayName((String)args[0], 
	    m_Locale);
	    
	    setText(mf.format(args));
        
	return this;
      case CALENDAR:
	if(((String)args[0]) == "") {
	  setText(m_Res.getString("none_calendar"));
	  
	  return this;
	}
	
	args[1] = CalendarFactory.getDisplayName((String)args[0], 
	  m_Locale);
        setText(mf.format(args));
	
	return this;
      case CURRENCY:
	if(((String)args[0]) == "") {
	  setText(m_Res.getString("none_currency"));
	  
	  return this;
	}
	
	args[1] = iso4217.getDisplayName((String)args[0], 
	  m_Locale);
        setText(mf.format(args));

	return this;
      default:
        // Other renderer types show the value's string form without formatting.
        setText(displayString);
    
	return this;
      }
    }
  
  }
  
}
