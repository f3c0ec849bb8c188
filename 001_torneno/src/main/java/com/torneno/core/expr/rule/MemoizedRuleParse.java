package com.torneno.core.expr.rule;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A simple cache of the rule parse(s) as a result of a new Rule instance
 */
final class MemoizedRuleParse {

  private final Parse parse;

  /**
   * When set, parse is null and every accessor rethrows this instead of returning a value.
   */
  private final ExpressionRuntimeException exception;

  // cached list of process variable dependencies
  private final AtomicReference<Set<Id>> processDataDependencies = new AtomicReference<>();

  /**
   * Private constructor for an instance that rethrows a remembered exception.
   *
   * @param exception remembered exception
   */
  private MemoizedRuleParse(ExpressionRuntimeException exception) {
    this.parse = null;
    this.exception = exception;
  }

  MemoizedRuleParse(final Parse parse) {
    this.parse = parse;
    this.exception = null;
  }

  public Parse getParse() {
    if (exception != null) {
      throw exception;
    }
    return this.parse;
  }

  public TokenText getTokenText() {
    if (exception != null) {
      throw exception;
    }
    return this.parse.getParseTree().getSource();
  }

  Set<Id> getProcessDataDependencies(final RuleRepository ruleRepository, final Set<String> stepsToMe,
      final Rule rule) {
    // The update ignores its null argument and keeps any non-null old value, so the first result
    // is stored and reused afterwards. Under contention the function can run more than once, so
    // the computation may repeat.
    return processDataDependencies.accumulateAndGet(null, (oldVal, newVal) -> {
      if (oldVal != null) {
        // a simple compareAndSet(null, newVal) logic
        return oldVal;
      }
      return computeProcessDataDependencies(ruleRepository, stepsToMe, rule);
    });
  }

  private Set<Id> computeProcessDataDependencies(final RuleRepository ruleRepository, final Set<String> stepsToMe,
      final Rule rule) {

    // Rethrows the remembered exception before any dependency walk starts.
    final Parse parse = getParse();

    // check that we're not recursively reducing a rule
    stepsToMe.add(rule.getUuid());
    final Set<Id> processVariables = new HashSet<>();

    for (final Id id : parse.getDataDependencies()) {
      final Domain domain = id.getDomain();
      // Only ids in process-only domains or the default domain count as process data.
      if (domain.isProcessOnly() || domain.isDomain(Domain.DEFAULT)) {
        processVariables.add(id);
      }
    }

    // get the list of rule dependencies
    final Set<Rule> dependencies = parse.getRuleDependencies();

    // iterate through each rule dependency not visited yet
    for (final Rule dependency : dependencies) {
      // Set.add returns false for a uuid already visited, which stops cycles. stepsToMe is shared
      // across the whole recursion, so a rule reached earlier by another path is also skipped.
      if (stepsToMe.add(dependency.getUuid())) {
        processVariables.addAll(dependency.getProcessDataDependencies(ruleRepository, stepsToMe));
      }
    }

    // Deal with rules that were not found initially, they are sent here as ruleIdDependencies
    final Set<Id> ids = parse.getRuleIdDependencies();
    for (final Id id : ids) {
      final Rule dependency = ruleRepository.getRuleById(id);
      // Ids that the repository cannot resolve add nothing.
      if (dependency != null) {
        // we need find out if this rule has been referenced previously, 
        // this lets us breakout of circular dependencies
        if (stepsToMe.add(dependency.getUuid())) {
          processVariables.addAll(dependency.getProcessDataDependencies(ruleRepository, stepsToMe));
        }
      }
    }

    // make the result unmodifiable
    return Collections.unmodifiableSet(processVariables);
  }

  /**
   * Whether the memoized parse is a query rule parse with optional parameters.
   */
  boolean parseIsQueryRuleOptionalParameterParse() {
    // False for an instance holding an exception, since parse is then null.
    return parse instanceof Rule.QueryRuleOptionalParamParse;
  }
}
