/*
 * Installs a coverage controller that records the text of each tree handed to
 * storeCoverageInfoForLine, then evaluates one expression through a fresh engine. It checks that
 * the call to upper was among the recorded trees. The environment captured when the test object
 * was made is restored afterwards.
 */
package com.torneno.coverage.controllers;

import static org.junit.Assert.assertTrue;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptEngineFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.environments.core.DefaultSettingsProvider;
import com.torneno.environments.minimal.MinimalEvaluationEnvironment;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngineManager;

import org.junit.After;
import org.junit.Test;

public class CodeCoverageEngineTest {
  private final EvaluationEnvironment previous = EvaluationEnvironment.peekEvaluationEnvironment();

  @After
  public void restoreEnvironment() {
    if (previous != null) {
      EvaluationEnvironment.setEvaluationEnvironment(previous);
    }
  }

  @Test
  public void coverageRecordsTheTreesOfAnEvaluation() throws Exception {
    List<String> covered = new ArrayList<>();
    // writeCoverage does nothing, so no coverage is written out; only the per-tree callback
    // collects data.
    CodeCoverageController recording = new CodeCoverageController() {
      @Override
      public void writeCoverage(String testName) {
      }

      @Override
      public void storeCoverageInfoForLine(Tree tree, AppianScriptContext context) {
        covered.add(tree.toString());
      }
    };
    // The controller goes into the global environment, which is why it must be installed before
    // the engine evaluates.
    MinimalEvaluationEnvironment.configureWithOverrides(recording, new DefaultSettingsProvider());

    new ScriptEngineManager().getEngineByName(new AppianScriptEngineFactory().getNames().get(0)).eval("upper(\"ab\") & 1");

    // The recorded list is used as the failure message, so a failure shows which trees were seen.
    assertTrue(covered.toString(), covered.stream().anyMatch(tree -> tree.contains("upper")));
  }
}
