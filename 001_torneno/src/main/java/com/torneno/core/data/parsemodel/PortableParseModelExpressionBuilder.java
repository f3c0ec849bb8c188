/*
 * Renders a parse model back into expression text; implementations supply the rendering.
 */
package com.torneno.core.data.parsemodel;

public interface PortableParseModelExpressionBuilder {
  public String getExpressionFromParseModel(ParseModel<?> parseModel);
}
