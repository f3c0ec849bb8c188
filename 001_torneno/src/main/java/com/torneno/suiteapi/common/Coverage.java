package com.torneno.suiteapi.common;

/**
 * The test that covered a piece of code: its class, method, source file and line.
 */
public interface Coverage {

  String getTestClass();

  String getTestMethod();

  String getTestFilename();

  int getTestLine();
}
