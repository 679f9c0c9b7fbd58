package com.zallador.g11n.text.formatter;

/**
 * This class defines locale context required for the style formatted result generation
 */
public class StyleFormatLocaleContext {
    /**
     * All codes start null. The formatter treats null and empty differently: blank reference codes
     * are filled from the default setting, but target and source codes are defaulted only when
     * null.
     */
    private String _toLanguageCode = null;
    private String _fromTerritoryCode = null;
    private String _fromLanguageCode = null;
    private String _toTerritoryCode = null;
    private String _refLanguageCode = null;
    private String _refTerritoryCode = null;
    
    /**
     * Creates and instance of the StyleFormatLocaleContext class using the passed in parameters   
     * @param toLangCode the language code of the target language
     * @param fromLangCode the language code of the language the entity is stored
     * @param toTerrCode the territory code of the target territory
     * @param fromTerrCode the territory code of the territory where the entity is stored
     * @param refLanaugeCode the reference language code of the locale
     * @param refTerritoryCode the reference territory code of the locale            
     **/         
    public StyleFormatLocaleContext(String toLangCode, String fromLangCode, 
                             String toTerrCode, String fromTerrCode, 
                             String refLanaugeCode, String refTerritoryCode) {
        // Parameters arrive in the order target language, source language, target territory,
        // source territory, reference language, reference territory, which differs from the field
        // order above.
        _toLanguageCode = toLangCode;
        _fromLanguageCode = fromLangCode;
        _toTerritoryCode = toTerrCode;
        _fromTerritoryCode = fromTerrCode;
        _refLanguageCode = refLanaugeCode;
        _refTerritoryCode = refTerritoryCode;    
    }
    
    /**
     * Creates and instance of the StyleFormatLocaleContext class with no codes set
     **/         
    public StyleFormatLocaleContext() {
    }

    /**
     * Returns the the territory code of the territory where the entity is stored
     * @return the the territory code of the territory where the entity is stored
     **/         
    public String getFromTerritoryCode() {
        return _fromTerritoryCode;
    }
    
    /**
     * Returns the language code of the target language
     * @return the the language code of the target language
     **/         
    public String getToLanguageCode() {
        return _toLanguageCode;
    }
    
    /**
     * Sets the language code of the target language
     * @param toLang  language code of the target language
     **/         
    public void setToLanguageCode(String toLang) {
        // Setters store the value as given, without validation. The formatter writes resolved
        // codes back through them, but only over target and source codes left null and reference
        // codes left null or empty.
        _toLanguageCode = toLang;
    }
    
    /**
     * Sets the the territory code of the territory where the entity is stored
     * @param fromTerr  territory code of the territory where the entity is stored
     **/         
    public void setFromTerritoryCode(String fromTerr) {
        _fromTerritoryCode = fromTerr;
    }

    /**
     * Sets the the language code of the language the entity is stored
     * @param fromLanguageCode  langauge code of the language the entity is stored
     **/         
    public void setFromLanguageCode(String fromLanguageCode) {
        _fromLanguageCode = fromLanguageCode;
    }
    
    /**
     * Sets the territory code of the target territory
     * @param toTerritoryCode  territory code of the target territory
     **/         
    public void setToTerritoryCode(String toTerritoryCode) {
        _toTerritoryCode = toTerritoryCode;
    }

    /**
     * Returns the language code of the language the entity is stored
     * @return the language code of the language the entity is stored
     **/         
    public String getFromLanguageCode() {
        return _fromLanguageCode;
    }
    
    /**
     * Returns the territory code of the target territory
     * @return the the territory code of the target territory
     **/         
    public String getToTerritoryCode() {
        return _toTerritoryCode;
    }
    
    /**
     * Returns the reference language code of the locale
     * @return the reference language code of the locale
     **/         
    public String getRefLanguageCode() {
        return _refLanguageCode;
    }
    
    /**
     * Returns the reference territory code of the locale
     * @return the reference territory code of the locale
     **/         
    public String getRefTerritoryCode() {
        return _refTerritoryCode;
    }
    
    /**
     * Sets the reference language code of the locale
     * @param langCode  the reference language code of the locale
     **/         
    public void setRefLanguageCode(String langCode) {
        _refLanguageCode = langCode;
    }
    
    /**
     * Sets the reference territory code of the locale
     * @param terrCode  the reference territory code of the locale
     **/         
    public void setRefTerritoryCode(String terrCode) {
        _refTerritoryCode = terrCode;
    }

}
