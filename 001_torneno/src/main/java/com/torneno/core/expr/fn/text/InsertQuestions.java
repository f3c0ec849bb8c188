/*
 * Formats a list of questions as a numbered block that ends with a fixed separator line; op
 * unpacks the single list parameter and delegates to the static insertQuestions.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

import java.util.Set;

/**
 * Create a numbered list of the given questions, followed by a separator line.
 */
public class InsertQuestions extends PublicSignature {

  public static final String FN_NAME = "insertquestions";

  public InsertQuestions() {
    super(Type.STRING, new Type[]{Type.LIST_OF_STRING}, new boolean[]{true});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String[] questions = (String[]) params[0].getValue();
    return Type.STRING.valueOf(insertQuestions(questions));
  }

  public static String insertQuestions(String[] questions) {
    StringBuilder sb = new StringBuilder();
    // Numbering starts at 1 and counts every entry, so ["Why?", "How?"] gives "1. Why?\n\n2.
    // How?\n\n" before the separator.
    int number = 1;
    if (questions != null) {
      for (String question : questions) {
        sb.append(number).append(".").append(" ").append(question)
            .append("\n\n");
        number++;
      }
    }
    // The separator line is appended even when the list is null or empty, so the result is never
    // empty, and it ends with CRLF rather than the LF used between questions.
    sb.append("<<<===>>>").append("\r\n");
    return sb.toString();
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureTypes(Type.STRING, Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
