/*
 * Item listener for one property combo; on selection it maps the selected index into the stored
 * raw-value list and sets that property on the container's collator.
 */
package com.zallador.g11n.ui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JComboBox;

class ComboHelper implements ItemListener {

    String m_prop;
    Vector m_vect;
    CollatorContainer m_Cc;

    public ComboHelper(String p_prop, Vector p_vect, CollatorContainer p_Cc) {
        m_prop = p_prop;
        m_vect = p_vect;
        m_Cc = p_Cc;
    }

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            // m_Value is read at event time, so the collator that was swapped in most recently is
            // the one updated.
            m_Cc.m_Value.setProperty(m_prop, (String) m_vect.get(((JComboBox) itemEvent.getSource()).getSelectedIndex()));
        }
    }
}
