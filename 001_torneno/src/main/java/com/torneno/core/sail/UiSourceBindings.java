/*
 * Declares a fixed set of binding keys, each an Id made of a Domain and a name, and seeds them
 * into a set of bindings before evaluation. The two populate overloads walk the same 44 keys in
 * the same order. The AppianBindings overload stores a starting value for each key, while the
 * StructureBindings overload stores only a StructureType built from the matching Type. Both write
 * through setIfAbsent, so entries a caller placed first are kept. A null bindings object makes
 * either method return without doing anything.
 */
package com.torneno.core.sail;

import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.expr.portable.Type.DICTIONARY;
import static com.torneno.core.expr.portable.Type.INTEGER;
import static com.torneno.core.expr.portable.Type.LIST_OF_STRING;
import static com.torneno.core.expr.portable.Type.LIST_OF_VARIANT;
import static com.torneno.core.expr.portable.Type.MAP;
import static com.torneno.core.expr.portable.Type.NULL;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.core.expr.portable.Type.TIMESTAMP;
import static com.torneno.core.expr.reaction.Save.SAVE_VALUE;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.structure.StructureType;
import com.torneno.core.type.Cast;

/**
 * Static-only holder: every key is a public constant shared by all callers, and each Id object is
 * created once, when the class loads.
 */
public final class UiSourceBindings {
  private UiSourceBindings() {
    /* prevent instantiation */
  }

  public static final Id SAVE_ERRORS = new Id(Domain.SASA, "saveErrors");
  public static final Id ERROR = new Id(Domain.FLOW, "error");

  /**
   * Dialog keys: populate seeds the two id lists with empty lists and the other three with typed
   * DICTIONARY nulls.
   */
  public static final Id FLOW_DIALOGS = new Id(Domain.FLOW, "dialogs");
  public static final Id FLOW_DIALOG_IDS = new Id(Domain.FLOW, "dialogIds");
  public static final Id FLOW_DIALOG_CLOSED_IDS = new Id(Domain.FLOW, "dialogClosedIds");
  public static final Id FLOW_DIALOG_SAVE_REQUESTS = new Id(Domain.FLOW, "dialogSaves");
  public static final Id FLOW_DIALOG_DUMMY_STATE = new Id(Domain.FLOW, "dialogDummyState");

  public static final Id FLOW_ACTIVE_REQUIREDNESS = new Id(Domain.FLOW, "activeRequiredness");
  public static final Id FLOW_IS_EVAL = new Id(Domain.FLOW, "isEvalMode");
  public static final Id FLOW_IS_FIRST_EVAL = new Id(Domain.FLOW, "isFirstEval");
  public static final Id FLOW_UPLOADS = new Id(Domain.FLOW, "uploads");
  public static final Id FLOW_BANNER_TEXT = new Id(Domain.FLOW, "bannerText");
  public static final Id FLOW_EVAL_PATH_SEGMENT_CODES = new Id(Domain.FLOW, "evalPathSegmentCodes");

  public static final Id FLOW_UI_TRIGGERS = new Id(Domain.FLOW, "uiTriggers");
  public static final Id FLOW_REFRESH = new Id(Domain.FLOW, "refresh");
  public static final Id FLOW_FORM_FACTOR_REFRESH_COUNT = new Id(Domain.FLOW, "formFactorRefreshCount");
  public static final Id FLOW_EVALUATION_EPOCH = new Id(Domain.FLOW, "evaluationEpoch");
  public static final Id FLOW_ES_ID = new Id(Domain.FLOW, "esId");
  public static final Id FLOW_REFRESH_AFTER_RECORD_ACTION = new Id(Domain.FLOW, "refreshAfterRecordAction");
  public static final Id FLOW_REFRESH_AFTER_RECORD_SMART_SERVICE = new Id(Domain.FLOW, "refreshAfterRecordSmartService");
  public static final Id FLOW_REFRESH_AFTER_EXTERNAL_REACTION = new Id(Domain.FLOW, "refreshAfterExternalReaction");
  public static final Id FLOW_USER_FILTER_SET_DATA = new Id(Domain.FLOW, "userFilterSetData");
  public static final Id FLOW_COMPONENT_PATH_TO_EXPAND = new Id(Domain.FLOW, "componentPathToExpand");
  public static final Id FLOW_DIRTY_FLAG = new Id(Domain.FLOW, "dirty");
  public static final Id FLOW_RECORDED_USER_UPDATES = new Id(Domain.FLOW, "recordedUserUpdates");
  public static final Id FLOW_SHOULD_RECORD_UPDATES = new Id(Domain.FLOW, "shouldRecordUpdates");
  public static final Id FLOW_DISABLE_VALIDATION = new Id(Domain.FLOW, "disableValidation");
  public static final Id FLOW_TIMERS = new Id(Domain.FLOW, "timers");
  public static final Id FLOW_LV_TIMER_ACTIVATED = new Id(Domain.FLOW, "lvTimerActivated");
  public static final Id FLOW_LV_TIMER_REQUESTED = new Id(Domain.FLOW, "lvTimerRequested");
  public static final Id FLOW_FORM_FACTORS = new Id(Domain.FLOW, "formFactors");
  public static final Id FLOW_ASYNC_EVENT_STREAMS = new Id(Domain.FLOW, "asyncEventStreams");

  public static final Id DATA_RECORD_FIELDS = new Id(Domain.DATA, "recordFields");
  public static final Id DATA_RECORD_RELATIONSHIPS = new Id(Domain.DATA, "recordRelationships");
  public static final Id DATA_RECORD_SEARCH_RESULTS = new Id(Domain.DATA, "recordSearchResults");

  public static final Id FLOW_DYNAMIC_PARALLEL_SLOW = new Id(Domain.FLOW, "dynamicParallelSlow");
  public static final Id FLOW_DYNAMIC_PARALLEL_FAST = new Id(Domain.FLOW, "dynamicParallelFast");
  public static final Id FLOW_TEST_COUNT = new Id(Domain.FLOW, "testCount");
  public static final Id FLOW_VALIDATION_LIFE_CYCLE_ID = new Id(Domain.FLOW, "validationLifeCycleId");

  public static final Id ENV_CLIENT_MODE = new Id(Domain.ENVIRONMENT, "clientMode");
  public static final Id ENV_CLIENT_STATE_METADATA = new Id(Domain.ENVIRONMENT, "clientMetadataMap");
  public static final Id ENV_CLIENT_LOCALE = new Id(Domain.ENVIRONMENT, "locale");
  public static final Id ENV_CLIENT_FEATURES = new Id(Domain.ENVIRONMENT, "features");
  public static final Id ENV_CLIENT_FORMFORMAT = new Id(Domain.ENVIRONMENT, "formformat");
  public static final Id ENV_CLIENT_FORM_FACTOR = new Id(Domain.ENVIRONMENT, "formFactor");
  public static final Id ENV_CLIENT_USERAGENT = new Id(Domain.ENVIRONMENT, "userAgent");
  public static final Id ENV_CLIENT = new Id(Domain.ENVIRONMENT, "client");
  public static final Id ENV_URI_INFO = new Id(Domain.ENVIRONMENT, "uri");
  public static final Id ENV_CLIENT_STATEFUL = new Id(Domain.ENVIRONMENT, "stateful");
  /**
   * These are plain String constants rather than Ids, so neither names a binding and neither
   * populate method touches them.
   */
  public static final String ENV_CLIENT_FEATURES_HEXCODE_KEY = "_HEXCODE";
  public static final String OFFLINE_BATCHED_REQUESTS_OPTIMIZATION_ENABLED = "offlineBatchedRequestsOptimizationEnabled";
  public static final Id ENV_SUBMISSION_LOCATION = new Id(Domain.ENVIRONMENT, "submissionLocation");
  public static final Id ENV_CAPTURE_SUBMISSION_LOCATION = new Id(Domain.ENVIRONMENT, "captureSubmissionLocation");
  public static final Id ENV_UI_OFFLINE_ENABLED = new Id(Domain.ENVIRONMENT, "uiOfflineEnabled");
  public static final Id ENV_IN_RECORD_ACTION_DIALOG = new Id(Domain.ENVIRONMENT, "inRecordActionDialog");
  public static final Id ENV_ALLOW_DESIGNER_MANAGED_FILE_UPLOAD = new Id(Domain.ENVIRONMENT, "allowDesignerManagedFileUpload");
  public static final Id ENV_RULE_INPUT_VALUES = new Id(Domain.ENVIRONMENT, "ruleInputValues");
  /**
   * Uses Domain.CT rather than ENVIRONMENT even though it sits among the environment keys;
   * populate seeds it with the current clock time.
   */
  public static final Id EVAL_START_TIME = new Id(Domain.CT, "ct");
  public static final Id ENV_CONTEXT_CACHE_KEY = new Id(Domain.ENVIRONMENT, "contextCacheKey");

  public static final Id FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT = new Id(Domain.FLOW, "previousAsyncEvalsInFlight");

  /**
   * Seeds starting values in groups that mirror the StructureBindings overload, so a key added
   * here should also be added there with its Type.
   */
  public static void populate(AppianBindings b) {
    // A null bindings object is tolerated: the method returns without seeding anything and throws
    // no exception.
    if (b == null) {
      return;
    }
    // Values are built eagerly as arguments, so each valueOf or nullValue call runs even when the
    // key is already present and its result is then not stored.
    b.setIfAbsent(FLOW_UPLOADS, DICTIONARY.valueOf(null));
    b.setIfAbsent(FLOW_BANNER_TEXT, NULL.nullValue());
    b.setIfAbsent(FLOW_REFRESH, NULL.nullValue());
    // FLOW_EVALUATION_EPOCH, the three refresh-after counters and the form-factor refresh count
    // start at INTEGER 0 rather than a typed null.
    b.setIfAbsent(FLOW_EVALUATION_EPOCH, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_REFRESH_AFTER_RECORD_ACTION, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_REFRESH_AFTER_RECORD_SMART_SERVICE, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_REFRESH_AFTER_EXTERNAL_REACTION, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_FORM_FACTOR_REFRESH_COUNT, INTEGER.valueOf(0));
    // Filter-set data starts as an empty map value, not MAP.nullValue() as the timer maps further
    // down do; FLOW_ASYNC_EVENT_STREAMS gets the same empty-map start.
    b.setIfAbsent(FLOW_USER_FILTER_SET_DATA, MAP.valueOf(ImmutableDictionary.empty()));
    // This is a typed INTEGER null, distinct from the untyped NULL.nullValue() used for the banner
    // and refresh keys above.
    b.setIfAbsent(FLOW_COMPONENT_PATH_TO_EXPAND, INTEGER.nullValue());

    // SAVE_VALUE and Variable.EVAL_PATH are keys owned by other classes, but they are seeded here
    // together with the flow keys.
    b.setIfAbsent(SAVE_VALUE, NULL.nullValue());
    b.setIfAbsent(Variable.EVAL_PATH, NULL.nullValue());
    // Each call allocates a new zero-length Variant array, so both dialog id lists start empty
    // rather than null.
    b.setIfAbsent(FLOW_DIALOG_IDS, LIST_OF_VARIANT.valueOf(new Variant[0]));
    b.setIfAbsent(FLOW_DIALOG_CLOSED_IDS, LIST_OF_VARIANT.valueOf(new Variant[0]));
    b.setIfAbsent(FLOW_DIALOG_SAVE_REQUESTS, DICTIONARY.nullValue());
    b.setIfAbsent(FLOW_DIALOGS, DICTIONARY.nullValue());
    b.setIfAbsent(FLOW_DIALOG_DUMMY_STATE, DICTIONARY.nullValue());
    b.setIfAbsent(FLOW_ACTIVE_REQUIREDNESS, LIST_OF_VARIANT.nullValue());
    b.setIfAbsent(FLOW_UI_TRIGGERS, NULL.nullValue());
    b.setIfAbsent(FLOW_TIMERS, MAP.nullValue());
    b.setIfAbsent(FLOW_LV_TIMER_ACTIVATED, MAP.nullValue());
    b.setIfAbsent(FLOW_LV_TIMER_REQUESTED, MAP.nullValue());
    // FLOW_IS_FIRST_EVAL and ENV_CLIENT_STATEFUL start from BOOLEAN.valueOf(0), while
    // ENV_ALLOW_DESIGNER_MANAGED_FILE_UPLOAD below starts from Value.TRUE.
    b.setIfAbsent(FLOW_IS_FIRST_EVAL, BOOLEAN.valueOf(0));
    b.setIfAbsent(FLOW_FORM_FACTORS, LIST_OF_STRING.nullValue());
    b.setIfAbsent(FLOW_TEST_COUNT, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_VALIDATION_LIFE_CYCLE_ID, INTEGER.valueOf(0));
    b.setIfAbsent(FLOW_ASYNC_EVENT_STREAMS, MAP.valueOf(ImmutableDictionary.empty()));

    // The three record data keys start as typed MAP nulls.
    b.setIfAbsent(DATA_RECORD_FIELDS, MAP.nullValue());
    b.setIfAbsent(DATA_RECORD_RELATIONSHIPS, MAP.nullValue());
    b.setIfAbsent(DATA_RECORD_SEARCH_RESULTS, MAP.nullValue());

    // Most client environment keys start as untyped NULL nulls here, while the StructureBindings
    // overload declares them as STRING or DICTIONARY.
    b.setIfAbsent(ENV_CLIENT_MODE, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_STATE_METADATA, DICTIONARY.nullValue());
    b.setIfAbsent(ENV_CLIENT_LOCALE, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_FEATURES, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_FORMFORMAT, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_FORM_FACTOR, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_USERAGENT, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT, NULL.nullValue());
    b.setIfAbsent(ENV_CLIENT_STATEFUL, BOOLEAN.valueOf(0));
    b.setIfAbsent(ENV_URI_INFO, MAP.nullValue());
    // Reads System.currentTimeMillis() on every call and converts it with Cast.toKTimestamp.
    // Because the argument is built before setIfAbsent runs, an existing start time is kept, but
    // the clock is still read.
    b.setIfAbsent(EVAL_START_TIME, TIMESTAMP.valueOf(Cast.toKTimestamp(System.currentTimeMillis())));
    b.setIfAbsent(ENV_ALLOW_DESIGNER_MANAGED_FILE_UPLOAD, Value.TRUE);
    b.setIfAbsent(ENV_CONTEXT_CACHE_KEY, NULL.nullValue());

    b.setIfAbsent(FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT, LIST_OF_STRING.nullValue());
  }

  /**
   * Sets the well-known UI Source Bindings if they are not already set.
   *
   * @param b the bindings to populate; ignored if null
   */
  public static void populate(StructureBindings b) {
    if (b == null) {
      return;
    }

    // Each key gets a new StructureType wrapping the Type named here, so only the shape each key
    // is declared to hold is recorded, never a value.
    b.setIfAbsent(FLOW_UPLOADS, new StructureType(DICTIONARY));
    b.setIfAbsent(FLOW_BANNER_TEXT, new StructureType(NULL));
    b.setIfAbsent(FLOW_REFRESH, new StructureType(NULL));
    b.setIfAbsent(FLOW_EVALUATION_EPOCH, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_REFRESH_AFTER_RECORD_ACTION, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_REFRESH_AFTER_RECORD_SMART_SERVICE, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_REFRESH_AFTER_EXTERNAL_REACTION, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_FORM_FACTOR_REFRESH_COUNT, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_USER_FILTER_SET_DATA, new StructureType(MAP));
    // Declared INTEGER, which matches the typed INTEGER null seeded for this key in the value
    // overload.
    b.setIfAbsent(FLOW_COMPONENT_PATH_TO_EXPAND, new StructureType(INTEGER));
    // SAVE_VALUE, EVAL_PATH and FLOW_UI_TRIGGERS are declared with the NULL type, as are the
    // banner and refresh keys above and ENV_CONTEXT_CACHE_KEY below.
    b.setIfAbsent(SAVE_VALUE, new StructureType(NULL));
    b.setIfAbsent(Variable.EVAL_PATH, new StructureType(NULL));
    b.setIfAbsent(FLOW_DIALOG_IDS, new StructureType(LIST_OF_VARIANT));
    b.setIfAbsent(FLOW_DIALOG_CLOSED_IDS, new StructureType(LIST_OF_VARIANT));
    b.setIfAbsent(FLOW_DIALOG_SAVE_REQUESTS, new StructureType(DICTIONARY));
    b.setIfAbsent(FLOW_DIALOGS, new StructureType(DICTIONARY));
    b.setIfAbsent(FLOW_DIALOG_DUMMY_STATE, new StructureType(DICTIONARY));
    b.setIfAbsent(FLOW_ACTIVE_REQUIREDNESS, new StructureType(LIST_OF_VARIANT));
    b.setIfAbsent(FLOW_UI_TRIGGERS, new StructureType(NULL));
    b.setIfAbsent(FLOW_TIMERS, new StructureType(MAP));
    b.setIfAbsent(FLOW_LV_TIMER_ACTIVATED, new StructureType(MAP));
    b.setIfAbsent(FLOW_LV_TIMER_REQUESTED, new StructureType(MAP));
    b.setIfAbsent(FLOW_IS_FIRST_EVAL, new StructureType(BOOLEAN));
    b.setIfAbsent(FLOW_FORM_FACTORS, new StructureType(LIST_OF_STRING));
    b.setIfAbsent(FLOW_TEST_COUNT, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_VALIDATION_LIFE_CYCLE_ID, new StructureType(INTEGER));
    b.setIfAbsent(FLOW_ASYNC_EVENT_STREAMS, new StructureType(MAP));

    b.setIfAbsent(DATA_RECORD_FIELDS, new StructureType(MAP));
    b.setIfAbsent(DATA_RECORD_RELATIONSHIPS, new StructureType(MAP));
    b.setIfAbsent(DATA_RECORD_SEARCH_RESULTS, new StructureType(MAP));

    // Client mode, locale, form format, form factor, user agent and client are typed STRING here,
    // and client features DICTIONARY.
    b.setIfAbsent(ENV_CLIENT_MODE, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT_STATE_METADATA, new StructureType(DICTIONARY));
    b.setIfAbsent(ENV_CLIENT_LOCALE, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT_FEATURES, new StructureType(DICTIONARY));
    b.setIfAbsent(ENV_CLIENT_FORMFORMAT, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT_FORM_FACTOR, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT_USERAGENT, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT, new StructureType(STRING));
    b.setIfAbsent(ENV_CLIENT_STATEFUL, new StructureType(BOOLEAN));
    b.setIfAbsent(ENV_URI_INFO, new StructureType(MAP));
    // Only the type is recorded, so unlike the value overload, this one never reads the clock.
    b.setIfAbsent(EVAL_START_TIME, new StructureType(TIMESTAMP));
    b.setIfAbsent(ENV_ALLOW_DESIGNER_MANAGED_FILE_UPLOAD, new StructureType(BOOLEAN));
    b.setIfAbsent(ENV_CONTEXT_CACHE_KEY, new StructureType(NULL));

    // Keep this list in step with the value overload: both set the same 44 keys in the same order,
    // ending with this one.
    b.setIfAbsent(FLOW_PREVIOUS_ASYNC_EVALS_IN_FLIGHT, new StructureType(LIST_OF_STRING));

  }
}
