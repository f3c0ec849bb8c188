package com.torneno.exprdesigner;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the value of the node at the path to the new node, which keeps the old node's place in
 * the expression: the tokens before and after it (its keyword, separator and whitespace) go around
 * the new node's own.
 */
public class UpdateParseModelValueStrategy extends UpdateParseModelReplaceStrategy {
  @Override
  protected EagerParseModel prepare(EagerParseModel node, EagerParseModel old) {
    List<List<String>> tokens = node.getTokens() == null ? new ArrayList<>() : new ArrayList<>(node.getTokens());
    while (tokens.size() < 2) {
      tokens.add(new ArrayList<>());
    }
    List<String> first = old.getPrependedTokens() == null ? new ArrayList<>() : new ArrayList<>(old.getPrependedTokens());
    first.addAll(tokens.get(0) == null ? new ArrayList<>() : tokens.get(0));
    tokens.set(0, first);
    int lastIndex = tokens.size() - 1;
    List<String> last = tokens.get(lastIndex) == null ? new ArrayList<>() : new ArrayList<>(tokens.get(lastIndex));
    if (old.getAppendedTokens() != null) {
      last.addAll(old.getAppendedTokens());
    }
    tokens.set(lastIndex, last);
    node.setTokens(tokens);
    return node;
  }
}
