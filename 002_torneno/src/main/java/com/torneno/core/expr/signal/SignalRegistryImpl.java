package com.torneno.core.expr.signal;

import clojure.lang.IPersistentVector;
import clojure.lang.PersistentVector;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.IdBindings;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionTree;
import com.torneno.core.expr.rule.DebuggerService;
import com.torneno.core.expr.signal.logging.SignalLogger;
import com.torneno.sail.UiSource;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tempo.util.FeatureContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A signal registry supporting signal-driven incremental re-evaluation of an
 * expression.
 */
public class SignalRegistryImpl implements SignalRegistry {

	private static final SignalLogger LOG = SignalLogger.getLogger(SignalRegistryImpl.class);
	private final Set<EvalPath> scheduledForActivation = new HashSet<>();
	private final Set<EvalPath> scheduledForDeactivation = new HashSet<>();

	private final FeatureToggleConfiguration featureToggleConfiguration =
			(FeatureToggleConfiguration) ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);

	private final Map<EvalPath, Tree> saveIntos = new LinkedHashMap<EvalPath, Tree>();
	private final SaveCallTrie<Tree> saveCalls = new SaveCallTrie<Tree>();
	private final InactiveEvalPathTrie inactivePathPrefixes = new InactiveEvalPathTrie();

	private final Deque<SignalContext> ruleSignalContexts = new ArrayDeque<SignalContext>();

	private final Deque<SignalContext> unknownFunctionSignalContexts = new ArrayDeque<SignalContext>();

	/**
	 * Weak references keep tracking from holding signals alive. Collected entries are expunged
	 * after each pass.
	 */
	private final SignalWeakReferenceList signalsInCreatedOrder = new SignalWeakReferenceList();

	private final GeneratorSignal generator;

	private IPersistentVector bindings = PersistentVector.EMPTY;
	private final Deque<Id> syntheticFunctionEvals = new ArrayDeque<>();

	private final DeferredSignalTracker deferredSignalTracker = new DeferredSignalTracker();

	/** number of compactions logged by {@link #logCompaction(Signal, Signal)} */
	private int compactedSignalCounter = 0;
	/** number of signals evaluated via {@link #onSignalEvaluation(EvalPath, Tree, Value)} */
	private long evaluationCounter = 0;

	private final Set<Signal> globalInputs = new HashSet<Signal>();

	private List<SignalListener> signalListeners = new ArrayList<SignalListener>();
	private final Signal elidedParamSignal;
	private final Map<Id, Value> outOfBandUpdates = new LinkedHashMap<Id, Value>();

	private final PropagationCycleId.Generator propagationCycleIdGenerator = new PropagationCycleId.Generator();

	/**
	 * The propagation cycle id is thread-local, and it is set only while runChangePropagation is
	 * running.
	 */
	private final ThreadLocal<PropagationCycleId> currentPropagationCycleId = new ThreadLocal<PropagationCycleId>();

	/**
	 * Creates the registry with one global input signal per top-level binding of the context.
	 */
	public SignalRegistryImpl(final AppianScriptContext context) {
		// Only a top-level context is accepted, because its bindings supply the global input
		// signals.
		SignalPreconditions.checkArgument(context instanceof AppianScriptContextTop);

		elidedParamSignal = LiteralSignal.newElidedSignal(context, this);
		generator = new GeneratorSignal(context, this);

		// Initialize the global signal list with global bindings
		final AppianBindings topLevelBindings = context.getBindings();
		final Set<Map.Entry<Id, Value>> entrySet = topLevelBindings.entrySet();
		final IdBindings<Signal> signals = new IdBindings<Signal>(topLevelBindings.getDefaultDomain());

		for (final Map.Entry<Id, Value> entry : entrySet) {
			final Id id = entry.getKey();
			final Signal globalInput = new GlobalBindingSignal(id, entry.getValue(), context, this);
			globalInputs.add(globalInput);
			signals.put(id, globalInput);
		}
		// The global signals form the bottom frame of the bindings vector.
		bindings = bindings.cons(signals);
	}

	@Override
	public void scheduleForActivation(final EvalPath evalPath) {
		SignalPreconditions.checkNotNull(evalPath);
		LOG.debug("scheduleForActivation: evalPath=" + evalPath);
		scheduledForActivation.add(evalPath);
	}

	@Override
	public void scheduleForDeactivation(final EvalPath evalPath) {
		SignalPreconditions.checkNotNull(evalPath);
		// The path is compared by reference to EvalPath.init().
		SignalPreconditions.checkArgument(EvalPath.init() != evalPath);	// can't de-activate the top-level context
		LOG.debug("scheduleForDeactivation: evalPath=" + evalPath);
		scheduledForDeactivation.add(evalPath);
	}

	@Override
	public boolean isScheduledForActivation(final EvalPath evalPath) {
		SignalPreconditions.checkNotNull(evalPath);
		return scheduledForActivation.contains(evalPath);
	}

	@Override
	public boolean isScheduledForDeactivation(final EvalPath evalPath) {
		SignalPreconditions.checkNotNull(evalPath);
		return scheduledForDeactivation.contains(evalPath);
	}

	@Override
	public void onActivationPointFound(final EvalPath evalPath, final Tree containerOrReaction) {
		LOG.debug("Registering saveInto at evalPath=%s : %s", evalPath, containerOrReaction);
		saveIntos.put(evalPath, containerOrReaction);
	}

	/**
	 * Looks up a tree registered via {@link #onActivationPointFound(EvalPath,Tree)}.
	 *
	 * @param evalPath an {@link EvalPath}
	 * @return the tree registered for the path, or {@code null} if none
	 */
	@Override
	public Tree findSaveInto(final EvalPath evalPath) {
		return saveIntos.get(evalPath);
	}

	@Override
	public void registerReactionContainer(final EvalPath evalPath, final Tree container) {
		// Reaction trees are rejected here, so only containers are stored in this trie.
		Preconditions.checkArgument(!(container instanceof ReactionTree));
		LOG.debug("Registering tree at evalPath=%s : %s", evalPath, container);
		saveCalls.put(evalPath, container);
	}

	/**
	 * Finds the container registered via {@link #registerReactionContainer(EvalPath,Tree)} for the
	 * shortest registered prefix of the given path.
	 *
	 * @param evalPath an {@link EvalPath} that may be a save! or rule invocation
	 * @return the registered Tree for the evalPath, or {@code null} if none is known
	 */
	@Override
	public Tree findReactionContainer(final EvalPath evalPath) {
		if (evalPath == null) {
			return null;
		}
		// A null path has no container.
		return saveCalls.findShortestPrefix(evalPath);
	}

	@Override
	public void registerDeferredSignal(final Signal signal) {
		LOG.debug("Registering new deferred signal: %s", signal);
		// Registration goes to the innermost unknown function signal when one is on the stack.
		// Anything pushed there must cast to UnknownFunctionSignal.
		if (!unknownFunctionSignalContexts.isEmpty()) {
			final UnknownFunctionSignal ufs =
					(UnknownFunctionSignal) unknownFunctionSignalContexts.peek().getSignal().cast();
			LOG.debug("Registering with UnknownFunctionSignal: %s", ufs);
			ufs.registerDelegateDeferredSignal(signal);
		} else {
			deferredSignalTracker.registerDeferredSignal(signal);
		}
	}

	@Override
	public void deregisterDeferredSignal(final Signal signal) {
		LOG.debug("Deregistering deferred signal: %s", signal);
		if (!unknownFunctionSignalContexts.isEmpty()) {
			final UnknownFunctionSignal ufs =
					(UnknownFunctionSignal) unknownFunctionSignalContexts.peek().getSignal().cast();
			LOG.debug("Deregistering with UnknownFunctionSignal: %s", ufs);
			ufs.deregisterDelegateDeferredSignal(signal);
		} else {
			deferredSignalTracker.deregisterDeferredSignal(signal);
		}
	}

	@Override
	public void registerRuleWithConstantBody(final Signal ruleSignal) {
		LOG.debug("Registering rule with constant body: %s", ruleSignal);
		if (!unknownFunctionSignalContexts.isEmpty()) {
			final UnknownFunctionSignal ufs =
					(UnknownFunctionSignal) unknownFunctionSignalContexts.peek().getSignal().cast();
			LOG.debug("Registering with UnknownFunctionSignal: %s", ufs);
			ufs.registerDelegateRuleWithConstantBody(ruleSignal);
		} else {
			deferredSignalTracker.registerRuleWithConstantBody(ruleSignal);
		}
	}

	/**
	 * Finds leaf signals among the tracked signals: live, non-constant signals that are not
	 * a parent of any other live, non-constant signal.
	 */
	final Set<Signal> getLeafSignals() {
		final List<WeakReference<Signal>> currentSignalReferences = signalsInCreatedOrder.getSignalReferences();
		final Set<Signal> leafSignals = initializeCandidateLeafSignals(currentSignalReferences);
		for (final WeakReference<Signal> reference : currentSignalReferences) {
			final Signal signal = reference.get();
			if (signal != null && !((AbstractSignal) signal.cast()).isDefunct()) {
				if (signal.isConstant()) {
					leafSignals.remove(signal);
				} else {
					for (final Signal parent : ((AbstractSignal) signal.cast()).parents) {
						leafSignals.remove(parent);
					}
				}
			}
		}
		return leafSignals;
	}

	private Set<Signal> initializeCandidateLeafSignals(final List<WeakReference<Signal>> currentSignalReferences) {
		final Set<Signal> leafSignals = new HashSet<Signal>(currentSignalReferences.size());
		for (final WeakReference<Signal> reference : currentSignalReferences) {
			final Signal signal = reference.get();
			if (signal != null && !((AbstractSignal) signal.cast()).isDefunct()) {
				leafSignals.add(signal);
			}
		}
		return leafSignals;
	}

	@Override
	public void onOutOfBandGlobalBindingUpdate(
			final Id bindingId,
			final Value oldValue,
			final Value newValue,
			final Optional<Value[]> indices,
			final AppianScriptContext context) {
		LOG.debug("Received an OOB update for %s, new value=%s", bindingId, newValue);
		// Only FLOW_UPLOADS drops unchanged values. For any other id, the update is recorded even
		// if the new value equals the old one.
		if ((UiSource.FLOW_UPLOADS.equals(bindingId))
				&& oldValue != null && oldValue.equals(newValue)) {
			return;
		}
		// Variable set save which has an index, we "reverse engineer" possible Sync State paths
		if (indices.isPresent()) {
			generateUpdateForSyncStateManagedLoadVariable(newValue, indices.get(), context);
		}
		DebuggerService.onBindingUpdate(bindingId, oldValue, newValue, indices);
		// A later update for the same id replaces the value but keeps the id's original insertion
		// position.
		outOfBandUpdates.put(bindingId, newValue);

	}

	private void generateUpdateForSyncStateManagedLoadVariable(final Value newValue,
			final Value[] indices, final AppianScriptContext context) {
		if (indices.length < 2) {
			return;
		}
		final List<Value> indexList = Arrays.asList(indices);
		int i = 0;
		// Indices are read as (path, keyword) pairs. For example, with four indices where pair 0,1
		// parses, the value is selected with indices 0..1, and then pair 2,3 is selected with
		// indices 0..3. If pair 0,1 fails to parse, the scan moves one step and tries 1,2.
		while (i < indices.length - 1) {
			final EvalPath evalPath;
			try {
				// A non-String index fails the cast with a RuntimeException, so it is skipped the
				// same way as an unparsable path.
				evalPath = EvalPath.valueOf((String)indices[i].getValue()).addKeyword((String)indices[i + 1].getValue());
			} catch (final RuntimeException e) {
				// Not a valid EvalPath. Move on by one index
				i++;
				continue;
			}

			final Value[] currentIndex = indexList.subList(0, i + 2).toArray(new Value[i + 2]);
			final Value newValueAtIndex = newValue.select(context, currentIndex);
			// The update is recorded under a PARSE-domain id named by the rebuilt path, next to
			// the update for the binding itself.
			outOfBandUpdates.put(new Id(Domain.PARSE, evalPath.toString()), newValueAtIndex);
			i += 2;
		}
	}

	private PropagationCycleId nextPropagationCycleId() {
		final PropagationCycleId propagationCycle = propagationCycleIdGenerator.generateNext();
		LOG.logPropagation("Starting propagation cycle: %s", propagationCycle);
		return propagationCycle;
	}

	/**
	 * Updates the {@link InactiveEvalPathTrie} with the {@link EvalPath} values from
	 * {@link #scheduledForDeactivation}. Empties {@link #scheduledForDeactivation}.
	 */
	private void processDeactivations() {
		FeatureContext.beginMethod(SignalRegistryImpl.class, "processDeactivations");
		try {
			for (final EvalPath evalPath : scheduledForDeactivation) {
				addInactiveEvalPath(evalPath);
			}
			// The set is cleared after the loop rather than during it, because removing entries
			// while iterating the set would fail.
			scheduledForDeactivation.clear();
		} finally {
			FeatureContext.endMethod();
		}
	}

	/**
	 * Removes from the {@link InactiveEvalPathTrie} each {@link EvalPath} of
	 * {@link #scheduledForActivation} that is currently inactive.
	 * Empties {@link #scheduledForActivation}.
	 */
	private void processActivations() {
		FeatureContext.beginMethod(SignalRegistryImpl.class, "processActivations");
		try {
			for (final EvalPath evalPath : scheduledForActivation) {
				// This check also counts a path scheduled for deactivation, or one covered by a
				// shorter inactive prefix, as inactive.
				if (isEvalPathInactive(evalPath)) {
					removeInactiveEvalPath(evalPath);
				}
			}
			scheduledForActivation.clear();
		} finally {
			FeatureContext.endMethod();
		}
	}

	@Override
	public void onInitialEvaluationEnd() {
		LOG.info("Initial evalutations: %d", evaluationCounter);
		FeatureContext.beginMethod(SignalRegistryImpl.class, "onInitialEvaluationEnd");
		try {
			// Apply scheduled activations, then deactivations
			processActivations();
			processDeactivations();

			if (isSignalTrackingEnabled()) {
				// Drop references to signals that have been collected
				signalsInCreatedOrder.expungeStaleSignalReferences();
				logInitialEvaluations();
			}
		} finally {
			FeatureContext.endMethod();
		}
	}

	@Override
	public void runChangePropagation() {
		// Nothing to propagate without out-of-band updates
		if (outOfBandUpdates.isEmpty()) {
			return;
		}

		FeatureContext.beginMethod(SignalRegistryImpl.class, "runChangePropagation");
		final long start = System.currentTimeMillis();
		// The counter is reset to zero for each run, so the starting count is always zero and the
		// logged figure covers only this run's evaluations.
		final long startingEvaluationCount = evaluationCounter = 0L;

		try {
			// Run at least once
			boolean moreUpdatesToApply = true;
			while (moreUpdatesToApply) {
				final ImmutableSet<Id> before = ImmutableSet.copyOf(outOfBandUpdates.keySet());

				final PropagationCycleId propagationCycleId = nextPropagationCycleId();
				currentPropagationCycleId.set(propagationCycleId);
				runChangePropagationCycle(propagationCycleId);

				final Set<Id> after = outOfBandUpdates.keySet();
				// Run again only while updates remain and the set of updated ids
				// has changed during this round
				moreUpdatesToApply = !after.isEmpty() && !before.equals(after);
			}
		} finally {
			// This runs even if a cycle throws, so pending updates and the cycle id never carry
			// over into the next run.
			outOfBandUpdates.clear();
			currentPropagationCycleId.set(null);
			FeatureContext.endMethod();

			final long elapsed = System.currentTimeMillis() - start;
			LOG.info("total compacted signals: %d", compactedSignalCounter);
			LOG.info("runChangePropagation triggered %d evaluations and took %dms",
					evaluationCounter - startingEvaluationCount, elapsed);
		}
	}

	/**
	 * This runs change propagation for one pass thru all {@link #globalInputs}.
	 */
	private void runChangePropagationCycle(final PropagationCycleId propagationCycleId) {
		// Identify all signals created until this point in change propagation
		final Collection<WeakReference<Signal>> preexistingSignals =
				isSignalTrackingEnabled() ? Lists.newArrayList(signalsInCreatedOrder.getSignalReferences())
						: Collections.<WeakReference<Signal>> emptyList();

		processFrameworkManagedSignals(propagationCycleId);

		// Apply activations and de-activations scheduled during this pass
		processActivations();
		processDeactivations();

		if (isSignalTrackingEnabled()) {
			// Drop references to signals that have been collected
			signalsInCreatedOrder.expungeStaleSignalReferences();

			// Only run this on signals that existed before this round of change propagation.
			callOnSaveEventEndRunPreconditionsOnAllSignals(preexistingSignals);
		}
	}

	@Override
	public void runStaticAnalysis() {
		LOG.info("Running static analysis - gathering effective dependencies");
		final long start = System.currentTimeMillis();
		for (final Signal signal : globalInputs) {
			final InputSignal input = (InputSignal) signal.cast();
			CompactionStrategies.doEffectiveDependencyDiscovery(input, input);
		}
		LOG.info("Running static analysis - gathered effective dependencies in %dms", System.currentTimeMillis() - start);
	}

	private void logInitialEvaluations() {
		LOG.logEvaluation("onInitialEvaluationEnd completed: INACTIVE evalPaths=%s", inactivePathPrefixes);
		final boolean logSignals = LOG.isEvaluationLoggingEnabled();

		if (logSignals) {
			// List all live signals that are not defunct
			LOG.logEvaluation("Listing known signals in creation order");
			for (final WeakReference<Signal> reference : signalsInCreatedOrder.getSignalReferences()) {
				final Signal signal = reference.get();
				if (signal != null && !((AbstractSignal) signal.cast()).isDefunct()) {
					LOG.logEvaluation("%s", signal);
				}
			}
		}
	}

	/**
	 * Runs the save-event-end preconditions on every live, non-defunct signal.
	 *
	 * @param signalReferences references to iterate through and to run
	 * {@link AbstractSignal#onSaveEventEndRunPreconditions()}
	 */
	private void callOnSaveEventEndRunPreconditionsOnAllSignals(
			final Collection<WeakReference<Signal>> signalReferences) {
		FeatureContext.beginMethod(SignalRegistryImpl.class, "callOnSaveEventEndRunPreconditionsOnAllSignals");
		try {
			for (final WeakReference<Signal> reference : signalReferences) {
				final Signal signal = reference.get();
				if (signal != null) {
					final AbstractSignal cast = (AbstractSignal) signal.cast();
					if (!cast.isDefunct()) {
						cast.onSaveEventEndRunPreconditions();
					}
				}
			}
		} finally {
			FeatureContext.endMethod();
		}
	}

	private void processFrameworkManagedSignals(final PropagationCycleId propagationCycleId) {
		FeatureContext.beginMethod(SignalRegistryImpl.class, "processFrameworkManagedSignals");
		try {
			generator.send(true, propagationCycleId);
			// Iterate over a copy, because a defunct input is removed from the live set below, and
			// propagation may register new load binding inputs. Inputs added during this cycle are
			// first propagated in the next cycle.
			final ImmutableSet<Signal> globalInputs = ImmutableSet.copyOf(this.globalInputs);
			deferredSignalTracker.touchAll(propagationCycleId);
			FeatureContext.getCurrentFeatureContext().logMessage("Processing global input signals: " + globalInputs.size());
			for (final Signal globalInput : globalInputs) {
				final InputSignal inputSignal = (InputSignal) globalInput.cast();
				final Id effectiveId = inputSignal.getEffectiveId();
				final Value newValue = outOfBandUpdates.get(effectiveId);
				try {
					if (newValue != null) {
						inputSignal.propagateNewValue(newValue, propagationCycleId);
					} else {
						inputSignal.propagateCurrentValue(propagationCycleId);
					}
				} catch (final PropagationToDefunctSignalError e) {
					// The signal tree rooted at this input has been compacted, so discard the input
					this.globalInputs.remove(globalInput);
				}
				// Updates for inputs other than GlobalBindingSignal are consumed in the cycle that
				// applies them. GlobalBindingSignal updates stay in the map until the finally
				// block clears it, so they are applied again on every cycle of the loop.
				if (!(globalInput instanceof GlobalBindingSignal)) {
					outOfBandUpdates.remove(effectiveId);
				}
			}
		} finally {
			FeatureContext.endMethod();
		}
	}


	@Override
	public boolean addSignalListener(final SignalListener listener) {
		return signalListeners.add(listener);
	}

	@Override
	public boolean removeSignalListener(final SignalListener listener) {
		return signalListeners.remove(listener);
	}

	/**
	 * Counts the evaluation and notifies all listeners of it.
	 *
	 * @param evalPath
	 *            an {@link EvalPath}
	 * @param update
	 *            the evaluated {@link Tree}
	 * @param result
	 *            the resulting {@link Value}
	 */
	@Override
	public void onSignalEvaluation(final EvalPath evalPath, final Tree update, final Value result) {
		evaluationCounter++;
		for (final SignalListener signalListener : signalListeners) {
			signalListener.onEvaluation(evalPath, update, result);
		}
	}

	/**
	 * Notifies all listeners that a signal's evaluation failed.
	 *
	 * @param evalPath
	 *            an {@link EvalPath}
	 * @param update
	 *            the failing {@link Tree}
	 */
	@Override
	public void onSignalError(final EvalPath evalPath, final Tree update) {
		for (final SignalListener signalListener : signalListeners) {
			signalListener.onError(evalPath, update);
		}
	}

	/**
	 * If {@link #inactivePathPrefixes} contains the exact {@link EvalPath} or any prefix thereof,
	 * or the path is scheduled for deactivation, then we return {@code true}.
	 * The top-level path is never inactive.
	 *
	 * @param evalPath
	 *            an {@link EvalPath}
	 * @return {@code true} if the path is inactive or scheduled for deactivation
	 */
	@Override
	public boolean isEvalPathInactive(final EvalPath evalPath) {
		// The path is compared by reference to EvalPath.init().
		if (EvalPath.init() == evalPath) {
			return false;
		}
		if (inactivePathPrefixes.matches(evalPath)) {
			return true;
		}
		// Deactivations not yet processed also count
		return isScheduledForDeactivation(evalPath);
	}

	private void removeInactiveEvalPath(final EvalPath evalPath) {
		if (evalPath == null) {
			return;
		}
		inactivePathPrefixes.removePrefix(evalPath);
	}

	private void addInactiveEvalPath(final EvalPath evalPath) {
		if (evalPath == null) {
			return;
		}
		inactivePathPrefixes.addPrefix(evalPath);
	}

	@Override
	public void pushRuleBindingsSignals(final Id[] bindingIds, final Object[] body) {
		// For synthetic function evaluations, we do not set up any bindings
		if (isInsideSyntheticFunctionEval()) {
			// A frame is still pushed, so callers pop one frame whether or not they are inside a
			// synthetic evaluation.
			pushBindings(new IdBindings<Signal>());
			return;
		}

		final IdBindings<Signal> signals = new IdBindings<Signal>(Domain.RI);

		final int actualArgumentCount = body.length;
		final int expectedArgumentCount = bindingIds.length;
		// The count of bindingIds decides how many inputs are bound. Extra body entries are
		// ignored, and missing or null entries get the elided parameter signal.
		for (int i = 0; i < expectedArgumentCount; ++i) {
			final Id ruleInputId = new Id(bindingIds[i], Domain.RI);
			if (i < actualArgumentCount && body[i] != null) {
				SignalPreconditions.checkArgument(body[i] instanceof Signal.SignalTree,
						"Argument %s : Expected SignalTree but got %s : %s]",
						i, body[i].getClass(), body[i]);
				final Signal.SignalTree tree = (Signal.SignalTree) body[i];
				final AbstractSignal signal = (AbstractSignal) tree.getSignal().cast();
				// Record the rule input this signal is bound to
				signal.ruleInputBindingId = ruleInputId;
				signals.put(ruleInputId, signal);
			} else {
				// No signal was passed for this rule input, so bind the elided parameter signal
				signals.put(ruleInputId, elidedParamSignal);
			}
		}
		pushBindings(signals);
	}

	@Override
	public void pushRuleSignal(final Signal signal, final Object bindings) {
		// Verify the argument types
		SignalPreconditions.checkArgument(signal instanceof RuleSignal);
		SignalPreconditions.checkArgument(bindings instanceof IPersistentVector);
		// Save the current bindings before replacing them, so popRuleSignal can restore exactly
		// this vector.
		ruleSignalContexts.push(new SignalContext(
				signal,
				this.bindings));

		this.bindings = (IPersistentVector) bindings;
	}

	@Override
	public Signal popRuleSignal() {
		final SignalContext top = ruleSignalContexts.pop();
		this.bindings = top.getBindings();
		return top.getSignal();
	}

	@Override
	public Signal peekRuleSignal() {
		final SignalContext top = ruleSignalContexts.peek();

		return top == null ? null : top.getSignal();
	}

	@Override
	public Signal getGenerator() {
		return generator;
	}

	@Override
	public void pushBindings(final IdBindings<Signal> localBindings) {
		bindings = bindings.cons(localBindings);
	}

	@Override
	public void pushUnknownFunctionSignal(final Signal signal, final Object bindings) {
		// Verify the argument type
		SignalPreconditions.checkArgument(bindings instanceof IPersistentVector);
		// Save the current bindings before replacing them, so popUnknownFunctionSignal can restore
		// exactly this vector.
		unknownFunctionSignalContexts.push(new SignalContext(
				signal,
				this.bindings));

		this.bindings = (IPersistentVector) bindings;
	}

	@Override
	public Signal popUnknownFunctionSignal() {
		final SignalContext top = unknownFunctionSignalContexts.pop();
		this.bindings = top.getBindings();
		return top.getSignal();
	}

	@Override
	public IdBindings<Signal> popBindings() {
		// The persistent vector's peek and pop act on the last element. Popping with no frames
		// left fails.
		final Object top = bindings.peek();
		bindings = (IPersistentVector) bindings.pop();

		return (IdBindings<Signal>) top;
	}

	@Override
	public Signal findBinding(final Id bindingId) {
		return findBinding(bindingId, this.bindings);
	}

	Signal findBinding(final Id bindingId, final IPersistentVector bindings) {
		// Bindings are ignored inside a synthetic function evaluation
		if (isInsideSyntheticFunctionEval()) {
			return null;
		}

		// Scan the bindings in exactly the opposite order of push
		final int size = bindings.count();
		// The newest frame is searched first, so inner bindings shadow outer ones, and the global
		// frame at index 0 is searched last.
		for (int i = size - 1; i >= 0; --i) {
			final IdBindings<Signal> entry = (IdBindings<Signal>) bindings.nth(i);
			final Signal signal = entry.get(bindingId);
			if (signal != null) {
				// Follow the binding to the signal it is bound to
				return ((AbstractSignal) signal.cast()).traverseBoundSignal();
			}
		}
		return null;
	}

	@Override
	public void pushSyntheticFunctionEval(final Id id) {
		syntheticFunctionEvals.push(id);
	}

	@Override
	public Id popSyntheticFunctionEval() {
		return syntheticFunctionEvals.pop();
	}

	@Override
	public boolean isInsideSyntheticFunctionEval() {
		return !syntheticFunctionEvals.isEmpty();
	}

	@Override
	public void onSend(final Signal signal) {
		for (final SignalListener signalListener : signalListeners) {
			signalListener.onSend(signal);
		}
	}

	@Override
	public void onNewSignal(final Signal signal) {
		final AbstractSignal s = ((AbstractSignal) signal.cast());
		// Outside runChangePropagation this thread local is null, so new signals are stamped
		// INITIAL.
		final PropagationCycleId propagationCycleId = currentPropagationCycleId.get();
		s.setCreated(propagationCycleId == null ? PropagationCycleId.INITIAL : propagationCycleId);
		if (isSignalTrackingEnabled()) {
			signalsInCreatedOrder.addSignal(s);
		}
		for (final SignalListener signalListener : signalListeners) {
			signalListener.onNewSignal(s);
		}
	}

	@Override
	public void logCompaction(final Signal defunct, final Signal replacement) {
		++compactedSignalCounter;
		final AbstractSignal cast = (AbstractSignal) defunct.cast();

		LOG.debug(String.format("defunct compaction #%d: %s <- %s",
				compactedSignalCounter, replacement.getClass().getSimpleName(),
				cast.update.toString()));
	}

	final int compactedSignalCount() {
		return compactedSignalCounter;
	}

	@Override
	public void registerNewLoadBindingSignal(final Signal signal) {
		SignalPreconditions.checkArgument(signal instanceof LoadBindingSignal);
		// Once registered as a global input the signal is no longer deferred
		deregisterDeferredSignal(signal);
		final Signal initializer = ((LoadBindingSignal) signal.cast()).getInitializer();
		signal.memoValue(EvalPath.init(), initializer.context());
		final boolean newRegistration = globalInputs.add(signal);
		// Registering the same signal twice fails this check.
		SignalPreconditions.checkState(newRegistration, "Duplicate signal " + signal);
		// The deactivation takes effect only at the next processDeactivations, but
		// isEvalPathInactive reports the path as inactive right away.
		scheduleForDeactivation(initializer.evalPath());
	}

	@Override
	public Object getSignalBindings() {
		return bindings;
	}

	/**
	 * Holds a pushed signal together with the bindings that were current at push time, so pop can
	 * restore them.
	 */
	private static final class SignalContext {
		private final Signal signal;
		private final IPersistentVector bindings;

		public SignalContext(final Signal signal,
				final IPersistentVector bindings) {
			this.signal = signal;
			this.bindings = bindings;
		}

		public Signal getSignal() {
			return signal;
		}

		public IPersistentVector getBindings() {
			return bindings;
		}
	}

	final List<WeakReference<Signal>> currentSignals() {
		return signalsInCreatedOrder.getSignalReferences();
	}

	private boolean isSignalTrackingEnabled() {
		// The toggle is read on every call, so tracking follows the current configuration.
		return featureToggleConfiguration.trackAllSignals();
	}
}
