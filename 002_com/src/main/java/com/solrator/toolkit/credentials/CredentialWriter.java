package com.solrator.toolkit.credentials;

/**
 * An instance of this class acts to write credential data using whatever credential handling capabilities the
 * implementation provides.
 * <p>
 */
public abstract class CredentialWriter
{
    /**
     * The handler instance
     */
    CredentialWriterEngine engine;

    /**
     * Report whether a credential can be written.
     */
    public boolean writePossible() {
        // engine must have been assigned by the subclass constructor.
        return engine.isLoaded();
    }

    /**
     * Return the type of this object, suitable for filling the value of a CredentialList.type attribute.
     */
    public abstract String getType();

    /**
     * Return the internal credential handler instance. package use only.
     */
    CredentialWriterEngine getEngine() {
        return engine;
    }

    public void addConfiguration(Object arg)
    {
        // Null options are ignored rather than passed to the engine.
        if (arg != null)
            engine.applyOption(arg);
    }

}
