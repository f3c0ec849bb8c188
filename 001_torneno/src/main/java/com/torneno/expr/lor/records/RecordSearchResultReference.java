/*
 * Parses and rebuilds slash-separated references to record search results, each holding a record
 * type, a relationship path, a field UUID and a search result option. The string constructor
 * splits and decodes a query info, drops the searchResults key, and reads an option off the last
 * segment when RecordSearchResultOption recognizes it. toString puts the key back after the
 * relationship path. The other constructors and factories build instances from parts and default
 * the option to ALL.
 */
package com.torneno.expr.lor.records;

import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This is the object representation of a reference to a relationship search result.
 * These objects can be constructed by passing a "queryInfo" string, which contains the literal key "searchResults":
 * <table>
 *     <tr>
 *         <th>Description</th>
 *         <th>Format</th>
 *     </tr>
 *     <tr>
 *         <td>No relationship path, no search result option</td>
 *         <td><code>recordTypeUuid/searchResults/fieldUuid</code></td>
 *     </tr>
 *     <tr>
 *         <td>Relationship path, but no search result option</td>
 *         <td><code>recordTypeUuid/relationshipUuid/searchResults/fieldUuid</code></td>
 *     </tr>
 *     <tr>
 *         <td>No relationship path, with search result option</td>
 *         <td><code>recordTypeUuid/searchResults/fieldUuid/searchResultOption</code></td>
 *     </tr>
 *     <tr>
 *         <td>Relationship path, with search result option</td>
 *         <td><code>recordTypeUuid/relationshipUuid/searchResults/fieldUuid/searchResultOption</code></td>
 *     </tr>
 * </table>
 *
 * Some quick notes about this format:
 * <ul>
 *     <li>Each part is decoded before the <code>searchResults</code> key is filtered out in the constructor for
 *              <code>String queryInfo</code></li>
 *     <li>A reference to all search fields has no <code>fieldUuid</code>, so a literal
 *              <code>allSearchFields</code> is used as a placeholder</li>
 * </ul>
 *
 */
public final class RecordSearchResultReference {
  /**
   * Removed from decoded segments when parsing and re-inserted by toString; removeSearchResultsKey
   * and getStoredFormFromQueryInfo strip it again.
   */
  private static final String RECORD_SEARCH_RESULTS_KEY = "searchResults";
  private static final String ALL_SEARCH_FIELDS_PLACEHOLDER = "allSearchFields";

  private final String recordTypeUuid;
  private final List<String> relationshipPath;
  private final String fieldUuid;
  private final RecordSearchResultOption searchResultOption;

  /**
   * Delegates with the option's name, which the other constructor resolves back to an option; a
   * null option throws NullPointerException here instead of defaulting to ALL.
   */
  public RecordSearchResultReference(
      String recordTypeUuid,
      List<String> relationshipPath,
      String fieldUuid,
      RecordSearchResultOption recordSearchResultOption) {
    this(
        recordTypeUuid,
        relationshipPath,
        fieldUuid,
        recordSearchResultOption.getName());
  }

  public RecordSearchResultReference(
      String recordTypeUuid,
      List<String> relationshipPath,
      String fieldUuid,
      String searchResultOption) {
    this.recordTypeUuid = recordTypeUuid;
    this.relationshipPath = relationshipPath;
    this.fieldUuid = fieldUuid;
    // A null or empty name falls back to ALL, so searchResultOption is never null; if getEnum
    // returns an empty Optional for a non-empty name, get() throws NoSuchElementException.
    if (searchResultOption != null && !searchResultOption.isEmpty()) {
      this.searchResultOption = RecordSearchResultOption.getEnum(searchResultOption).get();
    } else {
      this.searchResultOption = RecordSearchResultOption.ALL;
    }
  }

  public RecordSearchResultReference(String queryInfo) {
    final List<String> decodedUuids = Arrays.stream(queryInfo.split("/"))
        .map(LiteralObjectReferencePropertyEncoder::decodeString)
        .filter(s -> !RECORD_SEARCH_RESULTS_KEY.equals(s))
        .collect(Collectors.toList());
    this.recordTypeUuid = decodedUuids.get(0);
    // Only the last segment is tested as an option, and the field is the segment before it:
    // "rt/rel/searchResults/f1/opt" with opt recognized decodes to [rt, rel, f1, opt], giving path
    // [rel] and field f1.
    Optional<RecordSearchResultOption> recordSearchResultOptionMaybe =
        RecordSearchResultOption.getEnum(decodedUuids.get(decodedUuids.size() -
            1));
    if (recordSearchResultOptionMaybe.isPresent()) {
      this.relationshipPath = decodedUuids.subList(1, decodedUuids.size() - 2);
      this.fieldUuid = decodedUuids.get(decodedUuids.size() - 2);
      this.searchResultOption = RecordSearchResultOption.getEnum(decodedUuids.get(decodedUuids.size() -
          1)).get();
    } else {
      // Without an option, "rt/searchResults/f1" yields [rt, f1], so the path is subList(1, 1), an
      // empty list, and the field is f1.
      this.relationshipPath = decodedUuids.subList(1, decodedUuids.size() - 1);
      this.fieldUuid = decodedUuids.get(decodedUuids.size() - 1);
      this.searchResultOption = RecordSearchResultOption.ALL;
    }
  }

  /**
   * The new instance shares this instance's relationshipPath list.
   */
  public RecordSearchResultReference copyFromExistingWithNewOption(RecordSearchResultOption newOption) {
    return new RecordSearchResultReference(
        this.recordTypeUuid,
        this.relationshipPath,
        this.fieldUuid,
        newOption
    );
  }

  public String getRecordTypeUuid() {
    return this.recordTypeUuid;
  }

  public List<String> getRelationshipPath() {
    return this.relationshipPath;
  }

  public String getFieldUuid() {
    return this.fieldUuid;
  }

  public RecordSearchResultOption getSearchResultOption() {
    return this.searchResultOption;
  }

  @Override
  public String toString() {
    // Segments are joined without re-encoding; every constructor sets an option, so its name is
    // always appended, even for ALL.
    List<String> path = new ArrayList<>();
    path.add(this.recordTypeUuid);
    if (this.relationshipPath != null) {
      path.addAll(this.relationshipPath);
    }
    path.add(RECORD_SEARCH_RESULTS_KEY);
    path.add(this.fieldUuid);
    if (this.searchResultOption != null) {
      path.add(this.searchResultOption.getName());
    }
    return String.join("/", path);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    RecordSearchResultReference other = (RecordSearchResultReference) obj;
    // relationshipPath is compared with List.equals, so any two lists with the same elements in
    // the same order match, consistent with hashCode.
    return recordTypeUuid.equals(other.recordTypeUuid)
        && relationshipPath.equals(other.relationshipPath)
        && fieldUuid.equals(other.fieldUuid)
        && searchResultOption.equals(other.searchResultOption);
  }

  @Override
  public int hashCode() {
    return Objects.hash(recordTypeUuid, relationshipPath, fieldUuid, searchResultOption);
  }

  /**
   * Plain substring test: a string with searchResults anywhere, not only as a whole segment,
   * counts.
   */
  public static boolean isSearchResult(String s) {
    return s.contains(RECORD_SEARCH_RESULTS_KEY);
  }

  public static RecordSearchResultReference createAllSearchFieldsReference(String recordTypeUuid, List<String> relationshipPath) {
    return new RecordSearchResultReference(recordTypeUuid, relationshipPath, ALL_SEARCH_FIELDS_PLACEHOLDER,
        RecordSearchResultOption.ALL);
  }

  /**
   * For record type rt, path [rel] and field f1 the searched text is rt/rel/f1/ plus the option
   * name, so rt/rel/f1 matches, and so does any other substring such as rt/re.
   */
  public boolean containsFieldReference(String fieldReference) {
    return removeSearchResultsKey(this.toString()).contains(fieldReference);
  }

  /**
   * Returns true at the first match and false for an empty set.
   */
  public boolean isContainedIn(Set<String> fieldReferences) {
    for (String fieldReference : fieldReferences) {
      if (this.containsFieldReference(fieldReference)) {
        return true;
      }
    }
    return false;
  }

  public boolean isAllSearchFieldsReference() {
    return ALL_SEARCH_FIELDS_PLACEHOLDER.equals(this.fieldUuid);
  }

  /**
   * For path [r1, r2] and field f1 this gives r1/r2/f1; a null or empty path gives just the field
   * UUID.
   */
  public String getFieldPath() {
    if (this.relationshipPath != null && !this.relationshipPath.isEmpty()) {
      return String.join("/", this.relationshipPath) + "/" + this.fieldUuid;
    } else {
      return this.fieldUuid;
    }
  }

  /**
   * Every searchResults/ occurrence is removed with its trailing slash; a key with no following
   * slash stays in place.
   */
  public static String getStoredFormFromQueryInfo(String queryInfo) {
    return "#\"" + LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX
        + queryInfo.replace(RECORD_SEARCH_RESULTS_KEY + "/", "") + "\"";
  }

  /**
   * The leading slash always matches, because toString places the key after at least the record
   * type UUID.
   */
  private String removeSearchResultsKey(String reference) {
    return reference.replace("/" + RECORD_SEARCH_RESULTS_KEY, "");
  }
}
