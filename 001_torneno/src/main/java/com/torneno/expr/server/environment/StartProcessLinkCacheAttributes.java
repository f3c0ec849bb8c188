/*
 * Names three cached values for a process link: process parameters, banner message, user name.
 */
package com.torneno.expr.server.environment;

public enum StartProcessLinkCacheAttributes {
    PROCESS_PARAMETERS,
    BANNER_MESSAGE,
    USER_NAME;
}
