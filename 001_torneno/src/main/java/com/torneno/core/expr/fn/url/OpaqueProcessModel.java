/*
 * Turns a process model id argument into an opaque string for use in URLs, using the injected
 * PortableOpaqueUrlBuilder. Evaluation takes one argument, casts it to a process model id, and
 * returns a null string when the cast gives null.
 */
package com.torneno.core.expr.fn.url;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;

public class OpaqueProcessModel extends PublicFunction {
  public static final String FN_NAME = "opaqueprocessmodelid_appian_internal";
  public static final Id ID = new Id(Domain.SYS, FN_NAME);

  private final PortableOpaqueUrlBuilder portableOpaqueUrlBuilder;

  public OpaqueProcessModel(PortableOpaqueUrlBuilder portableOpaqueUrlBuilder) {
    this.portableOpaqueUrlBuilder = portableOpaqueUrlBuilder;
  }

  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    Integer processModelId = Type.PROCESS_MODEL.castStorage(value[0], context);
    if (processModelId == null) {
      return Type.STRING.nullValue();
    }
    String opaqueProcessModelId;
    // Any failure from the builder, checked or unchecked, is rethrown as a ScriptException so the
    // expression engine reports it as a script error.
    try {
      opaqueProcessModelId = portableOpaqueUrlBuilder.makeProcessModelIdOpaque(processModelId.longValue());
    } catch (Exception e) {
      throw new ScriptException(e);
    }

    return Type.STRING.valueOf(opaqueProcessModelId);
  }

}
