/*
 * Joins two strings into a single key=value pair, with "=" between them; op unpacks both script
 * parameters and calls the static key.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Create a key/value pairs
 */
public class Key extends PublicSignature {

  public static final String FN_NAME = "key";
  public static final String EQUALS = "=";

  public Key() {
    super(Type.STRING, new Type[] {Type.STRING,Type.STRING});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String value0 = (String) params[0].getValue();
    String value1 = (String) params[1].getValue();
    return Type.STRING.valueOf(key(value0, value1));
  }

  public static String key(String value0, String value1){
    // String concatenation turns a null part into "null", so key("a", null) gives "a=null" and
    // key("", "x") gives "=x".
    return value0 + EQUALS + value1;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

}
