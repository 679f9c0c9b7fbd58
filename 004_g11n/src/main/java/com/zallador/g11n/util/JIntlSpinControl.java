package com.zallador.g11n.util;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * This class implements a Spin Control similar to a ScrollBar, with the value displayed in a Text Field.
 */
public class JIntlSpinControl extends JPanel
    implements CaretListener, AdjustmentListener, ActionListener, KeyListener {

    /**
     * Invariant: m_Min <= m_Value <= m_Max once the constructor has finished.
     */
    private int m_Value;
    private int m_Min;
    private int m_Max;
    private Locale m_Locale;
    private JTextField m_TextField;
    private JScrollBar m_ScrollBar;
    /** Language-dependent Layout * */
    public static int SPIN_STANDARD = 0;
    /** ScrollBar on the left of the TextField * */
    public static int SPIN_LEFT = 1;
    /** ScrollBar on the right of the TextField * */
    public static int SPIN_RIGHT = 2;
    /** No ScrollBar * */
    public static int NO_SPIN = 3;

    // Specific NumberFormat instance for the component
    private NumberFormat m_Snf;

    /**
     * Constructor with parameters.
     * 
     * @param	p_min		Minimum value of the Spin Control
     * @param	p_max		Maximum value of the Spin Control
     * @param	p_value		Initial value
     * @param	p_locale	The locale to be use
     * @param	p_layout	The layout
     */
    public JIntlSpinControl(int p_min, int p_max, int p_value, Locale p_locale, int p_layout) {
        // A null locale falls back to the default locale, so every later locale use can rely on a
        // non-null value.
        if (p_locale == null) {
            p_locale = Locale.getDefault();
        }
        // Reversed bounds are swapped rather than rejected, so m_Min never exceeds m_Max.
        if (p_max < p_min) {
            int temp = p_min;
            p_min = p_max;
            p_max = temp;
        }

        m_Min = p_min;
        m_Max = p_max;
        // An initial value outside the range is replaced by the midpoint; for example min 0, max
        // 10 and value 20 give 5.
        if (p_value <= p_max && p_value >= p_min) {
            m_Value = p_value;
        } else {
            m_Value = (p_max + p_min) / 2;
        }
        m_Locale = p_locale;

        m_Snf = NumberFormat.getInstance(p_locale);
        // Grouping is turned off so that formatted values such as 1234 contain only digits, which
        // keyTyped accepts and parse reads back.
        m_Snf.setGroupingUsed(false);

        setLayout(new BorderLayout());

        // Get initial value
        m_TextField = new JTextField(m_Snf.format(m_Value));
        m_TextField.addCaretListener(this);
        m_TextField.addActionListener(this);
        m_TextField.addKeyListener(this);
        m_TextField.setHorizontalAlignment(SwingConstants.RIGHT);

        // Empty text passes. Text that does not parse, or parses outside the range, keeps the
        // focus in the field and beeps.
        m_TextField.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent comp) {
                boolean returnValue = true;
                JTextField textField = (JTextField)comp;
                String content = textField.getText();
                if (content.length() != 0) {
                    try {
                        int value = m_Snf.parse(m_TextField.getText()).intValue();
                        returnValue = value <= m_Max && value >= m_Min ? true : false;
                    } catch (Exception e) {
                        returnValue = false;
                    }
                }
                return returnValue;
            }
            public boolean shouldYieldFocus(JComponent input) {
                boolean valid = super.shouldYieldFocus(input);
                if (!valid) {
                    getToolkit().beep();
                }
                return valid;
            }
        });


        add(m_TextField, BorderLayout.CENTER);

        // The vertical bar has its minimum at the top, so bar values run opposite to spin values.
        // Line 121 stores max + min - value; for example min 0, max 10 and value 3 give a bar
        // value of 7.
        m_ScrollBar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 100);
        m_ScrollBar.setPreferredSize(new Dimension(m_ScrollBar.getPreferredSize().width, m_TextField.getPreferredSize().height));
        m_ScrollBar.setMinimum(m_Min);
        m_ScrollBar.setMaximum(m_Max);
        m_ScrollBar.setValue(m_Max + m_Min - m_Value);
        // With a visible amount of 0, the bar can reach every value up to m_Max, since a scroll
        // bar's value stops at maximum minus extent.
        m_ScrollBar.setVisibleAmount(0);

        // Component orientation.
        ComponentOrientation co = ComponentOrientation.getOrientation(m_Locale);
        m_ScrollBar.setComponentOrientation(co);
        m_TextField.setComponentOrientation(co);

        // Layout ScrollBar
        if (p_layout != NO_SPIN) {
            // SPIN_STANDARD puts the bar after the text: east for left-to-right locales and west
            // for right-to-left ones.
            if (p_layout == SPIN_RIGHT || (p_layout == SPIN_STANDARD && co.isLeftToRight())) {
                add(m_ScrollBar, BorderLayout.EAST);
            } else {
                add(m_ScrollBar, BorderLayout.WEST);
            }
        }

        // Fill JTextField with digits
        String size = " " + m_Snf.format(m_Max);
        // The width is the formatted maximum plus one spare column; for example a maximum of 999
        // gives 4 columns.
        m_TextField.setColumns(size.length());

        // The listener is attached after the bar's initial value is set, so building the control
        // fires no adjustment event.
        m_ScrollBar.addAdjustmentListener(this);

        // The preferred and maximum sizes both equal text field plus bar, so the panel does not
        // grow in stretching layouts.
        setPreferredSize(
            new Dimension(
                m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width,
                m_TextField.getPreferredSize().height));
        setMaximumSize(
            new Dimension(
                m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width,
                m_TextField.getPreferredSize().height));
    }

    /**
     * Constructor with parameters.
     * 
     * @param	p_min	Minimum value of the Spin Control
     * @param	p_max	Maximum value of the Spin Control
     * @param	p_value	Initial value
     */
    public JIntlSpinControl(int p_min, int p_max, int p_value) {
        this(p_min, p_max, p_value, Locale.getDefault(), SPIN_STANDARD);
    }

    /*
     * @see java.awt.Component#setFont(Font)
     */
    public void setFont(Font font) {
        // The null check covers calls that come before the constructor has created the text field.
        if (m_TextField != null) {
            m_TextField.setFont(font);
            setPreferredSize(
                new Dimension(
                    m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width,
                    m_TextField.getPreferredSize().height));
            setMaximumSize(
                new Dimension(
                    m_TextField.getPreferredSize().width + m_ScrollBar.getPreferredSize().width,
                    m_TextField.getPreferredSize().height));
        }
    }

    /*
     * @see javax.swing.JTextField#setColumns(int)
     */
    public void setColumns(int columns) {
        // Zero or negative column counts are ignored.
        if (m_TextField != null && columns > 0) {
            m_TextField.setColumns(columns);
        }
    }

    /**
     * Set leading zero(s).
     * 
     * @param	fill	true the set leading zero(s), false otherwise
     */
    public void setFixDigitNb(boolean fill) {
        // Pads to the digit count of the maximum; for example a maximum of 100 shows 7 as "007". A
        // minimum of 0 removes the padding.
        if (fill) {
            String size = m_Snf.format(m_Max);
            m_Snf.setMinimumIntegerDigits(size.length());
        } else {
            m_Snf.setMinimumIntegerDigits(0);
        }
        m_TextField.setText(m_Snf.format(m_Value));
    }

    /**
     * Set the current value of the Spin Control.
     * 
     * @param p_value	The value to set
     */
    public void setValue(int p_value) {
        setValue(p_value, true, true);
    }

    /**
     * Return the current value of the Spin Control.
     * 
     * @return the current Spin Control value
     */
    public int getValue() {
        return m_Value;
    }

    /**
     * Set the current value of the Spin Control and stipulate whether the scrollBar and/or the textField
     * must be updated . Fire a property change event indicating that the value has changed.
     * 
     * @param	newValue			The current Spin Control value
     * @param	updateTextField		If true the textField will be updated
     * @param	updateScrollbar		If true the scrollBar will be updated
     */
    protected void setValue(int newValue, boolean updateTextField, boolean updateScrollbar) {
        // The two flags stop feedback loops. Text edits update only the bar, and bar moves update
        // only the text.
        int oldValue = m_Value;
        // Out-of-range values are clamped rather than rejected.
        if (newValue < m_Min) {
            m_Value = m_Min;
        } else if (newValue > m_Max) {
            m_Value = m_Max;
        } else {
            m_Value = newValue;
        }
        if (updateTextField) {
            m_TextField.setText(m_Snf.format(m_Value));
        }
        if (updateScrollbar) {
            m_ScrollBar.setValue(m_Max + m_Min - m_Value);
        }
        repaint();
        // Component.firePropertyChange sends nothing when the old and new ints are equal.
        firePropertyChange("value", oldValue, m_Value);
    }

    /**
     * CaretListener
     */
    public void caretUpdate(CaretEvent e) {
        // Runs on every caret move while typing. Partial, unparsable or out-of-range text leaves
        // the value unchanged, and the text is never rewritten here.
        int tmpValue;
        try {
            tmpValue = m_Snf.parse(m_TextField.getText()).intValue();
            if (tmpValue >= m_Min && tmpValue <= m_Max) {
                setValue(tmpValue, false, true);
            }
        } catch (Exception ex) {}
        m_TextField.repaint();
    }

    /**
     * ActionListener
     */
    public void actionPerformed(ActionEvent actionEvent) {
        try {
            // Enter commits the typed number, clamped into the range. Text that does not parse is
            // ignored.
            setValue(m_Snf.parse(m_TextField.getText()).intValue(), true, true);
        } catch (Exception e) {}
    }

    /**
     * Adjustement event handler.
     * 
     * @param	adjustmentEvent	The implicated AdjustmentEvent
     */
    public void adjustmentValueChanged(AdjustmentEvent adjustmentEvent) {
        // Converts the inverted bar value back; for example min 0, max 10 and bar value 2 give 8.
        int newValue = m_Max + m_Min - adjustmentEvent.getValue();
        setValue(newValue, newValue != m_Value, false);
    }

    // KeyListener
    /**
     * KeyPressed event handler: the up and down arrow keys change the value by one.
     * 
     * @param	keyEvent	The KeyEvent which has been generated
     */
    public void keyPressed(KeyEvent keyEvent) {
        int c = keyEvent.getKeyCode();
        // Arrow keys stop at the bounds instead of wrapping.
        if (c == KeyEvent.VK_UP && m_Value < m_Max) {
            setValue(m_Value + 1, true, true);
        }
        if (c == KeyEvent.VK_DOWN && m_Value > m_Min) {
            setValue(m_Value - 1, true, true);
        }
    }

    public void keyReleased(KeyEvent p_evt) {
    }

    /**
     * KeyTyped event handler.
     * 
     * @param	keyEvent	The KeyEvent which has been generated
     */
    public void keyTyped(KeyEvent keyEvent) {
        char c = keyEvent.getKeyChar();
        // Only digits, backspace (8) and delete (127) are accepted, so a minus sign cannot be
        // typed.
        if (!Character.isDigit(c) && c != 8 && c != 127) {
            getToolkit().beep();
            keyEvent.consume();
        }
    }
}
