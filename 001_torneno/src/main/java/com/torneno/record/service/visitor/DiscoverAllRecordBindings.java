/*
 * Finds the record fields, relationships and search results that an expression's parse tree refers
 * to, and writes them to the source bindings as maps. getRecordReferenceVisitorResultsMap picks a
 * visitor. It uses the grid-field helper when its feature toggle is on and the tree passes
 * GRID_FIELD_VERSION_DETECTOR. Otherwise, or after any exception from that helper, it uses the
 * older VisitorHelper with RecordReferenceVisitor. Both paths return a map with the same three
 * keys, which discoverAndStoreAllPresentRecordBindings reads and stores. The static helpers below
 * turn visitor result sets into ImmutableDictionary values: lists of dictionaries for
 * relationships, and lists of query info strings for fields and search results.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordSearchResultData;
import com.torneno.core.data.SupportsQueryInfo;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.monitoring.DiscoveryHistogramMetric;
import com.torneno.core.expr.monitoring.ExpressionsMonitor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.FluentImmutableDictionary;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovers the record fields, relationships and search results referenced in an expression and stores them in the
 * source bindings.
 */
public final class DiscoverAllRecordBindings {

  /**
   * Holds only static members and is never instantiated.
   */
  private DiscoverAllRecordBindings() {
  }

  /**
   * Key names inside each relationship dictionary built by createRecordRelationshipsMap.
   */
  public static final String QUERY_INFO_KEY = "queryInfo";
  public static final String TARGET_RECORD_TYPE_UUID_KEY = "targetRecordTypeUuid";
  public static final String IS_VALID_KEY = "isValid";
  /**
   * Keys of the map returned by getRecordReferenceVisitorResultsMap and
   * getOldTreeVisitorResultsMap; both always fill all three.
   */
  public static final String RECORD_FIELDS = "recordFields";
  public static final String RECORD_RELATIONSHIPS = "recordRelationships";
  public static final String RECORD_SEARCH_RESULTS = "recordSearchResults";

  /**
   * Only a THESE_BUT_NOT_THOSE result from this detector keeps the grid-field helper in use; rules
   * are looked up through the environment's rule repository.
   */
  private static final TheseButNotThoseDetector GRID_FIELD_VERSION_DETECTOR = TheseButNotThoseDetector
      .builder()
      .theseUuids(
          "SYSTEM_SYSRULES_gridField_v3",
          "SYSTEM_SYSRULES_gridField_v2"
      )
      .butNotThoseUuids(
          "SYSTEM_SYSRULES_gridField_v1",
          "SYSTEM_SYSRULES_gridField"
      )
      .build();

  private static final Logger LOG = LoggerFactory.getLogger(DiscoverAllRecordBindings.class);

  /**
   * Reports each timing value to the RECORD_FIELD_BINDING_MILLISECONDS histogram; both visitor
   * helpers receive it.
   */
  public static final BiConsumer<Double, ExpressionsMonitor> OBSERVER =
      (value, expressionsMonitor) ->
          expressionsMonitor
              .getDiscoveryMetricsObserver()
              .observe(DiscoveryHistogramMetric.RECORD_FIELD_BINDING_MILLISECONDS, value);

  public static void discoverAndStoreAllPresentRecordBindings(
      Parse parsedExpression,
      AppianBindings sourceBindings,
      boolean alwaysRediscoverRecordBindings,
      ExpressionEnvironment expressionEnvironment) {
    // Discovery is skipped only when it is not forced and the field and relationship bindings
    // already hold non-null values. The search results binding is not checked, so it can stay
    // unset in that case.
    if (!alwaysRediscoverRecordBindings
        && !Value.isNull(sourceBindings.get(UiSourceBindings.DATA_RECORD_FIELDS))
        && !Value.isNull(sourceBindings.get(UiSourceBindings.DATA_RECORD_RELATIONSHIPS))) {
      return;
    }
    Tree parseTree = parsedExpression.getParseTree();
    Map<String, ImmutableDictionary> recordReferenceVisitorResultsMap =
        getRecordReferenceVisitorResultsMap(
            expressionEnvironment,
            parseTree,
            true
        );
    // All three gets find entries, because both builders of this map always put these keys.
    ImmutableDictionary recordRelationshipsMap = recordReferenceVisitorResultsMap.get(RECORD_RELATIONSHIPS);
    ImmutableDictionary recordFieldsMap = recordReferenceVisitorResultsMap.get(RECORD_FIELDS);
    ImmutableDictionary recordSearchResults = recordReferenceVisitorResultsMap.get(RECORD_SEARCH_RESULTS);

    // Each binding is overwritten on every pass that reaches here, and an empty dictionary is
    // stored when discovery found nothing.
    if (!recordRelationshipsMap.isEmpty()) {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_RELATIONSHIPS, Type.MAP.valueOf(recordRelationshipsMap));
    } else {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_RELATIONSHIPS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    }
    if (recordSearchResults.isEmpty()) {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_SEARCH_RESULTS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    } else {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_SEARCH_RESULTS, Type.MAP.valueOf(recordSearchResults));
    }
    if (!recordFieldsMap.isEmpty()) {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_FIELDS, Type.MAP.valueOf(recordFieldsMap));
    } else {
      sourceBindings.set(UiSourceBindings.DATA_RECORD_FIELDS, Type.MAP.valueOf(ImmutableDictionary.empty()));
    }
  }

  /**
   * isGlobalDiscovery is passed to the grid-field helper and decides whether a fallback is
   * counted; the old visitor path does not use it.
   */
  public static Map<String, ImmutableDictionary> getRecordReferenceVisitorResultsMap(
      ExpressionEnvironment expressionEnvironment, Tree parseTree, boolean isGlobalDiscovery) {
    Map<String, ImmutableDictionary> recordReferenceVisitorResultsMap = new HashMap<>();
    // With the toggle off, the old visitor is used directly. With it on, a non-null tree must also
    // pass the detector, while a null tree goes to the grid-field helper unchecked.
    boolean useNewGridFieldVisitorHelper = expressionEnvironment.getEvaluatorFeatureTogglesProvider()
        .getFeatureToggles().gridFieldRecordReferenceVisitorEnabled();

    if (parseTree != null && useNewGridFieldVisitorHelper) {
      TheseButNotThoseDetector.Result result = GRID_FIELD_VERSION_DETECTOR.detect(
          parseTree, (id) -> expressionEnvironment.getRuleRepository().getRuleById(id));

      useNewGridFieldVisitorHelper = TheseButNotThoseDetector.Result.THESE_BUT_NOT_THOSE == result;
    }

    if (useNewGridFieldVisitorHelper) {
      try {
        // The total counter rises before the helper runs, so it also counts attempts that end in
        // the fallback.
        expressionEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver()
            .incrementGridFieldDiscoveryTotalCounter();
        GridFieldRecordReferenceVisitorHelper gridFieldRecordReferenceVisitorHelper = new GridFieldRecordReferenceVisitorHelper(
            parseTree, expressionEnvironment, OBSERVER);
        RecordReferenceVisitorResults
            recordReferenceVisitorResults =
            gridFieldRecordReferenceVisitorHelper.getVisitorResults(isGlobalDiscovery);

        recordReferenceVisitorResultsMap.put(RECORD_RELATIONSHIPS,
            getRecordRelationshipsMap(recordReferenceVisitorResults));
        recordReferenceVisitorResultsMap.put(RECORD_FIELDS, getRecordFieldsMap(recordReferenceVisitorResults));
        recordReferenceVisitorResultsMap.put(
            RECORD_SEARCH_RESULTS,
            getRecordSearchResultsMap(recordReferenceVisitorResults));

        return recordReferenceVisitorResultsMap;
      } catch (Exception e) {
        LOG.error("Exception encountered in grid field tree visitor, falling back in try catch.", e);
        if (isGlobalDiscovery) {
          expressionEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver()
              .incrementGridFieldDiscoveryTryCatchCounter();
        }
        return getOldTreeVisitorResultsMap(expressionEnvironment, parseTree);
      }
    }
    return getOldTreeVisitorResultsMap(expressionEnvironment, parseTree);
  }

  public static Map<String, ImmutableDictionary> getOldTreeVisitorResultsMap(
      ExpressionEnvironment expressionEnvironment, Tree parseTree) {
    // A single helper feeds all three maps, and getVisitorResults is called on it once per map.
    VisitorHelper<RecordReferenceVisitorResults> recordReferenceVisitorHelper = new VisitorHelper<>(
        parseTree,
        false,
        expressionEnvironment,
        RecordReferenceVisitor.SUPPLIER,
        OBSERVER);
    Map<String, ImmutableDictionary> oldTreeVisitorResultsMap = new HashMap<>();

    oldTreeVisitorResultsMap.put(RECORD_RELATIONSHIPS, getRecordRelationshipsMap(recordReferenceVisitorHelper));
    oldTreeVisitorResultsMap.put(RECORD_FIELDS, getRecordFieldsMap(recordReferenceVisitorHelper));
    oldTreeVisitorResultsMap.put(
        RECORD_SEARCH_RESULTS,
        getRecordSearchResultsMap(recordReferenceVisitorHelper.getVisitorResults()));
    return oldTreeVisitorResultsMap;
  }

  /**
   * The overload that takes a VisitorHelper reads its results first; both forms then share
   * createRecordRelationshipsMap.
   */
  public static ImmutableDictionary getRecordRelationshipsMap(
      VisitorHelper<RecordReferenceVisitorResults> recordReferenceVisitorHelper) {
    RecordReferenceVisitorResults recordReferenceVisitorResults =
        recordReferenceVisitorHelper.getVisitorResults();
    Map<String, Set<RecordRelationshipData>> recordRelationships =
        recordReferenceVisitorResults.getRecordRelationships();

    return createRecordRelationshipsMap(recordRelationships);
  }

  public static ImmutableDictionary getRecordRelationshipsMap(
      RecordReferenceVisitorResults recordReferenceVisitorResults) {
    Map<String, Set<RecordRelationshipData>> recordRelationships =
        recordReferenceVisitorResults.getRecordRelationships();

    return createRecordRelationshipsMap(recordRelationships);
  }

  private static ImmutableDictionary createRecordRelationshipsMap(
      Map<String, Set<RecordRelationshipData>> recordRelationships) {
    FluentImmutableDictionary
        builder =
        new FluentImmutableDictionary();
    // Each key maps to a list with one dictionary per relationship, in the set's iteration order;
    // baseRecordTypeUuid is a literal key with no constant.
    recordRelationships.forEach((key, value) -> {
      ImmutableDictionary[]
          mapArray =
          value.stream()
              .map((data) -> ImmutableDictionary.of(
                  QUERY_INFO_KEY, Type.STRING.valueOf(data.getQueryInfo()),
                  TARGET_RECORD_TYPE_UUID_KEY, Type.STRING.valueOf(data.getTargetRecordTypeUuid()),
                  "baseRecordTypeUuid", Type.STRING.valueOf(data.getBaseRecordTypeUuid()),
                  IS_VALID_KEY, Type.getBooleanValue(data.isValid())

              ))
              .toArray(ImmutableDictionary[]::new);
      builder.put(key, Type.LIST_OF_MAP.valueOf(mapArray));
    });
    return builder.toImmutableDictionary();
  }

  public static ImmutableDictionary getRecordFieldsMap(
      VisitorHelper<RecordReferenceVisitorResults> recordReferenceVisitorHelper) {
    RecordReferenceVisitorResults recordReferenceVisitorResults =
        recordReferenceVisitorHelper.getVisitorResults();
    Map<String, Set<RecordFieldData>> recordFields = recordReferenceVisitorResults.getRecordFields();

    return createRecordFieldsMap(recordFields);
  }

  /**
   * Keeps only each search result's query info string, grouped under the visitor's own keys.
   */
  private static ImmutableDictionary getRecordSearchResultsMap(RecordReferenceVisitorResults recordVisitor) {
    Map<String, Set<RecordSearchResultData>> recordSearchResults = recordVisitor.getRecordSearchResults();
    FluentImmutableDictionary builder = new FluentImmutableDictionary();

    recordSearchResults.forEach((key, value) -> {
      String
          [] queryInfos =
          value.stream().map(RecordSearchResultData::getQueryInfo).toArray(String[]::new);
      builder.put(key, Type.LIST_OF_STRING.valueOf(queryInfos));
    });

    return builder.toImmutableDictionary();
  }

  private static ImmutableDictionary getRecordFieldsMap(RecordReferenceVisitorResults recordReferenceVisitorResults) {
    Map<String, Set<RecordFieldData>> recordFields = recordReferenceVisitorResults.getRecordFields();

    return createRecordFieldsMap(recordFields);
  }

  private static ImmutableDictionary createRecordFieldsMap(Map<String, Set<RecordFieldData>> recordFields) {
    FluentImmutableDictionary builder = new FluentImmutableDictionary();
    recordFields.forEach((key, value) -> {
      // The array holds each field's query info string, read through SupportsQueryInfo.
      String [] fieldUuids = value.stream().map(SupportsQueryInfo::getQueryInfo).toArray(String[]::new);
      builder.put(key, Type.LIST_OF_STRING.valueOf(fieldUuids));
    });
    return builder.toImmutableDictionary();
  }
}
