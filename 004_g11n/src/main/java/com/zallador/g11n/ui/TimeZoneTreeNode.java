package com.zallador.g11n.ui;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.TimeZone;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * TimeZoneTreeNode describes the nodes and entries in a tree of time zones.
 */
 public class TimeZoneTreeNode extends DefaultMutableTreeNode 
     implements Comparable, Comparator {

  /**
   * Raw offset is read once at construction, so later changes to the TimeZone object do not reach
   * getOffset() or toString().
   */
  private TimeZone tz;
  private String city;
  private int offset;
  private boolean useDaylightTime;
  /**
   * The constructor always replaces this initial value with TYPE_NODE or TYPE_ZONE.
   */
  private int type = 0;
  
 /** The root node of the time zone hierarchy. */ 
  public static final int TYPE_ROOT = 0;
  /** A node without a time zone. */
  public static final int TYPE_NODE = 1;
  /** A node representing a time zone. */
  public static final int TYPE_ZONE = 2;
  
  /**
   * Generates a node in the tree. If t is null, it is 
   * generated as a node of type TYPE_NODE, else as a zone of type TYPE_ZONE.
   *
   * @param name The name of the time zone to represent 
   * @param t The time zone to represent
   */
  public TimeZoneTreeNode(String name, TimeZone t) {
    city = name;
    
    if(t != null) {      
      tz = t;
      // The raw offset leaves out daylight saving time, so a zone's label and sort position stay
      // the same all year.
      offset = tz.getRawOffset();
      useDaylightTime = tz.useDaylightTime();
      
      type = TYPE_ZONE;
    } else {
      tz = null;
      offset = 0;
      useDaylightTime = false;
      
      type = TYPE_NODE;
    }
  }

  /**
   * Checks whether daylight saving time is used according to this time zone.
   *
   * @return true if and only if daylight saving time is observed.
   */
  public boolean getUseDaylightTime() {
    return useDaylightTime;
  }
  
  /**
   * Retrieves the time zone's base offset.
   *
   * @return the offset (in milliseconds) by which this time zone deviates
   * from GMT
   */
  public int getOffset() {
    return offset;
  }
  
  /**
   * Returns the time zone object represented by this node.
   *
   * @return the time zone if this node is of type TYPE_ZONE, null otherwise
   */
  public TimeZone getTimeZone() {
    return tz;
  }

  /**
   * Retrieves the name (city) of this node.
   *
   * @return this node's name
   */
  public String getName() {
    return city;
  }

  /**
   * Returns the type of this node.
   *
   * @return TYPE_ROOT, TYPE_NODE, or TYPE_ZONE
   */
  public int getType() {
    return type;
  }
  
  /**
   * Translates this node to a string.
   *
   * @return a string representation of this node (city, GMT offset)
   */
  public String toString() {
    int gmt; 
    String pattern = "{0} (GMT{1,number,+00;-00}:{2,number,00})";
    Object [] arguments;
    
    switch(type) {
      case TYPE_ZONE:
	// Integer division truncates toward zero. For example, an offset of 19800000 gives 5 hours and
	// (19800000 / 60000) % 60 = 330 % 60 = 30 minutes.
	gmt = offset / 3600000;
	int minutes = (offset / (1000 * 60)) % 60;
	// For negative offsets the remainder is negative, so it is flipped and the hour field alone
	// carries the sign.
	minutes = (minutes < 0 ? -minutes : minutes);
	arguments = new Object[] {city, new Integer(gmt), new Integer(minutes)};
      
	return MessageFormat.format(pattern, arguments);
      default:
	return city;
    }
  }
  
  /**
   * Compares this tree node to another instance of TimeZoneTreeNode.
   *
   * @param obj the node to compare with
   * @return if obj is of type TYPE_NODE, the comparison of obj's name with
   * this node's name; if obj is of type TYPE_ZONE, -1 if obj's offset is
   * smaller than this node's offset, 1 if it is larger and 0 if they are
   * equal; zero in all other cases, including obj not being an instance of
   * TimeZoneTreeNode.
   */
  public int compareTo(Object obj) {
    // The result depends only on the argument's type, not on this node's type. A TYPE_ROOT
    // argument or a non-node argument gives 0.
    if(obj instanceof TimeZoneTreeNode) {
      TimeZoneTreeNode tn = (TimeZoneTreeNode)obj;

      switch(tn.getType()) {
	case TYPE_NODE: 
	  // The argument's name is the receiver, so names sort in reverse order here.
	  return tn.getName().compareTo(city);
	case TYPE_ZONE:
	  // A larger offset on this node sorts it first, so zones go in descending offset order.
	  if(tn.getOffset() < offset) return -1;
	  if(tn.getOffset() > offset) return 1;

	  return 0;
      }
    }
    
    return 0;
  }

  /**
   * Compares two instances of TimeZoneTreeNode, ordering them by descending
   * offset and then by name.
   *
   * @param o1 the first node to compare
   * @param o2 the second node to compare
   * @return a value smaller than zero if o1 has the larger offset, a value
   * larger than zero if o2 has the larger offset, and the comparison of 
   * their names if the offsets are equal; 
   * if o1 or o2 is not an instance of TimeZoneTreeNode, this method 
   * returns String-comparison results of these objects unconditionally.
   */
  public int compare(Object o1, Object o2) {
    if(o1 instanceof TimeZoneTreeNode && o2 instanceof TimeZoneTreeNode) {
      TimeZoneTreeNode node1 = (TimeZoneTreeNode)o1;
      TimeZoneTreeNode node2 = (TimeZoneTreeNode)o2;

      // The name comparison only decides the order when the two offsets are equal.
      int c = node1.getName().compareTo(node2.getName());

      // Nodes are sorted by descending raw offset, then by ascending name.
      if(node1.getOffset() > node2.getOffset()) return -1;
      if(node1.getOffset() < node2.getOffset()) return 1;

      return c;
    }
    
    // This is used when either argument is not a TimeZoneTreeNode.
    return o1.toString().compareTo(o2.toString());
  }

  /**
   * Tests for equality.
   *
   * @param obj the object to compare
   * @return true when the objects are equal, false otherwise
   */
  public boolean equals(Object obj) {
    // Equality is identity, as for other tree nodes, so distinct nodes never compare equal.
    return this == obj;
  }

}
