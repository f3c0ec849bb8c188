/*
 * Caches name-evolution lookups produced by a builder. refresh asks the builder to build, then
 * copies its maps and sets into this object's own collections, and every getter reads only those
 * copies. The lookups go from an Id to a storage id, from a storage id to a DisplayName, and from
 * a lower-cased name to a DisplayName, plus sets of old display names and initial-version ids.
 * Subclasses fix the storage id type and may override lookups to qualify names or to delegate
 * elsewhere. The no-argument constructor leaves the builder null, so a builder must be set before
 * refresh or processValidations is called.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Id;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

abstract class EvolutionMetadataProvider<StorageIdType> {
    /**
     * Keyed by Id; getUuid(String) wraps the plain name in an Id before looking it up here.
     */
    private final Map<Id, StorageIdType> uuidByFoldedDisplayName = new HashMap<Id, StorageIdType>();
    private final Map<StorageIdType, DisplayName> displayNameByUuid = new HashMap<StorageIdType, DisplayName>();
    private final Map<String, DisplayName> displayNameByFoldedName = new HashMap<String, DisplayName>();
    private final Set<String> oldDisplayNames = new HashSet<String>();
    private final Set<StorageIdType> initialVersions = new HashSet<StorageIdType>();

    /**
     * Shared with subclasses; ExtensionEvolutionMetadataProvider casts it back to its own builder
     * type.
     */
    AbstractEvolutionMetadataProviderBuilder<StorageIdType> builder;

    public EvolutionMetadataProvider(AbstractEvolutionMetadataProviderBuilder<StorageIdType> builder) {
        this.builder = builder;
        // Filling the lookups here means the getters work as soon as construction ends.
        refresh();
    }

    public EvolutionMetadataProvider() {
    }

    public void setEvolutionMetadataProviderBuilder(AbstractEvolutionMetadataProviderBuilder<StorageIdType> builder) {
        this.builder = builder;
    }

    public void refresh() {
        // rebuild and replace all cached lookups with the builder's current state
        builder.build();
        // Clearing before putAll drops entries the builder no longer has; because the entries are
        // copied, later changes in the builder are seen only after the next refresh.
        uuidByFoldedDisplayName.clear();
        displayNameByUuid.clear();
        displayNameByFoldedName.clear();
        uuidByFoldedDisplayName.putAll(builder.getUuidByFoldedDisplayNameMap());
        displayNameByUuid.putAll(builder.getDisplayNameByUuidBuilder());
        displayNameByFoldedName.putAll(builder.getDisplayNameByFoldedNameBuilder());
        oldDisplayNames.clear();
        oldDisplayNames.addAll(builder.getOldDisplayNamesBuilder());
        initialVersions.clear();
        initialVersions.addAll(builder.getInitialVersionsBuilder());
    }

    /**
     * Falls back to canonicalName when no evolved name is recorded for this uuid.
     */
    public String getDisplayName(StorageIdType uuid, String canonicalName) {
        DisplayName evolvedDisplayName = displayNameByUuid.get(uuid);
        return (evolvedDisplayName != null) ? evolvedDisplayName.toString() : canonicalName;
    }

    public String getDisplayName(StorageIdType uuid) {
        DisplayName displayName = displayNameByUuid.get(uuid);
        return displayName == null ? null : displayName.toString();
    }

    public DisplayName getFullDisplayName(StorageIdType uuid) {
        return displayNameByUuid.get(uuid);
    }

    public StorageIdType getUuid(Id id) {
        return uuidByFoldedDisplayName.get(id);
    }

    public StorageIdType getUuid(String displayName) {
        return getUuid(new Id(displayName));
    }

    public String getDisplayNameByFoldedName(String foldedName) {
        // The key is lower-cased first, so "FooBar" and "foobar" find the same entry; a null
        // foldedName throws NullPointerException.
        DisplayName displayName = displayNameByFoldedName.get(foldedName.toLowerCase());
        return displayName == null ? null : displayName.toString();
    }

    protected void processValidations() {
        builder.processValidations();
    }

    public boolean isPreviouslyEvolvedFunction(String displayName) {
        // Exact match with no case folding, unlike getDisplayNameByFoldedName.
        return oldDisplayNames.contains(displayName);
    }

    public boolean isInitialVersion(StorageIdType uuid) {
        return initialVersions.contains(uuid);
    }
}
