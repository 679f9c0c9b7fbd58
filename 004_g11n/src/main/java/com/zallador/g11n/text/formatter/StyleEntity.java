package com.zallador.g11n.text.formatter;

import java.util.Hashtable;

/**
 * This StyleEntity class implements a generic <code>StyleEntity</code>. 
 * It contains a hashtable that
 * can store entityKey/entityValue data needed to render the style
 * Thus, this class serves as a Data Transfer Object and can 
 * be used by the PlatformFormatter or other classes to access
 * the data contained within the object. 
 * <p>
 * The StyleEntity was designed for use internally by the PlatformFormatter 
 * and can in most cases be ignored by applications. However, applications 
 * will need to create Entity objects if they have not been predefined in the 
 * (public) StyleEntityFormatter and NameStyleEntity class. The NameStyleEntity
 * is inherited by the NameFormatter.
 * <p>
 * Applications will not need to extend
 * this class, but can create a generic object or <code>StyleEntity</code> in order
 * to access the internal PlatformFormatter formatters as explained in the 
 * sample code below
 * <p>
 * <DL><DT><B>Example:</B></DT></DL>
 *<br>
 *<CODE>
 * <br>import com.zallador.g11n.util.InvalidRfcException; 
 *<br>import com.zallador.g11n.util.LanguageProfile;
 *<br>public class StyleEntityFormatterSample() {
 *<br>   
 *<br>  try{
 *<br>  
 *<br>     // Create the formatter object
 *<br>     StyleEntityFormatter frmtr = 
 *<br>        new StyleEntityFormatter(null, "\r\n", " ", 
 *<br>                                        "ADDRESS_LINE", "MULTILINE_ONE_LINE", null); 
 *<br>
 *<br>     NameStyleEntity entname = new NameStyleEntity();
 *<br>     entname.setFirstName("Joe");
 *<br>     entname.setLastName( "Doe");
 *<br>
 *<br>     // Deliver the data to the formatter instance to generate the name string
 *<br>     String result = frmtr.formatEntity(entname);
 *<br>     System.out.println(result);
 *<br>     
 *<br>  } catch(Exception exc){
 *<br>	  System.out.println(exc.getMessage());
 *<br>  }
 *</CODE>
 * <p>
 * The following code segment can be used to retrieve a StyleEntity from
 * a StyleEntityFormatter that uses an internal formatter. For example,
 * the second parm of the constructor used in the sample above could be
 * "NAME", in which case the following code segment can be used to
 * set the attributes into the PersonName.
 *<br>
 *<br><code>
 * NameStyleEntity styleEntity = (NameStyleEntity)frmtr.getStyleEntity();
 * <br>styleEntity.setFirstName("Joe");
 * <br>styleEntity.setLastName("Doe");
 * <br>String result = frmtr.formatEntity(styleEntity);
 * </code>
 */
public class StyleEntity {
        
	/**
	 * Variable to store the type string of the StyleEntity.
	 */
	protected String _styleEntityType;
	/**
	 * Hashtable to store the entityKey/entityValue pairs.
	 */
	protected Hashtable<Object, Object> _entityValueTable = new Hashtable<Object, Object>();

	/**
	* Default constructor. Creates an empty <code>StyleEntity</code>. 
	*
	*/
	public StyleEntity(){
	}
	
	/**
	* Creates a new <code>StyleEntity</code> from a hashtable, passed as an argument. 
	* Should be called from subclasses (other than <code>NameStyleEntity</code>
	* with appropriate hashtables.
	*
	* @param values	The hashtable containing the values to be processed
	*/
	public StyleEntity(Hashtable<Object, Object> values){
		// The given table is used directly, not copied, so later changes by the caller show up
		// here. A null table makes every later get or put throw NullPointerException.
		this._entityValueTable = values;
	}
	
	/**
	* This method returns the entity type of the StyleEntity.
	*
	* @return String	Entity type
	*/
	
	public String getStyleEntityType(){    
		// Null for a plain StyleEntity until setStyleEntityType is called; NameStyleEntity sets
		// "NAME".
		return this._styleEntityType;
	}
	
    /**
    * Sets the entity key and entity value into the internal hashtable of the StyleEntity.  
    *
    * @param	entityKey	Entity Key to be stored.
    * @param	entityValue	Entity Value to be stored.
	*
    */
    public void setEntityValue(Object entityKey, Object entityValue){    
        // Hashtable rejects a null key or value with NullPointerException, and putting an existing
        // key replaces its value.
        this._entityValueTable.put(entityKey, entityValue);
    }

    
    /**
    * Retrieves the Value associated with the given key
    *
    * @param	entityKey	Key to retrieve.
    *
    * @return Object	Entity Value retrieved from the internal hashtable
    *
    */
    public Object getEntityValue(String entityKey) {
        // Returns null for an unknown key. Entries stored under non-String keys cannot be read
        // back through this method.
        return this._entityValueTable.get(entityKey);
    } 
    
	/**
	* Sets the entity type of the StyleEntity.
	*
	*@param	   styleEntityTyle The type of StyleEntity.
	*/
	public void setStyleEntityType(String styleEntityTyle) {
		this._styleEntityType = styleEntityTyle;
	}


}
