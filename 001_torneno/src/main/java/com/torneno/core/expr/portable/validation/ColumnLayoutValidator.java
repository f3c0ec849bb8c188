/*
 * Checks each entry of a ColumnLayout's contents and throws on the first entry that may not sit
 * directly in a column; if every entry passes, the record is returned unchanged. validate resolves
 * each entry's type id and tests it in order against the form layout, column array layout and
 * column layout types, then the DISALLOWED_TYPES set, then the non-UI category. Nested layouts
 * draw down a budget read from the acceptableTopLevelChildren attribute. Designer-styled forms,
 * non-dashboard column arrays and column layouts flagged allowInColumn pass without using that
 * budget. Every attribute read goes through getDictionaryValueAtKey, and the _isAppianInjected
 * attribute chooses which of two error-code maps the failures use.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.BarChartSeriesConstants;
import com.torneno.core.expr.portable.cdt.ButtonWidgetConstants;
import com.torneno.core.expr.portable.cdt.ColumnArrayLayoutConstants;
import com.torneno.core.expr.portable.cdt.ColumnChartSeriesConstants;
import com.torneno.core.expr.portable.cdt.ColumnLayoutConstants;
import com.torneno.core.expr.portable.cdt.DocumentDownloadLinkConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.FormLayoutConstants;
import com.torneno.core.expr.portable.cdt.GridImageColumnConstants;
import com.torneno.core.expr.portable.cdt.GridTextColumnConstants;
import com.torneno.core.expr.portable.cdt.LineChartSeriesConstants;
import com.torneno.core.expr.portable.cdt.PieChartSeriesConstants;
import com.torneno.core.expr.portable.cdt.ProcessModelLinkConstants;
import com.torneno.core.expr.portable.cdt.ProcessTaskLinkConstants;
import com.torneno.core.expr.portable.cdt.RecordLinkConstants;
import com.torneno.core.expr.portable.cdt.SafeLinkConstants;
import com.torneno.core.expr.portable.cdt.UiConfigConstants;
import com.torneno.core.expr.portable.collections.ImmutableCollections;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ColumnLayoutValidator extends Validator {

  /**
   * getComponentNames returns this set, which ties this validator to records of the ColumnLayout
   * component.
   */
  private static Set<String> COMPONENT_NAMES = Collections.singleton("ColumnLayout");
  /**
   * Attribute key; only an Integer value of 1 switches validate to the INJECTED_MESSAGES codes.
   */
  private static final String INJECTED_COLUMN_PATH = "_isAppianInjected";

  /**
   * Type ids of components that may never appear directly in the contents. A match fails with
   * CONTENTS_CONTAIN_ILLEGAL_UI, and the type is named in the error. The ids are resolved once,
   * when the class is initialised.
   */
  static final Set<Long> DISALLOWED_TYPES = ImmutableCollections.setOf(
      Type.getType(SafeLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(ButtonWidgetConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(GridTextColumnConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(UiConfigConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(RecordLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(ProcessModelLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(ProcessTaskLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(DynamicLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(DocumentDownloadLinkConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(BarChartSeriesConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(LineChartSeriesConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(PieChartSeriesConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(ColumnChartSeriesConstants.QNAME.toString()).getDatatype().getId(),
      Type.getType(GridImageColumnConstants.QNAME.toString()).getDatatype().getId());
  
  /**
   * Failure kinds; each needs an entry in both NORMAL_MESSAGES and INJECTED_MESSAGES, or
   * messages.get would hand a null code to the exception.
   */
  private static enum ErrorType {

    CONTENTS_CONTAIN_NULL,
    CONTENTS_CONTAIN_FORM,
    CONTENTS_CONTAIN_COL_ARRAY,
    CONTENTS_CONTAIN_COL,
    CONTENTS_CONTAIN_ILLEGAL_UI,
    CONTENTS_CONTAIN_NON_UI,
  }
  private static final Map<ErrorType, ErrorCode> NORMAL_MESSAGES = buildNormalMessagesMap();
  
  /**
   * The map is wrapped unmodifiable because it is a shared static looked up by every validate
   * call.
   */
  private static Map<ErrorType, ErrorCode> buildNormalMessagesMap() {
    final Map<ErrorType, ErrorCode> builder = new HashMap<>();
    builder.put(ErrorType.CONTENTS_CONTAIN_NULL, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_CONTAINING_NULL);
    builder.put(ErrorType.CONTENTS_CONTAIN_FORM, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_FORM_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_COL_ARRAY, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_COLUMN_ARRAY_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_COL, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_COLUMN_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_ILLEGAL_UI, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_ILLEGAL_UI);
    builder.put(ErrorType.CONTENTS_CONTAIN_NON_UI, ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_NON_UI);
    return Collections.unmodifiableMap(builder);
  }

  private static final Map<ErrorType, ErrorCode> INJECTED_MESSAGES = buildInjectedMessagesMap();

  /**
   * Holds the same keys as the normal map but points at the injected-column error codes, so both
   * maps stay interchangeable in validate.
   */
  private static Map<ErrorType, ErrorCode> buildInjectedMessagesMap() {
    final Map<ErrorType, ErrorCode> builder = new HashMap<>();
    builder.put(ErrorType.CONTENTS_CONTAIN_NULL, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_CONTAINING_NULL);
    builder.put(ErrorType.CONTENTS_CONTAIN_FORM, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_FORM_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_COL_ARRAY, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_COLUMN_ARRAY_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_COL, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_COLUMN_LAYOUT);
    builder.put(ErrorType.CONTENTS_CONTAIN_ILLEGAL_UI, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_ILLEGAL_UI);
    builder.put(ErrorType.CONTENTS_CONTAIN_NON_UI, ErrorCode.TYPE_VALIDATION_INJECTED_COLUMN_LAYOUT_CONTENTS_NON_UI);
    return Collections.unmodifiableMap(builder);
  }

  /**
   * Style values that let a column array in the first position earn one extra top-level layout
   * slot.
   */
  private static final Set<String> INFO_STYLES = ImmutableCollections.setOf(
        "DEFAULT",
        "INFO",
        "WARNING",
        "ERROR"
    );

  @Override
  public Record validate(final Record record, final AppianScriptContext context) {
    // Chosen once per record, so every failure for this layout reports codes from the same family.
    final Map<ErrorType, ErrorCode> messages = hasInjectedColumnAttribute(record) ? INJECTED_MESSAGES : NORMAL_MESSAGES;
    Object[] contents = getContents(record);
    if (contents == null) { /* no contents to validate */
      return record;
    }
    // Budget of plain nested layouts; 0 when the attribute is missing or not an Integer. With a
    // value of 1, one plain form passes and a second plain form throws CONTENTS_CONTAIN_FORM.
    int topLevelLayoutsAllowed = getNumberTopLevelLayoutsAllowed(record);
    // Reported in errors but advanced only in the final else branch, so layout entries do not move
    // it. For contents [text field, column layout with allowInColumn, button], the button is
    // reported at position 2.
    int index = 1; /* column positions are 1-based */
    for (Object content : contents) {
      // Null elements and variants holding null are both rejected before the cast on the next
      // line.
      if (content == null || ((Variant) content).isNull()) {
        throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_NULL), index);
      }

      Variant variant = (Variant) content;
      Type type = variant.getType();
      Long typeId = type.getTypeId();
      // A form with a designer customStyle is free; any other form consumes one budget slot or
      // fails once the budget reaches 0.
      if (typeId.equals(Type.getType(FormLayoutConstants.QNAME.toString()).getDatatype().getId())) {
        if (!formHasDesignerStyling(variant)) {
          if (topLevelLayoutsAllowed <= 0) {
            throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_FORM), index);
          }
          topLevelLayoutsAllowed--;
        }
        /* else designer styling -> it is fine to have a form in the top level */
      } else if (typeId.equals(Type.getType(ColumnArrayLayoutConstants.QNAME.toString()).getDatatype().getId())) {
        // Only a column array marked as a top-level dashboard (isTopLevelComponent 1) and not
        // designer top-level counts against the budget.
        if (!isDesignerTopLevel(variant) && isTopLevelDashboard(variant)) {
          // The test holds while no ordinary component has yet advanced index. The bonus slot is
          // consumed again at the decrement below, so with a budget of 0 an info-styled leading
          // array passes (0 → 1 → 0).
          if (index == 1 && hasInfoStyling(variant)) {
            topLevelLayoutsAllowed ++;
          }
          if (topLevelLayoutsAllowed <= 0) {
            throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_COL_ARRAY), index);
          }
          topLevelLayoutsAllowed--;
        }
        /* else designer-specific or non-dashboard column array -> it is fine to have a column array in the top level */
      } else if (typeId.equals(Type.getType(ColumnLayoutConstants.QNAME.toString()).getDatatype().getId())) {
        // A column layout uses the budget unless its allowInColumn attribute is true.
        if (!isAllowedInColumn(variant)) {
          if (topLevelLayoutsAllowed <= 0) {
            throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_COL), index);
          }
          topLevelLayoutsAllowed--;
        }
        /* else allowInColumn is true. We allow it and we don't increment the index */
      } else if (DISALLOWED_TYPES.contains(typeId)) { /*  An actual component in the top-level */
        throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_ILLEGAL_UI), Type.getType(typeId), index);
      } else if (Type.getType(typeId).getUI() == Type.UI.NON_UI) {
        throw new ExpressionRuntimeException(messages.get(ErrorType.CONTENTS_CONTAIN_NON_UI), Type.getType(typeId), index);
      } else {
        // Reached only by ordinary UI components, which are the entries the reported position
        // counts.
        index++;
      }
    }

    return record;

  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  /**
   * A null contents value is its own error, distinct from a null element. A non-null value is cast
   * directly to an object array.
   */
  private Object[] getContents(final Record record) {
    int index = record.getIndex("contents");
    final Value c = record.getValueAtIndex(index);
    if (c.isNull()) {
      throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_COLUMN_LAYOUT_CONTENTS_NULL);
    }
    return (Object[]) c.getValue();
  }

  /**
   * An allowInColumn attribute that is missing, or has no attributes dictionary, counts as false.
   */
  private boolean isAllowedInColumn(Variant column) {
    Record form = (Record) column.getValue();
    Value allowInColumn = getDictionaryValueAtKey(form, "allowInColumn");
    if (allowInColumn != null) {
      return allowInColumn.booleanValue();
    }
    return false;
  }

  /**
   * Only an Integer value is honoured; a value of any other class gives a budget of 0.
   */
  private int getNumberTopLevelLayoutsAllowed(Record record) {
    Value intValue = getDictionaryValueAtKey(record, "acceptableTopLevelChildren");
    if (intValue != null && intValue.getValue() instanceof Integer) {
      return ( (Integer) intValue.getValue()).intValue();
    }
    return 0;
  }

  /**
   * Compares the value's string form with "true", so any value whose toString is "true" qualifies.
   */
  private static boolean isDesignerTopLevel(final Variant variant) {
    if (variant == null || !(variant.getValue() instanceof Record)) {
      return false;
    }
    Record record = (Record) variant.getValue();
    Value style = getDictionaryValueAtKey(record, "isDesignerTopLevel");
    return style != null && style.toString().equals("true");
  }
  
  /**
   * Read from the record's own fields, not the attributes dictionary. Through equals(1) it matches
   * only an Integer 1, so for example a Long 1 does not qualify.
   */
  private static boolean isTopLevelDashboard(final Variant variant) {
    if (variant == null || !(variant.getValue() instanceof Record)) {
      return false;
    }
    Record record = (Record) variant.getValue();
    Object isTopLevelComponent = record.get("isTopLevelComponent");
    return isTopLevelComponent != null && isTopLevelComponent.equals(1);
  }

  /**
   * The raw style value must equal one of the INFO_STYLES strings exactly.
   */
  private static boolean hasInfoStyling(final Variant variant) {
    if (variant == null || !(variant.getValue() instanceof Record)) {
      return false;
    }
    Record record = (Record) variant.getValue();
    Value style = getDictionaryValueAtKey(record, "style");
    return style != null && INFO_STYLES.contains(style.getValue());
  }

  /**
   * Any value other than Integer 1, including a missing attribute, selects the normal messages.
   */
  private static boolean hasInjectedColumnAttribute(final Record value) {
    Value injectedColumnAttribute = getDictionaryValueAtKey(value, INJECTED_COLUMN_PATH);
    if (injectedColumnAttribute != null && injectedColumnAttribute.getValue() instanceof Integer) {
      return ((Integer) injectedColumnAttribute.getValue()).intValue() == 1;
    }
    return false;
  }

  /**
   * customStyle values that exempt a form layout from the top-level budget.
   */
  private static final Set<String> desigerFormStyles = ImmutableCollections.setOf(
    "EXPD_DESIGN_PANE",
    "EXPD_DESIGN_PANE_SELECTED",
    "APP_DESIGN_PANE"
  );
  
  /**
   * The variant's value is cast straight to Record. The customStyle value is compared by its
   * string form.
   */
  private static boolean formHasDesignerStyling(final Variant variant) {
    Record form = (Record) variant.getValue();
    Value style = getDictionaryValueAtKey(form, "customStyle");
    if (style != null && style.getValue() != null) {
      return desigerFormStyles.contains(style.getValue().toString());
    }
    return  false;
  }
  
  private static Value getDictionaryValueAtKey(Record component, String key) {
    if (component.get("@attributes") instanceof Record) {
      component = (Record) component.get("@attributes");
      if (component.getAtIndex(0) instanceof Dictionary) {
        Dictionary d = (Dictionary) component.getAtIndex(0);
        return d.getValue(key);
      }
    }
    return null;
  }
}
