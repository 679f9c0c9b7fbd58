package com.zallador.g11n.text.formatter;

import java.util.Vector;

/**
 * Represents the collection of format layout attributes of an entity.
 * @exclude
 */
public class FormatLayout {

	//***************************************************************************
	// Fields
	//***************************************************************************
	private int _rank;
	private String _selectionCondition;
	private int _variationNumber;
	protected FormatLayoutAttribute[] formatLayoutAttribute0;
	private Vector<Object> _fmtLayoutAttrbutes;

	//***************************************************************************
	// Constructors
	//***************************************************************************
	/**
	 * Empty constructor
	 */
	protected FormatLayout() {
	}

    /** 
	 * Constructor that ignores its argument.
	 */
	protected FormatLayout(Vector fmtLayoutAttributes) {
	}

    //**************************************************************************
	// Getter/Setter methods
	//**************************************************************************

	/**
	 * Returns the rank of this object's attributes.
	 * @return rank of this object's attributes
	 */
	public final int getRank() {
		// Rank and variation number are 0 until their setters are called.
		return _rank;
	}
	/**
	 * Returns the selection condition of attributes
	 * @return the selection condition of attributes/
	 */
	public final String getSelectionCondition() {
		return _selectionCondition;
	}
	/**
	 * Returns the variation number of attributes.
	 * @return the variation number of attributes.
	 */
	public final int getVariationNumber() {
		return _variationNumber;
	}
	/**
	 * Returns the attributes of the layout.
	 * @return vector containing the attributes of the format layout.
	 */
	public Vector<Object> getFormatLayoutAttributes() {
		// Returns the vector passed to setFormatLayoutAttributes, or null if that setter was never
		// called.
		return _fmtLayoutAttrbutes;
	}
	
	/**
	 * Sets the attributes of this object.
	 * @param fmtLayoutAttrs vector of the attributes to be set
	 */
	public void setFormatLayoutAttributes(Vector<Object> fmtLayoutAttrs)  {
	   // The vector is kept by reference, so later changes to it by the caller show through
	   // getFormatLayoutAttributes.
	   _fmtLayoutAttrbutes = fmtLayoutAttrs;	 	
	}

	public void setSelectionCondition(String selCondition) {
		_selectionCondition = selCondition;
	}
    
	public void setVariationNumber(int variationNumber) {
		_variationNumber = variationNumber;
	}
    
	public void setRank(int rank) {
		_rank = rank;
	}
}
