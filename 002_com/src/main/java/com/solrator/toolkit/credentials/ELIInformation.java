package com.solrator.toolkit.credentials;

/**
 * What the single-login service (ELI) gives an application for the user logged in to the desktop:
 * either a file-based profile (EPF, by path or, for a roaming user, its content) with the keys that
 * open it, or a token identity (its .tkn name) with the token password; and whether the user is
 * online.
 */
final class ELIInformation
{
    private final boolean profileEPF;
    private final boolean roaming;
    private final boolean online;
    private final String profilePath;
    private final String profileName;
    private final byte[] profile;
    private final byte[] password;
    private final byte[] passKey;
    private final byte[] passKeyParams;
    private final byte[] userKey;

    /** Built by the native side of JNIELI. */
    ELIInformation(boolean profileEPF, boolean roaming, boolean online, String profilePath, String profileName,
        byte[] profile, byte[] password, byte[] passKey, byte[] passKeyParams, byte[] userKey)
    {
        this.profileEPF = profileEPF;
        this.roaming = roaming;
        this.online = online;
        this.profilePath = profilePath;
        this.profileName = profileName;
        this.profile = profile;
        this.password = password;
        this.passKey = passKey;
        this.passKeyParams = passKeyParams;
        this.userKey = userKey;
    }

    boolean isProfileEPF()
    {
        return profileEPF;
    }

    boolean isRoaming()
    {
        return roaming;
    }

    boolean isOnline()
    {
        return online;
    }

    String getProfilePath()
    {
        return profilePath;
    }

    /** The token identity's .tkn file name (full path). */
    String getProfileName()
    {
        return profileName;
    }

    byte[] getProfile()
    {
        return profile;
    }

    byte[] getPassword()
    {
        return password;
    }

    byte[] getPassKey()
    {
        return passKey;
    }

    byte[] getPassKeyParams()
    {
        return passKeyParams;
    }

    byte[] getUserKey()
    {
        return userKey;
    }
}
