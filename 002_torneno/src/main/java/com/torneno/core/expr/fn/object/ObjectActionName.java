/*
 * Fixes the set of object action names and resolves expression text to them without regard to
 * case. Each constant's constructor registers its lowercased name in a map held by the nested
 * ActionNameData class; the map lives there because an enum constructor may not read the enum's
 * own static fields. getActionNameByExpressionName reads that map and turns a miss into an error.
 */
package com.torneno.core.expr.fn.object;

import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;

public enum ObjectActionName {
    ADD_CONTENTS_TO_APP ("addContentsToApplication"),
    ADD_TO_APP ("addToApplication"),
    ADD_TO_CONTAINER ("addToContainer"),
    CLONE ("clone"),
    CREATE ("create"),
    CREATE_APPLICATION_ACTION ("createApplicationAction"),
    DATATYPE_IMPACT_ANALYSIS ("dtImpactAnalysis"),
    DELETE ("delete"),
    DEPENDENTS ("dependents"),
    EXPORT ("export"),
    GET_EQUIVALENT_ROLE_MAP_SETS ("getEquivalentRoleMapSets"),
    GET_ROLE_MAP ("getRoleMap"),
    GET_TEST_DATA ("getTestData"),
    IMPORT ("import"),
    IMPORT_XSD ("importXsd"),
    INSPECT ("inspect"),
    MISSING_DEPENDENCIES ("missingDependencies"),
    POST_TO_FEED ("postToFeed"),
    PRECEDENTS ("precedents"),
    READ_BY_UUID ("readByUuid"),
    REMOVE_FROM_APP ("removeFromApplication"),
    SAVE_TEST_DATA ("saveTestData"),
    SET_APPLICATION_ACTIONS ("setApplicationActions"),
    SET_ASSOCIATED_APPLICATIONS ("setAssociatedApplications"),
    SET_ROLE_MAP ("setRoleMap"),
    /**
     * Still registered, so "setSecurity" continues to resolve.
     */
    @Deprecated
    SET_SECURITY ("setSecurity"),
    UPDATE ("update"),
    UPDATE_APPLICATION_ACTION ("updateApplicationAction"),
    UPDATE_DATATYPE_REFS ("updateDatatypeRefs");

    private String actionName;

    ObjectActionName(String actionName) {
        this.actionName = actionName;
        ActionNameData.setActionNameByExpressionName(actionName, this);
    }

    public String getActionName() {
        return actionName;
    }

    /**
     * Derived text only, e.g. CLONE gives "clone description" here and "clone name" from getName.
     */
    public String getDescription() {
        return getActionName() + " description";
    }

    public String getName() {
        return getActionName() + " name";
    }


    /**
     * For example "DELETE" and "delete" both return DELETE; null fails the precondition check with
     * a NullPointerException, and an unregistered name throws AppianObjectRuntimeException.
     */
    public static ObjectActionName getActionNameByExpressionName(String expressionName) {

        Preconditions.checkNotNull(expressionName, "parameterName is null");
        ObjectActionName actionName = ActionNameData.getActionNameByExpressionName(expressionName);
        if (actionName == null) {
            throw new AppianObjectRuntimeException("Invalid actionName: " + expressionName);
        }
        return actionName;
    }

    private static class ActionNameData {
        private static Map<String, ObjectActionName> mapExpressionNameToActionName = new HashMap<String, ObjectActionName>();

        static void setActionNameByExpressionName(String parameterName, ObjectActionName expressionName) {
            // Lowercasing on both put and get is what makes the lookup ignore case; two constants
            // with the same lowercased name would leave only the later one.
            mapExpressionNameToActionName.put(parameterName.toLowerCase(), expressionName);
        }

        static ObjectActionName getActionNameByExpressionName(String expressionName) {
            return mapExpressionNameToActionName.get(expressionName.toLowerCase());
        }
    }
}
