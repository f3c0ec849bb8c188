package com.torneno.core.expr.fn;

import com.torneno.core.Data;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.fn.text.ToString;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.AnyLinkFieldConstants;
import com.torneno.core.expr.portable.cdt.ButtonLayoutConstants;
import com.torneno.core.expr.portable.cdt.FieldLayoutConstants;
import com.torneno.core.expr.portable.cdt.ImageGalleryFieldConstants;
import com.torneno.core.expr.portable.cdt.ImageSize2;
import com.torneno.core.expr.portable.cdt.ProgressBarFieldConstants;
import com.torneno.core.expr.portable.cdt.RecordActionWidgetConstants;
import com.torneno.core.expr.portable.cdt.RichTextDisplayFieldConstants;
import com.torneno.core.expr.portable.cdt.SelectableTreeConstants;
import com.torneno.core.expr.portable.cdt.TagGroupConstants;
import com.torneno.core.expr.portable.cdt.TimestampWidgetConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

/**
 * Checks the given array of components for use as the data of a grid field column.
 * Returns a map with the values, where unsupported components are replaced by their text,
 * or a map with an error message.
 */
public class ValidateGridFieldColumnData extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "validategridfieldcolumndata");
  /**
   * Eval-state flag read only when evaluation is inside a system rule.
   */
  private static final EvalState.Key<Value<Integer>> ALLOW_ALL_COMPONENTS = EvalState.generateNameKey("allowAllComponentsInGridField");
  private static final String HAS_ERROR_KEY = "hasError";
  private static final String ERROR_MESSAGE_KEY = "errorMessage";
  private static final String VALUES_KEY = "values";
  private static final String IMAGES_PARAMETER_KEY = "images";
  private static final String SIZE_PARAMETER_KEY = "size";

  private static final String BUNDLE_NAME = "text.java.com.torneno.core.validation.ValidationErrorMessages";
  private static final String INVALID_IMAGE_SIZE_ERROR_KEY = "gridFieldColumn.error.imageField.invalidSize";
  private static final String MULTIPLE_IMAGES_ERROR_KEY = "gridFieldColumn.error.imageField.multipleImages";

  /**
   * Component types kept as they are; a field layout is judged by its contents instead, using the
   * next set.
   */
  private final Set<QName> validTypes = Stream.of(
      AnyLinkFieldConstants.QNAME,
      ButtonLayoutConstants.QNAME,
      ImageGalleryFieldConstants.QNAME,
      ProgressBarFieldConstants.QNAME,
      RichTextDisplayFieldConstants.QNAME,
      TimestampWidgetConstants.QNAME,
      SelectableTreeConstants.QNAME
      )
      .collect(Collectors.toSet());

  /**
   * A field layout is valid only when its contents have one of these types.
   */
  private final Set<QName> validFieldLayoutContentsTypes = Stream.of(
      TagGroupConstants.QNAME,
      RecordActionWidgetConstants.QNAME)
      .collect(Collectors.toSet());

  /**
   * Every ImageSize2 name except FIT, compared against the component's size string.
   */
  private final Set<String> validImageSizes = Arrays.stream(ImageSize2.values())
      .filter((imageSize) -> !imageSize.name().equals(ImageSize2.FIT.toString()))
      .map((imageSize) -> imageSize.name())
      .collect(Collectors.toSet());

  private final ToString toString = new ToString();

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Exactly three arguments. The data comes first; the other two are used only as message
    // replacements in getErrorMap.
    ParameterCountException.check(value, 3,3);

    Value dataValues = value[0];
    if (Value.isNull(dataValues)) {
      return dataValues;
    }
    Object data = dataValues.getValue();

    // Defaults to false when the flag is absent or evaluation is outside a system rule.
    boolean allowAllComponents = evalPath.isInsideSysRule() &&
        evalPath.getEvalState(ALLOW_ALL_COMPONENTS).orElseGet(() -> Value.FALSE).booleanValue();

    // Data that is not a Variant array falls through and is returned unchanged at the end.
    if (data instanceof Variant[]) {
      final Variant[] dataVariant = (Variant[]) data;
      final int length = dataVariant.length;
      final Variant[] results = new Variant[length];

      for (int i = 0; i < length; i++) {
        Variant dataItem = dataVariant[i];
        QName q = dataItem.getType().getQName();

        // An unsupported component becomes a Variant of its text from ToString, and its image
        // checks are skipped.
        if (!isValidComponentType(dataItem, q) && !allowAllComponents) {
          results[i] = new Variant(toString.eval(evalPath, new Value[]{dataItem}, context));
        }
        else {
          // Image checks also run on a component kept only because all components are allowed.
          if (ImageGalleryFieldConstants.QNAME.equals(q)) {
            Value size = Data.select(dataItem.getRuntimeValue(),
                new Value[]{Type.STRING.valueOf(SIZE_PARAMETER_KEY)}, Type.STRING.nullValue(), context.getSession());
            // A null size is accepted; any other value must be an allowed size name, and the first
            // failure ends the whole call.
            if (!Value.isNull(size) && !validImageSizes.contains(size.getValue())) {
              return getErrorMap(value, INVALID_IMAGE_SIZE_ERROR_KEY, context, size.getValue());
            }

            Value images = Data.select(dataItem.getRuntimeValue(),
                new Value[]{Type.STRING.valueOf(IMAGES_PARAMETER_KEY)}, Type.LIST_OF_VARIANT.nullValue(), context.getSession());
            // Length of the images list; for example, 2 images gives the multiple-images error
            // with 2 as the last replacement.
            int numImages = images.getLength();
            if (numImages > 1) {
              return getErrorMap(value, MULTIPLE_IMAGES_ERROR_KEY, context, numImages);
            }
          }
          results[i] = dataItem;
        }
      }

      // Built only when every item passed, so an error map never carries partial values.
      Map<String, Value> resultsMap = new HashMap<>();
      resultsMap.put(HAS_ERROR_KEY, Value.FALSE);
      resultsMap.put(VALUES_KEY, Type.LIST_OF_VARIANT.valueOf(results));

      return Type.MAP.valueOf(ImmutableDictionary.of(resultsMap));
    }

    return dataValues;
  }

  /**
   * Replacements are ordered as value[1], value[2], then the extra values, so the bundle message
   * sees them in that order.
   */
  private Value getErrorMap(Value[] value, String errorKey, AppianScriptContext context, Object... additionalReplacements) {
    Map<String, Value> resultsMap = new HashMap<>();
    Object[] replacements = Stream.concat(
        Arrays.stream(new Object[]{value[1].getValue(), value[2].getValue()}),
        Arrays.stream(additionalReplacements))
        .toArray();
    resultsMap.put(HAS_ERROR_KEY, Value.TRUE);
    resultsMap.put(ERROR_MESSAGE_KEY, Type.STRING.valueOf(
        ResourceFromBundleAppianInternal.getInternationalizedValue(BUNDLE_NAME, errorKey, context.getLocale(), replacements)));
    return Type.MAP.valueOf(ImmutableDictionary.of(resultsMap));
  }

  private boolean isValidComponentType(Variant dataItem, QName q) {
    if (q.equals(FieldLayoutConstants.QNAME)) {
      // Assumes a field layout's value is a Record with a Variant under contents; missing contents
      // counts as invalid.
      Variant contents = (Variant) ((com.torneno.core.data.Record) dataItem.getValue()).get("contents");
      if (contents == null) {
        return false;
      }
      return validFieldLayoutContentsTypes.contains(contents.getType().getQName());
    }
    return validTypes.contains(q);
  }
}
