/*
 * Validates how many instances of a node get spawned, choosing a check by the integer instance
 * type. A fixed count, written as a plain number or as a constant expression, must fall between 1
 * and a cap. Variable-based settings need an existing process variable of the right kind, and one
 * type is refused for unattended nodes. Problems are reported through vc.pm_val_amsg, and an
 * unknown type through vc.error. The cap combines a hard ceiling with the shared server
 * configuration, which is read on each call.
 */
package com.torneno.core.design.validation;

import com.torneno.core.Expression;
import com.torneno.core.ServerProcessCommonConfiguration;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.process.Instances;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;

import java.lang.annotation.Annotation;

public class InstancesValidator extends Validator<Instances> {
  /**
   * Loaded once at class initialization and shared by every validator instance.
   */
  private static final ServerProcessCommonConfiguration config = ConfigurationFactory.getConfiguration(ServerProcessCommonConfiguration.class);

  /**
   * Hard ceiling on the instance count; the configured limit can only lower it.
   */
  private final static int MAX_SPWN_TOTAL = 1000000;

  public InstancesValidator() {
    super(Validate.class, Instances.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      Instances objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }

    AbstractProcessNodeValidator.ValidationParams validationParams = (AbstractProcessNodeValidator.ValidationParams) contextFromParent;
    Integer instanceType = objectToValidate.getInstanceType();
    int max = MAX_SPWN_TOTAL;

    // Apply the multi-instance limit if it exists and is in a valid range
    final int MAX_NINS = getMaxNodeInstances();
    // A configured value that is zero, negative or Integer.MAX_VALUE leaves the cap at 1000000;
    // for example a configured 500 gives max 500, while 2000000 still gives 1000000.
    if (MAX_NINS > 0 && MAX_NINS != Integer.MAX_VALUE) {
      max = Math.min(max, MAX_NINS);
    }

    String expression = objectToValidate.getExpression();

    // A null instance type skips every check.
    if (instanceType != null) {
      switch (instanceType) {
      case 0:
        String invalidSpawnCount = "Must specify a valid whole number greater than zero and less than or equal to " + max + " for count of node instances to run.";
        try {
          // Must be a plain decimal integer; null, '5.0' or ' 5' throw, and are reported with the
          // same message as an out-of-range count.
          int result = Integer.parseInt(expression);
          if (result <= 0 || result > max) {
            vc.pm_val_amsg(invalidSpawnCount);
          }
        } catch (Exception ex) {
          vc.pm_val_amsg(invalidSpawnCount);
        }
        break;
      case 4:
        try {
          // If the expression evaluates to an integer constant, it is range-checked like a
          // literal. Any other result type, or an exception from evaluation, silently skips the
          // range check.
          Value value = Expression.evaluateConstant(expression);
          if (Type.INTEGER.equals(value.getType())) {
            Value<Integer> integerValue = (Value<Integer>) value;
            Integer integer = integerValue.getValue();
            invalidSpawnCount = "Must specify a valid whole number greater than zero and less than or equal to " + max + " for count of node instances to run.";

            if (integer == null) {
              vc.pm_val_amsg(invalidSpawnCount);
            } else {
              int result = (int) integer;
              if (result <= 0 || result > max) {
                vc.pm_val_amsg(invalidSpawnCount);
              }
            }
          }
        } catch (Exception ex) {
          // Ignore
        }
        // Runs for every expression of this type, whether or not the range check applied, and
        // stores the string returned by vc.vex.
        objectToValidate.setExpression(vc.vex(expression, msg.copyWith("Instances expression")));
        break;
      case 1:
        ProcessVariable pvValue = vc.getProcessVariable(expression);
        if (pvValue != null) {
          // The referenced variable's type must equal AppianTypeLong.INTEGER exactly.
          if (!AppianTypeLong.INTEGER.equals(pvValue.getInstanceType())) {
            vc.pm_val_amsg("The process variable referenced in the value for multiple instance is not of the correct type.");
          }
        } else {
          vc.pm_val_amsg("The process variable referenced in the value for multiple instance does not exist.");
        }
        break;
      case 2:
        ProcessVariable pvLength = vc.getProcessVariable(expression);
        if (pvLength != null) {
          try {
            // A type that Type.getType cannot resolve gets the same message as a type that is not
            // a list.
            Type type = Type.getType(pvLength.getInstanceType());
            if (!type.isListType()) {
              vc.pm_val_amsg("The process variable referenced in the value for multiple instance is not of the correct type. Expecting a process variable that can hold multiple values.");
            }
          } catch (InvalidTypeException e) {
            vc.pm_val_amsg("The process variable referenced in the value for multiple instance is not of the correct type. Expecting a process variable that can hold multiple values.");
          }
        } else {
          vc.pm_val_amsg("The process variable referenced in the value for multiple instance does not exist.");
        }
        break;
      case 3:
        Long unattended = validationParams.getUnattended();
        // Any non-zero unattended value conflicts with this type; null or 0 passes.
        if (unattended != null && unattended.intValue() != 0) {
          vc.pm_val_amsg("Cannot run one instance for each assignee if the node is unattended.");
        }
        break;
      default:
        // Unlike the other failures, this one goes through vc.error and returns at once.
        vc.error("Invalid configuration for number of instances of node to spawn");
        return null;

      }
    }

    return null;
  }

  private int getMaxNodeInstances() {
    return config.getMaxNodeInstances();
  }
}
