package com.solrator.toolkit.credentials;

import java.io.FileNotFoundException;

/**
 * Reads credential data from the file with the given name.
 */
public final class FilenameProfileReader extends CredentialReader
{
    /**
     * Construct the object reader from a filename. 
     * @param filename name of credential file.
     * @throws IllegalArgumentException <code>filename</code> is null. 
     */
    public FilenameProfileReader(String filename)
    throws FileNotFoundException
    {
        // Checked before any file is opened. A missing file surfaces as FileNotFoundException.
        if(filename == null)
        {
            throw new IllegalArgumentException("'fileName' cannot be null");
        }
        this.engine = new FileProfileReader(filename);
    }
    @Override
    public String getType()
    {
        // A fixed type name, the same for every instance.
        return "FilenameProfileReader";
    }
}
