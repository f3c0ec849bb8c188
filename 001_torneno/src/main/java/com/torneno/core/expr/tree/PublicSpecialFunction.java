/*
 * Base for special functions that any user may invoke. Each constructor only forwards to
 * SpecialFunction, and the one behaviour added is reporting that the function is not system-only.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Type;

/**
 * A special function implementation that can be invoked by any user.
 */
public abstract class PublicSpecialFunction extends SpecialFunction {
  public PublicSpecialFunction(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source,
      final Id id, final Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected PublicSpecialFunction(final SpecialFunction copy, final Type cast) {
    super(copy, cast);
  }

  protected PublicSpecialFunction(final PublicSpecialFunction copy, final Tree[] body) {
    super(copy, body);
  }

  /**
   * Declared final, so no subclass can make itself system-only while extending this class.
   */
  @Override
  public final boolean isSystemOnly() {
    return false;
  }
}
