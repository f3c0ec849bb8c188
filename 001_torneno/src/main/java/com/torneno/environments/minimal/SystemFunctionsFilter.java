/*
 * Answers rule lookups by id with the shared FUNCTION rule when the id's domain has system-only
 * provenance and either the function repository or the parser's special-function check recognises
 * the id. Lookups by content id or uuid, and uuid-to-id lookups, yield null.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluableProvenance;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.rule.Rule;
import com.torneno.environments.core.AbstractCachedRuleProvider;

/**
 * Responsible for checking if the id is for a system function
 */
public class SystemFunctionsFilter extends AbstractCachedRuleProvider {
  @SuppressWarnings("NoImplementsAnnotation")
  private FunctionRepository functionRepository;

  @Override
  public Rule getRuleById(Id id) {
    EvaluableProvenance evaluableProvenance = Domain.evaluableProvenanceOf(id.getDomain());
    if (!evaluableProvenance.equals(EvaluableProvenance.SYSTEM_ONLY)) {
      return null;
    }
    // Null comes back only when both checks fail. For example, a system-only id that the
    // repository lacks but Parse.hasSpecialFunction accepts still yields FUNCTION.
    return getFunctionRepository().getFunction(id, FunctionRepository.SearchMode.ANY) == null && !Parse.hasSpecialFunction(id) ? null : FUNCTION;
  }

  @Override
  public Rule getRuleByContentId(Long id) {
    return null;
  }

  @Override
  public Rule getRuleByUuid(String uuid) {
    return null;
  }

  @Override
  public Id getRuleId(String uuid) {
    return null;
  }

  /**
   * Fetched from the evaluation environment on first use and kept in the field after that.
   */
  private FunctionRepository getFunctionRepository() {
    if (functionRepository == null) {
      functionRepository = EvaluationEnvironment.getFunctionRepository();
    }
    return functionRepository;
  }
}
