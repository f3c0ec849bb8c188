/*
 * Expression function that formats a list of questions as numbered paragraphs followed by a
 * closing marker line. op unwraps the list value and delegates to the static insertQuestions,
 * which does all the formatting.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

public class InsertQuestions
      extends Signature implements Constants {

    public InsertQuestions () {
        super(Type.STRING, new Type[] {Type.LIST_OF_STRING}, new boolean[] {true});
    }

    @Override
    protected Value op(boolean[] scalar,
                       Value[] params,
                       AppianScriptContext context) {

        String[] questions = (String[]) params[0].getValue();

        return Type.STRING.valueOf(insertQuestions(questions));

    }


    public static String insertQuestions(String[] questions) {

        StringBuilder result = new StringBuilder();

        // Numbering starts at 1 and counts every element, null ones included, so {"Why?","How?"}
        // gives "1. Why?\n\n2. How?\n\n" before the marker.
        int questionNum = 1;

        if (questions != null) {
            for (String question : questions) {
                result.append(questionNum)
                    .append(".")
                    .append(" ")
                    .append(question)
                    .append("\n\n");
                questionNum++;
            }
        }

        // The marker and its CRLF are appended even for a null or empty list, so the result is
        // never empty.
        result.append("<<<===>>>")
            .append("\r\n");

        return result.toString();
    }


    @Override
      public Structure analyze(final StructureBindings context,
                             final String[] bodyFlags,
                             final Structure... body) {
          return new StructureTypes(Type.STRING,Type.LIST_OF_STRING );
      }



}
