/*
 * Profiles a web API call by converting the first argument to a WebApiRequest and casting the
 * second to the expression text, then returning the evaluator's profile result for both. The
 * evaluator and converter come from the two-argument constructor. When the no-argument constructor
 * left them null, they are looked up from the script context's services on each call. Lookups go
 * into locals, so the fields themselves stay unchanged between calls.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.WebApiRequest;
import com.torneno.webapi.WebApiConversionHelper;
import com.torneno.webapi.WebApiEvaluator;
import com.google.common.base.Preconditions;

import com.torneno.core.expr.exceptions.ScriptException;

public class WebApiProfileFunction extends Function {

  private static final long serialVersionUID = 1L;
  private WebApiConversionHelper converter;
  private WebApiEvaluator evaluator;

  public WebApiProfileFunction() {}

  public WebApiProfileFunction(WebApiEvaluator webApiEvaluator, WebApiConversionHelper webApiConversionHelper) {
    this.converter = webApiConversionHelper;
    this.evaluator = webApiEvaluator;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    WebApiConversionHelper converter = this.converter;
    WebApiEvaluator evaluator = this.evaluator;

    ServiceContext sc = context.getServiceContext();
    if (evaluator == null) {
      evaluator = context.findServiceMatch(sc, WebApiEvaluator.class);
    }
    if (converter == null) {
      converter = context.findServiceMatch(sc, WebApiConversionHelper.class);
    }

    // A null argument array fails with NullPointerException and any count other than two fails
    // with IllegalArgumentException, both before any conversion.
    Preconditions.checkNotNull(value, "Parameter value should not be null.");
    Preconditions.checkArgument(value.length == 2,
        "profile_webapi_appian_internal expects two parameters (WebApiRequest, Expression).");
    TypeService typeService = context.findServiceMatch(context.getServiceContext(), TypeService.class);
    WebApiRequest webApiRequest = converter.convertValueToWebApiRequest(value[0], typeService);
    String expression = Type.STRING.castStorage(value[1], context);

    return evaluator.profile(context.getServiceContext(), webApiRequest, expression);
  }
}
