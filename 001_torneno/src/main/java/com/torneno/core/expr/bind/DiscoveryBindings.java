/*
 * Collects, while an expression is walked, which identifiers, types, rules, constants, evaluables,
 * literal UUIDs and record references the expression defines or uses. Instances form a parent
 * chain in which a child either forwards each recorded fact to a DiscoveryBindings parent or keeps
 * it locally, so aggregated results build up at the top of the forwarding chain. Every recording
 * method first checks the Discovery.Limit and returns early for categories the limit excludes. The
 * getters either return the collected sets directly or derive type ids, type qnames and rule ids
 * on demand by merging several sets and querying the rule repository or datatype lookup. Enclosing
 * freeform rules are tracked on a stack that setCurrentParentRule and popCurrentParentRule must
 * push and pop in matching pairs.
 */
package com.torneno.core.expr.bind;

import com.torneno.core.Structure;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordFieldData.RecordFieldDataBuilder;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.expr.Discovery;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.bind.ObjsWithLines.EvaluableWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.IdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.LiteralUuidWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.ObjWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.QNameWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.RuleIdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.RuleUuidWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeIdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeInfoWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeWithLine;
import com.torneno.core.expr.discovery.TopLevelDiscoveryBindings;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.TypeDeactivation;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.DeferredTreeEvaluable;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.structure.StructureType;
import com.torneno.core.type.PortableDatatype;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Bindings used to discover variables, types, constants, and/or evaluables.
 * This set also gathers 'use's and 'define's.
 *
 */
public final class DiscoveryBindings extends StructureBindings {
  private static final Set<Domain> IGNORE_RI_DOMAIN = ImmutableSet.ofArray(new Domain[]{Domain.RI});
  /**
   * When true, the recording methods that test this flag forward to a DiscoveryBindings parent
   * instead of storing locally; the invalid, evaluable, tree-evaluable and rule-name methods
   * forward to such a parent whatever this flag says.
   */
  private final boolean informParent;
  /**
   * Besides isWithinRules, this is read by setCurrentParentRule and popCurrentParentRule: when it
   * is true and deferred collection is off, parent-rule tracking is skipped entirely.
   */
  private final boolean withinRules;
  /**
   * Gates both collectDeferredTreeEvaluable overloads; when false, typeConstructorCollector and
   * parentRules stay empty.
   */
  private final boolean collectDeferredTreeEvaluableFlag;
  /**
   * Decides which categories (variables, types, evaluables) are recorded at all; methods for
   * excluded categories return before touching any collection, to keep memory down.
   */
  private final Discovery.Limit limit;
  private final boolean onlyInspectDesignerRules;

  /**
   * Ids resolved through getLocal against this instance's own map; filled per instance and never
   * forwarded to a parent.
   */
  private final HashSet<Id> use = new HashSet<Id>();
  private final HashSet<Id> cons = new HashSet<Id>();
  private final HashSet<Id> ref = new HashSet<Id>();
  /**
   * Ids bound through put or set on this instance, which includes every default loaded by
   * loadDefaults until clearDefinitions empties it.
   */
  private final HashSet<Id> define = new HashSet<Id>();
  private final HashSet<Id> invalid = new HashSet<Id>();
  /**
   * Filled together with invalidEvaluable; this line-aware copy is the one the invalid type-info
   * getter reads.
   */
  private final HashSet<Id> invalidEvaluable = new HashSet<Id>();
  private final HashSet<IdWithLine> invalidEvaluableWithLines = new HashSet<IdWithLine>();
  private final HashSet<Id> invalidConstant = new HashSet<Id>();
  private final HashSet<Id> bindingsWithDefaultDomain = new HashSet<Id>();
  /**
   * Filled together with typeWithLines by useType; the type-info getters read only the line-aware
   * set.
   */
  private final HashSet<Type> type = new HashSet<Type>();
  private final HashSet<TypeWithLine> typeWithLines = new HashSet<TypeWithLine>();
  /**
   * Insertion-ordered; recording the same id again replaces its evaluable but keeps the id's first
   * position.
   */
  private final LinkedHashMap<Id, Evaluable> evaluable = new LinkedHashMap<Id, Evaluable>();
  private final HashSet<EvaluableWithLine> evaluablesWithLine = new HashSet<EvaluableWithLine>();
  private final LinkedHashSet<String> ruleNames = new LinkedHashSet<String>();
  private final LinkedHashSet<Long> ruleIds = new LinkedHashSet<Long>();
  private final LinkedHashSet<RuleIdWithLine> ruleIdsWithLines = new LinkedHashSet<RuleIdWithLine>();
  private final LinkedHashSet<String> ruleUuids = new LinkedHashSet<String>();
  private final LinkedHashSet<RuleUuidWithLine> ruleUuidsWithLines = new LinkedHashSet<RuleUuidWithLine>();
  private final LinkedHashSet<LiteralUuidWithLine> literalUuidsWithLines = new LinkedHashSet<LiteralUuidWithLine>();
  private final LinkedHashSet<String> invalidUUID = new LinkedHashSet<String>();
  private final LinkedHashSet<IdChain> idChains = new LinkedHashSet<IdChain>();
  private final LinkedHashSet<Id> treeEvaluables = new LinkedHashSet<Id>();
  /**
   * Type calls grouped by type QName, each list in the order the calls were collected.
   */
  private final LinkedHashMap<QName, List<TypeCall>> typeConstructorCollector = new LinkedHashMap<>();
  /**
   * Maps each collected deferred tree evaluable to the FreeformRule that was on top of
   * currentParent when it was collected.
   */
  private final LinkedHashMap<DeferredTreeEvaluable, DeferredTreeEvaluable> parentRules = new LinkedHashMap<>();
  /**
   * Stack of enclosing freeform rules; only the instance that stores rather than forwards pushes
   * and pops it.
   */
  private final Stack<FreeformRule> currentParent = new Stack<>();
  /**
   * Set by evaluable once an ImpureFunction is recorded and never reset afterwards.
   */
  private boolean usesImpureFunction = false;
  private final LinkedHashMap<String, Set<String>> recordActionUuids = new LinkedHashMap<>();
  private final LinkedHashMap<String, Set<String>> userFilterUuids = new LinkedHashMap<>();
  private final LinkedHashMap<String, Set<RecordFieldData>> recordFields = new LinkedHashMap<>();
  private final LinkedHashMap<String, Set<RecordRelationshipData>> recordRelationships = new LinkedHashMap<>();
  /**
   * For each invalid id, the token texts where it occurred; each token's line later yields one
   * invalid type info.
   */
  private final LinkedHashMap<Id, Set<TokenText>> invalidIdToTokenTexts = new LinkedHashMap<>();


  /**
   * Creates a root bindings object with no parent and no default domain, with deferred tree
   * collection and designer-rule-only inspection both off.
   */
  public DiscoveryBindings(Session session, boolean informParent, boolean withinRules,
      Discovery.Limit limit) {
    this(session,                   /*Session*/
        (DiscoveryBindings) null,   /*Parent*/
        (Domain) null,              /*Default Domain*/
        informParent,
        withinRules,
        false, /* collectDeferredTreeEvaluableFlag  */
        false, /* onlyInspectDesignerRules  */
        limit);
  }

  /**
   * Root bindings like the four-argument form, but letting the caller turn deferred tree evaluable
   * collection on.
   */
  public DiscoveryBindings(Session session, boolean informParent, boolean withinRules,
      boolean collectDeferredTreeEvaluableFlag, Discovery.Limit limit) {
    this(session,                   /*Session*/
        (DiscoveryBindings) null,   /*Parent*/
        (Domain) null,              /*Default Domain*/
        informParent,
        withinRules,
        collectDeferredTreeEvaluableFlag,
        false,
        limit);
  }

  /**
   * Root bindings with a default domain, used by getLocal to retry unqualified ids.
   */
  public DiscoveryBindings(Session session, Domain defaultDomain, boolean informParent, boolean withinRules,
      boolean collectDeferredTreeEvaluableFlag, Discovery.Limit limit) {
    this(session,                   /*Session*/
        (DiscoveryBindings) null,   /*Parent*/
        defaultDomain,              /*Default Domain*/
        informParent,
        withinRules,
        collectDeferredTreeEvaluableFlag,
        false,
        limit);
  }

  /**
   * Root bindings that always treat the expression as within rules, with deferred collection off.
   */
  public DiscoveryBindings(Session session, boolean informParent, Discovery.Limit limit) {
    this(session,                   /*Session*/
        (DiscoveryBindings) null,   /*Parent*/
        (Domain) null ,             /*Default Domain*/
        informParent,
        true,
        false,   /* collectDeferredTreeEvaluableFlag  */
        false,
        limit);
  }

  /**
   * Same as the three-argument root form, plus a default domain for unqualified ids.
   */
  public DiscoveryBindings(Session session, Domain defaultDomain, boolean informParent, Discovery.Limit limit) {
    this(session,                   /*Session*/
        (DiscoveryBindings) null,   /*Parent*/
        defaultDomain,              /*Default Domain*/
        informParent,
        true,
        false,   /* collectDeferredTreeEvaluableFlag  */
        false,
        limit);
  }

  /**
   * Child bindings inheriting session, forwarding, within-rules, collection and designer-only
   * flags and the limit from the parent, with no default domain of its own.
   */
  public DiscoveryBindings(DiscoveryBindings parent) {
    this(parent.getSession(),       /*Session*/
        parent,                     /*Parent*/
        (Domain) null,              /*Default Domain*/
        parent.informParent,
        parent.withinRules,
        parent.collectDeferredTreeEvaluableFlag,
        parent.onlyInspectDesignerRules,
        parent.limit);
  }

  /**
   * Child bindings like the one-argument form, but with its own default domain for unqualified
   * ids.
   */
  public DiscoveryBindings(DiscoveryBindings parent, Domain defaultDomain) {
    this(parent.getSession(),       /*Session*/
        parent,                     /*Parent*/
        defaultDomain,              /*Default Domain*/
        parent.informParent,
        parent.withinRules,
        parent.collectDeferredTreeEvaluableFlag,
        parent.onlyInspectDesignerRules,
        parent.limit);
  }

  /**
   * Every constructor ends here; the parent goes to the superclass, from which getParent later
   * returns it for forwarding and lookup.
   */
  private DiscoveryBindings(Session session, DiscoveryBindings parent, Domain defaultDomain, boolean informParent,
      boolean withinRules, boolean collectDeferredTreeEvaluableFlag, boolean onlyInspectDesignerRules, Discovery.Limit limit) {
    super(session, defaultDomain, parent);
    this.informParent = informParent;
    this.withinRules = withinRules;
    this.collectDeferredTreeEvaluableFlag = collectDeferredTreeEvaluableFlag;
    this.onlyInspectDesignerRules = onlyInspectDesignerRules;
    this.limit = limit;
  }

  /**
   * Root bindings for inspecting designer rules: forwarding and within-rules on, deferred
   * collection off, and onlyInspectDesignerRules on.
   */
  public static DiscoveryBindings designerRuleDiscoveryBindings(Session session, Domain defaultDomain, Discovery.Limit limit) {
    return new DiscoveryBindings(
        session,
        null /* parent */,
        defaultDomain,
        true /* informParent */,
        true /* withinRules */,
        false /* collectDeferredTreeEvaluableFlag */,
        true /* onlyInspectDesignerRules */,
        limit);
  }


  /*
   * Loads the default variables that are in scope for all expressions.
   */
  public void loadDefaults() {
    // Each loader binds through set, so every default id also lands in define; getDefine and
    // getAllVariables include them unless clearDefinitions is called afterwards.
    loadCT();
    loadPM();
    loadPP();
    loadTP();
    loadDATA();
    loadMSG();
    // Further default bindings are added by UiSourceBindings, which receives this instance and so
    // records its ids the same way.
    UiSourceBindings.populate(this);
  }

  /**
   * Binds the CT context variables: the user name, the time zone id as an integer, and a
   * timestamp.
   */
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
  }

  /**
   * Public, unlike the other loaders, so the TP variables can be bound on their own without the
   * rest of loadDefaults.
   */
  public void loadTP() {
    set(new Id(Domain.TP, "id"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "starttime"), new StructureType(Type.TIMESTAMP));
    set(new Id(Domain.TP, "owner"), new StructureType(Type.USERNAME));
    set(new Id(Domain.TP, "name"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "display"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "description"), new StructureType(Type.STRING));
    set(new Id(Domain.TP, "priority"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "assignees"), new StructureType(Type.LIST_OF_USER_OR_GROUP));
    set(new Id(Domain.TP, "assigneescount"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "instanceIndex"), new StructureType(Type.INTEGER));
    set(new Id(Domain.TP, "deadline"), new StructureType(Type.TIMESTAMP));
    set(new Id(Domain.TP, "uuid"), new StructureType(Type.STRING));
  }

  /**
   * Bound with Structure.unknown() rather than a concrete StructureType, unlike the typed
   * defaults.
   */
  private void loadDATA() {
    set(new Id(Domain.DATA, "paginginfo"), Structure.unknown());
  }

  private void loadMSG() {
    set(new Id(Domain.MSG, "properties"), Structure.unknown());
    set(new Id(Domain.MSG, "body"), new StructureType(Type.STRING));
  }

  public boolean isWithinRules() {
    return withinRules;
  }

  /**
   * Stored only on this instance, with no forwarding to a parent, and only when the limit includes
   * evaluables.
   */
  public void invalidUUID(String uuid) {
    if (!limit.includeEvaluable()) {
      return;
    }
    invalidUUID.add(uuid);
  }

  public boolean onlyInspectDesignerRules() {
    return onlyInspectDesignerRules;
  }

  public Set<String> getInvalidUUID() {
    return invalidUUID;
  }

  /**
   * Returns the structure associated with a key, also checking the default domain and the parent.
   * <p>
   * Ids found in this map are recorded as 'used'.
   */
  @Override
  protected Structure getLocal(Object key, boolean crossedContextBoundary) {
    // Lookup order: the exact id in this map, then, for an id in the default domain, the same
    // original key rewritten into this bindings' default domain, then the parent. Example: with
    // default domain X, an unqualified key that misses is retried as X plus that key, and on a hit
    // the rewritten id is what goes into use.
    Id id = checkKey(key);
    Map<Id, Structure> map = getMap();

    Structure result = map.get(id);
    if (result != null) {
      use.add(id);
      return result;
    }

    Domain defaultDomain = getDefaultDomain();
    if (defaultDomain != null && id.isDefaultDomain()) {
      Id idInDefaultDomain = new Id(defaultDomain, id.getOriginalKey());
      Structure resultInDefaultDomain = map.get(idInDefaultDomain);
      if (resultInDefaultDomain != null) {
        use.add(idInDefaultDomain);
        return resultInDefaultDomain;
      }
    }

    IdBindings parent = getParent();

    if (parent != null) {
      // The parent resolves the original key through its own get, so any use from here on is
      // recorded on the parent, not on this instance.
      return (Structure) parent.get(key);
    }

    return null;
  }

  @Override
  @Deprecated
  public final Structure put(Id name, Structure value) {
    // Records the id as defined before storing; define is a set, so rebinding the same id keeps
    // one entry while the map value is replaced.
    Id id = checkKey(name);
    define.add(id);
    return getMap().put(id, value);
  }

  @Override
  public final void set(Id name, Structure value) {
    // Same as put minus the returned previous value; all default loaders use this path.
    Id id = checkKey(name);
    define.add(id);
    getMap().put(id, value);
  }

  public Set<Id> getUse() {
    return use;
  }

  /**
   * With forwarding on and a DiscoveryBindings parent, the call recurses upward, so the id lands
   * in cons of the first instance up the chain that stops forwarding.
   */
  public void useConstant(Id id) {
    if (!limit.includeEvaluable()) {
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useConstant(id);
    } else {
      cons.add(id);
    }
  }

  public Set<Id> getConstant() {
    return cons;
  }

  public void useReference(Id id) {
    if (!limit.includeEvaluable()) {
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useReference(id);
    } else {
      ref.add(id);
    }
  }

  /**
   * Returns a fresh empty set when evaluables are excluded, a filtered copy without SYS-domain ids
   * when system rules are not wanted, and otherwise the live ref set itself.
   */
  public Set<Id> getReference(boolean includeSystemRules) {
    if (!limit.includeEvaluable()) {
      return new HashSet<Id>();
    }

    if (!includeSystemRules) {
      Set<Id> r = new HashSet<Id>();
      for (Id id : ref) {
        if (!Domain.SYS.isDomain(id.getDomain())) {
          r.add(id);
        }
      }
      return r;
    } else {
      return ref;
    }
  }

  /**
   * Gated by includeVariable rather than includeEvaluable; the collected chains are what both
   * getDataDependencies methods read.
   */
  public void useIdChain(IdChain id) {
    if (!limit.includeVariable()) {
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useIdChain(id);
    } else {
      idChains.add(id);
    }
  }

  public Set<IdChain> getIdChains() {
    return idChains;
  }

  /**
   * Stores the type both plain and paired with its line, so the line-aware getters can report each
   * place it occurs.
   */
  public void useType(Type type, Integer line) {
    if (!limit.includeType()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useType(type, line);
    } else {
      this.type.add(type);
      this.typeWithLines.add(ObjsWithLines.type(type, line));
    }
  }

  public Set<Type> getType() {
    return type;
  }

  public Set<Id> getDefine() {
    return define;
  }

  /**
   * Empties only define; use, invalid and every other collected set keep their contents.
   */
  public void clearDefinitions() {
    define.clear();
  }

  /**
   * Forwarding here ignores informParent: any DiscoveryBindings parent receives the call, so
   * invalid ids always collect at the top of the DiscoveryBindings chain.
   */
  public void invalid(Id id, TokenText tokenText) {
    if (!limit.includeVariable()) {
      return; // prevent unnecessary memory usage
    }

    IdBindings parent = getParent();
    // Invalid variables are always reported to the root discovery bindings.
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.invalid(id, tokenText);
    } else {
      invalid.add(id);

      // Token texts accumulate per id, so an invalid type id seen at two tokens later yields two
      // invalid type infos with their two lines.
      invalidIdToTokenTexts.computeIfAbsent(id, (v) -> new HashSet<>())
      .add(tokenText);
    }
  }

  public Set<Id> getInvalid() {
    return invalid;
  }

  /**
   * Forwards to any DiscoveryBindings parent regardless of informParent, so invalid constants
   * gather at the top of the chain.
   */
  public void invalidConstant(Id id) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.invalidConstant(id);
    } else {
      invalidConstant.add(id);
    }
  }

  public Set<Id> getInvalidConstant() {
    return invalidConstant;
  }

  /**
   * Gated by includeVariable and forwarded regardless of informParent, like invalid.
   */
  public void bindingWithDefaultDomain(Id id) {
    if (!limit.includeVariable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.bindingWithDefaultDomain(id);
    } else {
      bindingsWithDefaultDomain.add(id);
    }
  }

  public Set<Id> getBindingsWithDefaultDomain() {
    return bindingsWithDefaultDomain;
  }

  /**
   * Forwards regardless of informParent; the storing instance keeps both the bare id and the id
   * with its line.
   */
  public void invalidEvaluable(Id id, Integer line) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.invalidEvaluable(id, line);
    } else {
      invalidEvaluable.add(id);
      invalidEvaluableWithLines.add(ObjsWithLines.id(id, line));
    }
  }

  public Set<Id> getInvalidEvaluable() {
    return invalidEvaluable;
  }

  /**
   * Forwards regardless of informParent; the storing instance records the evaluable by id and with
   * its line, and ORs in whether it is an ImpureFunction so that one impure call marks the whole
   * collection.
   */
  public void evaluable(Id id, Evaluable eval, Integer line) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.evaluable(id, eval, line);
    } else {
      evaluable.put(id, eval);
      evaluablesWithLine.add(ObjsWithLines.evaluable(eval, line));
      usesImpureFunction |= (eval instanceof ImpureFunction);
    }
  }

  /**
   * Gated by includeType, while the freeform overload uses includeEvaluable. The storing instance
   * appends the call under its type QName and, when a freeform rule is open on the stack, maps the
   * call to that innermost rule, so setCurrentParentRule must run before collection for the link
   * to exist.
   */
  public void collectDeferredTreeEvaluable(QName type, TypeCall typeCall) {
    if (!limit.includeType()) {
      return; // prevent unnecessary memory usage
    }
    if (!collectDeferredTreeEvaluableFlag) {
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.collectDeferredTreeEvaluable(type, typeCall);
    } else {
      // Get-or-create of the per-QName list; the first call for a QName fixes its position in the
      // insertion-ordered map.
      List<TypeCall> typeCalls = typeConstructorCollector.get(type);
      if (null == typeCalls) {
        typeCalls = new ArrayList<>();
        typeConstructorCollector.put(type, typeCalls);
      }
      typeCalls.add(typeCall);

      if (!currentParent.isEmpty()) {
        parentRules.put(typeCall, currentParent.peek());
      }
    }
  }

  /**
   * The rule itself is recorded only as a child of the enclosing rule; with an empty stack, a
   * top-level freeform rule adds nothing to parentRules.
   */
  public void collectDeferredTreeEvaluable(FreeformRule freeFormRule) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    if (!collectDeferredTreeEvaluableFlag) {
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.collectDeferredTreeEvaluable(freeFormRule);
    } else if (!currentParent.isEmpty()) {
      parentRules.put(freeFormRule, currentParent.peek());
    }
  }

  /**
   * Must be paired with popCurrentParentRule; both share the same early-return conditions and
   * forwarding path, so a push and its pop reach the same stack.
   */
  public void setCurrentParentRule(FreeformRule freeFormRule) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    if (!collectDeferredTreeEvaluableFlag && withinRules) {
      // Within rules, parent rules are only tracked while deferred tree evaluables are collected.
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.setCurrentParentRule(freeFormRule);
    } else {
      currentParent.push(freeFormRule);
    }
  }

  public void popCurrentParentRule() {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    if (!collectDeferredTreeEvaluableFlag && withinRules) {
      // Nothing was pushed in this case, see setCurrentParentRule.
      return;
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.popCurrentParentRule();
    } else {
      // Popping an empty stack is ignored rather than throwing, so an unmatched pop leaves the
      // stack empty.
      if (!currentParent.isEmpty()) {
        currentParent.pop();
      }
    }
  }

  /**
   * Returns the live map, so later collection calls remain visible to the caller.
   */
  public Map<QName, List<TypeCall>> getCollectedTypeConstructors() {
    return typeConstructorCollector;
  }

  public Map<DeferredTreeEvaluable, DeferredTreeEvaluable> getCollectedDeferredTreeEvaluables() {
    return parentRules;
  }

  public Map<Id, Evaluable> getEvaluable() {
    return evaluable;
  }

  /**
   * Forwards to any DiscoveryBindings parent regardless of informParent, so tree evaluables gather
   * at the top of the chain.
   */
  public void treeEvaluable(Id id) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      discoveryParent.treeEvaluable(id);
    } else {
      treeEvaluables.add(id);
    }
  }

  public Set<Id> getTreeEvaluables() {
    return treeEvaluables;
  }

  /**
   * Forwards to any DiscoveryBindings parent. At the storing instance, returns true only when what
   * was added was new: the name when no uuid is given, the uuid when no name is given, both when
   * both are given. Example: a new name with an already-seen uuid gives true & false = false; both
   * null gives false; an excluded limit also gives false. The rule id is stored whatever the
   * result.
   */
  public boolean ruleName(String name, Long ruleId, String ruleUuid, Integer line) {
    if (!limit.includeEvaluable()) {
      return false; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = ((DiscoveryBindings) parent);
      return discoveryParent.ruleName(name, ruleId, ruleUuid, line);
    }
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
        status &= ruleUuids.add(ruleUuid);
      }
      ruleUuidsWithLines.add(ObjsWithLines.ruleUuid(ruleUuid, line));
    }
    return status;
  }

  public Set<String> getRuleNames() {
    return ruleNames;
  }

  public Set<Long> getRuleIds() {
    return ruleIds;
  }

  public Set<String> getRuleUuids() {
    return ruleUuids;
  }

  /**
   * Drops the line info, so a rule id recorded at several lines collapses to one entry.
   */
  public Set<Long> getAllRuleIds(boolean includeSystemRules) {
    return getAllRuleIdsWithLines(includeSystemRules).stream()
        .map(ObjWithLine::get)
        .collect(Collectors.toSet());
  }

  /**
   * Without system rules, each recorded id is looked up in the rule repository and kept when
   * unknown or not a system rule; a failing lookup keeps it too. Then content ids of Rule
   * evaluables are added with their lines. Everything stays empty when evaluables are excluded.
   */
  public Set<RuleIdWithLine> getAllRuleIdsWithLines(boolean includeSystemRules) {
    Set<RuleIdWithLine> ruleIdsWithLines = new LinkedHashSet<>();
    if (limit.includeEvaluable()) {
      if (includeSystemRules) {
        ruleIdsWithLines.addAll(this.ruleIdsWithLines);
      } else {
        for (RuleIdWithLine ruleIdWithLine : this.ruleIdsWithLines) {
          try {
            Rule rule = getAppianScriptContext().getExpressionEnvironment().getRuleRepository()
                .getRuleByContentId(ruleIdWithLine.get());
            if (rule == null || !rule.isSystem()) {
              ruleIdsWithLines.add(ruleIdWithLine);
            }
          } catch (Exception e) {
            ruleIdsWithLines.add(ruleIdWithLine);
          }
        }
      }
      // rule ids from evaluables.
      for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
        if (evaluableWithLine.get() instanceof Rule) {
          Rule rule = (Rule) evaluableWithLine.get();
          Long contentId = rule.getContentId();
          if ((includeSystemRules || !rule.isSystem()) && (contentId != null)) {
            ruleIdsWithLines.add(ObjsWithLines.ruleId(contentId, evaluableWithLine.line()));
          }
        }
      }
    }
    return ruleIdsWithLines;
  }

  /**
   * Mirrors getAllRuleIdsWithLines by UUID but has no limit check; the sets it reads stay empty
   * when evaluables are excluded, since ruleName and evaluable return early.
   */
  public Set<RuleUuidWithLine> getAllRuleUuidsWithLines(boolean includeSystemRules) {
    Set<RuleUuidWithLine> ruleUuids = new LinkedHashSet<>();
    if (includeSystemRules) {
      ruleUuids.addAll(ruleUuidsWithLines);
    } else {
      // rule uuids from discovery bindings
      for (RuleUuidWithLine ruleUuidWithLine : ruleUuidsWithLines) {
        try {
          Rule rule = getAppianScriptContext().getExpressionEnvironment().getRuleRepository()
              .getRuleByUuid(ruleUuidWithLine.get());
          if (rule == null || !rule.isSystem()) {
            ruleUuids.add(ruleUuidWithLine);
          }
        } catch (Exception e) {
          ruleUuids.add(ruleUuidWithLine);
        }
      }
    }
    // rule uuids from evaluables.
    for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
      // Rule evaluables without a UUID are skipped, as are system rules unless they were asked
      // for.
      Evaluable evaluable = evaluableWithLine.get();
      if (evaluable instanceof Rule) {
        Rule rule = (Rule) evaluable;
        String uuid = rule.getUuid();
        if (uuid != null && (includeSystemRules || !rule.isSystem())) {
          ruleUuids.add(ObjsWithLines.ruleUuid(uuid, evaluableWithLine.line()));
        }
      }
    }

    return ruleUuids;
  }

  /**
   * Holds either a resolved Type or an Id naming one, plus whether it came from an evaluable; each
   * constructor sets only one of the two.
   */
  public static class TypeInfo {
    private Type type;
    private Id id;
    private boolean evaluable;

    @Override
    public String toString() {
      if (type != null) {
        return type.toString();
      }
      if (id != null) {
        return id.toString();
      }
      return "null";
    }

    public TypeInfo(Type type, boolean evaluable) {
      this.type = type;
      this.evaluable = evaluable;
    }

    public TypeInfo(Id id, boolean evaluable) {
      this.id = id;
      this.evaluable = evaluable;
    }

    public Type getType() {
      return type;
    }

    public Id getId() {
      return id;
    }

    public boolean isEvaluable() {
      return evaluable;
    }

    /**
     * For an Id, the original key is parsed into a qualified name with Type.getQualifiedName; with
     * neither set, the result is null.
     */
    public QName getQName() {
      if (type != null) {
        return type.getQName();
      } else if (id != null) {
        String qNameAsString = id.getOriginalKey();
        return Type.getQualifiedName(qNameAsString);
      }
      return null;
    }

    /**
     * A held Type gives its id directly. For an Id, a non-empty local part means the name is
     * resolved with Type.getType and the result cached in type, with any failure yielding null; an
     * empty local part means the namespace URI itself is the numeric id, so namespace "42" yields
     * 42.
     */
    public Long getTypeId() {
      if (type != null) {
        return type.getTypeId();
      }

      if (id != null) {
        String qNameAsString = id.getOriginalKey();
        QName qname = Type.getQualifiedName(qNameAsString);

        String localPart = qname.getLocalPart();
        if (localPart != null && localPart.length() > 0) {
          try {
            type = Type.getType(qNameAsString);
            return (type == null) ? null : type.getTypeId();
          } catch (Exception ignored) {}
        } else {
          String typeIdString = qname.getNamespaceURI();
          if (typeIdString != null && typeIdString.length() != 0) {
            return Long.parseLong(typeIdString);
          }
        }
      }
      return null;
    }
  }

  /**
   * Merges three sources: types from useType marked not evaluable, non-null types of TypeEvaluable
   * evaluables marked evaluable, and invalid TYPE-domain ids. It is empty unless types or
   * evaluables are included, and it builds TopLevelDiscoveryBindings.TypeInfo objects rather than
   * the nested TypeInfo.
   */
  private Set<TypeInfoWithLine> getAllTypeInfosWithLines() {
    Set<TypeInfoWithLine> typeInfosWithLines = new HashSet<TypeInfoWithLine>();
    if (limit.includeType() || limit.includeEvaluable()) {
      // Type infos from type objs.
      for (TypeWithLine typeWithLine : typeWithLines) {
        typeInfosWithLines.add(ObjsWithLines.typeInfo(new TopLevelDiscoveryBindings.TypeInfo(typeWithLine.get(), false), typeWithLine.line()));
      }
      // Type infos from evaluable objs.
      for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
        if (evaluableWithLine.get() instanceof TypeEvaluable) {
          TypeEvaluable typeEvaluable = (TypeEvaluable) evaluableWithLine.get();
          Type type = typeEvaluable.getType();
          if (type != null) {
            typeInfosWithLines.add(ObjsWithLines.typeInfo(new TopLevelDiscoveryBindings.TypeInfo(type, true), evaluableWithLine.line()));
          }
        }
      }

      // include invalid types along with valid types
      typeInfosWithLines.addAll(getAllInvalidTypeInfosWithLines());
    }
    return typeInfosWithLines;
  }

  /**
   * Draws on invalid TYPE-domain ids, once per recorded token line, and on invalid evaluables in
   * the TYPE domain; both sets are filled only where invalid calls stop forwarding.
   */
  private Set<TypeInfoWithLine> getAllInvalidTypeInfosWithLines() {
    Set<TypeInfoWithLine> invalidTypeInfosWithLines = new HashSet<TypeInfoWithLine>();
    if (limit.includeType() || limit.includeEvaluable()) {
      // Type infos from invalid variables
      LinkedHashMap<Id, Set<TokenText>> invalidWithTokenTexts = invalidIdToTokenTexts;
      for (Entry<Id, Set<TokenText>> invalid : invalidWithTokenTexts.entrySet()) {
        Id id = invalid.getKey();
        // One line per recorded token text of this id, taken with TokenText.getLine.
        List<Integer> lines = invalid.getValue().stream()
                                     .map((tokenText) -> TokenText.getLine(tokenText))
                                     .collect(Collectors.toList());
        if (id != null && Domain.TYPE.equals(id.getDomain())) {
          for (Integer line : lines) {
            invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TopLevelDiscoveryBindings.TypeInfo(id, false), line));
          }
        }
      }

      // Type infos from invalid Evaluables.
      Set<IdWithLine> invalidEvaluable = invalidEvaluableWithLines;
      for (IdWithLine idWithLine : invalidEvaluable) {
        Id id = idWithLine.get();
        if (id != null && Domain.TYPE.equals(id.getDomain())) {
          invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TopLevelDiscoveryBindings.TypeInfo(id, true), idWithLine.line()));
        }
      }
    }
    return invalidTypeInfosWithLines;
  }

  public Set<QNameWithLine> getAllTypeQNamesWithLines() {
    return getTypeQNamesWithLines(getAllTypeInfosWithLines());
  }

  public Set<QNameWithLine> getAllInvalidTypeQNamesWithLines() {
    return getTypeQNamesWithLines(getAllInvalidTypeInfosWithLines());
  }

  /**
   * Only when types are included. A trailing "?list" is stripped from the local part, so a local
   * part "Foo?list" becomes "Foo" with the namespace unchanged, and list and element types share
   * one qname per line.
   */
  private Set<QNameWithLine> getTypeQNamesWithLines(Set<TypeInfoWithLine> typeInfosWithLines) {
    Set<QNameWithLine> qNamesWithLines = new LinkedHashSet<>();
    if (limit.includeType()) {
      for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
        QName qname = typeInfoWithLine.get().getQName();
        if (qname != null) {
          String qNameString = qname.getLocalPart();
          if (qNameString.endsWith("?list")) {
            qname = new QName(qname.getNamespaceURI(), qNameString.substring(0, qNameString.length() - "?list".length()));
          }
          qNamesWithLines.add(ObjsWithLines.qName(qname, typeInfoWithLine.line()));
        }
      }
    }
    return qNamesWithLines;
  }

  /**
   * A type counts as active only when its datatype is obtained and TypeDeactivation reports it not
   * deactivated; any exception along the way leaves active false and drops the type. Id-based
   * infos whose type id resolves to null are skipped.
   */
  public Set<TypeIdWithLine> getTypeIdsForActiveTypesWithLines() {
    Set<TypeIdWithLine> activeTypeIdsWithLines = new LinkedHashSet<>();
    if (limit.includeType()) {
      Set<TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
      for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
        TopLevelDiscoveryBindings.TypeInfo typeInfo = typeInfoWithLine.get();
        Type type = typeInfo.getType();
        Integer line = typeInfoWithLine.line();
        Long typeId;
        boolean active = false;
        PortableDatatype datatype = null;

        if (type != null) {
          try {
            datatype = type.getDatatype();
          } catch (Exception e) {
            // ignore. This type will be treated as deactivated
          }
          typeId = type.getTypeId();
        } else {
          Id id = typeInfo.getId();
          if (id == null) {
            // Should not happen.
            continue;
          }

          typeId = typeInfo.getTypeId();
          if (typeId == null) {
            // An invalid type has no type id, so there is no datatype to look up.
            continue;
          }

          try {
            // For Id-based infos, the datatype is fetched by numeric type id through the
            // expression environment's thunk.
            datatype = getAppianScriptContext().getExpressionEnvironment().getThunk().getDatatype(typeId);
          } catch (Exception e) {
            // ignore. A type whose datatype cannot be found is treated as deactivated
          }
        }

        try {
          if (datatype != null) {
            active = !TypeDeactivation.isDeactivated(datatype);
          }
        } catch (Exception e) {
          // ignore. This type will be treated as deactivated
        }

        // Only type ids of active types are collected.
        if (active) {
          activeTypeIdsWithLines.add(ObjsWithLines.typeId(typeId, line));
        }
      }
    }
    return activeTypeIdsWithLines;
  }

  /**
   * Unlike the active-only variant, keeps every resolvable type id whatever its datatype status.
   * Type infos are gathered even when types are excluded, but then none of them is added.
   */
  public Set<TypeIdWithLine> getAllTypeIdsWithLines() {
    Set<TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
    Set<TypeIdWithLine> typeIdsWithLines = new HashSet<>(typeInfosWithLines.size());
    if (limit.includeType()) {
      for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
        TopLevelDiscoveryBindings.TypeInfo typeInfo = typeInfoWithLine.get();
        Type type = typeInfoWithLine.get().getType();
        Long typeId;
        if (type != null) {
          typeId = type.getTypeId();
        } else {
          Id id = typeInfo.getId();
          if (id != null) {
            typeId = typeInfo.getTypeId();
            if (typeId == null) {
              continue;
            }
          } else {
            // Should not happen.
            continue;
          }
        }
        typeIdsWithLines.add(ObjsWithLines.typeId(typeId, typeInfoWithLine.line()));
      }
    }
    return typeIdsWithLines;
  }

  /**
   * Forwards only with informParent set; the storing instance keeps type, uuid, line and
   * relationship path together as one entry.
   */
  public void useLiteralUuidWithRelationshipPath(Type type, String uuid, Integer line, List<String> relationshipPath) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useLiteralUuidWithRelationshipPath(type, uuid, line, relationshipPath);
    } else {
      literalUuidsWithLines.add(ObjsWithLines.literalUuid(type, uuid, line, relationshipPath));
    }
  }

  public void useLiteralUuid(Type type, String uuid, Integer line) {
    // Same as the relationship-path variant with an empty path.
    useLiteralUuidWithRelationshipPath(type, uuid, line, Collections.emptyList());
  }

  public Set<LiteralUuidWithLine> getLiteralUuidsWithLines() {
    return literalUuidsWithLines;
  }

  /**
   * Action UUIDs are grouped per record type UUID in insertion order, and a repeated action UUID
   * under one record type is kept once.
   */
  public void addLiteralRecordActionUuid(String recordTypeUuid, String actionUuid) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).addLiteralRecordActionUuid(recordTypeUuid, actionUuid);
    } else {
      recordActionUuids.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>())
          .add(actionUuid);
    }
  }

  public Map<String, Set<String>> getRecordActionUuids() {
    return recordActionUuids;
  }

  /**
   * Grouped like record actions: per record type UUID, in insertion order, with a repeated filter
   * UUID kept once.
   */
  public void addLiteralUserFilterUuid(String recordTypeUuid, String userFilterUuid) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).addLiteralUserFilterUuid(recordTypeUuid, userFilterUuid);
    } else {
      userFilterUuids.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>())
          .add(userFilterUuid);
    }
  }

  public Map<String, Set<String>> getUserFilterUuids() {
    return userFilterUuids;
  }

  public void addLiteralRecordField(String recordTypeUuid, String fieldIdentifier, List<String> relationshipPath) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).addLiteralRecordField(recordTypeUuid, fieldIdentifier, relationshipPath);
    } else {
      // Each field reference becomes a RecordFieldData built from the base record type, the field
      // identifier and the relationship path, grouped under the record type UUID.
      RecordFieldData recordField = RecordFieldDataBuilder.init()
          .baseRecordTypeUuid(recordTypeUuid).recordFieldUuid(fieldIdentifier).relationshipPath(relationshipPath).build();

      recordFields.computeIfAbsent(recordTypeUuid, k -> new LinkedHashSet<>()).add(recordField);
    }
  }

  public void addLiteralRecordRelationship(String baseRecordTypeUuid, RecordRelationshipData recordRelationship) {
    if (!limit.includeEvaluable()) {
      return; // prevent unnecessary memory usage
    }
    IdBindings parent = getParent();
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).addLiteralRecordRelationship(baseRecordTypeUuid, recordRelationship);
    } else {
      // Relationships are grouped under the base record type UUID in insertion order.
      recordRelationships.computeIfAbsent(baseRecordTypeUuid, k -> new LinkedHashSet<>()).add(recordRelationship);
    }
  }

  public Map<String, Set<RecordFieldData>> getRecordFields() {
    return recordFields;
  }

  public Map<String, Set<RecordRelationshipData>> getRecordRelationships() {
    return recordRelationships;
  }

  public Map<Id, Set<TokenText>> getInvalidIdToTokenTexts() {
    // The only getter that returns an unmodifiable view; the other getters hand out the live
    // collections.
    return Collections.unmodifiableMap(invalidIdToTokenTexts);
  }

  /**
   * Returns a set of all variables that were discovered
   */
  public Set<Id> getAllVariables() {
    // Union of this instance's define, invalid and use; invalid is filled only where invalid calls
    // stop forwarding, so on a forwarding child it adds nothing.
    Set<Id> ids = new HashSet<Id>();
    ids.addAll(getDefine());
    ids.addAll(getInvalid());
    ids.addAll(getUse());
    return ids;
  }

  /**
   * defaultDomain must not be null, since equals is called on it. Keeps chains whose base id is in
   * that domain and names each through getVariableName with LEADING_PROPERTIES; the result is
   * empty when variables are excluded.
   */
  public Set<String> getDataDependenciesForDomain(final Domain defaultDomain) {
    Set<IdChain> vars = getIdChains();

    Set<String> referencedData = new LinkedHashSet<String>();

    if (limit.includeVariable()) {
      for (IdChain idChain : vars) {
        if (defaultDomain.equals(idChain.getBase().getDomain())) {
          referencedData.add(idChain.getVariableName(defaultDomain,
              IdChain.BreakIndexPathAfter.LEADING_PROPERTIES));
        }
      }
    }

    return referencedData;
  }

  /**
   * A null or empty includeDomains yields an empty set, and the result is a HashSet, so unlike the
   * single-domain variant no order is kept.
   */
  public Set<String> getDataDependenciesForDomains(Set<Domain> includeDomains, Domain defaultDomain, boolean includeLiteralIndices) {
    Set<IdChain> vars = getIdChains();

    Set<String> referencedData = new HashSet<String>();

    if (limit.includeVariable()) {
      if (includeDomains == null || includeDomains.isEmpty()) {
        return referencedData;
      }

      for (IdChain idChain : vars) {
        Id variable = idChain.getBase();

        if (includeDomains.contains(variable.getDomain())) {
          // A variable in the default domain gets the default domain put back, since its key
          // has only the base name. Otherwise the full variable name is used when literal
          // indices are included, or just the base name.
          if (variable.isDefaultDomain() && defaultDomain != null) {
            referencedData.add(defaultDomain.getCasedExpression(variable.getOriginalKey()));
          } else {
            if (includeLiteralIndices) {
              referencedData.add(idChain.getVariableName());
            } else {
              referencedData.add(idChain.getBase().getName());
            }
          }
        }
      }
    }

    return referencedData;
  }

  public boolean usesImpureFunction() {
    // True once any evaluable recorded at this instance was an ImpureFunction; children pass
    // evaluables up to a DiscoveryBindings parent, so only the topmost instance's flag is set.
    return usesImpureFunction;
  }
}
