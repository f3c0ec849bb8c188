/*
 * Builds the record for a rich text display field from keyword or positional arguments and checks
 * it. eval0 maps argument names to positions through Params, reads label, label position,
 * instructions and help tooltip as strings, and validates the alignment. It then hands the value
 * to getValue, which wraps it in a FormattedText record and runs it through
 * RichTextDisplayFieldTraversal to convert raw items and reject unsupported ones. The finished
 * record gets a UI component id from the evaluation path and is then passed to the shared
 * Validation bean. Errors are raised through resourceAppianInternalException, which resolves a
 * message from a bundle key and the field label.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.Constants;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.data.validation.Validation;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.util.FluentRecord;
import com.torneno.process.expression.ExpressionEvaluator;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableSet;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class RichTextDisplayField extends Function implements Constants{

	private static final long serialVersionUID = 1L;
    /**
     * Filled from the application context on the first call to validate and reused after that.
     */
    private static Validation validation;

	public static final Id FUNCTION_ID = new Id(Domain.SYS, "richtextdisplayfieldinner");

	/**
	 * Marks a parameter that was not supplied; Params returns it when a name has no recorded
	 * index.
	 */
	private static final int KEYWORD_UNSPECIFIED = -1;

	private static final String LABEL = "label";
	private static final String LABEL_POSITION = "labelPosition";
	private static final String INSTRUCTIONS = "instructions";
	private static final String VALUE = "value";
	/**
	 * Output field name for the alignment in the built record; the input keyword is ALIGN.
	 */
	private static final String VALUE_ALIGNEMENT = "valueAlignment";
	private static final String HELP_TOOLTIP = "helpTooltip";
	private static final String ALIGN = "align";

	/**
	 * Positional order used when no keywords are given: the third positional argument maps to
	 * instructions and the fourth to align, for example.
	 */
	private static final String[] PARAM_LIST = new String[] {LABEL, LABEL_POSITION,INSTRUCTIONS, ALIGN, VALUE, HELP_TOOLTIP};

	@Override
	public boolean supportsKeywords() {
		return true;
	}

	private static ImmutableSet VALID_ALIGNMENTS = ImmutableSet.of("LEFT","CENTER","RIGHT");

	private static String RESOURCE_APPIAN_INTERNAL = "resource_appian_internal";

	/**
	 * Resolves the resource_appian_internal function and evaluates it with the given parameters,
	 * returning the result as a string.
	 */
	static String resourceAppianInternal(AppianScriptContext context, Value[] params) throws Exception
    {
        Evaluable evaluable = ExpressionEvaluator.getInstance().resolve(RESOURCE_APPIAN_INTERNAL);
        return evaluable.eval(null, null, params, context).toString(context);
    }

	/* Embed resource in the exception to aid in debugging */
	public static IssuedException resourceAppianInternalException(AppianScriptContext context, Value[] params) {
	    // Always ends in a throw; the return type only lets callers write throw around the call.
	    // If resolving the message fails, the thrown exception carries that failure's text and
	    // keeps it as the cause.
	    String msg = null;

        try {
            msg = resourceAppianInternal(context, params);
        } catch (Exception e) {
            msg = e.toString();
            throw new IssuedException(msg, e);
        }

        throw new IssuedException(msg);
	}

	private static String validateAlignment(Value alignmentValue, String label, AppianScriptContext context)
	{
		//Alignment value is optional; alignment returned by SAIL for a null value is empty-string.
		if (alignmentValue.isNull())
			return "" ;

		String alignment = alignmentValue.toString(context);

		// Matching is exact and case-sensitive, so a value such as "left" fails and reaches the
		// throw below with the invalidAlignValue key and the label.
		if (VALID_ALIGNMENTS.contains(alignment))
			return alignment;

        throw resourceAppianInternalException(context, new Value[] {
            Type.STRING.valueOf("sysrule.richTextDisplayField.invalidAlignValue"),
            Type.STRING.valueOf(label)
        });
	}

	/**
	 * Wraps the supplied items as the single field of a FormattedText record, checks the record's
	 * own values with the field-level invalidValueType key, then walks nested content with the
	 * richTextItem key. A non-empty alignment is rejected if any applied value along the way was a
	 * FormattedList.
	 */
	private static Variant getValue(Value value, AppianScriptContext context, String alignmentValue,String label)
	{
		Type formattedTextType = Type.getType("{http://www.appian.com/ae/types/2009}FormattedText");
		Variant[] variantValues = Type.LIST_OF_VARIANT.castStorage(value, context);
		Value formattedTextValue = formattedTextType.valueOf(new Record(formattedTextType, new Object[]{variantValues}));
		formattedTextValue = RichTextDisplayFieldTraversal.apply(formattedTextValue, "sysrule.richTextDisplayField.invalidValueType", label, context).getValue();

		RichTextDisplayFieldTraversal traverse = new RichTextDisplayFieldTraversal("sysrule.richTextItem.invalidValueType",label);
		Value result = traverse.eval(formattedTextValue,context);

		// alignmentValue comes from validateAlignment, so it is empty when no alignment was given
		// and the list check is then skipped.
		if (traverse.isListEverUsed() && alignmentValue != null && alignmentValue.length() != 0)
		{
            throw resourceAppianInternalException(context, new Value[] {
                Type.STRING.valueOf("sysrule.richTextDisplayField.invalidListAlignValue"),
                Type.STRING.valueOf(label)
            });
		}

		return new Variant(result);
	}

	/**
	 * Maps parameter names to argument positions. With keywords, each keyword maps to its own
	 * position and a repeated keyword keeps the last one; keywords must be at least as long as the
	 * argument array. Without keywords, positions follow PARAM_LIST, so there may be at most six
	 * arguments.
	 */
	private final static class Params
	{
		//map from param name to index, 0-based, in params list

		private Map<String, Integer> paramIndices;

		public Params(String[] keywords, Value[] value)
		{
			paramIndices = new HashMap<String, Integer>();

			// Example: keywords {"value","label"} give value index 0 and label index 1, while
			// align stays KEYWORD_UNSPECIFIED; keywords not in PARAM_LIST are recorded but never
			// read.
			if (keywords != null && keywords.length > 0) {
				int length = value.length;
				for (int i = 0; i < length; i++) {
					String kw = keywords[i];
					paramIndices.put(kw, i);
				}
			} else {
				for (int i = 0; i < value.length; i++)
					paramIndices.put(PARAM_LIST[i], i);
			}
		}

		private int getParamIndex(String param) {
			Integer index = paramIndices.get(param);
			if (index == null) return KEYWORD_UNSPECIFIED;
			else return index.intValue();
		}

		public int getLabelIndex() {
			return getParamIndex(LABEL);
		}

		public int getLabelPositionIndex() {
			return getParamIndex(LABEL_POSITION);
		}

		public int getInstructionsIndex() {
			return getParamIndex(INSTRUCTIONS);
		}

		public int getAlignIndex() {
			return getParamIndex(ALIGN);
		}

		public int getValueIndex() {
			return getParamIndex(VALUE);
		}

		public int getHelpTooltipIndex() {
			return getParamIndex(HELP_TOOLTIP);
		}

	}

		/**
		 * Metrics timing starts before any work and stops in the finally block, so it is closed
		 * even when an argument check or validation throws.
		 */
		@Override
		public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {

		ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
		try {
			Params params = new Params(keywords, value);

			Type<Record> richTextDisplayFieldType = Type.getType(new QName("http://www.appian.com/ae/types/2009",
					"RichTextDisplayField"));

			// Missing optional text arguments default to the empty string rather than null.
			String label ="";
			if(params.getLabelIndex() !=KEYWORD_UNSPECIFIED )
				label = value[params.getLabelIndex()].toString(context);

			String instructions = "";
			if(params.getInstructionsIndex() != KEYWORD_UNSPECIFIED)
			instructions= value[params.getInstructionsIndex()].toString(context);

			String labelPosition = "";
			if(params.getLabelPositionIndex() != KEYWORD_UNSPECIFIED )
				labelPosition = value[params.getLabelPositionIndex()].toString(context);

			String valueAlignment = "";
			//Alignment value is optional, hence not validated against missing value error

			if (params.getAlignIndex()!= KEYWORD_UNSPECIFIED)
				valueAlignment = validateAlignment(value[params.getAlignIndex()],label,context);

			String helpTooltip = "";
			if(params.getHelpTooltipIndex()!=KEYWORD_UNSPECIFIED)
				helpTooltip = value[params.getHelpTooltipIndex()].toString(context);

			Variant valueField;

			// value is the only required argument; without it evaluation fails with
			// IllegalArgumentException.
			if(params.getValueIndex() != KEYWORD_UNSPECIFIED )
				valueField = getValue(value[params.getValueIndex()],context,valueAlignment,label);
			else
				throw new IllegalArgumentException("value missing");


			FluentRecord fluentRecord = FluentRecord.create(richTextDisplayFieldType);

			fluentRecord = fluentRecord
				.put(LABEL, label)
				.put(LABEL_POSITION, labelPosition)
				.put(INSTRUCTIONS, instructions)
				.put(VALUE, valueField)
				.put(VALUE_ALIGNEMENT, valueAlignment)
				.put(HELP_TOOLTIP, helpTooltip);


			Record rtdf = fluentRecord .toRecord();
			// The UI component id is assigned using evalPath before validation, so validate sees
			// the final record.
			Value<Record> rtdfValue  = TypeEvaluable.assignUiComponentId(evalPath, richTextDisplayFieldType.valueOf(rtdf), context);

			return validate(rtdfValue,context);
		} finally {
			ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
		}
	}

	/**
	 * Throws an error if the RichTextDisplayField is invalid.
	 */
	private static Value validate(Value recordValue, AppianScriptContext context)
	{
		// The bean is looked up once and cached in the static field; the result of its validate
		// call is what eval0 returns.
		if (validation == null) {
			validation = ApplicationContextHolder.getBean(Validation.class);
		}
		return validation.validate(recordValue, context);
	}

	/**
	 * This path always throws KEYWORD_MIXED_WITH_NON_KEYWORD naming the function; the record is
	 * built only in eval0.
	 */
	@Override
	public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
		throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
	}

}
