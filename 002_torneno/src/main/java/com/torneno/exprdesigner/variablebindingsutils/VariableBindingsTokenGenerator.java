package com.torneno.exprdesigner.variablebindingsutils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a variable path such as {@code ri!customer.'home address'[1]} into tokens: the variable
 * ({@code ri!customer}), then each field ({@code 'home address'}) and index ({@code [1]}). Dots and
 * brackets inside single quotes or double-quoted strings do not split.
 */
public final class VariableBindingsTokenGenerator {

  private static final VariableBindingsTokenGenerator INSTANCE = new VariableBindingsTokenGenerator();
  private static final char QUOTE = '\'';
  private static final char STRING_QUOTE = '"';
  private static final char DOMAIN_SEPARATOR = '!';

  private VariableBindingsTokenGenerator() {
  }

  public static VariableBindingsTokenGenerator getInstance() {
    return INSTANCE;
  }

  /**
   * @param term the variable path or search term
   * @param keepQuotes true to keep quoted names as written (for expressions); false to unquote them
   *          (for display and matching)
   */
  public VariableBindingsTokens generateTokens(String term, boolean keepQuotes) {
    List<String> tokens = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    int length = term.length();
    int i = 0;
    while (i < length) {
      char c = term.charAt(i);
      if (c == QUOTE || c == STRING_QUOTE) {
        int end = closingQuote(term, i);
        String quoted = term.substring(i, end);
        current.append(keepQuotes || c == STRING_QUOTE ? quoted : unquote(quoted));
        i = end;
      } else if (c == '.') {
        tokens.add(current.toString());
        current.setLength(0);
        i++;
      } else if (c == '[') {
        if (current.length() > 0 || tokens.isEmpty()) {
          tokens.add(current.toString());
        }
        current.setLength(0);
        int end = closingBracket(term, i);
        tokens.add(term.substring(i, end));
        i = end;
        // a dot right after an index starts the next field
        if (i < length && term.charAt(i) == '.') {
          i++;
        }
      } else {
        current.append(c);
        i++;
      }
    }
    if (current.length() > 0 || tokens.isEmpty() || term.endsWith(".")) {
      tokens.add(current.toString());
    }
    String domain = domainOf(term);
    String termWithoutDomain = domain == null ? term : term.substring(domain.length() + 1);
    return new VariableBindingsTokens(tokens, domain, termWithoutDomain);
  }

  /**
   * Splits off the domain of a search term such as {@code local!ite}; the tokens are those of the
   * term after the domain.
   */
  public VariableBindingsTokens generateDomainTokens(String term) {
    String domain = domainOf(term);
    String termWithoutDomain = domain == null ? term : term.substring(domain.length() + 1);
    return new VariableBindingsTokens(generateTokens(termWithoutDomain, false).getTokens(), domain,
        termWithoutDomain);
  }

  /**
   * The domain is what comes before the first "!" outside quotes, if that "!" comes before any
   * dot or bracket.
   */
  private static String domainOf(String term) {
    for (int i = 0; i < term.length(); i++) {
      char c = term.charAt(i);
      if (c == DOMAIN_SEPARATOR) {
        return term.substring(0, i);
      }
      if (c == QUOTE || c == STRING_QUOTE || c == '.' || c == '[') {
        return null;
      }
    }
    return null;
  }

  /**
   * @return the index just after the closing quote (a doubled quote is an escaped quote), or the
   *         end of the term when it is not closed
   */
  static int closingQuote(String term, int start) {
    char q = term.charAt(start);
    int i = start + 1;
    while (i < term.length()) {
      if (term.charAt(i) == q) {
        if (i + 1 < term.length() && term.charAt(i + 1) == q) {
          i += 2;
          continue;
        }
        return i + 1;
      }
      i++;
    }
    return term.length();
  }

  private static int closingBracket(String term, int start) {
    int depth = 0;
    int i = start;
    while (i < term.length()) {
      char c = term.charAt(i);
      if (c == QUOTE || c == STRING_QUOTE) {
        i = closingQuote(term, i);
        continue;
      }
      if (c == '[') {
        depth++;
      } else if (c == ']') {
        depth--;
        if (depth == 0) {
          return i + 1;
        }
      }
      i++;
    }
    return term.length();
  }

  static String unquote(String quoted) {
    String inner = quoted.length() >= 2 && quoted.charAt(quoted.length() - 1) == QUOTE
        ? quoted.substring(1, quoted.length() - 1) : quoted.substring(1);
    return inner.replace("''", "'");
  }
}
