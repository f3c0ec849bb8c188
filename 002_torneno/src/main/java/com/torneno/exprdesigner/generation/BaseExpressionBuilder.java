package com.torneno.exprdesigner.generation;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.PortableParseModelExpressionBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.tree.performancelog.PerformanceLogFunction;

import java.util.List;

/**
 * Writes a node with the source tokens it keeps; the kind of node decides how its own text and its
 * children go between them. Written alone (isolated), a node leaves out the whitespace before it and
 * the separator and whitespace after it.
 */
public abstract class BaseExpressionBuilder<T extends ParseModel>
    implements ExpressionBuilder<T>, PortableParseModelExpressionBuilder {

  private static final String PLOG = Domain.SYS.getDomainName() + "!" + PerformanceLogFunction.FN_NAME;

  @Override
  public void appendModel(StringBuilder expression, T model, Options options) {
    boolean instrument = model.isCallable()
        && (options.isRootNode() ? options.isInstrumented() || options.isInstrumentedPassthrough() : options.isInstrumented());
    StringBuilder node = new StringBuilder();
    appendNode(node, model, options);
    String text = node.toString();
    if (options.isRootNode() && options.isIsolated()) {
      text = isolate(text);
    }
    if (instrument) {
      String trimmed = text.trim();
      int start = text.indexOf(trimmed);
      text = text.substring(0, start) + PLOG + "(\"" + model.getName() + "\", " + trimmed + ")"
          + text.substring(start + trimmed.length());
    }
    expression.append(text);
  }

  /**
   * Appends the node's tokens, own text and children.
   */
  protected abstract void appendNode(StringBuilder expression, T model, Options options);

  private static String isolate(String text) {
    String isolated = text.trim();
    while (isolated.endsWith(",") || isolated.endsWith(";")) {
      isolated = isolated.substring(0, isolated.length() - 1).trim();
    }
    return isolated;
  }

  /**
   * Appends a child with the builder for its kind.
   */
  @SuppressWarnings("unchecked")
  protected static void appendChild(StringBuilder expression, ParseModel child, Options options) {
    ExpressionBuilder<ParseModel> builder =
        (ExpressionBuilder<ParseModel>) (ExpressionBuilder<?>) ExpressionBuilderFactory.getExpressionBuilder(child.getType());
    builder.appendModel(expression, child, options.forChild());
  }

  /**
   * Appends the text, with the reduced indentation taken off the start of each of its lines.
   */
  protected static void appendText(StringBuilder expression, String text, Options options) {
    if (text == null) {
      return;
    }
    String indent = options.getReducedIndent();
    if (indent != null && !indent.isEmpty()) {
      text = text.replace("\n" + indent, "\n");
    }
    expression.append(text);
  }

  protected static void appendTokens(StringBuilder expression, List<String> tokens, Options options) {
    if (tokens != null) {
      appendText(expression, String.join("", tokens), options);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public String getExpressionFromParseModel(ParseModel<?> parseModel) {
    StringBuilder expression = new StringBuilder();
    appendModel(expression, (T) parseModel, Options.set().markAsRootNode());
    return expression.toString();
  }
}
