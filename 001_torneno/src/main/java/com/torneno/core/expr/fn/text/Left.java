package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;
import com.google.common.collect.Sets;

import java.util.EnumSet;
import java.util.Set;

/**
 * 
 *  Returns the len leftmost characters from the text
 *  If len >= length of text, returns text
 *  If len less than 1, returns "".
 *  If len missing, returns first character (default len = 1)
 *  If text missing returns "".
 *  
 *  "a" = left("abc")
 *  "" = left("abc", x) where x <= 0
 *  "ab" = left("abc", 2)
 *  "abc" = left("abc", x) where 3 <= x
 *
 */
public class Left extends PublicSignature {

  
  public static final String FN_NAME = "left";

  private static final int DEFAULT_LENGTH_IN_CHARS = 1;
  
  /**
   * By default only LOW_CODE_PLATFORM is supported. The other constructor replaces this set with
   * the one it is given.
   */
  private Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes = Sets
      .immutableEnumSet(EnumSet.of(EvaluationEnvironmentType.LOW_CODE_PLATFORM));
  
  public Left() {
    super(Type.STRING, new Type[] {Type.STRING, Type.INTEGER});
    setDefaultParameters(null,Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LENGTH_IN_CHARS)));
  }

  public Left(
      Set<EvaluationEnvironmentType> supportedEvaluationEnvironmentTypes) {
    this();
    this.supportedEvaluationEnvironmentTypes = supportedEvaluationEnvironmentTypes;
  }

  @Override
  protected Value op(boolean[] uniform, Value[] value) {
    String text = (String) value[0].getValue();
    // Null text is treated as "", so the result is "".
    if(text == null) {
      text = "";
    }
    Integer len = (Integer) value[1].getValue();
    // An explicit null length becomes 0 and so gives "". The default of 1 applies only when the
    // argument is omitted.
    if(len == null) {
      len = 0;
    }
    return Type.STRING.valueOf(Left.left(text, len));
  }

  /**
   * Counts UTF-16 chars, not code points as len() does. For "a" followed by one emoji, len() is 2
   * while length() is 3, so left(text, 2) returns "a" plus one surrogate and drops the rest.
   */
  public static String left(String text, int len) {
    // The default length also acts as the minimum here, so changing the default changes this
    // cut-off too.
    if(len < DEFAULT_LENGTH_IN_CHARS) return "";//less than 1 character returns empty text
    if (len >= text.length()) return text;
    return text.substring(0, len);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return supportedEvaluationEnvironmentTypes;
  }
}
