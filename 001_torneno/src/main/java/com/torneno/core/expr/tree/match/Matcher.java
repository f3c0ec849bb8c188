package com.torneno.core.expr.tree.match;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.info.RuntimeEqualsAppianInternal;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Literal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds match cases, indexing the literal value cases in a hashmap for fast lookup
 */
public final class Matcher {
  public static final Value NULL = Type.NULL.nullValue();
  public static final Value EMPTY_LIST = Type.LIST_OF_VARIANT.valueOf(new Variant[] {});

  private final Map<Value, IndexedMatchCase> caseMap;
  private final List<MatchCase> unindexedCases;

  private Matcher(final Map<Value, IndexedMatchCase> caseMap, final List<MatchCase> unindexedCases) {
    this.caseMap = caseMap;
    this.unindexedCases = unindexedCases;
  }

  public Optional<MatchCase> match(Value valueToMatch, final EvalPath evalPath, final AppianScriptContext context)
      throws ScriptException {
    // Unwrap references and variants first, so the lookup key has the same form as the literal
    // keys evaluated in indexCase.
    valueToMatch = Devariant.devariant(valueToMatch.dereference());
    Value valueToMatchForIndexMap = valueToMatch;

    // In both of these cases, we can return exactly equal indexed cases since all indexed cases MUST be literal
    if (Value.isNull(valueToMatch)) {
      // Null and empty-list inputs are mapped to the same canonical keys that indexCase stores.
      // This lets any null or empty value find the indexed case for that literal.
      valueToMatchForIndexMap = NULL;
    } else if (Value.isEmptyList(valueToMatch)) {
      valueToMatchForIndexMap = EMPTY_LIST;
    }

    // If we have an indexed tree where they keys match, only try the cases before the match.
    // If we don't have an indexed tree where they keys match, we'll just try all of the cases.
    final IndexedMatchCase indexedMatchCase = caseMap.get(valueToMatchForIndexMap);

    // Run though all of the cases before matchCaseIndex (E.g. if we have an indexed case, try all the cases
    // before matchCaseIndex), otherwise, run all of the cases and use RuntimeEquals
    final int indicesToTry = indexedMatchCase == null ? unindexedCases.size()
        : indexedMatchCase.getUnindexedPrecedingTreeCount();
    // Cases keep source order and the first match wins. Only unindexed cases written before the
    // indexed hit are tried; any written after it can never be reached.
    for (int i = 0; i < indicesToTry; i++) {
      final MatchCase caseToMatch = unindexedCases.get(i);

      // evalWhen itself adds the case's "when" index to the eval path
      if (MatchCaseType.VALUE_EQUALITY.equals(caseToMatch.getType())) {
        final Value whenValue = caseToMatch.evalWhen(evalPath, context);
        if (valuesAreEqual(valueToMatch, whenValue, context)) {
          return Optional.of(caseToMatch);
        }
      } else if (MatchCaseType.BOOLEAN_CONDITION.equals(caseToMatch.getType())) {
        // A boolean condition is evaluated with the matched value bound in its context. It wins
        // only if it yields a value runtime-equal to TRUE.
        final AppianScriptContext contextWithFvBindings = Match.getContextWithFvValueBinding(context, valueToMatch);
        final Value whenValue = caseToMatch.evalWhen(evalPath, contextWithFvBindings);

        if (valuesAreEqual(whenValue, Value.TRUE, context)) {
          return Optional.of(caseToMatch);
        }
      }
    }

    // At this point, cases below the index match could never possibly be matched
    return Optional.ofNullable(indexedMatchCase).map(IndexedMatchCase::getMatchCase);
  }


  protected boolean valuesAreEqual(final Value valueToMatch, final Value whenValue, final AppianScriptContext context) {
    return RuntimeEqualsAppianInternal.isRuntimeEquals(whenValue, valueToMatch, context);
  }

  public static Matcher fromMatchCases(final List<MatchCase> matchCases, final Tree defaultTree) {
    final Map<Value, IndexedMatchCase> caseMap = new HashMap<>();
    final List<MatchCase> unindexedCases = new ArrayList<>();
    for (final MatchCase matchCase : matchCases) {
      // Only literal value-equality cases are indexed. Everything else, including non-literal
      // value-equality cases, is evaluated in order at match time.
      if (MatchCaseType.VALUE_EQUALITY.equals(matchCase.getType()) && matchCase.getWhen().isLiteral()) {
        // Literal value equality cases are added to the indexed case map.
        indexCase(caseMap, unindexedCases, matchCase, matchCase.getWhen());
      } else {
        unindexedCases.add(matchCase);
      }
    }

    if (defaultTree != null) {
      // The default becomes an always-true condition appended last. Every indexed count was taken
      // before it was added, so an indexed hit never reaches the default.
      unindexedCases.add(new MatchCase(MatchCaseType.BOOLEAN_CONDITION, new Literal(Value.TRUE), -1, defaultTree, -1));
    }

    return new Matcher(Collections.unmodifiableMap(caseMap), Collections.unmodifiableList(unindexedCases));
  }

  private static void indexCase(
      final Map<Value, IndexedMatchCase> caseMap,
      final List<MatchCase> unindexedCases,
      final MatchCase matchCase,
      final Tree treeLiteral) {
    if (!treeLiteral.isLiteral()) {
      throw new ParseException("Cannot index non-literal cases keys at \"then\" index: " + matchCase.getThenIndex());
    }

    Value value;
    try {
      // Evaluated once at build time in a fresh top-level context. Any failure is reported as a
      // ParseException.
      value = treeLiteral.eval(EvalPath.init(), AppianScriptContextBuilder.init().buildTop());
    } catch (final Exception e) {
      throw new ParseException(e);
    }

    if (Value.isNull(value)) {
      value = NULL;
    } else if (Value.isEmptyList(value)) {
      value = EMPTY_LIST;
    }

    // Two literal cases with equal keys are rejected. Null and empty-list literals collide with
    // each other's duplicates too, because they are normalised first.
    caseMap.compute(value, (k, v) -> {
      if (v != null) {
        throw new ParseException("Cannot have duplicate cases. Found duplicates for: " + k);
      }
      // Stores how many unindexed cases came before this literal. For example, with [condition, 5,
      // condition, 7], 5 records 1 and 7 records 2.
      return new IndexedMatchCase(unindexedCases.size(), matchCase);
    });
  }

  private static final class IndexedMatchCase {
    private final int unindexedPrecedingTreeCount;
    private final MatchCase matchCase;

    public IndexedMatchCase(final int unindexedPrecedingTreeCount, final MatchCase matchCase) {
      this.unindexedPrecedingTreeCount = unindexedPrecedingTreeCount;
      this.matchCase = matchCase;
    }

    public int getUnindexedPrecedingTreeCount() {
      return unindexedPrecedingTreeCount;
    }

    public MatchCase getMatchCase() {
      return matchCase;
    }
  }
}
