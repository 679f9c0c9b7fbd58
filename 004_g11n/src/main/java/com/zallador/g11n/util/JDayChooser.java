/*
 * Shows one month as a seven-by-seven grid of buttons and lets the user pick a day from it. The
 * top row holds localized weekday names and the other 42 cells hold the month's dates. The
 * constructor reads colors, panel size and highlighted weekdays from a resource bundle, and `init`
 * derives the locale's first weekday before `drawDays` lays out dates and colors. `setDay` moves
 * the highlight, using `m_SelectedDay` and the `m_OldDay*` colors to restore the previously
 * selected cell. Clicks, focus changes and arrow keys all end in `setDay`.
 */
package com.zallador.g11n.util;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * A <code>JDayChooser</code> is used to choose or display a day within a month.
 * It consists of 49 buttons, 7 of them for the days of the week, six rows of 
 * seven other buttons interpreted as dates.
 * <br><br>
 * It supports localised day names and different font and background
 * colors for week and weekend days and different font and background colors
 * for the selected day and for the original (deselected) day.
 **/
public class JDayChooser extends JPanel implements ActionListener, KeyListener, FocusListener {

   /**
    * Bit flags naming the color groups; the color setters accept several flags combined with |,
    * while the getters match exactly one flag.
    */
   static public final int WEEKDAYNAMES        =  1;
   static public final int WEEKENDDAYNAMES     =  2;
   static public final int WEEKDAYS            =  4;
   static public final int WEEKENDDAYS         =  8;
   static public final int CURRENTSELDAY      = 16;
   static public final int ORIGINALSELDAY     = 32;

   private JButton m_SelectedDay;
   /**
    * Indexes 0 to 6 are the weekday-name header and indexes 7 to 48 are date cells, so a cell's
    * column is always index % 7.
    */
   private JButton days[];

   /**
    * Selected day of the month; it stays 0 until the constructor's setDay call, so the
    * constructor's first drawDays selects no cell.
    */
   private int day;

   /**
    * Digits of Calendar DAY_OF_WEEK values (1 to 7) whose columns get the weekend colors.
    */
   private String m_WeekEndDays;

	/**
	 * Colors that the currently selected cell should get back once another day is selected.
	 */
	private Color m_OldDayBckgColor;
   private Color m_OldDayFontColor;
   private Color m_SelectedBckgColor;
   private Color m_SelectedFontColor;
   private Color m_OrigSelectedBckgColor;
   private Color m_OrigSelectedFontColor;
   private Color m_WeekEndFontColor;
   private Color m_WeekEndBckgColor;
   private Color m_WeekDaysFontColor;
   private Color m_WeekDaysBckgColor;
   private Color m_WeekDaysNameBckgColor;
   private Color m_WeekDaysNameFontColor;
   private Color m_WeekEndNameBckgColor;
   private Color m_WeekEndNameFontColor;
   private Calendar m_Calendar;
   private Calendar m_OriginalSelection;
   private Locale m_Locale;
   private int m_FirstDayOfWeek;
   private NumberFormat m_Snf;
   private ResourceBundle m_Res;

   public JDayChooser(Calendar p_calendar, Locale p_locale) {
      super();
      if (p_locale != null) {
         m_Locale = p_locale;
      }
      else {
         m_Locale = Locale.getDefault();
      }
      m_Snf = NumberFormat.getInstance(m_Locale);
      m_Snf.setGroupingUsed(false);

      m_Res = wmResourceBundleLoader.getBundle("com.zallador.g11n.resources.JDayChooserRes", m_Locale);

      days = new JButton[49];
      m_SelectedDay = null;

      // Cloned twice so that later month and year changes do not alter the caller's calendar or
      // the remembered original selection.
      m_Calendar = (Calendar) p_calendar.clone();
      m_OriginalSelection = (Calendar) m_Calendar.clone();

      Dimension dim = new Dimension(300, 200);
      try {
         dim = (Dimension) m_Res.getObject("PreferredPanelSize");
      }
      catch (MissingResourceException mre) {
         dim = new Dimension(300, 200);
      }
      setPreferredSize(dim);
      // With a non-zero row count GridLayout ignores the column count and derives 7 columns from
      // the 49 components.
      setLayout(new GridLayout(7, 6));

      for (int y = 0; y < 7; y++) {
         for (int x = 0; x < 7; x++) {
            int index = x + 7*y;
            if (y == 0) {
               // Header buttons are not focusable, and mouse listeners added to them are dropped,
               // so clicking a weekday name has no effect.
               days[index] = new JButton() {
                  public void addMouseListener(MouseListener l) {
                  }
                  public boolean isFocusable() {
                     return false;
                  }
               };
            }
            else {
               days[index] = new JButton("x");
               days[index].addActionListener(this);
               days[index].addKeyListener(this);
               days[index].addFocusListener(this);
            }
            days[index].setMargin(new Insets(0, 0, 0, 0));
            days[index].setFocusPainted(false);
            days[index].setDefaultCapable(false);
         }
      }

		// Only the size lookup is guarded; a missing color or HighlightedDays key makes getObject
		// or getString throw from the constructor.
		m_SelectedBckgColor = (Color) m_Res.getObject("SelectedBckgColor");
		m_SelectedFontColor = (Color) m_Res.getObject("SelectedFontColor");
      m_WeekEndFontColor = (Color) m_Res.getObject("WeekEndFontColor");
      m_WeekEndBckgColor = (Color) m_Res.getObject("WeekEndBckgColor");
      m_WeekDaysFontColor = (Color) m_Res.getObject("WeekDaysFontColor");
      m_WeekDaysBckgColor = (Color) m_Res.getObject("WeekDaysBckgColor");
      m_WeekDaysNameBckgColor = (Color) m_Res.getObject("WeekDaysDayNameBckgColor");
      m_WeekDaysNameFontColor = (Color) m_Res.getObject("WeekDaysDayNameFontColor");
      m_WeekEndNameBckgColor = (Color) m_Res.getObject("WeekEndDayNameBckgColor");
      m_WeekEndNameFontColor = (Color) m_Res.getObject("WeekEndDayNameFontColor");
      m_OrigSelectedBckgColor = (Color) m_Res.getObject("OrigSelectedBckgColor");
      m_OrigSelectedFontColor = (Color) m_Res.getObject("OrigSelectedFontColor");
      m_WeekEndDays = m_Res.getString("HighlightedDays");
      init();

      // isJava14 is evaluated only for right-to-left locales; when it returns false, each row is
      // added in reverse column order.
      if (ComponentOrientation.getOrientation(m_Locale).isLeftToRight() || isJava14()) {
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
               add(days[row*7 + col]);
            }
         }
      }
      else {
         for (int row = 0; row < 7; row++) {
            for (int col = 0; col < 7; col++) {
               add(days[row*7 + (6 - col)]);
            }
         }
      }

      setDay(p_calendar.get(Calendar.DATE));
   }

   private boolean isJava14() {
      String sVersion1 = System.getProperty("java.vm.version");
      boolean wasPoint = false;
      String sVersion2 = "";

      // Copies digits up to the second dot or the first other character, so "1.4.2_05" yields
      // "1.4" and "17.0.2" yields "17.0".
      for (int i = 0; i < sVersion1.length(); i++) {
         char ch = sVersion1.charAt(i);
         if (!Character.isDigit(ch)) {
            // Ende erreicht? Der zweite Punkt?
            if (ch != '.' || wasPoint) {
               // ja, dann Abbruch
               break;
            }
         }

         sVersion2 += ch;
         if (ch == '.') {
            // Punkt merken. Wenn zweiter Punkt,
            // dann kommt keine Zahl mehr.
            if (wasPoint) {
               break;
            }
            wasPoint = true;
         }
      }

      double version = Double.parseDouble(sVersion2);
      return version >= 1.4;
   }

   private boolean indexIsWeekEnd(int index) {
      // Converts a column into a Calendar weekday: with Monday (2) as first day, column 6 gives 8,
      // which wraps to 1 (Sunday).
      int day = (index%7) + m_FirstDayOfWeek;
      if (day > 7) {
         day -= 7;
      }
      // A substring test, so "17" marks Sunday and Saturday.
      return m_WeekEndDays.indexOf("" + day) != -1;
   }

   protected void init() {
      // The first weekday comes from the locale, not from the calendar passed to the constructor.
      Calendar calendar = Calendar.getInstance(m_Locale);
      m_FirstDayOfWeek = calendar.getFirstDayOfWeek();
      DateFormatSymbols dateFormatSymbols = new DateFormatSymbols(m_Locale);
      String[] dayNames = dateFormatSymbols.getShortWeekdays();
      String[] longDayName = dateFormatSymbols.getWeekdays();
      for (int i = 0; i < 7; i++) {
         // DateFormatSymbols arrays are indexed 1 to 7, so a remainder of 0 maps to 7; with Monday
         // first, i = 5 gives 7 (Saturday) and i = 6 gives 1 (Sunday).
         days[i].setText(dayNames[(m_FirstDayOfWeek + i)%7 == 0 ? 7 : (m_FirstDayOfWeek + i) % 7]);
         days[i].setToolTipText(longDayName[(m_FirstDayOfWeek + i)%7 == 0 ? 7 : (m_FirstDayOfWeek + i) % 7]);
         if (indexIsWeekEnd(i)) {
            days[i].setForeground(m_WeekEndNameFontColor);
            days[i].setBackground(m_WeekEndNameBckgColor);
         }
         else {
            days[i].setForeground(m_WeekDaysNameFontColor);
            days[i].setBackground(m_WeekDaysNameBckgColor);
         }
      }
      // Every setter that calls init therefore redraws all cells as well.
      drawDays();
   }

   /**
    * Draw the days in the background buttons, take localization and first
    * weekday in the specific locale into account.
    */
   protected void drawDays() {
      Calendar tmpCalendar = (Calendar)m_Calendar.clone();

      DateFormat tmpDF = DateFormat.getDateInstance(DateFormat.FULL, m_Locale);
      int firstDayOfWeek = m_FirstDayOfWeek;

      tmpCalendar.set(Calendar.DATE, 1);
      // Number of blank cells before the 1st: if the 1st is a Wednesday (4) and Monday (2) comes
      // first, there are 2 blanks and dates start at days[9].
      int firstDay = tmpCalendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek;
      if (firstDay < 0)
         firstDay+=7;
      //our days begin at an offset of 7
      int i;
      for (i = 0; i < firstDay; i++) {
         days[i+7].setVisible(false);
         days[i+7].setText("");
      }
      int lastDay = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      tmpCalendar.add(Calendar.MONTH, 1);
      tmpCalendar.add(Calendar.MONTH, -1);
      Date day = tmpCalendar.getTime();
      int n = 0;
      for (n = 0; n < lastDay; n++) {
         // Dates use the locale's number format, and setDay must parse them back with the same
         // format.
         days[i+n+7].setText(m_Snf.format(n + 1));
         days[i+n+7].setToolTipText(tmpDF.format(day));
         days[i+n+7].setVisible(true);
         // The selected cell gets the selection colors, or the normal weekday or weekend colors
         // where a selection color is null.
         if (n + 1 == this.day) {
				if (m_SelectedBckgColor != null) {
					days[i+n+7].setBackground(m_SelectedBckgColor);
				}
				else {
					days[i+n+7].setBackground(indexIsWeekEnd(i+n+7)? m_WeekEndBckgColor : m_WeekDaysBckgColor);
				}
				if (m_SelectedFontColor != null) {
					days[i+n+7].setForeground(m_SelectedFontColor);
				}
				else {
					days[i+n+7].setForeground(indexIsWeekEnd(i+n+7)? m_WeekEndFontColor : m_WeekDaysFontColor);
				}

            // Die Farben fuer den Original-Tag merken.
				if ( m_OrigSelectedFontColor != null && 
					  tmpCalendar.get(Calendar.DAY_OF_YEAR) == m_OriginalSelection.get(Calendar.DAY_OF_YEAR) &&
					  tmpCalendar.get(Calendar.YEAR) == m_OriginalSelection.get(Calendar.YEAR) ) {
               m_OldDayFontColor = m_OrigSelectedFontColor;
				}
            else {
               m_OldDayFontColor = indexIsWeekEnd(i+n+7)? m_WeekEndFontColor : m_WeekDaysFontColor;
            }

				if ( m_OrigSelectedBckgColor != null && 
					  tmpCalendar.get(Calendar.DAY_OF_YEAR) == m_OriginalSelection.get(Calendar.DAY_OF_YEAR) &&
					  tmpCalendar.get(Calendar.YEAR) == m_OriginalSelection.get(Calendar.YEAR) ) {
               m_OldDayBckgColor = m_OrigSelectedBckgColor;
				}
            else {
               m_OldDayBckgColor = indexIsWeekEnd(i+n+7)? m_WeekEndBckgColor : m_WeekDaysBckgColor;
            }

            m_SelectedDay = days[i+n+7];

         }
         else {
				if ( m_OrigSelectedFontColor != null && 
					  tmpCalendar.get(Calendar.DAY_OF_YEAR) == m_OriginalSelection.get(Calendar.DAY_OF_YEAR) &&
					  tmpCalendar.get(Calendar.YEAR) == m_OriginalSelection.get(Calendar.YEAR) ) {
               days[i+n+7].setForeground(m_OrigSelectedFontColor);
				}
            else {
               days[i+n+7].setForeground(indexIsWeekEnd(i+n+7)? m_WeekEndFontColor : m_WeekDaysFontColor);
            }

				if ( m_OrigSelectedBckgColor != null && 
					  tmpCalendar.get(Calendar.DAY_OF_YEAR) == m_OriginalSelection.get(Calendar.DAY_OF_YEAR) &&
					  tmpCalendar.get(Calendar.YEAR) == m_OriginalSelection.get(Calendar.YEAR) ) {
               days[i+n+7].setBackground(m_OrigSelectedBckgColor);
				}
            else {
               days[i+n+7].setBackground(indexIsWeekEnd(i+n+7)? m_WeekEndBckgColor : m_WeekDaysBckgColor);
            }
         }

         // Keeps tmpCalendar in step with the cell being drawn, so tooltips and the original-date
         // comparison refer to the right date.
         tmpCalendar.add(Calendar.DATE, 1);
         day = tmpCalendar.getTime();
      }

      // At most 6 + 31 = 37 cells from index 7 are used, so this always hides at least the last
      // few cells.
      for (int k = (n+i+7); k < 49; k++) {
         days[k].setVisible(false);
         days[k].setText("");
      }
   }

   public Locale getLocale() {
      return m_Locale;
   }

   public void setDay(int d) {
      // Clamps to 1 through the length of the shown month; for example, 31 in April becomes 30.
      if (d < 1) {
         d = 1;
      }
      Calendar tmpCalendar = (Calendar)m_Calendar.clone();
      tmpCalendar.set(Calendar.DATE, 1);
      int maxDaysInMonth = tmpCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
      if (d > maxDaysInMonth) {
         d = maxDaysInMonth;
      }
      int oldDay = day;
      day = d;

      // Restores the previous cell before the new one is searched, so the stored colors still
      // belong to it.
      if (m_SelectedDay != null) {
            m_SelectedDay.setBackground(m_OldDayBckgColor);
            m_SelectedDay.setForeground(m_OldDayFontColor);
         m_SelectedDay.repaint();
      }

      for (int i = 7; i < 49; i++) {
         int check;
         try {
            // Finds the cell by parsing its text; hidden cells have empty text, fail both parses
            // and get -1, so they never match.
            check = m_Snf.parse(days[i].getText()).intValue();
         }
         catch (ParseException pe) {
            try {
               check = Integer.parseInt(days[i].getText());
            }
            catch (NumberFormatException nfe) {
               check = -1;
            }
         }
         if (check == this.day) {
            m_SelectedDay = days[i];
            // Saves the cell's current colors before painting it as selected, so the next call can
            // undo this.
            m_OldDayBckgColor = days[i].getBackground();
            m_OldDayFontColor = days[i].getForeground();
				if (m_SelectedBckgColor != null) {
					days[i].setBackground(m_SelectedBckgColor);
				}
				else {
					days[i].setBackground(indexIsWeekEnd(i)? m_WeekEndBckgColor : m_WeekDaysBckgColor);
				}
				if (m_SelectedFontColor != null) {
					days[i].setForeground(m_SelectedFontColor);
				}
				else {
					days[i].setForeground(indexIsWeekEnd(i)? m_WeekEndFontColor : m_WeekDaysFontColor);
				}

            break;
         }
      }
      // Listeners registered for "day" receive the old and new values.
      firePropertyChange("day", oldDay, day);
   }

   public void setForegroundColor(int p_Item, Color p_Color) {
        // Each set bit is handled separately, so WEEKDAYS | WEEKENDDAYS (12) changes both font
        // colors at once.
        if ((p_Item & WEEKDAYNAMES) != 0) {
            m_WeekDaysNameFontColor = p_Color;
        }
        if ((p_Item & WEEKENDDAYNAMES) != 0) {
            m_WeekEndNameFontColor = p_Color;
        }
        if ((p_Item & WEEKDAYS) != 0) {
            m_WeekDaysFontColor = p_Color;
        }
        if ((p_Item & WEEKENDDAYS) != 0) {
            m_WeekEndFontColor = p_Color;
        }
        if ((p_Item & CURRENTSELDAY) != 0) {
            m_SelectedFontColor = p_Color;
        }
        if ((p_Item & ORIGINALSELDAY) != 0) {
            m_OrigSelectedFontColor = p_Color;
        }
        init();
   }

   /**
    * A combined value such as 12 matches no case and returns null.
    */
   public Color getForegroundColor(int p_Item) {
        switch (p_Item) {
            case WEEKDAYNAMES:
                return m_WeekDaysNameFontColor;
            case WEEKENDDAYNAMES:
                return m_WeekEndNameFontColor;
            case WEEKDAYS:
                return m_WeekDaysFontColor;
            case WEEKENDDAYS:
                return m_WeekEndFontColor;
            case CURRENTSELDAY:
                return m_SelectedFontColor;
            case ORIGINALSELDAY:
                return m_OrigSelectedFontColor;
        }
        return null;
   }

   public Color getBackgroundColor(int p_Item) {
        switch (p_Item) {
            case WEEKDAYNAMES:
                return m_WeekDaysNameBckgColor;
            case WEEKENDDAYNAMES:
                return m_WeekEndNameBckgColor;
            case WEEKDAYS:
                return m_WeekDaysBckgColor;
            case WEEKENDDAYS:
                return m_WeekEndBckgColor;
            case CURRENTSELDAY:
                return m_SelectedBckgColor;
            case ORIGINALSELDAY:
                return m_OrigSelectedBckgColor;
        }
        return null;
   }

   public void setBackgroundColor(int p_Item, Color p_Color) {
        if ((p_Item & WEEKDAYNAMES) != 0) {
            m_WeekDaysNameBckgColor = p_Color;
        }
        if ((p_Item & WEEKENDDAYNAMES) != 0) {
            m_WeekEndNameBckgColor = p_Color;
        }
        if ((p_Item & WEEKDAYS) != 0) {
            m_WeekDaysBckgColor = p_Color;
        }
        if ((p_Item & WEEKENDDAYS) != 0) {
            m_WeekEndBckgColor = p_Color;
        }
        if ((p_Item & CURRENTSELDAY) != 0) {
            m_SelectedBckgColor = p_Color;
        }
        if ((p_Item & ORIGINALSELDAY) != 0) {
            m_OrigSelectedBckgColor = p_Color;
        }
        init();
   }

    public void setWeekendDays(String p_WeekEndDays) {
        // Expects Calendar weekday digits, for example "17"; init recolors the headers and redraws
        // the dates.
        m_WeekEndDays = p_WeekEndDays;
        init();
    }

    public String getWeekendDays() {
        return m_WeekEndDays;
    }

   public int getDay() {
      return day;
   }

   public void setMonth(int month) {
      // Setting the date to 1 first stops a lenient calendar from rolling over; otherwise January
      // 31 set to February would become a day in March.
      m_Calendar.set(Calendar.DATE, 1);
      m_Calendar.set(Calendar.MONTH, month);
      // The day is clamped when the new month is shorter, for example 31 in July becomes 30 in
      // June; drawDays then repaints the highlight on that day.
      if (day > m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
         setDay(m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      }
      drawDays();
   }

   public void setYear(int year) {
      m_Calendar.set(Calendar.DATE, 1);
      m_Calendar.set(Calendar.YEAR, year);
      // Needed for February 29 when the new year is not a leap year; the day becomes 28.
      if (day > m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
         setDay(m_Calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
      }
      drawDays();
   }

   public void setCalendar(Calendar c) {
      // Stores the given object itself rather than a clone, so setMonth and setYear later change
      // it in place; the day is not clamped, and no cell is highlighted if it exceeds the new
      // month.
      m_Calendar = c;
      drawDays();
   }

  /**
   * Sets the font of the day display panel of the day chooser.
   */
   public void setFont(Font font) {
      // JPanel's constructor can call this override while installing look-and-feel defaults,
      // before days is assigned.
      if (days != null) {
         for (int i = 0; i < 49; i++) {
            days[i].setFont(font);
         }
      }
   }

   public Font getFont() {
      if (days != null) {
         return days[0].getFont();
      }
      return null;
   }

   public String getName() {
      return "JDayChooser";
   }

   public void actionPerformed(ActionEvent e) {
      JButton button = (JButton)e.getSource();
      String buttonText = button.getText();
      // Reads the day back from the button text; only date buttons have this listener.
      int day = new Integer(buttonText).intValue();
      setDay(day);
   }
   public void focusGained(FocusEvent e) {
      JButton button = (JButton)e.getSource();
      String buttonText = button.getText();
      // A date cell that gains focus, for example through the arrow-key handling, is selected as
      // if clicked; empty hidden cells are ignored.
      if (buttonText != null && !buttonText.equals("")) {
         actionPerformed(new ActionEvent(e.getSource(), 0, null));
      }
   }

   public void focusLost(FocusEvent e) {
   }

   public void keyPressed(KeyEvent e) {
      // Up and down move one row (7 cells), left and right move one column.
      int offset = e.getKeyCode() == KeyEvent.VK_UP? -7 :
                   e.getKeyCode() == KeyEvent.VK_DOWN? 7 :
                   e.getKeyCode() == KeyEvent.VK_LEFT? -1 :
                   e.getKeyCode() == KeyEvent.VK_RIGHT? 1 : 0;
      if (offset != 0) {
         for (int i = getComponentCount()-1; i >= 0; i--) {
            // The component position equals the days index when buttons were added in index order;
            // for example, moving down from position 20 requests focus for days[27].
            if (getComponent(i) == m_SelectedDay) {
               i += offset;
               // Header cells and hidden cells are never targets; focusGained then performs the
               // actual selection.
               if (i >= 7 && i < days.length && days[i].isVisible()) {
                  days[i].requestFocus();
               }
               // Setting i to 0 makes the loop's decrement end the search after the first match.
               i = 0;
            }
         }
      }
   }

   public void keyTyped(KeyEvent e) {
   }

   public void keyReleased(KeyEvent e) {
   }
}
