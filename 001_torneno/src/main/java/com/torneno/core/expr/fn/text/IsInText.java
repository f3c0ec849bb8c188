/*
 * Reports as a boolean script value whether one string occurs inside another, ignoring case. The
 * two parameters can be passed by the keywords text and subtext, and both default to null. The
 * check builds a literal regular expression from the subtext and searches the text with it.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsInText extends PublicSignature {

  public static final String FN_NAME = "isInText";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = { "text", "subtext" };

  public IsInText() {
    super(Type.BOOLEAN, false, new Type[]{Type.STRING, Type.STRING});
    setDefaultParameters(null, null);
    setKeywords(KEYWORDS);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    check(params, 2, 2);
    String text = (String) params[0].getValue();
    String subtext = (String) params[1].getValue();
    // An empty subtext returns false here, although a pattern built from it would match any text
    // at index 0.
    if (subtext.isEmpty()) {
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
    // Quoting makes characters such as "." or "*" in the subtext match literally, and UNICODE_CASE
    // extends case folding beyond ASCII, so "ÉTÉ" is found in "été".
    String findText = Pattern.quote(subtext);
    Pattern pattern = Pattern.compile(findText, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    Matcher matcher = pattern.matcher(text);
    if(matcher.find(0)){
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
    }else{
      return Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    }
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
