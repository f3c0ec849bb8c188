/*
 * Tags UI component values with a selected path by writing the second argument under a nested
 * attribute key of each component. A single value goes straight to tagComponent. For a list, each
 * element is unwrapped according to how the list stores it, tagged, and the results are condensed
 * back into one list value. Only values whose type is UI are changed; other values pass through as
 * they are.
 */
package com.torneno.core.expr.server.fn.designview;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Update;

public class TagSelectedPathAppianInternal extends Function {
  public static final String FN_NAME = "tagSelectedPath_appian_internal";

  private static final Value<String> ANY_ATTRIBUTE_KEY = Type.STRING.valueOf("@anyAttribute");
  private static final Value<String> ATTRIBUTES_KEY = Type.STRING.valueOf("@attributes");
  private static final Value<String> SELECTED_PATH_KEY = Type.STRING.valueOf("_iddesign_selectedPath");
  private static final Value[] selectedPathKey = new Value[] {ATTRIBUTES_KEY, ANY_ATTRIBUTE_KEY, SELECTED_PATH_KEY};

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    super.check(value, 2, 2);
    Value component = value[0];
    Value selectedPath = value[1];

    // A list-of-null value is routed to the single-value branch instead of being iterated.
    boolean isList = component != null && component.getType().isListType() && component.getType() != Type.LIST_OF_NULL;
    if (isList) {
      Value[] taggedComponents = new Value[((Object[]) component.getValue()).length];
      int length = taggedComponents.length;
      if (Type.LIST_OF_VARIANT.equals(component.getType())) {
        Variant[] components = (Variant[]) component.getValue();
        for (int i = 0; i < length; i++) {
          taggedComponents[i] = tagComponent(components[i].getRuntimeValue(), selectedPath, context);
        }
        component = Value.condenseList(taggedComponents, context.getSession());
      } else if (component.getRuntimeValue().getValue() instanceof Record[]) {
        Record[] components = (Record[]) component.getRuntimeValue().getValue();
        for (int i = 0; i < length; i++) {
          Record currComponent = components[i];
          // Each record is rewrapped as a value of its own type, so tagComponent can check whether
          // that type is UI.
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
    if (component.getType().isUI()) {
      component = Update.update(component, selectedPathKey, selectedPath.getRuntimeValue(), context);
    }

    return component;
  }
}
