/*
 * Builds a Swing panel where the user picks a collator type from a combo box and edits that
 * collator's properties in a panel shown beneath it. At construction one prototype collator is
 * made per ID from CollatorFactory, and buildJPanel gives each one a container whose property
 * combos use ComboHelper to write choices back into the collator. All property panels share one
 * grid cell and are sized alike, and the type combo's listener hides the old panel and shows the
 * chosen one. Combo items and m_CollatorPropertyPanels stay index-aligned, with index 0 as the
 * none entry.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.text.CollatorFactory;
import com.zallador.g11n.text.wmCollator;
import com.zallador.g11n.util.iContext;
import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * CollatorPanel holds a JComboBox with all the available wmCollators.<br>
 * wmCollator properties are displayed in other JPanels that are shown when the client
 * selects a different wmCollator in the JComboBox.<br>
 */
public class CollatorPanel extends JPanel {

    /* User Interface */
    private JLabel jCollatorTypeLabel;
    private JComboBox CollatorTypeSelection;

    /**
     * Collator being edited, or null while the none entry is selected; the locale combo listener
     * writes to it.
     */
    private wmCollator m_CurrentCollator;
    /**
     * The one property panel currently visible; the others in the shared grid cell are hidden.
     */
    private JPanel m_CurrentCollatorPanel;
    private Locale m_Locale;
    private boolean m_Localized;
    /**
     * Controls both building the locale row in buildJPanel and syncing it in setSelectedCollator.
     */
    private boolean m_ShowLocales = false;
    /**
     * One CollatorContainer per combo item, in the same order; index 0 holds the none entry with
     * an empty panel and a null collator.
     */
    private Vector m_CollatorPropertyPanels = new Vector();

    private ResourceBundle m_Res;// resource bundle, gets set on creation

    /** sets the selected collator
     * @param p_ID
     */
    public void setSelectedCollator(String p_ID) {
        // A null or empty ID falls to the else branch and selects the none entry.
        if (p_ID != null && p_ID.length() > 0) {
            // Changing the selection runs the type listener, which already swaps the visible panel
            // and sets m_CurrentCollator to the container's stored collator.
            CollatorTypeSelection.setSelectedItem(CollatorFactory.getDisplayName(CollatorFactory.getCollatorType(p_ID), m_Locale));
            // The fresh instance is assigned after the selection change, because the listener
            // would otherwise overwrite it with the stored prototype.
            m_CurrentCollator = CollatorFactory.getInstance(CollatorFactory.getCollatorType(p_ID), p_ID, "en-US");
            m_CurrentCollatorPanel.setVisible(false);
            CollatorContainer cc = (CollatorContainer) m_CollatorPropertyPanels.get(CollatorTypeSelection.getSelectedIndex());
            m_CurrentCollatorPanel = cc.m_Janel;
            // Storing the new instance in the container makes ComboHelper's setProperty calls and
            // later reselection of this type act on it.
            cc.m_Value = m_CurrentCollator;
            m_CurrentCollatorPanel.setVisible(true);
            // Each property combo is synced using default-locale display names, as buildJPanel
            // filled them; every change runs ComboHelper, which writes the same value back.
            Enumeration f = m_CurrentCollator.getAvailableProperties();
            while (f.hasMoreElements()) {
                String prop = (String) f.nextElement();
                JComboBox jcb = cc.m_Combos.get(prop);
                jcb.setSelectedItem(m_CurrentCollator.getPropValueDisplayName(m_CurrentCollator.getProperty(prop), Locale.getDefault()));
            }
            if (m_CurrentCollator.isLocaleSensitive() && m_ShowLocales) {
                cc.m_LocaleCombo.setSelectedLocale(m_CurrentCollator.getLocale());
            }
        } else {
            m_CurrentCollator = null;
            // Index 0 is the none entry; the explicit panel swap below also covers the case where
            // index 0 was already selected and no event fired.
            CollatorTypeSelection.setSelectedIndex(0);
            m_CurrentCollatorPanel.setVisible(false);
            CollatorContainer cc = (CollatorContainer) m_CollatorPropertyPanels.get(0);
            m_CurrentCollatorPanel = cc.m_Janel;
            m_CurrentCollatorPanel.setVisible(true);
        }
    }

    /** returns a string representing the selected Collator
     * @return
     */
    public String getSelectedCollator() {
        if (m_CurrentCollator == null) {
            return "";
        } else {
            return m_CurrentCollator.toString();
        }
    }

    /**
	 * Initiates the panel.<br>
	 * Localization strings are affected.<br>
	 * @param p_Locale      locale of wmCollator names NOT to be confused with the locale of the properties of the collator
	 * default locale of wmCollator property values is locale-independent
	 * @param p_Localized   if set to true, the corresponding locales are displayed, else internal locale_code
	 */
    public CollatorPanel(Locale p_Locale, boolean p_Localized) {
        m_Locale = p_Locale;
        m_Localized = p_Localized;
        // The bundle must be loaded before initComponents, which reads all label texts from it.
        m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.CollatorPanelRes", m_Locale);
        initComponents();
    }

    /**
	 * Initiates the panel.<br>
	 * Localization strings are affected.<br>
	 * @param p_Locale      locale of Collator names NOT to be confused with the locale of the properties of the collator
	 * default locale of Collator property values is locale-independent
	 * Does not show locales
	 */
    public CollatorPanel(Locale p_Locale) {
        this(p_Locale, false);
        m_ShowLocales = false;
    }

    private void initComponents() {
        jCollatorTypeLabel = new JLabel();
        CollatorTypeSelection = new JComboBox<Object>();
        this.setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;

        //CollatorType label
        jCollatorTypeLabel.setText(m_Res.getString("Collatortype"));
        // The first three components leave gridy relative with gridx 0, so GridBagLayout stacks
        // them in rows 0, 1 and 2: label, type combo, spacer.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.gridx = 0;//gridBag 0
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridwidth = 2;//width = 2
        add(jCollatorTypeLabel, gridBagConstraints);

        //collator combo
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.gridx = 0;//gridBag 0,1
        gridBagConstraints.gridwidth = 2;//width = 2
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(CollatorTypeSelection, gridBagConstraints);

        //label
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.gridx = 0;//gridBag 0,1
        gridBagConstraints.gridwidth = 2;//width = 2
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(" "), gridBagConstraints);

        //properties
        Dimension maxdim = new Dimension(0, 0);
        // The none entry's container goes in first so it sits at index 0, matching the none item
        // added to the combo below.
        CollatorContainer ccont = new CollatorContainer();
        ccont.m_Janel = new JPanel();
        ccont.m_Value = null;
        m_CollatorPropertyPanels.add(ccont);
        m_CurrentCollatorPanel = ccont.m_Janel;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipadx = 10;
        gridBagConstraints.gridx = 0;//gridBag 0,1
        // Every property panel goes into the same cell at row 3; GridBagLayout skips hidden
        // components, so switching panels swaps the content in place.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;//width = 2
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        add(m_CurrentCollatorPanel, gridBagConstraints);
        // load the available wmCollators into combobox
        CollatorTypeSelection.addItem(m_Res.getString("none"));
        Enumeration e = CollatorFactory.getAvailableIDs();
        while (e.hasMoreElements()) {
            String id = (String) e.nextElement();
            // One prototype collator per ID; its container is appended in the same iteration as
            // its combo item, which keeps both lists index-aligned.
            CollatorContainer cc = buildJPanel(CollatorFactory.getInstance(CollatorFactory.getCollatorType(id), id, "en-US"));
            m_CollatorPropertyPanels.add(cc);
            CollatorTypeSelection.addItem(CollatorFactory.getDisplayName(id, m_Locale));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 10;
            gridBagConstraints.gridx = 0;//gridBag 0,1
            gridBagConstraints.gridy = 3;
            gridBagConstraints.gridwidth = 2;//width = 2
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            Dimension dim = cc.m_Janel.getPreferredSize();
            if (dim.width > maxdim.width) {
                maxdim.width = dim.width;
            }
            if (dim.height > maxdim.height) {
                maxdim.height = dim.height;
            }
            add(cc.m_Janel, gridBagConstraints);
            if (m_CurrentCollatorPanel == null) {
                m_CurrentCollatorPanel = cc.m_Janel;
                m_CurrentCollator = cc.m_Value;
            } else {
                cc.m_Janel.setVisible(false);
            }
        }
        // Fixing the minimum, preferred and maximum size to maxdim stops the layout from resizing
        // when the user switches type.
        Enumeration panels = m_CollatorPropertyPanels.elements();
        while (panels.hasMoreElements()) {
            CollatorContainer cc = (CollatorContainer) panels.nextElement();
            JPanel jp = cc.m_Janel;
            jp.setMinimumSize(maxdim);
            jp.setPreferredSize(maxdim);
            jp.setMaximumSize(maxdim);
            // The none panel keeps JPanel's default FlowLayout, so the cast to GridBagLayout is
            // done only for panels built by buildJPanel.
            if (cc.m_Value != null) {
                ((GridBagLayout) jp.getLayout()).invalidateLayout(jp);
            }

        }

        //WMCollator select listener
        CollatorTypeSelection.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                // Deselection events are ignored; only the newly selected item triggers the swap,
                // and m_CurrentCollator becomes null for the none entry.
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    m_CurrentCollatorPanel.setVisible(false);
                    CollatorContainer cc = (CollatorContainer) m_CollatorPropertyPanels.get(((JComboBox) evt.getSource()).getSelectedIndex());
                    m_CurrentCollatorPanel = cc.m_Janel;
                    m_CurrentCollator = cc.m_Value;
                    m_CurrentCollatorPanel.setVisible(true);
                }
            }
        });
    }

    /**
     * Builds the container for one collator: a titled GridBagLayout panel with an optional locale
     * row and one label-and-combo row per property, labels in column 0 and controls in column 1.
     */
    private CollatorContainer buildJPanel(wmCollator p_Collator) {
        CollatorContainer result = new CollatorContainer();
        result.m_Value = p_Collator;
        result.m_Combos = new Hashtable<>();
        GridBagConstraints gridBagConstraints;
        JPanel jp = new JPanel();
        jp.setBorder(new TitledBorder(m_Res.getString("properties")));
        result.m_Janel = jp;
        jp.setLayout(new GridBagLayout());
        if (p_Collator.isLocaleSensitive() && m_ShowLocales) {
            JLabel label = new JLabel(m_Res.getString("Locale"));
            LocaleCombo jLocaleCombo = new LocaleCombo(p_Collator.getLocale().toString(), m_Locale, 1, m_Localized, false, false);
            result.m_LocaleCombo = jLocaleCombo;
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 10;
            gridBagConstraints.gridx = 0;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            jp.add(label, gridBagConstraints);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            jp.add(jLocaleCombo, gridBagConstraints);
            jLocaleCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    if (evt.getStateChange() == ItemEvent.SELECTED) {
                        LocaleCombo lc = (LocaleCombo) evt.getSource();
                        iContext ic = lc.getIContextValueAt(lc.getSelectedIndex());
                        // Writes to the current collator, which is this panel's collator while the
                        // panel is visible.
                        m_CurrentCollator.setLocale(ic.getJavaLocale(true));
                    }
                }
            });
        }
        Enumeration g = p_Collator.getAvailableProperties();
        while (g.hasMoreElements()) {
            String prop = (String) g.nextElement();
            JLabel label = new JLabel(p_Collator.getPropValueDisplayName(prop, m_Locale));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.ipadx = 10;
            gridBagConstraints.gridx = 0;
            // Weights 0.3 and 0.7 split any extra width between the label and combo columns in
            // that ratio.
            gridBagConstraints.weightx = 0.3;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            jp.add(label, gridBagConstraints);
            JComboBox combo = new JComboBox();
            // Raw values are kept in the same order as the display items, so ComboHelper maps the
            // selected index back: with raw values A and B, picking item 1 sets B.
            Vector values = new Vector();
            Enumeration f = p_Collator.getAvailableValues(prop);
            while (f.hasMoreElements()) {
                String value = (String) f.nextElement();
                values.add(value);
                combo.addItem(p_Collator.getPropValueDisplayName(value, Locale.getDefault()));
            }
            // The current value is preselected before the listener is attached, so this initial
            // selection never calls setProperty.
            combo.setSelectedItem(p_Collator.getPropValueDisplayName(p_Collator.getProperty(prop), Locale.getDefault()));
            result.m_Combos.put(prop, combo);
            Vector vect = (values);
            combo.addItemListener(new ComboHelper(prop, vect, result));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 0.7;
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            jp.add(combo, gridBagConstraints);
        }
        // For the binary type, a filler label with weighty 1 takes the spare vertical space,
        // pinning the rows to the top.
        if (p_Collator.getType().equals("binary")) {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 1;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            jp.add(new JLabel(" "), gridBagConstraints);
        }
        return result;
    }


}
