/*
 * Builds a JTree of every time zone ID the runtime reports, grouped either by the parts of the ID
 * or by whole-hour raw offset. The constructor checks the sort style, builds nested maps with
 * createMapByID or createMapByOffset, and lets createNodes turn them into nodes under a hidden
 * root. It then selects the default time zone. Group nodes and leaves both hold TimeZoneInfo
 * objects, but groups carry no TimeZone, and leaves are marked with setAllowsChildren(false). A
 * selection listener caches the chosen TimeZoneInfo for getSelected, and the renderer formats
 * leaves with the locale field that setLocale updates before reloading the model.
 */
package com.zallador.g11n.ui;

import com.zallador.g11n.util.wmResourceBundleLoader;

import java.awt.Component;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * <dl>
 * <dt><b>Class:</b>
 * <dd> TimeZoneTree shows time zones in a hierarchy which uses
 * 		an underlying DefaultTreeModel to represent your tree.  Use getSelected() to get
 * 		the TimeZone represented by the selected entry.  The TimeZoneTree will sort either
 * 		by ID or by offset (ties are ordered by name).
 *		The icons named in CalendarPanelMessages are used for the groups and the leaves.
 * </dl>
 */
public class TimeZoneTree extends javax.swing.JTree
{
    /**
     * DefaultTreeModel built without asksAllowsChildren treats any childless node as a leaf, so an
     * offset group with no zones reaches the leaf branch and shows its GMT label, because
     * getDisplayString returns the name when there is no TimeZone.
     */
    public class TimeZoneCellRenderer extends DefaultTreeCellRenderer
    {
        public TimeZoneCellRenderer()
        {
            setLeafIcon(myLeaf);
            setClosedIcon(myClosed);
            setOpenIcon(myOpen);
        }
        
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (leaf)
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                
                TimeZoneInfo tzi = (TimeZoneInfo) node.getUserObject();
                setText(tzi.getDisplayString( TimeZoneTree.this.getLocale() ));
                setToolTipText(tzi.getDisplayName( TimeZoneTree.this.getLocale()));
                setIcon(myLeaf);
            }
            else
            {
                setToolTipText(null);
                if (expanded)
                    setIcon(myOpen);
                else
                    setIcon(myClosed);
            }
            return this;
        }
    }
    
    public TimeZoneTree(int style)
    {
        this(style, Locale.getDefault());
    }
    
    public TimeZoneTree(int style, Locale l)
    {
        // Tooltips on a JTree appear only after the component is registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(this);
        // Only the two SORT_ constants pass; any other style throws before a node is built.
        switch (style)
        {
            case SORT_BY_ID:
            case SORT_BY_OFFSET:
                sort = style;
                break;
            default:
                throw new IllegalArgumentException();
        }
        
        // Caches the TimeZoneInfo of the newest lead selection; choosing a group caches an object
        // with no TimeZone, so getSelected then returns null.
        addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e)
            {
                TimeZoneTree tzt = (TimeZoneTree)  e.getSource();
                javax.swing.tree.TreePath path = e.getNewLeadSelectionPath();
                if(  path == null) return;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                path.getLastPathComponent();
                if (node == null) return;
                tzt.selected  = (TimeZoneInfo) node.getUserObject();
                
            }
        });
        
        setLocale(l);
        // top must be filled before the model wraps it, and setSelected reads the root through
        // getModel, so these steps have to stay in this order; model is still null when setLocale
        // runs above, so it skips the reload.
        createNodes(top);
        model = new DefaultTreeModel(top);
        setModel(model);
        setEditable(false);
        setRootVisible(false);
        setShowsRootHandles(true);
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setCellRenderer(new TimeZoneCellRenderer());
        // Finding the default zone fires the listener above, so selected is set from the start.
        setSelected(TimeZone.getDefault());
        revalidate();
    }
    
    public void setLocale(Locale l){
    	super.setLocale(l);
    	locale = l;
    	// Reloading makes the renderer redraw each row with names in the new locale; the null
    	// check skips it before the model is assigned.
    	if(model != null)
    		model.reload();
    }
    
    public Locale getLocale(){
    	return locale;
    }
    
    /**
     *
     * @return TimeZone selected in the UI.
     */
    public TimeZone getSelected()
    {
        javax.swing.tree.TreePath path = getSelectionPath();
        // The live selection path wins over the cached value; the cache answers only when nothing
        // is selected, and a selected group yields null because groups hold no TimeZone.
        if(  path == null) return selected == null ? null : selected.getTimeZone();
        
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
        if (node == null) return selected == null ? null : selected.getTimeZone();
        selected = (TimeZoneInfo) node.getUserObject();
        return selected.getTimeZone();
    }
    
    /**
     *
     * @param t Set the highlighted TreeNode to the given TimeZone
     * @return Boolean to suggest whether this was an available selection.
     */
    public boolean setSelected(TimeZone t)
    {
        if(t == null)
        	return false;
        
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) getModel().getRoot();
        
        // Breadth-first walk over the whole tree; only nodes with allowsChildren false are zones,
        // and the first one whose ID matches is chosen.
        Enumeration nodes = root.breadthFirstEnumeration();
        while (nodes.hasMoreElements())
        {
            DefaultMutableTreeNode node =
            (DefaultMutableTreeNode) nodes.nextElement();
            
            if (!node.getAllowsChildren())
            {
                TimeZoneInfo tzi =
                (TimeZoneInfo) node.getUserObject();
                
                if ( tzi.getTimeZone().getID().equals( t.getID()))
                {
                    javax.swing.tree.TreePath path = new javax.swing.tree.TreePath(node.getPath());
                    // makeVisible expands the parent groups, and setting the selection path fires
                    // the selection listener, which updates selected.
                    makeVisible(path);
                    scrollPathToVisible(path);
                    revalidate();
                    getSelectionModel().setSelectionPath(path);
                    return true;
                }
            }
        }
        // Reached when t's ID is not in the tree.
        return false;
    }
    
    /**
     * Splits each ID on '/': one part, such as UTC, goes under the Other group; two parts, such as
     * Europe/Paris, put a city leaf under its continent; three parts, such as
     * America/Indiana/Knox, add a middle group between continent and city. Group keys have no
     * TimeZone, so their offset counts as 0 and they sort by name, while leaves sort by raw
     * offset, largest first, then by name.
     */
    private java.util.Map createMapByID()
    {
        String[] zoneIds = TimeZone.getAvailableIDs();
        // Values are either the zone ID string, for a leaf, or another TreeMap, for a group;
        // createNodes tells them apart by that type.
        TreeMap<TimeZoneInfo ,TreeMap<TimeZoneInfo, Object>> hm = new TreeMap<TimeZoneInfo,TreeMap<TimeZoneInfo, Object>>();  //also sorted
        for ( int x = 0; x < zoneIds.length;x++)
        {
            StringTokenizer st = new StringTokenizer(zoneIds[x], "/");
            if (st.countTokens() < 2)
            {
                if (!hm.containsKey(otherKey))
                {   
                    hm.put(otherKey, new TreeMap<TimeZoneInfo, Object>());
                }
                TreeMap<TimeZoneInfo, Object> tmp = hm.get(otherKey);
                tmp.put(new TimeZoneInfo(st.nextToken(), TimeZone.getTimeZone(zoneIds[x])), zoneIds[x]);
            }
            else if (st.countTokens() == 2)
            {
                TimeZoneInfo key = new TimeZoneInfo(st.nextToken(), null);
                if (!hm.containsKey(key))
                {
                    hm.put(key, new TreeMap<TimeZoneInfo, Object>());
                    
                }
                TreeMap<TimeZoneInfo, Object> tmp = hm.get(key);
                tmp.put(new TimeZoneInfo(st.nextToken(), TimeZone.getTimeZone(zoneIds[x])),
                zoneIds[x]);
            }
            else
            {
                TimeZoneInfo key = new TimeZoneInfo(st.nextToken(), null);
                if (!hm.containsKey(key))
                {
                    hm.put(key, new TreeMap());
                    
                }
                TreeMap<TimeZoneInfo, Object> tmp = hm.get(key);
                TimeZoneInfo midkey = new TimeZoneInfo(st.nextToken(), null);
                if (!tmp.containsKey(midkey))
                {
                    tmp.put(midkey, new TreeMap<TimeZoneInfo, Object>());
                    
                }
                TreeMap<TimeZoneInfo, Object> tmp2 = (TreeMap) tmp.get(midkey);
                tmp2.put(new TimeZoneInfo(st.nextToken(), TimeZone.getTimeZone(zoneIds[x])),
                zoneIds[x]);
            }
        }
        return hm;
    }
    
    private java.util.Map createMapByOffset()
    {
        String[] zoneIds = TimeZone.getAvailableIDs();
        // Index is offset hour plus 12; the loop fills slots 0 to 26 and slot 27 stays null.
        TimeZoneInfo[] keys = new TimeZoneInfo[28];
        java.util.Map < TimeZoneInfo, TreeMap<TimeZoneInfo, String> > hm = new LinkedHashMap<TimeZoneInfo, TreeMap<TimeZoneInfo, String> >();  //kept in offset order
        
        // One group per whole-hour offset from GMT-12 to GMT+14.
        for (int x = -12; x < 15; x++)
        {
            String key = "GMT";
            Object [] args = {new Integer(x)};
            key = MessageFormat.format("GMT{0,number,+00;-00}:00",args);
            
            
            keys[12+x] = new TimeZoneInfo(key, null);
            
            // Within a group TimeZoneInfo ordering puts larger raw offsets first, so a +5:45 zone
            // comes before +5:00 ones, with ties ordered by full ID.
            TreeMap<TimeZoneInfo, String> tmp = new TreeMap<TimeZoneInfo, String>();
            // Groups keep their insertion order, from GMT-12:00 up to GMT+14:00.
            hm.put(keys[12+x], tmp);
        }
        
        for (int y = 0; y < zoneIds.length; y++)
        {
            TimeZone zone = TimeZone.getTimeZone(zoneIds[y]);
            int offset = zone.getRawOffset();
            TreeMap<TimeZoneInfo, String> tmp = null;
            
            // Integer division truncates toward zero: -9:30 gives -9 and lands in GMT-09:00, +5:45
            // gives 5 and lands in GMT+05:00. A +15 hour offset reads the null slot 27,
            // hm.get(null) finds nothing, and the zone is skipped.
            if ( ( tmp = hm.get( keys[12 + (offset/3600000)])) !=null)
                tmp.put(new TimeZoneInfo(zoneIds[y], TimeZone.getTimeZone(zoneIds[y])), zoneIds[y]);
        }
        return hm;
    }
    
    
    /**
     * Each top-level key becomes a group under first; a TreeMap value inside it becomes a middle
     * group whose keys are leaves, and any other value makes its key a leaf directly. Node order
     * follows the maps' iteration order, and leaves get allowsChildren false, which setSelected
     * relies on.
     */
    private void createNodes(DefaultMutableTreeNode first)
    {
        java.util.Map hm;
        
        switch (sort)
        {
            case SORT_BY_ID:
                hm = createMapByID();
                break;
            case SORT_BY_OFFSET:
                hm = createMapByOffset();
                break;
            default:
                throw new IllegalArgumentException();
        }
        
        DefaultMutableTreeNode continent;
        
        Iterator iter =hm.keySet().iterator();
        java.util.Map continentMap;
        java.util.Map middleMap;
        
        
        while ( iter.hasNext())
        {
            Object key = iter.next();
            continent = new DefaultMutableTreeNode ((TimeZoneInfo ) key);
            first.add(continent);
            Object o = hm.get(key);
            if ( o instanceof TreeMap)
            {
            	continentMap = (TreeMap) hm.get(key);
            	
            	Iterator midIter = continentMap.keySet().iterator();
            	
            	while ( midIter.hasNext())
            	{
            		 Object midkey = midIter.next();
            		 Object value = continentMap.get(midkey);
            		 DefaultMutableTreeNode middle;
            		 if ( value instanceof TreeMap)
            		 {
            			 middle = new DefaultMutableTreeNode ((TimeZoneInfo)midkey);
            			 continent.add(middle);
            			 middleMap = (TreeMap) continentMap.get(midkey);
               			 Iterator cityIter = middleMap.keySet().iterator();
               			 while ( cityIter.hasNext())
            			 {
               				 TimeZoneInfo zoneinf = (TimeZoneInfo) cityIter.next();
               				 DefaultMutableTreeNode city=  new DefaultMutableTreeNode( zoneinf );
               				 middle.add(city);
               				 city.setAllowsChildren(false);
               			 }
            		 }
            		 else
            		 {
            			 middle = new DefaultMutableTreeNode ((TimeZoneInfo)midkey);
            			 continent.add(middle);
            			 middle.setAllowsChildren(false);
            		 }
            		
            	}
            }
            else
            {
            	TimeZoneInfo value = (TimeZoneInfo) hm.get(key);
            	continent.add(new DefaultMutableTreeNode(value));
            }
            
           
        }
    }
    
    /**
     * Hidden root; its user object is a String rather than a TimeZoneInfo, and
     * setRootVisible(false) keeps it off screen.
     */
    private DefaultMutableTreeNode top =
    new DefaultMutableTreeNode("");
    
    private DefaultTreeModel model;
    
    private static ImageIcon myLeaf;
    private static ImageIcon myOpen;
    private static ImageIcon myClosed;
    /**
     * Group for IDs without a '/', labelled from the resource bundle and shared by every tree.
     */
    private static final TimeZoneInfo otherKey;
    private TimeZoneInfo selected;
    
    /**
     * Runs once per class: a missing bundle is rethrown, so the class fails to initialize. Icon
     * paths come from the bundle and are looked up with the system class loader; an icon not found
     * stays null and the renderer then draws no icon.
     */
    static
    {
        
        ResourceBundle bundle = null;
        try
        {
            bundle = wmResourceBundleLoader.getBundle( "com.zallador.g11n.resources.CalendarPanelMessages");
        }
        catch ( MissingResourceException mre)
        {
            mre.fillInStackTrace();
            throw mre;
        }
        
        otherKey = new TimeZoneInfo(bundle.getString("timeZoneTree.OtherKey"), null);
        
        URL url = ClassLoader.getSystemResource( bundle.getString("std_timezone_group_icon"));
        if (url != null)
        {
            myOpen = new ImageIcon(url);
            // Open and closed groups share one icon.
            myClosed = myOpen;
            
        }
        else
            myOpen = myClosed =  null;
        
        
        url = ClassLoader.getSystemResource(bundle.getString("std_datetime_icon"));
        if (url != null)
            myLeaf = new ImageIcon(url);
        else
            myLeaf = null;
        
        
    }
    
    private Locale locale;
    public static final int SORT_BY_ID = 1;
    public static final int SORT_BY_OFFSET = 2;
    /**
     * Holds SORT_BY_ID or SORT_BY_OFFSET, checked in the constructor and read by createNodes.
     */
    private int sort;
}
