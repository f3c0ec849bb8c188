package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.environment.InsideWebAppDetector;

/**
 * Callers that branch on application-server presence always take the outside-server path here.
 */
public class MinimalInsideWebAppDetector implements InsideWebAppDetector {

  //Minimal evaluation does not run inside an application server.
  @Override
  public boolean isWithinApplicationServer() {
    return false;
  }
}
