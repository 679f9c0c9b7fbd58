package com.solrator.toolkit.roaming;

import com.solrator.toolkit.util.IniFile;

import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where the roaming server is, read from the Entrust.ini file: "RoamingServer" in
 * [Entrust Settings], either a URL ("http://host:port/roaming") or "host+port".
 */
public class RoamingConfiguration {

    private final URL serverURL;

    /**
     * @exception FileNotFoundException when the file does not exist.
     * @exception RoamingException when it names no valid roaming server.
     */
    public RoamingConfiguration(String entrustIni) throws FileNotFoundException, RoamingException {
        String address = new IniFile(entrustIni).getString("Entrust Settings", "RoamingServer");
        if (address == null || address.trim().length() == 0) {
            throw new RoamingException("'" + entrustIni + "' names no roaming server ([Entrust Settings] RoamingServer)");
        }
        address = address.trim();
        int plus = address.indexOf('+');
        if (address.indexOf("://") < 0 && plus > 0) {
            address = "http://" + address.substring(0, plus).trim() + ":" + address.substring(plus + 1).trim() + "/";
        }
        try {
            serverURL = new URL(address);
        } catch (MalformedURLException e) {
            throw new RoamingException("Invalid roaming server address '" + address + "'", e);
        }
    }

    /** The URL requests to the roaming server are posted to. */
    URL getServerURL() {
        return serverURL;
    }
}
