package com.torneno.common.config;

import java.util.Properties;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.log4j.Logger;

/**
 * A wrapper for {@link MapConfiguration} that takes a prefix for properties in {@link System} -- those
 * that begin with the prefix are exposed by this configuration, with the prefix stripped off.
 */
public class NamespacedSystemPropertiesConfiguration extends MapConfiguration {

    private static final Logger LOG = Logger.getLogger(NamespacedSystemPropertiesConfiguration.class);

    private final String targetSystemPropertiesPrefix;

    /**
     * The system properties are copied once, here, so properties set after construction are not
     * seen.
     */
    public NamespacedSystemPropertiesConfiguration(String targetSystemPropertiesPrefix) {
        //First let's get the relevant system properties
        super(getTargetSystemProperties(targetSystemPropertiesPrefix));
        this.targetSystemPropertiesPrefix = targetSystemPropertiesPrefix;
    }

    /**
     * @param targetSystemPropertiesPrefix A prefix for properties in the form {@link System#setProperty(String, String)}.
     * @return The system properties with names that begin with the given namespace prefix, with the prefix stripped off.
     */
    private static Properties getTargetSystemProperties(String targetSystemPropertiesPrefix) {
        // A null, empty or whitespace-only prefix throws a NullPointerException. An empty prefix
        // would otherwise match every system property.
        if (targetSystemPropertiesPrefix == null || targetSystemPropertiesPrefix.trim().length() == 0) {
            throw new NullPointerException("The target prefix cannot be blank.");
        }

        // The untrimmed length is used, so the prefix is matched and stripped exactly as given,
        // spaces included.
        int prefixLen = targetSystemPropertiesPrefix.length();
        Properties targetSysProps = new Properties();
        Properties allSysProps = System.getProperties();

        // Only properties whose keys and values are both strings are seen. Other entries are
        // skipped.
        for (String propName : allSysProps.stringPropertyNames()) {
            if (propName.startsWith(targetSystemPropertiesPrefix)) {
                String propValue = allSysProps.getProperty(propName);
                // Example: with prefix "conf.", the system property "conf.a.b=1" is exposed as
                // "a.b=1".
                targetSysProps.setProperty(propName.substring(prefixLen), propValue);
            }
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Found the following system properties for the namespace \"" + targetSystemPropertiesPrefix + "\": " + targetSysProps);
        }

        return targetSysProps;
    }

    protected String getTargetSystemPropertiesPrefix() {
        return targetSystemPropertiesPrefix;
    }
}
