/*
 * Implements CodeCoverageController with empty methods, so evaluation can report coverage lines
 * while nothing is recorded or written.
 */
package com.torneno.coverage.controllers;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Tree;

public class CodeCoverageNoOpController implements CodeCoverageController {
  @Override
  public void writeCoverage(String testName) {}

  @Override
  public void storeCoverageInfoForLine(Tree tree, AppianScriptContext context) {}
}
