/*
 * Expression function that updates the schemas of the given data stores when DTE is enabled for
 * data stores. It returns a post-save validation value listing the data stores that did not
 * update. Failures do not propagate: checked exceptions, runtime exceptions and any other
 * throwable become a localized error message on the validation object. That object is then
 * converted to a typed value and to the returned expression value.
 */
package com.torneno.core.expr.server.fn.dtd;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.DataStorePostSaveValidation;
import com.torneno.type.cdt.DataStoreValidationInfo;
import com.torneno.type.external.DataStoreSchemaService;
import com.torneno.type.external.config.PersistedDataStoreConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class UpdateDataStoreSchemas extends Function {
    public static final Id FUNCTION_ID = new Id(Domain.SYS, "updateDataStoreSchemasIfEnabled");

    /**
     * URL prefix built once per function instance from the configured base URI; appending a data
     * store id gives that data store's content address in the designer environment.
     */
    private final String DSC_URL_TEMPLATE = ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri() +
            "/contents/GetContent.do?version=-1&appian_environment=designer&id=";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Takes exactly one argument, read as a list of integer data store ids; any other type
        // yields no ids and no update.
        check(value, 1, 1);

        Value<?> dataStoreIdsValue = value[0];
        TypeService typeService = context.getTypeService();

        // Begin post-save validation

        DataStorePostSaveValidation postSaveValidation = new DataStorePostSaveValidation(typeService);

        try {
            ExtendedTypeService ets = (ExtendedTypeService) ServiceLocator.getService("extended-type-service");
            // When the feature is off, the returned validation object carries no failures and no
            // error.
            if (ets.isDTEEnabledForDataStores()) {
                Set<Long> dataStoreIds = extractDataStoreIds(dataStoreIdsValue);
                // An empty id set skips the service call entirely.
                if (!dataStoreIds.isEmpty()) {
                    DataStoreSchemaService dataStoreSchemaService = getDataStoreSchemaService();
                    final Map<PersistedDataStoreConfig, String> dscWithErrors =
                        dataStoreSchemaService.updateDataStoreSchemasIfEnabled(dataStoreIds).getUpdateFailures();
                    postSaveValidation.setDataStoresDidNotUpdate(convertToDataStoreValidationList(dscWithErrors, typeService));
                }
            }
        } catch (AppianException ae) {
            // Both exception families are localized with the caller's locale, and setError makes
            // the returned value report the error instead of the call throwing.
            postSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
        } catch (AppianRuntimeException ae) {
            postSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
        } catch (Throwable t) {
            //catch all unhandled exceptions. Do not propagate
            AppianException ae = new AppianException(ErrorCode.TYPE_DB_VALIDATE_UNEXPECTED_ERROR, new Object[] {t.getLocalizedMessage()});
            // Catching Throwable includes Errors; the message is wrapped in the
            // unexpected-validation-error code so the failure reaches the caller as a validation
            // value.
            postSaveValidation.setError(ae.getLocalizedMessage(context.getLocale()));
        }

        // Postsave operations finished - return data store validation info

        TypedValue rTypedValue = postSaveValidation.toTypedValue();
        // Converts the validation object's typed value into the expression value returned to the
        // script.
        return API.typedValueToValue(rTypedValue);
    }

    private Set<Long> extractDataStoreIds(Value<?> dataStoreIdsValue) {
        Set<Long> dataStoreIds = Sets.newHashSet();

        // Only an exact list-of-integer type with a non-null array is read; a single integer or
        // any other type yields an empty set. Duplicate ids collapse, so [5, 5, 7] gives {5, 7}.
        if (Type.INTEGER.listOf().equals(dataStoreIdsValue.getType()) && dataStoreIdsValue.getValue() != null) {
            Integer[] ids = (Integer[]) dataStoreIdsValue.getValue();
            for (Integer id : ids) {
                dataStoreIds.add(id.longValue());
            }
        }
        return dataStoreIds;
    }

    private List<DataStoreValidationInfo> convertToDataStoreValidationList(Map<PersistedDataStoreConfig, String> dscWithErrors, TypeService typeService) {
        // A null map yields null rather than an empty list, and that null is what
        // setDataStoresDidNotUpdate receives.
        if (dscWithErrors == null) {
            return null;
        }

        // Builds one entry per failed data store, in the map's iteration order.
        List<DataStoreValidationInfo> validationInfos = Lists.newArrayListWithCapacity(dscWithErrors.size());
        for (Map.Entry<PersistedDataStoreConfig, String> dscWithError : dscWithErrors.entrySet()) {
            validationInfos.add(createDataStoreValidationInfo(dscWithError, typeService));
        }
        return validationInfos;
    }

    private DataStoreValidationInfo createDataStoreValidationInfo(Map.Entry<PersistedDataStoreConfig, String> dscWithError, TypeService typeService) {
        final DataStoreValidationInfo dataStoreValidationInfo = new DataStoreValidationInfo(typeService);

        // Persisted data store that failed to update
        final PersistedDataStoreConfig dsc = dscWithError.getKey();
        // Set attributes for data store validation info from persisted data store
        dataStoreValidationInfo.setId(dsc.getId());
        dataStoreValidationInfo.setName(dsc.getName());
        // The id is appended directly to the template, so id 42 gives the template followed by 42.
        dataStoreValidationInfo.setUrl(DSC_URL_TEMPLATE + dsc.getId());
        // Each failure carries its single message in a new list.
        dataStoreValidationInfo.setMsgs(Lists.newArrayList(dscWithError.getValue()));
        return dataStoreValidationInfo;
    }

    @VisibleForTesting
    DataStoreSchemaService getDataStoreSchemaService() {
        return ApplicationContextHolder.getBean(DataStoreSchemaService.class);
    }
}
