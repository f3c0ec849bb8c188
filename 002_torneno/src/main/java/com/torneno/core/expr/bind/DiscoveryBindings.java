package com.torneno.core.expr.bind;

import com.torneno.core.Structure;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.bind.ObjsWithLines.EvaluableWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.IdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.ObjWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.QNameWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.RuleIdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.RuleUuidWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeIdWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeInfoWithLine;
import com.torneno.core.expr.bind.ObjsWithLines.TypeWithLine;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.tree.DeferredTreeEvaluable;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.core.expr.tree.ImpureFunction;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.structure.StructureType;
import com.torneno.sail.SystemRulesBindings;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
 * Records the variables, references, rules and types touched while compiling an expression.
 */
public class DiscoveryBindings extends StructureBindings {
  /**
   * Single-element set used by the deprecated getDataDependencies, so that chains whose first id
   * is in the RI domain are left out.
   */
  private static final Set<Domain> IGNORE_RI_DOMAIN = ImmutableSet.<Domain> builder().add(Domain.RI).build();

  /** If true; usages are reported to a parent DiscoveryBindings instead of being recorded here */
  private final boolean informParent;
  /**
   * When true and deferred collection is off, setCurrentParentRule and popCurrentParentRule do
   * nothing, so no rule stack is kept.
   */
  private final boolean withinRules;
  /**
   * When false, both collectDeferredTreeEvaluable overloads return at once and nothing reaches
   * typeConstructorCollector or parentRules; together with withinRules it also decides whether the
   * rule stack is maintained.
   */
  private boolean collectDeferredTreeEvaluableFlag;
  
  /**
   * Defaults to not collecting deferred tree evaluables and to no type service.
   */
  public DiscoveryBindings(Session session, boolean informParent, boolean withinRules) {
    this(session, informParent, withinRules, false);
  }
  
  public DiscoveryBindings(Session session, boolean informParent, boolean withinRules, 
      boolean collectDeferredTreeEvaluableFlag) {
    this(session, informParent, withinRules, collectDeferredTreeEvaluableFlag, null);
  }

  /**
   * @param session user session (or null)
   * @param informParent true if used constants, references, id chains, types and deferred tree evaluables
   * should be reported to the parent bindings
   * @param withinRules If it is true and deferred tree evaluables are not collected, parent rules are not tracked.
   */
  public DiscoveryBindings(Session session, boolean informParent, boolean withinRules, 
      boolean collectDeferredTreeEvaluableFlag, TypeService typeService) {
    super(session, typeService);
    this.informParent = informParent;
    this.withinRules = withinRules;
    this.collectDeferredTreeEvaluableFlag = collectDeferredTreeEvaluableFlag;
  }

  /**
   * Shortcut with withinRules true and collection off, so this instance never keeps a rule stack.
   */
  public DiscoveryBindings(Session session, boolean informParent) {
    this(session, informParent, true);
  }

  /**
   * Builds a child of proto that copies its session, type service and all three flags; the
   * recording sets start empty, so when informParent is set the child's usages flow up to proto.
   */
  public DiscoveryBindings(DiscoveryBindings proto) {
    super(proto.getSession(), proto.getTypeService());
    // Goes through the checked setParent below; proto is a DiscoveryBindings, so the check passes.
    setParent(proto);
    this.informParent = proto.informParent;
    this.withinRules = proto.withinRules;
    this.collectDeferredTreeEvaluableFlag = proto.collectDeferredTreeEvaluableFlag;
  }

  /**
   * Each load method binds its ids through put, so those ids also land in the define set unless
   * clearDefinitions is called afterwards.
   */
  public void loadDefaults() {
    loadCT();
    loadPM();
    loadPP();
    loadTP();
    loadDATA();
    loadMSG();

    SystemRulesBindings.populate(this);
  }

  public void loadCT() {
    put(new Id(Domain.CT, "user"), new StructureType(Type.USERNAME));
    put(new Id(Domain.CT, "tzid"), new StructureType(Type.INTEGER));
    put(new Id(Domain.CT, "ct"), new StructureType(Type.TIMESTAMP));
  }

  public void loadPM() {
    put(new Id(Domain.PM, "id"), new StructureType(Type.INTEGER));
    put(new Id(Domain.PM, "name"), new StructureType(Type.STRING));
    put(new Id(Domain.PM, "description"), new StructureType(Type.STRING));
    put(new Id(Domain.PM, "timeZone"), new StructureType(Type.STRING));
    put(new Id(Domain.PM, "creator"), new StructureType(Type.USERNAME));
    put(new Id(Domain.PM, "uuid"), new StructureType(Type.STRING));
    put(new Id(Domain.PM, "version"), new StructureType(Type.STRING));
  }

  public void loadPP() {
    put(new Id(Domain.PP, "id"), new StructureType(Type.INTEGER));
    put(new Id(Domain.PP, "name"), new StructureType(Type.STRING));
    put(new Id(Domain.PP, "description"), new StructureType(Type.STRING));
    put(new Id(Domain.PP, "timeZone"), new StructureType(Type.STRING));
    put(new Id(Domain.PP, "priority"), new StructureType(Type.INTEGER));
    put(new Id(Domain.PP, "initiator"), new StructureType(Type.USERNAME));
    put(new Id(Domain.PP, "designer"), new StructureType(Type.USERNAME));
    put(new Id(Domain.PP, "startTime"), new StructureType(Type.TIMESTAMP));
    put(new Id(Domain.PP, "deadline"), new StructureType(Type.TIMESTAMP));
  }

  public void loadTP() {
    put(new Id(Domain.TP, "id"), new StructureType(Type.INTEGER));
    put(new Id(Domain.TP, "starttime"), new StructureType(Type.TIMESTAMP));
    put(new Id(Domain.TP, "owner"), new StructureType(Type.USERNAME));
    put(new Id(Domain.TP, "name"), new StructureType(Type.STRING));
    put(new Id(Domain.TP, "display"), new StructureType(Type.STRING));
    put(new Id(Domain.TP, "description"), new StructureType(Type.STRING));
    put(new Id(Domain.TP, "priority"), new StructureType(Type.INTEGER));
    put(new Id(Domain.TP, "assignees"), new StructureType(Type.LIST_OF_USER_OR_GROUP));
    put(new Id(Domain.TP, "assigneescount"), new StructureType(Type.INTEGER));
    put(new Id(Domain.TP, "instanceIndex"), new StructureType(Type.INTEGER));
    put(new Id(Domain.TP, "deadline"), new StructureType(Type.TIMESTAMP));
    put (new Id(Domain.TP, "uuid"), new StructureType(Type.STRING));
  }

  /**
   * Bound to Structure.unknown(), so this entry carries no fixed type, unlike the StructureType
   * entries above.
   */
  public void loadDATA() {
    put(new Id(Domain.DATA, "paginginfo"), Structure.unknown());
  }

  public void loadMSG() {
    put(new Id(Domain.MSG, "properties"), Structure.unknown());
    put(new Id(Domain.MSG, "body"), new StructureType(Type.STRING));
  }

  @Override
  public void setParent(IdBindings parent) {
    // Keeps the parent chain made only of DiscoveryBindings, so lookups through get and the
    // forwarding calls stay within recording instances; a null argument fails the instanceof test
    // and is rejected too.
    if (parent instanceof DiscoveryBindings) {
      super.setParent(parent);
    } else {
      throw new IllegalArgumentException("Can only set parent of DiscoveryBindings to DiscoveryBindings");
    }
  }

  /**
   * Ids found by get in this instance's own map; recorded per instance and never forwarded.
   */
  private Set<Id> use = new HashSet<Id>();
  private Set<Id> cons = new HashSet<Id>();
  private Set<Id> ref = new HashSet<Id>();
  /**
   * Every id passed to put, including the defaults from loadDefaults; emptied by clearDefinitions.
   */
  private Set<Id> define = new HashSet<Id>();
  /**
   * The invalid sets and their line-tagged twins are filled only in the instance whose parent is
   * not a DiscoveryBindings, because those methods forward whenever such a parent exists.
   */
  private Set<Id> invalid = new HashSet<Id>();
  private Set<IdWithLine> invalidWithLines = new HashSet<IdWithLine>();
  private Set<Id> invalidEvaluable = new HashSet<Id>();
  private Set<IdWithLine> invalidEvaluableWithLines = new HashSet<IdWithLine>();
  private Set<Id> invalidConstant = new HashSet<Id>();
  private Set<Type> type = new HashSet<Type>();
  private Set<TypeWithLine> typeWithLines = new HashSet<TypeWithLine>();
  /**
   * Insertion-ordered; a second evaluable call for the same id replaces the value here, while
   * evaluablesWithLine keeps an entry for each distinct line.
   */
  private Map<Id, Evaluable> evaluable = new LinkedHashMap<Id, Evaluable>();
  private Set<EvaluableWithLine> evaluablesWithLine = new HashSet<EvaluableWithLine>();
  /**
   * ruleNames, ruleIds and ruleUuids keep first-seen order; ruleNames and ruleUuids also decide
   * the return value of ruleName.
   */
  private Set<String> ruleNames = new LinkedHashSet<String>();
  private Set<Long> ruleIds = new LinkedHashSet<Long>();
  private Set<RuleIdWithLine> ruleIdsWithLines = new LinkedHashSet<RuleIdWithLine>();
  private Set<String> ruleUuids = new LinkedHashSet<String>();
  private Set<RuleUuidWithLine> ruleUuidsWithLines = new LinkedHashSet<RuleUuidWithLine>();
  private Set<String> invalidUUID = new LinkedHashSet<String>();
  private Set<IdChain> idChains = new LinkedHashSet<IdChain>();
  private Set<Id> treeEvaluables = new LinkedHashSet<Id>();
  /**
   * Maps a type QName to every TypeCall collected for it, in call order; repeated calls are kept
   * in the list.
   */
  private Map<QName, List<TypeCall>> typeConstructorCollector = new LinkedHashMap<QName, List<TypeCall>>();
  /**
   * Links each collected deferred tree evaluable to the rule on top of currentParent when it was
   * collected; items collected while the stack was empty have no entry.
   */
  private Map<DeferredTreeEvaluable, DeferredTreeEvaluable> parentRules = new LinkedHashMap<DeferredTreeEvaluable, DeferredTreeEvaluable>();
  /**
   * Nesting stack of enclosing freeform rules, pushed by setCurrentParentRule and popped by
   * popCurrentParentRule.
   */
  private Stack<FreeformRule> currentParent = new Stack<FreeformRule>();
  /**
   * Sticky flag: once any recorded evaluable is an ImpureFunction it stays true.
   */
  private boolean usesImpureFunction = false;

  public boolean isWithinRules() {
    return withinRules;
  }

  /**
   * Make a list of invalid uuids
   * @param uuid a uuid of rule
   */
  public void invalidUUID(String uuid) {
    // Stored locally and never forwarded to a parent, unlike invalid, invalidConstant and
    // invalidEvaluable.
    this.invalidUUID.add(uuid);
  }

  public Set<String> getInvalidUUID() {
    return this.invalidUUID;
  }

  @Override
  public Structure get(Object key) {
    // Three-step lookup: first the own map under the checked key; then, if the id carries the
    // default domain and a defaultDomain is set, the same original key rewritten into
    // defaultDomain; then the parent. A hit in this map adds the matched id, possibly the
    // rewritten one, to use. A miss delegates with the original key, so a DiscoveryBindings parent
    // repeats these steps and records the use in its own set. Returns null when no level has the
    // key.
    Id id = checkKey(key);
    Structure result = map.get(id);
    if (result != null) {
      use.add(id);
      return result;
    } else {
      if ((defaultDomain != null) && id.isDefaultDomain()) {
        id = new Id(defaultDomain, id.getOriginalKey());
        result = map.get(id);
        if (result != null) {
          use.add(id);
          return result;
        }
      }
      if (parent != null) {
        return (Structure) parent.get(key);
      } else {
        return null;
      }
    }
  }

  @Override
  public Structure put(Id name, Structure value) {
    // Every put counts as a definition, even one that overwrites an existing binding; it returns
    // the previous value, as Map.put does.
    Id id = checkKey(name);
    define.add(id);
    return map.put(id, value);
  }

  public Set<Id> getUse() {
    return use;
  }

  /**
   * With informParent set, each level passes the id upward, so it ends in the first instance that
   * lacks informParent or lacks a DiscoveryBindings parent.
   */
  public void useConstant(Id id) {
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useConstant(id);
    } else {
      cons.add(id);
    }
  }

  public Set<Id> getConstant() {
    return cons;
  }

  /**
   * Follows the same forwarding rule as useConstant.
   */
  public void useReference(Id id) {
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useReference(id);
    } else {
      ref.add(id);
    }
  }

  /**
   * If includeSystemRules is true, then this function will return all
   * references found within the expression. If it is false, then we will
   * only return references that are not in the system rule domain.
   *
   * @param includeSystemRules
   *          If include system rules.
   * @return all used references
   */
  public Set<Id> getReference(boolean includeSystemRules) {
    // The filtered branch builds a new set without SYS-domain ids, while the other branch returns
    // the live internal set, so changes a caller makes to it alter later results.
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
   * Record an identifier chain; if the informParent flag is set to true the
   * chain is passed on to the parent discovery bindings.
   */
  public void useIdChain(IdChain id) {
    // Follows the same informParent rule as useConstant, so getIdChains and the data dependency
    // queries see chains only at the instance where forwarding stops.
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useIdChain(id);
    } else {
      idChains.add(id);
    }
  }

  /**
   * Get ID chains
   *
   * @return set of idChains used in parsed expression
   */
  public Set<IdChain> getIdChains() {
    return idChains;
  }

  /**
   * Records the type both bare and with its optional line; the line-tagged set feeds the type info
   * queries further down.
   */
  public void useType(Type type, Optional<Integer> line) {
    if (informParent && parent instanceof DiscoveryBindings) {
      ((DiscoveryBindings) parent).useType(type, line);
    } else {
      this.type.add(type);
      typeWithLines.add(ObjsWithLines.type(type, line));
    }
  }

  public Set<Type> getType() {
    return type;
  }

  public Set<Id> getDefine() {
    return define;
  }

  /**
   * Only define is emptied; the bindings stay in the map, and get still resolves them.
   */
  public void clearDefinitions() {
    define.clear();
  }

  /**
   * Unlike useConstant, this forwards whenever the parent is a DiscoveryBindings, regardless of
   * informParent.
   */
  public void invalid(Id id, Optional<Integer> line) {
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.invalid(id, line);
    } else {
      invalid.add(id);
      invalidWithLines.add(ObjsWithLines.id(id, line));
    }
  }

  public Set<Id> getInvalid() {
    return invalid;
  }

  /**
   * Forwards by the same rule as invalid; no line is kept for invalid constants.
   */
  public void invalidConstant(Id id) {
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.invalidConstant(id);
    } else {
      invalidConstant.add(id);
    }
  }

  public Set<Id> getInvalidConstant() {
    return invalidConstant;
  }

  /**
   * Forwards like invalid; the line-tagged copy lets TYPE-domain ids show up in the invalid type
   * queries as evaluable type infos.
   */
  public void invalidEvaluable(Id id, Optional<Integer> line) {
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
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
   * Forwards like invalid; where it stops, it records the evaluable by id and by line and raises
   * usesImpureFunction if the evaluable is an ImpureFunction.
   */
  public void evaluable(Id id, Evaluable eval, Optional<Integer> line) {
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.evaluable(id, eval, line);
    } else {
      evaluable.put(id, eval);
      evaluablesWithLine.add(ObjsWithLines.evaluable(eval, line));
      usesImpureFunction |= eval instanceof ImpureFunction;
    }
  }

  /**
   * This instance's own flag gates the call before any forwarding, and the parent then checks its
   * own flag again. Where forwarding stops, the call is appended to its type's list, which is
   * created on first use.
   */
  public void collectDeferredTreeEvaluable(QName type, TypeCall typeCall) {
    if (!collectDeferredTreeEvaluableFlag) {
      return;
    }

    IdBindings parent = getParent();

    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.collectDeferredTreeEvaluable(type, typeCall);
    } else {
      List<TypeCall> typeCalls = typeConstructorCollector.get(type);
      if (null == typeCalls) {
        typeCalls = Lists.newArrayList();
        typeConstructorCollector.put(type, typeCalls);
      }
      typeCalls.add(typeCall);
      // A call made outside any rule is still listed under its type but gets no parentRules entry.
      if (!currentParent.isEmpty()) {
        parentRules.put(typeCall, currentParent.peek());
      }
    }
  }

  /**
   * Freeform rules are only linked to their enclosing rule; they are never added to
   * typeConstructorCollector.
   */
  public void collectDeferredTreeEvaluable(FreeformRule freeFormRule) {
    if (!collectDeferredTreeEvaluableFlag) {
      return;
    }

    IdBindings parent = getParent();

    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.collectDeferredTreeEvaluable(freeFormRule);
    } else {
      if (!currentParent.isEmpty()) {
        parentRules.put(freeFormRule, currentParent.peek());
      }
    }
  }

  /**
   * Skips only when collection is off and withinRules is true; in every other case the rule is
   * pushed at the instance where forwarding stops. Pair each call with popCurrentParentRule so the
   * stack top stays the innermost rule: entering rule A and then B leaves B on top, and after one
   * pop, deferred items map to A again.
   */
  public void setCurrentParentRule(FreeformRule freeFormRule) {
    if (!collectDeferredTreeEvaluableFlag) {
      if (withinRules) {
        return;
      }
    }

    IdBindings parent = getParent();

    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.setCurrentParentRule(freeFormRule);
    } else {
      currentParent.push(freeFormRule);
    }
  }

  /**
   * Uses the same skip and forwarding conditions as setCurrentParentRule, so pushes and pops reach
   * the same stack; popping an empty stack is ignored instead of throwing EmptyStackException.
   */
  public void popCurrentParentRule() {
    if (!collectDeferredTreeEvaluableFlag) {
      if (withinRules) {
        return;
      }
    }

    IdBindings parent = getParent();

    if (informParent && parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.popCurrentParentRule();
    } else {
      if (!currentParent.isEmpty()) {
        currentParent.pop();
      }
    }
  }

  /**
   * Returns the live map, not a copy.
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
   * Forwards whenever the parent is a DiscoveryBindings, like invalid.
   */
  public void treeEvaluable(Id id) {
    IdBindings parent = getParent();
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      discoveryParent.treeEvaluable(id);
    } else {
      treeEvaluables.add(id);
    }
  }

  public Set<Id> getTreeEvaluables() {
    return treeEvaluables;
  }

  /**
   * Forwards through the parent field whenever it is a DiscoveryBindings. Where it stops, a
   * non-null rule id is always recorded, but the result depends only on name and uuid. It is true
   * if the name was new and, when a uuid is also given, the uuid was new too; with only a uuid,
   * true if the uuid was new; with neither, false. Example: a new name with an already-seen uuid
   * gives true & false = false, though the name is still added.
   */
  public boolean ruleName(String name, Long ruleId, String ruleUuid, Optional<Integer> line) {
    if (parent instanceof DiscoveryBindings) {
      DiscoveryBindings discoveryParent = (DiscoveryBindings) parent;
      return discoveryParent.ruleName(name, ruleId, ruleUuid, line);
    } else {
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
   * Drops the lines and merges equal ids, so an id seen on two lines appears once.
   */
  public Set<Long> getAllRuleIds(boolean includeSystemRules) {
    return getAllRuleIdsWithLines(includeSystemRules).stream().map(ObjWithLine::get).collect(Collectors.toSet());
  }

  /**
   * Builds a new set on each call from the ids passed to ruleName plus the content ids of Rule
   * evaluables. Without system rules, each recorded id is looked up in RuleRepository; ids with no
   * rule found are kept, as are ids whose lookup throws. Evaluable rules are filtered by their own
   * isSystem flag and skipped when they have no content id.
   */
  public Set<RuleIdWithLine> getAllRuleIdsWithLines(boolean includeSystemRules) {
    Set<RuleIdWithLine> ruleIdsWithLines = new LinkedHashSet<RuleIdWithLine>();
    if (includeSystemRules) {
      ruleIdsWithLines.addAll(this.ruleIdsWithLines);
    } else {
      for (RuleIdWithLine ruleIdWithLine : this.ruleIdsWithLines) {
        try {
          Rule rule = RuleRepository.getRuleById(ruleIdWithLine.get());
          if (rule == null || !rule.isSystem()) {
            ruleIdsWithLines.add(ruleIdWithLine);
          }
        } catch (Exception ex) {
          // If we cannot determine if the rule is a system rule, we default to
          // including it.
          ruleIdsWithLines.add(ruleIdWithLine);
        }
      }
    }
    for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
      if (evaluableWithLine.get() instanceof Rule) {
        Rule rule = (Rule) evaluableWithLine.get();
        Long contentId = rule.getContentId();
        if ((includeSystemRules || !rule.isSystem()) && contentId != null) {
          ruleIdsWithLines.add(ObjsWithLines.ruleId(contentId, evaluableWithLine.line()));
        }
      }
    }

    return ruleIdsWithLines;
  }

  /**
   * Mirrors getAllRuleIdsWithLines for uuids: recorded uuids are filtered through
   * RuleRepository.getRuleByUUID unless system rules are wanted, with missing or failing lookups
   * kept, and then the non-null uuids of Rule evaluables are added.
   */
  public Set<ObjsWithLines.RuleUuidWithLine> getAllRuleUuidsWithLines(boolean includeSystemRules) {
    Set<RuleUuidWithLine> ruleUuids = new LinkedHashSet<RuleUuidWithLine>();
    if (includeSystemRules) {
      ruleUuids.addAll(ruleUuidsWithLines);
    } else {
      for (RuleUuidWithLine ruleUuidWithLine : ruleUuidsWithLines) {
        try {
          Rule rule = RuleRepository.getRuleByUUID(ruleUuidWithLine.get());
          if (rule == null || !rule.isSystem()) {
            ruleUuids.add(ruleUuidWithLine);
          }
        } catch (Exception ex) {
          // If we cannot determine if the rule is a system rule, we default to
          // including it.
          ruleUuids.add(ruleUuidWithLine);
        }
      }
    }
    for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
      Evaluable evaluable = evaluableWithLine.get();
      if (evaluable instanceof Rule) {
        Rule rule = (Rule) evaluable;
        String uuid = rule.getUuid();
        if ((uuid != null) && (includeSystemRules || !rule.isSystem())) {
          ruleUuids.add(ObjsWithLines.ruleUuid(uuid, evaluableWithLine.line()));
        }
      }
    }
    return ruleUuids;
  }

  /**
   * Describes one type reference either by a resolved Type or by an Id; each constructor sets only
   * one of them, though getTypeId may later fill type from id. evaluable is true for infos built
   * from TypeEvaluable evaluables and invalidEvaluable ids, and false for plain type usages and
   * invalid ids.
   */
  public static class TypeInfo {
    private Type type;
    private Id id;
    private boolean evaluable;

    @Override
    public String toString() {
      // Prefers the type, falls back to the id, and prints the literal text null when neither is
      // set.
      if (this.type != null) {
        return this.type.toString();
      } else {
        if (this.id != null) {
          return this.id.toString();
        } else {
          return "null";
        }
      }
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
      return this.type;
    }

    public Id getId() {
      return this.id;
    }

    public boolean isEvaluable() {
      return this.evaluable;
    }

    /**
     * For an id, the original key text is turned into a QName by Type.getQualifiedName; returns
     * null when neither field is set.
     */
    public QName getQName() {
      if (this.type != null) {
        return this.type.getQName();
      } else {
        if (this.id != null) {
          String qNameAsString = this.id.getOriginalKey();
          return Type.getQualifiedName(qNameAsString);
        } else {
          return null;
        }
      }
    }

    /**
     * With only an id, the key is parsed into a QName. A non-empty local part is resolved with
     * Type.getType, and the result is cached in type so later calls take the first branch; a
     * missing type or any exception yields null. With an empty local part, the namespace URI is
     * read as the id: a QName with namespace 42 and no local part yields 42L. An empty namespace
     * gives null, and non-numeric text throws NumberFormatException.
     */
    public Long getTypeId() {
      if (this.type != null) {
        return this.type.getTypeId();
      } else {
        if (this.id != null) {
          String qNameAsString = this.id.getOriginalKey();
          QName qname = Type.getQualifiedName(qNameAsString);
          String localPart = qname.getLocalPart();
          if (localPart != null && localPart.length() > 0) {
            try {
              this.type = Type.getType(qNameAsString);
              if (this.type == null) {
                return null;
              }
              return this.type.getTypeId();
            } catch (Exception ex) {
              return null;
            }
          } else {
            String typeIdString = qname.getNamespaceURI();
            if (typeIdString == null || typeIdString.length() == 0) {
              return null;
            } else {
              return Long.parseLong(typeIdString);
            }
          }
        } else {
          return null;
        }
      }
    }
  }

  /**
   * Computed fresh on each call as an unordered union of three sources: types from useType
   * (non-evaluable), the non-null types of TypeEvaluable evaluables (evaluable), and TYPE-domain
   * invalid ids.
   */
  private Set<TypeInfoWithLine> getAllTypeInfosWithLines() {
    Set<TypeInfoWithLine> typeInfosWithLines = new HashSet<TypeInfoWithLine>();
    for (TypeWithLine typeWithLine : typeWithLines) {
      typeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(typeWithLine.get(), false), typeWithLine.line()));
    }
    for (EvaluableWithLine evaluableWithLine : evaluablesWithLine) {
      if (evaluableWithLine.get() instanceof TypeEvaluable) {
        TypeEvaluable typeEvaluable = (TypeEvaluable) evaluableWithLine.get();
        Type type = typeEvaluable.getType();
        if (type != null) {
          typeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(type, true), evaluableWithLine.line()));
        }
      }
    }
    typeInfosWithLines.addAll(getAllInvalidTypeInfosWithLines());
    return typeInfosWithLines;
  }

  /**
   * Keeps only ids in Domain.TYPE; ids from invalid become non-evaluable infos and ids from
   * invalidEvaluable become evaluable ones.
   */
  private Set<TypeInfoWithLine> getAllInvalidTypeInfosWithLines() {
    Set<TypeInfoWithLine> invalidTypeInfosWithLines = new HashSet<TypeInfoWithLine>();
    for (IdWithLine idWithLine : invalidWithLines) {
      Id id = idWithLine.get();
      if (id != null && Domain.TYPE.equals(id.getDomain())) {
        invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(id, false), idWithLine.line()));
      }
    }
    for (IdWithLine idWithLine : invalidEvaluableWithLines) {
      Id id = idWithLine.get();
      if (id != null && Domain.TYPE.equals(id.getDomain())) {
        invalidTypeInfosWithLines.add(ObjsWithLines.typeInfo(new TypeInfo(id, true), idWithLine.line()));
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
   * Turns each info into its QName and drops infos without one. A name ending in ?list is
   * re-parsed without that five-character suffix, so "{ns}Order?list" from QName.toString is
   * reported as DatatypeUtils.valueOf("{ns}Order").
   */
  private Set<QNameWithLine> getTypeQNamesWithLines(Set<TypeInfoWithLine> typeInfosWithLines) {
    Set<QNameWithLine> qNamesWithLines = new LinkedHashSet<QNameWithLine>();
    for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
      QName qname = typeInfoWithLine.get().getQName();
      if (qname != null) {
        String qNameString = qname.toString();
        if (qNameString.endsWith("?list")) {
          qNamesWithLines.add(ObjsWithLines.qName(DatatypeUtils.valueOf(qNameString.substring(0, qNameString.length() - 5)),
              typeInfoWithLine.line()));
        } else {
          qNamesWithLines.add(ObjsWithLines.qName(qname, typeInfoWithLine.line()));
        }
      }
    }
    return qNamesWithLines;
  }

  /**
   * A type counts as active only if its Datatype can be obtained and DatatypeUtils.isDeactivated
   * returns false; an exception while resolving or checking leaves it inactive, so it is omitted.
   * Resolved types supply their own datatype, while id-only infos first derive a type id and then
   * ask the type service. Infos with no id or no derivable type id are skipped.
   */
  public Set<TypeIdWithLine> getTypeIdsForActiveTypesWithLines() {
    Set<TypeIdWithLine> activeTypeIdsWithLines = new LinkedHashSet<TypeIdWithLine>();
    Set<TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
    for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
      TypeInfo typeInfo = typeInfoWithLine.get();
      Type type = typeInfo.getType();
      Optional<Integer> line = typeInfoWithLine.line();
      boolean active = false;
      Datatype datatype = null;
      Long typeId = null;

      if (type != null) {
        try {
          datatype = type.getDatatype();
        } catch (Exception ex) {
        }
        typeId = type.getTypeId();
      } else {
        Id id = typeInfo.getId();
        if (id == null) {
          continue;
        }
        typeId = typeInfo.getTypeId();
        if (typeId == null) {
          continue;
        }
        try {
          datatype = getTypeService().getType(typeId);
        } catch (Exception ex) {
        }
      }

      try {
        if (datatype != null) {
          active = !DatatypeUtils.isDeactivated(datatype);
        }
      } catch (Exception ex) {
      }

      if (active) {
        activeTypeIdsWithLines.add(ObjsWithLines.typeId(typeId, line));
      }
    }
    return activeTypeIdsWithLines;
  }

  /**
   * Derives type ids the same way as getTypeIdsForActiveTypesWithLines but skips the activity
   * check; calling getTypeId may cache a resolved Type in the TypeInfo.
   */
  public Set<TypeIdWithLine> getAllTypeIdsWithLines() {
    Set<TypeInfoWithLine> typeInfosWithLines = getAllTypeInfosWithLines();
    Set<TypeIdWithLine> typeIdsWithLines = Sets.newHashSetWithExpectedSize(typeInfosWithLines.size());
    for (TypeInfoWithLine typeInfoWithLine : typeInfosWithLines) {
      TypeInfo typeInfo = typeInfoWithLine.get();
      Type type = ((TypeInfo) typeInfoWithLine.get()).type;
      Long typeId = null;
      if (type != null) {
        typeId = type.getTypeId();
      } else {
        Id id = typeInfo.getId();
        if (id == null) {
          continue;
        }
        typeId = typeInfo.getTypeId();
        if (typeId == null) {
          continue;
        }
      }
      typeIdsWithLines.add(ObjsWithLines.typeId(typeId, typeInfoWithLine.line()));
    }
    return typeIdsWithLines;
  }

  /**
   * Return all variables sets. This goes over all defined, invalid and used variables.
   */
  public Set<Id> getAllVariables() {
    // Builds a new set on each call; invalid is filled only where forwarding stops, so on a child
    // with a DiscoveryBindings parent it adds nothing.
    Set<Id> ids = new HashSet<Id>();
    ids.addAll(getDefine());
    ids.addAll(getInvalid());
    ids.addAll(getUse());
    return ids;
  }

  /**
   * Keeps the chains whose first id lies outside the RI domain.
   */
  @Deprecated
  public Set<String> getDataDependencies(Domain defaultDomain) throws ScriptException {
    return getDataDependencies(defaultDomain, IGNORE_RI_DOMAIN);
  }

  private Set<String> getDataDependencies(Domain defaultDomain, Set<Domain> ignoreDomains) {
    Set<IdChain> vars = getIdChains();
    Set<String> referencedData = Sets.newHashSet();
    for (IdChain var : vars) {
      Id[] ids = var.getChain();

      // A null ignore set keeps every chain; otherwise chains with no ids are dropped and the
      // first id's domain decides. Names are rendered relative to defaultDomain.
      if (ignoreDomains == null || (ignoreDomains != null && ids != null && ids.length > 0 && !ignoreDomains.contains(ids[0].getDomain()))) {
        referencedData.add(var.getVariableName(defaultDomain));
      }
    }
    return referencedData;
  }

  /**
   * Keeps only chains whose first id lies in defaultDomain, in the order they were first recorded;
   * defaultDomain must be non-null, since equals is called on it.
   */
  public Set<String> getDataDependenciesForDomain(Domain defaultDomain) throws ScriptException {
    Set<IdChain> vars = getIdChains();
    Set<String> referencedData = Sets.newLinkedHashSet();
    for (IdChain var : vars) {
      if (!var.isEmpty() && defaultDomain.equals(var.get(0).getDomain())) {
        referencedData.add(var.getVariableName(defaultDomain));
      }
    }
    return referencedData;
  }

  /**
   * Reflects only evaluables recorded in this instance, so a child that forwards evaluables to a
   * DiscoveryBindings parent reports false.
   */
  public boolean usesImpureFunction() {
    return usesImpureFunction;
  }
}
