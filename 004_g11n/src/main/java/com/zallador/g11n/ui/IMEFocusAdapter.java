package com.zallador.g11n.ui;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.im.InputContext;

import javax.swing.JComponent;

/**
 * Defines an object which listens for a JComponent getting the focus
 * and sets its Input Context's IME within the JComponent to false.
 * <p>
 * Example usage:
 * <pre>
 * ...
 * JTextField tf = new JTextField();
 * // no IME when entering this text field
 * tf.addFocusListener(new IMEFocusAdapter());
 * ...
 * </pre>
 * <p>
 */
public class IMEFocusAdapter extends FocusAdapter {
    public IMEFocusAdapter() {
        super();
    }
    /**
   * Invoked when a component gains the keyboard focus.
   */
    @Override
    public void focusGained(FocusEvent e) {
        try {
            // The source must be a JComponent, since the cast is not guarded.
            JComponent jc = (JComponent)e.getSource();
            InputContext ic = jc.getInputContext();
            // change the Input Context to be in Transistion, not Compose
            if (ic != null) ic.setCompositionEnabled(false);
        } catch (UnsupportedOperationException e2) {
            // not Input Context for this component, so don't setCompositionEnabled
        }
    }
    /**
   * Invoked when a component loses the keyboard focus.
   */
    @Override
    public void focusLost(FocusEvent e) {
    }
} // IMEFocusAdapter
