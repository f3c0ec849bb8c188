package com.torneno.core.data;

import java.util.List;
import java.util.StringJoiner;

/**
 * A value that can be selected in a query through its query info.
 */
public interface SelectableInQuery {
  /**
   * Returns the full query needed to select this value.
   */
  String getQueryInfo();

  /**
   * Returns the delimiter that will be used to separate different parts of the queryInfo, when reading/producing it.
   */
  default String getQueryInfoDelimeter() {
    return QUERY_INFO_RELATIONSHIP_DELIMITER;
  }

  /**
   * Returns the prefix to be used in front of the queryInfo. This is different from, and comes before the delimeter.
   */
  default String getQueryInfoPrefix() {
    return "";
  }

  /**
   * Returns the prefix followed by the relationship path values and the field's uuid, joined using
   * {@link #getQueryInfoDelimeter()}. If the relationship path is null, this returns the prefix and the uuid.
   */
  default String joinRelationshipPathAndPropertyUuid(List<String> relationshipPath, String uuid) {
    // The prefix is written once before the first element, and there is no suffix. With the
    // default "" prefix, path [r1, r2] and uuid f give "r1/r2/f". A null path gives prefix + uuid.
    StringJoiner queryInfo = new StringJoiner(getQueryInfoDelimeter(), getQueryInfoPrefix(), "");
    if (relationshipPath != null) {
      relationshipPath.forEach(relationship -> queryInfo.add(relationship));
    }
    queryInfo.add(uuid);
    return queryInfo.toString();
  }

  /**
   * Unlike joinRelationshipPathAndPropertyUuid, this adds no prefix.
   */
  default String queryInfoFromList(List<String> queryInfoAsList) {
    return String.join(getQueryInfoDelimeter(), queryInfoAsList);
  }

  /**
   * Same "/" as RecordPropertyEncoder.QUERY_INFO_RELATIONSHIP_DELIMITER, so encoded uuids split
   * the same way.
   */
  public static final String QUERY_INFO_RELATIONSHIP_DELIMITER = "/";
}
