/*
 * Expression evaluation error that gathers location context as it propagates outward. Callers
 * chain inFunction, inParameter, inRule, inParseRule and the span methods. Function, parameter and
 * span are each filled only while still unset, while rules accumulate into a list. The inner
 * provider exception holds a back-reference to this object and calls getContext when the message
 * is rendered. As a result, context attached after construction still appears in the text.
 * Suppression sets hide internal wrapper rules and functions. Every message getter passes through
 * buildMessage, which adds a debugging prefix once a system-only rule was recorded with debug
 * messages enabled.
 */
package com.torneno.core.expr.exceptions;

import com.torneno.common.CustomResourceBundleControlLocaleFormatter;
import com.torneno.core.evaluationstatus.ESMemorySnapshot;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.evolution.FunctionEvolutionMetadataProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.common.exceptions.AppianErrorCodeFormatter;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionRuntimeException extends AppianRuntimeException {

  /**
   * Written to only when the resource bundle control cannot be obtained while localizing a
   * root-cause message.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ExpressionRuntimeException.class);

  private static final long serialVersionUID = 1L;

  /**
   * buildMessage strips any existing copy before prepending, so the prefix appears once even when
   * messages are nested.
   */
  private static final String ENGINEERING_MESSAGE_PREFIX = "(This error message may contain internal rules for debugging purposes. This can be turned off in the Admin Console) ";

  public static final String ELLIPSES = "…";

  public static final String LEFT_QUOTE = "'";

  public static final String RIGHT_QUOTE = "'";

  /**
   * Single-line span with unset indices, so its toString is empty and nothing is printed. Because
   * it is non-null, later inSpan and inTokenText calls leave it in place.
   */
  public static final Span VOID_SPAN = new Span(false, 1);

  /**
   * Stored lowercased. appendFunction lowercases the display name before checking, and
   * isSuppressed compares Id.getName() directly.
   */
  private static final ImmutableSet<String> SUPPRESSED_RULE_NAMES =
      toLowercaseImmutableSet(
          "a!uisubmittableform",
          "a!performanceview",
          "a!util_uisource",
          "a!expd_designinfo",
          "a!expd_tagselectedpath",
          "a!taskui_taskRejectionReassignment",
          "a!designerwrapper_main",
          "a!site_main",
          "a!recordgrid_imagefield",
          "a!recordgrid_datefield",
          "a!recordgrid_datetimefield",
          "a!recordgrid_floatingpointfield",
          "a!recordgrid_integerfield",
          "a!recordgrid_linkfield",
          "a!recordgrid_progressbarfield",
          "a!recordgrid_richtextdisplayfield",
          "a!recordgrid_textfield",
          "a!designer_router",
          "a!sailapplicationrouter",
          "a!xray_parseandinstrumentwrapper",
          "a!xray_interfacewrapper",
          "a!xray_startformwrapper",
          "a!xray_eval",
          "a!xray_opaquesystemrecordtypebodywrapper",
          "a!xray_recordbodywrapper",
          "a!xray_recordheaderwrapper",
          "a!xray_recordlistwrapper",
          "a!xray_reportwrapper",
          "a!evalWithAsyncFallback"
      );
  /**
   * inRule does not record these system rules as the failing function. isSuppressed also hides
   * them from rule and function text.
   */
  private static final ImmutableSet<String> SUPPRESSED_DEFERRED_INPUT_RULE_NAMES =
      toLowercaseImmutableSet(
          "a!lvtimerwrapper",
          "a!recordbodywrapper"
      );

  /**
   * Each kept ESID component is cut to this many characters.
   */
  private static final int SHORTENED_ESID_COMPONENT_LENGTH = 5;

  /**
   * Package-visible set of internal function names that isSuppressed hides from the context.
   */
  static final ImmutableSet<String> SUPPRESSED_FUNCTION_NAMES =
      toLowercaseImmutableSet(
          "fn!getrecordtitles_appian_internal",
          "fn!searchrecordinstances_appian_internal",
          "fn!sitereadbyurlstub_appian_internal",
          "fn!decryptopaqueurl_appian_internal"
      );

  /**
   * When true, non-type, non-system function names print via Id.toString instead of the evolved
   * display name.
   */
  private final boolean skipDisplayNameTransformation;

  /**
   * Together with SHALLOW_N_RULES, includeRule keeps the first two and last two rules of the
   * chain. With 6 rules, indices 0, 1, 4 and 5 are kept.
   */
  private static final int DEEP_N_RULES = 2;
  private static final int SHALLOW_N_RULES = 2;

  /**
   * Null until the first rule is added, so a non-null list is never empty. Index 0 is the first
   * rule recorded, and later entries are its callers.
   */
  private List<Rule> rules;

  private Span span;
  /**
   * Set by inFunction or inParameter only while both this and rules are null. inRule may overwrite
   * it for system rules.
   */
  private Id function;
  private Integer parameter;
  /**
   * Ensures addSpan shifts the span at most once.
   */
  private boolean adjustedSpan;
  /**
   * Set by inParseRule. It switches the first rule's wording to "while parsing rule".
   */
  private boolean parsing;
  private boolean hasInternalSysRules;

  /**
   * Source of the evaluation ID printed at the start of the context.
   */
  private ESMemorySnapshot memorySnapshot;

  /**
   * Null details render as an empty string in the provider's arguments.
   */
  ExpressionRuntimeException() {
    this((String)null);
  }

  /**
   * The provider is wired to this instance after super returns, so its getErrorCodeArguments can
   * call getContext.
   */
  public ExpressionRuntimeException(String s, boolean skipDisplayNameTransformation) {
    super(new AppianExceptionProvider(s));
    this.skipDisplayNameTransformation = skipDisplayNameTransformation;
    ((AppianExceptionProvider) toAppianException()).setParent(this);
  }

  public ExpressionRuntimeException(String s) {
    this(null, s, false);
  }

  /**
   * Uses the cause's own message as the details text.
   */
  public ExpressionRuntimeException(Throwable e) {
    this(e, e.getMessage());
  }

  public ExpressionRuntimeException(Throwable e, String s) {
    this(e, s, false);
  }

  public ExpressionRuntimeException(Throwable e, String s,
      boolean skipDisplayNameTransformation) {
    super(new AppianExceptionProvider(e, s));
    this.skipDisplayNameTransformation = skipDisplayNameTransformation;
    ((AppianExceptionProvider) toAppianException()).setParent(this);
  }

  /**
   * Passes the arguments straight to the error code without a provider, so getContext is never
   * added to this message.
   */
  public ExpressionRuntimeException(Object... args) {
    super(ErrorCode.EXPRESSION_ERROR, args);
    this.skipDisplayNameTransformation = false;
  }

  public ExpressionRuntimeException(ErrorCode ec) {
    // The Throwable cast picks the three-argument constructor rather than the varargs overloads.
    this((Throwable) null, ec, new Object[0]);
  }

  public ExpressionRuntimeException(ErrorCode ec, Object... args) {
    this(null, ec, args);
  }

  /**
   * The cause and arguments go into a nested root exception, whose message is later combined with
   * this instance's context.
   */
  public ExpressionRuntimeException(Throwable cause, ErrorCode ec, Object... args) {
    super(new AppianExceptionWithRootCauseProvider(cause, ec, args));
    this.skipDisplayNameTransformation = false;
    ((AppianExceptionWithRootCauseProvider) toAppianException()).setParent(this);
  }

  /**
   * No parent is wired here, so context rendering depends entirely on the delegate.
   */
  protected ExpressionRuntimeException(UnwrappedExpressionExceptionDelegate delegate) {
    super(delegate);
    this.skipDisplayNameTransformation = false;
  }

  // Renders the error message as: <defaultMessage> <context>
  private static class AppianExceptionProvider extends AppianException {
    /**
     * Caller-supplied text placed before the context. A null value becomes an empty string.
     */
    private final String details;
    private ExpressionRuntimeException parent;

    public AppianExceptionProvider(Throwable cause, String details) {
      super(ErrorCode.EXPRESSION_ERROR, cause);
      this.details = details;
    }

    public AppianExceptionProvider(String details) {
      super(ErrorCode.EXPRESSION_ERROR, new Object[0]);
      this.details = details;
    }

    private void setParent(ExpressionRuntimeException parent) {
      this.parent = parent;
    }

    @Override
    protected Object[] getErrorCodeArguments(Locale locale) {
      // Context is computed at render time for the requested locale, so it reflects everything
      // attached up to that moment.
      return new Object[] {
          (details == null) ? "" : details,
          parent.getContext(locale)
      };
    }
  }

  // Renders the error message as: <rootCauseMessage> <context>
  private static class AppianExceptionWithRootCauseProvider extends AppianException {
    private final AppianException rootCause;
    private ExpressionRuntimeException parent;

    public AppianExceptionWithRootCauseProvider(Throwable cause, ErrorCode sourceErrorCode, Object... sourceArgs) {
      // Builds the root exception from the source code, cause and arguments, and makes it this
      // provider's cause. The next line retrieves it through getCause.
      super(sourceErrorCode, new AppianException(sourceErrorCode, cause, sourceArgs));
      this.rootCause = (AppianException) getCause();
    }

    private void setParent(ExpressionRuntimeException parent) {
      this.parent = parent;
    }

    @Override
    protected Object[] getErrorCodeArguments(Locale locale) {
      // Reuses the root's arguments as strings, so the source error code formats the same way it
      // would on its own.
      return rootCause.getErrorCodeArgumentsAsStringArray(locale);
    }

    @Override
    public String getLocalizedMessage(Locale locale) {
      // We need to get the context from the parent exception
      CharSequence parentContext =  parent.getContext(locale);
      ResourceBundle.Control control = null;
      try {
        control = EvaluationEnvironment.getResourceBundleControl();
      } catch (Exception e) {
        LOG.error("Unable to get overridden resource bundle controller from the evaluation environment", e);
      }
      // If the lookup failed or returned null, formatting falls back to a plain locale formatter.
      AppianErrorCodeFormatter formatter = control == null ? new LocaleFormatter(locale) : new CustomResourceBundleControlLocaleFormatter(locale, control);
      // If the parent was a hidden function, use ENP Error Hidden Function as the generated message.
      Object[] errorCodeArgs;
      // An empty context means everything was suppressed or hidden. The hidden-function message
      // then receives only the root message.
      if (parentContext.length() == 0) {
        errorCodeArgs = new Object[]{rootCause.getLocalizedMessage(locale)};
         return ErrorCode.EXPRESSION_ERROR_HIDDEN_FUNC.getMessage(formatter, errorCodeArgs);
      }
      errorCodeArgs = new Object[] {
          rootCause.getLocalizedMessage(locale),
          parentContext
      };

      return ErrorCode.EXPRESSION_ERROR.getMessage(formatter, errorCodeArgs);
    }
  }

  private boolean includeRule(int index) {
    // Index 0 with rule 'a!site_main' is excluded by suppression. Index 2 of 6 is excluded because
    // 2 >= 2 and 2 < 6 - 2.
    return !isSuppressed(rules.get(index).getId()) && (index < DEEP_N_RULES || index >= rules.size() - SHALLOW_N_RULES);
  }

  private boolean includeFunction(Id id) {
    // Lambdas and missing ids are never recorded as the failing function.
    if (id == null || id.hasLambda()) {
      return false;
    } else {
      Evaluable theFunction = EvaluationEnvironment.getFunctionRepository().getFunction(id,
          FunctionRepository.SearchMode.ANY);
      // Functions the repository doesn't know fall back to the name-based suppression sets. Known
      // ones use their own hideFromTrace flag.
      if (theFunction == null) {
        return !isSuppressed(id);
      } else {
        return !theFunction.hideFromTrace();
      }
    }
  }

  public CharSequence getContext(Locale locale) {
    StringBuilder context = new StringBuilder();
    // Order is: evaluation ID, rule chain, function with parameter, then span. Each appender adds
    // a separating space only when text already exists.
    appendEvaluationUuid(context, memorySnapshot);
    appendRules(context, rules);
    appendFunction(context, function);
    // The span is printed only alongside a visible function, so a span without a function never
    // appears.
    if (function != null && !isSuppressed(function)) {
      appendSpan(context, span);
    }
    return context;
  }

  private void appendEvaluationUuid(StringBuilder context, ESMemorySnapshot memorySnapshot) {
    if (memorySnapshot == null || memorySnapshot.getEsId() == null) {
      return;
    }

    context.append("[evaluation ID = ").append(getShortenedEsId()).append("]");
  }

  public String getShortenedEsId() {
    String esId = getEsId();
    if (esId == null) {
      return null;
    }
    // Example: "abcdefg:hij:klmno" keeps the first two components, which become "abcde" and "hij",
    // giving "abcde:hij".
    String[] subsections = esId.split(":");
    for (int i = 2; i < subsections.length; i++) {
      subsections[i] = null;
    }
    return Arrays.stream(subsections)
        .filter(Objects::nonNull)
        .map(component -> component.length() <= SHORTENED_ESID_COMPONENT_LENGTH ? component : component.substring(0, SHORTENED_ESID_COMPONENT_LENGTH))
        .collect(Collectors.joining(":"));
  }

  private void appendRules(StringBuilder context, List<Rule> rules) {
    if (rules == null) {
      return;
    }
    if (context.length() > 0) {
      context.append(' ');
    }
    // Safe because a non-null list always holds at least one rule.
    Rule rule = rules.get(0);
    if (includeRule(0)) {
      if (parsing) {
        context.append("while parsing rule " + LEFT_QUOTE + rule.getName() + RIGHT_QUOTE);
      } else {
        context.append("in rule " + LEFT_QUOTE + rule.getName() + RIGHT_QUOTE);
      }

    }
    // The whole "called by" clause depends on index 1. If that rule is excluded, later included
    // rules are not printed either.
    if (rules.size() > 1 && includeRule(1)) {
      context.append(" (called by rule");
      // Plural "rules" whenever more than one caller exists.
      if (rules.size() > 2) {
        context.append("s");
      }
      context.append(" " + LEFT_QUOTE + rules.get(1).getName() + RIGHT_QUOTE);
      // Collapses a run of excluded rules into a single ellipsis. With 6 rules this gives "in rule
      // 'r0' (called by rules 'r1' > … > 'r4' > 'r5')".
      boolean ellipses = false;
      for (int i = 2; i < rules.size(); i++) {
        if (includeRule(i)) {
          context.append(" > " + LEFT_QUOTE + rules.get(i).getName() + RIGHT_QUOTE);
          ellipses = false;
        } else if (!ellipses) {
          context.append(" > " + ELLIPSES);
          ellipses = true;
        }
      }
      context.append(")");
    }
  }

  private void appendFunction(StringBuilder context, Id function) {
    if (function == null) {
      return;
    }
    if (context.length() > 0) {
      context.append(' ');
    }
    Domain domain = function.getDomain();
    boolean suppress = false;
    String functionName;
    // A lambda still has its name computed below, but nothing is printed.
    if (function.hasLambda()) {
      suppress = true;
    }
    if (Domain.TYPE.isDomain(domain)) {
      // Type ids show the datatype's qualified name. Any failure resolving it appends " (invalid)"
      // to the raw id instead.
      try {
        Type type = Type.getType(function.getOriginalKey());
        Id customDatatypeFn = new Id(Domain.TYPE, type.getDatatype().getQualifiedName().toString());
        functionName = customDatatypeFn.toString();
      } catch (Exception e) {
        functionName = function.toString() + " (invalid)";
      }
    } else if (Domain.SYS.isDomain(domain)) {
      functionName = getRuleDisplayName(function);
      // A system rule is hidden when its display name, lowercased, is in the suppressed rule set.
      suppress = SUPPRESSED_RULE_NAMES.contains(functionName.toLowerCase());
    } else if (skipDisplayNameTransformation) {
      functionName = function.toString();
    } else {
      functionName = getFunctionDisplayName(function, domain);
    }
    if (!suppress) {
      context.append("at function " + functionName);
      if (parameter != null) {
        context.append(" parameter ").append(parameter);
      }
    }
  }

  private String getRuleDisplayName(Id function) {
    // Looks up the display key by the folded key. A null result falls back to the id's own text.
    String ruleKey = EvaluationEnvironment
        .getEvolutionMetadataProviders()
        .getRuleEvolutionMetadataProvider()
        .getDisplayNameByFoldedName(function.getKey());
    return ruleKey == null ? function.toString() : new Id(Domain.SYS, ruleKey).toString();
  }

  public static String getFunctionDisplayName(Id function, Domain domain) {
    String evolvedFunctionDisplayName = getEvolvedFunctionDisplayName(function);
    // Keeps the original id when no evolved name exists or it is empty.
    Id displayFunction =
        Strings.isNullOrEmpty(evolvedFunctionDisplayName) ? function : new Id(domain, evolvedFunctionDisplayName);
    return displayFunction.toString();
  }

  /**
   * Check to see if the function has an evolved name for the display of the function name to the user.
   */
  private static String getEvolvedFunctionDisplayName(Id function) {
    FunctionEvolutionMetadataProvider functionEvolutionProvider = EvaluationEnvironment
        .getEvolutionMetadataProviders()
        .getFunctionEvolutionMetadataProvider();

    String evolvedFunctionDisplayName = functionEvolutionProvider.getDisplayName(function);
    if (evolvedFunctionDisplayName != null) {
      // Replace key to maintain case sensitivity since getDisplayName is case insensitive
      evolvedFunctionDisplayName = evolvedFunctionDisplayName.replace(function.getKey(), function.getOriginalKey());
    } else if (function.isDefaultDomain()) {
      // An id in the default domain gets a second lookup with the same key under Domain.FN.
      evolvedFunctionDisplayName = functionEvolutionProvider.getDisplayName(new Id(Domain.FN, function.getKey()));
    }
    return evolvedFunctionDisplayName;
  }

  private void appendSpan(StringBuilder context, Span span) {
    if (span == null) {
      return;
    }
    String spanContext = span.toString();
    // Single-line spans render as empty strings, so no stray space is added for them.
    if (spanContext.length() > 0) {
      context.append(' ');
      context.append(spanContext);
    }
  }

  public ExpressionRuntimeException withEvaluationStatusSnapshot(ESMemorySnapshot memorySnapshot) {
    this.memorySnapshot = memorySnapshot;
    return this;
  }

  public ExpressionRuntimeException inParameter(Id id, int parameter) {
    // Only the innermost location is kept. Once a function or any rule is recorded, outer calls
    // change nothing.
    if (function == null && rules == null) {
      function = id;
      this.parameter = parameter;
    }
    return this;
  }

  public ExpressionRuntimeException inFunction(Id id) {
    if (function == null && rules == null) {
      if (includeFunction(id)) {
        function = id;
      } else {
        span = VOID_SPAN;
        parameter = null;
      }
    }
    return this;
  }

  public ExpressionRuntimeException inRule(Rule rule) {
    final boolean engineeringFlag = EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles().enableAppianEngineeringFeatures();
    // Debug messages require both the engineering feature toggle and the settings flag.
    final boolean debugEvalErrorMessagesEnabled = engineeringFlag && EvaluationEnvironment.getSettingsProvider().isDebugEvalErrorMessagesEnabled();
    // System-only rules are recorded only in debug mode, and lambda rules are never recorded.
    if ((!rule.isSystemOnly() || debugEvalErrorMessagesEnabled) && !rule.isLambda()) {
      boolean systemRulesEditingEnabled = EvaluationEnvironment.getSettingsProvider().isSystemRulesEditingEnabled();
      // When system rules are not editable, the rule is reported as the failing function instead
      // of joining the chain. This overwrites any earlier function and clears span and parameter.
      if (rule.isSystem() && !systemRulesEditingEnabled) {
        if (!SUPPRESSED_DEFERRED_INPUT_RULE_NAMES.contains(rule.getId().getName())) {
          function = rule.getId();
          span = null;
          parameter = null;
        }
      } else {
        if (rules == null) {
          rules = new ArrayList<>();
        }
        rules.add(rule);
      }
    }
    // Marks that internal rules may appear, which makes buildMessage prefix every message.
    if (rule.isSystemOnly() && debugEvalErrorMessagesEnabled) {
      hasInternalSysRules = true;
    }
    return this;
  }

  /**
   * Unlike inRule, this applies no filtering and always appends.
   */
  public ExpressionRuntimeException inParseRule(Rule rule) {
    if (rules == null) {
      rules = new ArrayList<>();
    }
    parsing = true;
    rules.add(rule);
    return this;
  }

  public interface SpanProvider {
    Span getSpan();
  }

  public ExpressionRuntimeException inSpan(SpanProvider spanProvider) {
    // First span wins, so the innermost location is kept.
    if (span == null) {
      span = spanProvider.getSpan();
    }
    return this;
  }

  public ExpressionRuntimeException inSpan(Span s) {
    if (span == null) {
      span = s;
    }
    return this;
  }

  public ExpressionRuntimeException inTokenText(TokenText text) {
    if (span == null) {
      // The Span(int, int, int) constructor treats any line above 1 as multiline, which is what
      // makes the line number print.
      span = new Span(text.getLine(), text.getBeginIndex(), text.getEndIndex());
    }
    return this;
  }

  public boolean hasSpan() {
    return span != null;
  }

  public Span getSpan() {
    return span;
  }

  /**
   * Retrieve the ESID for the expression that triggered this exception.
   *
   * @return The ESID from the evaluation status snapshot, or null when no snapshot is set
   */
  public String getEsId() {
    if (memorySnapshot == null) {
      return null;
    }
    return memorySnapshot.getEsId();
  }

  /**
   * Retrieve the {@link ESMemorySnapshot} for the expression that triggered this exception.
   *
   * @return The snapshot for the expression that triggered this exception, or null when none is set
   */
  public ESMemorySnapshot getEvaluationStatusSnapshot() {
    return memorySnapshot;
  }

  public ExpressionRuntimeException addSpan(int adjust) {
    // Repeated calls are ignored after the first real shift.
    if (adjustedSpan) {
      return this;
    }
    // The flag is set only when a span exists, so an adjust made before any span is attached is
    // dropped and a later call can still apply.
    if (span != null) {
      adjustedSpan = true;
      span.add(adjust);
    }
    return this;
  }

  public ExpressionRuntimeException inTree(Tree tree, int parameter) {
    return this;
  }

  public static class Span {

    /**
     * Integer.MIN_VALUE marks an index as unset. toString fills an unset end from begin, and an
     * unset begin from end.
     */
    int begin;
    int end;
    int line;
    String string;
    boolean multiline;

    public Span(boolean multiline, int line, int begin, int end) {
      this.multiline = multiline;
      this.line = line;
      this.begin = begin;
      this.end = end;
    }

    public Span(int line, int begin, int end) {
      this.multiline = line > 1;
      this.line = line;
      this.begin = begin;
      this.end = end;
    }

    /**
     * Used for VOID_SPAN, where both indices start unset.
     */
    public Span(boolean multiline, int line) {
      this(multiline, line, Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public int getBeginIndex() {
      return begin;
    }

    public int getEndIndex() {
      return end;
    }

    public int getLine() {
      return line;
    }

    @Override
    public String toString() {
      return toString(1);
    }

    public Span add(int adjust) {
      begin += adjust;
      end += adjust;
      // Clears the cached text so the next toString rebuilds it.
      string = null;
      return this;
    }

    private String toString(int base) {

      // Cached after the first call. Only add resets the cache.
      if (string != null) {
        return string;
      }

      // Normalizes unset indices in place. Note that the produced text shows only the line.
      if (begin == Integer.MIN_VALUE || begin == Integer.MAX_VALUE) {
        begin = end;
      }
      if (end == Integer.MIN_VALUE) {
        end = begin;
      }
      if (multiline) {
        string = "[line " + line + "]";
      } else {
        string = "";
      }
      return string;
    }
  }

  private static ImmutableSet<String> toLowercaseImmutableSet(String... strings) {
    // Lowercases before collecting, so duplicates that differ only by case collapse into one
    // entry.
    return ImmutableSet.ofCollection(Arrays.stream(strings)
        .map(String::toLowerCase)
        .collect(Collectors.toSet())
    );
  }

  public static boolean isSuppressed(Id id) {
    // Compares the exact name, without lowercasing it, against all three lowercased sets.
    return SUPPRESSED_RULE_NAMES.contains(id.getName()) ||
        SUPPRESSED_FUNCTION_NAMES.contains(id.getName()) ||
        SUPPRESSED_DEFERRED_INPUT_RULE_NAMES.contains(id.getName());
  }

  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String getMessage() {
    // All four message getters route through buildMessage so the debug prefix is applied
    // consistently.
    return buildMessage(super.getMessage());
  }

  @Override
  public String getLocalizedMessage() {
    return buildMessage(super.getLocalizedMessage());
  }

  @Override
  public String getLocalizedMessage(final Locale locale) {
    return buildMessage(super.getLocalizedMessage(locale));
  }

  @Override
  public String getLocalizedMessageWithErrorCode(final Locale locale) {
    return buildMessage(super.getLocalizedMessageWithErrorCode(locale));
  }

  /**
   * Builds appropriate message depending if exception included internal system rules.
   * @param message - the initial generated message
   * @return - message
   */
  private String buildMessage(String message) {
    // Removing the prefix first prevents it from repeating when an inner message already carries
    // it.
    if (hasInternalSysRules) {
      return ENGINEERING_MESSAGE_PREFIX + message.replace(ENGINEERING_MESSAGE_PREFIX, "");
    }
    return message;
  }
}
