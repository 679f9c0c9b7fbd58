package com.zallador.g11n.util;

/**
 * <p>A loader that uses the MultiClassLoader to
 * load classes from a .jar file.</p>
 */
public class JarClassLoader extends MultiClassLoader {

    private JarResources jarResources;

    public JarClassLoader(String p_sJarName) {
        // Create the JarResource for the .jar file.
        jarResources = new JarResources(p_sJarName);
    }

    protected byte[] loadClassBytes(String p_sClassName) {

        /*
         * Convert to the MultiClassLoader's resource naming convention
         */
        p_sClassName = formatClassName(p_sClassName);

        // Attempt to get the class data from the JarResource.
        return (jarResources.getResource(p_sClassName));
    }

}
