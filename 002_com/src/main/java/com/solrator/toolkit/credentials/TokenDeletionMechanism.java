package com.solrator.toolkit.credentials;

/**
 * Which objects are removed from a token before a digital identity is written to it: only the
 * toolkit's own objects, or every object on the token.
 */
public final class TokenDeletionMechanism
{
    public static final TokenDeletionMechanism ENTRUST_OBJECTS = new TokenDeletionMechanism("toolkit objects");
    public static final TokenDeletionMechanism ALL_OBJECTS = new TokenDeletionMechanism("all objects");

    private final String name;

    private TokenDeletionMechanism(String name)
    {
        this.name = name;
    }

    public String toString()
    {
        return name;
    }
}
