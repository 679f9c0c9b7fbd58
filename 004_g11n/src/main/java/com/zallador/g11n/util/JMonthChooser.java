package com.zallador.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormatSymbols;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * JMonthChooser Panel.
 */
public class JMonthChooser extends JPanel implements ItemListener {
    private Locale m_Locale;
    private int m_Month;
    /**
     * Holds one entry per non-empty month name of the locale.
     */
    private JComboBox m_MonthsCombo = new JComboBox();

    /**
     * Constructor without parameters.
     */
    public JMonthChooser() {
        // Month indices are 0-based, matching DateFormatSymbols.getMonths(), so 0 is the first
        // month.
        this(0, null);
    }

    /**
     * Constructor with parameters.
     * 
     * @param	p_Month	The month to display
     */
    public JMonthChooser(int p_Month) {
        this(p_Month, null);
    }

    /**
     * Constructor with parameters.
     * 
     * @param	p_Month		The month to display
     * @param	p_Locale	The Locale to use
     */
    public JMonthChooser(int p_Month, Locale p_Locale) {
        if (p_Locale == null) {
            m_Locale = Locale.getDefault();
        } else {
            m_Locale = p_Locale;
        }
        m_Month = p_Month;
        // The listener is attached before the combo is filled, so it already sees the selection
        // that filling produces.
        m_MonthsCombo.addItemListener(this);
        m_MonthsCombo.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        fillNames();
        if (p_Month >= 0 && p_Month < m_MonthsCombo.getItemCount()) {
            // Filling may have changed m_Month through the listener, so the requested month is
            // selected again here.
            m_MonthsCombo.setSelectedIndex(p_Month);
        }
        setLayout(new BorderLayout());
        add(m_MonthsCombo, BorderLayout.CENTER);
    }

    /**
     * Fill Months JComboBox.
     */
    private void fillNames() {
        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(m_Locale);
        String[] monthNames = dateFormatSymbols.getMonths();
        // Removes earlier names so that a refill does not append duplicates.
        if (m_MonthsCombo.getItemCount() != 0) {
            m_MonthsCombo.removeAllItems();
        }
        for (int i = 0; i < monthNames.length; i++) {
            // getMonths() can return a trailing empty entry, for example 13 entries in the
            // Gregorian calendar, and such entries are skipped.
            if (monthNames[i] != null && monthNames[i].length() > 0) {
                m_MonthsCombo.addItem(monthNames[i]);
            }
        }
        m_MonthsCombo.setSelectedIndex(m_Month);
    }

    /**
     * The data state has changed(ItemListener).
     * 
     * @param	iEvt	The event to process
     */
    public void itemStateChanged(ItemEvent iEvt) {
        int index;
        // An index of -1, meaning nothing is selected, leaves m_Month unchanged.
        if ((index = m_MonthsCombo.getSelectedIndex()) >= 0) {
            int oldMonth = m_Month;
            m_Month = index;
            if (oldMonth != m_Month) {
                firePropertyChange("month", oldMonth, m_Month);
            }
        }
    }

    /**
     * Set the current Month.
     * 
     * @param	p_Month	The current Month
     */
    public void setMonth(int p_Month) {
        // Out-of-range months are ignored. m_Month is updated by the item listener, not directly
        // here.
        if (p_Month < m_MonthsCombo.getItemCount() && p_Month >= 0) {
            m_MonthsCombo.setSelectedIndex(p_Month);
        }
    }

    /**
     * Return the current Month.
     * 
     * @return the current Month
     */
    public int getMonth() {
        return m_Month;
    }

}
