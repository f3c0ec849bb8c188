/*
 * Builds fixed sample trees of ActivityClassParameter objects and returns one as a bean or
 * list-of-bean value, chosen by an optional string argument. A parameter of bean or list type
 * holds its children as an ActivityClassParameter array in its value, so the trees nest to any
 * depth. Every builder creates new objects on each call, so no state is shared between calls or
 * callers. getListOfSampleBean reuses getSampleBean as its only child, and eval is the single
 * entry point that wraps a built tree in a Type value.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.type.AppianTypeLong;

/**
 * Testing Function returning sample bean values.
 */

public class TestBean extends Function implements Constants {

  /**
   * Only a call with exactly one argument can pick a tree: "inMap" returns the getSampleBean tree
   * as a BEAN, "oneInputMap" returns the getListOfSampleBean tree as a LIST_OF_BEAN, and any other
   * argument value or argument count falls through to the basic sample.
   */
  @Override
  public Value eval(EvalPath path, Value[] args, AppianScriptContext context) {
    if (args.length == 1) {
      Object arg = args[0].getValue();
      // Calling equals on the literal keeps a null argument value from throwing; a null simply
      // matches neither string.
      if ("inMap".equals(arg)) {
        return Type.BEAN.valueOf(getSampleBean());
      } else
      if ("oneInputMap".equals(arg)) {
        return Type.LIST_OF_BEAN.valueOf(getListOfSampleBean());
      }
    }
    // Reached for zero arguments, two or more arguments, or an unmatched single argument.
    return Type.BEAN.valueOf(getBasicSampleBean());
  }

  /**
   * Returns a BEAN parameter with id 2 whose value is the array {sppn, sppv}, two STRING
   * parameters with ids 3 and 4 holding "MyName" and "MyValue".
   */
  public static ActivityClassParameter getSampleBean() {
    ActivityClassParameter acp;
    // Sub Process Parameter Name
    acp = new ActivityClassParameter();
    acp.setId(3L);
    acp.setInstanceType(AppianTypeLong.STRING);
    acp.setName("sppn");
    acp.setComment("Sub-Process parameter name");
    acp.setPrompt("Sub-Process Parameter Name");
    acp.setNullable(0L);
    acp.setMutable(0L);
    acp.setInputToAc(true);
    // The local id is the string form of the numeric id set above, here 3 and "3".
    acp.setLocalId("3");
    acp.setHiddenFromDesigner(false);
    acp.setEnumeration("");
    acp.setCustomDisplayReference("");
    acp.setValue("MyName");
    ActivityClassParameter sppn = acp;
    // Sub Process Parameter Value
    acp = new ActivityClassParameter();
    acp.setId(4L);
    acp.setInstanceType(AppianTypeLong.STRING);
    acp.setName("sppv");
    acp.setComment("Sub-Process parameter value");
    acp.setPrompt("Sub-Process Parameter value");
    // Unlike sppn, which sets both flags to 0, sppv sets nullable and mutable to 1.
    acp.setNullable(1L);
    acp.setMutable(1L);
    acp.setInputToAc(true);
    acp.setLocalId("4");
    acp.setHiddenFromDesigner(false);
    acp.setEnumeration("");
    acp.setCustomDisplayReference("");
    acp.setValue("MyValue");
    ActivityClassParameter sppv = acp;
    // One Input Mapping
    acp = new ActivityClassParameter();
    acp.setId(2L);
    acp.setInstanceType(AppianTypeLong.BEAN);
    acp.setName("oneInputMap");
    acp.setComment("Input Mapping for one sub-process parameter");
    acp.setPrompt("One Input Mapping");
    acp.setNullable(0L);
    acp.setMutable(1L);
    acp.setInputToAc(true);
    acp.setLocalId("2");
    acp.setHiddenFromDesigner(false);
    acp.setEnumeration("");
    acp.setCustomDisplayReference("");
    // Child order in the array is sppn first, then sppv.
    acp.setValue(new ActivityClassParameter[] {sppn,sppv});
    ActivityClassParameter oneInputMap = acp;
    return oneInputMap;
  }

  /**
   * Wraps a fresh getSampleBean tree as the only element of a LIST_OF_BEAN parameter with id 1.
   */
  public static ActivityClassParameter getListOfSampleBean() {
    ActivityClassParameter acp;
    // Input Mapping
    acp = new ActivityClassParameter();
    acp.setId(1L);
    acp.setInstanceType(AppianTypeLong.LIST_OF_BEAN);
    acp.setName("inMap");
    acp.setComment("Input Mapping for sub-process parameters");
    acp.setPrompt("Input Mapping");
    acp.setNullable(1L);
    acp.setMutable(1L);
    acp.setInputToAc(true);
    acp.setLocalId("1");
    acp.setHiddenFromDesigner(false);
    acp.setEnumeration("");
    acp.setCustomDisplayReference("");
    // The result nests three levels deep: this list holds one bean, and that bean holds two string
    // parameters.
    acp.setValue(new ActivityClassParameter[] {TestBean.getSampleBean()});
    return acp;
  }

  /**
   * Builds a tree that sets only type, name and value, with no ids or flags, shaped as
   * testbean{alpha=123, beta=456, gamma="Hello", delta=[x_bean{x=1000}, y_bean{y=2000}]}.
   */
  public static ActivityClassParameter getBasicSampleBean() {
    ActivityClassParameter acp;
    // Alpha
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.INTEGER);
    acp.setName("alpha");
    acp.setValue(123L);
    ActivityClassParameter alpha = acp;
    // Beta
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.INTEGER);
    acp.setName("beta");
    acp.setValue(456L);
    ActivityClassParameter beta = acp;
    // Gamma
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.STRING);
    acp.setName("gamma");
    acp.setValue("Hello");
    ActivityClassParameter gamma = acp;
    // Delta.X
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.INTEGER);
    acp.setName("x");
    acp.setValue(1000L);
    ActivityClassParameter delta_x = acp;
    // Delta.X_Bean
    acp = new ActivityClassParameter();
    // Each delta element is a bean wrapping one integer, so x is reached through x_bean and y
    // through y_bean.
    acp.setInstanceType(AppianTypeLong.BEAN);
    acp.setName("x_bean");
    acp.setValue(new ActivityClassParameter[] {delta_x});
    ActivityClassParameter delta_x_bean = acp;
    // Delta.Y
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.INTEGER);
    acp.setName("y");
    acp.setValue(2000L);
    ActivityClassParameter delta_y = acp;
    // Delta.Y_Bean
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.BEAN);
    acp.setName("y_bean");
    acp.setValue(new ActivityClassParameter[] {delta_y});
    ActivityClassParameter delta_y_bean = acp;
    // Delta
    acp = new ActivityClassParameter();
    // Delta is a list of the two wrapper beans, in the order x_bean then y_bean.
    acp.setInstanceType(AppianTypeLong.LIST_OF_BEAN);
    acp.setName("delta");
    acp.setValue(new ActivityClassParameter[] {delta_x_bean, delta_y_bean});
    ActivityClassParameter delta = acp;
    // TestBean
    acp = new ActivityClassParameter();
    acp.setInstanceType(AppianTypeLong.BEAN);
    acp.setName("testbean");
    // The root bean lists its fields in the order alpha, beta, gamma, delta.
    acp.setValue(new ActivityClassParameter[] {alpha, beta, gamma, delta});
    ActivityClassParameter testbean = acp;
    return testbean;
  }
}
