package com.torneno.object;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.core.expr.server.fn.object.ObjectActionName;

/**
 * Stand-in for the design object repository of the engines, which this program does not host:
 * performs the actions on design objects (create, update, delete, add to application...) that an
 * object action record names by refusing each known action as not available.
 */
public class AppianObjectActionService {
  /** Position of the action name among the fields of an object action record. */
  private static final int ACTION_NAME_FIELD = 1;

  private final AppianScriptContext context;

  public AppianObjectActionService(AppianScriptContext context) {
    this.context = context;
  }

  /**
   * Performs the action on the selected objects (or on none when the selection is null).
   *
   * @throws AppianObjectRuntimeException when the action is unknown or cannot be performed
   */
  public Value performAction(Value selection, Value action) {
    Object name = ((Record) action.getValue()).getFieldStorageValuesAsArray()[ACTION_NAME_FIELD];
    ObjectActionName actionName = ObjectActionName.getActionNameByExpressionName(String.valueOf(name));
    throw new AppianObjectRuntimeException("the object action [" + actionName.getActionName() +
        "] is not available: no design object repository is configured (user " +
        context.getServiceContext().getName() + ")");
  }
}
