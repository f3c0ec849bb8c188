/*
 * Represents, in an expression tree, a literal reference to one interface type of one control
 * panel. It is keyed by the control panel uuid plus the interface type uuid that the superclass
 * holds. Interface type data is fetched lazily from the supplier and carried over by the copy
 * constructors, so cast and child copies avoid a refetch, while defer0 builds a node that fetches
 * again. Direct evaluation always throws, and calls with arguments become a
 * ControlPanelInterfaceTypeCall. The other methods render ids, stored forms, discovery bindings
 * and related record fields from the supplier's data.
 */
package com.torneno.expr.lor.controlpanel;

import com.torneno.core.data.ControlPanelData;
import com.torneno.core.data.ControlPanelDataSupplier;
import com.torneno.core.data.ControlPanelInterfaceTypeData;
import com.torneno.core.data.ControlPanelTierItemData;
import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ControlPanelReferenceConstants;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.ControlPanelInterfaceTypeCall;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Expression node for a control panel interface type literal.
 * Evaluating it directly is not supported; invocations are built as a
 * ControlPanelInterfaceTypeCall.
 */
public class LiteralControlPanelInterfaceTypeReference extends LiteralObjectReference {

  /**
   * Returned by getMetricKey for this kind of reference.
   */
  private static final String METRIC_KEY = "CONTROL_PANEL_INTERFACE_TYPE_REFERENCE";

  private final String controlPanelUuid;
  private final ControlPanelDataSupplier controlPanelDataSupplier;
  /**
   * Null until getControlPanelInterfaceTypeData first loads it; both copy constructors pass it
   * along.
   */
  @SuppressWarnings("VariableNotUsedInsideIf")
  private ControlPanelInterfaceTypeData controlPanelInterfaceTypeData;

  /**
   * The lexical path and context stay null here; defer0 supplies them.
   */
  public LiteralControlPanelInterfaceTypeReference(TokenText source, String controlPanelUuid, String controlPanelInterfaceTypeUuid, ControlPanelDataSupplier controlPanelDataSupplier) {
    this(null, null, source, controlPanelUuid, controlPanelInterfaceTypeUuid, controlPanelDataSupplier);
  }

  private LiteralControlPanelInterfaceTypeReference(
      EvalPath lexicalEvalPath,
      AppianScriptContext lexicalContext,
      TokenText source,
      String controlPanelUuid,
      String controlPanelInterfaceTypeUuid,
      ControlPanelDataSupplier controlPanelDataSupplier
  ) {
    // No child trees; the interface type uuid goes to the superclass, which exposes it as
    // getUuid().
    super(lexicalEvalPath, lexicalContext, source, new Tree[0], controlPanelInterfaceTypeUuid);

    this.controlPanelDataSupplier = controlPanelDataSupplier;
    this.controlPanelUuid = controlPanelUuid;
  }

  private LiteralControlPanelInterfaceTypeReference(LiteralControlPanelInterfaceTypeReference copy, Type castType) {
    super(copy, castType);
    this.controlPanelDataSupplier = copy.controlPanelDataSupplier;
    this.controlPanelUuid = copy.controlPanelUuid;
    this.controlPanelInterfaceTypeData = copy.controlPanelInterfaceTypeData;

  }

  private LiteralControlPanelInterfaceTypeReference(LiteralControlPanelInterfaceTypeReference copy, Tree[] body) {
    super(copy, body);
    this.controlPanelDataSupplier = copy.controlPanelDataSupplier;
    this.controlPanelUuid = copy.controlPanelUuid;
    this.controlPanelInterfaceTypeData = copy.controlPanelInterfaceTypeData;
  }

  private ControlPanelInterfaceTypeData getControlPanelInterfaceTypeData() {
    // Lazy load to avoid fetching the data unnecessarily
    if (controlPanelInterfaceTypeData == null) {
      controlPanelInterfaceTypeData = controlPanelDataSupplier.getControlPanelInterfaceTypeData(controlPanelUuid, getUuid());
    }
    return controlPanelInterfaceTypeData;
  }

  public boolean isValid() {
    // Triggers the lazy fetch when the data is not yet loaded.
    return getControlPanelInterfaceTypeData().valid();
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returning this for an unchanged cast type keeps node identity and skips a copy.
    if (sameCastType(castType)) {
      return this;
    }
    return new LiteralControlPanelInterfaceTypeReference(this, castType);
  }

  @Override
  public Tree withChildren(Tree[] body) {
    return new LiteralControlPanelInterfaceTypeReference(this, body);
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // not currently valid as a record reference parameter
    throw new AppianRuntimeException(ErrorCode.CONTROL_PANEL_LOR_INVALID_RECORD_PARAMETER);
  }

  protected Value getValueEvalState(EvalPath evalPath, String key) {
    // Reads the eval state stored under the generated name key for the given key; when absent it
    // yields the null value of Type.NULL instead of failing.
    return (Value) evalPath.getEvalState(EvalState.generateNameKey(key)).orElse(Type.NULL.nullValue());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean identifiersUseUuids) {
    // Renders only the original source token, so the text is the reference as written, with uuids
    // or names chosen by the flag.
    return sb.append(getSource().toString(identifiersUseUuids));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Passes the supplier and uuids but not the loaded data, so the new node fetches its interface
    // type data again on first use.
    return new LiteralControlPanelInterfaceTypeReference(
        lexicalEvalPath,
        lexicalContext,
        source,
        controlPanelUuid,
        getUuid(),
        controlPanelDataSupplier
    );
  }

  @Override
  public Id asId() {
    ControlPanelInterfaceTypeData interfaceTypeData = getControlPanelInterfaceTypeData();
    String interfaceTypeUuid = getUuid();
    String interfaceTypeName = interfaceTypeData.urlStub();
    String controlPanelName = interfaceTypeData.controlPanelName();
    // Uuids go in as is and both display names pass through escapeName. Example: panel uuid cp1
    // named Ops with interface type uuid it1 and url stub summary gives
    // {cp1}Ops.interfaceTypes.{it1}summary before escaping.
    String safeInterfaceTypeString = String.format(
        "{%s}%s.%s.{%s}%s",
        controlPanelUuid,
        escapeName(controlPanelName),
        "interfaceTypes",
        interfaceTypeUuid,
        escapeName(interfaceTypeName)
    );
    return new Id(Domain.CONTROL_PANEL_REFERENCE, safeInterfaceTypeString);
  }

  @Override
  public String asStoredForm() {
    ControlPanelInterfaceTypeData interfaceTypeData = getControlPanelInterfaceTypeData();
    // Invalid interface type data yields null; asStoredFormWithoutValidation skips this check.
    if (interfaceTypeData.valid()) {
      return asStoredFormWithoutValidation();
    }
    return null;
  }

  @Override
  public String asStoredFormWithoutValidation() {
    // Depends only on the two uuids, so it is built without fetching any interface type data.
    return CONTROL_PANEL_INTERFACE_TYPE_PREFIX + LiteralObjectReferencePropertyEncoder.encodeUuid(controlPanelUuid, getUuid());
  }

  @Override
  public String getMetricKey() {
    return METRIC_KEY;
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    // Registers the control panel uuid as a literal of the control panel reference type at the
    // source line, then records the panel and interface type uuid pair.
    bindings.useLiteralUuid(Type.getType(ControlPanelReferenceConstants.QNAME), controlPanelUuid, TokenText.getLine(source));
    bindings.addControlPanelInterfaceTypeUuid(controlPanelUuid, getUuid());
  }

  @Override
  public boolean allowsConstruction() {
    return true;
  }

  /**
   * Builds a ControlPanelInterfaceTypeCall for this reference with the given arguments.
   */
  @Override
  public Tree buildInvocation(Args args) {
    // Like the public constructor, this uses a null lexical path and context; the call gets this
    // node and the interface type data, which is fetched here if not yet loaded.
    return new ControlPanelInterfaceTypeCall(
        null,
        null,
        getSource(),
        getId(),
        args,
        this,
        controlPanelDataSupplier,
        controlPanelUuid,
        getControlPanelInterfaceTypeData()
    );
  }

  /**
   * The result lists the control panel's own interface for this type first, then each tier item's
   * interface in supplier order. Null mappings are skipped and duplicates are kept, so an empty
   * list means no mapping was found.
   */
  public List<String> getAllPossibleInterfaces() {
    List<String> interfaceUuids = new ArrayList<>();
    ControlPanelData template = controlPanelDataSupplier.getControlPanelData(controlPanelUuid);

    String cpInterfaceUuid = template.getInterfaceUuidForInterfaceType(getControlPanelInterfaceTypeData().uuid());

    if (cpInterfaceUuid != null) {
      interfaceUuids.add(cpInterfaceUuid);
    }
    List<ControlPanelTierItemData> cptiData = controlPanelDataSupplier.getAllCptiDataBypassCptiSecurity(controlPanelUuid);
    String interfaceTypeUuid = getControlPanelInterfaceTypeData().uuid();

    interfaceUuids.addAll(cptiData.stream()
        .map(cpti -> cpti.getInterfaceUuidForInterfaceType(interfaceTypeUuid))
        .filter(Objects::nonNull)
        .collect(Collectors.toList()));

    return interfaceUuids;
  }

  public RecordFieldData getSelectionDesignatorField() {
    ControlPanelData template = controlPanelDataSupplier.getControlPanelData(controlPanelUuid);
    // An invalid template returns null before its record or hierarchy config is read. A valid one
    // yields a field built from the primary record type uuid and the selection designator field's
    // uuid.
    if (!template.valid()) {
      return null;
    }

    return RecordFieldData.RecordFieldDataBuilder.init()
        .baseRecordTypeUuid(template.primaryRecordCfg().recordTypeUuid())
        .recordFieldUuid(template.hierarchyCfgData().selectionDesignatorField().getUuid())
        .build();
  }

  public RecordFieldData getUniqueJoinField() {
    ControlPanelData template = controlPanelDataSupplier.getControlPanelData(controlPanelUuid);
    // Same shape as getSelectionDesignatorField, but uses the hierarchy's unique join field.
    if (!template.valid()) {
      return null;
    }

    return RecordFieldData.RecordFieldDataBuilder.init()
        .baseRecordTypeUuid(template.primaryRecordCfg().recordTypeUuid())
        .recordFieldUuid(template.hierarchyCfgData().uniqueJoinField().getUuid())
        .build();
  }
}
