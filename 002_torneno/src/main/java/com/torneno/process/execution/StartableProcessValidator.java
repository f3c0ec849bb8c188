/*
 * Keeps the given process design service in a final field and defines no methods.
 */
package com.torneno.process.execution;

import com.torneno.suiteapi.process.ProcessDesignService;

public class StartableProcessValidator {
  private final ProcessDesignService processDesignService;

  public StartableProcessValidator(ProcessDesignService processDesignService) {
    this.processDesignService = processDesignService;
  }
}
