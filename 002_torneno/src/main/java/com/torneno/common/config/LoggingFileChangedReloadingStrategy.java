package com.torneno.common.config;

import java.io.File;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;

/**
 * An extension to {@link FileChangedReloadingStrategy} that additionally writes a log message whenever reloadingRequired()
 * returns <code>true</code>
 */
public class LoggingFileChangedReloadingStrategy extends FileChangedReloadingStrategy {

    private static final Logger LOG = Logger.getLogger(LoggingFileChangedReloadingStrategy.class);

    @Override
    public boolean reloadingRequired() {
        // The superclass decides whether to reload. This override only adds a log line and never
        // changes the result.
        boolean reloadingRequired = super.reloadingRequired();
        if (reloadingRequired) {
            LOG.info("Changes detected in " + configuration.getFileName() + ", reloading now.  Not all properties take effect without a restart.  "
                    + "See documentation for details.");
        }
        return reloadingRequired;
    }

    /**
     * Resolves the configuration's source URL to a File when the superclass cannot, by treating the URL's path as a
     * local file path.
     */
    @Override
    protected File getFile() {
        URL sourceURL = configuration.getURL();
        // With no URL, the configuration's own File is returned as is, and it may be null.
        if (sourceURL == null) {
            return configuration.getFile();
        }
        File file = super.getFile();
        if (file == null) {
            try {
                // Builds a file: URL from the source URL's path alone, dropping its original
                // scheme and host.
                file = ConfigurationUtils.fileFromURL(new URL("file:" + sourceURL.getPath()));
            } catch (Exception e) {
                // Any failure gives null instead of an exception.
                file = null;
            }
        }
        return file;
    }
}
