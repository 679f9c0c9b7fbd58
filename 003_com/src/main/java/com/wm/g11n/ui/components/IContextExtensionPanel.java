/*
 * Swing panel for editing a list of short alphanumeric strings held in a caller-supplied Vector.
 * It shows a read-only header text, a text field with an Add button, and a single-selection list
 * with a Remove button. Add runs three checks in order: characters, length bounds, then
 * case-insensitive uniqueness. It shows a localized error dialog for the first check that fails,
 * and otherwise appends the text to the Vector; Remove deletes the selected entry. The Vector is
 * both the JList's data and the result of getExtensions, so every edit lands directly on the
 * object the caller passed in.
 */
package com.wm.g11n.ui.components;

import com.wm.g11n.text.LineBreakTextArea;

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
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/*
 * This class provides some prewired GUI elements that can
 * be used in Dialogs or any other Swing component
 * to create a UI for a extension list of an `iContext'.
 */
public class IContextExtensionPanel extends JPanel {
	
	/**
	 * The caller's Vector, edited in place by Add and Remove and returned as is by getExtensions;
	 * its entries are read back as String.
	 */
	private Vector m_List;
	private ResourceBundle m_Res;
	private String m_Header;
	/**
	 * Length bounds for a new entry; a value of zero or less turns that bound off.
	 */
	private int m_minsize;
	private int m_maxsize;
	
	public IContextExtensionPanel(Vector list, ResourceBundle res, Locale locale, String header, int minsize, int maxsize) {
		m_List = list;
		m_Res = res;
		m_Header = header;
		m_minsize = minsize;
		m_maxsize = maxsize;
		initComponents();
	}
	
	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		jButton2 = new JButton();
		jButton1 = new JButton();
		jScrollPane1 = new JScrollPane();
		// The JList is built over the same Vector, and each edit calls setListData with it again
		// so the view matches its contents.
		jValues = new JList(m_List);
		jTextField1 = new JTextField();
		jTextArea1 = new LineBreakTextArea();
		jTextArea1.setFont(new Font("dialog", Font.PLAIN, 12));
        
		setLayout(new GridBagLayout());
        
		setMinimumSize(new Dimension(350,350));
		jButton2.setText(m_Res.getString("Remove"));
		jButton2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});
        
		GridBagConstraints gridBagConstraints;
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		add(jButton2, gridBagConstraints);
        
		jButton1.setText(m_Res.getString("Add"));
		jButton1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(jButton1, gridBagConstraints);
        
		jScrollPane1.setMinimumSize(new Dimension(150,150));
		jValues.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jValues.setMinimumSize(new Dimension(150,150));
		jScrollPane1.setViewportView(jValues);
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(jScrollPane1, gridBagConstraints);
        
		jTextField1.setColumns(30);
		jTextField1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jTextField1ActionPerformed(evt);
			}
		});
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(jTextField1, gridBagConstraints);
        
		jTextArea1.setBackground(new Color(204, 204, 204));
		jTextArea1.setEditable(false);
		jTextArea1.setLineWrap(true);
		jTextArea1.setRows(2);
		jTextArea1.setText(m_Header);
		jTextArea1.setWrapStyleWord(true);
		jTextArea1.setMaximumSize(new Dimension(200,48));
		jTextArea1.setPreferredSize(new Dimension(200,48));
        
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 2;
		gridBagConstraints.ipady = 2;
		gridBagConstraints.insets = new Insets(2, 2, 2, 2);
		add(jTextArea1, gridBagConstraints);
        
	}
	
	
    
    /**
     * Accepts null or empty text. Otherwise it accepts only ASCII letters and digits: the text is
     * lowered with Locale.ROOT so A to Z also pass, and any other character, such as the hyphen in
     * "ab-1", fails. Empty text therefore gets past this check and is stopped by validateSize.
     */
    private static boolean validate(String s) {
		if(s == null)
        	return true;
		if(s.length() == 0)
			return true;

		s = s.toLowerCase(Locale.ROOT);
		for(int i=0; i<s.length(); i++)
			if(!((s.charAt(i) >= 'a' && s.charAt(i) <= 'z') || (s.charAt(i) >= '0' && s.charAt(i) <= '9')))
				return false;
		return true;
	}
    
	/**
	 * Rejects null and empty text always, and applies each bound only when it is positive. With
	 * m_minsize 2 and m_maxsize 8, "abc" (3) passes, "a" (1) fails the minimum and "abcdefghi" (9)
	 * fails the maximum. With both at 0, any non-empty text passes.
	 */
	private boolean validateSize(String s) {
		if(s==null)
			return false;
		if(m_minsize > 0)
			if(s.length() < m_minsize)
				return false;
		if(m_maxsize > 0)
			if(s.length() > m_maxsize)
				return false;
		if(s.length() == 0)
			return false;
		return true;
	}
    
	/**
	 * Linear, case-insensitive scan of the current entries, so "ABC" is refused when "abc" is
	 * already listed.
	 */
	private boolean validateUnique(String s) {
		for(int i=0; i<m_List.size(); i++)
			if(s.equalsIgnoreCase((String)m_List.get(i)))
				return false;
		return true;
	}
    
    private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt) {
    }
    
    /**
     * The checks stop at the first failure, so at most one dialog appears per click. The field
     * keeps its text on failure and is cleared only after a successful add.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
    	if(!validate(jTextField1.getText())) {
    		new JOptionPane(m_Res.getString("error_alphanumericalvalueexpected"), JOptionPane.ERROR_MESSAGE).createDialog(this, m_Res.getString("iContextPanelError")).show();
    	}
    	else if(!validateSize(jTextField1.getText())) {
    		// The size pattern gets the minimum as argument 0 and the maximum as argument 1,
    		// including 0 for a bound that is switched off.
    		String pattern = m_Res.getString("error_sizepattern");
    		Object[] args = new Object[2];
    		args[0] = new Integer(m_minsize);
    		args[1] = new Integer(m_maxsize);
    		new JOptionPane(MessageFormat.format(pattern, args), JOptionPane.ERROR_MESSAGE).createDialog(this, m_Res.getString("error")).show();
    	}
    	else if(!validateUnique(jTextField1.getText())) {
    		new JOptionPane(m_Res.getString("error_nonuniquevalue"), JOptionPane.ERROR_MESSAGE).createDialog(this, m_Res.getString("error")).show();
    	}
    	else {
	    	// Appends to the shared Vector before refreshing the list, so getExtensions sees the
	    	// new entry at once.
	    	m_List.add(jTextField1.getText());
    		jTextField1.setText("");
    		jValues.setListData(m_List);
    	}
    }
    
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
        // getSelectedIndex gives -1 when nothing is selected, and then the click does nothing.
        int sel = jValues.getSelectedIndex();
        if(sel != -1) {
        	m_List.remove(sel);
        	jValues.setListData(m_List);
        }
    }

    /**
     * Returns the Vector given to the constructor, with every add and remove already applied to
     * it.
     */
    public Vector getExtensions() {
    	return m_List;
    }
    
    // Variables declaration - do not modify
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JList jValues;
    // End of variables declaration
    
}
