package com.torneno.core.expr.signal;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * For optimization investigation, we can print out a 'dependency graph', that is: a parent to child relationship (where the parent is lower in the hierarchy)
 * mapping between two signals. This utilizes signals parental relationships and is invoked on demand.
 */

public final class PrettyPrintUtil {

  private static final SignalLogger LOG = SignalLogger.getLogger(PrettyPrintUtil.class);

  private static class SignalNode {

    private final Signal signal;
    private final Set<SignalNode> children = Sets.newHashSet();
    private final AppianScriptContext context;

    public SignalNode(Signal signal, AppianScriptContext context) {
      SignalPreconditions.checkNotNull(signal);
      this.signal = signal;
      this.context = context;
    }

    public void addChild(SignalNode node) {
      children.add(node);
    }

    public Iterator<SignalNode> getChildIterator() {
      return children.iterator();
    }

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
      return (((signal.evalPath() == null) || context.isEvalPathInactive(signal.evalPath())) ? "" : "") + signal.update().getClass().getSimpleName()
        + " " + signal.toString();
    }

  }

  private static class SignalPrinter {
    private static final Logger LOG = Logger.getLogger(SignalPrinter.class);
    public static void printSignal(SignalNode signalTree, String title) {
      LOG.trace(title);
      print(signalTree, "", true);
    }

    private static void print(SignalNode node, String prefix, boolean last) {
        LOG.trace(prefix + (last ? "" : "") + node.toString());

      Iterator<SignalNode> it = node.getChildIterator();
      while (it.hasNext()) {
        SignalNode child = it.next();

        // Filter all the Generator Signals as they tend to have too many children to be useful
        if (child.signal instanceof GeneratorSignal) {
          // skip
          continue;
        }

        print(child, prefix + (last ? "    " : ""), !it.hasNext());
      }
    }
  }

  private PrettyPrintUtil() {}

  private static void mapSignal(Signal signal, Map<Signal, SignalNode> helperMap, AppianScriptContext context) {
    SignalNode node = null, parentNode = null;
    // get our node: || create & push new node to search down if we haven't yet seen it
    node = SignalNode.getOrCreateNode(signal, helperMap, context);
    for (Signal parentSignal : ((AbstractSignal) signal).getParents()) {
      boolean newNode = !helperMap.containsKey(parentSignal);
      parentNode = SignalNode.getOrCreateNode(parentSignal, helperMap, context);
      // set our child's node (parent node contains/points to our node in list of children)
      parentNode.addChild(node);
      if (newNode) {
        // recursively map downwards from parentSignal
        mapSignal(parentSignal, helperMap, context);
      }
    }

  }

  /**
   * Optimization Tool to instrument the signal lifetimes in an expression
   */
  public static void prettyPrintSignals(AppianScriptContext context, String title) {
    if (!LOG.isTraceEnabled()) {
      return;
    }
    FeatureToggleConfiguration featureToggleConfiguration = (FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
    if (featureToggleConfiguration.prettyPrintSignals()) {
      prettyPrintSignalsInternal(context, title);
    }
  }

  /**
   * Optimization Tool to instrument the signal lifetimes in an expression
   * The parameter 'title' is logged as the title of the generated instrumentation
   */
  private static void prettyPrintSignalsInternal(AppianScriptContext context, String title) {
    // get full set of signalNodes from the leaf signals
    Map<Signal, SignalNode> signalToNode = createSignalNodeMap(context, (((SignalRegistryImpl) context.getSignalRegistry()).getLeafSignals()));

    LOG.trace(title);
    int i = 1;

    final Set<Signal> orphanSignals = new HashSet<>();
    for (Map.Entry<Signal, SignalNode> entry : signalToNode.entrySet()) {
      AbstractSignal signal = entry.getKey().cast();
      // if a signal has no parents, then it is a candidate "start" point for the dependency graph (could have children, of course)
      if (signal.getParents().isEmpty()) {
        // the initial signal in any tree of dependencies will have a correct EvalPath representing its
        // place in the localized regions wherein it initially lived. If this isn't init() then
        // we have found an orphaned signal
        if (EvalPath.init().equals(signal.evalPath())) {
          // filter out the GeneratorSignals as they have too many children to be useful
          if (!(signal instanceof GeneratorSignal)) {
            // entry.getValue() is the corresponding SignalNode to signal, which we use for printing
            SignalPrinter.printSignal(entry.getValue(), "Signal Tree " + i++);
          }
        } else if (signal.evalPath() != null) {
          orphanSignals.add(signal);
        }
      }
    }

    // Warn about each orphaned signal: a signal without parent relationships whose EvalPath is not "init".
    for (Signal orphanSignal : orphanSignals) {
      // try to ignore binding signals/printing out unused warns
      if (orphanSignal instanceof AbstractSignal) {
        Id letBindingId = ((AbstractSignal) orphanSignal).letBindingId();
        if (letBindingId != null) {
          // Purposefully not reporting binding signals without a parent <-> child relationship as orphaned.
          // TODO: fix this with more exacting propagation logic
          LOG.warn(String.format("Unused binding (%s) as part of %s", letBindingId, orphanSignal));
          continue;
        }
      }

      EvalPath orphanEvalPath = orphanSignal.evalPath();
      AppianScriptContext orphanContext = orphanSignal.context();

      Value memoValue = orphanSignal.memoValue(orphanEvalPath, orphanContext);
      if (memoValue.getType().isLValueReactionTreeType()) {
        // Likewise, not reporting values that reference live reaction trees (lvars) as orphaned
        continue;
      }

      LOG.warn("Dependency Graph has active orphaned signals (no parent relationship for a non-root node): " + orphanSignal);
    }

  }

  private static Map<Signal, SignalNode> createSignalNodeMap(AppianScriptContext context, Collection<Signal> allGlobalInputs) {
    Map<Signal, SignalNode> signalToNode = new LinkedHashMap<Signal, SignalNode>();
    for (Signal signal : allGlobalInputs) {
      mapSignal(signal, signalToNode, context);
    }
    return signalToNode;
  }
}
