/*
 * Holds the inputs of one rule invocation, plus the rule's name, uuid and line number in its
 * parent source. A rule that is not a lambda marks a context boundary. A parameter counts as
 * absent when a keyword call leaves it out of its keywords, or when it lies past the argument
 * count of a positional call. asInputNameToValueMap uses that record to drop missing inputs.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RuleBindings extends AppianBindings {

  private final List<String> explicitKeywords;
  private final List<String> elidedPositionalParameters;
  private final String ruleName;
  private final String ruleUuid;
  private final int lineNumberInParentSource;
  private final boolean isLambda;

  public RuleBindings(String ruleName, String ruleUuid, int lineNumberInParentSource, boolean isLambda, String[] explicitKeywords, Id[] parameterIds, int parameterCount) {
    // Rules that are not lambdas act as a context boundary
    super(!isLambda);
    this.ruleName = ruleName;
    this.ruleUuid = ruleUuid;
    this.lineNumberInParentSource = lineNumberInParentSource;
    this.isLambda = isLambda;
    // A null keyword array means the call was positional; keywords are lowercased for
    // case-insensitive matching.
    this.explicitKeywords = explicitKeywords == null ? null : normalize(explicitKeywords);
    this.elidedPositionalParameters = new ArrayList<>();
    // Example: with three parameter ids and a parameterCount of 1, the keys of the second and
    // third ids are recorded as elided.
    if (!this.isKeywordInvocation()) {
      for (int i = parameterCount; i < parameterIds.length; i++) {
        this.elidedPositionalParameters.add(parameterIds[i].getKey());
      }
    }
  }

  private static List<String> normalize(String[] keywords) {
    final List<String> keywordsSet = new ArrayList<>(keywords.length);
    for (String keyword : keywords) {
      keywordsSet.add(keyword.toLowerCase());
    }
    return keywordsSet;
  }

  @Override
  protected boolean skipResolve(final boolean crossedContextBoundary, Id id) {
    // Only RI or default-domain ids can be resolved in this scope; all other ids go to the parent.
    if (id.isDomainOrDefault(Domain.RI)) {
      return super.skipResolve(crossedContextBoundary, id);
    }
    return true;
  }

  public String getRuleName() {
    return ruleName;
  }

  public String getRuleUuid() {
    return ruleUuid;
  }

  public int getLineNumberInParentSource() {
    return lineNumberInParentSource;
  }

  public boolean isLambda() {
    return isLambda;
  }

  public boolean isKeywordInvocation() {
    return explicitKeywords != null;
  }

  /**
   * For keyword calls, absence means the keyword was not given; for positional calls, it means the
   * keyword is in the elided list.
   */
  public boolean isAbsent(String keyword) {
    PortablePreconditions.checkNotNull(keyword, "Keyword must be not-null");
    if (this.isKeywordInvocation()) {
      return !this.explicitKeywords.contains(keyword.toLowerCase());
    } else {
      return this.elidedPositionalParameters.contains(keyword.toLowerCase());
    }
  }

  public Map<String, Value> asInputNameToValueMap() {
    Map<String, Value> ruleInputs = new HashMap<>();
    // entrySet realizes any Future, so building this map may block.
    Set<Entry<Id, Value>> entrySet = this.entrySet();
    for (Entry<Id, Value> entry : entrySet) {
      if (Domain.ENVIRONMENT.equals(entry.getKey().getDomain())) {
        // Skip inputs bound in the environment domain
        continue;
      }
      String keyword = entry.getKey().getKey();
      if (this.isAbsent(keyword)) {
        continue;
      }
      ruleInputs.put(keyword, entry.getValue());
    }
    return ruleInputs;
  }
}
