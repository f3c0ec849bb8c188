/*
 * Represents a record type constructor call by handing almost all work to an inner TypeCall aimed
 * at the record's proxy data type. The public constructor takes the record type UUID from the
 * literal reference, turns it into the proxy QName and builds a TYPE-domain Id from its string
 * form. Evaluation and structure analysis forward to the inner call. Discovery forwards as well
 * and then scans the keyword argument names, registering each name with the field or relationship
 * prefix along with its record type and relationship path. Copies and deferred instances all share
 * one inner TypeCall.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.LiteralObjectReferencePropertyEncoder;
import com.torneno.core.data.RecordRelationshipReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.reference.LiteralObjectReferenceType;

import javax.xml.namespace.QName;

public class RecordTypeCall extends DeferredTreeEvaluable {

  /**
   * Built once from the constructor's args and shared by every copy and deferred instance; the
   * eval methods pass their body through, while analyze(bindings) and analyzeChildren(bindings)
   * rely on the inner call's own state.
   */
  private final TypeCall typeCall;

  public RecordTypeCall(final TokenText source, final Id id, final Args args, final LiteralObjectReference literalObjectReference) {
    this(null, null, source, id, args, literalObjectReference);
  }

  public RecordTypeCall(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, final TokenText source, final Id id, final Args args,
      final LiteralObjectReference literalObjectReference) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    final String recordTypeUuid = literalObjectReference.getUuid();
    final QName proxyQName = RecordProxyDatatypeUtils.getProxyQName(recordTypeUuid);
    // QName.toString gives the form "{namespaceURI}localPart", which becomes the name of the type
    // Id.
    final String qname = proxyQName.toString();
    final Id typeId = new Id(Domain.TYPE, qname);
    // ALLOW lets the inner TypeCall accept the proxy type that the record type maps to.
    typeCall = new TypeCall(source, typeId, args, TypeCall.RecordProxyTypesSupport.ALLOW);
  }

  private RecordTypeCall(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Id id, final Args args,
      final TypeCall typeCall) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    this.typeCall = typeCall;
  }

  public RecordTypeCall(final RecordTypeCall copy, final Type castType) {
    super(copy, castType);
    typeCall = copy.typeCall;
  }

  protected RecordTypeCall(final RecordTypeCall copy, final Tree[] body) {
    super(copy, body);
    typeCall = copy.typeCall;
  }

  @Override
  public RecordTypeCall withChildren(final Tree[] body) {
    return new RecordTypeCall(this, body);
  }

  @Override
  public Tree withCastType(final Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new RecordTypeCall(this, castType);
  }

  @Override
  protected RecordTypeCall defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    // Reuses the existing inner TypeCall, because this node no longer holds the literal reference
    // needed to rebuild it.
    return new RecordTypeCall(lexicalEvalPath, lexicalContext, source, id, args, typeCall);
  }

  @Override
  protected <T> Value<T> eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
    // Each evaluation entry point forwards the caller's path, context and body to the inner call,
    // so the result is that of a plain type call on the proxy type.
    return typeCall.eval0(evalPath, context, body);
  }

  @Override
  protected Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) throws ScriptException {
    return typeCall.eval(evalPath, context, body);
  }

  @Override
  public <T> Value<T> evalWrapped(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
    return typeCall.evalWrapped(evalPath, context, body);
  }

  /**
   * Used to discover record fields and relationship literals.
   */
  @Override
  public void discover(final DiscoveryBindings bindings) throws ScriptException {
    // Inner discovery runs first so the proxy type use is recorded before the keyword literals.
    typeCall.discover(bindings);
    if (this.keywords != null) {
      // Keywords and argument nodes are matched by index: keyword i takes its line number from the
      // i-th argument's source, so both must have the same order and length; keywords matching
      // neither prefix are skipped.
      for (int i = 0; i < keywords.length; i++) {
        final String keyword = keywords[i];
        int lineNumber = TokenText.getLine(args.getBody()[i].getSource());
        if (keyword.startsWith(LiteralObjectReference.RECORD_FIELD_PREFIX)) {
          addRecordFieldToBindings(bindings, keyword, lineNumber);
        } else if (keyword.startsWith(LiteralObjectReference.RECORD_RELATIONSHIP_PREFIX)) {
          addRecordRelationshipToBindings(bindings, keyword, lineNumber);
        }
      }
    }
  }

  @Override
  public Structure analyze(final StructureBindings bindings) throws ScriptException {
    return typeCall.analyze(bindings);
  }

  @Override
  protected Structure[] analyzeChildren(final StructureBindings bindings) throws ScriptException {
    return typeCall.analyzeChildren(bindings);
  }

  @Override
  protected Structure[] analyzeChildren(final StructureBindings bindings, final Tree... body) throws ScriptException {
    return typeCall.analyzeChildren(bindings, body);
  }

  @Override
  public Structure analyze(final StructureBindings bindings, final Structure[] body) throws ScriptException {
    return typeCall.analyze(bindings, body);
  }

  public TypeCall getTypeCall() {
    return typeCall;
  }

  private void addRecordRelationshipToBindings(final DiscoveryBindings bindings, final String keyword, int lineNumber) {
    final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty = getDecodedRecordProperty(keyword);
    // A relationship registers the owning record type with its path, the relationship literal
    // itself, and relationship data built by the environment's literal storage type factory.
    bindings.useLiteralUuidWithRelationshipPath(Type.RECORD_TYPE_REFERENCE, decodedObjectProperty.getObjectUuid(), lineNumber,
        decodedObjectProperty.getRelationshipPath());
    bindings.useLiteralUuid(Type.RECORD_RELATIONSHIP, keyword, lineNumber);

    final PortableLiteralStorageTypeFactory literalStorageTypeFactory = bindings.getAppianScriptContext().getExpressionEnvironment()
        .getLiteralStorageTypeFactory();
    RecordRelationshipReference recordRelationship = literalStorageTypeFactory.createRecordRelationship(decodedObjectProperty.getObjectPropertyUuid(),
        decodedObjectProperty.getObjectUuid(), decodedObjectProperty.getRelationshipPath());
    bindings.addLiteralRecordRelationship(decodedObjectProperty.getObjectUuid(), recordRelationship.getRecordRelationshipData());

  }

  private void addRecordFieldToBindings(final DiscoveryBindings bindings, final String keyword, int lineNumber) {
    final LiteralObjectReferencePropertyEncoder.DecodedObjectProperty decodedObjectProperty = getDecodedRecordProperty(keyword);
    bindings.useLiteralUuidWithRelationshipPath(Type.RECORD_TYPE_REFERENCE, decodedObjectProperty.getObjectUuid(), lineNumber,
        decodedObjectProperty.getRelationshipPath());
    bindings.useLiteralUuid(Type.RECORD_FIELD, keyword, lineNumber);
    // A field registers the owning record type with its path, the field literal, and the field
    // keyed by its owning record UUID and path; unlike a relationship it needs no factory.
    bindings.addLiteralRecordField(decodedObjectProperty.getObjectUuid(), decodedObjectProperty.getObjectPropertyUuid(),
        decodedObjectProperty.getRelationshipPath());
  }

  private LiteralObjectReferencePropertyEncoder.DecodedObjectProperty getDecodedRecordProperty(final String keyword) {
    // The reference type is chosen from the stored form itself and then decodes that same string
    // into the object UUID, property UUID and relationship path.
    final LiteralObjectReferenceType referenceType = LiteralObjectReferenceType.fromStoredForm(keyword);
    return referenceType.getDecodedObjectPropertyFromStoredForm(keyword);
  }
}
