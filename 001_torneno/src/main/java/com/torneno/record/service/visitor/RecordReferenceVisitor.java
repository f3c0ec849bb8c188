/*
 * Walks an expression parse tree, and the rules it reaches, to collect the record fields, record
 * relationships and record search results it references. Each item is grouped under the UUID of
 * its base record type, and the visitor also flags whether rv!record or any pv! variable is used.
 * The public constructor creates one results object and one visited-rule set and hands both to
 * every child visitor, so the whole walk, including rules reached through other rules, accumulates
 * in one place. Field metadata and control panel interface calls also look up the interface rules
 * they name and walk them with this same visitor.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.RecordSearchResultData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.ControlPanelInterfaceTypeCall;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.RecordFieldMetadataCall;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.expr.tree.Variable;
import com.torneno.core.expr.tree.visitor.RuleTraversingTreeVisitor;
import com.torneno.core.expr.tree.visitor.TreeContext;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.controlpanel.LiteralControlPanelInterfaceTypeReference;
import com.torneno.expr.lor.records.LiteralRecordFieldMetadataReference;
import com.torneno.expr.lor.records.LiteralRecordFieldSnippetsReference;
import com.torneno.expr.lor.records.RecordSearchResultReference;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * A TreeVisitor that builds up a list of RecordFields and RecordRelationships
 * referenced by an arbitrary parse tree.
 **/
public class RecordReferenceVisitor implements RuleTraversingTreeVisitor<RecordReferenceVisitorResults> {

  /**
   * Factory in the visitorSupplier shape that VisitorHelper takes. The Boolean flag decides
   * whether system rules are walked and is unboxed, so a null flag throws. Ids are resolved
   * through the environment's rule repository at each lookup.
   */
  public static final BiFunction<Boolean, ExpressionEnvironment, RuleTraversingTreeVisitor<RecordReferenceVisitorResults>> SUPPLIER = (searchSystemRules, expressionEnvironment) ->
      new RecordReferenceVisitor((boolean) searchSystemRules, id -> expressionEnvironment.getRuleRepository().getRuleById(id));

  /**
   * Shared with every child visitor; all visit methods write into it, and getResult returns this
   * same instance.
   */
  protected final RecordReferenceVisitorResults results;
  /**
   * Rule UUIDs already admitted by traverseRule; shared across child visitors so a rule reached
   * from several places is admitted only once.
   */
  protected final Set<String> visitedRules;
  protected final boolean visitSystemRules;
  protected final Function<Id, Rule> ruleResolver;

  /**
   * Constructs a RecordReferenceVisitor; typically the caller would immediately visit the root of the parse tree.
   *
   * @param visitSystemRules true if system expressions should be visited, false otherwise
   * @param ruleResolver resolves a rule id to its rule
   */
  public RecordReferenceVisitor(boolean visitSystemRules, Function<Id, Rule> ruleResolver) {
    // Starts with empty results and an insertion-ordered visited set; these two objects then pass
    // unchanged into every child visitor.
    this(visitSystemRules, ruleResolver, new RecordReferenceVisitorResults(), new LinkedHashSet<>());
  }

  /**
   * Constructs the RecordReferenceVisitor for child rules
   *
   * @param visitSystemRules true if system expressions should be visited, false otherwise
   * @param ruleResolver resolves a rule id to its rule
   * @param results RecordReferenceVisitorResult to update
   * @param visitedRules Set of visited rule UUID's
   */
  protected RecordReferenceVisitor(boolean visitSystemRules, Function<Id, Rule> ruleResolver, RecordReferenceVisitorResults results, Set<String> visitedRules) {
    this.visitSystemRules = visitSystemRules;
    this.results = results;
    this.visitedRules = visitedRules;
    this.ruleResolver = ruleResolver;
  }

  // Required by RuleTraversingTreeVisitor; child visitors share the same results object instead
  @Override
  public void visitChildResult(RecordReferenceVisitorResults childResult) {}

  @Override
  public RecordReferenceVisitorResults getResult() {
    return results;
  }

  @Override
  public TreeVisitor<RecordReferenceVisitorResults> createChildVisitor(TreeContext treeContext) {
    // Passes the same results and visitedRules rather than fresh ones, which is why
    // visitChildResult has nothing to merge.
    return new RecordReferenceVisitor(visitSystemRules, ruleResolver, results, visitedRules);
  }

  @Override
  public boolean traverseRule(Rule rule) {
    // System rules are skipped unless requested. Otherwise Set.add returns false for a UUID
    // already seen, so a second encounter of the same rule is refused and cycles between rules
    // end.
    if (rule.isSystem() && !visitSystemRules) return false;
    return visitedRules.add(rule.getUuid());
  }

  @Override
  public Function<Id, Rule> getRuleResolver() {
    return ruleResolver;
  }

  @Override
  public void visit(RecordBasedLiteralObjectReference recordBasedLiteralObjectReference) {
    // Relationship data, when present, is filed under the base record type UUID; two references on
    // record type A to equal relationship data land in A's set once.
    RecordRelationshipData recordRelationshipData = recordBasedLiteralObjectReference.getRelationShipData();
    if (recordRelationshipData != null) {
      results.getRecordRelationships()
          .computeIfAbsent(recordBasedLiteralObjectReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(recordRelationshipData);
    }
    // Snippet references are recorded only as search results; their record field data is never
    // added to recordFields, which happens only in the else branch.
    if (recordBasedLiteralObjectReference instanceof LiteralRecordFieldSnippetsReference) {
      LiteralRecordFieldSnippetsReference searchReference = (LiteralRecordFieldSnippetsReference) recordBasedLiteralObjectReference;
      // The query info is the string form of a RecordSearchResultReference built from the same
      // base type, relationship path, field UUID and search option.
      String queryInfo = new RecordSearchResultReference(
          searchReference.getBaseRecordTypeUuid(),
          searchReference.getRelationshipPath(),
          searchReference.getUuid(),
          searchReference.getSearchResultOption()).toString();
      RecordSearchResultData recordSearchResultData = RecordSearchResultData.RecordSearchResultDataBuilder.init()
          .baseRecordTypeUuid(searchReference.getBaseRecordTypeUuid())
          .recordFieldUuid(searchReference.getUuid())
          .searchResultOption(searchReference.getSearchResultOption())
          .queryInfo(queryInfo)
          .build();
      results.getRecordSearchResults()
          .computeIfAbsent(searchReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(recordSearchResultData);
    } else {
      // Null field data is skipped, so no empty set is created for the record type.
      RecordFieldData recordFieldData = recordBasedLiteralObjectReference.getRecordFieldData();
      if (recordFieldData != null) {
        results.getRecordFields()
            .computeIfAbsent(recordBasedLiteralObjectReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
            .add(recordFieldData);
      }
    }
  }

  // Marks rv!record (or a pv! variable) as referenced when it is the base of a select
  @Override
  public void visit(Select select) {
    // Nothing here ever clears the flag, so once it is set every later select returns at once.
    if (results.isRvRecordReferenced()) {
      return;
    }
    Tree selectBase = select.getBase();
    if (selectBase instanceof Variable) {
      Id id = selectBase.getId();
      // Matches the exact rv!record id, or any id whose domain is PV whatever its name.
      if (RecordVariableBindings.RV_RECORD.equals(id) || Domain.PV.equals(id.getDomain())) {
        results.setRvRecordReferenced(true);
      }
    }
  }

  @Override
  public void visit(Variable variable) {
    // The default handling runs before the early return, so it still happens for every variable
    // after the flag is set.
    RuleTraversingTreeVisitor.super.visit(variable);
    if (results.isRvRecordReferenced()) {
      return;
    }
    // Marks rv!record (or a pv! variable) as referenced when used directly
    Id id = variable.getId();
    if (RecordVariableBindings.RV_RECORD.equals(id) || Domain.PV.equals(id.getDomain())) {
      results.setRvRecordReferenced(true);
    }
  }
  /**
   * This visitor collects record relationships and record fields, and visits the field metadata interface.
   */
  @Override
  public void visit(RecordFieldMetadataCall recordFieldMetadataCall) {
    LiteralRecordFieldMetadataReference literalRecordFieldMetadataReference = recordFieldMetadataCall.getLiteralRecordFieldMetadataReference();

    // Relationship and field data are filed as in the literal object reference case, keyed by this
    // reference's base record type UUID.
    RecordRelationshipData recordRelationshipData = literalRecordFieldMetadataReference.getRelationShipData();
    if (recordRelationshipData != null) {
      results.getRecordRelationships()
          .computeIfAbsent(literalRecordFieldMetadataReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(recordRelationshipData);
    }

    RecordFieldData recordFieldData = literalRecordFieldMetadataReference.getRecordFieldData();
    if (recordFieldData != null) {
      results.getRecordFields()
          .computeIfAbsent(literalRecordFieldMetadataReference.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(recordFieldData);
    }

    // The interface UUID is found through the static EvaluationEnvironment storage factory and
    // rule repository, not through ruleResolver; a null UUID or an unknown rule means nothing more
    // is visited.
    String fieldMetadataInterfaceUuid = literalRecordFieldMetadataReference.getFieldMetadataInterfaceUuid(EvaluationEnvironment.getLiteralStorageTypeFactory());
    if (fieldMetadataInterfaceUuid != null) {
      Rule ruleByUuid = EvaluationEnvironment.getRuleRepository().getRuleByUuid(fieldMetadataInterfaceUuid);
      if (ruleByUuid != null) {
        // The interface rule is walked by this same visitor, so its references join the same
        // results.
        ruleByUuid.accept(this);
      }
    }
  }

  /**
   * This visitor collects record fields, and visits interfaces.
   */
  @Override
  public void visit(ControlPanelInterfaceTypeCall controlPanelInterfaceTypeCall) {
    LiteralControlPanelInterfaceTypeReference literalControlPanelInterfaceTypeReference = controlPanelInterfaceTypeCall.getLiteralControlPanelInterfaceTypeReference();

    // Unlike the other cases, each field here is keyed by the base record type UUID carried on the
    // field itself.
    RecordFieldData selectionDesignatorField = literalControlPanelInterfaceTypeReference.getSelectionDesignatorField();
    if (selectionDesignatorField != null) {
      results.getRecordFields()
          .computeIfAbsent(selectionDesignatorField.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(selectionDesignatorField);
    }

    RecordFieldData uniqueJoinField = literalControlPanelInterfaceTypeReference.getUniqueJoinField();
    if (uniqueJoinField != null) {
      results.getRecordFields()
          .computeIfAbsent(uniqueJoinField.getBaseRecordTypeUuid(), uuid -> new LinkedHashSet<>())
          .add(uniqueJoinField);
    }

    // Every listed interface is walked, so the results cover all of them; null UUIDs and UUIDs the
    // repository does not find are skipped.
    List<String> allPossibleInterfaceUuids = literalControlPanelInterfaceTypeReference.getAllPossibleInterfaces();
    for (String interfaceUuid : allPossibleInterfaceUuids) {
      if (interfaceUuid != null) {
        Rule ruleByUuid = EvaluationEnvironment.getRuleRepository().getRuleByUuid(interfaceUuid);
        if (ruleByUuid != null) {
          ruleByUuid.accept(this);
        }
      }
    }
  }
}
