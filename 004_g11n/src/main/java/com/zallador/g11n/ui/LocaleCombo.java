/*
 * Shows a drop-down of locale identifiers, where each entry is an iContext whose shown name is
 * built from language, region, script and variant names. The constructor sets up the collator,
 * resource bundle and name pattern first, and then fills the list, because getDisplayName depends
 * on all three. The entries are kept in a fixed order: the optional abstract entries, then the
 * locales sorted by collation key, then an optional custom locale, then an optional editor entry
 * that is a String. User choices pass from the item listener to processNewSelection and then to
 * setSelectedIContext. That path shares m_CurrentSelection, m_CurrentCustomLocale and
 * m_PreviousIndex, and typed keys jump to entries by their RFC 3066 prefix.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.util.JavaLocale;
import com.zallador.g11n.util.UNM49;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso15924;
import com.zallador.g11n.util.iso3166;
import com.zallador.g11n.util.iso639;
import com.zallador.g11n.util.rfc3066bis;
import com.zallador.g11n.util.wmCultureInfo;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

/* ************************************************************************* *
 *
 * This class is a GUI control which assists with entry of a Java Locale or a CultureInfo
 * through a simple drop-down list.  It can be seeded with locales available via either
 * JavaLocale.getAvailableIDs or wmCultureInfo.getAvailable.
 */

public class LocaleCombo extends JComboBox implements JComboBox.KeySelectionManager {


  // ************************************************************************* *
  // ************************************************************************* *
  // ************************************************************************* *
  public final static int SERVER_LOCALE = 1,
                          USER_LOCALE = 2,
                          CUSTOM_LOCALE = 3;


  /**
   * Values for m_Type, which picks the list source in fillComboBox. Only JAVA_LOCALES and
   * CULTUREINFO_LOCALES fetch IDs, so any other value lists just the abstract and editor entries.
   */
  public final static int JAVA_LOCALES = 1,
                          CULTUREINFO_LOCALES = 2,
                          RFC_3066 = 3;



  /**
   * Property name given to firePropertyChange in processNewSelection; listeners must register
   * under this exact name.
   */
  public static final String PROPERTY_CHANGE_ID = "selectedIContext";

  /**
   * m_bLocalizedName names each locale in its own language instead of m_Locale; m_bShowAbstract
   * adds the three abstract entries at the top; m_bShowEditable adds the trailing editor entry.
   */
  private boolean m_bLocalizedName,
                  m_bShowAbstract,
                  m_bShowEditable;




  // ************************************************************************* *
  // * Data
  // ************************************************************************* *
  private Locale m_Locale;
  /**
   * One of the source constants above; it also decides how setSelectedIContext normalizes its
   * input and which code the renderer shows.
   */
  private int m_Type;
  /**
   * Last selection made by the user or restored after the editor is cancelled.
   */
  private iContext m_CurrentSelection;

  /**
   * Kept so that index lookups and element reads skip the JComboBox wrappers; it is the combo's
   * only model.
   */
  private DefaultComboBoxModel m_CBModel;
  /**
   * Shared by every instance: a 1-pixel top and bottom and 5-pixel side padding for rendered
   * cells.
   */
  protected static Border noFocusBorder = new EmptyBorder(1, 5, 1, 5);

  /**
   * Built from the bundle's "pattern" key and used with two arguments: the language name and the
   * rest of the name.
   */
  private MessageFormat m_Mf;
  /**
   * Creates the sort keys for display names in fillComboBox.
   */
  private Collator m_Collator;
  private ResourceBundle m_Res;
  private char lastCharPress = 0;

  private LocaleComboCellRenderer m_renderer;


  /**
   * Stays null until a custom locale is inserted. While it is set, it sits at index getItemCount()
   * - 2, just before the editor entry.
   */
  private iContext m_CurrentCustomLocale = null;
  /**
   * Set on DESELECTED, so it holds the index of the entry the user left, for the property change
   * event.
   */
  private int m_PreviousIndex = -1;

  // ************************************************************************* *
  // * Construction
  // ************************************************************************* *
  /*
   * Creates a Locale selection control for locales installed in Java, seeded with the default Locale
   */
  public LocaleCombo() {
    // With no arguments, the given selection and the display locale both come from the JVM default
    // locale.
    this(new iContext(Locale.getDefault()));
  }
  public LocaleCombo(String p_selectedLocale) {
    this(p_selectedLocale,
         Locale.getDefault());
  }
  public LocaleCombo(iContext p_selectedLocale) {
    this(p_selectedLocale,
         Locale.getDefault());
  }
  public LocaleCombo(String p_selectedLocale, Locale p_Locale) {
    this(p_selectedLocale,
         p_Locale,
         LocaleCombo.SERVER_LOCALE);
  }
  public LocaleCombo(iContext p_selectedLocale, Locale p_Locale) {
    this(p_selectedLocale,
         p_Locale,
         LocaleCombo.SERVER_LOCALE);
  }
  public LocaleCombo(String p_selectedLocale, Locale p_Locale, int p_type) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         true);
  }
  public LocaleCombo(iContext p_selectedLocale, Locale p_Locale, int p_type) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         true);
  }
  public LocaleCombo(String p_selectedLocale, Locale p_Locale, int p_type, boolean p_localized) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         p_localized,
         false);
  }
  public LocaleCombo(iContext p_selectedLocale, Locale p_Locale, int p_type, boolean p_localized) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         p_localized,
         false);
  }
  public LocaleCombo(String p_selectedLocale, Locale p_Locale, int p_type, boolean p_localized, boolean p_showabstract) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         p_localized,
         p_showabstract,
         false);
  }
  public LocaleCombo(iContext p_selectedLocale, Locale p_Locale, int p_type, boolean p_localized, boolean p_showabstract) {
    this(p_selectedLocale,
         p_Locale,
         p_type,
         p_localized,
         p_showabstract,
         false);
  }

  /**
   * The string is parsed into an iContext, and the call then goes to the main constructor.
   */
  public LocaleCombo(String p_rfc3066selected,
                     Locale p_Locale,
                     int p_type,
                     boolean p_localized,
                     boolean p_showabstract,
                     boolean p_showeditable) {
                       
     this(new iContext(p_rfc3066selected),
          p_Locale,
          p_type,
          p_localized,
          p_showabstract,
          p_showeditable);
                       
   }



  /**
   * Main constructor; each overload above passes its defaults down a chain that ends here.
   */
  public LocaleCombo(iContext p_Selected,
                     Locale p_Locale,
                     int p_type,
                     boolean p_localized,
                     boolean p_showabstract,
                     boolean p_showeditable) {
    m_Type = p_type;
    m_bShowEditable = p_showeditable;
    m_bLocalizedName = p_localized;
    m_Locale = p_Locale;

    // A null selection becomes an iContext built from an empty string, so later equals and
    // isAbstract calls have an object to work on.
    if (p_Selected == null) {
      m_CurrentSelection = new iContext("");
    } else {
      m_CurrentSelection = (iContext) p_Selected.clone();
    }

    m_bShowAbstract = p_showabstract;
    // Full decomposition and tertiary strength make accented and case variants of a name sort as
    // distinct but next to their base form.
    m_Collator = Collator.getInstance(p_Locale);
    m_Collator.setDecomposition(m_Collator.FULL_DECOMPOSITION);
    m_Collator.setStrength(m_Collator.TERTIARY);

    // Every user-visible label (pattern, custom, server, neutral, root, invariant, editor title
    // and icon) comes from this bundle in p_Locale.
    m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.LocaleComboRes", p_Locale);

    String pattern = m_Res.getString("pattern");
    m_Mf = new MessageFormat(pattern);

    m_CBModel = new DefaultComboBoxModel();
    setModel(m_CBModel);

    // Filling must come before selection, because setSelectedIContext searches the model for a
    // matching entry.
    fillComboBox();
    setSelectedIContext(m_CurrentSelection);

    setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

    setEditable(false);

    // The renderer is an inner class that reads m_Res and m_Locale, so it can only be created
    // after those fields are set.
    m_renderer = new LocaleComboCellRenderer();
    setRenderer(m_renderer);
    setKeySelectionManager(this);


  }




  // ************************************************************************* *
  // * Helpers
  // ************************************************************************* *


  private void fillComboBox() {

    //
    // Setup
    //
    if (m_bShowAbstract) {



      // The three abstract entries always take indices 0 to 2 when m_bShowAbstract is true.
      addItem(new iContext("$default"));
      addItem(new iContext("$user"));

      addItem(iContext.getNeutral());
    }

    //
    // Fill
    //

    String[] loc = null;
    // loc stays null for any other type, and the guards below then add no locale entries.
    switch (m_Type) {
      case JAVA_LOCALES:
        loc = JavaLocale.getAvailableIDs();
        break;
      case CULTUREINFO_LOCALES:
        loc = wmCultureInfo.getAvailable();
        break;
    }

    // Sized for every ID, but skipped IDs leave unused null slots at the end, so only the first
    // count slots are valid.
    tmpStorage[] tmpContent = new tmpStorage[loc != null ? loc.length : 0];
    int count = 0;
    for (int i = 0; loc != null && i < loc.length; i++) {
      String s = loc[i];

      if (m_Type == JAVA_LOCALES) {
        // Java locale IDs with the "sh" language prefix are left out of the list.
        if (s.startsWith("sh_")) {
          continue;
        }
      }

      iContext ic = new iContext(s);
      // Each key is taken from the shown name, so the list sorts the way the user reads it rather
      // than by code.
      tmpContent[count++] = new tmpStorage(ic, m_Collator.getCollationKey(getDisplayName(ic)));
    }



    if (loc != null) {
      // Sorting only the range 0 to count keeps the trailing nulls out of compareTo, which would
      // fail on a null cast.
      Arrays.sort(tmpContent, 0, count);
      for (int i = 0; i < count; i++) {
        // When abstract entries are shown, a neutral ID from the source is dropped because the
        // neutral entry is already at the top.
        if (!tmpContent[i].m_ic.isNeutral() || !m_bShowAbstract) {
          addItem(tmpContent[i].m_ic);
        }
      }
    }


    // Added after filling, so adding the entries above does not trigger selection handling.
    addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
          DEBUG.println("item state change: " + evt.getItem());
          processNewSelection(evt.getItem());
        } else if (evt.getStateChange() == ItemEvent.DESELECTED) {
          // For a change from index 4 to index 7, DESELECTED arrives first and stores 4, which
          // processNewSelection then reports as the old index.
          m_PreviousIndex = m_CBModel.getIndexOf(evt.getItem());
        }
      }
    });


    // The editor entry is a plain String and is always the last item, which is why later code
    // tests instanceof iContext and uses getItemCount() - 1.
    if (m_bShowEditable) {
      insertItemAt(m_Res.getString("opencstdlg"), getItemCount());
    }
  }

  
  public void processKeyEvent(KeyEvent e) {
    // Keep the down arrow from moving onto nothing past the editor entry while the popup is closed
    if (e.getKeyCode() == KeyEvent.VK_DOWN) {
      // Without the editor entry, normal key handling is always used.
      if (m_bShowEditable) {
        if (getSelectedIndex() >= getItemCount() - 1) {
          if (!isPopupVisible()) {
            return;
          }
        }
      }
    }
    super.processKeyEvent(e);

  }


  /**
   * Manipulate the combo box to get a required selection.
   * If it is editable and the iContext is not listed, add it
   * just before the editor entry and select that.
   */
  public void setSelectedIContext(iContext anObject) {

    //
    // Walk through non-editable options
    //


    iContext myIC = anObject;
    // The input is converted to the form the list was built from (a Java Locale or a CultureInfo
    // name), so that equals can match an entry made from the same source ID.
    if (!m_bShowEditable && !myIC.isAbstract()) {
      switch(m_Type) {
        case JAVA_LOCALES: {



          Locale loc = myIC.getJavaLocale(true);
          myIC = new iContext(loc);
          break;
        }
        case CULTUREINFO_LOCALES: {
          String culinfo = myIC.getCultureInfo();
          myIC = new iContext(culinfo);
          break;
        }
      }
    }


    // When editable, the last entry is left out because it is a String and the iContext cast would
    // fail.
    for (int i = 0; i < m_CBModel.getSize() - (m_bShowEditable ? 1 : 0); i++) {
      if (((iContext)m_CBModel.getElementAt(i)).equals(myIC)) {

        

        setSelectedIndex(i);
        // The tooltip follows the entry: the root name, the custom label with its RFC 3066 bis
        // tag, or the display name.
        if (myIC.isRoot()) {
          setToolTipText(getDisplayName(myIC));
        } else if (myIC.equals(m_CurrentCustomLocale)) {
          Object[] args = {rfc3066bis.getRfc3066bis(myIC, false)};
          setToolTipText(MessageFormat.format(m_Res.getString("custom"), args));
        } else {
          setToolTipText(getDisplayName(myIC));
        }

        return;
      }
    }

    // If no entry matched and the list is not editable, the selection is left unchanged.
    if (m_bShowEditable) {
      if (m_CurrentCustomLocale != null) {
        // With 12 items, where the custom locale is at 10 and the editor at 11, this removes 10,
        // so only one custom locale is ever listed.
        removeItemAt(getItemCount() - 2);
      }
      DEBUG.println("Custom Locale created: " + myIC.toString());
      m_CurrentCustomLocale = myIC;
      m_CurrentSelection = myIC;
      // The new custom locale is inserted just before the editor entry and selected at
      // getItemCount() - 2.
      insertItemAt(m_CurrentCustomLocale, getItemCount() - 1);
      setSelectedIndex(getItemCount() - 2);
    }
    return;
  }














  public void setSelectedLocale(Locale aLocale) {
    setSelectedIContext(new iContext(aLocale));
  }

  public void setSelectedText(String aString) {

    iContext tmp = iContext.getNeutral();

    tmp = new iContext(aString);
    setSelectedIContext(tmp);
  }


  private String noNull(String p_String) {
    if (p_String == null) {
      return "";
    }
    return p_String;
  }



  /**
   * The checks run in order, and the first match returns: abstract labels (only when
   * m_bShowAbstract is set), then root, then the custom label, then a name built from the parts.
   */
  private String getDisplayName(iContext p_ic) {

    if (p_ic == null) {
      if (m_bShowAbstract) {
        p_ic = iContext.getNeutral();
      } else {
        p_ic = new iContext("");
      }
    }

    // These checks come before the root test, so abstract entries keep their own labels.
    if (m_bShowAbstract && p_ic.isServerDefault()) {
      return m_Res.getString("server");
    }

    if (m_bShowAbstract && p_ic.isUserDefault()) {
      return m_Res.getString("userspecified");
    }

    if (m_bShowAbstract && p_ic.isNeutral()) {
      return m_Res.getString("neutral");
    }

    // The root entry shows "invariant" in CultureInfo mode and "root" otherwise.
    if (p_ic.isRoot()) {
      if (m_Type == this.CULTUREINFO_LOCALES) {
        return m_Res.getString("invariant");
      }
      return m_Res.getString("root");
    }


    // The custom locale shows its RFC 3066 bis tag inside the "custom" pattern instead of a built
    // name.
    if (m_bShowEditable && m_CurrentCustomLocale != null) {
      if (p_ic.equals(m_CurrentCustomLocale)) {
        Object[] foo = {rfc3066bis.getRfc3066bis(p_ic, false)};

        return MessageFormat.format(m_Res.getString("custom"), foo);
      }
    }




    Locale loc;
    // For example, with localized names on, language "de" and region "AT" are named in a de-AT
    // Locale rather than in m_Locale.
    if (m_bLocalizedName) {
      loc = new Locale(noNull(p_ic.getLanguage()), noNull(p_ic.getRegion()));
    } else {
      loc = m_Locale;
    }
    String lang = iso639.getDisplayName(noNull(p_ic.getLanguage()), loc);
    String reg;

    // Region codes that UNM49 accepts are named by UNM49; all others are looked up in ISO 3166.
    if (UNM49.valid(p_ic.getRegion())) {
      reg = UNM49.getDisplayName(p_ic.getRegion(), loc);
    } else {
      reg = iso3166.getDisplayName(noNull(p_ic.getRegion()), loc);
    }
    String script = iso15924.getScriptDisplayName(noNull(p_ic.getScript()), loc);

    StringBuffer variant = new StringBuffer();

    String varkey;
    // Only the JAVA extension, which adds its value, and a euro currency, which adds "-EURO",
    // change the name.
    if (p_ic.hasExtensions()) {
      for (Iterator i = p_ic.getExtensions(); i.hasNext(); ) {
        varkey = (String) i.next();
        if (varkey.equals("JAVA")) {
          variant.append("-" + p_ic.getExtension("JAVA"));
        }
        if (varkey.equals("currency") && p_ic.isCurrencyEuro()) {
          variant.append("-EURO");
        }
      }
    }

    // part2 joins the region name, "-" plus the script name, and the variant text, in that order.
    // For region "US" with no script or variant, it is just the region name.
    StringBuffer part2 = new StringBuffer();
    if (reg.length() > 0) {
      part2.append(reg);
    }
    if (script.length() > 0) {
      part2.append("-" + script);
    }
    if (variant.length() > 0) {
      part2.append(variant.toString());
    }

    // If there is no region, script or variant, the language name is returned on its own, without
    // the pattern.
    if (part2 == null || part2.length() == 0) {
      return noNull(lang);
    }
    
    // The pattern fills argument 0 with the language name and argument 1 with part2.
    Object[] mfArgs = {
      noNull(lang),
      noNull(part2.toString())
    };

    return m_Mf.format(mfArgs);
  }



  // ************************************************************************* *
  // * Internal Handlers
  // ************************************************************************* *

  /*
   * If the user has selected a predefined locale, this calls setSelectedIContext(iContext).
   * If the user is currently on the last (editor) entry, the iContextPanel editor is shown;
   * if the dialog is accepted, its result replaces the custom locale and is selected,
   * otherwise the previous selection is restored.
   */
  private void processNewSelection(Object p_selectedItem) {

    // The index deselected for this selection is kept, so the event below reports the index from
    // before the user's choice.
    int startingSelect = m_PreviousIndex;
    // The editor entry is always at getItemCount() - 1, so reaching that index means the user
    // picked it.
    if (m_bShowEditable && getSelectedIndex() == getItemCount() - 1) {

      hidePopup();
      // The editor opens on the existing custom locale if there is one, and otherwise on the
      // current selection.
      IContextPanel ice = new IContextPanel(m_CurrentCustomLocale != null ? m_CurrentCustomLocale : m_CurrentSelection, m_Locale, false);
      JScrollPane jsp = new JScrollPane(ice);
      jsp.setSize(380, 500);
      jsp.setHorizontalScrollBarPolicy(jsp.HORIZONTAL_SCROLLBAR_NEVER);
      jsp.validate();

      JOptionPane tzDlg = new JOptionPane(jsp,
                                      JOptionPane.PLAIN_MESSAGE,
                                      JOptionPane.OK_CANCEL_OPTION);
      tzDlg.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
                                      
      JDialog tzDialog = tzDlg.createDialog(this.getRootPane(), m_Res.getString("iContext_Editor"));
      tzDialog.setModal(true);
      
      tzDialog.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
                                      
      tzDialog.show();
      Integer okay_or_cancel = (Integer) tzDlg.getValue();

      // Value 0 is JOptionPane.OK_OPTION; a cancel, or a window closed without a choice, falls to
      // the else branch.
      if ( (okay_or_cancel != null) && ((okay_or_cancel).equals(new Integer(0))) ) {
        // Replaces the custom locale in the same way as setSelectedIContext, so only one custom
        // entry exists.
        if (m_CurrentCustomLocale != null) {
          removeItemAt(getItemCount() - 2);
        }


        m_CurrentCustomLocale = ice.getIContext();
        insertItemAt(m_CurrentCustomLocale, getItemCount() - 1);
        setSelectedIndex(getItemCount() - 2);
      } else {
        // Restoring the earlier selection moves the combo off the editor entry.
        setSelectedIContext(m_CurrentSelection);
      }
    } else {
      setSelectedIContext((iContext)p_selectedItem);
      m_CurrentSelection = (iContext) p_selectedItem;
      // The property change carries the old and new indices, not the iContext values. It is fired
      // here alone, for selections made by the user and through setSelectedIContext alike; the
      // editor's result reaches it through the selection made above.
      firePropertyChange(PROPERTY_CHANGE_ID,
                         startingSelect,
                         getSelectedIndex());
    }

    // Action listeners are notified after every selection, whether it went through the editor or
    // not.
    fireActionEvent();

  }


  // ************************************************************************* *
  // * Methods
  // ************************************************************************* *


  /**
   * @return String the RFC 3066 string of the element at the given position
   */
  public String getRfc3066ValueAt (int position) {
    iContext ic = getIContextValueAt(position);
    return ic.getRfc3066();
  }

  /**
   * Non-iContext entries, such as the editor string, are reported as the neutral iContext.
   */
  public iContext getIContextValueAt(int position) {
    if (m_CBModel.getElementAt(position) instanceof iContext) {
      return (iContext) m_CBModel.getElementAt(position);
    }
    return iContext.getNeutral();
  }




  /**
   * @return String the selected element as a String
   */
  public String getSelectedLanguage () {
    iContext ic = getSelectedIContext();
    return ic.toString();
  }

  public Locale getSelectedLocale() {
    iContext ic = getSelectedIContext();
    return ic.getJavaLocale(true);
  }

  public iContext getSelectedIContext() {
    int index = getSelectedIndex();
    return (iContext)m_CBModel.getElementAt(index);
  }

  /**
   * The selection is made first, and then the custom locale, unless it is the selected entry, is
   * removed and forgotten.
   */
  public void reset () {
    if (m_bShowAbstract) {
      setSelectedIContext(iContext.getNeutral());
    } else {
      setSelectedIContext(iContext.getDefault());
    }
    // With the custom locale at 10 and the selection moved to 3, the entry at 10 is removed; if
    // the reset left the custom locale selected, it is kept.
    if (m_CurrentCustomLocale != null && getSelectedIndex() != getItemCount() - 2) {
      removeItemAt(getItemCount() - 2);
      m_CurrentCustomLocale = null;
    }
  }


  public boolean isCustomEnabled() {
    return m_bShowEditable;
  }

  private iContext getCurrentCustomValue() {
    return m_CurrentCustomLocale;
  }


  // ************************************************************************* *
  // * Cell Renderer
  // ************************************************************************* *
  private class LocaleComboCellRenderer extends JLabel implements ListCellRenderer {

    /**
     * The cell pattern takes two arguments: the label, and a code such as an RFC 3066 bis tag or a
     * CultureInfo name.
     */
    private MessageFormat cellFormatter = new MessageFormat(m_Res.getString("cell_renderer_pattern"));

    public LocaleComboCellRenderer() {
      setOpaque(true);
      setBorder(noFocusBorder);

      setText(" ");

      setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
    }

    /*
     * This method finds the image and text corresponding
     * to the selected value and returns the label, set up
     * to display the text and image.
     */
    public Component getListCellRendererComponent(
                                       JList list,
                                       Object value,
                                       int index,
                                       boolean isSelected,
                                       boolean cellHasFocus)
    {
      setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());

      // Every iContext entry gets the plain border and no icon, which clears what the editor-entry
      // branch set, since one label is reused for all cells.
      if (value instanceof iContext) {
        iContext ic = (iContext) value;
        setBorder(noFocusBorder);
        setIcon(null);

        // Abstract entries show their resource label with a fixed token ("$null", "$user" or
        // "$default") as the code.
        if (ic.isAbstract()) {
          Object[] f;
          if (ic.isNeutral()) {
            f = new Object[] {
              m_Res.getString("neutral"),
              "$null"
            };
            setText(cellFormatter.format(f));
          } else if (ic.isUserDefault()) {
            f = new Object[] {
              m_Res.getString("userspecified"),
              "$user"
            };
            setText(cellFormatter.format(f));
          } else if (ic.isServerDefault()) {
            f = new Object[] {
              m_Res.getString("server"),
              "$default"
            };
            setText(cellFormatter.format(f));
          }


        } else if (ic.isRoot()) {
          setText(getDisplayName(ic));
        } else {

          // The custom locale keeps its "custom" label in the list, matching getDisplayName.
          if (isCustomEnabled() && ic.equals(getCurrentCustomValue())) {
            DEBUG.println(ic + " equals " + getCurrentCustomValue());
            Object[] args = {rfc3066bis.getRfc3066bis(ic, false)};
            setText(MessageFormat.format(m_Res.getString("custom"), args));
          } else {

            Object[] f = {getDisplayName(ic), ""};

            setText(getDisplayName(ic));
            
            // The code shown next to the name follows the list source: a CultureInfo name or an
            // RFC 3066 bis tag.
            if (m_Type == CULTUREINFO_LOCALES) {
              f[1] = wmCultureInfo.fromIContext(ic);
            } else {
              f[1] = rfc3066bis.getRfc3066bis(ic, false);
            }
            setText(cellFormatter.format(f));

          }
          
        }
        setToolTipText(getDisplayName(ic));

      } else {


        // A grey line along the top separates the editor entry from the locales above it.
        setBorder(new CompoundBorder(new EmptyBorder(1, 5, 5, 5), new MatteBorder(1, 0, 0 , 0, Color.gray)));

        // The icon path is a resource key read through the system class loader. If it is not
        // found, the entry shows text only.
        URL url = ClassLoader.getSystemResource(m_Res.getString("std_edit_icon"));

        if (url != null) {

          ImageIcon icon = new ImageIcon(url);
          if (icon != null) {
            setIcon(icon);
          }
        }

        setText(value.toString());
        setToolTipText(getText());

      }

      setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
      setFont(list.getFont());
      setSize(getPreferredSize());

      return this;
    }

    /**
     * Validates after every resize so that the label lays out its text and icon within the new
     * bounds.
     */
    public void setBounds(int x, int y, int w, int h) {
      super.setBounds(x, y, w, h);
      validate();
    }

  } // end inner class
  // ************************************************************************* *
  // * Collation Storage
  // ************************************************************************* *

  private class tmpStorage implements Comparable {
    public iContext m_ic;
    public CollationKey m_collkey;

    tmpStorage (iContext p_ic, CollationKey p_collkey) {
      m_ic = p_ic;
      m_collkey = p_collkey;
    }

    /**
     * Compares only the collation keys; the cast assumes that both sides are tmpStorage.
     */
    public int compareTo(Object o) {
      return m_collkey.compareTo(((tmpStorage)o).m_collkey);
    }

  }

  /**
   * Finds the next entry whose RFC 3066 tag starts with the typed key, ignoring case. It searches
   * forward from the selection and wraps to the start.
   */
  public int selectionForKey(char aKey, ComboBoxModel aModel) {
    int size = aModel.getSize();
    char[] arr = new char[1];
    arr[0] = aKey;
    if (lastCharPress != aKey) {
      lastCharPress = aKey;
    }

    String chk = new String(arr);
    chk = chk.toUpperCase();

    int currentIndex = getSelectedIndex();
    // A selection on the last entry restarts the search at index 0.
    if (currentIndex >= size - 1) {
      currentIndex = -1;
    }

    // For example, with the selection at 5 and the key 'f', this checks entries 6 onward for a tag
    // starting with "F". Abstract entries and the editor string are skipped.
    for (int x = currentIndex + 1; x < size; x++) {
      Object element = aModel.getElementAt(x);
      if (element instanceof iContext) {
        iContext candidate = (iContext) element;
        if (!candidate.isAbstract()) {
          String rfc = candidate.getRfc3066().toUpperCase();
          if (rfc.startsWith(chk)) {
            return x;
          }
        }
      }
    }
    
    
    
    
    // The wrapped search stops before the current index, so pressing the key again never returns
    // the entry already selected.
    for (int x = 0; x < currentIndex; x++) {
      Object element = aModel.getElementAt(x);
      if (element instanceof iContext) {
        iContext candidate = (iContext) element;
        if (!candidate.isAbstract()) {
          String rfc = candidate.getRfc3066().toUpperCase();
          if (rfc.startsWith(chk)) {
            return x;
          }
        }
      }
    }
    
    // -1 tells JComboBox that nothing matched, and the selection stays as it is.
    return -1;
    
    
  }


}
