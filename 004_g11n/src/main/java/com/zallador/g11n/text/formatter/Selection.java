package com.zallador.g11n.text.formatter;

/**
 * <code>Selection</code> is an abstract base class that is used to embody a condition. 
 * A selection is defined as a class that contains an embedded Boolean condition. 
 * Applications must extend this class to define 
 * selection criteria. Concrete classes that extend the abstract base class must 
 * implement the (abstract) <code>getSelectionCondition()</code> method as 
 * described in its documentation.
 * <p>
 * Before the condition is checked, the style entity, the locale context and
 * an optional <code>DataAccessObject</code> can be handed to the selection
 * through the corresponding setters.
 */
public abstract class Selection
{
	/**
	 * Reference to the style entity that is processed by the StyleEntityFormatter
	 */
	protected StyleEntity styleEntity;
	/**
	 * Reference to the locale of for which Selection is being performed
	 */
	protected StyleFormatLocaleContext localeContext;
	/**
	 * Reference to a DataAccessObject instance
	 * <p>
	 */
	protected DataAccessObject dao;
	/**
	 * Sets a reference to the style entity that is processed by the StyleEntityFormatter.
	 * @param styleEntity	<code>StyleEntity</code> style entity
	 */
	public void setStyleEntity(StyleEntity styleEntity) {
		// Stored as given. This and the other references stay null until their setters are called,
		// so subclasses must allow for null, in particular for dao, which is optional.
		this.styleEntity = styleEntity;
	}
	
	/**
	 * Sets a reference to the locale context of the locale for which Selection is being performed.
	 * <p>
	 * @param localeContext	<code>StyleFormatLocaleContext</code> locale object.
	 */
	public void setStyleFormatLocaleContext(StyleFormatLocaleContext localeContext) {
		this.localeContext = localeContext;
	}
	
	/**
	 * Sets a reference to a <code>DataAccessObject</code> on which the
	 * selection conditions may depend.
	 * <p>
	 * @param dao  User supplied <code>DataAccessObject</code> object. 
	 */
	public void setStyleDataAccessObject(DataAccessObject dao) {
		// May be left null when the selection conditions need no external data.
		this.dao = dao;
	}
	
	/**
	 * Performs the condition checking. This method is defined in the abstract base class,
	 * but must be implemented by the user-provided concrete class (i.e. 
	 * the Selection subclass). There is no default 
	 * implementation.   
	 * <p>
	 * @param  condition	Name of the condition this selection checks.
	 * @return	<code>Boolean</code>. True if condition is met 
	 */
	public abstract Boolean getSelectionCondition(String condition);
}
