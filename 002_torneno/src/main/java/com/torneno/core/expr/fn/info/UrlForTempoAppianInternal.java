/*
 * Expression function that returns the configured base URI followed by "/tempo" as a string value,
 * using none of its arguments and reading the configuration afresh on each call.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

public class UrlForTempoAppianInternal extends Function {

    public static final String FUNCTION_NAME = "urlfortempo_appian_internal";
    
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        SuiteConfiguration config = ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
        // The suffix is appended with no separator handling, so the result is exactly getBaseUri()
        // followed by the five characters "/tempo".
        return Type.STRING.valueOf(config.getBaseUri() + "/tempo");
    }
}
