/*
 * Forwards each discovery callback it overrides to the root bindings it was built with, so usages,
 * literal UUIDs, record-field facts, evaluables and parent-rule tracking from any depth collect in
 * one place. Discovery.createChildBindings builds this type when the parent's informParent() is
 * true. Discovery.createBindingsForWithinRule builds it when the parent also works within rules.
 * Both pass the parent's own root, so every nested child below a top-level bindings shares that
 * single root. State for this scope, such as the parent and default domain, stays in the
 * superclass, while the recorded results go to the root.
 */
package com.torneno.core.expr.discovery;

import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.TypeCall;

import java.util.List;

import javax.xml.namespace.QName;

final class DelegatingDiscoveryBindings extends DiscoveryBindings {

  /**
   * The root receives the forwarded callbacks, and the superclass keeps parent and defaultDomain
   * for this scope; createBindingsForWithinRule passes a null defaultDomain.
   */
  DelegatingDiscoveryBindings(
      DiscoveryBindings rootDiscoveryBindings,
      Session session,
      DiscoveryBindings parent,
      Domain defaultDomain) {
    super(rootDiscoveryBindings, session, parent, defaultDomain);
  }

  /**
   * Returning true marks this scope as one that reports upward; Discovery.createChildBindings
   * checks this value and makes any child of this scope a DelegatingDiscoveryBindings too, so the
   * whole chain below keeps forwarding.
   */
  @Override
  boolean informParent() {
    return true;
  }

  // Forward callbacks to the root DiscoveryBindings

  @Override
  public void useConstant(Id id) {
    // Constant, reference and id-chain usages seen in this scope are recorded by the root rather
    // than by this scope.
    getRootDiscoveryBindings().useConstant(id);
  }

  @Override
  public void useReference(Id id) {
    getRootDiscoveryBindings().useReference(id);
  }

  @Override
  public void useIdChain(IdChain id) {
    getRootDiscoveryBindings().useIdChain(id);
  }

  @Override
  public void useType(Type type, Integer line) {
    getRootDiscoveryBindings().useType(type, line);
  }

  @Override
  public void invalid(Id id, TokenText tokenText) {
    getRootDiscoveryBindings().invalid(id, tokenText);
  }

  @Override
  public void invalidConstant(Id id) {
    getRootDiscoveryBindings().invalidConstant(id);
  }

  @Override
  public void bindingWithDefaultDomain(Id id) {
    getRootDiscoveryBindings().bindingWithDefaultDomain(id);
  }

  @Override
  public void invalidEvaluable(Id id, Integer line) {
    getRootDiscoveryBindings().invalidEvaluable(id, line);
  }

  @Override
  public void evaluable(Id id, Evaluable eval, Integer line) {
    getRootDiscoveryBindings().evaluable(id, eval, line);
  }

  @Override
  public void collectDeferredTreeEvaluable(QName type, TypeCall typeCall) {
    // Deferred tree evaluables found in nested scopes are collected by the root, so one top-level
    // bindings object holds them for all depths.
    getRootDiscoveryBindings().collectDeferredTreeEvaluable(type, typeCall);
  }

  @Override
  public void collectDeferredTreeEvaluable(FreeformRule freeFormRule) {
    getRootDiscoveryBindings().collectDeferredTreeEvaluable(freeFormRule);
  }

  @Override
  public void setCurrentParentRule(FreeformRule freeFormRule) {
      // Set and pop both go to the same root object, so the current parent rule is root state
      // shared by all nested scopes rather than held per child.
      getRootDiscoveryBindings().setCurrentParentRule(freeFormRule);
  }

  @Override
  public void popCurrentParentRule() {
    getRootDiscoveryBindings().popCurrentParentRule();
  }

  @Override
  public void treeEvaluable(Id id) {
    getRootDiscoveryBindings().treeEvaluable(id);
  }

  @Override
  public void useLiteralUuidWithRelationshipPath(Type type, String uuid, Integer line, List<String> relationshipPath) {
    // The relationship path list is passed on as given, with no copy made here.
    getRootDiscoveryBindings()
        .useLiteralUuidWithRelationshipPath(type, uuid, line, relationshipPath);
  }

  @Override
  public void useLiteralUuid(Type type, String uuid, Integer line) {
    getRootDiscoveryBindings().useLiteralUuid(type, uuid, line);
  }

  @Override
  public void addSitePageUuid(String siteUuid, String sitePageUuid) {
    getRootDiscoveryBindings().addSitePageUuid(siteUuid, sitePageUuid);
  }

  @Override
  public void addPortalPageUuid(String portalUuid, String portalPageUuid) {
    getRootDiscoveryBindings().addPortalPageUuid(portalUuid, portalPageUuid);
  }

  @Override
  public void addControlPanelInterfaceTypeUuid(String controlPanelUuid, String interfaceTypeUuid) {
    getRootDiscoveryBindings().addControlPanelInterfaceTypeUuid(controlPanelUuid, interfaceTypeUuid);
  }

  @Override
  public void addLiteralRecordActionUuid(String recordTypeUuid, String actionUuid) {
    getRootDiscoveryBindings().addLiteralRecordActionUuid(recordTypeUuid, actionUuid);
  }

  @Override
  public void addLiteralUserFilterUuid(String recordTypeUuid, String userFilterUuid) {
    getRootDiscoveryBindings().addLiteralUserFilterUuid(recordTypeUuid, userFilterUuid);
  }

  /**
   * Record field, search-result, metadata and property literals all pass their arguments to the
   * root unchanged, so nested expressions report the same facts a top-level one would.
   */
  @Override
  public void addLiteralRecordField(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {
    getRootDiscoveryBindings().addLiteralRecordField(recordTypeUuid, fieldIdentifier, relationshipPath);
  }

  @Override
  public void addLiteralRecordSearchResult(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {
    getRootDiscoveryBindings().addLiteralRecordSearchResult(recordTypeUuid, fieldIdentifier, relationshipPath);
  }

  @Override
  public void addLiteralRecordFieldMetadata(
      String recordTypeUuid,
      String fieldIdentifier,
      List<String> relationshipPath,
      List<RecordFieldMetadata> recordFieldMetadata) {
    getRootDiscoveryBindings()
        .addLiteralRecordFieldMetadata(
            recordTypeUuid, fieldIdentifier, relationshipPath, recordFieldMetadata);
  }

  @Override
  public void addLiteralRecordFieldProperties(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath, String fieldPropertiesUuid) {
      getRootDiscoveryBindings().addLiteralRecordFieldProperties(recordTypeUuid, fieldIdentifier, relationshipPath, fieldPropertiesUuid);
  }

  @Override
  public void addLiteralRecordRelationship(String baseRecordTypeUuid, RecordRelationshipData recordRelationship) {
      getRootDiscoveryBindings().addLiteralRecordRelationship(baseRecordTypeUuid, recordRelationship);
  }
}
