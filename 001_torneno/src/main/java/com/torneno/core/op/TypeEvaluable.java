/*
 * Builds a value of a target type from a type-constructor call, whose arguments arrive either as
 * evaluated Values or as unevaluated Trees. eval first scans the arguments for DEFERRED results
 * and, if it finds one, returns an ID_REFERENCE projection instead of a value. Record types are
 * then built by matching the arguments to properties by keyword or by position; each argument goes
 * through cast, which evaluates it, handles SAVE fields and records per-parameter metrics, before
 * newRecord and validate finish the record. Record proxy datatypes are instead turned into record
 * maps by resolving each keyword to a literal object reference, but only when the support flag is
 * ALLOW. analyze performs the same field matching over Structures for static analysis. A DEFERRED
 * tree found during a cast is signalled as SwitchToProjection, and eval catches it and falls back
 * to projection.
 */
package com.torneno.core.op;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.Structure;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.data.RecordMapKeyData;
import com.torneno.core.data.recordmap.RecordMapBuilderForValue;
import com.torneno.core.data.recordmap.RecordMapFactory;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.PortableLiteralObjectReferenceFactory;
import com.torneno.core.expr.portable.PortableLiteralStorageTypeFactory;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Thunk;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldCalculationType;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.validation.Validation;
import com.torneno.core.expr.reaction.SaveRequestActivator;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.RecordBasedLiteralObjectReference;
import com.torneno.core.expr.tree.TypeCall;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureTypeFieldAddressable;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.type.PortableDatatype;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Type-constructor evaluable; the target type and the record proxy policy are fixed at
 * construction and decide which branch eval and analyze take.
 */
public class TypeEvaluable<T> extends DefaultEvaluable<T> {
	/**
	 * Target type of the constructor; it may be null, and toString, getTypeIdentifier and
	 * getMetricsName guard against that.
	 */
	private final Type<T> to;
	/**
	 * Decides whether record proxy datatypes are built as record maps (ALLOW) or rejected with a
	 * FunctionException.
	 */
	private final TypeCall.RecordProxyTypesSupport recordTypeSupportSupport;
	/**
	 * Property name of the attributes field, which is never given an elided default when no
	 * keyword matches it.
	 */
	private static final String ATTRIBUTES = "@attributes";

  /**
   * With FORBID, record proxy datatypes reach the FunctionException branch of eval.
   */
  public TypeEvaluable(Type<T> to) {
    this(to, TypeCall.RecordProxyTypesSupport.FORBID);
  }

  public TypeEvaluable(Type<T> to, TypeCall.RecordProxyTypesSupport recordTypeSupportSupport) {
    this.to = to;
	this.recordTypeSupportSupport = recordTypeSupportSupport;
  }

  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context)
      throws ScriptException {
    // The Value[] keeps its runtime array type through the Object[] cast, so it passes the
    // Value[]-or-Tree[] check in eval.
    return eval(evalPath, keywords, (Object[])value, context);
  }

  public Value eval(EvalPath evalPath, String[] keywords, Object[] value, AppianScriptContext context)
      throws ScriptException {
    // A null argument list is rejected outright, while null elements are tolerated and replaced
    // below.
    if(value == null) {
      throw new NullPointerException("A null parameter list has been passed.");
    }
    if(!(value instanceof Value[]) && !(value instanceof Tree[])) {
      throw new IllegalArgumentException("Cannot construct TypeEvaluable from any type other than Value[] or Tree[]");
    }
    // Final pass- do we have any function calls with DEFERRED outputs, then defer
	int length=value.length;
	// The first deferred argument wins and ends the scan, so any later null elements stay
	// unreplaced and later assignment checks are not run.
	for ( int i=0; i<length; i++ ) {
	  Object check = value[i];
	  // Need to replace value[i] if it is null, so the type of null can be properly interpreted
	  if(check == null) {
          // The replacement is written back into the caller's array, so the casts that follow see
          // a typed null instead of a Java null.
          check= Type.NULL.valueOf(null);
          value[i]=check;
	  }
	  if(check instanceof Value && Type.DEFERRED.equals(((Value)check).getType())) {
        // Every element is a Value in this case, so the raw array is projected without evaluating
        // anything.
        return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), value, keywords, context));
	  }
	  // A deferred literal can sit among unevaluated trees, so every Tree is evaluated first,
	  // because Projection takes Value[].
	  if(check instanceof Literal && Type.DEFERRED.equals(((Literal)check).getValue().getType())) {
          Value[] projectedValues = new Value[length];
          for (int j=0; j<length; j++) {
              projectedValues[j] = value[j] instanceof Value ? (Value)value[j] : ((Tree)value[j]).eval(evalPath, context);
          }
          return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), projectedValues, keywords, context));
      }
	  // Positional construction only; with keywords, an Assignment is left for the keyword path to
	  // handle.
	  if(keywords == null && check instanceof Value.Assignment) {
	    // Positional construction cannot use assignments; throw rather than silently dropping the assignment
        throw new IllegalArgumentException("Cannot perform assignment on parameters in type construction");
      }
	}
    if(to.isRecordType()) {
      Object originalSaveInto = null;
      Value record;
      try {
        if (keywords != null) {
          // The raw saveInto argument, possibly still a Tree, is captured before casting so that
          // validation receives the original. For example, keywords {"label","saveInto"} give
          // index 1 and take value[1]; the bounds check covers keyword arrays longer than the
          // argument array.
          int index = Arrays.asList(keywords).indexOf("saveInto");
          if (index >= 0 && index < value.length) {
            originalSaveInto = value[index];
          }
          record = recordFromKeywords(evalPath, value, context, keywords);
        } else {
          record = recordFromPositional(evalPath, value, context);
        }
      } catch(DefaultEvaluable.SwitchToProjection switchToProjection) {
        // A cast signalled DEFERRED partway through, so all arguments are evaluated (trees again)
        // and the call becomes a projection, as in the deferred-literal case above.
        Value[] projectedValues = new Value[length];
        for (int j=0; j<length; j++) {
          projectedValues[j] = value[j] instanceof Value ? (Value)value[j] : ((Tree)value[j]).eval(evalPath, context);
        }
        return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), projectedValues, keywords, context));
      }
      ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
      // Validation is timed as BODY, and the finally block stops the timer even when validation
      // throws.
      reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
      try {
        return validate(record, context, evalPath, originalSaveInto);
      } finally {
          reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
      }
    } else if (RecordProxyDatatypeUtils.isRecordProxyDatatype(to.getQName())
        && TypeCall.RecordProxyTypesSupport.ALLOW == recordTypeSupportSupport) {

      // Reached only for record proxy datatypes under ALLOW; positional arguments are rejected
      // inside the record map builder.
      return recordMapFromKeywords(evalPath, value, context, keywords, to);
    } else {
      // Neither a record type nor a permitted record proxy type.
      throw new FunctionException("Invalid type for type constructor: " + to);
    }
  }

  private Value recordMapFromKeywords(EvalPath evalPath, Object[] value, AppianScriptContext context,
      String[] keywords, Type to)
      throws ScriptException {
    // The QName local part of a record proxy datatype is used as the record type UUID.
    String recordTypeUuid = to.getQName().getLocalPart();
    ExpressionEnvironment expressionEnvironment = context.getExpressionEnvironment();

    PortableLiteralStorageTypeFactory literalStorageTypeFactory = expressionEnvironment
        .getLiteralStorageTypeFactory();
    PortableLiteralObjectReferenceFactory literalObjectReferenceFactory = expressionEnvironment
        .getLiteralObjectReferenceFactory();
    Thunk thunk = expressionEnvironment.getThunk();

    RecordMapFactory recordMapFactory = new RecordMapFactory(literalStorageTypeFactory, thunk);
    RecordMapBuilderForValue recordMapBuilder = recordMapFactory.createValueBuilder(recordTypeUuid);

    // Without keywords only an empty call is allowed and yields an empty record map; any
    // positional argument raises RECORD_MAP_KEYWORDS.
    if (keywords == null) {
      if (value == null || value.length == 0) {
        return to.valueOf(recordMapFactory.empty(recordTypeUuid));
      }
      throw new AppianRuntimeException(ErrorCode.RECORD_MAP_KEYWORDS);
    }
    try {
      // Key metadata is looked up as admin for this record type; an unknown type surfaces as
      // ObjectNotFoundException, handled at the end.
      RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(context);
      RecordMapKeyData[] recordMapKeyData = recordMapDataSupplier
          .getKeysToRecordMapKeyDataAsAdmin(recordTypeUuid).values().toArray(new RecordMapKeyData[0]);

      Map<Id, LiteralObjectReference> literalObjectReferenceDisplayFormMap = new HashMap<>();
      Map<String, LiteralObjectReference> literalObjectRecordStoredFormMap = new HashMap<>();
      List<TokenText> tokenTextList = new ArrayList<>();

      // Each keyword becomes a token in call order, so token i in buildRecordMap still lines up
      // with value[i]. Stored-form field or relationship references and record search results are
      // keyed by their string; anything else is parsed as an identifier and keyed by Id.
      for (int i = 0; i < keywords.length; i++) {
        String keyword = keywords[i];
        if (isValidStoredFormType(keyword) || isRecordSearchField(keyword)) {
          TokenText token = new TokenText(keyword, keyword);
          tokenTextList.add(token);
          LiteralObjectReference reference = literalObjectReferenceFactory
              .createReferenceFromStoredForm(token, keyword, null);
          literalObjectRecordStoredFormMap.put(keyword, reference);
        } else {
          Id id = new Id(keyword);
          TokenText token = new TokenText(id, keyword);
          tokenTextList.add(token);
          LiteralObjectReference reference = literalObjectReferenceFactory.createReferenceFromId(token, id,
              null);
          literalObjectReferenceDisplayFormMap.put(id, reference);
        }
      }

      return buildRecordMap(evalPath, value, context, recordTypeUuid, recordMapBuilder, recordMapKeyData,
          new TokenCollection(tokenTextList), literalObjectRecordStoredFormMap,
          literalObjectReferenceDisplayFormMap);
    } catch (ObjectNotFoundException e) {
      // A missing record type is reported with the type's qualified name.
      throw new AppianRuntimeException(ErrorCode.RECORD_MAP_TYPE_RECORD_NOT_FOUND, to.getQNameAsString());
    }
  }

  private Value buildRecordMap(EvalPath evalPath, Object[] value, AppianScriptContext context,
      String recordTypeUuid, RecordMapBuilderForValue recordMapBuilder,
      RecordMapKeyData[] recordMapKeyData, TokenCollection fieldTokens,
      Map<String, LiteralObjectReference> literalObjectRecordStoredFormMap,
      Map<Id, LiteralObjectReference> literalObjectReferenceDisplayFormMap)
      throws ScriptException {

    // For each keyword token, the reference built earlier is fetched, checked to be a record map
    // key, and matched by UUID against every key of the record type.
    for (int i = 0; i < fieldTokens.size(); i++) {
      TokenText keywordToken = fieldTokens.get(i);
      final String keyword = keywordToken.getExpression();
      LiteralObjectReference keywordFieldReference;

      // The token payload is a String or an Id depending on which map recordMapFromKeywords put
      // its reference in.
      if (keywordToken.getToken() instanceof String) {
        keywordFieldReference = literalObjectRecordStoredFormMap.get((String) keywordToken.getToken());
      } else {
        Id id = (Id) keywordToken.getToken();
        keywordFieldReference = literalObjectReferenceDisplayFormMap.get(id);
      }
      // A keyword that did not resolve to a record map key aborts the whole construction.
      if (keywordFieldReference == null || !keywordFieldReference.isRecordMapKey()) {
        throw new AppianRuntimeException(ErrorCode.RECORD_MAP_TYPE_INVALID_KEYWORD_TYPE);
      }
      // A valid key reference that matches no key UUID of this record type adds nothing and raises
      // no error.
      for (RecordMapKeyData recordMapKeyDatum : recordMapKeyData) {
        String recordMapKeyUuid = recordMapKeyDatum.getUuid();
        if (isLiteralObjectReferenceForRecordType(recordTypeUuid, keywordFieldReference)
            && Objects.equals(recordMapKeyUuid, keywordFieldReference.getUuid())) {
          Type recordMapKeyType = recordMapKeyDatum.getType();
          // The argument index i is passed so that metrics and the eval path attribute the cast to
          // the right parameter.
          Object castRecordMapKey = cast(evalPath, recordMapKeyType, value[i], context, i, keyword);
          Value recordMapKeyValue = recordMapKeyType.valueOf(castRecordMapKey);
          // Calculated (custom) fields are added as plain fields; all other keys are recorded as
          // changed fields or relations.
          if (isCustomField(recordMapKeyDatum)) {
            recordMapBuilder.addFieldOrRelation(recordMapKeyUuid, recordMapKeyValue);
          } else {
            recordMapBuilder.addChangedFieldOrRelation(recordMapKeyUuid, recordMapKeyValue);
          }
        }
      }
    }

    return recordMapBuilder.build();
  }

  /**
   * Only RecordFieldData can be custom, meaning its calculation type is anything but NA; every
   * other kind of key data returns false.
   */
  private boolean isCustomField(RecordMapKeyData recordMapKeyDatum) {
    if (recordMapKeyDatum instanceof RecordFieldData) {
      return ((RecordFieldData) recordMapKeyDatum).getFieldCalculationType() != RecordFieldCalculationType.NA;
    }
    return false;
  }

  /**
   * Requires a record-based reference, whose base record type is the one being built, and whose
   * source expression is not a record search result.
   */
  private boolean isLiteralObjectReferenceForRecordType(String recordTypeUuid,
      LiteralObjectReference referenceFromId) {
    return referenceFromId instanceof RecordBasedLiteralObjectReference
        && recordTypeUuid
        .equals(((RecordBasedLiteralObjectReference) referenceFromId).getBaseRecordTypeUuid())
        && !LiteralObjectReference.isRecordSearchResult(referenceFromId.getSource().getExpression());
  }

  /**
   * Delegates to the environment's Validation, passing the original saveInto argument taken in
   * eval.
   */
  private static Value validate(Value recordValue, AppianScriptContext context, EvalPath evalPath, final Object originalSaveInto) {
    Validation validation = context.getExpressionEnvironment().getValidation();
    return validation.validate(recordValue, context, evalPath, originalSaveInto);
  }

  /**
   * Values are returned unchanged; trees are cast to the target type and evaluated, with checks on
   * the result for assignments and DEFERRED.
   */
  private Value evalTreeOrValue(EvalPath evalPath, Type to, Object arg, AppianScriptContext context, boolean allowKeywords)
      throws ScriptException {
    // Called for Values too, so a missing activation point aborts before any argument is
    // evaluated.
    evalPath.abortOnMissingActivationPoint();
    if (arg instanceof Value) {
      return (Value) arg;
    } else {
      Tree tree = ((Tree) arg).withCastType(to); // enforce the target type on the tree
      // For SAVE targets, the save request is activated on the tree only when the eval path's trap
      // id matches.
      if((Type.SAVE.equals(to) || Type.LIST_OF_SAVE.equals(to)) && evalPath.isTrapIdMatch()) {
        SaveRequestActivator.ACTIVATOR.activate(evalPath, context, tree, evalPath.getCurrentSaveRequestNotNull(), evalPath.getLocalSideEffectListener(), evalPath.getSaveRequest());
      }
      Value argValue = tree.eval(evalPath, context);
      // allowKeywords is true exactly when the argument came with a keyword.
      if(!allowKeywords && (argValue instanceof Value.Assignment)) {
        // Without keywords an assignment here means the incoming value was never extracted,
        // so it is unknown whether the assignment or the value should be used
        throw new IllegalArgumentException("Cannot perform assignment on parameters in type construction");
      }
      // Any trees that eval to deferred should force the type constructor evaluation to eval to an ID_REFERENCE
      if (argValue!=null && Type.DEFERRED.equals(argValue.getType())) {
        DefaultEvaluable.SwitchToProjection.signal();
      }
      return argValue;
    }
  }

  /**
   * Brackets the cast with per-parameter metrics; the finally block keeps startParam and stopParam
   * paired even when the cast throws.
   */
  private T cast(EvalPath evalPath, Type<T> toType, Object arg, AppianScriptContext context,
      int argumentNumber, String keyword) throws ScriptException {
    // For metrics ...
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.startParam(argumentNumber, keyword);
    try {
      return cast0(evalPath, toType, arg, context, argumentNumber, keyword);
    } finally {
      reevaluationMetrics.stopParam(argumentNumber, keyword);
    }
  }

  private T cast0(EvalPath evalPath, Type<T> toType, Object arg, AppianScriptContext context,
      int argumentNumber, String keyword) throws ScriptException {
    // The eval path is extended with this keyword and argument number before any nested
    // evaluation.
    evalPath = evalPath.addKeyword(keyword, argumentNumber);
    // SAVE values are evaluated only in save mode, and that result is discarded. A Tree argument
    // is replaced by an encrypted save identifier for the client, while a Value argument is cast
    // directly.
    if(Type.SAVE.equals(toType) || Type.LIST_OF_SAVE.equals(toType)){//we don't want to cast SAVE values but when it is a tree keep the info associated with it  (without evaluating if it is not in save mode)
        if (evalPath.isSaveMode()) {
            evalTreeOrValue(evalPath, toType, arg, context, keyword != null);
        }
        if(arg instanceof Tree){
            String encryptedSave = SaveEncryption.prepareSaveForClient(evalPath, context);
            Value encryptedSaveIdentifier = Type.SAVE.valueOf(encryptedSave);
            return toType.castStorage(encryptedSaveIdentifier, context);
        }else{
            return toType.castStorage((Value)arg, context);
        }
    }
    // Non-SAVE arguments are always evaluated and then dereferenced before the storage cast.
    Value argValue = evalTreeOrValue(evalPath, toType, arg, context, keyword != null);
    Value examine = argValue.dereference();
    return toType.castStorage(examine, context);
  }


  /**
   * Arguments are matched to properties by index. For example, three properties and two arguments
   * give casts for 0 and 1 and an elided default for 2; arguments beyond the property count are
   * ignored.
   */
  private Value<?> recordFromPositional(EvalPath evalPath, Object[] value, AppianScriptContext context) throws InvalidTypeException, ScriptException {
    PropertyDescriptor[] props = to.getInstanceProperties();
    int lengthOfFields = props.length;
    Object[] fields = new Object[lengthOfFields];
    for(int i=0;  i<lengthOfFields; i++) {
      Type toType = props[i].getType();
      if(i < value.length) {
        fields[i] = cast(evalPath, toType, value[i], context, i, null);
      } else {
        fields[i] = toType.getElidedParameter().getValue();
      }
    }
    return newRecord(evalPath, fields, context);
  }

  /**
   * Builds a TYPE-domain Id of the form "{namespace}name", so namespace "urn:a" with name "Foo"
   * gives "{urn:a}Foo"; a null type gives null.
   */
  private Id getTypeIdentifier() {
    if (to == null) {
      return null;
    }
    PortableDatatype datatype = to.getDatatype();
    return new Id(Domain.TYPE, "{" + datatype.getNamespace() + "}" + datatype.getNameWithinNamespace());
  }

  public Type getType() { return to; }

  /**
   * Each property is matched to the first unused keyword, exactly first and then ignoring case;
   * keywordUsed ensures each argument fills at most one property, and keywords that match no
   * property are ignored. For example, with properties "X" and "x" and keywords {"x","X"}, "X"
   * takes keywords[1] and "x" takes keywords[0].
   */
  private Value<?> recordFromKeywords(EvalPath evalPath, Object[] value, AppianScriptContext context, String[] keywords) throws ScriptException, InvalidTypeException {
    int lengthOfKeywords = keywords.length;
    boolean keywordUsed[] = new boolean[lengthOfKeywords];
    PropertyDescriptor[] props = to.getInstanceProperties();
    int lengthOfFields = props.length;
    Object[] fields = new Object[lengthOfFields];
    for(int i=0; i<lengthOfFields; i++) {
      PropertyDescriptor prop = props[i];
      String expectKeyword = prop.getName();
      boolean found = false;
      // First match only the exact keyword. This is required
      // because matching on equalsIgnoreCase order sensitively changes types, which is a nono.
      // For example, if we have {"X", "x"} matching "x" against "X" with equalsIgnoreCase
      // would grab the "X" type, which one doesn't expect at all.
      // We now do two pass matching
      for ( int j=0; j<lengthOfKeywords; j++ ) {
        if ( expectKeyword.equals(keywords[j]) && ! keywordUsed[j]) {
          keywordUsed[j] = true;
          // The cast records the argument index j but the property's own name, not the keyword as
          // it was spelled.
          fields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
          found = true;
          break;
        }
      }
      if ( found )
        continue;
      // Then try case insensitive.
      for ( int j=0; j<lengthOfKeywords; j++ ) {
        if ( expectKeyword.equalsIgnoreCase(keywords[j]) && ! keywordUsed[j]) {
          keywordUsed[j] = true;
          fields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
          found = true;
          break;
        }
      }
      if ( found )
        continue;
      // Since no keyword was used, use an elided parameter
      Type toType = props[i].getType();
      // An unmatched @attributes field stays null instead of receiving an elided default.
      if(!expectKeyword.equals(ATTRIBUTES))
          fields[i] = toType.getElidedParameter().getValue();
    }
    return newRecord(evalPath, fields, context);
  }

  private Value<com.torneno.core.data.Record> newRecord(EvalPath evalPath, Object[] fields, AppianScriptContext context) {
    // The unchecked (T) cast relies on Record being the storage form of a record type's T.
    com.torneno.core.data.Record record = new com.torneno.core.data.Record(to, fields);
    return assignUiComponentId(evalPath, to.valueOf((T) record), context);
  }

  // Path to the component id attribute of a UI value
  private static final Value[] COMPONENT_ID_PATH = {Type.STRING.valueOf(ATTRIBUTES),Type.STRING.valueOf("@anyAttribute"),Type.STRING.valueOf(String.valueOf(Constants.XSD_DATATYPE_ATTR_ID))};

  /**
   * Only UI-typed values evaluated under SAIL get the eval path's component id written into their
   * attributes; everything else, including null, is returned unchanged.
   */
  public static Value assignUiComponentId(EvalPath evalPath, Value value, AppianScriptContext context) {
    if ( value == null) {
      return null;
    }
    Type to = value.getType();
    if(to.isUI() && context.isSailEvaluation()) {
      Value<String> componentIdValue = Type.STRING.valueOf(evalPath.getComponentId(context));
      // Data.update writes the id at COMPONENT_ID_PATH and returns the updated value, which
      // replaces the original.
      return Data.update(value, COMPONENT_ID_PATH, componentIdValue, context);
    }
    return value;
  }

  /**
   * Mirrors recordFromPositional over Structures; a null body counts as empty, so every field gets
   * an elided default.
   */
  private Structure analyzeFromPositional(StructureBindings bindings, Structure...body) {
    PropertyDescriptor[] props = to.getInstanceProperties();
    if ( body == null )
      body = new Structure[0];
    int lengthOfFields = props.length;
    Structure[] fields = new Structure[lengthOfFields];
    // Property names serve as indices, so the resulting structure can be addressed by field name.
    String[] indices = new String[lengthOfFields];
    for(int i=0;  i<lengthOfFields; i++) {
      Type toType = props[i].getType();
      indices[i] = props[i].getName();
      if(i < body.length) {
        fields[i] = Structure.cast(toType, body[i], bindings.getSession());
      } else {
        fields[i] = new StructureValue(toType.valueOf(toType.getElidedParameter().getValue()));
      }
    }
    return new StructureTypeFieldAddressable(to, indices, fields);
  }

  private Structure analyzeFromKeywords(StructureBindings bindings, String[] keywords, Structure...body) throws InvalidTypeException {
    int lengthOfKeywords = keywords.length;
    boolean keywordUsed[] = new boolean[lengthOfKeywords];
    PropertyDescriptor[] props = to.getInstanceProperties();
    String[] indices = new String[props.length];
    for(int i=0; i<props.length; i++) {
      indices[i] = props[i].getName();
    }
    int lengthOfFields = props.length;
    Structure[] fields = new Structure[lengthOfFields];
    for(int i=0; i<lengthOfFields; i++) {
      boolean found = false;
      String expectKeyword = props[i].getName();
      // First match only the exact keyword. This is required
      // because matching on equalsIgnoreCase order sensitively changes types, which is a nono.
      // For example, if we have { "X", "x" } matching "x" against "X" with equalsIgnoreCase
      // would grab the "X" type, which one doesn't expect at all.
      // We now do two pass matching
      for ( int j=0; j<lengthOfKeywords; j++) {
        if ( expectKeyword.equals(keywords[j]) && ! keywordUsed[j]) {
          keywordUsed[j] = true;
          Type toType = props[i].getType();
          fields[i] = Structure.cast(toType, body[j], bindings.getSession());
          found = true;
          break;
        }
      }
      if ( found )
        continue;
      // Then try case insensitive.
      for ( int j=0; j<lengthOfKeywords; j++ ) {
        if ( expectKeyword.equalsIgnoreCase(keywords[j]) && ! keywordUsed[j]) {
          keywordUsed[j] = true;
          Type toType = props[i].getType();
          fields[i] = Structure.cast(toType, body[j], bindings.getSession());
          found = true;
          break;
        }
      }
      if ( found )
        continue;
      // Since no keyword was used, use an elided parameter
      Type toType = props[i].getType();
      if(!expectKeyword.equals(ATTRIBUTES))
        fields[i] = new StructureValue(toType.valueOf(toType.getElidedParameter().getValue()));
    }
    return new StructureTypeFieldAddressable(to, indices, fields);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure ... body) throws ScriptException {
    // A non-null literal analysis takes priority over field matching.
    Structure result = analyzeLiteral(bindings, keywords, body);
    if(result != null)
      return result;
    // Unlike eval, there is no record proxy branch here, so record proxy types throw even under
    // ALLOW.
    if(to.isRecordType()) {
      if(keywords != null) {
        return analyzeFromKeywords(bindings, keywords, body);
      } else {
        return analyzeFromPositional(bindings, body);
      }
    } else {
      throw new FunctionException("Invalid type for type constructor: " + to);
    }
  }

  @Override
  public String toString() {
    return to == null ? "null" : to.toString();
  }

  @Override
  public ReevaluationMetrics.Kind getMetricsKind() {
    return ReevaluationMetrics.Kind.TYPE_CONSTRUCTOR;
  }

  @Override
  public String getMetricsName() {
    // Metrics are named by the datatype's qualified name, or null when there is no type.
    if (to == null) {
      return null;
    } else {
      PortableDatatype datatype = to.getDatatype();
      return String.valueOf(datatype.getQualifiedName());
    }
  }

  /**
   * Strings accepted here are keyed by string in recordMapFromKeywords rather than parsed as
   * identifiers.
   */
  private boolean isValidStoredFormType(String keyword) {
    return LiteralObjectReference.isStoredFormRecordFieldOrRelationshipReference(keyword);
  }

  private boolean isRecordSearchField(String keyword) {
    return LiteralObjectReference.isRecordSearchResult(keyword);
  }

}
