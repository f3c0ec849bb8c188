/*
 * Classifies failures as retryable: HTTP 503 or 408 status codes, or a transport exception whose
 * error code is connection timeout or whose status code is one of those.
 */
package com.torneno.common;

import javax.servlet.http.HttpServletResponse;

import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.ws.security.transport.HTTPTransportException;

public class RetryUtils {
	
	public static boolean isHttpStatusCodeRetryable(final int statusCode) {
		return (statusCode == HttpServletResponse.SC_SERVICE_UNAVAILABLE) ||  
			   (statusCode == HttpServletResponse.SC_REQUEST_TIMEOUT);
	}
	
	public static boolean isRetryable(HTTPTransportException e) {	
		return ErrorCode.HTTP_TRANSPORT_CONNECTION_TIMEOUT.equals(e.getErrorCode()) ||
				isHttpStatusCodeRetryable(e.getStatusCode());
	}
}
