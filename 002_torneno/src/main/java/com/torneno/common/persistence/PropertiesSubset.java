/*
 * Holds rows of projected property values, each row an Object[] in propertyNames order, plus a
 * total count that can exceed the rows held. PropertiesSubsetBuilder collects several lists that
 * are each already sorted and sums the counts given to it. Its build() merges the lists k-way with
 * a PropertiesComparator built from the paging sort, skips startIndex rows and stops at batchSize.
 * Equality and hashing compare row contents rather than array identity.
 */
package com.torneno.common.persistence;

import com.torneno.object.AppianObjectSelectionSelectorImpl;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class PropertiesSubset {
  private final List<Object[]> results;
  private int totalCount;

  /**
   * The caller guarantees the ordering of the results.
   * 
   * @param results
   * @param totalCount
   */
  public PropertiesSubset(List<Object[]> results, int totalCount) {
    this.results = Preconditions.checkNotNull(results);
    this.totalCount = Preconditions.checkNotNull(totalCount);
  }

  public List<Object[]> getResults() {
    return results;
  }

  public int getTotalCount() {
    return totalCount;
  }

  /**
   * Collects the value at position index of every row, in row order; the cast is unchecked, so a
   * wrong T only fails where the caller uses an element.
   */
  @SuppressWarnings("unchecked")
  public <T> List<T> getColumnValuesByIndex(int index) {
    List<T> columnValues = Lists.newArrayList();
    for (Object[] row : results) {
      columnValues.add((T) row[index]);
    }
    return columnValues;
  }

  @Override
  public String toString() {
    return "PropertiesSubset[numResults=" + results.size() + ", totalCount=" + totalCount + ", results=" + results + "]";
  }

  public static class PropertiesSubsetBuilder {
    private final PagingInfo pagingInfo;
    private final List<String> propertyNames;
    /**
     * One entry per addToResults call; each list must already follow the comparator's order,
     * because the merge only compares the current head of each list.
     */
    private List<List<Object[]>> resultsList = Lists.newArrayList();
    /**
     * Summed only from addToTotalCount calls, independent of how many rows the lists hold or the
     * page keeps.
     */
    private int totalCount = 0;

    /**
     * Assemble results from one or more non-paged ordered individual result sets into one with a single set of paging info applied.
     * 
     * @param pagingInfo
     * @param propertyNames
     */
    public PropertiesSubsetBuilder(PagingInfo pagingInfo, List<String> propertyNames) {
      this.pagingInfo = Preconditions.checkNotNull(pagingInfo);
      this.propertyNames = Preconditions.checkNotNull(propertyNames);
    }

    public PropertiesSubsetBuilder addToTotalCount(int totalCount) {
      this.totalCount += totalCount;
      return this;
    }

    public PropertiesSubsetBuilder addToResults(List<Object[]> results) {
      this.resultsList.add(results);
      return this;
    }

    public PropertiesSubset build() {
      Comparator<Object[]> c = new PropertiesComparator(pagingInfo.getSort(), propertyNames);
      List<Object[]> results = getMergedResults(c);
      return new PropertiesSubset(results, totalCount);
    }

    /**
     * Perform a merge on several input lists. Similar to merge-sort,
     * but using the supplied comparator to select next.
     *
     * @param comparator
     * @return the merged and paged results
     */
    private List<Object[]> getMergedResults(Comparator<Object[]> comparator) {
      final int n = resultsList.size();
      final int[] mergeSourceLength = new int[n];
      for (int i=0;i<n;i++) mergeSourceLength[i] = resultsList.get(i).size(); // get input lengths
      int index = 0;
      // Per list, the position of its current head; together with compare[] this is the merge
      // cursor.
      final int[] mergeIndex = new int[n];
  
      final int startIndex = (pagingInfo != null ? pagingInfo.getStartIndex() : 0);
      // A batch size of -1 means no limit, so the merge runs until every list is exhausted.
      final int batchSize = (pagingInfo == null || pagingInfo.getBatchSize()==-1 ? Integer.MAX_VALUE : pagingInfo.getBatchSize());
      List<Object[]> mergedList = new ArrayList<>(n);

      int sources = 0;
      Object[][] compare = new Object[n][];
      // Seed compare[] with each list's first row; empty lists get null and are not counted in
      // sources.
      for (int i=0;i<n;i++) {
        if (mergeSourceLength[i] > 0) {
          compare[i]=resultsList.get(i).get(0);
          sources++;
        } else compare[i]=null;
      }

      while (true) {
        Object[] c = null;
        int which = 0;
        int i=0;
        // The i++ before break is needed because break skips the loop increment, so the next scan
        // starts after the first live head instead of comparing it with itself.
        for (i=0;i<n;i++) {
          if ((c=compare[i])!=null) {
            which = i;
            i++;
            break;
          }
        }
        if (c==null) return mergedList; // done
  
        // Only a strictly smaller head replaces the candidate, so ties go to the lower-numbered
        // list. Example, ascending: A=[1,4], B=[2,3], startIndex 1, batchSize 2 gives 1 consumed
        // but skipped, then 2 and 3 kept, returning [2,3] without reaching 4.
        for (;i<n;i++) {
          if (compare[i]==null) continue;
          int comparison = comparator.compare(compare[i],c);
          if (comparison<0) {
            c = compare[i];
            which = i;
          }
        }
        // index counts every row taken from the lists, whether skipped or kept.
        if (index++ >= startIndex) {
          mergedList.add(c);
          if (mergedList.size() >= batchSize) {
              return mergedList;
          }
        }
        mergeIndex[which]++;
        // Advance the source that supplied the row; an exhausted source gets a null slot so the
        // scans ignore it, and the loop ends when the last live source runs out.
        if (mergeIndex[which] < mergeSourceLength[which]) {
          compare[which] = resultsList.get(which).get(mergeIndex[which]);
        } else {
          //  There are no more elements in this list
          if (--sources==0) break;
          compare[which]=null;
        }
      }
      return mergedList;
    }
  }

  /**
   * Object[] has identity equals and hashCode, so rows are hashed and compared element by element
   * and in order; nested arrays inside a row still compare by identity.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((results == null) ? 0 : resultsHashCode());
    result = prime * result + totalCount;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    PropertiesSubset other = (PropertiesSubset) obj;
    if (results == null) {
      if (other.results != null) return false;
    } else if (!resultsEquality(other)) return false;
    if (totalCount != other.totalCount) return false;
    return true;
  }

  private int resultsHashCode() {
    int hash = 1;
    for (Object[] row : results) {
      hash = 31 * hash + Arrays.hashCode(row);
    }
    return hash;
  }

  private boolean resultsEquality(PropertiesSubset other) {
    int size = results.size();
    if (other.results == null || size != other.results.size()) return false;
    for (int i = 0; i < size; i++) {
      if (!Arrays.equals(results.get(i), other.results.get(i))) return false;
    }
    return true;
  }
  
  private static class PropertiesComparator implements Comparator<Object[]> {
    private final List<SortInfo> listOfSortInfo;
    private final List<String> propertyNames;

    public PropertiesComparator(List<SortInfo> listOfSortInfo, List<String> propertyNames) {
      // With no sort given, DEFAULT_SORT_INFO is used.
      if (listOfSortInfo == null || listOfSortInfo.size() == 0) {
        listOfSortInfo = AppianObjectSelectionSelectorImpl.DEFAULT_SORT_INFO;
      }
      this.listOfSortInfo = listOfSortInfo;
      this.propertyNames = propertyNames;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object[] properties1, Object[] properties2) {
      if (properties1 == properties2) return 0;
      else if (properties1 == null) return 1;
      else if (properties2 == null) return -1;
      for (SortInfo sortInfo : listOfSortInfo) {
        String field = sortInfo.getField();
        // Each sort field must appear in propertyNames, since indexOf yields -1 otherwise and the
        // array access throws; values in that column must be non-null and mutually Comparable.
        int fieldIndex = propertyNames.indexOf(field);
        Comparable o1 = (Comparable) properties1[fieldIndex];
        Comparable o2 = (Comparable) properties2[fieldIndex];
        int compare = o1.compareTo(o2);
        if (compare != 0) {
          // The first differing field decides, negated for descending; later fields only break
          // ties.
          return sortInfo.isAscending() ? compare : -compare;
        }
      }
      return 0;
    }

    @Override
    public String toString() {
      return "PropertiesComparator[listOfSortInfo=" + listOfSortInfo + ", propertyNames=" + propertyNames + "]";
    }
  }
}
