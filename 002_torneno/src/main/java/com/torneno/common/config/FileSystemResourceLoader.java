/*
 * Resolves relative paths against a base folder and opens them as file streams.
 */
package com.torneno.common.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class FileSystemResourceLoader implements ResourceLoader {

    public static final Logger LOG = Logger.getLogger(FileSystemResourceLoader.class);

    private final File f;

    public FileSystemResourceLoader(File base) {
        // A null base becomes the working directory's absolute path, fixed once at construction.
        f = (base != null) ? base : new File(new File("").getAbsolutePath());
    }

    public FileSystemResourceLoader() {
        this(null);
    }

    @Override
    public InputStream accessResource(String path) {
        try {
            return new FileInputStream(new File(f, path));
        } catch (Exception e) {
            // Any failure, such as a missing file, is logged and null is returned, so callers must
            // check for null and close any stream they get.
            LOG.error(e.getMessage(), e);
        }
        return null;
    }

    @Override
    public String getBaseFolder() {
        // Ends with the platform separator so callers can append a file name directly.
        return f.getAbsolutePath() + System.getProperty("file.separator");
    }

    @Override
    public String getResource(String location) {
        // Builds the absolute path only; it does not check that the file exists.
        return new File(f, location).getAbsolutePath();
    }

}
