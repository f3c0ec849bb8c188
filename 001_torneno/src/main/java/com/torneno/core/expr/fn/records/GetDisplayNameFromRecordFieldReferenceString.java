package com.torneno.core.expr.fn.records;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates the User-Friendly name for a record field reference technical name
 * within a reference string in the form of 'recordType!{UUID}.fields.{UUID} ...'
 */
public class GetDisplayNameFromRecordFieldReferenceString extends com.torneno.core.expr.fn.Function {
  public static final String FN_NAME = "getDisplayNameFromRecordFieldReferenceString";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asc) throws ScriptException {
    check(args, 1, 1);

    final String fieldReferenceExpression = Type.STRING.castStorage(args[0], asc);

    // Regex to grab just the field names and extract them from the field reference string
    String fieldNameSegmentRegex = "'recordType!\\{.*}.*\\.fields\\.(.*)'";
    Pattern fieldReferencePattern = Pattern.compile(fieldNameSegmentRegex);
    Matcher matcher = fieldReferencePattern.matcher(fieldReferenceExpression);
    // The whole input must match, including the surrounding single quotes, or the result is "".
    // The greedy wildcards make group 1 start after the last ".fields." in the string.
    String fieldNameString = matcher.matches() ? matcher.group(1) : "";

    List<String> fieldDisplayNameSegments = new ArrayList<>();

    // Example: "{u1}name.{u2}city" drops "{u1}" and keeps "name", then drops "{u2}" and keeps
    // "city". The result is "name.city".
    while (fieldNameString.contains("{")) {
      // Removes the first brace group, up to its closing brace, with no nested "{" inside it.
      fieldNameString = fieldNameString.replaceFirst("\\{[^{]*}", "");
      int startIndexOfNextFieldSegment = fieldNameString.indexOf(".{");
      if (startIndexOfNextFieldSegment == -1) {
        fieldDisplayNameSegments.add(fieldNameString);
        // This is the final segment, so the loop ends here.
        break;
      }
      fieldDisplayNameSegments.add(fieldNameString.substring(0, startIndexOfNextFieldSegment));
      fieldNameString = fieldNameString.substring(startIndexOfNextFieldSegment + 1);
    }

    return Type.STRING.valueOf(String.join(".", fieldDisplayNameSegments));
  }
}
