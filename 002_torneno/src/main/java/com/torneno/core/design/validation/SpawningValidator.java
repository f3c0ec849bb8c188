/*
 * Validates a spawning setup. A non-null parallel merge type must be 0 to 3. With parallel
 * execution, type 3 has its move-on expression checked by vc.vex and written back. The instances
 * are then passed on to ValidateProcessModel.validateInContext.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Instances;
import com.torneno.suiteapi.process.Spawning;

import java.lang.annotation.Annotation;

public class SpawningValidator extends Validator<Spawning> {

  public SpawningValidator() {
    super(Validate.class, Spawning.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      Spawning objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    Integer parallelMergeType=objectToValidate.getParallelMergeType();
    if (null != parallelMergeType) {
      // Unboxed only after the null check. A null merge type skips both the expression check and
      // the range check.
      int pmt=parallelMergeType;
      // merge type 3 uses a complex move-on expression
      if (objectToValidate.isParallelExecution())
        if (3==pmt)
          objectToValidate.setComplexNodeMergeExpression(vc.vex(objectToValidate.getComplexNodeMergeExpression(),msg.copyWith("Move on expression")));
      switch (pmt) {
      case 0:
      case 1:
      case 2:
      case 3:
        break;
      default:
        // Because of the early return, the instances are not validated when the merge type is out
        // of range, for example 5.
        vc.error("Invalid parallel merge type for parallel spawn node");
        // don't perform object validation.
        return null;
      }
    }

    Instances instances = objectToValidate.getInstances();
    if (null != instances)
      ValidateProcessModel.validateInContext(vc, msg, instances, contextFromParent);

    return null;
  }
}
