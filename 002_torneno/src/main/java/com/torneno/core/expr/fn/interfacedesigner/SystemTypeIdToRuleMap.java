/*
 * Maps platform type ids to the names of system rules that edit a value of that type, and exposes
 * that lookup to expressions through two function classes. getSystemTypeMap builds the map on
 * first use from three parts: fixed scalar and list types, six composite types resolved by
 * qualified name, and enumeration types resolved the same way through the administrator type
 * service. hasMappedComponent and both function classes read that one cached map, so whichever
 * runs first pays for the type-service lookups.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.record.domain.RecordType;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.ButtonWidgetStyle;
import com.torneno.core.expr.portable.cdt.ConfirmButtonStyle;
import com.torneno.core.expr.portable.cdt.GridColumnAlignment;
import com.torneno.core.expr.portable.cdt.GridColumnWidth;
import com.torneno.core.expr.portable.cdt.GridImageColumnSize;
import com.torneno.type.cdt.GridSelection;
import com.torneno.core.expr.portable.cdt.HierarchyFieldHeight;
import com.torneno.core.expr.portable.cdt.ImageSize;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.NewsEventIconColor;
import com.torneno.core.expr.portable.cdt.NewsEventIconOption;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.ParagraphFieldHeight;
import com.torneno.core.expr.portable.cdt.RadioButtonChoiceLayout;
import com.torneno.core.expr.portable.cdt.RefreshAfterMode;
import com.torneno.core.expr.portable.cdt.RichTextItemStyle;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.core.expr.portable.cdt.Stacking;
import com.torneno.core.expr.portable.cdt.SystemIconOption;
import com.torneno.core.expr.portable.cdt.ValidateAfter;
import com.torneno.core.expr.portable.cdt.ValueAlignment;
import com.torneno.core.expr.portable.cdt.ChartColor;
import com.torneno.core.type.cdt.LabelValueConstants;
import com.torneno.type.util.DatatypeUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import com.torneno.core.expr.exceptions.ScriptException;
import javax.xml.namespace.QName;

public final class SystemTypeIdToRuleMap {

  /**
   * Shared single instances handed out by the accessors below; the function classes keep no
   * instance fields of their own, so one instance serves every caller.
   */
  private static final GetSystemTypeRuleAppianInternal getSystemTypeRuleFunction =
      new GetSystemTypeRuleAppianInternal();

  private static final IsTypeInSystemMapAppianInternal isTypeInSystemMapFunction =
      new IsTypeInSystemMapAppianInternal();

  /**
   * Generic rule used where a type has no dedicated editor, including both forms of every
   * composite type registered in cdtTypes.
   */
  private static final String EXPRESSION_EDITOR_RULE_NAME = "util_expressionValueEditor";

  /**
   * Cache for the merged map: null until getSystemTypeMap first succeeds, then an immutable map
   * that is never rebuilt.
   */
  private static Map<Long, String> systemTypeMap = null;

  private SystemTypeIdToRuleMap() {}

  public static GetSystemTypeRuleAppianInternal getSystemTypeRuleAppianInternal() {
    return getSystemTypeRuleFunction;
  }

  public static IsTypeInSystemMapAppianInternal isTypeInSystemMapAppianInternal() {
    return isTypeInSystemMapFunction;
  }

  /**
   * Returns the cached map, or builds it on the first call. All three parts go into one
   * ImmutableMap builder, whose build throws IllegalArgumentException if a type id appears twice,
   * so scalar, composite and enumeration ids must stay distinct. The cache is assigned only after
   * build returns, so a failure in either type-service lookup leaves it null and the next call
   * tries again.
   */
  @VisibleForTesting
  static Map<Long, String> getSystemTypeMap() {

    Map<Long, String> ret;

    if (null != systemTypeMap) {
      ret = systemTypeMap;

    } else {
      // The type service is needed only for the lookups by qualified name in cdtTypes and
      // enumTypes; basicTypes uses constant ids.
      TypeService ts = DatatypeUtils.getAdministratorTypeService();
      ret = systemTypeMap = ImmutableMap.<Long, String> builder()
          .putAll(basicTypes())
          .putAll(cdtTypes(ts))
          .putAll(enumTypes(ts))
          .build();
    }

    return ret;
  }

  /**
   * Fixed ids for scalar types and their list forms, where several ids can share one rule. For
   * example, STRING, EMAIL_ADDRESS and SAFE_URI all map to textField, and their list forms all map
   * to util_systemTypeMapping_TextList. COMMUNITY, SAVE, TASK, VARIANT and some list types fall
   * back to the expression editor rule.
   */
  private static Map<Long, String> basicTypes() {
    return ImmutableMap.<Long, String> builder()
        .put(AppianTypeLong.BOOLEAN, "util_systemTypeMapping_Boolean")
        .put(AppianTypeLong.COMMUNITY, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.DATA_STORE_ENTITY, "appdesigner_newConstant_dataStoreEntityField")
        .put(AppianTypeLong.DATE, "dateField")
        .put(AppianTypeLong.DOCUMENT, "util_systemTypeMapping_CollaborationDocument")
        .put(AppianTypeLong.DOCUMENT_OR_FOLDER, "util_systemTypeMapping_CollaborationDocumentOrFolder")
        .put(AppianTypeLong.DOUBLE, "floatingPointField")
        .put(AppianTypeLong.EMAIL_ADDRESS, "textField")
        .put(AppianTypeLong.EMAIL_RECIPIENT, "util_systemTypeMapping_UserOrGroup")
        .put(AppianTypeLong.ENCRYPTED_TEXT, "encryptedTextField")
        .put(AppianTypeLong.FOLDER, "util_systemTypeMapping_CollaborationFolder")
        .put(AppianTypeLong.GROUP, "util_systemTypeMapping_Group")
        .put(AppianTypeLong.INTEGER, "integerField")
        .put(AppianTypeLong.KNOWLEDGE_CENTER, "util_systemTypeMapping_KnowledgeCenter")
        .put(AppianTypeLong.PROCESS_MODEL, "util_systemTypeMapping_ProcessModel")
        .put(AppianTypeLong.RECORD_TYPE_ID, "util_systemTypeMapping_RecordType")
        .put(AppianTypeLong.SAFE_URI, "textField")
        .put(AppianTypeLong.SAVE, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.STRING, "textField")
        .put(AppianTypeLong.TASK, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.TIME, "timeValidatedTextField")
        .put(AppianTypeLong.TIMESTAMP, "dateTimeField")
        .put(AppianTypeLong.USER_OR_GROUP, "util_systemTypeMapping_UserOrGroup")
        .put(AppianTypeLong.USERNAME, "util_systemTypeMapping_User")
        .put(AppianTypeLong.VARIANT, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.LIST_OF_BOOLEAN, "util_systemTypeMapping_BooleanList")
        .put(AppianTypeLong.LIST_OF_COMMUNITY, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.LIST_OF_DATE, "util_systemTypeMapping_DateList")
        .put(AppianTypeLong.LIST_OF_DOCUMENT, "pickerFieldDocuments")
        .put(AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER, "pickerFieldDocumentsAndFolders")
        .put(AppianTypeLong.LIST_OF_DOUBLE, "util_systemTypeMapping_DecimalList")
        .put(AppianTypeLong.LIST_OF_EMAIL_ADDRESS, "util_systemTypeMapping_TextList")
        .put(AppianTypeLong.LIST_OF_EMAIL_RECIPIENT, "util_systemTypeMapping_EmailRecipientList")
        .put(AppianTypeLong.LIST_OF_ENCRYPTED_TEXT, "util_systemTypeMapping_EncryptedTextList")
        .put(AppianTypeLong.LIST_OF_FOLDER, "pickerFieldFolders")
        .put(AppianTypeLong.LIST_OF_GROUP, "pickerFieldGroups")
        .put(AppianTypeLong.LIST_OF_INTEGER, "util_systemTypeMapping_IntegerList")
        .put(AppianTypeLong.LIST_OF_KNOWLEDGE_CENTER, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.LIST_OF_PROCESS_MODEL, "pickerFieldProcessModel")
        .put(AppianTypeLong.LIST_OF_RECORD_TYPE_ID, "pickerFieldRecordTypes")
        .put(AppianTypeLong.LIST_OF_SAFE_URI, "util_systemTypeMapping_TextList")
        .put(AppianTypeLong.LIST_OF_SAVE, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.LIST_OF_STRING, "util_systemTypeMapping_TextList")
        .put(AppianTypeLong.LIST_OF_TASK, EXPRESSION_EDITOR_RULE_NAME)
        .put(AppianTypeLong.LIST_OF_TIME, "util_systemTypeMapping_TimeList")
        .put(AppianTypeLong.LIST_OF_TIMESTAMP, "util_systemTypeMapping_DatetimeList")
        .put(AppianTypeLong.LIST_OF_USER_OR_GROUP, "pickerFieldUsersAndGroups")
        .put(AppianTypeLong.LIST_OF_USERNAME, "pickerFieldUsers")
        .build();
  }

  /**
   * Resolves six composite types by qualified name. Each returned Datatype adds two entries, getId
   * and getList, so the lookup works for a single value and for a list of that type.
   */
  private static Map<Long, String> cdtTypes(TypeService ts) {
    QName[] qnames = {
        DataSubset.QNAME,
        GridSelection.QNAME,
        LabelValueConstants.QNAME,
        PagingInfoConstants.QNAME,
        RecordType.QNAME,
        SortInfoConstants.QNAME};

    Datatype[] types = ts.getTypeByQualifiedNames(qnames);

    // both the single and list form of each type use the expression editor
    ImmutableMap.Builder<Long, String> builder = ImmutableMap.<Long, String> builder();
    for (Datatype type : types) {
      builder.put(type.getId(), EXPRESSION_EDITOR_RULE_NAME);
      builder.put(type.getList(), EXPRESSION_EDITOR_RULE_NAME);
    }
    return builder.build();
  }

  /**
   * Registers enumeration types by qualified name. ImmutableMap keeps insertion order, so
   * iterating it fills qnames and ruleNames in step: index 0 holds the Align name and
   * util_systemTypeMapping_Align, index 1 holds ButtonWidgetStyle, and so on.
   */
  private static Map<Long, String> enumTypes(TypeService ts) {
    ImmutableMap<QName, String> enumerations = ImmutableMap.<QName, String> builder()
        .put(createQName(Align.class), "util_systemTypeMapping_Align")
        .put(createQName(ButtonWidgetStyle.class), "util_systemTypeMapping_ButtonWidgetStyle")
        .put(createQName(ChartColor.class), "util_systemTypeMapping_ChartColor")
        .put(createQName(ConfirmButtonStyle.class), "util_systemTypeMapping_ConfirmButtonStyle")
        .put(createQName(GridColumnAlignment.class), "util_systemTypeMapping_GridColumnAlignment")
        .put(createQName(GridColumnWidth.class), "util_systemTypeMapping_GridColumnWidth")
        .put(createQName(GridImageColumnSize.class), "util_systemTypeMapping_GridImageColumnSize")
        .put(createQName(HierarchyFieldHeight.class), "util_systemTypeMapping_HierarchyFieldHeight")
        .put(createQName(LabelPosition.class), "util_systemTypeMapping_LabelPosition")
        .put(createQName(NewsEventIconColor.class), "util_systemTypeMapping_NewsEventIconColor")
        .put(createQName(NewsEventIconOption.class), "util_systemTypeMapping_NewsEventIconOption")
        .put(createQName(ParagraphFieldHeight.class), "util_systemTypeMapping_ParagraphFieldHeight")
        .put(createQName(RadioButtonChoiceLayout.class), "util_systemTypeMapping_RadioButtonChoiceLayout")
        .put(createQName(RefreshAfterMode.class), "util_systemTypeMapping_RefreshAfterMode")
        .put(createQName(RichTextItemStyle.class), "util_systemTypeMapping_RichTextItemStyle")
        .put(createQName(ImageSize.class), "util_systemTypeMapping_Size")
        .put(createQName(Stacking.class), "util_systemTypeMapping_Stacking")
        .put(createQName(SystemIconOption.class), "util_systemTypeMapping_SystemIconOption")
        .put(createQName(ValidateAfter.class), "util_systemTypeMapping_ValidateAfter")
        .put(createQName(ValueAlignment.class), "util_systemTypeMapping_ValueAlignment")
        .build();

    List<QName> qnames = Lists.newArrayListWithCapacity(enumerations.size());
    List<String> ruleNames = Lists.newArrayListWithCapacity(enumerations.size());

    for (Map.Entry<QName, String> entry : enumerations.entrySet()) {
      qnames.add(entry.getKey());
      ruleNames.add(entry.getValue());
    }

    // The loop below pairs types[i] with ruleNames.get(i), so it relies on the service returning
    // one Datatype per requested name, in request order. Only the single-value id is registered
    // here, not the list form.
    Datatype[] types = ts.getTypeByQualifiedNames(qnames.toArray(new QName[qnames.size()]));

    ImmutableMap.Builder<Long, String> builder = ImmutableMap.<Long, String> builder();

    // The bound is the number of enumerations, twenty, not types.length, so the returned array
    // must hold at least that many entries.
    for (int i = 0; i < enumerations.size(); i++) {
      builder.put(types[i].getId(), ruleNames.get(i));
    }
    return builder.build();
  }

  /**
   * The local part is the class's simple name, so renaming an enumeration class changes the name
   * sent to the type service. ImageSize, for instance, is looked up as ImageSize even though its
   * rule is util_systemTypeMapping_Size.
   */
  private static QName createQName(Class clazz) {
    return new QName("http://www.appian.com/ae/types/2009", clazz.getSimpleName());
  }

  /**
   * True when the type's id is a key in the map; the first call triggers the map build.
   */
  public static boolean hasMappedComponent(Type type) {
    return getSystemTypeMap().containsKey(type.getTypeId());
  }

  /**
   * Expression function that takes one type argument and returns a reference to the system rule
   * mapped to that type's id.
   */
  public static class GetSystemTypeRuleAppianInternal extends Function {

    public static final String FN_NAME = "getSystemTypeRule_appian_internal";
    private static final long serialVersionUID = -4967463342168121651L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
      check(value, 1);
      // The single argument is cast to a type value, whose id then keys the lookup.
      Type type = Type.TYPE.cast(value[0], context).getValue();

      // Map.get returns null for an id with no mapping; IsTypeInSystemMapAppianInternal exposes
      // the membership test separately.
      String ruleName = getSystemTypeMap().get(type.getTypeId());

      // The rule name is wrapped as an id in the system domain, so the result refers to a rule
      // rather than carrying its name as text.
      return Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, ruleName));
    }
  }

  /**
   * Expression function that returns, as a boolean value, whether hasMappedComponent holds for its
   * one type argument.
   */
  public static class IsTypeInSystemMapAppianInternal extends Function {

    public static final String FN_NAME = "isTypeInSystemMap_appian_internal";
    private static final long serialVersionUID = 1274863031464911221L;

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
      check(value, 1);
      Type type = Type.TYPE.cast(value[0], context).getValue();

      // The boolean value is built from 1 for true and 0 for false.
      return Type.BOOLEAN.valueOf(hasMappedComponent(type) ? 1 : 0);
    }
  }
}
