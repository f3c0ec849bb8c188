/*
 * Builds an ObjectAction value from a keyword-only call. eval0 requires a "name" keyword and
 * checks it against the ObjectActionName table. Every other keyword becomes a parameter name, and
 * its argument becomes the matching parameter value. Both go into a Record of the ObjectAction
 * type. The body is timed as a BODY reevaluation metric, and the finally block closes that timing
 * on both success and error. Positional calls go through eval, which always throws.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.ObjectAction;

import java.util.ArrayList;
import java.util.List;

public class ObjectActionFunction extends Function implements Constants {
  private static final long serialVersionUID = 1L;

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    check(value, 0);
    try {
      Type actionType = Type.getType(ObjectAction.QNAME);
      // Null keywords are allowed only when there are no arguments. The empty array then skips the
      // loop and leads to the "action name not specified" error.
      if (keywords == null) {        
        if (value.length != 0) {
          throw new AppianObjectRuntimeException("keywords required");
        }
        keywords = new String[0];
      }

      int len = keywords.length;
      boolean nameFound = false;
      String name = null;

      List<String> parameterNames = new ArrayList<String>();
      List<Value> parameters = new ArrayList<Value>();
      for (int i = 0; i < len; i++) {
        String keyword = keywords[i];
        if ("name".equals(keyword)) {
          nameFound = true;
          // A null name is rejected here, before toString could turn it into text.
          if (value[i].isNull()){
            throw new AppianObjectRuntimeException("action name cannot be null");
          }
          name = value[i].toString(context);
          // Used only for validation, and the result is discarded. Unknown names throw, while
          // matching ignores case, so "UPDATE" passes but the record keeps the spelling the caller
          // gave.
          ObjectActionName.getActionNameByExpressionName(name);
        } else {
          // Parameter names and values are kept in two index-aligned lists. Duplicate keywords are
          // kept as separate entries, while a repeated "name" keyword simply overwrites the
          // earlier one.
          parameterNames.add(keyword);
          parameters.add(new Variant(value[i]));
        }
      }
      if (!nameFound) {
        throw new AppianObjectRuntimeException("action name not specified");
      }

      // Field order matters: null, then the name, then the names array, then the values array. For
      // example, name:"update", x:1, y:2 gives ["x","y"] and [1,2].
      Record action = new Record(
          actionType,
          new Object[] {
              null,  
              name,
              parameterNames.toArray(new String[parameterNames.size()]),
              parameters.toArray(new Value[parameters.size()])
          }
      );
      return actionType.valueOf(action);
    } finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Keyword-only function: a call without keywords reaches this method and is rejected.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] {name});
  }

}
