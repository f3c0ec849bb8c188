package com.torneno.core.monitoring;

import com.torneno.common.monitoring.LoggingData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.StackElement;
import com.torneno.services.ServiceContext;

import java.util.Arrays;
import java.util.Optional;

/**
 * Contains information and timing related to an expression evaluation.
 */
public final class ExpressionLoggingData extends LoggingData {

  private String name;
  private ExpressionType type;
  private String ruleUuid;
  private long individualTime;

  // Lazy loaded
  private Optional<String> parentRuleName;
  private EvalPath evalPath;
  private AppianScriptContext context;

  /**
   * Name stays null and individualTime is -1. With no evalPath or context, getParentRuleName
   * always yields empty.
   */
  public ExpressionLoggingData(ExpressionType type, long totalTime) {
    this(null, type, totalTime, -1L);
  }

  public ExpressionLoggingData(String name, ExpressionType type, long totalTime,
      long individualTime) {
    super(totalTime);
    this.name = name;
    this.type = type;
    this.individualTime = individualTime;
  }

  public ExpressionLoggingData(String name, ExpressionType type, String ruleUuid, long totalTime,
      long individualTime) {
    super(totalTime);
    this.name = name;
    this.type = type;
    this.ruleUuid = ruleUuid;
    this.individualTime = individualTime;
  }

  public ExpressionLoggingData(String name, ExpressionType type, String ruleUuid, long totalTime,
      long individualTime, EvalPath evalPath, AppianScriptContext context) {
    super(totalTime);
    this.name = name;
    this.type = type;
    this.ruleUuid = ruleUuid;
    this.individualTime = individualTime;
    this.evalPath = evalPath;
    this.context = context;
  }

  /**
   * Same as the fuller constructor, but ruleUuid stays null.
   */
  public ExpressionLoggingData(String name, ExpressionType type, long totalTime,
      long individualTime, EvalPath evalPath, AppianScriptContext context) {
    super(totalTime);
    this.name = name;
    this.type = type;
    this.individualTime = individualTime;
    this.evalPath = evalPath;
    this.context = context;
  }

  public String getName() {
    return name;
  }

  /**
   * Package-private, so only this package can change name, type and rule UUID after construction.
   */
  void setName(String name) {
    this.name = name;
  }

  public ExpressionType getType() {
    return type;
  }

  void setType(ExpressionType type) {
    this.type = type;
  }

  public String getRuleUuid() {
    return ruleUuid;
  }

  void setRuleUuid(String ruleUuid) {
    this.ruleUuid = ruleUuid;
  }

  public long getIndividualTime() {
    return individualTime;
  }

  /**
   * Retrieves the lowest-level rule name that invoked the logged expression.
   *
   * If the expression is a RULE, we traverse the expression stack to find the first element
   * that is neither a system element nor a lambda and treat it as the calling rule.
   *
   * If the expression is not a RULE (e.g. an Appian or SS function), then we simply retrieve the
   * first parent from the stack and treat it as the calling rule, unless it is a system element.
   */
  public Optional<String> getParentRuleName() {
    // Computed at most once: after the first call parentRuleName is non-null and is returned as
    // cached. A missing evalPath or context leaves it empty for good.
    if (parentRuleName == null && evalPath != null && context != null) {
      if (ExpressionType.RULE.equals(type)) {
        // The first element that passes the filter, in the order getStackElements returns them, is
        // taken as the caller.
        StackElement[] parentStack = evalPath.getStackElements();

        // skip system and lambda elements
        Optional<StackElement> parent =
            Arrays.stream(parentStack).filter(se -> !se.isSystem() && !se.isLambda()).findFirst();
        // Drops the first five characters of the element name; a name shorter than five throws
        // StringIndexOutOfBoundsException.
        parentRuleName =
            (parent.isPresent()) ? Optional.of(parent.get().getName().substring(5)) : Optional.empty();
      } else {
        // Only the immediate parent is looked at. A null or system parent leaves the field null,
        // which is turned into empty below.
        StackElement firstParent = evalPath.getFirstParent();
        if (firstParent != null && !firstParent.isSystem()) {
          parentRuleName = Optional.of(firstParent.getName().substring(5));
        }
      }
    }
    // Caching the empty result keeps later calls from walking the stack again.
    if (parentRuleName == null) {
      parentRuleName = Optional.empty();
    }
    return parentRuleName;
  }

  /**
   * Retrieves the name from the service context of the expression, if there is one.
   */
  public Optional<String> getCurrentUser() {
    // Not cached; the service context is read on every call.
    if (context != null) {
      final ServiceContext serviceContext = context.getServiceContext();
      return (serviceContext != null) ? Optional.of(serviceContext.getName()) : Optional.empty();
    }
    return Optional.empty();
  }
}
