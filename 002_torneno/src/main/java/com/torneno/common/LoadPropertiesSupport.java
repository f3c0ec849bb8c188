package com.torneno.common;

/**
 * Implementations read the default file and the optional custom files from the same parent
 * directory.
 */
public interface LoadPropertiesSupport {
    /**
     * Loads the properties.
     * 
     * @param parentDir parent directory for the properties to be loaded
     * @param fileName default properties file name
     * @param customFileNames additional property file name(s) for custom properties
     */
    public boolean loadProperties(String parentDir, String fileName, String[] customFileNames);
}
