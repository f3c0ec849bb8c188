/*
 * Evaluates a call that renders a control panel's interface of one interface type for a record,
 * and then the interfaces of the tier items tied to that record. eval first checks the control
 * panel. It then builds a lowercase keyword map from the call's keyword arguments: a required
 * record and an optional controlpanelrecords map. Next it evaluates the panel-level interface,
 * reads the record's tier item uuid from the selection designator field, and evaluates the
 * interface of each valid tier item for the same interface type. The keyword and argument lists
 * are shared across these steps and only grow, so each later rule also receives every data key
 * added before it. All rule results are condensed into one value, with the panel interface first.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Data;
import com.torneno.core.data.ControlPanelData;
import com.torneno.core.data.ControlPanelDataSupplier;
import com.torneno.core.data.ControlPanelInterfaceData;
import com.torneno.core.data.ControlPanelInterfaceTypeData;
import com.torneno.core.data.ControlPanelTierItemData;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.expr.lor.controlpanel.LiteralControlPanelInterfaceTypeReference;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The constructors store the passed references without copying them, so the FindBugs warning about
 * keeping externally mutable objects is suppressed.
 */
@SuppressFBWarnings("EI_EXPOSE_REP2")
public class ControlPanelInterfaceTypeCall extends TreeEvaluable {
  private static final String RECORD = "record";
  private static final String CONTROL_PANEL_RECORDS = "controlpanelrecords";
  /**
   * These are the only keyword argument names accepted, matched after lowercasing, so "Record" and
   * "RECORD" are both treated as "record".
   */
  private static final String[] KEYWORDS = {RECORD, CONTROL_PANEL_RECORDS};
  private LiteralControlPanelInterfaceTypeReference literalControlPanelInterfaceTypeReference;
  private ControlPanelDataSupplier controlPanelDataSupplier;
  /**
   * The panel data is fetched by this uuid on every evaluation rather than held in a field.
   */
  private String controlPanelUuid;
  /**
   * Its uuid picks the panel's interface from the panel's interface map and the interface of each
   * tier item.
   */
  private ControlPanelInterfaceTypeData controlPanelInterfaceTypeData;

  public ControlPanelInterfaceTypeCall(EvalPath evalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args,
      LiteralControlPanelInterfaceTypeReference literalControlPanelInterfaceTypeReference,
      ControlPanelDataSupplier controlPanelDataSupplier, String controlPanelUuid,
      ControlPanelInterfaceTypeData controlPanelInterfaceTypeData) {
    super(evalPath, lexicalContext, source, id, args);
    this.literalControlPanelInterfaceTypeReference = literalControlPanelInterfaceTypeReference;
    this.controlPanelDataSupplier = controlPanelDataSupplier;
    this.controlPanelUuid = controlPanelUuid;
    this.controlPanelInterfaceTypeData = controlPanelInterfaceTypeData;
  }

  /**
   * The cast copy shares every reference with the source node, and only the cast type differs.
   */
  public ControlPanelInterfaceTypeCall(ControlPanelInterfaceTypeCall copy, Type castType) {
    super(copy, castType);
    this.literalControlPanelInterfaceTypeReference = copy.literalControlPanelInterfaceTypeReference;
    this.controlPanelDataSupplier = copy.controlPanelDataSupplier;
    this.controlPanelUuid = copy.controlPanelUuid;
    this.controlPanelInterfaceTypeData = copy.controlPanelInterfaceTypeData;
  }

  /**
   * The reparenting copy keeps the same references and takes a new child body.
   */
  public ControlPanelInterfaceTypeCall(ControlPanelInterfaceTypeCall copy, Tree[] body) {
    super(copy, body);
    this.literalControlPanelInterfaceTypeReference = copy.literalControlPanelInterfaceTypeReference;
    this.controlPanelDataSupplier = copy.controlPanelDataSupplier;
    this.controlPanelUuid = copy.controlPanelUuid;
    this.controlPanelInterfaceTypeData = copy.controlPanelInterfaceTypeData;
  }

  @Override
  public Tree withCastType(Type castType) {
    // Reusing this node when the cast type is unchanged avoids allocating an identical copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new ControlPanelInterfaceTypeCall(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new ControlPanelInterfaceTypeCall(this, body);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Fetching the panel before anything else lets an invalid panel fail with its own error code
    // before any argument is checked.
    ControlPanelData controlPanelData = controlPanelDataSupplier.getControlPanelData(controlPanelUuid);

    if (!controlPanelData.valid()) {
      throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_INTERFACE_TYPE_LOR_INVALID_CONTROL_PANEL, controlPanelData.uuid());
    }

    List<String> contextKeywords = new ArrayList<>();
    List<Value> contextArgs = new ArrayList<>();
    List<Value> evaluatedRules = new ArrayList<>();

    // Argument validation happens here, before any rule runs, so a bad keyword or a wrong record
    // type stops evaluation with nothing evaluated.
    Map<String, Value> keywordsMap = getKeywordsMap(body, controlPanelData);

    // Blank data key names are not passed to the interface.
    String controlPanelDataKeyName = controlPanelData.primaryRecordCfg().dataKeyName();
    if (!Strings.isBlank(controlPanelDataKeyName)) {
      contextKeywords.add(controlPanelDataKeyName);
      // The record argument is always present in the map here, because the keyword map requires a
      // record keyword, although its value may be null.
      contextArgs.add(keywordsMap.get(RECORD));
    }

    // The panel-level interface runs first, so its result comes first in the condensed list. It
    // sees only the data key added above, not any tier item keys.
    evaluateControlPanelInterface(evalPath, context, contextKeywords, contextArgs, evaluatedRules, controlPanelData);

    RecordMap recordMap = (RecordMap) keywordsMap.get(RECORD).dereference().getValue();
    // When the record value holds no map, no tier item interfaces are evaluated and only the panel
    // result is returned.
    if (recordMap != null) {
      String cptiUuid = getCptiUuid(controlPanelData, recordMap);

      // if there is no CPTI uuid, the record is not associated with a tier item
      if (!Strings.isBlank(cptiUuid)) {
        evaluatedRules.addAll(evaluateCptis(evalPath, context, cptiUuid, keywordsMap, recordMap, contextKeywords, contextArgs));
      }
    }
    // The results are returned as one condensed value in evaluation order: the panel interface
    // result, then the tier item results in the order the supplier returned them.
    return Condense.condenseList(evaluatedRules.toArray(new Value[0]), context.getSession());
  }

  private List<Value> evaluateCptis(
      EvalPath evalPath,
      AppianScriptContext context,
      String cptiUuid,
      Map<String, Value> keywordsMap,
      RecordMap recordMap,
      List<String> contextKeywords,
      List<Value> contextArgs) {

    // an empty result or a single invalid tier item means the CPTI uuid is invalid
    List<ControlPanelTierItemData> tierItemInterfaceData = controlPanelDataSupplier.getControlPanelTierItemAndParentData(cptiUuid);
    // Because && binds tighter than ||, this throws only for an empty list or a single invalid
    // item. With two items where one is invalid, nothing is thrown and the invalid one is skipped
    // in the loop.
    if (tierItemInterfaceData.size() == 1 && !tierItemInterfaceData.get(0).valid() || tierItemInterfaceData.isEmpty()) {
      throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_CPTI_UUID, cptiUuid);
    }

    Map<String, Value> controlPanelRecordsMap;
    try {
      // This is an unchecked cast of the dereferenced argument. Any failure while dereferencing or
      // casting is rethrown as a script exception, and the map is null when the keyword was not
      // given.
      controlPanelRecordsMap = keywordsMap.containsKey(CONTROL_PANEL_RECORDS)
          ? (Map<String, Value>) keywordsMap.get(CONTROL_PANEL_RECORDS).dereference().getValue()
          : null;
    } catch (Exception e) {
      throw new AppianScriptException(e);
    }

    List<Value> evaluatedRules = new ArrayList<>();
    for (ControlPanelTierItemData tierItem : tierItemInterfaceData) {
      // Invalid tier items are skipped, so they add neither records nor a result.
      if (tierItem.valid()) {
        addCptiRecords(context, controlPanelRecordsMap, recordMap, contextKeywords, contextArgs, keywordsMap, tierItem);
        // Each tier item picks the interface mapped to this call's interface type uuid. If no rule
        // exists for that uuid, the item adds no result.
        evaluateCptiInterface(evalPath, context, contextKeywords, contextArgs, tierItem.getInterfaceUuidForInterfaceType(controlPanelInterfaceTypeData.uuid()))
          .ifPresent(evaluatedRules::add);
      }
    }
    return evaluatedRules;
  }

  /**
   * Reads the tier item uuid from the record field named by the panel's selection designator. It
   * returns null when the panel defines no such field, and any failure while reading or casting
   * becomes an invalid selection designator error.
   */
  private static String getCptiUuid(ControlPanelData controlPanelData, RecordMap recordMap) {
    RecordField selectionDesignatorField = controlPanelData.hierarchyCfgData().selectionDesignatorField();
    String cptiUuid;
    if (selectionDesignatorField == null) {
      cptiUuid = null;
    } else {
      try {
        cptiUuid = (String) recordMap.getValue(selectionDesignatorField.getUuid()).getValue();
      } catch (Exception e) {
        throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_SELECTION_DESIGNATOR_FIELD);
      }
    }
    return cptiUuid;
  }

  /**
   * Looks up the rule by uuid and evaluates it with the current keywords and arguments. An unknown
   * uuid gives an empty result instead of an error, and a ScriptException is rewrapped as an
   * unchecked script exception.
   */
  private static Optional<Value> evaluateCptiInterface(
      EvalPath evalPath,
      AppianScriptContext context,
      List<String> contextKeywords,
      List<Value> contextArgs,
      String cptiInterfaceUuid) {

    Rule rule = context.getExpressionEnvironment().getRuleRepository().getRuleByUuid(cptiInterfaceUuid);

    if (rule != null) {
      try {
        return Optional.of(rule.eval(evalPath, contextKeywords.toArray(new String[0]), contextArgs.toArray(new Value[0]), context));
      } catch (ScriptException e) {
        throw new AppianScriptException(e);
      }
    }
    return Optional.empty();
  }

  private static void addCptiRecords(
      AppianScriptContext context,
      Map<String, Value> controlPanelRecordsMap,
      RecordMap recordMap,
      List<String> contextKeywords,
      List<Value> contextArgs,
      Map<String, Value> keywordsMap,
      ControlPanelTierItemData tierItem) {

    // Tier item records are added only when a controlpanelrecords map was given and the record map
    // has at least one key.
    if (controlPanelRecordsMap != null && !recordMap.keySet().isEmpty()) {
      String cptiDataKeyName = tierItem.dataKeyName();
      if (cptiDataKeyName != null && controlPanelRecordsMap.containsKey(cptiDataKeyName)) {
        // The entry's type, as a string, must equal the tier item's record type uuid. Otherwise
        // the whole call fails instead of skipping the item.
        if (!controlPanelRecordsMap.get(cptiDataKeyName).dereference().getType().toString().equals(tierItem.recordTypeUuid())) {
          throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_CONTROL_PANEL_RECORDS_PARAMETER);
        }
        contextKeywords.add(cptiDataKeyName);
        // The entry is selected by its string key from the original argument value and appended.
        // The lists are shared, so this key stays visible to every later tier item rule.
        contextArgs.add(Data.select(keywordsMap.get(CONTROL_PANEL_RECORDS), new Value[]{Type.STRING.valueOf(cptiDataKeyName)}, null, context.getSession()));
      }
    }
  }

  private void evaluateControlPanelInterface(
      EvalPath evalPath,
      AppianScriptContext context,
      List<String> contextKeywords,
      List<Value> contextArgs,
      List<Value> evaluatedRules,
      ControlPanelData controlPanelData) {

    // The interface type is validated here, after argument validation and before any rule runs.
    if (!controlPanelInterfaceTypeData.valid()) {
      throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_INTERFACE_TYPE, controlPanelInterfaceTypeData.uuid());
    }

    // A panel with no interface for this type, or an interface whose rule cannot be found, adds
    // nothing and raises no error.
    ControlPanelInterfaceData cpInterfaceData = controlPanelData.interfaces().get(controlPanelInterfaceTypeData.uuid());
    if (cpInterfaceData != null) {
      String controlPanelInterfaceUuid = cpInterfaceData.interfaceUuid();
      Rule rule = context.getExpressionEnvironment().getRuleRepository().getRuleByUuid(controlPanelInterfaceUuid);

      if (rule != null) {
        try {
          Value evaled = rule.eval(evalPath, contextKeywords.toArray(new String[0]), contextArgs.toArray(new Value[0]), context);
          evaluatedRules.add(evaled);
        } catch (ScriptException e) {
          throw new AppianScriptException(e);
        }
      }
    }
  }

  /**
   * Builds a map from lowercased keyword to the argument at the same position. For example,
   * keywords ["Record", "controlPanelRecords"] map "record" to body[0] and "controlpanelrecords"
   * to body[1]. Positional-only calls, or calls with no record keyword, fail as an invalid record
   * parameter, and an unknown keyword fails as an invalid parameter. A duplicate keyword such as
   * "record" and "RECORD" keeps the later argument.
   */
  private Map<String, Value> getKeywordsMap(Value[] body, ControlPanelData controlPanelData) {
    String cpPrimaryRtUuid = controlPanelDataSupplier.getControlPanelData(controlPanelUuid).primaryRecordCfg().recordTypeUuid();
    if (Strings.isBlank(cpPrimaryRtUuid)) {
      throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_PRIMARY_RECORD_TYPE);
    }

    Map<String, Value> keywordsMap = new HashMap<>();

    String[] argKeywords = args.getKeywords();
    if (argKeywords != null && argKeywords.length >= 1
        && !Arrays.stream(argKeywords).map(String::toLowerCase).noneMatch(keyword -> RECORD.equals(keyword))) {

      for (int i = 0; i < argKeywords.length; i++) {
        String argKeyword = argKeywords[i];
        if (!Arrays.asList(KEYWORDS).contains(argKeyword.toLowerCase())) {
          throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_PARAMETER);
        }
        keywordsMap.put(argKeyword.toLowerCase(), body[i]);
      }

      // A null record passes this check. A non-null record must have a type whose string equals
      // the panel's primary record type uuid.
      if (!Value.isNull(keywordsMap.get(RECORD))
          && !keywordsMap.get(RECORD).dereference().getType().toString().equals(controlPanelData.primaryRecordCfg().recordTypeUuid())) {
        throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_RECORD_PARAMETER);
      }

      if (keywordsMap.containsKey(CONTROL_PANEL_RECORDS)) {
        Value controlPanelRecords = keywordsMap.get(CONTROL_PANEL_RECORDS);
        // A null or empty-list controlpanelrecords value is normalized to a null value. Any other
        // value must be a map or a dictionary by type id.
        if (controlPanelRecords.isNull() || Value.isEmptyList(controlPanelRecords)) {
          keywordsMap.put(CONTROL_PANEL_RECORDS, Value.getNull());
        } else {
          Long controlPanelRecordsTypeId = controlPanelRecords.dereference().getType().getTypeId();
          if (!controlPanelRecordsTypeId.equals(Type.MAP.getTypeId()) && !controlPanelRecordsTypeId.equals(Type.DICTIONARY.getTypeId())) {
            throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_CONTROL_PANEL_RECORDS_PARAMETER);
          }
        }
      }

    } else {
      throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_RECORD_PARAMETER);
    }

    return keywordsMap;
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The deferred copy is rebuilt with the lexical path and context and carries over the
    // reference, supplier, panel uuid and interface type data.
    return new ControlPanelInterfaceTypeCall(lexicalEvalPath, lexicalContext, source, id, args, literalControlPanelInterfaceTypeReference, controlPanelDataSupplier, controlPanelUuid, controlPanelInterfaceTypeData);
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Discovery visits the literal reference first and then each child node, when there is a body.
    literalControlPanelInterfaceTypeReference.discover(bindings);
    if (getBody() != null) {
      for (Tree tree : getBody()) {
        tree.discover(bindings);
      }
    }
  }

  public LiteralControlPanelInterfaceTypeReference getLiteralControlPanelInterfaceTypeReference() {
    return literalControlPanelInterfaceTypeReference;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }
}
