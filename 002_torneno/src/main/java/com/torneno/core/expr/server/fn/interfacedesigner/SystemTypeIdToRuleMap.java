/*
 * Maps system type ids to the names of rules that serve as value editors, and exposes two
 * expression functions that query that mapping. The map is built lazily on first access from three
 * sources: a fixed table of primitive and list types, six complex types resolved through the
 * administrator type service, and enumeration types resolved by qualified name.
 * GetSystemTypeRuleAppianInternal turns a type into a rule reference, while
 * IsTypeInSystemMapAppianInternal and hasMappedComponent report whether a type has an entry. After
 * the first build, the same map serves every later lookup.
 */
package com.torneno.core.expr.server.fn.interfacedesigner;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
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
import com.torneno.core.expr.portable.cdt.GridImageSize;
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

import javax.xml.namespace.QName;

public final class SystemTypeIdToRuleMap {
    /**
     * Shared single instances handed out by the two accessor methods below, so every caller gets
     * the same function object.
     */
    private static final GetSystemTypeRuleAppianInternal getSystemTypeRuleFunction = new GetSystemTypeRuleAppianInternal();
    private static final IsTypeInSystemMapAppianInternal isTypeInSystemMapFunction = new IsTypeInSystemMapAppianInternal();

    /**
     * Generic fallback rule, used for types that have no dedicated editor component.
     */
    private final static String EXPRESSION_EDITOR_RULE_NAME = "util_expressionValueEditor";

    /**
     * Cache of type id to rule name; null until getSystemTypeMap first completes a build, and only
     * assigned while still null.
     */
    private static Map<Long,String> systemTypeMap = null;

    private SystemTypeIdToRuleMap(){
        // Never instantiate this class from external classes
    }

    public static GetSystemTypeRuleAppianInternal getSystemTypeRuleAppianInternal() {
        return getSystemTypeRuleFunction;
    }

    public static IsTypeInSystemMapAppianInternal isTypeInSystemMapAppianInternal() {
        return isTypeInSystemMapFunction;
    }

    @VisibleForTesting
    static Map<Long, String> getSystemTypeMap() {
        // The type service is queried only on the first call, or again on a later call if an
        // earlier build threw. ImmutableMap.Builder.build throws IllegalArgumentException on
        // duplicate keys, so an id appearing twice across the three sources fails the build and
        // leaves systemTypeMap null.
        if (null == systemTypeMap) {
            TypeService ts = DatatypeUtils.getAdministratorTypeService();
            // Entries are added in this order: basic types, then complex types, then enumerations;
            // any id they share is a duplicate and stops the build.
            systemTypeMap = ImmutableMap.<Long, String>builder().putAll(basicTypes())
                    .putAll(cdtTypes(ts))
                    .putAll(enumTypes(ts))
                    .build();
        }
        return systemTypeMap;
    }

    /**
     * Fixed table keyed by type constants. Several types share a rule: STRING, EMAIL_ADDRESS and
     * SAFE_URI all map to textField. List types have their own entries and often use a different
     * editor from their single-value type, as with GROUP and LIST_OF_GROUP.
     */
    private static Map<Long, String> basicTypes() {
        Map<Long, String> map = ImmutableMap.<Long, String>builder()
                .put(AppianTypeLong.APPLICATION, "pickerFieldApplications")
                .put(AppianTypeLong.BOOLEAN, "util_systemTypeMapping_Boolean")
                .put(AppianTypeLong.COMMUNITY, "util_systemTypeMapping_Community")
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
                .put(AppianTypeLong.KNOWLEDGE_CENTER,"util_systemTypeMapping_KnowledgeCenter")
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
                .put(AppianTypeLong.LIST_OF_DOCUMENT, "pickerFieldDocuments_internal")
                .put(AppianTypeLong.LIST_OF_DOCUMENT_OR_FOLDER, "pickerFieldDocumentsAndFolders")
                .put(AppianTypeLong.LIST_OF_DOUBLE, "util_systemTypeMapping_DecimalList")
                .put(AppianTypeLong.LIST_OF_EMAIL_ADDRESS, "util_systemTypeMapping_TextList")
                .put(AppianTypeLong.LIST_OF_EMAIL_RECIPIENT, "util_systemTypeMapping_EmailRecipientList")
                .put(AppianTypeLong.LIST_OF_ENCRYPTED_TEXT, "util_systemTypeMapping_EncryptedTextList")
                .put(AppianTypeLong.LIST_OF_FOLDER, "util_systemTypeMapping_CollaborationFolderList")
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
        return map;
    }

    /**
     * For each resolved datatype, both its own id and its list-type id from getList are mapped to
     * the expression editor. Six names therefore give twelve entries when all ids are distinct.
     */
    private static Map<Long, String> cdtTypes(TypeService ts) {
        QName[] qnames = new QName[] {DataSubset.QNAME, GridSelection.QNAME, LabelValueConstants.QNAME, PagingInfoConstants.QNAME,
                RecordType.QNAME, SortInfoConstants.QNAME};
        // All six names are resolved in one service call, and the loop below uses whatever array
        // comes back.
        Datatype[] types = ts.getTypeByQualifiedNames(qnames);
        ImmutableMap.Builder<Long, String> builder = ImmutableMap.builder();
        for (Datatype type: types) {
            builder.put(type.getId(), EXPRESSION_EDITOR_RULE_NAME);
            builder.put(type.getList(), EXPRESSION_EDITOR_RULE_NAME);
        }
        return builder.build();
    }

    /**
     * Each enumeration type gets its own dedicated rule. Keys are qualified names derived from the
     * enum class, and they are only turned into type ids after the type service resolves them.
     */
    private static Map<Long, String> enumTypes(TypeService ts) {
        Map<QName, String> enumerations = ImmutableMap.<QName, String>builder()
                .put(createQName(Align.class), "util_systemTypeMapping_Align")
                .put(createQName(ButtonWidgetStyle.class), "util_systemTypeMapping_ButtonWidgetStyle")
                .put(createQName(ChartColor.class), "util_systemTypeMapping_ChartColor")
                .put(createQName(ConfirmButtonStyle.class), "util_systemTypeMapping_ConfirmButtonStyle")
                .put(createQName(GridColumnAlignment.class), "util_systemTypeMapping_GridColumnAlignment")
                .put(createQName(GridColumnWidth.class), "util_systemTypeMapping_GridColumnWidth")
                .put(createQName(GridImageColumnSize.class), "util_systemTypeMapping_GridImageColumnSize")
                .put(createQName(GridImageSize.class), "util_systemTypeMapping_GridImageSize")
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

        // Splits the entries into two parallel lists. ImmutableMap iterates in insertion order, so
        // index i of qnames and index i of ruleNames belong to the same entry.
        List<QName> qnames = Lists.newArrayListWithCapacity(enumerations.size());
        List<String> ruleNames = Lists.newArrayListWithCapacity(enumerations.size());

        for (Map.Entry<QName, String> entry: enumerations.entrySet()) {
            qnames.add(entry.getKey());
            ruleNames.add(entry.getValue());
        }
        // The loop below pairs types[i] with ruleNames.get(i). It therefore relies on the returned
        // array following the request order and holding at least enumerations.size() elements.
        // Unlike cdtTypes, only the single-value id is mapped here, not the list id.
        Datatype[] types = ts.getTypeByQualifiedNames(qnames.toArray(new QName[qnames.size()]));

        ImmutableMap.Builder<Long, String> builder = ImmutableMap.builder();
        for (int i = 0; i < enumerations.size(); i++) {
            builder.put(types[i].getId(), ruleNames.get(i));
        }
        return builder.build();
    }

    @SuppressWarnings("rawtypes")
    private static QName createQName(Class clazz) {
        // Builds the qualified name from a fixed namespace plus the class's simple name. For
        // example, Align.class gives the local part "Align", so each enum class name must match
        // the type's registered local name.
        return new QName("http://www.appian.com/ae/types/2009", clazz.getSimpleName());
    }

    /**
     * Calling this builds the map if it does not exist yet. The lookup is by type id alone.
     */
    public static boolean hasMappedComponent( final Type type ) {
        return getSystemTypeMap().containsKey(type.getTypeId());
    }

    /**
     * Expression function that takes one argument, a type, and returns an id reference in the SYS
     * domain naming the rule mapped to that type.
     */
    public static class GetSystemTypeRuleAppianInternal extends Function {
        public static final String FN_NAME = "getSystemTypeRule_appian_internal";
        private static final long serialVersionUID = -4967463342168121651L;

        @Override
        public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
            check(value, 1);
            // Casts the first argument to a type value within the given context before its id is
            // used as the map key.
            Type type = Type.TYPE.cast(value[0], context).getValue();
            // Map.get returns null for a type id that has no entry, and that null name goes into
            // the Id as is.
            String ruleName = getSystemTypeMap().get(type.getTypeId());
            return Type.ID_REFERENCE.valueOf(new Id(Domain.SYS, ruleName));
        }
    }

    /**
     * Expression function that wraps hasMappedComponent, so expressions can test whether a type
     * has a mapped rule.
     */
    public static class IsTypeInSystemMapAppianInternal extends Function {
        public static final String FN_NAME = "isTypeInSystemMap_appian_internal";
        private static final long serialVersionUID = 1274863031464911221L;

        @Override
        public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
            check(value, 1);
            Type type = Type.TYPE.cast(value[0], context).getValue();
            // The expression boolean is built from the integer 1 for true and 0 for false.
            return Type.BOOLEAN.valueOf(Integer.valueOf(hasMappedComponent(type) ? 1 : 0));
        }
    }
}
