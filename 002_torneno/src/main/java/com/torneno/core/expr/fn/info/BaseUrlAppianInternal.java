/*
 * Expression function that returns the suite configuration's base URI as a string value and uses
 * none of its arguments. The configuration is looked up through ConfigurationFactory on every
 * evaluation, so a changed configuration is seen on the next call.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

public class BaseUrlAppianInternal extends Function {

    public static final String FUNCTION_NAME = "baseurl_appian_internal";
    
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        SuiteConfiguration config =
            ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        // The URI is passed through unchanged; no trailing path or normalisation is added here.
        return Type.STRING.valueOf(config.getBaseUri());
    }
}
