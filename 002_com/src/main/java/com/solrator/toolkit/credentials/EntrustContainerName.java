/*
 * Builds and holds the parts of a key container name; buildName joins them with the inherited
 * SEPARATOR, and the constructor stores them beside the full name.
 */
package com.solrator.toolkit.credentials;

/**
 * The container name of a key written for a certificate type and definition:
 * "E|certTypeId|certDefnId|streamIndex|uniqueId".
 */
public class EntrustContainerName extends CapiContainerName
{
    static final String KIND = "E";

    private final int certTypeId;
    private final int certDefnId;
    private final int streamIndex;
    private final String uniqueId;

    /**
     * name goes to the superclass unparsed; the four fields are taken as given.
     */
    EntrustContainerName(String name, int certTypeId, int certDefnId, int streamIndex, String uniqueId)
    {
        super(name);
        this.certTypeId = certTypeId;
        this.certDefnId = certDefnId;
        this.streamIndex = streamIndex;
        this.uniqueId = uniqueId;
    }

    /**
     * For example, buildName(1, 2, 0, "u") joins "E", 1, 2, 0 and "u" with SEPARATOR.
     */
    static String buildName(int certTypeId, int certDefnId, int streamIndex, String uniqueId)
    {
        return KIND + SEPARATOR + certTypeId + SEPARATOR + certDefnId + SEPARATOR + streamIndex
            + SEPARATOR + uniqueId;
    }

    public int getCertTypeId()
    {
        return certTypeId;
    }

    public int getCertDefnId()
    {
        return certDefnId;
    }

    public Integer getStreamIndex()
    {
        return Integer.valueOf(streamIndex);
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    /**
     * Only uniqueId is compared, so names differing in type, definition or stream index still
     * match; other kinds never do.
     */
    public boolean belongsToSameIdentity(CapiContainerName other)
    {
        return other instanceof EntrustContainerName
            && uniqueId.equals(((EntrustContainerName) other).uniqueId);
    }
}
