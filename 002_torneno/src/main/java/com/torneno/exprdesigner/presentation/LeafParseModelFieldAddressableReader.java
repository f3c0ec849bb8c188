/*
 * Reads one parse model record through its fields. isValidLeafNode accepts it only when its type
 * names a node type other than positional or keyworded and its children are absent or empty.
 * isNullType looks inside its details record for an evaluatedType equal to the Null type id. Both
 * read through field, so a missing or null field counts as absent.
 */
package com.torneno.exprdesigner.presentation;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.parsemodel.BaseParseModel;
import com.torneno.core.data.parsemodel.ParseModelNodeType;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.AppianTypeLong;

/**
 * Reads a parse model record that should be a leaf node: a literal, variable or expression
 * without children.
 */
public final class LeafParseModelFieldAddressableReader {

  private static final String EVALUATED_TYPE = "evaluatedType";

  private final FieldAddressable parseModel;

  private LeafParseModelFieldAddressableReader(FieldAddressable parseModel) {
    this.parseModel = parseModel;
  }

  public static LeafParseModelFieldAddressableReader create(FieldAddressable parseModel) {
    return new LeafParseModelFieldAddressableReader(parseModel);
  }

  /**
   * @return true when the record is a literal, variable or expression node and has no children
   */
  public boolean isValidLeafNode() {
    Value<?> type = field(parseModel, BaseParseModel.TYPE);
    if (type == null) {
      return false;
    }
    ParseModelNodeType nodeType;
    try {
      // A type name that fromName rejects with IllegalArgumentException means the record is not a
      // leaf.
      nodeType = ParseModelNodeType.fromName(type.getValue().toString());
    } catch (IllegalArgumentException e) {
      return false;
    }
    if (nodeType == ParseModelNodeType.POSITIONAL || nodeType == ParseModelNodeType.KEYWORDED) {
      return false;
    }
    Value<?> children = field(parseModel, BaseParseModel.CHILDREN);
    // A missing or null children field counts as no children.
    if (children == null) {
      return true;
    }
    Object storage = children.getValue();
    // Children are held as an array or as a FieldAddressable, and either must be empty; any other
    // storage is not a leaf.
    if (storage instanceof Object[]) {
      return ((Object[]) storage).length == 0;
    }
    return storage instanceof FieldAddressable && ((FieldAddressable) storage).size() == 0;
  }

  /**
   * @return true when the node's details give its evaluated type as Null
   */
  public boolean isNullType() {
    Value<?> details = field(parseModel, BaseParseModel.DETAILS);
    if (details == null || !(details.getValue() instanceof FieldAddressable)) {
      return false;
    }
    Value<?> evaluatedType = field((FieldAddressable) details.getValue(), EVALUATED_TYPE);
    // Comparing as long values lets a Number of any width match the Null type id.
    return evaluatedType != null && evaluatedType.getValue() instanceof Number
        && AppianTypeLong.NULL.longValue() == ((Number) evaluatedType.getValue()).longValue();
  }

  private static Value<?> field(FieldAddressable fields, String name) {
    // Checking the index first keeps getValue from being called for a key the record lacks.
    if (fields.getIndex(name) == FieldAddressable.NOT_FOUND_INDEX) {
      return null;
    }
    Value<?> field = fields.getValue(name);
    return field == null || Value.isNull(field) ? null : field.getRuntimeValue();
  }
}
