package com.torneno.common.config;

import com.torneno.common.config.persistence.Config;

import org.apache.commons.configuration.Configuration;

/**
 * Adds writes to the read-only Configuration interface. setToDefault returns the resulting Config.
 */
public interface ReadWriteConfiguration extends Configuration {

    /* Sets the property specified by key
     * to its default value.
     */
    Config setToDefault(String key);

    /* Deletes the config specified by this key.
     */
    void deleteProperty(String key);
}
