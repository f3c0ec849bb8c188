/*
 * Records which identifiers an expression defines and reads while it is inspected, layered on the
 * structure bindings' scope chain. Every instance holds a root; most limit, rule and reporting
 * calls forward to that root, so nested scopes share one set of settings and findings. Calls to
 * set and put add each key to the define set, and getLocal adds each local hit to the use set
 * before it tries the default domain and then the parent. loadDefaults seeds fixed identifiers
 * with their types, and the many empty hook methods do nothing in this class.
 */
package com.torneno.core.expr.discovery;

import com.torneno.core.Structure;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.structure.StructureType;
import com.torneno.core.util.ObjectContainer;
import com.torneno.core.util.StrongObjectContainer;
import com.torneno.core.util.WeakObjectContainer;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Bindings for use in inspecting expressions.
 */
public abstract class DiscoveryBindings
    extends StructureBindings
{
  /**
   * Set holding only the RI domain.
   */
  private static final Set<Domain> IGNORE_RI_DOMAIN =
    ImmutableSet.ofArray(Domain.RI);

  /**
   * Holds the root of the discovery tree; an instance built without a root holds itself through a
   * weak container, any other root through a strong one.
   */
  private final ObjectContainer<DiscoveryBindings> rootDiscoveryBindingsContainer;
  /**
   * Ids this scope resolved from its own map in getLocal, stored in the form that actually matched
   * (possibly rewritten to the default domain).
   */
  private final HashSet<Id> use = new HashSet<>();
  /**
   * Ids passed to set or put on this instance, after checkKey; this includes every default loaded
   * by loadDefaults until clearDefinitions empties it.
   */
  private final HashSet<Id> define = new HashSet<>();
  /**
   * Insertion-ordered so reported uuids keep their discovery order, and a repeated uuid is kept
   * once.
   */
  private final LinkedHashSet<String> invalidUUID = new LinkedHashSet<>();

  DiscoveryBindings(
      DiscoveryBindings rootDiscoveryBindings,
      Session session,
      DiscoveryBindings parent,
      Domain defaultDomain) {
    super(session, defaultDomain, parent);
    // A null root means this instance is the root, so getRootDiscoveryBindings returns this.
    this.rootDiscoveryBindingsContainer = (rootDiscoveryBindings == null) ?
        new WeakObjectContainer<>(this) :
        new StrongObjectContainer<>(rootDiscoveryBindings);
  }

  /**
   * Subclasses answer whether this scope reports to its parent; the non-delegating variant answers
   * false.
   */
  abstract boolean informParent();

  boolean collectDeferredTreeEvaluableFlag() {
    return getRootDiscoveryBindings().collectDeferredTreeEvaluableFlag();
  }

  Discovery.Limit limit() {
    return getRootDiscoveryBindings().limit();
  }

  /**
   * Forwarding methods below go through here, so a child scope shares its root's limit, rule names
   * and collected findings.
   */
  DiscoveryBindings getRootDiscoveryBindings() {
    return rootDiscoveryBindingsContainer.get();
  }

  public boolean onlyInspectDesignerRules() {
    return getRootDiscoveryBindings().onlyInspectDesignerRules();
  }

  boolean withinRules() {
    return getRootDiscoveryBindings().withinRules();
  }

  public Set<String> getRuleNames() {
    return getRootDiscoveryBindings().getRuleNames();
  }

  public Set<String> getRuleUuids() {
    return getRootDiscoveryBindings().getRuleUuids();
  }

  /**
   * Loads all the default bindings (CT, PM, PP, TP, DATA, MSG and UI sources).
   */
  public void loadDefaults() {
    // Each loader goes through set, so every default binding also enters the define set; the UI
    // sources are added last.
    loadCT();
    loadPM();
    loadPP();
    loadTP();
    loadDATA();
    loadMSG();
    UiSourceBindings.populate(this);
  }

  private void loadCT() {
    set(new Id(Domain.CT, "user"), new StructureType(Type.USERNAME));
    set(new Id(Domain.CT, "tzid"), new StructureType(Type.INTEGER));
    set(new Id(Domain.CT, "ct"), new StructureType(Type.TIMESTAMP));
  }

  private void loadPM() {
    set(new Id(Domain.PM, "id"), new StructureType(Type.INTEGER));
    set(new Id(Domain.PM, "name"), new StructureType(Type.STRING));
    set(new Id(Domain.PM, "description"), new StructureType(Type.STRING));
    set(new Id(Domain.PM, "timeZone"), new StructureType(Type.STRING));
    set(new Id(Domain.PM, "creator"), new StructureType(Type.USERNAME));
    set(new Id(Domain.PM, "uuid"), new StructureType(Type.STRING));
    set(new Id(Domain.PM, "version"), new StructureType(Type.STRING));
  }

  private void loadPP() {
    set(new Id(Domain.PP, "id"), new StructureType(Type.INTEGER));
    set(new Id(Domain.PP, "name"), new StructureType(Type.STRING));
    set(new Id(Domain.PP, "description"), new StructureType(Type.STRING));
    set(new Id(Domain.PP, "timeZone"), new StructureType(Type.STRING));
    set(new Id(Domain.PP, "priority"), new StructureType(Type.INTEGER));
    set(new Id(Domain.PP, "initiator"), new StructureType(Type.USERNAME));
    set(new Id(Domain.PP, "designer"), new StructureType(Type.USERNAME));
    set(new Id(Domain.PP, "startTime"), new StructureType(Type.TIMESTAMP));
    set(new Id(Domain.PP, "deadline"), new StructureType(Type.TIMESTAMP));

    // The toggle is read when the defaults load, so the instanceUuid binding exists only if the
    // runtime feature was enabled at that moment.
    EvaluatorFeatureToggles ft = EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles();
    if (ft.isEPExRuntimeEnabled()) {
      set(new Id(Domain.PP, "instanceUuid"), new StructureType(Type.STRING));
    }
  }

  private void loadTP() {
    set(new Id(Domain.TP, "id"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "starttime"), new StructureType(Type.TIMESTAMP));
    set(new Id(Domain.TP, "owner"), new StructureType(Type.USERNAME));
    set(new Id(Domain.TP, "name"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "display"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "description"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "priority"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP,
        "assignees"), new StructureType(Type.LIST_OF_USER_OR_GROUP));
    set(new Id(Domain.TP, "assigneescount"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "instanceIndex"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "deadline"), new StructureType(Type.TIMESTAMP));
    set(new Id(Domain.TP, "uuid"), new StructureType(Type.STRING));

    // Same toggle check as for PP: instanceUuid is bound for TP only while the runtime feature is
    // enabled.
    EvaluatorFeatureToggles ft = EvaluationEnvironment.getEvaluatorFeatureTogglesProvider().getFeatureToggles();
    if (ft.isEPExRuntimeEnabled()) {
      set(new Id(Domain.TP, "instanceUuid"), new StructureType(Type.STRING));
    }
  }

  /**
   * Bound to an unknown structure, so its type is not fixed by these defaults.
   */
  private void loadDATA() {
    set(new Id(Domain.DATA, "paginginfo"), Structure.unknown());
  }

  private void loadMSG() {
    set(new Id(Domain.MSG, "properties"), Structure.unknown());
    set(new Id(Domain.MSG, "body"), new StructureType(Type.STRING));
  }

  public boolean isWithinRules() {
    return withinRules();
  }

  public void invalidUUID(String uuid) {
    // When the root's limit excludes evaluables, invalid uuids are dropped rather than collected.
    if (!limit().includeEvaluable()) {
      return;
    }
    invalidUUID.add(uuid);
  }

  public Set<String> getInvalidUUID() {
    // Returns the live set, so callers see later additions and can modify it.
    return invalidUUID;
  }

  @Override
  protected Structure getLocal(Object key,
      boolean crossedContextBoundary) {
    // Lookup order is exact id, then the same key in the default domain, then the parent; only the
    // first two are recorded in use here.
    Id id = checkKey(key);
    Map<Id, Structure> map = getMap();

    Structure result = map.get(id);
    if (result != null) {
      // Recorded under the exact id that matched.
      use.add(id);
      return result;
    }

    // Check for a variable in the default domain.
    Domain defaultDomain = getDefaultDomain();
    if (defaultDomain != null && id.isDefaultDomain()) {
      // For example, a domainless "name" with a default domain of PP is retried as Id(PP, "name").
      Id idInDefaultDomain = new Id(defaultDomain, id.getOriginalKey());
      Structure resultInDefaultDomain = map.get(idInDefaultDomain);
      if (resultInDefaultDomain != null) {
        // Records the default-domain form, not the domainless key the caller passed.
        use.add(idInDefaultDomain);
        return resultInDefaultDomain;
      }
    }

    StructureBindings parent = getParent();
    // The parent receives the original key, not the rewritten default-domain id; with no parent
    // the lookup yields null.
    return (parent == null) ? null : parent.get(key);
  }

  @Override
  @Deprecated
  public final Structure put(Id name, Structure value) {
    // Records the key as defined even when it replaces an existing value, and returns the previous
    // value from the map.
    Id id = checkKey(name);
    define.add(id);
    return getMap().put(id, value);
  }

  @Override
  public final void set(Id name, Structure value) {
    Id id = checkKey(name);
    define.add(id);
    // Same bookkeeping as put, without returning the previous value.
    getMap().put(id, value);
  }

  public Set<Id> getUse() {
    return use;
  }

  /**
   * Usage hooks do nothing in this class; subclasses may override them to track constants,
   * references, id chains and types.
   */
  public void useConstant(Id id) {
    return;
  }

  public void useReference(Id id) {
    return;
  }

  public void useIdChain(IdChain id) {
    return;
  }

  public void useType(Type type, Integer line) {
    return;
  }

  public Set<Id> getDefine() {
    return define;
  }

  public void clearDefinitions() {
    define.clear();
  }

  /**
   * Invalid findings are forwarded so they accumulate on the root rather than in each nested
   * scope.
   */
  public void invalid(Id id, TokenText tokenText) {
    getRootDiscoveryBindings().invalid(id, tokenText);
  }

  public void invalidConstant(Id id) {
    getRootDiscoveryBindings().invalidConstant(id);
  }

  public void bindingWithDefaultDomain(Id id) {
    getRootDiscoveryBindings().bindingWithDefaultDomain(id);
  }

  public void invalidEvaluable(Id id, Integer line) {
    getRootDiscoveryBindings().invalidEvaluable(id, line);
  }

  public void evaluable(Id id, Evaluable eval, Integer line) {
    getRootDiscoveryBindings().evaluable(id, eval, line);
  }

  /**
   * Deferred-evaluable and parent-rule hooks are empty here and have no effect unless overridden.
   */
  public void collectDeferredTreeEvaluable(QName type, TypeCall typeCall) {
  }

  public void collectDeferredTreeEvaluable(FreeformRule freeFormRule) {
  }

  public void setCurrentParentRule(FreeformRule freeFormRule) {
  }

  public void popCurrentParentRule() {
  }

  public void treeEvaluable(Id id) {
    getRootDiscoveryBindings().treeEvaluable(id);
  }

  /**
   * Returns whatever the root decides for this rule name, uuid and line.
   */
  public boolean ruleName(String name, Long ruleId, String ruleUuid, Integer line) {
    return getRootDiscoveryBindings().ruleName(name, ruleId, ruleUuid, line);
  }

  /**
   * Literal uuid and record-related hooks are empty in this class and ignore their arguments.
   */
  public void useLiteralUuidWithRelationshipPath(Type type, String uuid, Integer line, List<String> relationshipPath) { }

  public void useLiteralUuid(Type type, String uuid, Integer line) {}

  public void addSitePageUuid(String siteUuid, String sitePageUuid) {};

  public void addPortalPageUuid(String portalUuid, String portalPageUuid) {};

  public void addLiteralRecordActionUuid(String recordTypeUuid, String actionUuid) {}

  public void addLiteralUserFilterUuid(String recordTypeUuid, String userFilterUuid) {}

  public void addControlPanelInterfaceTypeUuid(String controlPanelUuid, String interfaceTypeUuid) {}

  public void addLiteralRecordField(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {}

  public void addLiteralRecordSearchResult(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {}

  public void addLiteralRecordFieldMetadata(String recordTypeUuid, String fieldIdentifier,
                  List<String> relationshipPath, List<RecordFieldMetadata> recordFieldMetadata) {}

  public void addLiteralRecordFieldProperties(String recordTypeUuid, String fieldIdentifier,
                  List<String> relationshipPath, String fieldPropertiesUuid) {}

  public void addLiteralRecordRelationship(String baseRecordTypeUuid, RecordRelationshipData recordRelationship) {}

  public Set<Id> getAllVariables() {
    // Builds a fresh set, so an id both defined and used appears once and the result does not
    // alias define or use.
    Set<Id> ids = new HashSet<>();
    ids.addAll(getDefine());
    ids.addAll(getUse());
    return ids;
  }
}
