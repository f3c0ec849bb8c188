package com.torneno.exprdesigner.data;

import com.torneno.core.expr.Domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A variable read from expression text: an optional domain prefix, the name (plain or in single
 * quotes), then any field ({@code .field}) and index ({@code [1]}) steps, e.g.
 * {@code ri!customer.address[1]}. A local variable definition ({@code local!x: 1 + 2}) reads as
 * the variable it defines. Any other text is not a valid variable.
 */
public final class VariableExpression extends VariableId {

  private static final char QUOTE = '\'';
  private static final char DOMAIN_SEPARATOR = '!';
  private static final char DEFINITION = ':';

  private final boolean valid;
  private final List<String> indices;
  private final String indexedExpression;

  private VariableExpression(Domain domain, String name, boolean valid, List<String> indices, String indexedExpression) {
    super(domain, name);
    this.valid = valid;
    this.indices = indices;
    this.indexedExpression = indexedExpression;
  }

  /**
   * Reads a variable whose domain is written in the text.
   */
  public static VariableExpression create(String expression) {
    return create(Domain.DEFAULT, expression);
  }

  /**
   * Reads a variable; the given domain applies when the text names none.
   */
  public static VariableExpression create(Domain defaultDomain, String expression) {
    if (expression == null) {
      return invalid(defaultDomain);
    }
    int length = expression.length();
    int i = skipSpaces(expression, 0);
    int start = i;
    Domain domain = defaultDomain;
    int identifierEnd = identifierEnd(expression, i);
    if (identifierEnd > i && identifierEnd < length && expression.charAt(identifierEnd) == DOMAIN_SEPARATOR) {
      domain = Domain.getDomain(expression.substring(i, identifierEnd));
      i = identifierEnd + 1;
    }
    String name;
    if (i < length && expression.charAt(i) == QUOTE) {
      int end = closingQuote(expression, i);
      if (end < 0) {
        return invalid(defaultDomain);
      }
      name = expression.substring(i + 1, end - 1).replace("''", "'");
      i = end;
    } else {
      int end = identifierEnd(expression, i);
      if (end == i || !Character.isLetter(expression.charAt(i)) && expression.charAt(i) != '_') {
        return invalid(defaultDomain);
      }
      name = expression.substring(i, end);
      i = end;
    }
    List<String> indices = new ArrayList<>();
    while (i < length) {
      char c = expression.charAt(i);
      if (c == '.') {
        int fieldStart = i + 1;
        int end;
        if (fieldStart < length && expression.charAt(fieldStart) == QUOTE) {
          end = closingQuote(expression, fieldStart);
          if (end < 0) {
            return invalid(defaultDomain);
          }
          indices.add("." + expression.substring(fieldStart + 1, end - 1).replace("''", "'"));
        } else {
          end = identifierEnd(expression, fieldStart);
          if (end == fieldStart) {
            return invalid(defaultDomain);
          }
          indices.add("." + expression.substring(fieldStart, end));
        }
        i = end;
      } else if (c == '[') {
        int end = expression.indexOf(']', i);
        if (end < 0) {
          return invalid(defaultDomain);
        }
        indices.add(expression.substring(i, end + 1));
        i = end + 1;
      } else {
        break;
      }
    }
    String indexedExpression = expression.substring(start, i);
    int rest = skipSpaces(expression, i);
    // Only the end of the text or a definition's colon may follow the variable.
    if (rest < length && expression.charAt(rest) != DEFINITION) {
      return invalid(defaultDomain);
    }
    return new VariableExpression(domain, name, true, Collections.unmodifiableList(indices), indexedExpression);
  }

  /**
   * Reads a variable definition such as {@code local!x} or {@code local!x: 1}, whose variable may
   * not have field or index steps.
   */
  public static VariableExpression createVariableDefinition(Domain defaultDomain, String expression) {
    VariableExpression variable = create(defaultDomain, expression);
    return variable.getIndices().isEmpty() ? variable : invalid(defaultDomain);
  }

  /**
   * Reads a variable definition whose variable may have field and index steps, such as
   * {@code local!x[1]: 2}.
   */
  public static VariableExpression createIndexedVariableDefinition(Domain defaultDomain, String expression) {
    return create(defaultDomain, expression);
  }

  private static VariableExpression invalid(Domain domain) {
    return new VariableExpression(domain, null, false, Collections.<String>emptyList(), "");
  }

  private static int skipSpaces(String text, int i) {
    while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
      i++;
    }
    return i;
  }

  private static int identifierEnd(String text, int i) {
    while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
      i++;
    }
    return i;
  }

  /**
   * @return the index after the closing quote (a doubled quote is an escaped quote), or -1
   */
  private static int closingQuote(String text, int start) {
    int i = start + 1;
    while (i < text.length()) {
      if (text.charAt(i) == QUOTE) {
        if (i + 1 < text.length() && text.charAt(i + 1) == QUOTE) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return -1;
  }

  public boolean isValidVariable() {
    return valid;
  }

  /**
   * @return the field and index steps after the name, e.g. {@code .address} and {@code [1]}
   */
  public List<String> getIndices() {
    return indices;
  }

  /**
   * @return the variable with its domain and its field and index steps, for display
   */
  public String getIndexedNameWithDomain() {
    return getNameWithDomain() + String.join("", indices);
  }

  /**
   * @return the variable with its field and index steps exactly as written in the text
   */
  public String getIndexedExpressionWithDomain() {
    return indexedExpression;
  }
}
