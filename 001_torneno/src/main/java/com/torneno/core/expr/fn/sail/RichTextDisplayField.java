/*
 * Builds a rich text display field record from the function's arguments. eval0 maps each argument
 * to its name through Params, reads the optional scalar settings with empty-string or false
 * defaults, checks the alignment, and sends the required value through
 * RichTextDisplayFieldTraversal, which wraps it as formatted text, converts allowed raw items and
 * rejects unsupported ones. The finished record is given a UI component id and passed to the
 * environment's validation. Error messages come from a function looked up by name at call time and
 * are raised as IssuedException.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RichTextDisplayFieldConstants;
import com.torneno.core.expr.portable.collections.ImmutableSet;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.op.TypeEvaluable;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;

@SuppressFBWarnings("SE_BAD_FIELD")
public class RichTextDisplayField extends PublicFunction {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(Domain.SYS, "richtextdisplayfieldinner");

  /**
   * Returned by Params.getParamIndex for an argument that was not supplied; every optional read in
   * eval0 compares against it.
   */
  private static final int KEYWORD_UNSPECIFIED = -1;

  private static final String LABEL = "label";
  private static final String LABEL_POSITION = "labelPosition";
  private static final String INSTRUCTIONS = "instructions";
  private static final String VALUE = "value";
  /**
   * Output field name for the alignment: callers supply it as align, and it is validated and then
   * stored under this name. It is not in PARAM_LIST, so it cannot be passed directly.
   */
  private static final String VALUE_ALIGNEMENT = "valueAlignment";
  private static final String HELP_TOOLTIP = "helpTooltip";
  private static final String ACCESSIBILITY_TEXT = "accessibilityText";
  private static final String ALIGN = "align";
  private static final String PREVENT_WRAPPING = "preventWrapping";
  private static final String TOOLTIP = "tooltip";
  private static final String MARGIN_ABOVE = "marginAbove";
  private static final String MARGIN_BELOW = "marginBelow";
  private static final String NUMBER_OF_LINES = "numberOfLines";
  private static final String REMOVE_BROWSER_TOOLTIP = "removeBrowserTooltip";

  /**
   * Positional order used when no keywords are given: the i-th value takes the i-th name, so the
   * fourth positional value is align and the fifth is value.
   */
  private static final String[] PARAM_LIST = new String[] {
    LABEL,
    LABEL_POSITION,
    INSTRUCTIONS,
    ALIGN,
    VALUE,
    HELP_TOOLTIP,
    ACCESSIBILITY_TEXT,
    PREVENT_WRAPPING,
    TOOLTIP,
    MARGIN_ABOVE,
    MARGIN_BELOW,
    NUMBER_OF_LINES,
    REMOVE_BROWSER_TOOLTIP
  };

  /**
   * Shared by all calls. Its constructor key is used for items nested deeper in the tree, while
   * getValue passes its own key for the top-level value.
   */
  private final RichTextDisplayFieldTraversal traverse;

  public RichTextDisplayField(RichTextTypes richTextTypes) {
    traverse = new RichTextDisplayFieldTraversal("sysrule.richTextItem.invalidValueType", richTextTypes);
  }

  @Override
  public boolean supportsKeywords() {
    return true;
  }

  /**
   * Matching is exact and case-sensitive, so "left" is rejected.
   */
  private static ImmutableSet VALID_ALIGNMENTS = ImmutableSet.ofArray(new String[] {"LEFT", "CENTER", "RIGHT"});

  private static String RESOURCE_APPIAN_INTERNAL = "resource_appian_internal";
  /**
   * Looks the message function up by name in the expression environment on every call, evaluates
   * it with params (a message key followed by its arguments) and renders the result as a string.
   * Any failure in the lookup or the evaluation propagates.
   */
  static String resourceAppianInternal(AppianScriptContext context, Value[] params, EvalPath evalPath) throws Exception {
    Evaluable rai = context.getExpressionEnvironment().getFunctionRepository().getFunction(RESOURCE_APPIAN_INTERNAL);
    return rai.eval(evalPath, null, params, context).toString(context);
  }

  /**
   * Never returns normally; it always throws. Callers write throw in front of the call so the
   * compiler sees that path end. If building the message fails, the thrown exception carries that
   * failure's text and cause instead.
   */
  public static IssuedException resourceAppianInternalException(AppianScriptContext context, Value[] params, EvalPath evalPath) {
    String msg = null;
    try {
      msg = resourceAppianInternal(context, params, evalPath);
    } catch (Exception e) {
      msg = e.toString();
      throw new IssuedException(msg, e);
    }
    throw new IssuedException(msg);
  }

  /**
   * A null value gives an empty alignment. Otherwise the string form must be in VALID_ALIGNMENTS,
   * or an error with the invalid-align key and the field label is thrown.
   */
  private static String validateAlignment(Value alignmentValue, String label, AppianScriptContext context, EvalPath evalPath) {
    if (alignmentValue.isNull()) return "";

    String alignment = alignmentValue.toString(context);
    if (VALID_ALIGNMENTS.contains(alignment)) {
      return alignment;
    }
    throw resourceAppianInternalException(context,
      new Value[] { Type.STRING.valueOf("sysrule.richTextDisplayField.invalidAlignValue"), Type.STRING.valueOf(label) }, evalPath);
  }

  /**
   * Wraps the raw value as the middle of FormattedText's three fields, the values. It then checks
   * and converts those values with apply, using the display-field message key, and lets eval walk
   * the whole tree so nested rich text is checked too. The result is boxed in a Variant for the
   * record's value field.
   */
  private Variant getValue(
      Value value,
      AppianScriptContext context,
      String label,
      EvalPath evalPath
  ) {
    Type formattedTextType = Type.getType("{http://www.appian.com/ae/types/2009}FormattedText");
    Variant[] variantValues = Type.LIST_OF_VARIANT.castStorage(value, context);
    Value formattedTextValue = formattedTextType.valueOf(new Record(formattedTextType, new Object[]{null, variantValues, null}));

    formattedTextValue = traverse.apply(formattedTextValue, "sysrule.richTextDisplayField.invalidValueType", label, context, evalPath);

    Value r = traverse.eval(formattedTextValue, label, context, evalPath);

    return new Variant(r);
  }

  /**
   * Maps each argument name to its index in the value array, and absent names read back as -1.
   * With keywords, the i-th keyword names the i-th value, and a repeated keyword keeps its last
   * index.
   */
  private static final class Params {
    private Map<String, Integer> paramIndices = new HashMap<>();

    public Params(String[] keywords, Value[] value) {
      // Null or empty keywords means a positional call, which is resolved by PARAM_LIST order.
      if (keywords != null && keywords.length > 0) {
        int length = value.length;
        for (int i = 0; i < length; i++) {
          String keyword = keywords[i];
          paramIndices.put(keyword, i);
        }
      } else {
        for (int i = 0; i < value.length; i++) {
          paramIndices.put(PARAM_LIST[i], i);
        }
      }
    }

    private int getParamIndex(String param) {
      Integer index = paramIndices.get(param);

      if (index == null)  return -1;

      return index;  // auto-unboxing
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

    public int getAccessibilityTextIndex() {
      return getParamIndex(ACCESSIBILITY_TEXT);
    }

    public int getPreventWrappingIndex() {
      return getParamIndex(PREVENT_WRAPPING);
    }

    public int getTooltipIndex() {
      return getParamIndex(TOOLTIP);
    }

    public int getMarginAboveIndex() {
      return getParamIndex(MARGIN_ABOVE);
    }

    public int getMarginBelowIndex() {
      return getParamIndex(MARGIN_BELOW);
    }

    public int getNumberOfLinesIndex() {
      return getParamIndex(NUMBER_OF_LINES);
    }

    public int getRemoveBrowserTooltipIndex() {
      return getParamIndex(REMOVE_BROWSER_TOOLTIP);
    }
  }

  /**
   * The only entry point that builds a result. Body metrics start here and stop in finally, so the
   * measurement is closed even when validation or argument checks throw.
   */
  @Override
  public Value eval0(EvalPath evalPath, String[] keywords, Value[] value, AppianScriptContext context) {
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      Params params = new Params(keywords, value);

      Type<Record> richTextDisplayFieldType = Type.getType(RichTextDisplayFieldConstants.QNAME);

      // The label is read before the other settings because validateAlignment and getValue put it
      // into their error messages.
      String label = params.getLabelIndex() != KEYWORD_UNSPECIFIED ? value[params.getLabelIndex()].toString(context) : "";

      String instructions = params.getInstructionsIndex() != KEYWORD_UNSPECIFIED ? value[params.getInstructionsIndex()].toString(context) : "";

      String labelPosition = params.getLabelPositionIndex() != KEYWORD_UNSPECIFIED
        ? value[params.getLabelPositionIndex()].toString(context) : "";

      String valueAlignment =
        params.getAlignIndex() != KEYWORD_UNSPECIFIED
          ? validateAlignment(value[params.getAlignIndex()], label, context, evalPath) : "";

      String helpTooltip = params.getHelpTooltipIndex() != KEYWORD_UNSPECIFIED ? value[params.getHelpTooltipIndex()].toString(context) : "";

      String accessibilityText = params.getAccessibilityTextIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getAccessibilityTextIndex()].toString(context) : "";

      // Flags default to false and are read with booleanValue rather than toString.
      boolean preventWrapping = params.getPreventWrappingIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getPreventWrappingIndex()].booleanValue() : false;

      String tooltip = params.getTooltipIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getTooltipIndex()].toString(context) : "";

      String marginAbove = params.getMarginAboveIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getMarginAboveIndex()].toString(context) : "";

      String marginBelow = params.getMarginBelowIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getMarginBelowIndex()].toString(context) : "";

      boolean removeBrowserTooltip = params.getRemoveBrowserTooltipIndex() != KEYWORD_UNSPECIFIED
          ? value[params.getRemoveBrowserTooltipIndex()].booleanValue() : false;

      int valueIndex = params.getValueIndex();
      // value is the only required argument; without it no record is built.
      if (valueIndex == KEYWORD_UNSPECIFIED) {
        throw new IllegalArgumentException("value missing");
      }

      // The value gets its own component id from the path extended by its argument index, for
      // example position 4 in a positional call. This keeps it apart from the id the whole record
      // later gets from the bare path.
      Value valueField = TypeEvaluable.assignUiComponentId(
          evalPath.addPosition(valueIndex),
          getValue(value[valueIndex], context, label, evalPath),
          context
      );

      FluentRecord fr = FluentRecord.create(richTextDisplayFieldType)
        .put(LABEL, label)
        .put(LABEL_POSITION, labelPosition)
        .put(INSTRUCTIONS, instructions)
        .put(VALUE, valueField)
        .put(VALUE_ALIGNEMENT, valueAlignment)
        .put(HELP_TOOLTIP, helpTooltip)
        .put(ACCESSIBILITY_TEXT, accessibilityText)
        .put(PREVENT_WRAPPING, preventWrapping)
        .put(TOOLTIP, tooltip)
        .put(MARGIN_ABOVE, marginAbove)
        .put(MARGIN_BELOW, marginBelow);

      // removeBrowserTooltip has not been put yet, so this passes only when the record's key set
      // already holds that field. Otherwise the flag is not written.
      if (fr.keySet().contains(REMOVE_BROWSER_TOOLTIP)) {
        fr.put(REMOVE_BROWSER_TOOLTIP, removeBrowserTooltip);
      }

      // numberOfLines is stored only when supplied, converted with intValue; otherwise no value is
      // put for it.
      if (params.getNumberOfLinesIndex() != KEYWORD_UNSPECIFIED) {
        fr.put(NUMBER_OF_LINES, value[params.getNumberOfLinesIndex()].intValue());
      }

      Record rtdf = fr.toRecord();
      // The whole record is given an id from the unextended path, then handed to the environment's
      // validation, whose result is returned.
      Value<Record> rtdfValue = TypeEvaluable.assignUiComponentId(evalPath, richTextDisplayFieldType.valueOf(rtdf), context);

      return validate(rtdfValue, context, evalPath);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  private static Value validate(Value recordValue, AppianScriptContext context, EvalPath evalPath) {
    return context.getExpressionEnvironment().getValidation().validate(recordValue, context, evalPath, null);
  }

  /**
   * The positional entry point always throws an error naming this function, so every result comes
   * through eval0.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    throw new ExpressionRuntimeException(ErrorCode.KEYWORD_MIXED_WITH_NON_KEYWORD, new Object[] { name });
  }
}
