package com.torneno.core.expr.tree;

import com.torneno.core.Constants;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.collections.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Helper for defining ScriptActors.
 */
final class DefineActorDefinition {

    /**
     * Shared empty result that declaredParams returns for a null or empty statement list.
     */
    private static final Record[] EMPTY_RECORD_ARRAY = new Record[0];
    /**
     * Returned when discovery fails. It is an empty set, so a failed statement looks the same as
     * one that uses no variables.
     */
    private static final ImmutableSet<Id> INVALID_DISCOVERY = ImmutableSet.ofArray(new Id[0]);

    private DefineActorDefinition() {}

    /**
     * Store an actor definition for the provided actor, recursively defining all actors housed on
     * this definition.
     * @param actorDefinitions the map of uuid to actor definition to insert into
     * @param annotations the annotations for this actor definition
     * @param parentActorDefinitionUuid the uuid of the parent actor definition
     * @param actorDefinitionUuid the definition uuid
     * @param actorParamTrees the formal parameters represented as an array of trees
     * @param statementList the actor body, represented by a statement list
     */
    public static void defineActorAndItsChildren(Map<String, Record> actorDefinitions, AnnotationList annotations, String parentActorDefinitionUuid,
            String actorDefinitionUuid, Tree[] actorParamTrees, StatementList statementList) {
        // The uuid becomes the key in actorDefinitions, so null, empty or '!'-containing uuids are
        // rejected before anything is stored.
        if (actorDefinitionUuid == null) {
            throw new ParseException("Cannot define null actor");
        }
        if (actorDefinitionUuid.length() == 0) {
            throw new ParseException("Cannot define empty actor");
        }
        if (actorDefinitionUuid.indexOf('!') >= 0) {
            throw new ParseException("Cannot define actor with ! character");
        }

        // Nested definitions go only to innerDefinitions. statementMaps gets exactly one entry per
        // outer statement, in the same order, so it stays index-aligned with outerStatements and
        // the statements array.
        List<AssignOperator> innerDefinitions = new ArrayList<>();
        List<Tree> outerStatements = new ArrayList<>();
        List<ImmutableDictionary> statementMaps = new ArrayList<>();
        for (Tree t : statementList.getBody()) {
            if (t instanceof AssignOperator) {
                AssignOperator ao = (AssignOperator) t;
                // Nested actor definitions are defined separately as children
                if (ao.getAssignee() instanceof FunctionCall && ao.getAssignment() instanceof StatementList) {
                    innerDefinitions.add((AssignOperator) t);
                } else {
                    outerStatements.add(t);
                    // Variable declared
                    statementMaps.add(ActorDefinitionStatementMaps.statementMap(Optional.of(ao.getVariable()), discoverVariableUses(t)));
                }
            } else {
                outerStatements.add(t);
                // Variable not declared
                statementMaps.add(ActorDefinitionStatementMaps.statementMap(Optional.empty(), discoverVariableUses(t)));
            }
        }

        // Child actors
        String[] childActorDefinitionUuids = innerDefinitions.stream().map(it -> it.getVariable().getOriginalKey()).toArray(String[]::new);

        // A null parameter array yields no formal params, and a non-variable parameter throws
        // before this definition is stored.
        Record[] formalParams = formalParams(actorParamTrees);

        int statementsLength = outerStatements.size();
        String[] statements = new String[statementsLength];
        for (int i = 0; i < statementsLength; i++) {
            // Comments are kept in the stored text. Only one trailing semicolon is removed, so
            // "x;" is stored as "x".
            String statement = outerStatements.get(i).toString(true);
            // Strip a trailing ;
            statements[i] = statement.endsWith(";") ? statement.substring(0, statement.length() - 1) : statement;
        }

        String declaredDomain = Domain.ACTOR.getDomainName();
        String defaultDomain = Domain.PV.getDomainName();
        // Only outer assignments are declared here. Nested actor definitions were split off above
        // and do not appear as variables.
        Record[] declaredVariables = declaredParams(outerStatements);

        // Define the new definition
        Object[] cdt = new Object[] { parentActorDefinitionUuid, childActorDefinitionUuids, annotations.toStorageValue(), actorDefinitionUuid, formalParams,
                statements, statementList.isStatement() ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE, ImmutableDictionary.empty(), declaredDomain, defaultDomain,
                declaredVariables, statementMaps.toArray(new ImmutableDictionary[0]) };
        // The field array is positional, so reordering it changes which definition field receives
        // each value.
        Record actorDefinition = new Record(Type.ACTOR_DEFINITION, cdt);
        // A uuid already in the map is replaced. The parent is stored before its children so each
        // child's parent entry already exists.
        actorDefinitions.put(actorDefinitionUuid, actorDefinition);

        // Define all inner actors one level down
        for (AssignOperator ao : innerDefinitions) {
            // Each child records this uuid as its parent and then defines its own children, so the
            // tree is filled one level per call.
            ao.defineActorDefinition(actorDefinitions, actorDefinitionUuid);
        }
    }


    /**
     * Actor parameter annotations are stored as storage values.
     * @param paramTrees the array of annotated Trees to store.
     * @return an array of Records holding each Tree's annotations plus the id that Tree represents
     */
    private static Record[] formalParams(Tree[] paramTrees) {
        Record[] formalParams;
        // A null array is treated as an actor with no parameters.
        if (paramTrees == null) {
            formalParams = new Record[0];
        } else {
            int paramLength = paramTrees.length;
            formalParams = new Record[paramLength];
            for (int i = 0; i < paramLength; i++) {
                // Every formal parameter must be a plain variable; anything else fails the whole
                // definition.
                if (!(paramTrees[i] instanceof Variable)) {
                    throw new ParseException("Unexpected formal parameter type, expected variable");
                }
                Variable formalParamVariable = (Variable) paramTrees[i];
                formalParams[i] = new Record(Type.FORMAL_PARAM, new Object[] { formalParamVariable.getAnnotations().toStorageValue(), paramTrees[i].getId() });
            }
        }
        return formalParams;
    }

    /**
     * Collects the variables assigned by the given statements together with their annotations.
     * @param statements list of statements
     * @return the list of declared variables as an array of records.
     */
    private static Record[] declaredParams(List<Tree> statements) {
        // Null and empty input share one empty array instead of allocating.
        if (statements == null || statements.size() == 0) {
            return EMPTY_RECORD_ARRAY;
        }
        List<Record> declaredParams = new ArrayList<>();
        for (Tree statement : statements) {
            if (statement instanceof AssignOperator) {
                AssignOperator ao = (AssignOperator) statement;
                Id assignmentVariable = ao.getVariable();
                AnnotationList annotations = ao.getAnnotations();

                declaredParams.add(new Record(Type.FORMAL_PARAM, new Object[] { annotations.toStorageValue(), assignmentVariable }));
            }
        }
        return declaredParams.toArray(new Record[0]);
    }

    /**
     * Runs variable discovery on a statement of an actor definition.
     *
     * @param parse A statement that lives within an actor definition.
     * @return a set of all uses, defines, and invalids discovered within this Tree.
     */
    public static ImmutableSet<Id> discoverVariableUses(Tree parse) {
        try {
            // Discovery runs with the default session and PV domain, limited to variables.
            TopLevelDiscoveryBindings bindings = Discovery.createTopLevelBindings(DefaultSession.getDefaultSession(), Domain.PV, false, false, false, Discovery.Limit.VARIABLE);
            parse.discover(bindings);

            // The result is the union of invalid, used and defined ids; any of the three sets may
            // be null and is then skipped.
            Set<Id> accumulate = new HashSet<>();
            Set<Id> discoveries = bindings.getInvalid();
            if (discoveries != null) {
                accumulate.addAll(discoveries);
            }
            discoveries = bindings.getUse();
            if (discoveries != null) {
                accumulate.addAll(discoveries);
            }
            discoveries = bindings.getDefine();
            if (discoveries != null) {
                accumulate.addAll(discoveries);
            }
            return ImmutableSet.ofCollection(accumulate);
        } catch (Error e) {
            // Errors are rethrown so that VM failures are not reported as an invalid discovery.
            throw e;
        } catch (Throwable t) {
            // Any other failure marks the discovery as invalid
            return INVALID_DISCOVERY;
        }
    }
}
