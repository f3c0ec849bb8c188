package com.torneno.exprdesigner.util;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.exprdesigner.EagerParseModel;

import java.util.List;

/**
 * Reads the indentation of a parse model node: the spaces and tabs that begin the line on which
 * the node starts, as written in the tokens before it.
 */
public class ExpressionTokensIndenter {
  /** The indentation of one level, in spaces. */
  public static final int DEFAULT_INDENT_AMOUNT = 2;

  private final ParseModel<?> root;

  public ExpressionTokensIndenter(ParseModel<?> root) {
    this.root = root;
  }

  /**
   * The indentation of the root node, or an empty string when nothing before it starts a line.
   */
  public String readRootIndentation() {
    return readIndentation(root);
  }

  public static String readIndentation(ParseModel<?> node) {
    List<String> prepended = node.getPrependedTokens();
    if (prepended == null) {
      return "";
    }
    String before = String.join("", prepended);
    int lineStart = before.lastIndexOf('\n');
    if (lineStart < 0) {
      return "";
    }
    StringBuilder indentation = new StringBuilder();
    for (int i = lineStart + 1; i < before.length(); i++) {
      char c = before.charAt(i);
      if (c != ' ' && c != '\t') {
        break;
      }
      indentation.append(c);
    }
    return indentation.toString();
  }

  /**
   * Takes up to the given number of spaces (a tab counting as one) off the start of each line in
   * the tokens and text of the root and of the nodes under it.
   */
  public void reduceIndent(int amount) {
    reduceIndent(root, amount);
  }

  @SuppressWarnings("unchecked")
  private static void reduceIndent(ParseModel<?> node, int amount) {
    List<List<String>> tokens = node.getTokens();
    if (tokens != null) {
      for (List<String> group : tokens) {
        if (group != null) {
          for (int i = 0; i < group.size(); i++) {
            group.set(i, unindent(group.get(i), amount));
          }
        }
      }
    }
    if (node instanceof EagerParseModel && node.getValue() != null) {
      ((EagerParseModel) node).setValue(unindent(node.getValue(), amount));
    }
    for (ParseModel<?> child : (List<ParseModel<?>>) node.getChildren()) {
      reduceIndent(child, amount);
    }
  }

  private static String unindent(String text, int amount) {
    if (text == null || text.indexOf('\n') < 0) {
      return text;
    }
    return text.replaceAll("\n[ \t]{0," + amount + "}", "\n");
  }
}
