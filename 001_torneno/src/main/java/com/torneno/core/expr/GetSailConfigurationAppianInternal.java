package com.torneno.core.expr;

import com.torneno.core.Constants;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.PortablePreconditions;

/**
 * Tells whether a SAIL configuration is set, with an optional boolean fallback.
 * This function is a public signature.
 */
public class GetSailConfigurationAppianInternal extends PublicSignature {

  public static final String FN_NAME = "getsailconfiguration_appian_internal";

  public GetSailConfigurationAppianInternal() {
    // The declared types are the key and an optional boolean fallback.
    super(Type.BOOLEAN, new Type[]{Type.STRING, Type.BOOLEAN});
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    super.check(value, /* min */ 1, /* max */ 2);

    String propName = PortablePreconditions.checkNotNull(
        (String) value[0].getValue(),
        FN_NAME + " requires a non-null property name."
    );

    boolean fallbackBool = false; // Return false by default if no value
    // present
    if (value.length == 2) {
      Value fallbackArg = value[1].getRuntimeValue();
      // Only storage equal to BOOLEAN_TRUE gives true. Unlike the feature-toggle function, this
      // one does not check the fallback's type or raise an error on it.
      fallbackBool = fallbackArg != null ? Constants.BOOLEAN_TRUE.equals(fallbackArg.getValue()) : false;
    }

    boolean hasConfig = context.getExpressionEnvironment().getSettingsProvider().getSailConfiguration()
        .hasConfig(propName, fallbackBool);

    // The result comes from hasConfig, which receives the fallback for the case where the setting
    // is absent.
    return Type.getBooleanValue(hasConfig);
  }
}
