package com.torneno.exprdesigner;

import com.torneno.core.data.parsemodel.ParseModelNodeSubtype;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.type.AppianTypeLong;

import java.util.Locale;

/**
 * Reads what the rule definitions document about their inputs, for the designer.
 */
public final class ExpressionDocumentationReader {

  private static final ExpressionDocumentationReader INSTANCE = new ExpressionDocumentationReader();

  private ExpressionDocumentationReader() {
  }

  public static ExpressionDocumentationReader getExpressionDocumentationReader() {
    return INSTANCE;
  }

  /**
   * @param subtype whether the rule is a system rule or a designer rule
   * @param ruleName the rule's name
   * @param inputName the input's name, in any case
   * @return the type id the rule declares for the input; Any Type when the rule or the input is
   *         not found or declares no type
   */
  public Long getRuleInputType(ParseModelNodeSubtype subtype, String ruleName, String inputName) {
    Rule rule = findRule(subtype, ruleName);
    if (rule != null && rule.getParameterNames() != null) {
      String[] names = rule.getParameterNames();
      Type[] types = rule.getParameterTypes();
      for (int i = 0; i < names.length; i++) {
        if (names[i] != null && names[i].equalsIgnoreCase(inputName) && types != null && i < types.length && types[i] != null) {
          return types[i].getTypeId();
        }
      }
    }
    return AppianTypeLong.VARIANT;
  }

  private static Rule findRule(ParseModelNodeSubtype subtype, String ruleName) {
    if (ruleName == null) {
      return null;
    }
    String foldedName = ruleName.toLowerCase(Locale.ROOT);
    if (ParseModelNodeSubtype.SYSTEMRULE.equals(subtype)) {
      return RuleRepository.getSysRuleByFoldedName(foldedName);
    }
    if (ParseModelNodeSubtype.RULE.equals(subtype)) {
      return RuleRepository.getRuleByFoldedName(foldedName);
    }
    return null;
  }
}
