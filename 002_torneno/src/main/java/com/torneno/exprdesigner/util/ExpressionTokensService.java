package com.torneno.exprdesigner.util;

import java.util.List;

/**
 * Changes to the token lists of parse models.
 */
public final class ExpressionTokensService {
  private static final ExpressionTokensService SERVICE = new ExpressionTokensService();

  private ExpressionTokensService() {
  }

  public static ExpressionTokensService service() {
    return SERVICE;
  }

  /**
   * Removes the whitespace tokens at the end of the tokens after a node, and the whitespace that
   * ends the last remaining one.
   */
  public void removeAppendedWhitespace(List<String> appendedTokens) {
    if (appendedTokens == null) {
      return;
    }
    while (!appendedTokens.isEmpty() && appendedTokens.get(appendedTokens.size() - 1).trim().isEmpty()) {
      appendedTokens.remove(appendedTokens.size() - 1);
    }
    if (!appendedTokens.isEmpty()) {
      int last = appendedTokens.size() - 1;
      appendedTokens.set(last, appendedTokens.get(last).replaceAll("\\s+$", ""));
    }
  }
}
