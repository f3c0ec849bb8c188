/*
 * Sets a selected-path attribute on UI component values, whether the input is a single component
 * or a list. eval splits lists of variants and lists of records into per-element values, tags each
 * one through tagComponent, and condenses the results back into one list value using the session.
 * Other values are tagged directly. tagComponent writes the runtime value of the selected path
 * through Update.update under a nested key sequence, and leaves values that are not UI types
 * unchanged.
 */
package com.torneno.core.expr.fn.designview;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.op.Update;

import com.torneno.core.expr.exceptions.ScriptException;

public class TagSelectedPathAppianInternal extends Function {

  public static final String FN_NAME = "tagSelectedPath_appian_internal";

  private final static Value<String> ANY_ATTRIBUTE_KEY = Type.STRING.valueOf("@anyAttribute");
  private final static Value<String> ATTRIBUTES_KEY = Type.STRING.valueOf("@attributes");
  private final static Value<String> SELECTED_PATH_KEY = Type.STRING.valueOf("_iddesign_selectedPath"); 

  /**
   * The keys are used in this order as a nested path, so reordering them would write the tag at a
   * different location.
   */
  private final static Value[] selectedPathKey = {ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, SELECTED_PATH_KEY};

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly two arguments: the component (or list) and the path to record.
    super.check(value, 2, 2);

    Value component = value[0];
    Value selectedPath = value[1];
    
    // A null component or the list-of-null type takes the single-value branch.
    final boolean isList = component != null && component.getType().isListType() && component.getType() != Type.LIST_OF_NULL;
    
    if (isList) {
      // The result array is sized from the list's raw length before the element type is known.
      Value[] taggedComponents = new Value[((Object[]) component.getValue()).length];
      int length = taggedComponents.length;
      if (Type.LIST_OF_VARIANT.equals(component.getType())) {
        Variant[] components = (Variant[]) component.getValue();
        for (int i = 0; i < length; i++) {
          // Variant elements are unwrapped to their runtime values before tagging, so the UI type
          // check sees the real component type.
          taggedComponents[i] = tagComponent(components[i].getRuntimeValue(), selectedPath, context);
        }
        component = Value.condenseList(taggedComponents, context.getSession());
      } else if (component.getRuntimeValue().getValue() instanceof Record[]) {
        Record[] components = (Record[]) component.getRuntimeValue().getValue();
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

  private Value tagComponent(Value component, Value selectedPath, AppianScriptContext context) {
    // Values that are not UI types, including non-UI elements of a list, pass through untouched.
    if (component.getType().isUI()) {
      component = Update.update(component, selectedPathKey, selectedPath.getRuntimeValue(), context);
    }
    return component;
  }

}
