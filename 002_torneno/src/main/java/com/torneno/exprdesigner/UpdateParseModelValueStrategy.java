package com.torneno.exprdesigner;

import java.util.ArrayList;
import java.util.List;

/**
 * Changes the value of the node at the path to the new node, which keeps the old node's place in
 * the expression: the tokens before and after it (its keyword, separator and whitespace).
 */
public class UpdateParseModelValueStrategy extends UpdateParseModelReplaceStrategy {
  @Override
  protected EagerParseModel prepare(EagerParseModel node, EagerParseModel old) {
    List<List<String>> tokens = node.getTokens() == null ? new ArrayList<>() : new ArrayList<>(node.getTokens());
    while (tokens.size() < 2) {
      tokens.add(new ArrayList<>());
    }
    List<String> oldPrepended = old.getPrependedTokens();
    List<String> oldAppended = old.getAppendedTokens();
    tokens.set(0, oldPrepended == null ? new ArrayList<>() : new ArrayList<>(oldPrepended));
    tokens.set(tokens.size() - 1, oldAppended == null ? new ArrayList<>() : new ArrayList<>(oldAppended));
    node.setTokens(tokens);
    return node;
  }
}
