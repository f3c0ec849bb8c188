package com.torneno.exprdesigner;

import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;

import java.util.List;
import java.util.function.Predicate;

/**
 * The tokens of an expression, as the expression designer reads and trims them. The trimming
 * methods return a new list and leave this one as it is.
 */
public class ParseModelTokenList extends TokenList {

  public ParseModelTokenList() {
  }

  public ParseModelTokenList(List<TokenText> tokens) {
    super(tokens);
  }

  /**
   * The index of the first token of the given type, or -1 when there is none.
   */
  public int getIndexOfByType(TokenText.TokenTextType type) {
    for (int i = 0; i < size(); i++) {
      if (get(i).getTokenType() == type) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The tokens after the first count of them.
   */
  public ParseModelTokenList removeFirst(int count) {
    return new ParseModelTokenList(subList(Math.min(count, size()), size()));
  }

  /**
   * The tokens from the first one that does not match on.
   */
  public ParseModelTokenList removeWhile(Predicate<TokenText> predicate) {
    int start = 0;
    while (start < size() && predicate.test(get(start))) {
      start++;
    }
    return removeFirst(start);
  }
}
