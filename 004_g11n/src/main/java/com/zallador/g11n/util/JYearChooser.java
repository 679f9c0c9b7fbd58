package com.zallador.g11n.util;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 *  This is an custom component allowing users to select a Calendar year,
 *  ie. 1971 or 1995AD.
 *
 */
public class JYearChooser extends JPanel implements PropertyChangeListener {

    /* Resources */
    private ResourceBundle m_Res;

    /* The spinwidget to choose the numbers */
    private JIntlSpinControl m_SpinControl = null;

    /* Locale */
    private Locale m_Locale = null;

    /**
     *  Construct with year and locale
     */
    public JYearChooser(int p_Year, Locale p_Locale) {

        // Set locale
        if (p_Locale != null) {
            m_Locale = p_Locale;
        }
        else {
            m_Locale = Locale.getDefault();
        }

        // Get resources
        m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.JYearChooserRes");

        // Create spin control
        int lowerLimit = Integer.parseInt(m_Res.getString("LowerLimit"));
        int upperLimit = Integer.parseInt(m_Res.getString("UpperLimit"));

        m_SpinControl = new JIntlSpinControl(lowerLimit,
                upperLimit, p_Year, m_Locale,
                JIntlSpinControl.SPIN_STANDARD);
        // Listen for property change events
        m_SpinControl.addPropertyChangeListener(this);


        // Add to panel with border layout
        setLayout(new BorderLayout());
        add(m_SpinControl, BorderLayout.CENTER);
    }


    /**
     *  Set year using SpinControl
     */
    public void setYear(int p_Year) {
        if (m_SpinControl != null) {
            m_SpinControl.setValue(p_Year);

        }
    }


    /**
     *  Get year using SpinControl
     */
    public int getYear() {
        // The constructor always creates the spin control, so -1 is only a guard value.
        if (m_SpinControl != null) {
            return m_SpinControl.getValue();
        }

        // No spin control available
        return -1;
    }


    /*
     *  SpinControl property events from the spin control
     */

    /**
     *  Detect property change event from spin control and
     *  forward value changes as "year" events.
     */
    public void propertyChange(PropertyChangeEvent propertyChangeEvent) {

        // Only the spin control's "value" events are passed on, renamed to "year" with the same
        // old and new values.
        if (propertyChangeEvent.getPropertyName().equals("value") == true) {


            firePropertyChange("year",
                    propertyChangeEvent.getOldValue(),
                    propertyChangeEvent.getNewValue());



        }
    }

}
