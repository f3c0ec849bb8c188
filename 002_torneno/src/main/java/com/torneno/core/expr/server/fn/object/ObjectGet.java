/*
 * Runs a keyword-only expression function that selects objects and returns one page of their
 * chosen properties as a DataSubset value. Objects are picked either by a label-value selection
 * ("on") or by a Query ("query"). eval0 first normalises the keywords and checks the context's
 * object cache, which is keyed on the keyword names and argument values. It then reads each
 * keyword, works out paging from the query or an explicit pagingInfo, and runs an
 * AppianObjectSelectionSelectorImpl. The resulting ResultPage is converted by resultPageToValue.
 * Values are cloned both when stored in the cache and when returned from it.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.common.query.Column;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.Projection;
import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.common.xml.JaxbConversionException;
import com.torneno.common.xml.JaxbConverter;
import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectSelectionSelectorImpl;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.core.type.cdt.LabelValueConstants;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ObjectGet extends Function implements Constants {
	private static final long serialVersionUID = 1L;
	private static final Class LOG_CLASS = ObjectGet.class;
	/**
	 * Caching is on unless a "cache" keyword argument evaluates to false.
	 */
	private static final boolean CACHE_DEFAULT = true;
	/**
	 * Properties fetched when neither a query projection nor a "property" keyword supplies any.
	 */
	private static final ObjectPropertyName[] DEFAULT_OBJECT_PROPERTIES = { //
			ObjectPropertyName.ID, //
			ObjectPropertyName.UUID };

	@Override
	public boolean supportsKeywords() {
		return true;
	}

	/**
	 * Converts a Query-typed Value to a TypedValue, then unmarshals it through JAXB into a
	 * TypedValueQuery; conversion failures surface as JaxbConversionException.
	 */
	public static TypedValueQuery from(Value queryValue, TypeService typeService) throws JaxbConversionException {
		TypedValue tv = (TypedValue) API.valueToTypedValue(queryValue);
		return from(tv, typeService);
	}

	private static TypedValueQuery from(TypedValue tv, TypeService typeService) throws JaxbConversionException {
		return JaxbConverter.toObject(tv, TypedValueQuery.class, typeService);
	}

	/**
	 * Builds an ordered union that keeps first-seen order and drops duplicates, so {A, B} merged
	 * with {B, C} gives {A, B, C}; a null on either side returns the other array itself.
	 */
	private static ObjectPropertyName[] merge(ObjectPropertyName[] properties, ObjectPropertyName[] objectPropertyNames) {
		if (properties == null) {
			return objectPropertyNames;
		}
		if (objectPropertyNames != null) {
			Set<ObjectPropertyName> set = new LinkedHashSet<>();
			for (ObjectPropertyName p : properties) {
				set.add(p);
			}
			for (ObjectPropertyName p : objectPropertyNames) {
				set.add(p);
			}

			return set.toArray(new ObjectPropertyName[set.size()]);
		}
		return properties;
	}

	/**
	 * Cache key built from the keyword names and argument values. equals compares both arrays
	 * position by position, so the same arguments given in a different keyword order produce a
	 * different key.
	 */
	private static class CacheKey implements Cloneable {
		private static final String[] EMPTY_KEYWORDS = new String[0];
		private static final Value[] EMPTY_VALUE = new Value[0];
		private String[] keywords;
		private Value[] value;
		private int hashCode;

		/**
		 * Copies both arrays and clones each Value, so the key stored in the cache is separate
		 * from the caller's arrays.
		 */
		@Override
		public CacheKey clone() {
			CacheKey clone;
			try {
				clone = (CacheKey) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new UnsupportedOperationException("Cannot clone ObjectGet's CacheKey");
			}
			clone.keywords = keywords.clone();
			clone.value = value.clone();
			if (value != null) {
				int length = value.length;
				for (int i = 0; i < length; i++) {
					clone.value[i] = clone.value[i].clone();
				}
			}
			return clone;
		}

		/**
		 * Null arrays become empty ones, so hashing and equals can iterate without null checks.
		 * The hash is computed once: multiply by 7 and add each keyword's hash, then multiply by
		 * 13 and add each value's hash. For example, keywords {"a"} with no values give 0 * 7 + 97
		 * = 97.
		 */
		public CacheKey(String[] keywords, Value[] value) {
			if (keywords == null) {
				keywords = EMPTY_KEYWORDS;
			}
			if (value == null) {
				value = EMPTY_VALUE;
			}
			this.keywords = keywords;
			this.value = value;
			for (String keyword : keywords) {
				hashCode *= 7;
				hashCode += keyword.hashCode();
			}
			for (Value v : value) {
				hashCode *= 13;
				hashCode += v.hashCode();
			}
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			// Renders keyword:value pairs only when both arrays have equal length; otherwise the
			// result is an empty string.
			if (keywords != null && value != null && keywords.length == value.length) {
				sb.append('(');
				final int length = keywords.length;
				for (int i = 0; i < length; i++) {
					if (i > 0) {
						sb.append(", ");
					}
					sb.append(keywords[i]);
					sb.append(':');
					sb.append(value[i]);
				}
				sb.append(')');
			}
			return sb.toString();
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof CacheKey)) {
				return false;
			}
			CacheKey other = (CacheKey) o;

			if (keywords.length != other.keywords.length) {
				return false;
			}
			if (value.length != other.value.length) {
				return false;
			}

			int kl = keywords.length;
			for (int i = 0; i < kl; i++) {
				if (!keywords[i].equals(other.keywords[i])) {
					return false;
				}
			}
			int vl = value.length;
			for (int i = 0; i < vl; i++) {
				if (!value[i].equals(other.value[i])) {
					return false;
				}
			}

			return true;
		}
	}

	/**
	 * The last "cache" keyword wins, and its value is read with booleanValue. This requires value
	 * to be at least as long as keywords.
	 */
	private static boolean isCacheSupported(String[] keywords, Value[] value) {
		boolean cacheSupported = CACHE_DEFAULT;
		int length = keywords.length;
		for (int i = 0; i < length; i++) {
			String keyword = keywords[i];
			if ("cache".equals(keyword)) {
				cacheSupported = value[i].booleanValue();
			}
		}

		return cacheSupported;
	}

	/**
	 * Peels nested Variant layers until the payload is not a Variant, so the type checks in eval0
	 * see the underlying type.
	 */
	private static Value devariant(Value v) {
		for (;;) {
			if (v.getValue() instanceof Variant) {
				v = (Variant) v.getValue();
			} else {
				break;
			}
		}
		return v;
	}

	@Override
	public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
		EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
		check(value, 0);
		FeatureContext.beginMethod(LOG_CLASS, "eval");
		Type queryType = Type.getType(Query.QNAME);
		try {
			// With no keywords, a single Query-typed argument is treated as query:=that value, and
			// no arguments gives an empty keyword list; any other positional form is rejected.
			if (keywords == null) {
				if (value.length != 0) {
					if (value.length != 1 || !queryType.equals(value[0].getType())) {
						throw new AppianObjectRuntimeException("keywords required");
					}
					keywords = new String[] { "query" };
				} else {
					keywords = new String[0];
				}
			}

			CacheKey cacheKey = null;
			// The lookup uses the raw arguments, before Variant unwrapping, so a hit skips all
			// validation and selection below.
			boolean cacheSupported = isCacheSupported(keywords, value);
			if (cacheSupported) {
				cacheKey = new CacheKey(keywords, value);
				Value cachedValue = (Value) context.getCachedObject(cacheKey);
				if (cachedValue != null) {
					return cachedValue.clone();
				}
			}

			Value property = null;
			Value pagingInfo = null;
			ObjectPropertyName[] properties = null;
			List<Select> select = null;
			Criteria criteria = null;
			PagingInfo passPagingInfo = null;

			Type labelValueType = Type.getType(LabelValueConstants.QNAME);
			Type listOfLabelValueType = labelValueType.listOf();
			Type pagingInfoType = Type.getType(PagingInfo.QNAME);
			int length = keywords.length;
			for (int i = 0; i < length; i++) {
				String keyword = keywords[i];
				Value v = devariant(value[i]);
				// Null-valued arguments are skipped entirely, including ones under unrecognised
				// keywords.
				if (!v.isNull()) {
					if ("on".equals(keyword)) {
						if (!listOfLabelValueType.equals(v.getType())) {
							throw new AppianObjectRuntimeException("invalid selection");
						}
						select = Select.getSelector(new Value[] { v });
					} else if ("query".equals(keyword)) {
						if (!queryType.equals(v.getType())) {
							throw new AppianObjectRuntimeException("invalid query");
						}
						Value queryValue = v;
						TypedValueQuery query;
						try {
							query = from(queryValue, context.getTypeService());
						} catch (Exception e) {
							throw new AppianObjectRuntimeException("Unable to process Query", e);
						}
						// The query's own paging is used only if no pagingInfo keyword came
						// earlier; a later pagingInfo clears it, so an explicit pagingInfo wins
						// whatever the keyword order.
						if (passPagingInfo == null && pagingInfo == null) {
							passPagingInfo = query.getPagingInfo();
						}
						criteria = query.getCriteria();
						Projection projection = query.getProjection();
						// Projection columns become property names, with ID always added.
						ObjectPropertyName[] objectPropertyNames = getObjectPropertyNames(projection.getColumns());
						properties = merge(properties, objectPropertyNames);
					} else if ("property".equals(keyword)) {
						property = v;
						// Names are mapped from their expression form; ID and UUID are appended if
						// missing, which is what the extra capacity of 2 is for.
						String[] stringProperties = Type.LIST_OF_STRING.castStorage(property, context);
						int propertiesLength = stringProperties.length;
						List<ObjectPropertyName> propertiesList = new ArrayList<ObjectPropertyName>(propertiesLength + 2);
						for (int j = 0; j < propertiesLength; j++) {
							propertiesList.add(ObjectPropertyName.getPropertyNameByExpressionName(stringProperties[j]));
						}
						if (!propertiesList.contains(ObjectPropertyName.ID)) {
							propertiesList.add(ObjectPropertyName.ID);
						}
						if (!propertiesList.contains(ObjectPropertyName.UUID)) {
							propertiesList.add(ObjectPropertyName.UUID);
						}
						ObjectPropertyName[] objectPropertyNames = propertiesList.toArray(new ObjectPropertyName[propertiesList.size()]);
						properties = merge(properties, objectPropertyNames);
					} else if ("pagingInfo".equals(keyword)) {
						passPagingInfo = null;
						if (!pagingInfoType.equals(v.getType())) {
							throw new AppianObjectRuntimeException("invalid page");
						}
						pagingInfo = v;
					} else if ("cache".equals(keyword)) {
						// Handled above
					} else {
						throw new AppianObjectRuntimeException("invalid keyword: " + keyword);
					}
				}
			}

			if (properties == null) {
				properties = DEFAULT_OBJECT_PROPERTIES;
			}

			// With no paging source, the defaults are a batch of 10 from index 1 with no sort, and
			// passPagingInfo stays null when passed to getDictionaries.
			int batchSize = 10;
			int startIndex = 1;
			List<SortInfo> listOfSortInfo;
			if (passPagingInfo != null) {
				listOfSortInfo = passPagingInfo.getSort();
				startIndex = passPagingInfo.getStartIndex();
				batchSize = passPagingInfo.getBatchSize();
			} else if (pagingInfo != null) {
				// Null fields keep their defaults. A startIndex below 1 is rejected, while
				// batchSize is used as given.
				FieldAddressable pagingInfoRecord = (FieldAddressable) pagingInfo.getValue();

				Value batchSizeValue = pagingInfoRecord.getValue("batchSize");
				if (!batchSizeValue.isNull()) {
					batchSize = batchSizeValue.intValue();
				}

				Value startIndexValue = pagingInfoRecord.getValue("startIndex");
				if (!startIndexValue.isNull()) {
					startIndex = startIndexValue.intValue();
					if (startIndex < 1) {
						throw new AppianObjectRuntimeException("Invalid startIndex: " + startIndex);
					}
				}

				Value listOfSortInfoValues = pagingInfoRecord.getValue("sort");
				if (!listOfSortInfoValues.isNull()) {
					Record[] listOfSortInfoRecords = (Record[]) listOfSortInfoValues.getValue();
					listOfSortInfo = new ArrayList<SortInfo>(listOfSortInfoRecords.length);
					// Sort entries without a field are dropped. A null ascending flag counts as
					// ascending, any nonzero value as ascending and 0 as descending, so {field:
					// "name", ascending: 0} sorts "name" descending.
					for (Record sortInfoRecord : listOfSortInfoRecords) {
						String field = (String) sortInfoRecord.get("field");
						if (field != null) {
							Integer ascendingFlag = (Integer) sortInfoRecord.get("ascending");
							listOfSortInfo.add(new SortInfo(field, ascendingFlag != null ? ascendingFlag != 0 : true));
						}
					}
				} else {
					listOfSortInfo = new ArrayList<SortInfo>();
				}

				passPagingInfo = new PagingInfo(startIndex, batchSize, listOfSortInfo);
			} else {
				listOfSortInfo = new ArrayList<SortInfo>();
			}

			// At least one of "on" or "query" must have supplied a non-null selection.
			if (select == null && criteria == null) {
				throw new AppianObjectRuntimeException("Invalid null selection");
			}
			AppianObjectSelection selection = new AppianObjectSelectionSelectorImpl(criteria, new SelectContext(context), select != null ? select.toArray(new Select[select.size()])
					: null);

			ResultPage resultPage = selection.getDictionaries(passPagingInfo, properties);
			// The DataSubset echoes the resolved sort, start index and batch size, not values
			// reported by the result page.
			Value resultPageValue = resultPageToValue(resultPage, listOfSortInfo, startIndex, batchSize);

			if (cacheSupported) {
				// Both key and value are stored as clones, so the key and result used in this call
				// are separate objects from the cached ones.
				context.cacheObject(cacheKey.clone(), resultPageValue.clone());
			}

			return resultPageValue;
		} finally {
			FeatureContext.endMethod();
			EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
		}
	}

	/**
	 * Maps each column field to a property name and always adds ID. A HashSet removes duplicates,
	 * so the order of the output is not tied to the column order.
	 */
	static ObjectPropertyName[] getObjectPropertyNames(List<Column> columns) {
		Set<ObjectPropertyName> names = Sets.newHashSetWithExpectedSize(columns.size());
		for (Column column : columns) {
			ObjectPropertyName property = ObjectPropertyName.getPropertyNameByExpressionName(column.getField());
			names.add(property);
		}
		names.add(ObjectPropertyName.ID);
		return names.toArray(new ObjectPropertyName[names.size()]);
	}

	/**
	 * Builds the DataSubset record with fields in this order: startIndex, batchSize, sort records,
	 * totalCount, data and identifiers. Each dictionary is wrapped in a Variant, and its
	 * identifier is the string form of its "id" value.
	 */
	static Value resultPageToValue(ResultPage resultPage, List<SortInfo> listOfSortInfo, int startIndex, int batchSize) {
		Dictionary[] dictionaries = (Dictionary[]) resultPage.getResults();
		int dictionariesLength = dictionaries.length;
		Variant[] objects = new Variant[dictionariesLength];
		Variant[] identifiers = new Variant[dictionariesLength];
		for (int i = 0; i < dictionariesLength; i++) {
			Dictionary dictionary = dictionaries[i];
			objects[i] = new Variant(Type.DICTIONARY.valueOf(dictionary));
			Value stringId = Type.STRING.valueOf(dictionary.getValue("id").toString());
			identifiers[i] = new Variant(stringId);
		}

		Type sortInfoType = Type.getType(SortInfo.QNAME);
		int listOfSortInfoSize = listOfSortInfo.size();
		Record[] listOfSortInfoRecords = new Record[listOfSortInfoSize];
		for (int i = 0; i < listOfSortInfoSize; i++) {
			SortInfo sortInfo = listOfSortInfo.get(i);
			String field = sortInfo.getField();
			boolean ascending = sortInfo.isAscending();
			// SortInfo records store ascending as 1 or 0.
			Object[] fields = new Object[] { field, (ascending ? 1 : 0) };
			listOfSortInfoRecords[i] = new Record(sortInfoType, fields);
		}

		// totalCount comes from the page's available-item count rather than from the number of
		// results returned.
		int totalCount = resultPage.getAvailableItems();
		Object dataSubsetFields = new Object[] { startIndex, batchSize, listOfSortInfoRecords, totalCount, objects, identifiers };
		Type dataSubsetType = Type.getType(DataSubset.QNAME);
		return dataSubsetType.valueOf(new Record(dataSubsetType, dataSubsetFields));
	}

	/**
	 * Positional calls are rejected; only eval0 with keywords does work.
	 */
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
	}

}
