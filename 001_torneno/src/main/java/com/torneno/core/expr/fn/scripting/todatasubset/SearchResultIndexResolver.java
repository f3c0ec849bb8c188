package com.torneno.core.expr.fn.scripting.todatasubset;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class SearchResultIndexResolver {

 private SearchResultIndexResolver() {
 }

 /**
  * This method takes a sort field and tries to produce a collection of a list of Indices
  * that can be used for evaluation against a Record Search Result.
  * <p>
  * Contains checks are required for some indices but not all. This is accomplished by making an
  * assumption: that it is a RecordSearch and that the structure of the path should be
  * {@code searchResults/UUID/field}
  *
  * @return the indices for every path segment after the first
  */
 public static List<ToDataSubsetIndex> getNestedIndices(final String sortField, boolean isStronglySearchResultsFtEnabled) {
  // The first segment is always dropped: "a/b/c" yields indices for "b" and "c". String.split
  // discards trailing empty segments.
  final List<String> fullPath = Arrays.asList(sortField.split("/"));

  if (isStronglySearchResultsFtEnabled) {
   // This throws IllegalArgumentException before building any index when no segment equals
   // "searchResults".
   int fieldUuidIndex = findFieldUuidIndex(fullPath);
   return IntStream.range(1, fullPath.size())
    .mapToObj(index -> {
     String indexValue = fullPath.get(index);
     // Only the segment right after "searchResults" is contains-matched. For example,
     // "x/searchResults/ab12/name" gives exact "searchResults", contains "ab12" and exact "name".
     if (index == fieldUuidIndex) {
      return ToDataSubsetIndex.containsMatchIndex(indexValue);
     }
     return ToDataSubsetIndex.exactMatchIndex(indexValue);
    })
    .collect(Collectors.toList());
  }
  return fullPath.subList(1, fullPath.size()).stream()
   .map(ToDataSubsetIndex::exactMatchIndex)
   .collect(Collectors.toList());
 }

 /**
  * This returns the position after the first "searchResults". If that segment is last, the result
  * equals the size and no index matches it.
  */
 private static int findFieldUuidIndex(List<String> fullPath) {
  return IntStream.range(0, fullPath.size())
   .filter(index -> "searchResults".equals(fullPath.get(index)))
   .map(index -> index + 1)
   .findFirst()
   .orElseThrow(
    () -> new IllegalArgumentException("Expected a RecordSearchResult reference"));
 }
}
