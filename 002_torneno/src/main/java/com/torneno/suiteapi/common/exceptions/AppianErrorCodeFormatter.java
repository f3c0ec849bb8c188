package com.torneno.suiteapi.common.exceptions;

import com.torneno.exceptions.AppianErrorCode;

/**
 * Renders the message of an error code with its arguments.
 */
public interface AppianErrorCodeFormatter {

  String format(AppianErrorCode errorCode, Object... arguments);
}
