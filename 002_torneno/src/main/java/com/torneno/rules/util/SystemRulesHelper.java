package com.torneno.rules.util;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.rules.FreeformRule;

/**
 * System rules are the rules kept under the System Rules folder (the content with the unique
 * identifier SYSTEM_RULES_ROOT); their unique identifiers are SYSTEM_SYSRULES_ followed by their
 * name.
 */
public final class SystemRulesHelper {
  public static final String SYSTEM_RULES_ROOT_UUID = "SYSTEM_RULES_ROOT";
  public static final String SYSTEM_RULE_UUID_PREFIX = "SYSTEM_SYSRULES_";

  private SystemRulesHelper() {
  }

  /**
   * A rule created in the System Rules folder, or in a folder under it, is made a system rule.
   */
  public static void maybeCreateRuleAsSystemRule(FreeformRule rule, Long folderId, ContentService contentService)
      throws AppianException {
    if (isInSystemRulesFolder(folderId, contentService)) {
      rule.setUuid(SYSTEM_RULE_UUID_PREFIX + rule.getName());
    }
  }

  /**
   * After a system rule is saved, the rule repository drops what it holds of it, so the saved
   * definition is the one evaluated from then on.
   */
  public static void maybeExportSystemRule(ServiceContext serviceContext, Long ruleId) throws AppianException {
    Content rule = ServiceLocator.getContentService(serviceContext).getVersion(ruleId, ContentConstants.VERSION_CURRENT);
    if (rule.getUuid() != null && rule.getUuid().startsWith(SYSTEM_RULE_UUID_PREFIX)) {
      EvaluationEnvironment.getRuleRepository().invalidateRule(rule.getUuid(), rule.getName());
    }
  }

  private static boolean isInSystemRulesFolder(Long folderId, ContentService contentService) throws AppianException {
    Long rootId = contentService.getIdByUuid(SYSTEM_RULES_ROOT_UUID);
    if (rootId == null) {
      return false;
    }
    Long current = folderId;
    while (current != null) {
      if (current.equals(rootId)) {
        return true;
      }
      current = contentService.getVersion(current, ContentConstants.VERSION_CURRENT).getParent();
    }
    return false;
  }
}
