package com.torneno.record.service.visitor;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordSearchResultData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.fn.looping.LoopingFunction;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.repository.FunctionRepository;
import com.torneno.core.expr.reaction.Save;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.AbstractLetFunction;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.DeferredArgumentLiteral;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.FunctionCall;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.match.Match;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.records.LiteralRecordFieldSnippetsReference;
import com.torneno.expr.lor.records.RecordSearchResultReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

public class GridFieldRecordReferenceVisitor implements RuleTraversingTreeVisitor<GridFieldRecordReferenceVisitorResults> {

    /**
     * Rules resolve through the environment's rule repository and functions through the PUBLIC
     * search mode, which is what the looping-function check in the function-call post-visit
     * consults.
     */
    public static final BiFunction<Boolean, ExpressionEnvironment, RuleTraversingTreeVisitor<GridFieldRecordReferenceVisitorResults>>
        SUPPLIER = (searchSystemRules, expressionEnvironment) ->
        new GridFieldRecordReferenceVisitor(
            id -> expressionEnvironment.getRuleRepository().getRuleById(id),
            id -> expressionEnvironment.getFunctionRepository().getFunction(id, FunctionRepository.SearchMode.PUBLIC),
            expressionEnvironment);

    /**
     * Ids used to rename parameters to function variables: a!foreach's ri!items becomes fv!item,
     * and a match's ri!value becomes fv!value, so tracked inputs connect to the references made
     * inside the expression.
     */
    private static final Id RI_ITEMS_ID = new Id(Domain.RI, "items");
    private static final Id FV_ITEM_ID = new Id(Domain.FV, "item");
    private static final Id RI_VALUE_ID = new Id(Domain.RI, "value");
    private static final Id FV_VALUE_ID = new Id(Domain.FV, "value");

    /**
     * Names are stored lowercase because the freeform rule post-visit compares them against the
     * lowercased rule name.
     */
    private static final Set<String> UNSUPPORTED_LOOPING_SYSRULES = new HashSet<>(Arrays.asList(
        "a!applycomponents", "a!applycomponentswithstartindex", "a!filtercomponents",
        "a!reducecomponents", "a!rejectcomponents"
    ));

    /**
     * Lowercase keyword names; createChildTreeContext lowercases each prepended token before the
     * lookup, so "Columns" also matches.
     */
    private static final Set<String> TRACKED_GRID_FIELD_PARAMETERS = new HashSet<>(Arrays
        .asList("columns", "selectionsaveinto", "pagingsaveinto"));

    /**
     * Removed from the dependent ids after a gridfield is post-visited, so fv!row does not
     * propagate to the expressions enclosing the grid.
     */
    final static Id FV_ROW_ID = new Id(Domain.FV, "row");

    /**
     * A dispatcher that holds important information we collect while traversing the expression tree.
     */
    private final GridFieldRecordReferenceVisitorState state;

    /**
     * A final collection of all the results.
     */
    private final GridFieldRecordReferenceVisitorResults results;

    /**
     * Functions that perform repetitive computations/handling of our results.
     */
    private final GridFieldRecordReferenceVisitorSupport support;

    /**
     * The expression environment we are producing results for. Used for feature toggles and by the support.
     */
    private final ExpressionEnvironment expressionEnvironment;

    /**
     * Tells us whether or not we arrived at the current node under the tracked gridfield parameters.
     */
    private final boolean inGridFieldTrackedParameter;

    /**
     * A function for resolving Ids to Rule objects.
     */
    private final Function<Id, Rule> initialRuleResolver;

    /**
     * A function for resolving ids to rules that takes into account ids that could be related to the current sail
     * (ids that can be found in the ruleIdtoRuleObject map) as well as those that are not (the initial rule resolver).
     */
    private final Function<Id, Rule> localIdAwareRuleResolver;

    /**
     * A function for resolving FunctionIds to public expression function objects. Used to detect looping functions.
     */
    private final Function<Id, Evaluable> publicFunctionResolver;

    /**
     * Map for storing the relationship between let bound variable ids or the parameter ids tied to a rule input, and the said rule.
     */
    private final Map<Id, Rule> ruleIdToRuleObject;

    /**
     * Keep track of all visited rules in the execution tree in order to prevent stack overflows of infinite loops from recursive rules.
     */
    private final Set<String> visitedRulesHigherInStack;

    /**
     * True when we are still inside the parent gridField
     * scope of the visitor.
     */
    private boolean inGridField;

    /**
     * True when we are inside an abstract let tree.
     */
    private boolean atAbstractLet = false;

    /**
     * Ordered list of the states collected by the child visitors of each body element of the current node, used for example
     * to connect the reference trackers of an ri!saveinto target to the ri!value.
     */
    private List<GridFieldRecordReferenceVisitorState> bodyResults;

    /**
     * Holds the results/information regarding a rule invocation that needs to be tracked.
     */
    private GridFieldRecordReferenceVisitorState ruleResults;

    /**
     * A constructor used for storing information at the leaf node level.
     *
     * @param ruleResolver Function that resolves an Id to a Rule
     * @param publicFunctionResolver Function that resolves IDs to expression functions
     * @param expressionEnvironment An ExpressionEnvironment object, containing system context
     */
    public GridFieldRecordReferenceVisitor(Function<Id, Rule> ruleResolver,
                                           Function<Id, Evaluable> publicFunctionResolver,
                                           ExpressionEnvironment expressionEnvironment) {
        // A root visitor always starts outside the tracked gridfield parameters.
        this(ruleResolver, publicFunctionResolver, expressionEnvironment, false);
    }

    /**
     * A constructor for storing information at the leaf node level.
     *
     * @param ruleResolver Function that resolves an Id to a Rule
     * @param publicFunctionResolver Function that resolves IDs to expression functions
     * @param expressionEnvironment An ExpressionEnvironment object, containing system context
     * @param inGridFieldTrackedParameter Boolean representing if the current node was reached under the tracked gridfield parameters
     */
    GridFieldRecordReferenceVisitor(Function<Id, Rule> ruleResolver,
                                    Function<Id, Evaluable> publicFunctionResolver,
                                    ExpressionEnvironment expressionEnvironment,
                                    boolean inGridFieldTrackedParameter) {
        // The root owns fresh state, results and support; child visitors get their own state and
        // support but share this results object.
        final GridFieldRecordReferenceVisitorState newState = new GridFieldRecordReferenceVisitorState();
        final GridFieldRecordReferenceVisitorResults newResults = new GridFieldRecordReferenceVisitorResults();
        final GridFieldRecordReferenceVisitorSupport newSupport = new GridFieldRecordReferenceVisitorSupport(newState, newResults,
            expressionEnvironment);
        this.publicFunctionResolver = publicFunctionResolver;
        this.results = newResults;
        this.state = newState;
        this.support = newSupport;
        this.expressionEnvironment = expressionEnvironment;
        this.initialRuleResolver = ruleResolver;
        this.ruleIdToRuleObject = new HashMap<>();
        // The resolver reads this visitor's map when it is called, so rule ids bound later at this
        // level still resolve.
        this.localIdAwareRuleResolver = id -> support.resolveIdToRuleForExecution(id, initialRuleResolver, ruleIdToRuleObject);
        this.bodyResults = new LinkedList<>();
        this.inGridField = false;
        this.inGridFieldTrackedParameter = inGridFieldTrackedParameter;
        this.visitedRulesHigherInStack = new HashSet<>();
    }

    /**
     * A constructor for child visitors, which share the results object with their parent and store their own state
     * to be merged in at the parent level.
     * @param ruleResolver Function that resolves an Id to a Rule
     * @param publicFunctionResolver Function that resolves IDs to expression functions
     * @param expressionEnvironment An ExpressionEnvironment object, containing system context
     * @param inGridField true if we are still inside the parent gridField
     * @param inGridFieldTrackedParameter true if we are in the tracked parameter we are interested in tracking
     * @param newState {@link GridFieldRecordReferenceVisitorState} object to store results
     * @param newResults {@link GridFieldRecordReferenceVisitorResults} object to store results
     * @param ruleIdToRuleObject Map for storing the relationship between rule input parameter ids and the said rule
     * @param newSupport {@link GridFieldRecordReferenceVisitorSupport}
     * @param visitedRulesHigherInStack Set of visited rules in the current execution tree.
     */
    private GridFieldRecordReferenceVisitor(Function<Id, Rule> ruleResolver,
                                            Function<Id, Evaluable> publicFunctionResolver,
                                            ExpressionEnvironment expressionEnvironment,
                                            boolean inGridField,
                                            boolean inGridFieldTrackedParameter,
                                            GridFieldRecordReferenceVisitorState newState,
                                            GridFieldRecordReferenceVisitorResults newResults,
                                            Map<Id, Rule> ruleIdToRuleObject,
                                            GridFieldRecordReferenceVisitorSupport newSupport,
                                            Set<String> visitedRulesHigherInStack) {
        this.publicFunctionResolver = publicFunctionResolver;
        this.results = newResults;
        this.state = newState;
        this.support = newSupport;
        this.expressionEnvironment = expressionEnvironment;
        this.initialRuleResolver = ruleResolver;
        this.localIdAwareRuleResolver = id -> support.resolveIdToRuleForExecution(id, initialRuleResolver, ruleIdToRuleObject);
        this.bodyResults = new LinkedList<>();
        // This map is either the parent's own map (at an abstract let) or a copy, as decided in
        // createChildVisitor.
        this.ruleIdToRuleObject = ruleIdToRuleObject;
        this.inGridField = inGridField;
        this.inGridFieldTrackedParameter = inGridFieldTrackedParameter;
        // The parent passes a copy, so this set holds only the rules above this node and never
        // those of sibling branches.
        this.visitedRulesHigherInStack = visitedRulesHigherInStack;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean traverseRule(Rule rule) {
        // System rules are never traversed and never enter the visited set.
        if (rule.isSystem()) {
            return false;
        }
        // A rule already on the path from the root is not entered again, which stops recursive
        // rules. The same rule used in two sibling branches is traversed in both, because each
        // child gets a copy of the set.
        if (visitedRulesHigherInStack.contains(rule.getUuid())) {
            if (expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles()
                .fieldTrackerRecursiveRuleFallbackEnabled()) {
                // Fallback only happens with the toggle on; otherwise the recursive call is just
                // skipped.
                support.handleRecursiveRule(rule.getName());
            }
            return false;
        } else {
            visitedRulesHigherInStack.add(rule.getUuid());
            return true;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Function<Id, Rule> getRuleResolver() {
        return localIdAwareRuleResolver;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visitChildResult(GridFieldRecordReferenceVisitorResults childResult) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeContext createChildTreeContext(Tree childTree, int childTreeIndex, String keyword) {
        final boolean tokenMatchesTrackedParam = childTree.getPrependedSourceTokens().stream().anyMatch(tokenText -> {
            if (tokenText.getToken() instanceof Id) {
                final String parameterName = ((Id) tokenText.getToken()).getName().toLowerCase();
                return TRACKED_GRID_FIELD_PARAMETERS.contains(parameterName);
            }
            return false;
        });

        // && binds tighter than ||: a node already under a tracked parameter passes that on to its
        // whole subtree. Otherwise the child must be inside a gridfield and carry a tracked
        // keyword, e.g. "selectionSaveInto:".
        return new GridFieldReferenceVisitorContext(false, inGridFieldTrackedParameter || inGridField && tokenMatchesTrackedParam);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeContext createRuleTreeContext(Rule rule, Id[] parameterIds, Tree[] ruleInputs) {
        // A rule body keeps the caller's tracked flag; keywords are not rechecked for rule trees.
        return new GridFieldReferenceVisitorContext(true, parameterIds, ruleInputs, inGridFieldTrackedParameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GridFieldRecordReferenceVisitorResults getResult() {
        return results;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TreeVisitor<GridFieldRecordReferenceVisitorResults> createChildVisitor(TreeContext treeContext) {
        final GridFieldRecordReferenceVisitorState childState = new GridFieldRecordReferenceVisitorState();
        // The cast assumes the context came from createChildTreeContext or createRuleTreeContext.
        final GridFieldReferenceVisitorContext context = (GridFieldReferenceVisitorContext) treeContext;
        Map<Id, Rule> childRuleIdToRuleObject = new HashMap<>();
        // If we don't have rule inputs to the current rule, we are dealing with a subtree of the current rule and therefore we want to pass down
        // the current ruleIdToRuleObject map.
        if (!context.isBuildingForRule()) {
            // At an abstract let the children share this visitor's map, so rules bound there stay visible to the later
            // arguments; otherwise the children get a copy.
            if (atAbstractLet) {
                childRuleIdToRuleObject = ruleIdToRuleObject;
            } else {
                childRuleIdToRuleObject.putAll(ruleIdToRuleObject);
            }
            // Entries are added in the order children are created, so index i of bodyResults is
            // expected to match body element i in the post-visits (Save, let, select and function
            // calls rely on this).
            bodyResults.add(childState);
        } else {
            final Tree[] ruleInputs = context.getRuleInputs();
            final Id[] parameterIds = context.getRuleParameterIds();
            if (ruleInputs != null) {
                // A rule input that is a variable resolving to a rule maps the matching parameter
                // id to that rule, so the rule body can resolve its ri! input to the passed rule.
                for (int idx = 0; idx < ruleInputs.length; idx++) {
                    Tree input = ruleInputs[idx];
                    if (input instanceof DeferredArgumentLiteral) {
                        if (expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles()
                            .fieldTrackerDeferredRuleInputFallbackEnabled()) {
                            support.handleUnsupportedDeferredRuleInput(input.toString().trim());
                        }
                    }
                    if (input instanceof Variable) {
                        final Rule potentialPassedRule = support.resolveIdToRule(input.getId(), initialRuleResolver, ruleIdToRuleObject);
                        if (potentialPassedRule != null) {
                            childRuleIdToRuleObject.put(parameterIds[idx], potentialPassedRule);
                        }
                    }
                }
            }
            // Kept so the rule's results can be merged in during the post-visit actions.
            this.ruleResults = childState;
        }
        // If the current visitor object that represents the parent node has failed, we need to prevent spawning more visitors that
        // contain children of this parent.
        if (results.getFailedStatus()) {
            // The child state has already been added to bodyResults or ruleResults above, so
            // post-visits still see an entry for this child, just an empty one.
            return null;
        }

        /*
            Creating a new support because we want the new children visitors to be able to populate their own state as they do their work while
            keeping the global state as intact as possible until a fallback happens in which case we need everything that was collected
            to be at the results object.
         */
        final GridFieldRecordReferenceVisitorSupport childSupport = new GridFieldRecordReferenceVisitorSupport(childState, results,
            expressionEnvironment);
        // Each child gets its own copy so that rules entered in one branch do not block the same
        // rule in a sibling branch.
        final Set<String> childVisitedRulesHigherInStack = new HashSet<>(visitedRulesHigherInStack);
        return new GridFieldRecordReferenceVisitor(initialRuleResolver, publicFunctionResolver, expressionEnvironment, inGridField,
            context.isInGridFieldTrackedParameter(), childState, results, childRuleIdToRuleObject, childSupport, childVisitedRulesHigherInStack);
    }

    /**
     * Adds the referenced record relationship, search result or field to the global results when under a tracked
     * gridfield parameter, otherwise to the current dependencies.
     */
    @Override
    public void visit(RecordBasedLiteralObjectReference recordBasedLiteralObjectReference) {
        final List<RecordReferenceVisitorResults> listOfResultsToAddTo = new ArrayList<>();
        // Under a tracked parameter the reference goes straight into the global results; otherwise
        // it goes into the current dependencies, which parent post-visits attach to variable
        // trackers.
        listOfResultsToAddTo.add(inGridFieldTrackedParameter ? results.getResults() : state.getCurrentDependencies());

        for (RecordReferenceVisitorResults resultsToAddTo : listOfResultsToAddTo) {
            final RecordRelationshipData recordRelationshipData = recordBasedLiteralObjectReference.getRelationShipData();
            // Relationship data is recorded whatever the kind of reference.
            if (recordRelationshipData != null) {
                resultsToAddTo.getRecordRelationships()
                    .computeIfAbsent(recordBasedLiteralObjectReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
                    .add(recordRelationshipData);
            }
            // Field snippet references are recorded as search results instead of as record fields.
            if (recordBasedLiteralObjectReference instanceof LiteralRecordFieldSnippetsReference) {
                final LiteralRecordFieldSnippetsReference searchReference = (LiteralRecordFieldSnippetsReference) recordBasedLiteralObjectReference;
                final String queryInfo = new RecordSearchResultReference(
                    searchReference.getBaseRecordTypeUuid(),
                    searchReference.getRelationshipPath(),
                    searchReference.getUuid(),
                    searchReference.getSearchResultOption()).toString();
                final RecordSearchResultData recordSearchResultData = RecordSearchResultData.RecordSearchResultDataBuilder.init()
                    .baseRecordTypeUuid(searchReference.getBaseRecordTypeUuid())
                    .recordFieldUuid(searchReference.getUuid())
                    .searchResultOption(searchReference.getSearchResultOption())
                    .queryInfo(queryInfo)
                    .build();
                resultsToAddTo.getRecordSearchResults()
                    .computeIfAbsent(searchReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
                    .add(recordSearchResultData);
            } else {
                final RecordFieldData recordFieldData = recordBasedLiteralObjectReference.getRecordFieldData();
                if (recordFieldData != null) {
                    resultsToAddTo.getRecordFields()
                        .computeIfAbsent(recordBasedLiteralObjectReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
                        .add(recordFieldData);
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(Select select) {
        final Tree selectBase = select.getBase();
        if (selectBase instanceof Variable) {
            final Id baseId = selectBase.getId();
            // rv!record used as the base of a select counts as referenced, just like a bare
            // rv!record variable.
            if (RecordVariableBindings.RV_RECORD.equals(baseId)) {
                results.getResults().setRvRecordReferenced(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(Variable variable) {
        final Id variableId = variable.getId();
        final Domain variableDomain = variableId.getDomain();

        // A let-bound variable that resolves to a rule binds the let id to that rule. At an
        // abstract let the map is shared, so later arguments resolve the let variable to the rule.
        final Rule rule = support.resolveIdToRule(variableId, initialRuleResolver, ruleIdToRuleObject);
        if (rule != null) {
            if (variable.getLetBinding() != null) {
                ruleIdToRuleObject.put(variable.getLetBinding(), rule);
            }
        }
        if (RecordVariableBindings.RV_RECORD.equals(variableId)) {
            results.getResults().setRvRecordReferenced(true);
        }
        // Outside the local and ri domains only fv!row, fv!item and fv!value become dependencies;
        // other ids are ignored. Local and ri ids always become dependencies and are also marked
        // as tracked under a tracked parameter.
        if (!Domain.LOCAL.isDomain(variableDomain) && !Domain.RI.isDomain(variableDomain)) {
            if (FV_ROW_ID.equals(variableId) || FV_ITEM_ID.equals(variableId) || FV_VALUE_ID.equals(variableId)) {
                state.getExpressionDependentIds().add(variableId);
            }
        } else {
            if (inGridFieldTrackedParameter) {
                state.getGridFieldTrackedParameterIds().add(variableId);
            }
            state.getExpressionDependentIds().add(variableId);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void visit(FreeformRule freeformRule) {
        // Once set, the flag stays true for this visitor and is passed to every child visitor it
        // creates afterward.
        if ("a!gridfield_v3".equals(freeformRule.getId().getName().toLowerCase())
            || "a!gridfield_v2".equals(freeformRule.getId().getName().toLowerCase())) {
            this.inGridField = true;
        }

        RuleTraversingTreeVisitor.super.visit(freeformRule);

    }

    /**
     * Marks that this visitor is at an abstract let, so its children share the rule map.
     */
    @Override
    public void visit(AbstractLetFunction abstractLetFunction) {
        // Stays set for the rest of this visitor's life; createChildVisitor reads it to decide
        // whether to share or copy the rule map.
        this.atAbstractLet = true;
    }

    /**
     * The postvisiting actions for a save connect the state found for the ri!value argument
     * to the id of the ri!target argument.
     */
    @Override
    public void postVisitActions(Save save) {
        final Id[] parameterIds = save.getParameterIds();
        final Tree[] body = save.getBody();

        Id targetId = null;
        GridFieldRecordReferenceVisitorState sourceState = null;

        // ri!target takes the id of the tree in that body slot, and ri!value takes the state of
        // the child at the same index. Either may stay null when its parameter is absent or, for
        // ri!value, when no child state exists at that index.
        for (int idx = 0; idx < parameterIds.length; idx++) {
            final Id parameter = parameterIds[idx];
            if ("ri!target".equalsIgnoreCase(parameter.getName())) {
                final Tree target = body[idx];
                targetId = target.getId();
            } else if ("ri!value".equalsIgnoreCase(parameter.getName()) && bodyResults.size() > idx) {
                sourceState = bodyResults.get(idx);
            }
        }

        support.updateSaveTracker(targetId, sourceState);
    }

    /**
     * The postvisit actions for an AbstractLet tree merge the state of the final body element and check the let variables
     * for tracked ids.
     */
    @Override
    public void postVisitActions(AbstractLetFunction abstractLetFunction) {
        final Args args = abstractLetFunction.getArgs();
        final String[] keywords = args.getKeywords();
        // Without keywords nothing is merged at all.
        if (keywords == null) {
            return;
        }

        // Only the state of the last body element, the let body, is merged here; the variable
        // definitions are connected through checkForTrackedIds. This needs at least one body
        // result.
        support.mergeChildVisitorState(bodyResults.get(bodyResults.size() - 1));

        /*
            The final keyword belongs to the let body rather than a let variable, so it is chopped off. Null keywords are
            converted to null ids.
         */
        final String[] keywordsWithoutFinal = Arrays.copyOfRange(keywords, 0, keywords.length - 1);
        Id[] letVariableIds = Arrays.stream(keywordsWithoutFinal)
            .map(keyword -> keyword == null ? null : new Id(keyword))
            .collect(Collectors.toList())
            .toArray(new Id[0]);

        /*
        For null let variable ids we check if the body for that variable is a single variable
        and if it is, pull the id from that variable. Otherwise just leave the id as null.
         */
        for (int idx = letVariableIds.length - 1; idx >= 0; idx--) {
            if (letVariableIds[idx] == null) {
                final Tree nullElement = abstractLetFunction.getBody()[idx];
                if (nullElement instanceof Variable) {
                    letVariableIds[idx] = nullElement.getId();
                }
            }
        }
        // Variables are checked from the last to the first.
        for (int idx = letVariableIds.length - 1; idx >= 0; idx--) {
            support.checkForTrackedIds(letVariableIds, idx, abstractLetFunction.getBody(), bodyResults);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postVisitActions(FreeformRule freeformRule) {
        // Child states are merged first; rule results and tracked inputs follow.
        postVisitActions((Tree) freeformRule);

        final String freeformRuleName = freeformRule.getId().getName().toLowerCase();
        if (UNSUPPORTED_LOOPING_SYSRULES.contains(freeformRuleName)) {
            // Looping component sysrules are not supported; fall back when the feature toggle is on.
            if (expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles()
                .fieldTrackerLoopingFunctionFallbackEnabled()) {
                support.handleUnsupportedLoopingFunctionOrSysrule(freeformRule.toString());
            }
        }
        support.mergeChildVisitorState(ruleResults);
        Id[] parameterIds = freeformRule.getParameterIds(getRuleResolver());

        Id targetId = null;
        GridFieldRecordReferenceVisitorState sourceState = null;

        for (int idx = 0; idx < parameterIds.length; idx++) {
            final Id parameter = parameterIds[idx];
            // Here the target is the ri!saveinto parameter id itself, unlike a Save, where it is
            // the id of the target tree.
            if ("ri!saveinto".equals(parameter.getName().toLowerCase())) {
                targetId = parameterIds[idx];
            } else if ("ri!value".equals(parameter.getName().toLowerCase())) {
                sourceState = bodyResults.get(idx);
            }
        }

        // The save tracker is only updated when both ri!saveinto and ri!value are present.
        if (targetId != null && sourceState != null) {
            support.updateSaveTracker(targetId, sourceState);
        }
        // a!foreach's items reach the expression as fv!item, so tracked inputs passed to items are
        // matched against fv!item.
        if ("a!foreach".equals(freeformRuleName)) {
            parameterIds = Arrays.stream(parameterIds)
                .map(id -> RI_ITEMS_ID.equals(id) ? FV_ITEM_ID : id)
                .collect(Collectors.toList()).toArray(parameterIds);
        }
        support.checkForTrackedRuleInputs(parameterIds, freeformRule.getBody(), bodyResults);
        if ("a!gridfield_v3".equals(freeformRuleName) || "a!gridfield_v2".equals(freeformRuleName)) {
            // fv!row is scoped to the grid and must not reach the grid's dependents.
            state.getExpressionDependentIds().remove(FV_ROW_ID);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void postVisitActions(FunctionCall functionCall) {
        postVisitActions((Tree) functionCall);

        // Looping functions are not supported; fall back when the feature toggle is on.
        if (publicFunctionResolver.apply(functionCall.getId()) instanceof LoopingFunction) {
            if (expressionEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles()
                .fieldTrackerLoopingFunctionFallbackEnabled()) {
                support.handleUnsupportedLoopingFunctionOrSysrule(functionCall.toString());
            }
        }
        // index() is handled like a select, with body element 0 as the value being indexed. Its
        // children are then merged, and merged again by the generic post-visit above.
        if ("index".equals(functionCall.getId().getKey().toLowerCase())) {
            for (Id id : bodyResults.get(0).getExpressionDependentIds()) {
                for (GridFieldRecordReferenceVisitorState state : bodyResults) {
                    final RecordReferenceVisitorResults selectResults = state.getCurrentDependencies();
                    final Set<Id> selectionDependentIds = state.getExpressionDependentIds();
                    if (selectResults.isEmpty() && selectionDependentIds.isEmpty()) {
                        continue;
                    }

                    final GridFieldReferenceTracker newRecordReferences = state.getVariableReferenceTrackerMap()
                        .computeIfAbsent(id, newId -> new GridFieldReferenceTracker());
                    newRecordReferences.getReferences().mergeRecordReferenceResults(selectResults);
                    newRecordReferences.getUnresolvedIds().addAll(selectionDependentIds);

                    for (Id dependentId : selectionDependentIds) {
                        final GridFieldReferenceTracker dependentReferenceTracker = state.getVariableReferenceTrackerMap()
                            .computeIfAbsent(dependentId, newId -> new GridFieldReferenceTracker());
                        dependentReferenceTracker.getIdsReferencedBy().add(id);
                    }
                }
            }
            for (GridFieldRecordReferenceVisitorState result : bodyResults) {
                support.mergeChildVisitorState(result);
            }
        }
        // Rule results are merged after the body states.
        support.mergeChildVisitorState(ruleResults);

        final Id[] parameterIds = functionCall.getParameterIds(getRuleResolver());
        support.checkForTrackedRuleInputs(parameterIds, functionCall.getBody(), bodyResults);
    }

    /**
     * The generic postvisit for actions simply aggregates up all the child visitors results without changing anything.
     */
    @Override
    public void postVisitActions(Tree tree) {
        for (GridFieldRecordReferenceVisitorState result : bodyResults) {
            support.mergeChildVisitorState(result);
        }
    }

    /**
     * Maps the ri!value parameter of a match to fv!value and checks the match arguments for tracked rule inputs.
     */
    @Override
    public void postVisitActions(Match match) {
        Id[] parameterIds = match.getParameterIds();
        // A match exposes its value as fv!value, so ri!value is renamed before the tracked inputs
        // are checked.
        parameterIds = Arrays.stream(parameterIds)
            .map(id -> RI_VALUE_ID.equals(id) ? FV_VALUE_ID : id)
            .collect(Collectors.toList()).toArray(parameterIds);

        support.checkForTrackedRuleInputs(parameterIds, match.getBody(), bodyResults);
    }

    /**
     * For every id the selected base depends on, records the dependencies found in each part of the select
     * in that id's reference tracker, then aggregates up all the child visitors results.
     */
    @Override
    public void postVisitActions(Select select) {
        // Body element 0 is the base. Example: for local!x.field, local!x gets a tracker holding
        // the references and ids found in each part, and each of those ids lists local!x in its
        // idsReferencedBy. This needs at least one body result.
        for (Id id : bodyResults.get(0).getExpressionDependentIds()) {
            for (GridFieldRecordReferenceVisitorState state : bodyResults) {
                final RecordReferenceVisitorResults selectResults = state.getCurrentDependencies();
                final Set<Id> selectionDependentIds = state.getExpressionDependentIds();
                // Parts with no references and no dependent ids get no tracker.
                if (selectResults.isEmpty() && selectionDependentIds.isEmpty()) {
                    continue;
                }

                final GridFieldReferenceTracker newRecordReferences = state.getVariableReferenceTrackerMap()
                    .computeIfAbsent(id, newId -> new GridFieldReferenceTracker());
                newRecordReferences.getReferences().mergeRecordReferenceResults(selectResults);
                newRecordReferences.getUnresolvedIds().addAll(selectionDependentIds);

                for (Id dependentId : selectionDependentIds) {
                    final GridFieldReferenceTracker dependentReferenceTracker = state.getVariableReferenceTrackerMap()
                        .computeIfAbsent(dependentId, newId -> new GridFieldReferenceTracker());
                    dependentReferenceTracker.getIdsReferencedBy().add(id);
                }
            }
        }
        for (GridFieldRecordReferenceVisitorState result : bodyResults) {
            support.mergeChildVisitorState(result);
        }
    }
}
