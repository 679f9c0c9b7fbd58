package com.zallador.g11n.ui;

import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * IContextPanel is a panel in which the properties of an iContext object may be modified
 * by the user.
 * <br/>
 * <br/>
 * To utilize IContextPanel as a component in a java program, simply create a new instance of one with
 * an iContext object and a Locale to use when rendering.  If no Locale or iContext is supplied,
 * the defaults are used.
 * <br/>
 * <br/>
 * To utilize IContextPanel as a quick way to obtain an iContext object from a user, simply call the static method
 * askForIContext(iContext, Locale) which will return either the modified iContext or null
 * if the user canceled out of the panel.  Either parameter may be null which yields defaults of the iContext and the Locale.
 */
public class IContextPanel extends JPanel {

    private com.zallador.g11n.util.iContext ic;
    private java.util.Locale locale;

    private JLabel label;
    private JTable propertyTable;
    private javax.swing.table.TableModel model;
    private ResourceBundle m_Res;

    private boolean m_showAdvanced = false;

    /**
	 * Constructor;  Initializes component
	 *
	 * @param p_IContext iContext whose copy is modified by this component
	 * @param p_Loc      the locale in which to render this component
	 * @param p_Advanced whether or not to show advanced columns
	 */
    public IContextPanel(com.zallador.g11n.util.iContext p_IContext, java.util.Locale p_Loc, boolean p_Advanced) {
        m_showAdvanced = p_Advanced;
        // The loader is initialized once, before any bundle lookup. A failure is only printed, and
        // construction goes on.
        try {
            if (!wmResourceBundleLoader.isInitialized())
                wmResourceBundleLoader.init(25, 300);
        } catch(Exception e) {
            e.printStackTrace();
        }
        if (p_Loc == null) {
            p_Loc = java.util.Locale.getDefault();
        }
        if (p_IContext == null) {
            p_IContext = new com.zallador.g11n.util.iContext();
        }
        this.locale = p_Loc;
        this.setLocale(this.locale);
        // getIContext returns this new object, not the p_IContext passed in.
        this.ic = new com.zallador.g11n.util.iContext(p_IContext);
        m_Res = wmResourceBundleLoader.getBundle("com/zallador/g11n/resources/iContextPanelRes", p_Loc);
        init();
    }

    /**
	 * Constructor;  Initializes component with basic columncount
	 *
	 * @param p_IContext iContext whose copy is modified by this component
	 * @param p_Loc      the locale in which to render this component
	 */
    public IContextPanel(com.zallador.g11n.util.iContext p_IContext, java.util.Locale p_Loc) {
        this(p_IContext, p_Loc, false);
    }

    private void init() {

        /*COMPONENT INITIALIZATION*/
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        label = new JLabel(m_Res.getString("iContextPanelLabel"));

        // The bundle must provide a Color under this key, or the cast fails. The width keys below
        // must likewise hold Integer values.
        label.setBackground((Color) m_Res.getObject("color_background"));

        label.setAlignmentX(JLabel.LEFT_ALIGNMENT);

        model = new com.zallador.g11n.ui.components.IContextTableModel(ic, locale, m_showAdvanced);
        propertyTable = new JTable(model);
        propertyTable.setColumnSelectionAllowed(false);
        TableCellEditor tce = new com.zallador.g11n.ui.components.IContextCellEditor(ic, m_Res, locale);
        propertyTable.setCellEditor(tce);
        propertyTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumnModel colMod = propertyTable.getColumnModel();
        // Column 1 holds the editable values and column 0 the labels.
        TableColumn edCol = colMod.getColumn(1);
        edCol.setCellEditor(new com.zallador.g11n.ui.components.IContextCellEditor(ic, m_Res, locale));
        edCol.setCellRenderer(new com.zallador.g11n.ui.components.IContextCellRenderer(ic, m_Res, locale));
        edCol.setMinWidth(((Integer) m_Res.getObject("edcol_width")).intValue());
        propertyTable.getColumnModel().getColumn(0).setMinWidth(((Integer) m_Res.getObject("labelcol_width")).intValue());
        propertyTable.setAlignmentX(JTable.LEFT_ALIGNMENT);
        // init creates a new action on every call, so the button always reflects the current
        // m_showAdvanced.
        action = new ToggleAction(m_showAdvanced);
        javax.swing.JButton toggleButton = new javax.swing.JButton(action);
        toggleButton.setAlignmentX(JButton.LEFT_ALIGNMENT);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(label);
        add(javax.swing.Box.createRigidArea(new Dimension(0, 5)));
        add(propertyTable);
        // The toggle button appears in both modes, offering the other one.
        add(toggleButton);
    }

    /**
	 * @param row    int
	 * @param column int
	 * @return javax.swing.table.TableCellEditor
	 */
    public javax.swing.table.TableCellEditor getCellEditor(int row, int column) {
        return new com.zallador.g11n.ui.components.IContextCellEditor(ic, m_Res, this.locale);
    }

    /**
	 * @return com.zallador.g11n.util.iContext
	 */
    public com.zallador.g11n.util.iContext getIContext() {
        return ic;
    }

    /**
	 * @param i com.zallador.g11n.util.iContext
	 */
    public void setIContext(com.zallador.g11n.util.iContext i) {
        // Stores i itself. The panel is hidden while it is rebuilt and then returned to its
        // earlier visibility.
        this.ic = i;
        boolean currentVisibility = this.isVisible();
        if (currentVisibility) this.setVisible(false);
        this.removeAll();
        init();
        this.revalidate();
        this.setVisible(currentVisibility);
    }


    /**
	 * shows the complex/simple mode
	 *
	 * @param show boolean
	 */
    public void setShowAdvanced(boolean show) {
        this.m_showAdvanced = show;
        // Only relabels the button; the table columns change the next time init runs.
        action.setToggleValue(this.m_showAdvanced);
    }

    /**
	 * Toggles between Simple and Advanced GUI
	 */
    private class ToggleAction extends AbstractAction {
        /**
         * Mirrors m_showAdvanced. When true, the button carries the simple-mode labels.
         */
        private boolean value = false;
        /*use this hashtable to hold other values than the built ins covered by class
	       AbstractAction; helps when toggling back and forth between different names

         */
        private java.util.Hashtable ht = new java.util.Hashtable();

        /**
		 * @param startValue boolean
		 */
        public ToggleAction(boolean startValue) {
            // Inverted first so that the flipMode call lands on startValue and applies the
            // matching labels.
            this.value = !startValue;
            flipMode();
        }

        /**
		 * @param key   String
		 * @param value Object
		 */
        @Override
        public void putValue(String key, Object value) {
            // Values are stored in ht instead of AbstractAction's own table, so getValue has to
            // look in ht first.
            if (ht.containsKey(key)) {
                ht.remove(key);
            }
            ht.put(key, value);
        }

        /**
		 * @param key String
		 * @return Object
		 */
        @Override
        public Object getValue(String key) {
            if (ht.containsKey(key)) {
                return ht.get(key);
            } else {
                return super.getValue(key);
            }
        }

        /**
		 * Flips the mode and sets the action's accelerator, mnemonic, name and tooltip
		 * for the new mode.
		 */
        private void flipMode() {
            value = !value;
            if (value == false) { // to make it Advanced mode
                putValue(Action.ACCELERATOR_KEY, m_Res.getObject("button_complex_accelerator_key"));
                putValue(Action.MNEMONIC_KEY, m_Res.getObject("button_complex_mnemonic_key"));
                putValue(Action.NAME, m_Res.getString("button_complex_label"));
                putValue(Action.SHORT_DESCRIPTION, m_Res.getString("button_complex_tooltip"));
            } else { // to make it Simple mode
                putValue(Action.ACCELERATOR_KEY, m_Res.getObject("button_simple_accelerator_key"));
                putValue(Action.MNEMONIC_KEY, m_Res.getObject("button_simple_mnemonic_key"));
                putValue(Action.NAME, m_Res.getString("button_simple_label"));
                putValue(Action.SHORT_DESCRIPTION, m_Res.getString("button_simple_tooltip"));
            }
        }

        /**
		 * @param show boolean
		 */
        public void setToggleValue(boolean show) {
            // Does nothing when already in the requested mode, so the labels never flip twice.
            if (value == show) {
                return;
            } else {
                flipMode();
            }
        }

        /**
		 * @param evt ActionEvent
		 */
        @Override
        public void actionPerformed(ActionEvent evt) {
            // The flag must change before init so that the rebuilt table and button use the new
            // mode. The panel is hidden during the rebuild and shown again afterwards.
            m_showAdvanced = !m_showAdvanced;
            setVisible(false);
            flipMode();
            removeAll();
            init();
            revalidate();
            setVisible(true);
            // resize the enclosing dialog, if any
            java.awt.Container c = getParent();
            // Walks up to the nearest enclosing JDialog. Outside a dialog, nothing is resized.
            while (c != null) {
                if (c instanceof JDialog) break;
                c = c.getParent();
            }
            if (c != null) c.setSize(c.getPreferredSize());
        }
    }

    ToggleAction action;

    /**
	 * Allows a user to ask for the modified iContext object
	 *
	 * @param starter com.zallador.g11n.util.iContext previous iContext
	 * @param p_loc   java.util.Locale current Locale
	 * @return com.zallador.g11n.util.iContext resulting iContext from operation, or null if canceled
	 */
    public static com.zallador.g11n.util.iContext askForIContext(com.zallador.g11n.util.iContext starter, Locale p_loc) {
        if (starter == null) {
            // Null arguments fall back to the default locale.
            starter = new com.zallador.g11n.util.iContext(Locale.getDefault());
        }
        if (p_loc == null) {
            p_loc = Locale.getDefault();
        }
        try {
            // Changes the look and feel for the whole application. A failure is ignored and the
            // current one stays.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e) {
            //no biggie...
        }
        // Create the IContextPanel instance
        IContextPanel ice = new IContextPanel(starter, p_loc, false);

        //Create the JOptionPane in which to place this JPanel
        JOptionPane tzDlg = new JOptionPane(ice, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        tzDlg.setLocale(p_loc);
        tzDlg.setComponentOrientation(ComponentOrientation.getOrientation(p_loc));
        ResourceBundle res = wmResourceBundleLoader.getBundle("com/zallador/g11n/resources/iContextPanelRes", p_loc);
        //Place the JOptionPane in a JDialog
        JDialog tzDialog = tzDlg.createDialog(new javax.swing.JFrame(), res.getString("iContextPanelTitle"));
        tzDialog.setComponentOrientation(ComponentOrientation.getOrientation(p_loc));
        //Show it!
        tzDialog.show();
        // Only an OK press returns the edited iContext. Cancel or a null value returns null.
        Integer okay_or_cancel = (Integer) tzDlg.getValue();
        if (okay_or_cancel != null && okay_or_cancel.equals(new Integer(JOptionPane.OK_OPTION))) {
            return ice.getIContext();
        } else {
            return null;
        }
    }
}
