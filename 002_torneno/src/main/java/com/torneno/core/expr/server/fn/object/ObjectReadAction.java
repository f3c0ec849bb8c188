/*
 * Checks the "on" and "action" keyword arguments and passes them to AppianObjectActionService,
 * which performs the action and supplies the result. "action" is required and must have the
 * ObjectAction type. "on" is optional, but when given it must already be a list of label-value
 * records. Body metrics are started on entry and stopped in the finally block, so the timing span
 * closes even when a check throws.
 */
package com.torneno.core.expr.server.fn.object;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.object.AppianObjectActionService;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.ObjectAction;
import com.torneno.core.type.cdt.LabelValueConstants;

public class ObjectReadAction extends Function implements Constants {

  public ObjectReadAction() {
    super();
  }

  private static final long serialVersionUID = 1L;

  public boolean supportsKeywords() {
    return true;
  }
  
  /**
   * Keywords and values are paired by index. When a keyword repeats, the later value replaces the
   * earlier one.
   */
  public Value eval0( EvalPath evalPath,
                      String[] keywords,
                      Value[] value,
                      AppianScriptContext context ) {
    EvaluationEnvironment.getReevaluationMetrics().start(ReevaluationMetrics.Kind.BODY);
    
    check(value, 0);
    
    try {
      Type labelValueType                    = Type.getType(LabelValueConstants.QNAME);
      Type listOfLabelValueType              = labelValueType.listOf();
      Type actionType                        = Type.getType(ObjectAction.QNAME);
      
      // A call with no arguments passes this check but then fails at "action not set".
      if (keywords == null) {
        if (value.length != 0) throw new AppianObjectRuntimeException("keywords required");
        keywords = new String[0];
      }
      int length = keywords.length;
      
      Value selection   = null;
      Value action      = null;
      
      for (int i = 0;i < length;i++) {
        String keyword = keywords[i];
        
        // Any null argument fails here, before the keyword is even looked at.
        if (value[i].isNull()) {
          throw new AppianObjectRuntimeException("null get");
        }
        
        if ("on".equals(keyword)) {
          // The type must match the list-of-label-value type exactly. A single label-value record
          // is rejected here and is not widened to a list.
          if (!listOfLabelValueType.equals(value[i].getType())) {
            throw new AppianObjectRuntimeException("invalid selection");
          }
          selection = value[i];
          if ( selection == null || selection.isNull()) {
            throw new AppianObjectRuntimeException("invalid null selection");
          }
        }
        else if ("action".equals(keyword)) {
          action = value[i];
          
          if (action == null || action.isNull()) {
            throw new AppianObjectRuntimeException("invalid null action");
          }
          
          if (!actionType.equals(action.getType())) {
            throw new AppianObjectRuntimeException("invalid action");
          }
        }
        else {
          throw new AppianObjectRuntimeException("invalid keyword: " + keyword);
        }
      }
      
      // Only the action is required, so selection stays null when "on" is absent, and it is passed
      // to the service as null.
      if (action == null) {
        throw new AppianObjectRuntimeException("action not set");
      }
      
      // A new service is built for each call and bound to the current script context.
      AppianObjectActionService actionService = new AppianObjectActionService(context);
      
      return actionService.performAction(selection, action);
             
    }
    finally {
      EvaluationEnvironment.getReevaluationMetrics().stop(ReevaluationMetrics.Kind.BODY);
    }
    
  }

  public Value eval( EvalPath evalPath,
                     Value[] value,
                     AppianScriptContext context ) {
    // Positional calls always fail. Both arguments have to be passed by keyword.
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, name);
  }
    
}
