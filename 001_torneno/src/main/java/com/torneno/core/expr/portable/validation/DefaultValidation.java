/*
 * Routes each component value to the validator registered for its datatype, and passes every other
 * value through unchanged. The constructor builds one instance of each validator, with helper
 * objects shared among them, and then keys each validator by the datatype id of every component
 * name it reports. validate looks up that id, unwraps the Record, runs the validator and wraps the
 * result back into a Value of the result's own type. Errors other than AppianRuntimeException are
 * wrapped as a TYPE_VALIDATION error. unregister and hasValidator act on the same table, so a
 * removed type id passes through validate untouched afterwards.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.cache.PortableAppianCacheFactory;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.content.PortableContentVersionService;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.expr.server.environment.StatefulUiCacheAccessor;
import com.torneno.core.expr.portable.validation.opaqueid.DocumentImageOpaqueIdMaker;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.core.expr.portable.validation.opaqueid.PortableOpaqueUrlBuilder;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Maps component type IDs to the <code>Validator</code> that handles each component.
 */
public final class DefaultValidation implements Validation {
    /**
     * Keyed by datatype id, with one entry per component name, so a validator that reports two
     * names sits under two keys as the same instance; entries leave only through unregister.
     */
    private final Map<Long, Validator> typeIdToValidatorMap;

    public DefaultValidation(
            PortableContentVersionService portableContentVersionService,
            PortableOpaqueUrlBuilder portableOpaqueUrlBuilder,
            StatefulUiCacheAccessor statefulUiCacheAccessor,
            PortableAppianCacheFactory appianCacheFactory,
            SettingsProvider settingsProvider
    ) {
        // The validators are built before the table because the table's keys come from each
        // validator's getComponentNames.
        Validator[] validators = createValidators(
                portableOpaqueUrlBuilder,
                portableContentVersionService,
                statefulUiCacheAccessor,
                appianCacheFactory,
                settingsProvider
        );
        // If two validators report the same component name, put replaces the earlier entry, so the
        // one later in the array wins.
        Map<Long, Validator> typeIdToValidatorMap = new HashMap<>();
        for (Validator validator : validators) {
            for (String componentName : validator.getComponentNames()) {
                typeIdToValidatorMap.put(getDatatypeId(componentName), validator);
            }
        }

        this.typeIdToValidatorMap = typeIdToValidatorMap;
    }

    private Validator[] createValidators(
            PortableOpaqueUrlBuilder portableOpaqueUrlBuilder,
            PortableContentVersionService portableContentVersionService,
            StatefulUiCacheAccessor statefulUiCacheAccessor,
            PortableAppianCacheFactory appianCacheFactory,
            SettingsProvider settingsProvider
    ) {
        // One driver is built here and handed to every validator that takes one, so they all share
        // the same URL builder, version service, cache factory and settings.
        OpaqueIdMakerDriver opaqueIdMakerDriver = new OpaqueIdMakerDriver(
                portableOpaqueUrlBuilder,
                portableContentVersionService,
                appianCacheFactory,
                settingsProvider
        );
        // These helpers are created once and the same instance is passed to every validator below
        // that uses them.
        HasLabelPositionValidator hasLabelPositionValidator = new HasLabelPositionValidator();
        CanonicalHasAlignValidator canonicalHasAlignValidator = new CanonicalHasAlignValidator();
        HasChoiceLayoutValidator hasChoiceLayoutValidator = new HasChoiceLayoutValidator();
        ChildExaminer childExaminer = new ChildExaminer();
        // Wraps the shared driver, and is itself shared by the image wrapper, picker suggestion,
        // picker token and image crop validators.
        DocumentImageOpaqueIdMaker documentImageOpaqueIdMaker = new DocumentImageOpaqueIdMaker(
                opaqueIdMakerDriver
        );
        // Held in a local rather than built inline because GridLayoutValidator further down
        // receives this exact instance as well.
        ImageGalleryFieldValidator imageGalleryFieldValidator = new ImageGalleryFieldValidator(
                opaqueIdMakerDriver, hasLabelPositionValidator
        );
        // The array order matters only where component names collide, since later entries then
        // overwrite earlier ones in the table.
        return new Validator[]{
                imageGalleryFieldValidator,
                new CanonicalTextFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator),
                new BarChartValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new ButtonLayoutValidator(),
                new ButtonWidgetValidator(),
                new ColumnArrayLayoutValidator(),
                new ColumnChartValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new ColumnLayoutValidator(),
                new DateFieldValidator(canonicalHasAlignValidator),
                new DatePickerFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator),
                new PickerFieldValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new DateTimePickerFieldValidator(hasLabelPositionValidator),
                new GridFieldValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new HierarchyFieldValidator(
                        opaqueIdMakerDriver, hasLabelPositionValidator, portableContentVersionService
                ),
                new CheckboxFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator),
                new MultipleDropdownFieldValidator(hasLabelPositionValidator),
                new RadioButtonFieldValidator(hasLabelPositionValidator, hasChoiceLayoutValidator),
                new DropdownFieldValidator(hasLabelPositionValidator, canonicalHasAlignValidator),
                new LineChartValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new LinkValidator(),
                new CanonicalMaskedTextFieldValidator(hasLabelPositionValidator),
                new MenuLayoutValidator(),
                new MilestoneFieldValidator(hasLabelPositionValidator),
                new CanonicalParagraphFieldValidator(hasLabelPositionValidator),
                new PieChartValidator(opaqueIdMakerDriver, hasLabelPositionValidator),
                new ProgressBarFieldValidator(hasLabelPositionValidator),
                new RichTextDisplayFieldValidator(hasLabelPositionValidator),
                new SectionLayoutValidator(childExaminer),
                new SectionLayout2Validator(childExaminer),
                new ImageWrapperValidator(documentImageOpaqueIdMaker),
                new AnyLinkFieldValidator(opaqueIdMakerDriver, hasLabelPositionValidator, canonicalHasAlignValidator),
                new TimeFieldValidator(hasLabelPositionValidator),
                new SelectableItemListFieldValidator(),
                new GridValidator(),
                new DateTimeFieldValidator(),
                new GridLayoutValidator(hasLabelPositionValidator, imageGalleryFieldValidator, childExaminer),
                new MasterDetailLayoutValidator(),
                new UserSummaryLayoutValidator(opaqueIdMakerDriver),
                new UserCardValidator(opaqueIdMakerDriver),
                new LabelValidator(canonicalHasAlignValidator),
                new FileUploadFieldValidator(hasLabelPositionValidator),
                new PickerSuggestionValidator(documentImageOpaqueIdMaker),
                new ToolbarLayoutValidator(childExaminer),
                new ApplicationHeaderLayoutValidator(opaqueIdMakerDriver),
                new ExpressionEditorFieldValidator(hasLabelPositionValidator),
                new VideoFieldValidator(hasLabelPositionValidator),
                new ToggleWidgetValidator(),
                new ProcessModelLinkValidator(portableOpaqueUrlBuilder),
                new PickerTokenWidgetValidator(documentImageOpaqueIdMaker),
                new ImageCropWidgetValidator(documentImageOpaqueIdMaker),
                new StartProcessLinkValidator(statefulUiCacheAccessor),
        };
    }

    /**
     * Looks the name up as a local part in the fixed 2009 types namespace; for example,
     * "DropdownField" becomes the key under which DropdownFieldValidator is stored.
     */
    private static Long getDatatypeId(String name) {
        return Type.getType(new QName("http://www.appian.com/ae/types/2009", name)).getTypeId();
    }

    @Override
    public Value validate(Value value, AppianScriptContext context, EvalPath evalPath, Object originalSaveInto) {
        // A null value has no type to look up, so it is returned as is.
        if (value == null) {
            return value;
        }
        // The lookup uses the value's own datatype id, the same kind of key that getDatatypeId
        // produced in the constructor.
        Long typeId = value.getType().getTypeId();
        try {
            Validator validator = typeIdToValidatorMap.get(typeId);
            // Types with no registered validator, including ones removed by unregister, pass
            // through unchanged.
            if (validator == null) {
                return value;
            }
            // The cast assumes that values of any registered type hold a Record; if one does not,
            // the ClassCastException falls into the generic catch below and surfaces as a
            // TYPE_VALIDATION error.
            Record input = (Record) value.getValue();
            Record result = validator.validate(input, context, evalPath, originalSaveInto);
            // A null result means the validator had nothing to replace, so the original Value is
            // kept.
            if (result == null) {
                return value;
            }
            // The result is rewrapped with its own type rather than the input's type.
            return result.getType().valueOf(result);
        }
        catch (AppianRuntimeException e) {
            // If it's already been converted to an AppianRuntimeException, rethrow it, don't treat it as if it's
            // an "incidental" exception that we throw a generic message for.
            throw e;
        }
        catch (Exception e) {
            // Any other exception, runtime or checked, is reported under TYPE_VALIDATION with its
            // message as the single parameter, and the original exception is kept as the cause.
            throw new ExpressionRuntimeException(e, ErrorCode.TYPE_VALIDATION, new Object[]{e.getMessage()});
        }
    }

    @Override
    public void unregister(Long typeId) {
        // Once the entry is removed, hasValidator returns false for this id and validate returns
        // its values unchanged.
        typeIdToValidatorMap.remove(typeId);
    }

    @Override
    public boolean hasValidator(Long typeId) {
        return this.typeIdToValidatorMap.containsKey(typeId);
    }
}
