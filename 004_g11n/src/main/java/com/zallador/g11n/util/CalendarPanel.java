package com.zallador.g11n.util;

import com.zallador.g11n.ui.DEBUG;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**********************************************************************/
/**
* Panel for date, time and timezone selection.
* This component allows selection of a date, or a date and time.<br>
 * It is constructed using the constructor CalendarPanel, the parameters
* for which allow you to set the date and/or time, and the locale which determines
* the language and localised display format of the date and time.<br>
* In date mode, it allows you to select a year, month and day of the month.
* In date and time mode, it additionally permits selection of the hour, minute and
* second. You set the mode using the method setSelectionMode(). Use the method
* getSelected() to retrieve a Date object representing the date or date and time
* selected by the user.<br>
* The class implements the PropertyChangeListener interface and raises a
* a PropertyChangeEvent when the user changes the selection.
*
* @see JDayChooser
*/

public class   CalendarPanel
			   extends JPanel
			   implements PropertyChangeListener,
			              ActionListener {

	private  Calendar        m_Calendar;
	private  TimeZone        m_TimeZone;
	/**
	 * True means a time-zone change keeps the instant and moves the displayed local time. False
	 * keeps the local time and moves the instant.
	 */
	private  boolean         m_Linked = true;
    	private  boolean         allowChangeTZ = true;
	private  Locale          m_Locale;
	private  ResourceBundle  m_Res;
    
    /**
     * Mode values are 0 and 4. SINGLE_SELECTION is an alias for date-only mode, which is the
     * initial mode.
     */
    public final static int SINGLE_DATE_SELECTION = 0;
    public final static int SINGLE_SELECTION = SINGLE_DATE_SELECTION;
    public final static int SINGLE_DATE_AND_TIME_SELECTION = 4;

	private  int             m_SelectionMode = SINGLE_SELECTION;


	private  JYearChooser    m_YearChooser;
	private  JMonthChooser   m_MonthChooser;
	private  JDayChooser     m_DayChooser;
	private  JTimeChooser    m_TimeChooser;
	private  JTimeZoneChooser m_TimeZoneChooser;


	private  ImageIcon       m_EditIcon;

	private  JLabel          m_tzDisplayLabel;
	private  JButton         m_tzSetButton;


    /**
     * switch for DEBUGging, read in debug-class
     */	
	protected static final boolean debug = DEBUG.VALUE();					


    /**
     * Construct a new CalendarPanel from current date, Default Locale and TimeZone.
     */	
	public  CalendarPanel(){
		this(new Date(), Locale.getDefault(), TimeZone.getDefault());
	}

    /**
     * Construct a new CalendarPanel from a 'GregorianCalendar' format date specification, and the Default Locale/TimeZone.
	 * @param y 4-digit year (eg. 2000)
	 * @param m month (numeric, 0-11)
	 * @param d day of month (1-31)
     */	
	public  CalendarPanel(int y, int m, int d){
		this(new GregorianCalendar(y, m, d).getTime(), Locale.getDefault(), TimeZone.getDefault());
	}

    /**
     * Construct a new CalendarPanel from a 'GregorianCalendar' format date specification.
	 * @param y 4-digit year (eg. 2000)
	 * @param m month (numeric, 0-11)
	 * @param d day of month (1-31)
	 * @param l Locale for CalendarPanel to display date
     */	
	public  CalendarPanel(int y, int m, int d, Locale l){
		this(new GregorianCalendar(y, m, d).getTime(), l, TimeZone.getDefault());
	}

    /**
     * Construct a new CalendarPanel from the specified date (and Default Locale/TimeZone).
	 * @param date a Date object representing the initial date (and time)
     */	
	public  CalendarPanel(Date date) {
		this(date, Locale.getDefault(), TimeZone.getDefault());
	}

    /**
     * Construct a new CalendarPanel from the given date and the Default TimeZone.
     * @param   date a Date object representing the initial date (and time)
	 * @param       l Locale for CalendarPanel to display date
     */	
	public  CalendarPanel(Date date, Locale l) {
		this(date, l, TimeZone.getDefault());
	}

    /**
     * Construct a new CalendarPanel from the given date and TimeZone.
     * @param   date a Date object representing the initial date (and time)
	 * @param       l Locale for CalendarPanel to display date
	 * @param       t TimeZone for CalendarPanel to display time and handle daylight-savings
     */	
	public  CalendarPanel(Date date, Locale l, TimeZone t){
		super();

		
		// Always a java.util GregorianCalendar in zone t and locale l, whatever calendar the
		// locale usually uses.
		m_Calendar = new GregorianCalendar(t, l);
        m_Res = wmResourceBundleLoader.getBundle(
                "com.zallador.g11n.resources.CalendarPanelMessages", l);


		String  fileloc = null;
		URL url  = null;
    		try {
			m_EditIcon  = null;
			// Any failure here, such as a missing key, leaves the icon null. The time-zone button
			// then shows a text label instead.
			fileloc = m_Res.getString("std_edit_icon");

			// Looked up through the system class loader, so the path must be visible to that
			// loader.
			url = ClassLoader.getSystemResource(fileloc);
			if(url != null) 
				m_EditIcon  = new ImageIcon(url);

		} catch (Exception e) {
			//  eat exception
		}
    
		m_Calendar.setTime(date);
		m_TimeZone = t;

		m_Locale   = (Locale) l.clone();
		// Created here, so actionPerformed reuses this chooser and never registers this panel as
		// its listener. The dialog result is read back in actionPerformed instead.
		m_TimeZoneChooser = new JTimeZoneChooser(m_Locale, m_TimeZone, m_Linked);

        	setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

        // Default selection is date, set height to fit date panel
        	setMaximumSize((Dimension)m_Res.getObject("dateTimeMaxDimension"));
        	// The mode is always date-only at this point, so the date size replaces the one set
        	// just above.
        	if (getSelectionMode() == SINGLE_DATE_SELECTION)
            	setMaximumSize((Dimension)m_Res.getObject("dateMaxDimension"));

		// Must run last, because drawPanel reads the calendar, locale and resources set above.
		drawPanel();
	}


    /**
     * Set the selection mode of the CalendarPanel.  
	 * Two modes are currently supported:
	 * <UL>
	 * <LI>SINGLE_DATE_SELECTION</LI>
	 * <LI>SINGLE_DATE_AND_TIME_SELECTION</LI>
	 * </UL>
     * @param       selectMode the selection mode constant
     */	
	public void setSelectionMode(int selectMode){
		Dimension d = null;
		switch(selectMode){
			case SINGLE_DATE_SELECTION :
				d = (Dimension)m_Res.getObject("dateMaxDimension");
				m_SelectionMode = selectMode;
				break;

			case SINGLE_DATE_AND_TIME_SELECTION:
		        	d = (Dimension)m_Res.getObject("dateTimeMaxDimension");
				m_SelectionMode = selectMode;
				break;

			default :
				// Unknown modes throw and leave the mode and size unchanged.
				throw new IllegalArgumentException();
		}

		if (d != null) 
			setMaximumSize(d);	
		
		
		// drawPanel needs the calendar. Before the constructor sets it, only the mode and size are
		// recorded.
		if(m_Calendar != null){
			drawPanel();
		}
	}

    /**
     * Returns the current selection mode.
     */	
	public int getSelectionMode(){
		return m_SelectionMode;
	}

    /**
     * Sets the Locale of this object to a new Locale. 
	 * Language, number formatting and date/time formatting will reflect change.
     * @param       l new Locale to use
     */	
	@Override
	public void setLocale(Locale l) {
		m_Locale = (Locale) l.clone();
		if (m_Calendar != null) {
			m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.CalendarPanelMessages", m_Locale);
			drawPanel();
		}
	}

    /**
     * Creates and displays a new CalendarPanel, drawing all its components.
     */	
	private void drawPanel() {

        	// Every call removes the old components and builds new choosers from the current
        	// calendar and locale. A change of mode or locale is therefore drawn with fresh
        	// components and listeners.
        	removeAll();
        	setLayout(new BorderLayout());

		// Month and year choosers
		JPanel myPanel = new JPanel();
		myPanel.setLayout(new GridLayout(1, 2));

		m_MonthChooser = new JMonthChooser(m_Calendar.get(Calendar.MONTH), m_Locale );
        	m_MonthChooser.addPropertyChangeListener(this);
		myPanel.add(m_MonthChooser);

      	m_YearChooser = new JYearChooser(m_Calendar.get(Calendar.YEAR), m_Locale );
        	m_YearChooser.addPropertyChangeListener(this);
		myPanel.add(m_YearChooser);

        	JPanel DatePanel = new JPanel();
        	DatePanel.setBorder(BorderFactory.createCompoundBorder(
				    BorderFactory.createTitledBorder(m_Res.
			     getString("DatePanel_Title")), 
			     BorderFactory.createEmptyBorder(5,5,5,5)));

		DatePanel.setLayout(new BorderLayout());
        	DatePanel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

		// Add month and year choosers
        	DatePanel.add(myPanel, BorderLayout.NORTH);

        	// Add "Days of month" panel
        	m_DayChooser = new JDayChooser(m_Calendar, m_Locale);
        	m_DayChooser.addPropertyChangeListener(this);
        	DatePanel.add(m_DayChooser, BorderLayout.CENTER);

        	add(DatePanel, BorderLayout.SOUTH);


		// Display Current Timezone
		JPanel TzDisplayPanel = new JPanel();
		TzDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
				    BorderFactory.createTitledBorder(m_Res.getString("CurrentTZPanel_Title")), 
				    BorderFactory.createEmptyBorder(5,5,5,5)));
        	TzDisplayPanel.setLayout(new BorderLayout());
        	TzDisplayPanel.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

		m_tzDisplayLabel = new JLabel();
        	if (m_EditIcon != null) {
			m_tzSetButton = new JButton(m_EditIcon);
		} else {
			m_tzSetButton = new JButton(m_Res.getString("TZSetButton_Label"));
		}
			// The mnemonic resource must be an Integer; any other type throws ClassCastException.
			m_tzSetButton.setMnemonic((char)((Integer)m_Res.getObject("TZSetButton_Mnemonic")).intValue()); 
			m_tzSetButton.setToolTipText(m_Res.getString("TZSetButton_ToolTip"));
			m_tzSetButton.setActionCommand("timezone");
			m_tzSetButton.addActionListener(this);
			m_tzSetButton.addPropertyChangeListener(this);


		TzDisplayPanel.add(m_tzDisplayLabel, BorderLayout.CENTER);
		// The flag is read only here, so setAllowChangeTZ shows only after the next redraw.
		if (allowChangeTZ) 
			TzDisplayPanel.add(m_tzSetButton, BorderLayout.EAST);

		// Time chooser, shown only in date and time mode
		m_TimeChooser = new JTimeChooser(Math.floorMod(
						m_Calendar.getTime().getTime()+ 
						m_Calendar.get(Calendar.ZONE_OFFSET)+
						m_Calendar.get(Calendar.DST_OFFSET), 86400000L),
						m_Locale);

			// The chooser above gets the local wall-clock time of day: the UTC time plus the zone
			// and daylight offsets, within one day, so a date before 1970 is not read as "no
			// time". E.g. 12:00 UTC in a zone at +1 hour without DST is passed as 13:00. It exists
			// even in date-only mode because setCalendar updates it unconditionally.
			m_TimeChooser.addPropertyChangeListener(this);

		// The time panel and the time-zone display are added only in date-and-time mode.
		if (m_SelectionMode == SINGLE_DATE_AND_TIME_SELECTION) {

         	// Time panel
			JPanel jp = new JPanel();
			jp.setLayout(new BoxLayout(jp,BoxLayout.Y_AXIS));
		     jp.setBorder(BorderFactory.createCompoundBorder(
				    BorderFactory.createTitledBorder(m_Res.getString("TimePanel_Title")), 
				    BorderFactory.createEmptyBorder(5,5,5,5)));
		     
			jp.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

			jp.add(m_TimeChooser);
			jp.add(Box.createVerticalGlue());
			add(jp, BorderLayout.CENTER);			

			// Arguments for TZName_pattern: {0} is the zone ID and {1} is its localized display
			// name.
			Object id[] = {
				m_Calendar.getTimeZone().getID(), 
				m_Calendar.getTimeZone().getDisplayName(m_Locale)};

			m_tzDisplayLabel.setText(
				MessageFormat.format(m_Res.getString("TZName_pattern"),id));
			add(TzDisplayPanel,BorderLayout.NORTH);			
		}

        	revalidate();
        	repaint();
	}

    /**
     * Sets the month, year and day of month of the CalendarPanel to the 
	 * specified values.
     * @param       y four-digit year
	 * @param       m specifies the month, numeric, from 0-11
	 * @param       d day of the month
     */	
	public void setDate(int y, int m, int d) {
		// Bounds come from a fresh calendar in the default zone. Invalid values throw
		// IllegalArgumentException before the panel changes.
		Calendar cal = new GregorianCalendar();
		if (y > cal.getActualMaximum(Calendar.YEAR)) {
			throw new IllegalArgumentException();
		}
		if (y < cal.getActualMinimum(Calendar.YEAR)) {
			throw new IllegalArgumentException();
		}
		if (m > cal.getActualMaximum(Calendar.MONTH)) {
			throw new IllegalArgumentException();
		}
		if (m < cal.getActualMinimum(Calendar.MONTH)) {
			throw new IllegalArgumentException();
		}
		// Moving to day 1 of the target month lets the day check use that month's length, so 29 is
		// accepted for February only in a leap year.
		cal.set(y, m, 1);
		if (d > cal.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			throw new IllegalArgumentException();
		}
		if (d < cal.getActualMinimum(Calendar.DAY_OF_MONTH)) {
			throw new IllegalArgumentException();
		}

		// Only year, month and day change; the time of day is kept.
		m_Calendar.set(y, m, d);
		setCalendar(m_Calendar, true);

	}

    /**
     * Sets the date of the CalendarPanel to the specified Date.
     * @param    date the new date
     */	
	public void setDate(Date date) {

		m_Calendar.setTime(date);
        	setCalendar(m_Calendar, true);	
	}

    /**
     * Sets the date of the CalendarPanel to the date specified by the given calendar.
     * @param    cal a Calendar object representing the new date
     */
	public void setCalendar(Calendar cal) {

		// The panel keeps the passed object itself, not a copy, so later changes to cal by the
		// caller change the panel's state.
		setCalendar(cal, true);	
	}

    /**
     * Returns a Date object initialized with the date selected in the panel.
	 * If the panel was configured for date selection with no time, the time will
	 * be set to midnight (00:00:00) of the selected date in the user's current 
	 * locale and timezone.
     */
	public Date getSelected () {

		Date date = m_Calendar.getTime();
		if (m_SelectionMode == SINGLE_DATE_SELECTION) {
			// In date-only mode, the milliseconds into the local day are subtracted, which gives
			// local midnight. E.g. at +2 hours, local 10:00 is 08:00 UTC; subtracting 10 hours
			// gives 22:00 UTC, which is 00:00 local.
			date.setTime(date.getTime() - Math.floorMod(date.getTime() + m_Calendar.get(Calendar.ZONE_OFFSET) + m_Calendar.get(Calendar.DST_OFFSET), 86400000L));
		}
		return date;
	}

    /**
     * Returns a copy of the Calendar used by the CalendarPanel.
	 * If the panel was configured for date selection with no time, the time will
	 * be set to midnight (00:00:00) of the selected date in the user's current 
	 * locale and timezone.
     */
	public Calendar getSelectedCalendar () {

		// A clone, so the caller cannot change the panel's calendar. In date-only mode the time
		// fields are zeroed on the copy only.
		Calendar cal = (Calendar) m_Calendar.clone();

		if (m_SelectionMode == SINGLE_DATE_SELECTION) {
			cal.set(Calendar.HOUR_OF_DAY,0);
			cal.set(Calendar.MINUTE,0);cal.set(Calendar.SECOND,0);cal.set(Calendar.MILLISECOND,0);
			
		}

		return cal;
	}

    /**
     * Returns the TimeZone used by the CalendarPanel.
     */
	public TimeZone getTimeZone() {

		// setCalendar with update true copies the calendar's zone into this chooser, so after
		// setTimeZone the two match.
		if(m_TimeZoneChooser == null)
			return TimeZone.getDefault();
		else
			return m_TimeZoneChooser.getTimeZone();
	}

    /**
     * Sets the TimeZone used by the CalendarPanel.
	 * If the time zone change is linked, the selected instant stays the same
	 * and the local time shown follows the new Timezone. Otherwise, the local
	 * time stays the same and the selected instant is shifted accordingly.
	 * @param		newValue the new Timezone
     */
	public void setTimeZone(TimeZone newValue) {
		if (m_Calendar != null) {
			// Works on a clone so that the change event gets distinct old and new calendars.
			Calendar c = (Calendar) m_Calendar.clone();

			DEBUG.println("CalendarPanel: " + c.getTimeZone().getID() + " " + c.getTime());
			
			if (m_Linked) {
				// Keep the instant; the local time follows the new zone
				DEBUG.println("CalendarPanel: changing TZ, time change from "+c.getTime());
				c.setTimeZone(newValue);
				DEBUG.println("new time: "+c.getTime());
			}
			else {
				DEBUG.println("CalendarPanel: change TZ only");
				// Keep the local time; the instant shifts by the offset difference
				long oldOffset = 
				    c.get(Calendar.ZONE_OFFSET)+c.get(Calendar.DST_OFFSET);
				c.setTimeZone(newValue);
				long newOffset = 
				    c.get(Calendar.ZONE_OFFSET)+c.get(Calendar.DST_OFFSET);
				// E.g. moving from +1 hour to +3 hours gives a diff of 2 hours. Moving the instant
				// 2 hours earlier keeps the same wall-clock reading.
				long diff =  newOffset - oldOffset;
				c.setTime(new Date(c.getTime().getTime()-diff));
			}
			setCalendar(c, true);					
		}
	}

    /**
	 * Listen to changes to any of the components on this CalendarPanel.
     * @param       evt a PropertyChangeEvent describing the event and its origin
     */	
	public void propertyChange(PropertyChangeEvent evt) {
        	DEBUG.println("event: "+evt.getPropertyName(),10);
		if (m_Calendar != null) {
			// A clone, so setCalendar sees distinct old and new values and the "calendar" event
			// can fire.
			Calendar c = (Calendar) m_Calendar.clone();

			if (evt.getPropertyName().equals("day")) {
				c.set(Calendar.DAY_OF_MONTH, ((Integer) evt.getNewValue()).intValue());
				// update is false for chooser events, since the source chooser already shows the
				// value.
				setCalendar(c, false);
			} else if (evt.getPropertyName().equals("month")) {

				int monthtemp = ((Integer) evt.getNewValue()).intValue();
				int daytemp = c.get(Calendar.DAY_OF_MONTH);
				// Day 1 is set first so that a day past the end of the new month cannot roll over.
				// E.g. the 31st moved to a 30-day month is clamped to the 30th instead of becoming
				// the 1st of the next month.
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.MONTH, monthtemp);
				int actMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (actMax < daytemp)
					daytemp = actMax;
				c.set(Calendar.DAY_OF_MONTH, daytemp);
				// The day chooser must learn the new month to lay out its grid.
				m_DayChooser.setMonth(monthtemp);
				setCalendar(c, false);
			} else if (evt.getPropertyName().equals("year")) {

				int yeartmp = ((Integer) evt.getNewValue()).intValue();
				int daytemp = c.get(Calendar.DAY_OF_MONTH);
				// Same clamping for years, e.g. 29 February moved to a non-leap year becomes the
				// 28th.
				c.set(Calendar.DAY_OF_MONTH, 1);
				c.set(Calendar.YEAR,yeartmp);
				int actMax = c.getActualMaximum(Calendar.DAY_OF_MONTH);
				if (actMax < daytemp)
					daytemp = actMax;
				c.set(Calendar.DAY_OF_MONTH, daytemp);
				m_DayChooser.setYear(
					((Integer) evt.getNewValue()).intValue());
				setCalendar(c, false);

			} else if (evt.getPropertyName().equals("time")) {
				int time = ((Integer) evt.getNewValue()).intValue();		
				DEBUG.println("CalendarPanel: event: "+c.getTime()+" "+time);
				// The value is milliseconds since midnight, e.g. 45,296,000 gives 12:34:56. The
				// calendar's milliseconds are left unchanged.
				c.set(Calendar.HOUR_OF_DAY, (time/3600000)%24);
				c.set(Calendar.MINUTE, (time/60000)%60);
				c.set(Calendar.SECOND, (time/1000)%60);

				setCalendar(c, false);			
			} else if (evt.getPropertyName().equals("timezoneokay")) {
				setTimeZone((TimeZone)evt.getNewValue());
			} else if (evt.getPropertyName().equals("timezonelinkokay")) {
					// Only the flag changes; it applies to the next setTimeZone.
					setTZChangeLinked( ((Boolean) evt.getNewValue()).booleanValue());

			} else if (evt.getPropertyName().equals("timezone") ||
                   		 evt.getPropertyName().equals("timezonelink")) {

			// action handled by action listener
		 } 

		}
	}

    /**
     * Sets one of the CalendarPanel's background color.
     */
	public void setDayPanelBackgroundColor(int p_Component, Color p_Color) {
		m_DayChooser.setBackgroundColor(p_Component, p_Color);
	}

    /**
     * Sets one of the CalendarPanel's foreground color.
     */
	public void setDayPanelForegroundColor(int p_Component, Color p_Color) {
		m_DayChooser.setForegroundColor(p_Component, p_Color);
	}

    /**
     * Sets the weekend days
     */
	public void setWeekendDays(String p_WeekEndDays) {
		m_DayChooser.setWeekendDays(p_WeekEndDays);
	}

    /**
     * Gets the weekend days
     */
	public String getWeekendDays() {
		return m_DayChooser.getWeekendDays();
	}
	
    /**
     * Gets one of the CalendarPanel's foreground color.
     */
	public Color getDayPanelForegroundColor(int p_Component) {
		return m_DayChooser.getForegroundColor(p_Component);
	}

    /**
     * Gets one of the CalendarPanel's background color.
     */
	public Color getDayPanelBackgroundColor(int p_Component) {
		return m_DayChooser.getBackgroundColor(p_Component);
	}

    /**
     * Sets the font for the CalendarPanel
     */
	public void setDayPanelFont(Font p_Font) {
		m_DayChooser.setFont(p_Font);
	}

    /**
     * Gets the CalendarPanel's font
     */
	public Font getDayPanelFont() {
		return m_DayChooser.getFont();
	}

	//		********** Internal *******************************************************

	private void setCalendar(Calendar c, boolean update) {
		Calendar oldCalendar = m_Calendar;
		m_Calendar = c;

		DEBUG.println("CalendarPanel: setCalendar: "+oldCalendar.getTime()+" "+c.getTime());
		if (update) {
			m_YearChooser.setYear(c.get(Calendar.YEAR));
			m_MonthChooser.setMonth(c.get(Calendar.MONTH));
			m_DayChooser.setDay(c.get(Calendar.DAY_OF_MONTH));
			
			m_TimeChooser.setHour(c.get(Calendar.HOUR_OF_DAY));
			m_TimeChooser.setMinute(c.get(Calendar.MINUTE));
			m_TimeChooser.setSeconds(c.get(Calendar.SECOND));
			m_TimeZoneChooser.setTimeZone(c.getTimeZone());
	

			Object id[] = {
				c.getTimeZone().getID(), 
				c.getTimeZone().getDisplayName(m_Locale)};

			m_tzDisplayLabel.setText(
				MessageFormat.format(m_Res.getString("TZName_pattern"),id));

	
		}

		// Listeners receive "calendar" with the previous and the current Calendar objects.
		firePropertyChange("calendar", oldCalendar, m_Calendar);
	}

    /**
     * Allows or disallows changing of time zone
     * @param tzFlg true allows changing of time zone, false does not
     */	
    public void setAllowChangeTZ(boolean tzFlg) {
        // Takes effect at the next redraw, through setSelectionMode or setLocale.
        allowChangeTZ = tzFlg;
    }


    public boolean getTZChangeLinked() {
        return m_Linked;
    }


    public void setTZChangeLinked(boolean value) {

		
			if (value != m_Linked) {
				m_Linked = value;
			}


    }


	public void actionPerformed(ActionEvent ae) {

		// Handles the time-zone button, whose action command is set in drawPanel.
		if (ae.getActionCommand().equals("timezone")) {
			if(m_TimeZoneChooser==null) {
				m_TimeZoneChooser = new JTimeZoneChooser(m_Locale, m_Calendar.getTimeZone(), m_Linked);
				m_TimeZoneChooser.addPropertyChangeListener(this);
	
			}

		    JOptionPane tzDlg = 
			    new JOptionPane(m_TimeZoneChooser,JOptionPane.PLAIN_MESSAGE,JOptionPane.OK_CANCEL_OPTION);

		    tzDlg.setLocale(m_Locale);
		    tzDlg.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));

		    JDialog tzDialog = tzDlg.createDialog(
						this, 
						m_Res.getString("TimeZone_Panel_Title"));

          	 tzDialog.setLocale(m_Locale);
           	 tzDialog.setComponentOrientation(ComponentOrientation.getOrientation(m_Locale));
           	 // The dialog is modal, so the code below runs only after it closes.
           	 tzDialog.show();

	      	 // 0 is the OK option. The value is null when the window is closed without pressing a
	      	 // button.
	      	 Integer okay_or_cancel = (Integer) tzDlg.getValue();
	      	 if (okay_or_cancel != null && okay_or_cancel.equals(new Integer(0))) {
				DEBUG.println(m_Linked + " -> " + m_TimeZoneChooser.getLinked());
				DEBUG.println(m_TimeZone.getID() + " -> " + m_TimeZoneChooser.getTimeZone().getID());

				// The link flag is set before the zone so that setTimeZone applies the newly
				// chosen mode.
				setTZChangeLinked(m_TimeZoneChooser.getLinked());
				setTimeZone(m_TimeZoneChooser.getTimeZone());
			
		  	}
	
		}
	}

}
