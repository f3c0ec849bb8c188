/*
 * Lists a zip archive's entry names once at construction and serves entries as streams from a
 * ZipFile kept open for that, acting as the rule file source for ClientRuleParser. The static
 * factories find the system rules archive on the classpath, copying it to a temporary file when it
 * is not a plain file, and wrap the resulting parser in a ConfigurableSystemRuleProvider.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.environments.client.ClientRuleParser;
import com.torneno.environments.client.RuleFileProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A RuleFileProvider that reads from a .zip file.
 */
public class ZipFileRuleLoader implements RuleFileProvider {

    private static final String RULE_ZIP_FILE_NAME = "/system-rules.zip";
    private static final Class<ZipFileRuleLoader> LOADER_CLASS = ZipFileRuleLoader.class;

    private final String[] availableFiles;
    private final ZipFile zipFile;

    public ZipFileRuleLoader(String zipFileName) throws Exception {
      List<String> fileNames = new ArrayList<>();
      // The archive is opened here and stays open for the object's lifetime, because
      // getInputStream reads from it on demand.
      zipFile = new ZipFile(zipFileName);

      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while(entries.hasMoreElements()){
        ZipEntry entry = entries.nextElement();
        if (entry == null) {
          continue;
        }
        // Entries are not filtered, so directory entries also appear in availableFiles.
        fileNames.add(entry.getName());
      }
      availableFiles = fileNames.toArray(new String[0]);
    }

    @Override
    public InputStream getInputStream(String fileName) throws IOException {
      // fileName has to match an entry name exactly as stored in the archive.
      return zipFile.getInputStream(zipFile.getEntry(fileName));
    }

    @Override
    public String[] getAvailableFiles() {
        // Returns a clone so callers cannot alter the stored array.
        return availableFiles.clone();
    }

    /**
     * Generates a ClientRuleParser that loads from the system rules
     * .zip file on the classpath.
     * @return a properly set up ClientRuleParser
     */
    public static ClientRuleParser getRuleParser()
        throws Exception {
        URL zipUrl = LOADER_CLASS.getResource(RULE_ZIP_FILE_NAME);
        // ZipFile opens by path name, so a resource inside an archive is copied to a temporary file first.
        Path zipPath;
        // A "file" URL can be opened in place; any other protocol, such as a resource packed
        // inside a jar, needs the copy.
        if ("file".equals(zipUrl.getProtocol())) {
          zipPath = Paths.get(zipUrl.toURI());
        } else {
          zipPath = Files.createTempFile("system-rules", ".zip");
          // The copy is deleted when the JVM exits normally; REPLACE_EXISTING is needed because
          // createTempFile has already created the empty file.
          zipPath.toFile().deleteOnExit();
          try (InputStream in = zipUrl.openStream()) {
            Files.copy(in, zipPath, StandardCopyOption.REPLACE_EXISTING);
          }
        }
        return new ClientRuleParser(new ZipFileRuleLoader(zipPath.toString()));
    }

    /**
     * Generates a RuleProvider that reads from the standard
     * system rules file.
     */
    public static ConfigurableSystemRuleProvider getRuleProvider()
        throws Exception {
        return new ConfigurableSystemRuleProvider(getRuleParser());
    }

    public static ConfigurableSystemRuleProvider getRuleProvider(String path,
                                                                 Supplier<ExpressionEnvironment> expressionEnvironmentSupplier) throws Exception {
      // Reads the archive at path directly, with no classpath lookup, and passes the environment
      // supplier to the parser.
      return new ConfigurableSystemRuleProvider(new ClientRuleParser(new ZipFileRuleLoader(path), expressionEnvironmentSupplier));
    }
}
