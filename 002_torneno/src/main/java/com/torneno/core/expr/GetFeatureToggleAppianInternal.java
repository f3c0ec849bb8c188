/*
 * Evaluates a boolean feature toggle for expressions: it validates the name and optional default,
 * strips a fixed prefix from the name, and reads the toggle from the feature toggle configuration.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.base.Preconditions;

public class GetFeatureToggleAppianInternal extends Signature {

  public final static String FUNCTION_NAME = "getfeaturetoggle_appian_internal";

  public GetFeatureToggleAppianInternal() {
    super(Type.BOOLEAN, new Type<?>[] { Type.STRING, Type.BOOLEAN });
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext asc) throws ScriptException {
    // Accepts one or two arguments, the name and an optional default.
    super.check(args, 1, 2);
    String propName = Preconditions.checkNotNull((String) args[0].getValue(),FUNCTION_NAME + " requires a non-null property name.");
    Object fallbackArg = null;
    if (args.length == 2) {
      fallbackArg = args[1].getValue();
    }
    // The default is true only when the second argument equals BOOLEAN_TRUE, so a missing or null
    // second argument gives false.
    boolean fallbackBool = fallbackArg != null && fallbackArg.equals(Type.BOOLEAN_TRUE);

    // strip the "appian.feature." prefix if it is there
    if (propName.startsWith("appian.feature.")) {
      // For example "appian.feature.x" is looked up as "x".
      propName = propName.substring("appian.feature.".length());
    }
    FeatureToggleConfiguration itConf = ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    // fallbackBool is passed to the configuration lookup as its default value.
    boolean retVal = itConf.getBoolean(propName, fallbackBool);

    return Type.BOOLEAN.valueOf(retVal ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
  }
}
