package com.torneno.exceptions;

/**
 * Renders the title of an error code with its arguments.
 */
public interface AppianErrorCodeTitleFormatter {

  String formatTitle(AppianErrorCode errorCode, Object... arguments);
}
