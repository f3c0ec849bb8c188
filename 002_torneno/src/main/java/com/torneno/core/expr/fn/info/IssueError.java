/*
 * Always ends by throwing an IssuedException built from its single argument, which is converted to
 * a string and looked up in a table of numeric codes.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.HashMap;
import java.util.Map;

public class IssueError 
  extends Function {
  
  /**
   * Keys "1" to "7" map to spreadsheet-style error texts; lookup is by exact string, so "01" or "
   * 2" miss the table and pass through unchanged.
   */
  private static final Map<String, String> ERRORS = new HashMap<String, String>();
  
  static {
    ERRORS.put("1", "#NULL!");
    ERRORS.put("2", "#DIV/0!");
    ERRORS.put("3", "#VALUE!");
    ERRORS.put("4", "#REF!");
    ERRORS.put("5", "#NAME?");
    ERRORS.put("6", "#NUM!");
    ERRORS.put("7", "#N/A");
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext asc) {
    check(value, 1, 1);
    String msg = Type.STRING.castStorage(value[0], asc);
    // A code such as "2" throws "#DIV/0!"; any other text, such as "bad", becomes the exception
    // message as given.
    String num = ERRORS.get(msg);
    if (num != null) {
      throw new IssuedException(num);
    } else {
      throw new IssuedException(msg);
    }
  }

}
