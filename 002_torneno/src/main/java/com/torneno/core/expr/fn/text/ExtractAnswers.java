package com.torneno.core.expr.fn.text;

import com.torneno.common.AList;
import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.List;

public class ExtractAnswers extends Signature implements Constants {
  public ExtractAnswers() {
    super(Type.LIST_OF_STRING, new Type[] { Type.LIST_OF_STRING, Type.STRING }, new boolean[] { true, false });
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String[] questions = (String[]) params[0].getValue();
    String text = (String) params[1].getValue();

    String[] result = extractAnswers(questions, text);

    // When scalar[1] is false, the answers are joined with no separator into a single-item list.
    if (!scalar[1]) {
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < result.length; i++) {
        builder.append(result[i]);
      }

      return Type.LIST_OF_STRING.valueOf(new String[] { builder.toString() });
    } else {
      return Type.LIST_OF_STRING.valueOf(result);
    }
  }

  /**
   * Extracts one or more answers to questions, in order, from a piece of "text". Questions should be numbered.
   *
   * @param questions - list of all questions
   * @param text - actual text which has answers
   * @return - answers in the text
   */
  public static String[] extractAnswers(String[] questions, String text) {
    // Strip line breaks so answers of the form "1. How are you? Fine" are found
    text = Strip.strip(text, "\r\n");

    int number = 1;
    List<String> list = new AList<String>();
    int length = questions.length;
    for (int i = 0; i < length; i++) {
      // Questions are matched as "<n>. <question>", numbered from 1 in list order.
      String question = number + "." + " " + questions[i];
      // The last answer ends at the marker string if it is present, otherwise at the end of the
      // text.
      String nextQuestion = (i < length - 1) ? (number + 1) + "." + " " + questions[(i + 1)] : "<<<===>>>";

      int startIndex = text.indexOf(question);
      if (startIndex >= 0) {
        startIndex = startIndex + question.length();
        int endIndex = text.indexOf(nextQuestion, startIndex);
        if (endIndex < 0) {
          endIndex = text.length();
        }

        // Leading and trailing spaces stay in the answer: questions {"Name?","Age?"} in "1. Name?
        // Bob 2. Age? 40" give " Bob " and " 40". A question that is not found yields "".
        String answer = text.substring(startIndex, endIndex);
        list.add(answer);
      } else {
        list.add("");
      }
      number++;
    }

    return list.toArray(new String[list.size()]);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }
}
