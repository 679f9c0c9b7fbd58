package com.zallador.g11n.text.formatter;

/**
 * Subclasses are created by class name through a public no-argument constructor; the formatter
 * calls all three setters before getTransformedValue.
 */
public abstract class Transform {

    protected StyleEntity styleEntity;
    protected StyleFormatLocaleContext localeContext;
    protected DataAccessObject dao;  

    /**
     * Sets the style entity object 
     * @param entity the style entity object 
     **/    
    public void setStyleEntity(StyleEntity entity) 
    {
         styleEntity=entity;
    }   
    /**
     * Sets the formatting locale context with the passed in value 
     * @param localeCtxt the formatting locale context with the passed in value 
     **/    
    public void setStyleFormatLocaleContext(StyleFormatLocaleContext localeCtxt) {
         this.localeContext = localeCtxt;
     }    
     /**
      * Sets the formatting data access object 
      * @param dao the formatting data access object 
      **/ 
     public void setStyleDataAccessObject(DataAccessObject dao) {
         this.dao = dao;
     }
     /**
      * methodName is the part after the first '#' in the transform function; returning null drops
      * the attribute and its delimiters from the output.
      */
     public abstract String getTransformedValue( String methodName, String entityValue);    
}
