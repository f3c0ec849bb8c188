/*
 * Passes its two string arguments, the text and the one held in allowed, to Clean.clean and
 * returns the result as a single string.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * @see com.torneno.core.expr.fn.text.Clean
 */
public class CleanWith extends PublicSignature {

  public static final String FN_NAME = "cleanwith";

  public CleanWith() {
    super(Type.STRING, new Type[] { Type.STRING, Type.STRING });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    // Either parameter value may be null and is handed to Clean.clean unchanged.
    String text = (String) params[0].getValue();
    String allowed = (String) params[1].getValue();
    return Type.STRING.valueOf(Clean.clean(text, allowed));
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    // Analysis reports a string or a list of strings, while op itself builds a single string
    // value.
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
