/*
 * Holds the bookkeeping the grid-field visitor runs between tree nodes, acting on one shared state
 * and one results object. Child states are folded into the parent state. Save relationships record
 * which variable is assigned from which, and the handle methods mark the results as failed and
 * count the reason. For each rule parameter, checkForTrackedIds merges the child state, records
 * saves, moves tracked ids onto the ids the input depends on, and carries references and save
 * links across. Rule lookup tries a resolver first and then a map.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.monitoring.DiscoveryMetricsObserver;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.Variable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GridFieldRecordReferenceVisitorSupport {

    private final static Logger LOG = LoggerFactory.getLogger(GridFieldRecordReferenceVisitorSupport.class);
    private final GridFieldRecordReferenceVisitorState state;
    private final GridFieldRecordReferenceVisitorResults results;
    private final ExpressionEnvironment expressionEnvironment;
    private final DiscoveryMetricsObserver discoveryMetricsObserver;

    public GridFieldRecordReferenceVisitorSupport(GridFieldRecordReferenceVisitorState state,
                                                  GridFieldRecordReferenceVisitorResults results,
                                                  ExpressionEnvironment expressionEnvironment) {
        this.state = state;
        this.results = results;
        this.expressionEnvironment = expressionEnvironment;
        // The metrics observer is fetched once here, so every handle method counts against the
        // same observer.
        this.discoveryMetricsObserver = expressionEnvironment.getExpressionsMonitor().getDiscoveryMetricsObserver();
    }

    /**
     * Updates the local save tracker map to keep track of the id of interest's relationship to the id it's being assigned to.
     * <p>
     * Eg. In the expression:
     * <p>
     * local!foo: "a string"
     * <p>
     * local!foo: We will find the id of interest, foo in the list of ids we are keeping track of and use it to
     * update our save tracker map.
     * <p>
     * "a string": We will recognize that this id has no interesting relationships and can be ignored.
     *
     * @param targetId    The variable being saved to. If we reach this function, the id is of interest in terms of saves.
     * @param sourceState The visitor state resulting from the ids typeof tree being traversed by the visitor.
     */
    void updateSaveTracker(Id targetId, GridFieldRecordReferenceVisitorState sourceState) {
        // A null state or one with no dependent ids means the assigned value depends on nothing
        // tracked, so no tracker is created for the target.
        if (sourceState == null || sourceState.getExpressionDependentIds().isEmpty()) {
            return;
        }

        Set<Id> sourceDependentIds = sourceState.getExpressionDependentIds();
        Map<Id, GridFieldSaveTracker> saveTrackerMap = state.getSaveTrackerMap();
        // The target's tracker is created only once there is at least one source to record.
        GridFieldSaveTracker targetSaveTracker = saveTrackerMap.computeIfAbsent(targetId, id -> new GridFieldSaveTracker());

        for (Id sourceId : sourceDependentIds) {
            // FV_ROW_ID is not given a tracker of its own; it only sets a flag on the target. For
            // example, target local!a with dependent ids {FV_ROW_ID, local!b} flags a, adds b to
            // a's sources and a to b's targets.
            if (GridFieldRecordReferenceVisitor.FV_ROW_ID.equals(sourceId)) {
                targetSaveTracker.markFvRowIsSaveSource();
            } else {
                // Links run both ways: the source's tracker lists the target, and the target's
                // tracker lists the source.
                GridFieldSaveTracker sourceSaveTracker = saveTrackerMap.computeIfAbsent(sourceId, id -> new GridFieldSaveTracker());
                targetSaveTracker.getSaveSources().add(sourceId);
                sourceSaveTracker.getSaveTargets().add(targetId);
            }
        }
    }

    void handleRecursiveRule(String ruleName) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GridFieldRecordReferenceVisitorSupport: Reverting to fallback due to encountering recursive rule " + ruleName);
        }
        this.discoveryMetricsObserver.incrementGridFieldDiscoveryRecursiveRuleFallbackCounter();
        // Each handle method logs its reason, bumps a reason-specific counter and sets the failed
        // status. That status is what makes GridFieldRecordReferenceVisitorHelper rerun the tree
        // with the fallback visitor.
        results.setFailedStatus(true);
    }

    void handleUnsupportedLoopingFunctionOrSysrule(String displayedCodeSnippet) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GridFieldRecordReferenceVisitorSupport: Instance of looping function or sysrule\nGridFieldRecordReferenceVisitorSupport: Code snippet: " + displayedCodeSnippet);
        }
        discoveryMetricsObserver.incrementGridFieldDiscoveryLoopingFunctionFallbackCounter();
        results.setFailedStatus(true);
    }

    void handleUnsupportedDeferredRuleInput(String input) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GridFieldRecordReferenceVisitorSupport: Instance of deferred rule input\nGridFieldRecordReferenceVisitorSupport: input is " + input);
        }

        discoveryMetricsObserver.incrementGridFieldDiscoveryDeferredRuleInputFallbackCounter();
        results.setFailedStatus(true);
    }

    void handleUnsupportedRuleReturningRuleRef(String id) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("GridFieldRecordReferenceVisitorSupport: Instance of rule returning a rule reference\nGridFieldRecordReferenceVisitorSupport: id is " + id);
        }

        discoveryMetricsObserver.incrementGridFieldDiscoveryReturningRuleRefFallbackCounter();
        results.setFailedStatus(true);
    }

    /**
     * Merges the results of a child which will will occur after a tree is traversed.
     *
     * @param childState Child's state that will be merged into the overall
     */
    void mergeChildVisitorState(GridFieldRecordReferenceVisitorState childState) {
        // A null child state is skipped, and the parent state is left unchanged.
        if (childState != null) {
            state.getGridFieldTrackedParameterIds().addAll(childState.getGridFieldTrackedParameterIds());

            //Merge save tracker maps
            Map<Id, GridFieldSaveTracker> saveTrackerMap = state.getSaveTrackerMap();
            for (Map.Entry<Id, GridFieldSaveTracker> entry : childState.getSaveTrackerMap().entrySet()) {
                // When both states hold a tracker for the same id, the parent's tracker is merged
                // in place and keeps the child's entries as well. Otherwise the child's tracker
                // object is stored as is.
                saveTrackerMap.merge(entry.getKey(), entry.getValue(), GridFieldSaveTracker::mergeSaveTracker);
            }

            Map<Id, GridFieldReferenceTracker> referenceTrackerMap = state.getVariableReferenceTrackerMap();
            for (Map.Entry<Id, GridFieldReferenceTracker> entry : childState.getVariableReferenceTrackerMap().entrySet()) {
                referenceTrackerMap.merge(entry.getKey(), entry.getValue(), GridFieldReferenceTracker::mergeReferenceTracker);
            }

            state.mergeRecordReferenceResults(childState);
        }
    }

    /**
     * Check for any interesting tracked ids and update any state records associated with those ids.
     */
    void checkForTrackedRuleInputs(Id[] parameterIds, Tree[] body, List<GridFieldRecordReferenceVisitorState> bodyResults) {
        // A null parameter array means there are no rule inputs to check. The loop assumes body
        // and bodyResults have at least as many entries as parameterIds.
        if (parameterIds == null) {
            return;
        }

        for (int idx = 0; idx < parameterIds.length; idx++) {
            checkForTrackedIds(parameterIds, idx, body, bodyResults);
        }
    }

    /**
     * The order matters: the child state is merged first so the save map holds its links, then
     * updateSaveTracker adds the new links. Only after that are tracked ids and references moved
     * onto the input's dependencies.
     */
    void checkForTrackedIds(Id[] parameterIds, int idx, Tree[] body, List<GridFieldRecordReferenceVisitorState> bodyResults) {
        Id indexId = parameterIds[idx];
        // A null parameter id at this index skips that input entirely, and its result is never
        // merged.
        if (indexId == null) {
            return;
        }
        GridFieldRecordReferenceVisitorState indexResult = bodyResults.get(idx);
        mergeChildVisitorState(indexResult);
        updateSaveTracker(indexId, indexResult);
        mergeRecordReferencesForTrackedIds(indexId, indexResult);
        mergeRecordReferencesForSaveTracker(idx, body, indexId, indexResult);
    }

    /*
     * Using the SaveInformation for the id of interest (indexId), do the following
     * - Update record references recorded for the trackedId of interest and any trackedIds it is a save target for.
     * - Merge save tracker maps between trackedId and any save sources/targets relationships.
     * - Clear any references to the id from other save tracker maps record instances
     * */
    void mergeRecordReferencesForSaveTracker(int idx, Tree[] body, Id indexId, GridFieldRecordReferenceVisitorState indexResult) {
        Map<Id, GridFieldSaveTracker> saveTrackerMap = state.getSaveTrackerMap();
        Set<Id> trackedIds = state.getGridFieldTrackedParameterIds();

        // If the parameter is still tracked at this point, it is swapped for the ids its input
        // depends on, plus the sources it was saved from. Its dependencies are then added to the
        // final results.
        if (trackedIds.contains(indexId)) {
            trackedIds.remove(indexId);
            trackedIds.addAll(indexResult.getExpressionDependentIds());

            if (saveTrackerMap.containsKey(indexId)) {
                trackedIds.addAll(saveTrackerMap.get(indexId).getSaveSources());
            } else {
                trackedIds.addAll(indexResult.getExpressionDependentIds());
            }
            this.results.getResults().mergeRecordReferenceResults(indexResult.getCurrentDependencies());
        }

        Map<Id, GridFieldReferenceTracker> referenceTrackerMap = state.getVariableReferenceTrackerMap();
        // The input's record references are added to the parameter's reference tracker. They are
        // then pushed to every variable listed in its referenced-by set, and the parameter is
        // dropped from their unresolved ids. Each id in that set is expected to have its own
        // tracker.
        if (referenceTrackerMap.containsKey(indexId)) {
            GridFieldReferenceTracker referenceTracker = referenceTrackerMap.get(indexId);
            referenceTracker.getReferences().mergeRecordReferenceResults(indexResult.getCurrentDependencies());

            for (Id id : referenceTracker.getIdsReferencedBy()) {
                GridFieldReferenceTracker referenceTrackerToUpdate = referenceTrackerMap.get(id);
                referenceTrackerToUpdate.getReferences().mergeRecordReferenceResults(referenceTracker.getReferences());
                referenceTrackerToUpdate.getUnresolvedIds().addAll(referenceTracker.getUnresolvedIds());
                referenceTrackerToUpdate.getUnresolvedIds().remove(indexId);
            }
        }

        if (saveTrackerMap.containsKey(indexId)) {
            GridFieldSaveTracker saveInfo = saveTrackerMap.get(indexId);
            Map<Id, GridFieldReferenceTracker> variableReferences = state.getVariableReferenceTrackerMap();
            GridFieldReferenceTracker referenceTracker = variableReferences.get(indexId);

            // When the row value flows into the parameter, its collected references go straight to
            // the final results, its unresolved ids become tracked, and the flag passes on to each
            // save target. Each target is expected to have a tracker in the map.
            if (saveInfo.isFvRowSaveSource()) {
                if (referenceTracker != null) {
                    this.results.getResults().mergeRecordReferenceResults(referenceTracker.getReferences());
                    trackedIds.addAll(referenceTracker.getUnresolvedIds());
                }
                Set<Id> idsToUpdateRvRecordReferenced = saveInfo.getSaveTargets();

                for (Id id : idsToUpdateRvRecordReferenced) {
                    saveTrackerMap.get(id).markFvRowIsSaveSource();
                }
            } else {
                Set<Id> saveTargets = saveInfo.getSaveTargets();
                boolean hasReferences = referenceTracker != null;

                // Otherwise the parameter's references and save targets are pushed back to each of
                // its save sources, so a variable assigned from another one also gets that
                // variable's references.
                if (hasReferences || !saveTargets.isEmpty()) {
                    Set<Id> idsToAddReferencesTo = saveInfo.getSaveSources();
                    for (Id id : idsToAddReferencesTo) {
                        if (hasReferences) {
                            variableReferences.computeIfAbsent(id, (ignored) -> new GridFieldReferenceTracker()).mergeReferenceTracker(referenceTracker);
                        }

                        if (saveTrackerMap.containsKey(id)) {
                            saveTrackerMap.get(id).getSaveTargets().addAll(saveTargets);
                        }
                    }
                }
            }
            // idsToUpdate is the tracker's own target set, so the sources are added into it rather
            // than into a copy.
            Set<Id> idsToUpdate = saveInfo.getSaveTargets();
            idsToUpdate.addAll(saveInfo.getSaveSources());

            Tree bodyNode = body[idx];
            Id bodyNodeId = body[idx].getId();
            // When a rule input (RI domain) is fed directly by a local variable, the parameter's
            // save links are moved over to that local. Any other input instead has the parameter
            // removed from every linked tracker.
            if (bodyNode instanceof Variable && bodyNodeId.getDomain().isDomain(Domain.LOCAL) && indexId.getDomain().isDomain(Domain.RI)) {
                idsToUpdate.remove(bodyNodeId);
                saveInfo.getSaveSources().remove(bodyNodeId);

                if (saveTrackerMap.containsKey(bodyNodeId)) {
                    saveTrackerMap.get(bodyNodeId).getSaveTargets().remove(indexId);
                }

                for (Id id : idsToUpdate) {
                    saveTrackerMap.get(id).swapIdSaveRelationShips(indexId, bodyNodeId);
                }

                // The local variable takes over the parameter's combined save tracker, including
                // the row-value flag.
                saveTrackerMap.computeIfAbsent(bodyNodeId, (ignored) -> new GridFieldSaveTracker()).mergeSaveTracker(saveInfo);
            } else {
                for (Id id : idsToUpdate) {
                    if (saveTrackerMap.containsKey(id)) {
                        saveTrackerMap.get(id).removeIdSaveRelationships(indexId);
                    }
                }
            }
            // The parameter's own entry is then dropped, since its links now live on the ids it
            // was bound to.
            saveTrackerMap.remove(indexId);
        }
        // The input's record dependencies and expression ids are merged into the state, whether or
        // not the parameter was tracked.
        state.mergeRecordReferenceResults(indexResult);
    }

    void mergeRecordReferencesForTrackedIds(Id indexId, GridFieldRecordReferenceVisitorState indexResult) {
        Set<Id> trackedIds = state.getGridFieldTrackedParameterIds();

        // This repeats the tracked-id swap from mergeRecordReferencesForSaveTracker without the
        // save sources. If it runs first, the later check there finds the id already removed and
        // skips that block.
        if (trackedIds.contains(indexId)) {
            trackedIds.remove(indexId);
            trackedIds.addAll(indexResult.getExpressionDependentIds());

            this.results.getResults().mergeRecordReferenceResults(indexResult.getCurrentDependencies());
        }
    }

    Rule resolveIdToRuleForExecution(final Id id, final Function<Id, Rule> initialRuleResolver, final Map<Id, Rule> ruleIdToRuleObject) {
        final Rule rule = resolveIdToRule(id, initialRuleResolver, ruleIdToRuleObject);

        // A local or rule-input id that resolves to no rule is treated as a rule returning a rule
        // reference, which the grid-field pass cannot follow. It only marks failure when the
        // feature toggle is on; the null rule is returned either way.
        if (rule == null && (Domain.LOCAL.isDomain(id.getDomain()) || Domain.RI.isDomain(id.getDomain())) && expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles().fieldTrackerRuleReferenceFallbackEnabled()) {
            handleUnsupportedRuleReturningRuleRef(id.toString().trim());
        }

        return rule;
    }

    Rule resolveIdToRule(final Id id, final Function<Id, Rule> initialRuleResolver, final Map<Id, Rule> ruleIdToRuleObject) {
        // The resolver is tried first, and the map is only a fallback, so on a conflict the
        // resolver's rule wins. The result is null if neither finds the id.
        Rule rule = initialRuleResolver.apply(id);

        if (rule == null) {
            rule = ruleIdToRuleObject.get(id);
        }

        return rule;
    }
}
