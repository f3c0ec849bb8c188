package com.torneno.core.expr.bind;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Captures info relevant to rule binding and rule resolution. Typical rules are unmodally provided, i.e. any keyword that appears in the rule and that is not
 * propagated as a function parameter must be sought in a parent context. eg,
 * 
 * <pre>
 *  foo = ('b' + 'c')
 *  bar = (foo + 'a')
 * </pre>
 * 
 * However, if a rule explicitly defines keywords, then the remaining keywords are reported as absent.
 */
public final class RuleBindings extends AppianBindings {

  private final List<String> explicitKeywords;

  public RuleBindings(String[] explicitKeywords) {
    // A null array means a plain invocation; isAbsent then throws.
    this.explicitKeywords = explicitKeywords == null ? null : normalize(explicitKeywords);
  }

  private static final List<String> normalize(String[] keywords) {
    List<String> keywordsSet = new ArrayList<String>(keywords.length);
    for (String keyword : keywords) {
      // Lowercased so matching ignores case: "Foo" and "FOO" are both stored as "foo". Uses the
      // default locale.
      keywordsSet.add(keyword.toLowerCase());
    }
    return keywordsSet;
  }

  public boolean isKeywordInvocation() {
    return explicitKeywords != null;
  }

  public boolean isAbsent(String keyword) {
    Preconditions.checkNotNull(explicitKeywords, "Not a keyword rule invocation");
    Preconditions.checkNotNull(keyword, "Keyword must be not-null");
    // Any keyword not in the explicit list is reported absent.
    return !explicitKeywords.contains(keyword.toLowerCase());
  }
}
