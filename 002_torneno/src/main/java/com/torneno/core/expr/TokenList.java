/*
 * An ArrayList of tokens with queue-style access at the front, text joining and length totals.
 */
package com.torneno.core.expr;

import com.google.common.annotations.GwtCompatible;

import java.util.ArrayList;
import java.util.List;

@GwtCompatible
public class TokenList extends ArrayList<TokenText> {

  public TokenList(List<TokenText> subList) {
    addAll(subList);
  }

  public TokenList() {}

  public TokenList(int initialCapacity) {
    super(initialCapacity);
  }

  /**
   * Both throw on an empty list, while getLast returns null.
   */
  public TokenText removeHead() {
    return remove(0);
  }

  public TokenText peek() {
    return get(0);
  }

  @Override
  public String toString() {
    return toString(true);
  }

  /**
   * Concatenates each token's text, with or without comments.
   */
  public String toString(boolean includeComments) {
    StringBuilder sb = new StringBuilder();
    for (TokenText tt : this) {
      sb.append(tt.toString(includeComments));
    }
    return sb.toString();
  }

  public TokenText getLast() {
    if (size() == 0)
      return null;

    return get(size() - 1);
  }

  public int getTextLength() {
    int length = 0;
    for (TokenText t : this) {
      // The sum of each token's own length.
      length += t.length();
    }

    return length;
  }

  public List<String> toTextList() {
    List<String> tokens = new ArrayList<String>();
    for (TokenText tt : this) {
      // Always includes comments, whatever toString would be asked for.
      tokens.add(tt.toString(true));
    }
    return tokens;
  }
}
