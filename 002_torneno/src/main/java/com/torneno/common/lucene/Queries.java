package com.torneno.common.lucene;

import static com.torneno.common.collect.Collections3.isNullOrEmpty;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Strings.isNullOrEmpty;

import com.torneno.common.search.SearchResult;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queries.BooleanFilter;
import org.apache.lucene.queries.FilterClause;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeFilter;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortField.Type;
import org.apache.lucene.search.TermRangeFilter;
import org.apache.lucene.search.TopDocs;

/**
 * Utility methods for constructing instances of {@link Query} and {@link Filter}.
 * 
 */
public final class Queries {

  private Queries() {
    // Intentionally do nothing
  }

  /**
   * 
   * Creates a filter that applies the opposite of the given filter
   * 
   * @param filter filter to invert
   */
  public static Filter notFilter(Filter filter) {
    checkNotNull(filter);

    // A BooleanFilter holding only a MUST_NOT clause selects what the given filter excludes.
    // numericEqualsFilter relies on this for null targets.
    BooleanFilter notFilter = new BooleanFilter();
    notFilter.add(new FilterClause(filter, Occur.MUST_NOT));
    return notFilter;
  }

  /**
   * 
   * Adds all of the {@code conditions} to a boolean filter using the {@code logicalOp} clause between filters.
   * 
   * @param logicalOp clause used to combine the filters
   * @param conditions filters to be operated on
   */
  public static Filter logicalFilter(Occur logicalOp, Collection<Filter> conditions) {
    checkNotNull(logicalOp);
    // The conditions must be non-empty. With MUST every condition must match, and with SHOULD any
    // one may.
    checkArgument(!isNullOrEmpty(conditions));

    BooleanFilter filter = new BooleanFilter();
    for (Filter condition : conditions) {
      filter.add(new FilterClause(condition, logicalOp));
    }
    return filter;
  }

  /**
   * Creates a filter to match documents where a field value matches {@code targetValue}.
   * 
   * @param field field on which to filter.
   * @param targetValue target value.
   * @param tokenToUseForNullValue {@code targetValue} to use if null.
   * @return term filter.
   */
  public static Filter equalsFilter(String field, String targetValue, String tokenToUseForNullValue) {
    checkArgument(!isNullOrEmpty(field));
    // Null and empty string are treated alike, and both are searched as tokenToUseForNullValue.
    if (isNullOrEmpty(targetValue)) {
      targetValue = tokenToUseForNullValue;
    }

    return new TermsFilter(new Term(field, targetValue));
  }

  public static Filter inFilter(String field, Set<String> targetValues, String tokenToUseForNullValue) {
    checkArgument(!isNullOrEmpty(field));
    checkArgument(!isNullOrEmpty(targetValues));

    // A single value goes through equalsFilter, so its null handling is identical.
    if (targetValues.size() == 1) {
      return equalsFilter(field, Iterables.getOnlyElement(targetValues), tokenToUseForNullValue);
    }

    // Null and empty values collapse into one null-token term, added at most once. Example: {"a",
    // null, ""} gives the terms a and the null token.
    boolean alreadyContainsFilterForNull = false;
    List<Term> terms = Lists.newArrayList();
    for (String targetValue : targetValues) {
      if (isNullOrEmpty(targetValue)) {
        if (alreadyContainsFilterForNull) {
          // skip duplicate nulls
          continue;
        }
        else { // we will use the token for null
          targetValue = tokenToUseForNullValue;
          alreadyContainsFilterForNull = true;
        }
      }
      terms.add(new Term(field, targetValue));
    }
    return new TermsFilter(terms);
  }

  @SuppressWarnings("deprecation")
  public static Filter rangeFilter(String field, String min, String max, boolean minInclusive, boolean maxInclusive) {
    checkArgument(!isNullOrEmpty(field));

    // An empty bound counts as missing and leaves that end open. Example: min "b" with max ""
    // matches every term from b upward.
    boolean minIsNull = isNullOrEmpty(min);
    boolean maxIsNull = isNullOrEmpty(max);
    // At least one bound is required, so a fully open range is rejected.
    if (minIsNull && maxIsNull) {
      throw new IllegalArgumentException("The min and max values cannot both be null.");
    }

    /*
     * If either min or max are blank strings, replace with null so the ends of the range are unbounded.
     */
    return TermRangeFilter.newStringRange(field, minIsNull ? null : min, maxIsNull ? null : max, minInclusive, maxInclusive);
  }

  public static <T extends Number> NumericRangeQuery<T> numericEqualsQuery(String field, T targetValue) {
    if (targetValue == null) {
      throw new IllegalArgumentException("The target value cannot be null.");
    }
    // Equality is an inclusive range from the value to itself.
    return numericRangeQuery(field, targetValue, targetValue, true, true);
  }

  @SuppressWarnings("unchecked")
  public static <T extends Number> NumericRangeQuery<T> numericRangeQuery(String field, T min, T max, boolean minInclusive, boolean maxInclusive) {
    checkArgument(!isNullOrEmpty(field));

    if (min == null && max == null) {
      throw new IllegalArgumentException("The min and max values cannot both be null.");
    }

    // The numeric type comes from whichever bound is non-null. A bound of another type then fails
    // its cast with ClassCastException.
    Class<?> rangeClazz = min != null ? min.getClass() : max.getClass();

    // Any other Number subclass, such as Short or BigDecimal, reaches the
    // UnsupportedOperationException.
    if (Integer.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newIntRange(field, (Integer) min, (Integer) max, minInclusive, maxInclusive);
    }
    else if (Long.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newLongRange(field, (Long) min, (Long) max, minInclusive, maxInclusive);
    }
    else if (Double.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newDoubleRange(field, (Double) min, (Double) max, minInclusive, maxInclusive);
    }
    else if (Float.class.isAssignableFrom(rangeClazz)) {
      return (NumericRangeQuery<T>) NumericRangeQuery.newFloatRange(field, (Float) min, (Float) max, minInclusive, maxInclusive);
    }
    else {
      throw new UnsupportedOperationException("The class " + rangeClazz.getName() + " is not supported by " + NumericRangeQuery.class.getName() + ".");
    }
  }

  public static <T extends Number> Filter numericEqualsFilter(String field, Class<T> fieldClazz, T targetValue) {
    checkArgument(!isNullOrEmpty(field));

    // A null target gives a range open at both ends. Inverting it then selects documents the range
    // does not match, those without a value in the field.
    NumericRangeFilter<T> f = newNumericRangeFilter(field, fieldClazz, targetValue, targetValue, true, true);
    return targetValue != null ? f : notFilter(f);
  }

  /**
   * Unlike numericEqualsFilter, a range open at both ends is rejected here.
   */
  public static <T extends Number> NumericRangeFilter<T> numericRangeFilter(String field, Class<T> fieldClazz, T min, T max, boolean minInclusive, boolean maxInclusive) {
    checkArgument(!isNullOrEmpty(field));
    if (min == null && max == null) {
      throw new IllegalArgumentException("The min and max values cannot both be null.");
    }
    return newNumericRangeFilter(field, fieldClazz, min, max, minInclusive, maxInclusive);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Number> NumericRangeFilter<T> newNumericRangeFilter(String field, Class<T> fieldClazz, T min, T max, boolean minInclusive, boolean maxInclusive) {
    // The declared field class, not the values, picks the range type, so a null target still
    // resolves one.
    if (Integer.class.isAssignableFrom(fieldClazz)) {
      return (NumericRangeFilter<T>) NumericRangeFilter.newIntRange(field, (Integer) min, (Integer) max, minInclusive, maxInclusive);
    }
    else if (Long.class.isAssignableFrom(fieldClazz)) {
      return (NumericRangeFilter<T>) NumericRangeFilter.newLongRange(field, (Long) min, (Long) max, minInclusive, maxInclusive);
    }
    else if (Double.class.isAssignableFrom(fieldClazz)) {
      return (NumericRangeFilter<T>) NumericRangeFilter.newDoubleRange(field, (Double) min, (Double) max, minInclusive, maxInclusive);
    }
    else if (Float.class.isAssignableFrom(fieldClazz)) {
      return (NumericRangeFilter<T>) NumericRangeFilter.newFloatRange(field, (Float) min, (Float) max, minInclusive, maxInclusive);
    }
    else {
      throw new UnsupportedOperationException("The class " + fieldClazz.getName() + " is not supported by " + NumericRangeFilter.class.getName() + ".");
    }
  }

  public static <T extends Number> Filter numericInFilter(String field, Class<T> fieldClazz, Set<T> targetValues) {
    // The field name is validated later by numericEqualsFilter, once per value.
    checkArgument(!isNullOrEmpty(targetValues));

    if (targetValues.size() == 1) {
      return numericEqualsFilter(field, fieldClazz, Iterables.getOnlyElement(targetValues));
    }

    // Each value becomes its own SHOULD clause, so a document matches if it equals any of them. A
    // null value adds the no-value filter once.
    BooleanFilter filter = new BooleanFilter();
    boolean alreadyContainsFilterForNull = false;
    for (T targetValue : targetValues) {
      if (targetValue == null) {
        if (alreadyContainsFilterForNull) {
          // skip duplicate nulls
          continue;
        }
        else { // we will use this null value
          alreadyContainsFilterForNull = true;
        }
      }
      filter.add(new FilterClause(numericEqualsFilter(field, fieldClazz, targetValue), Occur.SHOULD));
    }
    return filter;
  }

  /**
   * Integer, Long, Double and Float map to numeric sort types, and any other class sorts as STRING.
   */
  public static SortField.Type getSortFieldType(Class<?> fieldClazz) {
    if (Integer.class.isAssignableFrom(fieldClazz)) {
      return Type.INT;
    }
    else if (Long.class.isAssignableFrom(fieldClazz)) {
      return Type.LONG;
    }
    else if (Double.class.isAssignableFrom(fieldClazz)) {
      return Type.DOUBLE;
    }
    else if (Float.class.isAssignableFrom(fieldClazz)) {
      return Type.FLOAT;
    }
    else { // default to STRING
      return Type.STRING;
    }
  }

  /**
   * Performs a Lucene search with the given paging information.
   * 
   * @param is IndexSearcher.
   * @param d query data.
   * @return the top matching documents.
   * @throws IOException
   */
  private static TopDocs execSearch(IndexSearcher is, LuceneQueryData d) throws IOException {
    // The top-N count must reach the end of the page, because hits before startIndex are collected
    // too and then skipped.
    int endIdx = d.getIndexSearcherTopDocsArgValue();

    TopDocs td;
    if (d.getSort() != null) {
      td = is.search(d.getQuery(), endIdx, d.getSort());
    }
    else {
      // Without a Sort, hits come back in score order.
      td = is.search(d.getQuery(), endIdx);
    }
    return td;
  }

  /**
   * Performs a Lucene search with the given paging information.
   * 
   * @param is IndexSearcher.
   * @param d query data.
   * @return SearchResult with Documents.
   * @throws IOException
   */
  public static SearchResult<Document> search(IndexSearcher is, LuceneQueryData d) throws IOException {
    TopDocs td = execSearch(is, d);

    List<Document> luceneResults = Lists.newArrayList();
    // Hits before startIndex are collected but not loaded. When startIndex is at or past the hit
    // count, the result is empty.
    for (int i = d.getStartIndex(); i < td.scoreDocs.length; i++) {
      Document doc = is.doc(td.scoreDocs[i].doc);
      luceneResults.add(doc);
    }
    return new SearchResult<Document>(luceneResults);
  }

  /**
   * Performs a Lucene search with the given paging information.
   * 
   * @param is IndexSearcher.
   * @param d query data.
   * @param fieldsToLoad the names of fields that should be returned on the documents.
   * @return SearchResult with Documents.
   * @throws IOException
   */
  private static SearchResult<Document> search(IndexSearcher is, LuceneQueryData d, Set<String> fieldsToLoad) throws IOException {
    TopDocs td = execSearch(is, d);

    List<Document> luceneResults = Lists.newArrayList();
    for (int i = d.getStartIndex(); i < td.scoreDocs.length; i++) {
      // Only the fields in fieldsToLoad are read from stored fields.
      Document doc = is.doc(td.scoreDocs[i].doc, fieldsToLoad);
      luceneResults.add(doc);
    }
    return new SearchResult<Document>(luceneResults);
  }

  /**
   * Performs a Lucene search with the given paging information and returns a specific field value. Only the target field is loaded instead of the whole
   * document.
   * 
   * @param is IndexSearcher.
   * @param d query data.
   * @param targetFieldName name of field to be loaded.
   * @return SearchResult with field values.
   * @throws IOException
   */
  public static SearchResult<String> search(IndexSearcher is, LuceneQueryData d, String targetFieldName) throws IOException {
    Set<String> fieldsToLoad = Sets.newHashSet(targetFieldName);
    SearchResult<Document> queryResult = search(is, d, fieldsToLoad);
    List<Document> docs = queryResult.getResults();
    List<String> fieldValues = Lists.newArrayList();
    for (Document doc : docs) {
      // Every hit must store targetFieldName, since getField is dereferenced directly.
      String fieldValue = doc.getField(targetFieldName).stringValue();
      fieldValues.add(fieldValue);
    }
    // Facets from the document result are carried over unchanged.
    return new SearchResult<String>(fieldValues, queryResult.getFacets());
  }
}
