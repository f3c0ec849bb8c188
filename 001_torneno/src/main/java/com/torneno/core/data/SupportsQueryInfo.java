package com.torneno.core.data;

import java.util.List;
import java.util.StringJoiner;

/**
 * An interface to be implemented for any classes which needs to provide Query Info data.
 *
 */
public interface SupportsQueryInfo {

  public static final String QUERY_INFO_RELATIONSHIP_DELIMITER = "/";

  /**
   * Returns relationship paths as a queryinfo string.
   */
  public String getQueryInfo();

  default String getQueryInfoDelimeter() {
    return QUERY_INFO_RELATIONSHIP_DELIMITER;
  }

  default String getQueryInfoPrefix() {
    return "";
  }

  /**
   * Joins the relationship path and the property uuid with the query info delimiter, after the query info prefix.
   */
  default String joinRelationshipPathAndPropertyUuid(List<String> relationshipPath, String uuid) {
    // For example, an empty prefix, path ["a","b"] and uuid "c" give "a/b/c". A null path gives
    // only the prefix followed by the uuid.
    StringJoiner joiner = new StringJoiner(getQueryInfoDelimeter(), getQueryInfoPrefix(), "");
    if (relationshipPath != null) {
      relationshipPath.forEach(joiner::add);
    }
    return joiner.add(uuid).toString();
  }

  /**
   * Joins a list of query info parts to return a properly formatted path string
   */
  default String queryInfoFromList(List<String> queryInfoAsList) {
    // Unlike joinRelationshipPathAndPropertyUuid, this adds no prefix. An empty list gives "".
    return String.join(getQueryInfoDelimeter(), queryInfoAsList);
  }

}
