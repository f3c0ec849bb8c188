package com.torneno.suite.cfg.adminconsole;

/**
 * Helps the administration console with the content it keeps (logos, icons).
 */
public class AdminConsoleContentUtils {
}
