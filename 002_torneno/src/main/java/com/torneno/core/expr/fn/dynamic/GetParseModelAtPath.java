package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.type.AppianTypeLong;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This function returns a child parseModel at a given path.
 *
 */
public class GetParseModelAtPath extends Function {
  /**
   * (non-Javadoc)
   *
   * @see com.torneno.core.expr.fn.Function#hideFromTrace()
   */
  @Override
  public boolean hideFromTrace() {
    return true;
  }

  /**
   * @param evalPath
   * @param args
   *          (args[0] - parent parseModel, args[1] - given path (Integer[] | String[])
   * @param context
   * @return Value
   * @throws ScriptException
   */
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext context) throws ScriptException {
    super.check(args, 2);
    Value model = args[0].getRuntimeValue();
    Value path = args[1].getRuntimeValue();
    return getSubModel(model, path);
  }

  /**
   * This method takes a parent parseModel and a value containing a Integer[]|String[]
   * to return the child at a given path
   *
   * @param parentModel
   *          parent parseModel
   * @param pathValue
   *          list of index of the child model to be returned.
   * @return a child model
   */
  public static Value<Dictionary> getSubModel(Value parentModel, Value pathValue) {
    // A null or non-array path means the parent itself is the requested node.
    if (pathValue == null || pathValue.isNull()) {
      return parentModel;
    }
    Object objValue = pathValue.getValue();
    if (objValue == null || !(objValue instanceof Object[])) {
      return parentModel;
    }
    return getSubModel(parentModel, (Object[]) objValue);
  }

  /**
   * This method takes a parent parseModel and a Integer[]|String[] path parameter
   * to return the child at a given path
   *
   * @param parentModel parent parseModel
   * @param path list of index of the child model to be returned.
   * @return a child model
   */
  public static Value<Dictionary> getSubModel(Value parentModel, Object[] path) {
      //each value in the path array is the next index to return type String or Integer;
      if (parentModel == null || parentModel.isNull() || path == null) {
          return parentModel;
      }
      // Only dictionary models can be walked, so anything else is returned unchanged.
      if (parentModel.getType().getTypeId() != AppianTypeLong.DICTIONARY) {
        return parentModel;
      }

      Dictionary result = (Dictionary) parentModel.getValue();
      for (Object pathItem : path) {
          // Path items may arrive wrapped in a Value, so they are unwrapped first for the
          // instanceof checks below.
          if (pathItem instanceof Value) {//to handle path items wrapped in a Value
              pathItem = ((Value) pathItem).getRuntimeValue().getValue();
          }
          Value childrenVal = (Value) result.get("children");
          if (childrenVal == null) {
              return parentModel;
          }
          childrenVal = childrenVal.getRuntimeValue();
          Object objChildrenValue = childrenVal.getValue();
          Long childrenValTypeId = childrenVal.getType().getTypeId();
          // Integer items index into array children, and String items name a key in dictionary
          // children. Any other pairing ends the walk and returns the parent.
          if (objChildrenValue instanceof Object[] && pathItem instanceof Integer) {
              //treat as an index and so use Integer array
              int idx = (Integer)pathItem; //use int to test validity of index
              // Path indices are 1-based, so a path item of 1 selects childrenList[0].
              idx--;//array indexOf starts at zero.
              //validate the index
              Object[] childrenList = (Object[])objChildrenValue;
              // An out-of-range index abandons the whole walk and returns the original parent, not
              // the node reached so far.
              if (idx < 0 || idx > childrenList.length-1) {
                  return parentModel;
              }
              Object child = childrenList[idx];
              if (child instanceof  Value) {
                  child = (((Value) child).getRuntimeValue());
                  result = (Dictionary)((Value) child).getValue();
              } else if (child instanceof Dictionary) {
                result = (Dictionary)child;
              }
          } else if ((childrenValTypeId == AppianTypeLong.DICTIONARY ||
                      childrenValTypeId == AppianTypeLong.LIST_OF_DICTIONARY) &&
                     pathItem instanceof String) {
              Dictionary children;
              if (childrenValTypeId == AppianTypeLong.LIST_OF_DICTIONARY) {
                Dictionary[] list = ((Dictionary[])objChildrenValue);
                // If there is more than one child to find, this must be wrong. Bail now
                if (list.length != 1) {
                  return parentModel;
                }
                children = list[0];
              }
              else {
                children = (Dictionary)objChildrenValue;
              }
              Value child = (Value) children.get(pathItem);
              if (child == null) {
                  return parentModel;
              }
              child = child.getRuntimeValue();
              result = (Dictionary)child.getValue();
          } else {//mismatch between index/path-item and parseModel
              return parentModel;
          }
      }
      // With an empty path the loop never runs, so the parent's own dictionary is returned,
      // wrapped in a new Value.
      return Type.DICTIONARY.valueOf(result);
  }
}
