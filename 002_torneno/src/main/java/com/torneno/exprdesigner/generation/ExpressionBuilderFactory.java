package com.torneno.exprdesigner.generation;

import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.Domain;

import java.util.List;

/**
 * Gives the expression builder for each kind of parse model node.
 */
public final class ExpressionBuilderFactory {
  private static final BaseExpressionBuilder<ParseModel> CALL = new CallExpressionBuilder();
  private static final BaseExpressionBuilder<ParseModel> VALUE = new ValueExpressionBuilder();

  private ExpressionBuilderFactory() {
  }

  public static BaseExpressionBuilder<?> getExpressionBuilder(ParseModelNodeType type) {
    if (type == ParseModelNodeType.POSITIONAL || type == ParseModelNodeType.KEYWORDED) {
      return CALL;
    }
    return VALUE;
  }

  /**
   * A call of a function or rule, or a list: the tokens kept around and between its arguments,
   * with the arguments in between; a node without them (one made in the designer) is written as its
   * name (with the domain, unless a function's), then its arguments in parentheses (in braces for a
   * list), each keyworded one after its keyword.
   */
  private static final class CallExpressionBuilder extends BaseExpressionBuilder<ParseModel> {
    @Override
    protected void appendNode(StringBuilder expression, ParseModel model, Options options) {
      @SuppressWarnings("unchecked")
      List<? extends ParseModel> children = (List<? extends ParseModel>) model.getChildren();
      List<List<String>> tokens = model.getTokens();
      if (tokens != null && tokens.size() == children.size() + 1) {
        for (int i = 0; i < children.size(); i++) {
          appendTokens(expression, tokens.get(i), options);
          appendChild(expression, children.get(i), options);
        }
        appendTokens(expression, tokens.get(children.size()), options);
        return;
      }
      boolean list = model.isList() || model.getName() == null;
      if (!list) {
        Domain domain = model.getDomain();
        if (domain != null && domain != Domain.DEFAULT && domain != Domain.FN) {
          expression.append(domain.getDomainName()).append('!');
        }
        expression.append(model.getName());
      }
      expression.append(list ? '{' : '(');
      for (int i = 0; i < children.size(); i++) {
        ParseModel child = children.get(i);
        if (i > 0) {
          expression.append(", ");
        }
        if (model.isKeyworded() && child.getElementName() != null) {
          expression.append(child.getElementName()).append(": ");
        }
        appendChild(expression, child, options);
      }
      expression.append(list ? '}' : ')');
    }
  }

  /**
   * A literal, a variable or any other part of an expression: the text it holds, between the
   * tokens kept before and after it.
   */
  private static final class ValueExpressionBuilder extends BaseExpressionBuilder<ParseModel> {
    @Override
    protected void appendNode(StringBuilder expression, ParseModel model, Options options) {
      List<List<String>> tokens = model.getTokens();
      boolean withTokens = tokens != null && tokens.size() >= 2;
      if (withTokens) {
        appendTokens(expression, model.getPrependedTokens(), options);
      }
      appendText(expression, model.getValue(), options);
      if (withTokens) {
        appendTokens(expression, model.getAppendedTokens(), options);
      }
    }
  }
}
