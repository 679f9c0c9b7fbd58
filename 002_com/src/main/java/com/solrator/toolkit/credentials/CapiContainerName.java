package com.solrator.toolkit.credentials;

/**
 * The name of an MS-CAPI key container. Containers the toolkit writes carry, in their name, the
 * identity (unique id) the key belongs to: EntrustContainerName for keys named by certificate
 * type and definition, CardContainerName for keys of card-managed identities. Any other name is a
 * CapiKeyContainerName.
 */
public abstract class CapiContainerName
{
    /** Separates the fields of the names the toolkit writes. */
    static final String SEPARATOR = "|";

    private final String name;

    CapiContainerName(String name)
    {
        this.name = name;
    }

    /** The typed form of a container name. */
    public static CapiContainerName getContainerName(String name)
    {
        String[] fields = name.split("\\|", 5);
        try {
            if (fields.length == 5 && EntrustContainerName.KIND.equals(fields[0])) {
                return new EntrustContainerName(name, Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), fields[4]);
            }
            if (fields.length == 5 && CardContainerName.KIND.equals(fields[0])) {
                return new CardContainerName(name, fields[1], Integer.parseInt(fields[2]),
                    fields[3], fields[4]);
            }
        } catch (NumberFormatException e) {
            // not a name the toolkit wrote
        }
        return new CapiKeyContainerName(name);
    }

    public String getName()
    {
        return name;
    }

    /** Whether the key in the other container belongs to the same identity as this one. */
    public abstract boolean belongsToSameIdentity(CapiContainerName other);

    /** Whether the named container belongs to the same identity as this one. */
    public boolean matchesContainerName(String containerName)
    {
        return containerName != null && belongsToSameIdentity(getContainerName(containerName));
    }

    public String toString()
    {
        return name;
    }
}
