/*
 * Checks, and can trace, the signal dependency graph of an evaluation context. Starting from every
 * global input, mapSignal climbs through each signal's parents. It builds one SignalNode per
 * signal and adds each signal as a child of its parents. Each FunctionSignal it visits must have a
 * zero current count and a cleared changed flag, or SignalIntegrityViolation is thrown.
 * assertAndLogSignals then looks at the mapped signals that have no parents: those at the initial
 * eval path are roots whose trees can be traced, and those at other non-null paths are reported as
 * orphans.
 */
package com.torneno.core.expr.signal;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public final class IntegrityUtil {
  private static final Logger LOG = Logger.getLogger(IntegrityUtil.class);
  /**
   * Because this is true, onIntegrityViolation throws after logging instead of only logging.
   */
  static final boolean ASSERT_INTEGRITY = true;
  
  /**
   * Its children are the signals that list this one as a parent, so a tree printed from a root
   * runs from a parent down to its dependents.
   */
  private static class SignalNode {
    private final Signal signal;
    private final Set<SignalNode> children = Sets.newHashSet();
    private final AppianScriptContext context;
    
    public SignalNode(Signal signal, AppianScriptContext context) {
      Preconditions.checkNotNull(signal);
      this.signal = signal;
      this.context = context;
    }

    public void addChild(SignalNode node) {
      children.add(node);
    }

    public Iterator<SignalNode> getChildIterator() {
      return children.iterator();
    }

    /**
     * helperMap keeps one node per signal, so a signal reached along several paths shares a single
     * node; context is recorded only when the node is first created.
     */
    public static SignalNode getOrCreateNode(Signal signal, Map<Signal, SignalNode> helperMap, AppianScriptContext context) {
      SignalNode node;
      if (!helperMap.containsKey(signal)) {
        node = new SignalNode(signal, context);
        helperMap.put(signal, node);
      } else {
        node = helperMap.get(signal);
      }
      return node;
    }

    @Override
    public String toString() {
      return
          (
              (signal.evalPath() != null && !context.isEvalPathInactive(signal.evalPath()))
              ?
              ""
              :
              ""
          ) +
          ((Object) signal.update()).getClass().getSimpleName() + " "+ signal.toString();
    }
  }
  
  private static class SignalPrinter {
    private static final Logger LOG = Logger.getLogger(SignalPrinter.class);
        
    public static void printSignal(SignalNode signalTree, String title) {
      LOG.trace(title);
      print(signalTree, "", true);
    }
    
    /**
     * Traces the node, then each child recursively, skipping GeneratorSignal children and
     * everything below them; the prefix grows by four spaces only below a node passed as last, and
     * child order follows the HashSet.
     */
    private static void print(SignalNode node, String prefix, boolean last) {
      LOG.trace(prefix + (last ? "" : "") + node.toString());
      for (Iterator<SignalNode> it = node.getChildIterator(); it.hasNext(); ) {
        SignalNode child = it.next();
        if(!(child.signal instanceof GeneratorSignal)) {
          print(child, prefix + (last ? "    " : ""), !it.hasNext());
        }
      }
    }
  }
  
  private IntegrityUtil() {
  }
  
  /**
   * Only FunctionSignal is checked. A nonzero current count first logs each untouched input and
   * then reports the count; a set changed flag is reported separately.
   */
  private static void assertIntegrity(Signal signal) {
    if (signal instanceof FunctionSignal) {
      FunctionSignal fs = (FunctionSignal) signal;
      if (fs.getCurrentSignalCount() != 0) {
        LOG.error("Untouched Inputs for "+fs);
        Set<Signal> untouchedInputs = fs.untouchedSignals();
        for (Signal untouchedInput : untouchedInputs) {
          LOG.error("    "+untouchedInput);
        }
        onIntegrityViolation("Expected currentCount to be 0 but was " + fs.getCurrentSignalCount() + ". Signal: " + fs);
      }
      if (fs.isChanged()) {
        onIntegrityViolation("Expected changed to be false but was true. Signal: " + fs);
      }
    }
  }
  
  /**
   * Recurses into every parent with no visited check, so a signal shared by several inputs is
   * visited and asserted again; re-adding the same child is harmless because children is a set.
   */
  private static void mapSignal(Signal signal, Map<Signal, SignalNode> helperMap, AppianScriptContext context) {
    SignalNode child = SignalNode.getOrCreateNode(signal, helperMap, context);
    assertIntegrity(signal);
    
    for (Signal parentSignal : ((AbstractSignal) signal).getParents()) {
      SignalNode parent = SignalNode.getOrCreateNode(parentSignal, helperMap, context);
      parent.addChild(child);
      mapSignal(parentSignal, helperMap, context);
    }
  }
  
  public static void assertSignals(AppianScriptContext context) {
    assertAndLogSignals(context, null, false);
  }
  
  public static void assertAndLogSignals(AppianScriptContext context, String title) {
    assertAndLogSignals(context, title, true);
  }
  
  /**
   * When logTrees is true the title is traced, and each root tree is printed with a number counted
   * from 1.
   */
  private static void assertAndLogSignals(AppianScriptContext context, String title, boolean logTrees) {
    Collection<Signal> getAllGlobalInputs = context.getAllGlobalInputs();
    Map<Signal, SignalNode> signalToNode = createSignalNodeMap(context, getAllGlobalInputs);
    if (logTrees) {
      LOG.trace(title);
    }
    int i = 1;
    Set<Signal> orphanSignals = new HashSet<Signal>();
    for (Signal signal : signalToNode.keySet()) {
      if (((AbstractSignal) signal).getParents().isEmpty()) {
        // A parentless signal at the initial eval path is a root, one with a null eval path is
        // ignored, and any other is collected as an orphan.
        if (EvalPath.init().equals(signal.evalPath())) {
          if (logTrees && LOG.isTraceEnabled() && !(signal instanceof GeneratorSignal)) {
            SignalPrinter.printSignal(signalToNode.get(signal), "Signal Tree " + i++);
          }
        } else if (signal.evalPath() != null) {
          orphanSignals.add(signal);
        }
      }
    }
    for (Signal orphanSignal : orphanSignals) {
      if (orphanSignal instanceof AbstractSignal) {
        Id letBindingId = ((AbstractSignal) orphanSignal).letBindingId();
        // An orphan that carries a let binding is logged as an unused binding rather than as an
        // orphan.
        if (letBindingId != null) {
          LOG.warn(String.format("Unused binding (%s) as part of %s", letBindingId, orphanSignal));
          continue;
        }
      }
      EvalPath orphanEvalPath = orphanSignal.evalPath();
      AppianScriptContext orphanContext = orphanSignal.context();
      Value memoValue = orphanSignal.memoValue(orphanEvalPath, orphanContext);
      // Orphans whose memoized value is an lvalue save tree are skipped without a warning.
      if (memoValue.getType().isLValueSaveTreeType()) {
        continue;
      }
      LOG.warn("Dependency Graph has active orphaned signals (no parent relationship for a non-root node): " + orphanSignal);
    }
  }
  
  private static void onIntegrityViolation(String errorMessage) {
    LOG.error(errorMessage);
    if (ASSERT_INTEGRITY) {
      throw new SignalIntegrityViolation(errorMessage);
    }
  }

  private static Map<Signal, SignalNode> createSignalNodeMap(AppianScriptContext context, Collection<Signal> allGlobalInputs) {
    // Insertion order is kept, so root trees are printed in the order the global inputs first
    // reach them.
    Map<Signal, SignalNode> signalToNode = new LinkedHashMap<Signal, SignalNode>();
    for (Signal signal : allGlobalInputs) {
      mapSignal(signal, signalToNode, context);
    }
    return signalToNode;
  }
}
