package com.solrator.toolkit.credentials;

import iaik.utils.Util;

/**
 * A PKCS#11 data object: a labelled value, raw bytes or the text of a profile section, with the
 * application that owns it.
 */
public final class P11DataObject extends P11StorageObject
{
    private final String application;
    private final byte[] value;

    P11DataObject(Boolean privateObject, String label, byte[] value)
    {
        super(privateObject.booleanValue(), label);
        this.application = null;
        this.value = value == null ? null : value.clone();
    }

    P11DataObject(Boolean privateObject, String label, String application, String text)
    {
        super(privateObject.booleanValue(), label);
        this.application = application;
        this.value = text == null ? null : Util.toASCIIBytes(text);
    }

    public byte[] getValue()
    {
        return value == null ? null : value.clone();
    }
}
