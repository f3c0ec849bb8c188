/*
 * Looks up rules by Id, by a Long content id or by uuid, and maps a uuid to its Id. The
 * ObjectiveCName annotations fix the selector names that j2objc gives these methods.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.google.j2objc.annotations.ObjectiveCName;

public interface RuleProvider {

  @ObjectiveCName("getRuleById:")
  Rule getRuleById(Id id);

  @ObjectiveCName("getRuleByContentId:")
  Rule getRuleByContentId(Long id);

  @ObjectiveCName("getRuleByUuid:")
  Rule getRuleByUuid(String uuid);

  @ObjectiveCName("getRuleIdForUuid:")
  Id getRuleId(String uuid);

  void printPerformance();
}
