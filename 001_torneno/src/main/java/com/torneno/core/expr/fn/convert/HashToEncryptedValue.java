package com.torneno.core.expr.fn.convert;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Returns the hash of a value (see {@link Hash}) as encrypted text, so that a value can be stood for
 * by its hash where only encrypted text may go, without the value itself being revealed.
 */
public class HashToEncryptedValue extends PublicFunction {

  public static final String FN_NAME = "hashToEncryptedValue";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    return Type.ENCRYPTED_TEXT.valueOf(Hash.hash(value[0]));
  }
}
