/*
 * Converts object reference properties to and from a slash-separated path of URL-encoded uuids.
 * The path holds the object uuid first, then any relationship uuids, then the property uuid, then
 * an optional field metadata uuid. Decoding splits on the slash and URL-decodes each segment. Both
 * decodeUuid and decodeUuidList hand the resulting list to getDecodedObjectProperty, which assigns
 * list positions to fields. Decoding must pass the metadata flag that matches how the path was
 * encoded, since the flag alone decides whether the last segment is read as metadata.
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

/**
 * URL encodes an object reference property as a uuid path ("objectUuid/relationshipUuid/propertyUuid"),
 * and decodes it back. Nested field references are stored with
 * {@link #STORED_FORM_NESTED_FIELD_DELIMITER} between the field uuids.
 */
public final class LiteralObjectReferencePropertyEncoder {
    /**
     * Positions within the uuid list that decodeUuidList uses when folding nested field uuids.
     */
    private static int OBJECT_UUID_INDEX = 0;
    private static int OBJECT_PROPERTY_UUID_INDEX = 1;
    private static int FIRST_NESTED_PROPERTY_UUID_INDEX = 2;
    public static final String STORED_FORM_NESTED_FIELD_DELIMITER = "@";
    public static final String QUERY_INFO_RELATIONSHIP_DELIMITER = "/";

    private LiteralObjectReferencePropertyEncoder() {
    }

    /**
     * Produces "objectUuid/objectPropertyUuid", with no relationship path or metadata segment.
     */
    public static String encodeUuid(String objectUuid, String objectPropertyUuid) {
        return getEncodedUrl(objectUuid, objectPropertyUuid);
    }

    public static String encodeUuid(String objectUuid, String objectPropertyUuid, List<String> relationshipPath) {
        return encodeUuid(objectUuid, objectPropertyUuid, relationshipPath, "");
    }

    public static String encodeUuid(
            String objectUuid,
            String objectPropertyUuid,
            List<String> relationshipPath,
            String fieldMetadataUuid) {
        List<String> uuids = new ArrayList<>();
        uuids.add(objectUuid);
        // If no relationshipPath passed, only encode objectUuid and objectPropertyUuid
        if (relationshipPath != null) {
            uuids.addAll(relationshipPath);
        }
        uuids.add(objectPropertyUuid);
        // A null or empty metadata uuid adds no segment, so the result has the same shape as the
        // shorter overloads produce.
        if (fieldMetadataUuid != null && !fieldMetadataUuid.isEmpty()) {
            uuids.add(fieldMetadataUuid);
        }
        return getEncodedUrl(uuids.toArray(new String[uuids.size()]));
    }

    public static DecodedObjectProperty decodeUuid(String encodedUrl) {
        return decodeUuid(encodedUrl, false);
    }

    public static DecodedObjectProperty decodeUuid(String encodedUrl, boolean isRecordFieldMetadataReference) {
        // URLEncoder turns any slash inside a uuid into %2F, so splitting on the literal slash
        // recovers exactly the encoded segments; for example "o/r1/p" decodes to object o, path
        // [r1] and property p.
        List<String> decodedUuids =
                Arrays.stream(encodedUrl.split("/"))
                        .map(LiteralObjectReferencePropertyEncoder::decodeString)
                        .collect(Collectors.toList());
        return getDecodedObjectProperty(decodedUuids, isRecordFieldMetadataReference);
    }

    public static DecodedObjectProperty decodeUuidList(
            List<String> uuids,
            boolean isNestedFieldReference) {
        return decodeUuidList(uuids, isNestedFieldReference, false);
    }

    /**
     * Build the final {@link DecodedObjectProperty} object from a list of uuids.
     *
     * @param uuids List of uuids, starting with the objectUuid.
     * @param isNestedFieldReference True if the uuids after the objectUuid are a field and its nested
     *                               fields; they are then joined with
     *                               {@link #STORED_FORM_NESTED_FIELD_DELIMITER} into the
     *                               objectPropertyUuid.
     * @param isRecordFieldMetadataReference True if the last uuid is a field metadata uuid.
     */
    public static DecodedObjectProperty decodeUuidList(
            List<String> uuids,
            boolean isNestedFieldReference,
            boolean isRecordFieldMetadataReference) {
        List<String> finalUuidList;
        // With nested fields, ["o","f1","f2","f3"] becomes ["o","f1@f2@f3"]; with the metadata
        // flag, ["o","f1","f2","m"] becomes ["o","f1@f2","m"]. At least two uuids are required,
        // since the property uuid is read at index 1.
        if (isNestedFieldReference) {
            finalUuidList = uuids.subList(OBJECT_UUID_INDEX, OBJECT_PROPERTY_UUID_INDEX);
            StringBuilder combinedUuid = new StringBuilder(uuids.get(OBJECT_PROPERTY_UUID_INDEX));
            // A trailing metadata uuid stays out of the combined property uuid.
            int nestedEnd = isRecordFieldMetadataReference ? uuids.size() - 1 : uuids.size();
            // Read before the list is rebuilt; it is appended only when the metadata flag is set.
            String metadataUuid = uuids.get(uuids.size() - 1);
            for (String currUuid : uuids.subList(FIRST_NESTED_PROPERTY_UUID_INDEX, nestedEnd)) {
                combinedUuid.append(STORED_FORM_NESTED_FIELD_DELIMITER).append(currUuid);
            }
            finalUuidList.add(combinedUuid.toString());
            if (isRecordFieldMetadataReference) {
                finalUuidList.add(metadataUuid);
            }
        } else {
            finalUuidList = uuids;
        }

        return getDecodedObjectProperty(finalUuidList, isRecordFieldMetadataReference);
    }

    private static DecodedObjectProperty getDecodedObjectProperty(
            List<String> decodedUuids,
            boolean isRecordFieldMetadataReference) {
        // A single uuid yields an object-only result with a null property and a null path.
        if (decodedUuids.size() == 1) {
            // Only the objectUuid is present
            return new DecodedObjectProperty(
                    decodedUuids.get(0),
                    null,
                    null);
        } else if (!isRecordFieldMetadataReference) {
            // Everything between the first and the last uuid becomes the relationship path; with
            // exactly two uuids the path is empty and is therefore stored as null.
            return new DecodedObjectProperty(
                    decodedUuids.get(0),
                    decodedUuids.get(decodedUuids.size() - 1), // Always the last uuid
                    decodedUuids.subList(1, decodedUuids.size() - 1));
        } else {
            // For example, ["o","r","p","m"] gives property p, path [r] and metadata m.
            return new DecodedObjectProperty(
                    decodedUuids.get(0),
                    decodedUuids.get(decodedUuids.size() - 2), // Second to last uuid
                    decodedUuids.subList(1, decodedUuids.size() - 2), // Skip first and last 2 uuids
                    decodedUuids.get(decodedUuids.size() - 1)); // Last uuid is the metadata uuid
        }
    }

    private static String getEncodedUrl(String ...uuids) {
        return Arrays.stream(uuids)
                .map(
                        uuid -> encodeString(uuid))
                .collect(Collectors.joining("/"));
    }

    private static String encodeString(String s) {
        try {
            // URLEncoder also maps spaces to '+', and URLDecoder maps '+' back to a space, so
            // values round-trip through decodeString.
            return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new StorageConversionException("Failed to encode object property " + s + " in UTF-8");
        }
    }

    public static String decodeString(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new StorageConversionException(
                    "Failed to decode object property " + s + ". UUID was not in UTF-8 encoding.");
        }
    }

    /**
     * Holds a decoded path; relationshipPath is a subList view of the decoded list, or null when
     * there were no relationship uuids.
     */
    public static final class DecodedObjectProperty {
        private String objectUuid;
        private String objectPropertyUuid;
        private List<String> relationshipPath;
        private String objectMetadataUuid;

        private DecodedObjectProperty(String objectUuid, String objectPropertyUuid, List<String> relationshipPath) {
            this.objectUuid = objectUuid;
            this.objectPropertyUuid = objectPropertyUuid;
            this.relationshipPath =
                    relationshipPath == null || relationshipPath.isEmpty() ? null : relationshipPath;
            // Results without a metadata uuid report an empty string here rather than null.
            this.objectMetadataUuid = "";
        }

        private DecodedObjectProperty(
                String objectUuid,
                String objectPropertyUuid,
                List<String> relationshipPath,
                String objectMetadataUuid) {
            this.objectUuid = objectUuid;
            this.objectPropertyUuid = objectPropertyUuid;
            this.relationshipPath = relationshipPath == null || relationshipPath.isEmpty() ? null : relationshipPath;
            this.objectMetadataUuid = objectMetadataUuid;
        }

        public String getObjectUuid() {
            return objectUuid;
        }

        public String getObjectPropertyUuid() {
            return objectPropertyUuid;
        }

        public List<String> getRelationshipPath() {
            return relationshipPath;
        }

        public String getObjectMetadataUuid() {
            return objectMetadataUuid;
        }
    }
}
