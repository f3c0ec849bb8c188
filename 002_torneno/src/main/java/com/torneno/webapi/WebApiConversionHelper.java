package com.torneno.webapi;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.WebApiDto;
import com.torneno.type.cdt.WebApiRequest;

/**
 * Converts expression values into the web API objects: a request made to a web API and the web
 * API's definition.
 */
public interface WebApiConversionHelper {

  WebApiRequest convertValueToWebApiRequest(Value value, TypeService typeService);

  WebApiDto convertValueToWebApiDto(Value value, TypeService typeService);
}
