package com.torneno.exprdesigner.data;

import com.torneno.core.expr.Domain;
import com.torneno.exprdesigner.variablebindingsutils.VariableBindingsNameFormatter;

import java.util.Locale;
import java.util.Objects;

/**
 * A variable named by its domain and its bare name, such as {@code ri!customer}. Names compare
 * without regard to case, as the expression language does.
 */
public class VariableId {

  private static final String DOMAIN_SEPARATOR = "!";

  private final Domain domain;
  private final String name;

  public VariableId(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public Domain getDomain() {
    return domain;
  }

  public String getName() {
    return name;
  }

  /**
   * @return the name with its domain prefix, unquoted, e.g. {@code ri!home address}
   */
  public String getNameWithDomain() {
    return withDomain(name);
  }

  /**
   * @return the name as it can be written in an expression, e.g. {@code 'home address'}
   */
  public String getExpressionableName() {
    return name == null ? null : VariableBindingsNameFormatter.formatExpressionableName(name, false);
  }

  /**
   * @return the variable as it can be written in an expression, e.g. {@code ri!'home address'}
   */
  public String getExpressionWithDomain() {
    return withDomain(getExpressionableName());
  }

  private String withDomain(String text) {
    if (domain == null || domain.getDomainName() == null) {
      return text;
    }
    return domain.getDomainName() + DOMAIN_SEPARATOR + text;
  }

  /**
   * @return true when the given name names this variable
   */
  public boolean hasName(String otherName) {
    return name != null && otherName != null && name.equalsIgnoreCase(otherName);
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof VariableId)) {
      return false;
    }
    VariableId other = (VariableId) obj;
    return Objects.equals(domain, other.domain) && (name == null ? other.name == null : hasName(other.name));
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name == null ? null : name.toLowerCase(Locale.ROOT));
  }

  @Override
  public String toString() {
    return getNameWithDomain();
  }
}
