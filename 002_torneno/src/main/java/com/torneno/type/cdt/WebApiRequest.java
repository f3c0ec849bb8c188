package com.torneno.type.cdt;

/**
 * The system type WebApiRequest: an HTTP request made to a web API.
 */
public class WebApiRequest {
}
