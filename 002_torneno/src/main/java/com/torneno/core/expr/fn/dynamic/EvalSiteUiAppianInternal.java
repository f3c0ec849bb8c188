/*
 * Resolves a UI object, given as an integer type code and a UUID, to its stored UI expression and
 * passes that expression to the inherited isolated-UI evaluation. Only type code 218 is handled,
 * and any other code raises a ScriptException. The expression is read through a UiContainerService
 * bean.
 */
package com.torneno.core.expr.fn.dynamic;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.uicontainer.UiContainer;
import com.torneno.uicontainer.service.UiContainerService;

import com.torneno.core.expr.exceptions.ScriptException;

public final class EvalSiteUiAppianInternal extends EvalIsolatedUiAppianInternal {

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    nullCheck(value, 2, 2);

    Integer uiObjectType = getParameter(Type.INTEGER, value[0], evalPath, context);
    String uiObjectUuid = getParameter(Type.STRING, value[1], evalPath, context);

    switch (uiObjectType) {
      case 218: // task report
        String expression = getTaskReportExpression(uiObjectUuid);
        // The parent receives a one-element array holding just the expression string, so its own
        // argument handling applies to that value.
        return super.eval(evalPath, new Value[] { Type.STRING.valueOf(expression) }, context);
      default:
        throw new ScriptException("Unsupported object type for UI");
    }
  }

  private static <T> T getParameter(Type<T> type, Value value, EvalPath evalPath, AppianScriptContext context) {
    // The argument is dereferenced before being cast to the requested storage type.
    return type.castStorage(value.dereference(), context);
  }

  private static String getTaskReportExpression(String reportUuid) {
    UiContainerService ucs = ApplicationContextHolder.getBean(UiContainerService.class);
    UiContainer report;
    try {
      report = ucs.get(reportUuid);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      // Missing reports and denied access share one error code, so callers cannot tell them apart;
      // the UUID is passed as its parameter.
      throw new AppianRuntimeException(e, ErrorCode.UI_CONTAINER_NOT_FOUND_INSUFFICIENT_PRIVILEGES, new Object[] { reportUuid });
    }

    return report.getUiExpr();
  }
}
