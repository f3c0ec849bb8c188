package com.torneno.core.expr.fn.dynamic;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.op.Update;

import com.torneno.core.expr.exceptions.ScriptException;

/**
 * This function sets the value of attributes._iddesign_selectedPath on a UI
 * component passed as the value parameter, or on each UI component of a list
 */
public class TagSelectedPathAppianInternal extends Function {
  private final static Value<String> ANY_ATTRIBUTE_KEY = Type.STRING.valueOf("@anyAttribute");
  private final static Value<String> ATTRIBUTES_KEY = Type.STRING.valueOf("@attributes");
  private final static Value<String> SELECTED_PATH_KEY = Type.STRING.valueOf("_iddesign_selectedPath");
  private static final Value[] selectedPathKey = new Value[]{ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, SELECTED_PATH_KEY};

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // Exactly two arguments are required: the component or list, and the path.
    super.check(values, 2, 2);
    Value component = values[0];
    Value selectedPath = values[1];

    // An empty list typed LIST_OF_NULL is treated as a single value and is returned untouched,
    // because it is not a UI type.
    boolean isList = component != null && component.getType().isListType() && component.getType() != Type.LIST_OF_NULL;
    if (isList) {
      Value[] taggedComponents = new Value[((Object[])component.getValue()).length];
      int length = taggedComponents.length;
      // Variant items are unwrapped before tagging, and Record items are rewrapped with their own
      // type. Lists of any other type are returned unchanged.
      if (Type.LIST_OF_VARIANT.equals(component.getType())) {
        Variant[] components = ((Variant[])component.getValue());

        for (int i = 0; i < length; i++) {
          taggedComponents[i] = tagComponent(components[i].getRuntimeValue(), selectedPath, context);
        }
        // condenseList rebuilds one list value from the individually tagged items.
        component = Value.condenseList(taggedComponents, context.getSession());
      } else if (component.getRuntimeValue().getValue() instanceof Record[]) {
        Record[] components = (Record[])component.getRuntimeValue().getValue();
        for (int i = 0; i < length; i++) {
          Record currComponent = components[i];
          taggedComponents[i] = tagComponent(currComponent.getType().valueOf(currComponent), selectedPath, context);
        }
        component = Value.condenseList(taggedComponents, context.getSession());
      }
    } else {
      component = tagComponent(component, selectedPath, context);
    }

    return component;
  }

  /**
   * Sets selectedPath parameter on the root component
   *
   * @param component component to tag
   * @param selectedPath path to set on the selectedPath
   * @param context context of expression to run in
   * @return a value of the tagged component
   */
  private Value tagComponent(Value component, final Value selectedPath, final AppianScriptContext context) {
    // Values that are not UI components pass through untagged.
    if (component.getType().isUI()) {
      // The path is unwrapped to its runtime value before it is stored on the component.
      component = Update.update(component, selectedPathKey, selectedPath.getRuntimeValue(), context);
    }
    return component;
  }
}
