/*
 * For section, box and side-by-side layouts, records how many nodes have been collected so far in
 * the accumulator dictionary. Section and box layouts store the invalid node count under
 * "invalidChildrenOffSet". Side-by-side layouts store the requiredness-failed count under
 * "requirednessFailedChildrenOffSet". Counts are read from the incoming storage before the new key
 * is put. A null component or any other component type returns the accumulator unchanged.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

public final class CollectLayoutValidationsAppianInternal extends PublicFunction {
  public static final String FN_NAME =  "collectLayoutValidations_appian_internal";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly two arguments are required: the accumulator, then the UI component.
    check(value, 2, 2);

    // Both arguments are unwrapped with getRuntimeValue before their storage is cast.
    Value accumulatorVal = value[0].getRuntimeValue();
    Dictionary accumulatorStorage = (Dictionary) accumulatorVal.getValue();
    Value uiComponentVal = value[1].getRuntimeValue();
    if(Value.isNull(uiComponentVal)) {
      return accumulatorVal;
    }
    Record uiComponent = (Record)uiComponentVal.getValue();
    // All three layout checks are delegated to UiCollectValidationAppianInternal.
    boolean isBoxLayout = UiCollectValidationAppianInternal.isBoxLayout(uiComponent);
    boolean isSectionLayout = UiCollectValidationAppianInternal.isSectionLayout(uiComponent);
    boolean isSideBySideLayout = UiCollectValidationAppianInternal.isSideBySideLayout(uiComponent);

    
    if(!isSectionLayout && !isSideBySideLayout && !isBoxLayout) {
      return accumulatorVal;
    }

    FluentDictionary accumulator = FluentDictionary.fromExistingDictionary(accumulatorVal);
    //Populate the children offset accumulator for the invalid and required fields
    if(isSectionLayout || isBoxLayout) {
      int invalidNodesCount = UiCollectValidationAppianInternal.getInvalidNodesCount(accumulatorStorage);
      accumulator.put("invalidChildrenOffSet", Type.INTEGER.valueOf(Integer.valueOf(invalidNodesCount)));
    }
    else {
      int requirednessFailedNodesCount = UiCollectValidationAppianInternal.getRequirednessFailedNodesCount(accumulatorStorage);
      accumulator.put("requirednessFailedChildrenOffSet", Type.INTEGER.valueOf(Integer.valueOf(requirednessFailedNodesCount)));
    }

    // The result holds the accumulator's existing entries plus the one offset key set above.
    return accumulator.toValue();
  }

}
