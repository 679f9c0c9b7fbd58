package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.roaming.RoamingConfiguration;
import com.solrator.toolkit.roaming.RoamingException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A CredentialReader that reads roaming credentials.
 *
 * @see CredentialWriter
 */

public class RoamingCredentialReader extends CredentialReader {
    /**
     * Instantiates a RoamingCredentialReader object from an alias and the name of an
     * Entrust initialization file.
     *
     * @param alias the name of the roaming profile to load.
     * @param entrustIni the name of the Entrust initialization file containing the roaming configuration.
     *
     * @throws FileNotFoundException if the initialization file could not be found.
     * @throws RoamingException if the entrustIni configuration file cannot be loaded.
     */
    public RoamingCredentialReader(String alias, String entrustIni) throws FileNotFoundException, RoamingException {
        // The initialization file is loaded here, so a missing or invalid file fails at
        // construction rather than at read time.
        RoamingConfiguration rConfig = new RoamingConfiguration(entrustIni);
        engine = new RoamingProfileReader(alias, rConfig);
    }

    /**
     * Instantiates a RoamingCredentialReader object from an alias and a roaming configuration.
     *
     * @param alias the name of the roaming profile to load.
     * @param rConfig the roaming configuration.
     */
    public RoamingCredentialReader(String alias, RoamingConfiguration rConfig) {
        engine = new RoamingProfileReader(alias, rConfig);
    }

    /**
     * Returns a writer that uses the same user name and configuration as this reader.
     */
    public RoamingCredentialWriter getRoamingCredentialWriter() {
        // The cast holds because both constructors set a RoamingReaderImpl as the engine.
        RoamingProfileReader impl = (RoamingProfileReader) engine;
        // Builds a new writer on every call, sharing this reader's user name and configuration.
        return new RoamingCredentialWriter(impl.getUserName(), impl.getConfiguration());
    }

    /**
     * Deregisters the roaming profile.
     *
     * @throws UserNotLoggedInException if the user is not logged in.
     * @throws RoamingException if the profile could not be deregistered.
     * @throws IOException if a communication error occurs.
     */
    public void deregister() throws UserNotLoggedInException, RoamingException, IOException {
        ((RoamingWriter) this.getRoamingCredentialWriter().getEngine()).deregisterProfile(engine);
    }


    /**
     * Returns the type of this CredentialReader ("RoamingCredentialReader").
     */
    @Override
    public String getType() {
        // Fixed type name, matching the class name.
        return "RoamingCredentialReader";
    }
}
