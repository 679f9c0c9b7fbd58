package com.solrator.toolkit.credentials;

/**
 * The container name of a key of a card-managed identity:
 * "C|keyUsageCode|streamIndex|keyContainer|uniqueId", where the key usage code is the first byte
 * of the key usage bits in hex: "80" verification, "20" encryption, "A0" both.
 */
public class CardContainerName extends CapiContainerName
{
    static final String KIND = "C";

    private final String keyUsageCode;
    private final int streamIndex;
    private final String keyContainer;
    private final String uniqueId;

    CardContainerName(String name, String keyUsageCode, int streamIndex, String keyContainer,
        String uniqueId)
    {
        super(name);
        this.keyUsageCode = keyUsageCode;
        this.streamIndex = streamIndex;
        this.keyContainer = keyContainer.length() == 0 ? null : keyContainer;
        this.uniqueId = uniqueId;
    }

    /**
     * @param keyContainer the card's key container, or null
     * @param keyUsage "verification", "encryption" or "both"
     */
    static String buildName(String keyContainer, String keyUsage, int streamIndex, String uniqueId)
    {
        String code = "verification".equalsIgnoreCase(keyUsage) ? "80"
            : "encryption".equalsIgnoreCase(keyUsage) ? "20" : "A0";
        return KIND + SEPARATOR + code + SEPARATOR + streamIndex + SEPARATOR
            + (keyContainer == null ? "" : keyContainer) + SEPARATOR + uniqueId;
    }

    public String getKeyUsageCode()
    {
        return keyUsageCode;
    }

    public Integer getStreamIndex()
    {
        return Integer.valueOf(streamIndex);
    }

    public String getKeyContainer()
    {
        return keyContainer;
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public boolean belongsToSameIdentity(CapiContainerName other)
    {
        return other instanceof CardContainerName
            && uniqueId.equals(((CardContainerName) other).uniqueId);
    }
}
