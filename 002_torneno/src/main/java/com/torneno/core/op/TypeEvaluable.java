/*
 * Implements the implicit constructor of a type: it turns positional or keyword arguments, each
 * either an evaluated Value or an unevaluated Tree, into a value of the target type. For record
 * types, eval matches arguments to the type's instance properties, casts each one and fills
 * unmatched properties with the elided default, then validates the new Record; a non-record type
 * takes one argument and casts it, if configuration allows. If an argument is or evaluates to a
 * deferred value, the call becomes a projection of the type id and returns an ID reference.
 * Save-typed properties are replaced by an encrypted save identifier and registered as reaction
 * activation points. analyze repeats the record matching rules over Structures.
 */
package com.torneno.core.op;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.Structure;
import com.torneno.core.data.Record;
import com.torneno.core.data.validation.Validation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.DefaultEvaluable;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.SaveEncryption;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.SaveRequestActivator;
import com.torneno.core.expr.reaction.SaveTree;
import com.torneno.core.expr.signal.ReactionActivationPointListener;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.signal.SignalBuilder;
import com.torneno.core.expr.signal.SignalFactory;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureTypeFieldAddressable;
import com.torneno.core.structure.StructureValue;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.uidesigner.conf.Component;
import com.google.common.base.Preconditions;

/**
 * Evaluable implementing the implicit type constructor of a type.
 */
public class TypeEvaluable<T> extends DefaultEvaluable<T> {
   /**
    * Target type of this constructor; every build and analysis reads its instance properties, and
    * it also supplies the id, metrics name and string form.
    */
   private final Type<T> to;
   /**
    * Shared by all instances and looked up from the application context on the first validate
    * call.
    */
   private static Validation validation;
   /**
    * Name of the property that holds the nested attributes record; when no keyword names it, its
    * slot is filled from attribute-field matching rather than from the elided default.
    */
   private static final String ATTRIBUTES = "@attributes";
   /**
    * Read once at class load; it holds the flags for non-record constructors and for plain and
    * "@"-prefixed attribute keywords.
    */
   private static final CoreConfiguration config = ConfigurationFactory.getConfiguration(CoreConfiguration.class);
   public TypeEvaluable(Type<T> to) {
      this.to = to;
   }
   @Override
   public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) throws ScriptException {
      // A Value[] is an Object[], so this goes to the general eval, which also accepts Tree
      // arguments.
      return eval(evalPath, keywords, value, context);
   }

   /**
    * keywords is null for a positional call; otherwise keywords[j] names value[j]. Returns an ID
    * reference for a projection, the validated record for record types, or the cast argument
    * otherwise.
    */
   public Value eval(EvalPath evalPath, String[] keywords, Object[] value, AppianScriptContext context) throws ScriptException {
      Preconditions.checkNotNull(value, "A null parameter list has been passed.");
      value = value != null ? value : new Value[] {};
      // The check is on the array's runtime type, so an Object[] that happens to hold Values is
      // rejected too.
      if (!(value instanceof Value[]) && !(value instanceof Tree[])) {
         throw new IllegalArgumentException("Cannot construct TypeEvaluable from any type other than Value[] or Tree[]");
      }

      int length = value.length;
      for (int i = 0; i < length; i++) {
         Object check = value[i];
         // A null entry is replaced in the caller's array by a NULL-typed value, so the casts
         // below always receive a Value or a Tree.
         if (check == null) {
            check = Type.NULL.valueOf(null);
            value[i] = check;
         } else {
            if (check instanceof Value) {
               Value vCheck = (Value) check;
               // An already deferred argument means the record cannot be built yet, so the whole
               // call becomes a projection of the type id over the arguments as given.
               if (Type.DEFERRED.equals(vCheck.getType())) {
                  return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), value, keywords, context));
               }
            } else if (check instanceof Literal) {
               Literal lCheck = (Literal) check;
               Value cValue = lCheck.getValue();
               // Unlike the Value case, the other arguments may still be Trees, so all of them are
               // evaluated first to give the projection Values only.
               if (Type.DEFERRED.equals(cValue.getType())) {
                  //Eval all params, then project
                  Value[] projectedValues = new Value[length];
                  for(int j = 0; j < length; j++){
                     projectedValues[j] = (value[j] instanceof Value) ? (Value)value[j] : ((Tree)value[j]).eval(evalPath, context);
                  }
                  return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), projectedValues, keywords, context));
               }
            }
         }

         // Assignment values are only refused in positional calls; a keyword call may pass them.
         if (keywords == null && check instanceof Value.Assignment) {
            throw new IllegalArgumentException("Cannot perform assignment on parameters in type construction");
         }
      }

      Value<?> record;
      if (to.isRecordType()) {
         try {
            if (keywords != null) {
               record = recordFromKeywords(evalPath, value, context, keywords);
            } else {
               record = recordFromPositional(evalPath, value, context);
            }
         } catch (SwitchToProjection switchToProjection) {
            Value[] projectedValues = new Value[length];
            for (int j = 0; j < length; j++) {
               projectedValues[j] = (value[j] instanceof Value) ? (Value) value[j]
                     : ((Tree) value[j]).eval(evalPath, context);
            }
            return Type.ID_REFERENCE.valueOf(Projection.project(getTypeIdentifier(), projectedValues, keywords, context));
         }
         // Validation is timed as BODY; the stop in finally keeps start and stop paired even when
         // validation throws.
         ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
         try {
            return validate(record, context);
         } finally {
            ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
         }
      } else {
         // Non-record construction is only available behind a configuration flag.
         if (!config.isTypeConstructorSupportingNonRecords()) {
            throw new FunctionException("Invalid type for type constructor: " + to);
         }

         // Exactly one argument is accepted; two arguments give "...expected 1 parameters, but
         // found 2 parameters."
         if (value.length != 1) {
            throw new FunctionException(
                  "Incorrect number of parameters for function; expected 1 parameters, but found " + value.length + " parameters.");
         }

         ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
         try {
            Object arg = value[0];
            // A keyword call may produce an Assignment; the argument is then cast to the target
            // type.
            Value argValue = evalTreeOrValue(evalPath, to, arg, context, keywords != null);
            return to.cast(argValue, context);
         } finally {
            ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
         }
      }
   }

   private static Value validate(Value recordValue, AppianScriptContext context) {
      // The bean is fetched once and kept in the static field for later calls.
      if (validation == null) {
         validation = ApplicationContextHolder.getBean(Validation.class);
      }
      return validation.validate(recordValue, context);
   }

   /**
    * Returns Values unchanged. Trees get the target cast type set before they are evaluated, and a
    * deferred result is signalled so the caller can switch to a projection.
    */
   private Value evalTreeOrValue(EvalPath evalPath, Type to, Object arg, AppianScriptContext context, boolean allowKeywords) throws ScriptException {
      if (arg instanceof Value) {
         return (Value) arg;
      }

      Tree tree = (Tree) arg;
      tree.setCastType(to);
      Value argValue = null;

      // For Save targets in save mode with no current save request, the activator runs the tree
      // when the save request's trap id matches this path.
      if (Type.SAVE.equals(to) || Type.LIST_OF_SAVE.equals(to)) {
         SaveRequest oldSaveRequest = context.getCurrentSaveRequest();
         if (oldSaveRequest == null && context.isSaveMode()) {
            SaveRequest saveRequest = context.getSaveRequest();
            if (saveRequest.isTrapIdMatch(evalPath)) {
               SaveRequestActivator.ACTIVATOR.activate(evalPath, context, tree);
            }
         }
      }

      if (argValue == null) {
         argValue = tree.eval(evalPath, context);
      }

      // Same positional assignment rule as in eval, applied here to the evaluated result.
      if (!allowKeywords && argValue instanceof Value.Assignment) {
         throw new IllegalArgumentException("Cannot perform assignment on parameters in type construction");
      }
      // A deferred result cannot be cast into a field; the signal is what eval catches to turn the
      // call into a projection.
      if(argValue != null && Type.DEFERRED.equals(argValue.getType())){
         SwitchToProjection.signal();
      }
      return argValue;
   }

   /**
    * Wraps cast0 in per-parameter metrics keyed by argument number and keyword; stopParam runs in
    * finally so the pair stays balanced when casting throws.
    */
   private T cast(EvalPath evalPath, Type<T> toType, Object arg, AppianScriptContext context, int argumentNumber, String keyword) throws ScriptException {
      ReevaluationMetrics.startParam(argumentNumber, keyword);
      try {
        return cast0(evalPath, toType, arg, context, argumentNumber, keyword);
      } finally {
         ReevaluationMetrics.stopParam(argumentNumber, keyword);
      }
   }
   
   private T cast0(EvalPath evalPath, Type<T> toType, Object arg, AppianScriptContext context, int argumentNumber, String keyword) throws ScriptException {
      // The path is extended with this parameter's keyword and position, so nested evaluation,
      // save encryption and activation points are all keyed to this parameter.
      evalPath = evalPath.addKeyword(keyword, argumentNumber);

      // Non-Save targets: evaluate, dereference and convert to the storage form T.
      if (!Type.SAVE.equals(toType) && !Type.LIST_OF_SAVE.equals(toType)) {
         Value argValue = evalTreeOrValue(evalPath, toType, arg, context, keyword != null);
         Value examine = argValue.dereference();
         return toType.castStorage(examine, context);
      }

      //From here on, it is a Save.
      if (context.isSaveMode()) {
         // In save mode the tree is evaluated only for its effects, such as activation; the result
         // is dropped because a Save property stores an identifier, not the value.
         evalTreeOrValue(evalPath, toType, arg, context, keyword != null);
      }

      if (arg instanceof Tree) {
         // A signal tree is replaced by its updated signal's tree before it is wrapped.
         Tree tree = arg instanceof Signal.SignalTree ? ((Signal.SignalTree) arg).getSignal().update() : (Tree) arg;
         //Wrap the parameter in a SaveTree
         SaveTree saveTree = new SaveTree(evalPath, context, tree, toType);
         ReactionActivationPointListener activationPointListener = context.getReactionActivationPointListener();
         if (activationPointListener != null) {
            Tree container = activationPointListener.findReactionContainer(evalPath);

            // A container whose lexical path is shorter than this parameter's path encloses it, so
            // the container is registered instead. For example, a container at depth 3 wins over a
            // parameter at depth 5, while one at depth 5 or more gives way to the SaveTree.
            if (container != null && container.getLexicalEvalPath().size() < evalPath.size()) {
               activationPointListener.onActivationPointFound(evalPath, container);
            } else {
               activationPointListener.onActivationPointFound(evalPath, saveTree);
            }
         }

         // The stored field is an encrypted save string derived from this path and the parse
         // context, wrapped as a SAVE value and then converted to storage form.
         String encryptedSave = SaveEncryption.prepareSaveForClient(evalPath, context.getParseContext());
         Value encryptedSaveIdentifier = Type.SAVE.valueOf(encryptedSave);
         return toType.castStorage(encryptedSaveIdentifier, context);
      } else {
         // A Value argument for a Save property is converted directly, without wrapping or
         // registration.
         return toType.castStorage((Value) arg, context);
      }
   }

   /**
    * Argument i fills property i; arguments beyond the property count are ignored. For example,
    * with three properties and two arguments, the third property gets its type's elided default.
    */
   private Value<?> recordFromPositional(EvalPath evalPath, Object[] value, AppianScriptContext context) throws InvalidTypeException, ScriptException {
      Type.PropertyDescriptor[] props = to.getInstanceProperties();
      if (props == null) throw new IllegalArgumentException("Type " + to + " does not have instance properties");
      final int lengthOfFields = props.length;
      Object[] fields = new Object[lengthOfFields];

      for (int i = 0; i < lengthOfFields; i++) {
         Type toType = props[i].getType();
         if (i < value.length) {
            fields[i] = cast(evalPath, toType, value[i], context, i, null);
         } else {
            fields[i] = toType.getElidedParameter().getValue();
         }
      }

      return newRecord(evalPath, fields, context);
   }

   /**
    * Builds "{namespace}name" in the TYPE domain from the target datatype; returns null when there
    * is no type or no datatype.
    */
   public Id getTypeIdentifier() {
      if (to == null) return null;
      Datatype datatype = to.getDatatype();
      if (datatype == null) return null;
      return new Id(Domain.TYPE, "{" + datatype.getNamespace() + "}" + datatype.getNameWithinNamespace());
   }

   public Type getType() {
      return to;
   }

   /**
    * For each property in declaration order, the first unused keyword that matches exactly is
    * taken, then a case-insensitive match, then a union-member match, and otherwise the elided
    * default. keywordUsed ensures each keyword fills at most one property through the first two
    * passes. With keywords ["Name", "name"] and property "name", the exact pass takes index 1,
    * leaving "Name" for a later property.
    */
   private Value<?> recordFromKeywords(EvalPath evalPath, Object[] value, AppianScriptContext context, final String[] keywords)
         throws ScriptException, InvalidTypeException {
      int lengthOfKeywords = keywords.length;
      boolean[] keywordUsed = new boolean[lengthOfKeywords];
      Type attributeType = null;
      int attributeIndex = -1;
      
      Type.PropertyDescriptor[] props = to.getInstanceProperties();
      if (props == null) throw new IllegalArgumentException("Type " + to + " does not have instance properties");

      final int lengthOfFields = props.length;
      Object[] fields = new Object[lengthOfFields];

      for (int i = 0; i < lengthOfFields; i++) {
         Type.PropertyDescriptor prop = props[i];
         String expectKeyword = prop.getName();

         boolean found = false;
         for (int j = 0; j < lengthOfKeywords; j++) {
            if (expectKeyword.equals(keywords[j]) && !keywordUsed[j]) {
               keywordUsed[j] = true;
               // The keyword's position j, not the property index i, is passed as the argument
               // number for metrics and the eval path.
               fields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
               found = true;
               break;
            }
         }

         if (!found) {
            for (int j = 0; j < lengthOfKeywords; j++) {
              if (expectKeyword.equalsIgnoreCase(keywords[j]) && !keywordUsed[j]) {
                  keywordUsed[j] = true;
                  fields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
                  found = true;
                  break;
              }
            }
         }

         // For a union-typed property with no keyword match, the datatype's "keys" and "types"
         // lists name its members. The first key, in key order, that matches any keyword exactly
         // and otherwise case-insensitively fills the property. This pass neither checks nor marks
         // keywordUsed.
         if (!found && CoreConfiguration.isUnionIndexingEnabled() && prop.getType().isType(Type.UNION)) {
            //If not found, a "union type property" might reference the keywords within their name/value pairs
            Type propType = prop.getType();
            NamedTypedValue[] tprops = propType.getDatatype().getTypeProperties();

            if (tprops != null) {
               String[] keys = null;
               Number[] types = null;
               for(int k = 0; k < tprops.length; k++){
                  String typePropertyName = tprops[k].getName();
                  if("keys".equals(typePropertyName)){
                     keys = (String[]) tprops[k].getValue();
                  }else if("types".equals(typePropertyName)){
                     types = (Number[]) tprops[k].getValue();
                  }
               }
               // Union matching only runs when both lists are present and have the same length;
               // otherwise the property falls through to the default.
               if(keys != null && types != null && keys.length == types.length){
                  search:
                  for(int k = 0; k < keys.length; k++){
                     String expectUnionKeyword = keys[k];
                     Type expectUnionType = Type.getType(types[k]);
                     for(int l = 0; l < keywords.length; l++){
                        if(expectUnionKeyword.equals(keywords[l])){
                           Object unionComponentValue = value[l];
                           // The value is first cast to the member type, wrapped as a value of
                           // that type, then cast again to the union property type; the key index
                           // k is used as the argument number.
                           fields[i] = cast(evalPath, propType, expectUnionType.valueOf(cast(evalPath, expectUnionType, unionComponentValue, context, k, expectKeyword)), context, k, expectKeyword);
			                  found = true;
                           break search;
                        }
                     }
                     for(int l = 0; l < keywords.length; l++){
                        if(expectUnionKeyword.equalsIgnoreCase(keywords[l])){
                           Object unionComponentValue = value[l];
                           fields[i] = cast(evalPath, propType, expectUnionType.valueOf(cast(evalPath, expectUnionType, unionComponentValue, context, k, expectKeyword)), context, k, expectKeyword);
			                  found = true;
                           break search;
                        }
                     }
                  }
               }
            }
         }

         // An unmatched @attributes property is only remembered and its slot left null until the
         // attribute pass below fills it.
         if (!found) {
            Type toType = props[i].getType();
            if (expectKeyword.equals(ATTRIBUTES)) {
               attributeIndex = i;
               attributeType = toType;
            } else {
               fields[i] = toType.getElidedParameter().getValue();
            }
         }
      }

      // Runs only when an attribute flag is on and an unmatched @attributes property of record
      // type exists; otherwise its slot stays null. Keywords still unused are matched against the
      // attributes record's properties: plain names, if enabled, exactly then case-insensitively,
      // then "@"-prefixed names with the prefix removed, so "@id" fills property "id".
      if ((config.isSupportAttributeFields() || config.isSupportAtAttributeFields()) && attributeType != null && attributeType.isRecordType()) {
         props = attributeType.getInstanceProperties();
         if (props == null) {
            // Treated as an attributes record with no fields, so it is still built and stored.
            props = new Type.PropertyDescriptor[0];
         }

         final int lengthOfAttributeFields = props.length;
         Object[] attributeFields = new Object[lengthOfAttributeFields];

         for (int i = 0; i < lengthOfAttributeFields; i++) {
            String expectKeyword = props[i].getName();

            boolean found = false;

            if (config.isSupportAttributeFields()) {
               for (int j = 0; j < lengthOfKeywords; j++) {
                  if (expectKeyword.equals(keywords[j]) && !keywordUsed[j]) {
                     keywordUsed[j] = true;
                     attributeFields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  for (int j = 0; j < lengthOfKeywords; j++) {
                    if (expectKeyword.equalsIgnoreCase(keywords[j]) && !keywordUsed[j]) {
                        keywordUsed[j] = true;
                        attributeFields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
                        found = true;
                        break;
                    }
                  }
               }
            }

            if (config.isSupportAtAttributeFields() && !found) {
               for (int j = 0; j < lengthOfKeywords; j++) {
                  if (!keywordUsed[j] && keywords[j].startsWith("@") && expectKeyword.equals(keywords[j].substring(1))) {
                     keywordUsed[j] = true;
                     attributeFields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  for (int j = 0; j < lengthOfKeywords; j++) {
                    if (!keywordUsed[j] && keywords[j].startsWith("@") && expectKeyword.equalsIgnoreCase(keywords[j].substring(1))) {
                        keywordUsed[j] = true;
                        attributeFields[i] = cast(evalPath, props[i].getType(), value[j], context, j, expectKeyword);
                        found = true;
                        break;
                    }
                  }
               }
            }

            if (!found) {
               Type toType = props[i].getType();
               attributeFields[i] = toType.getElidedParameter().getValue();
            }
         }

         // The assembled attributes record goes into the slot remembered for @attributes.
         fields[attributeIndex] = attributeType.valueOf(new Record(attributeType, attributeFields));
      }

      return newRecord(evalPath, fields, context);
   }

   /**
    * Wraps the fields as a Record of the target type and, for UI types, stamps a component id on
    * it.
    */
   private Value<Record> newRecord(EvalPath evalPath, Object[] fields, AppianScriptContext context) {
      Record record = new Record(to, fields);
      return assignUiComponentId(evalPath, to.valueOf((T) record), context);
   }

   private static final Value[] COMPONENT_ID_PATH = { Type.STRING.valueOf("@attributes"), Type.STRING.valueOf("@anyAttribute"),
         Type.STRING.valueOf(String.valueOf(Component.ATTR_ID)), };

   /**
    * Returns null for null input; only UI-typed values during a SAIL evaluation get an id, created
    * by the top parent from this path. Other values are returned unchanged.
    */
   public static Value assignUiComponentId(EvalPath evalPath, Value value, AppianScriptContext context) {
      if(value == null){
         return null;
      }
      Type to = value.getType();
      if(to.isUI()){
         // use the context to determine whether a componentId is assigned now
         if (context.isSailEvaluation()) {
            Value<String> componentIdValue = Type.STRING.valueOf(context.getAppianTopParent().createComponentId(evalPath));
            return Update.update(value, COMPONENT_ID_PATH, componentIdValue, context);
         }
      }
      return value;
   }

   /**
    * Same positional matching as recordFromPositional, done over Structures for analysis. A null
    * body counts as no arguments, so every property gets an elided-default StructureValue. The
    * result can be addressed by property name.
    */
   private Structure analyzeFromPositional(StructureBindings bindings, Structure... body) {
      Type.PropertyDescriptor[] props = to.getInstanceProperties();
      if (props == null) throw new IllegalArgumentException("Type " + to + " does not have instance properties");

      if (body == null) {
         body = new Structure[0];
      }

      final int lengthOfFields = props.length;
      Structure[] fields = new Structure[lengthOfFields];
      String[] indices = new String[lengthOfFields];
      for (int i = 0; i < lengthOfFields; i++) {
         Type toType = props[i].getType();
         indices[i] = props[i].getName();
         if (i < body.length) {
            fields[i] = Structure.cast(toType, body[i], bindings.getSession());            
         } else {
            fields[i] = new StructureValue(toType.valueOf(toType.getElidedParameter().getValue()));
         }
      }

      return new StructureTypeFieldAddressable(to, indices, fields);
   }

   /**
    * Same exact, case-insensitive and attribute matching as recordFromKeywords, without the
    * union-member step. The indices list every property name, whether or not a keyword matched it.
    */
   private Structure analyzeFromKeywords(StructureBindings bindings, String[] keywords, Structure... body) throws InvalidTypeException {
      int lengthOfKeywords = keywords.length;
      boolean[] keywordUsed = new boolean[lengthOfKeywords];
      Type attributeType = null;
      int attributeIndex = -1;

      Type.PropertyDescriptor[] props = to.getInstanceProperties();
      if (props == null) throw new IllegalArgumentException("Type " + to + " does not have instance properties");

      String[] indices = new String[props.length];
      for (int i = 0; i < props.length; i++) {
         indices[i] = props[i].getName();
      }

      final int lengthOfFields = props.length;
      Structure[] fields = new Structure[lengthOfFields];

      for (int i = 0; i < lengthOfFields; i++) {
         String expectKeyword = props[i].getName();

         boolean found = false;
         for (int j = 0; j < lengthOfKeywords; j++) {
            if (expectKeyword.equals(keywords[j]) && !keywordUsed[j]) {
               keywordUsed[j] = true;
               Type toType = props[i].getType();
               fields[i] = Structure.cast(toType, body[j], bindings.getSession());            
               found = true;
               break;
            }
         }

         if (!found) {
            for(int j = 0; j < lengthOfKeywords; j++){
               if(expectKeyword.equalsIgnoreCase(keywords[j]) && !keywordUsed[j]){
                  keywordUsed[j] = true;
                  Type toType = props[i].getType();
                  fields[i] = Structure.cast(toType, body[j], bindings.getSession());            
                  found = true;
                  break;
               }
            }
         }
         
         if (!found) {
            Type toType = props[i].getType();
            // As in evaluation, the @attributes slot is only filled by the attribute pass below.
            if (expectKeyword.equals(ATTRIBUTES)) {
               attributeIndex = i;
               attributeType = toType;
            } else {
               fields[i] = new StructureValue(toType.valueOf(toType.getElidedParameter().getValue()));
            }
         }
      }

      // Same attribute rules as recordFromKeywords; each attribute is cast to a Structure instead
      // of a value.
      if ((config.isSupportAttributeFields() || config.isSupportAtAttributeFields()) && attributeType != null && attributeType.isRecordType()) {
         props = attributeType.getInstanceProperties();
         if(props == null){
            props = new Type.PropertyDescriptor[0];
         }

         final int lengthOfAttributeFields = props.length;
         Structure[] attributeFields = new Structure[lengthOfAttributeFields];

         for (int i = 0; i < lengthOfAttributeFields; i++) {
            String expectKeyword = props[i].getName();

            boolean found = false;

            if (config.isSupportAttributeFields()) {
               for (int j = 0; j < lengthOfKeywords; j++) {
                  if (expectKeyword.equals(keywords[j]) && !keywordUsed[j]) {
                     keywordUsed[j] = true;
                     Type toType = props[i].getType();
                     attributeFields[i] = Structure.cast(toType, body[j], bindings.getSession());            
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  for(int j = 0; j < lengthOfKeywords; j++){
                     if(expectKeyword.equalsIgnoreCase(keywords[j]) && !keywordUsed[j]){
                        keywordUsed[j] = true;
                        Type toType = props[i].getType();
                        attributeFields[i] = Structure.cast(toType, body[j], bindings.getSession());            
                        found = true;
                        break;
                     }
                  }
               }
            }

            if (config.isSupportAtAttributeFields() && !found) {
               for (int j = 0; j < lengthOfKeywords; j++) {
                  if (!keywordUsed[j] && keywords[j].startsWith("@") && expectKeyword.equals(keywords[j].substring(1))) {
                     keywordUsed[j] = true;
                     Type toType = props[i].getType();
                     attributeFields[i] = Structure.cast(toType, body[j], bindings.getSession());            
                     found = true;
                     break;
                  }
               }

               if (!found) {
                  for(int j = 0; j < lengthOfKeywords; j++){
                     if(!keywordUsed[j] && keywords[j].startsWith("@") && expectKeyword.equalsIgnoreCase(keywords[j].substring(1))){
                        keywordUsed[j] = true;
                        Type toType = props[i].getType();
                        attributeFields[i] = Structure.cast(toType, body[j], bindings.getSession());            
                        found = true;
                        break;
                     }
                  }
               }
            }

            if (!found) {
               Type toType = props[i].getType();
               attributeFields[i] = new StructureValue(toType.valueOf(toType.getElidedParameter().getValue()));
            }
         }

         // The attributes are wrapped as a record value in a StructureValue and stored in the
         // remembered slot.
         fields[attributeIndex] = new StructureValue(attributeType.valueOf(new Record(attributeType, attributeFields)));
      }

      return new StructureTypeFieldAddressable(to, indices, fields);
   }

   @Override
   public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
      // A non-null result from literal analysis is used as is, and the structural analysis below
      // is skipped.
      Structure result = analyzeLiteral(bindings, keywords, body);
      if (result != null) return result;

      if (to.isRecordType()) {
         if (keywords != null)
            return analyzeFromKeywords(bindings, keywords, body);
         else
            return analyzeFromPositional(bindings, body);
      } else {
         // Same configuration and argument-count rules as eval. The result only describes the
         // target type and does not analyze the argument.
         if (!config.isTypeConstructorSupportingNonRecords()) {
            throw new FunctionException("Invalid type for type constructor: " + to);
         }

         if (body.length != 1) {
            throw new FunctionException(
                  "Incorrect number of parameters for function; expected 1 parameters, but found " + body.length + " parameters.");
         }

         return new StructureType(to);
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
      // String.valueOf turns a null qualified name into "null".
      return String.valueOf(to.getDatatype().getQualifiedName());
   }

   @Override
   public Signal newSignal(SignalBuilder builder) throws ScriptException {
      return SignalFactory.newSpecialFunction(builder);
   }
}
