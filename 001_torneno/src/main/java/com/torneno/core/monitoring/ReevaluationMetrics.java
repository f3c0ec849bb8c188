package com.torneno.core.monitoring;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.List;
import java.util.Locale;

public interface ReevaluationMetrics {

  /**
   * Each kind is identified by its code. Changing a code changes both fromCode lookups and the
   * default key, while renaming a constant affects neither.
   */
  enum Kind {
    // Top level
    /**
     * Top level: The incremental effort NOT attributed to the start and save timers. REEVALUATION is
     * composed of Kind.LOAD, Kind.PARAM, Kind.BODY, Kind.ACTION, Kind.FUNCTION, Kind.SYSTEM_RULE,
     * Kind.RULE, Kind.LAMBDA, and Kind.SMART_SERVICE.
     */
    REEVALUATION("REEVALUATION"),

    /**
     * Top level: The incremental time from top-level starts to stops EXCEPT, if the previous created
     * kind was also UI, the delta between those is ignored. See
     * {@link ReevaluationMetrics#onReevaluationEnd} for how it's handled.
     */
    UI("UI"),

    /**
     * Top level: The total time spent between onSaveStart and onSaveEnd.
     */
    SAVE("SAVE"),

    /**
     * Lower level: The time spent saving each item. This is always within SAVE and / or SAVE LIST.
     */
    SAVE_LIST("N"),

    /**
     * Lower level: The time spent from ACTION START to the first saveStart which comprises if being
     * nested, an unsynchronized call, or just before a save list save action.
     */
    ACTION("ACTION"), FUNCTION("F"), RULE("R"), LAMBDA("LAMBDA"),

    // built-ins:
    SMART_SERVICE("SS"),

    /**
     * essentially built-ins. Navigate below if you want to see sub-expressions
     */
    SYSTEM_RULE("S"),

    // placeholder for rules hiding their internals
    HIDE_INTERNALS_RULE("H"),

    // Composites
    TYPE_CONSTRUCTOR("T"),

    // Extracted state
    /**
     * The *current* rule / function's time spent evaluating its values and code (not sub rule /
     * functions). But this is not an incremental amount. This should not be summed amongst columns,
     * but memoized. Body should only ever appear once per column.
     */
    BODY("B"),

    /**
     * The current column/rule/function's parameters.
     */
    PARAM("P"),

    /**
     * pack-and-parcel a state change we've proven we can handle because we know this is going to be
     * additive/incremental in specific places: either in a collect, or in a body, for example
     * `#'reconcile'(with(A: {a,b,c}, map!(getNumberValue, getNumberValue(A))))`
     */
    WITH("W"),

    /**
     * Local variable bindings such that we don't know what is or isn't a let or with.
     */
    LOCALVARIABLES("LV"),

    LOAD("L"),

    SYNTHETIC("SYNTH"),

    /**
     * Tracking for functions that use sandboxing. Sandboxing is when local variables get
     * incrementally added as a lambda is evaluated over an array. An example of a lambda that does
     * this internally is fn!a2a.
     */
    WRAP("WRAP");

    private final String code;
    private final String defaultKey;

    /**
     * The default key is the code lower-cased: SAVE_LIST gives "n", SMART_SERVICE gives "ss",
     * REEVALUATION gives "reevaluation".
     */
    Kind(String code) {
      this.code = code;
      this.defaultKey = code.toLowerCase(Locale.ROOT);
    }

    public String getDefaultKey() {
      return defaultKey;
    }

    public String getCode() {
      return code;
    }

    /**
     * Linear scan over all kinds. An unknown or null code returns null rather than throwing, so
     * callers must check. All codes are distinct, so at most one kind matches.
     */
    public static Kind fromCode(String code) {
      for (Kind v : Kind.values()) {
        if (v.getCode().equals(code)) {
          return v;
        }
      }
      return null;
    }
  }

  interface Snapshot {
    Value<ImmutableDictionary> toValue();

    /**
     * Ignores the duration when the body contains synthetic metrics.
     */
    Value<ImmutableDictionary> toValueIgnoreDuration();

    long getDuration();
  }

  /**
   * These key constants are implicitly public static final, as all interface fields are.
   */
  String TYPE_KEY = "t";

  String KEY_KEY = "k";

  String DURATION_KEY = "d";

  String PARAMS_KEY = "p";

  String BODY_KEY = "b";

  /**
   * Short keys and their long names in KEYS_DEBUG_STRING sit at matching positions ("t" with
   * "type", and so on). Keep both arrays aligned when adding a key.
   */
  String[] KEYS_STRING = new String[] { TYPE_KEY, KEY_KEY, DURATION_KEY, PARAMS_KEY, BODY_KEY };

  String[] KEYS_DEBUG_STRING =
      new String[] { "type", "key", "duration", "params", "body" };

  String getEsId();

  void setEsId(String esId);

  boolean isEnabled();

  /**
   * Runs when reevaluation begins. The kind is REEVALUATION so it gets an authentic start time.
   */
  void onReevaluationStart(String key);

  /**
   * Runs when reevaluation begins. The kind is REEVALUATION so it gets an authentic start time.
   */
  void onReevaluationStart(String key, boolean isUi);

  /**
   * Runs when reevaluation begins. The kind is REEVALUATION so it gets an authentic start time.
   */
  void onReevaluationStart(boolean isSave, boolean isUi);

  /**
   * Runs when reevaluation begins. The kind is REEVALUATION so it gets an authentic start time.
   */
  void onReevaluationStart(String key, boolean isSave, boolean isUi);

  /**
   * Runs when saving begins. The kind is SAVE so a new one without a timeline is spun up.
   */
  void onSaveStart();

  void start(Kind kind);

  void start(Kind kind, String key);

  void startHigherOrderFunctionApply(Kind kind, String key);

  /**
   * In a param, this captures any significant event that occurs and conditionally alters the
   * metrics.
   */
  void startWithinHigherOrder(Kind kind, String key);

  /**
   * Starts a node mid-stack where a value may have already been added to PARAMS but must be
   * temporarily saved by the node beneath us.
   */
  void startParam(int oldParamCursor, String key);

  void startSynthetic(RecordsMetricPathNode kind, List<RecordsMetricPathNode> elements, boolean hideInternals);

  Snapshot stopParam(int oldCursor, String key);

  Snapshot stop(Kind kind);

  Snapshot stop(Kind kind, String key);

  Snapshot stopWithinHigherOrder(Kind kind, String key);

  Snapshot stopSynthetic(RecordsMetricPathNode path);

  /**
   * Put the body, params, and ignorable end
   */
  void mergeBodyAndParams(Snapshot added);

  /**
   * Pushes complete +params to the global level captured snapshots meant for one function. When
   * this method is called, we are nested within the time and capture of the invoking rule's
   * parameter list. So whether we are a synthetic item or not, these things collapse into gross
   * time and are memoized as params.
   */
  void addParam(Snapshot added);

  /**
   * Adds the snapshot to the current node's body
   */
  void addBody(Snapshot added);

  /**
   * Makes a valid ReevaluationMetrics for separate persistence without any configuration.
   */
  Snapshot onReevaluationEnd(String key);

  /**
   * Makes a valid ReevaluationMetrics for separate persistence without any configuration.
   */
  Snapshot onReevaluationEnd();

  void onSaveEnd();

  /**
   * Graph re-builders need to know how to separate reevaluation from save metrics
   */
  void clearSaveMetrics();

  void removeNonSyntheticMetricsFromBody();

  /**
   * Used in exception handling to reset the state.
   */
  void clearParams();

  /**
   * Returns the snapshot of the entire metrics collection as it currently stands.
   */
  Snapshot getSnapshot();

  /**
   * Returns the snapshot of the save only
   */
  Snapshot getSaveSnapshot();

  int getSystemOrHideInternalsDepth();

  void setSystemOrHideInternalsDepth(int systemOrHideInternalsDepth);

  boolean isShortCircuited();

  void resetAndDisableCircuitBreaker();

}
