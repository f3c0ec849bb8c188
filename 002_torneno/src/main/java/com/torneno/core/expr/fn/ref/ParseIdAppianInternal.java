/*
 * Script function that returns a parse id as a string. With no argument it returns the context's
 * current parse id. With one context-reference argument it returns the save resolved from that
 * reference. Any other argument, a failed resolution, or a reference that resolves to a save tree
 * yields the null value instead of raising an error. Only the save-tree case is logged.
 */
package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.type.save.CastContextReference;

import com.torneno.core.expr.exceptions.ScriptException;

import org.apache.log4j.Logger;

public final class ParseIdAppianInternal extends Function implements Constants {
  private static final Logger LOG = Logger.getLogger(ParseIdAppianInternal.class);
  
  @Override
  public boolean hideFromTrace() {
	  return true;
  }
  
  @Override
  public Value eval(Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 0, 1);
    return getParseId(value, context);
  }
  
  private static Value getParseId(Value[] value, AppianScriptContext context) throws ScriptException {
    if (value.length == 0) {
      // No argument: return the current parse id.
      String currentParseId = context.getParseId().toString();
      return Type.STRING.valueOf(currentParseId);
    } else if (!IsReference.isContextReference(value[0])) {
      return Type.NULL.nullValue();
    }
    
    ContextReference ctx = (ContextReference) value[0].getValue();
    CastContextReference.SaveOrSaveTree saveOrSaveTree;
    try {
      // Any exception during resolution is swallowed and becomes the null value, so an
      // unresolvable reference does not abort the surrounding expression.
      saveOrSaveTree = CastContextReference.fromContextReference(ctx, context);
    } catch (Exception e) {
      return Type.NULL.nullValue();
    }

    if (!saveOrSaveTree.isSave()) {
      LOG.error("Internal Error: Did not expect save tree: " + saveOrSaveTree + ". This may be generated "
              + "by an unknown configuration in a FileUpload component");
      return Type.NULL.nullValue();
    }
    return Type.STRING.valueOf(saveOrSaveTree.getSave());
  }

  @Override
  public boolean supportsReferences() {
    // Declares that this function takes reference arguments, which the IsReference check in
    // getParseId relies on.
    return true;
  }

}
