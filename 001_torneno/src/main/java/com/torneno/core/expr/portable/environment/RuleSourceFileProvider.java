package com.torneno.core.expr.portable.environment;

import java.io.File;

/**
 * Finds the file a rule was loaded from.
 */
public interface RuleSourceFileProvider {
  /**
   * @return the source file of the rule with the uuid, or null when there is none
   */
  File getRuleSourceByUuid(String uuid);
}
