package com.torneno.common.query;

import com.torneno.common.dml.Dml;
import com.torneno.core.API;
import com.torneno.core.Expression;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.AppianScriptEngine;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.Lex;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.config.xsd.XsdDatatypeConstants;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.NotThreadSafe;

import org.eclipse.emf.ecore.xml.type.internal.DataValue;

/**
 * Validates query parameters and builds a validated query if there are no errors.
 * The following rules must be adhered to in order to pass validation:
 * 
 * <ul>
 * <li>Query must define a paging info object</li>
 * <li>Start index must be >= 0</li>
 * <li>The selection projection (as defined by property aliases) must be unique if not null/empty string</li>
 * <li>If the selection is null or empty then the columns will be retrieved from the property descriptors</li>
 * <li>List type or record type values cannot be included in group-by, aggregation, filter or sort fields</li>
 * <li>If grouping is specified, there must be at least one group-by field, and each aggregation function must
 * be valid for the type of its field</li>
 * <li>If the grouping is specified, only one sort parameter can be specified and it must be an alias of the
 * aggregation</li>
 * <li>If no grouping is specified, only one sort parameter can be specified; a field that is not included
 * in the projection is added as a hidden column</li>
 * </ul>
 *
 */
@NotThreadSafe
public class TypedValueQueryValidator implements FilterPropertyValidator {

  /**
   * Stores the class for featureContext
   */
  protected final static Class FEATURE_CONTEXT_CLASS = TypedValueQueryValidator.class;

  /**
   * Default loading domain that is not exposed
   */
  private final static Domain DEFAULT_DOMAIN = Domain.RECORD_FIELD;

  /**
   * Storage for instance property descriptors visible in this browsing context.
   */
  protected final PropertyDescriptor[] properties;

  /**
   * Local copy of the service context required for validation
   */
  private final ServiceContext sc;

  /**
   * Local copy of field expressions transformed to {@link Id}.
   */
  private final Id[] definedIds;

  private final TypedValueCriteriaValidatorProvider criteriaValidatorProvider;

  /**
   * A validator that knows no properties.
   */
  public TypedValueQueryValidator(final ServiceContext sc) {
    this(sc, new PropertyDescriptor[0]);
  }

  public TypedValueQueryValidator(final ServiceContext sc, final PropertyDescriptor[] properties) {
    this(sc, properties, new TypedValueCriteriaValidatorProvider());
  }

  public TypedValueQueryValidator(final ServiceContext sc, final PropertyDescriptor[] properties,
      TypedValueCriteriaValidatorProvider criteriaValidatorProvider) {
    this.sc = sc;
    this.properties = properties;
    this.criteriaValidatorProvider = criteriaValidatorProvider;
    // definedIds parallels properties and supplies the variables that expressions may bind to
    // during discovery.
    int length = properties.length;
    this.definedIds = new Id[length];
    for (int i = 0; i < length; i++) {
      this.definedIds[i] = new Id(DEFAULT_DOMAIN, properties[i].getName());
    }
  }

  /**
   * Stores the cast to use for aggregation. Key is the alias and the value is the type of the datatype to cast to.
   */
  private final Map<String, Type> aggregationCastMap = new HashMap<String, Type>();

  /**
   * Stores the alias position for SQL generation or aggregation.
   * Key is the alias, and the value is the index position of alias
   */
  protected final Map<String, Integer> aliases = new LinkedHashMap<String, Integer>();

  /**
   * Parsed columns (Field or IdChains) arrays
   */
  protected IdChain[] columnsIdChains;

  /**
   * String representation of the {@link Id}
   * separated by dots ('.')
   */
  private String[][] aliasDotNotation;

  /**
   * Stores the field mapped by the alias
   */
  private String[] fields;

  /**
   * Counter used to build generated aliases.
   */
  private int aliasCounter = 0;

  private final static char CHAR = '_';
  private final static String ALIAS_PREFIX = "alias_";

  public Query<TypedValue> validate(final Query<TypedValue> query) {
    FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "validate");
    // Alias state lives on the instance and is reused across calls, so each validation starts from
    // empty maps and a zero counter.
    try {
      // Reset the validator for this loop
      aliasCounter = 0;
      aliases.clear();
      aggregationCastMap.clear();

      // Setup query builder
      final Query.Builder<TypedValue> builder = TypedValueQuery.builder();

      // Validate paging info
      PagingInfo pi = query.getPagingInfo();
      if (null == pi) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NULL_PAGING_INFO);
      }

      // Set paging info
      int startIndex = pi.getStartIndex();
      // A start index of zero is allowed; the batch size is passed on unchecked.
      if (0 > startIndex) {
        throw new AppianRuntimeException(ErrorCode.PAGING_CONFIGURATION_START_INDEX_TOO_SMALL, startIndex, 0);
      }
      builder.page(startIndex, pi.getBatchSize());
      boolean grouping = query.isGrouping();
      if (grouping) {
        Aggregation a = (Aggregation) query.getProjection();
        validateGrouping(builder, a, pi);
      } else {
        Selection a = (Selection) query.getProjection();
        List<Column> columns = null != a ? a.getColumns() : null;
        validateSelection(builder, columns, pi);
      }

      // Validate criteria
      validateCriteria(builder, query.getCriteria());

      // build and return
      return builder.build();
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * Returns the live map, which the next validate call clears and refills.
   */
  public Map<String, Integer> getAliasesPosition() {
    return aliases;
  }

  public String[][] getAliasDotNotation() {
    return aliasDotNotation;
  }

  public Map<String, Type> getAggregationCastMap() {
    return aggregationCastMap;
  }

  /**
   * Initializes the state to perform a validation of the projection
   * 
   * @param size size of the array
   */
  private void initializeArrays(int size) {
    // Each validation replaces the arrays rather than reusing earlier ones.
    columnsIdChains = Dml.take(size, IdChain.class);
    aliasDotNotation = Dml.take(size, String[].class);
    fields = Dml.take(size, String.class);
  }

  /**
   * Each array is replaced by one a slot longer, with the old entries copied to the front.
   */
  private void growArraysByOne() {
    int size = columnsIdChains.length + 1;
    IdChain[] idChainsTemp = columnsIdChains;
    columnsIdChains = Dml.take(size, IdChain.class);
    Dml.copy(idChainsTemp, columnsIdChains);
    String[][] aliasDotNotTemp = aliasDotNotation;
    aliasDotNotation = Dml.take(size, String[].class);
    Dml.copy(aliasDotNotTemp, aliasDotNotation);
    String[] fieldsTemp = fields;
    fields = Dml.take(size, String.class);
    Dml.copy(fieldsTemp, fields);
  }

  /**
   * Verify if the provided Aggregation object can be
   * converted into valid {@link Query} object.
   * @param builder The Query builder.
   * @param a aggregation
   * @param pi paging info
   */
  @SuppressWarnings("unchecked")
  protected void validateGrouping(final Query.Builder builder, final Aggregation a, final PagingInfo pi) {
    // Verify that the aggregation object extracted from the query has some columns
    List<AggregationColumn> aColumns = a.getColumns();
    // The arrays are sized to the column count before the loop because validateAlias writes into
    // them by index.
    if (null == aColumns || aColumns.isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NO_GROUP_BY_FIELDS);
    }
    int size = aColumns.size();
    initializeArrays(size);
    // Iterate over the aggregation columns to validate
    int gCount = 0;
    for (AggregationColumn ac : aColumns) {
      boolean nullAlias = isStringNil(ac.getAlias());
      if (ac.isGrouping()) {
        gCount++;
        String alias = validateAlias(ac.getAlias(), ac.getField());
        validateFieldDefinitionForGrouping(alias, ac.getField(), ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_GROUPING);
        // Rebuild the group column when no alias was given
        ac = nullAlias ? TypedValueQuery.TypedValueBuilder.Aggregator.group(ac) : ac;
        builder.groupBy(ac);
      }
      // Not grouping by it then it must have a valid function
      else {
        // Validate that the field function is valid (can be null)
        String alias = validateAlias(ac.getAlias(), ac.getField());
        validateFieldDefinitionForAggregation(alias, ac.getField(),
            ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_AGGREGATION, ac.getFunction());
        // Rebuilt with the alias chosen by validateAlias when the caller gave none.
        ac = nullAlias ? TypedValueQuery.TypedValueBuilder.Aggregator.aggregation(ac.getField(), alias, ac.isVisible(),
            ac.getFunction()) : ac;
        builder.aggregate(ac);
      }
    }

    // Ensure that we have at least one group by field
    if (0 == gCount) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NO_GROUP_BY_FIELDS);
    }

    // Verify sorting fields -- only aliases of the aggregation are permitted for sorting
    List<SortInfo> si = pi.getSort();
    if (null != si && !si.isEmpty()) {
      // There should only be one sort criteria
      if (1 < si.size()) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_CANNOT_SORT_BY_MULTIPLE_FIELDS);
      }

      // Validate that the field is a string and present
      SortInfo sort = si.get(0);
      String s = sort.getField();
      if (!existsAlias(s)) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_SORTING_INVALID_FIELD_GROUPING, sort.getField());
      }
      builder.sortBy(sort);
    } else { // Sort by the first column if no sort criteria exists
      // aliases keeps insertion order, so this is the first column's alias. At least one alias
      // exists here, because a group-by column with a blank field fails before this point.
      String cAlias = aliases.keySet().iterator().next();
      builder.sortBy(TypedValueQuery.TypedValueBuilder.Order.asc(cAlias));
    }
  }

  /**
   * Types are matched against the field type's foundation.
   */
  private static final Type[] VALID_AVG_SUM = { Type.INTEGER, Type.DOUBLE, Type.INTERVAL_D_S };

  private static final Type[] VALID_MAX_MIN = { Type.INTEGER, Type.DOUBLE, Type.INTERVAL_D_S, Type.BOOLEAN, Type.DATE,
      Type.DATE_WITH_TZ, Type.TIMESTAMP, Type.TIMESTAMP_WITH_TZ, Type.TIME };

  /**
   * Validates that the associated aggregation function is valid for the given data type.
   * @param af aggregation function
   * @param t type of the current chain
   * @param chain id chain of the field
   * @param alias alias under which the cast type is recorded
   * @throws InvalidTypeException throws this IF there is something wrong with the type
   */
  @VisibleForTesting
  void validateAggregationFunction(AggregationFunction af, Type t, IdChain chain, String alias)
      throws InvalidTypeException {
    Type[] validTypes = null;
    switch (af) {
    case AVG:
    case SUM:
      validTypes = VALID_AVG_SUM;
      break;
    case MAX:
    case MIN:
      validTypes = VALID_MAX_MIN;
      break;
    case COUNT:
      return;
    case INTERVAL_DAY:
    case INTERVAL_HOUR:
    case INTERVAL_WEEK:
      // This is not an AppianRuntimeException, so when it is reached through
      // validateFieldDefinitionInner it is wrapped there as EXPRESSION_INVALID carrying this
      // message.
      throw new IllegalArgumentException("The aggregation function " + af
          + " is only supported for queries against the search server.");
    default:
      break;
    }
    Type type = t.getFoundation();
    // Validate that the field function is valid
    boolean valid = Dml.in(type, validTypes);
    if (!valid) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_AGGREGATION_HEURISTIC, af,
          chain.getVariableName(), Arrays.toString(validTypes));
    }
    // COUNT has already returned and AVG records nothing, so only SUM, MAX and MIN store the
    // field's own type, not its foundation, under the alias.
    if (AggregationFunction.AVG != af)
      aggregationCastMap.put(alias, t);
  }

  /**
   * Returns all visible instance properties for the browsing context. This will always be a fixed
   * set unless the delegating object defines a different implementation.
   * @return array of {@link PropertyDescriptor}s
   */
  protected PropertyDescriptor[] getAllVisibleProperties() {
    return properties;
  }

  /**
   * Verify if the provided Selection object can be converted into valid {@link Query} builder
   * and has valid sorting columns.
   * @param builder The Query builder
   * @param columns selected columns, may be null or empty to select all visible properties
   * @param pi Paging information parameters (e.g. start index / sort / etc)
   */
  @SuppressWarnings("unchecked")
  private final void validateSelection(final Query.Builder builder, List<Column> columns, final PagingInfo pi) {
    // Run override method
    columns = validateColumns(columns);
    List<Column> cols;
    // Generate columns IF none were provided
    if (null == columns || 0 == columns.size()) {
      PropertyDescriptor[] properties = getAllVisibleProperties();
      int size = properties.length;
      cols = Lists.newArrayListWithCapacity(size);
      initializeArrays(size);
      // Properties are walked in their order, so for properties [a, b, c] the columns are a, b, c
      // with indexes a=0, b=1, c=2. The default sort therefore prefers the first property.
      for (int i = 0; i < properties.length; i++) {
        final String cName = properties[i].getName();
        final String alias = validateAlias(null, properties[i].getName());
        validateFieldDefinitionWithComplexTypeSupportForSelection(alias, cName);
        cols.add(TypedValueQuery.TypedValueBuilder.Selector.column(cName, alias));
      }
      if (cols.isEmpty()) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_NO_FIELDS);
      }
    } else {
      int size = columns.size();
      cols = Lists.newArrayListWithExpectedSize(size);
      initializeArrays(size);
      for (Column c : columns) {
        boolean nullAlias = isStringNil(c.getAlias());
        final String alias = validateAlias(c.getAlias(), c.getField());
        // First validate that the column is in the properties list being validated
        validateFieldDefinitionWithComplexTypeSupportForSelection(alias, c.getField());
        // Now make sure that the column selector is setup properly
        c = nullAlias ? TypedValueQuery.TypedValueBuilder.Selector.column(c.getField(), alias, c.isVisible()) : c;
        // Store the column in the array
        cols.add(c);
      }
    }

    // Set the projection
    builder.select(cols);

    // Iterates through all projected columns and use the first sortable column as default SortInfo
    // IF no sort info was provided by the caller
    List<SortInfo> sil = pi.getSort();
    if (null == sil || sil.isEmpty()) {
      SortInfo si = null;
      String field = null;
      int i = 0;
      // columnsIdChains and cols were filled in the same order, so i stays aligned with the
      // column. Any failure only skips that column.
      for (final IdChain idChain : columnsIdChains) {
        try {
          field = idChain.getVariableExpression();
          validateFieldDefinitionWithIdChainForSorting(idChain);
          Column c = cols.get(i);
          si = new SortInfo(c.getAlias(), true);
          break;
        } catch (Exception e) {
          ++i;
        }
      }
      if (null != si) {
        builder.sortBy(si);
      } else {
        // field holds the expression of the last column tried, or null when there were no columns.
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING, field);
      }
    } else {
      // Otherwise just check if the sort info exists as one of the projected fields -- run override
      builder.sortBy(validateExistingSortInfo(builder, sil));
    }

  }

  /**
   * Subclasses may replace the requested columns. A null or empty result selects all visible
   * properties.
   */
  protected List<Column> validateColumns(List<Column> columns) {
    return columns;
  }

  /**
   * Verify that an existing sort information (for instance an existing projection field) can be
   * used in sorting.
   * @param builder The Query builder
   * @param sil Sort information list extracted from PagingInfo
   * @return The SortInfo object that can be used in sorting
   */
  private final SortInfo validateExistingSortInfo(final Query.Builder builder, final List<SortInfo> sil) {
    // There should only be one sort criteria
    if (1 < sil.size()) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_CANNOT_SORT_BY_MULTIPLE_FIELDS);
    }

    // Get the corresponding SortInfo object
    SortInfo si = sil.iterator().next();
    String x = si.getField();

    // Verify if we have this field in our aliases set
    if (existsAlias(x)) {
      Integer idx = aliases.get(x);
      // A projected alias is sorted through its stored IdChain, so record or list columns are
      // rejected here.
      validateFieldDefinitionWithIdChainForSorting(columnsIdChains[idx]);
    } else {
      // If not then we need to insert it as a hidden column
      growArraysByOne();
      String alias = validateAlias(null, x);
      validateFieldDefinitionForSortInfo(alias, x, ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING);
      // Added as an invisible column so sorting on an unprojected field does not change the
      // visible result.
      builder.select(TypedValueQuery.TypedValueBuilder.Selector.column(x, alias, false));
      // Keeps the caller's sort direction but sorts by the new alias.
      si = new SortInfo(alias, si.isAscending());
    }
    // Return the existing sort info
    return si;
  }

  /**
   * Check whether a string is null or empty
   * @param str input string
   * @return true if null or empty
   */
  private boolean isStringNil(String str) {
    return null == str || str.isEmpty();
  }

  /**
   * Verify if the alias exists
   * @param alias input string alias
   * @return true if exists, false otherwise
   */
  private boolean existsAlias(String alias) {
    // A blank name never counts as an existing alias.
    return isStringNil(alias) ? false : aliases.containsKey(alias);
  }

  /**
   * Apply rough validations on the alias: unless it is a reserved property name,
   * it must be a valid XML name
   * @param alias
   */
  protected void validateAliasInner(String alias) {
    // Reserved property names are accepted even when they are not valid NCNames.
    if (!XsdDatatypeConstants.INSTANCE_PROPERTY_RESERVED_NAMES.contains(alias)
        && !DataValue.XMLChar.isValidNCName(alias)) {
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_ALIAS_NAME, alias);
    }
  }

  /**
   * Generate a new alias
   * @return String alias
   */
  private String generateAlias() {
    // Post-increment, so the first generated alias is alias_0.
    return ALIAS_PREFIX + aliasCounter++;
  }

  /**
   * Record the {@link IdChain} string representation of alias
   * @param nextIndex position of the alias
   * @param field field field expression (e.g. x.y.z + 10 + random_number())
   */
  private void recordAliasDotNotation(Integer nextIndex, String field) {
    List<String> props = Lex.getProperties(field);
    aliasDotNotation[nextIndex] = props.toArray(new String[props.size()]);
  }

  /**
   * Registers the alias for the field expression. A missing alias defaults to the field,
   * or to a generated alias if that one is already taken; an explicit alias must be unique.
   * @param alias string alias
   * @param field expression
   * @return String alias for expression
   */
  private String validateAlias(String alias, String field) {
    // A blank field registers nothing and returns the alias unchanged. The field check that
    // follows then rejects the blank expression.
    if (isStringNil(field)) {
      return alias;
    }
    // Indexes are handed out densely as 0, 1, 2, … in registration order, so an alias's index is
    // also its slot in fields, aliasDotNotation and columnsIdChains.
    Integer nextIndex = aliases.size();
    // With no alias the field itself becomes the alias, so the field must also pass the alias name
    // check. If that name is taken, a generated one is used: two unaliased "amount" columns become
    // "amount" and "alias_0".
    if (isStringNil(alias)) {
      alias = field;
      validateAliasInner(alias);
      if (aliases.containsKey(alias)) {
        alias = generateAlias();
      }
      // For a defaulted alias the dot notation comes from the field expression; for an explicit
      // alias it comes from the alias string.
      recordAliasDotNotation(nextIndex, field);
      aliases.put(alias, nextIndex);
    } else {
      validateAliasInner(alias);
      Integer idx;
      // put() returns the previous index for a duplicate explicit alias, which lets the error name
      // both fields. The map already holds the new index at that point, but validation stops with
      // the exception.
      if (null != (idx = aliases.put(alias, nextIndex))) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_ALIAS_NOT_UNIQUE, alias,
            Arrays.toString(new String[]{ fields[idx], field }));
      }
      recordAliasDotNotation(nextIndex, alias);
    }
    // The field is kept by index so a duplicate-alias error can name both fields.
    fields[nextIndex] = field;
    return alias;
  }

  /**
   * Attempts to find the type of the property with the given name.
   * @param varName variable name
   * @return data type for this variable, or null if there is no such property.
   */
  private Type getVariableType(String varName) {
    int length = this.properties.length;
    for (int i = 0; i < length; i++) {
      if (varName.equals(properties[i].getName())) {
        return properties[i].getType();
      }
    }
    return null;
  }

  /**
   * Verify that the expression is a valid selection column; complex types are allowed.
   * @param alias alias of the column
   * @param expr field expression
   */
  private void validateFieldDefinitionWithComplexTypeSupportForSelection(String alias, String expr) {
    validateFieldDefinitionInner(alias, false, expr, ErrorCode.QUERY_VALIDATOR_NULL_OR_EMPTY_EXPRESSION, null,
        ErrorCode.QUERY_VALIDATOR_INVALID_INDEXING_MULTIPLE, null);
  }

  /**
   * Verify that the selection column for sorting.
   * @param alias alias of the column
   * @param expr field expression
   * @param complexTypeErrorCode Exception code thrown IF the field is a complex type
   */
  private void validateFieldDefinitionForSortInfo(String alias, String expr, ErrorCode complexTypeErrorCode) {
    validateFieldDefinitionInner(alias, true, expr, ErrorCode.QUERY_VALIDATOR_SORTING_BLANK_FIELD,
        complexTypeErrorCode, complexTypeErrorCode, null);
  }

  /**
   * Verify that the expression of the {@link Id} is a valid data type for grouping.
   * @param alias alias of the column
   * @param expr expression, e.g. my_variable.x
   * @param complexTypeErrorCode Exception code thrown IF the Id chain resolution finds that it is a
   * complex type or a list with attributes
   */
  private Type validateFieldDefinitionForGrouping(String alias, String expr, ErrorCode complexTypeErrorCode) {
    return validateFieldDefinitionInner(alias, true, expr, ErrorCode.QUERY_VALIDATOR_NULL_OR_EMPTY_EXPRESSION,
        complexTypeErrorCode, complexTypeErrorCode, null);
  }

  private void validateFieldDefinitionForAggregation(String alias, String expr, ErrorCode complexTypeErrorCode,
      AggregationFunction af) {
    validateFieldDefinitionInner(alias, true, expr, ErrorCode.QUERY_VALIDATOR_NULL_OR_EMPTY_EXPRESSION,
        complexTypeErrorCode, complexTypeErrorCode, af);
  }

  /**
   * Verify that the {@link IdChain} is a valid column for sorting.
   * @param idChain the id chain of the column
   */
  protected void validateFieldDefinitionWithIdChainForSorting(IdChain idChain) {
    validateFieldDefinitionWithIdChain(null, true, idChain, ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING,
        ErrorCode.QUERY_VALIDATOR_INVALID_OPERATION_SORTING, null);
  }

  /**
   * Verify that the expression of the {@link Id} is a valid data type for filtering.
   * @param field field expression
   * @return Type for the field
   */
  @Override
  public Type validateFieldDefinitionForFilter(String field) {
    try {
      return validateFieldDefinitionInner(null, true, field, ErrorCode.QUERY_VALIDATOR_FILTER_BLANK_FIELD_NAME,
          ErrorCode.QUERY_VALIDATOR_FILTER_INVALID_FIELD_TYPE, ErrorCode.QUERY_VALIDATOR_FILTER_INVALID_FIELD_TYPE,
          null);
    } catch (AppianRuntimeException e) {
      // Aliases are not properties, so filtering on one fails discovery with INVALID_FIELD; that
      // case is reported as a more specific error.
      if (ErrorCode.QUERY_VALIDATOR_INVALID_FIELD == e.getErrorCode() && existsAlias(field)) {
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_ALIAS_NOT_ALLOWED);
      }
      // Otherwise rethrow the error
      throw e;
    }
  }

  /**
   * Verify that the expression of the {@link Id} is a valid data type for this query.
   * The expression must resolve to exactly one IdChain, which is stored for the alias
   * and checked at every level of the field dependencies.
   * @param expr field expression, e.g. x.y.z
   * @return Type of the field
   */
  protected Type validateFieldDefinitionInner(String alias, boolean disallowComplexFieldType, String expr,
      ErrorCode nullFieldErrorCode, ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode,
      AggregationFunction af) {
    // Check if the expression is not null or blank
    if (isStringNil(expr)) {
      throw new AppianRuntimeException(nullFieldErrorCode);
    }

    try {
      // Otherwise our expression now must resolve to an IdChain
      TopLevelDiscoveryBindings discoveryBindings = Discovery.discover(sc, DEFAULT_DOMAIN, definedIds, expr);
      // The expression must reference exactly one variable
      Set<IdChain> idChains = discoveryBindings.getIdChains();
      // An expression such as "a + b" binds two variables and a constant binds none; both are
      // rejected.
      if (idChains.size() != 1) {
        throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expr, "Unexpected count of record variables");
      }

      // Copy the first IdChain because we know there is only one
      IdChain idChain = idChains.iterator().next();

      // Store the IdChain in our saved reference
      if (!isStringNil(alias)) {
        // The alias was registered by validateAlias before this call, so its index exists. Filters
        // pass a null alias and store nothing.
        Integer idx = aliases.get(alias);
        columnsIdChains[idx] = idChain;
      }

      // Otherwise make sure that the IdChain is a valid type to be used in this query
      return validateFieldDefinitionWithIdChain(alias, disallowComplexFieldType, idChain, complexTypeErrorCode,
          indexOnMultipleErrorCode, af);
    } catch (AppianRuntimeException e) {
      // Rethrown unchanged so the generic catch below does not rewrap specific validation errors
      // as EXPRESSION_INVALID.
      throw e;
    }
    // Catch or throw a generic expression error if something went wrong while attempting the
    // discover the IdChain object
    catch (Exception e) {
      throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expr, e.getMessage());
    }

  }

  /**
   * Return the {@link Type} of the field referenced by the id chain, or null if the chain is empty.
   * @param idChain id chain of the field
   * @return Type for that property
   */
  protected Type validateFieldDefinitionWithIdChain(String alias, boolean disallowComplexFieldType, IdChain idChain,
      ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode, AggregationFunction af)
      throws InvalidTypeException {
    // Get our id chains array
    Id[] chain = idChain.getChain();
    // Run basic chain checks
    int length = chain.length;
    // An empty chain gets no type checks and yields null.
    if (0 == length) {
      return null;
    }

    // Get our original variable key and the corresponding data type
    String var = chain[0].getOriginalKey();
    Type type = getVariableType(var);
    // If we cannot resolve the field then we need to throw an exception because we do not
    // have access to this field at all
    if (null == type) {
      // Top-level names resolve only against the constructor's properties array, not against
      // getAllVisibleProperties.
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, idChain.getVariableName());
    }
    return validateDependenciesInner(alias, disallowComplexFieldType, af, type, complexTypeErrorCode,
        indexOnMultipleErrorCode, Dml.drop(1, chain), idChain);
  }

  /**
   * Verify that there are no LIST types at any level of this type. Throw an exception
   * IF any types of the chain are a LIST / RECORD / or is not accessible or available
   * at that level.
   * @param currentType
   * @param dotNotation
   * @exception InvalidTypeException
   */
  private Type validateDependenciesInner(String alias, boolean disallowComplexFieldType, AggregationFunction af,
      Type currentType, ErrorCode complexTypeErrorCode, ErrorCode indexOnMultipleErrorCode, Id[] dotNotation,
      IdChain chain) throws InvalidTypeException {
    int length = dotNotation.length;
    // Are there are no further dot notations then we need to return type at current level
    if (0 == length) {
      // Validate that the field function is valid (can be null)
      if (disallowComplexFieldType) {
        // Leaf types are only checked when complex types are disallowed. Selection allows record
        // and list leaves, but a list part way along the chain is still rejected below.
        if (currentType.isRecordType() || currentType.isListType()) {
          throw new AppianRuntimeException(complexTypeErrorCode, chain.getVariableName());
        } else if (null != af) {
          validateAggregationFunction(af, currentType, chain, alias);
        }
      }
      return currentType;
    } else {
      final Id nextId = dotNotation[0];
      final String oName = nextId.getOriginalKey();
      // Each dot step descends into the record property with that name. For a.b.c, b is looked up
      // in a's type and c in b's type.
      if (currentType.isRecordType()) {
        int idx = currentType.getInstancePropertyIndex(oName);
        // Check to see if the index in the dot notation exists in the current type
        if (-1 == idx) {
          // If not it means our dot notation is invalid and doesn't exist for this entity
          throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, chain.getVariableName());
        } else {
          PropertyDescriptor pd = currentType.getInstanceProperties()[idx];
          Id[] drop = Dml.drop(1, dotNotation);
          return validateDependenciesInner(alias, disallowComplexFieldType, af, pd.getType(), complexTypeErrorCode,
              indexOnMultipleErrorCode, drop, chain);
        }
      } else if (currentType.isListType()) {
        // The type is a list meaning that we still have additional dot
        // notation but the list type is not allowed
        throw new AppianRuntimeException(indexOnMultipleErrorCode, chain.getVariableName(), oName);
      } else {
        // Otherwise it means that the type at this level is not
        // primitive and no dots are defined at this level
        throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_INVALID_FIELD, chain.getVariableName());
      }
    }
  }

  private void validateCriteria(final Query.Builder builder, final Criteria criteria) {
    Criteria c = CriteriaValidator.validateCriteria(criteriaValidatorProvider, this, criteria);
    builder.criteria(c);
  }

  @Override
  public TypedValue getValue(final Filter filterToValidate) {
    FeatureContext.beginMethod(FEATURE_CONTEXT_CLASS, "getValue");
    try {
      TypedValue value = (TypedValue) filterToValidate.getValue();
      // A literal value takes priority; the expression is evaluated only when no value is set.
      if (null == value) {
        value = evaluateValueExpression(filterToValidate.getValueExpression());
      }
      return value;
    } finally {
      FeatureContext.endMethod();
    }
  }

  /**
   * A single engine is shared by all instances.
   */
  private static AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();

  @VisibleForTesting
  TypedValue evaluateValueExpression(final String valueExpression) {
    // A blank expression yields a null value rather than an error.
    if (isStringNil(valueExpression)) {
      return null;
    }
    try {
      AppianScriptContext scriptContext = AppianScriptContextBuilder.init().serviceContext(sc).build();
      Value<?> value = appianScriptEngine.eval(valueExpression, scriptContext);

      return (TypedValue) API.valueToTypedValue(value);
    } catch (Exception e) {
      // Any evaluation failure is reported as an invalid filter expression carrying the cause's
      // message.
      throw new AppianRuntimeException(ErrorCode.QUERY_VALIDATOR_FILTER_INVALID_EXPRESSION, e.getMessage());
    }
  }

  @Override
  public String validateFieldName(final String field) {
    // Field names are returned unchanged.
    return field;
  }

}
