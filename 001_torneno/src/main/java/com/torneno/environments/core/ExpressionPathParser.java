package com.torneno.environments.core;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.logging.LazyString;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the {@link System#getProperty(String) appian.expressions.path} property
 * (or the <code>APPIAN_EXPRESSIONS_PATH</code> environment variable) from the environment.
 *
 * <ul>
 *
 * <li>The property value can be a list of paths delimited by the platform's
 * {@link File#pathSeparatorChar path separator character}.</li>
 * <li>The property value can also start with the special <code>file:</code>
 * prefix to tell the parser to read the value from a file. See {@link #parseExpressionsPathAllowingPathsStoredInAFile(String)}
 * for details.</li>
 *
 * </ul>
 *
 * <p style="color: red"><b>Security Hotspot:</b> This class intentionally reads files whose paths are provided by the user.</p>
 */
@SuppressFBWarnings("PATH_TRAVERSAL_IN")
public final class ExpressionPathParser {

    private static final Logger LOG = LoggerFactory.getLogger(ExpressionPathParser.class);

    /**
     * Matched case-sensitively at the very start of the trimmed value; everything after it is used
     * as a file system path, not parsed as a URI.
     */
    private static final String FILE_URI_PREFIX = "file:";

    private ExpressionPathParser() {
    }

    /**
     * Read the expressions directory path from
     * {@link System#getProperty(String) System.getProperty(appian.expressions.path)}
     * or, if that is not set, from the <code>APPIAN_EXPRESSIONS_PATH</code> environment variable.
     *
     * @return the values contained within the first source that is set, or
     *         <code>null</code> if none is set
     */
    public static List<Path> parseExpressionsPathFromEnvironment() {
        // Sources are tried in enum declaration order, so the Java property wins over the
        // environment variable whenever both are set.
        for (EnvSources source : EnvSources.values()) {
            String expressionsPath = source.get();

            // An empty value counts as unset and falls through to the next source. Surrounding
            // whitespace is trimmed first, so a leading space does not hide the file: prefix.
            if (!Strings.isNullOrEmpty(expressionsPath)) {
                List<Path> paths = parseExpressionsPathAllowingPathsStoredInAFile(expressionsPath
                        .trim());
                LOG.info("Using LOCAL expression path from {}", source);
                return paths;
            }
        }
        // Callers get null, not an empty list, when no source is set.
        return null;
    }

    static enum EnvSources {
        JAVA_PROPERTY("appian.expressions.path", System::getProperty),
        ENVIRONMENT_VARIABLE("APPIAN_EXPRESSIONS_PATH", System::getenv);

        private final Function<String, String> pathProvider;
        private String key;

        private EnvSources(String key, Function<String, String> keyToPath) {
            this.pathProvider = keyToPath;
            this.key = key;
        }

        String get() {
            return pathProvider.apply(key);
        }

        @Override
        public String toString() {
            // This text is what the info log names as the source, for example "JAVA_PROPERTY
            // (appian.expressions.path)".
            return name() + " (" + key + ")";
        }
    }

    /**
     * Creates a list of {@link Path paths} from the following special file URI, or
     * a path-delimited list of paths.
     *
     * <ul>
     *
     * <li>The <code>file:</code> prefix can be followed by a path to an on-disk
     * file whose contents are a list of paths, one per line.</li>
     *
     * <li>A path should not contain the {@link File#pathSeparatorChar path
     * separator character}, which is <code>;</code> on Windows, and <code>:</code>
     * on Linux/Unix.</li>
     *
     * <li>Empty lines and lines starting with a <code>#</code> character will be
     * ignored.</li>
     *
     * </ul>
     *
     * @param expressionsPath
     *            the string representing the expressions path
     * @return list of paths
     */
    public static List<Path> parseExpressionsPathAllowingPathsStoredInAFile(String expressionsPath) {
        if (expressionsPath.startsWith(FILE_URI_PREFIX)) {
            // Example: "file:/opt/app/paths.txt" reads /opt/app/paths.txt and takes one path per
            // line.
            return parseFileBasedExpressionsPath(Paths.get(expressionsPath.substring(FILE_URI_PREFIX.length())));
        } else {
            return parsePathSeparatorDelimitedExpressionsPath(expressionsPath);
        }
    }

    /**
     * Creates a list of {@link Path paths} from a path-delimited list of paths.
     * Each string will be used as a {@link Paths#get(String, String...) path}
     * parameter exactly as-is (no trimming is performed), resulting in a list of
     * {@link Path} objects.
     *
     * @param expressionsPath
     *            the path-delimited list of paths
     * @return a list of expression paths
     * @see Paths#get(String, String...)
     */
    public static List<Path> parsePathSeparatorDelimitedExpressionsPath(String expressionsPath) {
        // String.split drops trailing empty pieces but keeps inner ones: on Linux "a:b::c:" yields
        // a, b, an empty path, and c.
        return Arrays.stream(expressionsPath.split(File.pathSeparator))
                .map(pathString -> Paths.get(pathString))
                .collect(Collectors.toList());
    }

    /**
     * Creates a list of {@link Path paths} from a line-break delimited list of
     * paths (<code>\n</code>). Each line will be
     * {@link String#trim() trimmed}, except if empty or starting with <code>#</code>
     * , then they will be ignored.
     *
     * @param contents
     *            the content of a file containing a line-break delimited list of
     *            paths
     * @return a list of expression paths
     * @see Paths#get(String, String...)
     */
    public static List<Path> parseLineBasedExpressionsPath(String contents) {
        // Only \n separates lines; a trailing \r from CRLF files is removed by the trim below.
        // Empty contents yield an empty list.
        String[] lines = contents.split("\n");
        List<Path> results = new ArrayList<>(lines.length);
        for (String line : lines) {
            String trimmedLine = line.trim();
            // The # must be the first non-blank character; a # later in a line stays part of the
            // path.
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
                continue;
            }
            results.add(Paths.get(trimmedLine));
        }
        return results;
    }

    /**
     * Creates a list of {@link Path paths} from a line-break delimited list of
     * paths (<code>\n</code>) contained in a file.
     *
     * @param pathFile
     *            the path to a file containing a line-break delimited list of paths
     * @return a list of expression paths
     * @see #parseLineBasedExpressionsPath(String)
     */
    private static List<Path> parseFileBasedExpressionsPath(Path pathFile) {
        // The lazy wrapper defers resolving the absolute path until the message is actually
        // logged.
        LOG.info("Parsing expressions path from file at path: {}", LazyString.lazyString(() -> pathFile.toAbsolutePath().toString()));
        File pathFileHandle = pathFile.toFile();
        // Checked first so a missing file fails with a message naming the absolute path; read
        // errors below are also rethrown unchecked.
        if (!pathFileHandle.exists()) {
            throw new RuntimeException("Expressions path file '" + pathFileHandle.getAbsolutePath() + "' does not exist.");
        }

        byte[] pathFileContents;
        try {
            pathFileContents = Files.readAllBytes(pathFile);
        } catch (IOException io) {
            throw new RuntimeException("Failed to read expressions path file at "
                    + pathFileHandle.getAbsolutePath(), io);
        }
        // Decoded as UTF-8 regardless of the platform default charset.
        String contents = new String(pathFileContents, StandardCharsets.UTF_8);
        return parseLineBasedExpressionsPath(contents);
    }
}
