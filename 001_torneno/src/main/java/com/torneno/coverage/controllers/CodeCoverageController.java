package com.torneno.coverage.controllers;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Tree;

/**
 * CodeCoverageNoOpController implements both methods as empty calls.
 */
public interface CodeCoverageController {

  void writeCoverage(String testName);

  /**
   * Stores coverage information for the line of the given tree.
   */
  void storeCoverageInfoForLine(Tree tree, AppianScriptContext context);
}
