/*
 * Collects the variable identifiers that SAIL expressions or a parsed Tree refer to, by running
 * discovery into a DiscoveryBindings object. Every public discover overload narrows to one of two
 * workers. The String worker hands each expression to a single static script engine shared by all
 * calls, and the Tree worker calls the tree's own discover. Both start from bindings built by
 * prepareDefaultBindings, and getAllVariables wraps this for the default session and can drop ids
 * from chosen domains.
 */
package com.torneno.core.expr;

import com.torneno.core.Expression;
import com.torneno.core.Structure;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Discovery {
  private static final AppianScriptEngine appianScriptEngine = Expression.getAppianScriptEngineFactory().getScriptEngine();

  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions) {
    return getAllVariables(defaultDomain, expressions, null);
  }

  public static Set<Id> getAllVariables(Domain defaultDomain, Set<String> expressions, Set<Domain> ignoreDomain) {
    try {
      // Uses the default session with no predefined ids; an ExpressionRuntimeException from
      // discovery yields an empty set instead of propagating.
      DiscoveryBindings bindings = discover(DefaultSession.getDefaultSession(), defaultDomain, null, expressions);
      Set<Id> variables = bindings.getAllVariables();
      // A null or empty ignore set returns the discovered set as is; otherwise an id is copied
      // only when its domain is absent from the set, e.g. ignoring {LOCAL} drops local!x but keeps
      // pv!x.
      if (ignoreDomain == null || ignoreDomain.size() == 0)
        return variables;

      Set<Id> variablesNotIgnored = new HashSet<Id>();
      for (Id id : variables) {
          Domain domain = id.getDomain();
          if (!ignoreDomain.contains(domain))
              variablesNotIgnored.add(id);
      }
      return variablesNotIgnored;
    } catch (ExpressionRuntimeException ere) {
      return new HashSet<Id>();
    }
  }

  public static DiscoveryBindings discover(Session session, Domain defaultDomain, Id[] definedIds, Collection<String> expressions) {
    // A null collection stays null, so nothing is discovered and only the default bindings come
    // back.
    return discover(session, defaultDomain, definedIds, expressions != null ? expressions.toArray(new String[expressions.size()]) : null);
  }

  public static DiscoveryBindings discover(Session session, Domain defaultDomain, Id[] definedIds, String... expressions) {
    return discover(true, session, defaultDomain, definedIds, expressions);
  }

  public static DiscoveryBindings discover(boolean withinRules, Session session, Domain defaultDomain, Id[] definedIds, String... expressions) {
    return discover(withinRules, false, session, defaultDomain, definedIds, expressions);
  }

  public static DiscoveryBindings discover(boolean withinRules, boolean collectTypeConstructors, Session session, Domain defaultDomain, Id[]
      definedIds, String... expressions) {
    DiscoveryBindings bindings = prepareDefaultBindings(withinRules, collectTypeConstructors, session, defaultDomain, definedIds);

    if (expressions != null) {
      // All expressions feed the same bindings, so variables found in each accumulate; the first
      // failing expression ends the loop.
      for(String expression:expressions) {
        try {
          appianScriptEngine.discover(expression, bindings);
        } catch(AppianRuntimeException are) {
          throw are;
        } catch(Exception e) {
          throw new AppianRuntimeException(ErrorCode.EXPRESSION_INVALID, expression, e.getMessage());
        }
      }
    }

    return bindings;
  }

  public static DiscoveryBindings discover(boolean withinRules, Session session, Domain defaultDomain, Id[] definedIds, Tree tree) {
    // Goes through the four-argument preparer, so the collect flag is always false on this path.
    DiscoveryBindings bindings = prepareDefaultBindings(withinRules, session, defaultDomain, definedIds);

    if (tree != null) {
      try {
        tree.discover(bindings);
      } catch (AppianRuntimeException are) {
        throw are;
      } catch(Exception e) {
        throw new AppianRuntimeException(e, ErrorCode.EXPRESSION_INVALID, tree.getSource().toString());
      }
    }

    return bindings;
  }


  /**
   *
   * @param definedIds bindings that must be defined from the start
   */
  private static final DiscoveryBindings prepareDefaultBindings(boolean withinRules, Session session, Domain defaultDomain, Id[] definedIds) {
    return prepareDefaultBindings(withinRules, false, session, defaultDomain, definedIds);
  }

  /**
   *
   * @param definedIds bindings that must be defined from the start
   */
  private static final DiscoveryBindings prepareDefaultBindings(boolean withinRules, boolean collectDeferredTreeEvaluable, Session session,
      Domain defaultDomain, Id[] definedIds) {
    DiscoveryBindings bindings = new DiscoveryBindings(session, true, withinRules, collectDeferredTreeEvaluable);
    bindings.setDefaultDomain(defaultDomain);
    bindings.loadDefaults();

    // Each predefined id is bound to an unknown structure, so discovery sees it as present without
    // a concrete value.
    if (definedIds != null) {
      for(int i = 0; i < definedIds.length; i++) {
        bindings.put(definedIds[i], Structure.unknown());
      }
    }

    bindings.clearDefinitions();
    return bindings;
  }

}
