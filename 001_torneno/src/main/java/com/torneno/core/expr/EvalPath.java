/*
 * Models where an evaluation currently is as an immutable chain of nodes. Each node holds a
 * parent, one segment and a shared EvalState of keyed settings: flags, handlers, listener stacks,
 * the rule stack, the save request. Segments can be a quoted keyword, a Long position or a nested
 * EvalPath. Every change returns a new node made by Builder, either a virtual copy that keeps the
 * same parent and segment, or a child one level deeper. When a save request is attached, its trap
 * id becomes a stack of segments still to descend. Each non-virtual build pops that stack on a
 * match and drops it otherwise, which is what isTrapIdMatch and requiresSerial read. Paths render
 * to bracketed text, encoder-coded text and an MD5 component id, each cached per node, and valueOf
 * and fromCodedString parse text back.
 */
package com.torneno.core.expr;

import com.torneno.core.CharsetConstants;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.looping.HofParallelState;
import com.torneno.core.expr.fn.serialization.HexUtils;
import com.torneno.core.expr.monitoring.IllegalStateMetric;
import com.torneno.core.expr.monitoring.IllegalStatesMetricsObserver;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.reaction.BeforeExternalSideEffectActivationListener;
import com.torneno.core.expr.reaction.ReactionKeyWithOptions;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.LocalVariableDependency;
import com.torneno.core.expr.tree.LocalVariablesAssignmentDependencyListener;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.util.ImmutableStack;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.core.util.StringInterner;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines the location of the current evaluation.
 * <p>
 * EvalPath is immutable, so if a transformation is requested it must be assigned.
 */
public final class EvalPath implements Serializable {
  private static final Logger LOG = LoggerFactory.getLogger(EvalPath.class);

  private static final long serialVersionUID = 2L;
  private static final String DEFAULT_AS_STRING = "";
  private static final String DEFAULT_COMPONENT_ID = "";
  private static final Integer DEFAULT_HASH_CODE = 0;
  private static final String DEFAULT_PERFORMANCE_LOG_CONTEXT = "";
  /**
   * Shared root: no parent, null segment, size 0, empty state, with hash, text and component id
   * preset so those computations stop here; parsing always starts from it.
   */
  private static final EvalPath INIT = new EvalPath();
  /**
   * Inserted as a loop segment before each looping-function index or keyword, so the no-loop coded
   * string can drop the marker and the item together.
   */
  private static final String LOOPING_FN_MARKER = "Ξ";

  private static final char QUOTE = '"';
  private static final char OPEN_BRACKET = '[';
  private static final char CLOSE_BRACKET = ']';
  /**
   * Separates segment codes in coded strings; isPrefix and trimToLast rely on it as the segment
   * boundary.
   */
  private static final char SEGMENT_JOINER_CHAR = ',';
  private static final String SEGMENT_JOINER = String.valueOf(SEGMENT_JOINER_CHAR);

  /**
   * The listener stacks and RULE_STATES below grow by appending, and peeks read the most recent
   * entry; plain keys hold one value that a later put replaces.
   */
  private static final EvalState.Key<ImmutableStack<BeforeExternalSideEffectActivationListener>> BESEA_LISTENERS =
      EvalState.generateKey("Before External Side Effect Activation Listeners");
  private static final EvalState.Key<Boolean> CAPTURE_SAVE_METRICS = EvalState.generateKey("Capture Save Metrics");
  private static final EvalState.Key<List<SaveRequest>> CURRENT_SAVE_REQUEST_BATCH = EvalState.generateKey("Current Save Request Batch");
  /**
   * Marks that the current save request is not null at this path; while set, no save stack is built for added save requests.
   */
  private static final EvalState.Key<Boolean> CURRENT_SAVE_REQUEST_NOT_NULL = EvalState.generateKey("Current Save Request Not Null");
  private static final EvalState.Key<Boolean> DIALOG_UI_EVAL = EvalState.generateKey("Dialog UI Eval");
  private static final EvalState.Key<Value> DIALOG_ID = EvalState.generateNameKey("dialogId");
  private static final EvalState.Key<EvaluationResultHandler> EVALUATION_RESULT_HANDLER = EvalState.generateKey("Evaluation Result Handler");
  private static final EvalState.Key<HofParallelState> HOF_PSTATE = EvalState.generateKey("HOF Parallel Depth");
  private static final EvalState.Key<Boolean> INSIDE_DIFF_GET_OBJECT_FUNCTION = EvalState.generateKey("Inside Diff Get Object Function");
  private static final EvalState.Key<Boolean> INSIDE_SUBSTITUTED_FUNCTION = EvalState.generateKey("Inside Substituted Function");
  private static final EvalState.Key<Boolean> INSIDE_SYSTEM_RULE = EvalState.generateKey("Inside System Rule");
  private static final EvalState.Key<AppianScriptContext> LAMBDA_EXECUTION_CONTEXT = EvalState.generateKey("Lambda Execution Context");
  private static final EvalState.Key<Throwable> LAST_EXCEPTION = EvalState.generateKey("Last Exception");
  private static final EvalState.Key<LetAssignmentHandler> LET_ASSIGNMENT_HANDLER = EvalState.generateKey("Let Assignment Handler");
  private static final EvalState.Key<Boolean> LIST_OF_SAVE_AS_CHAIN_TREES = EvalState.generateKey("List of Save as Chain Trees");
  private static final EvalState.Key<ContextReference> LOAD_STORAGE = EvalState.generateKey("Load Storage");
  private static final EvalState.Key<LocalSideEffectListener> LOCAL_SIDE_EFFECT_LISTENER = EvalState.generateKey("Local Side Effect Listener");
  private static final EvalState.Key<LoopState> LOOP_STATE = EvalState.generateKey("Loop State");
  private static final EvalState.Key<ImmutableStack<LocalVariablesAssignmentDependencyListener>> LVAD_LISTENERS =
      EvalState.generateKey("Local Variables Assignment Dependency Listeners");
  private static final EvalState.Key<String> PERFORMANCE_LOG_CONTEXT = EvalState.generateKey("Performance Log Context");
  private static final EvalState.Key<ImmutableStack<RuleState>> RULE_STATES = EvalState.generateKey("Rule States");
  private static final EvalState.Key<SaveRequest> SAVE_REQUEST = EvalState.generateKey("Save Request");
  private static final EvalState.Key<Boolean> SINGLE_THREADED = EvalState.generateKey("Single Threaded");
  private static final EvalState.Key<Boolean> DISABLE_ASYNC = EvalState.generateKey("Disable Async");
  private static final EvalState.Key<Set<String>> TRACED_RULES = EvalState.generateKey("Traced Rules");
    /**
     * Key that, when set, allows parallel evaluation even where {@link #requiresSerial()} would otherwise require serial evaluation
     */
  public static final EvalState.Key<Boolean> FORCE_ALLOW_PARALLEL_UNSAFE = EvalState.generateNameKey("Force Allow Parallel");

  /**
   * Key for blocking fast dynamic categorization.
   */
  public static final EvalState.Key<Boolean> BLOCK_FAST_DYNAMIC_CATEGORIZATION = EvalState.generateNameKey("Block Fast Dynamic Categorization");

  /**
   * Bottom element of every save stack, compared by identity in isTrapIdMatch. No segment equals
   * this plain Object, so once it is on top the next child build drops the stack.
   */
  private static final Object SENTINEL_SAVE_PATH = new Object();

  private final EvalPath parent;
  private final Object segment;
  /**
   * True for nodes added by the looping-function methods; only appendCodedStringNoLoopSegments
   * reads it.
   */
  private final boolean loopSegment;
  /**
   * Counts nodes with a segment, a nested EvalPath counting once; flattenedSize instead counts a
   * nested path's own segments.
   */
  private final int size;
  private final int flattenedSize;
  /**
   * Remaining segments of the save request's trap id below this node, ending in
   * SENTINEL_SAVE_PATH; null means this node is off any save path.
   */
  private final transient ImmutableStack<Object> saveRequestStack;
  /**
   * Size of saveRequestStack when it was last set or popped, or -1 when there is none; passed to
   * the save request in abortOnMissingActivationPoint.
   */
  private final int distanceToActivationPoint;
  private final transient EvalState evalState;
  // Each of the following fields is a potentially expensive computation so we lazily load them when requested.
  private String asString;
  private String asCodedString;
  private String asCodedStringNoLoopSegments;
  private String componentId;
  private Integer hashCode;

  /**
   * Collects a copy of a source node's fields, lets one aspect be replaced, then builds, applying
   * save-stack matching unless the node is virtual.
   */
  private static final class Builder {
    private final EvalPath parent;
    private Object segment;
    private boolean loopSegment;
    private int size;
    private int flattenedSize;
    private ImmutableStack<Object> saveRequestStack;
    private int distanceToActivationPoint;
    private boolean virtual;
    private EvalState evalState;

    /**
     * Use this function to create a branch that is "virtual".  The only difference between a virtual node and a standard is that
     * a virtual node does not try to match the next item in the save request stack when built.
     *
     * @param source EvalPath whose parent will be the parent of the new node.
     * @return the newly created Builder
     */
    public static Builder initVirtual(EvalPath source) {
      Builder builder = new Builder(source.parent, source);
      builder.virtual = true;
      return builder;
    }

    /**
     * Use this function to create a new node under the parent derived from {@code source}
     * @param source from which to derive the parent of the new node
     * @return the newly created Builder
     */
    public static Builder initSegment(EvalPath source) {
      // The segment is still the source's own until segment, loopSegment or evalPath replaces it,
      // which every caller in this class does.
      Builder builder = new Builder(source, source);
      builder.size = source.size + 1;
      builder.flattenedSize = source.flattenedSize + 1;
      return builder;
    }

    private Builder(EvalPath parent, EvalPath source) {
      this.parent = parent;
      this.segment = source.segment;
      this.loopSegment = source.loopSegment;
      this.size = source.size;
      this.flattenedSize = source.flattenedSize;
      this.evalState = source.evalState;
      this.saveRequestStack = source.saveRequestStack;
      this.distanceToActivationPoint = source.distanceToActivationPoint;
    }

    /**
     * For example, a stack with c on top: building child c pops it, leaving d on top, and distance
     * becomes the remaining size; building child x instead sets the stack to null, so the path
     * leaves the save path for good.
     */
    public EvalPath build() {
      if (!virtual && saveRequestStack != null) {
        if (Objects.equals(segment, saveRequestStack.peek())) {
          saveRequestStack = saveRequestStack.pop();
          distanceToActivationPoint = saveRequestStack.size();
        } else {
          saveRequestStack = null;
        }
      }
      return new EvalPath(this);
    }

    public Builder evalPath(EvalPath evalPath) {
      this.loopSegment = false;
      this.segment = evalPath;
      // A nested path adds its own flattened count, so appending nested [1 2] to a path of
      // flattened size 3 gives 5.
      this.flattenedSize = parent.flattenedSize + evalPath.flattenedSize;
      // Carries the system-rule flag and the local-variable listeners over from the nested path's
      // state.
      this.evalState = evalState.copy(evalPath.evalState(), INSIDE_SYSTEM_RULE, LVAD_LISTENERS);
      return this;
    }

    public Builder loopSegment(Object segment) {
      this.loopSegment = true;
      this.segment = segment;
      return this;
    }

    public Builder segment(Object segment) {
      this.loopSegment = false;
      this.segment = segment;
      return this;
    }

    public Builder saveStack(ImmutableStack<Object> saveRequestStack) {
      this.saveRequestStack = saveRequestStack;
      // A null stack resets the distance to -1, matching the root.
      this.distanceToActivationPoint = saveRequestStack == null ? -1 : saveRequestStack.size();
      return this;
    }

    public Builder evaluationResultHandler(EvaluationResultHandler evaluationResultHandler) {
      evalState(evalState.modify(map -> {
        map.put(EVALUATION_RESULT_HANDLER, evaluationResultHandler);
        // A handler can only set the system-rule flag here; one that is not inside a system rule
        // leaves an existing flag in place.
        if (evaluationResultHandler != null && evaluationResultHandler.getIsInsideSysRule()) {
          map.put(INSIDE_SYSTEM_RULE, Boolean.TRUE);
        }
      }));

      return this;
    }

    public Builder evalState(EvalState evalState) {
      this.evalState = evalState;
      return this;
    }
  }

  /**
   * Returns true if {@code codedEvalPathPrefix} is a prefix of {@code codedEvalPath} that ends on a segment boundary.
   */
  public static boolean isPrefix(String codedEvalPath, String codedEvalPathPrefix) {
    if (!codedEvalPath.startsWith(codedEvalPathPrefix)) {
      return false;
    }
    final int prefixLength = codedEvalPathPrefix.length();
    if (prefixLength == 0 || prefixLength == codedEvalPath.length()) {
      return true;
    } 
    return codedEvalPath.charAt(prefixLength) == SEGMENT_JOINER_CHAR;
  }

  /**
   * Walks segments from the end and cuts just after the last one equal to the target; for
   * "4,7,9,7,5" and target "7" the result is "4,7,9,7", and a missing target gives empty.
   */
  public static Optional<String> trimToLast(String codedEvalPath, String codedTargetSegment) {
    int endPos = codedEvalPath.length();
    final String[] segments = codedEvalPath.split(SEGMENT_JOINER);
    for (int i = segments.length - 1; i >= 0; i--) {
      if (codedTargetSegment.equals(segments[i])) {
        return Optional.of(codedEvalPath.substring(0, endPos));
      }
      // Subtracting the segment length plus one for its joiner moves the cut to the end of the
      // previous segment.
      endPos -= segments[i].length() + 1;
    }
    return Optional.empty();
  }

  private EvalPath() {
    this.parent = null;
    this.segment = null;
    this.loopSegment = false;
    this.size = 0;
    this.flattenedSize = 0;
    this.hashCode = DEFAULT_HASH_CODE;
    this.asString = DEFAULT_AS_STRING;
    this.componentId = DEFAULT_COMPONENT_ID;
    this.evalState = EvalState.EMPTY;
    this.saveRequestStack = null;
    this.distanceToActivationPoint = -1;
  }

  private EvalPath(Builder builder) {
    // A virtual copy of the root also has no parent, so it takes the root's preset caches instead
    // of computing them.
    if (builder.parent == null) {
      this.hashCode = DEFAULT_HASH_CODE;
      this.asString = DEFAULT_AS_STRING;
      this.componentId = DEFAULT_COMPONENT_ID;
    }

    this.parent = builder.parent;
    this.segment = builder.segment;
    this.loopSegment = builder.loopSegment;
    this.size = builder.size;
    this.flattenedSize = builder.flattenedSize;
    this.evalState = builder.evalState;
    this.saveRequestStack = builder.saveRequestStack;
    this.distanceToActivationPoint = builder.distanceToActivationPoint;
  }

  public static EvalPath init() {
    return INIT;
  }

  public static EvalPath init(EvaluationResultHandler evaluationResultHandler) {
    // Virtual, so the result is still a size-0 root that only adds the handler to the state.
    return Builder.initVirtual(INIT).evaluationResultHandler(evaluationResultHandler).build();
  }

  EvalState evalState() {
    return evalState;
  }

  public boolean checkFlag(EvalState.Key<Boolean> key) {
    return evalState.checkFlag(key);
  }

  /**
   * When EvalState returns the identical object, nothing changed and this node is reused rather
   * than copied.
   */
  public <T> EvalPath putEvalState(EvalState.Key<T> key, T value) {
    EvalState newEvalState = evalState.put(key, value);
    if (newEvalState == evalState) {
      return this;
    }
    return Builder.initVirtual(this).evalState(newEvalState).build();
  }

  public EvalPath removeEvalState(EvalState.Key<?> key) {
    // Removal is expressed as putting null, the same way setFlag(key, false) clears a flag.
    return putEvalState(key, null);
  }

  public <T> Optional<T> getEvalState(EvalState.Key<T> key) {
    return evalState.get(key);
  }

  public <T> T getEvalStateOrNull(EvalState.Key<T> key) {
    return evalState.getOrNull(key);
  }

  public EvalPath setFlag(EvalState.Key<Boolean> key) {
    EvalState newEvalState = evalState.setFlag(key);
    if (newEvalState == evalState) {
      return this;
    }
    return Builder.initVirtual(this).evalState(newEvalState).build();
  }

  public EvalPath setFlag(EvalState.Key<Boolean> key, boolean value) {
    return putEvalState(key, value ? Boolean.TRUE : null);
  }

  public EvalPath modifyEvalState(Consumer<Map<EvalState.Key<?>, Object>> mapConsumer) {
    EvalState newEvalState = evalState.modify(mapConsumer);
    if (newEvalState == evalState) {
      return this;
    }
    return Builder.initVirtual(this).evalState(newEvalState).build();
  }

  public EvalPath loadStorage(ContextReference loadStorage) {
    return putEvalState(LOAD_STORAGE, loadStorage);
  }

  public EvalPath lambdaExecutionContext(AppianScriptContext lambdaExecutionContext, EvalPath location) {
    // Always builds a new node: the system-rule flag is taken from location, the lambda context is
    // set and the chain-trees flag is cleared.
    return Builder.initVirtual(this).evalState(evalState
        .copy(location.evalState(), INSIDE_SYSTEM_RULE)
        .put(LAMBDA_EXECUTION_CONTEXT, lambdaExecutionContext)
        .remove(LIST_OF_SAVE_AS_CHAIN_TREES))
        .build();
  }

  public EvalPath listOfSaveAsChainTrees(boolean listOfSaveAsChainTrees) {
    return setFlag(LIST_OF_SAVE_AS_CHAIN_TREES, listOfSaveAsChainTrees);
  }

  private <T> EvalPath pushStackEvalState(EvalState.Key<ImmutableStack<T>> key, T value) {
    // Appends to the key's stack, so the new listener is the one peekStackEvalState returns; the
    // node is always rebuilt.
    EvalState newEvalState = evalState.modify(key, stack -> ImmutableStack.append(stack, value));
    return Builder.initVirtual(this).evalState(newEvalState).build();
  }

  private <T> T peekStackEvalState(EvalState.Key<ImmutableStack<T>> key) {
    Optional<ImmutableStack<T>> optionalStack = evalState.get(key);
    return optionalStack.map(ImmutableStack::peek).orElse(null);
  }

  public EvalPath localVariablesAssignmentDependencyListener(LocalVariablesAssignmentDependencyListener localVariablesAssignmentDependencyListener) {
    return pushStackEvalState(LVAD_LISTENERS, localVariablesAssignmentDependencyListener);
  }

  /**
   * Places a throwable into this evalpath that may be used for logging info on an exception
   *
   * @param lastException throwable to be logged
   */
  public EvalPath lastException(Throwable lastException) {
    return putEvalState(LAST_EXCEPTION, lastException);
  }

  /**
   * Evaluation is entering a looping function. The looping function segment is to be added by caller function to the current (unchanged) eval path.
   *
   * @param metricKind -- the kind of looping function
   * @param metricName -- the name of the looping function
   * @param hasCustomIdentifiers -- whether the looping function uses custom identifiers
   */
  public EvalPath onLoopingFunctionStart(ReevaluationMetrics.Kind metricKind, String metricName, boolean hasCustomIdentifiers) {
    LoopState newLoopState = new LoopState(metricKind, metricName, hasCustomIdentifiers);
    // Replaces any enclosing loop state, so later checks only see the innermost looping function.
    return putEvalState(LOOP_STATE, newLoopState);
  }

  public HofParallelState peekHofPState() {
    return getEvalStateOrNull(HOF_PSTATE);
  }

  public EvalPath inHofParallel(int width) {
    HofParallelState parent = peekHofPState();
    // The first parallel level starts a fresh state; inside an existing one the width is nested
    // under it.
    return putEvalState(HOF_PSTATE, parent == null ? HofParallelState.initial(width) : parent.nest(width));
  }

  public EvalPath currentSaveRequestBatch(List<SaveRequest> currentSaveRequestBatch) {
    return putEvalState(CURRENT_SAVE_REQUEST_BATCH, currentSaveRequestBatch);
  }

  public List<SaveRequest> getCurrentSaveRequestBatch() {
    return getEvalStateOrNull(CURRENT_SAVE_REQUEST_BATCH);
  }

  public EvalPath setCurrentSaveRequestNotNull(boolean currentSaveRequestNotNull) {
    return setFlag(CURRENT_SAVE_REQUEST_NOT_NULL, currentSaveRequestNotNull);
  }

  public boolean getCurrentSaveRequestNotNull() {
    return checkFlag(CURRENT_SAVE_REQUEST_NOT_NULL);
  }

  public boolean isInsideSysRule() {
    return checkFlag(INSIDE_SYSTEM_RULE);
  }

  public boolean isAsyncDisabled() {
    return checkFlag(DISABLE_ASYNC);
  }

  public boolean isInsideSubstitutedFunction() {
    return checkFlag(INSIDE_SUBSTITUTED_FUNCTION);
  }

  public boolean isInsideDiffGetObjectFunction() {
    return checkFlag(INSIDE_DIFF_GET_OBJECT_FUNCTION);
  }

  /**
   * Returns true if this evaluation is taking place during a dialog UI eval.
   *
   * Note that this is a different concept from save mode.
   */
  public boolean isDialogUiEval() {
    return checkFlag(DIALOG_UI_EVAL);
  }

  public EvalPath setDialogUiEval(boolean isDialogUiEval) {
    return setFlag(DIALOG_UI_EVAL, isDialogUiEval);
  }

  /**
   * Returns true if this is the final evaluation pass: either not in save mode, or in a dialog UI eval inside a dialog.
   */
  public boolean isFinalEvalPass() {
    // For example, in save mode without a dialog id this is false, but a dialog UI eval with a
    // dialog id set counts as final.
    final boolean isInsideDialogUi = getEvalState(DIALOG_ID).isPresent();
    return !isSaveMode() || (isDialogUiEval() && isInsideDialogUi);
  }

  public EvalPath letAssignmentHandler(LetAssignmentHandler handler) {
    return putEvalState(LET_ASSIGNMENT_HANDLER, handler);
  }

  public EvalPath letAssignmentHandler(EvalPath lexicalEvalPath) {
    // A null lexical path leaves this path unchanged; otherwise that path's handler, possibly
    // null, replaces the current one.
    return lexicalEvalPath == null ? this : letAssignmentHandler(lexicalEvalPath.getLetAssignmentHandler());
  }

  public EvalPath pushRule(Rule rule, TokenText source) {
    // The new RuleState records this path and the previous rule state before the stack changes.
    final RuleState pushRuleState = new RuleState(this, peekRuleState(), rule, source);
    return modifyEvalState(map -> {
      @SuppressWarnings("unchecked")
      final ImmutableStack<RuleState> stack = (ImmutableStack<RuleState>) map.get(RULE_STATES);
      map.put(RULE_STATES, ImmutableStack.append(stack, pushRuleState));
      // If the rule is system, set the insideSystemRule flag. If it is not, then remove the insideSystemRule flag.
      map.compute(INSIDE_SYSTEM_RULE, (key, value) -> rule.isSystem() ? Boolean.TRUE : null);
      // Lambdas keep the let handler of the scope they run in; any other rule starts without one.
      if (!rule.isLambda()) {
        // Clean up any let-scoped assignment handler
        map.remove(LET_ASSIGNMENT_HANDLER);
      }
    });
  }

  public EvalPath insideSubstitutedFunction() {
    return setFlag(INSIDE_SUBSTITUTED_FUNCTION);
  }

  public EvalPath insideDiffGetObjectFunction() {
    return setFlag(INSIDE_DIFF_GET_OBJECT_FUNCTION);
  }

  public EvalPath insideSystemRule() {
    return setFlag(INSIDE_SYSTEM_RULE);
  }

  public EvalPath clearInsideSystemRule() {
    return removeEvalState(INSIDE_SYSTEM_RULE);
  }

  public EvalPath insideSystemRule(boolean isInsideSysRule) {
    return setFlag(INSIDE_SYSTEM_RULE, isInsideSysRule);
  }

  public EvalPath disableAsync() {
    return setFlag(DISABLE_ASYNC);
  }

  public EvalPath beforeExternalSideEffectActivationListener(BeforeExternalSideEffectActivationListener beforeExternalSideEffectActivationListener) {
    return pushStackEvalState(BESEA_LISTENERS, beforeExternalSideEffectActivationListener);
  }

  /**
   * Sets or clears the save request and rebuilds the save stack so child builds can follow the
   * trap id segment by segment.
   */
  public EvalPath saveRequest(SaveRequest saveRequest) {
    final SaveRequest previous = getSaveRequest();
    final EvalPath evalPath = putEvalState(SAVE_REQUEST, saveRequest);
    if (saveRequest == null) {
      // Clearing the request also drops any save stack so the path is no longer on a save path.
      return saveRequestStack == null ? evalPath : Builder.initVirtual(evalPath).saveStack(null).build();
    }
    // While the not-null flag is set, only the state is updated and no save stack is built.
    if (getCurrentSaveRequestNotNull()) {
      return evalPath;
    }
    EvalPathSegmentEncoder encoder = saveRequest.getEvalPathSegmentEncoder();
    // A different existing trap id is only reported; the new request still replaces it.
    if (previous != null && !previous.getTrapId().equals(saveRequest.getTrapId())) {
      String message = "SaveRequest added to EvalPath with existing SaveRequest";
      logIllegalState(encoder, message);
    }
    // in most cases we should be able to decode the string
    final String codedEvalPath = saveRequest.getTrapId();
    if (codedEvalPath != null) {
      Object[] segments;
      try {
        segments = EvalPath.fromCodedString(encoder, codedEvalPath).getSegments();
      } catch (IllegalArgumentException e) {
        // it might just not be a coded string, in which case try to split it
        segments = codedEvalPath.split(",");
      }
      // Number of trap id segments below this path; negative means the trap id is shorter than
      // this path.
      int stackSize = segments.length - size;
      boolean isValidSaveForThisEvalPath = assertValidSaveStackForEvalPath(stackSize, encoder, segments);
      if (!isValidSaveForThisEvalPath) {
        // the save request cannot match this path, so no save stack is attached
        return evalPath;
      }
      // inserted backwards
      Collections.reverse(Arrays.asList(segments));
      final Object[] segmentsSubarray;
      if (size != 0) {
        segmentsSubarray = new Object[stackSize];
        System.arraycopy(segments, 0, segmentsSubarray, 0, stackSize);
      } else {
        segmentsSubarray = segments;
      }
      final ImmutableStack<Object> saveStack = ImmutableStack.of(SENTINEL_SAVE_PATH, segmentsSubarray);
      // The distance includes the sentinel, so for the example above it is 3.
      saveRequest.setDistanceToActivationPoint(saveStack.size());
      return Builder.initVirtual(evalPath).saveStack(saveStack).build();
    }
    // without a trap id, the evalpath is returned without a save stack
    return evalPath;
  }

  /**
   * Checks the unreversed trap segments: the first size of them must equal this path's segments,
   * and each failure is reported before returning false.
   */
  private boolean assertValidSaveStackForEvalPath(int stackSize, EvalPathSegmentEncoder encoder, Object[] saveSegments) {
    if (stackSize < 0) {
      // the save path is shorter than this EvalPath
      String message = "This saveRequest is added to an EvalPath that it cannot match and currentSaveRequest is null";
      logIllegalState(encoder, message);
      return false;
    }
    // If this EvalPath is NOT empty, the first parts of the given save stack should be the same as the parts in this EvalPath.
    if (this.parent != null) {
      final Object[] currentSegments = getSegments();
      for (int i = 0; i < size; i++) {
        if (!saveSegments[i].equals(currentSegments[i])) {
          String message = "This saveRequest does not match the current EvalPath";
          logIllegalState(encoder, message);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Reports only when the encoder is also a script context that gives access to the illegal-states
   * observer; otherwise the message is dropped.
   */
  private void logIllegalState(EvalPathSegmentEncoder encoder, String message) {
    if (encoder instanceof AppianScriptContext) {
      AppianScriptContext context = (AppianScriptContext) encoder;
      IllegalStatesMetricsObserver illegalStatesMetricsObserver = context.getExpressionEnvironment()
          .getExpressionsMonitor().getIllegalStatesMetricsObserver();
      illegalStatesMetricsObserver.observe(IllegalStateMetric.GENERIC_ILLEGAL_STATE, message);
    }
  }

  public EvalPath localSideEffectListener(LocalSideEffectListener localSideEffectListener) {
    return putEvalState(LOCAL_SIDE_EFFECT_LISTENER, localSideEffectListener);
  }

  public EvalPath captureSaveMetrics() {
    return setFlag(CAPTURE_SAVE_METRICS);
  }

  public boolean isCapturingSaveMetrics() {
    return checkFlag(CAPTURE_SAVE_METRICS);
  }

  public EvalPath singleThreaded() {
    return setFlag(SINGLE_THREADED);
  }

  public EvalPath addTracedRules(Set<String> tracedRules) {
    return putEvalState(TRACED_RULES, tracedRules);
  }

  public Set<String> getTracedRules() {
    return getEvalState(TRACED_RULES).orElse(Collections.emptySet());
  }

  public EvalPath initializeUserInterfaceGenerator(AppianScriptContext context) {
    // Clears save and side-effect state and marks the evaluation as a system rule; the save stack
    // is dropped as well.
    final EvalState newEvalState = evalState
      .remove(LOAD_STORAGE, CURRENT_SAVE_REQUEST_BATCH, SAVE_REQUEST, LOCAL_SIDE_EFFECT_LISTENER, CURRENT_SAVE_REQUEST_NOT_NULL)
      .put(INSIDE_SYSTEM_RULE, Boolean.TRUE)
      .put(TRACED_RULES, context.getExpressionEnvironment().getSettingsProvider().getTracingConfiguration().getWatchedTraceSet(context));

    if (newEvalState == evalState) {
      return this;
    }
    return Builder.initVirtual(this).evalState(newEvalState).saveStack(null).build();
  }

  /**
   * Copies the save state and the force-allow-parallel flag of another EvalPath onto this path.
   *
   * @param other the EvalPath to copy the state from
   * @return a new EvalPath
   */
  public EvalPath copyLexicalPiercingState(EvalPath other) {
    // The force flag is only ever added here, never cleared, when the other path lacks it.
    final EvalPath pathToReturn = copySaveState(other);
    if (other.checkFlag(FORCE_ALLOW_PARALLEL_UNSAFE)) {
      return pathToReturn.setFlag(FORCE_ALLOW_PARALLEL_UNSAFE);
    }
    return pathToReturn;
  }

  private EvalPath copySaveState(EvalPath other) {
    final SaveRequest otherSaveRequest = other.evalState.getOrNull(SAVE_REQUEST);
    // The batch and not-null flag always come from the other path.
    final EvalState newEvalState = evalState.copy(other.evalState, CURRENT_SAVE_REQUEST_BATCH, CURRENT_SAVE_REQUEST_NOT_NULL);
    // The requests are compared by identity; when they are the same object the save stack is left
    // as it is.
    if (otherSaveRequest == evalState.getOrNull(SAVE_REQUEST)) {
      return newEvalState == evalState ? this : Builder.initVirtual(this).evalState(newEvalState).build();
    }
    // A different request goes through saveRequest, so the save stack is rebuilt against this
    // path's own segments, or dropped when the other has none.
    return Builder.initVirtual(this).evalState(newEvalState).build().saveRequest(otherSaveRequest);
  }

  public SaveRequest getSaveRequest() {
    return getEvalStateOrNull(SAVE_REQUEST);
  }

  public final boolean isSaveMode() {
    if (getSaveRequest() != null) {
      return true;
    }
    // Otherwise, fall back to the current save request flag.
    return getCurrentSaveRequestNotNull();
  }

  public LocalSideEffectListener getLocalSideEffectListener() {
    return getEvalStateOrNull(LOCAL_SIDE_EFFECT_LISTENER);
  }

  public EvalPath appendPerformanceLogContext(final String performanceLogContext) {
    // Starts from the default when no context is set and concatenates, so appending "A" then "B"
    // yields "AB".
    final EvalState newEvalState = evalState.modify(PERFORMANCE_LOG_CONTEXT, DEFAULT_PERFORMANCE_LOG_CONTEXT, p -> p + performanceLogContext);
    if (newEvalState == evalState) {
      return this;
    }
    return Builder.initVirtual(this).evalState(newEvalState).build();
  }

  public String getPerformanceLogContext() {
    return getEvalStateOrNull(PERFORMANCE_LOG_CONTEXT);
  }

  /**
   * Gets the {@code Rule} UUID of the most recently-entered designer-visible {@code Rule}, or the empty string if none is defined.
   *
   * @return {@code Rule} UUID
   */
  public String getCurrentlyActiveDesignerRule() {
    final Rule rule = peekCurrentlyActiveDesignerRule();
    if (rule != null) {
      return rule.getUuid();
    }
    return "";
  }

  /**
   * Gets the {@code Rule} UUID of the top-most entered designer-visible {@code Rule}.
   * If none of the {@code Rule}s in the stack are designer-visible, then an empty String is returned.
   *
   * @return top-most designer-visible {@code Rule} UUID
   */
  public String getTopMostDesignerRule() {
    final Rule rule = peekTopMostDesignerRule();
    if (rule != null) {
      return rule.getUuid();
    }
    return "";
  }

  /**
   * Gets the most recently-entered designer-visible {@code Rule}, or {@code null} if there is not one defined.
   *
   * @return the most recently-entered designer-visible {@code Rule}, or {@code null}
   */
  private Rule peekCurrentlyActiveDesignerRule() {
    final RuleState ruleState = peekRuleState();
    return ruleState != null ? ruleState.getCurrentlyActiveDesignerRule() : null;
  }

  /**
   * Gets the top-most entered designer-visible {@code Rule}, or {@code null} if there is not one defined.
   *
   * @return the top-most designer-visible {@code Rule}, or {@code null}
   */
  private Rule peekTopMostDesignerRule() {
    final RuleState ruleState = peekRuleState();
    return ruleState != null ? ruleState.getTopmostDesignerRule() : null;
  }

  /**
   * Visits every element of the stack in ImmutableStack's iteration order; nothing happens when
   * the key is absent.
   */
  private <T> void forEachStackEvalState(EvalState.Key<ImmutableStack<T>> key, Consumer<T> consumer) {
    evalState.get(key).ifPresent(stack -> stack.forEach(consumer));
  }

  public void activateBeforeExternalSideEffectActivationListener(ReactionKeyWithOptions reactionKeyWithOptions) {
    forEachStackEvalState(BESEA_LISTENERS, listener -> listener.beforeExternalSideEffectActivation(reactionKeyWithOptions));
  }

  public RuleState peekRuleState() {
    return peekStackEvalState(RULE_STATES);
  }

  public Rule peekRule() {
    final RuleState ruleState = peekRuleState();
    return ruleState != null ? ruleState.getRule() : null;
  }

  public boolean hasLetAssignmentHandler() {
    return evalState.get(LET_ASSIGNMENT_HANDLER).isPresent();
  }

  public LetAssignmentHandler getLetAssignmentHandler() {
    return getEvalStateOrNull(LET_ASSIGNMENT_HANDLER);
  }

  public boolean insideLoopingFunction() {
    return peekLoopState() != null;
  }

  public LoopState peekLoopState() {
    return getEvalStateOrNull(LOOP_STATE);
  }

  public boolean isUsingCustomIdentifiers() {
    LoopState loopState = peekLoopState();
    return loopState != null && loopState.hasCustomIdentifiers();
  }

  public boolean insideLoopingFunction(ReevaluationMetrics.Kind kind, String name) {
    LoopState loopState = peekLoopState();
    return loopState != null && loopState.insideLoopingFunction(kind, name);
  }

  public void assertNotInsideLoopingFunction(ErrorCode errorCode, Object... args) {
    LoopState loopState = peekLoopState();
    // Passes when there is no loop state or the loop uses custom identifiers; otherwise throws
    // with the given code and arguments.
    if (loopState == null || loopState.hasCustomIdentifiers()) {
      return;
    }
    throw new ExpressionRuntimeException(errorCode, args);
  }

  public ContextReference getLoadStorage() {
    return getEvalStateOrNull(LOAD_STORAGE);
  }

  public boolean hasLoadStorage() {
    return getEvalState(LOAD_STORAGE).isPresent();
  }

  public AppianScriptContext getLambdaExecutionContext() {
    return getEvalStateOrNull(LAMBDA_EXECUTION_CONTEXT);
  }

  public boolean isListOfSaveAsChainTrees() {
    return checkFlag(LIST_OF_SAVE_AS_CHAIN_TREES);
  }

  /**
   * Obtains the last {@code Exception} seen during evaluation.
   *
   * @return the last {@code Exception} seen during evaluation, or {@code null} if none encountered so far
   */
  public Throwable getLastException() {
    return getEvalStateOrNull(LAST_EXCEPTION);
  }

  /**
   * Returns an EvalPath with the provided {@code EvaluationResultHandler} set.
   *
   * @param evaluationResultHandler the handler to set
   */
  public EvalPath addEvaluationResultHandler(EvaluationResultHandler evaluationResultHandler) {
    return Builder.initVirtual(this).evaluationResultHandler(evaluationResultHandler).build();
  }

  private EvalPath add(String segment) {
    return Builder.initSegment(this).segment(segment).build();
  }

  private EvalPath add(Long segment) {
    return Builder.initSegment(this).segment(segment).build();
  }

  /**
   * Only String, Long and EvalPath segments are accepted; any other type, including null, throws
   * IllegalArgumentException.
   */
  EvalPath add(Object object) {
    if (object instanceof String) {
      return add((String) object);
    } else if (object instanceof Long) {
      return add((Long) object);
    } else if (object instanceof EvalPath) {
      return addEvalPath((EvalPath) object);
    } else {
      throw new IllegalArgumentException("Unexpected class for EvalPath add");
    }
  }

  private Long position(int index) {
    // Positions are stored as Long so that add dispatches them to the Long branch and equality
    // with parsed positions holds.
    return (long) index;
  }

  public EvalPath addPosition(int index) {
    return add(position(index));
  }

  public EvalPath[] positions(int length) {
    // Each entry is a direct child of this path, one per index from 0 to length minus 1.
    EvalPath[] evalPaths = new EvalPath[length];
    for (int i = 0; i < length; i++) {
      evalPaths[i] = addPosition(i);
    }
    return evalPaths;
  }

  public EvalPath addKeyword(String keyword) {
    return add(keyword);
  }

  public EvalPath[] keywords(Object[] keywords) {
    if (keywords == null) {
      return new EvalPath[0];
    }
    int length = keywords.length;
    EvalPath[] evalPaths = new EvalPath[length];
    for (int i = 0; i < length; i++) {
      // Keywords are interned; one that comes back null is replaced by its index as a position.
      evalPaths[i] = addKeyword(StringInterner.get(keywords[i]), i);
    }
    return evalPaths;
  }

  /**
   * Add a rule invocation eval path segment from an {@code Id.getKey} format string.
   *
   * @param idString an id created using {@link Id#getKey}
   * @return an {@code EvalPath}
   */
  public EvalPath addRuleInvocation(String idString) {
    return Builder.initSegment(this).segment(idString).evalState(evalState
        .modify(EVALUATION_RESULT_HANDLER, evaluationResultHandlerBeforeModification -> evaluationResultHandlerBeforeModification))
            .build();
  }

  public EvalPath addKeyword(String keyword, int index) {
    if (keyword == null) {
      return addPosition(index);
    }
    return addKeyword(keyword);
  }

  public EvalPath addLoadBindingKey(Id bindingId, int bindingPosition) {
    if (bindingId == null) {
      // Without an id the position becomes an interned keyword string, not a Long position.
      return addKeyword(StringInterner.get(bindingPosition));
    }
    return addKeyword(bindingId.getKey());
  }

  public EvalPath addEvalPath(EvalPath evalPath) {
    return Builder.initSegment(this).evalPath(evalPath).build();
  }

  public int flattenedSize() {
    return flattenedSize;
  }

  public EvalPath addLoopingFnPosition(int index) {
    // LoopingFnMarker segment is added to the evalPath, then returning resulting path with position added.
    final EvalPath markerEvalPath = Builder.initSegment(this).loopSegment(LOOPING_FN_MARKER).build();
    return Builder.initSegment(markerEvalPath).loopSegment(position(index)).build();
  }

  public EvalPath addLoopingFnKeyword(String keyword) {
    // LoopingFnMarker segment is added to the evalPath, then returning resulting path with keyword added.
    final EvalPath markerEvalPath = Builder.initSegment(this).loopSegment(LOOPING_FN_MARKER).build();
    return Builder.initSegment(markerEvalPath).loopSegment(keyword).build();
  }

  /**
   * Returns the {@code SaveRequest} objects of the current batch, starting at this path's save request, whose trap ids start with this path.
   * Returns {@code null} if there is no save request or no current batch.
   * @param evalPathSegmentEncoder the encoder used to code this path
   */
  public List<SaveRequest> getNestedUiUpdates(EvalPathSegmentEncoder evalPathSegmentEncoder) {
    // Collects the consecutive requests of the current batch, starting at this path's own request,
    // while their trap ids begin with this path's coded string.
    SaveRequest saveRequest = getSaveRequest();
    if (saveRequest == null) {
      return null;
    }

    List<SaveRequest> updates = new ArrayList<>();
    final List<SaveRequest> currentParentBatch = getCurrentSaveRequestBatch();
    if (currentParentBatch == null) {
      return null;
    }

    int currentParentBatchSize = currentParentBatch.size();
    // The start is found by identity and throws IllegalStateException if this path's request is
    // not in the batch.
    for (int i = indexOfByIdentity(currentParentBatch, saveRequest); i < currentParentBatchSize; i++) {
      SaveRequest processSaveRequest = currentParentBatch.get(i);
      if (!processSaveRequest.doesTrapIdStartWith(toCodedString(evalPathSegmentEncoder))) {
        // Stops at the first request outside this path, so later matching requests are not
        // collected.
        break;
      }
      updates.add(processSaveRequest);
    }
    return updates;
  }

  private static <T> int indexOfByIdentity(List<T> list, T target) {
    PortablePreconditions.checkNotNull(list);
    int i = 0;
    for (final T item : list) {
      if (item == target) {
        return i;
      } else {
        i++;
      }
    }
    throw new IllegalStateException(String.format("Couldn't find update [%s] on current batch [%s]", target, list));
  }

  /**
   * Returns true if the save request stack has been consumed down to its sentinel, i.e. this path matches the save request's trap id.
   */
  public final boolean isTrapIdMatch() {
    // Matches only after every trap segment has been popped, leaving the sentinel on top; the
    // not-null flag turns this off.
    if (!getCurrentSaveRequestNotNull() && saveRequestStack != null) {
      return saveRequestStack.peek() == SENTINEL_SAVE_PATH;
    }
    return false;
  }

  /**
   * Asks the save request, if any, to check that the evaluation is still on its save path.
   */
  public final void abortOnMissingActivationPoint() {
    if (getCurrentSaveRequestNotNull()) {
      return;
    }
    // Passes the remaining distance so the save request can judge whether the path is still on
    // track.
    evalState.get(SAVE_REQUEST).ifPresent(s -> s.assertStillOnSavePath(distanceToActivationPoint));
  }

  /**
   * Determines whether the rest of this evaluation must be serial.
   *
   * @return false if {@link #FORCE_ALLOW_PARALLEL_UNSAFE} is set; otherwise true if on a save path, the current save request is not null,
   * or {@link #singleThreaded()} was set.
   */
  public boolean requiresSerial() {
    // The force flag overrides every reason for serial evaluation below.
    if (evalState.checkFlag(FORCE_ALLOW_PARALLEL_UNSAFE)) {
      return false;
    }
    return isOnSavePath() || getCurrentSaveRequestNotNull() || evalState.checkFlag(SINGLE_THREADED);
  }

  public boolean isOnSavePath() {
    return saveRequestStack != null;
  }

  public Object getSegment() {
    return segment;
  }

  public List<Object> getListOfSegments() {
    return Collections.unmodifiableList(Arrays.<Object>asList(getSegments()));
  }

  private Object[] getSegments() {
    // Fills the array from the end while walking up the parents, so index 0 holds the segment
    // nearest the root and nested paths stay single entries.
    Object[] segments = new Object[this.size];
    int i = this.size;
    for (EvalPath loopPathWithSegments = this; i-- > 0 && loopPathWithSegments != null; loopPathWithSegments = loopPathWithSegments.parent) {
      segments[i] = loopPathWithSegments.segment;
    }
    return segments;
  }

  /**
   * Return list of segments, replacing additional EvalPath entries with a list of their individual segments.
   *
   * @return list of segments
   */
  public List<Object> getListOfFlattenedSegments() {
    List<Object> segmentsIntoList = new ArrayList<>(flattenedSize);
    Object[] segmentsInto = new Object[flattenedSize];

    flatten(segmentsInto, flattenedSize);

    segmentsIntoList.addAll(Arrays.asList(segmentsInto));
    return segmentsIntoList;
  }

  /**
   * Fills the array backwards from endIndex: a nested path fills its own slots and returns its
   * flattened size to step past them. For ["a", [1 2], "b"] the size is 4: "b" lands at 3, the
   * nested path fills 2 and 1, and "a" lands at 0.
   */
  private int flatten(Object[] segmentsInto, int endIndex) {
    for (EvalPath evalPathWithSegments = this; endIndex > 0;) {
      final Object currentSegment = evalPathWithSegments.segment;
      if (currentSegment instanceof EvalPath) {
        final EvalPath evalPathSegment = (EvalPath) currentSegment;
        endIndex -= evalPathSegment.flatten(segmentsInto, endIndex);
      } else {
        segmentsInto[--endIndex] = currentSegment;
      }
      evalPathWithSegments = evalPathWithSegments.parent;
      if (evalPathWithSegments == null) {
        return flattenedSize;
      }
    }
    return flattenedSize;
  }

  /*
   * Decodes the coded segments into their serialized form and parses the result with valueOf.
   */
  public static EvalPath fromCodedString(final EvalPathSegmentEncoder evalPathEncoder, final String codedString) {
    // Null, empty or non-numeric input throws IllegalArgumentException, which saveRequest catches
    // to fall back to splitting.
    if (codedString == null || codedString.isEmpty()) {
      throw new IllegalArgumentException("Argument not an encoded eval path: " + codedString);
    }
    StringBuilder sb = new StringBuilder();
    sb.append(OPEN_BRACKET);
    String[] splits = codedString.split(SEGMENT_JOINER);
    int code;
    boolean space = false;
    for (String s : splits) {
      try {
        code = Integer.parseInt(s);
      } catch (NumberFormatException e) {
        throw new IllegalArgumentException("Argument not an encoded eval path: " + codedString, e);
      }
      // Code 0 contributes no segment and is skipped.
      if (code == 0) {
        continue;
      }
      final String segment = evalPathEncoder.decodeEvalPathSegmentCode(code);
      if (segment == null) {
        EvaluationEnvironment.getExpressionsMonitor().getIllegalStatesMetricsObserver().observe(
            IllegalStateMetric.CANNOT_DECODE_ENTIRE_SAVE,
            String.format("Save Request segment not found for code: %d. Coded string: %s.", code, codedString),
            String.format("Decoded so far: %s. Segment dictionary: %s", sb, evalPathEncoder.evalPathSegmentCodesAsValue()));
        // if we can't decode a segment, we definitely can't decode the rest of the segments, so just break off and try to work with it
        break;
      }
      // Decoded segments are joined with spaces inside one pair of brackets, the form valueOf
      // parses; for example, two decoded segments "a" in quotes and 3 become that quoted keyword,
      // a space, and 3, all in brackets.
      if (space) {
        sb.append(" ");
      }
      space = true;
      // A nested path was encoded as its own coded string in brackets, so the inner codes are
      // decoded recursively after stripping the brackets.
      if (segment.length() > 0 && segment.charAt(0) == OPEN_BRACKET) {
        // we process this segment in its entirety
        sb.append(fromCodedString(evalPathEncoder, segment.substring(1, segment.length() - 1)));
      } else {
        sb.append(segment);
      }
    }
    sb.append(CLOSE_BRACKET);

    final String decodedString = sb.toString();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Decoded save string {} to {}", codedString, decodedString);
    }
    return EvalPath.valueOf(decodedString);
  }
  
  public static EvalPath valueOf(String serialized) {
    int start = 0;
    // Only the opening bracket is skipped here; the parser consumes the closing bracket itself and
    // returns the index after it.
    if (serialized.length() >= 2 && serialized.charAt(0) == OPEN_BRACKET && serialized.charAt(serialized.length() - 1) == CLOSE_BRACKET) {
      start = 1;
    }
    // only trailing spaces may follow the parsed path
    EvalPathAndPosition evalPathAndPosition = valueOf(serialized, start);
    int index = evalPathAndPosition.getIndex();
    while (index < serialized.length() && serialized.charAt(index) == ' ') {
      index++;
    }
    if (index != serialized.length()) {
      throw new IllegalArgumentException("Early termination of EvalPath");
    }
    return evalPathAndPosition.getEvalPath();
  }

  /**
   * Reads up to the next quote with no escape handling, adds the text as a keyword and resumes
   * after the closing quote.
   */
  private static EvalPathAndPosition valueOfQuote(String serialized, int index, EvalPath evalPath) {
    int nextQuote = serialized.indexOf(QUOTE, index);
    if (nextQuote < 0) {
      throw new IllegalArgumentException("Unterminated String in EvalPath");
    } else {
      String string = serialized.substring(index, nextQuote);
      evalPath = evalPath.addKeyword(string);
      index = nextQuote + 1;
      return new EvalPathAndPosition(evalPath, index);
    }
  }

  /**
   * Parses a position that ends at the nearest space or close bracket; for "[3]" it reads "3" and
   * returns the index of the bracket. Non-numeric text throws NumberFormatException, an
   * IllegalArgumentException.
   */
  @SuppressWarnings("checkstyle:FallThrough")
  private static EvalPathAndPosition valueOfDefault(String serialized, int index, EvalPath evalPath) {
    // Scan for the next space or close bracket, which ends the position segment
    int next = serialized.indexOf(' ', --index);
    if (next < 0) {
      next = serialized.indexOf(CLOSE_BRACKET, index);
    } else {
      int next2 = serialized.indexOf(CLOSE_BRACKET, index);
      if (next2 >= 0 && next2 < next) {
        next = next2;
      }
    }
    if (next < 0) {
      if (index == serialized.length()) {
        return new EvalPathAndPosition(evalPath, serialized.length());
      }
      throw new IllegalArgumentException("Invalid serialization");
    }
    String segment = serialized.substring(index, next);
    int position = Integer.parseInt(segment);
    evalPath = evalPath.addPosition(position);
    index = next;
    return new EvalPathAndPosition(evalPath, index);
  }

  /**
   * Reads one bracket level from start, building on the root. A nested open bracket recurses and
   * adds the result as one nested segment, and a close bracket returns the path with the index
   * just after it.
   */
  private static EvalPathAndPosition valueOf(String serialized, int start) {
    int index = start;
    final int length = serialized.length();
    EvalPath evalPath = INIT;

    while (index < length) {
      final char ch = serialized.charAt(index++);
      switch (ch) {
        case ' ':
          break;

        case QUOTE: {
          EvalPathAndPosition evalPathAndPositionQuote = valueOfQuote(serialized, index, evalPath);
          evalPath = evalPathAndPositionQuote.getEvalPath();
          index = evalPathAndPositionQuote.getIndex();
          break;
        }

        case OPEN_BRACKET: {
          EvalPathAndPosition startNested = valueOf(serialized, index);
          evalPath = evalPath.addEvalPath(startNested.getEvalPath());
          index = startNested.getIndex();
          break;
        }

        case CLOSE_BRACKET: {
          return new EvalPathAndPosition(evalPath, index);
        }

        default: {
          EvalPathAndPosition evalPathAndPositionDefault = valueOfDefault(serialized, index, evalPath);
          evalPath = evalPathAndPositionDefault.getEvalPath();
          index = evalPathAndPositionDefault.getIndex();
          break;
        }
      }
    }
    return new EvalPathAndPosition(evalPath, index);
  }

  private static class EvalPathAndPosition {
    private final EvalPath evalPath;
    private final int index;

    public EvalPathAndPosition(EvalPath evalPath, int index) {
      this.evalPath = evalPath;
      this.index = index;
    }

    public EvalPath getEvalPath() {
      return evalPath;
    }

    public int getIndex() {
      return index;
    }
  }

  public int size() {
    return size;
  }

  /**
   * Walks up parentCount nodes; with skipLoopSegment set, nodes with a null segment are not
   * counted and are also skipped at the end. Running past the root yields INIT.
   */
  private EvalPath getParent(int parentCount, boolean skipLoopSegment) {
    EvalPath compareEvalPath = this;
    while (parentCount > 0) {
      if (!skipLoopSegment || compareEvalPath.segment != null) {
        parentCount--;
      }
      compareEvalPath = compareEvalPath.parent;
      if (compareEvalPath == null) {
        break;
      }
    }
    // skip over nodes without a segment
    if (skipLoopSegment) {
      while (compareEvalPath != null && compareEvalPath.segment == null) {
        compareEvalPath = compareEvalPath.parent;
      }
    }
    if (compareEvalPath == null) {
      compareEvalPath = EvalPath.INIT;
    }
    return compareEvalPath;
  }

  public EvalPath getParent() {
    return getParent(1, false);
  }

  public EvalPath getSegmentParent() {
    return getParent(1, true);
  }

  private boolean startsWith(EvalPath startWith, boolean skipLoopSegment) {
    if (startWith == null) {
      return false;
    }
    // Sizes count nested paths once, so dif is the number of nodes to climb before comparing with
    // startWith.
    int dif = size() - startWith.size();
    if (dif < 0) {
      return false;
    }
    EvalPath evalPathOfSameSizeAsStartWith = getParent(dif, skipLoopSegment);
    return evalPathOfSameSizeAsStartWith.equals(startWith);
  }

  public boolean startsWith(EvalPath startWith) {
    return startsWith(startWith, true);
  }

  public boolean startsWithIgnoreSegments(EvalPath startWith) {
    return startsWith(startWith, false);
  }

  /**
   * Compares segments only, never eval state, so two paths with equal segments but different flags
   * or save requests are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof EvalPath)) {
      return false;
    }
    EvalPath other = (EvalPath) o;
    return this.size == other.size() && this.hashCode() == other.hashCode() && segmentsEqual(other);
  }

  /**
   * Walks both chains together and stops early at a shared node, since the rest of the chain is
   * then identical; it is true only if both reach the same node or both run out.
   */
  private boolean segmentsEqual(EvalPath other) {
    EvalPath lhs = this;
    EvalPath rhs = other;
    while (lhs != rhs && lhs != null && rhs != null) {
      if (!Objects.equals(lhs.segment, rhs.segment)) {
        return false;
      }
      lhs = lhs.parent;
      rhs = rhs.parent;
    }
    return lhs == rhs;
  }

  /**
   * Computed recursively through the parents and cached; for example, a root child with position 3
   * gets 2 + 3 = 5, then 5 * 7 + 0 = 35.
   */
  @Override
  public int hashCode() {
    if (hashCode == null) {
      int attemptedHashCode = 1 << size;
      if (segment != null) {
        attemptedHashCode += segment.hashCode();
      }
      if (parent != null) {
        attemptedHashCode *= 7;
        attemptedHashCode += parent.hashCode();
      }
      hashCode = attemptedHashCode;
    }
    return hashCode;
  }

  public String toCodedString(EvalPathSegmentEncoder evalPathEncoder) {
    return asCodedString(evalPathEncoder);
  }

  /**
   * Cached after the first call and interned by the encoder, so later calls return the same string
   * whichever encoder is passed.
   */
  private String asCodedString(EvalPathSegmentEncoder evalPathEncoder) {
    if (asCodedString != null) {
      return asCodedString;
    }

    StringBuilder sb = new StringBuilder();
    appendCodedString(evalPathEncoder, sb);
    asCodedString = evalPathEncoder.internCodedString(sb.toString());
    return asCodedString;
  }

  /**
   * Reuses a cached ancestor string where one exists, so appending to a path whose parent is
   * already coded costs one segment.
   */
  private void appendCodedString(EvalPathSegmentEncoder evalPathEncoder, StringBuilder sb) {
    if (asCodedString != null) {
      sb.append(asCodedString);
      return;
    }

    final int previousLength = sb.length();
    if (parent != null) {
      parent.appendCodedString(evalPathEncoder, sb);
    }

    final String segmentCodedString = segmentCode(evalPathEncoder);
    // A joiner is added only when this segment's code is non-empty and the parents wrote
    // something, so no leading or doubled joiners appear.
    if (segmentCodedString.length() > 0 && previousLength != sb.length()) {
      sb.append(SEGMENT_JOINER_CHAR);
    }
    sb.append(segmentCodedString);
  }
  
  private String segmentCode(EvalPathSegmentEncoder evalPathEncoder) {
    final String segmentString = segmentCodedString(evalPathEncoder);
    return evalPathEncoder.encodeEvalPathSegment(segmentString);
  }

  @Override
  public String toString() {
    return "[" + asString() + "]";
  }

  private String asString() {
    if (asString != null) {
      return asString;
    }
    StringBuilder string = new StringBuilder();
    appendString(string);
    asString = string.toString();
    return asString;
  }

  String removeLoopingFnSegmentToCodedString(EvalPathSegmentEncoder evalPathEncoder) {
    return asCodedStringNoLoopSegments(evalPathEncoder);
  }

  public String getManagedLoadStorageKeyString(EvalPathSegmentEncoder evalPathEncoder) {
    // Leaving out the marker and index makes every iteration of the same looping function share
    // one key; with custom identifiers the full coded path is used.
    if (insideLoopingFunction() && !isUsingCustomIdentifiers()) {
      return this.removeLoopingFnSegmentToCodedString(evalPathEncoder);
    }
    return toCodedString(evalPathEncoder);
  }

  private String asCodedStringNoLoopSegments(EvalPathSegmentEncoder evalPathEncoder) {
    if (asCodedStringNoLoopSegments != null) {
      return asCodedStringNoLoopSegments;
    }

    StringBuilder sb = new StringBuilder();
    appendCodedStringNoLoopSegments(evalPathEncoder, sb);
    asCodedStringNoLoopSegments = evalPathEncoder.internCodedString(sb.toString());
    return asCodedStringNoLoopSegments;
  }

  /**
   * Nested paths are coded as their own coded string in brackets, which fromCodedString recognises
   * by the leading bracket.
   */
  private String segmentCodedString(EvalPathSegmentEncoder evalPathEncoder) {
    if (segment instanceof String) {
      return QUOTE + (String) segment + QUOTE;
    } else if (segment instanceof EvalPath) {
      return OPEN_BRACKET + ((EvalPath) segment).asCodedString(evalPathEncoder) + CLOSE_BRACKET;
    } else if (segment == null) {
      return "";
    } else {
      return segment.toString();
    }
  }

  private String segmentString() {
    if (segment instanceof String) {
      return QUOTE + (String) segment + QUOTE;
    } else if (segment instanceof EvalPath) {
      return OPEN_BRACKET + ((EvalPath) segment).asString() + CLOSE_BRACKET;
    } else if (segment == null) {
      return "";
    } else {
      return segment.toString();
    }
  }

  private void appendString(StringBuilder sb) {
    if (asString != null) {
      sb.append(asString);
      return;
    }
    final int previousLength = sb.length();
    if (parent != null) {
      parent.appendString(sb);
    }

    final String segmentString = segmentString();
    // Same joining rule as the coded form, with a space instead of the joiner.
    if (segmentString.length() > 0 && previousLength != sb.length()) {
      sb.append(" ");
    }
    sb.append(segmentString);
  }

  private void appendCodedStringNoLoopSegments(EvalPathSegmentEncoder evalPathEncoder, StringBuilder sb) {
    if (asCodedStringNoLoopSegments != null) {
      sb.append(asCodedStringNoLoopSegments);
      return;
    }
    final int previousLength = sb.length();
    if (parent != null) {
      parent.appendCodedStringNoLoopSegments(evalPathEncoder, sb);
    }
    // Loop nodes add nothing, but their parents' text is still included.
    if (!loopSegment) {
      final String segmentString = segmentCode(evalPathEncoder);
      if (segmentString.length() > 0 && previousLength != sb.length()) {
        sb.append(SEGMENT_JOINER_CHAR);
      }
      sb.append(segmentString);
    }
  }

  public EvaluationResultHandler getEvaluationResultHandler() {
    return getEvalStateOrNull(EVALUATION_RESULT_HANDLER);
  }

  /**
   * The id is the lowercase hex MD5 of the UTF-8 coded path, 32 characters long, cached after the
   * first call; the root keeps its preset value.
   */
  public String getComponentId(EvalPathSegmentEncoder evalPathEncoder) {
    if (componentId == null) {
      String evalPathAsString = toCodedString(evalPathEncoder);
      byte[] evalStringAsBytes;
      try {
        evalStringAsBytes = evalPathAsString.getBytes(CharsetConstants.UTF8);
      } catch (Exception e) {
        throw new RuntimeException(evalPathAsString, e);
      }
      MessageDigest digest;
      try {
        digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }

      byte[] bytes;
      try {
        bytes = digest.digest(evalStringAsBytes);
      } catch (Exception e) {
        throw new RuntimeException(evalPathAsString, e);
      }
      componentId = HexUtils.bytesToHexLower(bytes);
    }

    return componentId;
  }

  public void printStackTrace() {
    printStackTrace(System.err);
  }

  /**
   * The first element is printed as is and each later one gets a tab and "at " prefix, as in a
   * Java stack trace.
   */
  public void printStackTrace(PrintStream s) {
    boolean after = false;
    for (StackElement stackElement : getStackElements()) {
      StringBuilder sb = new StringBuilder();
      if (after) {
        sb.append("\tat ").append(stackElement.toString());
      } else {
        sb.append(stackElement.toString());
        after = true;
      }
      s.println(sb.toString());
    }
  }

  public String getStackElementsAsString() {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      final PrintStream ps = new PrintStream(bos, false, StandardCharsets.UTF_8.name());
      printStackTrace(ps);
      ps.flush();
      return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("Unexpected failure to encode UTF-8", e);
    }
  }

  public StackElement getFirstParent() {
    final Rule rule = peekRule();
    // Lambdas and an empty rule stack give no parent element.
    if (rule == null || rule.isLambda()) {
      return null;
    }
    return new StackElement(rule.getId(), false, -1, rule.getUuid(), rule.isSystem());
  }

  public StackElement[] getStackElements() {
    final List<Rule> ruleList = new ArrayList<>();
    final List<TokenText> tokenTextList = new ArrayList<>();
    forEachStackEvalState(RULE_STATES, ruleState -> {
      ruleList.add(ruleState.getRule());
      tokenTextList.add(ruleState.getSource());
    });
    final Rule[] ruleArray = ruleList.toArray(new Rule[0]);
    final TokenText[] tokenTextArray = tokenTextList.toArray(new TokenText[0]);
    final int length = ruleArray.length;
    final StackElement r[] = new StackElement[length];
    for (int i = 0; i < length; i++) {
      Rule rule = ruleArray[i];
      // Each element's line comes from the source stored with the element before it, so the first
      // element has line -1.
      TokenText tokenText = i > 0 ? tokenTextArray[i - 1] : null;
      Id id = rule.getId();
      // A lambda shows its own token text and is attributed to the next non-lambda rule after it
      // in the array, or to no rule when there is none.
      if (rule.isLambda()) {
        tokenText = rule.getTokenText();
        rule = null;
        for (int j = i + 1; j < length && j >= 0; j++) {
          Rule candidate = ruleArray[j];
          if (candidate != null && !candidate.isLambda()) {
            rule = candidate;
            break;
          }
        }
        int line = tokenText != null ? tokenText.getLine() : -1;
        if (rule != null) {
          r[i] = new StackElement(rule.getId(), true, line, null, rule.isSystem());
        } else {
          r[i] = new StackElement((String) null, true, line, null, false);
        }
      } else {
        int line = tokenText != null ? tokenText.getLine() : -1;
        r[i] = new StackElement(id, false, line, rule.getUuid(), rule.isSystem());
      }
    }
    return r;
  }

  public void propagateDiscoveryOfNewDependency(Id dependencyId) {
    propagateDiscoveryOfNewDependency(LocalVariableDependency.buildLocalVariableDependency(dependencyId));
  }

  public void propagateDiscoveryOfNewDependency(Id dependencyId, String... selection) {
    propagateDiscoveryOfNewDependency(LocalVariableDependency.buildLocalVariableDependency(dependencyId, selection));
  }

  /**
   * Every listener pushed with localVariablesAssignmentDependencyListener receives the dependency.
   */
  private void propagateDiscoveryOfNewDependency(LocalVariableDependency dependency) {
    forEachStackEvalState(LVAD_LISTENERS, listener -> listener.onNewHiddenDependencyFound(dependency));
  }
}
