/*
 * Walks a parse model value down a path of child steps and returns the node it reaches as a parse
 * model CDT value. eval unwraps both arguments to runtime values and hands them to getSubModel,
 * which accepts only array paths and then follows each step through the current node's children
 * field. Integer steps index a children list one-based, and String steps look up a key in a
 * children dictionary. Any step that cannot be followed returns the original model untouched
 * rather than a partial result.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.parsemodel.ParseModelToValueCdtConverter;

/** This is used to get the sub-parse model at path specified by the passed in path. */
public class GetParseModelAtPath extends Function {
    public static final String FN_NAME = "getParseModelAtPath_appian_internal";

    @Override
    public boolean hideFromTrace() {
        return true;
    }

    @Override public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
      super.check(value, 2);
      Value model = value[0].getRuntimeValue();
      Value path = value[1].getRuntimeValue();
      return  getSubModel(model, path);
    }

    public static Value<? extends FieldAddressable> getSubModel(Value model, Value path) {
      // A null path, or a path whose value is not an array, leaves the model as it is.
      if (path == null || path.isNull()) return model;
      Object objValue = path.getValue();
      if (objValue != null && objValue instanceof Object[]) {
        return getSubModel(model, (Object[]) objValue);
      }
      return model;
    }

    public static Value<? extends FieldAddressable> getSubModel(Value model, Object[] path) {
      // An empty path array skips the loop, so the root itself is returned, rebuilt through the
      // converter.
      if (Value.isNull(model) || path == null) return model;
        Object modelObject = model.getValue();
        if (!(modelObject instanceof FieldAddressable)) return model;

        FieldAddressable parseModel = (FieldAddressable)modelObject;
        for(Object pathItem : path) {
          if (pathItem instanceof Value) {
            // Unwrapping Value items lets the Integer and String checks below see the raw step.
            pathItem = ((Value) pathItem).getRuntimeValue().getValue();
          }
          Value childrenVal = parseModel.getValue("children");
          childrenVal = childrenVal != null ? childrenVal.getRuntimeValue() : model;
          Object objChildrenValue = childrenVal.getValue();
          Type childrenValType = childrenVal.getType();

          if (objChildrenValue instanceof Object[] && pathItem instanceof Integer) {
            // For example, step 2 on a node with three children gives idx 1, which is the second
            // child, while step 0 or step 4 fails the range check.
            int idx = ((Integer) pathItem) - 1; // this will be one based
            Object[] childrenList = (Object[])objChildrenValue;
            if (idx < 0 || idx > childrenList.length - 1) {
              return model;
            }
            Object child = childrenList[idx];
            if (child instanceof Value) {
              child = ((Value) child).getRuntimeValue();
              parseModel = (FieldAddressable) ((Value) child).getValue();
            } else if (child instanceof FieldAddressable) {
                parseModel = (FieldAddressable)child;
            }
          } else if (Type.DICTIONARY.equals(childrenValType) && (pathItem instanceof String)) {
              Dictionary children = (Dictionary) objChildrenValue;
              Value child = (Value) children.get((String)pathItem);
              if (child == null) {
                return model;
              }
              child = child.getRuntimeValue();
              parseModel = (FieldAddressable) child.getValue();
          } else {
            return model;
          }
        }

        return ParseModelToValueCdtConverter.toParseModelCDTValue(parseModel);
    }

}
