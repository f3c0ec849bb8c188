/*
 * Joins all arguments with Concat, then converts the joined value from HTML to plain text with
 * FromHtmlUniform. That step keeps only the body, turns br, p and div tags into newlines and
 * decodes a few entities.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class FromHtml extends Function {

  /**
   * Both helpers are single static instances shared by every call, and eval passes each of them a
   * null EvalPath.
   */
  private final static Concat concat = new Concat();
  private final static FromHtmlUniform fromHtmlUniform = new FromHtmlUniform();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    Value vt = concat.eval(null, value, context);
    return fromHtmlUniform.eval(null, new Value[] { vt }, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }
}
