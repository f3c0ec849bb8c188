package com.torneno.core.expr.portable;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.ControlPanelReferenceConstants;
import com.torneno.core.expr.portable.cdt.ImmutableParseModelConstants;
import com.torneno.core.expr.portable.expconverters.AppianObjectDataTypeConverter;
import com.torneno.core.expr.portable.expconverters.BigRationalConverter;
import com.torneno.core.expr.portable.expconverters.BooleanConverter;
import com.torneno.core.expr.portable.expconverters.CommunityConverter;
import com.torneno.core.expr.portable.expconverters.DataStoreEntityConverter;
import com.torneno.core.expr.portable.expconverters.DateConverter;
import com.torneno.core.expr.portable.expconverters.DateWithTzConverter;
import com.torneno.core.expr.portable.expconverters.DictionaryConverter;
import com.torneno.core.expr.portable.expconverters.DocumentConverter;
import com.torneno.core.expr.portable.expconverters.DocumentOrFolderConverter;
import com.torneno.core.expr.portable.expconverters.DoubleConverter;
import com.torneno.core.expr.portable.expconverters.EncryptedTextConverter;
import com.torneno.core.expr.portable.expconverters.EnumConverter;
import com.torneno.core.expr.portable.expconverters.ExpressionConverter;
import com.torneno.core.expr.portable.expconverters.FolderConverter;
import com.torneno.core.expr.portable.expconverters.GroupConverter;
import com.torneno.core.expr.portable.expconverters.IdConverter;
import com.torneno.core.expr.portable.expconverters.ImmutableParseModelConverter;
import com.torneno.core.expr.portable.expconverters.IntegerConverter;
import com.torneno.core.expr.portable.expconverters.InternalizeConverter;
import com.torneno.core.expr.portable.expconverters.KnowledgeCenterConverter;
import com.torneno.core.expr.portable.expconverters.ListConverter;
import com.torneno.core.expr.portable.expconverters.LiteralControlPanelReferenceConverter;
import com.torneno.core.expr.portable.expconverters.LiteralPortalPageReferenceConverter;
import com.torneno.core.expr.portable.expconverters.LiteralPortalReferenceConverter;
import com.torneno.core.expr.portable.expconverters.LiteralRecordObjectReferenceConverter;
import com.torneno.core.expr.portable.expconverters.LiteralSitePageReferenceConverter;
import com.torneno.core.expr.portable.expconverters.LiteralSiteReferenceConverter;
import com.torneno.core.expr.portable.expconverters.MapConverter;
import com.torneno.core.expr.portable.expconverters.NullConverter;
import com.torneno.core.expr.portable.expconverters.RecordConverter;
import com.torneno.core.expr.portable.expconverters.RecordMapConverter;
import com.torneno.core.expr.portable.expconverters.StringConverter;
import com.torneno.core.expr.portable.expconverters.TaskConverter;
import com.torneno.core.expr.portable.expconverters.TimeConverter;
import com.torneno.core.expr.portable.expconverters.TimestampConverter;
import com.torneno.core.expr.portable.expconverters.TimestampWithTzConverter;
import com.torneno.core.expr.portable.expconverters.TypeConverter;
import com.torneno.core.expr.portable.expconverters.UserOrGroupConverter;
import com.torneno.core.expr.portable.expconverters.UsernameConverter;
import com.torneno.core.expr.portable.expconverters.VariantConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.namespace.QName;

/**
 * Converts a Value to an Appian expression.
 */
public final class ConvertToAppianExpression {
  /**
   * Fixed GMT zone, resolved once when the class loads.
   */
  public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display declared record types instead of their associated CDT
   * (regardless of the data type of the record value) and display rule type prior to rule execution.
   */
  public final static int TO_EXPRESSION_SIMPLIFY_CDT = 1;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display maps/objects as simplified dictionaries instead of as common data types (CDT).
   */
  public final static int TO_EXPRESSION_SIMPLIFY_DICTIONARY = 2;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display variant values instead of the object they wrap.
   */
  public final static int TO_EXPRESSION_READABLE_VARIANT = 4;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should be prettyPrinted.
   */
  public final static int TO_EXPRESSION_PRETTIFY = 8;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display enumerated values in a readable way instead of displaying
   * Appian internal representation.
   */
  public final static int TO_EXPRESSION_SIMPLIFY_ENUM = 1 << 4;
  /**
   * Used alongside other flags. When it is set, record types are written in parsable form:
   * 'recordType!*rule'
   */
  public final static int TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE = 1 << 5;
  /**
   * Used alongside other flags. When it is set, record types are written in executable form:
   * 'recordType'.*rule
   */
  public final static int TO_EXPRESSION_EXECUTABLE_EXPRESSION_TYPE = TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE * 2;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display dictionaries as simplified maps instead of as common data types (CDT).
   */
  public final static int TO_EXPRESSION_SIMPLIFY_MAP = TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE * 4;

  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display dictionaries as simplified recordMap instead of as common data types (CDT).
   */
  public final static int TO_EXPRESSION_SIMPLIFY_RECORD_MAP = TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE * 8;

  /**
   * Always wrap the outermost value in INTERNALIZE to make sure it remains the same datatype when
   * converting the output expression back to an executable expression.
   */
  public final static int TO_EXPRESSION_INTERNALIZE_FOR_CORRECTNESS = TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE * 256;


 /**
 * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
 * when the output should strip unnecessary internalize calls.
 */
  public final static int TO_EXPRESSION_SIMPLIFY_CASTS = TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE * 512;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display simple variant object markers when the variant wraps a string.
   */
  public final static int TO_EXPRESSION_VARIANT_STRING_WRAPPER = 1 << 9;
  /**
   * This constant is part of the ConvertToAppianExpression.of API signature. This flag is set
   * when the output should display declared record types instead of their associated CDT
   * (regardless of the data type of the record value) and display rule type prior to rule execution
   * but preserve the actual record type if used on a non-literal typed value.
   */
  public final static int TO_EXPRESSION_ACTOR_SCRIPT = 1 << 10;
  /**
   * When enabled any CDT key of the form f0001 will be replaced with a more human-readable value, if a known
   * mapping exists.
   */
  public final static int TO_EXPRESSION_SIMPLIFY_CDT_KEYS = 1 << 11;
  /**
   * When set, INTERNALIZE calls around already validated values are left out, e.g.
   * recordVariable<wrapperRecordType>'recordType!*ruleName' is displayed as recordVariable.
   */
  public final static int TO_EXPRESSION_SIMPLIFY_INTERNALIZE_VALIDATED = 1 << 12;

  /**
   * Built-in converters keyed by exact Type. Filled only in the static block and never written
   * afterwards. Types with no entry here fall through to list or complex-object handling.
   */
  private final static Map<Type, ExpressionWriter> CONVERTERS = new HashMap<Type, ExpressionWriter>();
  /**
   * Fallback converters for types with no per-type entry. They are stateless singletons shared by
   * every call.
   */
  private final static AllowListAwareExpressionWriter LIST_CONVERTER= new ListConverter();
  private final static AllowListAwareExpressionWriter DICT_CONVERTER = new DictionaryConverter();
  private final static AllowListAwareExpressionWriter MAP_CONVERTER = new MapConverter();
  private final static AllowListAwareExpressionWriter RECORD_MAP_CONVERTER = new RecordMapConverter();
  private final static AllowListAwareExpressionWriter RECORD_CONVERTER = new RecordConverter();
  private final static AllowListAwareExpressionWriter ENUM_CONVERTER = new EnumConverter();
  private final static AllowListAwareExpressionWriter VARIANT_CONVERTER = new VariantConverter();
  private final static AllowListAwareExpressionWriter INTERNALIZER = new InternalizeConverter();


  static {
      // One instance serves both the null key and Type.NULL.
      NullConverter nullConverter = new NullConverter();
    CONVERTERS.put(null, nullConverter);
    CONVERTERS.put(Type.NULL, nullConverter);
    CONVERTERS.put(Type.INTEGER, new IntegerConverter());
    CONVERTERS.put(Type.DOUBLE, new DoubleConverter());
    CONVERTERS.put(Type.BIG_RATIONAL, new BigRationalConverter());
      // STRING and CHARSTRING share one converter, so both render the same way.
      StringConverter stringConverter = new StringConverter();
    CONVERTERS.put(Type.STRING, stringConverter);
    CONVERTERS.put(Type.CHARSTRING, stringConverter);
    CONVERTERS.put(Type.ENCRYPTED_TEXT, new EncryptedTextConverter());
    CONVERTERS.put(Type.BOOLEAN, new BooleanConverter());
    CONVERTERS.put(Type.DATE, new DateConverter());
    CONVERTERS.put(Type.DATE_WITH_TZ, new DateWithTzConverter());
    CONVERTERS.put(Type.TIMESTAMP, new TimestampConverter());
    CONVERTERS.put(Type.TIMESTAMP_WITH_TZ, new TimestampWithTzConverter());
    CONVERTERS.put(Type.TIME, new TimeConverter());
    CONVERTERS.put(Type.USERNAME, new UsernameConverter());
    CONVERTERS.put(Type.GROUP, new GroupConverter());
    CONVERTERS.put(Type.USER_OR_GROUP, new UserOrGroupConverter());
    CONVERTERS.put(Type.DOCUMENT, new DocumentConverter());
    CONVERTERS.put(Type.FOLDER, new FolderConverter());
    CONVERTERS.put(Type.DOCUMENT_OR_FOLDER, new DocumentOrFolderConverter());
    CONVERTERS.put(Type.KNOWLEDGE_CENTER, new KnowledgeCenterConverter());
    CONVERTERS.put(Type.COMMUNITY, new CommunityConverter());
    CONVERTERS.put(Type.TASK, new TaskConverter());
    CONVERTERS.put(Type.ID_REFERENCE, new IdConverter());
    CONVERTERS.put(Type.TYPE, new TypeConverter());
    CONVERTERS.put(Type.PROCESS_MODEL, new AppianObjectDataTypeConverter("ProcessModel"));
    CONVERTERS.put(Type.APPLICATION, new AppianObjectDataTypeConverter("Application"));
    CONVERTERS.put(Type.DATA_STORE_ENTITY, new DataStoreEntityConverter());
    CONVERTERS.put(Type.EXPRESSION, new ExpressionConverter());

      // One shared instance renders every literal record reference kind listed below.
      LiteralRecordObjectReferenceConverter literalRecordObjectReferenceConverter = new LiteralRecordObjectReferenceConverter();
    CONVERTERS.put(Type.RECORD_TYPE_REFERENCE, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.RECORD_ACTION, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.RECORD_FIELD, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.USER_FILTER, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.RECORD_RELATIONSHIP, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.RECORD_SEARCH_RESULT, literalRecordObjectReferenceConverter);
    CONVERTERS.put(Type.PORTAL_REFERENCE, new LiteralPortalReferenceConverter());
    CONVERTERS.put(Type.PORTAL_PAGE_REFERENCE, new LiteralPortalPageReferenceConverter());
    CONVERTERS.put(Type.SITE_REFERENCE, new LiteralSiteReferenceConverter());
    CONVERTERS.put(Type.SITE_PAGE_REFERENCE, new LiteralSitePageReferenceConverter());

    // Registered only when this system type resolves. When it does not, its values fall through to
    // list or complex handling instead of a literal reference.
    if (Type.getSystemTypeSafe(ControlPanelReferenceConstants.QNAME) != null) {
      CONVERTERS.put(Type.getSystemTypeSafe(ControlPanelReferenceConstants.QNAME), new LiteralControlPanelReferenceConverter());
    }

    // Same conditional registration as above, for the parse model type.
    if(Type.getSystemTypeSafe(ImmutableParseModelConstants.QNAME)!=null){
            CONVERTERS.put(Type.getSystemTypeSafe(ImmutableParseModelConstants.QNAME), new ImmutableParseModelConverter());
    }

  }

  /**
   * Static utility only.
   */
  private ConvertToAppianExpression() {} // not instantiable

  /**
   * Convert the given Value to an expression using default display options.
   *
   * @param ev value to convert
   * @return a string representing the value using Appian's expression syntax
   * @see #of(Value, int, AppianScriptContext)
   */
  public static String of(Value ev) {
    // No context, which means options 0 and no portable type set.
    return of(ev, null);
  }

  /**
   * Convert the given Value to an expression using default display options.
   *
   * @param ev value to convert
   * @param context script context
   * @return a string representing the value using Appian's expression syntax
   * @see #of(Value, int, AppianScriptContext)
   */
  public static String of(Value ev, AppianScriptContext context) {
    // Options 0 sets no flags, so non-simple values are written through INTERNALIZER rather than a
    // simplified form.
    return of(ev, 0, null, context);
  }

  /**
   * Converts the given Value to an expression.
   *
   * @param ev       value to convert
   * @param options  flags indicating printer options
   * @param context
   * @return a string representing the value using Appian's expression syntax
   */
  public static String of(Value ev, int options, AppianScriptContext context) {
    // Only this overload wraps failures. Any exception becomes an IllegalArgumentException naming
    // the value's type. The other overloads let exceptions propagate unchanged.
    try {
      return ofWithTypeToWrapperRuleMapping(ev, options, Collections.<Type, String>emptyMap(),
          Collections.<Type, ExpressionWriter>emptyMap(), null, context);
    } catch (Exception e) {
      throw new IllegalArgumentException("Could not convert type [" + ev.getType() + "]", e);
    }
  }

  /**
   * Converts the given Value to an expression.
   *
   * @param ev              value to convert
   * @param options         flags indicating printer options
   * @param portableTypeSet the set of portable type names of the datatype of value
   * @param context
   * @return a string representing the value using Appian's expression syntax
   */
  public static String of(Value ev, int options, Set<QName> portableTypeSet, AppianScriptContext context) {
    // Empty maps mean no wrapper rules and only built-in converters.
    return ofWithTypeToWrapperRuleMapping(ev, options, Collections.<Type, String>emptyMap(), Collections.<Type, ExpressionWriter>emptyMap(), portableTypeSet, context);
  }

  /**
   * Converts the given Value to an expression.
   *
   * @param ev                    value to convert
   * @param options               flags indicating printer options
   * @param portableTypeSet       the set of portable type names of the datatype of value
   * @param customConverters      map of type to custom ExpressionWriter which are used instead of default converters for appropriate types
   * @param context
   * @return a string representing the expression value using Appian's expression syntax
   */
  public static String of(Value ev, int options, Set<QName> portableTypeSet,Map<Type, ExpressionWriter> customConverters, AppianScriptContext context) {
    // customConverters must be non-null, because getConverter calls get on it. Pass an empty map
    // for none.
    return ofWithTypeToWrapperRuleMapping(ev, options, Collections.<Type, String>emptyMap(), customConverters, portableTypeSet,context);
  }

  /**
   * Converts the given Value to an expression.
   *
   * @param ev                    value to convert
   * @param options               flags indicating printer options
   * @param typeToWrapperRuleMap  a map of custom type names to wrapper rule names to produce, e.g. {(string,enumStrings)}
   * @param customConverters      map of type to custom ExpressionWriter which are used instead of default converters for appropriate types
   * @param portableTypeSet the set of portable type names
   * @param context
   * @return a string representing the expression value using Appian's expression syntax
   */
  public static String ofWithTypeToWrapperRuleMapping(Value ev, int options,
                                                      Map<Type, String> typeToWrapperRuleMap,
                                                      Map<Type, ExpressionWriter> customConverters,
                                                      Set<QName> portableTypeSet, AppianScriptContext context)
  {
    // A null forcedCastType means no cast is forced on the outer value.
    return ofWithTypeToWrapperRuleMapping(
        ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null);
  }

  /**
   * Converts the given Value to an expression.
   *
   * @param ev                    value to convert
   * @param options               flags indicating printer options
   * @param typeToWrapperRuleMap  a map of custom type names to wrapper rule names to produce, e.g. {(string,enumStrings)}
   * @param customConverters      map of type to custom ExpressionWriter which are used instead of default converters for appropriate types
   * @param portableTypeSet       the set of portable type names
   * @param context
   * @param forcedCastType
   * @return a string representing the expression value using Appian's expression syntax
   */
  public static String ofWithTypeToWrapperRuleMapping(Value ev, int options,
                                                      Map<Type, String> typeToWrapperRuleMap,
                                                      Map<Type, ExpressionWriter> customConverters,
                                                      Set<QName> portableTypeSet, AppianScriptContext context,
                                                      Type forcedCastType)
  {
    // Dispatch order is: registered converter first (a custom one wins over a built-in), then list
    // types, then complex objects. A list type with its own converter entry never reaches
    // LIST_CONVERTER.
    Type type = ev.getType();
    Object object = ev.getValue();
    // Simple converters receive options and context but not portableTypeSet.
    ExpressionWriter eew = getConverter(type, customConverters);
    if (eew != null)
      return eew.convert(type, object, ev, options, typeToWrapperRuleMap, customConverters, context, forcedCastType);
    if (type.isListType())
      return LIST_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context,forcedCastType);

    else {
      return ofComplexObjects(type, ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, forcedCastType);
    }
  }

  /**
   * Only the first branch whose type and flag both match is tried. If a simplifying converter
   * returns null, control skips the later branches and goes to INTERNALIZER. Enum and variant
   * results are returned even when null. Only INTERNALIZER receives forcedCastType; the simplified
   * forms get null.
   */
  private static String ofComplexObjects(
      Type type, Value ev, int options,
      Map<Type, String> typeToWrapperRuleMap,
      Map<Type, ExpressionWriter> customConverters,
      Set<QName> portableTypeSet, AppianScriptContext context,
      Type forcedCastType)
  {
    // Dictionary, record map and map are tested in this order. A type matching more than one of
    // them uses the first whose flag is set.
    if (type.isType(Type.DICTIONARY) && shouldSimplifyDictionary(options)) {
      String result = DICT_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet,context,null);
      if (result != null)
        return result;
    } else if (type.isType(Type.RECORD_MAP) && shouldSimplifyRecordMap(options)) {
      String result = RECORD_MAP_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null);
      if (result != null)
        return result;
    } else if (type.isType(Type.MAP) && shouldSimplifyMap(options)) {
      String result = MAP_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null);
      if (result != null)
        return result;
    } else if (type.isRecordType() && shouldSimplifyRecord(options)) {
      // The record type is checked against portableTypeSet before any record output is produced.
      PortableDatatypeRejecter.approve(type, portableTypeSet);
      String result = RECORD_CONVERTER.convert(ev, options, typeToWrapperRuleMap,customConverters, portableTypeSet, context,null);
      if (result != null)
        return result;
    } else if (type.isEnumType() && shouldSimplifyEnum(options)){
      return ENUM_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null);
    } else if (Type.VARIANT.equals(type) && shouldDisplayVariantWithStringWrapper(options)) {
      return "VARIANT(" + VARIANT_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null) + ")";
    } else if (Type.VARIANT.equals(type) &&
               shouldDisplayReadableVariant(options))
    {
      return VARIANT_CONVERTER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet, context, null);
    }

    return INTERNALIZER.convert(ev, options, typeToWrapperRuleMap, customConverters, portableTypeSet,context,forcedCastType);

  }

  /**
   * Flags are independent bits combined with |. For example, 2 | 8 = 10 asks for simplified
   * dictionaries, pretty printed. Each helper tests exactly one bit.
   */
  private static boolean shouldSimplifyDictionary(int options) {
    return (options & TO_EXPRESSION_SIMPLIFY_DICTIONARY) != 0;
  }

  private static boolean shouldSimplifyMap(int options) {
    // TO_EXPRESSION_SIMPLIFY_MAP is 32 * 4 = 128, i.e. bit 7.
    return (options & TO_EXPRESSION_SIMPLIFY_MAP) != 0;
  }

  private static boolean shouldSimplifyRecordMap(int options) {
    // TO_EXPRESSION_SIMPLIFY_RECORD_MAP is 32 * 8 = 256, i.e. bit 8.
    return (options & TO_EXPRESSION_SIMPLIFY_RECORD_MAP) != 0;
  }
  
  private static boolean shouldSimplifyRecord(int options) {
    // Record simplification is driven by TO_EXPRESSION_SIMPLIFY_CDT (bit 0), not by a
    // record-specific flag.
    return (options & TO_EXPRESSION_SIMPLIFY_CDT) != 0;
  }

  private static boolean shouldDisplayReadableVariant(int options) {
    return (options & TO_EXPRESSION_READABLE_VARIANT) != 0;
  }

  private static boolean shouldDisplayVariantWithStringWrapper(int options) {
    // TO_EXPRESSION_VARIANT_STRING_WRAPPER is 1 << 9 = 512. It sits between the bits derived from
    // TO_EXPRESSION_PARSABLE_EXPRESSION_TYPE (32 * 256 = 8192 and 32 * 512 = 16384) without
    // overlapping them.
    return (options & TO_EXPRESSION_VARIANT_STRING_WRAPPER) != 0;
  }
  
  private static boolean shouldSimplifyEnum(int options){
    // TO_EXPRESSION_SIMPLIFY_ENUM is 1 << 4 = 16.
    return (options & TO_EXPRESSION_SIMPLIFY_ENUM) != 0;
  }
  
  /**
   * Returns the custom converter if present, otherwise the built-in one, otherwise null. Null
   * means the caller uses list or complex handling.
   */
  private static ExpressionWriter getConverter(Type type, Map<Type, ExpressionWriter> customConverters){
    ExpressionWriter eew = customConverters.get(type);
    // any record map type uses the custom converter registered for RECORD_MAP
    if(type != null && type.isType(Type.RECORD_MAP)){
      // For any record map type, the RECORD_MAP entry replaces an exact-type custom entry, even
      // when the RECORD_MAP entry is absent. In that case the built-in lookup decides.
      eew = customConverters.get(Type.RECORD_MAP);
    }
    if (null == eew)
      eew = CONVERTERS.get(type);
    return eew;
  }

}
