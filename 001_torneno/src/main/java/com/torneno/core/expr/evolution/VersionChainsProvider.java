/*
 * Holds the default version chains for functions and for rules as two static, unmodifiable lists,
 * built once when the class is initialized. Each chain is made with a builder call: it starts with
 * the oldest version, optionally adds intermediate versions with then, and ends with
 * andCurrentVersion. Function chains name a domain (FN or SYS) and a canonical name, and they
 * begin either with a version label or as deprecated. Rule chains give a rule uuid, a canonical
 * name and a version label for each older step. formVersionChainsCollection wraps each group of
 * chains into its list.
 */
package com.torneno.core.expr.evolution;

import static com.torneno.core.expr.Domain.FN;
import static com.torneno.core.expr.Domain.SYS;
import static com.torneno.core.expr.evolution.FunctionVersionChainBuilder.startingWithDeprecatedFunction;
import static com.torneno.core.expr.evolution.FunctionVersionChainBuilder.startingWithFunction;
import static com.torneno.core.expr.evolution.RuleVersionChainBuilder.startingWithRule;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for building the default version chain constants of functions and rules.
 */
public class VersionChainsProvider {

  /**
   * Quick utility to instantiate a collection of VersionChains
   *
   * @param versionChains the version chains to include
   * @return an unmodifiable collection of VersionChains
   */
  public static List<VersionChain> formVersionChainsCollection(VersionChain ... versionChains) {
    // Arrays.asList is only a fixed-size view over the varargs array, so copying it into a
    // LinkedList keeps later writes to the caller's array from showing up in the result. The
    // unmodifiable wrapper then makes add, remove and set throw UnsupportedOperationException.
    // With no arguments the result is an empty list, and null elements are kept as given.
    return Collections.unmodifiableList(new LinkedList<>(Arrays.asList(versionChains)));
  }

  /**
   * Unmodifiable version of the list of version chains.
   */
  public static final List<VersionChain> DEFAULT_FUNCTIONS_VERSION_CHAINS =
      formVersionChainsCollection(
        startingWithFunction(FN, "functionEvoTest_appian_internal", "v0")
            .then(FN, "functionEvoTestV1_appian_internal", "v1")
            .andCurrentVersion(FN, "functionEvoTestV2_appian_internal"),
        startingWithDeprecatedFunction(FN, "map").andCurrentVersion(FN, "map_v1"),
        startingWithDeprecatedFunction(FN, "listtype").andCurrentVersion(SYS, "listType"),
        startingWithDeprecatedFunction(FN, "update").andCurrentVersion(SYS, "update"),
        startingWithDeprecatedFunction(FN, "modify").andCurrentVersion(SYS, "invalidFunction"),
        startingWithFunction(FN, "isusermemberofgroup", "21r2").andCurrentVersion(SYS, "isUserMemberOfGroup"),
        startingWithFunction(FN, "currency", "22r4").andCurrentVersion(SYS, "currency"),
        startingWithFunction(FN, "urlforrecord", "23r4").andCurrentVersion(SYS, "urlForRecord")
      );

  /**
   * Unmodifiable version of the list of version chains of Rules.
   */
  public static final List<VersionChain> DEFAULT_RULES_VERSION_CHAINS =
      formVersionChainsCollection(
        startingWithRule("SYSTEM_SYSRULES_ruleEvoTest_appian_internal", "ruleEvoTest_appian_internal", "v0")
          .then("SYSTEM_SYSRULES_ruleEvoTest_appian_internal_v1", "ruleEvoTest_appian_internal_v1", "v1")
          .andCurrentVersion("SYSTEM_SYSRULES_ruleEvoTest_appian_internal_v2", "ruleEvoTest_appian_internal_v2"),
        startingWithRule("SYSTEM_SYSRULES_facet", "facet", "17r1").andCurrentVersion("SYSTEM_SYSRULES_facet_v1", "facet_v1"),
        startingWithRule("SYSTEM_SYSRULES_toJson", "toJson", "17r1").andCurrentVersion("SYSTEM_SYSRULES_toJson_v1", "toJson_v1"),
        startingWithRule("SYSTEM_SYSRULES_formLayout", "formLayout", "17r1")
          .then("SYSTEM_SYSRULES_formLayout_v1", "formLayout_v1", "25r1")
          .andCurrentVersion("SYSTEM_SYSRULES_formLayout_v2", "formLayout_v2"),
        startingWithRule("SYSTEM_SYSRULES_dashboardLayout", "dashboardLayout", "17r1")
          .andCurrentVersion("SYSTEM_SYSRULES_dashboardLayout_v1", "dashboardLayout_v1"),
        startingWithRule("SYSTEM_SYSRULES_fileUploadField", "fileUploadField", "17r1")
          .andCurrentVersion("SYSTEM_SYSRULES_fileUploadField_v1", "fileUploadField_v1"),
        startingWithRule("SYSTEM_SYSRULES_sectionLayout", "sectionLayout", "17r1")
          .andCurrentVersion("SYSTEM_SYSRULES_sectionLayout_v1", "sectionLayout_v1"),
        startingWithRule("SYSTEM_SYSRULES_imageField", "imageField", "17r3")
          .andCurrentVersion("SYSTEM_SYSRULES_imageField_v1", "imageField_v1"),
        startingWithRule("SYSTEM_SYSRULES_gridImageColumn", "gridImageColumn", "17r3")
          .andCurrentVersion("SYSTEM_SYSRULES_gridImageColumn_v1", "gridImageColumn_v1"),
        startingWithRule("SYSTEM_SYSRULES_recordGrid_imageField", "recordGrid_imageField", "17r3")
          .andCurrentVersion("SYSTEM_SYSRULES_recordGrid_imageField_v1", "recordGrid_imageField_v1"),
        startingWithRule("SYSTEM_SYSRULES_documentBrowserFieldColumns", "documentBrowserFieldColumns", "17r3")
          .andCurrentVersion("SYSTEM_SYSRULES_documentBrowserFieldColumns_v1", "documentBrowserFieldColumns_v1"),
        startingWithRule("SYSTEM_SYSRULES_createKnowledgeCenter", "createKnowledgeCenter", "17r4")
          .andCurrentVersion("SYSTEM_SYSRULES_createKnowledgeCenter_v1", "createKnowledgeCenter_v1"),
        startingWithRule("SYSTEM_SYSRULES_httpResponse", "httpResponse", "17r4")
          .andCurrentVersion("SYSTEM_SYSRULES_httpResponse_v1", "httpResponse_v1"),
        startingWithRule("SYSTEM_SYSRULES_richTextItem", "richTextItem", "18r1")
          .andCurrentVersion("SYSTEM_SYSRULES_richTextItem_v1", "richTextItem_v1"),
        startingWithRule("SYSTEM_SYSRULES_exportDataStoreEntityToExcel", "exportDataStoreEntityToExcel", "18r2")
          .andCurrentVersion("SYSTEM_SYSRULES_exportDataStoreEntityToExcel_v1", "exportDataStoreEntityToExcel_v1"),
        startingWithRule("SYSTEM_SYSRULES_cancelProcess", "cancelProcess", "17r3")
          .andCurrentVersion("SYSTEM_SYSRULES_cancelProcess_v1", "cancelProcess_v1"),
        startingWithRule("SYSTEM_SYSRULES_webContentField", "webContentField", "deprecated")
          .andCurrentVersion("SYSTEM_SYSRULES_webContentField_v1", "webContentField_v1"),
        startingWithRule("SYSTEM_SYSRULES_queryEntity", "queryEntity", "18r3")
          .then("SYSTEM_SYSRULES_queryEntity_v1", "queryEntity_v1", "22r2")
          .andCurrentVersion("SYSTEM_SYSRULES_queryEntity_v2", "queryEntity_v2"),
        startingWithRule("SYSTEM_SYSRULES_gridField", "gridField", "19r1")
          .then("SYSTEM_SYSRULES_gridField_v1", "gridField_v1", "23r3")
          .then("SYSTEM_SYSRULES_gridField_v2", "gridField_v2", "24r3")
          .andCurrentVersion("SYSTEM_SYSRULES_gridField_v3", "gridField_v3"),
        startingWithRule("SYSTEM_SYSRULES_billboardLayout", "billboardLayout", "19r1")
          .andCurrentVersion("SYSTEM_SYSRULES_billboardLayout_v1", "billboardLayout_v1"),
        startingWithRule("SYSTEM_SYSRULES_ButtonWidget", "buttonWidget", "23r3")
          .andCurrentVersion("SYSTEM_SYSRULES_buttonWidget_v1", "buttonWidget_v1"),
        startingWithRule("SYSTEM_SYSRULES_lineChartField", "lineChartField", "19r1")
          .andCurrentVersion("SYSTEM_SYSRULES_lineChartField_v1", "lineChartField_v1"),
        startingWithRule("SYSTEM_SYSRULES_fromJson", "fromJson", "19r2")
          .andCurrentVersion("SYSTEM_SYSRULES_fromJson_v1", "fromJson_v1"),
        startingWithRule("SYSTEM_SYSRULES_recordFilterDateRange", "recordFilterDateRange", "20r2")
          .andCurrentVersion("SYSTEM_SYSRULES_recordFilterDateRange_v1", "recordFilterDateRange_v1"),
        startingWithRule("SYSTEM_SYSRULES_dropdownField", "dropdownField", "20r2")
          .andCurrentVersion("SYSTEM_SYSRULES_dropdownField_v1", "dropdownField_v1"),
        startingWithRule("SYSTEM_SYSRULES_dropdownFieldByIndex", "dropdownFieldByIndex", "20r2")
          .andCurrentVersion("SYSTEM_SYSRULES_dropdownFieldByIndex_v1", "dropdownFieldByIndex_v1"),
        startingWithRule("SYSTEM_SYSRULES_multipleDropdownField", "multipleDropdownField", "20r2")
          .andCurrentVersion("SYSTEM_SYSRULES_multipleDropdownField_v1", "multipleDropdownField_v1"),
        startingWithRule("SYSTEM_SYSRULES_multipleDropdownFieldByIndex", "multipleDropdownFieldByIndex", "20r2")
          .andCurrentVersion("SYSTEM_SYSRULES_multipleDropdownFieldByIndex_v1", "multipleDropdownFieldByIndex_v1"),
        startingWithRule("SYSTEM_SYSRULES_pickerFieldRecords", "pickerFieldRecords", "20r2")
          .then("SYSTEM_SYSRULES_pickerFieldRecords_v1", "pickerFieldRecords_v1", "22r1")
          .andCurrentVersion("SYSTEM_SYSRULES_pickerFieldRecords_v2", "pickerFieldRecords_v2"),
        startingWithRule("SYSTEM_SYSRULES_queryRecordType", "queryRecordType", "20r4")
          .then("SYSTEM_SYSRULES_queryRecordType_v1", "queryRecordType_v1", "24r4")
          .andCurrentVersion("SYSTEM_SYSRULES_queryRecordType_v2", "queryRecordType_v2"),
        startingWithRule("SYSTEM_SYSRULES_updateUserProfile", "updateUserProfile", "22r1")
          .andCurrentVersion("SYSTEM_SYSRULES_updateUserProfile_v1", "updateUserProfile_v1"),
        startingWithRule("SYSTEM_SYSRULES_barChartField", "barChartField", "21r4")
          .andCurrentVersion("SYSTEM_SYSRULES_barChartField_v1", "barChartField_v1"),
        startingWithRule("SYSTEM_SYSRULES_syncRecords", "syncRecords", "22r2")
          .andCurrentVersion("SYSTEM_SYSRULES_syncRecords_v1", "syncRecords_v1"),
        startingWithRule("SYSTEM_SYSRULES_userRecordFilterList", "userRecordFilterList", "22r3")
          .andCurrentVersion("SYSTEM_SYSRULES_userRecordFilterList_v1", "userRecordFilterList_v1"),
        startingWithRule("SYSTEM_SYSRULES_userRecordListViewItem", "userRecordListViewItem", "22r3")
          .andCurrentVersion("SYSTEM_SYSRULES_userRecordListViewItem_v1", "userRecordListViewItem_v1"),
        startingWithRule("SYSTEM_SYSRULES_writeRecords", "writeRecords", "23r2")
          .then("SYSTEM_SYSRULES_writeRecords_v1", "writeRecords_v1", "23r4")
          .andCurrentVersion("SYSTEM_SYSRULES_writeRecords_v2", "writeRecords_v2"),
        startingWithRule("SYSTEM_SYSRULES_recordActionField", "recordActionField", "23r3")
          .andCurrentVersion("SYSTEM_SYSRULES_recordActionField_v1", "recordActionField_v1"),
        startingWithRule("SYSTEM_SYSRULES_deleteRecords", "deleteRecords", "23r3")
          .andCurrentVersion("SYSTEM_SYSRULES_deleteRecords_v1", "deleteRecords_v1"),
        startingWithRule("SYSTEM_SYSRULES_checkboxField", "checkboxField", "23r3")
          .andCurrentVersion("SYSTEM_SYSRULES_checkboxField_v1", "checkboxField_v1"),
        startingWithRule("SYSTEM_SYSRULES_radioButtonField", "radioButtonField", "23r3")
          .andCurrentVersion("SYSTEM_SYSRULES_radioButtonField_v1", "radioButtonField_v1"),
        startingWithRule("SYSTEM_SYSRULES_tagItem", "tagItem", "24r2")
          .andCurrentVersion("SYSTEM_SYSRULES_tagItem_v1", "tagItem_v1"),
        startingWithRule("SYSTEM_SYSRULES_startProcess", "startProcess", "24r3")
          .andCurrentVersion("SYSTEM_SYSRULES_startProcess3", "startProcess3")
      );
}
