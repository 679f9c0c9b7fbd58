/*
 * Builds a two-tab Swing editor for an iContext: the basic tab holds language, region, script and
 * variant, and the advanced tab holds currency, time zone, calendar, collation and encoding. The
 * constructor clones the given context into m_Selected, loads the resource bundle and display
 * pattern, then initComponents creates each control, fills it from m_Selected and only then
 * attaches its listeners. Listeners write choices back into m_Selected through storeValues or the
 * language handler. Time zone and collation change only through modal chooser dialogs.
 * m_bRebuilding must be true whenever controls are refilled after listeners exist, so the item
 * events fired by refilling are ignored.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.text.LineBreakTextArea;
import com.zallador.g11n.text.wmCollator;
import com.zallador.g11n.util.CalendarFactory;
import com.zallador.g11n.util.JTimeZoneChooser;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.iso15924;
import com.zallador.g11n.util.iso3166;
import com.zallador.g11n.util.iso4217;
import com.zallador.g11n.util.iso639;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * A JPanel that enables the user to create or edit an iContext object. 
 *
 */
public class iContextEditPanel extends JPanel
{

    /**
     * A constructor that only takes the localization flag. The panel will be based on a 'default' iContext,
     * i.e. an iContext constructed with Locale.getDefault().
     *
     * @param p_Localize if the panel shall localize to the default Locale
     */
    public iContextEditPanel(boolean p_Localize)
    {
        // Uses the default locale twice: once as the display locale for names and once to build
        // the initial context. Help text is off.
        this(p_Localize, Locale.getDefault(), new iContext (Locale.getDefault()), false);
    }


    /**
     * A constructor that takes a Locale as an input parameter.
     *
     * @param p_Localize if the panel shall localize to the p_Locale parameter
     * @param p_Locale a Locale class to produce the desired output
     */
    public iContextEditPanel(boolean p_Localize, Locale p_Locale)
    {
        // Names are shown in p_Locale, but the edited context still starts from the default locale
        // rather than from p_Locale.
        this(p_Localize, p_Locale, new iContext (Locale.getDefault()), false);
    }


    /**
     * A constructor that takes a Locale class on input as well as an iContext
     * object that is used to construct the panel.
     *
     * @param p_Localize if the panel shall localize to the p_Locale parameter
     * @param p_Locale a Locale class to produce the desired output
     * @param p_selection an iContext to default the panel's state to.
     */
    public iContextEditPanel(boolean p_Localize, Locale p_Locale, iContext p_selection)
    {
    	// Same as the four-argument form with help tips switched off.
    	this(p_Localize, p_Locale, p_selection, false);
    }
    

    /**
     * A constructor that takes a Locale class on input as well as an iContext
     * object that is used to construct the panel.
     *
     * @param p_Localize if the panel shall localize to the p_Locale parameter
     * @param p_Locale a Locale class to produce the desired output
     * @param p_selection an iContext to default the panel's state to.
     * @param p_bDisplayHelp if the pane should display help text to the user
     */
    public iContextEditPanel(boolean p_Localize, Locale p_Locale, iContext p_selection, boolean p_bDisplayHelp)
    {
    	// Must be set before initComponents runs, because that method reads it to decide whether
    	// hover listeners and the help panes are added.
    	m_bShowTips = p_bDisplayHelp;
        
        //Make sure that the resource bundle loader is initialized
        if (!wmResourceBundleLoader.isInitialized())
        {
            // Any exception from init is swallowed so construction continues. The getBundle call
            // below is made whether or not init succeeded.
            try {
                wmResourceBundleLoader.init(25,300);
            } catch (Exception ex) {} 
        }
        // Works on a clone, so edits made in the panel do not reach the caller's object until it
        // is fetched with getIContext. An abstract context is swapped for one built from the
        // default locale, so the constructor never starts the panel in the abstract state.
        m_Selected = (iContext)p_selection.clone();
        if (m_Selected == null ||
            m_Selected.isAbstract())
            m_Selected = new iContext (Locale.getDefault());
        m_bLocalized = p_Localize;
        m_Locale  = p_Locale;
        // The bundle is resolved for the display locale m_Locale, not for the edited context, so
        // labels, tips and error text follow the caller's choice.
        m_Res = wmResourceBundleLoader.getBundle("com/zallador/g11n/resources/iContextEditPanelRes", m_Locale);
        // Every list entry except calendars is produced by this two-argument pattern. Normally
        // argument 0 is the code and argument 1 is the display name, for example {"fr", "French"}.
        mf = new MessageFormat (m_Res.getString("pattern"));
        initComponents();
    }

    /**
     * Fill in the 'language' pulldown
     */
    private void fillLanguageComboBox()
    {
        // Rebuilds the list from scratch and keeps m_LangCode parallel to the combo items, so the
        // code at combo index k is m_LangCode.elementAt(k). Index 0 is the "none" entry with a
        // null code.
        m_LangCode = new Vector<String>();
        jComboBoxLanguage.removeAllItems();
        Iterator it = iso639.getAvailableShortestFirst();
        // i tracks the combo index of the entry being added. It starts at 1 because slot 0 is
        // taken by the "none" entry.
        int i = 1;
        jComboBoxLanguage.addItem(m_Res.getString("none_language"));
        m_LangCode.add(null);
        jComboBoxLanguage.setSelectedIndex(0);
        while (it.hasNext())
        {
            String lang = (String)it.next();
            Object[] mfArgs = new Object[] {lang, ""};
            // In localized mode each language is named in its own language, built from a Locale
            // made of just that code. Otherwise every name uses the panel's display locale.
            if (m_bLocalized)
                mfArgs[1] = iso639.getDisplayName(lang, new Locale(lang, ""));
            else
                mfArgs[1] = iso639.getDisplayName(lang, m_Locale);
            jComboBoxLanguage.addItem(mf.format(mfArgs));
            m_LangCode.add(lang);
            // Unlike region, currency, script and encoding, this match uses case-sensitive equals.
            // A stored language that differs only in case therefore falls through to the
            // user-defined branch below.
            if (m_Selected.isLanguageSet())
                if (lang.equals(m_Selected.getLanguage()))
                    jComboBoxLanguage.setSelectedIndex(i);
            i++;
        }
        //abstract?
        if (m_Selected.isAbstract())
        {
            // After the loop i equals the item count. The extra entry lands at index i, which
            // keeps m_LangCode aligned with the combo items.
            String type = m_Selected.getAbstractKey();
            String display;
            try
            {
                display = m_Res.getString(type);
            }
            catch (MissingResourceException mre)
            {
                // A missing resource for the abstract key is not an error here. The entry is still
                // added, showing only the key through the pattern.
                display = "";
            }
            // The arguments are reversed compared with the loop: the resolved label fills the code
            // slot and the raw key fills the name slot.
            Object[] mfArgs = new Object[] {display, type};
            jComboBoxLanguage.addItem(mf.format(mfArgs));
            jComboBoxLanguage.setSelectedIndex(i);
            m_LangCode.add(m_Selected.getAbstractKey());
        }
        //custom?
        else
            if (jComboBoxLanguage.getSelectedIndex() == 0 && m_Selected.isLanguageSet())
            {
                Object[] mfArgs = new Object[] {m_Selected.getLanguage(),  m_Res.getString("user_defined")};
                jComboBoxLanguage.addItem(mf.format(mfArgs));
                m_LangCode.add(m_Selected.getLanguage());
                jComboBoxLanguage.setSelectedIndex(i);
            }
    }

    /**
     * Fill the regions combo box
     *
     */
    private void fillRegions()
    {
        // Keeps m_RegionCode parallel to the combo items in the same way as the language list,
        // with a null code at index 0.
        Iterator e = iso3166.getAvailable();
        int i = 1;
        m_RegionCode = new Vector<String>();
        jComboBoxRegion.removeAllItems();
        jComboBoxRegion.addItem(m_Res.getString("none_region"));
        m_RegionCode.add(null);
        while (e.hasNext())
        {
            String        region = (String) e.next();
            m_RegionCode.add(region);
            Object[] mfArgs = new Object[] {region, ""};
            // In localized mode region names follow the edited context's own language through its
            // Java locale. This is why the language handler refills this list after a language
            // change.
            if (m_bLocalized)
                mfArgs[1] = iso3166.getDisplayName(region, m_Selected.getJavaLocale(false));
            else
                mfArgs[1] = iso3166.getDisplayName(region, m_Locale);
            jComboBoxRegion.addItem(mf.format(mfArgs));
            // With no region set, index 0 is reselected on every pass. Otherwise the
            // case-insensitive match selects index i, so a stored "us" selects a listed "US".
            if (!m_Selected.isRegionSet())
                jComboBoxRegion.setSelectedIndex(0);
            else
                if (region.equalsIgnoreCase(m_Selected.getRegion())) //NOI18N
                    jComboBoxRegion.setSelectedIndex(i);
            i++;
        }
        //custom?
        if (jComboBoxRegion.getSelectedIndex() == 0 && m_Selected.isRegionSet())
        {
            Object[] mfArgs = new Object[] {m_Selected.getRegion(),  m_Res.getString("user_defined")};
            jComboBoxRegion.addItem(mf.format(mfArgs));
            m_RegionCode.add(m_Selected.getRegion());
            jComboBoxRegion.setSelectedIndex(i);
        }
    }

    /**
     * Fill the encoding combo box
     */
    private void fillEncoding()
    {
        // The encoding names come from an "available" string array in a separate bundle. No code
        // vector is kept, because the combo item text is itself the encoding name stored by
        // storeValues.
        ResourceBundle res = wmResourceBundleLoader.getBundle("com.zallador.g11n.util.data.encodings"); // NOI18N
        String[] available = (String[]) res.getObject("available"); // NOI18N
        jComboEncoding.removeAllItems();
        jComboEncoding.addItem(m_Res.getString("none_encoding"));
        String enc;
        jComboEncoding.setSelectedIndex(0);
        // Combo index is j + 1 because of the "none" entry at 0. For example, the first available
        // encoding sits at index 1.
        for (int j = 0; j < available.length; j++)
        {
            enc = available[j];
            jComboEncoding.addItem(enc);
            if (enc.equalsIgnoreCase(m_Selected.getEncoding())) //NOI18N
                jComboEncoding.setSelectedIndex(j + 1);
        }
        // An encoding that is set but not listed is appended last and selected, so the user's
        // value stays visible.
        if (jComboEncoding.getSelectedIndex() == 0 && m_Selected.isEncodingSet())
        {
            jComboEncoding.addItem(m_Selected.getEncoding());
            jComboEncoding.setSelectedIndex(jComboEncoding.getItemCount() - 1);
        }
    }


    /**
     * Fill the currency combo box
     */
    private void fillCurrencies()
    {
       // m_CurrencyCode is kept parallel to the combo items, with null at index 0. Names follow
       // the edited context's locale when localized and the display locale otherwise.
       String[] e = iso4217.getAvailable();
       int i = 1;
       m_CurrencyCode = new Vector<String>();
       jComboBoxCurrency.removeAllItems();
       jComboBoxCurrency.addItem(m_Res.getString("none_currency"));
       m_CurrencyCode.add(null);
       for (int j = 0; j < e.length; j++)
       {
          String currency = e[j];
          m_CurrencyCode.add(currency);
          Object[] mfArgs = new Object[] {currency, ""};
          mfArgs[1] = iso4217.getDisplayName(currency, m_bLocalized ? m_Selected.getJavaLocale(false) : m_Locale);
          jComboBoxCurrency.addItem(mf.format(mfArgs));
          // Matching compares against getCurrency(false), while the user-defined branch below
          // appends getCurrency(). Both calls appear as they stand in this class.
          if (currency.equalsIgnoreCase(m_Selected.getCurrency(false))) //NOI18N
             jComboBoxCurrency.setSelectedIndex(i);
          i++;
       }
       //custom?
       if (jComboBoxCurrency.getSelectedIndex() == 0 && m_Selected.isCurrencySet())
       {
          Object[] mfArgs = new Object[] {m_Selected.getCurrency(),  m_Res.getString("user_defined")};
          jComboBoxCurrency.addItem( mf.format(mfArgs) );
          m_CurrencyCode.add(m_Selected.getCurrency());
          jComboBoxCurrency.setSelectedIndex(i);
       }
    }


    /**
     * Fill the scripts combo box
     */
    private void fillScripts()
    {
       // m_ScriptCode is kept parallel to the combo items with null at index 0. The codes stored
       // in it are the case-adjusted forms built below, not the raw array values.
       String[] codes = iso15924.getAvailable();
       m_ScriptCode = new Vector<String>();

       jComboBoxScript.removeAllItems();
       jComboBoxScript.addItem(m_Res.getString("none_script"));
       m_ScriptCode.add(null);
       for (int j = 0; j < codes.length; j++)
       {
          String script = codes[j];
          //convert to proper case
          String sub = script.substring(1);
          script = script.toUpperCase();
          script = script.substring(0, 1) + sub;
          m_ScriptCode.add(script);

          Object[] mfArgs = new Object[] {script, ""};
          mfArgs[1] = iso15924.getScriptDisplayName(script, m_bLocalized ? m_Selected.getJavaLocale(false) : m_Locale);
          jComboBoxScript.addItem(mf.format(mfArgs));
          // The case-insensitive match selects combo index j + 1, one past j because of the "none"
          // entry.
          if (script.equalsIgnoreCase(m_Selected.getScript())) //NOI18N
             jComboBoxScript.setSelectedIndex(j + 1);
       }
       //custom?
       if (jComboBoxScript.getSelectedIndex() == 0 && m_Selected.isScriptSet())
       {
          Object[] mfArgs = new Object[] {m_Selected.getScript(),  m_Res.getString("user_defined")};
          jComboBoxScript.addItem(mf.format(mfArgs));
          m_ScriptCode.add(m_Selected.getScript());
          jComboBoxScript.setSelectedIndex(m_ScriptCode.size() - 1);
       }
    }


    /**
     * Fill the variant textbox
     */
    private void fillVariant()
    {
       Iterator i;
       // Each variant overwrites the field in turn, so only the last variant returned by the
       // iterator remains shown. With no variants the field is cleared.
       if (m_Selected.hasVariants())
       {
           i = m_Selected.getVariants();
           while (i.hasNext())
               jTextFieldVariant.setText((String)i.next());
       }
       else
           jTextFieldVariant.setText("");
    }


    /**
     * Validate and store the values
     *
     */
    public void storeValues()
    {
        // Returns at once while controls are being refilled. Otherwise the item events fired by
        // removeAllItems, addItem and setSelectedIndex would write half-built combo states into
        // m_Selected.
        if (m_bRebuilding)
            return;
        // processing records which field is being written when a setter throws, so the catch block
        // refills only that control.
        int processing = 1; //region
        try
        {
            // For an editable combo, a positive index maps through the parallel code vector. Index
            // -1 means typed text that matches no item, so that text is stored as the code. Index
            // 0 is "none" and clears the field.
            if (jComboBoxRegion.getSelectedIndex() > 0)
                m_Selected.setRegion(m_RegionCode.elementAt(jComboBoxRegion.getSelectedIndex()));
            else {
                if (jComboBoxRegion.getSelectedIndex() < 0)
                {
                    //user defined?
                    m_Selected.setRegion((String)jComboBoxRegion.getSelectedItem());
                }
                else //none selected
                    m_Selected.setRegion(null);
            }
            processing = 2; //script
            if (jComboBoxScript.getSelectedIndex() > 0)
                m_Selected.setScript(m_ScriptCode.elementAt(jComboBoxScript.getSelectedIndex()));
            else
                if (jComboBoxScript.getSelectedIndex() < 0)
                {
                    //user defined?
                    m_Selected.setScript((String)jComboBoxScript.getSelectedItem());
                }
                else
                    m_Selected.setScript(null);
            processing = 3; //currency
            if (jComboBoxCurrency.getSelectedIndex() > 0)
                m_Selected.setCurrency(m_CurrencyCode.elementAt(jComboBoxCurrency.getSelectedIndex()));
            else
                if (jComboBoxCurrency.getSelectedIndex() < 0)
                {
                    //user defined?
                    m_Selected.setCurrency((String)jComboBoxCurrency.getSelectedItem());
                }
                else
                    m_Selected.setCurrency(null);
            //Timezone is maintained through the Button
            //Collation is maintained through the Button
            //calendar is not editable
            if (jComboBoxCalendar.getSelectedIndex() >= 0)
                m_Selected.setCalendarID(m_CalendarCode.elementAt(jComboBoxCalendar.getSelectedIndex()));
            else
                m_Selected.setCalendarID(null);
            processing = 4; //variants
            // Empty text clears the variant instead of storing an empty string.
            if (jTextFieldVariant.getText() != null &&
                jTextFieldVariant.getText().length() > 0)
                m_Selected.setVariant(jTextFieldVariant.getText());
            else
                m_Selected.setVariant(null);
            processing = 5; //encoding
            // Any index other than 0, including -1 for typed text, stores the combo's selected
            // item text directly, since the encoding list keeps no code vector.
            if (jComboEncoding.getSelectedIndex() != 0)
                m_Selected.setEncoding((String)jComboEncoding.getSelectedItem());
            else m_Selected.setEncoding(null);
        }
        catch (IllegalArgumentException e)
        {
            //rebuild the combo box state
            m_bRebuilding = true;
            // Refilling reselects from m_Selected, which still holds the last accepted value
            // because the failing setter threw. The control therefore snaps back to it. The
            // language combo is not handled here, because its own listener stores it.
            switch(processing)
            {
                case 1:
                    fillRegions();
                    break;
                case 2:
                    fillScripts();
                    break;
                case 3:
                    fillCurrencies();
                    break;
                case 4: //variants
                    fillVariant();
                    break;
                case 5:
                    fillEncoding();
                    break;
            }
            // The flag is cleared before the dialog is shown, so events raised while the modal
            // dialog runs are processed normally.
            m_bRebuilding = false;

            DisplayError();
        }
    }


    /**
     * Retrieve the iContext currently set in this panel.
     *
     * @return the iContext entered by the user; for an abstract selection
     * a new iContext built from its abstract key.
     */
    public iContext getIContext()
    {
        // An abstract selection returns a new context built from its key. Otherwise the panel's
        // own working object is returned, so later edits in the panel also change the returned
        // instance.
        if (m_Selected.isAbstract())
        {
            return new iContext (m_Selected.getAbstractKey());
        }
        return m_Selected;
    }


    /**
     * This method initializes the UI
     */
    private void initComponents()
    {
        // Creation order matters: each combo is filled right after it is created and before its
        // listener is attached, so the initial fill fires no storeValues. Language is filled first
        // because the region, script, currency and calendar names read m_Selected's locale in
        // localized mode.
        jTextAreaHelp = new LineBreakTextArea();
        jTextAreaHelpAdvanced = new LineBreakTextArea();
        jBasicPanel = new JPanel();
        jBasicPanel.setLayout(new java.awt.GridBagLayout());
        Border eb = new EmptyBorder(5, 5, 5, 5);
        jBasicPanel.setBorder(eb);
        jAdvancedPanel = new JPanel();
        jAdvancedPanel.setLayout(new java.awt.GridBagLayout());
        jAdvancedPanel.setBorder(eb);
        jTabs = new JTabbedPane();
        jTabs.setBorder(eb);
        jLabelLanguage = new JLabel();
        jComboBoxLanguage = new JComboBox();
        fillLanguageComboBox();
        jLabelRegion = new JLabel();
        jComboBoxRegion = new JComboBox();
        fillRegions();
        jLabelScript = new JLabel();
        jComboBoxScript = new JComboBox();
        fillScripts();
        jLabelCurrency = new JLabel();
        jComboBoxCurrency = new JComboBox();
        fillCurrencies();
        jLabelTimeZone = new JLabel();
        jPanel2 = new JPanel();
        jLabelTimeZoneLB = new JLabel();
        jTimeZoneButton = new JButton();
        jLabelVariant = new JLabel();
        jTextFieldVariant = new JTextField();
        fillVariant();
        jLabelCalendar = new JLabel();
        jComboBoxCalendar = new JComboBox();
        fillCalendars();
        jLabelEncoding = new JLabel();
        jComboEncoding = new JComboBox();
        fillEncoding();
        //The language combo box
        jLabelLanguage.setText(m_Res.getString("Language"));
        // Mnemonics are stored in the bundle as Integer objects, so getObject with a cast is used
        // rather than getString.
        Integer mnemonic = (Integer)m_Res.getObject("language_mnemonic");
        jLabelLanguage.setDisplayedMnemonic(mnemonic.intValue());
        jLabelLanguage.setLabelFor(jComboBoxLanguage);
        // Labels go in column 0, right-aligned with extra padding, and fields go in column 1,
        // stretched horizontally. The 0.3 and 0.7 weights split extra width between the two
        // columns.
        GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jBasicPanel.add(jLabelLanguage, gridBagConstraints);
        jComboBoxLanguage.setEditable(true);
        jComboBoxLanguage.setMaximumSize(new java.awt.Dimension(250, 26));
        // The property change handler is empty. Only the item listener below acts on language
        // changes.
        jComboBoxLanguage.addPropertyChangeListener(new java.beans.PropertyChangeListener() {
            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                jComboBoxLanguagePropertyChange(evt);
            }
        });
        jComboBoxLanguage.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jComboBoxLanguageItemStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jBasicPanel.add(jComboBoxLanguage, gridBagConstraints);
        //Region combo box
        jLabelRegion.setText(m_Res.getString("Region"));
        mnemonic = (Integer)m_Res.getObject("region_mnemonic");
        jLabelRegion.setDisplayedMnemonic(mnemonic.intValue());
        jLabelRegion.setLabelFor(jComboBoxRegion);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jBasicPanel.add(jLabelRegion, gridBagConstraints);
        // Editable combos let the user type a code that is not listed. storeValues then sees index
        // -1 and stores the typed text.
        jComboBoxRegion.setEditable(true);
        jComboBoxRegion.setMaximumSize(new java.awt.Dimension(250, 26));
        jComboBoxRegion.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                storeValues();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jBasicPanel.add(jComboBoxRegion, gridBagConstraints);
        //Script combo box
        jLabelScript.setText(m_Res.getString("Script"));
        mnemonic = (Integer)m_Res.getObject("script_mnemonic");
        jLabelScript.setDisplayedMnemonic(mnemonic.intValue());
        jLabelScript.setLabelFor(jComboBoxScript);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jBasicPanel.add(jLabelScript, gridBagConstraints);
        jComboBoxScript.setEditable(true);
        jComboBoxScript.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                storeValues();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jBasicPanel.add(jComboBoxScript, gridBagConstraints);
        //Currency combo box
        jLabelCurrency.setText(m_Res.getString("Currency"));
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.weightx = 0.3;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jAdvancedPanel.add(jLabelCurrency, gridBagConstraints);
        jComboBoxCurrency.setEditable(true);
        jComboBoxCurrency.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                storeValues();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 0.7;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jAdvancedPanel.add(jComboBoxCurrency, gridBagConstraints);
        //Timezone label and button
        jLabelTimeZoneLB.setText(m_Res.getString("TimeZone"));
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jAdvancedPanel.add(jLabelTimeZoneLB, gridBagConstraints);
        // jPanel2 puts the time zone text on the left and the edit button on the right, so they
        // share the single field column of the grid.
        jPanel2.setLayout(new java.awt.BorderLayout());
        fillTimeZone();
        jPanel2.add(jLabelTimeZone, java.awt.BorderLayout.WEST);
        String iconlocation = m_Res.getString("std_edit_icon");
        // The icon is looked up through the system class loader, and the same URL is reused for
        // the collation button further down. When the resource is missing, the button shows a text
        // label instead.
        java.net.URL url = ClassLoader.getSystemResource(iconlocation);
        if ( url != null )
        {
            javax.swing.ImageIcon editIcon = new javax.swing.ImageIcon(url);
            if (editIcon == null)
                jTimeZoneButton.setText(m_Res.getString("default_edit_label"));
            else
                jTimeZoneButton.setIcon(editIcon);
        }
        else
            jTimeZoneButton.setText(m_Res.getString("default_edit_label"));

        jTimeZoneButton.setToolTipText(m_Res.getString("Select_Time_Zone"));
        jTimeZoneButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTimeZoneButtonActionPerformed(evt);
            }
        });
        jPanel2.add(jTimeZoneButton, java.awt.BorderLayout.EAST);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jAdvancedPanel.add(jPanel2, gridBagConstraints);
        //Calendar combo box
        jLabelCalendar.setText(m_Res.getString("Calendar"));
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jAdvancedPanel.add(jLabelCalendar, gridBagConstraints);
        // Calendar is a plain, non-editable combo, so its selection always maps through
        // m_CalendarCode in storeValues.
        jComboBoxCalendar.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                storeValues();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jAdvancedPanel.add(jComboBoxCalendar, gridBagConstraints);
        //Collation
        jLabelCollation = new JLabel();
        jCollationButton = new JButton();
        jLabelCollatorID = new JLabel();
        jLabelCollation.setText(m_Res.getString("Collation"));
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jAdvancedPanel.add(jLabelCollation, gridBagConstraints);
        JPanel CollDisplay = new JPanel();
        CollDisplay.setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.weightx = 1.0;
        // -1 is the value of GridBagConstraints.RELATIVE. The collator label spans five columns
        // and takes all extra space, while the button sits in row 0 at its natural size.
        gridBagConstraints.gridy = -1;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        CollDisplay.add(jLabelCollatorID, gridBagConstraints);
        if ( url != null )
        {
            javax.swing.ImageIcon editIcon = new javax.swing.ImageIcon(url);
            if (editIcon == null)
                jCollationButton.setText(m_Res.getString("default_edit_label"));
            else
                jCollationButton.setIcon(editIcon);
        }
        else
            jCollationButton.setText(m_Res.getString("default_edit_label"));
        jCollationButton.setToolTipText(m_Res.getString("select_collation_tip"));
        jCollationButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCollationButtonPressed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.fill = java.awt.GridBagConstraints.NONE;
        CollDisplay.add(jCollationButton, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jAdvancedPanel.add(CollDisplay, gridBagConstraints);
        // Called only after jLabelCollatorID exists, because fillCollation writes straight into
        // it.
        fillCollation();
        //variants
        jLabelVariant.setText(m_Res.getString("variant"));
        mnemonic = (Integer)m_Res.getObject("variant_mnemonic");
        jLabelVariant.setDisplayedMnemonic(mnemonic.intValue());
        jLabelVariant.setLabelFor(jTextFieldVariant);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jBasicPanel.add(jLabelVariant, gridBagConstraints);
        // The variant is stored on mouse press and on focus loss. Typing alone does not update
        // m_Selected until one of these happens.
        jTextFieldVariant.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                storeValues();
            }
            public void mouseEntered (java.awt.event.MouseEvent evt)
            {
                if (m_bShowTips)
                    jTextAreaHelp.setText(m_Res.getString("varianthelp"));
            }
        });
        jTextFieldVariant.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                storeValues();
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jBasicPanel.add(jTextFieldVariant, gridBagConstraints);
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        // A blank label with weighty 1.0 soaks up extra vertical space, keeping the basic rows
        // packed at the top.
        jBasicPanel.add ( new JLabel(" "), gridBagConstraints);//NOI18N
        //encoding
        jLabelEncoding.setText(m_Res.getString("encoding"));
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jAdvancedPanel.add(jLabelEncoding, gridBagConstraints);
        jComboEncoding.setEditable(true);
        jComboEncoding.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                storeValues();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints ();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        jAdvancedPanel.add(jComboEncoding, gridBagConstraints);
        
        //help strings for menu items
        if (m_bShowTips)
        {
            int i;
            Component component;
            // The hover listener is attached to every child component of the combo rather than to
            // the combo itself, so pointing at any part of it shows the tip. Basic-tab fields
            // write to jTextAreaHelp and advanced-tab fields write to jTextAreaHelpAdvanced.
            for (i = 0; i < jComboBoxLanguage.getComponentCount(); i++)
            {
                component = jComboBoxLanguage.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelp.setText(m_Res.getString("languagehelp"));
                    }
                });
            }
            for (i = 0; i < jComboBoxRegion.getComponentCount(); i++)
            {
                component = jComboBoxRegion.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelp.setText(m_Res.getString("regionhelp"));
                    }
                });
            }
            for (i = 0; i < jComboBoxScript.getComponentCount(); i++)
            {
                component = jComboBoxScript.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelp.setText(m_Res.getString("scripthelp"));
                    }
                });
            }

            jLabelTimeZone.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(java.awt.event.MouseEvent evt) {
                    jTextAreaHelpAdvanced.setText(m_Res.getString("timezonehelp"));
                }
            });
            for (i = 0; i < jComboBoxCalendar.getComponentCount(); i++)
            {
                component = jComboBoxCalendar.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelpAdvanced.setText(m_Res.getString("calendarhelp"));
                    }
                });
            }
            for (i = 0; i < jComboBoxCurrency.getComponentCount(); i++)
            {
                component = jComboBoxCurrency.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelpAdvanced.setText(m_Res.getString("currencyhelp"));
                    }
                });
            }
            for (i = 0; i < jComboEncoding.getComponentCount(); i++)
            {
                component = jComboEncoding.getComponent(i);
                component.addMouseListener(new java.awt.event.MouseAdapter() {
                    public void mouseEntered(java.awt.event.MouseEvent evt) {
                        jTextAreaHelpAdvanced.setText(m_Res.getString("encodinghelp"));
                    }
                });
            }
            //Tips
            gridBagConstraints = new java.awt.GridBagConstraints ();
            // One constraint object is reused for both help panes: column 0 spanning both columns
            // and filling both ways, placed below the existing rows of each panel.
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.insets = new java.awt.Insets (5, 0, 0, 0);
            gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
            if (m_bShowTips)
                jBasicPanel.add (getScrollPane (jTextAreaHelp), gridBagConstraints);
            if (m_bShowTips)
                jAdvancedPanel.add (getScrollPane (jTextAreaHelpAdvanced), gridBagConstraints);
        }
        //Add the two panels
        jTabs.addTab(m_Res.getString("basic_title"), null, jBasicPanel, null);
        Integer mnem = (Integer)m_Res.getObject("basic_mnemonic");
        // Tab mnemonics are applied only when the runtime reports class version 48.0 or later. The
        // tab titles are added either way.
        if (isJDK14orNewer())
            jTabs.setMnemonicAt(0, mnem.intValue());
        jTabs.addTab(m_Res.getString("advanced_title"), null, jAdvancedPanel, null);
        mnem = (Integer)m_Res.getObject("advanced_mnemonic");
        if (isJDK14orNewer())
            jTabs.setMnemonicAt(1, mnem.intValue());
        jTabs.setSelectedIndex(0); //Initially the basic panel

        // The panel holds only the tab pane, stretched horizontally.
        setLayout(new java.awt.GridBagLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 0);
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        add(jTabs, gridBagConstraints);
    }

    /**
     * Turns a help text area into a fixed 400 by 75 pane without scroll bars. With 45 columns and
     * 3 rows, longer tips are cut off rather than scrolled.
     */
    private JScrollPane getScrollPane (JTextArea p_textArea)
    {
        p_textArea.setLineWrap(true);
        p_textArea.setWrapStyleWord(true);
        p_textArea.setColumns(45);
        p_textArea.setRows(3);
        // Disabling keeps the help text from being edited or focused. The black disabled-text
        // color and the panel background keep it readable and blended in.
        p_textArea.setEnabled(false);
        p_textArea.setFont((Font)m_Res.getObject("error_font"));
        p_textArea.setBackground(this.getBackground());
        p_textArea.setBorder(new EmptyBorder(0, 10, 0, 10));
        //This setting is rendered when the text area is disabled
        p_textArea.setDisabledTextColor(Color.black);
        JScrollPane sp = new JScrollPane(p_textArea);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        sp.setPreferredSize(new Dimension (400, 75));
        sp.setBorder (new TitledBorder (m_Res.getString("tips")));
        return sp;
    }

    /**
     * Display an error message 
     */
    private void DisplayError()
    {
        // Shows a modal error dialog and returns when it closes. The message and font come from
        // the bundle, so the text follows the display locale.
        LineBreakTextArea lbta = new LineBreakTextArea();
        lbta.setText( m_Res.getString("invalid_input_msg"));
        lbta.setEditable(false);
        lbta.setForceTrimLongStrings(true);
        lbta.setFont((Font)m_Res.getObject("error_font"));
        JOptionPane.showMessageDialog(this, 
                                      lbta,
                                      m_Res.getString("invalid_input_title"),
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The state of the Language combo box has changed
     *
     * @param evt the Swing event
     */
    private void jComboBoxLanguageItemStateChanged(java.awt.event.ItemEvent evt)
    {
        // Runs for each item event, deselection as well as selection. It sets m_bRebuilding itself
        // so that its own refills, and those of the other combos, do not re-enter this handler or
        // storeValues.
        if (m_bRebuilding)
            return;
        m_bRebuilding = true;
        try
        {
            // Index rules match storeValues: positive maps through m_LangCode, -1 means typed
            // text, and 0 clears the language.
            if (jComboBoxLanguage.getSelectedIndex() > 0)
                m_Selected.setLanguage(m_LangCode.elementAt(jComboBoxLanguage.getSelectedIndex()));
            else if (jComboBoxLanguage.getSelectedIndex() < 0)
                m_Selected.setLanguage((String)jComboBoxLanguage.getSelectedItem());
            else m_Selected.setLanguage(null);
        }
        catch (IllegalArgumentException e)
        {
            //rebuild the combo box state
            fillLanguageComboBox();
            DisplayError();
        }

        // In localized mode, region, currency, script, time zone and calendar names are rendered
        // in the edited context's locale, so a new language means new names. Collation is skipped
        // because its name always uses m_Locale.
        if (m_bLocalized)
        {
            //the current region, currency, script, timezone, calendar might
            //not be correct anymore
            if (jComboBoxRegion != null)
                fillRegions();
            if (jComboBoxCurrency != null)
                fillCurrencies();
            if (jComboBoxScript != null)
                fillScripts();
            if (jLabelTimeZone != null)
                fillTimeZone();
            if (jComboBoxCalendar != null)
                fillCalendars();
        }
        m_bRebuilding = false;
     }

    /**
     * Intentionally empty. Language changes are handled in the item state handler.
     */
    private void jComboBoxLanguagePropertyChange(java.beans.PropertyChangeEvent evt)
    {
    }


     /**
      * Replaces the edited context. An abstract or null argument is swapped for a default-locale
      * context, and any other argument is cloned.
      */
     public void setIContext (iContext p_Selected)
     {
        if (p_Selected == null ||
            p_Selected.isAbstract())
            m_Selected = new iContext (Locale.getDefault());
        else
            m_Selected = (iContext)p_Selected.clone();
        // Every control is refilled under the rebuilding flag, so their item events do not run
        // storeValues against lists that are only partly refilled. Each refill is skipped if its
        // control is null.
        m_bRebuilding = true;
        if (jComboBoxLanguage != null)
            fillLanguageComboBox();
        if (jComboBoxRegion != null)
            fillRegions();
        if (jComboBoxCurrency != null)
            fillCurrencies();
        if (jComboBoxScript != null)
            fillScripts();
        if (jLabelTimeZone != null)
            fillTimeZone();
        if (jLabelCollatorID != null)
            fillCollation();
        if (jComboBoxCalendar != null)
            fillCalendars();
        if (jTextFieldVariant != null)
            fillVariant();
        if (jComboEncoding != null)
            fillEncoding();
        m_bRebuilding = false;
     }
     
     /**
      * Fill in the timezone label
      */
     private void fillTimeZone()
     {
         // When a zone is set, the label shows the ID and the long standard-time name (daylight
         // flag false), rendered in the edited context's locale when localized and in m_Locale
         // otherwise.
         if (!m_Selected.isTimeZoneSet())
         {
             jLabelTimeZone.setText(m_Res.getString("none_timezone"));
         } else {
             try {
                 TimeZone tz = m_Selected.getTimeZone();
                 Object[] mfArgs = new Object[] {m_Selected.getTimeZoneID(), ""};
                 mfArgs[1] = tz.getDisplayName(false, TimeZone.LONG, m_bLocalized ? m_Selected.getJavaLocale(false) : m_Locale);
        
                 jLabelTimeZone.setText(mf.format(mfArgs));
             } catch (Exception e)
             {
                 // Any failure to resolve or name the zone falls back to the bare stored ID.
                 jLabelTimeZone.setText(m_Selected.getTimeZoneID());   
             }
         }
     }
     
     /**
      * Fill in the collation label
      */
     private void fillCollation()
     {
         // Unlike the other fillers, the collator name always uses m_Locale, even in localized
         // mode.
         if (!m_Selected.isCollatorIDSet())
         {
             jLabelCollatorID.setText(m_Res.getString("none_collation"));
         } else {
             try {
                 wmCollator coll = m_Selected.getCollatorInstance();
                 // If the collator cannot be created or named, the label falls back to the raw
                 // collator ID.
                 jLabelCollatorID.setText(coll.getDisplayName(m_Locale));
             } catch (Exception ex) {
                 jLabelCollatorID.setText(m_Selected.getCollatorID());
             }
         }
     }
     /**
      * Fill in the codes of supported calendar systems
      */
     private void fillCalendars()
     {
        // Keeps m_CalendarCode parallel to the combo items, with null at index 0. Entries show
        // only display names, because the two-argument pattern is not used here.
        Iterator it = CalendarFactory.getAvailable();
        int i = 0;
        m_CalendarCode = new Vector<String>();
        jComboBoxCalendar.removeAllItems();
        jComboBoxCalendar.addItem(m_Res.getString("none_calendar"));
        m_CalendarCode.add(null);
        // Selects "none" at index 0, and the post-increment moves i to 1 for the first real
        // calendar.
        jComboBoxCalendar.setSelectedIndex(i++);
        while (it.hasNext())
        {
            String calendar = (String)it.next();
            m_CalendarCode.add(calendar);
            jComboBoxCalendar.addItem(
                CalendarFactory.getDisplayName(calendar, m_bLocalized ? m_Selected.getJavaLocale(false) : m_Locale));
            // Case-insensitive match. There is no user-defined branch, so a calendar ID that is
            // not listed leaves "none" selected.
            if (calendar.equalsIgnoreCase(m_Selected.getCalendarID())) //NOI18N
                jComboBoxCalendar.setSelectedIndex(i);
            i++;
        }
     }

     private void jTimeZoneButtonActionPerformed(java.awt.event.ActionEvent evt)
     {
    	TimeZone select;
    	// The chooser opens on the context's current zone, or on the JVM default when none is set.
    	if (m_Selected.isTimeZoneSet())
    		select = m_Selected.getTimeZone();
    	else
    		select = TimeZone.getDefault();

    	// The chooser is created once and then reused, with only its selected zone reset on later
    	// openings.
    	if (m_TimeZoneChooser == null)
        {
    		m_TimeZoneChooser = new JTimeZoneChooser(m_Locale, select, false, false);
        }
    	else
            m_TimeZoneChooser.setTimeZone(select);

        JOptionPane tzDlg = new JOptionPane(m_TimeZoneChooser, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        tzDlg.setLocale(m_Locale);
        // Locale and component orientation are applied to both the option pane and its dialog, so
        // right-to-left display locales lay the chooser out right-to-left.
        tzDlg.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        JDialog tzDialog = tzDlg.createDialog(this, m_Res.getString("Select_Time_Zone"));
        tzDialog.setLocale(m_Locale);
        tzDialog.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        // createDialog returns a modal dialog, so show blocks here until the user closes it, and
        // the chosen option can be read afterwards.
        tzDialog.show();
        tzDialog.dispose();
        Integer okay_or_cancel = (Integer)tzDlg.getValue();
        // Only OK stores the zone, and only its ID is kept. Cancel or closing the window leaves
        // m_Selected unchanged. storeValues never touches the time zone.
        if (okay_or_cancel!=null && okay_or_cancel.equals(new Integer(JOptionPane.OK_OPTION)))
        {
            m_Selected.setTimeZone(m_TimeZoneChooser.getTimeZone().getID());
            fillTimeZone();
        }
     }

     private void jCollationButtonPressed(java.awt.event.ActionEvent evt)
     {
    	// An empty string is passed to the chooser when no collator is set.
    	String select = ""; //NOI18N
         if (m_Selected.isCollatorIDSet())
    		select = m_Selected.getCollatorID();
    	// The collator chooser is created once with the display locale and the localize flag, then
    	// reused with only its selection reset.
    	if (m_CollatorChooser == null)
            m_CollatorChooser = new CollatorPanel(m_Locale, m_bLocalized);
    	m_CollatorChooser.setSelectedCollator(select);

        JOptionPane collationDlg = new JOptionPane(m_CollatorChooser, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        collationDlg.setLocale(m_Locale);
        collationDlg.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        JDialog collationDialog = collationDlg.createDialog(this, m_Res.getString("select_collation_title"));
        collationDialog.setLocale(m_Locale);
        collationDialog.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        collationDialog.show();
        collationDialog.dispose();
        Integer okay_or_cancel = (Integer)collationDlg.getValue();
        // Only OK writes the chosen collator ID and refreshes the label. Any other outcome leaves
        // the context as it was.
        if (okay_or_cancel!=null && okay_or_cancel.equals(new Integer(JOptionPane.OK_OPTION)))
        {
            m_Selected.setCollatorID(m_CollatorChooser.getSelectedCollator());
            fillCollation();
        }
     }

    public boolean isJDK14orNewer()
    {
        // Compares class-version strings lexicographically. For example "52.0" compares greater
        // than "48.0" and gives true, while the fallback "44.0", used when the property is absent,
        // gives false.
        String v = System.getProperty("java.class.version", "44.0"); // NOI18N
        return "48.0".compareTo(v) <= 0;
    }


    /**
     * Help panes, shown only when help is on: one for the basic tab and one for the advanced tab.
     */
    private LineBreakTextArea jTextAreaHelp;
    private LineBreakTextArea jTextAreaHelpAdvanced;
    private JPanel jPanel2;
    private JTabbedPane jTabs;
    private JLabel jLabelLanguage;
    private JComboBox jComboEncoding;
    private JLabel jLabelVariant;
    private JLabel jLabelEncoding;
    private JTextField jTextFieldVariant;
    private JPanel jBasicPanel;
    private JPanel jAdvancedPanel;
    private JLabel jLabelRegion;
    private JLabel jLabelScript;
    private JLabel jLabelCurrency;
    /**
     * Shows the current time zone text next to the edit button. jLabelTimeZoneLB is the caption in
     * column 0.
     */
    private JLabel jLabelTimeZone;
    private JLabel jLabelTimeZoneLB;
    private JLabel jLabelCalendar;
    private JLabel jLabelCollation;
    /**
     * Shows the current collator name or raw ID next to the collation button.
     */
    private JLabel jLabelCollatorID;
    private JComboBox jComboBoxLanguage;
    private JComboBox jComboBoxRegion;
    private JComboBox jComboBoxScript;
    private JComboBox jComboBoxCurrency;
    private JComboBox jComboBoxCalendar;
    private JButton jTimeZoneButton;
    private JButton jCollationButton;
    /**
     * When true, entry names follow the edited context's own language instead of m_Locale.
     */
    private boolean m_bLocalized  = false;
    private boolean m_bShowTips = false;
    /**
     * Display locale for the bundle, dialogs and the non-localized names.
     */
    private Locale m_Locale;
    /**
     * Working copy edited by every control. Each fill method reads it to decide the selection.
     */
    private iContext m_Selected;
    /**
     * Parallel code lists: element k is the code behind combo item k, and element 0 is null for
     * "none". Each is replaced whenever its combo is refilled.
     */
    private Vector<String> m_LangCode;
    private Vector<String> m_RegionCode;
    private Vector<String> m_CurrencyCode;
    private Vector<String> m_ScriptCode;
    private Vector<String> m_CalendarCode;
    private ResourceBundle m_Res;
    /**
     * Set while controls are refilled, so item events are ignored by storeValues and by the
     * language handler.
     */
    private boolean m_bRebuilding;
    /**
     * Two-argument display pattern from the bundle, shared by the language, region, script,
     * currency and time zone entries.
     */
    private MessageFormat mf;
    /**
     * Created on first use and kept for later openings of the time zone dialog.
     */
    private JTimeZoneChooser m_TimeZoneChooser;
    private CollatorPanel m_CollatorChooser;
}
