/*
 * Gathers the dependencies of expression strings during a transformation pass without altering
 * them. Each transform call parses one expression against the valid process variables. It adds
 * that expression's rules, with the location where they appeared, and its functions and variables
 * to sets kept on the instance. The sets grow across calls, so one instance is fed a whole pass
 * and read afterwards. Type references found among the collected functions and variables are then
 * split into those given by numeric id and those given by qualified name.
 */
package com.torneno.core.design;

import com.torneno.core.Expression;
import com.torneno.core.expr.Dependency;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.design.validation.Location;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Optional;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

public class DependenciesTransformer extends Transformer<String> {
    /**
     * A multimap lets the same rule be recorded at every location that uses it; a HashMultimap
     * keeps each rule and location pair only once.
     */
    private final SetMultimap<Rule, Location> rules = HashMultimap.create();
    private final Set<Id> fns = new HashSet<Id>();
    private final Set<Id> variables = new HashSet<Id>();
    private final Set<String> invalidRuleUUIDs = new HashSet<String>();
    /**
     * True uses the recursive dependency lookup; false uses only the expression's own
     * dependencies.
     */
    private final boolean recursiveDepenencies;

    public DependenciesTransformer(boolean recursiveDepenencies) {
        super(Type.EXPR);
        this.recursiveDepenencies = recursiveDepenencies;
    }

    public DependenciesTransformer() {
        this(true);
    }

    /**
     * This is a live key view of the multimap, not a copy, and the other getters likewise hand out
     * the internal sets.
     */
    public Set<Rule> getRules() {
        return rules.keySet();
    }

    public Multimap<Rule, Location> getRulesWithLocations() {
        return rules;
    }

    public Set<String> getInvalidRuleUUIDS() {
        return invalidRuleUUIDs;
    }

    /**
     * Types with actual ids.
     */
    public Set<Long> getTypesReferencedById() {
        Set<QName> qNames = getTypeUuids();
        ImmutableSet.Builder<Long> result = ImmutableSet.builder();
        for (QName qName : qNames) {
            Optional<Long> id = getId(qName);
            if (id.isPresent()) {
                result.add(id.get());
            }
        }
        return result.build();
    }

    /**
     * Types referenced by qualified name rather than by id.
     */
    public Set<QName> getTypesReferencedByQName() {
        Set<QName> qNames = getTypeUuids();
        ImmutableSet.Builder<QName> result = ImmutableSet.builder();
        for (QName qName : qNames) {
            Optional<Long> id = getId(qName);
            if (!id.isPresent()) {
                result.add(qName);
            }
        }
        return result.build();
    }

    /**
     * A QName counts as an id reference only when its local part is empty and its namespace parses
     * as a long. For example, namespace "42" with an empty local part gives 42, while any
     * non-empty local part or non-numeric namespace gives absent.
     */
    private static Optional<Long> getId(QName qname) {
        String localPart = qname.getLocalPart();
        if (localPart != null && localPart.length() != 0) {
            return Optional.absent();
        }
        try {
            return Optional.of(Long.valueOf(qname.getNamespaceURI()));
        } catch (NumberFormatException e) {
            return Optional.absent();
        }

    }

    public Set<Id> getFunctions() {
        return fns;
    }

    public Set<Id> getVariables() {
        return variables;
    }

    /**
     * Builds a new set on each call from the TYPE-domain ids among the collected variables and
     * functions, turning each key into a scalar qualified name through DatatypeUtils.
     */
    public Set<QName> getTypeUuids() {
        Set<QName> typeUuids = Sets.newHashSet();
        addScalarTypeQName(typeUuids, getVariables());
        addScalarTypeQName(typeUuids, getFunctions());
        return typeUuids;
    }

    private static void addScalarTypeQName(Set<QName> typeUuids, Set<Id> ids) {
        for (Id id : ids) {
            if (Domain.TYPE.isDomain(id.getDomain())) {
                String dtQName = DatatypeUtils.getScalarQNameIfNonDeactivatedList(id.getOriginalKey());
                typeUuids.add(com.torneno.core.expr.portable.Type.getQualifiedName(dtQName));
            }
        }
    }

    @Override
    protected String transform(String input, Set<ProcessVariable> validVariables, Location location) throws Exception {
        // If the dependency lookup throws, nothing from this expression is recorded and the input
        // is still returned, so callers cannot tell a skipped expression from one that has no
        // dependencies.
        try {
            // extract all variable names from the process variable set
            Set<Id> ids = new HashSet<>();
            // Only the variable names reach the dependency lookup; the other fields of each
            // process variable are dropped.
            for (ProcessVariable variable : validVariables) {
                ids.add(new Id(variable.getName()));
            }

            // collect the rule dependencies of the expression
            Dependency dep = (recursiveDepenencies ?
                        Expression.determineRecursiveDependencies(input, ids) : Expression.determineDependencies(input, ids));

            for (Rule rule : dep.getRules()) {
                rules.put(rule, location);
            }

            fns.addAll(dep.getFunctions());
            variables.addAll(dep.getVariables());

        } catch (Exception e) {
            // errors are ignored; dependencies are collected on a best-effort basis
        }

        return input;
    }

    /**
     * Filled by callers; within this class the set is read only through its getter.
     */
    public void addInvalidRuleUUID(String uuid) {
        invalidRuleUUIDs.add(uuid);
    }
}
