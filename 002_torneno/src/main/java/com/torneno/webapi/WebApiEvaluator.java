package com.torneno.webapi;

import com.torneno.core.expr.portable.Value;
import com.torneno.services.ServiceContext;
import com.torneno.type.cdt.WebApiDto;
import com.torneno.type.cdt.WebApiRequest;

/**
 * Runs web APIs: evaluates a web API's expression for a request on behalf of a user.
 */
public interface WebApiEvaluator {

  /**
   * Runs the web API for the request and gives the response with the evaluation's performance
   * profile.
   */
  Value profile(ServiceContext serviceContext, WebApiRequest request, WebApiDto webApi);
}
