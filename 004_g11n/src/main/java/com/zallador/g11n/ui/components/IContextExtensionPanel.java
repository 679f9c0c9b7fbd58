/*
 * Edits a list of strings held in a caller-supplied Vector, using a header text, a text field with
 * an Add button, and a scrolling single-selection list with a Remove button. Add runs three checks
 * in order: letters and digits only, the length bounds, and uniqueness ignoring case. It shows an
 * error dialog for the first check that fails; otherwise it appends the text to the Vector and
 * refreshes the list. Remove deletes the selected entry. Both buttons change the same Vector
 * object that the constructor received and getExtensions returns, so the caller sees each change
 * without copying.
 */
package com.zallador.g11n.ui.components;

import com.zallador.g11n.text.LineBreakTextArea;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class IContextExtensionPanel extends JPanel {

    /**
     * The caller's own Vector is kept by reference, not copied, so every add and remove here
     * mutates it.
     */
    private Vector m_List;
    private ResourceBundle m_Res;
    private String m_Header;
    /**
     * A bound of zero or below disables that side of the length check.
     */
    private int m_minsize;
    private int m_maxsize;

    // Variables declaration
    private JButton jButton1;
    private JButton jButton2;
    private JScrollPane jScrollPane1;
    private JTextArea jTextArea1;
    private JTextField jTextField1;
    private JList jValues;
    // End of variables declaration

    public IContextExtensionPanel(Vector dm, ResourceBundle res, Locale loc, String header, int minsize, int maxsize) {
      super();

      m_List = dm;
      m_Res = res;
      m_Header = header;
      m_minsize = minsize;
      m_maxsize = maxsize;

      // Must run after the fields above are assigned, because it reads m_List, m_Res and m_Header.
      initComponents();
    }

    private void initComponents()
    {
        jButton2 = new JButton();
        jButton1 = new JButton();
        jScrollPane1 = new JScrollPane();
        // The list view is built over the shared Vector. Its contents are replaced through
        // setListData after each change.
        jValues = new JList<>(m_List);
        jTextField1 = new JTextField();
        jTextArea1 = new LineBreakTextArea();

        // Style 0 is Font.PLAIN.
        jTextArea1.setFont(new Font("dialog", 0, 12));

        // Both buttons sit in grid column 1 and the field and list in column 0, with the field and
        // Add in grid row 1 and the list and Remove in grid row 2.
        setLayout(new GridBagLayout());

        setMinimumSize(new Dimension(350, 350));
        jButton2.setText(m_Res.getString("Remove"));
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.ipady = 2;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        add(jButton2, gridBagConstraints1);

        jButton1.setText(m_Res.getString("Add"));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });


        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 1;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.ipady = 2;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
        add(jButton1, gridBagConstraints1);

        jScrollPane1.setMinimumSize(new Dimension(150, 150));

        jValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jValues.setMinimumSize(new Dimension(150, 150));

        jScrollPane1.setViewportView(jValues);

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.ipady = 2;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
        add(jScrollPane1, gridBagConstraints1);

        jTextField1.setColumns(30);
        jTextField1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 1;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.ipady = 2;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
        add(jTextField1, gridBagConstraints1);

        jTextArea1.setBackground(new Color(204, 204, 204));
        jTextArea1.setEditable(false);
        jTextArea1.setLineWrap(true);
        jTextArea1.setRows(2);
        jTextArea1.setText(m_Header);
        jTextArea1.setWrapStyleWord(true);
        jTextArea1.setMaximumSize(new Dimension(200, 48));
        jTextArea1.setPreferredSize(new Dimension(200, 48));
        gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridwidth = 2;
        gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints1.ipadx = 2;
        gridBagConstraints1.ipady = 2;
        gridBagConstraints1.insets = new Insets(2, 2, 2, 2);
        add(jTextArea1, gridBagConstraints1);

    }

    /**
     * Null and empty input pass here so that validateSize rejects them with its own message.
     * Lowercasing with Locale.ROOT lets uppercase ASCII letters through, while other characters
     * stay outside a-z and 0-9: for example, "Ab1" passes and "ab-1" fails at '-'.
     */
    private static boolean validate(String p_value)
    {
        if (p_value == null)
        {
            return true;
        }

        if (p_value.length() == 0)
        {
            return true;
        }

        String val = p_value.toLowerCase(Locale.ROOT);

        for(int i = 0; i < val.length(); i++)
        {
            if((val.charAt(i) < 'a' || val.charAt(i) > 'z') &&
               (val.charAt(i) < '0' || val.charAt(i) > '9'))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Example with minsize 2 and maxsize 8: "a" and "abcdefghi" fail, and "abc" passes. Empty text
     * fails even when both bounds are zero.
     */
    private boolean validateSize(String p_value)
    {
        if (p_value == null)
        {
            return false;
        }

        if(m_minsize > 0)
        {
            if(p_value.length() < m_minsize)
            {
                return false;
            }
        }

        if(m_maxsize > 0)
        {
            if(p_value.length() > m_maxsize)
            {
                return false;
            }
        }

        if (p_value.length() == 0)
        {
            return false;
        }

        return true;
    }

    /**
     * The comparison ignores case, so "ABC" is rejected when "abc" is already listed. Each Vector
     * entry is cast to String.
     */
    private boolean validateUnique(String p_value)
    {
        for(int i = 0; i < m_List.size(); i++)
        {
            if(p_value.equalsIgnoreCase((String)m_List.get(i)))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Pressing Enter in the field is wired to this handler, which does nothing, so only the Add
     * button adds entries.
     */
    private void jTextField1ActionPerformed(ActionEvent evt)
    {
    }

    /**
     * Only the first failing check is reported, so an input that is both too long and duplicated
     * shows just the size error.
     */
    private void jButton1ActionPerformed(ActionEvent evt)
    {
        if(!validate(jTextField1.getText()))
        {
            JOptionPane errorPane = new JOptionPane(m_Res.getString("error_alphanumericalvalueexpected"), JOptionPane.ERROR_MESSAGE);
            JDialog errorDialog = errorPane.createDialog(this, m_Res.getString("iContextPanelError"));
            errorDialog.show();
        }
        else if(!validateSize(jTextField1.getText()))
        {
            String patt = m_Res.getString("error_sizepattern");
            // The min and max bounds fill {0} and {1} of the bundle's size-error pattern.
            Object[] arguments = {new Integer(m_minsize), new Integer(m_maxsize)};

            JOptionPane errorPane = new JOptionPane(MessageFormat.format(patt, arguments), JOptionPane.ERROR_MESSAGE);
            JDialog errorDialog = errorPane.createDialog(this, m_Res.getString("error"));
            errorDialog.show();
        }
        else if(!validateUnique(jTextField1.getText()))
        {
            JOptionPane errorPane = new JOptionPane(m_Res.getString("error_nonuniquevalue"), JOptionPane.ERROR_MESSAGE);
            JDialog errorDialog = errorPane.createDialog(this, m_Res.getString("error"));
            errorDialog.show();
        } else
        {
            // The text is stored as typed, not lowercased, though validation compared it
            // case-insensitively.
            m_List.add(jTextField1.getText());
            jTextField1.setText("");
            // The list is rebuilt from the Vector so the view shows the new entry.
            jValues.setListData(m_List);
        }
    }

    private void jButton2ActionPerformed(ActionEvent evt)
    {
        // The index is -1 when nothing is selected, and then nothing is removed.
        int index = jValues.getSelectedIndex();

        if(index != -1)
        {
            m_List.remove(index);
            jValues.setListData(m_List);
        }
    }

    /**
     * Returns the same Vector given to the constructor, including all edits made through the
     * panel.
     */
    public Vector getExtensions()
    {
      return m_List;
    }
}
