package com.torneno.common.lucene;

import com.torneno.common.collect.Collections3;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.FilterOperator;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.LogicalOperator;
import com.torneno.common.query.Query;
import com.torneno.common.query.SearchAndCriteria;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.Version;

/**
 * Converts an Appian Query to a Lucene query.
 */
public class QueryLuceneBridge {
    
    private final Version luceneVersion;
    private final Map<String /* field */, Class<?>> fieldTypes;
    private final String tokenToUseForNullValue;
    private final List<String> defaultTargetFieldsForFreeFormQuery;

	public QueryLuceneBridge(Version luceneVersion,
			Map<String /* field */, Class<?>> fieldTypes, String tokenToUseForNullValue,
			List<String> defaultTargetFieldsForFreeFormQuery) {
        this.luceneVersion = luceneVersion;
        this.fieldTypes = fieldTypes;
		this.tokenToUseForNullValue = tokenToUseForNullValue;
		this.defaultTargetFieldsForFreeFormQuery = defaultTargetFieldsForFreeFormQuery;
    }

	private Class<?> getFieldType(String field) {
    	Class<?> fieldClazz = fieldTypes.get(field);
    	if (fieldClazz != null) {
    		return fieldClazz;
    	}
        throw new IllegalArgumentException("Unknown field \""+field+"\". Fields: "+fieldTypes.keySet());
    }
    
    /*
     * Convert an Appian Query to a Lucene query.
     */
    public LuceneQueryData internalizeQuery(Query<Object> query) {
        // Splits the criteria into free-text search and structured filter criteria.
        SearchAndCriteria sfc = SearchAndCriteria.getSearchFilterAndCriteria(query.getCriteria());
        
        org.apache.lucene.search.Query o;
        String searchQuery = sfc.getSearchQuery();
        // With no search text every document is a candidate, narrowed only by the criteria.
        if (searchQuery == null) {
        	o = new MatchAllDocsQuery();
        } else {
        	o = getLuceneFullTextQuery(searchQuery);
        	if (o == null) {
        		// Callers must handle a null result, which means the text parsed to nothing.
        		return null; // no valid tokens in query string
        	}
        }
        
        Criteria c = sfc.getCriteria();
        if (c != null) {
        	Filter filter = getLuceneCriteria(c);
        	// The criteria restrict the matches of the text or match-all query.
        	o = new FilteredQuery(o, filter);
        }
        
        // PagingInfo must be non-null. Its sort, start index and batch size are passed through
        // unchanged.
        PagingInfo pagingInfo = query.getPagingInfo();
        Sort luceneSort = getLuceneSort(pagingInfo.getSort());
        
        return new LuceneQueryData(o, luceneSort, pagingInfo.getStartIndex(), pagingInfo.getBatchSize());
    }
    
    /**
     * Parse fullTextQuery into a Lucene query
     */
	private org.apache.lucene.search.Query getLuceneFullTextQuery(String fullTextQuery) {
		AppianQueryParser aqp = new AppianQueryParser(new AppianQueryAnalyzer(), new AppianPhraseQueryAnalyzer(), defaultTargetFieldsForFreeFormQuery);
		return aqp.parse(fullTextQuery);
	}
	
	/**
	 * Convert sort infos into a Lucene sort
	 */
	private Sort getLuceneSort(List<SortInfo> sorts) {
		// Null or empty sorts give a null Sort.
		if (Collections3.isNullOrEmpty(sorts)) {
			return null;
		}
		List<SortField> luceneSorts = Lists.newArrayListWithCapacity(sorts.size());
		for (SortInfo sort : sorts) {
			String field = sort.getField();
			boolean asc = sort.isAscending();
			// A sort field missing from fieldTypes is not rejected here; a null type is passed on.
			Class<?> fieldClazz = fieldTypes.get(field);
			SortField.Type fieldType = Queries.getSortFieldType(fieldClazz);
			// The third argument means reverse, hence the negation.
			SortField luceneSort = new SortField(field, fieldType, !asc);
			luceneSorts.add(luceneSort);
		}
		return new Sort(luceneSorts.toArray(new SortField[luceneSorts.size()]));
	}
	
	/**
	 * Convert criteria into filters
	 */
	private Filter getLuceneCriteria(Criteria c) {
		// Recursive: nested expressions become nested logical filters, one per condition.
		if (c instanceof LogicalExpression) {
			LogicalExpression<Object> logicalExp = (LogicalExpression<Object>)c;
			Occur luceneLogicalOp = getLuceneLogicalOperator(logicalExp.getOperator());
			List<Filter> luceneConditions = Lists.newArrayList();
			for (Criteria condition : logicalExp.getConditions()) {
				luceneConditions.add(getLuceneCriteria(condition));
			}
			return luceneLogicalExpression(luceneLogicalOp,	luceneConditions);
		} else if (c instanceof com.torneno.common.query.Filter) {
			com.torneno.common.query.Filter<Object> filter = (com.torneno.common.query.Filter<Object>)c;
			return getLuceneFilter(filter);
		} else {
			throw new IllegalStateException("Unknown criteria type: "+c.getClass().getName()+", criteria="+c);
		}
	}
	
	/**
	 * Convert a compound criteria operator to a Lucene operator
	 */
	private Occur getLuceneLogicalOperator(LogicalOperator logicalOp) {
		// Every condition of an expression gets the same Occur, and NOT becomes MUST_NOT.
		switch (logicalOp) {
		case AND:
			return Occur.MUST;
		case NOT:
			return Occur.MUST_NOT;
		case OR:
			return Occur.SHOULD;
		}
		throw new IllegalStateException("Unknown logical operator: "+logicalOp);
	}
	
	/**
	 * Convert a filter into a Lucene filter
	 */
    private Filter getLuceneFilter(com.torneno.common.query.Filter<Object> filter) {
    	String field = filter.getField();
    	FilterOperator filterOp = filter.getOperator();
    	Object targetValue = filter.getValue();
    	
    	switch (filterOp) {
    	case EQUALS: return luceneEquals(field, targetValue);
    	case NOT_EQUALS: return luceneNot(luceneEquals(field, targetValue));
    	// IN and NOT_IN require a Collection value; anything else throws ClassCastException.
    	case IN: return luceneIn(field, (Collection<?>)targetValue);
    	case NOT_IN: return luceneNot(luceneIn(field, (Collection<?>)targetValue));
    	// IS_NULL is equality against null. toLuceneValue passes null through, and string fields
    	// use tokenToUseForNullValue.
    	case IS_NULL: return luceneEquals(field, null);
    	case NOT_NULL: return luceneNot(luceneEquals(field, null));
    	// A null bound leaves that end open. The _EQUALS operators include their bound, and
    	// BETWEEN includes both ends, so BETWEEN [1, 5] on integers matches 1 through 5.
    	case LESS_THAN: return luceneRange(field, null, targetValue, false, false);
    	case LESS_EQUALS_THAN: return luceneRange(field, null, targetValue, false, true);
    	case GREATER_THAN: return luceneRange(field, targetValue, null, false, false);
    	case GREATER_EQUALS_THAN: return luceneRange(field, targetValue, null, true, false);
    	case BETWEEN: return luceneRange(field, getMinFromRange(targetValue), getMaxFromRange(targetValue), true, true);
    	}
    	throw new UnsupportedOperationException("Unsupported filter operator: "+filterOp);
	}
	
    /**
     * Get the low end of a range
     * @param range A range of 2 consecutive values (either a List or an Array may be used)
     * @return The low end of a range
     */
	private Object getMinFromRange(Object range) {
		// Only the first two elements are read, and extras are ignored. A value that is neither
		// Iterable nor array makes Array.get throw IllegalArgumentException. A shorter range
		// throws an index exception.
		if (range instanceof Iterable<?>) {
			return Iterables.get((Iterable<?>)range, 0);
		}
		return Array.get(range, 0);
	}
	
    /**
     * Get the high end of a range
     * @param range A range of 2 consecutive values (either a List or an Array may be used)
     * @return The high end of a range
     */
	private Object getMaxFromRange(Object range) {
		if (range instanceof Iterable<?>) {
			return Iterables.get((Iterable<?>)range, 1);
		}
		return Array.get(range, 1);
	}
	
	/**
	 * Create a Lucene logical filter
	 */
	@SuppressWarnings("unchecked")
	private Filter luceneLogicalExpression(Occur logicalOp,
			Collection<Filter> conditions) {
		return Queries.logicalFilter(logicalOp, conditions);
	}
	
	/**
	 * Create a logical negation filter
	 */
	private Filter luceneNot(Filter filter) {
		return Queries.notFilter(filter);
	}

	/**
	 * Create an equality filter
	 */
	private Filter luceneEquals(String field, Object targetValue) {
		// An unknown field throws IllegalArgumentException. The value is converted before the
		// cast, so a Date on a Long field arrives as millis.
		Class<?> fieldClazz = getFieldType(field);
		targetValue = toLuceneValue(fieldClazz).apply(targetValue);
		if (isNumber(fieldClazz)) {
			return Queries.numericEqualsFilter(field, (Class) fieldClazz, (Number)targetValue);
		}
		return Queries.equalsFilter(field, (String)targetValue, tokenToUseForNullValue);
	}
	
	/**
	 * Create an "in" filter
	 */
	@SuppressWarnings("unchecked")
	private Filter luceneIn(String field, Collection<?> targetValues) {
		Class<?> fieldClazz = getFieldType(field);
		// The set drops duplicates after conversion and keeps first-seen order. On a String field,
		// true and "true" collapse to one "true".
		Set<?> targetValuesSet = Collections3.transformIntoNewLinkedHashSet(targetValues, toLuceneValue(fieldClazz));
		if (isNumber(fieldClazz)) {
			return Queries.numericInFilter(field, (Class) fieldClazz, (Set) targetValuesSet);
		}
		return Queries.inFilter(field, (Set<String>)targetValuesSet, tokenToUseForNullValue);
	}
	
	/**
	 * Create a range filter
	 */
	private Filter luceneRange(String field, Object min, Object max, boolean minInclusive, boolean maxInclusive) {
		Class<?> fieldClazz = getFieldType(field);
    	min = toLuceneValue(fieldClazz).apply(min);
    	max = toLuceneValue(fieldClazz).apply(max);
		if (isNumber(fieldClazz)) {
			return Queries.numericRangeFilter(field, (Class) fieldClazz, (Number)min, (Number)max, minInclusive, maxInclusive);
		}
		return Queries.rangeFilter(field, (String)min, (String)max, minInclusive, maxInclusive);
	}

	private static boolean isNumber(Class<?> fieldClazz) {
		// Long fields, including dates stored as millis, take numeric filters; all others are cast
		// to String.
		return Number.class.isAssignableFrom(fieldClazz);
	}
    
	/**
	 * Convert from Appian's domains-of-interest to Lucene's.
	 * For example, Appian uses Date, but Lucene uses longs to store dates (Date -> Long). Likewise there
	 * is no Boolean in Lucene so they get converted to Strings ("true" or "false").
	 * Unfortunately, the best this function can do is tell someone what
	 * went wrong (operation target value invalid for field)
	 */
	private static final <T> Function<Object,T> toLuceneValue(final Class<T> targetClazz) {
		return new Function<Object,T>() {
			@Override
			public T apply(Object input) {
				// Null stays null, so IS_NULL and open range ends reach Queries as null. Values
				// already of the field type are returned as is.
				if (input == null || targetClazz.isAssignableFrom(input.getClass())) {
					return (T) input;
				}
				// Only String and Long-compatible targets convert. A Long given to an Integer
				// field reaches the IllegalStateException below.
				if (targetClazz.equals(String.class)) {
					if (input instanceof Boolean || input instanceof Enum || input instanceof Number) {
						return (T)input.toString();
					}
					throw new IllegalArgumentException("The value ["+input+"] is invalid for the target type ["+targetClazz.getName()+"].");
				} else if (targetClazz.isAssignableFrom(Long.class)) {
					if (input instanceof Date) {
						// A Date one second after the epoch becomes 1000L.
						return (T) (Long)((Date)input).getTime();
					}
					throw new IllegalArgumentException("The value ["+input+"] is invalid for the target type ["+targetClazz.getName()+"].");
				}
				throw new IllegalStateException("Invalid target type ["+targetClazz.getName()+"].");
			}
		};
	}
	
	/**
	 * Convert from Lucene's domains-of-interest to Appian's.
	 * For example, Appian uses Date, but Lucene uses longs to store dates (Date -> Long). Likewise there
	 * is no Boolean in Lucene so they get converted to "true" or "false" (Boolean -> String).
	 */
	public static final <T> Function<Object,T> fromLuceneValue(final Class<T> targetClazz) {
		return new Function<Object,T>() {
			@Override
			public T apply(Object input) {
				if (input == null || targetClazz.isAssignableFrom(input.getClass())) {
					return (T) input;
				}
				// Only Long-compatible and Boolean targets convert; any other target throws
				// IllegalStateException.
				if (targetClazz.isAssignableFrom(Long.class)) {
					if (input instanceof Long) {
						return (T) input;
					} else if (input instanceof String) {
						// A non-numeric string throws NumberFormatException.
						return (T) Long.valueOf((String)input);
					}
					throw new IllegalArgumentException("The value ["+input+"] is invalid for the target type ["+targetClazz.getName()+"].");
				} else if (targetClazz.equals(Boolean.class)) {
					if (input instanceof String) {
						// Only "true", ignoring case, gives true; any other string gives false.
						return (T)Boolean.valueOf((String)input);
					}
					throw new IllegalArgumentException("The value ["+input+"] is invalid for the target type ["+targetClazz.getName()+"].");
				}
				throw new IllegalStateException("Invalid target type ["+targetClazz.getName()+"].");
			}
		};
	}
	
}
