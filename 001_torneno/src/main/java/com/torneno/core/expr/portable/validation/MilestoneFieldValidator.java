/*
 * Validates a milestone field record and returns a cleaned copy. It first applies the
 * label-position default, then reads "steps", "links" and "active" from that record. It requires
 * at least one step, no more links than steps, links that are records of a link kind, and an
 * active index that is null, -1 or within 1..steps. It then writes back a single-line label and
 * step labels with collapsed spacing. Each failure throws an ExpressionRuntimeException that
 * carries the field label.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.HasType;
import com.torneno.core.data.DefaultSession;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class MilestoneFieldValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("MilestoneField");
  private final HasLabelPositionValidator hasLabelPosition;

  public MilestoneFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }
  
  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    // The label is read before any other step and is passed into every error message and into
    // trimLabel.
    String label = (String) record.get("label");
    record = validateLabelPosition(record);
    
    // Each element is cast to String, so a step that is not a String fails with ClassCastException
    // instead of a validation error.
    String[] steps = null;
    Object value = record.get("steps");
    if (value != null) {
      Object[] objectArray = (Object[]) value;
      steps = new String[objectArray.length];
      for (int i = 0; i < objectArray.length; i++) {
        steps[i] = (String) objectArray[i];
      }
    }
    
    Object[] links = null;
    Object linksObject = record.get("links");
    if (linksObject != null) {
      links = (Object[]) linksObject;
    }
    
    Value active = record.getValue("active");
    // This must run before validateLengthOfLinks, which reads steps.length; it guarantees steps is
    // non-null and non-empty by then.
    validateSteps(label, steps);
    if(links != null) {
      validateLengthOfLinks(label, steps, links);
      validateLinks(label, links);
    }
    // Both trims return new records, so each result is reassigned. The active check afterwards
    // still uses the untrimmed steps array, whose length is the same.
    record = trimLabel(record, label);
    record = trimStepLabels(record, steps);
    validateActiveIndex(label, steps, active);
    return record;
  }
  
  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }

  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.MILESTONE_FIELD);
  }

  /**
   * Null entries are skipped. A non-null entry whose value is not a Record is rejected at once and
   * reported by its type name. Record values go to validateLink.
   */
  private <T extends HasType & Nullable> void validateLinks(String label, Object[] links) {
    for(int index = 0; index < links.length; index++) {
      Variant link = (Variant) links[index];
      if(isNull(link)) continue;
      Object value = link.getValue();
      if (value instanceof Record) {
        validateLink((Record) value, label, index);
      } else {
        failInvalidLinkType(label, (T) links[index]);
      }
    }
  }
    
  /**
   * Passes only when the record is null or Validators.isLinkKind accepts it.
   */
  private void validateLink(Record link, String label, int i) {
    if (!isNull(link) && !Validators.isLinkKind(link)) {
      failInvalidLinkType(label, link);
    }
  }

  private <T extends HasType & Nullable> void failInvalidLinkType(String label, T link) {
    throw new ExpressionRuntimeException(ErrorCode.TYPE_VALIDATION_MILESTONE_FIELD_INVALID_LINK_TYPE,
        new Object[]{label, Validators.typeName(link)});
  }

  /**
   * Example: 3 links with 2 steps throws with (label, 3, 2). Fewer links than steps is allowed.
   */
  private void validateLengthOfLinks(String label, String[] steps, Object[] links) {
    if (links.length > steps.length) {
      throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_MILESTONE_FIELD_LINKS_EXCEEDS_STEPS,
          new Object[]{label, links.length, steps.length});
    }
  }
  
  /**
   * A missing "steps" and an empty array both raise the same INVALID_STEPS error.
   */
  private void validateSteps(String label, String[] steps) {
    if (steps == null) {
      throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_MILESTONE_FIELD_INVALID_STEPS, new Object[]{label});
    }
    if (steps.length < 1) {
      throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_MILESTONE_FIELD_INVALID_STEPS, new Object[]{label});
    }
  }
  
  /**
   * The index is one-based. Null and -1 skip the check. With 3 steps, 1 to 3 pass, while 0 or 4
   * throw with (label, index, 3).
   */
  private void validateActiveIndex(String label, Object[] steps, Value activeValue) {
    Integer activeInteger = (Integer) activeValue.getValue();
    
    if (!activeValue.isNull() && activeInteger != -1) {
      int length = steps.length;
      if (activeInteger < 1 || activeInteger > length) {
        throw new ExpressionRuntimeException(ErrorCode.SAIL_VALIDATION_MILESTONE_FIELD_INVALID_ACTIVE,
            new Object[]{label, activeInteger, length});
      }
    }
  }
  
  /**
   * Trims the ends and replaces each run of CR/LF with one space, so " A\r\nB " becomes "A B".
   */
  private static Record trimLabel(Record record, String label) {
    String newLabel = label.trim().replaceAll("[\\r\\n]+", " ");
    record = record.set(DefaultSession.getDefaultSession(), "label", Type.STRING.valueOf(newLabel));
    return record;
  }
  
  private static Record trimStepLabels(Record record, String[] steps) {
    String[] newLabels = getTrimmedStepLabels(steps);
    record = record.set(DefaultSession.getDefaultSession(), "steps", Type.LIST_OF_STRING.valueOf(newLabels));
    return record;
  }
  
  /**
   * A null or empty array gives an empty array, so the "steps" property is still written as an
   * empty list.
   */
  private static String[] getTrimmedStepLabels(String[] steps) {
    if (steps == null || steps.length == 0) {
      return new String[0];
    }
    String[] trimmedStepLabels = new String[steps.length];
    for (int i = 0; i < steps.length; i++) {
      trimmedStepLabels[i] = trimStepLabel(steps[i]);
    }
    return trimmedStepLabels;
  }

  /**
   * The pattern matches whitespace other than CR and LF. Line breaks are kept and every other run
   * becomes one space: "Step\t\t one \n two" becomes "Step one \n two".
   */
  private static String trimStepLabel(String label) {
    return label.trim().replaceAll("[^\\S\\r\\n]+", " ");
  }

  @Override
  public String toString() {
    return "MilestoneField";
  }
}
