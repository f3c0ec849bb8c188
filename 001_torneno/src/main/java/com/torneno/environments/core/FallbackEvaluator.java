package com.torneno.environments.core;

import com.google.j2objc.annotations.ObjectiveCName;

/**
 * The ObjectiveCName annotation fixes the Objective-C selector name used when this interface is
 * translated with J2ObjC.
 */
public interface FallbackEvaluator {

  /**
   * Re-evaluates the given ui configuration json string.
   * @param uiConfigJson is the JSON string representation of the ui config to evaluate.
   * @param uriString is the URI string associated with the ui config.
   * @return a JSON string of the evaluated ui config.
   */
  @ObjectiveCName("reevaluateUiConfigJson:uriString:")
  public String reevaluate(String uiConfigJson, String uriString);

}
