/*
 * Serves rules from XML rule files found under a fixed list of root paths, building its indexes
 * only when first asked. The first lookup that needs them walks each root and keeps only files
 * whose path matches the glob. Each kept file is keyed by its lowercased base name, read once for
 * its parent UUID (which feeds the folder maps), and, unless it is a system UUID, read again for
 * its name. A full parse waits until getRuleByUuid asks for that UUID, and its result is stored in
 * UUID_TO_RULE. In test code, setRule, removeRule and setFolder edit the same maps directly.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.ConcurrentHashMapSupportingNull;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluableProvenance;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.environment.CacheRuleProvider;
import com.torneno.core.expr.portable.environment.RuleSourceFileProvider;
import com.torneno.core.expr.portable.ruleprovider.RuleSAXHandler;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleLoadedFrom;
import com.torneno.suiteapi.common.TestLocation;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Rule provider that loads rules from rule files found under the given paths on the file system.
 *
 * @see RuleSAXHandler
 */

public final class FileSystemRuleProvider implements RuleSourceFileProvider, CacheRuleProvider {

    private static final Logger LOG = LoggerFactory.getLogger(FileSystemRuleProvider.class);

    /**
     * Set to true only after every root has been walked; after that the file index is never
     * rebuilt, so files added on disk later are not seen.
     */
    private boolean pathCachesInitialized = false;
    // <Rule UUID, Rule File Path>
    private final Map<String, Path> pathByUuid = new ConcurrentHashMap<>();
    // <Folded Rule Name, Rule UUID>
    private final Map<String, String> designerUuidByFoldedName = new ConcurrentHashMap<>();
    // <Folder UUID, Child UUID Set>
    private final Map<String, Set<String>> parentToUuids = new ConcurrentHashMap<>();
    /**
     * Holds parsed and injected rules by lowercased UUID; a file that failed to parse is stored as
     * null, so it is not parsed again on the next lookup.
     */
    private final Map<String, Rule> UUID_TO_RULE = new ConcurrentHashMapSupportingNull<>();
    /**
     * Folder nodes by lowercased UUID, linked both ways by addFolder; getParentFoldersUuidForRule
     * walks upward from here.
     */
    private final Map<String, RuleFolder> FOLDER_UUID_TO_FOLDER = new ConcurrentHashMap<>();

    private final List<Path> ruleOrRuleFolderPaths;
    private final String pathFilterDebugDescription;
    private final PathMatcher pathFilter;

    public static FileSystemRuleProvider from(List<Path> paths, String pathPattern) {
        return new FileSystemRuleProvider(paths, pathPattern);
    }

    private FileSystemRuleProvider(List<Path> paths, String pathPattern) {
        this.ruleOrRuleFolderPaths = Collections.unmodifiableList(paths);
        this.pathFilter = FileSystems.getDefault().getPathMatcher("glob:" + pathPattern);
        this.pathFilterDebugDescription = pathPattern;
    }

    @Override
    public void setRule(Rule rule, boolean onlyIfAbsent) {
        // Outside test code the call is silently ignored.
        if (!TestLocation.isInTestCode()) {
            return;
        }

        String foldedUuid = rule.getUuid().toLowerCase();
        // A UUID already cached as null also counts as present here.
        if (onlyIfAbsent && this.UUID_TO_RULE.containsKey(foldedUuid)) {
            return;
        }
        this.UUID_TO_RULE.put(foldedUuid, rule);

        String parentFolderUuid = rule.getParentUuid();
        if (parentFolderUuid == null) {
            return;
        }
        String foldedParentUuid = parentFolderUuid.toLowerCase();
        this.parentToUuids.putIfAbsent(foldedParentUuid, ConcurrentHashMap.newKeySet());
        this.parentToUuids.get(foldedParentUuid).add(foldedUuid);
        // Only the parent's node is created; unlike addFolder, it is not linked to any parent or
        // child node.
        this.FOLDER_UUID_TO_FOLDER.putIfAbsent(foldedParentUuid, new RuleFolder(foldedParentUuid));
    }

    @Override
    public void removeRule(Id id) {
        if (!TestLocation.isInTestCode() || !Domain.SYS.isDomain(id.getDomain())) {
            return;
        }

        String foldedUuid = Id.foldedUuidForSystemRule(id);
        Rule rule = this.UUID_TO_RULE.remove(foldedUuid);
        // A UUID never parsed or injected gives null here and nothing else changes; because
        // pathByUuid keeps the file, a later getRuleByUuid parses it again, so a removed
        // file-backed rule comes back.
        String parentFolderUuid = rule == null ? null : rule.getParentUuid();
        if (parentFolderUuid == null) {
            return;
        }
        String foldedParentUuid = parentFolderUuid.toLowerCase();
        this.parentToUuids.get(foldedParentUuid).remove(foldedUuid);
    }

    @Override
    public void setFolder(String folderUuid, String parentUuid) {
        if (TestLocation.isInTestCode()) {
            this.addFolder(folderUuid, parentUuid);
        }
    }

    @Override
    public Set<Rule> getBundledAppsFolderContents(String uuid) {
        ensurePathsCached();
        return retrieveChildrenRulesInto(uuid.toLowerCase(), ConcurrentHashMap.newKeySet());
    }

    /**
     * A UUID that has a child set is treated as a folder and is not added itself; only leaves are
     * resolved. For example, folder F holding rule R1 and subfolder G, with G holding R2, yields
     * {R1, R2}.
     */
    private Set<Rule> retrieveChildrenRulesInto(String uuid, Set<Rule> childrenRules) {
        Set<String> childrenUuids = this.parentToUuids.get(uuid.toLowerCase());
        if (childrenUuids != null) {
            for (String childUuid : childrenUuids) {
                retrieveChildrenRulesInto(childUuid, childrenRules);
            }
            return childrenRules;
        }
        Rule rule = getRuleByUuid(uuid);
        if (rule != null) {
            childrenRules.add(rule);
        }
        return childrenRules;
    }

    @Override
    public Rule getRuleById(Id id) {
        if (id == null || id.getKey() == null) {
            return null;
        }

        // System-only ids skip the name index and are looked up by their folded UUID.
        EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());
        if (evaluableProvenance.equals(EvaluableProvenance.SYSTEM_ONLY)) {
            String uuid = Id.foldedUuidForSystemRule(id);
            return this.getRuleByUuid(uuid);
        }

        // not a system rule
        ensurePathsCached();
        // The name index holds lowercased names, so the key is used as given and must already be
        // folded; an unknown name gives a null UUID and therefore a null rule.
        return getRuleByUuid(designerUuidByFoldedName.get(id.getKey()));
    }

    @Override
    public Rule getRuleByContentId(Long id) {
        return null;
    }

    @Override
    public Rule getRuleByUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        ensurePathsCached();
        String foldedUuid = uuid.toLowerCase();
        // containsKey is checked rather than testing get for null, because null results are stored
        // deliberately.
        if (UUID_TO_RULE.containsKey(foldedUuid)) {
            return UUID_TO_RULE.get(foldedUuid);
        }
        Path path = this.pathByUuid.get(foldedUuid);
        if (path == null) {
            return null;
        }
        // A failed parse returns null, and that null is cached below.
        Rule rule = parse(path);
        this.UUID_TO_RULE.put(foldedUuid, rule);
        return rule;
    }

    @Override
    public Id getRuleId(String uuid) {
        Rule rule = getRuleByUuid(uuid);
        return rule == null ? null : rule.getId();
    }

    @Override
    public void printPerformance() {
    }

    /**
     * Cache the list of files so that subsequent queries don't need to load the files from disk every time.
     *
     * We cache the file location for individual rules as well as the parent folder relationships so we can traverse
     * through the folders/rules later on.
     *
     */
    private void ensurePathsCached() {
        if (pathCachesInitialized) {
            return;
        }

        long start = System.currentTimeMillis();
        // Roots are walked in list order, so a later file with the same base name replaces an
        // earlier one in pathByUuid.
        ruleOrRuleFolderPaths.stream().map(Path::toFile).forEach(this::cacheFiles);
        long end = System.currentTimeMillis();

        LOG.info("caching rule file locations completed in {} ms. found {} rules", (end - start),
            this.pathByUuid.size());
        pathCachesInitialized = true;
    }

    /**
     * Caches the location of every rule file under the given root that matches the path filter,
     * indexed by folded file base name, recursing into directories.
     *
     * @param root the file or directory to cache
     */
    private void cacheFiles(File root) {
        if (root.isFile()) {
            Path absoluteFilePath = root.toPath();
            String absoluteFileName = absoluteFilePath.toString();

            if (!pathFilter.matches(absoluteFilePath)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Skipping path '{}' because it does not match {} pattern", absoluteFilePath, pathFilterDebugDescription);
                }
                return;
            }

            // For example, "/r/AbC.rule.xml" becomes "abc.rule"; a file name with no dot makes
            // substring(0, -1) throw and ends the walk.
            String uuid = getFoldedBaseName(absoluteFileName);
            pathByUuid.put(uuid, absoluteFilePath);
            // Each matched file is read by SAX up to twice here and once more when fully parsed.
            this.parseRuleForParentUuid(uuid, absoluteFilePath);
            // System rules are not indexed by name
            if (!isSystemRuleUuid(uuid)) {
                this.parseRuleForName(uuid, absoluteFilePath);
            }
        } else if (root.isDirectory()) {
            File[] files = root.listFiles();
            // listFiles returns null for an unreadable directory or on an I/O error.
            if (files == null) {
                return;
            }
            Arrays.stream(files).forEach(this::cacheFiles);
        } else {
            LOG.debug("Skipping path '{}' because it is neither a file nor a directory", root);
        }
    }

    private static boolean isSystemRuleUuid(String uuid) {
        return uuid.startsWith(Id.LOWERCASE_UUID_PREFIX_SYSTEM_RULE);
    }

    private void parseRuleForParentUuid(String foldedUuid, Path absoluteFilePath) {
        String parentUuid = parseParentUuid(absoluteFilePath);
        if (parentUuid != null) {
            String foldedParentUuid = parentUuid.toLowerCase();
            this.parentToUuids.putIfAbsent(foldedParentUuid, ConcurrentHashMap.newKeySet());
            this.parentToUuids.get(foldedParentUuid).add(foldedUuid);

            // The file's own UUID becomes a folder node under its parent, so even leaf rules get a
            // node in the tree.
            this.addFolder(foldedUuid, foldedParentUuid);
        }
    }

    private void addFolder(String folderUuid, String parentFolderUuid) {
        if (folderUuid == null) {
            return;
        }
        String foldedFolderUuid = folderUuid.toLowerCase();
        this.FOLDER_UUID_TO_FOLDER.putIfAbsent(foldedFolderUuid, new RuleFolder(foldedFolderUuid));
        if (parentFolderUuid == null) {
            return;
        }
        String foldedParentUuid = parentFolderUuid.toLowerCase();
        this.FOLDER_UUID_TO_FOLDER.putIfAbsent(foldedParentUuid, new RuleFolder(foldedParentUuid));
        // Because putIfAbsent keeps the first nodes, repeated calls keep linking the same two node
        // objects.
        this.FOLDER_UUID_TO_FOLDER.get(foldedParentUuid).addSubfolder(this.FOLDER_UUID_TO_FOLDER.get(foldedFolderUuid));
        this.FOLDER_UUID_TO_FOLDER.get(foldedFolderUuid).setParentFolder(this.FOLDER_UUID_TO_FOLDER.get(foldedParentUuid));
    }

    private void parseRuleForName(String foldedUuid, Path absoluteFilePath) {
        String name = parseName(absoluteFilePath);
        if (name != null) {
            String foldedName = name.toLowerCase();
            designerUuidByFoldedName.put(foldedName, foldedUuid);
        }

    }

    private static String getFoldedBaseName(String absoluteFilename) {
        int indexOfLastSeparator = absoluteFilename.lastIndexOf(File.separatorChar);
        String filename = absoluteFilename.substring(indexOfLastSeparator + 1);
        int extensionPos = filename.lastIndexOf('.');
        return filename.substring(0, extensionPos).toLowerCase();
    }

    private String parseParentUuid(Path path) {
        try {
            File file = path.toFile();
            QuickRuleFolderParentIdSAXHandler saxHandler = parseWith(file, new QuickRuleFolderParentIdSAXHandler());
            // A file that is not a rule stays in pathByUuid but has no parent link.
            return saxHandler.getParentUuid();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.debug("Error parsing rule file for name and uuid (may not be a valid rule file)", e);
            return null;
        }
    }

    private String parseName(Path path) {
        try {
            File file = path.toFile();
            QuickRuleNameSAXHandler saxHandler = parseWith(file, new QuickRuleNameSAXHandler());
            // If the name cannot be read, the file is left out of the name index, so it can only
            // be reached by UUID.
            return saxHandler.getName();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            LOG.debug("Error parsing rule file for name (may not be a valid rule file)", e);
            return null;
        }
    }

    private Rule parse(Path path) {
        long start = System.currentTimeMillis();
        try {
            File file = path.toFile();
            // the file name without extension is passed to the handler as the rule uuid
            String uuid = file.getName().split("\\.")[0];
            // The handler gets the name up to the first dot in its original case, unlike the
            // lowercased key used for indexing; the system flag is a case-sensitive prefix test.
            RuleSAXHandler saxHandler = parseWith(file, new RuleSAXHandler(uuid, uuid.startsWith("SYSTEM_SYSRULES_")));
            long parseEnd = System.currentTimeMillis();
            Rule result = saxHandler.getResult();
            LOG.debug("parsed rule {} in {} ms", result.getUuid(), (parseEnd - start));
            result.setLoadedFrom(RuleLoadedFrom.FILE_SYSTEM);
            // setLoadedFrom runs before the null-UUID check, and a rule without a UUID is reported
            // as null.
            return result.getUuid() != null ? result : null;
        } catch (ParserConfigurationException | SAXException | IOException | IllegalStateException e) {
            LOG.error("Error parsing rule file {}", path, e);
            return null;
        }
    }

    @SuppressFBWarnings("XXE_SAXPARSER")
    private <T extends DefaultHandler> T parseWith(File file, T saxHandler) throws ParserConfigurationException,
            SAXException, IOException {
        // The factory is shared, but a new parser is made for each call, because SAXParser
        // instances are not meant to be shared between threads.
        SAXParserFactory saxParserFactory = SAXParserFactoryHolder.saxParserFactory;
        SAXParser saxParser = saxParserFactory.newSAXParser();
        saxParser.parse(file, saxHandler);
        return saxHandler;
    }

    private static final class SAXParserFactoryHolder {
        // Shared factory, created lazily on first use
        private static final SAXParserFactory saxParserFactory = newSaxParserFactory();

        // Disables external entities and external DTD loading
        private static SAXParserFactory newSaxParserFactory() {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (ParserConfigurationException | SAXException e) {
                // The first setFeature that fails skips the ones after it, and the factory is
                // still returned.
                LOG.warn("Could not disable external entities on SAX parser factory", e);
            }
            return factory;
        }
    }

    @Override
    public boolean isSystemRuleNotStoredInContent(String uuid) {
        // True for any UUID this provider can load, whether or not it is a system rule.
        return getRuleByUuid(uuid) != null;
    }

    @Override
    public File getRuleSourceByUuid(String uuid) {
        if (uuid == null) {
            return null;
        }
        ensurePathsCached();
        String foldedUuid = uuid.toLowerCase();
        // Returns the indexed file without parsing it, so a file that fails to parse still
        // resolves here.
        Path path = this.pathByUuid.get(foldedUuid);
        if (path == null) {
            return null;
        }
        return path.toFile();
    }

    @Override
    public boolean supportsRule(Rule rule) {
        // Rules outside SYS, or any rule outside test code, are reported as unsupported.
        return TestLocation.isInTestCode() && Domain.SYS.isDomain(rule.getDomain());
    }

    @Override
    public List<String> getParentFoldersUuidForRule(Rule rule) {
        if (rule == null || rule.getParentUuid() == null) {
            return Collections.emptyList();
        }

        // The lookup starts at the parent's node, so the rule's own node is not part of the
        // result.
        RuleFolder ruleFolder = FOLDER_UUID_TO_FOLDER.get(rule.getParentUuid().toLowerCase());

        if (ruleFolder == null) {
            return Collections.emptyList();
        }

        return ruleFolder.getParentFoldersUuid();
    }

}
