/*
 * Lets the user pick a time of day with hour, minute and second combo boxes, plus AM/PM radio
 * buttons when the locale's short time format is 12-hour. The chosen time is kept in m_Time as
 * milliseconds since midnight. drawPanel rebuilds every control from that value, and each later
 * combo or AM/PM change goes through getTime to recompute m_Time and fire a "time" property
 * change. The locale sets the 12/24-hour mode (via use24h), the AM/PM labels, the separator labels
 * read from a resource bundle, and the component orientation. setLocale and setUse24Hour rebuild
 * the panel, while the other setters only change selections in the existing combos.
 */
package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This class implements a Time Panel.
 */
public class JTimeChooser extends JPanel implements ActionListener {
    private Locale m_Locale;
    /**
     * Supplies the separator texts that drawPanel places between the hour, minute and second
     * combos.
     */
    private ResourceBundle rb;
    private JComboBox m_Hours;
    private JComboBox m_Minutes;
    private JComboBox m_Seconds;
    private JRadioButton m_AM;
    private JRadioButton m_PM;
    /**
     * When true, hours run 0-23 and the AM/PM buttons are left out of the layout; when false,
     * hours run 1-12 and the buttons pick the half of the day.
     */
    private boolean m_24h;
    /**
     * Milliseconds since midnight, kept below 86400000 by the modulo in the constructor and
     * setTime; drawPanel derives the initial selections from it.
     */
    int m_Time;

    /**
     * Class constructor.
     */
    public JTimeChooser() {
        // A negative time makes the other constructor use the current local time.
        this(-1, Locale.getDefault());
    }

    /**
     * Class constructor.
     * 
     * @param	p_Milliseconds The time in milliseconds
     * @param	p_Locale The locale to be used
     */
    public JTimeChooser(long p_Milliseconds, Locale p_Locale) {
        if (p_Milliseconds < 0) {
            p_Milliseconds = new Date().getTime();
            // Adding the default zone offset turns the UTC instant into local wall-clock
            // milliseconds, so the modulo below yields the local time of day rather than the UTC
            // one.
            p_Milliseconds += TimeZone.getDefault().getOffset(p_Milliseconds);
        }

        // Keep only the time of day
        m_Time = (int)(p_Milliseconds % 86400000L);
        if (p_Locale != null) {
            m_Locale = p_Locale;
        } else {
            m_Locale = Locale.getDefault();
        }
        m_24h = use24h(m_Locale);

        rb = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.JTimeChooserMessages", p_Locale);
        // m_Locale and m_24h must be set before this call, because drawPanel reads both.
        drawPanel();
    }

    /*
     * @see java.awt.Component#setLocale(Locale)
     */
    public void setLocale(Locale p_Locale) {
        // A null locale leaves the current locale, format and controls unchanged.
        if (p_Locale == null)
            return;

        super.setLocale(p_Locale);
        m_Locale = p_Locale;
        m_24h = use24h(m_Locale);
        rb = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.JTimeChooserMessages", m_Locale);

        // The panel is rebuilt so that the hour range, AM/PM labels, separators and orientation
        // follow the new locale.
        drawPanel();
    }

    /**
     * Draw the panel.
     */
    protected void drawPanel() {
        // Drops the old controls so that repeated calls do not stack duplicate combos.
        removeAll();

        // Example: m_Time 47109000 gives 13 hours, 5 minutes and 9 seconds.
        int hours = (m_Time / 3600000) % 24;
        int minutes = (m_Time / 60000) % 60;
        int seconds = (m_Time / 1000) % 60;

        m_Seconds = new JComboBox();

        m_Seconds.setRenderer(new CellRenderer());

        for (int x = 0; x < 60; x++) {
            m_Seconds.addItem(new Integer(x));
        }
        // The selection is made before the listener is attached, so building the panel fires no
        // property change.
        m_Seconds.setSelectedIndex(seconds);
        m_Seconds.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    firePropertyChange();
                }
            }
        });
        m_Seconds.setEditable(false);

        m_Minutes = new JComboBox();
        m_Minutes.setRenderer(new CellRenderer());

        for (int x = 0; x < 60; x++) {
            m_Minutes.addItem(new Integer(x));
        }
        m_Minutes.setSelectedIndex(minutes);
        m_Minutes.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    firePropertyChange();
                }
            }
        });

        m_Minutes.setEditable(false);

        m_Hours = new JComboBox();
        m_Hours.setRenderer(new CellRenderer());
        /* Hours 0-23 in 24h format, 1-12 otherwise */
        int limit = 24;
        int start = 0;

        if (m_24h == false) {
            start = 1;
            limit = 13;
        }

        // In 12-hour mode the items are 1..12, so item value and index differ; the hour is
        // therefore selected by value, not by index.
        for (int x = start; x < limit; x++) {
            m_Hours.addItem(new Integer(x));
        }

        /* Select the hour according to time format */
        limit = ((hours % 12) != 0) ? (hours % 12) : 12;
        if (m_24h) {
            limit = hours;
        }

        m_Hours.setSelectedItem(new Integer(limit));
        m_Hours.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    firePropertyChange();
                }
            }
        });

        m_Hours.setEditable(false);

        DateFormatSymbols dfs = new DateFormatSymbols(m_Locale);

        String[] ampm = dfs.getAmPmStrings();

        m_AM = new JRadioButton(ampm[0]);
        m_PM = new JRadioButton(ampm[1]);

        m_AM.setMaximumSize(m_AM.getPreferredSize());
        m_PM.setMaximumSize(m_PM.getPreferredSize());

        m_AM.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        m_PM.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

        ButtonGroup group = new ButtonGroup();
        group.add(m_AM);
        group.add(m_PM);

        // Example: hours 13 selects PM and hours 0 selects AM; the ButtonGroup keeps only one of
        // the two selected.
        m_AM.setSelected((m_Time / 3600000) % 24 < 12);
        m_PM.setSelected((m_Time / 3600000) >= 12);
        m_AM.addActionListener(this);
        m_PM.addActionListener(this);

        setLayout(new FlowLayout(FlowLayout.TRAILING));
        setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

        add(m_Hours);
        add(new JLabel(rb.getString("hourMinuteControlSeparator")));
        add(m_Minutes);
        add(new JLabel(rb.getString("minuteSecondsControlSeparator")));
        add(m_Seconds);

        // The AM/PM buttons are still created in 24-hour mode because setHour, setTime and getTime
        // refer to them, but they are not shown.
        if (m_24h == false) {
            add(m_AM);
            add(m_PM);
        }

        revalidate();
        repaint();
    }

    /**
     * Checks whether the short time format of the locale shows 24 hours,
     * by formatting a fixed afternoon time and looking for "17".
     */
    protected boolean use24h(Locale p_Locale) {
        // A fixed instant and an explicit zone make the result independent of the current clock
        // and the default time zone.
        Date date = new Date(Long.parseLong("1059005646132"));
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, p_Locale);
        // The probe instant is 17:14 at UTC-7, whatever the default time zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-07:00"));
        String formatted = formatter.format(date);
        // A 12-hour pattern would render this hour as 5, so finding "17" is taken to mean the
        // locale uses 24-hour time.
        int index = formatted.indexOf("17");
        DEBUG.println("JTimeChooser: " + formatted + " " + index);
        if (index < 0) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * Return the time format.
     * 
     * @return true if the time shows 24 hours, false otherwise.
     */
    public boolean getUse24Hour() {
        return m_24h;
    }

    /**
     * Set the time panel 12/24 hour format.
     * 
     * @param value If true the time shows 24 hours.
     */
    public void setUse24Hour(boolean value) {
        if (m_24h != value) {
            m_24h = value;
            // A rebuild is needed because the hour items and the visibility of the AM/PM buttons
            // both depend on the mode.
            drawPanel();
        }
    }

    /**
     * Set the current hour.
     * 
     * @param hour current hour
     */
    public void setHour(int hour) {
        // Out-of-range hours are ignored and leave the current selection as it is.
        if ((hour > 23) || (hour < 0)) {
            return;
        }

        if (m_24h) {
            m_Hours.setSelectedItem(new Integer(hour));
        } else {
            int value = hour;
            // Example in 12-hour mode: 0 selects 12 with AM, 12 selects 12 with PM, and 15 selects
            // 3 with PM.
            value = (value == 0) ? 12 : value;
            if (value > 12) {
                value -= 12;
            }
            m_Hours.setSelectedItem(new Integer(value));

            m_AM.setSelected(hour < 12);
            m_PM.setSelected(hour > 11);
            // The AM/PM change alone fires no event, so the time is recomputed and published here.
            firePropertyChange();
        }
    }

    /**
     * Set the current minute.
     * 
     * @param minute current minute
     */
    public void setMinute(int minute) {
        if ((minute > 59) || (minute < 0)) {
            return;
        }
        m_Minutes.setSelectedItem(new Integer(minute));
    }

    /**
     * Set the current seconds.
     * 
     * @param secs  current seconds
     */
    public void setSeconds(int secs) {
        if ((secs > 59) || (secs < 0)) {
            return;
        }
        m_Seconds.setSelectedItem(new Integer(secs));
    }

    /**
     * Set the current time.
     * 
     * @param p_Milliseconds   current time in millisedconds
     */
    public void setTime(long p_Milliseconds) {
        // Stores the time of day first; the combo selections below then fire item events that
        // recompute m_Time from the controls.
        m_Time = (int)(p_Milliseconds % 86400000L);

        if (m_24h) {
            m_Hours.setSelectedItem(new Integer((int)((p_Milliseconds / 3600000L) % 24)));
        } else {
            // Example: 15:05 gives 15 % 12 = 3, so hour 3 is selected with PM; midnight and noon
            // both become 12.
            int value = (int)((p_Milliseconds / 3600000L) % 12);
            value = (value == 0) ? 12 : value;

            m_Hours.setSelectedItem(new Integer(value));

            m_AM.setSelected(((int)((p_Milliseconds / 3600000L) % 24)) < 12);
            m_PM.setSelected(((int)((p_Milliseconds / 3600000L) % 24)) >= 12);
        }
        m_Minutes.setSelectedItem(new Integer((int)((p_Milliseconds / 60000L) % 60)));
        m_Seconds.setSelectedItem(new Integer((int)((p_Milliseconds / 1000L) % 60)));
    }

    /**
     * Return the current time.
     * 
     * @return the selected time of day in milliseconds
     */
    public long getTime() {
        // In 24-hour mode the selected item is the hour itself; otherwise it is 1-12 and is
        // corrected with the AM/PM state below.
        int hours = ((Integer)m_Hours.getSelectedItem()).intValue();

        if (m_24h == false) {
            if (m_PM.isSelected()) {
                hours = hours + 12;
                // 12 PM adds up to 24, which is folded back to noon; 12 AM becomes 0 below.
                if (hours > 23) {
                    hours = 12;
                }
            } else if (hours == 12) {
                hours = 0;
            }
        }
        // For minutes and seconds the index equals the value, because their items are 0..59 in
        // order.
        int minutes = m_Minutes.getSelectedIndex();
        int seconds = m_Seconds.getSelectedIndex();

        DEBUG.println("JTimeChooser:getTime: " + hours + " " + minutes + " " + seconds);
        // Example: 3 PM, 5 minutes and 9 seconds gives hours 15 and ((15 * 60 + 5) * 60 + 9) *
        // 1000 = 54309000 ms.
        return (((hours * 60 + minutes) * 60 + seconds) * 1000);
    }

    /**
     * Fire a property change event.
     */
    public void firePropertyChange() {
        // Called by the combo item listeners; an unchanged value still calls the inherited method
        // with equal old and new values.
        int oldTime = m_Time;
        m_Time = (int)getTime();
        firePropertyChange("time", oldTime, m_Time);
    }

    /**
     * Renders each combo item as two digits using the locale's decimal symbols, so 7 shows as 07.
     */
    private class CellRenderer extends JLabel implements ListCellRenderer {
        public CellRenderer() {
            super();
            setOpaque(true);
            setBorder(new EmptyBorder(1, 5, 1, 5));
            setText(" ");
            setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        }

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Trailing alignment keeps the digits against the end edge in both left-to-right and
            // right-to-left orientations.
            setHorizontalAlignment(SwingConstants.TRAILING);
            DecimalFormat df = new DecimalFormat("00", new DecimalFormatSymbols(m_Locale));
            // Format only numbers with two digits
            if (value instanceof Number) {
                setText(df.format((Number)value));
            } else {
                setText(value.toString());
            }
            setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
            setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
            setFont(list.getFont());
            return this;
        }

    }

    // Listens to action events from the AM/PM buttons
    public void actionPerformed(ActionEvent e) {
        // Clicking the already selected AM or PM button leaves the time unchanged, so nothing is
        // fired.
        int oldTime = m_Time;
        m_Time = (int)getTime();
        if (m_Time != oldTime)
            firePropertyChange("time", oldTime, m_Time);
    }

}
