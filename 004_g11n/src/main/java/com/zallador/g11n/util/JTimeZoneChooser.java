/*
 * A Swing panel lets the user pick a time zone from one of two trees, one listing zones by ID and
 * one by offset, which radio buttons swap into a single scroll pane. It shows the chosen zone's
 * ID, raw GMT offset, long and short names and daylight-saving use in read-only fields. The
 * constructor builds the layout and calls setTimeZone to fill the fields, and only then attaches
 * the tree selection listeners, so the initial selections reach none of them. Each later tree
 * selection updates the shared m_CurrentTZ and the fields and fires a "timezone" property change,
 * while the optional checkbox fires "timezonelink" through setLinked. When clearing is enabled,
 * valueIsSet records whether a zone is chosen, and getTimeZone returns null while it is false.
 */
package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;
import com.zallador.g11n.ui.TimeZoneTree;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.net.URL;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 *  A time zone chooser panel. Time zones can be listed by ID or by offset.
 */
public class JTimeZoneChooser extends JPanel {



    /* Resources */
    protected ResourceBundle m_Res;

    /* Number Formatters */
    protected NumberFormat m_nf;


    /* Variables */
    private Locale m_Locale = Locale.getDefault();

    /**
     * Shared by both tree listeners, setTimeZone and getTimeZone; it starts as the default zone so
     * getTimeZone has a value even before any selection.
     */
    private TimeZone m_CurrentTZ = TimeZone.getDefault();

    /**
     * Starts true, so the setLinked(p_Linked) call at the end of the constructor fires
     * "timezonelink" only when p_Linked is false.
     */
    private boolean m_Linked = true;

    /**
     * When false, m_SynchronizeCb is never created, which is why every use of the checkbox is
     * guarded by this flag.
     */
    private boolean m_showChangeTimeCheck = true;

    private JTextField m_GmtOffsetLb;
    private JTextField m_DisplayNameLb;
    private JTextField m_LongDisplayName;
    private JCheckBox m_DayLightLb;
    private JTextField m_IDLb;

    /**
     * Drives m_Linked through its item listener; exists only when m_showChangeTimeCheck is true.
     */
    private JCheckBox m_SynchronizeCb;

    /**
     * Both trees stay alive for the panel's lifetime; only the one currently in zoneTreePane's
     * viewport is visible.
     */
    private TimeZoneTree zoneTreeID;
    private TimeZoneTree zoneTreeOffset;
    /**
     * One scroll pane whose viewport is switched between zoneTreeID and zoneTreeOffset by the
     * radio button listeners.
     */
    private JScrollPane zoneTreePane;
    private ButtonGroup groupZoneStyle;
    private JRadioButton zoneStyleOffset;
	private JRadioButton zoneStyleID;
	
	/* Clear Button */
    private JButton    clearButton;
    /**
     * Enables the cleared state: with it false, a null selection or setTimeZone(null) never marks
     * the value unset.
     */
    private boolean    canClear    = false;
    /**
     * False after a clear, so getTimeZone reports null; set true by any non-null tree selection or
     * setTimeZone call.
     */
    private boolean    valueIsSet  = false;
    
    /**
     * Used as a maximum width so BoxLayout can stretch a component across the row while its height
     * stays capped at the preferred height.
     */
    protected static final int MAXWIDTH = 9999;

    /**
     * Clearing is disabled here; the value stays set unless the five-argument constructor is used.
     */
    public JTimeZoneChooser(Locale p_Locale, TimeZone p_TimeZone, boolean p_Linked, boolean p_showChange) {
        this(p_Locale, p_TimeZone, p_Linked, p_showChange, false);
    }

    /**
     * Shows the "update date and time" checkbox and disables clearing.
     */
    public JTimeZoneChooser(Locale p_Locale, TimeZone p_TimeZone, boolean p_Linked) {
        this(p_Locale, p_TimeZone, p_Linked, true);
    }

    /**
     * A null p_Locale falls back to the default locale; a null p_TimeZone makes setTimeZone select
     * and show the default zone.
     */
    public JTimeZoneChooser(Locale p_Locale, TimeZone p_TimeZone, boolean p_Linked, boolean p_showChange, boolean p_canClear) {
        m_showChangeTimeCheck = p_showChange;

        DEBUG.println("JTimeZoneChooser: constructor: " + p_Locale + " " + p_TimeZone, 10);
        // set up locale
        if (p_Locale != null) {
            m_Locale = p_Locale;
        }

        // Every label, mnemonic, offset sign and the offset pattern come from this bundle, so a
        // key missing from it makes getString or getObject throw and construction fail.
        m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.JTimeZoneChooserRes",
                                                 m_Locale);


        // Used by getOffsetString so offset digits follow the locale's number formatting.
        m_nf = NumberFormat.getInstance(m_Locale);
        setLayout(new BorderLayout());
        //set up tree components (2 = by offset, 1 = by ID)
        zoneTreeOffset = new TimeZoneTree(2, m_Locale);
        zoneTreeID = new TimeZoneTree(1, m_Locale);
        zoneTreeID.setSelected(p_TimeZone);
        zoneTreeID.setVisibleRowCount(12);
        zoneTreeOffset.setSelected(p_TimeZone);
        zoneTreeOffset.setVisibleRowCount(12);

        groupZoneStyle = new ButtonGroup();

        zoneStyleID = new JRadioButton(m_Res.getString("styleByID_label"),true);
        // Mnemonics are stored as Integer objects in the bundle; any other type there makes this
        // cast throw ClassCastException.
        zoneStyleID.setMnemonic(((Integer) m_Res.getObject("styleByIDMnemonic")).intValue());
        zoneStyleOffset = new JRadioButton(m_Res.getString("styleByOffset_label"),false);
        zoneStyleOffset.setMnemonic(((Integer) m_Res.getObject("styleByOffsetMnemonic")).intValue());
        groupZoneStyle.add(zoneStyleID);
        groupZoneStyle.add(zoneStyleOffset);
        // zoneTreePane is assigned further down in this constructor, before the panel can be shown
        // and clicked, so it is never null when this runs.
        zoneStyleID.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		JRadioButton jrb = (JRadioButton) e.getSource();
        		if (jrb.isSelected()) {
        			zoneTreePane.setViewportView(zoneTreeID);
        			repaint();
        		}
        	}
        });
        zoneStyleOffset.addActionListener(new ActionListener(){
        	public void actionPerformed(ActionEvent e) {
        		JRadioButton jrb = (JRadioButton) e.getSource();
        		if (jrb.isSelected()) {
        			zoneTreePane.setViewportView(zoneTreeOffset);
        			repaint();
        		}
        	}
        });

        // set up check box
        if (m_showChangeTimeCheck) {
            // The checkbox starts in the p_Linked state, matching the setLinked(p_Linked) call at
            // the end.
            m_SynchronizeCb = new JCheckBox(m_Res.getString("UpdateDateTime_CheckBox"),
                                            p_Linked);
            m_SynchronizeCb.setMnemonic(((Integer) m_Res.getObject("UpdateDateTimeMnemonic")).intValue());
        }

        zoneTreePane = new JScrollPane(zoneTreeID);
        
        // Caps the height at the preferred height so the vertical BoxLayout does not stretch the
        // tree into extra space, while the width may grow freely.
        zoneTreePane.setMaximumSize (new Dimension(MAXWIDTH,zoneTreePane.getPreferredSize().height));
        
        // TimeZone info section
        JPanel jp = new JPanel();

        jp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(m_Res.getString(
                "TimeZoneInfoPanelTitle")),
                                                        BorderFactory.createEmptyBorder(5, 5, 5, 5))
                     );
        jp.setLayout(new BoxLayout(jp, BoxLayout.Y_AXIS));
        // Lays the rows out right to left for locales that read that way.
        jp.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        JLabel jl0 = new JLabel(m_Res.getString("TimeZoneIDLabel"));
        JLabel jl1 = new JLabel(m_Res.getString("TimeZoneOffsetLabel"));
        JLabel jl2_long = new JLabel(m_Res.getString("TimeZoneLongNameLabel"));
        JLabel jl2 = new JLabel(m_Res.getString("TimeZoneNameLabel"));
        // An empty label takes the label column in the daylight row so the checkbox lines up with
        // the text fields above it.
        JLabel jl3 = new JLabel("");

        JComponent[] jc = {jl0, jl1, jl2_long, jl2, jl3};


        // Gives every label the widest label's width plus 10, so all fields start at the same x;
        // e.g. preferred sizes 80x16 and 120x18 become 130x18 for each.
        setToBiggestSize(jc);

        //TimeZone ID
        JPanel jp1_0 = new JPanel();

        jp1_0.setLayout(new BoxLayout(jp1_0, BoxLayout.X_AXIS));
        jp1_0.add(jl0);
        m_IDLb = new JTextField();
        m_IDLb.setEditable(false);
        jp1_0.add(m_IDLb);
        jp.add(jp1_0);
        jp.add(Box.createRigidArea(new Dimension(0, 5)));

        //Gmt offset
        JPanel jp1_1 = new JPanel();

        jp1_1.setLayout(new BoxLayout(jp1_1, BoxLayout.X_AXIS));
        jp1_1.add(jl1);
        m_GmtOffsetLb = new JTextField();
        m_GmtOffsetLb.setEditable(false);
        jp1_1.add(m_GmtOffsetLb);
        jp.add(jp1_1);
        jp.add(Box.createRigidArea(new Dimension(0, 5)));

        //Long display name
        JPanel jp1_2_long = new JPanel();

        jp1_2_long.setLayout(new BoxLayout(jp1_2_long, BoxLayout.X_AXIS));
        jp1_2_long.add(jl2_long);
        m_LongDisplayName = new JTextField();
        m_LongDisplayName.setEditable(false);
        jp1_2_long.add(m_LongDisplayName);
        jp.add(jp1_2_long);


        jp.add(Box.createRigidArea(new Dimension(0, 5)));

        //Short display name
        JPanel jp1_2 = new JPanel();

        jp1_2.setLayout(new BoxLayout(jp1_2, BoxLayout.X_AXIS));
        jp1_2.add(jl2);
        m_DisplayNameLb = new JTextField();
        m_DisplayNameLb.setEditable(false);
        jp1_2.add(m_DisplayNameLb);
        jp.add(jp1_2);


        //Daylight
        jp.add(Box.createRigidArea(new Dimension(0, 5)));
        JPanel jp1_3 = new JPanel();

        jp1_3.setLayout(new BoxLayout(jp1_3, BoxLayout.X_AXIS));
        jp1_3.add(jl3);
        m_DayLightLb = new JCheckBox(m_Res.getString("TimeZoneDayLightLabel"), false);
        //keep the checkbox read-only by undoing user toggles
        m_DayLightLb.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBox check = (JCheckBox) e.getSource();
                if (check.isSelected()) {
                    check.setSelected(false);
                }
                else {
                    check.setSelected(true);
                }
            }


        });
        jp1_3.add(m_DayLightLb);
        jp.add(jp1_3);
        jp.add(Box.createVerticalGlue());

        // TimeZone selection section
        JPanel jp2 = new JPanel();

        jp2.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(m_Res.getString(
                "TimeZoneSelectionTitle")),
                                                         BorderFactory.createEmptyBorder(5, 5, 5, 5))
                      );

        jp2.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        jp2.setLayout(new BoxLayout(jp2, BoxLayout.Y_AXIS));

        // time zone selection by type
        JPanel jp2_sub1 = new JPanel();
        jp2_sub1.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
        jp2_sub1.setLayout(new BoxLayout(jp2_sub1, BoxLayout.X_AXIS));
        jp2_sub1.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
		jp2_sub1.add(new JLabel(m_Res.getString("ListTZBy")));
		jp2_sub1.add(zoneStyleID);
		jp2_sub1.add(zoneStyleOffset);

        // update when time zone changes
        if (m_showChangeTimeCheck) {
            jp2.add(m_SynchronizeCb);
        }
        
        // The button is built only here; enabling clearing later through setCanClear creates no
        // button.
        if(p_canClear) {
            canClear = p_canClear;
            
            String clrBtnLbl  = m_Res.getString("TZClearButtonLabel");
            String clrBtnIcnStr = m_Res.getString("TZClearButtonIcon");
            
            Integer clrBtnMnc = (Integer) m_Res.getObject("TZClearButtonMnemonic");

            URL clrbtnurl;
            try {
                // Looks the icon up through the system class loader; a null URL or any exception
                // leaves a text-only button.
                clrbtnurl = ClassLoader.getSystemResource(clrBtnIcnStr);
            } catch(Exception e) { clrbtnurl = null; }
        
            if(clrbtnurl != null) {
                clearButton = new JButton(clrBtnLbl, new ImageIcon(clrbtnurl));
            }
            else {
                clearButton = new JButton(clrBtnLbl);
            }
            
        
            clearButton.setMnemonic(clrBtnMnc.intValue());
            
            // Clearing empties the ID field and marks the value unset, but leaves the tree
            // selection and m_CurrentTZ as they were and fires no property change, so only
            // getTimeZone's null result reveals it.
            clearButton.addActionListener(
                                          new ActionListener() {
                                              public void actionPerformed(ActionEvent e) {
                                                  m_IDLb.setText("");
                                                  valueIsSet = false;
                                              }

                                          }
                                          );
        }
        

        
        jp2.add(m_IDLb); // shows the current ID, emptied by the clear button
        jp2.add(jp2_sub1);
        jp2.add(zoneTreePane);
        
        if(p_canClear) {
            jp2.add(clearButton);
        }
        
        JPanel jp2_sub2 = new JPanel();

        jp2_sub2.setLayout(new BoxLayout(jp2_sub2, BoxLayout.X_AXIS));
        jp2_sub2.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
        if (m_showChangeTimeCheck) {
            jp2_sub2.add(m_SynchronizeCb);
        }
        jp2.add(jp2_sub2);
        jp2.add(Box.createVerticalGlue());

        // add to panel
        add(jp, BorderLayout.NORTH);
        add(jp2, BorderLayout.SOUTH);

        // set time zone
        setTimeZone(p_TimeZone);

        // add action listener
        zoneTreeID.addTreeSelectionListener(new TreeSelectionListener() {
            // A null selection leaves m_CurrentTZ and the other fields unchanged; only with
            // canClear set does it mark the value unset and empty the ID field.
            public void valueChanged(TreeSelectionEvent e) {
                TimeZone oldTz = m_CurrentTZ;
                TimeZoneTree tzt = (TimeZoneTree)e.getSource();
                TimeZone tz = tzt.getSelected();
                if(tz == null) {
                    if(canClear) {
                        valueIsSet = false;
                        m_IDLb.setText("");
                    }
                    return;
                }
                
                valueIsSet = true;
                m_CurrentTZ = tz;
                m_IDLb.setText(m_CurrentTZ.getID());
                // The raw offset leaves out daylight saving, so the shown offset is the standard
                // one whatever the current date.
                m_GmtOffsetLb.setText(getOffsetString(m_CurrentTZ.getRawOffset()));
                m_LongDisplayName.setText(m_CurrentTZ.getDisplayName(false, TimeZone.LONG, m_Locale));
                m_DisplayNameLb.setText(m_CurrentTZ.getDisplayName(false, TimeZone.SHORT, m_Locale));
                if (m_CurrentTZ.useDaylightTime()) {
                    m_DayLightLb.setSelected(true);
                }
                else {
                    m_DayLightLb.setSelected(false);
                }
                // Fired after all fields are updated, so listeners that read the panel see the new
                // zone.
                firePropertyChange("timezone", oldTz, m_CurrentTZ);

                repaint();

            }


        });
        
        // Same handling as the ID tree; a selection in one tree does not change the other tree's
        // selection here.
        zoneTreeOffset.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TimeZone oldTz = m_CurrentTZ;
                TimeZoneTree tzt = (TimeZoneTree)e.getSource();
                TimeZone tz = tzt.getSelected();
                if(tz == null) {
                    if(canClear) {
                        valueIsSet = false;
                        m_IDLb.setText("");
                    }
                    return;
                }
                valueIsSet = true;
                m_CurrentTZ = tz;
                m_IDLb.setText(m_CurrentTZ.getID());
                m_GmtOffsetLb.setText(getOffsetString(m_CurrentTZ.getRawOffset()));
                m_LongDisplayName.setText(m_CurrentTZ.getDisplayName(false, TimeZone.LONG, m_Locale));
                m_DisplayNameLb.setText(m_CurrentTZ.getDisplayName(false, TimeZone.SHORT, m_Locale));
                if (m_CurrentTZ.useDaylightTime()) {
                    m_DayLightLb.setSelected(true);
                }
                else {
                    m_DayLightLb.setSelected(false);
                }
                firePropertyChange("timezone", oldTz, m_CurrentTZ);
                repaint();

            }


        });


        if (m_showChangeTimeCheck) {
            // Maps the checkbox states to setLinked, which fires "timezonelink" only on a real
            // change.
            m_SynchronizeCb.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {

                    if (e.getStateChange() == ItemEvent.DESELECTED) {
                        setLinked(false);
                    }
                    else if (e.getStateChange() == ItemEvent.SELECTED) {
                        setLinked(true);
                    }

                }


            });
        }
        // Runs after the item listener is attached and brings m_Linked, initially true, in line
        // with p_Linked.
        setLinked(p_Linked);
    }

    ////////////////////////////////////////////////////////////////////////////
    //private methods
    ////////////////////////////////////////////////////////////////////////////
    //set all components in JComponent[] to the biggest size in the list
    private void setToBiggestSize(JComponent[] p_comp) {
        // Two passes: the first finds the largest preferred width and height among the components,
        // the second gives every component that size with 10 pixels added to the width.
        int maxX = 0;
        int maxY = 0;

        for (int i = 0; i < p_comp.length; i++) {
            Dimension dim = p_comp[i].getPreferredSize();
            if (maxX < dim.width) {
                maxX = dim.width;
            }
            if (maxY < dim.height) {
                maxY = dim.height;
            }
        }
        Dimension dim = new Dimension(maxX + 10, maxY);
        for (int i = 0; i < p_comp.length; i++) {
            p_comp[i].setPreferredSize(dim);
        }
    }


    /**
     *  Sets time zone that is being chosen.
     *
     *@param  p_TimeZone  time zone that is current.
     */
    public void setTimeZone(TimeZone p_TimeZone) {
        // A non-null zone always marks the value set; for null the default zone is shown, and
        // valueIsSet becomes false only when canClear is set, otherwise it keeps its previous
        // value.
        if(p_TimeZone != null) {
            m_CurrentTZ = p_TimeZone;
            valueIsSet  = true;
        }
        else {
            m_CurrentTZ = TimeZone.getDefault();
            p_TimeZone  = m_CurrentTZ;
            if(canClear) valueIsSet  = false;
        }
        
        // Both trees are updated so switching the list style keeps showing the same zone.
        zoneTreeID.setSelected(p_TimeZone);
        zoneTreeOffset.setSelected(p_TimeZone);
        
        // In the unset state the ID field is blank while the other fields still describe the
        // default zone.
        if(valueIsSet)
            m_IDLb.setText(p_TimeZone.getID());
        else
            m_IDLb.setText("");
        
        // Each maximum size is capped at a preferred height so the vertical BoxLayout in the info
        // section does not stretch the fields into extra height.
        m_IDLb.setMaximumSize (new Dimension(MAXWIDTH,m_IDLb.getPreferredSize().height));
        m_GmtOffsetLb.setText(getOffsetString(p_TimeZone.getRawOffset()));
        m_GmtOffsetLb.setMaximumSize (new Dimension(MAXWIDTH,m_GmtOffsetLb.getPreferredSize().height));
        m_DisplayNameLb.setText(p_TimeZone.getDisplayName(false, TimeZone.SHORT, m_Locale));
        m_DisplayNameLb.setMaximumSize (new Dimension(MAXWIDTH,m_GmtOffsetLb.getPreferredSize().height));
        m_LongDisplayName.setText(p_TimeZone.getDisplayName(false, TimeZone.LONG, m_Locale));
        m_LongDisplayName.setMaximumSize (new Dimension(MAXWIDTH,m_GmtOffsetLb.getPreferredSize().height));
        // Daylight use reflects whether the zone has daylight-saving rules at all, not whether
        // they apply today.
        if (p_TimeZone.useDaylightTime()) {
            m_DayLightLb.setSelected(true);
        }
        else {
            m_DayLightLb.setSelected(false);
        }
        
        m_DayLightLb.setMaximumSize (new Dimension(MAXWIDTH,m_GmtOffsetLb.getPreferredSize().height));
    }


    /**
     *  Gets time zone that is currently chosen.
     *
     *@return    time zone that is currently chosen.
     */
    public TimeZone getTimeZone() {
        // a cleared chooser reports no time zone
        if(canClear && !valueIsSet) return null;
      
        return m_CurrentTZ;
    }


    /**
     *  Gets whether panel updates with time zone changes.
     *
     *@return    boolean flag to indicate whether panel updates with timezone
     *      changes.
     */
    public boolean getLinked() {
        return m_Linked;
    }


    /**
     *  Sets whether panel updates with time zone changes.
     *
     *@param  value  flag to indicate whether panel updates with timezone
     *      changes.
     */
    public void setLinked(boolean value) {
        // Fires only on a real change; after the assignment !m_Linked is the old value, so
        // listeners receive the old and new values in that order.
        if (value != m_Linked) {
            m_Linked = value;
            firePropertyChange("timezonelink", !m_Linked, m_Linked);
        }
    }
    
    /**
     * Only changes how null selections, setTimeZone(null) and getTimeZone behave; it neither adds
     * nor removes the clear button.
     */
    public void setCanClear(boolean value) {
        canClear = value;
    }
    public boolean getCanClear() {
        return canClear;
    }
    
    /**
     * Integer division truncates toward zero; e.g. -12600000 ms gives hours -3, so positive is
     * false and hours becomes 3, and mins is -210 % 60 = -30, which becomes 30.
     */
    private String getOffsetString(int p_OffsetMillis) {
        int hours = p_OffsetMillis / 3600000;
        boolean positive = (hours >= 0);

        hours = hours < 0 ? -hours : hours;


        // Taking the remainder after converting to whole minutes drops seconds and keeps only the
        // minutes past the hour.
        int mins = (p_OffsetMillis / (1000 * 60)) % 60;

        mins = mins < 0 ? -mins : mins;

        // Pads with a formatted zero rather than a literal "0" so the padding digit matches the
        // locale's digits; e.g. 5 minutes gives "05".
        String sminutes = (mins < 10 ? m_nf.format(0) : "") + m_nf.format(mins);
        // The sign comes from the bundle's "plus" or "minus" strings, followed by the two-digit
        // hours, e.g. minus followed by "03" for the -3:30 example above.
        String shours = (positive ? m_Res.getString("plus") : m_Res.getString("minus")) +
                (hours < 10 ? m_nf.format(0) : "") +
                m_nf.format(hours);

        Object[] arguments = {shours, sminutes};

        // The bundle pattern places the hour part as argument 0 and the minute part as argument 1.
        String pattern = m_Res.getString("GMTOffsetPattern");

        return MessageFormat.format(pattern, arguments);
    }


}
