/*
 * Evaluates a record field's stored validation expression against a record map and returns the
 * results as a list of variants. eval checks the feature toggle and the arguments, then looks up
 * the field's validation expression through the record type facade. It binds the map as record
 * variables in a child context and rewrites each rv!record[...] reference so the reference is cast
 * to its field's type. It then evaluates the rewritten text, reduces ValidationMessage results to
 * their message text and rejects any other type except Text. An optional third argument is
 * appended after the evaluated list.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.core.configuration.EvaluatorFeatureToggles;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordFieldMetadata;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.Parse;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.RecordVariableBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes a record field and a record map as params, runs the field's validation expression
 * using the record map as context and returns a list of validation texts, followed by any
 * additional validations.
 */
public class ApplyValidations extends PublicFunction {
    public static final Id FN_ID = new Id(Domain.SYS, "applyValidations");
    /**
     * Metadata type code that marks a field metadata entry as a validation expression;
     * getRecordFieldMetadata takes the first entry carrying this code.
     */
    public static final long VALIDATION_METADATA_TYPE = 3L;
    private static final long serialVersionUID = 1L;
    /**
     * Passed to ParseFactory.create as the only identifier in the set given alongside the
     * rewritten validation expression.
     */
    private static final Id FV_VALUE_ID = new Id(Domain.FV, "value");
    /**
     * Positional keyword names; the first two are required and the third is optional, which is why
     * check accepts KEYWORDS.length - 1 to KEYWORDS.length arguments.
     */
    private static final String[] KEYWORDS = new String[] {"recordField", "context", "additionalValidations"};
    /**
     * Marked transient, so it is left out of Java serialization of this function.
     */
    private final transient EvaluatorFeatureToggles featureToggles;
    /**
     * Type local names compared case-insensitively in processValidationResult; MESSAGE is the key
     * read from a ValidationMessage record.
     */
    private static final String TEXT = "Text";
    private static final String VALIDATION_MESSAGE = "ValidationMessage";
    private static final String MESSAGE = "message";
    /**
     * Non-greedy, so in "rv!record[a] & rv!record[b]" there are two matches, with group 1 "a" and
     * then "b", rather than one match spanning both.
     */
    private static final String RV_RECORD = "rv!record\\[(.*?)\\]";
    private static final Pattern RV_RECORD_PATTERN = Pattern.compile(RV_RECORD);
    /**
     * Maps a field type's qualified name string to the cast function wrapped around its
     * references; types not listed get no cast. It is filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, String> typeCastFunctionMap = new HashMap<>();

    static {
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Text", "tostring");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Integer", "tointeger");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}User", "touser");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Boolean", "toboolean");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Group", "togroup");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Decimal", "todecimal");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Date", "todate");
        typeCastFunctionMap.put("{http://www.appian.com/ae/types/2009}Datetime", "todatetime");
    }

    /**
     * Setting the keywords lets callers pass arguments by name as recordField, context and
     * additionalValidations.
     */
    public ApplyValidations(EvaluatorFeatureToggles featureToggles) {
        this.featureToggles = featureToggles;
        setKeywords(KEYWORDS);
    }

    @Override
    @SuppressWarnings({"rawtypes"})
    public Value eval(EvalPath evalPath, Value[] originalParams, AppianScriptContext context) throws ScriptException {
        // The toggle is checked before any argument is inspected, so a disabled feature fails even
        // for bad arguments.
        if (!this.featureToggles.isRecordFieldMetadataEnabled()) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_FUNCTION_NOT_AVAILABLE);
        }

        check(originalParams, KEYWORDS.length - 1, KEYWORDS.length);

        final Value<?> recordFieldValue = originalParams[0];
        Value<?> recordMapValue = originalParams[1];
        // Validation runs before the null check below, so a wrongly typed field or a record type
        // mismatch fails even when the map is null.
        validate(recordMapValue, recordFieldValue);

        // A null map that passed validation yields an empty string rather than a list, so callers
        // get a different result type in this case.
        if (recordMapValue.isNull() || !(recordMapValue.getValue() instanceof RecordMap)) {
            return Type.STRING.valueOf("");
        }

        // Returns the expression or an empty string, never null, which the regex matcher in
        // getCastedValidationExpression relies on.
        String validationExpression = getRecordFieldMetadata(context, (RecordField) recordFieldValue.getValue());

        // add record type properties to context as bindings, to be used in the validations
        AppianScriptContext rvContext = AppianScriptContextBuilder.init().parent(context)
                .bindings(createRecordVariableBindings(recordMapValue)).build();

        // Casting is applied to the source text before parsing; it needs rvContext because each
        // reference is evaluated to learn its field type.
        validationExpression = getCastedValidationExpression(validationExpression, rvContext);

        List<Variant> validationTexts = new ArrayList();
        // validations to be run
        if (validationExpression != null && !validationExpression.isEmpty()) {
            // Evaluated in rvContext so rv!record references resolve against the supplied map; the
            // result is coerced to a variant array so each entry can be checked by type.
            Variant[] validationResult = Type.LIST_OF_VARIANT.castStorage(
                    ParseFactory.create(validationExpression, new HashSet<Id>(Arrays.asList(new Id[] {FV_VALUE_ID})))
                            .eval(evalPath, rvContext),
                    context.getSession());
            // Rewrites the array in place, so the list wrapped on the next line holds only text
            // entries.
            processValidationResult(validationResult, context);
            // The evaluated validations form one nested entry, not separate entries: two messages
            // plus additional validations give a two-element outer list.
            validationTexts.add(new Variant(Type.LIST_OF_VARIANT.valueOf(validationResult)));
            // The usage metric is recorded only when an expression was actually evaluated.
            ProductMetricsRecorder productMetricsRecorder =
                    context.getExpressionEnvironment().getProductMetricsRecorder();
            productMetricsRecorder.recordProductMetric("recordfieldmetadata.validations");
        }

        // A missing or null third argument is skipped; otherwise it is appended as a single entry
        // after the expression result.
        Value<?> additionalValidations = originalParams.length > 2 ? originalParams[2] : null;
        if (additionalValidations != null && additionalValidations.getValue() != null) {
            validationTexts.add(new Variant(additionalValidations));
        }
        // With no expression and no additional validations the result is an empty list.
        return Type.LIST_OF_VARIANT.valueOf(validationTexts.toArray(new Variant[] {}));
    }

    // Wraps each rv!record[...] reference in the validation expression in the
    // cast function matching the referenced field's type.
    public static String getCastedValidationExpression(
            String validationExpression, AppianScriptContext rvContext) {
        // Each match is replaced in order; "rv!record[x] > 0" on an Integer field becomes
        // "tointeger(rv!record[x]) > 0".
        Matcher matcher = RV_RECORD_PATTERN.matcher(validationExpression);

        // Caches field types per reference text, so repeated references to the same field are
        // evaluated once per call; only successful lookups are cached.
        Map<String, String> recordFieldReferenceMap = new HashMap<>();
        boolean matches = matcher.find();
        if (matches) {
            StringBuffer sb = new StringBuffer();
            do {
                matcher.appendReplacement(
                        sb, getReplacement(rvContext, matcher.toMatchResult(), recordFieldReferenceMap));
                matches = matcher.find();
            } while (matches);
            // appendTail adds the text after the last match; text between matches is copied by
            // appendReplacement.
            matcher.appendTail(sb);
            return sb.toString();
        }
        // With no match the input is returned unchanged.
        return validationExpression;
    }

    /**
     * Returns the cast-wrapped match, or the match text unchanged when the reference's type can't
     * be determined or has no entry in typeCastFunctionMap.
     */
    private static String getReplacement(
            AppianScriptContext rvContext, MatchResult match, Map<String, String> recordFieldReferenceMap) {
        // Group 1 is the text inside the brackets, which is parsed and evaluated as an expression
        // of its own to obtain a record field.
        String recordFieldReference = match.group(1);

        String fieldType = recordFieldReferenceMap.get(recordFieldReference);
        if (fieldType == null) {
            Parse parse;
            try {
                parse = ParseFactory.create(recordFieldReference);
                Value<RecordField> field = (Value<RecordField>) (Value) parse.eval(rvContext);
                Value val = parse.eval(rvContext);
                // Only a record field result supplies a type; any other result leaves fieldType
                // null and is not cached, so the same reference is evaluated again at its next
                // occurrence.
                if (val.getType() == Type.RECORD_FIELD) {
                    fieldType = field.getValue().getType().getQNameAsString();

                    recordFieldReferenceMap.put(recordFieldReference, fieldType);
                }
            } catch (ScriptException e) {
                // continue with the fieldType as null if it fails to get the type
            }
        }
        // A null fieldType finds no entry and yields the empty default.
        String castFunction = typeCastFunctionMap.getOrDefault(fieldType, "");
        // No type casting if the fieldType is unknown or has no cast function
        return !castFunction.isEmpty() ? String.format("%s(%s)", castFunction, match.group(0)) : match.group(0);
    }

    /**
     * The field is checked first because validateRecordTypeMatch casts it to RecordField.
     */
    private void validate(Value<?> recordMapValue, Value<?> recordFieldValue) {
        validateRecordFieldValue(recordFieldValue);
        validateRecordMapValue(recordMapValue);
        validateRecordTypeMatch(recordMapValue, recordFieldValue);
    }

    /**
     * Nulls carrying either of the two listed type codes are rejected as a null context; other
     * nulls pass, and a non-null value must hold a RecordMap.
     */
    @SuppressWarnings({"rawtypes"})
    private void validateRecordMapValue(Value recordMapValue) {
        if (recordMapValue.getLongType() == 97L && Value.isNull(recordMapValue)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_CONTEXT_PARAM_NULL);
        }

        if (recordMapValue.getLongType() == 57L && Value.isNull(recordMapValue)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_CONTEXT_PARAM_NULL);
        }

        if (!Value.isNull(recordMapValue) && !(recordMapValue.getValue() instanceof RecordMap)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_CONTEXT_PARAM_INVALID_TYPE);
        }
    }

    /**
     * Rejects a null field and any value that does not hold a RecordField.
     */
    @SuppressWarnings({"rawtypes"})
    private void validateRecordFieldValue(Value recordFieldValue) {
        if (Value.isNull(recordFieldValue)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_RECORD_FIELD_PARAM_NULL);
        }
        if (!(recordFieldValue.getValue() instanceof RecordField)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_RECORD_FIELD_INVALID_TYPE);
        }
    }

    /**
     * The field's record type UUID must equal the string form of the map value's type, which is
     * checked even when the map is null; a non-null map's own record type UUID must match as well.
     */
    @SuppressWarnings({"rawtypes"})
    private void validateRecordTypeMatch(Value recordMapValue, Value recordFieldValue) {
        String recordTypeUuidField = ((RecordField) recordFieldValue.getValue()).getRecordTypeUuid();

        // A missing type gives null here, which fails the equality check below and counts as a
        // mismatch.
        String recordTypeUuidMap = recordMapValue.getType() != null ? recordMapValue.getType().toString() : null;

        if (!recordTypeUuidField.equals(recordTypeUuidMap)) {
            throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_RECORD_TYPE_MISMATCH);
        }

        if (!Value.isNull(recordMapValue)) {
            RecordMap recordMap = (RecordMap) recordMapValue.getValue();
            if (!recordMap.getRecordTypeUuid().equals(recordTypeUuidField)) {
                throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_RECORD_TYPE_MISMATCH);
            }
        }
    }

    /**
     * Loads all field data for the record type, picks the entry whose UUID matches the field and
     * returns the expression of its first validation metadata entry; any lookup that finds nothing
     * returns an empty string.
     */
    private String getRecordFieldMetadata(AppianScriptContext context, RecordField recordField) {
        String recordTypeUuid = recordField.getRecordTypeUuid();
        String fieldUuid = recordField.getRecordFieldData().getUuid();
        if (recordTypeUuid != null && fieldUuid != null) {
            try {
                RecordFieldData[] recordFieldDataList = context.getExpressionEnvironment()
                        .getRecordTypeFacade()
                        .getRecordFieldsData(recordTypeUuid);
                if (recordFieldDataList.length <= 0) {
                    return "";
                }
                Optional<RecordFieldData> fieldData = Arrays.asList(recordFieldDataList).stream()
                        .filter(recordFieldData -> recordFieldData.getUuid().equals(fieldUuid))
                        .findFirst();

                return fieldData.map(recordFieldData -> recordFieldData.getRecordFieldMetadataList().stream()
                                .filter(recordFieldMetadata -> recordFieldMetadata.getMetaDataType()
                                        == VALIDATION_METADATA_TYPE)
                                .findFirst()
                                .map(RecordFieldMetadata::getMetaDataExpression)
                                .orElse(""))
                        .orElse("");
            } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                // Both lookup failures are reported as insufficient privileges, with the original
                // exception kept as the cause.
                throw new AppianRuntimeException(ErrorCode.INSUFFICIENT_PRIVILEGES, e);
            }
        }

        return "";
    }

    /**
     * Builds bindings from the map's identifier value and the map itself; the InvalidTypeException
     * branch is not reached from eval, which returns early when the value is not a RecordMap.
     */
    private AppianBindings createRecordVariableBindings(Value<?> input) throws InvalidTypeException {
        if (input.getValue() instanceof RecordMap) {
            Value<RecordMap> recordMapValue = (Value<RecordMap>) input;
            Value<?> recordIdentifierValue =
                    recordMapValue.getValue().getIdentifierValue();
            AppianBindings bindings = new RecordVariableBindings(recordIdentifierValue, recordMapValue);
            // The boolean is built from the integer 1, giving true for the supportsFieldReferences
            // record type property.
            bindings.set(
                    Domain.RECORD_TYPE_PROPERTY, "supportsFieldReferences", Type.BOOLEAN.valueOf(Integer.valueOf(1)));
            return bindings;
        }

        throw new InvalidTypeException("Input must contain a RecordMap");
    }

    /**
     * Replaces each ValidationMessage entry in place with a variant holding the string of its
     * message field and leaves Text entries as they are; any other type aborts the call, so one
     * bad entry fails all validations.
     */
    @SuppressWarnings({"rawtypes"})
    private static void processValidationResult(Variant[] validationResult, AppianScriptContext context)
            throws AppianRuntimeException {
        for (int i = 0; i < validationResult.length; i++) {
            if (VALIDATION_MESSAGE.equalsIgnoreCase(validationResult[i].getType().getQName().getLocalPart())) {
                validationResult[i] = Type.VARIANT.castStorage(
                        Type.STRING.valueOf(
                                ((com.torneno.core.data.Record) validationResult[i].getValue())
                                        .get(MESSAGE)
                                        .toString()),
                        context.getSession());
            } else if (!TEXT.equalsIgnoreCase(validationResult[i].getType().getQName().getLocalPart())) {
                throw new AppianRuntimeException(ErrorCode.APPLY_VALIDATIONS_INVALID_RETURN_TYPE);
            }
        }
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        // The function is offered in every evaluation environment type.
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }
}
