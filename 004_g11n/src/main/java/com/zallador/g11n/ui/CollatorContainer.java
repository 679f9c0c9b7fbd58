/*
 * Holds one collator entry's property panel, its combos keyed by property name, an optional locale
 * combo and its collator.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.text.wmCollator;

import java.util.Hashtable;

import javax.swing.JComboBox;
import javax.swing.JPanel;

/**
 * Internal Ui helper class
 */
class CollatorContainer {
    public JPanel m_Janel;
    public Hashtable<String, JComboBox> m_Combos;
    public LocaleCombo m_LocaleCombo;
    public wmCollator m_Value;
}
