package com.torneno.exprdesigner.generation;

import com.torneno.core.data.parsemodel.ParseModel;

/**
 * Writes the expression that a parse model stands for.
 */
public interface ExpressionBuilder<T extends ParseModel> {

  /**
   * Appends the expression of the model to the builder.
   */
  void appendModel(StringBuilder expression, T model, Options options);

  /**
   * How the expression is written: whether the model is the root of what is written, whether it is
   * written alone (without the whitespace and comments around it), by how much its lines are
   * unindented, and whether its calls are wrapped in the performance log (a!plog) so that their
   * evaluation is timed: each call under the root, or with passthrough the root alone.
   */
  final class Options {
    private boolean rootNode;
    private boolean isolated;
    private String reducedIndent;
    private boolean instrumented;
    private boolean instrumentedPassthrough;

    private Options() {
    }

    public static Options set() {
      return new Options();
    }

    public Options markAsRootNode() {
      rootNode = true;
      return this;
    }

    public Options reduceIndentBy(String indentation) {
      reducedIndent = indentation;
      return this;
    }

    public Options isolateExpression() {
      isolated = true;
      return this;
    }

    public Options instrumentExpression() {
      instrumented = true;
      return this;
    }

    public Options instrumentPassthrough() {
      instrumentedPassthrough = true;
      return this;
    }

    public boolean isRootNode() {
      return rootNode;
    }

    public boolean isIsolated() {
      return isolated;
    }

    public String getReducedIndent() {
      return reducedIndent;
    }

    public boolean isInstrumented() {
      return instrumented;
    }

    public boolean isInstrumentedPassthrough() {
      return instrumentedPassthrough;
    }

    /**
     * The options for the children of the node written with these options.
     */
    Options forChild() {
      Options child = new Options();
      child.reducedIndent = reducedIndent;
      child.instrumented = instrumented;
      return child;
    }
  }
}
