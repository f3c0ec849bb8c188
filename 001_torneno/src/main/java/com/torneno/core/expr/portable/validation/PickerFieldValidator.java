/*
 * Validates a picker field record. It applies the default label position, then checks
 * "tokensLinks" through a links template subclass that accepts null links. It then walks the
 * inline choice tree: every selectable node must have an id, and no id may appear on more than one
 * node. Ids are collected in a map from id to node labels across the whole tree, and duplicates
 * are reported only after the walk ends.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.Constants;
import com.torneno.core.HasType;
import com.torneno.core.data.Nullable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.core.expr.portable.validation.opaqueid.OpaqueIdMakerDriver;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PickerFieldValidator extends Validator {
  private static Set<String> COMPONENT_NAMES = Collections.singleton("PickerField");
  
  private final OpaqueIdMakerDriver opaqueIdMakerDriver;
  private final HasLabelPositionValidator hasLabelPosition;
  
  public PickerFieldValidator(OpaqueIdMakerDriver opaqueIdMakerDriver, HasLabelPositionValidator hasLabelPosition) {
    this.opaqueIdMakerDriver = opaqueIdMakerDriver;
    this.hasLabelPosition = hasLabelPosition;
  }
  
  @Override
  public Record validate(Record record, AppianScriptContext asc) {
    record = validateLabelPosition(record);
    validateLinks(record);
    validateInlineChoices(record);
    return record;
  }

  @Override
  public Set<String> getComponentNames() {
    return COMPONENT_NAMES;
  }
  
  private Record validateLabelPosition(Record record) {
    return hasLabelPosition.validate(record, LabelPositions.PICKER_FIELD);
  }
  
  /**
   * A new template instance is made on each call; it holds only the driver.
   */
  private void validateLinks(Record picker) {
    new PickerFieldValidatorTokensLinks(opaqueIdMakerDriver).validateLinks(picker);
  }
  
  private static final class PickerFieldValidatorTokensLinks extends LinksValidatorTemplate  {

    private PickerFieldValidatorTokensLinks(OpaqueIdMakerDriver driver) {
      super(driver);
    }

    @Override
    String linksPropertyName() {
      return "tokensLinks";
    }
    
    @Override
    void failLinkNull(Record ui) {
      // a null link is allowed here
    }
    
    @Override
    <T extends HasType & Nullable> void failInvalidLinkType(T link, int index, Record ui) {
      throw Validators.fail(ErrorCode.TYPE_VALIDATION_PICKERFIELD_INVALID_LINK_TYPE, Validators.label(ui), Validators.linkKindNames(), Validators.typeName(link), index);
    }
    
    @Override
    public String toString() {
      return "PickerField.tokensLinks";
    }
  }
  
  /**
   * The map spans the full tree, so nodes with the same id at different depths also count as
   * duplicates. Ids are compared using Variant's equals and hashCode as HashMap keys.
   */
  private void validateInlineChoices(Record record) {
    String fieldLabel = (String) record.get("label");
    
    Record[] inlineChoices = (Record[]) record.get("inlineChoices");
    if (inlineChoices != null) {
      Map<Variant, List<String>> idToLabelMultiMap = new HashMap<Variant, List<String>>();
      
      for (Record choice : inlineChoices) {
        validateNode(choice, idToLabelMultiMap, fieldLabel);
      }
      
      for (List<String> labels : idToLabelMultiMap.values()) {
        // Example: nodes "A" and "B" both with id 5 give [A, B]; its size is 2, so the error lists
        // both labels.
        if (labels.size() > 1) {
          throw Validators.fail(
              ErrorCode.NESTEDCHOICE_DUPLICATE_ID,  // message
              fieldLabel, 
              labels                                // allLabels
            );
        }
      }
    }
  }
  
  /**
   * Recursive depth-first walk. A missing id on a selectable node throws at once, so it is
   * reported before any duplicate-id error.
   */
  private void validateNode(Record input, Map<Variant, List<String>> idToLabelMultiMap, String fieldLabel) {
    Variant id = (Variant) input.get("id");
    String nodeLabel = (String) input.get("label");
    Integer selectable = (Integer) input.get("selectable");
    
    // A node is selectable only when "selectable" equals Constants.BOOLEAN_TRUE. A null value
    // counts as not selectable.
    boolean isSelectable = selectable != null && selectable.intValue() == Constants.BOOLEAN_TRUE.intValue();
    
    if (isSelectable && Value.isNull(id)) {
      throw Validators.fail(
          ErrorCode.NESTEDCHOICE_MISSING_ID,  // message
          fieldLabel, 
          nodeLabel                           // nodeLabel
        );
    }
    
    // Handle duplicates
    if (!Value.isNull(id)) {      
      List<String> list = idToLabelMultiMap.get(id);
      if (list == null) {
        list = new ArrayList<String>();
        idToLabelMultiMap.put(id, list);
      }
      list.add(nodeLabel);
    }
    
    // Recursive call to validate children
    Record[] nestedChoices = (Record[]) input.get("nestedChoices");
    if (nestedChoices != null) {
      for (Record child : nestedChoices) {
        validateNode(child, idToLabelMultiMap, fieldLabel);
      }
    }
  }
  
  @Override
  public String toString() {
    return "PickerField";
  }
}
