package com.zallador.g11n.text.formatter;

/**
 * This NameStyleEntity class extends StyleEntity. It indicates which kind
 * of data is required for  the style of a NameFormatter object.
 * Thus, this class serves as a Data Transfer Object. 
 * <p>
 */
public class NameStyleEntity extends StyleEntity {
    
    /**
     * Specific name field constants that are supported by the NameFormatter. Note: Different
     * styles and cultures may or may not require specifiying all fields.
     */
    public static final String FIRSTNAME = "FIRSTNAME";
    /**
     * These constants are the keys into _entityValueTable. The getters cast to String, so storing
     * another type under one of them through setEntityValue makes the getter throw
     * ClassCastException.
     */
    public static final String LASTNAME = "LASTNAME";    
    public static final String FIRSTNAME_PHONETIC = "FIRSTNAME_PHONETIC";
    public static final String LASTNAME_PHONETIC = "LASTNAME_PHONETIC";
    public static final String MIDDLE_NAME = "MIDDLE_NAME";
    public static final String MIDDLE_NAME_PHONETIC = "MIDDLE_NAME_PHONETIC";
    public static final String USER_TITLE = "USER_TITLE";
    public static final String NAME_SUFFIX = "NAME_SUFFIX";
    public static final String KNOWN_AS = "KNOWN_AS";
    public static final String STYLE_ENTITY_TYPE = "NAME";
    
    /**
     * Constructor
     * 
     * Sets the style entity type to "NAME".
     */
    public NameStyleEntity() {
        // The type is set only here; setStyleEntityType can still overwrite it.
        this._styleEntityType = STYLE_ENTITY_TYPE;
    }
    
    /**
      * Gets the first name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getFirstName() {
        // Returns null when the field was never set; all getters of this class behave this way.
        return (String) this._entityValueTable.get(FIRSTNAME);
    }
    
    /**
      * Sets the first name of the individual for which a name string is to be composed.
      *
      *@param firstName  the String containing the first name.
      */
    public void setFirstName(String firstName) {
        // The table is a Hashtable, so a null value throws NullPointerException. This holds for
        // every setter here, so a field cannot be cleared by passing null.
        this._entityValueTable.put(FIRSTNAME, firstName);
    }
    
    /**
      * Gets the last name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getLastName() {
        return (String)  this._entityValueTable.get(LASTNAME);
    }
    
    /**
      * Sets the last name of the individual for which a name string is to be composed.
      *
      *@param lastName  the String containing the last name.
      */
    public void setLastName(String lastName) {
        this._entityValueTable.put(LASTNAME, lastName);
    }
    
    /**
      * Gets the phonetic first name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getFirstNamePhonetic() {
        return (String)  this._entityValueTable.get(FIRSTNAME_PHONETIC);
    }
    
    /**
      * Gets the phonetic last name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getLastNamePhonetic() {
        return (String)  this._entityValueTable.get(LASTNAME_PHONETIC);
    }
    
    /**
    * Sets the phonetic first name of the individual for which a name string is to be composed.
    *
    *@param firstNamePhonetic  the String containing the phonetic first name.
    */
    public void setFirstNamePhonetic(String firstNamePhonetic) {
        this._entityValueTable.put(FIRSTNAME_PHONETIC, firstNamePhonetic);
    }
    
    /**
    * Sets the phonetic last name of the individual for which a name string is to be composed.
    *
    *@param lastNamePhonetic  the String containing the phonetic last name.
    */
    public void setLastNamePhonetic(String lastNamePhonetic) {
        this._entityValueTable.put(LASTNAME_PHONETIC, lastNamePhonetic);
    }
    
    /**
    * Sets the phonetic middle name of the individual for which a name string is to be composed.
    *
    *@param middleNamePhonetic  the String containing the phonetic middle name.
    */
    public void setMiddleNamePhonetic(String middleNamePhonetic) {
        this._entityValueTable.put(MIDDLE_NAME_PHONETIC, middleNamePhonetic);
    }
    
    /**
      * Gets the phonetic middle name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getMiddleNamePhonetic() {
        return (String)  this._entityValueTable.get(MIDDLE_NAME_PHONETIC);
    }
    
    /**
     * Sets the title of the individual for which a name string is to be composed.
     *
     *@param title the String containing the title.
     */
    public void setUserTitle(String title) {
        this._entityValueTable.put(USER_TITLE, title);
    }
    
    /**
      * Gets the title of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getUserTitle() {
        return (String)  this._entityValueTable.get(USER_TITLE);
    }
    
    /**
      * Sets the middle name of the individual for which a name string is to be composed.
      *
      *@param middleName  the String containing the middle name.
      */
    public void setMiddleName(String middleName) {
        this._entityValueTable.put(MIDDLE_NAME, middleName);
    }
    
    /**
      * Gets the middle name of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getMiddleName() {
        return (String)  this._entityValueTable.get(MIDDLE_NAME);
    }
    
    /**
      * Gets the name suffix of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getNameSuffix() {
        return (String)  this._entityValueTable.get(NAME_SUFFIX);
    }
    
    /**
      * Sets the name suffix of the individual for which a name string is to be composed.
      *
      *@param nameSuffix  the String containing the name suffix.
      */
    public void setNameSuffix(String nameSuffix) {
        this._entityValueTable.put(NAME_SUFFIX, nameSuffix);
    }
    
    /**
      * Gets the "Known As" of the individual for which a name string is to be composed.
      *
      *@return String
      */
    public String getKnownAs() {
        return (String)  this._entityValueTable.get(KNOWN_AS);
    }
    
    /**
      * Sets  the "Known As" of the individual for which a name string is to be composed.
      *
      *@param knownAs  the String containing the "Known As".
      */
    public void setKnownAs(String knownAs) {
        this._entityValueTable.put(KNOWN_AS, knownAs);
    }
}
