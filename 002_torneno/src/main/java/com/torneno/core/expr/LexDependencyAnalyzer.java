package com.torneno.core.expr;

import com.torneno.common.ServerSynchronizationUtils;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.google.common.collect.ImmutableMap;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Scans the tokens of a Lex once and sorts each id into variables, functions, rules or dotted
 * variable chains, while tracking which names are locally defined at each bracket depth.
 */
public final class LexDependencyAnalyzer {

  // List of functions that establish definitions for use in their closure.
  private static final Map<String, Domain> LOCAL_DEFINITION_FUNCTIONS = ImmutableMap.<String, Domain>builder().
    put("with", Domain.LOCAL).
    put("load", Domain.LOCAL).
    put("chainReaction", Domain.CHAIN).
    put("lambda_appian_internal", Domain.RI).
    put("λ", Domain.RI).build();

  /**
   * Finds the dependencies that accompany the provided expression, without
   * ignoring parameter names.
   *
   * Local definitions will be omitted even if they match existing rule
   * names--we
   * can be less conservative there because they are at an explicitly limited
   * scope.
   */
  public static Dependency determineDependenciesForEvalWithContext(Lex lex, Set<Id> knownBindings) {

    // No domains are ignored, and ignoreParameters is false, so parameter names and rule-input ids
    // are still reported as variables.
    return determineDependencies(lex, knownBindings, Collections.emptySet(), new String[0], false);
  }

  /**
   * Finds the private dependencies that accompany the provide expression.
   *
   * @param validvars An optional Set of Ids that indicates a limited set of
   *          variables that has already been declared.
   * @deprecated use
   *             {@link #determineDependenciesForEvalWithContext(Lex, Set)} for
   *             external usage
   */
  @Deprecated
  public static Dependency determineDependencies(Lex lex, Set<Id> validvars) {
    return determineDependencies(lex, validvars, new HashSet<>());
  }

  /**
   * Finds the private dependencies that accompany the provide expression.
   *
   * @param validvars An optional Set of Ids that indicates a limited set of
   *          variables that has already been declared.
   * @param ignoreDomain the domain to ignore
   * @deprecated use
   *             {@link #determineDependenciesForEvalWithContext(Lex, Set)} for
   *             external usage
   */
  @Deprecated
  public static Dependency determineDependencies(Lex lex, Set<Id> validvars, Set<Domain> ignoreDomain) {
    return determineDependencies(lex, validvars, ignoreDomain, new String[0]);
  }

  /**
   * Returns the chain that the following dot ids should extend, or null to end it. Ignored
   * parameters, visible locals and constant rules never become variables.
   */
  private static IdChain addVariable(IdChain idChain, Set<Id> variables, Id current, Set<Id> validvars, String[] paramNames, Set<Rule> rules, List<IdChain> fullVariables,
      boolean ignoreParameters, Set<Id> locals) {
    if (ignoreParameters && isParameterName(current, paramNames)) {
      idChain = null;
    } else if (locals.contains(current)) {
      idChain = null;
    } else {
      Rule rule = getConstantRule(current, validvars);
      if (rule != null) {
        rules.add(rule);
        idChain = null;
      } else if (!current.isDot()) {
        variables.add(current);
        idChain = new IdChain(current);
        fullVariables.add(idChain);
      } else { // current.isDot == true
        // A dot id with no open chain, for example one after a local or a function call, is
        // dropped rather than reported.
        if (idChain != null) {
          idChain.appendId(current);
        }
      }
    }
    return idChain;
  }

  /**
   * Finds the dependencies that accompany the provided lex.
   *
   * @param validvars An optional Set of Ids that indicates a limited set
   *          of
   *          variables that has already been declared.
   * @param ignoreDomain the domain to ignore
   * @param paramNames are the names of parameters that we should ignore.
   * @return the dependencies
   * @deprecated use
   *             {@link #determineDependenciesForEvalWithContext(Lex, Set)} for
   *             external usage
   */
  @Deprecated
  public static Dependency determineDependencies(final Lex lex, final Set<Id> validvars, final Set<Domain> ignoreDomain, final String[] paramNames) {
    return determineDependencies(lex, validvars, ignoreDomain, paramNames, true);
  }

  /**
   * Finds the dependencies that accompany the provided lex.
   *
   * @param validvars An optional Set of Ids that indicates a limited set
   *          of
   *          variables that has already been declared.
   * @param ignoreDomain the domain to ignore
   * @param paramNames are the names of parameters that we should ignore.
   * @return the dependencies
   * @deprecated use
   *             {@link #determineDependenciesForEvalWithContext(Lex, Set)} for
   *             external usage
   */
  @Deprecated
  public static Dependency determineDependencies(final Lex lex, final Set<Id> validvars, final Set<Domain> ignoreDomain, final String[] paramNames, boolean ignoreParameters) {
    // The scan runs inside the scope opened by ServerSynchronizationUtils.onlyOnce(), which is
    // closed whether it returns or throws.
    try (ServerSynchronizationUtils onlyOnce = ServerSynchronizationUtils.onlyOnce()) {
      return determineDependenciesInternal(lex, validvars, ignoreDomain, paramNames, ignoreParameters);
    }
  }

  /**
   * Finds the dependencies that accompany the provided lex. This method should
   * only be called for local dependencies.
   *
   * @param validvars An optional Set of Ids that indicates a limited set
   *          of
   *          variables that has already been declared.
   * @param ignoreDomain the domain to ignore
   * @param paramNames are the names of parameters that we should ignore.
   * @param localStack a LIFO stack of sets of locally defined variables
   */
  public static Dependency determineLocalDependencies(final Lex lex, final Set<Id> validvars,
      final Set<Domain> ignoreDomain, final String[] paramNames, boolean ignoreParameters, Deque<Set<Id>> localStack) {
    // The caller's stack is used in place, so after return it still holds the base scope plus any
    // scopes whose brackets never closed.
    return determineDependenciesInternal(lex, validvars, ignoreDomain, paramNames, ignoreParameters, localStack);
  }

  private static Dependency determineDependenciesInternal(final Lex lex, final Set<Id> validvars,
      final Set<Domain> ignoreDomain, final String[] paramNames, boolean ignoreParameters) {
    return determineDependenciesInternal(lex, validvars, ignoreDomain, paramNames, ignoreParameters, new ArrayDeque<>());
  }

  private static Dependency determineDependenciesInternal(final Lex lex, final Set<Id> validvars,
      final Set<Domain> ignoreDomain, final String[] paramNames, boolean ignoreParameters,
      Deque<Set<Id>> stack) {
    final Dependency dep = new Dependency();
    dep.setLex(lex);
    final Set<Id> variables = new HashSet<>();
    final Set<Id> functions = new HashSet<>();
    final Set<Rule> rules = new HashSet<>();
    // fullVariables populated right after a variable is discovered. They don't exist beyond the
    // current method
    final List<IdChain> fullVariables = new ArrayList<>();
    Rule rule = null;

    TokenCollection tokens = lex.getTokens();
    int length = tokens.size();
    IdChain idChain = null;
    // we push a new local scope onto the stack that holds the locally defined
    // variables
    stack.add(new HashSet<>());
    // we need to keep track of which rules we've passed into and out of
    Deque<Rule> ruleStack = new LinkedList<>();
    Rule currentRule = null;
    ruleStack.push(currentRule);
    /*
     * While we iterate through the expression, we need to keep track of the
     * domain of the local variables we find:
     * 'with(' and 'load(' define local variables, 'chainReaction(' defines
     * chain variables and lambdas define rule inputs.
     * Rules that have implicit bindings (e.g. 'a!forEach') declare variables
     * implicitly; for these the rule is tracked so its bindings can be added
     * for each of its inputs.
     */
    Domain domain = Domain.DEFAULT;
    Deque<Domain> stackLocals = new ArrayDeque<>();
    stackLocals.push(domain);
    Lex.Token previousToken = null;
    for (int i = 0; i < length; i++) {
      Object o = tokens.get(i).getToken();
      if (o instanceof Lex.Token) {
        Lex.Token token = (Lex.Token) o;
        previousToken = token;
        if (Lex.Token.OPEN_PAREN.equals(token) || Lex.Token.OPEN_BRACE.equals(token)) {
          // we push a new set onto the stack so if we ultimately exit the
          // operator that established the locals, they go out of scope.
          HashSet<Id> set = new HashSet<>();
          // Each new scope starts as a copy of its parent, so a lookup only needs the top set.
          // Names defined inside disappear at the matching close.
          set.addAll(stack.peek());
          stack.push(set);
          // The domain set by the function name before this bracket (with, load, a rule with
          // implicit bindings) is saved for its arguments, then reset so nested brackets do not
          // inherit it.
          stackLocals.push(domain);
          domain = Domain.DEFAULT;
          ruleStack.push(currentRule); // push current rule and get ready
                                       // for a nested one.
          currentRule = null;
        } else if (Lex.Token.CLOSE_PAREN.equals(token) || Lex.Token.CLOSE_BRACE.equals(token)) {
          // pop the top off the stack, leaving the parent scope visible
          stack.pop();
          stackLocals.pop();
          ruleStack.pop(); // pop current rule and resume parent one, if
                           // it exists.
        }
        // Any punctuation token ends the current dot chain.
        idChain = null;
        // If the token after '#' is not a String, the cast fails. That exception and any lookup
        // failure go to the lex exception handler instead of aborting the scan.
        if (o == Lex.Token.HASH && (i + 1) < length) { // is this a rule reference?
          try {
            String uuid = (String) tokens.get(i + 1).getToken();
            rule = RuleRepository.getRuleByUUID(uuid);
            if (rule != null) {
              rules.add(rule);
            }
          } catch (RuntimeException e) {// may get thrown by Lexer
            lex.getLexExceptionHandler().handleException(e);
          }
        }
      } else {
        if (o instanceof Id) {
          Id id = (Id) o;

          // Disregard any ids which are in the ignoreDomain AND
          // which are not dot expressions
          if ((!id.isDot()) && ignoreDomain.contains(id.getDomain())) {
            idChain = null;
          } else if ((!id.isDot()) && id.isDefaultDomain()
              && (("true".equals(id.getKey())) || ("false".equals(id.getKey())) || ("self".equals(id.getKey())))) {
            idChain = null;
            functions.add(id);
          } else {
            // We need to look for 3 different conditions here:
            // 1. is it an assignment, preceded by a comma, ( or { (e.g. {[b]
            // | cat(a,b)},)
            // 2. is it a variable definition, preceded by a comma or ( and
            // followed by a comma
            // 3. is it a function call
            if ((i + 1) < length) {
              o = tokens.get(i + 1).getToken();
              if (o instanceof Lex.Token) {
                Lex.Token nextToken = (Lex.Token) o;
                // previousToken is the last punctuation token seen, even when ids came between. It
                // is null only before the first one, which skips cases 1 and 2.
                if (previousToken instanceof Lex.Token) {
                  Lex.Token previousLexToken = previousToken;

                  // This is the domain of the bracket that directly encloses this id, for example
                  // LOCAL inside with( ... ).
                  Domain peekDomain = stackLocals.peek();

                  // case 1
                  if (isKeywordOrVariableAssignment(previousLexToken, nextToken)) {
                    Rule peekRule = ruleStack.peek();
                    if (Domain.RULE.equals(peekDomain) && peekRule != null) {
                      // this is the special hidden assignments case, such as with
                      // forEach.
                      addImplicitRuleInputBindings(stack.peek(), peekRule, id);
                    } else if (peekDomain != Domain.DEFAULT) {
                      addScopedVariable(stack.peek(), id, peekDomain);
                    }
                    continue;
                  }
                  // For example, the x in with(x, ...) is a definition, not a use.
                  if (isVariableDefinition(peekDomain, previousLexToken, nextToken)) {
                    // case 2
                    addScopedVariable(stack.peek(), id, peekDomain);
                    continue;
                  }
                }
                // case 3
                if (nextToken == Lex.Token.OPEN_PAREN) {
                  // Only the id directly before '(' sets the domain. It takes effect when that
                  // bracket is pushed.
                  Domain domain2 = LOCAL_DEFINITION_FUNCTIONS.get(id.getKey());
                  if (domain2 != null) {
                    domain = domain2;
                  }
                  // Type constructors are reported as functions and never looked up as rules.
                  if (!id.getDomain().isDomain(Domain.TYPE)) {
                    if (id.getDomain().isDomain(Domain.SYS)) {
                      rule = RuleRepository.getSysRuleByFoldedName(id.getKey());
                    } else {
                      rule = RuleRepository.getRuleByFoldedName(id.getKey());
                    }

                    if (rule == null) {
                      functions.add(id);
                    } else {
                      rules.add(rule);
                      // whether or not we might have implicit bindings
                      // depends on the rule
                      if (rule.hasImplicitBindings()) {
                        domain = Domain.RULE;
                        currentRule = rule; // push the rule over to our rule
                                            // stack.
                      }
                    }
                  } else {
                    functions.add(id);
                  }
                } else if (nextToken.isAssignment()) {
                  // An assignment target counts as a variable only when it is the first token.
                  // Elsewhere it is skipped and the open chain is left as it was.
                  if (i == 0) {
                    idChain = addVariable(idChain, variables, id, validvars, paramNames, rules, fullVariables, ignoreParameters, stack.peek());
                  }
                } else {
                  idChain = addVariable(idChain, variables, id, validvars, paramNames, rules, fullVariables, ignoreParameters, stack.peek());
                }
              } else { // next token isn't the a Lex.Token, but the current is an Id...add to
                       // variables list if needed
                idChain = addVariable(idChain, variables, id, validvars, paramNames, rules, fullVariables, ignoreParameters, stack.peek());
              }
            } else { // last Id in the expression...add to variables list if needed
              idChain = addVariable(idChain, variables, id, validvars, paramNames, rules, fullVariables, ignoreParameters, stack.peek());
            }
          }
        } else {
          idChain = null;
        }
      }
    }

    dep.setVariables(variables);
    dep.setFunctions(functions);
    dep.setRules(rules);

    // Equal chains found more than once collapse to a single entry here.
    Set<IdChain> fullVariablesSet = new HashSet<>();

    for (IdChain fullVariable : fullVariables) {
      fullVariablesSet.add(fullVariable);
    }

    dep.setFullVariables(fullVariablesSet);
    return dep;
  }

  /**
   * Adds implicit rule bindings for the given id, which is known to be an input
   * to the given rule, to the given set of variables
   */
  private static void addImplicitRuleInputBindings(Set<Id> variables, Rule rule, Id id) {
    Set<Id> bindings = rule.getImplicitBindingsForInput(id.getOriginalKey());
    variables.addAll(bindings);
  }

  private static boolean isKeywordOrVariableAssignment(Lex.Token previousToken, Lex.Token nextToken) {
    return ((previousToken.equals(Lex.Token.COMMA) || previousToken.equals(Lex.Token.OPEN_PAREN) || previousToken.equals(Lex.Token.OPEN_BRACE))
        && nextToken.isAssignment());
  }

  private static boolean isVariableDefinition(Domain variablesDomain, Lex.Token previousToken, Lex.Token nextToken) {
    return variablesDomain != Domain.DEFAULT && (previousToken.equals(Lex.Token.COMMA) || previousToken.equals(Lex.Token.OPEN_PAREN)) && nextToken.equals(Lex.Token.COMMA);
  }

  /**
   * Stores both the given id and its twin in the other domain. For example, x inside with() adds x
   * and local!x, so a later reference in either form is treated as local.
   */
  private static void addScopedVariable(Set<Id> variables, Id id, Domain peekDomain) {
    if (Domain.DEFAULT.equals(id.getDomain())) {
      variables.add(new Id(peekDomain, id.getOriginalKey()));
    } else {
      variables.add(new Id(Domain.DEFAULT, id.getOriginalKey()));
    }
    variables.add(id);
  }

  /**
   * In addition to the dependencies returned by
   * <code>determineDependencies(expr)</code>, also include all dependencies from
   * rules. This also includes
   * rules in rules.
   */
  @Deprecated
  public static Dependency determineRecursiveDependencies(Lex lex, Set<Id> validvars) throws ScriptException {
    return determineRecursiveDependencies(lex, validvars, new HashSet<Domain>());
  }

  @Deprecated
  public static Dependency determineRecursiveDependencies(Lex lex, Set<Id> validvars, Set<Domain> ignoreDomain) throws ScriptException {
    // Uses no parameter names and ignores parameters.
    Dependency dep = determineDependencies(lex, validvars, ignoreDomain);
    Set<Rule> rule = dep.getRules();

    if (rule.size() == 0) {
      return dep;
    }

    Set<Rule> rules = new HashSet<>();

    // drd also adds the top-level rules themselves, so the union below brings in the nested ones.
    drd(rule, rules, dep, validvars, ignoreDomain);

    dep.getRules().addAll(rules);

    return dep;
  }

  /**
   * Find dependencies from a rule.
   */
  private static void drd(Set<Rule> rule, Set<Rule> rules, Dependency dependency, Set<Id> validvars, Set<Domain> ignoreDomain) throws ScriptException {
    if ((rule == null) || (rule.size() == 0)) {
      return;
    }

    for (Rule r : rule) {
      // The visited set stops rules that refer to each other from recursing forever.
      if (!rules.contains(r)) {
        if (rules.add(r)) {
          // Constants have no expression to scan, but they stay in the rule set.
          if (r.getType() != RuleType.CONSTANT) {
            Lex lex = Lexer.lexWithoutEvo(r.getRuleExpression().getEvaluableExpression());
            String[] paramNames = r.getParameterNames();

            // Each rule is scanned with its own parameter names ignored, and its results are
            // merged into the top-level Dependency's sets.
            Dependency dep = determineDependencies(lex, validvars, ignoreDomain, paramNames);
            dependency.getVariables().addAll(dep.getVariables());
            dependency.getFunctions().addAll(dep.getFunctions());
            dependency.getFullVariables().addAll(dep.getFullVariables());

            drd(dep.getRules(), rules, dependency, validvars, ignoreDomain);
          }
        }
      }
    }
  }

  private static boolean isParameterName(Id id, String[] paramNames) {
    // Ids in the RI domain always count as parameters. Default ids match by exact key.
    if (id.getDomain() == Domain.RI) {
      return true;
    }

    if (id.isDefaultDomain()) {
      for (String paramName : paramNames) {
        if (id.getKey().equals(paramName)) {
          return true;
        }
      }
    }
    return false;
  }

  private static Rule getConstantRule(Id id, Set<Id> validvars) {
    // A constant is returned only for a non-dot id in the default or cons domain that resolves to
    // a CONSTANT rule.
    if (id.isDefaultDomain() || id.getDomain() == Domain.CONS) {
      if (id.isDot()) {
        return null;
      }

      // A declared default-domain variable shadows a constant of the same name. A cons-prefixed id
      // is always looked up.
      if (id.isDefaultDomain() && validvars != null && validvars.contains(id)) {
        return null;
      }

      Rule rule = id.getDomain().isDomain(Domain.SYS) ? RuleRepository.getSysRuleByFoldedName(id.getKey()) : RuleRepository.getRuleByFoldedName(id.getKey());

      if ((rule != null) && (rule.getType() == RuleType.CONSTANT)) {
        return rule;
      }
    }
    return null;
  }

  public static void print(Lex lex, PrintStream out) {
    out.println("tokens:");
    for (TokenText t : lex.getTokens()) {
      if (t != null) {
        out.println(" " + t.getToken().getClass() + ":" + t);
      } else {
        // Null entries are printed rather than skipped.
        out.println(" null token");
      }
    }
  }
}
