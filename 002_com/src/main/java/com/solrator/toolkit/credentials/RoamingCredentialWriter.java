package com.solrator.toolkit.credentials;

import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;

/**
 * A CredentialWriter that writes roaming credentials.
 *
 * @see CredentialReader
 */

public class RoamingCredentialWriter extends CredentialWriter {

    /**
     * Instantiates a RoamingCredentialWriter object from an Entrust initialization file.
     *
     * @param alias the name of the roaming profile.
     * @param entrustIni The initialization file that contains the roaming configuration.
     * @throws RoamingException if the configuration cannot be loaded
     * @throws FileNotFoundException if the configuration file is not found.
     */
    public RoamingCredentialWriter(String alias, String entrustIni) throws RoamingException, FileNotFoundException {
        // The configuration is loaded at construction, so a missing or invalid file fails here.
        RoamingConfiguration config = new RoamingConfiguration(entrustIni);
        engine = new RoamingWriter(alias, config);
    }

    /**
     * Instantiates a RoamingCredentialWriter object from a configuration object.
     *
     * @param alias the name of the roaming profile.
     * @param config the roaming configuration.
     */
    public RoamingCredentialWriter(String alias, RoamingConfiguration config) {
        // The configuration object is used as given; no file is read.
        engine = new RoamingWriter(alias, config);
    }

    /**
     * Returns the type of this CredentialWriter.
     * @return    "RoamingCredentialWriter"
     */
    @Override
    public String getType() {
        // Fixed type name, matching the class name.
        return "RoamingCredentialWriter";
    }
}
