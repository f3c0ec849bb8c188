/*
 * Splits a block of text into answers for a numbered list of questions. op passes the question
 * list and the text to extractAnswers. That method looks for each heading "n. question" and takes
 * the text after it, up to the next heading or to the end. When the text argument is not scalar,
 * op joins the answers into one entry.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ExtractAnswers extends PublicSignature {
  public static final String FN_NAME = "extractanswers";

  public ExtractAnswers() {
    super(
        Type.LIST_OF_STRING,
        new Type[] {
            Type.LIST_OF_STRING, Type.STRING
        }, new boolean[] {
            true, false
        });
  }

  @Override
  protected Value op(boolean[] scalar,
                     Value[] params,
                     AppianScriptContext context) {
    String[] questions = (String[]) params[0].getValue();
    String rest = (String) params[1].getValue();
    String[] answers = extractAnswers(questions, rest);
    // when the text parameter is not scalar, join all answers into a single entry
    if (!scalar[1]) {
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < answers.length; i++) {
        // Answers are appended with no separator between them.
        sb.append(answers[i]);
      }
      return Type.LIST_OF_STRING.valueOf(new String[] {
          sb.toString()
      });
    }
    return Type.LIST_OF_STRING.valueOf(answers);
  }

  public static String[] extractAnswers(String[] questions,
                                        String rest) {
    rest = Strip.strip(rest, "\r\n");
    int numberQuestions = 1;
    List<String> result = new ArrayList<String>();
    for (int i = 0, length = questions.length; i < length; i++) {
      String question = (numberQuestions) + ". " + questions[i];
      // The last question uses this marker as its following heading. Unless the text contains the
      // marker, the search fails and the answer runs to the end of the text.
      String followingQuestion = i < length - 1 ? (numberQuestions + 1) + ". "
          + questions[i + 1] : "<<<===>>>";

      int estart = rest.indexOf(question);
      String answer;
      if (estart >= 0) {
        estart += question.length();
        int estop = rest.indexOf(followingQuestion, estart);
        if (estop < 0) {
          estop = rest.length(); // must be last answer.
        }
        // For questions ["Name?", "Age?"] and the text "1. Name? Bob 2. Age? 42", the first
        // heading ends at 8 and the next starts at 13, which gives " Bob " with its spaces kept.
        answer = rest.substring(estart, estop);
        result.add(answer);
      } else {
        // An empty entry keeps the answers aligned by index with the questions.
        result.add(""); // question not found
      }
      numberQuestions++;
    }
    return result.toArray(new String[result.size()]);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
