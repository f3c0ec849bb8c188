package com.torneno.core.expr.fn.text;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Gets a component's label if the label exists, and otherwise tries to get the test label.
 *
 * @see EqualsEffectiveComponentLabelAppianInternalMinimal
 */
public class GetEffectiveComponentLabelAppianInternalMinimal extends PublicFunction {
  public static final String FN_NAME = "getEffectiveComponentLabel_appian_internal";
  /**
   * Returned both when no label exists and on any failure, so callers cannot tell the two apart.
   */
  private static final Value NO_COMPONENT_LABEL = Type.STRING.valueOf("");
  private static final String LABEL = "label";
  private static final String AT_ATTRIBUTES = "@attributes";
  private static final String AT_ANY_ATTRIBUTE = "@anyAttribute";
  private static final String TEST_LABEL = "testLabel";

  @Override
  public Value eval(EvalPath evalPath,
                    Value[] values,
                    AppianScriptContext context) {
    super.check(values, 1, 1);
    try {
      Value component = values[0];
      // A label that exists wins even if its value is empty; the test label is consulted only when
      // getComponentLabel returns null.
      Value label = getComponentLabel(component);
      if (label != null) {
        return label;
      }
      // If we can't find an actual label, try the test label instead.
      Value testLabel = getComponentTestLabel(component);
      if (testLabel != null) {
        return testLabel;
      }
      // There was no problem, but there also was no label for the component
      return NO_COMPONENT_LABEL;
    } catch (Exception e) {
      // If anything goes wrong, just say there's no label
      return NO_COMPONENT_LABEL;
    }
  }

  /**
   * Returns the value of the "label" field of the passed in component, if that field exists.
   *
   * If the label cannot be found, then null is returned
   */
  public static Value getComponentLabel(Value comp) {
    // Null values, and values that are not field-addressable records, have no label.
    if (Value.isNull(comp)) {
      return null;
    }
    Type keyType = comp.getType();
    Object o = comp.getValue();
    if (!(o instanceof FieldAddressable)) {
      return null;
    }
    FieldAddressable attributeDict = (FieldAddressable) o;
    KeysOptimized k = keyType.keys();
    // "label" and "@attributes" are matched case-sensitively, "testLabel" case-insensitively.
    int labelKeyIndex = k.getKeyIndexCaseSensitiveOr(LABEL, -1);
    if (labelKeyIndex >= 0) {
      return attributeDict.getValueAtIndex(labelKeyIndex);
    }
    return null;
  }

  /**
   * Returns the value of the "testLabel" attribute for the passed in component, if that attribute
   * exists.
   *
   * If the test label cannot be found, then null is returned
   */
  public static Value getComponentTestLabel(Value comp) {

    if (Value.isNull(comp)) {
      return null;
    }
    Type keyType = comp.getType();
    Object o = comp.getValue();
    if (!(o instanceof FieldAddressable)) {
      return null;
    }
    FieldAddressable attributeDict = (FieldAddressable) o;
    KeysOptimized k = keyType.keys();
    int atAttrsIndex = k.getKeyIndexCaseSensitiveOr(AT_ATTRIBUTES, -1);
    if (atAttrsIndex < 0) {
      return null;
    }
    // Cast without a type check. A non-record @attributes value throws, which eval turns into the
    // empty label.
    FieldAddressable atAttrsMap = (FieldAddressable) attributeDict.getAtIndex(atAttrsIndex);
    if (atAttrsMap == null) {
      return null;
    }
    // go down into the field corresponding to the @anyAttribute key
    int atAnyAttrIndex = atAttrsMap.getIndex(AT_ANY_ATTRIBUTE);
    if (atAnyAttrIndex < 0) {
      return null;
    }
    Object atAnyAttrObj = atAttrsMap.getAtIndex(atAnyAttrIndex);
    if (!(atAnyAttrObj instanceof FieldAddressable)) {
      return null;
    }
    FieldAddressable atAnyAttrMap = (FieldAddressable) atAnyAttrObj;
    int testLabelKeyIndex = atAnyAttrMap.keys().getKeyIndexCaseInsensitiveOr(TEST_LABEL, -1);
    // Unlike the other misses, this returns "" rather than null. So eval returns "", and
    // equalsEffectiveComponentLabel matches a comparison value of "".
    if (testLabelKeyIndex < 0) {
      // the attributes exist but hold no testLabel: treat as an empty label
      return Type.STRING.valueOf("");
    }
    return atAnyAttrMap.getValueAtIndex(testLabelKeyIndex);
  }
}
