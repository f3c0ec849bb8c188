package com.torneno.core.util;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class RecordRelationshipUtils {

    private RecordRelationshipUtils() { }

    public static String removePrefixFromRelationshipQueryInfo(String relationshipQueryInfo) {
        // Drops the first character, whatever it is. An empty string throws
        // StringIndexOutOfBoundsException.
        return relationshipQueryInfo.substring("&".length());
    }

    /**
     * Defaults to including the UUIDs and leaving names as they are.
     */
    public static String buildFormattedRelationshipPath(List<String> relationshipUuids, Map<String, String> relationshipUuidsToNames) {
        return buildFormattedRelationshipPath(relationshipUuids, relationshipUuidsToNames, true, false);
    }

    public static String buildFormattedRelationshipPath(List<String> relationshipUuids, Map<String, String> relationshipUuidsToNames, boolean includeUuids) {
        return buildFormattedRelationshipPath(relationshipUuids, relationshipUuidsToNames, includeUuids,  false);
    }

    /**
     * Builds a formatted relationship path from a list of relationship UUIDs
     *
     * @param relationshipUuids the list of relationship UUIDs
     * @param relationshipUuidsToNames a map of relationship UUIDs to relationship names
     * @param includeUuids if false, it will only include the relationship names, and not the UUIDs
     * @param cleanName if true, it will strip relationship names of any forbidden characters (period and single quote)
     * @return a formatted string for the relationship
     */
    public static String buildFormattedRelationshipPath(List<String> relationshipUuids, Map<String, String> relationshipUuidsToNames,
                                                        boolean includeUuids, boolean cleanName) {
        // Without a name map, only UUID segments are built: ["u1", "u2"] gives
        // "relationships.{u1}.relationships.{u2}.". A null list gives "".
        if (relationshipUuids == null || relationshipUuidsToNames == null) {
            if (relationshipUuids != null) {
                return relationshipUuids.stream()
                        .map(relationshipUuid -> String.format("%s.{%s}.", "relationships", relationshipUuid))
                        .collect(Collectors.joining());
            }

            return "";
        }

        // Every segment ends with a period, so a non-empty result ends with "." and an empty list
        // gives "".
        return relationshipUuids.stream()
                .map(relationshipUuid -> {
                    // An unmapped UUID renders as "null" uncleaned, or as "" when cleaned. With
                    // UUIDs included, u1 named Order gives "relationships.{u1}Order.".
                    String relationshipName = cleanName ? cleanName(relationshipUuidsToNames.get(relationshipUuid)) : relationshipUuidsToNames.get(relationshipUuid);
                    return includeUuids
                        ? String.format("%s.{%s}%s.", "relationships", relationshipUuid, relationshipName)
                        : String.format("%s.%s.", "relationships", relationshipName);
                })
                .collect(Collectors.joining());
    }

    /**
     * Cleans up relationship names by stripping away any forbidden character (period and single quote)
     *
     * @param name the name to clean
     * @return relationship name without any forbidden character
     */
    private static String cleanName(String name) {
        // Removes every period and single quote, so "a.b'c" becomes "abc". A null name becomes "".
        return name != null ? name.replaceAll("[.\']", "") : "";
    }
}
