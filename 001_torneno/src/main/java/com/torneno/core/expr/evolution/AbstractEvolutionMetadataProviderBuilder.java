/*
 * Builds lookup tables for versioned items from version chains, with the uuid representation left
 * to a subclass. build clears every table, optionally maps the unresolvable uuid to the name
 * "invalidFunction", then walks each chain's specs: the current spec gets the bare base name,
 * older ones get the base name plus "_" plus version. Each spec is checked for a unique uuid, a
 * unique display name and no embedded domain before it fills the uuid and display-name maps.
 * processValidations is a separate pass that resolves every spec through getByUuid and rejects
 * display names owned by something outside the chain.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class AbstractEvolutionMetadataProviderBuilder<UuidType> {
  protected List<VersionChain> versionChains;

  /**
   * Keyed by domain plus display name, pointing to the uuid that name resolves to.
   */
  private final Map<Id, UuidType> uuidByFoldedDisplayNameBuilder = new HashMap<>();
  private final Map<UuidType, DisplayName> displayNameByUuidBuilder = new HashMap<>();
  private final Map<String, DisplayName> displayNameByFoldedNameBuilder = new HashMap<>();
  /**
   * Shared across all chains, so a uuid may appear only once in the whole build.
   */
  private final Set<UuidType> uniqueUuidVerifier = new HashSet<>();
  /**
   * Shared across all chains to detect two specs producing the same display name.
   */
  private final Map<DisplayName, VersionSpec> versionSpecByDisplayName = new HashMap<>();

  /**
   * Names of non-current versions, in FN form or in the spec domain's Id name form.
   */
  private final Set<String> oldDisplayNamesBuilder = new HashSet<>();
  /**
   * The original uuid of each chain.
   */
  private final Set<UuidType> initialVersionsBuilder = new HashSet<>();

  public AbstractEvolutionMetadataProviderBuilder(List<VersionChain> versionChains) {
    this.versionChains = versionChains;
  }

  interface EvolvableWrapper<UuidType> {
    UuidType getUuid();

    String getName();
  }

  protected final static class UnresolvableUuidException extends Exception {
    UnresolvableUuidException() {
    }
  }

  public void build() {
    // Clearing first makes repeated build calls start from empty tables instead of merging with
    // earlier results.
    resetCollections();
    UuidType unresolvableUuid = unresolvableUuid();
    if (unresolvableUuid != null) {
      // Skipped when the subclass returns null from unresolvableUuid.
      displayNameByUuidBuilder.put(unresolvableUuid, new DisplayName("invalidFunction"));
    }
    for (VersionChain versionChain : versionChains) {
      processVersionChain(versionChain);
    }
  }

  private void resetCollections() {
    uuidByFoldedDisplayNameBuilder.clear();
    displayNameByUuidBuilder.clear();
    displayNameByFoldedNameBuilder.clear();
    uniqueUuidVerifier.clear();
    versionSpecByDisplayName.clear();
    oldDisplayNamesBuilder.clear();
    initialVersionsBuilder.clear();
  }

  Map<Id, UuidType> getUuidByFoldedDisplayNameMap() {
    return uuidByFoldedDisplayNameBuilder;
  }

  Map<UuidType, DisplayName> getDisplayNameByUuidBuilder() {
    return displayNameByUuidBuilder;
  }

  Map<String, DisplayName> getDisplayNameByFoldedNameBuilder() {
    return displayNameByFoldedNameBuilder;
  }

  Set<String> getOldDisplayNamesBuilder() {
    return oldDisplayNamesBuilder;
  }

  Set<UuidType> getInitialVersionsBuilder() {
    return initialVersionsBuilder;
  }

  private void processVersionChain(VersionChain versionChain) {
    String baseName = versionChain.getBaseName();
    Domain originalDomain = versionChain.getOriginalDomain();
    UuidType originalUuid = toUuid(versionChain.getOriginalUuid());

    initialVersionsBuilder.add(originalUuid);

    for (VersionSpec versionSpec : versionChain.getVersionSpecs()) {
      UuidType uuid = toUuid(versionSpec.getUuid());
      DisplayName displayName;
      if (!versionSpec.isCurrentVersionSpec()) {
        // For example, base name "total" with version "2" gives the display name "total_2".
        displayName = new DisplayName(baseName, versionSpec.getVersion());
        // FN-domain names are stored as the bare display name; other domains use the Id's name
        // form for that domain.
        oldDisplayNamesBuilder.add(Domain.FN.equals(versionSpec.getDomain()) ? displayName.toString()
            : new Id(versionSpec.getDomain(), displayName.toString()).getName());
      } else {
        displayName = new DisplayName(baseName);
        // When the current version lives in a different domain than the original, the original
        // domain plus base name is pointed at the unresolvable uuid, if the subclass supplies one.
        if (!originalDomain.equals(versionSpec.getDomain())) {
          UuidType unresolvableUuid = unresolvableUuid();
          if (unresolvableUuid != null) {
            uuidByFoldedDisplayNameBuilder.put(new Id(originalDomain, displayName.toString()), unresolvableUuid);
          }
        }
      }
      // Throws on a duplicate uuid, colliding display name or embedded domain, leaving the tables
      // partly filled.
      processVersionSpec(displayName, versionSpec, uuid);
      String name = versionSpec.getName();
      // Keyed by the spec's own name lower-cased with the default locale; a later spec with the
      // same folded name overwrites the earlier entry.
      String foldedName = name.toLowerCase();
      displayNameByFoldedNameBuilder.put(foldedName, displayName);
    }
  }

  private void processVersionSpec(DisplayName displayName,
      VersionSpec versionSpec,
      UuidType uuid
  ) {
    // add returns false when the uuid was already seen in any chain, which aborts the build.
    if (!uniqueUuidVerifier.add(uuid)) {
      throw new IllegalArgumentException("UUIDs must be unique: \"" + versionSpec.getUuid() + "\"");
    }

    // put returns the earlier spec if another spec already used this display name.
    VersionSpec previousVersionSpec =
        versionSpecByDisplayName.put(displayName, versionSpec);
    if (previousVersionSpec != null) {
      throw new IllegalArgumentException("Display name for " + previousVersionSpec +
          " collides with the display name for " + versionSpec +
          ". Both use display name \"" + displayName + "\"");
    }

    // Parsing the display name as an Id must yield the default domain; a name carrying a domain of
    // its own is rejected.
    Id asId = new Id(displayName.toString());
    if (!asId.isDefaultDomain()) {
      throw new IllegalArgumentException("Domain should be configured explicitly, " +
          "not embedded in the display name: " + displayName.toString() +
          "(domain: " + versionSpec.getDomain() + ")");
    }

    displayNameByUuidBuilder.put(uuid, displayName);
    // Registered under the spec's configured domain, which can differ from the chain's original
    // domain.
    uuidByFoldedDisplayNameBuilder.put(new Id(versionSpec.getDomain(),
        displayName.toString()), uuid);
  }

  private IllegalArgumentException runtimeExceptionForUnresolvableUuid(VersionSpec versionSpec) {
    return new IllegalArgumentException(
        "Cannot resolve uuid for " + versionSpec.toString());
  }

  protected void processValidations() {
    // Not called by build, so the caller decides when this validation runs.
    for (VersionChain versionChain : versionChains) {
      String baseName = versionChain.getBaseName();

      List<DisplayName> displayNamesForCurrentChain = new ArrayList<>(versionChain.getVersionSpecs().size());
      Set<UuidType> uuidsInCurrentChain = new HashSet<>();
      for (VersionSpec versionSpec : versionChain.getVersionSpecs()) {
        DisplayName displayName = !versionSpec.isCurrentVersionSpec() ?
            new DisplayName(baseName, versionSpec.getVersion()) :
            new DisplayName(baseName);
        // Throws IllegalArgumentException if the subclass cannot resolve the spec's uuid.
        assertUuidExists(versionSpec);
        UuidType uuid = toUuid(versionSpec.getUuid());
        displayNamesForCurrentChain.add(displayName);
        uuidsInCurrentChain.add(uuid);
      }

      checkForDisplayNameCollidesWithName(versionChain, displayNamesForCurrentChain, uuidsInCurrentChain);
    }
  }

  /**
   * Converts the checked UnresolvableUuidException into an IllegalArgumentException naming the
   * spec.
   */
  private EvolvableWrapper<UuidType> assertUuidExists(VersionSpec versionSpec) {
    try {
      return getByUuid(versionSpec.getUuid());
    } catch (UnresolvableUuidException e) {
      throw runtimeExceptionForUnresolvableUuid(versionSpec);
    }
  }

  private void checkForDisplayNameCollidesWithName(VersionChain versionChain,
      List<DisplayName> displayNamesForCurrentChain,
      Set<UuidType> uuidsInCurrentChain) {
    List<VersionSpec> versionSpecs = versionChain.getVersionSpecs();
    for (int i = 0; i < displayNamesForCurrentChain.size(); i++) {
      DisplayName displayName = displayNamesForCurrentChain.get(i);
      EvolvableWrapper<UuidType> matching = getByName(displayName.toString());
      // A display name that resolves to nothing is allowed; one that resolves to an item whose
      // uuid is not in this chain is a collision.
      if (matching != null && !uuidsInCurrentChain.contains(matching.getUuid())) {
        throw new IllegalArgumentException(
            "Display name for " + versionSpecs.get(i) +
                " collides with display name for " + matching.getUuid() +
                ". Both use display name \"" + displayName + "\"");
      }
    }
  }

  protected abstract UuidType toUuid(String uuid);

  /**
   * Returning null disables the unresolvable-uuid entries made in build and processVersionChain.
   */
  protected UuidType unresolvableUuid() {
    return null;
  }

  protected abstract EvolvableWrapper<UuidType> getByName(String name);

  protected abstract EvolvableWrapper<UuidType> getByUuid(String uuid) throws UnresolvableUuidException;
}
