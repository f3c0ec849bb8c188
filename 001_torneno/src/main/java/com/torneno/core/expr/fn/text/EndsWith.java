/*
 * Implements the endsWith expression function: op tests, ignoring case, whether the first string
 * argument ends with the second, and returns a boolean Value. The argument count that op enforces
 * is the length of KEYWORDS, the same array the constructor registers as keywords.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Tests whether a string ends with another string, ignoring case
 */
public class EndsWith extends PublicSignature {
  public static final String FN_NAME = "endsWith";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  /**
   * Both the keyword names and the exact argument count checked in op come from this array, so
   * adding or removing an entry changes the accepted arity.
   */
  private static final String[] KEYWORDS = new String[] {
      "text", "endsWithText"
  };

  public EndsWith() {
    super(Type.BOOLEAN,
        false,
        new Type[] {
            Type.STRING, Type.STRING
        });
    setDefaultParameters(null, null);
    setKeywords(KEYWORDS);
  }

  @Override
  protected Value op(boolean[] scalar,
                     Value[] params,
                     AppianScriptContext context) {
    check(params, KEYWORDS.length, KEYWORDS.length);
    String text = (String) params[0].getValue();
    String suffix = (String) params[1].getValue();
    // An empty suffix yields false, unlike String.endsWith, which would report true.
    if (suffix.isEmpty()) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }

    // The compared region starts suffix-length characters from the end: for "Report.PDF" and
    // ".pdf" that is 10 - 4 = 6, and the case-insensitive match succeeds. A suffix longer than the
    // text gives a negative offset, which regionMatches treats as no match.
    return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length())
        ? Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE)
        : Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.BOOLEAN, Type.LIST_OF_BOOLEAN);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
