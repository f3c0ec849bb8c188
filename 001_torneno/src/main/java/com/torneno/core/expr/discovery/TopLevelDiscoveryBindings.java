/*
 * Collects everything a discovery pass reports about an expression: constants, references,
 * variables, types, rules, literal uuids and record-type references. Each reporting callback first
 * checks the configured Discovery.Limit and drops anything in a category the limit excludes. The
 * query methods then merge these collections into derived, line-tagged results. Rule ids and uuids
 * come from both recorded references and inline Rule evaluables, with optional system-rule
 * filtering through the rule repository. Type infos come from used types, TypeEvaluables and
 * invalid type-domain ids, and are mapped to QNames or type ids. A stack of open FreeformRules
 * links deferred tree evaluables to their enclosing rule, so pushes and pops must be paired by
 * callers.
 */
package com.torneno.core.expr.discovery;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordSearchResultData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.bind.ObjsWithLines;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.TypeDeactivation;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.DeferredTreeEvaluable;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.type.PortableDatatype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Holds every collection the discovery callbacks fill. Each recording method returns without
 * storing when the limit excludes its category, so the matching getter then reports nothing for
 * that category.
 */
public final class TopLevelDiscoveryBindings extends DiscoveryBindings {

    /**
     * These five flags are fixed at construction and exposed through the overriding accessors.
     * Here, only limit, withinRules and collectDeferredTreeEvaluableFlag change behaviour;
     * informParent and onlyInspectDesignerRules are only returned.
     */
    private final boolean informParent;
    private final boolean withinRules;
    private final boolean collectDeferredTreeEvaluableFlag;
    /**
     * includeEvaluable gates constants, references, evaluables, rule names, literal uuids,
     * parent-rule tracking and record data. includeVariable gates id chains, invalid ids and
     * default-domain bindings. includeType gates types and type-call collection.
     */
    private final Discovery.Limit limit;
    private final boolean onlyInspectDesignerRules;

    /**
     * Plain HashSets: an id used many times is stored once, and iteration order is unspecified.
     */
    private final Set<Id> cons;
    private final Set<Id> ref;
    private final Set<Id> invalid;
    private final Set<Id> invalidEvaluable;
    /**
     * Line-tagged twin of invalidEvaluable, and the one of the two that feeds the invalid type
     * infos. The same id on two lines yields one entry in invalidEvaluable and one pair per line
     * here.
     */
    private final Set<ObjsWithLines.IdWithLine> invalidEvaluableWithLines;
    private final Set<Id> invalidConstant;
    private final Set<Id> bindingsWithDefaultDomain;
    private final Set<Type> type;
    /**
     * Line-tagged twin of type; only this set is read by the type-info queries.
     */
    private final Set<ObjsWithLines.TypeWithLine> typeWithLines;
    /**
     * Keyed by id, so a later evaluable for the same id replaces the earlier one, while
     * evaluablesWithLine keeps every evaluable/line pair. The rule and type queries read only the
     * line-tagged set.
     */
    private final Map<Id, Evaluable> evaluable;
    private final Set<ObjsWithLines.EvaluableWithLine> evaluablesWithLine;
    private final Set<IdChain> idChains;
    /**
     * Insertion-ordered sets filled by ruleName; the ...WithLines variants keep one pair per
     * reporting line.
     */
    private final Set<String> ruleNames;
    private final Set<Long> ruleIds;
    private final Set<ObjsWithLines.RuleIdWithLine> ruleIdsWithLines;
    private final Set<String> ruleUuids;
    private final Set<ObjsWithLines.RuleUuidWithLine> ruleUuidsWithLines;
    private final Set<ObjsWithLines.LiteralUuidWithLine> literalUuidsWithLines;
    private final Set<Id> treeEvaluables;
    /**
     * Type calls grouped by the QName they were reported with, in arrival order. Filled only when
     * both includeType and collectDeferredTreeEvaluableFlag are set.
     */
    private final Map<QName, List<TypeCall>> typeConstructorCollector;
    /**
     * Maps each collected type call or freeform rule to the FreeformRule that was on top of
     * currentParent when it was collected. Items collected with an empty stack get no entry.
     */
    private final Map<DeferredTreeEvaluable, DeferredTreeEvaluable> parentRules;
    /**
     * Innermost open parent rule is on top; maintained by setCurrentParentRule and
     * popCurrentParentRule.
     */
    private final Stack<FreeformRule> currentParent;
    /**
     * These string maps group child uuids under an owning uuid (site, portal, record type or
     * control panel). The inner LinkedHashSets keep first-seen order and store a repeated child
     * under the same owner once.
     */
    private final Map<String, Set<String>> sitePageUuids;
    private final Map<String, Set<String>> portalPageUuids;
    private final Map<String, Set<String>> recordActionUuids;
    private final Map<String, Set<String>> userFilterUuids;
    /**
     * Plain field, metadata and properties variants all land in this one map under the base record
     * type uuid.
     */
    private final Map<String, Set<RecordFieldData>> recordFields;
    private final Map<String, Set<RecordSearchResultData>> recordSearchResults;
    private final Map<String, Set<RecordRelationshipData>> recordRelationships;
    private final Map<String, Set<String>> controlPanelInterfaceTypeUuids;
    /**
     * Every token text each invalid id appeared with, so invalid type ids can be reported once per
     * occurrence line.
     */
    private final Map<Id, Set<TokenText>> invalidIdToTokenTexts;

    TopLevelDiscoveryBindings(
            final Session session,
            final DiscoveryBindings parent,
            final Domain defaultDomain,
            final boolean informParent,
            final boolean withinRules,
            final boolean collectDeferredTreeEvaluableFlag,
            final boolean onlyInspectDesignerRules,
            final Discovery.Limit limit) {

        super(null, session, parent, defaultDomain);

        recordSearchResults = new LinkedHashMap<>();

        this.informParent = informParent;
        this.withinRules = withinRules;
        this.collectDeferredTreeEvaluableFlag = collectDeferredTreeEvaluableFlag;
        this.limit = limit;
        this.onlyInspectDesignerRules = onlyInspectDesignerRules;

        cons = new HashSet<>();
        ref = new HashSet<>();
        invalid = new HashSet<>();
        invalidEvaluable = new HashSet<>();
        invalidEvaluableWithLines = new HashSet<>();
        invalidConstant = new HashSet<>();
        bindingsWithDefaultDomain = new HashSet<>();
        type = new HashSet<>();
        typeWithLines = new HashSet<>();
        evaluable = new LinkedHashMap<>();
        evaluablesWithLine = new HashSet<>();
        idChains = new LinkedHashSet<>();
        ruleNames = new LinkedHashSet<>();
        ruleIds = new LinkedHashSet<>();
        ruleIdsWithLines = new LinkedHashSet<>();
        ruleUuids = new LinkedHashSet<>();
        ruleUuidsWithLines = new LinkedHashSet<>();
        literalUuidsWithLines = new LinkedHashSet<>();
        treeEvaluables = new LinkedHashSet<>();
        typeConstructorCollector = new LinkedHashMap<>();
        parentRules = new LinkedHashMap<>();
        currentParent = new Stack<>();
        sitePageUuids = new LinkedHashMap<>();
        portalPageUuids = new LinkedHashMap<>();
        recordActionUuids = new LinkedHashMap<>();
        userFilterUuids = new LinkedHashMap<>();
        recordFields = new LinkedHashMap<>();
        recordRelationships = new LinkedHashMap<>();
        controlPanelInterfaceTypeUuids = new LinkedHashMap<>();
        invalidIdToTokenTexts = new LinkedHashMap<>();
    }

    /**
     * Accessors overriding DiscoveryBindings that return the construction-time flags unchanged.
     */
    @Override
    boolean informParent() {
        return informParent;
    }

    @Override
    boolean collectDeferredTreeEvaluableFlag() {
        return collectDeferredTreeEvaluableFlag;
    }

    @Override
    Discovery.Limit limit() {
        return limit;
    }

    @Override
    public boolean onlyInspectDesignerRules() {
        return onlyInspectDesignerRules;
    }

    @Override
    boolean withinRules() {
        return withinRules;
    }

    @Override
    public void useConstant(final Id id) {
        if (!limit.includeEvaluable()) {
            return;
        }
        cons.add(id);
    }

    /**
     * Returns the live set rather than a copy, as do the other plain getters below. A caller that
     * modifies the result changes this object's data.
     */
    public Set<Id> getConstant() {
        return cons;
    }

    @Override
    public void useReference(final Id id) {
        if (!limit.includeEvaluable()) {
            return;
        }
        ref.add(id);
    }

    /**
     * With includeSystemRules false, builds a new set that leaves out ids whose domain Domain.SYS
     * recognises. With true, returns the live ref set itself. Example: refs for one user rule and
     * one system-domain rule give a one-element set with false and the original two-element set
     * with true.
     */
    public Set<Id> getReference(boolean includeSystemRules) {
        // useReference already filters, so this check only makes an excluded limit return a fresh
        // empty set instead of the live one.
        if (!limit.includeEvaluable()) {
            return new HashSet<>();
        }
        if (!includeSystemRules) {
            Set<Id> r = new HashSet<>();
            for (Id id : ref) {
                if (!Domain.SYS.isDomain(id.getDomain())) {
                    r.add(id);
                }
            }
            return r;
        }
        return ref;
    }

    @Override
    public void useIdChain(final IdChain id) {
        if (!limit.includeVariable()) {
            return;
        }
        idChains.add(id);
    }

	public Set<IdChain> getIdChains() {
		return idChains;
	}

    /**
     * Stores the type twice: in type for getType(), and as a (type, line) pair read by the
     * type-info queries. The line may be null since it is a boxed Integer.
     */
    @Override
    public void useType(final Type type, Integer line) {
        if (!limit.includeType()) {
            return;
        }
        this.type.add(type);
        typeWithLines.add(ObjsWithLines.type(type, line));
    }

    public Set<Type> getType() {
        return type;
    }

    @Override
    public void invalid(final Id id, final TokenText tokenText) {
        if (!limit.includeVariable()) {
            return;
        }
        invalid.add(id);
        // The inner set is created the first time an id is seen; later calls for the same id add
        // further token texts to it.
        invalidIdToTokenTexts.computeIfAbsent(id, v -> new HashSet<>()).add(tokenText);
    }

    public Set<Id> getInvalid() {
        return invalid;
    }

    @Override
    public void invalidConstant(final Id id) {
        if (!limit.includeEvaluable()) {
            return;
        }
        invalidConstant.add(id);
    }

    public Set<Id> getInvalidConstant() {
        return invalidConstant;
    }

    @Override
    public void bindingWithDefaultDomain(final Id id) {
        if (!limit.includeVariable()) {
            return;
        }
        bindingsWithDefaultDomain.add(id);
    }

    public Set<Id> getBindingsWithDefaultDomain() {
        return bindingsWithDefaultDomain;
    }

    @Override
    public void invalidEvaluable(final Id id, Integer line) {
        if (!limit.includeEvaluable()) {
            return;
        }
        invalidEvaluable.add(id);
        invalidEvaluableWithLines.add(ObjsWithLines.id(id, line));
    }

    public Set<Id> getInvalidEvaluable() {
        return invalidEvaluable;
    }

    @Override
    public void evaluable(final Id id, final Evaluable eval, Integer line) {
        if (!limit.includeEvaluable()) {
            return;
        }
        // put replaces any earlier evaluable for this id, while the add below keeps every
        // occurrence with its line.
        evaluable.put(id, eval);
        evaluablesWithLine.add(ObjsWithLines.evaluable(eval, line));
    }

    /**
     * Gated by includeType, unlike the FreeformRule overload, which uses includeEvaluable; both
     * also need collectDeferredTreeEvaluableFlag. The parentRules key type shows a TypeCall is a
     * DeferredTreeEvaluable.
     */
    @Override
    public void collectDeferredTreeEvaluable(final QName type, final TypeCall typeCall) {
        if (!limit.includeType()) {
            return;
        }
        if (!collectDeferredTreeEvaluableFlag) {
            return;
        }
        // Creates the list on the first call for a QName; later calls append, so repeated calls
        // for one type keep their order.
        List<TypeCall> typeCalls = typeConstructorCollector.get(type);
        if (null == typeCalls) {
            typeCalls = new ArrayList<>();
            typeConstructorCollector.put(type, typeCalls);
        }
        typeCalls.add(typeCall);
        // Without an open parent rule, the call is still collected by type but gets no parent
        // mapping.
        if (!currentParent.isEmpty()) {
            parentRules.put(typeCall, currentParent.peek());
        }
    }

    /**
     * Records only the parent link; a freeform rule reported with an empty stack leaves no trace
     * in this object.
     */
    @Override
    public void collectDeferredTreeEvaluable(final FreeformRule freeFormRule) {
        if (!limit.includeEvaluable()) {
            return;
        }
        if (!collectDeferredTreeEvaluableFlag) {
            return;
        }
        if (!currentParent.isEmpty()) {
            parentRules.put(freeFormRule, currentParent.peek());
        }
    }

    @Override
    public void setCurrentParentRule(final FreeformRule freeFormRule) {
        if (!limit.includeEvaluable()) {
            return;
        }
        // Push is skipped only when the flag is off and withinRules is on. popCurrentParentRule
        // applies the same test and both flags are final, so for one object pushes and pops are
        // either both done or both skipped.
        if (!collectDeferredTreeEvaluableFlag && withinRules) {
            return;
        }
        currentParent.push(freeFormRule);
    }

    @Override
    public void popCurrentParentRule() {
        if (!limit.includeEvaluable()) {
            return;
        }
        if (!collectDeferredTreeEvaluableFlag && withinRules) {
            return;
        }

        // Guards against an unmatched pop, which would otherwise throw EmptyStackException from
        // Stack.pop.
        if (!currentParent.isEmpty()) {
            currentParent.pop();
        }
    }

    public Map<QName, List<TypeCall>> getCollectedTypeConstructors() {
        return typeConstructorCollector;
    }

    public Map<DeferredTreeEvaluable, DeferredTreeEvaluable> getCollectedDeferredTreeEvaluables() {
        return parentRules;
    }

    public Map<Id, Evaluable> getEvaluable() {
        return evaluable;
    }

    @Override
    public void treeEvaluable(final Id id) {
        if (!limit.includeEvaluable()) {
            return;
        }
        treeEvaluables.add(id);
    }

    public Set<Id> getTreeEvaluables() {
        return treeEvaluables;
    }

    /**
     * Returns true only when every supplied key was new. With just a name, that means the name was
     * added; with just a uuid, the uuid was added; with both, both adds must succeed; with
     * neither, false. Example: a new name with an already-seen uuid gives true & false = false.
     */
    @Override
    public boolean ruleName(final String name, final Long ruleId, final String ruleUuid, Integer line) {
        // An excluded limit reports false, the same as a duplicate, and records nothing.
        if (!limit.includeEvaluable()) {
            return false;
        }
        // The rule id is recorded regardless of the returned status.
        if (ruleId != null) {
            ruleIds.add(ruleId);
            ruleIdsWithLines.add(ObjsWithLines.ruleId(ruleId, line));
        }
        boolean status = false;
        if (name != null) {
            status = ruleNames.add(name);
        }
        if (ruleUuid != null) {
            if (name == null) {
                status = ruleUuids.add(ruleUuid);
            } else {
                // Non-short-circuit, so the uuid is still stored when the name was a duplicate and
                // status is already false.
                status &= ruleUuids.add(ruleUuid); // We use the & operator
                                                   // intentionally
            }
            // Added whatever the status, so a duplicate uuid on a new line still gets its own
            // line-tagged entry.
            ruleUuidsWithLines.add(ObjsWithLines.ruleUuid(ruleUuid, line));
        }
        return status;
    }

    @Override
    public Set<String> getRuleNames() {
        return this.ruleNames;
    }

    public Set<Long> getRuleIds() {
        return this.ruleIds;
    }

    @Override
    public Set<String> getRuleUuids() {
        return this.ruleUuids;
    }

    /**
     * Drops line numbers and collects with Collectors.toSet, so an id seen on several lines
     * appears once, in no guaranteed order.
     */
    public Set<Long> getAllRuleIds(boolean includeSystemRules) {
        return getAllRuleIdsWithLines(includeSystemRules).stream().map(ObjsWithLines.ObjWithLine::get).collect(Collectors.toSet());
    }

    /**
     * Merges ids recorded by ruleName with content ids of inline Rule evaluables, each paired with
     * its line. Returns an empty set when evaluables are excluded.
     */
    public Set<ObjsWithLines.RuleIdWithLine> getAllRuleIdsWithLines(boolean includeSystemRules) {
        Set<ObjsWithLines.RuleIdWithLine> ruleIdsWithLines = new LinkedHashSet<>();
        if (limit.includeEvaluable()) {
            // System filtering costs one repository lookup per recorded id. An id whose lookup
            // returns null, or throws, is kept, so only ids positively known as system rules are
            // dropped.
            if (includeSystemRules) {
                ruleIdsWithLines.addAll(this.ruleIdsWithLines);
            } else {
                for (ObjsWithLines.RuleIdWithLine ruleIdWithLine : this.ruleIdsWithLines) {
                    try {
                        Rule rule = getAppianScriptContext().getExpressionEnvironment().getRuleRepository()
                                .getRuleByContentId(ruleIdWithLine.get());
                        if (rule == null || !rule.isSystem()) {
                            ruleIdsWithLines.add(ruleIdWithLine);
                        }
                    } catch (Exception e) {
                        // If the system rule check fails, keep the rule id.
                        ruleIdsWithLines.add(ruleIdWithLine);
                    }
                }
            }
            // Obtain IDs that come from inline Rule objects.
            for (ObjsWithLines.EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
                // Inline rules are filtered by their own isSystem flag without a lookup, and
                // skipped when they carry no content id.
                if (evaluableWithLine.get() instanceof Rule) {
                    Rule rule = (Rule) evaluableWithLine.get();
                    Long contentId = rule.getContentId();
                    if ((includeSystemRules || !rule.isSystem()) && contentId != null) {
                        ruleIdsWithLines.add(ObjsWithLines.ruleId(contentId, evaluableWithLine.line()));
                    }
                }
            }
        }
        return ruleIdsWithLines;
    }

    /**
     * Same merge as getAllRuleIdsWithLines, but keyed by uuid and looked up with getRuleByUuid. It
     * has no limit check of its own; when evaluables are excluded, both source sets stay empty, so
     * the result is empty too.
     */
    public Set<ObjsWithLines.RuleUuidWithLine> getAllRuleUuidsWithLines(boolean includeSystemRules) {
        Set<ObjsWithLines.RuleUuidWithLine> ruleUuids = new LinkedHashSet<>();
        if (includeSystemRules) {
            ruleUuids.addAll(ruleUuidsWithLines);
        } else {
            for (ObjsWithLines.RuleUuidWithLine ruleUuidWithLine : ruleUuidsWithLines) {
                try {
                    // As with rule ids, a null lookup result or an exception keeps the uuid.
                    Rule rule = getAppianScriptContext().getExpressionEnvironment().getRuleRepository()
                            .getRuleByUuid(ruleUuidWithLine.get());
                    if (rule == null || !rule.isSystem()) {
                        ruleUuids.add(ruleUuidWithLine);
                    }
                } catch (Exception e) {
                    // If the system rule check fails, keep the rule uuid.
                    ruleUuids.add(ruleUuidWithLine);
                }
            }
        }
        // Obtain Uuids that come from inline Rule objects.
        for (ObjsWithLines.EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
            Evaluable evaluable = evaluableWithLine.get();
            if (evaluable instanceof Rule) {
                Rule rule = (Rule) evaluable;
                String uuid = rule.getUuid();
                // An inline rule without a uuid contributes nothing.
                if (uuid != null && (includeSystemRules || !rule.isSystem())) {
                    ruleUuids.add(ObjsWithLines.ruleUuid(uuid, evaluableWithLine.line()));
                }
            }
        }
        return ruleUuids;
    }

    @Override
    public Set<Id> getAllVariables() {
        // Adds the ids reported through invalid(...) to the variables the superclass returns, so
        // unresolved variables are still listed.
        Set<Id> allVariables = super.getAllVariables();
        allVariables.addAll(getInvalid());
        return allVariables;
    }

    // Returns a set with all TypeInfos identified for this object, with one of
    // the following values in it:
    // -- the Type (if unambiguous)
    // -- the Id for type!xxxx.xxxx.xxxx
    // -- the Id for type!xxx
    private Set<ObjsWithLines.TypeInfoWithLine> getAllTypeInfosWithLines() {
        // Tags the sources by origin: useType types with evaluable=false, TypeEvaluable types with
        // evaluable=true, and invalid type-domain ids as built by getAllInvalidTypeInfosWithLines.
        // The HashSet gives no order, which the ordered result sets built from it inherit.
        Set<ObjsWithLines.TypeInfoWithLine> typeInfosWithLines = new HashSet<>();
        // Runs when either types or evaluables are included, because TypeEvaluables arrive through
        // the evaluable channel.
        if (limit.includeType() || limit.includeEvaluable()) {
            for (ObjsWithLines.TypeWithLine typeWithLine : this.typeWithLines) {
                typeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(typeWithLine.get(), false), typeWithLine.line()));
            }
            for (ObjsWithLines.EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
                // TypeEvaluables carry their reduced types with them.
                if (evaluableWithLine.get() instanceof TypeEvaluable) {
                    TypeEvaluable typeEvaluable = (TypeEvaluable) evaluableWithLine.get();
                    Type type = typeEvaluable.getType();
                    // A TypeEvaluable with no reduced type contributes nothing.
                    if (type != null) {
                        typeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(type, true), evaluableWithLine.line()));
                    }
                }
            }
            typeInfosWithLines.addAll(getAllInvalidTypeInfosWithLines());
        }
        return typeInfosWithLines;
    }

    // Returns a set with TypeInfos that identified as inavlid for this object,
    // with one of the following values in it:
    // -- the Id for type!xxxx.xxxx.xxxx
    // -- the Id for type!xxx
    private Set<ObjsWithLines.TypeInfoWithLine> getAllInvalidTypeInfosWithLines() {
        Set<ObjsWithLines.TypeInfoWithLine> invalidTypeInfosWithLines = new HashSet<>();
        if (limit.includeType() || limit.includeEvaluable()) {
            final Map<Id, Set<TokenText>> invalidWithTokenTexts = this.invalidIdToTokenTexts;
            for (Map.Entry<Id, Set<TokenText>> invalid : invalidWithTokenTexts.entrySet()) {
                Id id = invalid.getKey();
                // One line per recorded token text; an id seen on three tokens yields one lookup
                // line for each of them.
                List<Integer> lines = invalid.getValue().stream().map(tokenText -> TokenText.getLine(tokenText))
                        .collect(Collectors.toList());
                // Only ids in Domain.TYPE count; invalid variables in other domains are ignored
                // here.
                if (id != null && Domain.TYPE.equals(id.getDomain())) {
                    for (Integer line : lines) {
                        invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(id, false), line));
                    }
                }
            }
            Set<ObjsWithLines.IdWithLine> invalidEvaluable = this.invalidEvaluableWithLines;
            for (ObjsWithLines.IdWithLine idWithLine : invalidEvaluable) {
                Id id = idWithLine.get();
                // Ids from invalidEvaluable are marked evaluable=true, unlike those from
                // invalid(...).
                if (id != null && Domain.TYPE.equals(id.getDomain())) {
                    invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(id, true), idWithLine.line()));
                }
            }
        }
        return invalidTypeInfosWithLines;
    }

    public Set<ObjsWithLines.QNameWithLine> getAllTypeQNamesWithLines() {
        return getTypeQNamesWithLines(getAllTypeInfosWithLines());
    }

    public Set<ObjsWithLines.QNameWithLine> getAllInvalidTypeQNamesWithLines() {
        return getTypeQNamesWithLines(getAllInvalidTypeInfosWithLines());
    }

    /**
     * Returns nothing unless includeType is set, even though getAllTypeInfosWithLines also admits
     * evaluable-only limits. Type infos with no QName are skipped.
     */
    private Set<ObjsWithLines.QNameWithLine> getTypeQNamesWithLines(final Set<ObjsWithLines.TypeInfoWithLine> typeInfosWithLines) {
        Set<ObjsWithLines.QNameWithLine> qNamesWithLines = new LinkedHashSet<>();
        if (limit.includeType()) {
            // Create a set with all the QNames
            for (ObjsWithLines.TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
                QName qname = typeInfoWithLine.get().getQName();
                if (qname != null) {
                    // Strip off trailing '?list' if needed
                    String qNameString = qname.getLocalPart();
                    // Example: a local part "Item?list" becomes "Item" in the same namespace, so
                    // list and single uses of a type map to the same QName.
                    if (qNameString.endsWith("?list")) {
                        qname = new QName(qname.getNamespaceURI(), qNameString.substring(0,qNameString.length() - "?list".length()));
                    }
                    // we use qName with a line number, in case of duplicate QNames on different lines
                    qNamesWithLines.add(ObjsWithLines.qName(qname, typeInfoWithLine.line()));
                }
            }
        }
        return qNamesWithLines;
    }

    /**
     * Keeps a type id only when a datatype is found and TypeDeactivation does not report it
     * deactivated. Any exception from the datatype fetch or the check leaves active false, so an
     * unresolvable type is left out instead of failing the query.
     */
    public Set<ObjsWithLines.TypeIdWithLine> getTypeIdsForActiveTypesWithLines() {
        Set<ObjsWithLines.TypeIdWithLine> activeTypeIdsWithLines = new LinkedHashSet<>();
        if (limit.includeType()) {
            Set<ObjsWithLines.TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
            for (ObjsWithLines.TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
                TypeInfo typeInfo = typeInfoWithLine.get();
                Type type = typeInfo.getType();
                Integer line = typeInfoWithLine.line();
                boolean active = false;
                PortableDatatype datatype = null;
                Long typeId;
                // Known types give their datatype and id directly. Id-only infos resolve the id
                // through TypeInfo.getTypeId, then fetch the datatype from the thunk by that id.
                if (type != null) {
                    try {
                        datatype = type.getDatatype();
                    } catch (Exception e) { // NOPMD
                    }
                    typeId = type.getTypeId();
                } else {
                    // An info with neither a type nor a resolvable id is skipped.
                    Id id = typeInfo.getId();
                    if (id == null) {
                        continue;
                    }
                    typeId = typeInfo.getTypeId();
                    if (typeId == null) {
                        continue;
                    }
                    try {
                        datatype = getAppianScriptContext().getExpressionEnvironment().getThunk().getDatatype(typeId);
                    } catch (Exception e) { // NOPMD
                    }
                }
                try {
                    if (datatype != null) {
                        // Not active mean deactivated
                        active = !TypeDeactivation.isDeactivated(datatype);
                    }
                } catch (Exception e) { // NOPMD
                }
                if (active) {
                    // we use typeId with a line number, in case of duplicate TypeIds on different lines
                    activeTypeIdsWithLines.add(ObjsWithLines.typeId(typeId, line));
                }
            }
        }
        return activeTypeIdsWithLines;
    }

    /**
     * Like getTypeIdsForActiveTypesWithLines without the activity check. The type infos are
     * computed before the includeType test, but an excluded limit still returns an empty set.
     */
    public Set<ObjsWithLines.TypeIdWithLine> getAllTypeIdsWithLines() {
        Set<ObjsWithLines.TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
        Set<ObjsWithLines.TypeIdWithLine> typeIdsWithLines = new HashSet<>(typeInfosWithLines.size());
        if (limit.includeType()) {
            for (ObjsWithLines.TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
                TypeInfo typeInfo = typeInfoWithLine.get();
                // Reads the field directly, which gives the same value as getType().
                Type type =typeInfo.type;
                Long typeId;
                if (type != null) {
                    typeId = type.getTypeId();
                } else {
                    Id id = typeInfo.getId();
                    if (id == null) {
                        continue;
                    }
                    // May look the type up by name or parse its id from the namespace; a null
                    // result skips the info.
                    typeId = typeInfo.getTypeId();
                    if (typeId == null) {
                        continue;
                    }
                }
                // we use typeId with a line number, in case of duplicate TypeIds on different lines
                typeIdsWithLines.add(ObjsWithLines.typeId(typeId, typeInfoWithLine.line()));
            }
        }
        return typeIdsWithLines;
    }

    @Override
    public void useLiteralUuidWithRelationshipPath(final Type type, final String uuid, Integer line, final List<String> relationshipPath) {
        if (!limit.includeEvaluable()) {
            return;
        }
        // Stores the uuid together with its type, line and relationship path as one entry;
        // useLiteralUuid delegates here with an empty path.
        literalUuidsWithLines.add(ObjsWithLines.literalUuid(type, uuid, line, relationshipPath));
    }

    @Override
    public void useLiteralUuid(final Type type, final String uuid, Integer line) {
        useLiteralUuidWithRelationshipPath(type, uuid, line, Collections.emptyList());
    }

    public Set<ObjsWithLines.LiteralUuidWithLine> getLiteralUuidsWithLines() {
        return literalUuidsWithLines;
    }

    @Override
    public void addSitePageUuid(final String siteUuid, final String sitePageUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        sitePageUuids.computeIfAbsent(siteUuid, k -> new LinkedHashSet<>()).add(sitePageUuid);
    }

    public Map<String, Set<String>> getSitePageUuids() {
        return sitePageUuids;
    }

    @Override
    public void addPortalPageUuid(final String portalUuid, final String portalPageUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        portalPageUuids.computeIfAbsent(portalUuid, k -> new LinkedHashSet<>()).add(portalPageUuid);
    }

    public Map<String, Set<String>> getPortalPageUuids() {
        return portalPageUuids;
    }

    @Override
    public void addLiteralRecordActionUuid(String recordTypeUuid, String actionUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        recordActionUuids.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(actionUuid);
    }

    public Map<String, Set<String>> getRecordActionUuids() {
        return recordActionUuids;
    }

    @Override
    public void addLiteralUserFilterUuid(String recordTypeUuid, String userFilterUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        userFilterUuids.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(userFilterUuid);
    }

    public Map<String, Set<String>> getUserFilterUuids() {
        return userFilterUuids;
    }

    @Override
    public void addControlPanelInterfaceTypeUuid(String controlPanelUuid, String interfaceTypeUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        controlPanelInterfaceTypeUuids
                .computeIfAbsent(controlPanelUuid, k -> new LinkedHashSet<>())
            .add(interfaceTypeUuid);
    }

    public Map<String, Set<String>> getControlPanelInterfaceTypeUuids() {
        return controlPanelInterfaceTypeUuids;
    }

    /**
     * The three field variants build RecordFieldData with the same base type, field and path. They
     * differ only in whether metadata or a properties uuid is attached.
     */
    @Override
    public void addLiteralRecordField(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {
        if (!limit.includeEvaluable()) {
            return;
        }
        RecordFieldData recordField = RecordFieldData.RecordFieldDataBuilder.init()
            .baseRecordTypeUuid(recordTypeUuid)
            .recordFieldUuid(fieldIdentifier)
            .relationshipPath(relationshipPath)
            .build();
        recordFields.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(recordField);
    }

    /**
     * Same shape as addLiteralRecordField, but built as RecordSearchResultData and kept in a
     * separate map.
     */
    @Override
    public void addLiteralRecordSearchResult(String recordTypeUuid, String fieldIdentifier,
            List<String> relationshipPath) {
        if (!limit.includeEvaluable()) {
            return;
        }
        RecordSearchResultData recordSearchResultData = RecordSearchResultData.RecordSearchResultDataBuilder.init()
                .baseRecordTypeUuid(recordTypeUuid)
                .recordFieldUuid(fieldIdentifier)
                .relationshipPath(relationshipPath)
                .build();
        recordSearchResults.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(recordSearchResultData);
    }

    @Override
    public void addLiteralRecordFieldMetadata(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath, List<RecordFieldMetadata> recordFieldMetadata) {
        if (!limit.includeEvaluable()) {
            return;
        }
        RecordFieldData recordField = RecordFieldData.RecordFieldDataBuilder.init()
            .baseRecordTypeUuid(recordTypeUuid)
            .recordFieldUuid(fieldIdentifier)
            .relationshipPath(relationshipPath)
            .fieldMetadataList(recordFieldMetadata)
            .build();
        recordFields.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(recordField);
    }

    @Override
    public void addLiteralRecordFieldProperties(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath, String fieldPropertiesUuid) {
        if (!limit.includeEvaluable()) {
            return;
        }
        RecordFieldData recordField = RecordFieldData.RecordFieldDataBuilder.init()
            .baseRecordTypeUuid(recordTypeUuid)
            .recordFieldUuid(fieldIdentifier)
            .relationshipPath(relationshipPath)
            .fieldPropertiesUuid(fieldPropertiesUuid)
            .build();
        recordFields.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(recordField);
    }

    /**
     * Stores the caller-built relationship object as given, under its base record type uuid.
     */
    @Override
    public void addLiteralRecordRelationship(final String baseRecordTypeUuid, final RecordRelationshipData recordRelationship) {
        if (!limit.includeEvaluable()) {
            return;
        }
        recordRelationships.computeIfAbsent(baseRecordTypeUuid, k -> new LinkedHashSet<>())
            .add(recordRelationship);
    }

    public Map<String, Set<RecordFieldData>> getRecordFields() {
        return recordFields;
    }

    public Map<String, Set<RecordSearchResultData>> getRecordSearchResults() {
        return recordSearchResults;
    }

    public Map<String, Set<RecordRelationshipData>> getRecordRelationships() {
        return recordRelationships;
    }

    /*
     * Returns the variable names of the IdChains whose base variable is in the
     * given domain.
     */
    public Set<String> getDataDependenciesForDomain(final Domain defaultDomain) {
        // defaultDomain must be non-null whenever any chain is recorded and variables are
        // included, because equals is called on it.
        final Set<IdChain> vars = this.getIdChains();
        Set<String> referencedData = new LinkedHashSet<>();
        if (limit.includeVariable()) {
            for (IdChain idChain : vars) {
                if (defaultDomain.equals(idChain.getBase().getDomain())) {
                    // The name is cut at LEADING_PROPERTIES relative to defaultDomain. The
                    // LinkedHashSet keeps first-seen order and merges chains that yield the same
                    // name.
                    referencedData.add(idChain.getVariableName(defaultDomain, IdChain.BreakIndexPathAfter.LEADING_PROPERTIES));
                }
            }
        }
        return referencedData;
    }

    /**
     * Like getDataDependenciesForDomain but for many include domains at once.
     *
     * Variables in the default domain are returned as cased expressions of the
     * given default domain; otherwise the full variable name is returned when
     * includeLiteralIndices is set, and the base name when it is not.
     */
    public Set<String> getDataDependenciesForDomains(Set<Domain> includeDomains, Domain defaultDomain, boolean includeLiteralIndices) {
        Set<IdChain> vars = this.getIdChains();
        // A HashSet, so unlike getDataDependenciesForDomain the result has no order.
        Set<String> referencedData = new HashSet<>();
        if (limit.includeVariable()) {
              // A null or empty domain set means no domain is wanted, so the empty result is
              // returned at once.
              if (includeDomains == null || includeDomains.isEmpty()) {
                  return referencedData;
              }
              for (IdChain idChain : vars) {
                  Id variable = idChain.getBase();
                  Domain domain = variable.getDomain();
                  if (includeDomains.contains(domain)) {
                      // A default-domain variable with a null defaultDomain falls through to the
                      // name branches below instead of being cased.
                      if (variable.isDefaultDomain() && defaultDomain != null){
                          referencedData.add(defaultDomain.getCasedExpression(variable.getOriginalKey()));
                      } else if (includeLiteralIndices) {
                          referencedData.add(idChain.getVariableName());
                      } else {
                          referencedData.add(idChain.getBase().getName());
                      }
                  }
              }
          }
        return referencedData;
    }

    /**
     * Returns an unmodifiable view of the invalid ids and their token texts.
     */
    public Map<Id, Set<TokenText>> getInvalidIdToTokenTexts() {
        return Collections.unmodifiableMap(invalidIdToTokenTexts);
    }

    /**
     * A class used to hold information about a type identified in the
     * discoveryBindings.
     */
    public static class TypeInfo {

        /**
         * Each constructor sets just one of type and id. getTypeId can later fill type from a
         * lookup on id, after which getType, getQName and toString follow the looked-up type.
         */
        private Type type = null;
        private Id id = null;
        /**
         * True for infos built from TypeEvaluables or invalidEvaluable, false for those from
         * useType or invalid(...).
         */
        private boolean evaluable;

        @Override
        public String toString() {
            if (type != null) {
                return type.toString();
            } else if (id != null) {
                return id.toString();
            } else {
                return "null";
            }
        }

        /**
         * used for unambiguous types
         */
        public TypeInfo(final Type type, boolean evaluable) {
            this.type = type;
            this.evaluable = evaluable;
        }

        /**
         * Used when the type of a variable is ambiguous at compile time.
         */
        public TypeInfo(final Id id, boolean evaluable) {
            this.id = id;
            this.evaluable = evaluable;
        }

        /**
         * Returns the Type or null.
         */
        public Type getType() {
            return type;
        }

        /**
         * Returns the Id or null.
         */
        public Id getId() {
            return id;
        }

        /**
         * Whether this type info came from an evaluable.
         */
        public boolean isEvaluable() {
            return evaluable;
        }

        /**
         * Returns the QName for this type info object
         */
        public QName getQName() {
            // Id-only infos parse the id's original key with Type.getQualifiedName instead of
            // resolving the type.
            if (type != null) {
                return type.getQName();
            } else if (id != null) {
                String qNameAsString = id.getOriginalKey();
                return Type.getQualifiedName(qNameAsString);
            } else {
                return null;
            }
        }

        /**
         * Returns the TypeId for this type info object.
         */
        public Long getTypeId() {
            // For id-only infos, a non-empty local part names a type that is resolved through
            // Type.getType. An empty local part means the namespace holds the numeric id. Example:
            // namespace "42" with an empty local part returns 42L.
            if (type != null) {
                return type.getTypeId();
            } else if (id != null) {
                String qNameAsString = id.getOriginalKey();
                QName qname = Type.getQualifiedName(qNameAsString);
                String localPart = qname.getLocalPart();
                if (localPart != null && localPart.length() > 0) {
                    try {
                        // Assigning the field caches the lookup. A lookup that returns null or
                        // throws yields null and leaves type null.
                        type = Type.getType(qNameAsString); // lookup type
                        if (type == null) {
                            return null;
                        } else {
                            return type.getTypeId();
                        }
                    } catch (Exception e) {
                        return null;
                    }
                }
                // An empty namespace gives null. A non-numeric one makes Long.parseLong throw
                // NumberFormatException, which this method does not catch.
                final String typeIdString = qname.getNamespaceURI();
                if (typeIdString != null && typeIdString.length() != 0) {
                    return Long.parseLong(typeIdString);
                }
                return null;
            } else {
                return null;
            }
        }
    }
}
