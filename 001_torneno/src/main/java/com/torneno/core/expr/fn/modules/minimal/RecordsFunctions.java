/*
 * Registers the record-related expression functions into a function repository, each under the
 * FN_ID constant its own class declares. Nearly all are built with no-argument constructors and
 * registered unconditionally. The feature toggles given to the constructor decide whether
 * CreateRecordMapForTest is registered and are also passed on to ApplyValidations. The toggle is
 * consulted each time registerFunctions runs, not at construction.
 */
package com.torneno.core.expr.fn.modules.minimal;

import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.expr.fn.FunctionModule;
import com.torneno.core.expr.fn.records.ApplyValidations;
import com.torneno.core.expr.fn.records.CreateRecordMapForTest;
import com.torneno.core.expr.fn.records.DiscoverRecordActionReferences;
import com.torneno.core.expr.fn.records.DiscoverRecordFieldReferences;
import com.torneno.core.expr.fn.records.DiscoverRecordReferences;
import com.torneno.core.expr.fn.records.DiscoverRelatedRecordFields;
import com.torneno.core.expr.fn.records.GetDisplayNameFromRecordFieldReferenceString;
import com.torneno.core.expr.fn.records.GetDisplayStringForLiteralObjectReferenceString;
import com.torneno.core.expr.fn.records.GetRecordIdsFromRecordTypeReferences;
import com.torneno.core.expr.fn.records.GetRecordMapAttributes;
import com.torneno.core.expr.fn.records.GetRecordMapChangeSentinelValue;
import com.torneno.core.expr.fn.records.GetRecordTypeReferencesFromRecordIds;
import com.torneno.core.expr.fn.records.GetValidationOperators;
import com.torneno.core.expr.fn.records.HasSafeRvRecordUsage;
import com.torneno.core.expr.fn.records.IsRecordProxyType;
import com.torneno.core.expr.fn.records.IsRvRecordOnlyUsedWithIndexing;
import com.torneno.core.expr.fn.records.RecordTypeReferenceDisplayForm;
import com.torneno.core.expr.fn.records.SetRecordMapAttributes;
import com.torneno.core.expr.fn.records.TestGenerateSxbrDataBatch;
import com.torneno.core.expr.tree.GenericFunctionRepository;

public class RecordsFunctions implements FunctionModule {

    /**
     * Read by the conditional registration below and shared with ApplyValidations, so both see the
     * same toggle instance.
     */
    private EvaluatorFeatureToggles featureToggles;

    public RecordsFunctions(EvaluatorFeatureToggles featureToggles) {
        this.featureToggles = featureToggles;
    }

    /**
     * Keys come from each class's FN_ID, so this method holds no function names of its own and
     * stays in step with those classes.
     */
    @Override
    public void registerFunctions(GenericFunctionRepository receptacle) {
        receptacle.register(DiscoverRecordReferences.FN_ID, new DiscoverRecordReferences());
        receptacle.register(DiscoverRecordActionReferences.FN_ID, new DiscoverRecordActionReferences());
        receptacle.register(IsRvRecordOnlyUsedWithIndexing.FN_ID, new IsRvRecordOnlyUsedWithIndexing());
        receptacle.register(GetDisplayNameFromRecordFieldReferenceString.FN_ID, new GetDisplayNameFromRecordFieldReferenceString());
        receptacle.register(GetRecordIdsFromRecordTypeReferences.FN_ID, new GetRecordIdsFromRecordTypeReferences());
        receptacle.register(GetRecordTypeReferencesFromRecordIds.FN_ID, new GetRecordTypeReferencesFromRecordIds());
        receptacle.register(RecordTypeReferenceDisplayForm.FN_ID, new RecordTypeReferenceDisplayForm());
        receptacle.register(GetRecordMapAttributes.FN_ID, new GetRecordMapAttributes());
        receptacle.register(SetRecordMapAttributes.FN_ID, new SetRecordMapAttributes());
        receptacle.register(GetRecordMapChangeSentinelValue.FN_ID, new GetRecordMapChangeSentinelValue());
        // When the engineering-features toggle returns false, the test record-map creator is not
        // registered at all, so it is absent from the repository rather than present but failing.
        if (featureToggles.enableAppianEngineeringFeatures()) {
            receptacle.register(CreateRecordMapForTest.FN_ID, new CreateRecordMapForTest());
        }
        // This test-named function is registered regardless of the toggle above.
        receptacle.register(TestGenerateSxbrDataBatch.FN_ID, new TestGenerateSxbrDataBatch());
        receptacle.register(DiscoverRelatedRecordFields.FN_ID, new DiscoverRelatedRecordFields());
        // ApplyValidations is the only function here constructed with an argument: the same
        // feature toggles this module received.
        receptacle.register(ApplyValidations.FN_ID, new ApplyValidations(featureToggles));
        receptacle.register(GetValidationOperators.FN_ID, new GetValidationOperators());
    // The remaining reference-discovery, display-string and record-usage functions are registered
    // unconditionally with no-argument constructors.
    receptacle.register(DiscoverRecordFieldReferences.FN_ID, new DiscoverRecordFieldReferences());
    receptacle.register(GetDisplayStringForLiteralObjectReferenceString.FN_ID, new GetDisplayStringForLiteralObjectReferenceString());
    receptacle.register(HasSafeRvRecordUsage.FN_ID, new HasSafeRvRecordUsage());
    receptacle.register(IsRecordProxyType.FN_ID, new IsRecordProxyType());
    }
}
