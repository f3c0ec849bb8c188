/*
 * Exposes the web API profile operation as a two-argument expression function: the first argument
 * is converted to a web API request and the second to a web API definition, and both go to the
 * evaluator's profile method, whose value is returned. The evaluator and converter can be injected
 * through the constructor. When they are absent, each call looks them up in the script context's
 * services. The type service is always looked up.
 */
package com.torneno.core.expr.server.fn.webapi;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.WebApiDto;
import com.torneno.type.cdt.WebApiRequest;
import com.torneno.webapi.WebApiConversionHelper;
import com.torneno.webapi.WebApiEvaluator;
import com.google.common.base.Preconditions;

public class WebApiProfileFunction extends Function {
  private static final long serialVersionUID = 1L;
  /**
   * These fields are transient, so after deserialization they are null and eval falls back to
   * looking the services up.
   */
  private transient WebApiConversionHelper converter;
  private transient WebApiEvaluator evaluator;

  public WebApiProfileFunction() {}

  // Services given here are used instead of looking them up in the context
  public WebApiProfileFunction(WebApiEvaluator webapiEvaluator, WebApiConversionHelper converter) {
    this.converter = converter;
    this.evaluator = webapiEvaluator;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Locals are used so a looked-up service is never stored in the fields; without injection,
    // each call repeats the lookup.
    WebApiConversionHelper converter = this.converter;
    WebApiEvaluator evaluator = this.evaluator;
    ServiceContext sc = context.getServiceContext();
    if (evaluator == null) {
      evaluator = context.findServiceMatch(sc, WebApiEvaluator.class);
    }

    if (converter == null) {
      converter = context.findServiceMatch(sc, WebApiConversionHelper.class);
    }

    Preconditions.checkNotNull(value, "Parameter value should not be null.");
    Preconditions
            .checkArgument(value.length == 2, "profile_webapi_appian_internal expects two parameters (WebApiRequest, WebApiDto).");
    TypeService typeService = context.findServiceMatch(context.getServiceContext(), TypeService.class);
    // Argument order matters: value[0] must hold the request and value[1] the definition.
    WebApiRequest webapiRequest = converter.convertValueToWebApiRequest(value[0], typeService);
    WebApiDto webapi = converter.convertValueToWebApiDto(value[1], typeService);
    return evaluator.profile(context.getServiceContext(), webapiRequest, webapi);
  }
}
