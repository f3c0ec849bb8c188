/*
 * Converts a record type UUID, an optional relationship path and a record property UUID to and
 * from one slash-joined string. The encode methods URL-encode each part in UTF-8 before joining
 * them with "/". Because the encoder turns a literal "/" inside a part into %2F, decodeUuid can
 * split on "/" and then decode each piece. decodeUuidList starts from an already split list and
 * can fold nested field UUIDs into one "@"-joined property UUID. Both decode paths end in
 * getDecodedRecordProperty, which assigns list positions to the three roles.
 */
package com.torneno.core.data;

import com.torneno.core.expr.portable.storage.StorageConversionException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class RecordPropertyEncoder {
  private RecordPropertyEncoder() {
  }

  public static String encodeUuid(String recordTypeUuid, String recordPropertyUuid) {
    return getEncodedUrl(recordTypeUuid, recordPropertyUuid);
  }

  /**
   * Parts are ordered type, then relationships, then property; a null path is skipped, so
   * encodeUuid("t", "p", null) gives "t/p".
   */
  public static String encodeUuid(String recordTypeUuid, String recordPropertyUuid, List<String> relationshipPath) {
    List<String> uuids = new ArrayList<>();
    uuids.add(recordTypeUuid);
    if (relationshipPath != null) {
      uuids.addAll(relationshipPath);
    }
    uuids.add(recordPropertyUuid);

    return getEncodedUrl(uuids.toArray(new String[uuids.size()]));
  }

  /**
   * For example, "t/r1/p" decodes to type t, path [r1] and property p.
   */
  public static DecodedRecordProperty decodeUuid(String encodedUrl) {
    List<String> decodedUuids = Arrays.stream(encodedUrl.split("/"))
      .map(RecordPropertyEncoder::decodeString)
      .collect(Collectors.toList());
    return getDecodedRecordProperty(decodedUuids);
  }

  private static int RECORD_TYPE_UUID_INDEX = 0;
  private static int RECORD_PROPERTY_UUID_INDEX = 1;
  private static int FIRST_NESTED_PROPERTY_UUID_INDEX = 2;

  /**
   * Nested mode needs at least two elements and drops the relationship path: [t, f, n1, n2]
   * becomes [t, "f@n1@n2"], so the type is t, the property is f@n1@n2 and the path is null.
   */
  public static DecodedRecordProperty decodeUuidList(List<String> uuids, boolean isNestedFieldReference) {
    List<String> finalUuidList;
    if (isNestedFieldReference) {
      // subList(0, 1) is copied into a new ArrayList, so the add below does not change the
      // caller's list.
      finalUuidList = new ArrayList<>(uuids.subList(RECORD_TYPE_UUID_INDEX, RECORD_PROPERTY_UUID_INDEX));
      StringBuilder combinedUuid = new StringBuilder(uuids.get(RECORD_PROPERTY_UUID_INDEX));
      for (String currUuid : uuids.subList(FIRST_NESTED_PROPERTY_UUID_INDEX, uuids.size())) {
        combinedUuid.append(STORED_FORM_NESTED_FIELD_DELIMITER).append(currUuid);
      }
      finalUuidList.add(combinedUuid.toString());
    } else {
      finalUuidList = uuids;
    }
    return getDecodedRecordProperty(finalUuidList);
  }

  private static DecodedRecordProperty getDecodedRecordProperty(List<String> decodedUuids) {
    // A single element yields only a type UUID with a null property. Otherwise the last element is
    // the property and any elements in between form the path.
    if (decodedUuids.size() == 1) {
      return new DecodedRecordProperty(decodedUuids.get(0), null, null);
    } else {
      return new DecodedRecordProperty(
          decodedUuids.get(0), decodedUuids.get(decodedUuids.size() - 1),
          decodedUuids.subList(1, decodedUuids.size() - 1)
      );
    }
  }

  private static String getEncodedUrl(String... uuids) {
    return Arrays.stream(uuids)
      .map(uuid -> encodeString(uuid))
      .collect(Collectors.joining(QUERY_INFO_RELATIONSHIP_DELIMITER));
  }

  private static String encodeString(String s) {
    try {
      return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new StorageConversionException("Failed to encode record property " + s + " in UTF-8");
    }
  }

  public static String decodeString(String s) {
    try {
      return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      throw new StorageConversionException("Failed to decode record property " + s + ". UUID was not in UTF-8 encoding.");
    }
  }

  public static final String STORED_FORM_NESTED_FIELD_DELIMITER = "@";
  public static final String QUERY_INFO_RELATIONSHIP_DELIMITER = "/";

  public static final class DecodedRecordProperty {
    private String recordPropertyUuid;
    private String recordTypeUuid;
    private List<String> relationshipPath;

    private DecodedRecordProperty(String recordTypeUuid, String recordPropertyUuid, List<String> relationshipPath) {
      this.recordTypeUuid = recordTypeUuid;
      this.recordPropertyUuid = recordPropertyUuid;
      // An empty path is stored as null, so callers only need to check for null.
      this.relationshipPath = relationshipPath == null || relationshipPath.isEmpty() ? null : relationshipPath;
    }

    public String getRecordTypeUuid() {
      return recordTypeUuid;
    }

    public String getRecordPropertyUuid() {
      return recordPropertyUuid;
    }

    public List<String> getRelationshipPath() {
      return relationshipPath;
    }
  }
}
