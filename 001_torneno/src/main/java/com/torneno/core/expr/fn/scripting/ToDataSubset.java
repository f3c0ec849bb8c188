package com.torneno.core.expr.fn.scripting;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Record;
import com.torneno.core.data.ValueFieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.Lexer;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.fn.scripting.todatasubset.SearchResultIndexResolver;
import com.torneno.core.expr.fn.scripting.todatasubset.ToDataSubsetIndex;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.AEDataComparator;
import com.torneno.core.util.FluentRecord;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.expr.lor.records.RecordSearchResultReference;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.AppianTypeLong;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

public class ToDataSubset extends PublicFunction {
    private static final long serialVersionUID = 1L;

    public static final String FN_NAME = "todatasubset";

    public static final String LOCAL_PART = "DataSubset";
    public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);

    public static final String START_INDEX_FIELD_NAME = "startIndex";
    public static final String BATCH_SIZE_FIELD_NAME = "batchSize";
    public static final String SORT_FIELD_NAME = "sort";
    public static final String TOTAL_COUNT_FIELD_NAME = "totalCount";
    public static final String RESULTS_FIELD_NAME = "data";
    public static final String IDENTIFIERS_FIELD_NAME = "identifiers";

    /**
     * This is read at sort time rather than at construction.
     */
    private transient final Supplier<Boolean> isStronglyTypedSearchResultsEnabledFn;

    public ToDataSubset(Supplier<Boolean> isStronglyTypedSearchResultsEnabledFn) {
        this.isStronglyTypedSearchResultsEnabledFn = isStronglyTypedSearchResultsEnabledFn;
    }

    @Override
    public boolean supportsKeywords() {
        return true;
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.UNSUPPORTED_IN_DYNAMIC_OFFLINE_AND_PORTALS;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // This method should never be called given that the function supports keywords
        throw new UnsupportedOperationException("Eval should never be called on " + FN_NAME);
    }

    @Override
    public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
        return toDataSubset(value, context.getSession(), isStronglyTypedSearchResultsEnabledFn);
    }

    public static Value<?> toDataSubset(Value<?>[] value, Session session, Supplier<Boolean> isStronglyTypedSearchResultsEnabledFn) {
        // Accepts one or two arguments: the value to page and an optional paging info.
        ParameterCountException.checkBackwardsCompatible(value, 1, 2);
        // Variants are unwrapped first so that a DataSubset held in a Variant is also recognised.
        Value arrayToPage = Devariant.devariant(value[0]);
        // Return the input unchanged if it is already a DataSubset
        if (!Value.isNull(arrayToPage)) {
            QName arrayQName = arrayToPage.getType().getQName();
            // Any paging info argument is ignored in this case.
            if (arrayQName.equals(QNAME)) {
                return arrayToPage;
            }
        }

        // Convert value to an array of values, wrapping a non-list value in a single-element array
        Value[] wrappedInput = asListOfVariantValue(arrayToPage);
        Value pagingInfo = null;
        PagingInfoWrapper pagingConfiguration = null;
        if (value.length == 2) {
            Type pagingInfoType = Type.getType(PagingInfoConstants.QNAME);
            // The second argument is cast to PagingInfo with the caller's session. A null result
            // means no paging and no sorting.
            pagingInfo = pagingInfoType.valueOf(Data.cast(
                    pagingInfoType, value[1].getType(), value[1].getValue(), session));
        }
        List<SortInfoWrapper> sort = null;
        if (!Value.isNull(pagingInfo)) {
            pagingConfiguration = PagingInfoWrapper.of(pagingInfo);
            sort = getSortInfo(pagingConfiguration);
        }

        // Indices are sorted rather than values so the identifiers field can report each item's
        // 1-based position in the input. Example: values c, a, b sorted ascending give indices 2,
        // 3, 1.
        Integer[] sortedIndices = null;
        if (null != sort && !sort.isEmpty()) {
            sortedIndices = new Integer[wrappedInput.length];
            for (int i = 0; i < wrappedInput.length; i++) {
                sortedIndices[i] = i + 1;
            }

            // The constructor throws IllegalArgumentException for a null entry or a blank field.
            // That happens outside the try block, so it is not wrapped in
            // ExpressionRuntimeException.
            Comparator<Value> comparator = new ComplexComparator(sort, session, isStronglyTypedSearchResultsEnabledFn);
            // Sort index based on value
            Arrays.sort(sortedIndices, (left, right) -> comparator.compare(wrappedInput[left - 1], wrappedInput[right - 1]));
        }

        try {
            return toPagedResults(wrappedInput, pagingConfiguration, sortedIndices);
        } catch (AppianException e) {
            throw new ExpressionRuntimeException(e);
        }
    }

    /**
     * @param pagingConfiguration PagingInfoWrapper configuration. May not be null.
     * @return A list of {@link SortInfoWrapper}
     */
    private static List<SortInfoWrapper> getSortInfo(PagingInfoWrapper pagingConfiguration) {
        return pagingConfiguration.getSortInfo().stream()
                // resolve each sort field before wrapping it again
                .map(sortInfo -> new SortInfoWrapper(SortInfoFieldResolver.getSortInfoField(sortInfo.getField()), sortInfo.isAscending()))
                .collect(Collectors.toList());
    }

    private static Value[] asListOfVariantValue(Value input) {
        // A null value, a null storage value or the null type all give an empty array, so
        // totalCount is 0.
        if (null == input || null == input.getValue() || AppianTypeLong.NULL.equals(input.getType().getTypeId())) {
            return new Value[0];
        }
        Type inputType = input.getType();
        if (!inputType.isListType()) {
            return new Value[] { input };
        }

        Type typeOfListItem = inputType.typeOf();
        Object[] listItems = (Object[]) input.getValue();
        List<Value> wrappedListItems = new ArrayList<>(listItems.length);
        for (Object item : listItems) {
            // List items that are not already Values are wrapped using the list's element type.
            if (item instanceof Value) {
                wrappedListItems.add((Value) item);
            } else {
                wrappedListItems.add(typeOfListItem.valueOf(item));
            }
        }

        return wrappedListItems.toArray(new Value[0]);
    }

    /**
     * This pages in input order. No sort is applied, even if pagingParams carries sort info.
     */
    public Value toPagedResults(Value[] input, PagingInfoWrapper pagingParams) throws AppianException {
        return toPagedResults(input, pagingParams, null);
    }

    /**
     * Takes results and returns a data subset record
     *
     * @param input               Input value array
     * @param pagingParams        PagingInfo object to apply paging and sorting. May be null.
     * @param pagedSortedResults  Optional parameters representing the processed sort order
     * @return The data subset value
     * @throws AppianException if the paging configuration start index is out of expected bounds.
     */
    private static Value toPagedResults(Value[] input, PagingInfoWrapper pagingParams, Integer[] pagedSortedResults) throws AppianException {
        // The defaults select the whole collection. The record stores the requested start index
        // and batch size, not the clamped values from getEffectivePagingParameters.
        int startIndex = 1;
        int pageSize = -1;
        if (pagingParams != null) {
            startIndex = pagingParams.getStartIndex();
            pageSize = pagingParams.getBatchSize();
        }

        FluentRecord fluentRecord =
                FluentRecord.create(Type.getType(QNAME))
                        .put(START_INDEX_FIELD_NAME, startIndex)
                        .put(BATCH_SIZE_FIELD_NAME, pageSize)
                        .put(SORT_FIELD_NAME, ( pagingParams != null ) ? pagingParams.getSortInfoRecord() : null)
                        .put(TOTAL_COUNT_FIELD_NAME, input.length)
                        .put(RESULTS_FIELD_NAME,
                                convertValueListToListOfValue(getPagedCollection(Arrays.asList(input), pagingParams, pagedSortedResults)))
                        .put(IDENTIFIERS_FIELD_NAME, getIndexRange(pagingParams, input.length, pagedSortedResults));

        return fluentRecord.toValue();
    }

    private static Value convertValueListToListOfValue(List<Value> input){
        if (input.size() == 0) {
            // An empty page still yields an empty list, never null.
            return Type.LIST_OF_VARIANT.valueOf(new Variant[]{});
        }
        Variant[] objects = new Variant[input.size()];
        for (int i = 0; i < input.size(); i ++) {
            Value value = input.get(i);
            if (value instanceof Variant) {
                objects[i] = (Variant) value;
            } else {
                // Every item becomes a Variant, so the data field is a list of variant whatever
                // the item types.
                objects[i] = new Variant(value);
            }
        }
        return Type.LIST_OF_VARIANT.valueOf(objects);
    }

    /**
     * @param input               The input collection of data.
     * @param pagingParams        PagingInfo object to apply paging and sorting. May be null.
     * @param pagedSortedResults  Optional parameters representing the processed sort order
     * @return A paged version of {@code input}, obeying the paging information specified in {@code pagingParams}.
     * @throws AppianException if the paging configuration start index is out of expected bounds.
     */
    private static <T> List<T> getPagedCollection(List<T> input, PagingInfoWrapper pagingParams, Integer[] pagedSortedResults) throws AppianException {
        PagingInfoTuple effectivePagingParams = getEffectivePagingParameters(pagingParams, input.size());
        int oneBasedStartIndex = effectivePagingParams.getStartIndex();
        int pageSize = effectivePagingParams.getPageSize();
        int zeroBasedStartIndex = oneBasedStartIndex - 1;
        int zeroBasedToIndex = pageSize + zeroBasedStartIndex;

        final List<T> collectedItems;

        // A zero page size, including a start past the end, yields an empty immutable list.
        if (pageSize > 0) {
            collectedItems = new ArrayList<T>(pageSize);
            if(null != pagedSortedResults){
                // Take the index specified sublist before using it to access the input
                List<Integer> pagedSortedIndices = Arrays.asList(pagedSortedResults).subList(zeroBasedStartIndex, zeroBasedToIndex);
                for (Integer i : pagedSortedIndices) {
                    collectedItems.add(input.get(i - 1));
                }
            } else {
                collectedItems.addAll(input.subList(zeroBasedStartIndex, zeroBasedToIndex));
            }
        } else {
            collectedItems = Collections.emptyList();
        }

        return collectedItems;
    }

    private static Value<Variant[]> getIndexRange(PagingInfoWrapper pagingParams, int totalItemCount, Integer[] pagedSortedResults) throws AppianException {
        PagingInfoTuple effectivePagingParams = getEffectivePagingParameters(pagingParams, totalItemCount);
        int oneBasedStartIndex = effectivePagingParams.getStartIndex();
        int zeroBasedStartIndex = oneBasedStartIndex - 1;
        int pageSize = effectivePagingParams.getPageSize();

        List<Variant> range = new ArrayList<>(pageSize);
        if (null != pagedSortedResults){
            // zeroBasedStartIndex + i stays in range because pageSize is clamped to the items
            // remaining.
            for (int i = 0; i < pageSize; i++) {
                range.add(new Variant(Type.INTEGER.valueOf(pagedSortedResults[zeroBasedStartIndex + i])));
            }
        } else {
            for (int i = 0; i < pageSize; i++) {
                // Example: start 3 with page size 2 gives identifiers 3 and 4.
                range.add(new Variant(Type.INTEGER.valueOf(oneBasedStartIndex + i)));
            }
        }

        Variant[] value = range.toArray(new Variant[0]);
        return Type.LIST_OF_VARIANT.valueOf(value);
    }

    /**
     * Calculates a valid start index and page size according to how they could be applied to a collection including effects of negative indices and out of bounds indices.
     *
     * @param pagingParams  The paging information configuration. May be null.
     * @param totalItemCount The number of elements in the collection for which this calculation is being performed.
     * @return A tuple where the first element is the 1-based start index and the second element is the number of elements in the page.
     * @throws AppianException when the start index in {@code pagingParams} is anything other than a positive integer.
     */
    private static PagingInfoTuple getEffectivePagingParameters(PagingInfoWrapper pagingParams, int totalItemCount) throws AppianException {
        int startIndex = 1;
        int pageSize = -1;
        if (pagingParams != null) {
            startIndex = pagingParams.getStartIndex();
            pageSize = pagingParams.getBatchSize();
        }

        final int minStartIndex = 1;
        // This check runs before the batch size is looked at, so a start below 1 fails even when a
        // negative batch size would select the whole collection.
        if (startIndex < minStartIndex) {
            throw new AppianException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, startIndex, minStartIndex);
        }

        if (pageSize > -1) {
            // 0-based index of the element we want the page to start at.
            int zeroBasedStartIndex = startIndex - 1;
            // There are (totalItemCount - zeroBasedStartIndex) elements remaining after the specified start index.
            pageSize = Math.max(0, Math.min(pageSize, totalItemCount - zeroBasedStartIndex));
        } else {
            // Any negative batch size returns the whole collection from index 1, whatever start
            // index was given.
            pageSize = totalItemCount;
            startIndex = 1;
        }

        return new PagingInfoTuple(startIndex, pageSize);
    }

    /**
     * Data-structure for holding the properties of the paging info, once a valid size and range have been calculated.
     */
    private final static class PagingInfoTuple {
        private final int startIndex;
        private final int pageSize;

        public PagingInfoTuple(int startIndex, int pageSize) {
            this.startIndex = startIndex;
            this.pageSize = pageSize;
        }

        public int getStartIndex() {
            return startIndex;
        }

        public int getPageSize() {
            return pageSize;
        }
    }

    /**
     * Util class to multi-sort composite objects
     */
    private final static class ComplexComparator extends AEDataComparator<Value> {

        private static final long serialVersionUID = 1L;
        private transient final Iterable<SortInfoWrapper> sort;
        private transient final Session session;
        private transient final Supplier<Boolean> isStronglyTypedSearchResultsEnabledFn;


        /**
         * @param sort                Non-nor-empty list of {@link SortInfoWrapper}
         * @param session             given session
         * @throws IllegalArgumentException if {@code sort} is either null, empty or contains any null or blank values
         */
        public ComplexComparator(List<SortInfoWrapper> sort,
                                 Session session, Supplier<Boolean> isStronglyTypedSearchResultsEnabledFn) {
            if (null == sort || sort.isEmpty()) {
                throw new IllegalArgumentException("sort should not be null nor empty");
            } else {
                // ensure that sort does not have any null or blank sort fields
                for (SortInfoWrapper s : sort) {
                    PortablePreconditions.checkNotNull(s, "sort should not have null items");
                    if (Strings.isBlank(s.getField())) {
                        throw new IllegalArgumentException("sort should not have blank sort fields");
                    }
                }
            }
            this.sort = sort;
            this.session = session;
            this.isStronglyTypedSearchResultsEnabledFn = isStronglyTypedSearchResultsEnabledFn;
        }

        private Iterable<SortInfoWrapper> getSort() {
            return this.sort;
        }

        @Override
        public int compare(Value left, Value right) {
            // Fields are applied in order, and a later field is consulted only when all earlier
            // ones compare equal.
            for (SortInfoWrapper sortField : getSort()) {
                int comparisonValue = compareSingleField(left, right, sortField.getField());
                if (comparisonValue != 0) {
                    if (sortField.isAscending()) {
                        return comparisonValue;
                    } else {
                        // Negating also flips the null ordering, so nulls come last for ascending
                        // fields and first for descending ones.
                        return -1 * comparisonValue;
                    }
                }
            }

            // If the items are the same (or the sort information does not return any comparison values)
            // then return 0
            return 0;
        }

        /**
         * Compares two instances of data with a field nested in a record.
         *
         * @param left      First instance being compared
         * @param right     Second instance being compared
         * @param sortField name of the nested field to compare
         * @return the comparison result, with null values ordered last
         */
        private int compareSingleField(Value<?> left, Value<?> right, String sortField) {
            // Comparing the same instance of data with the same field returns 0
            if (left == right) {
                return 0;
            }

            // Comparing against a null value pushes the null value after the non-null value
            // The `left` value is null
            if (null == left) {
                return 1;
            } else // The `right` value is null
            if (null == right) {
                return -1;
            }

            // Handle Variants
            left = Devariant.devariant(left);
            right = Devariant.devariant(right);

            Long leftFoundationTypeId = left.getType().getFoundation().getTypeId();
            // Sanity check to make sure we have valid data objects
            if (!AppianTypeLong.RECORD.equals(leftFoundationTypeId) && !AppianTypeLong.DICTIONARY.equals(leftFoundationTypeId) && !AppianTypeLong.MAP.equals(leftFoundationTypeId)) {
                throw new IllegalArgumentException("The given data type is not a complex type: " + left);
            }

            Long rightFoundationTypeId = right.getType().getFoundation().getTypeId();
            // Sanity check to make sure we have valid data objects
            if (!AppianTypeLong.RECORD.equals(rightFoundationTypeId) && !AppianTypeLong.DICTIONARY.equals(rightFoundationTypeId) && !AppianTypeLong.MAP.equals(rightFoundationTypeId)) {
                throw new IllegalArgumentException("The given data type is not a complex type: " + right);
            }

            // We choose the index which is appropriate for the way that the field name is formatted.
            // First, if the field name is in dot-notation we interpret it as a sequence of field names.
            // We use the dot notation to collect all of the field names to compare.
            // Second, we check whether the field name refers to a search result.
            // Third, a field name containing "/" is split into a sequence of field names.
            // Otherwise, treat the field name as a single field name.
            List<ToDataSubsetIndex> nestedIndices;
            // The dot check wins over the search-result and "/" checks, so a field containing a
            // dot is always parsed as dot notation.
            if (sortField.contains(Lex.Token.DOT.getText())) {
                nestedIndices = getNestedPropertyNamesFromDotNotation(sortField).stream()
                        .map(ToDataSubsetIndex::exactMatchIndex)
                        .collect(Collectors.toList());
            } else if (RecordSearchResultReference.isSearchResult(sortField)) {
                // The flag is read on every comparison, so its current value applies.
                nestedIndices = SearchResultIndexResolver.getNestedIndices(sortField, isStronglyTypedSearchResultsEnabledFn.get());
            } else if (sortField.contains("/")) {
                nestedIndices = Arrays.stream(sortField.split("/"))
                        .map(ToDataSubsetIndex::exactMatchIndex)
                        .collect(Collectors.toList());
            } else {
                nestedIndices = Collections.singletonList(ToDataSubsetIndex.exactMatchIndex(sortField));
            }

            Value<?> leftValue = selectNestedIndex(left, nestedIndices);
            Value<?> rightValue = selectNestedIndex(right, nestedIndices);

            Long leftValueTypeId = leftValue.getLongType();
            Long rightValueTypeId = rightValue.getLongType();

            // Type id 57 is treated as a null value and may be compared against any type
            if (!leftValueTypeId.equals(rightValueTypeId) && leftValueTypeId.longValue() != 57L && rightValueTypeId.longValue() != 57L) {
                // This exception propagates out of Arrays.sort and aborts the whole call.
                throw new AppianRuntimeException(new AppianException(ErrorCode.DATATYPE_FIELD_COMPARATOR_SORT_PROPERTIES_DIFFERENT_TYPES,
                        leftValueTypeId, rightValueTypeId, sortField));
            }
            // If the field represents a "Complex" type (non-primitive), then it doesn't make sense to try and
            // extract information from it. So when a field maps to a "complex" value, it will throw an exception.
            if (leftValueTypeId.longValue() != 57L &&
                (leftValueTypeId >= 500L || Type.getType(leftValueTypeId).isListType())) {
                // Type ids from 500 upward and list types are rejected as sort keys.
                throw new AppianRuntimeException(new AppianException(ErrorCode.DATATYPE_FIELD_COMPARATOR_SORT_PROPERTY_NOT_PRIMITIVE,
                        left.getType().getQName(), sortField, leftValue.getType().getQName()));
            }

            if (leftValue == rightValue) {
                return 0;
            }

            // A value that Value.isNull reports as null, but whose typed-value form holds a
            // non-null value, is not treated as null here. It falls through to valueCompareTo.
            boolean leftIsNull = leftValueTypeId.longValue() == 57L || isNullAndIsRepresentedWithJavaNullInTypedValueStorage(leftValue);
            boolean rightIsNull = rightValueTypeId.longValue() == 57L || isNullAndIsRepresentedWithJavaNullInTypedValueStorage(rightValue);

            // Left and right should be equal if they are both null
            if (leftIsNull && rightIsNull) {
                return 0;
            }
            // Only left is null
            else if (leftIsNull) {
                // Put null value to the right
                return 1;
            }
            // Only Right is null
            else if (rightIsNull) {
                // Put null value to the left
                return -1;
            }
            // Neither are null, so compare the values themselves
            else {
                return valueCompareTo(leftValue, rightValue);
            }
        }

        private boolean isNullAndIsRepresentedWithJavaNullInTypedValueStorage(Value<?> value) {
            if (!Value.isNull(value)) {
                return false;
            }

            final PortableTypedValue tv = value.external(session).toTypedValue();
            return tv == null || tv.getValue() == null;
        }

        private List<String> getNestedPropertyNamesFromDotNotation(String propertyNameInDotNotation) {
            TokenCollection tokens;
            try {
                // A lexer failure is reported as invalid dot notation, with the original exception
                // kept as the cause.
                tokens = Lexer.lexWithoutEvo(propertyNameInDotNotation).getTokens();
            } catch (ExpressionRuntimeException e) {
                throw new ExpressionRuntimeException(ErrorCode.INVALID_DOT_NOTATION, propertyNameInDotNotation, e);
            }
            List<String> propertyNames = new ArrayList<>();
            for (TokenText tokenText : tokens) {
                Object token = tokenText.getToken();
                // Grab out the raw property name words
                if (token instanceof Id) {
                    propertyNames.add(((Id) token).getOriginalExpression());
                }
                // Any token other than an identifier makes the dot notation invalid.
                else {
                    throw new ExpressionRuntimeException(ErrorCode.INVALID_DOT_NOTATION, propertyNameInDotNotation);
                }
            }
            return propertyNames;
        }

        /**
         * @param value Value wrapping a java value.
         * @param indices Iterable which ordered indices to use to select nested values
         *
         * @return the value reached by applying each index in turn, or the null value if an intermediate
         * value cannot be addressed by field.
         */
        private Value selectNestedIndex(Value value, List<ToDataSubsetIndex> indices) {
            for(ToDataSubsetIndex index : indices) {
                Object underlyingValue = value.getValue();
                // An intermediate value that cannot be addressed by field stops the walk and
                // yields the null value instead of throwing.
                if (underlyingValue != null && ! (underlyingValue instanceof ValueFieldAddressable)) {
                    return Type.NULL.nullValue();
                }

                ValueFieldAddressable valueFieldAddressable = (ValueFieldAddressable)underlyingValue;
                value = index.getFromMap(valueFieldAddressable);
            }

            return value;
        }
    }

    private static boolean isNullInteger(Integer integer) {
        // Integer.MIN_VALUE is handled the same as a Java null.
        return integer == null || integer.intValue() == Integer.MIN_VALUE;
    }

    public final static class PagingInfoWrapper {
        private final Integer startIndex;
        private final Integer batchSize;
        private final List<SortInfoWrapper> sortInfo;

        /**
         * Returns null for a null paging info, which callers treat as no paging.
         */
        public static PagingInfoWrapper of(Value pagingInfo) {
            if (Value.isNull(pagingInfo)) {
                return null;
            }

            return new PagingInfoWrapper(pagingInfo);
        }

        public PagingInfoWrapper(Value pagingInfo) {
            // The cast uses the default session, not the caller's.
            Record pagingInfoRecord = (Record) Data.cast(
                    Type.getType(PagingInfoConstants.QNAME), pagingInfo.getType(), pagingInfo.getValue(), DefaultSession.getDefaultSession());
            this.startIndex = (Integer) pagingInfoRecord.get("startIndex");
            this.batchSize = (Integer) pagingInfoRecord.get("batchSize");

            // sort may be null
            Record[] sort = (Record[]) pagingInfoRecord.get("sort");
            // A missing sort becomes an empty list, so getSortInfo never returns null.
            this.sortInfo = (sort == null) ?
                    Collections.emptyList() :
                    Arrays.stream(sort).map(SortInfoWrapper::new).collect(Collectors.toList());
        }

        public int getStartIndex() {
            // A null start index becomes 0, which getEffectivePagingParameters rejects as too
            // small.
            return ToDataSubset.isNullInteger(this.startIndex) ? 0 : this.startIndex.intValue();
        }

        public int getBatchSize() {
            // A null batch size becomes 0, so the page is empty rather than the whole collection.
            // Only a negative batch size selects everything.
            return ToDataSubset.isNullInteger(this.batchSize) ? 0 : this.batchSize.intValue();
        }

        public List<SortInfoWrapper> getSortInfo() {
            return this.sortInfo;
        }

        public Record[] getSortInfoRecord() {
            Record[] records = new Record[this.sortInfo.size()];

            for (int i = 0; i < this.sortInfo.size(); i++) {
                SortInfoWrapper sortInfoWrapper = this.sortInfo.get(i);

                FluentRecord fluentRecord =
                        FluentRecord.create(Type.getType(SortInfoConstants.QNAME))
                                .put("field", sortInfoWrapper.getField())
                                .put("ascending", sortInfoWrapper.isAscending() ? 1 : 0);

                records[i] = fluentRecord.toRecord();
            }

            return records;
        }
    }

    private final static class SortInfoWrapper {
        private final String field;
        private final Integer ascending;

        public SortInfoWrapper(Record sortInfo) {
            this.field = (String) sortInfo.get("field");
            this.ascending = (Integer) sortInfo.get("ascending");
        }

        public SortInfoWrapper(String field, boolean ascending) {
            this.field = field;
            if (Boolean.TRUE.equals(ascending)) {
                this.ascending = Constants.BOOLEAN_TRUE;
            } else {
                this.ascending = Constants.BOOLEAN_FALSE;
            }
        }

        public String getField() {
            return this.field;
        }

        public boolean isAscending() {
            // Any value other than null, Integer.MIN_VALUE or Constants.BOOLEAN_FALSE counts as
            // ascending.
            return !ToDataSubset.isNullInteger(this.ascending) && !Constants.BOOLEAN_FALSE.equals(this.ascending);
        }
    }
}
