/*
 * Builds each internationalized Swing component headless and drives it through setters, posted
 * actions, direct listener calls or button clicks, then checks the values and the property change
 * events that result. The helpers find, button and watch reach into a component's child tree and
 * record its events without depending on its layout. Only the spin control test runs on the event
 * thread.
 */
package com.zallador.g11n.ui;

import static org.junit.Assert.*;

import com.zallador.g11n.text.LineBreakTextArea;
import com.zallador.g11n.ui.components.IContextTableModel;
import com.zallador.g11n.util.*;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.*;
import javax.swing.*;
import org.junit.Test;

/** Each component is built with its resources and driven the way a user would drive it (headless). */
public class WmComponentsTest {

    /** The n-th (0-based) descendant of the given type, depth first. */
    static <T> T find(Container c, Class<T> type, int n) {
        // Every match is collected first, so n counts in depth-first pre-order, each parent before
        // its children; an n past the matches throws IndexOutOfBoundsException.
        List<T> found = new ArrayList<T>();
        collect(c, type, found);
        return found.get(n);
    }

    private static <T> void collect(Container c, Class<T> type, List<T> found) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) found.add(type.cast(k));
            // Every Swing component is a Container, so the walk recurses into all of them, whether
            // they matched or not.
            if (k instanceof Container) collect((Container) k, type, found);
        }
    }

    /** Records the new values of one property. */
    static List<Object> watch(JComponent c, String property) {
        List<Object> seen = new ArrayList<Object>();
        // The returned list is live and grows with each later change of the property, so checks on
        // it must come after the actions.
        c.addPropertyChangeListener(property, e -> seen.add(e.getNewValue()));
        return seen;
    }

    private static Calendar day(int y, int m, int d) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("Europe/Berlin"), Locale.GERMANY);
        // clear() resets every field, the time fields included, so the result is midnight in
        // Berlin on that day; m is 0-based, as in Calendar.
        c.clear();
        c.set(y, m, d);
        return c;
    }

    private static JButton button(Container c, String text) {
        List<JButton> all = new ArrayList<JButton>();
        collect(c, JButton.class, all);
        // The first button whose text matches is returned.
        for (JButton b : all) if (text.equals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    /** Runs on the event thread, where the caret follows the text as it does for a user. */
    static void onEdt(Runnable r) throws Throwable {
        try {
            // invokeAndWait wraps whatever r throws in InvocationTargetException; rethrowing the
            // cause lets an AssertionError fail the test as itself.
            SwingUtilities.invokeAndWait(r);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Test
    public void spinControlFollowsTypingArrowsAndScrollBar() throws Throwable {
        onEdt(this::spin);
    }

    private void spin() {
        JIntlSpinControl s = new JIntlSpinControl(0, 10, 5, Locale.GERMANY, JIntlSpinControl.SPIN_STANDARD);
        JTextField t = find(s, JTextField.class, 0);
        t.setText("7");
        // Setting the text alone updates the value, without an action event.
        assertEquals(7, s.getValue());
        t.setText("20");
        t.postActionEvent();
        // 20 lies above the maximum of 10, so the action clamps the value to 10.
        assertEquals(10, s.getValue());
        KeyEvent down = new KeyEvent(t, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
        KeyEvent letter = new KeyEvent(t, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'x');
        // No key events are dispatched here, so each key listener is called directly: the down key
        // steps 10 to 9, and the typed letter must be consumed.
        for (KeyListener l : t.getKeyListeners()) {
            l.keyPressed(down);
            l.keyTyped(letter);
        }
        assertEquals(9, s.getValue());
        find(s, JScrollBar.class, 0).setValue(2);
        // The scroll bar runs opposite to the value: position 2 in the range 0 to 10 gives 10 - 2
        // = 8, and the text follows.
        assertEquals(8, s.getValue());
        assertEquals("8", t.getText());
        assertTrue(letter.isConsumed());
    }

    @Test
    public void yearMonthAndDayChoosersReportSelections() {
        JYearChooser y = new JYearChooser(2020, Locale.GERMANY);
        List<Object> years = watch(y, "year");
        y.setYear(2021);
        assertEquals(Arrays.asList((Object) 2021), years);
        JMonthChooser m = new JMonthChooser(2, Locale.GERMANY);
        JComboBox<?> months = find(m, JComboBox.class, 0);
        // Month 2 is the third month because months are 0-based, and it is shown by its German
        // name.
        assertEquals("M\u00e4rz", months.getSelectedItem());
        List<Object> monthEvents = watch(m, "month");
        months.setSelectedIndex(4);
        m.setMonth(12);
        // 12 is out of range for a 0-based month, so setMonth keeps 4 and fires nothing; the only
        // event came from the combo box.
        assertEquals(4, m.getMonth());
        assertEquals(Arrays.asList((Object) 4), monthEvents);
        JDayChooser d = new JDayChooser(day(2020, Calendar.FEBRUARY, 1), Locale.GERMANY);
        List<Object> days = watch(d, "day");
        // 2020 is a leap year, so February has a button for the 29th.
        button(d, "29").doClick();
        assertEquals(29, d.getDay());
        assertEquals(Arrays.asList((Object) 29), days);
    }

    @Test
    public void calendarPanelCombinesItsChoosers() {
        CalendarPanel p = new CalendarPanel(day(2020, Calendar.JANUARY, 31).getTime(), Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"));
        find(p, JMonthChooser.class, 0).setMonth(Calendar.FEBRUARY);
        // Moving from January 31 to February clamps the day to the 29th.
        assertEquals(day(2020, Calendar.FEBRUARY, 29).getTime(), p.getSelected());
        button(find(p, JDayChooser.class, 0), "15").doClick();
        find(p, JYearChooser.class, 0).setYear(2021);
        // The clicked day survives the change of year.
        assertEquals(day(2021, Calendar.FEBRUARY, 15).getTime(), p.getSelected());
        // a date and time before 1970 gives the midnight of its own day
        p.setDate(new Date(day(1960, Calendar.MAY, 3).getTimeInMillis() + 10 * 3600000L));
        assertEquals(day(1960, Calendar.MAY, 3).getTime(), p.getSelected());
        // a change of mode replaces the panels instead of adding more
        p.setSelectionMode(CalendarPanel.SINGLE_DATE_AND_TIME_SELECTION);
        // Date-and-time mode shows three components, and date-only mode shows one.
        assertEquals(3, p.getComponentCount());
        // The 10 hours after midnight of the date set above go to the time chooser: 10 * 3,600,000
        // = 36,000,000 ms.
        assertEquals(10 * 3600000L, find(p, JTimeChooser.class, 0).getTime());
        p.setSelectionMode(CalendarPanel.SINGLE_DATE_SELECTION);
        assertEquals(1, p.getComponentCount());
    }

    @Test
    public void timeChooserReportsTheTimeOfDay() {
        // 13:45 is (13 * 60 + 45) * 60,000 = 49,500,000 ms after midnight; the US locale uses a
        // 12-hour clock and the German one a 24-hour clock.
        JTimeChooser t = new JTimeChooser((13 * 60 + 45) * 60000L, Locale.US);
        assertFalse(t.getUse24Hour());
        assertTrue(new JTimeChooser(0, Locale.GERMANY).getUse24Hour());
        List<Object> times = watch(t, "time");
        t.setMinute(5);
        assertEquals((13 * 60 + 5) * 60000L, t.getTime());
        // The event carries the time as an Integer, so the expected value is an int: (13 * 60 + 5)
        // * 60,000 = 47,100,000.
        assertEquals(Arrays.asList((Object) ((13 * 60 + 5) * 60000)), times);
        t.setHour(24);
        // Hour 24 is out of range, so the time stays at 13:05.
        assertEquals((13 * 60 + 5) * 60000L, t.getTime());
    }

    @Test
    public void dayAndTimeChoosersFollowCalendarChanges() {
        JDayChooser d = new JDayChooser(day(2020, Calendar.JANUARY, 31), Locale.GERMANY);
        List<Object> days = watch(d, "day");
        d.setMonth(Calendar.FEBRUARY);
        // The day is clamped from 31 to 29 and announced with a single event.
        assertEquals(Arrays.asList((Object) 29), days);
        JTimeChooser t = new JTimeChooser(0, Locale.US);
        t.setTime(2 * 86400000L + 9 * 3600000L);
        // Only the time of day is kept, so the two whole days are dropped from 2 * 86,400,000 + 9
        // * 3,600,000.
        assertEquals(9 * 3600000L, t.getTime());
    }

    @Test
    public void timeZoneTreeAndChooserFollowTheSelection() {
        TimeZoneTree tree = new TimeZoneTree(TimeZoneTree.SORT_BY_OFFSET, Locale.GERMANY);
        assertTrue(tree.setSelected(TimeZone.getTimeZone("Asia/Tokyo")));
        assertEquals("Asia/Tokyo", tree.getSelected().getID());
        // A zone whose ID the tree does not hold cannot be selected, and the method returns false.
        assertFalse(tree.setSelected(new SimpleTimeZone(0, "No/Such_Zone")));
        try {
            // 0 is not an accepted sort mode.
            new TimeZoneTree(0);
            fail();
        } catch (IllegalArgumentException e) {
        }
        JTimeZoneChooser c = new JTimeZoneChooser(Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"), true, false, true);
        List<Object> zones = watch(c, "timezone");
        // Selecting in the chooser's own tree sets the chooser's zone and fires exactly one
        // timezone event.
        find(c, TimeZoneTree.class, 0).setSelected(TimeZone.getTimeZone("America/New_York"));
        assertEquals("America/New_York", c.getTimeZone().getID());
        assertEquals(1, zones.size());
        button(c, "Clear Time Zone").doClick();
        assertNull(c.getTimeZone());
    }

    @Test
    public void collatorPanelSelectsACollator() {
        CollatorPanel p = new CollatorPanel(Locale.ENGLISH);
        // The empty string means no collator is chosen, and it is what a new panel reports.
        assertEquals("", p.getSelectedCollator());
        find(p, JComboBox.class, 0).setSelectedIndex(1);
        String id = p.getSelectedCollator();
        assertFalse(id.isEmpty());
        p.setSelectedCollator("");
        assertEquals("", p.getSelectedCollator());
        p.setSelectedCollator(id);
        assertEquals(id, p.getSelectedCollator());
    }

    @Test
    public void localeComboSelectsLocales() {
        LocaleCombo c = new LocaleCombo("de-DE", Locale.ENGLISH);
        assertEquals("de-DE", c.getSelectedIContext().getRfc3066());
        List<Object> selected = watch(c, LocaleCombo.PROPERTY_CHANGE_ID);
        // Selecting by locale must fire the event exactly once.
        c.setSelectedLocale(Locale.FRANCE);
        assertEquals(Locale.FRANCE, c.getSelectedLocale());
        assertEquals(1, selected.size());
    }

    @Test
    public void localeComboReportsAPickFromTheList() {
        LocaleCombo c = new LocaleCombo("de-DE", Locale.ENGLISH);
        int before = c.getSelectedIndex();
        List<Object> selected = watch(c, LocaleCombo.PROPERTY_CHANGE_ID);
        c.setSelectedIndex(before + 1);
        // A pick by index reports the new index as the event's value.
        assertEquals(Arrays.asList((Object) (before + 1)), selected);
    }

    @Test
    public void iContextPanelsEditTheContext() {
        IContextPanel p = new IContextPanel(new iContext("de-DE"), Locale.ENGLISH);
        JTable table = find(p, JTable.class, 0);
        JComboBox<?> region = (JComboBox<?>) table.getColumnModel().getColumn(1).getCellEditor()
                .getTableCellEditorComponent(table, null, false, IContextTableModel.REGION, 1);
        region.setSelectedItem("AT");
        assertEquals("de-AT", p.getIContext().getRfc3066());
        assertEquals("AT", table.getModel().getValueAt(IContextTableModel.REGION, 1));
        // the simple panel offers the advanced mode, and the advanced one the simple mode
        find(p, JButton.class, 0).doClick();
        // The two clicks switch to the advanced mode and back again; the test checks only that
        // neither click throws.
        find(p, JButton.class, 0).doClick();

        iContextEditPanel e = new iContextEditPanel(false, Locale.ENGLISH, new iContext("fr-FR"));
        JComboBox<?> regions = find(e, JComboBox.class, 1);
        // The second combo box holds the regions; each item containing CA is selected in turn, so
        // the last such item wins.
        for (int i = 0; i < regions.getItemCount(); i++)
            if (String.valueOf(regions.getItemAt(i)).contains("CA")) regions.setSelectedIndex(i);
        assertEquals("fr-CA", e.getIContext().getRfc3066());
    }

    @Test
    public void dateFieldParsesWhatIsTyped() {
        DateField f = new DateField(Locale.GERMANY);
        f.setText("24.12.2020");
        f.postActionEvent();
        Calendar c = Calendar.getInstance();
        c.setTime(f.getValue());
        assertEquals(Arrays.asList(2020, Calendar.DECEMBER, 24), Arrays.asList(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        // In lenient mode, text that cannot be parsed leaves the value null after the action.
        f.setLenient(true);
        f.setText("kein Datum");
        f.postActionEvent();
        assertNull(f.getValue());
    }

    @Test
    public void dateFieldClearsItsValue() {
        DateField f = new DateField(Locale.GERMANY);
        f.setText("24.12.2020");
        f.postActionEvent();
        // setValue(null) clears a value that came from typed text.
        f.setValue(null);
        assertNull(f.getValue());
    }

    @Test
    public void lineBreakTextAreaWrapsLongText() {
        LineBreakTextArea a = new LineBreakTextArea();
        a.setText("short");
        assertEquals(1, a.getRows());
        StringBuilder sb = new StringBuilder();
        // Forty words of 6 or 7 chars make 270 chars, which must wrap onto more than one row.
        for (int i = 0; i < 40; i++) sb.append("word").append(i).append(' ');
        a.setText(sb.toString());
        assertTrue(a.getRows() > 1);
    }
}
