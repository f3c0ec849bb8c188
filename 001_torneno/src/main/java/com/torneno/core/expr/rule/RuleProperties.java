package com.torneno.core.expr.rule;

import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;

import javax.annotation.Nullable;

/**
 * Name, flags and domain of a rule; the domain is inferred from the flags when none is given.
 */
public class RuleProperties extends DefaultEvaluable {

  public static final String LAMBDA_KEY = "lambda";
  public static final String SYSTEM_KEY = "system";
  public static final String INTERNAL_TYPE_KEY = "internalType";
  public static final String ORIGINAL_NAME_KEY = "originalName";
  public static final String NAME_KEY = "name";

  private final String originalName;

  private final boolean isSystem;
  private final boolean isLambda;
  private final RuleType type;
  private final Domain domain;

  public RuleProperties(String name, String originalName, boolean isSystem, boolean isLambda, RuleType type) {
    this(name, originalName, isSystem, isLambda, type, null);
  }

  public RuleProperties(String name, String originalName, boolean isSystem, boolean isLambda, RuleType type, @Nullable Domain domain) {
    super(name);

    this.originalName = originalName;

    this.isSystem = isSystem;
    this.isLambda = isLambda;
    this.type = type;
    // A null domain means it is inferred rather than stored as null, so getDomain never returns
    // null from inference.
    this.domain = domain == null
        ? inferDomain(type, isSystem, isLambda)
        : domain;
  }

  /**
   * Last segment of the {@link Id} that this rule represents; falls back to the name if no original name is set.
   */
  public String getOriginalName() {
    return originalName != null ? originalName : name;
  }

  /**
   * Indicates whether or not the rule referred to by this is a system-defined rule.
   */
  public boolean isSystem() {
    return isSystem;
  }

  /**
   * Indicates whether or not this rule is a lambda expression.
   */
  public boolean isLambda() {
    return isLambda;
  }

  /**
   * Indicates the type of rule this refers to.
   */
  public RuleType getType() {
    return type;
  }

  /**
   * The editor the rule opens in: "interface" for an interface, else "legacy".
   */
  public String getPreferredEditor() {
    return RuleType.getPreferredEditorByType(type);
  }

  /**
   * Calculates a rule ID based on this rule's domain and name.
   */
  public Id getId() {
    // Uses the original name when one is set, otherwise the constructor name.
    return new Id(getDomain(), getOriginalName());
  }

  /**
   * the domain of the function
   */
  public Domain getDomain() {
    return domain;
  }

  /**
   * Order sets precedence: system beats constant, which beats lambda. For example, a system
   * CONSTANT gets SYS, and a non-system CONSTANT lambda gets CONS.
   */
  private Domain inferDomain(RuleType type, boolean isSystem, boolean isLambda) {
    if (isSystem) {
      return Domain.SYS;
    }
    if (type == RuleType.CONSTANT) {
      return Domain.CONS;
    }
    if (isLambda) {
      return Domain.LOCAL;
    }

    return Domain.RULE;
  }
}
